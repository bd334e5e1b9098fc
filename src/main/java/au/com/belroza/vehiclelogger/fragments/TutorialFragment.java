/*
 * Shows a paged tutorial in a dialog. A swipe or a single tap moves between pages, and the title
 * shows the current page and the page count. newInstance stores the Globals and the new dialog in
 * static fields before it is shown. onCreateDialog builds the pager and its listeners, onStart
 * records that the tutorial was shown, and onResume styles the dialog and sets the first title.
 * onDestroy clears the static pager, and clears instance if it still points here.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.adapters.TutorialPagerAdapter;
import au.com.belroza.vehiclelogger.utils.DialogUtils;
import au.com.belroza.vehiclelogger.utils.WrapContentHeightViewPager;

import com.crashlytics.android.Crashlytics;

public class TutorialFragment extends DialogFragment {
	
	public static TutorialFragment			instance;
	public static WrapContentHeightViewPager pager;
	private static Globals					globals;
	private TextView						title;
	private GestureDetectorCompat			gestureDetector;
	
	public static TutorialFragment newInstance(Globals g) {
		
		TutorialFragment dialog = new TutorialFragment();
		
		globals = g;
		
		instance = dialog;
		
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The flag is written every time the dialog starts, including after a restart; commit
		// writes the preference synchronously.
		SharedPreferences.Editor editor = getGlobals().getPrefs().edit();
		editor.putBoolean("tutorialShown", true);
		editor.commit();
		
		if(getDialog() != null) {
			// Start the animation once the dialog becomes visible
			getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View root = inflater.inflate(R.layout.fragment_tutorial, null);
		
		if(root == null) {
			return null;
		}
		
		pager = (WrapContentHeightViewPager)root.findViewById(R.id.view_pager);
		title = (TextView)root.findViewById(R.id.title);
		
		gestureDetector = new GestureDetectorCompat(getActivity(), new TapListener());
		
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false passes every event on to the pager, so swipes still change pages
				// while the detector only watches for taps.
				return false;
			}
		});
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				try {
					// Keeps the title in step with swipes as well as taps; a failure is logged and
					// the page change goes ahead.
					updateTitle();
				}
				catch(Exception e) {
					Crashlytics.log(Log.WARN, "TutorialFragment", Globals.stackTraceToString(e));
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		TutorialPagerAdapter adapter = new TutorialPagerAdapter(getActivity());
		pager.setAdapter(adapter);
		
		builder.setView(root);
		
		Toast.makeText(getActivity(), getActivity().getString(R.string.tutorial_open), Toast.LENGTH_LONG).show();
		
		return builder.create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		AlertDialog dialog = (AlertDialog)getDialog();
		
		DialogUtils.styleDialog(getActivity(), dialog);
		
		updateTitle();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drop the statics so the closed dialog and its activity can be freed
		if(instance == this) {
			instance = null;
		}
		pager = null;
	}
	
	// Falls back to the activity's application when no Globals was passed in
	private Globals getGlobals() {
		return (globals == null ? (Globals)getActivity().getApplication() : globals);
	}
	
	public void updateTitle() {
		try {
			// The page index is 0-based, so the third of five pages is formatted as 3 and 5 in the
			// tutorial_title string; any failure here is only logged.
			String newTitle = String.format(getString(R.string.tutorial_title), pager.getCurrentItem() + 1, pager.getAdapter().getCount());
			title.setText(newTitle);
		}
		catch(Exception e) {
			Crashlytics.log(Log.WARN, "TutorialFragment", "Failed to update tutorial window title: " + Globals.stackTraceToString(e));
		}
	}
	
	class TapListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int nextPage = pager.getCurrentItem() + 1;
			// On the last of five pages, index 4 gives nextPage 5, which reaches the count, so the
			// dialog is cancelled instead of advancing.
			if(nextPage >= pager.getAdapter().getCount()) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.tutorial_close), Toast.LENGTH_LONG).show();
				getDialog().cancel();
			}
			else {
				pager.setCurrentItem(nextPage);
			}
			
			return true;
		}
	}
}
