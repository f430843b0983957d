/*
 * Holds the APM settings that a caller gathers through the nested Builder and fixes into an
 * APMOptions by build(), which refuses to run without an Application. The private constructor
 * copies each builder field one by one, so a field added to both classes must also be copied there
 * or it keeps its Java default. After build, only the collection interval, the FPS, memory and CPU
 * switches and the device threshold can change. The three switch setters also post a
 * FpsMonitor.SwitchChangeEvent through CoreUtils.send after storing the new value.
 */
package com.qualara.lib.apm;

import android.app.Application;

import com.qualara.lib.apm.config.APMInsightConfig;
import com.qualara.lib.apm.config.DynamicConfig;
import com.qualara.lib.apm.config.NetworkConfig;
import com.qualara.lib.apm.helper.NetworkCallerFilter;
import com.qualara.lib.apm.matrixtracer.FpsMonitor;
import com.qualara.lib.apm.reporter.DialogReporter;
import com.qualara.lib.apm.reporter.IReporter;
import com.qualara.lib.apm.reporter.InsightReport;
import com.dalvenix.core.CoreUtils;

public class APMOptions {

    /**
     * Default collection interval of 30, used by both the options field and the builder field; it
     * is static but not final, so changing it would affect every builder created afterwards.
     */
    private static int REPORT_DELAY = 30;
    /**
     * General collect switch taken from Builder.enableCollect, false unless set there; unlike the
     * per-metric switches it has no setter after build.
     */
    private boolean enableCollect;
    /**
     * Changes the interval after build without posting any event, so code sees the new value only
     * when it next calls getCollectInterval.
     */
    public void setCollectInterval(int interval) {
        this.mCollectInterval = interval;
    }

    /**
     * The value is stored before the event is posted, so a listener that reads isEnableFpsCollect
     * when the event arrives sees the new value; the event is posted even when the value is
     * unchanged.
     */
    public void setEnableFpsCollect(boolean enableCollect) {
        this.mEnableFpsCollect = enableCollect;
        CoreUtils.send(new FpsMonitor.SwitchChangeEvent());
    }

    /**
     * Posts the same FpsMonitor.SwitchChangeEvent as the FPS switch, so the event alone does not
     * say which of the three switches changed.
     */
    public void setEnableMemCollect(boolean enableCollect) {
        this.mEnableMemCollect = enableCollect;
        CoreUtils.send(new FpsMonitor.SwitchChangeEvent());
    }

    /**
     * Only the built options change CPU collection; the builder leaves it at true.
     */
    public void setEnableCpuCollect(boolean enableCollect) {
        this.mEnableCpuCollect = enableCollect;
        CoreUtils.send(new FpsMonitor.SwitchChangeEvent());
    }

    public int getApmDeviceThreshHold() {
        return mApmDeviceThreshHold;
    }

    /**
     * Starts at REPORT_DELAY, but the constructor always overwrites it with the builder's value.
     */
    private int mCollectInterval = REPORT_DELAY;

    /**
     * Same observer instance the builder created, so reporters added through the builder are the
     * ones it passes reports to.
     */
    private APMReportObserver mReportObserver;
    private boolean mUseSimpleMethodTracer;
    private DynamicConfig mDynamicConfig;
    private String mChannelName;


    public String getChannelName() {
        return mChannelName;
    }

    private boolean mEnableFpsCollect;
    private boolean mEnableMemCollect;
    private boolean mEnableCpuCollect;
    private int mApmDeviceThreshHold;
    private boolean mOversea;

    public NetworkConfig getNetworkConfig() {
        return mNetworkConfig;
    }

    public boolean enableMatrix() {
        return mEnableMatrix;
    }

    public boolean enableCrashReportToInsight() {
        return mEnableCrashReportToInsight;
    }

    private boolean mEnableMatrix;
    private boolean mEnableCrashReportToInsight;
    private NetworkConfig mNetworkConfig;
    private Application mContext;
    private APMInsightConfig mInsightConfig;
    private boolean mTestEnv;

