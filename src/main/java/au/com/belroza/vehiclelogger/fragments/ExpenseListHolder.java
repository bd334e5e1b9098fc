package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import au.com.belroza.vehiclelogger.adapters.TripListAdapter;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

/**
 * The expenses tab of the history screen. Lists the default trip's cached expenses 25 per page,
 * loading the next page as the user scrolls to the end. A tap edits an expense; a long press
 * offers edit and delete.
 */
public class ExpenseListHolder extends Fragment {

    /**
     * Context menu group of this list, so its items are not taken for another list's.
     */
    private static final int MENU_GROUP = 1;

    public static ExpenseListHolder instance;

    private ListView listView;
    private TextView emptyView;
    private TripListAdapter adapter;
    private boolean footerAdded;
    private View footerView;
    private Globals globals;

    private Expense selectedExpense = null;
    /**
     * Count of 25-item pages requested so far, reset to 1 on view creation and in resetAndReload.
     */
    private int page;

    public ExpenseListHolder() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ExpenseListHolder", "Initiate Expense List");

        instance = this;
        globals = (Globals) getActivity().getApplication();
        page = 1;

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        if (rootView == null) {
            return null;
        }

        listView = (ListView) rootView.findViewById(R.id.logHistory);
        emptyView = (TextView) rootView.findViewById(R.id.historyEmpty);
        footerView = inflater.inflate(R.layout.footer_history_list, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load more once scrolling stops at the last expense row or the footer, and the
                // total could exceed what is loaded.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && listView.getLastVisiblePosition() >= listView.getCount() - 2
                        && globals.getDefaultTrip().getTotalExpenses() >= page * 25) {
                    page++;
                    Log.d("ExpenseListHolder", "Loading more items, page:" + page);

                    // Reloads the expenses with more items, then calls reloadOnUiThread
                    globals.getDefaultTrip().loadExpenses(getActivity().getApplicationContext(), page * 25, true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        adapter = new TripListAdapter(getActivity(), globals.getDefaultTrip().getExpenses());
        listView.addFooterView(footerView);
        footerAdded = true;
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = listView.getItemAtPosition(position);
                if (item instanceof Expense) {
                    selectedExpense = (Expense) item;
                    editExpense();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = listView.getItemAtPosition(position);
                selectedExpense = item instanceof Expense ? (Expense) item : null;
                // Unconsumed, so the context menu opens for the selected expense.
                return false;
            }
        });

        registerForContextMenu(listView);
        updateList();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    /**
     * May be called from any thread; a no-op when the fragment has no activity.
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
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns to the first page, reloads the expenses from the database and scrolls to the top.
     */
    public void resetAndReload() {
        try {
            page = 1;
            globals.getDefaultTrip().loadExpenses(getActivity().getApplicationContext(), 25, true);
            Log.d("ExpenseListHolder", "Refreshing Expense List");
            updateList();
            listView.setSelection(0);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Does nothing without a view. The footer is dropped once the loaded pages reach the total.
     */
    private void updateList() {
        if (globals == null || listView == null) {
            return;
        }

        adapter.setExpenses(globals.getDefaultTrip().getExpenses());
        adapter.notifyDataSetChanged();

        if (globals.getDefaultTrip().getExpenses().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        if (footerAdded && globals.getDefaultTrip().getTotalExpenses() <= page * 25) {
            listView.removeFooterView(footerView);
            footerAdded = false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (selectedExpense != null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.add(MENU_GROUP, v.getId(), 0, getString(R.string.edit));
            menu.add(MENU_GROUP, v.getId(), 0, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP) {
            return false;
        }

        if (item.getTitle().equals(getString(R.string.edit))) {
            editExpense();
        } else if (item.getTitle().equals(getString(R.string.delete))) {
            deleteExpense();
        } else {
            return false;
        }

        return true;
    }

    private void editExpense() {
        if (selectedExpense != null) {
            ExpenseEditDialog.newInstance(selectedExpense).show(getFragmentManager(), "edit_expense");
        }
    }

    private void deleteExpense() {
        if (selectedExpense != null) {
            final Expense expense = selectedExpense;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.confirm_delete_log_entry_desc))
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            globals.deleteFillup(expense);
                            selectedExpense = null;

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
                    .setNegativeButton(R.string.cancel, null);

            AlertDialog dialog = builder.create();
            dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.confirm_delete_log_entry_title, R.drawable.alerts_and_states_warning_light));
            dialog.show();
            DialogUtils.styleDialog(getActivity(), dialog);
        }
    }
}
