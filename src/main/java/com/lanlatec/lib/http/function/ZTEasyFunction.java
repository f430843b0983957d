package com.lanlatec.lib.http.function;

import com.google.protobuf.nano.MessageNano;
import com.dalvenix.core.log.L;
import com.lanlatec.lib.http.ZTNetWorkManager;
import com.lanlatec.lib.http.config.ZTEasyFuncProfile;

import java.util.HashMap;
import java.util.Map;

/*基于ZTProtoParseFunction的简化请求类
* appId，Profile，tokenProvider通过静态方法设置
* */
public abstract class ZTEasyFunction<Req extends MessageNano, Res extends MessageNano> extends ZTProtoParseFunction<Req, Res> {

    public static final String TAG = "ZTEasyFunction";
    /**
     * These are static, so a change through setsAppId, setsProfile or setsTokenProvider affects
     * every request built afterwards.
     */
    private static String sAppId = "";
    private static ITokenProvider sTokenProvider;
    private static ZTEasyFuncProfile sProfile = new ZTEasyFuncProfile();
    private Req mReq;

    public ZTEasyFunction(Req req) {
        mReq = req;
    }

    public static String getsAppId() {
        return sAppId;
    }

    public static void setsAppId(String sAppId) {
        ZTEasyFunction.sAppId = sAppId;
    }

    @Override
    public String getServantName() {
        return "ures.UresExtObj";
    }

    @Override
    public String getFunctionName() {
        // An empty function name is left out of the serialized RPCInput, because empty strings are
        // not written.
        return "";
    }

    public static ITokenProvider getsTokenProvider() {
        return sTokenProvider;
    }

    public static ZTEasyFuncProfile getsProfile() {
        return sProfile;
    }

    public static void setsProfile(ZTEasyFuncProfile sProfile) {
        ZTEasyFunction.sProfile = sProfile;
    }

    @Override
    public String getUrl() {
        return String.format("%s://%s:%d%s", getScheme(), getHost(), getPort(), getCGIPath());
    }

    protected Object getHost() {
        return sProfile.getHost();
    }

    protected String getScheme() {
        return sProfile.getScheme();
    }

    protected int getPort() {
        return sProfile.getPort();
    }

    protected Object getCGIPath() {
        return sProfile.getCGIPath();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<>();
        map.put("appid", getsAppId());
        return map;
    }

    @Override
    protected Req getReq() {
        return mReq;
    }

    @Override
    public String getBodyContentType() {
        /*返回空值时由网络层使用默认类型*/
        return "";
    }

    public void execute() {
        String json = getReq().toString();
        // Only the first tenth of the request's toString text is logged, so a 200-character text
        // logs 20 characters plus "...".
        L.info(TAG, String.format("url:%s , servantObj:%s.%s，funcitonName:%s，\n headers:%s \n req:%s ", getUrl(), getServiceHost(), getServantName(), getFunctionName(), getHeaders().toString(), json.substring(0, json.length() / 10) + "..."));
        // functionCheck builds the shared client if none is set, so that execute has a client to
        // use.
        ZTNetWorkManager.getInstance().functionCheck().execute(this);
    }

    public static void setsTokenProvider(ITokenProvider sTokenProvider) {
        ZTEasyFunction.sTokenProvider = sTokenProvider;
    }

    public interface ITokenProvider {
        String getToken();
    }

}
