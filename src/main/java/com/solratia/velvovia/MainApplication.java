package com.solratia.velvovia;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalvenix.core.app.AppConfig;
import com.dalvenix.core.app.BaseApp;
import com.dalvenix.core.app.DefaultApp;
import com.dalvenix.core.app.HomeKeyEventReceiver;
import com.velvidex.frog.frog_plugin.BuglyProvider;

/**
 * The application: its lifecycle runs through {@link BaseApp}.
 */
public class MainApplication extends DefaultApp {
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
            super.initInMainProcess();
            // The system sends these only to receivers registered in code.
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplication().registerReceiver(new HomeKeyEventReceiver(), filter, android.content.Context.RECEIVER_EXPORTED);
            } else {
                getApplication().registerReceiver(new HomeKeyEventReceiver(), filter);
            }
        }
    }
}
