// Stand-in for the Flutter embedding (not served): the engine's messenger. No Dart runs here: a host plays the Dart
// side through getDartMessenger(), whose calls reach the handlers that native code set on its channels, and whose
// handlers get what native code sends. A message on a channel with no handler is answered with null, as Flutter does.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger dartMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(nativeHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            setHandler(dartHandlers, channel, handler);
        }
    };

    /** Native code sends to the Dart side. */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setHandler(nativeHandlers, channel, handler);
    }

    /** The Dart side's end of the messenger, for the host that plays it. */
    public BinaryMessenger getDartMessenger() {
        return dartMessenger;
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message,
                                BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : ignored -> { };
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            Log.w(TAG, "No handler for a message on channel " + channel);
            reply.reply(null);
            return;
        }
        handler.onMessage(message, reply);
    }

    private static void setHandler(Map<String, BinaryMessageHandler> handlers, String channel,
                                   BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
