/*
 * Shows the default trip's log entries in a paged list, loading 25 more each time the user scrolls
 * near the end, and offers edit, delete and map actions through a long-press context menu.
 * onCreateView puts the views into static fields and installs scroll, click and long-click
 * listeners. updateList copies the current entries from the shared Globals into the adapter,
 * toggles the empty view and drops the footer once every record is loaded. A tap or long press
 * stores the row's Trip in selectedEntry, which the context menu and the edit, delete and map
 * actions then read. resetAndReload restarts at the first page.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.MapViewActivity;
import au.com.belroza.vehiclelogger.adapters.TripHistoryAdapter;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

public class HistoryFragment extends Fragment {

    /**
     * These statics are shared by every instance and are overwritten on each onCreateView, so they
     * refer to the views of whichever instance last built its view.
     */
    private static ListView listView;
    private static TextView emptyView;
    private static TripHistoryAdapter adapter;
    /**
     * Tracks whether the footer is still attached, so removeFooterView runs at most once per view.
     */
    private static boolean footerAdded;
    private static View footerView;
    public static HistoryFragment instance;
    private static Globals globals;

    private Trip selectedEntry = null;
    /**
     * Number of 25-entry pages requested so far; the number of entries asked for is page * 25.
     */
    private int page;


    public HistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("HistoryFragment", "Initiate History Fragment");

        View rootView;
        instance = this;
        globals = (Globals) instance.getActivity().getApplication();
        // Paging restarts at the first page whenever a new view is built.
        page = 1;

        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        if (rootView == null) {
            return null;
        }

        listView = (ListView) rootView.findViewById(R.id.logHistory);
        emptyView = (TextView) rootView.findViewById(R.id.historyEmpty);

        footerView = inflater.inflate(R.layout.footer_history_list, null, false);
        View header = inflater.inflate(R.layout.header_history_list, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling stops with the last visible row within two of the
                // end (getCount includes header and footer) and more records may exist. For
                // example, with 60 records page 1 passes (60 >= 25) and becomes page 2, loading 50
                // entries. Page 2 passes and becomes page 3, loading 75. Then 60 >= 75 fails, so
                // no further loads happen.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && listView.getLastVisiblePosition() >= listView.getCount() - 2
                        && globals.getDefaultTrip().getTotalRecords() >= page * 25) {
                    page++;
                    Log.d("HistoryFragment", "Loading more items, page:" + page);

                    // Reload the trips with more items
                    globals.getDefaultTrip().loadLogEntries(getActivity().getApplicationContext(), page * 25, true, false);
                    updateList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The adapter starts with whatever entries are already loaded; updateList replaces them
        // later.
        adapter = new TripHistoryAdapter(getActivity(), globals.getDefaultTrip().getLogEntries());
        // Header and footer go in before setAdapter, because older Android versions reject header
        // and footer views added after an adapter is set. With the header in place, position 0 is
        // the header row.
        listView.addFooterView(footerView);
        listView.addHeaderView(header);
        footerAdded = true;
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {

                // Position 0 is the header, which opens an empty EditLogEntryDialog to create an
                // entry by hand.
                if (position == 0) {
                    EditLogEntryDialog.newInstance(null).show(getActivity().getSupportFragmentManager(), "manual_create");
                } else {
                    // Remembers the pressed trip so the context menu and its actions know which
                    // entry to act on.
                    selectedEntry = (Trip) listView.getItemAtPosition(position);
                }
                // The header consumes its long press. For a trip, returning false leaves the long
                // press unconsumed, so the context menu registered below still opens for it.
                return position == 0;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap does the same as a long press: the header starts a manual entry, and any
                // other row only records the trip.
                if (position == 0) {
                    EditLogEntryDialog.newInstance(null).show(getActivity().getSupportFragmentManager(), "manual_create");
                } else {
                    selectedEntry = (Trip) listView.getItemAtPosition(position);
                }
            }
        });

        // The menu opens for unconsumed long presses on rows, which onCreateContextMenu only fills
        // when a trip is selected.
        registerForContextMenu(listView);
        updateList();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Lets code on other threads refresh the list. Nothing happens when the fragment has no
     * activity.
     */
    public void reloadOnUiThread() {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private void updateList() {

        // globals stays null until the first onCreateView, so calls before then do nothing.
        if (globals != null) {
            adapter.setTrips(globals.getDefaultTrip().getLogEntries());
            adapter.notifyDataSetChanged();

            // The empty message shows only when no entries are loaded.
            if (globals.getDefaultTrip().getLogEntries().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // Removing footer when reached end
            if (footerAdded && globals.getDefaultTrip().getTotalRecords() <= page * 25) {
                // With 20 records on page 1, 20 <= 25, so the footer is removed straight away.
                listView.removeFooterView(footerView);
                footerAdded = false;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header's long press is consumed, so the menu is only built for a trip row.
        if(selectedEntry != null){
            super.onCreateContextMenu(menu, v, menuInfo);
            // All items share the view id, so onContextItemSelected tells them apart by title.
            menu.add(0, v.getId(), 0, getString(R.string.edit));
            menu.add(0, v.getId(), 0, getString(R.string.delete));
            // Map is offered only for trips that have a route.
            if(selectedEntry.hasRoute()){
                menu.add(0, v.getId(), 0, getString(R.string.map));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Titles are compared with the same strings used to build the menu. Any other item returns
        // false so other handlers can take it.
        if (item.getTitle().equals(getString(R.string.edit))) {
            editEntry();
        } else if (item.getTitle().equals(getString(R.string.delete))) {
            deleteEntry();
        } else if (item.getTitle().equals(getString(R.string.map))) {
            openMap();
        } else {
            return false;
        }

        return true;
    }

    private void openMap() {
        // Without Play Services the map cannot render, so an error dialog is shown and the failure
        // is logged instead.
        if (Globals.playServicesMissing) {
            ErrorDialog.newInstance(getString(R.string.error_play_services_support_title), getString(R.string.error_play_services_support), true).show(getActivity().getSupportFragmentManager(), "show_error");
            Crashlytics.log(Log.ERROR, "MapViewActivity", "Cannot render map, device does not support Google Play Services");
        } else {
            Intent intent = new Intent(getActivity(), MapViewActivity.class);
            // MapViewActivity receives the trip id under "itemId" and its description under
            // "title".
            intent.putExtra("itemId", selectedEntry.getTripId());
            intent.putExtra("title", selectedEntry.getDescription());
            startActivity(intent);
        }
    }

    private void editEntry() {
        if (selectedEntry != null) {

            // Day entries and ordinary log entries use different edit dialogs.
            if (selectedEntry.isDayEntry()) {
                EditDayEntryFragment.newInstance(selectedEntry).show(getFragmentManager(), "edit_day_entry");
            } else {
                EditLogEntryDialog.newInstance(selectedEntry).show(getFragmentManager(), "edit_log_entry");
            }
        }
    }

    private void deleteEntry() {
        if (selectedEntry != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.confirm_delete_log_entry_desc))
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedEntry.getTripId();

                            // Delete selected entry
                            globals.deleteTrip(selectedEntry);

                            // Refreshes the list so the deleted trip disappears.
                            updateList();

                            // Update reports
                            try {
                                globals.getDistanceTotals(true);
                                ReportsFragment.instance.updateSummary();
                            } catch (Exception e) {
                                // The reports fragment may not be initialised yet
                            }
                        }
                    })
                            // set the Negative button with Cancel label, cancel dialog when clicked
                    .setNegativeButton(R.string.cancel, null);

            AlertDialog dialog = builder.create();
            dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.confirm_delete_log_entry_title, R.drawable.alerts_and_states_warning_light));
            dialog.show();
            DialogUtils.styleDialog(getActivity(), dialog);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        try {
            super.setUserVisibleHint(isVisibleToUser);

            // Update list when selected
            if (this.isVisible()) {
                resetAndReload();
            }
        } catch (Exception ex) {
            // Errors here are reported to Crashlytics instead of being thrown out of the framework
            // callback.
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns to page 1, reloads the default trip through Globals, refreshes the list and scrolls
     * to the top. Any exception, such as one raised before the view exists, is caught and ignored.
     */
    public void resetAndReload() {
        try {
            page = 1;
            globals.getDefaultTrip().reload(globals);
            Log.d("HistoryFragment", "Refreshing History List");
            updateList();
            listView.setSelection(0);
        } catch (Exception e) {
        }
    }

}
