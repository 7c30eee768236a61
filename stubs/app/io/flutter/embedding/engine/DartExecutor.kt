/*
 * Stand-in for Flutter's DartExecutor: the engine's messenger, routing channels by name inside the
 * process. Its public call, listen and cancel methods and its dartHandler play the Dart half of
 * the app, which is not in this repository.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    /** The reply a native handler gave: kind is success, error or notImplemented. */
    data class Reply(val kind: String, val value: Any?)

    private val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    /** Receives each call native code makes on Dart; its return value is Dart's reply. */
    var dartHandler: ((channel: String, call: MethodCall) -> Any?)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    override fun invokeOnDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        val reply = dartHandler?.invoke(channel, call)
        callback?.success(reply)
    }

    /** Dart sends [method] on [channel]; the reply is null while the handler has not answered. */
    fun call(channel: String, method: String, arguments: Any?): Reply? {
        val handler = methodHandlers[channel] ?: return Reply("notImplemented", "no handler on $channel")
        var reply: Reply? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", "$errorCode: $errorMessage")
            }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        return reply
    }

    /** Dart starts listening on [channel]; false when no stream handler is registered. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, sink)
        return true
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
