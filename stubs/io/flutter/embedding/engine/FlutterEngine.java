/*
 * Stand-in for the Flutter engine: a Dart messenger, the plugins registered with it, and the
 * platform views that Flutter pages ask for on "flutter/platform_views". No Dart VM.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Map;

/**
 * Builds the messenger and registries, and answers the platform_views channel itself. Unlike
 * Flutter's engine, its constructor registers no generated plugins, and destroy only detaches
 * plugins.
 */
public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private final PlatformViewRegistry platformViews = new PlatformViewRegistry();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        this.plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(this.context, this));
        dartExecutor.setMethodCallHandler("flutter/platform_views", (call, result) -> {
            Map<?, ?> args = call.arguments();
            int id = ((Number) args.get("id")).intValue();
            if ("create".equals(call.method)) {
                platformViews.createView(this.context, plugins.getActivity(), id, (String) args.get("viewType"), args.get("params"));
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                platformViews.disposeView(id);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViews;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public Context getContext() {
        return context;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
