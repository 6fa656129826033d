/*
 * Passes its id to the base payload; getData decodes a fixed string.
 */
package app.bytes;

public final class EmptyPayloadA extends BytePayload {

    public EmptyPayloadA(byte[] id) {
        super(id);
    }

    @Override
    public byte[] getData() {
        return ByteStrings.decode("");
    }
}
