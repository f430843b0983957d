/*
 * Runs single-file uploads to Alibaba Cloud OSS as work items: callers set fields through the
 * chained setters, call build(), then run the task on a worker. run() reports onStart and hands
 * off to the subclass's performRealTask(), and subclasses report the outcome through doSuccess()
 * or doFailure(), which forward to the optional OssCallback. A 403 failure also clears the
 * retriever's token. One OSS client lives in a static field shared by every task, and remote URLs
 * are built from the endpoint held in the OssUtils configuration.
 */
package com.qualara.lib.oss.oss;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.qualara.lib.oss.api.OssCallback;
import com.qualara.lib.oss.api.OssRemoteParams;
import com.qualara.lib.oss.api.OssUtils;
import com.qualara.lib.oss.exception.OssException;
import com.qualara.lib.oss.oss.tokenretriever.AbsTokenRetriever;
import com.qualara.lib.oss.token.Token;
import com.google.protobuf.nano.MessageNano;
import com.dalvenix.core.thread.WorkRunnable;
import com.lanlatec.lib.http.rpc.RpcMessageExt;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseOssTask extends WorkRunnable {
    /**
     * Prefixed to the configured endpoint in getUrl() and createOssClient(), and stripped from a
     * token's endpoint during upload.
     */
    public static final String SCHEMA = "https://";

    private static final String TAG = "NetChannel-BaseOssTask";
    /**
     * These limits take effect only when the shared client is first created; later tasks reuse
     * that configuration.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    private static final int SOCKET_TIMEOUT = 60000;
    private static final int MAX_CONCURRENT_REQUEST = 2;
    private static final int MAX_ERROR_RETRY = 3;
    /**
     * When an OssException carries this reason code, doFailure() calls clearToken() on the token
     * retriever.
     */
    private static final int ERROR_FORBIDDEN = 403;

    public static String getUrl(String bucket) {
        return String.format(SCHEMA + "%s." + OssUtils.getInstance().getConfig().getEndPoint(), bucket);
    }

    private Application mApplication;
    protected String mLocalFilePath;
    private String mRemoteFolder;
    private String mModuleName;
    protected String mRemoteUrl;
    protected int mType;
    protected boolean mIsPrivate;
    private OssCallback mCallback;

    protected long mLocalFileSize;

    protected OssRemoteParams mCallbackParams;

    protected AbsTokenRetriever mITokenRetriever;

    public BaseOssTask(int type, boolean isPrivate) {
        this.mType = type;
        this.mIsPrivate = isPrivate;
    }

    public BaseOssTask application(Application application) {
        this.mApplication = application;
        return this;
    }

    /**
     * 设置模块名
     */
    public BaseOssTask module(String name) throws IllegalArgumentException {
        // Module name and remote folder exclude each other: whichever is set second throws, while
        // setting the same one twice is allowed.
        if (!TextUtils.isEmpty(mRemoteFolder)) {
            throw new IllegalArgumentException("Remote folder has been assigned.");
        }
        mModuleName = name;
        return this;
    }

    /**
     * 设置远程文件夹
     */
    public BaseOssTask remoteFolder(String name) throws IllegalArgumentException {
        if (!TextUtils.isEmpty(mModuleName)) {
            throw new IllegalArgumentException("Module name has been assigned.");
        }
        mRemoteFolder = name;
        return this;
    }

    public BaseOssTask filePath(String path) {
        this.mLocalFilePath = path;
        return this;
    }

    public BaseOssTask callback(OssCallback callback) {
        mCallback = callback;
        return this;
    }

    public BaseOssTask remoteCallbackParams(OssRemoteParams params) {
        this.mCallbackParams = params;
        return this;
    }


    public BaseOssTask build() throws OssException {
        return this;
    }

    @Override
    public void run() {
        // For the upload tasks here mRemoteUrl is still null at this point, because it is assigned
        // only once a token has arrived.
        if (mCallback != null) {
            mCallback.onStart(mRemoteUrl, mLocalFilePath);
        }
        performRealTask();
    }

    abstract void performRealTask();

    protected void doSuccess() {
        if (mCallback != null) {
            mCallback.onSuccess(mRemoteUrl, mLocalFilePath);
        }
    }

    protected void doFailure(OssException e) {
        Log.d(TAG, "Failed! Reason is-->" + e.getMessage());
        if (mCallback != null) {
            mCallback.onFailure(mRemoteUrl, mLocalFilePath, e);
        }
        // SimpleUploadTask passes the HTTP status for service errors and 1025 for client errors,
        // so among its upload errors only a server 403 clears the token.
        if (e.getReasonCode() == ERROR_FORBIDDEN) {
            clearToken();
        }
    }

    protected void clearToken() {
        mITokenRetriever.clearToken();
    }

    protected String bucketRootName(Token t) {
        return t.bucketName();
    }

    private static OSS sOssClient;

    /**
     * The first call builds the client with this class's limits, the current endpoint and
     * mApplication, so application() must be set by then; later calls keep that client and
     * endpoint and only swap in the new STS credentials.
     */
    protected synchronized OSS createOssClient(final String ak, final String sk, final String st) {
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(ak, sk, st);
        if (sOssClient == null) {
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(CONNECTION_TIMEOUT);    // 连接超时
            conf.setSocketTimeout(SOCKET_TIMEOUT);    // socket超时
            conf.setMaxConcurrentRequest(MAX_CONCURRENT_REQUEST);    // 最大并发请求数
            conf.setMaxErrorRetry(MAX_ERROR_RETRY);            // 失败后最大重试次数
            String serverName = SCHEMA + OssUtils.getInstance().getConfig().getEndPoint();
            sOssClient = new OSSClient(mApplication, serverName, credentialProvider, conf);
        } else {
            sOssClient.updateCredentialProvider(credentialProvider);
        }

        return sOssClient;
    }

    protected Map<String, String> generateCallbackParams(Token t) {
        // With no remote params the put request gets no server callback. Otherwise the body is
        // JSON with the upload type and the Base64 text of an RPCInput whose opt map carries the
        // object key and session key.
        if (mCallbackParams == null) return null;

        Map<String, String> ret = new HashMap<>();
        ret.put("callbackUrl", t.callbackUrl());

        Map<String, Object> cbBody = new HashMap<>();
        RpcMessageExt.RPCInput rpcData = new RpcMessageExt.RPCInput();
        rpcData.func = mCallbackParams.getFuncName();
        rpcData.obj = mCallbackParams.getObj();
        rpcData.req = mCallbackParams.getReq();
        Map<String, String> opt = new HashMap<>();
        opt.put("file_url", t.objectKey());
        opt.put("session_key", t.sessionKey());
        rpcData.opt = opt;

        cbBody.put("data", Base64.encodeToString(MessageNano.toByteArray(rpcData), Base64.DEFAULT));
        cbBody.put("upload_type", mType);

        ret.put("callbackBody", new JSONObject(cbBody).toString());
        return ret;
    }


    protected long bucketMaxObjectSize() {
        return 0;
    }
}
