/*
 * Uploads a file via SimpleUploadTask, taking credentials from an AuthTokenRetriever queried with
 * type, file suffix and privacy flag; FutureTaskCallback continues.
 */
package com.qualara.lib.oss.oss;

import com.qualara.lib.oss.oss.tokenretriever.AuthTokenRetriever;

public class OssAuthUploadTask extends SimpleUploadTask {

    public OssAuthUploadTask(int type, boolean isPrivate) {
        super(type, isPrivate);
        mITokenRetriever = new AuthTokenRetriever();
    }

    @Override
    public void performRealTask() {
        mITokenRetriever.fetchToken(mType, getFileSuffix(), mIsPrivate, new FutureTaskCallback());
    }
}
