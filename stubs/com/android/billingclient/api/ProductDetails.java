/* Stand-in for Google Play Billing (not served by any registry): only the members the app calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A subscription product with one offer of one pricing phase. */
public class ProductDetails {
    public static final class PricingPhase {
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    public ProductDetails(String productId, String formattedPrice, String billingPeriod) {
        this.productId = productId;
        // Every product gets exactly one offer with one pricing phase, and its offer token is the
        // product id plus ".offer"; Play Billing takes offer tokens from the store and may list
        // several offers.
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(productId + ".offer",
                new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice, billingPeriod)))));
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }
}
