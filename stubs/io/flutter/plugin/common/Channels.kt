// Stand-in for Flutter's platform channels: the messenger keeps each channel's method handler and
// stream handler by channel name, where the host side (in place of Dart) calls and subscribes.
package io.flutter.plugin.common

class BinaryMessenger {
  val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
  val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.methodHandlers[name] = handler
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  /**
   * Has only success here; Flutter's sink also has error and endOfStream.
   */
  fun interface EventSink {
    fun success(event: Any?)
  }

  fun setStreamHandler(handler: StreamHandler) {
    messenger.streamHandlers[name] = handler
  }
}
