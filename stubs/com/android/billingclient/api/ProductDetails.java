/* Stand-in for Play Billing's ProductDetails (see BillingClient): a product of the catalogue file. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetails {

    final String productId;
    final String type;
    private final List<SubscriptionOfferDetails> offers;

    private ProductDetails(String productId, JSONObject product) {
        this.productId = productId;
        this.type = product.optString("type");
        JSONArray offers = product.optJSONArray("offers");
        if (offers == null) {
            this.offers = null;
            return;
        }
        this.offers = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            this.offers.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
    }

    static ProductDetails find(String productId) {
        String file = System.getProperty("billing.catalogue", "stubs/billing-catalogue.json");
        try {
            JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            return catalogue.has(productId) ? new ProductDetails(productId, catalogue.getJSONObject(productId)) : null;
        } catch (Exception e) {
            throw new IllegalStateException("billing.catalogue: " + file, e);
        }
    }

    /** The offers of a subscription; null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject offer) {
            offerToken = offer.optString("offerToken");
            // Each offer gets exactly one pricing phase, read from the offer's own fields, where
            // Play Billing can list several, such as a free trial before the recurring price.
            pricingPhases = new PricingPhases(Collections.singletonList(new PricingPhase(offer)));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        PricingPhase(JSONObject offer) {
            formattedPrice = offer.optString("formattedPrice");
            priceCurrencyCode = offer.optString("priceCurrencyCode");
            priceAmountMicros = offer.optLong("priceAmountMicros");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
