/*
 * Stand-in for the cloud voice-dialog SDK's engine (see SpeechEngineGenerator). It keeps the
 * options, checks that the credentials are set, and answers each directive it accepts with a
 * message of the directive's number, carrying the directive's data; there is no dialogue server.
 */
package com.bytedance.speech.speechengine;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    private final Map<String, String> options = new HashMap<>();
    private boolean created;
    private boolean initialized;
    private SpeechListener listener;

    SpeechEngine() {
    }

    public void createEngine() {
        created = true;
    }

    public void setContext(Context context) {
    }

    public String getVersion() {
        return "stand-in";
    }

    public void setOptionString(String key, String value) {
        options.put(key, value);
    }

    /** 0 when the engine was created and the app id, key and token are set; -1 otherwise. */
    public int initEngine() {
        initialized = created && isSet("appid") && isSet("appkey") && isSet("token");
        return initialized ? 0 : -1;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public int sendDirective(int directive, String data) {
        if (!initialized) {
            return -1;
        }
        if (listener != null) {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            listener.onSpeechMessage(directive, bytes, bytes.length);
        }
        return 0;
    }

    public void destroyEngine() {
        initialized = false;
        created = false;
        listener = null;
    }

    private boolean isSet(String key) {
        String value = options.get(key);
        return value != null && !value.isEmpty();
    }
}
