/*
 * Maps each owned item's SKU to its Purchase; IabHelper fills it while listing purchases, and
 * callers look items up by SKU.
 */
package com.lansavel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned, as Google Play's billing service listed them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Returns the purchase of the given item, or null if it isn't owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // Keyed by SKU, so a second purchase with the same SKU replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }
}
