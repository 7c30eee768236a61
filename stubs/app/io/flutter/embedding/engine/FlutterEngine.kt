/*
 * Stand-in for Flutter's FlutterEngine: holds the Dart executor, whose messenger the app's channels
 * use, and the platform views controller with its registry.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
}
