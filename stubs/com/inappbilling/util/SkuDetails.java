/*
 * Stand-in for the billing helper's product listing; the stand-in store lists none.
 */
package com.inappbilling.util;

public class SkuDetails {

    private final String price;

    /**
     * Nothing here builds one; the sample parses the price and other fields from the store's JSON.
     */
    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
