/*
 * Base for HTTP transporters that fixes the result type to HttpResult. Subclasses supply the
 * listener-based read and cancel, while the synchronous read and both write overloads here throw
 * UnsupportedOperationException.
 */
package com.dalvenix.core.data.transporter.http;

import com.dalvenix.core.data.transporter.Transporter;
import com.dalvenix.core.data.transporter.UpdateListener;
import com.dalvenix.core.data.transporter.param.HttpParams;
import com.dalvenix.core.data.transporter.param.HttpResult;

public abstract class HttpTransporter<Req extends HttpParams> extends Transporter<Req, HttpResult> {

    /**
     * With this overload throwing, results reach callers only through the listener-based read.
     */
    @Override
    public HttpResult read(HttpParams writable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(HttpParams writable, HttpResult readable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(HttpParams writable, HttpResult readable, UpdateListener _listener) {
        throw new UnsupportedOperationException();
    }
}
