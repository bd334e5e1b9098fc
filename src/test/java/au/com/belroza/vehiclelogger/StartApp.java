/*
 * Starts the app the way a home-screen launcher would and reports the first screen. It resolves
 * the launcher intent, builds and resumes that activity, and runs the main looper forward three
 * seconds. It then draws the decor view into a bitmap and walks the view tree for shown text.
 * Native graphics mode is what makes the drawn bitmap hold real pixels.
 */
package au.com.belroza.vehiclelogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher does: resolves the MAIN/LAUNCHER activity from the manifest,
 * starts it, writes a picture of the first screen to target/start-screen.png and prints the
 * visible texts. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The intent is limited to this package, so other apps' launcher entries are never picked.
        // resolveActivity gives null when nothing here declares MAIN/LAUNCHER, and then the next
        // line throws.
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        // Makes the intent explicit, so buildActivity gets the same component that was resolved.
        launch.setClassName(context, info.activityInfo.name);
        System.out.println("Launcher activity: " + info.activityInfo.name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so the views are
        // laid out before drawing.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs main-looper work posted with delays of up to three simulated seconds, so it is
        // finished before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        View root = activity.getWindow().getDecorView();
        // The decor view has a size only after setup's layout pass; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        // Yields only the first activity this one started, or null if it started none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            System.out.println("It then opened: " + next.getComponent().getClassName());
        printTexts(root);
    }

    /**
     * Depth-first, in drawing order. A hidden or fully clipped view is skipped together with all
     * of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
