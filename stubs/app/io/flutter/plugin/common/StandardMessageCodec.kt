/*
 * Stand-in for Flutter's StandardMessageCodec. Channels of this stand-in pass values in-process,
 * so the codec only names the encoding that a platform view factory asks for.
 */
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
