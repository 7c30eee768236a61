/*
 * Stand-in for Flutter's PlatformViewFactory: creates a platform view for a view id and the
 * creation params that Dart passes.
 */
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
