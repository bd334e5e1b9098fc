package au.com.belroza.vehiclelogger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The entry page: the trip wizard, day, fuel and maintenance forms, one at a time, above an ad
 * banner that is shown only while the ads feature is locked. Every form stays alive, so a running
 * trip keeps its view.
 */
public class EntryFragment extends Fragment {

    public static EntryFragment instance;
    private AdView adView;
    private ViewPager entryPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_entry, container, false);
        instance = this;

        entryPager = (ViewPager) rootView.findViewById(R.id.entryPager);
        entryPager.setOffscreenPageLimit(3);
        entryPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return new DayEntryFragment();
                    case 2:
                        return new FuelEntryFragment();
                    case 3:
                        return new MaintenanceEntryFragment();
                    default:
                        return new TripWizardFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int[] titles = { R.string.title_entry_trip, R.string.title_entry_day, R.string.title_entry_fuel, R.string.title_entry_maintenance };
                return getString(titles[position]);
            }
        });
        // Fuel and maintenance pick up the running GPS trip's odometer when shown
        entryPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 2 && FuelEntryFragment.instance != null) {
                    FuelEntryFragment.instance.updateOdometer();
                } else if (position == 3 && MaintenanceEntryFragment.instance != null) {
                    MaintenanceEntryFragment.instance.updateOdometer();
                }
            }
        });

        adView = (AdView) rootView.findViewById(R.id.ad);
        loadAds();

        return rootView;
    }

    /**
     * Works like HistoryHolderFragment.updateAds: the banner while ads are locked, else hidden and
     * the forms' margin cleared.
     */
    public void loadAds() {
        try {
            if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads)) {
                adView.setAdListener(new AdLoadListener());
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            } else {
                adView.setVisibility(View.GONE);
                FrameLayout.LayoutParams elem = (FrameLayout.LayoutParams) entryPager.getLayoutParams();
                if (elem != null) {
                    elem.setMargins(0, 0, 0, 0);
                    entryPager.setLayoutParams(elem);
                }
            }
        } catch (Exception ex) {
            // Cannot update ads
        }
    }
}
