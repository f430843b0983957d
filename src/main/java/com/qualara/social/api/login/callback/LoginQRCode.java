/*
 * Holds a QR code image URL and its raw image bytes exactly as passed in, returning each through a
 * getter.
 */
package com.qualara.social.api.login.callback;

public class LoginQRCode {
    private String mImgUrl;
    private byte[] mImgBuf;
    public LoginQRCode(String imgUrl, byte[] imgBuf) {
        mImgUrl = imgUrl;
        mImgBuf = imgBuf;
    }

    public String getImgUrl() {
        return mImgUrl;
    }
    public byte[] getImgBuf() {
        return mImgBuf;
    }
}
