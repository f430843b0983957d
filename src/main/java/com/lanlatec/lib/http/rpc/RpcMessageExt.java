/*
 * Protocol-buffer nano messages for an RPC envelope. RPCInput carries the object name, function
 * name, serialized request and a string map. RPCOutput carries a result code, serialized reply,
 * string map, error description, object name and function name. Each class writes a field only
 * when it differs from its default, and computeSerializedSize skips the same fields so that the
 * size matches writeTo. mergeFrom reads tags until end of input, lets a later scalar value
 * overwrite an earlier one, adds map entries and skips unknown fields.
 */
package com.lanlatec.lib.http.rpc;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public interface RpcMessageExt {

    public static final class RPCOutput extends MessageNano {
    
        /**
         * It is volatile and checked twice in emptyArray, so the shared zero-length array is
         * created once under the lock and seen fully by other threads.
         */
        private static volatile RPCOutput[] _emptyArray;
        public static RPCOutput[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new RPCOutput[0];
                    }
                }
            }
            return _emptyArray;
        }
    
        /**
         * 错误码 0：正常 非0：失败
         */
        public int ret;
    
        /**
         * 回包
         */
        public byte[] rsp;
    
        /**
         * 可选返回信息，字典
         */
        public Map<String, String> opt;
    
        /**
         * 如果ret非0，说明失败。则会有返回错误描述
         */
        public String desc;
    
        /**
         * 对象名
         */
        public String obj;
    
        /**
         * 函数名
         */
        public String func;
    
        /**
         * clear sets every field to its default, so a new message serializes to zero bytes.
         */
        public RPCOutput() {
            clear();
        }
    
        public RPCOutput clear() {
            ret = 0;
            rsp = WireFormatNano.EMPTY_BYTES;
            opt = null;
            desc = "";
            obj = "";
            func = "";
            // -1 marks the size as not yet computed, so the next getSerializedSize runs
            // computeSerializedSize again.
            cachedSize = -1;
            return this;
        }
    
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // A ret of 0 is not written and reads back as 0 because of clear.
            if (ret != 0) {
                output.writeInt32(1, ret);
            }
            // A zero-length rsp counts as absent, since Arrays.equals compares contents.
            if (!Arrays.equals(this.rsp, WireFormatNano.EMPTY_BYTES)) {
                output.writeBytes(2, this.rsp);
            }
            if (this.opt != null) {
                // Writes one field-3 entry per key, with type 9 (string) for both key and value.
                InternalNano.serializeMapField(output, this.opt, 3,
                        9, 9);
            }
            if (!this.desc.equals("")) {
                output.writeString(4, this.desc);
            }
            if (!this.obj.equals("")) {
                output.writeString(5, this.obj);
            }
            if (!this.func.equals("")) {
                output.writeString(6, this.func);
            }
            super.writeTo(output);
        }
    
        /**
         * Must test the same conditions as writeTo, field for field, or the computed size and the
         * written bytes disagree.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (ret != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, ret);
            }
            if (!Arrays.equals(this.rsp, WireFormatNano.EMPTY_BYTES)) {
                size += CodedOutputByteBufferNano
                        .computeBytesSize(2, this.rsp);
            }
            if (this.opt != null) {
                size += InternalNano.computeMapFieldSize(this.opt,
                    3, 9, 9);
            }
            if (!this.desc.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, this.desc);
            }
            if (!this.obj.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, this.obj);
            }
            if (!this.func.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(6, this.func);
            }
            return size;
        }
    
        @Override
        public RPCOutput mergeFrom(
                CodedInputByteBufferNano input) throws IOException {
            MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();
            while (true) {
                // A tag is the field number shifted left three bits, OR'ed with the wire type, and
                // readTag returns 0 at end of input.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Listed first but matched only when no case below fits. parseUnknownField
                    // skips the field and returns false on an end-group tag, which ends parsing.
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // 8 is field 1 with wire type 0 (varint).
                    case 8: {
                        ret = input.readInt32();
                        break;
                    }
                    // 18 is field 2 with wire type 2 (length-delimited).
                    case 18: {
                        rsp = input.readBytes();
                        break;
                    }
                    // 26 is field 3, where each tag holds one map entry with string key and value
                    // under inner tags 10 and 18. Each entry is added to the existing map, which
                    // is created on first use.
                    case 26: {
                        this.opt = InternalNano.mergeMapEntry(input, this.opt,
                            mapFactory, 9, 9, null, 10, 18);
                        break;
                    }
                    // 34, 42 and 50 are fields 4, 5 and 6, all length-delimited strings.
                    case 34: {
                        desc = input.readString();
                        break;
                    }
                    case 42: {
                        obj = input.readString();
                        break;
                    }
                    case 50: {
                        func = input.readString();
                        break;
                    }
                }
            }
        }
    
        /**
         * Throws InvalidProtocolBufferNanoException on malformed data, which onParseResponse
         * catches and reports as -1.
         */
        public static RPCOutput parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new RPCOutput(), data);
        }
    
        public static RPCOutput parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new RPCOutput().mergeFrom(input);
        }
    }

    /**
     * Request envelope, numbered differently from RPCOutput: obj is 1, func is 2, req is 3 and opt
     * is 4.
     */
    public static final class RPCInput extends MessageNano {

        private static volatile RPCInput[] _emptyArray;
        public static RPCInput[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new RPCInput[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * 对象名
         */
        public String obj;

        /**
         * 函数名
         */
        public String func;

        /**
         * 请求
         */
        public byte[] req;

        /**
         * 可选请求信息，字典
         */
        public Map<String, String> opt;

        public RPCInput() {
            clear();
        }

        /**
         * Resets all fields to defaults: req becomes the shared empty byte array and opt becomes
         * null.
         */
        public RPCInput clear() {
            obj = "";
            func = "";
            req = WireFormatNano.EMPTY_BYTES;
            opt = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Empty obj or func strings are omitted, so ZTEasyFunction's empty function name is
            // never written.
            if (!this.obj.equals("")) {
                output.writeString(1, this.obj);
            }
            if (!this.func.equals("")) {
                output.writeString(2, this.func);
            }
            if (!Arrays.equals(this.req, WireFormatNano.EMPTY_BYTES)) {
                output.writeBytes(3, this.req);
            }
            // A null opt writes nothing, while a non-null map writes one field-4 entry per key.
            if (this.opt != null) {
                InternalNano.serializeMapField(output, this.opt, 4,
                        9, 9);
            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo condition by condition, so that the array getBodyData sizes from it is
         * filled exactly.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!this.obj.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.obj);
            }
            if (!this.func.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(2, this.func);
            }
            if (!Arrays.equals(this.req, WireFormatNano.EMPTY_BYTES)) {
                size += CodedOutputByteBufferNano
                        .computeBytesSize(3, this.req);
            }
            if (this.opt != null) {
                size += InternalNano.computeMapFieldSize(this.opt,
                    4, 9, 9);
            }
            return size;
        }

        @Override
        public RPCInput mergeFrom(
                CodedInputByteBufferNano input) throws IOException {
            MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // 10 is field 1 (length-delimited), the obj string, and 18 and 26 follow for
                    // func and req.
                    case 10: {
                        obj = input.readString();
                        break;
                    }
                    case 18: {
                        func = input.readString();
                        break;
                    }
                    case 26: {
                        req = input.readBytes();
                        break;
                    }
                    // 34 is field 4, one opt entry per tag, with string key and value under inner
                    // tags 10 and 18.
                    case 34: {
                        this.opt = InternalNano.mergeMapEntry(input, this.opt,
                            mapFactory, 9, 9, null, 10, 18);
                        break;
                    }
                }
            }
        }

        public static RPCInput parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new RPCInput(), data);
        }

        public static RPCInput parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new RPCInput().mergeFrom(input);
        }
    }

}
