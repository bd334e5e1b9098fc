/*
 * Stand-in for Fabric, which starts the Crashlytics kit. Not served by any registry here, so this
 * keeps only Fabric.with(Context, Crashlytics) as the app calls it. It is plain: it logs that the
 * kit was started and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() { }

    public static void with(Context context, Crashlytics kit) {
        Log.d(TAG, "Crashlytics started (local log only)");
    }
}
