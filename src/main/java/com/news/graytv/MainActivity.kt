package com.news.graytv

import android.content.res.Configuration
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's Flutter activity. It registers the plugins and the platform view factory on its engine, as
 * Flutter's generated plugin registrant would, and tells the video players when it enters or leaves PiP.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(ChartbeatPlugin())
        flutterEngine.plugins.add(VideoPlayerPlugin())
        flutterEngine.platformViewsController.registry.registerViewFactory(VIDEO_VIEW_TYPE, VideoPlayerViewFactory())
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        VideoPlayerManager.runOnInstance { it.onPictureInPictureModeChanged(isInPictureInPictureMode) }
    }

    companion object {
        /** The view type the Dart side's AndroidView names for a video player (creation params: playerId). */
        const val VIDEO_VIEW_TYPE = "flutter_video_player_view"
    }
}
