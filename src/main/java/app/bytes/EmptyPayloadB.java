/*
 * Stores its id via the base payload; each getData call decodes the same fixed string.
 */
package app.bytes;

public final class EmptyPayloadB extends BytePayload {

    public EmptyPayloadB(byte[] id) {
        super(id);
    }

    @Override
    public byte[] getData() {
        return ByteStrings.decode("");
    }
}
