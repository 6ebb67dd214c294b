/*
 * Store stand-in for Google Play Billing, which is not served here. It answers unpaid: no purchase
 * is listed and a launched billing flow reports USER_CANCELED. Its products come from the catalogue
 * file that the system property billing.catalogue names (stubs/billing-catalogue.json when it is
 * not set). Only a test's own call of completePurchase buys one. Callbacks arrive on the main
 * thread after the call has returned, as with the real library.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    /** The store's purchases, listed until they are consumed. */
    private static final List<Purchase> purchases = new ArrayList<>();
    private static PurchasesUpdatedListener lastListener;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        lastListener = listener;
    }

    /**
     * The context is ignored here; Play Billing's builder keeps it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, unlike Play Billing, whose build throws IllegalArgumentException
         * when no listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always answers OK and onBillingServiceDisconnected is never called, where Play
        // Billing can fail setup or lose the connection.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Only PRODUCT_DETAILS counts as supported, where Play Billing answers per feature from
        // the installed Play Store.
        return new BillingResult(FeatureType.PRODUCT_DETAILS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = ProductDetails.find(product.productId);
            if (details != null && details.type.equals(product.productType)) {
                found.add(details);
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> listed = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(params.productType)) {
                listed.add(purchase);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), listed));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    /** Consumes an in-app purchase; a subscription can't be consumed and stays listed. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED
                : purchase.type.equals(ProductType.SUBS) ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK;
        if (code == BillingResponseCode.OK) {
            purchases.remove(purchase);
        }
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    private static Purchase find(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * The store completes a purchase of a catalogue product: only a test calls this. The purchase
     * reaches the listener of the client built last, and is listed until it is consumed.
     */
    public static Purchase completePurchase(String productId) {
        ProductDetails details = ProductDetails.find(productId);
        if (details == null) {
            throw new IllegalArgumentException("not in the catalogue: " + productId);
        }
        Purchase purchase = new Purchase(productId, details.type, "token-" + System.nanoTime());
        purchases.add(purchase);
        PurchasesUpdatedListener updated = lastListener;
        if (updated != null) {
            main.post(() -> updated.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        }
        return purchase;
    }

    /** Forgets the store's purchases and clients. */
    public static void reset() {
        purchases.clear();
        lastListener = null;
    }
}