    public boolean isDebug() {
        return mIsDebug;
    }

    private boolean mIsDebug;
    private boolean mIsFlutterProject;

    public Application getContext() {
        return mContext;
    }

    public DynamicConfig getDynamicConfig() {
        return mDynamicConfig;
    }

    public APMReportObserver getReportObserver() {
        return mReportObserver;
    }

    public boolean isUseSimpleMethodTracer() {
        return mUseSimpleMethodTracer;
    }

    public APMInsightConfig getInsightConfig() {
        return mInsightConfig;
    }

    /**
     * Private so options come only from Builder.build(), which has already rejected a null
     * context; the dynamic, network and insight configs and the channel name may still be null
     * here.
     */
    private APMOptions(Builder builder) {
        this.mDynamicConfig = builder.mDynamicConfig;
        this.mReportObserver = builder.mAPMReportObserver;
        this.mUseSimpleMethodTracer = builder.mUseSimpleMethodTracer;
        this.mInsightConfig = builder.mInsightConfig;
        this.mNetworkConfig = builder.mNetworkConfig;
        this.mEnableMatrix = builder.mEnableMatrix;
        this.mCollectInterval = builder.mCollectInterval;
        this.mEnableFpsCollect = builder.mEnableFpsCollect;
        this.mEnableMemCollect = builder.mEnableMemCollect;
        this.mEnableCpuCollect = builder.mEnableCpuCollect;
        this.mContext = builder.mContext;
        this.mOversea = builder.mOversea;
        this.enableCollect = builder.enableCollect;
        this.mChannelName = builder.mChannelName;
        this.mApmDeviceThreshHold = builder.mApmDeviceThreshHold;
        this.mEnableCrashReportToInsight = builder.mEnableCrashReportToInsight;
        this.mTestEnv = builder.mTestEnv;
        this.mIsDebug = builder.isDebug;
        this.mIsFlutterProject = builder.mIsFlutterProject;
    }

    public int getCollectInterval() {
        return mCollectInterval;
    }

    public boolean isEnableMemCollect() {
        return mEnableMemCollect;
    }

    public boolean isEnableCpuCollect() {
        return mEnableCpuCollect;
    }

    public boolean isEnableFpsCollect() {
        return mEnableFpsCollect;
    }

    /**
     * Changes the threshold after build with no event posted.
     */
    public void setApmDeviceThreshHold(int apmDeviceThreshHold) {
        this.mApmDeviceThreshHold = apmDeviceThreshHold;
    }

    public boolean isTestEnv() {
        return mTestEnv;
    }

    public boolean enableCollect(){
        return enableCollect;
    }

    public boolean isOversea() {
        return mOversea;
    }

    /**
     * Returns a fresh Builder with its defaults: matrix, FPS, memory and CPU collection on,
     * interval REPORT_DELAY, device threshold 100, crash reporting to insight off.
     */
    public static Builder newAPMOptions() {
        return new Builder();
    }


    public boolean isFlutterProject() {
        return mIsFlutterProject;
    }

    public static final class Builder {
        /**
         * Created with the builder so reporter() and applyDefault can add to it before build; the
         * built options keep this same instance.
         */
        private APMReportObserver mAPMReportObserver = new APMReportObserver();
        private boolean mUseSimpleMethodTracer;
        private DynamicConfig mDynamicConfig;
        private String mChannelName;
        private boolean mIsFlutterProject;

        /**
         * Appends rather than replaces, so adding the same reporter twice makes it receive every
         * report twice.
         */
        public Builder reporter(IReporter reporter) {
            this.mAPMReportObserver.addReporter(reporter);
            return this;
        }

        public Builder setChannelName(String name) {
            this.mChannelName = name;
            return this;
        }

        public Builder useSimpleMethodTracer(boolean useSimpleMethod) {
            this.mUseSimpleMethodTracer = useSimpleMethod;
            return this;
        }

        private Builder() {
        }

