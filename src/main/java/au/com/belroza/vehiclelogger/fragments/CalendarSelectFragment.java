/*
 * Shows a dialog of calendar entries and, on a tap, writes the chosen entry's location into the
 * EditText given to newInstance, then closes. The entry's notes are added in brackets when the
 * preference allows. Entries come from the checkpoints cached in Globals, with a calendar query as
 * the fallback when there are none.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.adapters.CalendarListAdapter;
import au.com.belroza.vehiclelogger.model.Reminder;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.CalendarQuery;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class CalendarSelectFragment extends DialogFragment {
    private ListView calendarList;
    /**
     * Target field, given by newInstance; a dialog restored with a recreated screen has none.
     */
    private EditText calendarField;
    private Reminder selectedCalendar = null;

    public static CalendarSelectFragment newInstance(EditText calendarField) {
        CalendarSelectFragment fragment = new CalendarSelectFragment();
        fragment.calendarField = calendarField;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip,
                AnalyticsProvider.AnalyticAction.Select,
                AnalyticsProvider.AnalyticLabel.Calender);

        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate the layout
        View v = inflater.inflate(R.layout.fragment_calendar_select, null);

        AlertDialog alertDialog = null;
        if (v != null) {
            // Setup controls
            calendarList = (ListView) v.findViewById(R.id.calendarSelect);
            // Shown when there are no events; it is inflated without a parent so it can be
            // attached to the list.
            View header = inflater.inflate(R.layout.header_calendar_list, null, false);

            //check if the event names are already fetched from calendar
            ArrayList<Reminder> events = getGlobals().getCheckpoints();
            if (events == null || events.isEmpty()) {
                events = CalendarQuery.queryEvents(getActivity());
            }

            // A null or empty result adds the header when none is present, and a non-empty result
            // with a header present removes it. Example: an empty query on the freshly inflated
            // list adds the header.
            if (events == null || (events.isEmpty() && calendarList.getHeaderViewsCount() == 0)) {
                calendarList.addHeaderView(header);
            } else if (!events.isEmpty() && calendarList.getHeaderViewsCount() != 0) {
                calendarList.removeHeaderView(header);
            }

            // The adapter receives events as is, which can still be null when the query returns
            // null.
            calendarList.setAdapter(new CalendarListAdapter(getActivity(), events));
            calendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    try {
                        if (calendarList == null) {
                            calendarList = (ListView) view.findViewById(R.id.calendarSelect);
                        }

                        // A tap on the header yields null here because addHeaderView(View)
                        // attaches no data, so nothing is written to the field.
                        selectedCalendar = (Reminder) calendarList.getItemAtPosition(position);

                        // Append notes to calendar if desired (and notes is not empty)
                        if (selectedCalendar != null) {
                            String notes = "";
                            if (getGlobals().getPrefs().getBoolean("useCalendarDesc", true)) {
                                // Controlled by the useCalendarDesc preference, which is on by
                                // default. Example: location "Depot" with notes "Fuel" writes
                                // "Depot (Fuel)", while empty notes write just "Depot".
                                notes = TextUtils.isEmpty(selectedCalendar.getNotes()) ? "" : " (" + selectedCalendar.getNotes() + ")";
                            }
                            calendarField.setText(selectedCalendar.getLocation() + notes);
                        }
                    } catch (Exception e) {
                        Crashlytics.log(Log.WARN, "CalendarSelectFragment", "Couldn't select Calendar Item, stack: " + Globals.stackTraceToString(e));
                        Crashlytics.logException(e);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.error_select_calendar), Toast.LENGTH_SHORT).show();
                    }

                    // Reached after success and after an error, so any tap closes the dialog.
                    dismiss();
                }
            });

            builder.setView(v)
                    .setNegativeButton(R.string.cancel, null)
                    .setIcon(R.drawable.select_calendar_large);
            alertDialog = builder.create();
        }

        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog) getDialog();
        // A field no longer in a window belongs to a screen since recreated: the text written
        // there would be lost, so the dialog is closed.
        if (calendarField == null || calendarField.getWindowToken() == null) {
            dismiss();
        }
        DialogUtils.styleDialog(getActivity(), dialog);
    }

    private Globals getGlobals() {
        // Requires the fragment to be attached to an activity.
        return (Globals) getActivity().getApplication();
    }
}
