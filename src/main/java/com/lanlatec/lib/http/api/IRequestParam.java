package com.lanlatec.lib.http.api;

import java.util.Map;

/**
 * One request that {@link INetWorkManager} posts: where, its body and headers, and who is told
 * of the answer.
 */
public interface IRequestParam extends IResponseListener {
    String getUrl();

    byte[] getBodyData();

    /** The body's content type; empty for the network layer's own. */
    String getBodyContentType();

    Map<String, String> getHeaders();

    String getServantName();

    String getFunctionName();
}
