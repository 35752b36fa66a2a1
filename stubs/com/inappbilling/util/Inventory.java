/*
 * Stand-in for the billing helper's inventory: the products owned.
 */
package com.inappbilling.util;

import java.util.Set;

public class Inventory {

    private final Set<String> owned;

    /**
     * Keeps the given set; the sample inventory maps products to Purchase and SkuDetails objects
     * and offers getPurchase.
     */
    Inventory(Set<String> owned) {
        this.owned = owned;
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }

    /** No store listing can be read here, so no product has details. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
