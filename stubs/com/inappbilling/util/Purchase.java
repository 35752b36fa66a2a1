/*
 * Stand-in for the billing helper's purchase record.
 */
package com.inappbilling.util;

public class Purchase {

    private final String sku;

    /**
     * Holds only the product, unlike the sample's, which parses the purchase JSON and signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
