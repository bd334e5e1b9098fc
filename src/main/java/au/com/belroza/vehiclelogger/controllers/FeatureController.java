package au.com.belroza.vehiclelogger.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.ErrorDialog;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.android.vending.billing.BillingHelper;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The feature store. A feature is unlocked only when billing has reported its SKU (the feature's
 * name) as owned; the unlock states are kept in preferences under "feature_<name>" and every
 * feature counts as locked until they are loaded. premium_sale is premium at a discount, so owning
 * it unlocks premium too.
 */
public class FeatureController {

    public enum FeatureList {
        ads(R.string.feature_item_ads_name, R.string.feature_item_ads_desc, R.drawable.whatsnew_misc),
        advancedreport(R.string.feature_item_advancedreport_name, R.string.feature_item_advancedreport_desc, R.drawable.whatsnew_reports),
        expenses(R.string.feature_item_expenses_name, R.string.feature_item_expenses_desc, R.drawable.expenses),
        premium(R.string.feature_item_premium_name, R.string.feature_item_premium_desc, R.drawable.bluetooth_large),
        premium_sale(R.string.feature_item_premium_sale_name, R.string.feature_item_premium_sale_desc, R.drawable.bluetooth_large),
        premium_discount_unlock(R.string.feature_item_premium_discount_unlock_name, R.string.feature_item_premium_discount_unlock_desc, R.drawable.bluetooth_large),
        cloudbackup(R.string.feature_item_cloudbackup_name, R.string.feature_item_cloudbackup_desc, R.drawable.backup_small),
        skydrive(R.string.feature_item_skydrive_name, R.string.feature_item_skydrive_desc, R.drawable.backup_small),
        box(R.string.feature_item_box_name, R.string.feature_item_box_desc, R.drawable.backup_small),
        dropbox(R.string.feature_item_dropbox_name, R.string.feature_item_dropbox_desc, R.drawable.backup_small),
        googledrive(R.string.feature_item_googledrive_name, R.string.feature_item_googledrive_desc, R.drawable.backup_small);

        private final int nameResId;
        private final int descriptionResId;
        private final int iconResId;

        FeatureList(int nameResId, int descriptionResId, int iconResId) {
            this.nameResId = nameResId;
            this.descriptionResId = descriptionResId;
            this.iconResId = iconResId;
        }
    }

    /**
     * One row of the store. The button follows the live unlock state, so notifyDataSetChanged
     * shows a purchase made after the list was built.
     */
    public static class FeatureItem {
        private final FeatureList feature;
        private final String name;
        private final String description;
        private final int iconResId;
        private final String buyLabel;
        private final String ownedLabel;

        FeatureItem(FeatureList feature, String name, String description, int iconResId, String buyLabel, String ownedLabel) {
            this.feature = feature;
            this.name = name;
            this.description = description;
            this.iconResId = iconResId;
            this.buyLabel = buyLabel;
            this.ownedLabel = ownedLabel;
        }

        public FeatureList getFeature() {
            return feature;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getButtonLabel() {
            return isPurchasable() ? buyLabel : ownedLabel;
        }

        public boolean isPurchasable() {
            // The sale is premium itself, so it is bought once premium is unlocked
            if (feature == FeatureList.premium_sale) {
                return !isFeatureUnlocked(FeatureList.premium);
            }
            return !isFeatureUnlocked(feature);
        }
    }

    private static final int PURCHASE_REQUEST_CODE = 10001;

    public static BillingHelper billingHelper = null;
    /** Bought on opening the feature store, then cleared by it. */
    public static FeatureList selectedFeature = null;
    public static boolean servicesDisabled = true;
    /** True once billing has answered which purchases are owned. */
    public static boolean updateSuccess = false;
    /** Set when an unlock state changes; the feature store then restarts the app on leaving. */
    public static boolean featureFlagActive = false;
    /** SKU of the purchase under way; the feature store clears it once the answer is handled. */
    public static String pendingSku = null;

    private static Set<FeatureList> unlockedFeatures = Collections.synchronizedSet(EnumSet.noneOf(FeatureList.class));
    private static Set<FeatureList> purchasedFeatures = Collections.synchronizedSet(EnumSet.noneOf(FeatureList.class));

    private Globals globals;

    public FeatureController(Globals globals) {
        this.globals = globals;
    }

    public static boolean isFeatureUnlocked(FeatureList feature) {
        return unlockedFeatures.contains(feature);
    }

    /**
     * True when billing's last answer listed the feature as owned (this session only), as opposed
     * to the unlock state kept in preferences.
     */
    public static boolean isFeaturePurchased(FeatureList feature) {
        return purchasedFeatures.contains(feature);
    }

    public void loadFeatureStates(SharedPreferences prefs) {
        Set<FeatureList> unlocked = EnumSet.noneOf(FeatureList.class);
        for (FeatureList feature : FeatureList.values()) {
            if (prefs.getBoolean(getPrefKey(feature), false)) {
                unlocked.add(feature);
            }
        }
        unlockedFeatures = Collections.synchronizedSet(unlocked);
        Log.d("FeatureController", "loadFeatureStates - Unlocked: " + unlocked);
    }

