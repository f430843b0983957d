/*
 * Flutter plugin that connects a Dart method channel to a GooglePlayBillingManager. The channel
 * and the manager exist from engine attach until engine detach. The activity is held only while
 * one is attached. Each call is dispatched by method name, and a missing productIds argument is
 * read as an empty list.
 */
package com.ralnetra.frog_pay_plugin

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Routes the "frog_pay_plugin" channel to the billing manager, one method each, arguments named
 * as the manager's parameters. The manager reads the activity and the channel when it needs them.
 */
class FrogPayPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    private var manager: GooglePlayBillingManager? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "frog_pay_plugin").also {
            it.setMethodCallHandler(this)
        }
        // The activity is still null at engine attach and is cleared on every detach, so a value
        // captured here would go stale.
        manager = GooglePlayBillingManager(binding.applicationContext, { activity }, { channel })
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Before attach and after detach there is no manager, and every call answers
        // notImplemented.
        val manager = manager ?: return result.notImplemented()
        when (call.method) {
            "setConfiguredProductIds" -> {
                manager.setConfiguredProductIds(call.argument<List<String>>("productIds").orEmpty())
                result.success(null)
            }
            "configuredProducts" -> result.success(manager.configuredProducts())
            "queryProductDetails" ->
                manager.queryProductDetails(call.argument<List<String>>("productIds").orEmpty()) { billingResult, products ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        result.success(products)
                    } else {
                        // A billing error still goes back through success, as the manager's
                        // failure map, so Dart receives it as a normal reply rather than a
                        // platform error. An OK response returns the product list instead.
                        result.success(manager.failureMap(billingResult.responseCode, billingResult.debugMessage))
                    }
                }
            "startPay" -> manager.startPay(
                call.argument<String>("productId").orEmpty(),
                call.argument<String>("accountId"),
                call.argument<String>("offerId"),
                subscriptionUpdate(call),
                result
            )
            "restorePurchases" -> {
                // The reply is sent as soon as restorePurchases returns and carries no result.
                manager.restorePurchases()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** The subscription that a purchase replaces, when Dart names its purchase token. */
    private fun subscriptionUpdate(call: MethodCall): BillingFlowParams.SubscriptionUpdateParams? {
        // Without an old token the purchase replaces nothing, and a missing replacement mode falls
        // back to 0.
        val oldPurchaseToken = call.argument<String>("oldPurchaseToken") ?: return null
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .setSubscriptionReplacementMode(call.argument<Int>("replacementMode") ?: 0)
            .build()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The manager is closed and dropped first, so a call that still arrives afterwards answers
        // notImplemented.
        manager?.close()
        manager = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The activity is cleared during a configuration change and set again on reattach, so the
        // manager sees null in between.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
