// Stand-in for the Flutter embedding (not served): the messenger that carries channel messages between native code
// and the Dart side. Messages travel as Java objects here, not as encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message on a channel; the callback, if any, gets the other side's reply (null when nothing handles it). */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or, with null, clears) the handler for the messages that arrive on a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
