/*
 * Stand-in for Flutter's MethodCall: the method name and its arguments as Dart sent them.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
