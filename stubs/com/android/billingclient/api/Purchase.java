/* Stand-in for Play Billing's Purchase (see BillingClient). */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String productId;
    final String type;
    private final String purchaseToken;
    boolean acknowledged;

    /**
     * Holds only product, type and token; Play Billing builds a Purchase from the signed order
     * JSON.
     */
    Purchase(String productId, String type, String purchaseToken) {
        this.productId = productId;
        this.type = type;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{" + productId + ", " + purchaseToken + "}";
    }
}
