/*
 * Describes one upload request for OssUtils, with setters that return the bean for chaining.
 * isApmReq is checked first and picks the APM task; otherwise isAuth chooses between the auth and
 * no-auth tasks, and type and isPrivate go to whichever task is built.
 */
package com.qualara.lib.oss.api;

public class OssReqBean {

    private boolean isAuth;
    /**
     * Starts at 4 and the path at an empty string unless a setter changes them; params and
     * callback start null and all flags false.
     */
    private int type = 4;
    private String filePath = "";
    private OssRemoteParams params;
    private OssCallback callback;
    private boolean isPrivate;
    private boolean isApmReq;

    public boolean isAuth() {
        return isAuth;
    }

    public OssReqBean setAuth(boolean auth) {
        isAuth = auth;
        return this;
    }

    public int getType() {
        return type;
    }

    public OssReqBean setType(int type) {
        this.type = type;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public OssReqBean setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public OssRemoteParams getParams() {
        return params;
    }

    public OssReqBean setParams(OssRemoteParams params) {
        this.params = params;
        return this;
    }

    public OssCallback getCallback() {
        return callback;
    }

    public OssReqBean setCallback(OssCallback callback) {
        this.callback = callback;
        return this;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public OssReqBean setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
        return this;
    }

    public boolean isApmReq() {
        return isApmReq;
    }

    public OssReqBean setApmReq(boolean apmReq) {
        isApmReq = apmReq;
        return this;
    }
}
