/*
 * Stand-in for Google Play services' AdView (play-services-ads): not served at the version this
 * code calls. A plain empty FrameLayout usable in layouts; it serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd: no ads are served");
    }
}
