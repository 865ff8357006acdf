// Stand-in for the Flutter engine's side of the platform channels: its Java embedding is not served.
package io.flutter.plugin.common;

import java.util.HashMap;

public class BinaryMessenger {
    /** The handler each MethodChannel set, by channel name. */
    public final HashMap<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** Delivers a call from the Dart side to the handler set on {@code channel}. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
