/*
 * Stand-in for Google Play in-app billing (the Play Store's billing service, bound by the app
 * through the com.android.vending.BILLING permission), which is not served here. Written from the
 * app's callers in FeatureController and FeatureManagerActivity.
 *
 * It answers as Play would for an account that has bought nothing:
 * - set-up succeeds;
 * - the owned purchases are the SKUs in ownedSkus, which is empty;
 * - a purchase opens the stand-in purchase screen (PurchaseActivity), which returns "not bought"
 *   for every SKU that is not in ownedSkus.
 *
 * ownedSkus is the only way to make billing answer "paid". Nothing in the app's code or in stubs/
 * adds to it; only test code may add to it (and should clear it afterwards).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper {

    /** Response codes carried in the purchase screen's answer under EXTRA_RESPONSE_CODE. */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;

    public static final String EXTRA_SKU = "SKU";
    public static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String EXTRA_ORDER_ID = "ORDER_ID";

    /** SKUs this account owns. Empty; only test code adds to it. */
    public static final Set<String> ownedSkus = Collections.synchronizedSet(new HashSet<String>());

    /** Request code of the running purchase; its answer arrives in onActivityResult under it. */
    public int requestCode;

    private boolean setupDone = false;
    private String purchaseSku = null;
    private PurchaseListener purchaseListener = null;

    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

    /** purchase is null when the purchase ended not bought. */
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, Purchase purchase);
    }

    public static class Purchase {
        public final String orderId;
        public final String sku;
        /** The stand-in takes no money. */
        public final double price = 0.0;
        public final String currency = "USD";

        Purchase(String orderId, String sku) {
            this.orderId = orderId;
            this.sku = sku;
        }
    }

    public BillingHelper(Context context) {
    }

    /** Answers at once: the stand-in service is always there. */
    public void startSetup(SetupListener listener) {
        setupDone = true;
        listener.onSetupFinished(true);
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public List<String> queryOwnedSkus() {
        if (!setupDone) {
            throw new IllegalStateException("Billing not set up");
        }
        synchronized (ownedSkus) {
            return new ArrayList<String>(ownedSkus);
        }
    }

    /** Opens the purchase screen for result; the answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        if (!setupDone) {
            throw new IllegalStateException("Billing not set up");
        }
        this.requestCode = requestCode;
        this.purchaseSku = sku;
        this.purchaseListener = listener;
        Intent intent = new Intent(activity, PurchaseActivity.class);
        intent.putExtra(EXTRA_SKU, sku);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true when the answer is the running purchase's and carries a bought purchase, which
     * is passed to the listener. Returns false for anything else (not bought, cancelled, no
     * purchase running, or another request code); a not-bought answer is still passed to the
     * listener with a null purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        String sku = purchaseSku;
        purchaseListener = null;
        purchaseSku = null;

        boolean bought = resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(EXTRA_RESPONSE_CODE, RESPONSE_USER_CANCELED) == RESPONSE_OK
                && sku.equals(data.getStringExtra(EXTRA_SKU))
                && ownedSkus.contains(sku);
        if (!bought) {
            listener.onPurchaseFinished(sku, null);
            return false;
        }
        listener.onPurchaseFinished(sku, new Purchase(data.getStringExtra(EXTRA_ORDER_ID), sku));
        return true;
    }

    public void dispose() {
        setupDone = false;
        purchaseListener = null;
        purchaseSku = null;
    }
}
