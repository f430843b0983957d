/*
 * Uploads a file via SimpleUploadTask, taking credentials from an APMTokenRetriever queried with
 * type, file suffix and privacy flag; FutureTaskCallback continues.
 */
package com.qualara.lib.oss.oss;

import com.qualara.lib.oss.oss.tokenretriever.APMTokenRetriever;

public class OssAPMUploadTask extends SimpleUploadTask {

    public OssAPMUploadTask(int type, boolean isPrivate) {
        super(type, isPrivate);
        mITokenRetriever = new APMTokenRetriever();
    }

    @Override
    public void performRealTask() {
        mITokenRetriever.fetchToken(mType, getFileSuffix(), mIsPrivate, new FutureTaskCallback());
    }
}
