// Stand-in for Flutter's BinaryMessenger, which no registry here serves: it keeps each channel's
// handler and lets the Flutter side's part (the example, a test) deliver a MethodCall on a channel
// and get the reply. No message codec.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(call, reply)
    }
}
