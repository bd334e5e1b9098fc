/*
 * Shows a three-slide what's new intro whose title and first slide carry the installed version
 * name. It uses fade transitions with skip and done buttons, and logs analytics when opened,
 * finished or skipped; done and skip both simply log and finish.
 */
package au.com.belroza.vehiclelogger.activities;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class WhatsNewActivity extends AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {
        // Stays empty if package info cannot be read, so the title and first slide then show no
        // version.
        String version = "";

        try {
            PackageManager packageManager = getPackageManager();
            if (packageManager != null) {
                // The version name is prefixed with "v", giving for example "vX" for a versionName
                // of X.
                version = "v" + packageManager.getPackageInfo(getPackageName(), 0).versionName;
            }
        } catch (Exception ignore) {
        }

        // The title resource is a format string whose placeholder receives the version text.
        setTitle(String.format(getString(R.string.whats_new_title), version));

        // The version is appended after a space to the first slide's text.
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide0), getString(R.string.whats_new_slide0_txt) + " " + version, R.drawable.whatsnew_logo, Color.parseColor("#455A64")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide1), getString(R.string.whats_new_slide1_txt), R.drawable.whatsnew_widgets, Color.parseColor("#0288D1")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide3), getString(R.string.whats_new_slide3_txt), R.drawable.whatsnew_misc, Color.parseColor("#0097A7")));

        // Configures fade transitions and shows both skip and done buttons.
        setFadeAnimation();
        showSkipButton(true);
        showDoneButton(true);
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.WhatsNewActivityOpen);
    }

    @Override
    public void onDonePressed() {

        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.WhatsNewActivityDone);
        finish();
    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onSlideChanged() {

    }

    /**
     * Skipping only logs its own label and closes, the same as done.
     */
    @Override
    public void onSkipPressed() {

        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.WhatsNewActivitySkip);
        finish();
    }
}
