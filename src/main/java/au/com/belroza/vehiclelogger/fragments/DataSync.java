package au.com.belroza.vehiclelogger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Cloud sync of the log. This build has no sync service and no screen hosts this fragment, so
 * instance stays null and the callers' null checks skip it; the calls only log.
 */
public class DataSync extends Fragment {

    public static DataSync instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Called after a local expense is saved.
     */
    public void refresh() {
        Log.d("DataSync", "refresh - no sync service available");
    }

    /**
     * Called after a local expense is updated.
     */
    public void sync() {
        Log.d("DataSync", "sync - no sync service available");
    }
}
