/*
 * Drives the frog plugin's method channel from a simulated Dart side under Robolectric and checks
 * each reply against device facts the test sets through shadows and system settings. One
 * MockWebServer, started once for the class, is put in LoopbackApp.statsHost before any test runs.
 * Its dispatcher hands every request to LoopbackApp.statsReply with a callback that adds the batch
 * of events it is given to the shared events list. That list lives for the whole class and is
 * never cleared, so tests search it for their own event rather than counting it.
 */
package com.velvidex.frog.frog_plugin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalvenix.core.log.L;
import com.dalvenix.core.util.DeviceUtils;
import com.solratia.velvovia.DartSide;
import com.solratia.velvovia.LoopbackApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stat_pb.nano.StatCommon;

import static com.solratia.velvovia.DartSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class FrogPluginTest {
    private static final String CHANNEL = "plugins.flutter.frog.io/frog_plugin";
    /**
     * Static so that one server and one port serve every test; the class-level setup and teardown
     * own its lifetime.
     */
    private static final MockWebServer server = new MockWebServer();
    /** Each event that reaches the stats server: its key and parameters. */
    private static final List<StatCommon.TrackingParamList> events = new CopyOnWriteArrayList<>();

    /**
     * JUnit makes a new instance for each test, so every test gets its own DartSide.
     */
    private final DartSide dart = DartSide.start();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Each request goes to LoopbackApp.statsReply, which builds the reply and passes the
        // request's events to the callback.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return LoopbackApp.statsReply(request, batch -> events.addAll(Arrays.asList(batch)));
            }
        });
        server.start();
        LoopbackApp.statsHost = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Goes through DartSide.success, used wherever a success reply is expected;
     * aFailingBranchRepliesTheErrorWithItsStack uses dart.call to read an error reply instead.
     */
    private Object call(String method, Object arguments) {
        return dart.success(CHANNEL, method, arguments);
    }

    @Test
    public void answersTheDeviceAndAppFacts() throws Exception {
        assertEquals(DeviceUtils.getDeviceId(app), call("getDeviceId", null));
        long now = System.currentTimeMillis();
        // A 5000 ms tolerance rather than equality, because the plugin reads its clock at a
        // different moment from the test.
        assertTrue(Math.abs((Long) call("currentTimeMillis", null) - now) < 5000);
        assertEquals("en-US", call("currentLocale", null));
        assertEquals("official", call("getChannelId", null));
        assertEquals(L.getAbsLogPath(), call("getAbsLogPath", null));
        // After a flush the log file must exist at the path getAbsLogPath reported.
        assertEquals(true, call("flush", null));
        assertTrue(Files.exists(Paths.get(L.getAbsLogPath())));

        String gaid = (String) call("getGAID", null);
        // The id must be 36 characters long, and the second call must return the same value.
        assertEquals(36, gaid.length());
        assertEquals(gaid, call("getGAID", null));

        // The country code comes from the SIM country set on the shadowed TelephonyManager.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        assertEquals("fr", call("getCountryCode", null));
        // getAndroidId reads android_id from Settings.Secure, and getBluetoothName reads
        // device_name from Settings.Global.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3");
        assertEquals("a1b2c3", call("getAndroidId", null));
        Settings.Global.putString(app.getContentResolver(), "device_name", "Pixel of Ann");
        assertEquals("Pixel of Ann", call("getBluetoothName", null));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The answer is a string, "TRUE" or "FALSE", not a boolean; it turns "TRUE" once the
        // active network's capabilities include TRANSPORT_VPN.
        assertEquals("FALSE", call("isVPNConnected", null));
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertEquals("TRUE", call("isVPNConnected", null));
    }

    @Test
    public void tellsAnEmulatorByTheBuildFacts() {
        // With an arm64 ABI and a release fingerprint neither check reports an emulator.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowBuild.setFingerprint("acme/phone/phone:15/AP1/1:user/release-keys");
        assertEquals(false, call("isRunOnEmulator", null));
        assertEquals(false, call("isEmulatorFromAll", null));
        // The x86_64 ABI alone turns isEmulatorFromAll true, but isRunOnEmulator stays false until
        // the fingerprint changes too.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertEquals(false, call("isRunOnEmulator", null));
        assertEquals(true, call("isEmulatorFromAll", null));
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:15/AE3A/1:user/release-keys");
        assertEquals(true, call("isRunOnEmulator", null));
    }

    @Test
    public void initProviderSetsUpCrashReportsWithTheFileCount() throws Exception {
        assertEquals("ok", call("initProvider", null));
        assertEquals("ok", call("initBugly", null));
        // The default handler is called directly rather than by throwing, so the test thread
        // survives and can read the log it wrote.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        String log = new String(Files.readAllBytes(Paths.get(L.getAbsLogPath())), StandardCharsets.UTF_8);
        // The crash report must open with "crash report {", carry an fdInfo= entry and include the
        // exception line.
        assertTrue(log, log.contains("crash report {") && log.contains("fdInfo="));
        assertTrue(log, log.contains("java.lang.IllegalStateException: crash"));
    }

    @Test
    public void opensTheSettingsScreens() {
        assertEquals(true, call("openNotificationSetting", null));
        // Robolectric records each started activity; getNextStartedActivity takes them in order,
        // the notification screen first.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));

        assertEquals(true, call("openAppSetting", null));
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        // The activity is started with FLAG_ACTIVITY_NEW_TASK, since it is started from the
        // application context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void reportsAnEventToTheStatsServerOnlyWithItsEntry() {
        // An event with no "entry" map is answered "ok" but must never reach the server.
        assertEquals("ok", call("reportImediateWithEvent", map("eventId", "no_entry")));
        assertEquals("ok", call("reportImediateWithEvent", map("eventId", "tap", "entry", map("button", "play"))));
        // Sending is asynchronous, so the test waits until the tap event has arrived before
        // inspecting it.
        DartSide.await(() -> events.stream().anyMatch(e -> e.event.equals("tap")));
        StatCommon.TrackingParamList tap = events.stream().filter(e -> e.event.equals("tap")).findFirst().get();
        assertEquals("button", tap.trackingParams[0].key);
        assertEquals("play", tap.trackingParams[0].value);
        assertFalse(events.stream().anyMatch(e -> e.event.equals("no_entry")));
    }

    @Test
    public void aFailingBranchRepliesTheErrorWithItsStack() {
        // No device_name is stored in Settings.Global in this test, and the call must come back as
        // an error reply whose value names NullPointerException.
        DartSide.Reply reply = dart.call(CHANNEL, "getBluetoothName", null);
        assertEquals("error", reply.code);
        assertTrue(String.valueOf(reply.value), String.valueOf(reply.value).contains("NullPointerException"));
    }
}
