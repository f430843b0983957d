/*
 * Drives the frog_pay_plugin channel as Dart would, through a DartSide on a Robolectric-started
 * activity, while PlayStore plays the billing store. Each test sets what the store sells, what is
 * owned and which product the next payment succeeds for. It then reads the plugin's replies and
 * the verifyGooglePurchase calls the plugin sends back to Dart, which dart.answers decides. The
 * checks cover the configured id list, product queries, startPay's failure codes, settling a
 * verified or rejected purchase, and restore.
 */
package com.ralnetra.frog_pay_plugin;

import com.android.billingclient.api.PlayStore;
import com.solratia.velvovia.DartSide;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.solratia.velvovia.DartSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrogPayPluginTest {
    private static final String CHANNEL = "frog_pay_plugin";
    /**
     * Set up in a field initializer, so each test method, on its own JUnit instance, gets a new
     * activity and an empty record of calls to Dart.
     */
    private final DartSide dart = DartSide.start();

    /**
     * Waits for the reply and fails the test unless the reply is a success; the answer is the
     * reply's value.
     */
    private Object call(String method, Object arguments) {
        return dart.success(CHANNEL, method, arguments);
    }

    /**
     * The reply to startPay is a map whose isSuccess, resCode and msg the tests read.
     */
    private Map<?, ?> pay(String productId) {
        return (Map<?, ?>) call("startPay", map("productId", productId, "accountId", "acc-1"));
    }

    @Test
    public void listsTheConfiguredIdsNormalised() {
        // The blank entry and the repeated "a" must go, and the first-seen order must stay: a, b.
        call("setConfiguredProductIds", map("productIds", Arrays.asList("a", " ", "b", "a")));
        assertEquals(Arrays.asList(map("productIdentifier", "a"), map("productIdentifier", "b")),
            call("configuredProducts", null));
    }

    @Test
    public void queriesProductsInTheCallersOrder() throws Exception {
        // The price is in micros: 990_000 / 1_000_000 = 0.99, matching "$0.99".
        PlayStore.sellInApp("coins", "$0.99", "USD", 990_000);
        PlayStore.sellSubscription("vip_month", "monthly", "$4.99", "USD");
        // Four ids are asked for but two products come back. The unknown id is dropped, the
        // repeated "coins" appears once, and the order is the caller's, so vip_month comes before
        // coins.
        List<?> products = (List<?>) call("queryProductDetails",
            map("productIds", Arrays.asList("vip_month", "missing", "coins", "coins")));
        assertEquals(2, products.size());
        Map<?, ?> vip = (Map<?, ?>) products.get(0);
        assertEquals("vip_month", vip.get("productIdentifier"));
        assertEquals("subs", vip.get("productType"));
        // basePlan and offerPlan arrive as JSON strings, not maps, so they are parsed or searched
        // as text.
        JSONObject basePlan = new JSONObject((String) vip.get("basePlan"));
        assertEquals("monthly", basePlan.getString("basePlanId"));
        assertEquals("$4.99", basePlan.getJSONArray("pricingPhaseList").getJSONObject(0).getString("formattedPrice"));
        assertTrue(((String) vip.get("offerPlan")).contains("\"offerId\":\"trial\""));
        Map<?, ?> coins = (Map<?, ?>) products.get(1);
        assertEquals("inapp", coins.get("productType"));
        assertEquals(990_000, new JSONObject((String) coins.get("basePlan")).getJSONArray("pricingPhaseList")
            .getJSONObject(0).getLong("priceAmountMicros"));
        // A list holding only an empty id gives an empty list, not an error.
        assertEquals(Collections.emptyList(), call("queryProductDetails", map("productIds", Arrays.asList(""))));
    }

    @Test
    public void startPayFailsWithoutProductActivityOrPayment() {
        // Nothing is sold yet, so an unknown product gives resCode 4.
        assertEquals(4, pay("missing").get("resCode"));

        PlayStore.sellInApp("coins", "$0.99", "USD", 990_000);
        // Sent without waiting, so this first payment is still open when the second startPay
        // arrives, and the second is refused with 6, "Payment in progress".
        DartSide.Reply first = new DartSide.Reply();
        dart.engine().getDartExecutor().send(CHANNEL, new MethodCall("startPay", map("productId", "coins")), first);
        Map<?, ?> second = pay("coins");
        assertEquals(6, second.get("resCode"));
        assertEquals("Payment in progress", second.get("msg"));

        // No payNext was set, so the first payment ends unpaid with resCode 1, and no verification
        // is asked of Dart.
        DartSide.await(() -> first.done);
        Map<?, ?> unpaid = (Map<?, ?>) first.value;
        assertEquals(false, unpaid.get("isSuccess"));
        assertEquals(1, unpaid.get("resCode"));
        assertTrue(dart.received("verifyGooglePurchase").isEmpty());

        // Once the activity is detached, startPay fails with resCode 6.
        dart.engine().getPlugins().detachFromActivity();
        assertEquals(6, pay("coins").get("resCode"));
    }

    @Test
    public void aVerifiedPaymentIsConsumedOrAcknowledgedAndAnswered() {
        PlayStore.sellInApp("coins", "$0.99", "USD", 990_000);
        PlayStore.sellSubscription("vip_month", "monthly", "$4.99", "USD");
        // Dart answers true to verifyGooglePurchase, which is what lets the purchases below
        // settle.
        dart.answers.put("verifyGooglePurchase", true);

        PlayStore.payNext("coins");
        Map<?, ?> paid = pay("coins");
        assertEquals(true, paid.get("isSuccess"));
        assertEquals("coins", paid.get("productId"));
        assertEquals("$0.99", paid.get("price"));
        assertEquals("USD", paid.get("currency"));
        // A verified in-app purchase is consumed, so the store no longer holds it as owned.
        assertNull(PlayStore.owned("coins"));
        // The verification call carries the purchase token, the product type, the product ids as a
        // list and the purchase data as JSON.
        MethodCall verify = dart.received("verifyGooglePurchase").get(0);
        assertEquals("token-coins", verify.argument("purchaseToken"));
        assertEquals("inapp", verify.argument("productType"));
        assertEquals(Collections.singletonList("coins"), verify.argument("productIds"));
        assertEquals("{\"productId\":\"coins\"}", verify.argument("purchaseData"));

        PlayStore.payNext("vip_month");
        Map<?, ?> subscribed = pay("vip_month");
        assertEquals(true, subscribed.get("isSuccess"));
        assertEquals("$4.99", subscribed.get("price"));
        // A subscription is not consumed: it stays owned and is marked acknowledged.
        assertTrue(PlayStore.owned("vip_month").isAcknowledged());
    }

    @Test
    public void aRejectedPurchaseFailsAndStaysUnsettled() {
        PlayStore.sellInApp("coins", "$0.99", "USD", 990_000);
        // Any answer other than true, here "no", counts as a rejection.
        dart.answers.put("verifyGooglePurchase", "no");
        PlayStore.payNext("coins");
        Map<?, ?> rejected = pay("coins");
        assertEquals(6, rejected.get("resCode"));
        assertEquals("google_purchase_verification_failed", rejected.get("msg"));
        // A rejected purchase is neither consumed nor dropped; the store still holds it.
        assertNotNull(PlayStore.owned("coins"));
    }

    @Test
    public void restoreSettlesOwnedPurchasesWithoutAPayment() {
        PlayStore.sellInApp("coins", "$0.99", "USD", 990_000);
        PlayStore.own("coins");
        dart.answers.put("verifyGooglePurchase", true);
        // restorePurchases answers null at once and settles later, so the test waits until coins
        // is no longer owned, then expects exactly one verification.
        assertNull(call("restorePurchases", null));
        DartSide.await(() -> PlayStore.owned("coins") == null);
        assertEquals(1, dart.received("verifyGooglePurchase").size());
    }
}
