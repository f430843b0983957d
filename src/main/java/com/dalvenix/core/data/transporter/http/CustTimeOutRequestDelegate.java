/*
 * Wraps another HttpParams and forwards every getter to it, except that the retry count it reports
 * is always zero. The wrapped retry limit stays readable through getRealMaxRetryTimes. Code that
 * reads retries through the HttpParams interface therefore sees none, while code holding this
 * concrete type can still get the real value.
 */
package com.dalvenix.core.data.transporter.http;

import com.android.volley.Request;
import com.dalvenix.core.data.transporter.param.HttpParams;

import java.util.Map;

/**
 * Package-private, so only classes in this package can create the wrapper.
 */
class CustTimeOutRequestDelegate implements HttpParams {

    /**
     * Every forwarded getter reads from this reference, so it must be non-null before any getter
     * is called.
     */
    private HttpParams mHttpParams;

    public CustTimeOutRequestDelegate(HttpParams httpParams) {
        mHttpParams = httpParams;
    }

    // Reports no retries; the wrapped value is available from getRealMaxRetryTimes()
    @Override
    public int getMaxRetryTimes() {
        return 0;
    }


    /**
     * Not part of HttpParams, so it can only be called through a reference typed as this class.
     */
    public int getRealMaxRetryTimes() {
        return mHttpParams.getMaxRetryTimes();
    }

    @Override
    public int getTimeout() {
        return mHttpParams.getTimeout();
    }

    @Override
    public int getBackoffMultiplier() {
        return mHttpParams.getBackoffMultiplier();
    }

    @Override
    public String getUrl() {
        return mHttpParams.getUrl();
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHttpParams.getHeaders();
    }

    @Override
    public int getBodySize() {
        return mHttpParams.getBodySize();
    }

    @Override
    public String getToken() {
        return mHttpParams.getToken();
    }

    @Override
    public String getBodyContentType() {
        return mHttpParams.getBodyContentType();
    }

    @Override
    public Map<String, String> getParams() {
        return mHttpParams.getParams();
    }

    @Override
    public byte[] getBody() {
        return mHttpParams.getBody();
    }

    @Override
    public Request.Priority getPriority() {
        return mHttpParams.getPriority();
    }

    @Override
    public int getMethod() {
        return mHttpParams.getMethod();
    }

    @Override
    public String getCacheKey() {
        return mHttpParams.getCacheKey();
    }
}
