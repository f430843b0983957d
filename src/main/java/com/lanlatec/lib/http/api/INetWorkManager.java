/*
 * Sends one request; the IRequestParam itself is told of the answer.
 */
package com.lanlatec.lib.http.api;

public interface INetWorkManager {
    void execute(IRequestParam requestParam);
}
