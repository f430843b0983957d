/*
 * Uploads one local file to OSS in a single put request. build() checks that the file exists and
 * records its size. A subclass's performRealTask() asks its token retriever for credentials, and
 * FutureTaskCallback posts the upload to ExecutorCenter once a token arrives. The upload step may
 * rewrite the shared endpoint from the token, sets mRemoteUrl, reuses the shared OSS client and
 * puts the object asynchronously, mapping the SDK result onto doSuccess() or doFailure().
 */
package com.qualara.lib.oss.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.qualara.lib.oss.api.OssUtils;
import com.qualara.lib.oss.exception.OssException;
import com.qualara.lib.oss.oss.tokenretriever.AbsTokenRetriever;
import com.qualara.lib.oss.token.Token;
import com.dalvenix.core.thread.ExecutorCenter;
import com.dalvenix.core.thread.WorkRunnable;

import java.io.File;
import java.util.Map;

public class SimpleUploadTask extends BaseOssTask {

    private static final String TAG = "SimpleUploadTask";

    protected String getFileSuffix() {
        // "/a/pic.jpg" gives ".jpg"; "/a/b.c/file" has its dot at 4 and last slash at 6, so it
        // gives "". A dot at index 0 also yields no suffix.
        int suffIndex = mLocalFilePath.lastIndexOf('.');
        String fileSuffix = "";
        // A dot in a folder name is no suffix.
        if (suffIndex > 0 && suffIndex > mLocalFilePath.lastIndexOf('/')) {
            fileSuffix = mLocalFilePath.substring(suffIndex);
        }
        return fileSuffix;
    }

    public SimpleUploadTask(final int type, final boolean isPrivate) {
        super(type, isPrivate);
    }

    @Override
    public SimpleUploadTask build() throws OssException {
        super.build();
        // Needs filePath() to have been called first; a missing file fails with reason code 513
        // before any token is fetched.
        File f = new File(mLocalFilePath);
        if (!f.exists()) {
            throw new OssException(513, "file not exist！");
        }
        this.mLocalFileSize = f.length();
        return this;
    }

    /**
     * Bridges the token retriever to the upload: a token starts the upload, and a retrieval
     * failure goes straight to doFailure().
     */
    public class FutureTaskCallback implements AbsTokenRetriever.IRetrievingCallback {

        @Override
        public void onSuccess(final Token t) {
            try {
                executeUploadTask(t);
            } catch (OssException e) {
                doFailure(e);
            }
        }

        @Override
        public void onFailure(OssException e) {
            SimpleUploadTask.this.doFailure(e);
        }
    }

    @Override
    public void performRealTask() {

    }

    /**
     * 执行文件上传任务
     */
    private void executeUploadTask(final Token token) throws OssException {
        // The upload runs on an ExecutorCenter worker, not on the thread the retriever called back
        // on.
        ExecutorCenter.getInstance().post(new WorkRunnable() {
            @Override
            public String getTag() {
                return "SimpleUploadTask.executeUploadTask";
            }

            @Override
            public void run() {
                upload2OSSByNormal(token);
            }
        });
    }

    /**
     * 普通上传方式
     *
     * @param token 上传的token
     */
    private void upload2OSSByNormal(final Token token) {

        if (OssUtils.getInstance().getConfig().isUserServerEndPoint()) {
            String userEndPoint = token.serverEndPoint().replace(SCHEMA, "") + "/";
            OssUtils.getInstance().getConfig().endPoint(userEndPoint);
        }
        mRemoteUrl = BaseOssTask.getUrl(token.bucketName()) + token.objectKey();
        // Credentials come from this token, replacing those of any earlier task on the shared
        // client.
        OSS oss = createOssClient(token.accessKeyId(), token.acessKeySecret(), token.securityToken());
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(
                bucketRootName(token),
                token.objectKey(),
                mLocalFilePath);

        // 回调（配置了回调参数才生效）
        Map<String, String> params = generateCallbackParams(token);
        if (params != null) {
            put.setCallbackParam(params);
        }

        // 异步上传
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                SimpleUploadTask.this.doSuccess();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                final String errMsg = "clientException:" + clientException + " serviceException:" + serviceException;
                // A client-side error maps to reason code 1025 and a service error to its HTTP
                // status.
                if (clientException != null) {
                    SimpleUploadTask.this.doFailure(new OssException(1025, errMsg));
                } else if (serviceException != null) {
                    int code = serviceException.getStatusCode();
                    SimpleUploadTask.this.doFailure(new OssException(code, errMsg));
                }
            }
        });
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
