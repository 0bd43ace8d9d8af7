// Stand-in for the Google Play in-app billing helper (IabHelper), which cannot be had here: it answers unpaid.
package com.g5e.pilotbr3.billing.google.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
