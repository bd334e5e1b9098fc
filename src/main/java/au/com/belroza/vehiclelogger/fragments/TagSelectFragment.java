package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.ManageTagsActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Lists tags; picking one writes it into the EditText passed to newInstance. A dialog restored with
 * a recreated screen has neither the field nor the list.
 */
public class TagSelectFragment extends DialogFragment{
	
	private EditText			tagInput;
	private ArrayList<String>	tags;
	private ListView			tagList;
	private View				headerView;
	
	private String selectedTag				= null;
	
	public static TagSelectFragment newInstance(EditText setTagInput, ArrayList<String> setTags) {
		
		TagSelectFragment dialog = new TagSelectFragment();
		
		dialog.tagInput = setTagInput;
		// The same list object is kept, and the adapter in setupList is built on it.
		dialog.tags = setTags;
		
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Log Analytical Info
		AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Select, AnalyticsProvider.AnalyticLabel.Tag);
		
		if(getDialog() != null) {
			// Start the animation once the dialog becomes visible
			getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.fragment_tag_select, null);
		
		if(root == null) {
			return null;
		}
		
		// Kept so setupList adds and removes this same header instance.
		headerView = inflater.inflate(R.layout.header_tag_list, null, false);
		
		tagList = (ListView)root.findViewById(R.id.tagSelect);
		
		builder.setView(root)
		.setNegativeButton(R.string.cancel, null)
		.setIcon(R.drawable.select_tag_large);
		
		return builder.create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		AlertDialog dialog = (AlertDialog)getDialog();
		
		// Unable to access required parameters, so just kill the dialog. A field no longer in a
		// window belongs to a screen since recreated: a tag written there would be lost.
		if(tags == null || tagInput == null || tagInput.getWindowToken() == null) {
			dismiss();
		}
		
		tagList = (ListView)dialog.findViewById(R.id.tagSelect);
		
		setupList();
		
		DialogUtils.styleDialog(getActivity(), dialog);
	}

	private void setupList() {
		
		// Adds the prompt header when there are no tags and none is shown yet. Removes it once
		// tags exist.
		if(tags == null || (tags.isEmpty() && tagList.getHeaderViewsCount() == 0)) {
			// No tags, show the header prompting the user to add some
			tagList.addHeaderView(headerView);
		}
		else if(!tags.isEmpty() && tagList.getHeaderViewsCount() != 0) {
			tagList.removeHeaderView(headerView);
		}
		
		if(tags == null) {
			tags = new ArrayList<String>();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, tags);
		tagList.setAdapter(adapter);
		
		tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// With no tags, position 0 is the header, so tapping it opens tag management
					// and closes the dialog, leaving the target field as it was.
					if((tags == null || tags.isEmpty()) && position == 0) {
						Intent intent = new Intent(getActivity(), ManageTagsActivity.class);
						startActivity(intent);
						dismiss();
						return;
					}
					
					try {
						// A row without a data item makes toString throw, and selectedTag
						// falls back to an empty string.
						selectedTag = tagList.getItemAtPosition(position).toString();
					}
					catch(Exception e) {
						selectedTag = "";
					}
					
					String tripTag = selectedTag;
					
					Globals globals = (Globals)getActivity().getApplicationContext();
					if(globals.getPrefs().getBoolean("appendTagSelection", false)) {
						// With appendTagSelection on, an existing "Work" plus "Client" gives
						// "Work, Client". An empty field just takes the tag.
						tripTag = (tagInput.getText().length() == 0 ? selectedTag : tagInput.getText() + ", " + selectedTag);
					}
					
					tagInput.setText(tripTag);
				}
				catch(Exception e) {
					Crashlytics.log(Log.WARN, "TagSelectFragment", "Couldn't select Tag Item, stack: " + Globals.stackTraceToString(e));
					Crashlytics.logException(e);
					Toast.makeText(getActivity(), getActivity().getString(R.string.error_select_tag), Toast.LENGTH_SHORT).show();
				}
				
				// Runs after every tap, including failed ones.
				dismiss();
			}
		});
	}
}
