import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class ChunkReader {

    static String pathPrefix;
    /**
     * Group idx covers ids from offsets[idx] up to but not including offsets[idx + 1], and is read
     * from the file pathPrefix + idx.
     */
    static int[] offsets;
    static int index;
    static String currentPath;
    static int[] offsetTable, sizeTable;

    static int chunkLength;
    static InputStream stream;
    static int nextOffset;

    static void init(String pathPrefix, int pathSuffix, int[] offsets) {
        ChunkReader.pathPrefix = pathPrefix;
        ChunkReader.offsets = offsets;
        // -1 matches no group, so the next read opens a file.
        ChunkReader.index = -1;
    }

    static void release() {
        offsetTable = sizeTable = null;
        try {
            stream.close();
        } catch (Exception ex) {
        } finally {
            stream = null;
        }

        System.gc();
        // This forces the next readChunk to reopen its group file.
        index = -1;
    }

    static byte[] readChunk(int id) {
        try {
            int newIndex = -1;
            for (int idx = 0; idx < offsets.length - 1; idx++) {
                if (id >= offsets[idx] && id < offsets[idx + 1]) {
                    newIndex = idx;
                    break;
                }
            }

            // An id outside every group leaves newIndex at -1; the lookups below then throw, the
            // exception is caught and null is returned.
            if (index != newIndex) {
                index = newIndex;
                chunkLength = offsets[index + 1] - offsets[index];
                offsetTable = new int[chunkLength];
                sizeTable = new int[chunkLength];

                currentPath = pathPrefix + index;

                if (stream != null) {
                    stream.close();
                    stream = null;
                }

                stream = Game.openStream(currentPath);
                // The file begins with one 4-byte size per entry, so the data follows them; two
                // entries of 10 and 20 bytes sit at 8 and 18.
                nextOffset = 4 * chunkLength;
                offsetTable[0] = nextOffset;

                for (int idx = 0; idx < chunkLength; idx++) {
                    sizeTable[idx] = BinaryReader.readInt(stream);
                }
                for (int idx = 1; idx < chunkLength; idx++) {
                    offsetTable[idx] = offsetTable[idx - 1] + sizeTable[idx - 1];
                }
            }

            int idx = id - offsets[index];
            // nextOffset tracks the stream position. Later entries are reached by skipping ahead,
            // and earlier ones by reopening the file, since the stream only reads forward.
            if (offsetTable[idx] > nextOffset) {
                skip(offsetTable[idx] - nextOffset);
            } else if (offsetTable[idx] < nextOffset) {
                stream.close();
                stream = Game.openStream(currentPath);
                skip(offsetTable[idx]);
            }

            int size;
            byte[] data = new byte[size = sizeTable[idx]];
            // read may return fewer bytes than asked; readFully reads on until the entry is whole.
            new DataInputStream(stream).readFully(data);
            nextOffset = offsetTable[idx] + size;

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            // The group and the stream position are no longer known, so the next read reopens.
            index = -1;
        }

        return null;
    }

    /**
     * skip may pass fewer bytes than asked, so it is called again until all n are passed. Where it
     * passes none, one byte is read instead, and the end of the file throws: skipping 10 bytes of
     * a stream that skips at most 4 a call takes three calls.
     */
    private static void skip(long n) throws IOException {
        while (n > 0) {
            long skipped = stream.skip(n);
            if (skipped <= 0) {
                if (stream.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
