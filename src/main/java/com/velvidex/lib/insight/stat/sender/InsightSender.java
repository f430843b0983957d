/*
 * Packs a batch of InsightBean events into one StatCommon.TrackingReq protobuf, signs it and sends
 * it through a StatAPIFunction.Tracking call, then reports the outcome to the caller's callback.
 * The request is filled in a fixed order: per-event parameters, then the shared public parameters,
 * then the MD5 sign taken over the serialized request. A SHA-256 key is added to the headers when
 * they are requested. The one seconds timestamp is shared by the body, the sign and the headers.
 * Both callback paths pass a string of at most five event keys plus the batch size.
 */
package com.velvidex.lib.insight.stat.sender;

import android.text.TextUtils;

import com.google.protobuf.nano.MessageNano;
import com.dalvenix.core.log.L;
import com.velvidex.lib.insight.api.InsightBatch;
import com.velvidex.lib.insight.api.InsightBean;
import com.velvidex.lib.insight.function.StatAPIFunction;
import com.velvidex.lib.insight.global.GlobalParams;
import com.velvidex.lib.insight.global.InsightConfig;
import com.velvidex.lib.insight.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stat_pb.nano.StatCommon;

public class InsightSender {


    private static final String TAG = "InsightSender";
    private InsightConfig mConfig;

    public InsightSender(InsightConfig insightConfig) {
        mConfig = insightConfig;
    }


    public void send(final List<InsightBean> list, final IInsightInternalSenderCallback callback) {
        L.info(TAG, "start to send size:" + list.size());
        reportEvent(list, callback);
    }

    private void reportEvent(final List<InsightBean> list, final IInsightInternalSenderCallback callback) {
        StringBuilder builder = new StringBuilder();
        int size = list.size();
        // At most five keys go into the log string; for a 12-event batch the builder holds keys 0
        // to 4, each followed by a comma, and the callbacks still report size 12.
        int max = Math.min(5, size);//最多只显示5个消息的key，后面太多，只显示数量级就好
        for (int i = 0; i < max; i++) {
            builder.append(list.get(i).getKey()).append(",");
        }
        L.debug(TAG, "key=" + builder.toString());

        long networkTime = InsightBatch.getInstance().getBatchProvider().getNetworkTime();
        // The batch provider's network time is used unless it is 0, in which case the device clock
        // is used; milliseconds become seconds, so 12345678 becomes 12345.
        final long unix = (networkTime == 0 ? System.currentTimeMillis() : networkTime) / 1000;//秒

        StatCommon.TrackingReq req = new StatCommon.TrackingReq();
        req.application = mConfig.getsAppName();
        req.timestamp = unix;
        // 1.填充trackingParamList
        req.trackingParamList = buildReqParamList(list);
        // 2.填充publicTrackingParams
        req.publicTrackingParams = buildPubParamList();
        // 3.填充sign（sign=MD5(app_key+timestamp+body)）到body
        req.sign = buildReqSign(unix, req);

        // Serialized here only so the body length can be logged; the request object itself is what
        // gets passed to Tracking.
        byte[] byteArray = MessageNano.toByteArray(req);
        L.debug(TAG, "sign_decode=%s, bodyLength:%d, size:%d", req.sign, byteArray.length, size);
        final String finalKey = builder.toString();

        // Success and failure both hand back finalKey and the original batch size, so the caller
        // can tell which batch finished.
        new StatAPIFunction.Tracking(req, mConfig) {
            @Override
            public void onSuccess(StatCommon.TrackingRes trackingRes) {
                L.info("ZTEasyFunction", "onResponse= %s, statSize:%d , eventKey:%s,", trackingRes.toString(), list.size(), finalKey);
                callback.onSuccess(finalKey, size);
            }

            @Override
            public void onFail(int error, String errorMsg) {
                L.info("ZTEasyFunction", "error= %d, errorMsg:%s,statSize:%d, eventKey:%s, ", error, errorMsg, list.size(), finalKey);
                callback.onFailure(error, errorMsg, finalKey, size);
            }

            @Override
            public Map<String, String> getHeaders() {
                //加密参数
                Map<String, String> headers = super.getHeaders();
                headers.put("project_id", InsightSender.this.mConfig.getsHeaderProjectId());
                headers.put("device_type", InsightSender.this.mConfig.getsHeaderDeviceType());
                headers.put("name", InsightSender.this.mConfig.getsHeaderName());
                headers.put("unix", String.valueOf(unix));
                // Head string is host, ".", servant name, function name, then the three header
                // values just put in, joined without separators.
                String headString = getServiceHost() + "." + getServantName() + getFunctionName() + headers.get("project_id") + headers.get("device_type") + headers.get("name");
                String tailString = String.valueOf(unix) + InsightSender.this.mConfig.getsHeaderKey();
                L.debug("ZTEasyFunction", "getServiceHost=" + getServiceHost() + " getServantName=" + getServantName() + " getFuncName=" + getFunctionName());
                L.debug("ZTEasyFunction", "head_String=" + headString);
                // By now req.sign is set, so the header key covers the signed body as well as the
                // head string and the tail (unix seconds plus header key).
                String key = InsightSender.this.buildHeadKey(headString, tailString, req);
                headers.put("key", key);
                return headers;
            }
        }.execute();
    }

