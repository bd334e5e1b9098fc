/*
 * Shows the about screen. It inflates the layout and shows or hides the banner ad depending on
 * whether the ads feature is unlocked. It then sets the title to the app name with the installed
 * version appended. The fragment and two of its views are held in static fields, which
 * onDestroyView clears only when this fragment is still the stored instance.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AboutFragment extends Fragment{

	public static AboutFragment	instance;
	private static AdView		adView;
	private static ScrollView	aboutHolder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("AboutFragment", "Initiate About Fragment");
		
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		
		// instance is set before the null check, so it refers to this fragment even when no view
		// is returned.
		instance = this;
		
		if(rootView == null) {
			return null;
		}
		
		adView = (AdView)rootView.findViewById(R.id.ad);
		aboutHolder = (ScrollView)rootView.findViewById(R.id.aboutHolder);
		
		loadAds();
		
		// version stays empty if the package lookup fails, leaving just the app name; a
		// versionName of 2.1 appends ", v2.1".
		String version = "";
		
		try {
			PackageManager manager = getActivity().getPackageManager();
			if(manager != null) {
				PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
				version = ", v" + info.versionName;
			}
		}
		catch(Exception e1) {
		}
		
		((TextView)rootView.findViewById(R.id.apptitle)).setText(getActivity().getString(R.string.app_name) + version);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Drop the statics so the old views and their activity can be freed
		if(instance == this) {
			instance = null;
			adView = null;
			aboutHolder = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	public void loadAds() {
		
		// Don't load ads at all if they are unlocked
		try {
			// When the feature is unlocked, no ad request is made and the banner is hidden;
			// otherwise a new request is built and loaded on every call.
			if(!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads)) {
				adView.setAdListener(new AdLoadListener());
				
				// Put your test device ID in here to see test ads
				AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
				adView.loadAd(adRequest);
				adView.setVisibility(View.VISIBLE);
			}
			else {
				adView.setVisibility(View.GONE);
				
				// The cast assumes aboutHolder sits in a RelativeLayout; a different parent throws
				// into the empty catch and leaves the margins unchanged.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)aboutHolder.getLayoutParams();
				if(params != null) {
					params.setMargins(0, 0, 0, 0);
					aboutHolder.setLayoutParams(params);
				}
			}
		}
		catch(Exception e) {
		}
	}
}
