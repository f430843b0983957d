/*
 * Wraps a protobuf request in an RPCInput envelope and unwraps the RPCOutput reply into onSuccess
 * or onFail calls. getBodyData serializes getReq into the envelope's req field, together with the
 * object name serviceHost.servantName, the function name and the headers map. onParseResponse
 * parses the reply and, when ret is 0, merges rsp into the message from getResProxy. Network
 * failures reach onFail with code -1 through onParseError.
 */
package com.lanlatec.lib.http.function;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.dalvenix.core.log.L;
import com.lanlatec.lib.http.api.INetListener;
import com.lanlatec.lib.http.api.IRequestParam;
import com.lanlatec.lib.http.rpc.RpcMessageExt;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class ZTProtoParseFunction<Req extends MessageNano, Res extends MessageNano> implements INetListener<Req, Res>, IRequestParam {

    @Override
    public byte[] getBodyData() {
        RpcMessageExt.RPCInput rpcInput = new RpcMessageExt.RPCInput();
        rpcInput.func = getFunctionName();
        // With the defaults here and in ZTEasyFunction, this is "mizacommon.ures.UresExtObj".
        rpcInput.obj = String.format("%s.%s", getServiceHost(), getServantName());
        try {
            rpcInput.req = createReq();
            rpcInput.opt = getHeaders();

            // The array is sized from getSerializedSize, which counts exactly the bytes that
            // writeTo emits.
            byte[] result = new byte[rpcInput.getSerializedSize()];
            rpcInput.writeTo(CodedOutputByteBufferNano.newInstance(result));
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, in which case the request posts an empty body.
        return new byte[0];
    }

    private byte[] createReq() throws IOException {
        MessageNano req = getReq();
        byte[] reqData = new byte[req.getSerializedSize()];
        req.writeTo(CodedOutputByteBufferNano.newInstance(reqData));
        return reqData;
    }

    @Override
    public void onParseResponse(Call call, Response response) {
        ResponseBody responseBody = response.body();
        // Set just before onSuccess, and checked in the catch block to decide whether onFail may
        // still be called.
        boolean answered = false;
        try {
            MessageNano resProxy;
            RpcMessageExt.RPCOutput rpcOutput = RpcMessageExt.RPCOutput.parseFrom(responseBody.bytes());
            if (rpcOutput.ret == 0) {
                // mergeFrom fills the instance from getResProxy and returns it, so onSuccess
                // receives that same object.
                resProxy = MessageNano.mergeFrom(getResProxy(), rpcOutput.rsp);
                L.info(ZTEasyFunction.TAG, String.format("onSuccess functionName:%s, response: %s", getFunctionName(), resProxy));
                answered = true;
                onSuccess((Res) resProxy);
            } else {
                // A non-zero ret passes the server's code and description on unchanged.
                onFail(rpcOutput.ret, rpcOutput.desc);
                L.error(ZTEasyFunction.TAG, String.format("functionName:%s,errorCode:%d, message:%s", getFunctionName(), rpcOutput.ret, rpcOutput.desc));
            }
        } catch (Exception e) {
            // Any failure while reading or parsing, including a null body, is reported as -1
            // together with the HTTP status code. A failure inside onSuccess is only logged.
            response.close();
            L.error(ZTEasyFunction.TAG, "onParseResponse functionName:%s", getFunctionName(), e);
            if (!answered) {
                onFail(-1, "请求异常(-1), ServerCode:" + response.code());
            }
        }
    }

    @Override
    public void onParseError(Call call, IOException e) {
        /*打印异常信息并回调失败*/
        L.error(ZTEasyFunction.TAG, String.format("onParseError--functionName:%s, exceptionMessage:%s", getFunctionName(), e.getMessage()));
        onFail(-1, e.getMessage());
    }

    protected String getServiceHost() {
        return "mizacommon";
    }

    protected abstract Req getReq();

    /**
     * Must return a Res instance into which the reply's rsp bytes are merged.
     */
    protected abstract Res getResProxy();

}
