package com.solratia.velvovia;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

import org.json.JSONTokener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import stat_pb.nano.StatCommon;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): starts the app and MainActivity under Robolectric, then plays the
 * channel calls of the file named by -Dcalls, one "channel method [JSON arguments]" a line, as the
 * Dart side would. It prints each reply and each call that native code sends to Dart. In the
 * arguments, $SERVER stands for a loopback server of the app's assets folder and $TMP for a new
 * temporary folder. The same server plays the stats server, whose host the app's setting names:
 * it prints the events that arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunCalls {
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void startServer() throws Exception {
        Path assets = Paths.get("src/main/assets");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/proxycommon")) {
                    // The stats server's part: prints the events that arrive.
                    return LoopbackApp.statsReply(request, batch -> {
                        StringBuilder events = new StringBuilder();
                        for (StatCommon.TrackingParamList event : batch) {
                            events.append(' ').append(event.event);
                        }
                        System.out.println("stats server <-" + events);
                    });
                }
                File file = assets.resolve(request.getPath().substring(1)).toFile();
                if (!file.isFile()) {
                    return new MockResponse().setResponseCode(404);
                }
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        LoopbackApp.statsHost = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void run() throws Exception {
        Path tmp = Files.createTempDirectory("calls");
        String base = server.url("/").toString();
        // The device's media: every sound the app asks for can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        DartSide dart = DartSide.start();
        // A locked phone, as one that rings an alarm is.
        shadowOf((KeyguardManager) dart.activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // A phone's name and Android id, as every phone has.
        Settings.Global.putString(dart.activity.getContentResolver(), "device_name", "Sample phone");
        Settings.Secure.putString(dart.activity.getContentResolver(), "android_id", "5a3c9e0f7b21d486");
        dart.setReceiver(r -> System.out.println(r));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            line = line.replace("$SERVER/", base).replace("$TMP", tmp.toString());
            String[] parts = line.split("\\s+", 3);
            Object arguments = parts.length > 2 ? DartSide.fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println("> " + line);
            System.out.println(dart.call(parts[0], parts[1], arguments));
            DartSide.settle(200);
        }
    }
}
