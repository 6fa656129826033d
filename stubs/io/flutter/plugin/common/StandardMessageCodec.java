// Stand-in for the Flutter embedding (not served): Flutter's standard codec, under which Dart values arrive as
// null, Boolean, Integer/Long, Double, String, List and Map; the Dart side played by a host hands them on as such.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
