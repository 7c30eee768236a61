/*
 * Stand-in for Flutter's FlutterApplication (no registry serves Flutter's embedding): a plain
 * Application that the app's own Application class extends.
 */
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
