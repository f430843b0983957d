/*
 * Holds the scheme, host, port and path that ZTEasyFunction.getUrl joins into a URL, and each
 * setter returns this so calls can be chained.
 */
package com.lanlatec.lib.http.config;

public class ZTEasyFuncProfile {

    /**
     * The defaults give https on port 443 with path /proxycommon and an empty host.
     */
    String scheme = "https";
    String host = "";
    int port = 443;
    String CGIPath = "/proxycommon";

    public String getScheme() {
        return scheme;
    }

    public ZTEasyFuncProfile setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public String getHost() {
        return host;
    }

    public ZTEasyFuncProfile setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public ZTEasyFuncProfile setPort(int port) {
        this.port = port;
        return this;
    }

    public String getCGIPath() {
        return CGIPath;
    }

    public ZTEasyFuncProfile setCGIPath(String cgiPath) {
        CGIPath = cgiPath;
        return this;
    }
}