        private boolean mEnableMatrix = true;
        private NetworkConfig mNetworkConfig;
        private APMInsightConfig mInsightConfig;

        private boolean mEnableCrashReportToInsight = false;
        private boolean mOversea;

        private boolean mTestEnv = false;

        private int mCollectInterval = REPORT_DELAY;
        private boolean mEnableFpsCollect = true;
        private boolean mEnableMemCollect = true;
        private boolean mEnableCpuCollect = true;
        private boolean isDebug;
        private int mApmDeviceThreshHold = 100;

        private boolean enableCollect;

        /**
         * The Application is the only required setting; every other field keeps its default if
         * never set.
         */
        public APMOptions build() {
            if (mContext == null) {
                throw new RuntimeException("dyapm context is null! ");
            }
            return new APMOptions(this);
        }

        public Builder setOversea(boolean oversea) {
            this.mOversea = oversea;
            return this;
        }

        /**
         * Installs a new DynamicConfig, an InsightReport and a NetworkConfig whose
         * NetworkCallerFilter is built with 0.1f, replacing any dynamic or network config set
         * earlier, so evilMethodThreshold and networkConfig belong after this call. The isTestEnv
         * argument only decides whether a DialogReporter is added; it does not set the test-env
         * flag, which still needs isTestEnv(true).
         */
        public Builder applyDefault(boolean isTestEnv) {
            Builder builder = dynamicConfig(new DynamicConfig())
                    .reporter(new InsightReport())
                    .networkConfig(new NetworkConfig().setCallerFilter(new NetworkCallerFilter(0.1f)));
            if (isTestEnv) {
                this.mAPMReportObserver.addReporter(new DialogReporter());
            }
            return builder;
        }

        public Builder setCollectInterval(int interval) {
            this.mCollectInterval = interval;
            return this;
        }

        public Builder setEnableFpsCollect(boolean enableCollect) {
            this.mEnableFpsCollect = enableCollect;
            return this;
        }

        public Builder setEnableMemCollect(boolean enableCollect) {
            this.mEnableMemCollect = enableCollect;
            return this;
        }

        public Builder dynamicConfig(DynamicConfig dynamicConfig) {
            this.mDynamicConfig = dynamicConfig;
            return this;
        }

        public Builder insightConfig(APMInsightConfig insightConfig) {
            this.mInsightConfig = insightConfig;
            return this;
        }

        private Application mContext;

        public Builder setContext(Application context) {
            this.mContext = context;
            return this;
        }

        public Builder networkConfig(NetworkConfig config) {
            this.mNetworkConfig = config;
            return this;
        }

        /**
         * Writes into the current DynamicConfig and does nothing when none is set yet, so it must
         * follow dynamicConfig or applyDefault; a later dynamicConfig or applyDefault call
         * discards the value.
         */
        public Builder evilMethodThreshold(int evilMethodThreshold) {
            if (mDynamicConfig != null) {
                mDynamicConfig.setEvilMethodThreshold(evilMethodThreshold);
            }
            return this;
        }

        public Builder setApmDeviceThreshHold(int apmThreshHold) {
            this.mApmDeviceThreshHold = apmThreshHold;
            return this;
        }

        public Builder enableMatrix(boolean enable) {
            this.mEnableMatrix = enable;
            return this;
        }

        public Builder enableCrashReportToInsight(boolean enable) {
            this.mEnableCrashReportToInsight = enable;
            return this;
        }

        /**
         * Sets only the flag read through APMOptions.isTestEnv, which APMReportObserver checks
         * before logging issues; it adds no DialogReporter.
         */
        public Builder isTestEnv(boolean testEnv) {
            this.mTestEnv = testEnv;
            return this;
        }

        public Builder isDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder enableCollect(boolean enableCollect) {
            this.enableCollect = enableCollect;
            return this;
        }

        public Builder setFlutterProject(boolean isFlutterProject) {
            this.mIsFlutterProject = isFlutterProject;
            return this;
        }

    }
}
