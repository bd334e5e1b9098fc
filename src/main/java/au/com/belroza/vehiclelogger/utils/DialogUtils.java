package au.com.belroza.vehiclelogger.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shared dialog helpers: a custom title view for setCustomTitle, the common styling applied
 * to a dialog once it has been created or shown, and a dismiss from any thread.
 */
public class DialogUtils {

    /**
     * Title text from a string resource with an optional icon on its left. An iconRes of -1 (or
     * any value that is not a resource id) shows no icon.
     */
    public static View createTitleView(Context context, int strRes, int iconRes) {
        TextView title = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        title.setText(context.getString(strRes));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(padding, padding, padding, padding / 2);
        if (iconRes > 0) {
            title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            title.setCompoundDrawablePadding(padding / 2);
        }

        return title;
    }

    /**
     * Lets the dialog window resize for the soft keyboard so input fields are not hidden. Does
     * nothing for a null dialog or one without a window; failures are logged only.
     */
    public static void styleDialog(Context context, Dialog dialog) {
        try {
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } catch (Exception e) {
            Log.e("DialogUtils", "Failed to style dialog", e);
        }
    }

    /**
     * Dismisses on the UI thread while the dialog is still added, even once its state is saved, so
     * an upload thread can end a dialog whose screen has been left.
     */
    public static void dismissOnUiThread(final DialogFragment dialog) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (dialog.isAdded())
                    dialog.dismissAllowingStateLoss();
            }
        });
    }
}
