/*
 * Receives an auth result: a UOneKeyGetResult on success, otherwise an error message.
 */
package com.qualara.social.api.login.callback;

public interface UAuthResultCallBack {

    void onAuthCallbackSuccess(UOneKeyGetResult uOneKeyGetResult);
    void onAuthCallbackError(String errorMsg);
}
