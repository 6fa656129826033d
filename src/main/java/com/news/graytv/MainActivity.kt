package com.news.graytv

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's Flutter activity. It registers the plugins (and the platform view factory) on its engine,
 * as Flutter's generated plugin registrant would.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(ChartbeatPlugin())
        // The video plugin joins here with its issue: flutterEngine.plugins.add(VideoPlayerPlugin()) and
        // flutterEngine.platformViewsController.registry.registerViewFactory(<view type>, VideoPlayerViewFactory()).
    }
}
