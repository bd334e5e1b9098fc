/*
 * Stand-in for the Dropbox core SDK's sign-in screen (com.dropbox.core.android.AuthActivity).
 * Dropbox's hosts can't be reached here; sign-in is plain (see Auth), so this screen closes at
 * once and the screen that started it resumes. The manifest must declare it.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
