/*
 * Callbacks for one HTTP call's result: a received response, or an IOException failure.
 */
package com.lanlatec.lib.http.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface IResponseListener {

    void onParseResponse(Call call, Response response);

    void onParseError(Call call, IOException e);

}
