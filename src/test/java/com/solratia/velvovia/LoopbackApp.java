package com.solratia.velvovia;

import com.dalvenix.core.util.Config;
import com.google.protobuf.nano.MessageNano;
import com.lanlatec.lib.http.rpc.RpcMessageExt;

import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import stat_pb.nano.StatCommon;

/**
 * The app with its stats-server setting pointed at a listener on this machine, set before the
 * app starts.
 */
public class LoopbackApp extends MainApplication {
    public static String statsHost = "";

    @Override
    public void onCreate() {
        Config.getInstance(this).setString(KEY_INSIGHT_HOST, statsHost);
        super.onCreate();
    }

    /**
     * The stats server's answer to a batch: its events go to the listener and the batch is
     * accepted; a body that is no batch gets 400.
     */
    public static MockResponse statsReply(RecordedRequest request, Consumer<StatCommon.TrackingParamList[]> listener) {
        try {
            RpcMessageExt.RPCInput input = RpcMessageExt.RPCInput.parseFrom(request.getBody().readByteArray());
            listener.accept(StatCommon.TrackingReq.parseFrom(input.req).trackingParamList);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
        return rpcReply(0);
    }

    /** An RPC answer with the result code ret; not 0 means the server failed. */
    public static MockResponse rpcReply(int ret) {
        RpcMessageExt.RPCOutput output = new RpcMessageExt.RPCOutput();
        output.ret = ret;
        output.desc = ret == 0 ? "" : "busy";
        return new MockResponse().setBody(new Buffer().write(MessageNano.toByteArray(output)));
    }
}