    // 1: 整数, 2: 字符串, 3: 浮点数, 0: 其他
    private int getType(Object obj) {
        // Integer and Long both map to 1 and Float and Double to 3; any other type, Boolean for
        // example, maps to 0, while the value itself is sent as its String.valueOf text.
        if (obj instanceof String) {
            return 2;
        } else if (obj instanceof Integer) {
            return 1;
        } else if (obj instanceof Long) {
            return 1;
        } else if (obj instanceof Float) {
            return 3;
        } else if (obj instanceof Double) {
            return 3;
        } else {
            return 0;
        }
    }

    private String buildReqSign(long unix, StatCommon.TrackingReq req) {
        // Sign input is app key plus the decimal seconds, as default-charset bytes, followed
        // directly by the serialized request, hashed with MD5 through Util.shaEncrypt.
        byte[] signHead = (mConfig.getsAppKey() + String.valueOf(unix)).getBytes();
        byte[] signBody = MessageNano.toByteArray(req);
        ByteBuffer buffer = ByteBuffer.allocate(signHead.length + signBody.length);
        buffer.put(signHead);
        buffer.put(signBody);
        return Util.shaEncrypt("MD5", buffer.array());
    }


    private StatCommon.TrackingParamList[] buildReqParamList(List<InsightBean> list) {
        List<StatCommon.TrackingParamList> paramLists = new ArrayList<>(); //事件数组
        //1.把一条条事件放进列表
        for (InsightBean bean : list) {
            int curPos = 0;
            StatCommon.TrackingParamList paramList = new StatCommon.TrackingParamList();//事件
            // Array is sized to the full map; curPos counts only the entries that are kept.
            StatCommon.TrackingParam[] trackingParams = new StatCommon.TrackingParam[bean.getMap().size()];//事件内容,事件参数
            //2.遍历每个事件的参数添加到事件里
            for (Map.Entry<String, Object> entry : bean.getMap().entrySet()) {
                StatCommon.TrackingParam param = new StatCommon.TrackingParam();
                // String.valueOf turns a null value into "null", which is not empty, so only
                // values whose text is "" are skipped.
                String value = String.valueOf(entry.getValue());//转化value为String
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                param.key = entry.getKey();
                param.value = value;
                param.trackingParamType = getType(entry.getValue());
                //参数放进事件内容
                trackingParams[curPos] = param;
                curPos++;//下标向前走
            }
            paramList.event = bean.getKey();//设置key
            paramList.trackingParams = trackingParams;
            paramLists.add(paramList);
        }
        // Copies the events into an array that keeps the order of the input list.
        StatCommon.TrackingParamList[] trackingParamList = new StatCommon.TrackingParamList[paramLists.size()];
        for (int i = 0; i < paramLists.size(); i++) {
            trackingParamList[i] = paramLists.get(i);
        }
        return trackingParamList;
    }

    //把公共参数放进去
    private StatCommon.TrackingParam[] buildPubParamList() {
        Map<String, Object> paramMap = GlobalParams.getInstance().getParams();
        StatCommon.TrackingParam[] pubParams = new StatCommon.TrackingParam[paramMap.size()];
        int curPos = 0;
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            // The array length comes from the map size read once, before the loop; if more entries
            // turn up while iterating, this stops the writes from running past the end.
            if (curPos >= pubParams.length) {
                L.warn(TAG, "public params has changed length, break!");
                break;
            }
            String value = String.valueOf(entry.getValue());
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            StatCommon.TrackingParam param = new StatCommon.TrackingParam();
            param.key = entry.getKey();
            param.value = value;
            param.trackingParamType = getType(entry.getValue());
            pubParams[curPos] = param;
            curPos++;
        }
        L.debug(TAG, "pubParams size:%d, content: %s", pubParams.length, paramMap.toString());
        return pubParams;
    }

    private String buildHeadKey(String head, String tail, StatCommon.TrackingReq req) {
        byte[] headBytes = head.getBytes();
        int headLength = headBytes.length;
        byte[] tailBytes = tail.getBytes();
        int tailLength = tailBytes.length;
        byte[] requestBytes = MessageNano.toByteArray(req);
        int requestLength = requestBytes.length;
        L.debug(TAG, "head_len=" + headLength + " request_len=" + requestLength + " tail_len=" + tailLength);
        // Bytes are joined as head, then serialized request, then tail; the log line above lists
        // the lengths in another order than they are joined.
        ByteBuffer keyBuffer = ByteBuffer.allocate(requestLength + headLength + tailLength);
        keyBuffer.put(headBytes);
        keyBuffer.put(requestBytes);
        keyBuffer.put(tailBytes);
        return Util.shaEncrypt("SHA-256", keyBuffer.array());

    }

}
