/*
 * Logs in through the Tencent QQ SDK. init creates the Tencent instance from the QQ app id read by
 * SocialMetaDataUtil and builds a single IUiListener. signIn starts the SDK login with that
 * listener, and onActivityResult hands the returning result back to the SDK, which then calls the
 * same listener. The listener turns the SDK reply into onSuccess, onError or onCancel on the
 * stored ILoginCallback.
 */
package com.qualara.social.tecent.login.qq;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.qualara.social.api.login.Login;
import com.qualara.social.api.login.callback.ILoginCallback;
import com.qualara.social.api.login.callback.LoginException;
import com.qualara.social.api.login.callback.LoginResult;
import com.qualara.social.api.util.SocialMetaDataUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * implements qq platform login
 */
public class LoginQQ extends Login {



    private Tencent mTencent;


    /**
     * implement qq platform callback
     */
    private IUiListener mQQCallback;



    @Override
    public void init(Activity activity, ILoginCallback callback) {

        // Runs first because initTencent reads the inherited activity reference.
        super.init(activity, callback);

        initTencent();
        initListener();

    }


    private void initListener() {

        // Keeps one listener across repeated init calls, so the instance given to login is the one
        // that onActivityResultData later calls.
        if (mQQCallback != null) return;

        mQQCallback = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // A null reply is reported as an error with code -1 before any parsing.
                if (o == null) {
                    if (mCallback != null) {
                        mCallback.onError(new LoginException(5, -1, "qq platform return null!"));
                    }
                    return;
                }
                String accessToken;
                String expires;
                String openId;

                JSONObject response = (JSONObject) o;
                try {
                    accessToken = response.getString("access_token");
                    expires = response.getString("expires_in");
                    openId = response.getString("openid");

                    // The token and openid are kept on the Tencent instance as well as passed on
                    // to the callback.
                    mTencent.setAccessToken(accessToken, expires);
                    mTencent.setOpenId(openId);

                    mCallback.onSuccess(LoginResult.buildSuccessLoginResult(5, openId, accessToken, "", ""));

                } catch (Exception e) {
                    // A missing key or a non-JSON value only logs here, so the callback hears
                    // neither success nor error.
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onError(UiError uiError) {
                if (mCallback != null) {
                    mCallback.onError(new LoginException(5, uiError.errorCode, uiError.errorMessage));
                }
            }

            @Override
            public void onCancel() {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
            }

            @Override
            public void onWarning(int i) {

            }
        };
    }

    /**
     * 初始化QQTencent
     */
    private void initTencent() {
        Activity activity = mActivityRef.get();
        if (activity == null) {
            Log.e(TAG, "sign in: activity must not null");
            // With no activity, mTencent stays null and signIn later returns without starting a
            // login.
            return;
        }

        // The third argument is the package name plus ".fileprovider"; for example,
        // com.example.app gives com.example.app.fileprovider.
        mTencent = Tencent.createInstance(
                SocialMetaDataUtil.getQQAppId(activity),
                activity, activity.getApplicationContext().getPackageName() + ".fileprovider");
    }


    @Override
    public void signIn() {

        Activity activity = mActivityRef.get();
        if (activity == null || mTencent == null) {
            Log.e(TAG, "sign in: activity must not null");
            return;
        }

        // "all" is passed as the scope string; the reply reaches mQQCallback through
        // onActivityResult below.
        mTencent.login(activity, "all", mQQCallback);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login request code
        if (requestCode == 11101) {
            // The SDK parses the returned intent and calls mQQCallback, which in turn reports to
            // the login callback.
            Tencent.onActivityResultData(requestCode, resultCode, data, mQQCallback);
        }
    }
}
