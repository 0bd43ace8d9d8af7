// Stand-in for the Google Play in-app billing helper (IabHelper), which cannot be had here: it answers unpaid.
package com.g5e.pilotbr3.billing.google.util;

import java.util.ArrayList;
import java.util.List;

/** The purchases the user owns. */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
