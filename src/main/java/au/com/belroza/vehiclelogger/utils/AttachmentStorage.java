package au.com.belroza.vehiclelogger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Files of receipt photos. A photo is captured or cropped into one shared image file in the
 * storage directory (getImageUri), and saving an attachment copies that file to a new name in the
 * same directory (newFileUri, copyIntoDir). Attachment uris are plain file paths.
 */
public class AttachmentStorage {

	private static final String IMAGE_FILE_NAME = "receipt_capture.jpg";

	/**
	 * The capture file last handed to the camera, or null before the first capture.
	 */
	private static String imagePath = null;

	/**
	 * The app's pictures directory on external storage, or a folder in internal storage when
	 * external storage is unavailable. Created if missing.
	 */
	public static File getStorageDir(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = new File(context.getFilesDir(), "attachments");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The shared file that the camera and the crop screen write to.
	 */
	public static Uri getImageUri(Context context) {
		return Uri.fromFile(new File(getStorageDir(context), IMAGE_FILE_NAME));
	}

	/**
	 * Remembers the file a capture is written to; copyIntoDir copies from it.
	 */
	public static void setImagePath(String path) {
		imagePath = path;
	}

	/**
	 * A path for a new attachment file, e.g. ".../fuel_1500000000000.jpg". Nothing is written.
	 */
	public static String newFileUri(Context context, String prefix) {
		File dir = getStorageDir(context);
		long stamp = System.currentTimeMillis();
		File file = new File(dir, prefix + "_" + stamp + ".jpg");
		while (file.exists()) {
			file = new File(dir, prefix + "_" + (++stamp) + ".jpg");
		}
		return file.getPath();
	}

	/**
	 * Copies the captured image (the remembered capture file, else the shared image file in dir)
	 * to uri. A uri without a folder is placed in dir. Failures are logged and leave no copy.
	 */
	public static void copyIntoDir(String dir, String uri) {
		try {
			File source = imagePath != null ? new File(toPath(imagePath)) : new File(dir, IMAGE_FILE_NAME);
			File target = new File(toPath(uri));
			if (!target.isAbsolute()) {
				target = new File(dir, target.getName());
			}
			if (source.exists()) {
				copy(new FileInputStream(source), new FileOutputStream(target));
			} else {
				Log.e("AttachmentStorage", "copyIntoDir - no captured image at " + source.getPath());
			}
		} catch (Exception e) {
			Log.e("AttachmentStorage", "copyIntoDir - failed to copy image to " + uri, e);
		}
	}

	/**
	 * Null when the file is missing or cannot be decoded.
	 */
	public static Bitmap loadBitmap(String uri) {
		try {
			if (uri == null) {
				return null;
			}
			File file = new File(toPath(uri));
			if (!file.exists()) {
				return null;
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Log.e("AttachmentStorage", "loadBitmap - failed to load " + uri, e);
			return null;
		}
	}

	public static void deleteFile(String uri) {
		try {
			if (uri != null) {
				new File(toPath(uri)).delete();
			}
		} catch (Exception e) {
			Log.e("AttachmentStorage", "deleteFile - failed to delete " + uri, e);
		}
	}

	/**
	 * Copies the whole input to the output and closes both streams.
	 */
	public static void copy(FileInputStream in, FileOutputStream out) throws IOException {
		FileChannel inChannel = in.getChannel();
		FileChannel outChannel = out.getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Accepts a plain path or a "file://" uri string.
	 */
	private static String toPath(String uri) {
		if (uri.startsWith("file:")) {
			return Uri.parse(uri).getPath();
		}
		return uri;
	}
}
