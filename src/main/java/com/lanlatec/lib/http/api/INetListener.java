package com.lanlatec.lib.http.api;

/**
 * The outcome of a call: the server's answer, or an error code and message.
 */
public interface INetListener<Req, Res> {
    void onSuccess(Res res);

    void onFail(int errorCode, String errorMsg);
}
