/*
 * Stand-in for an in-app billing purchase (see IabHelper): the product bought.
 */
package com.zennetia.provocator.util;

public final class Purchase {

    private final String sku;

    /**
     * Only the SKU is kept here, with no order data.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
