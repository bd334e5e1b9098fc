/*
 * Shows the user's tags from the Globals application object in a list and lets the user add,
 * rename or delete them from the action bar menu. Tapping a row stores its text in the static
 * selectedTag, which edit and delete read. Every change goes through the same steps: change the
 * shared tag list, rebuild the list view with loadTags, save through Globals, then clear the
 * selection. Renames and additions go through one dialog, which removes the old name, adds the
 * trimmed text and re-sorts ignoring case. A one-time tutorial dialog is controlled by the
 * "firstTimeTags" preference.
 */
package au.com.belroza.vehiclelogger.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.Comparator;

public class ManageTagsActivity extends FragmentActivity {
	
	/**
	 * Static, so it is shared by every instance of this screen and outlives a single activity
	 * object; null means no tag is picked, and editTag and deleteTag check for that before acting.
	 */
	private static String selectedTag;
	/**
	 * Reassigned on each loadTags call, which also attaches a new adapter and click listener to
	 * it.
	 */
	private ListView tagList;

	
	@Override
	public void onStart() {
		
		// Sets the slide-up entry animation, matching the slide-down exit used by the back and up
		// handlers.
		overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_fade_out);
		
		super.onStart();
		AnalyticsProvider.logActivityStart(this);
	}
	
	@Override
	public void onStop() {
		// Any exception from the superclass or the analytics call is only logged as a warning, so
		// stopping never throws from here.
		try {
			super.onStop();
			AnalyticsProvider.logActivityStop(this);
		} catch (Exception e) {
			Crashlytics.log(android.util.Log.WARN, "ManageTagsActivity", Globals.stackTraceToString(e));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_manage_actions, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is followed by overridePendingTransition so that leaving uses the slide-down
		// animation.
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
	}
	
	/**
	 * Below API 14 the built-in help string is shown in a plain styled dialog; otherwise an
	 * analytics event with value 4 is logged and the tags help section is opened.
	 */
	public void showHelp() {
    	
    	if (Build.VERSION.SDK_INT < 14) {
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(ManageTagsActivity.this);
			builder.setMessage(getString(R.string.help_tags)).setPositiveButton(R.string.ok, null);

			AlertDialog dialog = builder.create();
			dialog.show();
			DialogUtils.styleDialog(this, dialog);
			
    	} else {
    		
    		AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion,
    				AnalyticsProvider.AnalyticLabel.OpenFAQ, 4);
			ZendeskUtils.showHelpSection(this, ZendeskUtils.Section.Tags);
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is set first so that the findViewById calls below can find the ad view and
		// the tag list.
		setContentView(R.layout.activity_manage_tags);

		try {
			// The up arrow is enabled only on API 11 and later, where getActionBar exists; any
			// failure is ignored so the rest of the screen still loads.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception e) {
			// do nothing
		}

		try {
			final AdView ad = (AdView)findViewById(R.id.ad);
			// Ads load unless the ads feature is unlocked; in that case the view is set to GONE
			// and takes no space. Any failure here is ignored.
			if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads)) {
				ad.setAdListener(new AdLoadListener());
				AdRequest adRequest = new AdRequest.Builder()
		    		.addTestDevice("YOUR_TEST_DEVICE_ID")
		    		.build();
				ad.loadAd(adRequest);
			}
			else {
				ad.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			// do nothing
		}

		try {
			// A load failure shows a toast and is reported, but onCreate carries on to the
			// tutorial check.
			loadTags();
		}
		catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_load_tags), Toast.LENGTH_SHORT).show();
			Crashlytics.log(Log.ERROR, "ManageTagsActivity", Globals.stackTraceToString(e));
			Crashlytics.logException(e);
		}
		
		try {
			// show the tags tutorial once, on first visit
			if (getGlobals().getPrefs().getBoolean("firstTimeTags",true)) {

				SharedPreferences.Editor prefsEditor = getGlobals().getPrefs().edit();
				prefsEditor.putBoolean("firstTimeTags", false);
				prefsEditor.commit();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ManageTagsActivity.this);
				builder.setMessage(getString(R.string.tutorial_tags_desc))
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						// The close button needs no action beyond the dialog's own dismissal.
						public void onClick(DialogInterface dialog, int id) {}
					});
				final AlertDialog dialog = builder.create();
				dialog.setCustomTitle(DialogUtils.createTitleView(this, R.string.tutorial_tags_title, R.drawable.action_help));
				dialog.show();
				DialogUtils.styleDialog(this, dialog);
			}
		}
		catch (Exception e) {
			Crashlytics.log(Log.ERROR, "ManageTagsActivity", Globals.stackTraceToString(e));
		}

		super.onCreate(savedInstanceState);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon (action bar)
			finish();
			overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
			return true;
			
		case R.id.action_show_help:
			// show help
			showHelp();
			return true;
			
		case R.id.inline_new:
			// new tag (button)
			addTag();
			return true;

		case R.id.inline_edit:
			// edit tag (button)
			editTag();
			return true;

		case R.id.inline_delete:
			// delete tag (button)
			deleteTag();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onResume() {
		// Reloading picks up tag changes made elsewhere; the selection is cleared because the
		// rebuilt list no longer marks any row.
		loadTags();
		selectedTag = null;
		super.onResume();
	}
	
	/**
	 * Wraps the Globals tag list in a new ArrayAdapter on every call, so callers run it after each
	 * change to show the current contents.
	 */
	private void loadTags() {
		tagList = (ListView) findViewById(R.id.tagList);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, getGlobals().getUserTags());
		tagList.setAdapter(adapter);
		tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View child, int position, long recordId) {

				if (tagList != null) {
					try {
						// Stores the text of the tapped row; any failure leaves nothing selected.
						selectedTag = tagList.getItemAtPosition(position).toString();
					} catch (Exception e) {
						selectedTag = null;
					}
				}
			}
		});
	}
	
	
	/**
	 * Removes the tag by value from the shared list, then rebuilds the view before saving. Any
	 * exception only clears the selection, with no message to the user.
	 */
	public void deleteTag() {

		if (selectedTag == null)
			Toast.makeText(this, getString(R.string.error_select_delete), Toast.LENGTH_SHORT).show();
		else {
			try {
				getGlobals().getUserTags().remove(selectedTag);
				loadTags();
				getGlobals().saveUserTags();
				selectedTag = null;
			} catch (Exception e) {
				selectedTag = null;
			}
		}
	}
	
	public void editTag() {
		
		if (selectedTag == null)
			Toast.makeText(this, getString(R.string.error_select_edit), Toast.LENGTH_SHORT).show();
		else {
			try {
				// The dialog is prefilled with the selected name, which also marks it as an edit
				// rather than a new tag.
				showEditDialog(selectedTag);
			} catch (Exception e) {
				selectedTag = null;
			}
		}
	}
	
	public void addTag() {
		
		selectedTag = null;
		// An empty name is what makes showEditDialog treat this as a new tag.
		showEditDialog("");
	}
	
	
	/**
	 * isNew comes from whether tagName is empty. For example, "" gives a Create button and no
	 * removal, while "Work" gives Update and replaces "Work" with the entered text. Entering empty
	 * or whitespace-only text does nothing, so the old tag stays.
	 */
	private void showEditDialog(final String tagName) {
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View promptView = inflater.inflate(R.layout.prompt_edit_text, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);
		
		final boolean isNew = TextUtils.isEmpty(tagName);
		final EditText editText = (EditText)promptView.findViewById(R.id.editText);
		editText.setText(tagName);
		int resId = isNew ? R.string.create : R.string.update;
		
		// Not cancelable, so back presses and outside touches do not dismiss it; only the two
		// buttons close it.
		alertDialogBuilder.setCancelable(false)
		.setPositiveButton(resId, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog,int id) {

				try {
					// Only text that is non-empty once trimmed is saved, and it is trimmed on add,
					// e.g. " Work " is stored as "Work".
					if (editText.getText() != null && !TextUtils.isEmpty(editText.getText().toString().trim())) {
						// On an edit the old name is removed before the add, so renaming "Work" to
						// "Office" replaces the entry instead of adding a second one.
						if (!isNew)	getGlobals().getUserTags().remove(tagName);
						getGlobals().getUserTags().add(editText.getText().toString().trim());
						// Re-sorting before loadTags keeps the list ordered ignoring case, e.g.
						// "apple", "Bob", "car".
						Collections.sort(getGlobals().getUserTags(), new TagComparator());
						loadTags();
						getGlobals().saveUserTags();
						selectedTag = null;
						AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
								AnalyticsProvider.AnalyticAction.Add, AnalyticsProvider.AnalyticLabel.Tag);
					}
				}
				catch (Exception e) {
					Crashlytics.log(Log.ERROR, "ManageTagsActivity", "Failed to update/create Tag entry, " + Globals.stackTraceToString(e));
					Crashlytics.logException(e);
					// The toast uses the application object as its context.
					Toast.makeText(getGlobals(), getString(R.string.error_adding_tag), Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int id) {
				// Clearing the selection means the next edit or delete needs a fresh tap.
				selectedTag = null;
				dialog.cancel();
			}
		});
		
		AlertDialog editAlert = alertDialogBuilder.create();
		// Asks for the soft keyboard to be visible; this is set before show so it applies when the
		// dialog opens.
		editAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		editAlert.show();
		DialogUtils.styleDialog(this, editAlert);
	}
	
	
	/**
	 * compare delegates to compareTags, which uses compareToIgnoreCase, so "Work" and "work"
	 * compare as 0 and Collections.sort, being stable, keeps their existing order.
	 */
	class TagComparator implements Comparator<String> {

		public int compare(String object1, String object2) {
			return compareTags(object1, object2);
		}

		public int compareTags(String string1, String string2) {
			return string1.compareToIgnoreCase(string2);
		}
	}


	// helpers
	
	private Globals getGlobals() {
		// Assumes the application class is Globals; any other application class fails the cast.
		return (Globals) getApplication();
	}
}
