// Stand-in for the Flutter embedding (not served): creates and disposes the platform views that the Dart side asks
// for on the engine's "flutter/platform_views" channel ("create" with id, viewType and params; "dispose" with id),
// and shows each one in the host activity's Flutter view.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Keeps the views the channel's "create" and "dispose" calls make and end, by id, and adds each
 * created view directly to the given view group; detach stops the handler and disposes every view
 * still kept.
 */
public final class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final SparseArray<PlatformView> views = new SparseArray<>();
    private final SparseArray<View> shownViews = new SparseArray<>();
    private MethodChannel channel;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(Context context, BinaryMessenger messenger, ViewGroup flutterView) {
        channel = new MethodChannel(messenger, "flutter/platform_views");
        channel.setMethodCallHandler((call, result) -> {
            Map<?, ?> args = (Map<?, ?>) call.arguments;
            int id = ((Number) args.get("id")).intValue();
            if ("create".equals(call.method)) {
                PlatformViewFactory factory = registry.getFactory((String) args.get("viewType"));
                if (factory == null || views.get(id) != null) {
                    result.error("error", "Cannot create platform view " + id + " of type " + args.get("viewType"), null);
                    return;
                }
                // Passes "params" to the factory as it arrives and never uses the factory's
                // create-args codec, unlike Flutter, which decodes the encoded params with that
                // codec.
                PlatformView view = factory.create(context, id, args.get("params"));
                views.put(id, view);
                View shown = view.getView();
                if (shown != null) {
                    flutterView.addView(shown);
                    shownViews.put(id, shown);
                }
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                PlatformView view = views.get(id);
                if (view == null) {
                    result.error("error", "No platform view " + id, null);
                    return;
                }
                views.remove(id);
                flutterView.removeView(shownViews.get(id));
                shownViews.remove(id);
                view.dispose();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public void detach() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).dispose();
        }
        views.clear();
    }
}
