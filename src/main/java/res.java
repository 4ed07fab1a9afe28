/**
 * Holds the bytes of one resource and returns that same array.
 */
public class res {
    private byte[] data;

    public res(byte[] data) {
        this.data=data;
    }

    public byte[] getData() {
        return data;
    }
}
