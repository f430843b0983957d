package com.android.billingclient.api;

import java.util.Arrays;
import java.util.Collections;

/**
 * Test-only access to the Play Billing stand-in: what it sells, what is owned, and a paid next
 * purchase.
 */
public final class PlayStore {
    private PlayStore() {
    }

    public static ProductDetails sellInApp(String productId, String price, String currency, long micros) {
        ProductDetails details = new ProductDetails(productId, BillingClient.ProductType.INAPP, productId + " name",
            productId + " title", productId + " description",
            new ProductDetails.OneTimePurchaseOfferDetails(price, currency, micros, null, "ot-" + productId,
                Collections.emptyList()), null);
        BillingClient.sProducts.add(details);
        return details;
    }

    /** A subscription with a base plan and one promotional offer on it. */
    public static ProductDetails sellSubscription(String productId, String basePlanId, String price, String currency) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(price, currency, 4_990_000, "P1M", 0, 1);
        ProductDetails.PricingPhase trial = new ProductDetails.PricingPhase("Free", currency, 0, "P1W", 1, 2);
        ProductDetails details = new ProductDetails(productId, BillingClient.ProductType.SUBS, productId + " name",
            productId + " title", productId + " description", null, Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails(basePlanId, "trial", "tok-trial", Arrays.asList("intro"),
                    Arrays.asList(trial, phase)),
                new ProductDetails.SubscriptionOfferDetails(basePlanId, null, "tok-base", Collections.emptyList(),
                    Collections.singletonList(phase))));
        BillingClient.sProducts.add(details);
        return details;
    }

    private static Purchase purchase(String productId) {
        return new Purchase("{\"productId\":\"" + productId + "\"}", "sig-" + productId, "com.solratia.velvovia",
            "token-" + productId, Collections.singletonList(productId), Purchase.PurchaseState.PURCHASED);
    }

    /** The next purchase flow of this product is paid. */
    public static void payNext(String productId) {
        BillingClient.sNextPurchase = purchase(productId);
    }

    /** An owned purchase, paid earlier and not yet settled. */
    public static void own(String productId) {
        Purchase purchase = purchase(productId);
        BillingClient.sOwned.put(purchase.getPurchaseToken(), purchase);
    }

    /** The owned purchase of the product, or null once consumed. */
    public static Purchase owned(String productId) {
        return BillingClient.sOwned.get("token-" + productId);
    }
}
