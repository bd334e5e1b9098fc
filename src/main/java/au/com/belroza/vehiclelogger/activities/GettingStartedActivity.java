/*
 * Builds the getting-started intro with AppIntro, using four fixed slides plus a
 * CustomIntroFragment slide in second place that appears only when no vehicle is set up. With a
 * null or empty vehicle list the intro has five slides; with one or more vehicles it has four.
 * Skip and Done each log their own analytics event and then finish the activity, while next and
 * slide-change callbacks do nothing.
 */
package au.com.belroza.vehiclelogger.activities;

import android.graphics.Color;
import android.os.Bundle;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.CustomIntroFragment;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class GettingStartedActivity extends AppIntro
{
	@Override
	public void init(Bundle savedInstanceState)
    {
        setTitle(getString(R.string.getting_started_title));

        // Add a couple of slides
        addSlide(AppIntroFragment.newInstance(getString(R.string.getting_started_slide0), getString(R.string.getting_started_slide0_txt), R.drawable.whatsnew_logo, Color.parseColor("#455A64")));
		
		// Only add this slide if we don't have any vehicle setup
		if(getGlobals().getVehicles()==null || getGlobals().getVehicles().isEmpty())
		{
			addSlide(CustomIntroFragment.newInstance(getString(R.string.getting_started_slide1), getString(R.string.getting_started_slide1_txt), R.drawable.whatsnew_reports, Color.parseColor("#0288D1")));
		}

        addSlide(AppIntroFragment.newInstance(getString(R.string.getting_started_slide2), getString(R.string.getting_started_slide2_txt), R.drawable.getstarted_entry, Color.parseColor("#039BE5")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.getting_started_slide3), getString(R.string.getting_started_slide3_txt), R.drawable.getstarted_history, Color.parseColor("#0097A7")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.getting_started_slide4), getString(R.string.getting_started_slide4_txt), R.drawable.complete_large, Color.parseColor("#455A64")));

        // The slides use a fade transition, and both the skip and done buttons stay visible, so
        // the user can leave from any slide.
        setFadeAnimation();

        showSkipButton(true);

        showDoneButton(true);

		// The open event is logged each time init builds the slides.
		AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.GettingStartedActivityOpen);
	}

	@Override
    public void onDonePressed()
    {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.GettingStartedActivityDone);
        finish();
	}
	
	/**
	 * Intentionally left empty: moving between slides logs nothing and changes no state.
	 */
	@Override
    public void onNextPressed()
    {
	}

	@Override
    public void onSlideChanged()
    {
	}
    
	@Override
    public void onSkipPressed()
    {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.GettingStartedActivitySkip);
        finish();
	}
	
    /* Getters and Setters */
    private Globals getGlobals()
    {
        return ((Globals) this.getApplication());
    }
}
