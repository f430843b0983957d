package com.qualara.social.api.login.callback;

/**
 * login callback method, it will callback login result informations.
 */
public interface ILoginCallback {


    void onAuthGotQrcode(final LoginQRCode qrCode);
    void onQrcodeScanned();
    void onSuccess(final LoginResult loginResult);
    void onError(final LoginException loginException);
    void onCancel();
}
