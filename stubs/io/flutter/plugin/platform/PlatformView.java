/* Stand-in for Flutter's PlatformView: a native view shown in a Flutter page. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
