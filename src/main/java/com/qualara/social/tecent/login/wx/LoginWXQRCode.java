/*
 * Logs in to WeChat with a QR code through the OpenSDK IDiffDevOAuth. init gets that object and
 * builds one OAuthListener. signIn then builds a timestamp, a nonce and a SHA signature over the
 * app id and the ticket from WeChatConfig, and calls auth with that listener. The listener
 * forwards the QR image to the callback and only logs scans. On finish it reports onSuccess with
 * the auth code, or else onError.
 */
package com.qualara.social.tecent.login.wx;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.qualara.social.api.configs.SocialConfig;
import com.qualara.social.api.configs.WeChatConfig;
import com.qualara.social.api.login.Login;
import com.qualara.social.api.login.callback.ILoginCallback;
import com.qualara.social.api.login.callback.LoginException;
import com.qualara.social.api.login.callback.LoginQRCode;
import com.qualara.social.api.login.callback.LoginResult;
import com.qualara.social.api.util.EncryptUtils;
import com.qualara.social.api.util.SocialMetaDataUtil;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.util.UUID;

public class LoginWXQRCode extends Login {

    /**
     * A fixed tag, so log lines from this class use this name.
     */
    private static final String TAG = "LoginWXQRCode";
    private OAuthListener mOAuthListener;
    private IDiffDevOAuth mDiffDevOAuth;

    @Override
    public void init(Activity activity, ILoginCallback callback) {
        super.init(activity, callback);

        mDiffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();

        setListener();
    }

    private void setListener() {
        mOAuthListener = new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String url, byte[] imgBuf) {
                if (mCallback != null) {
                    mCallback.onAuthGotQrcode(new LoginQRCode(url, imgBuf));
                }
            }

            @Override
            public void onQrcodeScanned() {
                // Scans are only logged; ILoginCallback.onQrcodeScanned is not called from here.
                Log.i(TAG,"onQrcodeScanned");
            }

            @Override
            public void onAuthFinish(OAuthErrCode oAuthErrCode, String authCode) {
                if (mCallback != null) {
                    // Any non-empty authCode counts as success whatever oAuthErrCode holds. The
                    // code goes in the same position where LoginQQ passes its access token.
                    if (!TextUtils.isEmpty(authCode)) {
                        mCallback.onSuccess(LoginResult.buildSuccessLoginResult(10,
                                "", authCode, "", "", ""));
                    } else {
                        // These defaults cover a null oAuthErrCode; otherwise its code and
                        // toString are used.
                        int errCode = -3;
                        String errStr = "oAuthErrCode is null";
                        if (oAuthErrCode != null) {
                            errCode = oAuthErrCode.getCode();
                            errStr = oAuthErrCode.toString();
                        }
                        mCallback.onError(new LoginException(10, errCode, errStr));
                    }
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void signIn() {
        Activity activity = mActivityRef.get();
        if (activity == null) {
            Log.e(TAG, "init: activity must not null");
            return;
        }
        // Null when init has not run, so signIn cannot proceed.
        if (mDiffDevOAuth == null) {
            Log.e(TAG, "init: mDiffDevOAuth must not null");
            return;
        }
        WeChatConfig weChatConfig = SocialConfig.instance().getWeChatConfig();
        // Without a WeChatConfig there is no ticket to sign, so signIn stops.
        if (weChatConfig == null) {
            Log.e(TAG, "init: weChatConfig must not null");
            return;
        }

        String appId = SocialMetaDataUtil.getWXAppId(activity);
        // The scope is fixed here, unlike LoginWX, which reads it through SocialMetaDataUtil.
        String scope = "snsapi_userinfo";
        // Whole seconds: for example, 1700000000123 ms becomes "1700000000".
        String timestamp = String.valueOf(System.currentTimeMillis()/1000);
        // The nonce is the timestamp followed by a random UUID, so two calls in the same second
        // still differ.
        String noncestr = timestamp + UUID.randomUUID().toString();
        // The keys appear in alphabetical order (appid, noncestr, sdk_ticket, timestamp). This
        // string is hashed with EncryptUtils.getSHA and passed to auth as the signature, next to
        // the same noncestr and timestamp.
        String signatureTmp = String.format("appid=%s&noncestr=%s&sdk_ticket=%s&timestamp=%s",
                appId, noncestr, weChatConfig.getTicket(), timestamp);
        mDiffDevOAuth.auth(appId, scope, noncestr, timestamp, EncryptUtils.getSHA(signatureTmp), mOAuthListener);
    }
}
