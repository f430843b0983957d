/*
 * Encodes and decodes the tracking call's messages by hand on the protobuf nano runtime. A
 * TrackingReq carries a batch of TrackingParamList entries, each an event with its TrackingParams,
 * plus public TrackingParams and a sign. For every message, writeTo and computeSerializedSize walk
 * the same fields under the same skip rules, and mergeFrom reads tags until the input ends. The
 * three static helpers at the bottom serve every repeated field.
 */
package stat_pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * Nano-protobuf messages of the stats server's tracking call. A field holding its default is not
 * written; null entries of a repeated field are skipped.
 */
public interface StatCommon {

    /** One parameter: its key, its value as text, and the value's type (1 integer, 2 text, 3 decimal, 0 other). */
    final class TrackingParam extends MessageNano {
        public String key;
        public String value;
        /**
         * 0 is the default and is never written, so a param of type 0 carries only its key and
         * value on the wire.
         */
        public int trackingParamType;

        public TrackingParam() {
            key = "";
            value = "";
            trackingParamType = 0;
            // -1 marks the serialized size as not yet computed.
            cachedSize = -1;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Empty strings are left out, and a reader gets the same values back from the
            // constructor's defaults, so an empty key and an absent key read alike.
            if (!key.equals("")) {
                output.writeString(1, key);
            }
            if (!value.equals("")) {
                output.writeString(2, value);
            }
            if (trackingParamType != 0) {
                // Written as a varint int32, so a negative type would take ten bytes.
                output.writeInt32(3, trackingParamType);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must count exactly the fields that writeTo writes. This size becomes the length
            // prefix when the message is nested, and a mismatch would misframe the enclosing
            // message.
            int size = super.computeSerializedSize();
            if (!key.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, key);
            }
            if (!value.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, value);
            }
            if (trackingParamType != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, trackingParamType);
            }
            return size;
        }

        @Override
        public TrackingParam mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // readTag returns 0 once the input is used up, which ends the loop at case 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // A tag is the field number times 8 plus the wire type: 10 is field 1
                    // length-delimited, 18 is field 2 length-delimited, and 24 is field 3 as a
                    // varint.
                    case 10:
                        key = input.readString();
                        break;
                    case 18:
                        value = input.readString();
                        break;
                    case 24:
                        trackingParamType = input.readInt32();
                        break;
                    default:
                        // Fields this class does not know are skipped; parseUnknownField returns
                        // false on an end-group tag, which ends this message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }

    /** One event and its parameters. */
    final class TrackingParamList extends MessageNano {
        public String event;
        public TrackingParam[] trackingParams;

        public TrackingParamList() {
            event = "";
            // An empty array rather than null, because append reads its length when the first
            // param arrives.
            trackingParams = new TrackingParam[0];
            cachedSize = -1;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!event.equals("")) {
                output.writeString(1, event);
            }
            // The params follow the event name as field 2, one framed entry per element, in array
            // order.
            writeMessages(output, 2, trackingParams);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!event.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, event);
            }
            return size + messagesSize(2, trackingParams);
        }

        @Override
        public TrackingParamList mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        event = input.readString();
                        break;
                    case 18:
                        // Each occurrence of field 2 adds one param. Merging into an instance that
                        // is already filled appends to its params, while scalars such as event are
                        // overwritten.
                        TrackingParam param = new TrackingParam();
                        input.readMessage(param);
                        trackingParams = append(trackingParams, param);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }

    /** A batch of events of an app, with the public parameters and the batch's sign. */
    final class TrackingReq extends MessageNano {
        public String application;
        /** Seconds since the epoch. */
        public long timestamp;
        public TrackingParamList[] trackingParamList;
        public TrackingParam[] publicTrackingParams;
        public String sign;

        public TrackingReq() {
            application = "";
            timestamp = 0L;
            trackingParamList = new TrackingParamList[0];
            publicTrackingParams = new TrackingParam[0];
            sign = "";
            cachedSize = -1;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!application.equals("")) {
                output.writeString(1, application);
            }
            // A zero timestamp is not written, so a reader cannot tell zero from an absent value.
            if (timestamp != 0L) {
                output.writeInt64(2, timestamp);
            }
            // Events go out as field 3 and public params as field 4, each element framed as its
            // own message.
            writeMessages(output, 3, trackingParamList);
            writeMessages(output, 4, publicTrackingParams);
            if (!sign.equals("")) {
                output.writeString(5, sign);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!application.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, application);
            }
            if (timestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(2, timestamp);
            }
            size += messagesSize(3, trackingParamList) + messagesSize(4, publicTrackingParams);
            if (!sign.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, sign);
            }
            return size;
        }

        @Override
        public TrackingReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        application = input.readString();
                        break;
                    // 16 is field 2 as a varint; 26, 34 and 42 are fields 3, 4 and 5, each
                    // length-delimited (field times 8 plus 2).
                    case 16:
                        timestamp = input.readInt64();
                        break;
                    case 26:
                        TrackingParamList list = new TrackingParamList();
                        input.readMessage(list);
                        trackingParamList = append(trackingParamList, list);
                        break;
                    case 34:
                        TrackingParam param = new TrackingParam();
                        input.readMessage(param);
                        publicTrackingParams = append(publicTrackingParams, param);
                        break;
                    case 42:
                        sign = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        public static TrackingReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Decodes a whole byte array into a fresh request; malformed input surfaces as
            // InvalidProtocolBufferNanoException.
            return MessageNano.mergeFrom(new TrackingReq(), data);
        }
    }

    /** The server's answer; it carries no field that the app reads. */
    final class TrackingRes extends MessageNano {
        public TrackingRes() {
            cachedSize = -1;
        }

        @Override
        public TrackingRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Every field is treated as unknown and skipped; the loop stops at the end of
                // input or at an end-group tag.
                if (tag == 0 || !WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }

    /**
     * A null array and null elements write nothing; every other element is written with its own
     * tag and length prefix.
     */
    static void writeMessages(CodedOutputByteBufferNano output, int field, MessageNano[] messages)
        throws IOException {
        if (messages != null) {
            for (MessageNano message : messages) {
                if (message != null) {
                    output.writeMessage(field, message);
                }
            }
        }
    }

    /**
     * Mirrors writeMessages case by case, so the two must change together, or the sizes that the
     * messages report stop matching what they write.
     */
    static int messagesSize(int field, MessageNano[] messages) {
        int size = 0;
        if (messages != null) {
            for (MessageNano message : messages) {
                if (message != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(field, message);
                }
            }
        }
        return size;
    }

    /**
     * Returns a new array one slot longer with the element last, which keeps wire order. Each
     * element read copies the array, so reading three params builds arrays of length 1, 2 and 3.
     * Arrays.copyOf keeps the runtime component type.
     */
    static <T> T[] append(T[] array, T element) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = element;
        return result;
    }
}
