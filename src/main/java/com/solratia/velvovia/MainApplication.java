/*
 * The application class hands its lifecycle to a nested BaseApp subclass, which DefaultApp
 * receives through the constructor. That subclass sets the app config provider during parameter
 * init. In initInMainProcess it registers a receiver for system-dialog, screen and unlock
 * broadcasts and then starts the Insight stats client.
 */
package com.solratia.velvovia;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalvenix.core.app.AppConfig;
import com.dalvenix.core.app.BaseApp;
import com.dalvenix.core.app.DefaultApp;
import com.dalvenix.core.app.AppLifeCycleHelper;
import com.dalvenix.core.app.HomeKeyEventReceiver;
import com.dalvenix.core.util.Config;
import com.dalvenix.core.util.ResourceUtils;
import com.velvidex.frog.frog_plugin.BuglyProvider;
import com.velvidex.lib.insight.api.Insight;
import com.velvidex.lib.insight.global.IAppInfoCallback;
import com.velvidex.lib.insight.global.InsightConfig;

/**
 * The application: its lifecycle runs through {@link BaseApp}.
 */
public class MainApplication extends DefaultApp {
    /** The setting (in the app's Config) that names the stats server, "scheme://host:port". */
    public static final String KEY_INSIGHT_HOST = "insight_host";
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000, passed as the heartbeat duration.
     */
    private static final int HEARTBEAT_MILLIS = 5 * 60 * 1000;

    public MainApplication() {
        super(new App());
    }

    static class App extends BaseApp {
        @Override
        public void onAppParamInit() {
            AppConfig.setProvider(new BuglyProvider());
        }

        @Override
        protected void initInMainProcess() {
            // The base class's setup runs before the receiver and Insight are added.
            super.initInMainProcess();
            // The system sends these only to receivers registered in code.
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Android 13 added the exported flag to registerReceiver, and older releases lack that
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplication().registerReceiver(new HomeKeyEventReceiver(), filter, android.content.Context.RECEIVER_EXPORTED);
            } else {
                getApplication().registerReceiver(new HomeKeyEventReceiver(), filter);
            }
            initInsight();
        }

        private void initInsight() {
            // The host is read from the app's Config, with the manifest's InsightHost meta-data
            // and then "" as fallbacks, so a saved setting overrides the manifest.
            Insight.getInstance().init(new InsightConfig()
                .setApplication(getApplication())
                .setsHost(Config.getInstance(getApplication()).getString(KEY_INSIGHT_HOST,
                    ResourceUtils.getMetaValue(getApplication(), "InsightHost", "")))
                .setsAppName(getApplication().getString(R.string.app_name))
                .setsAppKey("YOUR_INSIGHT_APP_KEY")
                .setsHeaderKey("YOUR_INSIGHT_HEADER_KEY")
                .setsHeaderProjectId("YOUR_INSIGHT_PROJECT_ID")
                .setsHeaderDeviceType("android")
                .setsHeaderName(getApplication().getPackageName())
                .setAppHeartBeatDuration(HEARTBEAT_MILLIS)
                .setAppInfoCallback(new IAppInfoCallback() {
                    @Override
                    public boolean isAppForeground() {
                        // Foreground is the negation of the lifecycle helper's background flag.
                        return !AppLifeCycleHelper.isBackground();
                    }

                    @Override
                    public String getTopActivityName() {
                        // An empty name is returned when the stack has no top activity.
                        return gStack.getTopActivity() == null ? "" : gStack.getTopActivity().getClass().getName();
                    }
                }));
        }
    }
}
