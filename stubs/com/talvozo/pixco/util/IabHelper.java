/*
 * Stand-in for Google Play's in-app billing helper: the billing service and its
 * helper can't be had here. Setup succeeds; a purchase answers unpaid unless a
 * test's own call to setPaid marks the sku paid. No main code calls setPaid.
 */
package com.talvozo.pixco.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean success);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(String sku, boolean paid);
    }

    private final Context context;
    private final Set<String> paidSkus = new HashSet<>();
    private boolean debugLogging = false;

    public IabHelper(Context context) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        log("setup for " + context.getPackageName());
        listener.onIabSetupFinished(true);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        boolean paid = paidSkus.contains(sku);
        log("purchase of " + sku + " (request " + requestCode + "): " + (paid ? "paid" : "unpaid"));
        listener.onIabPurchaseFinished(sku, paid);
    }

    /** For tests only: the store answers paid for this sku. */
    public void setPaid(String sku) {
        paidSkus.add(sku);
    }

    private void log(String msg) {
        if (debugLogging) {
            Log.d("IabHelper", msg);
        }
    }
}
