/*
 * Exercises the common_module channel and the alarm, speech and Meco calls behind it, sending each
 * call as Dart would through a DartSide on a Robolectric-started activity. After each call the
 * tests inspect shadow state. That state includes started intents, the activity's screen and lock
 * flags, the alarm's MediaPlayer read by reflection, the speech recognizer's intent, the calls
 * recorded toward Dart, and the log file.
 */
package com.solratia.velvovia.common_module;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.dalvenix.core.log.L;
import com.dalvenix.core.log.LogProxy;
import com.solratia.velvovia.DartSide;
import com.solratia.velvovia.common_module.alarm.AlarmNotificationReceiver;
import com.solratia.velvovia.common_module.alarm.AlarmSoundPlayer;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solratia.velvovia.DartSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonModulePluginTest {
    private static final String CHANNEL = "common_module";
    /**
     * Built per test instance, so each test starts with a new activity and an empty record of
     * calls to Dart.
     */
    private final DartSide dart = DartSide.start();
    private final Application app = RuntimeEnvironment.getApplication();

    private Object call(String method, Object arguments) {
        return dart.success(CHANNEL, method, arguments);
    }

    /**
     * Reads the private player field of the AlarmSoundPlayer singleton by reflection. The tests
     * expect it to be null after the sound stops and a playing MediaPlayer while the alarm sounds.
     */
    private MediaPlayer alarmPlayer() throws Exception {
        Field field = AlarmSoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(AlarmSoundPlayer.getInstance(app));
    }

    @Test
    public void answersVersionAndClosesTheSplash() {
        assertEquals("Android 15", call("getPlatformVersion", null));
        // A one-element list answers "1", and closing the splash also sends exactly one
        // onSplashClosed call to Dart.
        assertEquals("1", call("updateSplashInfoList", Arrays.asList("a")));
        assertEquals(1, dart.received("onSplashClosed").size());
        // A method the plugin does not know gets notImplemented, not an error.
        assertEquals("notImplemented", dart.call(CHANNEL, "nothing", null).kind);
    }

    @Test
    public void opensThePermissionSettingsAndSetsTheScreenForTheAlarm() {
        // Each permission call answers true and opens a settings screen for this package. The
        // intent must carry FLAG_ACTIVITY_NEW_TASK, as Android requires when an activity is
        // started from outside an activity.
        assertEquals(true, call("alarmNotifyPermission", null));
        Intent notify = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        assertEquals(app.getPackageName(), notify.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue((notify.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals(true, call("alarmDisplayOverPermission", null));
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings screen takes the package as a "package:" data URI, not as an extra.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertTrue((overlay.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The keyguard is locked first, as on a phone ringing an alarm; the on call must then set
        // both turn-screen-on and show-when-locked, and the off call clears both.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        assertEquals(true, call("alarmTurnScreenOnAndKeyguardOff", null));
        assertTrue(shadowOf(dart.activity).getTurnScreenOn());
        assertTrue(shadowOf(dart.activity).getShowWhenLocked());
        assertEquals(true, call("alarmTurnScreenOffAndKeyguardOn", null));
        assertFalse(shadowOf(dart.activity).getTurnScreenOn());
        assertFalse(shadowOf(dart.activity).getShowWhenLocked());
    }

    @Test
    public void playsTheAlarmUntilStoppedOrOpenedUnlessKept() throws Exception {
        // Registers the default alarm sound with ShadowMediaPlayer, with a 3000 ms duration and no
        // preparation delay, so the player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertEquals(true, call("alarmSoundStart", null));
        MediaPlayer player = alarmPlayer();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // Stopping releases the player and leaves the field null.
        assertEquals(true, call("alarmSoundStop", null));
        assertNull(alarmPlayer());

        call("alarmSoundStart", null);
        assertEquals(true, call("alarmSoundKeep", null));
        Intent open = new Intent(app, AlarmNotificationReceiver.class)
            .putExtra(AlarmNotificationReceiver.EXTRA_NOTIFICATION_ID, 7)
            .putExtra(AlarmNotificationReceiver.EXTRA_JUMP_URL, "velvovia://alarm?id=1");
        app.sendBroadcast(open);
        // The broadcast is delivered on the main looper, so it must be run before its effects are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmPlayer().isPlaying());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("velvovia://alarm?id=1&notificationId=7", shown.getDataString());

        // Keep holds for one open only; the same intent sent again stops the sound.
        app.sendBroadcast(open);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarmPlayer());
    }

    @Test
    public void recognizesSpeechAndSendsItsEventsToDart() throws Exception {
        // The init values reach the recognizer intent: the language, appId as "appid", and a 10000
        // ms end-of-speech timeout.
        call("asrInit", map("appId", "app", "apiKey", "key", "secretKey", "secret", "language", "fr-FR"));
        call("asrStart", null);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals("fr-FR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("app", asked.getStringExtra("appid"));
        assertEquals(10000, asked.getIntExtra("vad.endpoint-timeout", 0));

        // Each recognizer callback becomes one onSpeechResult call to Dart with a [text, event]
        // pair. Final results pass only the first candidate, "bonjour". The final results are
        // followed by an "asr.finish" with empty text, and ERROR_NO_MATCH becomes "asr.error".
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("bon")));
        recognizer.triggerOnPartialResults(partial);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("bonjour", "bon jour")));
        recognizer.triggerOnResults(results);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);

        List<Object> events = new ArrayList<>();
        for (MethodCall event : dart.received("onSpeechResult")) {
            events.add(event.arguments);
        }
        assertEquals(Arrays.asList(Arrays.asList("", "asr.ready"), Arrays.asList("bon", "asr.partial"),
            Arrays.asList("bonjour", "asr.final"), Arrays.asList("", "asr.finish"), Arrays.asList("", "asr.error")), events);

        // Stop, cancel and release each answer true after the session has ended with an error.
        assertEquals(true, call("asrStop", null));
        assertEquals(true, call("asrCancel", null));
        assertEquals(true, call("asrRelease", null));

        // The start's check found the missing permission and logged it.
        shadowOf(Looper.getMainLooper()).idle();
        // flushToDisk runs before the log file is read so that the logged line is in it.
        LogProxy.flushToDisk();
        String log = new String(Files.readAllBytes(Paths.get(L.getAbsLogPath())), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("RECORD_AUDIO not granted"));
    }

    @Test
    public void queuesMecoCallsUntilDartIsReadyThenReplaysThemInOrder() {
        // The channel is kept aside and then cleared, so the two calls below find no channel and
        // wait in the queue.
        io.flutter.plugin.common.MethodChannel channel = CommonModulePlugin.Companion.getMecoMethodChannel();
        CommonModulePlugin.Companion.setMecoMethodChannel(null);
        CommonModulePlugin.Companion.callMecoMethod("first", 1, null);
        CommonModulePlugin.Companion.callMecoMethod("second", 2, null);
        // Putting the channel back does not send the queued calls; they wait for Dart's init.
        CommonModulePlugin.Companion.setMecoMethodChannel(channel);
        assertTrue(dart.received("first").isEmpty());

        // Dart's init is answered with 1, and the queued calls are replayed in the order they were
        // made, with their arguments kept. They are the first two calls Dart receives in this
        // test.
        assertEquals(1, dart.call("MecoMethodChannel", "init", null).value);
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(dart.received.get(0).call.method, dart.received.get(1).call.method));
        assertEquals(2, (int) (Integer) dart.received("second").get(0).arguments);

        // Once init has run, a call goes to Dart at once instead of being queued.
        CommonModulePlugin.Companion.callMecoMethod("direct", null, null);
        assertEquals(1, dart.received("direct").size());
    }
}
