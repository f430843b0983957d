/*
 * Tests the okimage method channel against a local MockWebServer, using the DartSide helper.
 * DartSide calls a plugin method and records both the reply and any calls the plugin makes back.
 * flutterDownload first answers with the status, length and headers, then streams the body as
 * onProgress calls and ends with onFinish. glintDownload saves to a given path, and glideDownload
 * replies with a cached file path. Every reply, success or error, is expected on the main thread,
 * and the server is shut down after each test.
 */
package com.dralavio.okimage;

import com.solratia.velvovia.DartSide;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static com.solratia.velvovia.DartSide.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OkImagePluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh server and
     * DartSide.
     */
    private final MockWebServer server = new MockWebServer();
    private final DartSide dart = DartSide.start();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * The bytes vary with their position, so a reordered or dropped chunk changes the comparison;
     * for example, byte 37 is (byte) 259, which is 3.
     */
    private static byte[] body(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    @Test
    public void flutterDownloadAnswersHeadThenStreamsChunksThenFinishes() throws Exception {
        byte[] bytes = body(5000);
        // The response header is checked in the head reply, while the request header the plugin
        // forwards is checked on the server side.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)).addHeader("X-Kind", "blob"));
        DartSide.Reply reply = dart.call("okimage", "flutterDownload",
            map("key", "k", "url", server.url("/f").toString(), "headers", map("X-Asked", "yes")));

        assertTrue(reply.onMain);
        Map<?, ?> head = (Map<?, ?>) reply.value;
        assertEquals(200, head.get("statusCode"));
        // The length is answered as a Long, so comparing it with an int literal would fail.
        assertEquals(5000L, head.get("contentLength"));
        assertEquals("blob", ((Map<?, ?>) head.get("headers")).get("X-Kind"));
        assertEquals("yes", server.takeRequest().getHeader("X-Asked"));

        // Chunks arrive asynchronously after the reply; waiting for onFinish ensures all
        // onProgress calls have been recorded.
        DartSide.await(() -> !dart.received("onFinish").isEmpty());
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        List<MethodCall> chunks = dart.received("onProgress");
        for (MethodCall chunk : chunks) {
            assertEquals("k", chunk.argument("key"));
            streamed.write((byte[]) chunk.argument("progress"));
        }
        assertArrayEquals(bytes, streamed.toByteArray());
        // The body must be split across at least three progress calls rather than delivered in
        // one.
        assertTrue(chunks.size() >= 3);
        assertEquals("onFinish", dart.received.get(dart.received.size() - 1).call.method);
    }

    @Test
    public void flutterDownloadReportsATransportError() throws Exception {
        // Starting and then shutting down the server yields a URL with nothing listening, so the
        // request fails at the transport level.
        server.start();
        String url = server.url("/gone").toString();
        server.shutdown();
        DartSide.Reply reply = dart.call("okimage", "flutterDownload", map("key", "k", "url", url, "headers", map()));
        assertEquals("error", reply.code);
        assertTrue(reply.onMain);
    }

    @Test
    public void flutterDownloadFinishesWhenTheBodyBreaksOff() {
        // The server drops the connection partway through the body; the test only requires that
        // onFinish still arrives.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body(50_000)))
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        dart.call("okimage", "flutterDownload", map("key", "k", "url", server.url("/cut").toString(), "headers", map()));
        DartSide.await(() -> !dart.received("onFinish").isEmpty());
    }

    @Test
    public void aMistypedArgumentIsAnsweredAsAnError() {
        // An int where a URL string is expected comes back as an error reply.
        DartSide.Reply reply = dart.call("okimage", "glideDownload", map("url", 7));
        assertEquals("error", reply.code);
        assertTrue(reply.onMain);
        // An unknown method is answered as not implemented, also on the main thread.
        DartSide.Reply next = dart.call("okimage", "nothing", null);
        assertEquals("notImplemented", next.kind);
        assertTrue(next.onMain);
    }

    @Test
    public void glintDownloadSavesTheFileOrFails() throws Exception {
        byte[] bytes = body(3000);
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        // The second queued response serves the second request, so the second download gets a 404
        // and must fail.
        server.enqueue(new MockResponse().setResponseCode(404));
        // The sub directory does not exist in the fresh temporary folder, so saving there requires
        // creating it.
        String path = new File(tmp.getRoot(), "sub/g.bin").getPath();

        DartSide.Reply reply = dart.call("okimage", "glintDownload", map("url", server.url("/g").toString(), "savePath", path));
        assertEquals(path, reply.value);
        assertTrue(reply.onMain);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));

        reply = dart.call("okimage", "glintDownload", map("url", server.url("/none").toString(), "savePath", path + "2"));
        assertEquals("error", reply.code);
    }

    @Test
    public void glideDownloadCachesTheFileOrFails() throws Exception {
        byte[] bytes = body(2000);
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        server.enqueue(new MockResponse().setResponseCode(500));

        DartSide.Reply reply = dart.call("okimage", "glideDownload", map("url", server.url("/i").toString()));
        assertTrue(reply.onMain);
        // The reply value is the path of the cached file, whose bytes must match the body.
        assertArrayEquals(bytes, Files.readAllBytes(new File((String) reply.value).toPath()));

        reply = dart.call("okimage", "glideDownload", map("url", server.url("/other").toString()));
        assertEquals("error", reply.code);
    }
}