    public void setupBilling(Context context) {
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = new BillingHelper(context);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(boolean success) {
                if (!success) {
                    Log.w("FeatureController", "setupBilling - Billing setup failed");
                    updateSuccess = false;
                    return;
                }
                Log.d("FeatureController", "setupBilling - Bound to Google Play Service");
                servicesDisabled = false;
                try {
                    purchasedFeatures = Collections.synchronizedSet(getOwnedFeatures());
                    updateSuccess = true;
                } catch (Exception e) {
                    Log.w("FeatureController", "setupBilling - Failed to query owned purchases: " + e);
                    updateSuccess = false;
                }
            }
        });
    }

    public void disposeBilling(Context context) {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * The licence check: every feature takes the state billing gives it, so what billing does not
     * own is locked again. Throws when billing is not ready, so the check is retried.
     */
    public void checkPurchasedFeatures(SharedPreferences prefs, Globals globals) {
        if (billingHelper == null || !billingHelper.isSetupDone()) {
            throw new IllegalStateException("Billing not set up");
        }

        Set<FeatureList> owned = getOwnedFeatures();
        purchasedFeatures = Collections.synchronizedSet(owned);
        updateSuccess = true;

        SharedPreferences.Editor editor = prefs.edit();
        for (FeatureList feature : FeatureList.values()) {
            boolean isOwned = owned.contains(feature);
            if (isOwned != isFeatureUnlocked(feature)) {
                Log.i("FeatureController", "Licence Check - " + feature + (isOwned ? " unlocked" : " locked"));
                featureFlagActive = true;
            }
            editor.putBoolean(getPrefKey(feature), isOwned);
        }
        editor.commit();

        loadFeatureStates(prefs);
    }

    /** All features, in FeatureList order; the store's adapter filters what it shows. */
    public List<FeatureItem> getFeatures() {
        List<FeatureItem> features = new ArrayList<FeatureItem>();
        String buyLabel = globals.getString(R.string.feature_item_buy);
        String ownedLabel = globals.getString(R.string.feature_item_owned);
        for (FeatureList feature : FeatureList.values()) {
            features.add(new FeatureItem(feature, globals.getString(feature.nameResId),
                    globals.getString(feature.descriptionResId), feature.iconResId, buyLabel, ownedLabel));
        }
        return features;
    }

    /**
     * Starts the Play purchase; its answer reaches the activity's onActivityResult, which hands it
     * to billingHelper.handleActivityResult and so to onPurchaseFinished below.
     */
    public void purchaseFeature(Activity activity, final FeatureList feature) {
        try {
            if (billingHelper == null || !billingHelper.isSetupDone()) {
                throw new IllegalStateException("Billing not set up");
            }

            final String sku = feature.name();
            Log.i("FeatureController", "purchaseFeature - Purchasing: " + sku);
            pendingSku = sku;
            billingHelper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, new BillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(String sku, BillingHelper.Purchase purchase) {
                    if (purchase == null) {
                        Log.i("FeatureController", "purchaseFeature - Not bought: " + sku);
                        return;
                    }

                    Log.i("FeatureController", "purchaseFeature - Bought: " + sku + ", pending: " + pendingSku);
                    unlockFeature(feature);
                    AnalyticsProvider.logPurchase(purchase.orderId, purchase.sku, purchase.price, purchase.currency);
                }
            });
        } catch (Exception e) {
            pendingSku = null;
            Crashlytics.log(Log.ERROR, "FeatureController", "purchaseFeature - Failed to start purchase, " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
            if (activity instanceof FragmentActivity) {
                ErrorDialog.newInstance(activity.getString(R.string.feature_purchase_error_title),
                        activity.getString(R.string.feature_purchase_error_unknown)).show(((FragmentActivity) activity).getSupportFragmentManager(), "show_error");
            }
        }
    }

    private void unlockFeature(FeatureList feature) {
        SharedPreferences prefs = globals.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getPrefKey(feature), true);
        purchasedFeatures.add(feature);
        if (feature == FeatureList.premium_sale) {
            editor.putBoolean(getPrefKey(FeatureList.premium), true);
            purchasedFeatures.add(FeatureList.premium);
        }
        editor.commit();
        loadFeatureStates(prefs);
        featureFlagActive = true;
    }

    /** The features whose SKUs billing lists as owned, with premium for premium_sale. */
    private static Set<FeatureList> getOwnedFeatures() {
        Set<FeatureList> owned = EnumSet.noneOf(FeatureList.class);
        for (String sku : billingHelper.queryOwnedSkus()) {
            for (FeatureList feature : FeatureList.values()) {
                if (feature.name().equals(sku)) {
                    owned.add(feature);
                }
            }
        }
        if (owned.contains(FeatureList.premium_sale)) {
            owned.add(FeatureList.premium);
        }
        return owned;
    }

    private static String getPrefKey(FeatureList feature) {
        return "feature_" + feature.name();
    }
}
