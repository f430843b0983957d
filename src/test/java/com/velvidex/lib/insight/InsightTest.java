/*
 * Runs the Insight stats pipeline end to end against a MockWebServer whose address is put in
 * LoopbackApp.statsHost. take() waits for one request and unwraps it: a POST to /proxycommon
 * carrying an RPCInput for the tracking function, whose req bytes decode to a TrackingReq. rows()
 * reads how many events the local cache still holds. The single test follows an event from commit
 * to the cache, to a signed upload, and, after the server refuses that upload, to a second upload
 * that carries it again. Each upload uses up one enqueued reply, so replies are queued before the
 * request they answer.
 */
package com.velvidex.lib.insight;

import com.lanlatec.lib.http.rpc.RpcMessageExt;
import com.solratia.velvovia.DartSide;
import com.solratia.velvovia.LoopbackApp;
import com.velvidex.lib.insight.api.Insight;
import com.velvidex.lib.insight.stat.cache.database.InsightDbWrapper;
import com.velvidex.lib.insight.util.Util;

import com.google.protobuf.nano.MessageNano;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stat_pb.nano.StatCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class InsightTest {
    static MockWebServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        LoopbackApp.statsHost = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    private static StatCommon.TrackingReq take() throws Exception {
        // Up to 20 s for the next request; a null result fails the test at once.
        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/proxycommon", request.getPath());
        RpcMessageExt.RPCInput input = RpcMessageExt.RPCInput.parseFrom(request.getBody().readByteArray());
        assertEquals("mizacommon.ures.UresExtObj", input.obj);
        assertEquals("tracking", input.func);
        // The opt map must carry a 64-character key.
        assertEquals(64, input.opt.get("key").length());
        return StatCommon.TrackingReq.parseFrom(input.req);
    }

    /**
     * count(0) falls to 0 once an upload is accepted and stays 1 after a refusal, as the test
     * below shows.
     */
    private static int rows() {
        return InsightDbWrapper.getInstance().count(0);
    }

    @Test
    public void aCommittedEventIsCachedThenSentSignedAndKeptUntilSent() throws Exception {
        // The start's heartbeat: one event for the APM, one for the app.
        server.enqueue(LoopbackApp.rpcReply(0));
        server.enqueue(LoopbackApp.rpcReply(0));
        Set<String> beats = new HashSet<>();
        beats.add(take().trackingParamList[0].event);
        beats.add(take().trackingParamList[0].event);
        assertEquals(new HashSet<>(Arrays.asList("cl_apm_appHeartbeat", "cl_sys_appHeartbeat")), beats);
        // The cache must empty once both heartbeats are accepted.
        DartSide.await(() -> rows() == 0);

        // Queued before the commit, so the server already has an answer for the upload it
        // triggers.
        server.enqueue(LoopbackApp.rpcReply(1));
        Map<String, Object> params = new HashMap<>();
        params.put("level", 3);
        params.put("name", "boss");
        Insight.getInstance().commit("game_over", params);

        StatCommon.TrackingReq req = take();
        assertEquals("Velvovia", req.application);
        assertEquals(1, req.trackingParamList.length);
        StatCommon.TrackingParamList event = req.trackingParamList[0];
        assertEquals("game_over", event.event);
        Map<String, String> sent = new HashMap<>();
        for (StatCommon.TrackingParam p : event.trackingParams) {
            // Each param is recorded as value/type: the integer 3 is sent with type 1 and the
            // string "boss" with type 2.
            sent.put(p.key, p.value + "/" + p.trackingParamType);
        }
        assertEquals("3/1", sent.get("level"));
        assertEquals("boss/2", sent.get("name"));
        String sign = req.sign;
        // The sign is cleared before re-serializing, because it was computed over the request with
        // an empty sign.
        req.sign = "";
        // The signed bytes are the UTF-8 app key string followed by the timestamp, then the
        // serialized request; their MD5 through Util.shaEncrypt must equal the sign.
        byte[] head = ("YOUR_INSIGHT_APP_KEY" + req.timestamp).getBytes(StandardCharsets.UTF_8);
        byte[] body = MessageNano.toByteArray(req);
        assertEquals(Util.shaEncrypt("MD5", ByteBuffer.allocate(head.length + body.length).put(head).put(body).array()), sign);

        // The server refused the batch: its row stays and goes with the next send.
        DartSide.await(() -> rows() == 1);
        server.enqueue(LoopbackApp.rpcReply(0));
        Insight.getInstance().commit("retry", null);
        StatCommon.TrackingReq second = take();
        // The refused game_over row goes first, followed by the new retry event, in one batch of
        // 2.
        assertEquals(2, second.trackingParamList.length);
        assertEquals("game_over", second.trackingParamList[0].event);
        assertEquals("retry", second.trackingParamList[1].event);
        assertTrue(second.publicTrackingParams.length > 0);
        DartSide.await(() -> rows() == 0);
    }
}
