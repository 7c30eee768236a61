/*
 * Stand-in for Flutter's PlatformView: a native view embedded in the Flutter UI.
 */
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
}
