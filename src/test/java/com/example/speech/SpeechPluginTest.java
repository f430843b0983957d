/*
 * Drives the speech plugin through its method channel with DartSide, checking the boolean answer
 * of each engine call and the messages the plugin sends back as onSpeechMessage. Initialising the
 * engine needs appid, appkey and token. startEngine and sendText only succeed after a successful
 * init. After uninitEngine, endEngine and sendText answer false, while uninitEngine itself still
 * answers true.
 */
package com.example.speech;

import org.robolectric.RuntimeEnvironment;

import com.solratia.velvovia.DartSide;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static com.solratia.velvovia.DartSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {
    private final DartSide dart = DartSide.start();

    /**
     * Returns only the reply value; any error code or kind is ignored.
     */
    private Object call(String method, Object arguments) {
        return dart.call("speech", method, arguments).value;
    }

    @Test
    public void runsTheEngineAndForwardsItsMessagesToDart() {
        // Starting before any init answers false.
        assertEquals(false, call("startEngine", map("startJson", "{}")));
        assertEquals(false, call("initEngine", map("appid", "a")));
        assertEquals(true, call("initEngine", map("appid", "a", "appkey", "k", "token", "t")));
        assertEquals(true, call("startEngine", map("startJson", "{\"s\":1}", "helloText", "hi")));
        // An empty query is rejected even while the engine runs.
        assertEquals(false, call("sendText", map("chatTextQueryJson", "")));
        assertEquals(true, call("sendText", map("chatTextQueryJson", "{\"q\":1}")));
        // Messages reach the Dart side asynchronously, so the test waits before reading them.
        DartSide.settle(50);

        List<MethodCall> messages = dart.received("onSpeechMessage");
        assertEquals(4, messages.size());
        MethodCall start = messages.get(1);
        assertEquals(1000, (int) start.argument("type"));
        assertEquals("{\"s\":1}", new String((byte[]) start.argument("data"), StandardCharsets.UTF_8));
        // The length is the byte count of the data: the start JSON {"s":1} is 7 UTF-8 bytes.
        assertEquals(7, (int) start.argument("length"));
        assertEquals(3009, (int) messages.get(3).argument("type"));

        assertEquals(true, call("endEngine", null));
        assertEquals(true, call("uninitEngine", null));
        assertEquals(false, call("endEngine", null));
        assertEquals(false, call("sendText", map("chatTextQueryJson", "{}")));
        assertEquals(true, call("uninitEngine", null));
    }

    @Test
    public void initKeepsTheNewestTenDebugFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "speech_log");
        dir.mkdirs();
        // Creates thirteen files whose modification times grow with their index, log0 being the
        // oldest; init must delete the three oldest and keep ten.
        for (int i = 0; i < 13; i++) {
            File f = new File(dir, "log" + i);
            assertTrue(f.createNewFile());
            // The files are 1,000,000 ms apart, file i at (i + 1) × 1,000,000, so age order
            // follows the index.
            f.setLastModified(1_000_000L * (i + 1));
        }
        call("initEngine", map("appid", "a", "appkey", "k", "token", "t"));
        List<String> left = Arrays.asList(dir.list());
        assertEquals(10, left.size());
        assertFalse(left.contains("log0") || left.contains("log1") || left.contains("log2"));
        assertTrue(left.contains("log12"));
        call("uninitEngine", null);
    }
}
