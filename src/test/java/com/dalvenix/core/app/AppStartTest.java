/*
 * Drives one Robolectric-started application through its startup and then through an activity's
 * lifecycle, checking each stage once it can be observed. Values readable right after onCreate are
 * checked first. Next, queued main-looper work and then the service center's handler looper are
 * drained, and the log file is flushed and searched for the init messages. Last, an
 * ActivityController moves MainActivity through resume, stop, restart and destroy, and the shared
 * activity stack and the background flag are compared after each step. Later checks depend on the
 * earlier idling, so the steps cannot be reordered freely.
 */
package com.dalvenix.core.app;

import android.app.Application;
import android.os.Looper;

import com.dalvenix.core.CoreValue;
import com.dalvenix.core.log.L;
import com.dalvenix.core.log.LogProxy;
import com.dalvenix.core.service.ServiceCenter;
import com.solratia.velvovia.MainActivity;
import com.solratia.velvovia.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theAppStartsThroughBaseAppAndTracksItsActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertSame(app, BaseApp.getContext());

        // Core values, Config and the channel.
        assertTrue(CoreValue.isMainProcess());
        assertEquals("velvovia", CoreValue.gTag);
        assertEquals("1.0.0", CoreValue.versionName());
        assertEquals("official", CoreValue.channelName());
        assertTrue(CoreValue.isFirstInstall());
        assertFalse(CoreValue.isTestEnv());
        assertEquals(CoreValue.UriSetting.Product, CoreValue.getUriSetting());

        // Constant and UEH run on the main thread after onCreate; the delayed init on the
        // service center's thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread().getId(), Constant.mainThreadId);
        assertEquals(app.getApplicationInfo().labelRes, Constant.appNameResId);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UEH);
        // This is drained only after the main looper, so that anything posted to the service
        // center during startup has run before the log is read.
        shadowOf(ServiceCenter.instance().getHandler().getLooper()).idle();

        // Lines stay buffered until flushed, so reading the file before this call would miss them.
        LogProxy.flushToDisk();
        String log = new String(Files.readAllBytes(Paths.get(L.getAbsLogPath())), StandardCharsets.UTF_8);
        // The whole log is passed as the assertion message, so a failure prints it.
        assertTrue(log, L.getAbsLogPath().contains("/velvovia/logs/"));
        assertTrue(log, log.contains("app init, v1.0.0-1-official-official"));
        assertTrue(log, log.contains("initDefault") && log.contains("initProduct") && log.contains("afterInit"));
        // The product init path ran and the test one did not, which matches isTestEnv() being
        // false and the Product uri setting checked above.
        assertFalse(log, log.contains("initTest"));
        assertTrue(log, log.contains("CoreModule: delayInit"));

        // The activity stack and the foreground state follow MainActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertSame(activity, BaseApp.gStack.getTopActivity());
        // setup() runs create, start and resume, so exactly one started activity is counted.
        assertEquals(1, BaseApp.gStack.getStartActivityNum());
        assertFalse(AppLifeCycleHelper.isBackground());

        // After stop the stack reports no top activity and the app counts as background, even
        // though the activity has not been destroyed.
        controller.pause().stop();
        assertEquals(null, BaseApp.gStack.getTopActivity());
        assertTrue(AppLifeCycleHelper.isBackground());

        controller.restart().resume();
        assertSame(activity, BaseApp.gStack.getTopActivity());
        assertFalse(AppLifeCycleHelper.isBackground());

        controller.pause().stop().destroy();
        // Only destroy removes the activity from the stack, leaving a count of zero.
        assertEquals(0, BaseApp.gStack.getActivityNum());
    }
}
