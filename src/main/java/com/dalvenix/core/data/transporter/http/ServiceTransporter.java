/*
 * HTTP transporter whose read and cancel do nothing: read never calls the listener, and cancel
 * always returns false.
 */
package com.dalvenix.core.data.transporter.http;

import com.dalvenix.core.data.transporter.TransportRequestListener;
import com.dalvenix.core.data.transporter.param.HttpParams;
import com.dalvenix.core.data.transporter.param.HttpResult;

public class ServiceTransporter extends HttpTransporter<HttpParams> {

    /**
     * The listener is never invoked, so a caller waiting on it gets no result or error.
     */
    @Override
    public void read(HttpParams readable, TransportRequestListener<HttpResult> listenStrategy) {

    }

    @Override
    public boolean cancel(HttpParams writable) {
        return false;
    }

}
