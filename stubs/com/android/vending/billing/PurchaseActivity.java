/*
 * Stand-in for Google Play's purchase screen (part of the Play Store, not served here), opened by
 * BillingHelper.launchPurchaseFlow. It shows nothing and answers at once: "bought" only for a SKU
 * in BillingHelper.ownedSkus (which only test code fills), otherwise "cancelled, not bought".
 * Needs a manifest entry, e.g.
 * <activity android:name="com.android.vending.billing.PurchaseActivity" android:theme="@android:style/Theme.NoDisplay" />
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra(BillingHelper.EXTRA_SKU);
        Intent data = new Intent();
        data.putExtra(BillingHelper.EXTRA_SKU, sku);
        if (sku != null && BillingHelper.ownedSkus.contains(sku)) {
            data.putExtra(BillingHelper.EXTRA_RESPONSE_CODE, BillingHelper.RESPONSE_OK);
            data.putExtra(BillingHelper.EXTRA_ORDER_ID, "standin." + System.currentTimeMillis());
            setResult(RESULT_OK, data);
        } else {
            data.putExtra(BillingHelper.EXTRA_RESPONSE_CODE, BillingHelper.RESPONSE_USER_CANCELED);
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}
