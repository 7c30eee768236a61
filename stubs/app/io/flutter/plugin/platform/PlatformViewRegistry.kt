/*
 * Stand-in for Flutter's platform view registry and controller: factories are registered by view
 * type, and createView plays Dart creating a view of that type and embedding it in the activity.
 */
package io.flutter.plugin.platform

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

class PlatformViewRegistry {
    internal val factories = mutableMapOf<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController(private val context: Context) {
    val registry = PlatformViewRegistry()
    val views = mutableMapOf<Int, PlatformView>()

    /** What Dart's platform view widget does: finds the factory and creates view [viewId]. */
    fun createView(viewType: String, viewId: Int, creationParams: Any?): PlatformView {
        val factory = requireNotNull(registry.factories[viewType]) { "no factory for $viewType" }
        val view = factory.create(context, viewId, creationParams)
        views[viewId] = view
        val size = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        (context as? Activity)?.addContentView(view.getView(), size)
        return view
    }
}
