/*
 * Static helpers that decode integers from byte arrays and from a stream. They read little-endian
 * unless the name says big-endian. Each byte is masked to 0..255 before shifting, so its sign bit
 * cannot spread into higher bits.
 */
import java.io.IOException;
import java.io.InputStream;

final class BinaryReader {
    static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    static short readUnsignedByte(byte[] data, int offset) {
        return (short)(data[offset] & 255);
    }

    /**
     * Little-endian and signed: the bytes 0xFF, 0xFF give -1, not 65535.
     */
    static short readShort(byte[] data, int offset) {
        return (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
    }

    static int readUnsignedShortBigEndian(byte[] data, int offset) {
        return (data[offset + 1] & 255) + ((data[offset] & 255) << 8);
    }

    static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
    }

    /**
     * Reads four bytes, lowest first; an IOException from any read yields 0.
     */
    static int readInt(InputStream stream) {
        try {
            return (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
        } catch (IOException e) {
            return 0;
        }
    }
}
