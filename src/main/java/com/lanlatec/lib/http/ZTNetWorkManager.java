/*
 * Sends one request, described by an IRequestParam, as an asynchronous HTTP POST through one
 * shared OkHttp client. execute builds the body from getBodyData and the URL from getUrl, and adds
 * a content type that falls back to a default. It also adds a token header taken from the provider
 * registered on ZTEasyFunction. The outcome goes back to the same object through onParseResponse
 * or onParseError. The client must exist before execute runs, either injected with customOkClient
 * or built by functionCheck.
 */
package com.lanlatec.lib.http;

import android.text.TextUtils;

import com.lanlatec.lib.http.api.INetWorkManager;
import com.lanlatec.lib.http.api.IRequestParam;
import com.lanlatec.lib.http.function.ZTEasyFunction;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public class ZTNetWorkManager implements INetWorkManager {

    private static final String PROTOCOL_CONTENT_TYPE = "application/multipart-formdata";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_TOKEN = "X-Token";
    private static final int TIME_OUT = 30;

    private OkHttpClient mOkHttpClient;

    /**
     * Holds the singleton, which the JVM creates when Holder is first initialized on the first
     * getInstance call.
     */
    private static class Holder {
        private static ZTNetWorkManager instance = new ZTNetWorkManager();
    }

    public static ZTNetWorkManager getInstance() {
        return Holder.instance;
    }

    private ZTNetWorkManager() {
    }

    /**
     * A client set here before the first functionCheck is kept, because checkIfInit only builds
     * one when none is set.
     */
    public void customOkClient(OkHttpClient okClient) {
        mOkHttpClient = okClient;
    }

    /*确保okHttp对象已初始化*/
    public ZTNetWorkManager functionCheck() {
        checkIfInit();
        return this;
    }

    /*根据请求参数构建请求并异步发送*/
    @Override
    public void execute(final IRequestParam function) {
        if (function == null) {
            throw new RuntimeException("function is null!");
        }

        // getBodyData is called each time OkHttp invokes writeTo, so the request is serialized at
        // that moment, not here.
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(getBodyContentType(function));
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(function.getBodyData());
            }
        };

        // With no token provider registered, X-Token is still sent, with an empty value.
        String token = "";
        ZTEasyFunction.ITokenProvider tokenProvider = ZTEasyFunction.getsTokenProvider();
        if (tokenProvider != null) {
            token = tokenProvider.getToken();
        }

        String url = getUrl(function);
        Request request = new Request.Builder()
                .url(url)
                .addHeader(HEADER_CONTENT_TYPE, getBodyContentType(function))
                .addHeader(HEADER_TOKEN, token)
                .post(body)
                .build();
        // enqueue returns at once, and both callbacks later run on an OkHttp dispatcher thread,
        // not on the caller's thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                function.onParseError(call, e);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                function.onParseResponse(call, response);
            }
        });
    }

    /**
     * A null or empty type from the parameter selects PROTOCOL_CONTENT_TYPE, and the same value
     * feeds both the header and the body's MediaType.
     */
    private String getBodyContentType(IRequestParam function) {
       if (TextUtils.isEmpty(function.getBodyContentType())) {
           return PROTOCOL_CONTENT_TYPE;
       } else {
           return function.getBodyContentType();
       }
    }

    /*okHttp对象的初始化入口*/
    private void checkIfInit() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .build();
        }
    }

    private String getUrl(IRequestParam requestParam) {
        return requestParam.getUrl();
    }

}
