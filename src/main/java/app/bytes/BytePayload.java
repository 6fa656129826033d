package app.bytes;

/**
 * A payload under an id; subclasses give its data.
 */
public abstract class BytePayload {
    public final byte[] id;

    public BytePayload(byte[] id) {
        this.id = id;
    }

    public abstract byte[] getData();
}
