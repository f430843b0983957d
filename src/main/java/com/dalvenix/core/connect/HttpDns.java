package com.dalvenix.core.connect;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * The HTTP DNS account and OkHttp's resolver. No HTTP DNS service is reachable from here, so
 * names resolve through the system.
 */
public final class HttpDns {
    private static final HttpDns sInstance = new HttpDns();

    private String mAccountId;
    private String mSecret;

    public static HttpDns instance() {
        return sInstance;
    }

    public synchronized void init(String accountId, String secret) {
        mAccountId = accountId;
        mSecret = secret;
    }

    public static class OKHttpDNS implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            return Dns.SYSTEM.lookup(hostname);
        }
    }
}
