// Stand-in for the Flutter embedding (not served by any registry): routes method calls between the host and a plugin.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's link between Dart and the platform: a call on a channel name goes to the handler set
 * for it, and a handler's exception becomes an error reply; calls toward Dart go to the host's listener.
 */
public final class BinaryMessenger {
    /** The Dart side, as the host sets it. */
    public interface DartListener {
        void onMethodCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from Dart; without a handler on the channel it is answered notImplemented. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    void sendToDart(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onMethodCall(channel, method, arguments);
        }
    }
}
