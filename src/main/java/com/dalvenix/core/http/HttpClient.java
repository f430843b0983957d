package com.dalvenix.core.http;

import android.app.Application;

import com.dalvenix.core.log.L;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttp client on the given resolver; outside a release build it logs each
 * request.
 */
public final class HttpClient {
    private static final String TAG = "HttpClient";
    private static volatile OkHttpClient sClient;

    private HttpClient() {
    }

    public static synchronized void init(Application context, Dns dns, boolean release) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().dns(dns);
        if (!release) {
            builder.addInterceptor(chain -> {
                L.debug(TAG, "%s %s", chain.request().method(), chain.request().url());
                return chain.proceed(chain.request());
            });
        }
        sClient = builder.build();
    }
}
