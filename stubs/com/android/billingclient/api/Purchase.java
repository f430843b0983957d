/* Part of the Play Billing stand-in (see BillingClient.java): a purchase and its state. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final String packageName;
    private final String purchaseToken;
    private final List<String> products;
    private final int purchaseState;
    boolean acknowledged;

    /**
     * Fields are passed in directly and no getter reads originalJson, unlike Play Billing, where
     * every value is parsed from that JSON.
     */
    Purchase(String originalJson, String signature, String packageName, String purchaseToken,
             List<String> products, int purchaseState) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.packageName = packageName;
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.purchaseState = purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
