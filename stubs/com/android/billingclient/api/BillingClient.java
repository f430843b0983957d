/*
 * Stand-in for Google Play Billing (a billing service), in the shape that the app's billing
 * manager calls. No store is here, so it answers unpaid: the connection succeeds, a product query
 * finds only the products the stand-in was given, and a purchase flow ends without payment. Its
 * catalogue and the payment of the next flow can be given only by code in this package among the
 * tests (the fields are package-private); nothing in the app can set them. Callbacks come on the
 * main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** The products on sale; empty unless a test gives some. */
    static final List<ProductDetails> sProducts = new CopyOnWriteArrayList<>();
    /** Purchases owned, by token. */
    static final Map<String, Purchase> sOwned = new ConcurrentHashMap<>();
    /** What the next purchase flow pays with; null: no payment is made. */
    static volatile Purchase sNextPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing keeps it to bind to the store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored, and this call only returns the builder.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A purchases listener is required");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup succeeds on every call, with OK, on the next main-loop turn; Play Billing can instead
     * report billing unavailable or fail to connect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onProductDetailsResponse(
                result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"),
                new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.products) {
            for (ProductDetails details : sProducts) {
                if (details.getProductId().equals(asked.productId) && details.getProductType().equals(asked.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(
            result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    /** Starts a purchase; its outcome comes later through the purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        if (!sProducts.contains(details)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Not on sale: " + details.getProductId());
        }
        Purchase paid = sNextPurchase;
        sNextPurchase = null;
        if (paid != null && paid.getProducts().contains(details.getProductId())) {
            sOwned.put(paid.getPurchaseToken(), paid);
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                new ArrayList<>(Collections.singletonList(paid))));
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "No payment was made"), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Answers from sOwned whether or not the client is ready, unlike Play Billing, which replies
     * SERVICE_DISCONNECTED before a connection; acknowledgePurchase and consumeAsync skip that
     * check too.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : sOwned.values()) {
            for (ProductDetails details : sProducts) {
                if (purchase.getProducts().contains(details.getProductId())
                    && details.getProductType().equals(params.productType)) {
                    owned.add(purchase);
                    break;
                }
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = sOwned.get(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        BillingResult done = purchase == null ? result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned")
            : result(BillingResponseCode.OK, "");
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(done));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult done = sOwned.remove(params.purchaseToken) == null
            ? result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned") : result(BillingResponseCode.OK, "");
        mainHandler.post(() -> responseListener.onConsumeResponse(done, params.purchaseToken));
    }
}
