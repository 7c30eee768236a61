/*
 * Stand-in for Flutter's BinaryMessenger. Instead of byte messages, it routes channel traffic by
 * channel name inside the process: native handlers are registered here, and DartExecutor plays the
 * Dart side of each channel.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)

    /** A call that native code makes on the Dart side of [channel]. */
    fun invokeOnDart(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
