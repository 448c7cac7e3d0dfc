// Build-time resource generator (Java SE; Maven runs it in generate-resources): writes the font, strings,
// sounds, settings and sprite files into the JAR root. Usage: java src/build/ResourceGen.java <outDir>
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.jar.*;

/**
 * All state is static: font() fills chars and glyphs, which encode() and the label drawing in ui()
 * read later, so the call order in main is required, and put() needs out to be set first.
 */
public class ResourceGen {
    /**
     * Output directory that put() resolves every name against; main assigns it before any put()
     * call.
     */
    static File out;
    /**
     * Slot 0 is a space, slot 1 a no-break space and slots 2..95 hold codes 33..126 ('!' to '~');
     * encode() turns a character into its slot number, so a character's position here is its glyph
     * index.
     */
    static char[] chars = new char[96];                       // the font's char table (glyph index = position)
    /**
     * Each value holds 9 strings of '#' and other marks, all as wide as the glyph; text() and
     * font() treat only '#' as ink.
     */
    static Map<Character, String[]> glyphs = new HashMap<>(); // bitmap rows per printable character

    public static void main(String[] args) throws Exception {
        // Headless mode lets BufferedImage and Graphics2D drawing run on a machine without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // Three arguments starting with "jad" switch to JAD writing and skip resource generation
        // entirely.
        if (args.length == 3 && args[0].equals("jad")) { jad(args[1], args[2]); return; }
        out = new File(args[0]);
        out.mkdirs();
        // Must run first: strings() checks text against the char table and ui() draws labels with
        // the glyph bitmaps.
        font();
        strings(args.length > 1 ? args[1] : "src/main/strings");
        sounds();
        put("c.p", new byte[] {100, 0, 0, 0, 0});
        ui();
        fighters();
    }

    /**
     * Exits with status 1 so the build stops; callers rely on it never returning.
     */
    static void fail(String msg) { System.err.println("ResourceGen: " + msg); System.exit(1); }

    /**
     * Writes the whole array, replacing any existing file of that name.
     */
    static void put(String name, byte[] data) throws IOException { Files.write(new File(out, name).toPath(), data); }

