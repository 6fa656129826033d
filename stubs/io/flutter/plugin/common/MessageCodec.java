// Stand-in for the Flutter embedding (not served): the type of a message codec. Messages travel as Java objects in
// this stand-in, so no codec encodes anything.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
