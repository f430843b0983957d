/*
 * HTTP transporter that runs each read as an HttpVolleyRequest and cancels by looking up the
 * request for the same parameters.
 */
package com.dalvenix.core.data.transporter.http;

import com.dalvenix.core.data.transporter.TransportRequestListener;
import com.dalvenix.core.data.transporter.param.HttpParams;
import com.dalvenix.core.data.transporter.param.HttpResult;

public class VolleyTransporter extends HttpTransporter<HttpParams> {

    @Override
    public void read(HttpParams readable, TransportRequestListener<HttpResult> listenStrategy) {
        // The listener is attached before execute is called, so the running request already has
        // it.
        HttpVolleyRequest.getInstance(readable, true)
                .setListener(listenStrategy)
                .execute();
    }

    @Override
    public boolean cancel(HttpParams writable) {
        // This lookup passes false, unlike read. The null check makes cancel return false when no
        // request is found for these parameters.
        HttpVolleyRequest instance = HttpVolleyRequest.getInstance(writable, false);
        if (instance != null) {
            instance.cancel();
            return true;
        }
        return false;
    }

}
