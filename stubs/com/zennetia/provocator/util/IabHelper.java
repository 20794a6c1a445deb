/*
 * Stand-in for the in-app billing helper: a store where nothing was bought. Setup succeeds, the
 * inventory holds only what a test marked as bought with setBought, and every purchase flow ends
 * in a failure result.
 */
package com.zennetia.provocator.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Set<String> BOUGHT = new HashSet<String>();

    private boolean isSetuped = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Only a test calls this: the store then holds the product as bought, or not. */
    public static void setBought(String sku, boolean bought) {
        if (bought) {
            BOUGHT.add(sku);
        } else {
            BOUGHT.remove(sku);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * This calls back at once with OK, whereas the real helper binds the billing service and
     * answers later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        isSetuped = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public boolean isSetuped() {
        return isSetuped;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * This calls the listener before returning, whereas the real helper queries on a worker thread
     * and answers on the UI thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : BOUGHT) {
            inventory.addPurchase(new Purchase(sku));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    public void dispose() {
        isSetuped = false;
    }
}
