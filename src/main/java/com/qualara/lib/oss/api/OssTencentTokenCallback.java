/*
 * Reports a fetched token on success, or an error code and message.
 */
package com.qualara.lib.oss.api;

public interface OssTencentTokenCallback {

    void onSuccess(String token);

    void onError(int errorCode, String msg);
}
