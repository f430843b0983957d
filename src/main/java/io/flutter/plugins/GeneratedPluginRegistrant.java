/*
 * Attaches the app's plugins to one Flutter engine. AssetsCopyPlugin registers through a registrar
 * that a ShimPluginRegistry creates over the engine; each other plugin is a new instance added to
 * the engine's plugin registry.
 */
package io.flutter.plugins;

import com.dralavio.okimage.OkImagePlugin;
import com.example.speech.SpeechPlugin;
import com.galvolia.vms.VmsPlugin;
import com.ralnetra.frog_pay_plugin.FrogPayPlugin;
import com.solratia.velvovia.common_module.CommonModulePlugin;
import com.velvidex.frog.frog_plugin.FrogPlugin;
import com.velvovia.camera_sdk_plugin.CameraSdkPlugin;
import com.velvovia.assetscopy.AssetsCopyPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Registers the app's plugins with the engine, as Flutter's tool generates it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        // The registrar is keyed by the plugin's class name, and the plugin takes it in a static
        // registerWith that the shim serves on top of the engine.
        AssetsCopyPlugin.registerWith(shimPluginRegistry.registrarFor("com.velvovia.assetscopy.AssetsCopyPlugin"));
        // Each call creates fresh plugin instances, so running registerWith for a second engine
        // gives that engine its own set.
        flutterEngine.getPlugins().add(new CameraSdkPlugin());
        flutterEngine.getPlugins().add(new CommonModulePlugin());
        flutterEngine.getPlugins().add(new FrogPayPlugin());
        flutterEngine.getPlugins().add(new FrogPlugin());
        flutterEngine.getPlugins().add(new OkImagePlugin());
        flutterEngine.getPlugins().add(new SpeechPlugin());
        flutterEngine.getPlugins().add(new VmsPlugin());
    }
}
