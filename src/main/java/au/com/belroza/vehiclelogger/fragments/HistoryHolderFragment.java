/*
 * Hosts a two-tab container, trips through HistoryFragment and expenses through ExpenseListHolder,
 * with an ad banner. newInstance stores Globals in a static field. onCreateView builds the tabs
 * and calls updateAds, which shows or hides the banner depending on whether the ads feature is
 * unlocked. When the holder becomes visible, it asks the current instances of both tab fragments
 * to reset and reload. onDestroyView clears the static view references.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HistoryHolderFragment extends Fragment {

    private static Globals globals;
    public static HistoryHolderFragment instance;
    private static AdView adView;
    private static LinearLayout holderLayout;

    public HistoryHolderFragment() {
    }

    /**
     * Stores Globals in a static field shared by all instances before creating the fragment.
     */
    public static HistoryHolderFragment newInstance(Globals globalApp) {
        globals = globalApp;
        return new HistoryHolderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history_holder, container, false);
        instance = this;
        if (rootView == null) {
            return null;
        }

        FragmentTabHost mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // setup has to run before addTab. The child fragment manager nests the tab fragments
        // inside this one.
        mTabHost.setup(getActivity(), this.getChildFragmentManager(), android.R.id.tabcontent);
        // Tabs are created with null arguments; this class reaches them later through their static
        // instance fields.
        mTabHost.addTab(mTabHost.newTabSpec("trips").setIndicator(this.getString(R.string.title_history_tab_trips)), HistoryFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("expenses").setIndicator(this.getString(R.string.title_history_tab_expenses)), ExpenseListHolder.class, null);

        adView = (AdView) rootView.findViewById(R.id.ad);
        holderLayout = (LinearLayout) rootView.findViewById(R.id.historyHolder);

        // Must run after adView and holderLayout are found, since updateAds uses both.
        updateAds();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drop the statics so the old views and their activity can be freed
        if (instance == this) {
            // The instance == this check stops an older holder's teardown from clearing a newer
            // holder's statics.
            instance = null;
            adView = null;
            holderLayout = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        try {
            super.setUserVisibleHint(isVisibleToUser);

            // Update list when selected
            if (isVisibleToUser && this.isVisible()) {
                if (HistoryFragment.instance != null) {
                    HistoryFragment.instance.resetAndReload();
                }
                if (ExpenseListHolder.instance != null) {
                    ExpenseListHolder.instance.resetAndReload();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void updateAds() {

        try {
            // Ads load only while the ads feature is locked. The listener is attached before
            // loadAd so it receives the result of that load.
            if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads)) {

                adView.setAdListener(new AdLoadListener());
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("90F5907ED539581C37F8B41CAB806CA9")
                        .build();

                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);

            } else {

                // When unlocked, the banner is hidden and the holder's margins are zeroed. The
                // null check covers a layout without parameters, and any exception leaves the ads
                // as they were.
                adView.setVisibility(View.GONE);
                FrameLayout.LayoutParams elem = (FrameLayout.LayoutParams) holderLayout.getLayoutParams();
                if (elem != null) {
                    elem.setMargins(0, 0, 0, 0);
                    holderLayout.setLayoutParams(elem);
                }
            }
        } catch (Exception ex) {
            // Cannot update ads
        }
    }
}
