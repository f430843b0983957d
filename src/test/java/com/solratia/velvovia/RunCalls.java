package com.solratia.velvovia;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The program's start (README): starts the app and MainActivity under Robolectric, then plays the
 * channel calls of the file named by -Dcalls, one "channel method [JSON arguments]" a line, as the
 * Dart side would. It prints each reply and each call that native code sends to Dart. In the
 * arguments, $SERVER stands for a loopback server of the app's assets folder and $TMP for a new
 * temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        Path assets = Paths.get("src/main/assets");
        Path tmp = Files.createTempDirectory("calls");
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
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
            String base = server.url("/").toString();
            DartSide dart = DartSide.start();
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
}
