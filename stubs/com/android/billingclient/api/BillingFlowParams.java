/*
 * Stand-in for Play Billing's BillingFlowParams (see BillingClient); each is its own builder. The
 * store answers every billing flow unpaid, so what it is given is not kept.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    /**
     * The list is dropped here, where Play Billing keeps it to start the purchase.
     */
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public static class ProductDetailsParams {

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
            return this;
        }

        public ProductDetailsParams setOfferToken(String offerToken) {
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
