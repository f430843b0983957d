package com.solratia.velvovia;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side of the app's channels under Robolectric: starts MainActivity, sends calls as
 * Dart would, waits for their replies and records the calls that native code sends to Dart.
 */
public class DartSide implements DartExecutor.DartSide {
    /** One call from native code to Dart. */
    public static final class Received {
        public final String channel;
        public final MethodCall call;

        Received(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return "dart <- " + channel + " " + call.method + " " + show(call.arguments);
        }
    }

    /** The answer to one call: success with a value, error, or not implemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public String kind;
        public Object value;
        public String code;
        /** Whether the reply came on the main thread, as the engine requires. */
        public boolean onMain;

        @Override
        public synchronized void success(Object result) {
            set("success", result, null);
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            set("error", errorMessage, errorCode);
        }

        @Override
        public synchronized void notImplemented() {
            set("notImplemented", null, null);
        }

        private void set(String kind, Object value, String code) {
            if (done) {
                throw new IllegalStateException("replied twice: " + this);
            }
            this.kind = kind;
            this.value = value;
            this.code = code;
            onMain = Looper.getMainLooper().isCurrentThread();
            done = true;
        }

        @Override
        public String toString() {
            String shown = value == null ? "" : " " + show(value).split("\n", 2)[0];
            return "reply " + kind + (code != null ? " " + code : "") + shown;
        }
    }

    public final MainActivity activity;
    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** What Dart answers to a method that native code calls; unknown methods get notImplemented. */
    public final Map<String, Object> answers = new HashMap<>();
    private Receiver receiver;

    /** Prints or collects each call that native code sends to Dart. */
    public interface Receiver {
        void onReceived(Received received);
    }

    public DartSide(MainActivity activity) {
        this.activity = activity;
        engine().getDartExecutor().setDartSide(this);
    }

    public static DartSide start() {
        return new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public FlutterEngine engine() {
        return activity.getFlutterEngine();
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
        Received r = new Received(channel, call);
        received.add(r);
        if (receiver != null) {
            receiver.onReceived(r);
        }
        if (result != null) {
            if (answers.containsKey(call.method)) {
                result.success(answers.get(call.method));
            } else {
                result.notImplemented();
            }
        }
    }

    /** Sends a call as Dart would and waits for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        engine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        await(() -> reply.done);
        return reply;
    }

    /** Sends a call as Dart would and answers the value of its reply, which must be a success. */
    public Object success(String channel, String method, Object arguments) {
        Reply reply = call(channel, method, arguments);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    public List<MethodCall> received(String method) {
        List<MethodCall> calls = new ArrayList<>();
        for (Received r : received) {
            if (r.call.method.equals(method)) {
                calls.add(r.call);
            }
        }
        return calls;
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    /** Runs the main looper for a while, so that calls still on their way arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * JSON as the standard codec hands it to native code: maps, lists, numbers, strings; and
     * {"$bytes": "base64"} for a byte array.
     */
    public static Object fromJson(Object json) {
        if (json instanceof JSONObject && ((JSONObject) json).has("$bytes")) {
            return Base64.getDecoder().decode(((JSONObject) json).optString("$bytes"));
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String show(Object value) {
        if (value instanceof byte[]) {
            return "byte[" + ((byte[]) value).length + "]";
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(show(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(o));
            }
            return sb.append(']').toString();
        }
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
    }
}
