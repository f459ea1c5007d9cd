// Stand-in for in-app billing (always unpaid): not the service's own code.
package com.valvinor.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the billing inventory: the purchases owned, which the billing stand-in leaves empty. */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
}
