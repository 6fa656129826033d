// Stand-in for the Flutter embedding (not served): the engine's platform view factories, by view type.
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** False when the view type already has a factory, which is then kept. */
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    PlatformViewFactory getFactory(String viewType) {
        return factories.get(viewType);
    }
}
