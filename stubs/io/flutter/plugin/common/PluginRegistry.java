/* Stand-in for Flutter's v1 plugin registry: the Registrar that v1 plugins register with. */
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        Context context();

        BinaryMessenger messenger();

        /** The key under which the app's assets hold a Flutter asset. */
        String lookupKeyForAsset(String asset);
    }
}
