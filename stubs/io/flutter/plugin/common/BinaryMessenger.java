/*
 * Stand-in for the Flutter engine's BinaryMessenger. The real one moves encoded bytes between the
 * platform and Dart; this one hands method calls over as they are. Plain stand-in, not the engine.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, removes) the native handler of a channel's calls from Dart. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from native code to Dart; Dart's answer, if any, goes to callback. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
