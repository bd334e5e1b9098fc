/*
 * Runs an AppIntro tutorial of five image slides, each with its own title, text and background
 * colour. Building the slides also records in shared preferences that the tutorial has been shown
 * and logs an open event. Done and skip each log their own analytics label, then show the same
 * closing toast and finish; next and slide changes do nothing extra.
 */
package au.com.belroza.vehiclelogger.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class TutorialActivity extends AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {

        // Instead of fragments, you can also use our default slide
        // Just set a title, description, background and image. AppIntro will do the rest.
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide0), getString(R.string.whats_new_slide0_txt), R.drawable.tutorial_1, Color.parseColor("#455A64")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide1), getString(R.string.whats_new_slide1_txt), R.drawable.tutorial_2, Color.parseColor("#0288D1")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide2), getString(R.string.whats_new_slide2_txt), R.drawable.tutorial_3, Color.parseColor("#039BE5")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide3), getString(R.string.whats_new_slide3_txt), R.drawable.tutorial_4, Color.parseColor("#0097A7")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.whats_new_slide3), getString(R.string.whats_new_slide3_txt), R.drawable.tutorial_5, Color.parseColor("#0097A7")));

        // The shown flag is written when the slides are built, so the tutorial counts as seen even
        // if the user leaves without pressing done or skip; commit writes it synchronously.
        SharedPreferences.Editor editor = getGlobals().getPrefs().edit();
        editor.putBoolean("tutorialShown", true);
        editor.commit();

        /*
         * Log something to analytics
         */
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.TutorialActivityOpen);
    }

    @Override
    public void onSlideChanged() {

    }

    /**
     * Casts the application object, so the app must run with Globals as its Application class or
     * this throws.
     */
    private Globals getGlobals() {
        return (Globals) getApplication();
    }

    /**
     * Differs from onSkipPressed only in the analytics label it logs.
     */
    @Override
    public void onDonePressed() {
        /*
     * Log something to analytics
     */
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.TutorialActivityDone);

        Toast.makeText(this, getString(R.string.tutorial_close), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Left empty so moving between slides adds no behaviour of its own.
     */
    @Override
    public void onNextPressed() {

    }

    @Override
    public void onSkipPressed() {

        /*
         * Log something to analytics
         */
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.TutorialActivitySkip);

        Toast.makeText(this, getString(R.string.tutorial_close), Toast.LENGTH_LONG).show();
        finish();
    }

}
