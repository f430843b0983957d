/*
 * Carries a remote call's function name, target object and raw request bytes; OssUtils passes it
 * with each upload as the task's remote callback parameters.
 */
package com.qualara.lib.oss.api;

public class OssRemoteParams {
    /**
     * 远程方法调用名称
     */
    private String funcName;
    /**
     * 远程方法调用对象
     */
    private String obj;
    /**
     * 请求参数
     */
    private byte[] req;

    public String getFuncName() {
        return funcName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public String getObj() {
        return obj;
    }

    public void setObj(String obj) {
        this.obj = obj;
    }

    public byte[] getReq() {
        return req;
    }

    public void setReq(byte[] req) {
        this.req = req;
    }
}
