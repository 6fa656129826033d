// Stand-in for the Flutter embedding (not served): a native view that Flutter shows inside its own view tree.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
