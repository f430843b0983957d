/*
 * Single shared uploader: init stores the configuration and application and installs a token
 * provider for the HTTP layer, and uploadFile turns an OssReqBean into an upload task that runs on
 * a shared executor. init must come first, because without an application every upload throws
 * OssException with code 1. Uploads are asynchronous: uploadFile returns once the task is queued,
 * and results arrive only through the request's callback.
 */
package com.qualara.lib.oss.api;

import android.app.Application;
import android.text.TextUtils;

import com.qualara.lib.oss.common.GlobalConfig;
import com.qualara.lib.oss.exception.OssException;
import com.qualara.lib.oss.oss.BaseOssTask;
import com.qualara.lib.oss.oss.OssAPMUploadTask;
import com.qualara.lib.oss.oss.OssAuthUploadTask;
import com.qualara.lib.oss.oss.OssNoAuthUploadTask;
import com.qualara.lib.oss.oss.SimpleUploadTask;
import com.dalvenix.core.thread.ExecutorCenter;
import com.lanlatec.lib.http.config.ZTEasyFuncProfile;
import com.lanlatec.lib.http.function.ZTEasyFunction;

/**
 * oss上传
 */
public class OssUtils implements IOssInterface {

    private static final String HEADER_TOKEN = "X-Token";

    private Application mApplication;

    /**
     * Starts as an empty default so getConfig is non-null before init.
     */
    private OssConfig mConfig = new OssConfig();

    /**
     * The holder class is loaded on the first getInstance call, creating the single instance
     * lazily without locking.
     */
    private static class HOLDER {
        private static OssUtils instance = new OssUtils();
    }

    public static OssUtils getInstance() {
        return HOLDER.instance;
    }

    private OssUtils() {
    }

    @Override
    public void init(final OssConfig config) {
        mConfig = config;
        mApplication = config.getApplication();
        GlobalConfig.setApplicationContext(mApplication);
        ZTEasyFunction.setsTokenProvider(new ZTEasyFunction.ITokenProvider() {
            @Override
            public String getToken() {
                // The token is read again on every request, so a header provider whose value
                // changes is picked up without calling init again; a missing header becomes an
                // empty string.
                String token = config.getIOssHeaderProvider().getHeaders().get(HEADER_TOKEN);
                if (token == null) {
                    token = "";
                }
                return token;
            }
        });

    }


    @Override
    public void uploadFile(OssReqBean bean) throws OssException {
        uploadWithCallback(bean);
    }

    private void uploadWithCallback(OssReqBean bean) throws OssException {
        doPreCheck();
        // The chosen task gets the application, file path, callback and remote parameters, then
        // build produces the runnable posted below.
        BaseOssTask ossTask = createUploadTask(bean).application(mApplication)
                .filePath(bean.getFilePath())
                .callback(bean.getCallback())
                .remoteCallbackParams(bean.getParams())
                .build();
        ExecutorCenter.getInstance().post(ossTask);
    }

    private BaseOssTask createUploadTask(OssReqBean bean) {
        if (bean.isApmReq()) {
            // Only the APM path sets up the HTTP client's app id before its task is created.
            checkZTNetwork();
            return new OssAPMUploadTask(bean.getType(), bean.isPrivate());
        }
        if (bean.isAuth()) {
            return new OssAuthUploadTask(bean.getType(), bean.isPrivate());
        } else {
            return new OssNoAuthUploadTask(bean.getType(), bean.isPrivate());
        }
    }

    private void checkZTNetwork() {
        // Sets a fixed app id and a new default profile only when no app id is set yet, leaving
        // one configured elsewhere untouched.
        if (TextUtils.isEmpty(ZTEasyFunction.getsAppId())) {
            ZTEasyFunction.setsAppId("13");
            ZTEasyFunction.setsProfile(new ZTEasyFuncProfile());
        }
    }

    private void uploadWithCallback(int activityId, String filePath,
                                    OssRemoteParams param, OssCallback callback, boolean usePrivateBucket) throws OssException {
        doPreCheck();
        BaseOssTask ossTask = createUploadTask(activityId, usePrivateBucket).application(mApplication)
                .filePath(filePath)
                .callback(callback)
                .remoteCallbackParams(param)
                .build();
        ExecutorCenter.getInstance().post(ossTask);
    }

    /**
     * Builds the same simple task whatever auth or APM flag the caller has.
     */
    private BaseOssTask createUploadTask(int activityId, boolean usePrivateBucket) {
        return new SimpleUploadTask(activityId, usePrivateBucket);
    }

    private void doPreCheck() throws OssException {
        if (mApplication == null) {
            throw new OssException(1, "oss mApplication is null! ");
        }
    }

    public OssConfig getConfig() {
        return mConfig;
    }
}
