/*
 * Uploads a file via SimpleUploadTask, taking credentials from a NoAuthTokenRetriever queried with
 * type, file suffix and privacy flag; FutureTaskCallback then continues.
 */
package com.qualara.lib.oss.oss;

import com.qualara.lib.oss.oss.tokenretriever.NoAuthTokenRetriever;

public class OssNoAuthUploadTask extends SimpleUploadTask {

    public OssNoAuthUploadTask(int type, boolean isPrivate) {
        super(type, isPrivate);
        mITokenRetriever = new NoAuthTokenRetriever();
    }

    @Override
    public void performRealTask() {
        mITokenRetriever.fetchToken(mType, getFileSuffix(), mIsPrivate, new FutureTaskCallback());
    }
}
