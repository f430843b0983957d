/*
 * Subclasses the Flutter Firebase messaging service so that any Exception thrown while handling an
 * intent is logged instead of propagated.
 */
package com.solratia.velvovia

import android.content.Intent
import android.util.Log

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

/**
 * 커스텀 FCM 서비스.
 * handleIntent에서 발생하는 예외를 로그로 남기고 무시합니다.
 */
class VelvoviaFirebaseMessagingService : FlutterFirebaseMessagingService() {
    override fun handleIntent(intent: Intent) {
        try {
            super.handleIntent(intent)
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            Log.w("VelvoviaFCMService", "handleIntent suppressed system exception: ${e.message}")
        }
    }
}