    /** Little/big-endian byte writer. */
    static class Buf extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so b(0x1FF) writes 0xFF.
         */
        Buf b(int v) { write(v); return this; }
        /**
         * Low 16 bits, low byte first: le(0x1234) writes 34 12.
         */
        Buf le(int v) { write(v); write(v >> 8); return this; }
        /**
         * Low 16 bits, high byte first: be(0x1234) writes 12 34.
         */
        Buf be(int v) { write(v >> 8); write(v); return this; }
        /**
         * Two little-endian halves make a 32-bit LE value: 0x12345678 becomes 78 56 34 12.
         */
        Buf le4(int v) { return le(v).le(v >> 16); }
        Buf all(byte[] d) { write(d, 0, d.length); return this; }
    }

    /** ChunkReader file: one u32 LE size per entry, then the entries back to back. */
    static byte[] container(byte[]... entries) {
        // All sizes come before any data, so two entries of 3 and 5 bytes give 8 size bytes
        // followed by 8 data bytes.
        Buf b = new Buf();
        for (byte[] e : entries) b.le4(e.length);
        for (byte[] e : entries) b.all(e);
        return b.toByteArray();
    }

    /** Format-32 ImageSet: one palette per frame over shared W x H index pixels. */
    static byte[] imageSet(int[][] pals, int w, int h, byte[] px) {
        // The first byte ORs the palette count into 0x20; the second keeps the palette length
        // modulo 256, so a 256-colour palette is stored as 0.
        Buf b = new Buf().b(0x20 | pals.length).b(pals[0].length & 255);
        // Each colour is written as 32-bit little-endian ARGB, palettes one after another.
        for (int[] p : pals) for (int c : p) b.le4(c);
        return b.le(w).le(h).all(px).toByteArray();
    }

    // ---------------------------------------------------------------- font (fn0, fn1)

    static void font() throws IOException {
        // Blank lines and lines starting with "//" are dropped before the 10-line blocks are
        // counted.
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get("src/build/font.txt"), StandardCharsets.UTF_8))
            if (!l.isEmpty() && !l.startsWith("//")) lines.add(l);
        // Each block is a header line naming its characters, then 9 rows; row r holds one
        // space-separated token per character, and the k-th token is glyph k's row r.
        for (int i = 0; i < lines.size(); i += 10) {
            String head = lines.get(i);
            String[][] rows = new String[9][];
            for (int r = 0; r < 9; r++) rows[r] = lines.get(i + 1 + r).split(" ");
            for (int k = 0; k < head.length(); k++) {
                String[] g = new String[9];
                for (int r = 0; r < 9; r++) g[r] = rows[r][k];
                glyphs.put(head.charAt(k), g);
            }
        }
        chars[0] = ' ';
        chars[1] = '\u00a0';
        // The assignment inside the test fills slot i with code i + 31 (slot 2 gets 33) and fails
        // if font.txt has no glyph for it.
        for (int i = 2; i < 96; i++) if (glyphs.get(chars[i] = (char) (i + 31)) == null) fail("font.txt lacks " + chars[i]);
        // Cells are advance x 10 px (one blank row, 7 rows above the baseline, 2 below), packed in 128 px rows.
        int sw = 128, x = 0, y = 0;
        // Each glyph gets {x, y, width} in the sheet; slots 0 and 1 get no cell.
        int[][] pos = new int[96][];
        for (int i = 2; i < 96; i++) {
            int w = glyphs.get(chars[i])[0].length();
            // Shelf packing: a glyph that would pass the 128 px edge starts a new 10 px row at x
            // 0.
            if (x + w > sw) { x = 0; y += 10; }
            pos[i] = new int[] {x, y, w};
            x += w;
        }
        // Sheet height covers the last, partly filled row.
        int sh = y + 10;
        // Index 0 is background and index 1 ink; the palettes in fn0 and fn1 give those two
        // indexes their colours.
        byte[] px = new byte[sw * sh];
        // The count of 94 matches the glyph slots 2..95 written in the loop below.
        Buf metrics = new Buf().b(11).b(8).b(3).b(1).be(94).be(0); // line height, baseline, space, spacing, count, tail
        for (int i = 2; i < 96; i++) {
            String[] g = glyphs.get(chars[i]);
            for (int r = 0; r < 9; r++)
                for (int c = 0; c < pos[i][2]; c++)
                    if (g[r].charAt(c) == '#') px[(pos[i][1] + 1 + r) * sw + pos[i][0] + c] = 1;
            // Per glyph: 16-bit slot index, width, height 10, sheet x, sheet y and 8.
            metrics.be(i).b(pos[i][2]).b(10).b(pos[i][0]).b(pos[i][1]).b(8);
        }
        // 16-bit BE count 96, then every table character as a 16-bit BE code, slots 0 and 1
        // included.
        Buf charTable = new Buf().be(96);
        for (char c : chars) charTable.be(c);
        byte[] metricBytes = metrics.toByteArray();
        // fn0 holds three palettes over the same pixels, each with a transparent index 0 and index
        // 1 as white (-1 is 0xFFFFFFFF), amber or light blue; fn1 leaves out the char table and
        // has only the white palette.
        put("fn0", container(charTable.toByteArray(), metricBytes, imageSet(new int[][] {{0, -1}, {0, 0xFFFFCC00}, {0, 0xFF66CCFF}}, sw, sh, px)));
        put("fn1", container(metricBytes, imageSet(new int[][] {{0, -1}}, sw, sh, px)));
    }

    // ---------------------------------------------------------------- strings (I, PACK<key>)

    static void strings(String dir) throws IOException {
        // Only ".txt" files count; listFiles returns null when the directory is missing, which
        // fails below like an empty one.
        File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null || files.length == 0) fail("no strings file (" + dir + "/en.txt) found");
        // Sorting makes the order of the entries in "I" independent of directory listing order.
        Arrays.sort(files);
        // One byte holds the file count; the second byte is a placeholder that receives the
        // largest key after the loop.
        Buf idx = new Buf().b(files.length).b(0);
        int maxKey = 0;
        for (File f : files) {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            // Slots for ids 0..712; an id with no line stays null and is packed as an empty
            // string.
            short[][] texts = new short[713][];
            // key stays -1 until the lang line is seen; compact counts strings holding at least
            // one placeholder, not the placeholders themselves.
            int key = -1, compact = 0;
            for (int n = 0; n < lines.size(); n++) {
                // A UTF-8 byte order mark is removed so it is neither mistaken for text nor
                // rejected by encode().
                String line = lines.get(n).replace("\uFEFF", ""), where = f + " line " + (n + 1);
                if (line.isEmpty() || line.startsWith("#")) continue;
                // A limit of 3 keeps any further tabs inside the last field.
                String[] fields = line.split("\t", 3);
                // The first non-comment line must be the lang header; every later line is read as
                // a string entry.
                if (key < 0) {
                    if (fields.length != 3 || !fields[0].equals("lang")) fail(where + ": expected lang<TAB>key<TAB>name");
                    key = Integer.parseInt(fields[1]);
                    if (key < 0 || key > 127) fail(where + ": key must be 0..127");
                    maxKey = Math.max(maxKey, key);
                    // The display name is encoded only to reject characters missing from the font;
                    // the result is thrown away.
                    encode(fields[2], where);
                    idx.b(key);
                    byte[] nameBytes = fields[2].getBytes(StandardCharsets.UTF_8);
                    // 16-bit BE byte length then the UTF-8 bytes, the layout readUTF expects.
                    idx.be(nameBytes.length).all(nameBytes);
                    continue;
                }
                // Only 1 to 3 digits followed by a tab count as an id; anything else becomes -1
                // and fails.
                int id = line.matches("\\d{1,3}\t.*") ? Integer.parseInt(fields[0]) : -1;
                if (id < 0 || id > 712) fail(where + ": expected <id 0..712><TAB><text>");
                if (texts[id] != null) fail(where + ": id " + id + " given twice");
                texts[id] = encode(line.substring(line.indexOf('\t') + 1), where);
                // Placeholders encode as -1 (65535), so one hit marks the string as using them and
                // stops the scan.
                for (short s : texts[id]) if (s == -1) { compact++; break; }
            }
            if (key < 0) fail(f + ": no lang line");
            if (compact > 25) fail(f + ": " + compact + " strings use {N} placeholders, at most 25 may");
            // Section 2 holds ids 0..712; the six other sections are empty (first 0, count 0).
            Buf pack = new Buf();
            // Starts with section 2's first and count fields; every id then adds a 2-byte length
            // plus 2 bytes per code, so 713 empty strings give 4 + 1426 = 1430.
            int body = 4; // section 2: first, count, then (n, n glyphs) per id
            for (short[] s : texts) body += 2 + 2 * (s == null ? 0 : s.length);
            // The header is 7 offsets of 2 bytes (14 bytes), sections 0 and 1 take 4 bytes each,
            // and section 2 takes body bytes.
            int[] start = {14, 18, 22, 22 + body, 26 + body, 30 + body, 34 + body};
            // Each offset is measured from the byte after its own field: offset 0 ends at byte 2,
            // so it stores 14 - 2 = 12; offset 1 stores 18 - 4 = 14.
            for (int s = 0; s < 7; s++) pack.be(start[s] - (2 * s + 2));
            // Sections 0 and 1 as zero first and count, then section 2's first 0 and count 713,
            // big-endian.
            pack.le4(0).le4(0).be(0).be(713);
            for (short[] s : texts) {
                // A null text writes length 0 and no codes, matching the 2 bytes counted for it in
                // body.
                pack.be(s == null ? 0 : s.length);
                if (s != null) for (short v : s) pack.be(v);
            }
            // Sections 3..6 are empty; the file ends 4 bytes after the last offset, at 38 + body.
            for (int s = 3; s < 7; s++) pack.le4(0);
            put("PACK" + key, pack.toByteArray());
        }
        byte[] index = idx.toByteArray();
        // Fills the placeholder byte from the header with the highest language key seen.
        index[1] = (byte) maxKey;
        // "I" holds modified UTF-8 (DataInputStream.readUTF); plain UTF-8 is the same for the table's chars.
        put("I", index);
    }

    /** Text to glyph indexes: "\n" is a line break (65534), "{N}" the placeholder pair 65535, N. */
    static short[] encode(String s, String where) {
        // Sized to the input length, which is always enough: a placeholder consumes at least 3
        // characters for 2 codes, and every other case consumes at least as many characters as it
        // emits codes.
        short[] codes = new short[s.length()];
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Position of the next '}' at or after i, or -1; the placeholder test needs it after i
            // + 1 so that "{}" is not taken.
            int close = s.indexOf('}', i);
            // The two characters backslash and n (not a real newline) become -2, stored as 65534.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') { codes[count++] = -2; i++; continue; }
            // "{12}" becomes -1, 12; braces around anything but digits fall through and are looked
            // up as ordinary characters.
            if (c == '{' && close > i + 1 && s.substring(i + 1, close).matches("\\d+")) {
                int number = Integer.parseInt(s.substring(i + 1, close));
                if (number > 56) fail(where + ": placeholder {" + number + "} is out of 0..56");
                codes[count++] = -1;
                codes[count++] = (short) number;
                i = close;
                continue;
            }
            // Returns the table slot, so ' ' maps to 0 and '!' to 2.
            int glyph = new String(chars).indexOf(c);
            if (glyph < 0) fail(where + ": character '" + c + "' (U+" + String.format("%04X", (int) c) + ") is not in the font's char table");
            codes[count++] = (short) glyph;
        }
        // Trims to the codes actually written, shorter than s whenever an escape or placeholder
        // was used.
        return Arrays.copyOf(codes, count);
    }

    // ---------------------------------------------------------------- sounds (a0..a4)

    static void sounds() throws IOException {
        // Voices: channel, GM program, notes "pitch:sixteenths[*repeat]" (pitch r = rest).
        midi("a0", 120, 0, 80, "60:4 63:4 67:4 70:4 68:6 67:2 65:4 63:4", 1, 38, "36:8 36:8 32:8 34:8");
        // Each voice is three arguments, channel, program and note string; a repeat such as
        // "43:4*4" plays the note four times.
        midi("a1", 120, 0, 80, "67:2 67:2 70:4 72:4 70:2 67:2 65:4 67:4 62:4 65:4", 1, 38, "43:4*4 41:4*2 38:4 41:4");
        // Channel 9 is the General MIDI percussion channel, so its pitches pick drum sounds and
        // its program value has no effect.
        midi("a2", 160, 0, 81, "64:4 64:2 67:2 69:4 67:4 64:4 62:4 60:8 64:4 64:2 67:2 71:4 69:4 67:8 69:8",
                1, 38, "40:2*8 36:2*8 38:2*8 35:2*8", 9, 0, "36:4 38:4 36:4 38:4 36:4 38:4 36:4 38:2 38:2 36:4 38:4 36:4 38:4 36:4 38:4 36:4 38:2 38:2");
        midi("a3", 240, 0, 115, "84:1 79:2");
        midi("a4", 120, 0, 80, "60:2 64:2 67:2 72:6", 1, 38, "48:12");
    }

    /**
     * Builds a single-track type 0 MIDI file at 96 ticks per quarter note from (channel, program,
     * notes) triples in voices.
     */
    static void midi(String name, int bpm, Object... voices) throws IOException {
        // Keys are (tick * 2 + 1 for note-ons) << 20 plus a running counter, so at equal ticks
        // note-offs sort before note-ons and equal events keep insertion order while the counter
        // stays below 2^20.
        TreeMap<Long, Buf> events = new TreeMap<>(); // key = (tick * 2, +1 for note-ons so offs come first) << 20, + sequence number
        long end = 0, seq = 0;
        for (int v = 0; v < voices.length; v += 3) {
            int ch = (Integer) voices[v], prog = (Integer) voices[v + 1], t = 0;
            // The program change is keyed by the counter alone, below 1 << 20, so it sorts ahead
            // of every note at tick 0.
            events.put(seq++, new Buf().b(0xC0 | ch).b(prog));
            for (String tok : ((String) voices[v + 2]).split(" ")) {
                // Splitting on ':' or '*' turns "43:4*4" into pitch 43, 4 sixteenths and a repeat
                // of 4.
                String[] fields = tok.split("[:*]");
                for (int r = fields.length > 2 ? Integer.parseInt(fields[2]) : 1; r > 0; r--) {
                    // A sixteenth is a quarter of 96 ticks, 24 ticks, so "60:4" lasts 96 ticks.
                    int len = Integer.parseInt(fields[1]) * 24;
                    if (!fields[0].equals("r")) {
                        int pitch = Integer.parseInt(fields[0]);
                        // Drums on channel 9 play at velocity 110 and melodic voices at 96.
                        events.put(((t * 2L + 1) << 20) + seq++, new Buf().b(0x90 | ch).b(pitch).b(ch == 9 ? 110 : 96));
                        // The note-off comes 2 ticks before the note's end, so a repeated pitch is
                        // released before it strikes again.
                        events.put((((t + len - 2) * 2L) << 20) + seq++, new Buf().b(0x80 | ch).b(pitch).b(0));
                    }
                    t += len;
                }
            }
            // The track ends with its longest voice.
            end = Math.max(end, t);
        }
        // Microseconds per quarter note: 120 bpm gives 500000, written below as 3 big-endian bytes
        // 07 A1 20.
        int tempo = 60000000 / bpm;
        Buf track = new Buf().b(0).b(0xFF).b(0x51).b(3).b(tempo >> 16).b(tempo >> 8).b(tempo);
        long last = 0;
        // The half-step offset 1 << 19 sorts end of track after events at tick end whose counter
        // is below 2^19, and it has the highest tick of all.
        events.put(((end * 2) << 20) + (1 << 19), new Buf().b(0xFF).b(0x2F).b(0));
        for (Map.Entry<Long, Buf> e : events.entrySet()) {
            // Shifting out the counter and halving drops the note-on flag and recovers the tick.
            long t = (e.getKey() >> 20) / 2, delta = t - last;
            last = t;
            // A two-byte variable-length delta covers up to 16383 ticks: 200 is written as 0x81
            // 0x48.
            if (delta >= 128) track.b(0x80 | (int) (delta >> 7));
            track.b((int) (delta & 127)).all(e.getValue().toByteArray());
        }
        byte[] trackBytes = track.toByteArray();
        // le4(0x06000000) puts out 00 00 00 06, the big-endian header length; then format 0, one
        // track, 96 ticks per quarter, and the track length as two big-endian halves.
        put(name, new Buf().all("MThd".getBytes()).le4(0x06000000).be(0).be(1).be(96)
                .all("MTrk".getBytes()).be(trackBytes.length >> 16).be(trackBytes.length).all(trackBytes).toByteArray());
    }

    // ---------------------------------------------------------------- sprites

    /** A SpriteData under construction: frames (images), parts {w, h, ax, ay, (frame, x, y)...}, groups {(part, ticks)...}. */
    static class Spr {
        /**
         * Each part is {w, h, ax, ay} followed by (frame, x, y) triples; each group is (part,
         * ticks) pairs.
         */
        List<BufferedImage> frames = new ArrayList<>();
        List<int[]> parts = new ArrayList<>(), groups = new ArrayList<>();

        /**
         * A part with one cell showing the frame just added at offset 0, 0, anchored at ax, ay
         * from its top-left corner.
         */
        Spr part(BufferedImage im, int ax, int ay) {
            frames.add(im);
            parts.add(new int[] {im.getWidth(), im.getHeight(), ax, ay, frames.size() - 1, 0, 0});
            return this;
        }

        /** Returns {SpriteData, ImageSet}. pals == null: colours taken from the images (one frame). */
        byte[][] build(int[][] pals) {
            // A sprite with no groups gets one group with a single entry, part 0 for 0 ticks.
            if (groups.isEmpty()) groups.add(new int[] {0, 0});
            int n = frames.size(), sw = 0, tw = 0, x = 0, y = 0, rowH = 0;
            for (BufferedImage im : frames) { sw = Math.max(sw, im.getWidth()); tw += im.getWidth(); }
            // The sheet is at least as wide as the widest frame and at least min(128, total
            // width): eight 28 px frames and a 40 px one total 264, giving 128.
            sw = Math.max(sw, Math.min(128, tw));
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            // Tallest first keeps each shelf's height set by its first frame.
            Arrays.sort(order, (p, q) -> frames.get(q).getHeight() - frames.get(p).getHeight());
            int[][] origin = new int[n][];
            for (int i : order) { // shelf packing, tallest first
                BufferedImage im = frames.get(i);
                // Shelf packing: a frame that would pass the sheet width starts a new shelf below
                // the tallest frame of the current one.
                if (x + im.getWidth() > sw) { x = 0; y += rowH; rowH = 0; }
                origin[i] = new int[] {x, y};
                x += im.getWidth();
                rowH = Math.max(rowH, im.getHeight());
            }
            int sh = y + rowH;
            byte[] px = new byte[sw * sh];
            List<Integer> colors = new ArrayList<>(List.of(0));
            for (int i = 0; i < n; i++) {
                BufferedImage im = frames.get(i);
                for (int yy = 0; yy < im.getHeight(); yy++)
                    for (int xx = 0; xx < im.getWidth(); xx++) {
                        int c = im.getRGB(xx, yy), k;
                        // Fully transparent pixels always become index 0.
                        if (c >>> 24 == 0) k = 0;
                        else if (pals != null) k = c >> 16 & 255;
                        else if ((k = colors.indexOf(c)) < 0) { k = colors.size(); colors.add(c); }
                        px[(origin[i][1] + yy) * sw + origin[i][0] + xx] = (byte) k;
                    }
            }
            if (pals == null) {
                if (colors.size() > 256) fail("too many colours in a sprite");
                // A single palette built from the colours the pixels actually use.
                pals = new int[][] {colors.stream().mapToInt(Integer::intValue).toArray()};
            }
            // Header 0xFF8F: 16-bit counts, rectangles, part sizes (bit 0x80), anchors and cell positions.
            Buf b = new Buf().le(0xFF8F).le(n);
            // Four arrays of n 16-bit values: every frame's sheet x, then y, then width, then
            // height.
            for (int k = 0; k < 4; k++)
                for (int i = 0; i < n; i++) b.le(k < 2 ? origin[i][k] : k == 2 ? frames.get(i).getWidth() : frames.get(i).getHeight());
            b.le(parts.size());
            // Four arrays over the parts: widths, heights, then anchor x and y.
            for (int k = 0; k < 4; k++) for (int[] p : parts) b.le(p[k]);
            // Cell count per part: 1 for a part() entry, 11 for the backdrop part built by hand in
            // ui().
            for (int[] p : parts) b.b((p.length - 4) / 3);
            // Then every cell's frame index, every cell's x and every cell's y, each set in part
            // order.
            for (int k = 0; k < 3; k++) for (int[] p : parts) for (int c = 4; c < p.length; c += 3) b.le(p[c + k]);
            b.b(groups.size());
            for (int[] g : groups) b.b(g.length / 2);
            // All group entries' 16-bit part indexes come first, then all their 8-bit tick counts.
            for (int k = 0; k < 2; k++) for (int[] g : groups) for (int e = 0; e < g.length; e += 2) {
                if (k == 0) b.le(g[e]); else b.b(g[e + 1]);
            }
            b.b(0);
            return new byte[][] {b.toByteArray(), imageSet(pals, sw, sh, px)};
        }
    }

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    /**
     * Color(int) ignores the top byte, so everything drawn through this context is opaque.
     */
    static Graphics2D gfx(BufferedImage im, int rgb) {
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        return g;
    }

    static void fill(BufferedImage im, int x, int y, int w, int h, int rgb) {
        // ORs in full alpha so the pixels count as opaque in Spr.build; the range must lie inside
        // the image.
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) im.setRGB(i, j, 0xFF000000 | rgb);
    }

    /** Draws s with the bitmap font at scale sc; returns the width. */
    static int text(BufferedImage im, String s, int x, int y, int sc, int rgb) {
        int x0 = x;
        for (char c : s.toCharArray()) {
            String[] g = glyphs.get(c);
            // With im null nothing is drawn, which lets label() measure a string first.
            for (int r = 0; r < 9; r++) for (int k = 0; k < g[r].length(); k++)
                if (g[r].charAt(k) == '#' && im != null) fill(im, x + k * sc, y + r * sc, sc, sc, rgb);
            // Advance is glyph width plus a 1 px gap, times the scale.
            x += (g[0].length() + 1) * sc;
        }
        // Drops the gap after the last glyph: two 5 px glyphs at scale 2 advance 24, so the width
        // is 22.
        return x - x0 - sc;
    }

    /** Text with a 1 px dark shadow, centred horizontally in im. */
    static void label(BufferedImage im, String s, int y, int sc, int rgb) {
        // Measures first so the string lands centred; the result can go negative if the text is
        // wider than im.
        int x = (im.getWidth() - text(null, s, 0, 0, sc, 0)) / 2;
        // Shadow first, one pixel down and right, so the main text covers it.
        text(im, s, x + 1, y + 1, sc, 0x200808);
        text(im, s, x, y, sc, rgb);
    }

    /** Arrow triangle pointing in dir (0 up, 1 down, 2 left, 3 right), 9 x 5 or 5 x 9. */
    static BufferedImage arrow(int dir) {
        // Vertical arrows are 9 wide by 5 tall; horizontal ones are the same triangle transposed.
        BufferedImage im = dir < 2 ? img(9, 5) : img(5, 9);
        // Row r covers columns 4 - r to 4 + r, so row 4 spans the full 9 pixels.
        for (int r = 0; r < 5; r++)
            for (int k = 4 - r; k <= 4 + r; k++) {
                // For down and right, d counts from the far side so the single-pixel tip faces the
                // other way; the two end pixels of each row get the darker outline colour.
                int d = dir == 0 || dir == 2 ? r : 4 - r, c = k == 4 - r || k == 4 + r ? 0xB07000 : 0xFFCC00;
                if (dir < 2) im.setRGB(k, d, 0xFF000000 | c); else im.setRGB(d, k, 0xFF000000 | c);
            }
        return im;
    }

    /**
     * Every sprite adds two consecutive entries, its SpriteData then its ImageSet, so sprite k
     * uses entries 2k and 2k + 1.
     */
    static void uiSet(Spr s, List<byte[]> ids) { byte[][] r = s.build(null); ids.add(r[0]); ids.add(r[1]); }

    static void ui() throws IOException {
        List<byte[]> ids = new ArrayList<>();
        // 0 iconSprite: cursor, bottom bar, title plate, top bar, lock, "new" badge, bullet, random cell.
        BufferedImage cur = img(28, 28), bot = img(176, 10), plate = img(100, 14), top = img(176, 18);
        BufferedImage lock = img(10, 10), badge = img(10, 10), bullet = img(8, 8), rnd = img(28, 28);
        Graphics2D g = gfx(cur, 0xFFCC00);
        g.fillRect(0, 0, 28, 2); g.fillRect(0, 26, 28, 2); g.fillRect(0, 0, 2, 28); g.fillRect(26, 0, 2, 28);
        g.fillRect(0, 0, 7, 4); g.fillRect(0, 0, 4, 7); g.fillRect(21, 24, 7, 4); g.fillRect(24, 21, 4, 7);
        fill(bot, 0, 0, 176, 10, 0x1A2A5A); fill(bot, 0, 0, 176, 1, 0x0A1030); fill(bot, 0, 9, 176, 1, 0x4A6ABA);
        g = gfx(plate, 0xB01818);
        g.fillPolygon(new int[] {0, 100, 87, 0}, new int[] {0, 0, 14, 14}, 4);
        fill(plate, 0, 0, 99, 1, 0xFF6040);
        // Top bar gradient: y = 17 gives red 0x1F, green 0x2E, blue 0x6D.
        for (int y = 0; y < 18; y++) fill(top, 0, y, 176, 1, new Color(0x30 - y, 0x50 - y * 2, 0xA0 - y * 3).getRGB());
        fill(top, 0, 17, 176, 1, 0xFFCC00);
        g = gfx(lock, 0xC0C0C0);
        g.setStroke(new BasicStroke(2));
        g.drawArc(2, 0, 5, 8, 0, 180);
        g.drawLine(2, 4, 2, 5); g.drawLine(7, 4, 7, 5);
        fill(lock, 0, 4, 10, 6, 0xE0A000); fill(lock, 4, 6, 2, 3, 0x301800);
        g = gfx(badge, 0xE02020);
        g.fillOval(0, 0, 10, 10);
        fill(badge, 4, 2, 2, 4, 0xFFFFFF); fill(badge, 4, 7, 2, 1, 0xFFFFFF);
        g = gfx(bullet, 0x703000);
        g.fillPolygon(new int[] {0, 8, 0}, new int[] {0, 4, 8}, 3);
        g.setColor(new Color(0xFFCC00));
        g.fillPolygon(new int[] {1, 6, 1}, new int[] {2, 4, 6}, 3);
        fill(rnd, 0, 0, 28, 28, 0x606070); fill(rnd, 2, 2, 24, 24, 0x383848);
        label(rnd, "?", 4, 2, 0xFFFFFF);
        // Lock and badge are anchored at their bottom-right corners and the bullet at its centre.
        uiSet(new Spr().part(cur, 0, 0).part(bot, 0, 0).part(plate, 0, 0).part(top, 0, 0).part(lock, 10, 10)
                .part(badge, 10, 10).part(bullet, 4, 4).part(rnd, 0, 0), ids);
        // 1 arrowSprite: up, down, left, right.
        uiSet(new Spr().part(arrow(0), 4, 0).part(arrow(1), 4, 5).part(arrow(2), 0, 4).part(arrow(3), 5, 4), ids);
        // 2 cellSprite: portraits of fighters 0..7, then the "VS" emblem.
        Spr cells = new Spr();
        // Parts 0..7 are the portraits in fighter type order; the VS emblem becomes part 8.
        for (int t = 0; t < 8; t++) cells.part(portrait(t), 0, 0);
        BufferedImage vs = img(40, 20);
        fill(vs, 0, 0, 40, 20, 0xFFCC00); fill(vs, 1, 1, 38, 18, 0xA01010);
        label(vs, "VS", 3, 2, 0xFFE060);
        uiSet(cells.part(vs, 20, 10), ids);
        // 3 overlaySprite: 176 x 140 backdrop (night sky over a checkered floor), 11 cells of one 16 px tile.
        BufferedImage tile = img(16, 140);
        // Sky in the top 100 rows, brightening a little towards the floor.
        for (int y = 0; y < 100; y++) fill(tile, 0, y, 16, 1, new Color(0x10 + y / 4, 0x10 + y / 8, 0x30 + y / 3).getRGB());
        for (int y = 100; y < 140; y++) for (int x = 0; x < 16; x++)
            fill(tile, x, y, 1, 1, ((x / 8 + (y - 100) / 8) & 1) == 0 ? 0x3C2A20 : 0x2C1E16);
        fill(tile, 0, 100, 16, 1, 0x806040);
        Spr ov = new Spr().part(tile, 0, 0);
        // A hand-made part: 176 x 140 with anchor 0, 0 and 11 cells that all show frame 0, the
        // only frame.
        int[] p = new int[4 + 33];
        p[0] = 176; p[1] = 140;
        // Cell k sits at x = 16k, so 11 tiles of 16 px cover the 176 px width.
        for (int k = 0; k < 11; k++) p[5 + 3 * k] = 16 * k;
        // Replaces the default one-cell part that part() added, but keeps its frame.
        ov.parts.set(0, p);
        uiSet(ov, ids);
        // 4 frameSprite: striped corner, anchored at its bottom-right.
        BufferedImage corner = img(24, 24);
        for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++)
            if (x + y >= 23) corner.setRGB(x, y, ((x + y) / 4 & 1) == 0 ? 0xFFFFCC00 : 0xFFB01818);
        uiSet(new Spr().part(corner, 24, 24), ids);
        // 5 countSprite: coin.
        BufferedImage coin = img(10, 10);
        g = gfx(coin, 0xA07010);
        g.fillOval(0, 0, 10, 10);
        g.setColor(new Color(0xF0C020));
        g.fillOval(1, 1, 8, 8);
        fill(coin, 4, 3, 2, 4, 0xA07010); fill(coin, 3, 2, 1, 2, 0xFFF0A0);
        uiSet(new Spr().part(coin, 0, 0), ids);
        // 6 bannerSprite: title band centred under the header bars.
        BufferedImage ban = img(150, 32);
        g = gfx(ban, 0xFFCC00);
        g.fillPolygon(new int[] {8, 150, 142, 0}, new int[] {0, 0, 32, 32}, 4);
        g.setColor(new Color(0xB01818));
        g.fillPolygon(new int[] {10, 147, 140, 3}, new int[] {2, 2, 30, 30}, 4);
        label(ban, "FIGHT!", 5, 3, 0xFFE060);
        uiSet(new Spr().part(ban, 75, 0), ids);
        // 7 effectData: one group of one entry, never drawn.
        Spr fx = new Spr().part(img(1, 1), 0, 0);
        // Setting a group stops build() from adding its default one.
        fx.groups.add(new int[] {0, 6});
        uiSet(fx, ids);
        // ChunkReader.init("ui", 16, uiGroupOffsets = {0, 2, 4, 6, 11, 13, 16}).
        int[] files = {0, 2, 4, 6, 11, 13, 16};
        // File ui f is a container of entries files[f] up to files[f + 1] - 1, so ui0 holds
        // entries 0 and 1, the icon sprite's pair.
        for (int f = 0; f < 6; f++) put("ui" + f, container(ids.subList(files[f], files[f + 1]).toArray(new byte[0][])));
    }

    // ---------------------------------------------------------------- fighters (fs0..fs15)

    /** Per type: skin, hair, outfit main (trousers), outfit trim (top, headband), belt/gloves; then the hair style
     *  (1 spiky, 2 pony tail, 4 headband, 8 bald). */
    static final int[][] TYPES = {
        {0xF2C08A, 0x2A1A10, 0xF4F4F4, 0xD02828, 0x202020, 4}, {0xE0A070, 0x101010, 0x2850C0, 0xF0D030, 0xC02020, 1},
        {0x8A5A3A, 0x181818, 0x208040, 0x303030, 0xF0F0F0, 8}, {0xF4D0A8, 0xE8C040, 0x6030A0, 0xE0B020, 0x303030, 2},
        {0xC88858, 0x802010, 0xE07018, 0x183060, 0x603010, 5}, {0xF0C8A0, 0x404040, 0x181818, 0xC01818, 0xB0B0B0, 0},
        {0xD8A878, 0xE0E0E0, 0xF0F0F0, 0x2060D0, 0x802020, 2}, {0xB07050, 0x5A3010, 0xE0C020, 0x603818, 0x303030, 1}};

    /** Poses: box x0 x1 y0 y1 (anchor = feet centre, facing right), extra (1 glow, 2 ball), then the joints
     *  head, neck, hip, back knee, back foot, front knee, front foot, back elbow, back hand, front elbow, front hand. */
    static final String[] POSES = {
        "-8 8 -48 0 0   0 -42 0 -35 0 -22 -3 -12 -4 -2 3 -12 2 -2 -2 -27 3 -32 2 -27 5 -33",
        "-8 8 -48 0 0   0 -42 0 -35 0 -22 -4 -12 -6 -2 4 -12 3 -2 -3 -28 1 -31 2 -28 5 -31",
        "-9 9 -30 0 0   2 -24 1 -18 -3 -9 1 -9 -5 -2 5 -10 3 -2 0 -15 4 -19 3 -14 6 -20",
        "-9 9 -40 0 0   1 -35 0 -28 -2 -16 3 -10 -4 -3 6 -14 1 -5 -3 -22 2 -25 4 -22 7 -27",
        "-8 12 -48 0 0  0 -42 0 -35 0 -22 -3 -12 -4 -2 3 -12 2 -2 3 -29 6 -39 6 -31 9 -40",
        "-12 6 -46 0 0  -6 -39 -4 -33 -1 -21 -4 -11 -6 -2 2 -11 1 -2 -8 -30 -10 -26 0 -28 3 -24",
        "-24 24 -12 0 0 -18 -6 -11 -5 3 -5 12 -5 20 -4 11 -7 19 -5 -7 -3 -2 -2 -5 -7 1 -8",
        "-8 28 -48 0 0  1 -42 1 -35 0 -22 -3 -12 -4 -2 3 -12 3 -2 -4 -29 0 -31 12 -37 24 -37",
        "-8 32 -48 0 0  -2 -42 -2 -35 0 -22 -1 -12 -2 -2 10 -22 25 -23 -5 -29 -2 -33 2 -29 5 -34",
        "-9 30 -30 0 0  0 -25 -1 -19 -3 -10 2 -10 -3 -2 12 -6 24 -5 -4 -14 0 -17 2 -14 6 -18",
        "-9 28 -40 0 0  -2 -36 -2 -29 -1 -18 3 -11 -4 -5 9 -17 22 -12 -5 -24 -2 -28 2 -25 5 -30",
        "-8 40 -48 0 1  2 -42 1 -35 0 -22 -3 -12 -5 -2 3 -12 4 -2 9 -35 15 -36 10 -33 16 -34",
        "-8 22 -48 0 0  1 -42 1 -35 0 -22 -3 -12 -4 -2 3 -12 3 -2 8 -35 18 -36 9 -32 19 -33",
        "-12 12 -24 0 2 4 -15 0 -16 -5 -9 4 -6 -2 -3 5 -8 -1 -4 2 -10 6 -7 3 -11 7 -8",
        "-8 18 -60 0 0  2 -42 1 -35 0 -22 -3 -12 -5 -2 4 -13 3 -2 -4 -28 -1 -31 11 -46 14 -56",
        "-9 9 -36 0 0   1 -30 0 -24 -1 -13 -3 -3 -7 -2 5 -12 4 -2 -2 -18 3 -20 3 -17 6 -21"};

    /** Groups 0..28 (fighter states) as part,ticks pairs; groups 29..44 (moves) follow from MOVES. */
    static final String STATES = "0,10|1,4,0,4|1,3,1,3|1,4,0,4|1,3,1,3|2,10|2,2|3,10|2,3|15,8|11,6|5,6|5,6|5,6|5,6|5,4,3,4|"
            + "4,6|4,6|12,6|5,6|6,12|15,6|15,6|15,6|13,6|13,6|13,6|0,6|7,6";
    /** Outfit colours of costumes 1..6: Crimson, Ocean, Forest, Gold, Shadow, Snow. */
    static final int[] COSTUMES = {0, 0xC01820, 0x1848B8, 0x207830, 0xE0B020, 0x383040, 0xF0F0F8};
    /**
     * Each entry m becomes a group: a lead-in part (2 for 9, 3 for 10, else 0) for 2 ticks, part m
     * for 4 ticks, then part 0 for 3 ticks.
     */
    static final int[] MOVES = {7, 7, 9, 8, 9, 14, 10, 11, 8, 7, 8, 9, 12, 11, 10, 10};

    static void fighters() throws IOException {
        // Type t writes fs slot[t] and fs slot[t] + 1; the slots are the eight even numbers 0..14,
        // so fs0..fs15 each come from one type.
        int[] slot = {2, 12, 0, 8, 10, 4, 14, 6};
        for (int t = 0; t < 8; t++) {
            Spr s = new Spr();
            for (String pose : POSES) {
                // Splitting on runs of spaces tolerates the padding inside the pose strings.
                int[] values = Arrays.stream(pose.trim().split(" +")).mapToInt(Integer::parseInt).toArray();
                // The box sets the image size: box -8 8 -48 0 gives 16 x 48 pixels.
                BufferedImage im = img(values[1] - values[0], values[3] - values[2]);
                drawPose(im, values, TYPES[t][5]);
                // Anchor (-x0, -y0) is where the feet centre falls in the image, (8, 48) for that
                // box.
                s.part(im, -values[0], -values[2]);
            }
            // The 29 state groups come straight from STATES as part,ticks lists.
            for (String g : STATES.split("\\|")) s.groups.add(Arrays.stream(g.split(",")).mapToInt(Integer::parseInt).toArray());
            for (int m : MOVES) s.groups.add(new int[] {m == 9 ? 2 : m == 10 ? 3 : 0, 2, m, 4, 0, 3});
            // Palette: 0 clear, 1 outline, 2 skin, 3 hair, 4 main, 5 trim, 6 belt/gloves, 7 glow, 8 glow core.
            // Costume 0 (Classic) keeps the fighter's colours and 7 (Custom) swaps its main and trim;
            // 1..6 dress it in the colour their names (texts 660-665) give, the trim a shade darker.
            int[][] pals = new int[8][];
            for (int p = 0; p < 8; p++) {
                int[] c = TYPES[t], palette = new int[9];
                palette[1] = 0x201820; palette[2] = c[0]; palette[3] = c[1]; palette[8] = 0xFFFFF0;
                // Palette slots 4..6 take the type's main, trim and belt colours; for p == 7 the
                // first two swap (k = 2 reads c[3], k = 3 reads c[2]).
                for (int k = 2; k < 5; k++) palette[k + 2] = c[p == 7 && k < 4 ? 5 - k : k];
                if (p > 0 && p < 7) {
                    palette[4] = COSTUMES[p];
                    // Trim is the costume colour halved plus 0x080808: 0xC01820 gives 0x681418.
                    palette[5] = mix(COSTUMES[p], 0x101010);
                }
                // The glow colour is halfway between trim and white.
                palette[7] = mix(palette[5], 0xFFFFFF);
                // Index 0 keeps alpha 0 as the transparent colour; 1..8 become opaque.
                for (int k = 1; k < 9; k++) palette[k] |= 0xFF000000;
                pals[p] = palette;
            }
            // Passing palettes makes build() read each pixel's red channel as its index instead of
            // collecting colours.
            byte[][] built = s.build(pals);
            // SpriteData and ImageSet go to separate files, each a one-entry container.
            put("fs" + slot[t], container(built[0]));
            put("fs" + (slot[t] + 1), container(built[1]));
        }
    }

    /**
     * Averages two colours channel by channel, rounding down: the mask drops the bit each halved
     * channel shifts into the one below, so mix(0xFF0000, 0x0000FF) is 0x7F007F.
     */
    static int mix(int a, int b) { return (a >> 1 & 0x7F7F7F) + (b >> 1 & 0x7F7F7F); }

    /** Draws one pose in palette indexes (stored in the red channel). */
    static void drawPose(BufferedImage im, int[] values, int style) {
        Graphics2D g = im.createGraphics();
        // Pose coordinates have the feet centre at 0, 0; translating by -x0, -y0 puts the box's
        // top-left at the image origin.
        g.translate(-values[0], -values[2]);
        // Eleven x, y joints: joint j sits at offsets 2j and 2j + 1, so 2 is the neck, 4 the hip
        // and 0 the head.
        int[] joints = Arrays.copyOfRange(values, 5, 27);
        // Extra value 2 draws a ball of index 4 with an outline ring behind the figure.
        if (values[4] == 2) { ink(g, 1); g.fillOval(-12, -24, 24, 24); ink(g, 4); g.fillOval(-11, -23, 22, 22); }
        // Back limbs are drawn before the torso and front limbs after it, so painting order gives
        // the depth.
        limb(g, 4, 2, joints, 2, 14, 16);       // back arm
        limb(g, 5, 4, joints, 4, 6, 8);         // back leg
        limb(g, 9, 5, joints, 2, 4);            // torso
        double dx = joints[2] - joints[4], dy = joints[3] - joints[5], l = Math.hypot(dx, dy);
        ink(g, 6);
        g.setStroke(new BasicStroke(2));
        g.draw(new Line2D.Double(joints[4] - dy / l * 4, joints[5] + dx / l * 4, joints[4] + dy / l * 4, joints[5] - dx / l * 4)); // belt
        head(g, joints[0], joints[1], style);
        limb(g, 5, 4, joints, 4, 10, 12);       // front leg
        limb(g, 4, 2, joints, 2, 18, 20);       // front arm
        // Extra value 1 adds a glow at fixed pose coordinates, index 8 core over index 7.
        if (values[4] == 1) { ink(g, 7); g.fillOval(17, -42, 22, 13); ink(g, 8); g.fillOval(22, -39, 12, 7); }
    }

    /**
     * The index goes into all three channels; Spr.build reads it back from red.
     */
    static void ink(Graphics2D g, int index) { g.setColor(new Color(index, index, index)); }

    /** A limb through the joints at the given offsets: outline, fill, then fists or feet at the end. */
    static void limb(Graphics2D g, int w, int col, int[] joints, int... at) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(joints[at[0]], joints[at[0] + 1]);
        for (int k = 1; k < at.length; k++) p.lineTo(joints[at[k]], joints[at[k] + 1]);
        // The last segment's direction decides how the end piece is drawn.
        int end = at[at.length - 1], prev = at[at.length - 2];
        double ex = joints[end], ey = joints[end + 1], dx = ex - joints[prev], dy = ey - joints[prev + 1], l = Math.hypot(dx, dy);
        // If the segment points mostly right (so its length is above 0) the end piece extends 3 px
        // along it; otherwise it is a 3 px stub to the right.
        Line2D foot = dx > Math.abs(dy) ? new Line2D.Double(ex, ey, ex + dx / l * 3, ey + dy / l * 3) : new Line2D.Double(ex, ey, ex + 3, ey);
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 strokes 2 px wider in outline index 1, pass 1 strokes at width w in the limb
            // colour, leaving a 1 px outline.
            g.setStroke(new BasicStroke(w + 2 - 2 * pass, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            ink(g, pass == 0 ? 1 : col);
            g.draw(p);
            // Three-joint width-4 limbs (arms) end in a fist of index 6 over its outline.
            if (at.length == 3 && w == 4) { ink(g, pass == 0 ? 1 : 6); g.fill(new Ellipse2D.Double(ex - 3 + pass, ey - 3 + pass, 6 - 2 * pass, 6 - 2 * pass)); }
            // Three-joint width-5 limbs (legs) end in a foot of index 2 over its outline.
            if (at.length == 3 && w == 5) { g.setStroke(new BasicStroke(5 - 2 * pass, BasicStroke.CAP_ROUND, 0)); ink(g, pass == 0 ? 1 : 2); g.draw(foot); }
        }
    }

    static void head(Graphics2D g, int x, int y, int style) {
        ink(g, 1);
        // Every outline shape is drawn before the colour layer so it stays as a border round the
        // head.
        g.fillOval(x - 6, y - 6, 12, 12);
        if ((style & 1) != 0) g.fillPolygon(new int[] {x - 6, x - 4, x - 2, x, x + 2, x + 4}, new int[] {y - 2, y - 9, y - 5, y - 9, y - 5, y - 8}, 6);
        if ((style & 2) != 0) { g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, 0)); g.drawLine(x - 5, y - 2, x - 8, y + 6); }
        // Style 8 (bald) fills the hair layer with skin instead of hair.
        ink(g, (style & 8) != 0 ? 2 : 3);
        g.fillOval(x - 5, y - 5, 10, 10);
        if ((style & 1) != 0) g.fillPolygon(new int[] {x - 5, x - 4, x - 2, x, x + 2, x + 3}, new int[] {y - 2, y - 8, y - 4, y - 8, y - 4, y - 7}, 6);
        if ((style & 2) != 0) { g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, 0)); g.drawLine(x - 5, y - 2, x - 8, y + 6); }
        ink(g, 2);
        // The face is shifted right of the head centre, so the head faces right like the poses.
        g.fillOval(x - 3, y - 3, 8, 8);
        // Style 4 adds a band of index 5 across the forehead.
        if ((style & 4) != 0) { ink(g, 5); g.fillRect(x - 5, y - 3, 10, 2); }
        ink(g, 1);
        g.fillRect(x + 2, y - 1, 1, 2);
    }

    /** A 28 x 28 board portrait (front view, head and shoulders) in the type's colours. */
    static BufferedImage portrait(int type) {
        int[] colors = TYPES[type];
        BufferedImage im = img(28, 28);
        fill(im, 0, 0, 28, 28, 0x506080);
        fill(im, 1, 1, 26, 26, 0x202838);
        Graphics2D g = gfx(im, 0x201820);
        // The clip keeps the shoulders and hair inside the 1 px frame.
        g.setClip(1, 1, 26, 26);
        g.fillOval(2, 20, 24, 16); g.fillRect(10, 15, 8, 8);
        // Shoulders use the trim colour (index 3), the pose sprites' top.
        g.setColor(new Color(colors[3])); g.fillOval(3, 21, 22, 14);
        g.setColor(new Color(colors[0])); g.fillRect(11, 15, 6, 8);
        g.setColor(new Color(0x201820)); g.fillOval(5, 3, 18, 19);
        // Ponytail styles (bit 2) widen the dark outline down the sides for the side hair drawn
        // below.
        if ((colors[5] & 2) != 0) g.fillRect(5, 9, 18, 13);
        g.setColor(new Color(colors[0])); g.fillOval(6, 4, 16, 17);
        g.setColor(new Color(colors[1]));
        // All styles without bit 8 get a hair cap and short side locks.
        if ((colors[5] & 8) == 0) { g.fillArc(6, 3, 16, 14, 0, 180); g.fillRect(6, 8, 2, 4); g.fillRect(20, 8, 2, 4); }
        if ((colors[5] & 1) != 0) g.fillPolygon(new int[] {6, 8, 11, 14, 17, 20, 22}, new int[] {10, 1, 5, 0, 5, 1, 10}, 7);
        if ((colors[5] & 2) != 0) { g.fillRect(6, 9, 2, 12); g.fillRect(20, 9, 2, 12); }
        // The headband uses the trim colour over the hair.
        if ((colors[5] & 4) != 0) { g.setColor(new Color(colors[3])); g.fillRect(6, 8, 16, 2); }
        // Eyes and mouth are fixed pixels drawn last, on top of hair and face.
        fill(im, 10, 12, 2, 2, 0x201820); fill(im, 16, 12, 2, 2, 0x201820); fill(im, 12, 17, 4, 1, 0x803020);
        return im;
    }

    // ---------------------------------------------------------------- JAD (package phase)

    /** Writes the JAD for a built JAR from its manifest's MIDlet attributes plus the JAR's URL and size. */
    static void jad(String jar, String jad) throws IOException {
        File f = new File(jar);
        Attributes attributes;
        // Assumes the JAR has a manifest.
        try (JarFile j = new JarFile(f)) { attributes = j.getManifest().getMainAttributes(); }
        StringBuilder b = new StringBuilder();
        for (String k : new String[] {"MIDlet-1", "MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version", "MIDlet-Info-URL",
                "MicroEdition-Profile", "MicroEdition-Configuration"})
            if (attributes.getValue(k) != null) b.append(k).append(": ").append(attributes.getValue(k)).append('\n');
        // The URL is the bare file name and the size the JAR's length in bytes, so this must run
        // on the finished JAR.
        b.append("MIDlet-Jar-URL: ").append(f.getName()).append("\nMIDlet-Jar-Size: ").append(f.length()).append('\n');
        Files.write(Paths.get(jad), b.toString().getBytes(StandardCharsets.UTF_8));
    }
}
