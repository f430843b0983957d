/*
 * Stand-in for the cloud voice-dialog SDK's entry point. Plain stand-in: no audio, no server.
 */
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public final class SpeechEngineGenerator {
    private static Application sApplication;

    private SpeechEngineGenerator() {
    }

    public static void PrepareEnvironment(Context context, Application application) {
        sApplication = application;
    }

    public static SpeechEngine getInstance() {
        if (sApplication == null) {
            throw new IllegalStateException("PrepareEnvironment was not called");
        }
        return new SpeechEngine();
    }
}
