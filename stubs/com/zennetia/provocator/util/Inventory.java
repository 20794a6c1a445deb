/*
 * Stand-in for the in-app billing inventory (see IabHelper): the purchases the store holds.
 */
package com.zennetia.provocator.util;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * No SKU details are held, unlike the real inventory.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
