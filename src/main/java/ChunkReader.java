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
    static int currentGroup;
    static String currentPath;
    static int[] offsetTable, sizeTable;

    static int entryCount;
    static InputStream stream;
    static int nextOffset;

    static void init(String pathPrefix, int count, int[] offsets) {
        ChunkReader.pathPrefix = pathPrefix;
        ChunkReader.offsets = offsets;
        // -1 matches no group, so the next read opens a file.
        ChunkReader.currentGroup = -1;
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
        currentGroup = -1;
    }

    static byte[] readChunk(int id) {
        try {
            int newGroup = -1;
            for (int group = 0; group < offsets.length - 1; group++) {
                if (id >= offsets[group] && id < offsets[group + 1]) {
                    newGroup = group;
                    break;
                }
            }

            // An id outside every group leaves newGroup at -1; the lookups below then throw, the
            // exception is caught and null is returned.
            if (currentGroup != newGroup) {
                currentGroup = newGroup;
                entryCount = offsets[currentGroup + 1] - offsets[currentGroup];
                offsetTable = new int[entryCount];
                sizeTable = new int[entryCount];

                currentPath = pathPrefix + currentGroup;

                if (stream != null) {
                    stream.close();
                    stream = null;
                }

                stream = Game.openStream(currentPath);
                // The file begins with one 4-byte size per entry, so the data follows them; two
                // entries of 10 and 20 bytes sit at 8 and 18.
                nextOffset = 4 * entryCount;
                offsetTable[0] = nextOffset;

                for (int idx = 0; idx < entryCount; idx++) {
                    sizeTable[idx] = BinaryReader.readInt(stream);
                }
                for (int idx = 1; idx < entryCount; idx++) {
                    offsetTable[idx] = offsetTable[idx - 1] + sizeTable[idx - 1];
                }
            }

            int entry = id - offsets[currentGroup];
            // nextOffset tracks the stream position. Later entries are reached by skipping ahead,
            // and earlier ones by reopening the file, since the stream only reads forward.
            if (offsetTable[entry] > nextOffset) {
                skip(offsetTable[entry] - nextOffset);
            } else if (offsetTable[entry] < nextOffset) {
                stream.close();
                stream = Game.openStream(currentPath);
                skip(offsetTable[entry]);
            }

            int size;
            byte[] data = new byte[size = sizeTable[entry]];
            // read may return fewer bytes than asked; readFully reads on until the entry is whole.
            new DataInputStream(stream).readFully(data);
            nextOffset = offsetTable[entry] + size;

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            // The group and the stream position are no longer known, so the next read reopens.
            currentGroup = -1;
        }

        return null;
    }

    /**
     * skip may pass fewer bytes than asked, so it is called again until all count bytes are
     * passed. Where it passes none, one byte is read instead, and the end of the file throws:
     * skipping 10 bytes of a stream that skips at most 4 a call takes three calls.
     */
    private static void skip(long count) throws IOException {
        while (count > 0) {
            long skipped = stream.skip(count);
            if (skipped <= 0) {
                if (stream.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
