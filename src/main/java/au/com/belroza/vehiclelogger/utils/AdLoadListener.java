/*
 * Forwards the Google Mobile Ads listener callbacks to analytics, each as one Global/AdMob event
 * with its own label. Only a load failure carries a value, which is the SDK's error code.
 */
package au.com.belroza.vehiclelogger.utils;

import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.google.android.gms.ads.AdListener;

/**
 * Logs an ad's lifecycle to analytics: shown, failed, clicked and click-through.
 */
public class AdLoadListener extends AdListener {

    public AdLoadListener() {
    }

    @Override
    public void onAdLoaded() {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.AdMob, AnalyticsProvider.AnalyticLabel.AdShown);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The error code is sent as the value, so failure reasons can be counted apart.
        AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.AdMob, AnalyticsProvider.AnalyticLabel.FailedToShow, errorCode);
    }

    @Override
    public void onAdOpened() {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.AdMob, AnalyticsProvider.AnalyticLabel.AdClicked);
    }

    @Override
    public void onAdLeftApplication() {
        // Fires when a click takes the user out of the app, and is counted apart from the open.
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.AdMob, AnalyticsProvider.AnalyticLabel.ClickThrough);
    }
}
