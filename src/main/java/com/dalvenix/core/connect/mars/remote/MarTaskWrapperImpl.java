/*
 * Adapts a TaskWrapper to the MarsTaskWrapper binder interface so the network layer can run it as
 * a task. Host, path, command id, link support, retries, timeout and the auth flag are all read
 * from the wrapped task's MarsParams. req2buf supplies the request bytes and buf2resp keeps the
 * response. onTaskEnd then reports success with that response, or failure with a MarsError.
 */
package com.dalvenix.core.connect.mars.remote;

import android.os.RemoteException;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.connect.TaskWrapper;
import com.dalvenix.core.data.exception.MarsError;
import com.dalvenix.core.data.transporter.param.MarsParams;
import com.dalvenix.core.log.L;
import com.tencent.mars.stn.StnLogic;

public class MarTaskWrapperImpl extends MarsTaskWrapper.Stub {
    private static final String TAG = "MarTaskWrapperImpl";

    public static MarTaskWrapperImpl parse(TaskWrapper taskWrapper) {
        MarTaskWrapperImpl res = new MarTaskWrapperImpl();
        res.mTaskWrapper = taskWrapper;
        return res;
    }

    private TaskWrapper mTaskWrapper;

    @Override
    public String getHost() {
        return getMarsParams().getUrl();
    }

    @Override
    public String getPath() {
        return getMarsParams().getCGIPath();
    }

    @Override
    public int getCmdId() {
        return getMarsParams().getCmdId();
    }

    @Override
    public boolean shortLinkSupport() {
        return getMarsParams().realShortLinkSupport();
    }

    @Override
    public boolean longLinkSupport() {
        return getMarsParams().realLongLinkSupport();
    }

    @Override
    public byte[] req2buf() {
        try {
            return mTaskWrapper.get().getRequestData();
        } catch (Exception e) {
            CoreUtils.crashIfDebug(e, "req2buf error");
        }
        // If building the request fails, an empty body is returned instead of an exception
        // crossing the binder.
        return new byte[0];
    }

    private byte[] mRespBuf;

    /**
     * Only stores the bytes, which are delivered later in onTaskEnd; if a successful onTaskEnd
     * comes without a prior buf2resp, onSuccess receives null.
     */
    @Override
    public int buf2resp(byte[] buf) {
        mRespBuf = buf;
        return StnLogic.RESP_FAIL_HANDLE_NORMAL;
    }

    @Override
    public void onTaskEnd(int errType, int errCode) throws RemoteException {
        L.debug(this, "onTaskEnd cmdId:%d %d-%d", getCmdId(), errType, errCode);
        // Success needs both TASK_END_SUCCESS and errCode 0; any other combination goes to onFail.
        if (errType == StnLogic.TASK_END_SUCCESS && errCode == 0) {
            mTaskWrapper.get().onSuccess(mRespBuf);
        } else {
            MarsError marsError = null;
            switch (errType) {
                case 9:
                    marsError = new MarsError(3
                            , errCode, "请求超时，请重试"
                    );
                    break;
                case 4:
                    marsError = new MarsError(3
                            , errCode
                            , "获取网络失败，请检查网络"
                    );
                    break;
                // Other error types carry both codes in the message; for example, errType 2 with
                // errCode 5 produces a text ending in (2.5).
                default:
                    marsError = new MarsError(3
                            , errCode
                            , String.format("服务不可用(%d.%d)", errType, errCode)
                    );
                    break;
            }
            mTaskWrapper.get().onFail(marsError);
        }
    }

    @Override
    public int getRetryCount() {
        return getMarsParams().getMaxRetryTimes();
    }

    @Override
    public int getTimeout() {
        return getMarsParams().getTimeout();
    }

    @Override
    public boolean needAuthed() {
        return getMarsParams().needAuthed();
    }

    /**
     * Throws ClassCastException if the task's params are not MarsParams.
     */
    private MarsParams getMarsParams() {
        return (MarsParams) mTaskWrapper.get().getHttpParams();
    }
}
