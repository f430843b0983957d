/*
 * Abstract activity that receives WeChat OpenSDK replies for login and share. onCreate and
 * onNewIntent pass the launching intent to IWXAPI.handleIntent, which calls onResp. onResp sends
 * auth replies to onLoginComplete and message replies to onShareComplete, then finishes the
 * activity. Subclasses supply the ILoginCallback and DYShareListener that results go to. A
 * successful login reports the auth code directly. A separate Handler path parses a JSON token
 * reply into a fuller login result.
 */
package com.qualara.social.tecent.login.wx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualara.social.api.login.callback.ILoginCallback;
import com.qualara.social.api.login.callback.LoginException;
import com.qualara.social.api.login.callback.LoginResult;
import com.qualara.social.api.share.DYSocialSharePlatform;
import com.qualara.social.api.share.callback.DYShareListener;
import com.qualara.social.api.share.callback.ShareException;
import com.qualara.social.api.util.NetworkUtil;
import com.qualara.social.api.util.SocialMetaDataUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles WeChat login and share responses.
 */
public abstract class WechatHandlerActivity extends Activity implements IWXAPIEventHandler {


    private static final String TAG = "social_login_Wechat";
    private IWXAPI api;

    /**
     * Created in onCreate, so it handles messages on the main thread's looper.
     */
    private MyHandler handler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built per activity instance with the same app id that LoginWX uses.
        api = WXAPIFactory.createWXAPI(this, SocialMetaDataUtil.getWXAppId(this), false);
        handler = new MyHandler(this);

        // If handleIntent throws, the error is only printed, and finish runs only if onResp was
        // reached.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent current when an existing instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                onLoginComplete(resp);
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                onShareComplete(resp);
            }
        }
        // finish runs for null, unknown and handled replies alike.
        finish();
    }

    private void onLoginComplete(BaseResp resp) {
        ILoginCallback loginCallback = getLoginCallback();
        // Without a login callback the reply is dropped after logging.
        if (loginCallback == null) {
            Log.e("social_login", "social login callback is null.");
            return;
        }

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // The cast holds because onResp calls here only for COMMAND_SENDAUTH replies.
                String code = ((SendAuth.Resp) resp).code;
                // The code goes to the app's server, which holds the app secret and exchanges it;
                // the secret is not sent from the device.
                handleDirectCallback(code);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                loginCallback.onCancel();
                break;

            default:
                // Every code other than OK and user cancel becomes this single error with code -3;
                // resp.errCode itself is not passed on.
                loginCallback.onError(new LoginException(6,
                        -3, "Wechat login authorization failed."));
                break;
        }

    }

    protected void onShareComplete(BaseResp resp) {
        DYShareListener platformListener = getShareCallback();
        // With no share listener, share replies are ignored without a log line.
        if (platformListener != null) {

            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    platformListener.onResult(DYSocialSharePlatform.WECHAT);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    platformListener.onCancel(DYSocialSharePlatform.WECHAT);
                    break;
                default:
                    platformListener.onError(DYSocialSharePlatform.WECHAT,
                            new ShareException("Wechat share failed."));
                    break;
            }
        }

    }

    protected void getTokenWithCode(String code) {
        // The reply comes back to MyHandler with what set to 1, matching the check in
        // handleMessage.
        NetworkUtil.sendWxAPI(handler, getSecretUrl(code), 1);
    }

    /**
     * wechat auth url
     */
    protected String getSecretUrl(String code) {
        return String.format("https://api.weixin.qq.com/sns/oauth2/access_token?" +
                        "appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                SocialMetaDataUtil.getWXAppId(this), SocialMetaDataUtil.getWXAppSecret(this), code);
    }

    /**
     * Reports the raw auth code in the token position of the result, with every other field empty.
     */
    protected void handleDirectCallback(String code) {
        ILoginCallback loginCallback = getLoginCallback();
        if (loginCallback != null) {
            loginCallback.onSuccess(LoginResult.buildSuccessLoginResult(
                    6
                    , "" //we don't need openid
                    , code
                    , ""
                    , ""
                    , ""));
        }
    }


    /**
     * Builds a full success result from the parsed token reply; MyHandler calls it.
     */
    protected void handleWechatTokenCallback(final String openId,
                                             final String accessToken,
                                             final String refreshToken,
                                             final String unionId,
                                             final String scope) {

        ILoginCallback loginCallback = getLoginCallback();
        if (loginCallback != null) {
            loginCallback.onSuccess(LoginResult.buildSuccessLoginResult(
                    6
                    , openId
                    , accessToken
                    , refreshToken
                    , unionId
                    , scope));
        }
    }


    private static class MyHandler extends Handler {

        /**
         * A weak reference, so a pending message does not keep a finished activity in memory.
         */
        private WeakReference<WechatHandlerActivity> mHandlerActRef;

        private MyHandler(WechatHandlerActivity activity) {
            mHandlerActRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled, the value getTokenWithCode sends.
            if (msg.what == 1) {
                Bundle bundle = msg.getData();

                try {
                    // Expects the reply text under "result"; text that is not JSON, or lacks one
                    // of the four keys, throws JSONException and takes the failure branch below.
                    JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                    String openId = jsonObject.getString("openid");
                    String accessToken = jsonObject.getString("access_token");
                    String refreshToken = jsonObject.getString("refresh_token");
                    String scope = jsonObject.getString("scope");

                    // The activity may already be gone when the reply arrives, and then the result
                    // is dropped.
                    WechatHandlerActivity activity = mHandlerActRef.get();
                    if (activity != null) {
                        activity.handleWechatTokenCallback(openId,
                                accessToken,
                                refreshToken,
                                "",
                                scope);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    // An error reply or a missing field still ends the login, as a failure.
                    WechatHandlerActivity activity = mHandlerActRef.get();
                    ILoginCallback loginCallback = activity != null ? activity.getLoginCallback() : null;
                    if (loginCallback != null) {
                        loginCallback.onError(new LoginException(6, -1, "Wechat login token failed."));
                    }
                }
            }
        }
    }


    /**
     * get {@link ILoginCallback}
     */
    protected abstract ILoginCallback getLoginCallback();


    /**
     * get {@link DYShareListener}
     */
    protected abstract DYShareListener getShareCallback();

}
