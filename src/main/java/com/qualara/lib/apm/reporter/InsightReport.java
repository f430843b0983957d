/*
 * Forwards APM data to the Insight analytics library. start configures Insight, its batch provider
 * and OSS from the options and stores those options. report(Issue) turns evil-method issues into a
 * lag event, which is sent only after the stack upload returns a URL. report(TraceBean) maps each
 * listed trace type to a fixed event name and attribute map. Issues are ignored until start has
 * stored the options.
 */
package com.qualara.lib.apm.reporter;

import android.text.TextUtils;

import com.qualara.lib.apm.APMMgr;
import com.qualara.lib.apm.APMOptions;
import com.qualara.lib.apm.trace.TraceBean;
import com.qualara.lib.apm.upload.EvilStackUpload;
import com.qualara.lib.apm.util.Md5Utils;
import com.qualara.lib.apm.util.VersionUtils;
import com.qualara.lib.oss.api.OssUtils;
import com.dalvenix.core.log.L;
import com.tencent.matrix.report.Issue;
import com.tencent.matrix.trace.constants.Constants;
import com.velvidex.lib.insight.api.Insight;
import com.velvidex.lib.insight.api.InsightBatch;
import com.velvidex.lib.insight.api.InsightBatchProvider;
import com.velvidex.lib.insight.global.InsightConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InsightReport implements IReporter {
    private static final String TAG = "InsightReport";

    /**
     * Set by start. report(Issue) treats null as not started.
     */
    private APMOptions mApmOptions;

    /**
     * Uploads an evil-method stack and hands its URL back through a listener.
     */
    private EvilStackUpload mEvilStackUpload;

    public InsightReport() {
        mEvilStackUpload = new EvilStackUpload();
    }

    @Override
    public void start(APMOptions apmOptions) {
        mApmOptions = apmOptions;
        // Without an Insight config nothing is initialised, yet the options remain stored, so
        // later reports still call Insight.
        if (mApmOptions.getInsightConfig() == null) {
            L.info(TAG, "inSightConfig is null ");
            return;
        }

        InsightConfig insightConfig = Insight.newApmConfig().setApplication(apmOptions.getContext())
                .setOverSea(apmOptions.isOversea())
                .setTest(apmOptions.isTestEnv())
                .setCustomAppId(apmOptions.getInsightConfig().getCustomAppId());
        // The custom host replaces the default only when it is non-empty.
        if (!TextUtils.isEmpty(mApmOptions.getInsightConfig().getsHost()))
            insightConfig.setsHost(mApmOptions.getInsightConfig().getsHost());
        Insight.getInstance().getAPMDelegate().init(insightConfig);
        Insight.getInstance().enableTaskWork();

        InsightBatch.getInstance().setBatchProvider(new InsightBatchProvider() {
            @Override
            public long getNetworkTime() {
                // Network time is always reported as zero.
                return 0;
            }

            @Override
            public String getClient() {
                return VersionUtils.getClient();
            }

        });
        L.info(TAG, "zt_apm_init run !");
        Map<String, Object> atts = new HashMap<>();
        // Commits an init event with no attributes once Insight has been set up.
        Insight.getInstance().getAPMDelegate().commit("zt_apm_init", atts);

        // The context and test flag come from APMMgr's static options, not from the argument
        // passed to start.
        OssUtils.getInstance().init(OssUtils.getInstance().getConfig()
                .setApplication(APMMgr.getsApmOptions().getContext())
                .setTestEnv(APMMgr.getsApmOptions().isTestEnv()));
    }


    @Override
    public void report(Issue issue) {
        if (mApmOptions == null || mApmOptions.isFlutterProject()) {
            //flutter project 不走这套逻辑
            return;
        }
        try {
            JSONObject jsonObject = issue.getContent();
            if (!issue.getTag().equals("Trace_EvilMethod")) {
                return;
            }
            // The issue goes on only when opt returns the NORMAL constant itself, since the check
            // compares by identity.
            if (jsonObject.opt("detail") != Constants.Type.NORMAL) {
                return;
            }

            String stackKey = jsonObject.getString("stackKey");
            String stack = jsonObject.getString("stack");
            // An empty stack key or stack drops the issue without sending anything.
            if (stackKey.isEmpty() || stack.isEmpty()) {
                return;
            }

            // 去掉每帧最后一个逗号后的内容再计算 md5
            String[] stackFrameArray = stack.split("\n");
            StringBuilder shortStr = new StringBuilder();
            // Each frame keeps only the text before its last comma, so the frame "a,b,c" becomes
            // "a,b". The md5 therefore ignores the final field, and stacks that differ only there
            // share a hash.
            for (String eachStackFrame : stackFrameArray) {
                int endIndex = eachStackFrame.lastIndexOf(",");
                shortStr.append(eachStackFrame.substring(0, endIndex)).append("\n");
            }

            String stackMd5 = Md5Utils.md5(shortStr.toString());

            Map<String, Object> atts = new HashMap<>();
            // 获取 cpu 数据
            if (jsonObject.getString("detail").equals(Constants.Type.NORMAL.toString())) {
                String usage = jsonObject.getString("usage");
                atts.put("cpu_usage", usage);
            }
            // 获取 cost 时间
            long cost = jsonObject.getLong("cost");
            // 获取内存信息
            long memTotal = jsonObject.getLong("mem") / 1024 / 1024;
            long memFree = jsonObject.getLong("mem_free") / 1024;

            atts.put("ver_code", VersionUtils.sVersionCode + "");
            atts.put("type", "trace_block");
            atts.put("top_view", jsonObject.getString("scene"));
            atts.put("stack_key", stackKey);
            atts.put("stack_md5", stackMd5);
            atts.put("cost", cost);
            // The two memory values are divided differently. For example, mem of 4294967296 gives
            // 4096 and mem_free of 2097152 gives 2048, so ram_usage is 2048.
            atts.put("ram_usage", memTotal - memFree);
            atts.put("ram_available", memFree);
            atts.put("ram_total", memTotal);

            // The lag event is applied only inside onSuccess, so an upload that never succeeds
            // sends nothing. The captured atts map is completed there with the URL.
            mEvilStackUpload.handleEvilStack(jsonObject, new EvilStackUpload.UploadListener() {

                @Override
                public void onSuccess(String url) {
                    atts.put("stack_url", url);
                    Insight.getInstance().getAPMDelegate().apply("cl_apm_lag", atts);
                }

            });
        } catch (Exception e) {
            // Any JSON error or other exception while building the event drops the issue after
            // logging.
            e.printStackTrace();
            L.error(TAG, "report error");
        }
    }

    @Override
    public void report(TraceBean traceBean) {
        // Type 10 beans are dropped. Types not listed below also fall through without sending
        // anything.
        if (traceBean.getTraceType() == 10) {
            return;
        }

        // Types 11 and 12 commit the param map unchanged under different event names, and skip
        // params that are not maps.
        if (traceBean.getTraceType() == 11) {
            Object param = traceBean.getParam();
            if (!(param instanceof Map)) {
                return;
            }
            Insight.getInstance().getAPMDelegate().commit("zt_apm_launch_trace", (Map) traceBean.getParam());
            L.info(TAG, "reportingLaunchTrace :" + param.toString());
        } else if (traceBean.getTraceType() == 12) {
            Object param = traceBean.getParam();
            if (!(param instanceof Map)) {
                return;
            }
            Insight.getInstance().getAPMDelegate().commit("cl_apm_launch_android", (Map) traceBean.getParam());
            L.info(TAG, "reportingLaunchAndroid :" + param.toString());
        } else if (traceBean.getTraceType() == 20) {
            // For type 20, the event id is used as the event name. Param keys are added after
            // cost_time, so a param named cost_time overrides it.
            Map<String, Object> atts = new HashMap<>();
            atts.put("cost_time", traceBean.getCostTime());
            Map<String, Object> params = (Map<String, Object>) traceBean.getParam();
            if (params != null) {
                atts.putAll(params);
            }
            String eventType = traceBean.getEventId();
            Insight.getInstance().getAPMDelegate().apply(eventType, atts);
        } else if (traceBean.getTraceType() == 30) {
            Map<String, Object> atts = new HashMap<>();
            atts.put("rx", traceBean.getRxLength());
            atts.put("tx", traceBean.getTxLength());
            atts.put("path", String.valueOf(traceBean.getParam()));
            // Integer.parseInt throws NumberFormatException for a non-numeric event id, and
            // nothing in this method catches it.
            atts.put("event_type", Integer.parseInt(traceBean.getEventId()));
            atts.put("cost_time", traceBean.getCostTime());
            atts.put("error_code", traceBean.getErrorCode());
            atts.put("net_channel", traceBean.getExtParams().getInt("net_channel"));
            Insight.getInstance().getAPMDelegate().apply("zt_apm_network", atts);
        } else if (traceBean.getTraceType() == 31) {
            // Type 31 sends the param as longlink_status together with the numeric event id.
            Map<String, Object> atts = new HashMap<>();
            atts.put("event_type", Integer.parseInt(traceBean.getEventId()));
            atts.put("longlink_status", traceBean.getParam());
            Insight.getInstance().getAPMDelegate().apply("zt_apm_longlink", atts);
        } else if (traceBean.getTraceType() == 40) {
            // For type 40 the param is treated as JSON text. Invalid JSON yields an empty map, and
            // the event is still applied without attributes.
            String str = String.valueOf(traceBean.getParam());
            HashMap<String, Object> atts = convertJsonToMap(str);
            Insight.getInstance().getAPMDelegate().apply("cl_h5_perform", atts);
        }
    }

    /**
     * Copies the top-level keys of a JSON object into a map and skips JSON null values. Nested
     * objects and arrays stay as their JSON types.
     */
    private HashMap<String, Object> convertJsonToMap(String str) {
        HashMap<String, Object> atts = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(str);
            Iterator iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = obj.get(key);
                if (obj.isNull(key)) {
                    continue;
                }
                atts.put(key, value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            L.error(TAG, "h5 convertJsonToMap error : %s", e.toString());
        }
        return atts;
    }

}
