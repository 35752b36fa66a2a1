/*
 * Stand-in for the in-app billing helper: no store can be reached here, so it answers unpaid.
 * Setup succeeds, the inventory holds no purchase and a purchase flow ends in a failure. Only a
 * test's own call to setPurchasedForTest records purchases. Results arrive on the main looper, as
 * the store's would, never inside the call that asks for them.
 */
package com.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Static, so it outlives each helper and each test until setPurchasedForTest replaces it.
     */
    private static final Set<String> purchased = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * Ignores both arguments; the sample helper keeps the context and uses the key to verify
     * purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the products owned from now on, replacing any recorded before. */
    public static void setPurchasedForTest(String... skus) {
        purchased.clear();
        purchased.addAll(Arrays.asList(skus));
    }

    /**
     * Checks only for disposal; the sample helper also binds to the billing service and throws
     * IllegalStateException if setup was already done.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        handler.post(() -> listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        // Copies the set when called, so a later setPurchasedForTest doesn't change this answer.
        // There is no check that setup finished, unlike the sample helper.
        final Inventory inventory = new Inventory(new HashSet<>(purchased));
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory));
    }

    /**
     * Ignores the activity, request code and extra data and opens no purchase screen; the sample
     * helper also refuses to start while another async operation runs.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        final boolean owned = purchased.contains(sku);
        handler.post(() -> {
            if (owned) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku));
            } else {
                // Unowned products always fail with the fixed code 3, never a cancelled or other
                // response.
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing is not available, no purchase made"), null);
            }
        });
    }

    /** The stand-in starts no store activity, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Only sets the flag; the sample helper also unbinds from the billing service.
     */
    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }
}
