package app.bytes;

/**
 * Byte strings that the code keeps hidden. They are not decoded here: only the empty string, which hides nothing, gives
 * its bytes.
 */
public final class ByteStrings {
    private ByteStrings() {
    }

    public static byte[] decode(String hidden) {
        if (hidden.isEmpty()) {
            return new byte[0];
        }
        throw new UnsupportedOperationException("hidden byte strings are not decoded");
    }
}
