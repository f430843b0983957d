/*
 * Starts a WeChat login through the OpenSDK. init creates an IWXAPI for the WeChat app id and
 * registers that id. signIn checks that WeChat is installed, then sends a SendAuth request whose
 * scope and state come from SocialMetaDataUtil. No result comes back through this class, since
 * onActivityResult is empty; SendAuth replies are routed by WechatHandlerActivity.onResp.
 */
package com.qualara.social.tecent.login.wx;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.qualara.social.api.login.Login;
import com.qualara.social.api.login.callback.ILoginCallback;
import com.qualara.social.api.login.callback.LoginException;
import com.qualara.social.api.util.SocialMetaDataUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * wechat login implementation
 */
public class LoginWX extends Login {


    private IWXAPI mWxApi;


    @Override
    public void init(Activity activity, ILoginCallback callback) {

        super.init(activity, callback);
        initWXAPI();
    }

    private void initWXAPI() {
        Activity activity = mActivityRef.get();
        // With no activity, mWxApi stays null and signIn only logs.
        if (activity == null) {
            Log.e(TAG, "init: activity must not null");
            return;
        }

        String wxAppId = SocialMetaDataUtil.getWXAppId(activity);

        mWxApi = WXAPIFactory.createWXAPI(activity, wxAppId, true);
        // The app id is registered before any request is sent through this api.
        mWxApi.registerApp(wxAppId);
    }


    @Override
    public void signIn() {

        if (mWxApi == null) {
            Log.e(TAG, "signIn: mWxApi is null!");
            return;
        }

        if (!(mWxApi.isWXAppInstalled())) {

            // A missing WeChat app is reported to the callback with error code -2 instead of only
            // being logged.
            if (mCallback != null) {
                mCallback.onError(new LoginException(6, -2, "WeChat is not installed!"));
            }
            return;
        }

        Activity activity = mActivityRef.get();
        if (activity == null) {
            Log.e(TAG, "init: activity must not null");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = SocialMetaDataUtil.getWXAppScope(activity);
        // The state string goes out with the request unchanged.
        req.state = SocialMetaDataUtil.getWXAppState(activity);
        mWxApi.sendReq(req);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
