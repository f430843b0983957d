/*
 * Decides for each network call whether NetworkTracer should record its caller stack. It keeps a
 * random fraction set by the sampling rate and drops stacks that mention
 * statapi.PlatformStatApiExtObj.
 */
package com.qualara.lib.apm.helper;

import com.qualara.lib.apm.trace.NetworkTracer;

/**
 * 采样过滤
 * <p>1、扩展NetworkTracer的callerCollectFilter记录网络访问的规则，用来决定哪些网络访问的栈需要记录栈信息
 * <p>2、实现ICallerFilter接口，主要包含两个功能：
 * * <p> * 记录网络访问栈的采集采样率
 * * <p> * 过滤含有“statapi.PlatformStatApiExtObj”关键字的栈
 *
 */
public class NetworkCallerFilter implements NetworkTracer.ICallerFilter {
    private float mSampling;

    public NetworkCallerFilter() {
        this(1.0f);
    }

    public NetworkCallerFilter(float sampling) {
        mSampling = sampling;
    }

    @Override
    public boolean needTraceCaller(String stack) {
        // Math.random() returns a value in [0,1), so a rate of 1.0 keeps every call and 0.25 keeps
        // about one call in four.
        if (Math.random() > mSampling) {
            return false;
        }
        return !stack.contains("statapi.PlatformStatApiExtObj");
    }
}
