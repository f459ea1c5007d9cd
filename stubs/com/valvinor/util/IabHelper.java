// Stand-in for in-app billing (always unpaid): not the service's own code.
package com.valvinor.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the in-app billing helper (Google Play billing is not rebuilt here). It always
 * answers unpaid: setup finishes, the inventory holds no purchase, and a purchase flow ends with a
 * failed result. It checks no key and makes none.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    boolean mDisposed = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (stand-in)."));
    }

    public Inventory queryInventory() throws IabException {
        if (mDisposed) throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Helper disposed.");
        return new Inventory();
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable (stand-in): " + sku), null);
    }

    public void dispose() throws IabAsyncInProgressException {
        mDisposed = true;
    }
}
