/*
 * Provides the game's bitmap text, localized string packs, save records, MIDI sound and a few
 * platform hooks, all as static state. Text goes from string ids or Strings to glyph index arrays,
 * which are positions in charTable. It then passes through cached line splits to per-glyph clipped
 * draws from the current font page's sheet. initPages and initStrings must run before pages or
 * packs are loaded. Sound requests from game code pass through single-slot mailboxes
 * (pendingPlaySound, pendingStopId) to soundThreadLoop, while pauseLock and soundPauseRequested
 * keep callers and that loop from touching players at the same moment.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static state.
 */
public final class GameSupport {
    /**
     * Group offsets passed to ChunkReader.init for the font resource, both when reading the char
     * table and when loading a page.
     */
    static final int[] fontGroupOffsets = {0, 3, 5};
    static final int[] rangeTable = {0, 1, 2, 9, 11, 18};
    static final int[] uiGroupOffsets = {0, 2, 4, 6, 11, 13, 16};
    static final int[] fighterGroupOffsets = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    static final int[] pairIndexTable = {0, 8};
    /**
     * Glyph index to character. Its length sizes every per-glyph metric array, and toGlyphs
     * searches it linearly for each character.
     */
    private static char[] charTable;
    /**
     * Advance used for glyphs 0 and 1 and for line breaks while drawing; loadPage forces both
     * glyphs to this width.
     */
    public static byte spaceWidth;
    /**
     * Extra pixels added after every glyph by default; usePage copies it into letterSpacing.
     */
    public static byte baseSpacing;
    /**
     * Line height in pixels from the page header; wrapped layout adds getLineSpacing to it to get
     * the line pitch.
     */
    public static int glyphHeight;
    /**
     * Largest cell height and ascent over upper-case letters, filled by computeMaxSizes for the
     * page last loaded.
     */
    public static int maxUpperCellHeight;
    public static int maxUpperAscent;
    /**
     * Largest cell height and ascent over all ASCII letters, also for the page last loaded.
     */
    public static int maxCellHeight;
    public static int maxAscent;
    private static int simpleGlyphCount;
    private static int compoundGlyphCount;
    /**
     * Header value read after the glyph counts, saved and restored with each page.
     */
    private static int tailValue;
    /**
     * Per-glyph metrics for the current page, indexed by glyph; restorePageState swaps whole
     * arrays when the page changes.
     */
    private static byte[] glyphAdvance;
    private static byte[] glyphCellHeight;
    private static byte[] glyphYOffset;
    /**
     * Position of the glyph's cell inside the sheet frame, read as unsigned bytes, so from 0 to
     * 255.
     */
    private static byte[] glyphSrcX;
    private static byte[] glyphSrcY;
    /**
     * -1 for a simple glyph; otherwise the index of its first part in the compound part arrays,
     * with the second part at that index + 1.
     */
    private static short[] glyphCompoundIndex;
    /**
     * Two entries per compound glyph: the part's glyph and its x and y offset from the pen.
     */
    private static short[] compoundPartGlyph;
    private static byte[] compoundPartX;
    private static byte[] compoundPartY;
    private static ImageSet currentSheet;
    /**
     * Distance from the top of a line to its baseline.
     */
    private static int baseLine;
    /**
     * Spacing in effect for drawing and measuring. Each line split stores it, so a change makes
     * cached splits stale.
     */
    private static int letterSpacing;
    /**
     * -1 until a page is loaded.
     */
    private static int currentPage = -1;
    /**
     * Per-page saved state, first index being the page (0 or 1); the inner order is the one
     * savePageState writes.
     */
    private static byte[][][] pageGlyphData;
    private static short[][][] pageCompoundParts;
    private static byte[][][] pageSrcOffsets;
    /**
     * Six ints per page: space width, base spacing, height, baseline, compound count and tail
     * value.
     */
    private static int[][] pageHeaders;
    private static short[][] pageCompoundIndex;
    /**
     * A non-null entry marks a page as loaded.
     */
    private static ImageSet[] pageSheets;
    /**
     * Time carried over since the scroll last advanced, in the units of advanceScroll's delta.
     */
    private static long elapsedTime;
    /**
     * String id scrolled when scrollFromText is false.
     */
    private static int scrollStringId;
    private static boolean scrollFromText;
    private static String scrollText;
    /**
     * Index of the last glyph revealed by the typewriter scroll.
     */
    private static short scrollPos;
    /**
     * Time units per revealed glyph.
     */
    private static short scrollSpeed;
    /**
     * Cleared once scrollPos reaches the last glyph.
     */
    private static boolean scrolling;
    /**
     * Placeholder-bearing strings in slots matched by index to stringIds; expandedStrings caches
     * each slot's expansion.
     */
    static short[][] compactStrings;
    static short[][] expandedStrings;
    /**
     * -1 marks a free slot.
     */
    private static short[] stringIds;
    /**
     * Cache of getPlaceholderText results, 57 entries indexed by placeholder number.
     */
    private static short[][] subStrings;
    /**
     * Number of used compact slots; a new compact string is appended at this index.
     */
    private static int stringSlots = 0;
    /**
     * Loaded strings by id (713 ids). Null for an unloaded id or for one moved to a compact slot.
     */
    private static short[][] stringData;
    /**
     * Number of the current pack file, opened as resource "PACK" + packId.
     */
    public static byte packId;
    // [0..6] pack loaded per section, [7..13] first string id, [14..20] string count
    private static short[] packHeader = new short[21];
    /**
     * Five cached line splits, each holding its string id at [0].
     */
    private static short[][] lineCache = new short[5][];
    /**
     * Next slot to evict when all five are in use.
     */
    private static byte lineCacheNext;
    /**
     * Extra pixels between lines, added to glyphHeight.
     */
    private static int extraLineSpacing;
    /**
     * Glyphs of each language name, indexed by pack key.
     */
    public static short[][] languageNames;
    /**
     * Positions in languagePackIds whose pack file exists.
     */
    public static int[] availableLanguages;
    public static int availableLanguageCount;
    public static int[] languagePackIds;
    /**
     * Set true after each section load.
     */
    public static boolean packsDirty;
    /**
     * Once set, reads return null and writes return false.
     */
    public static boolean storeFailed = false;
    /**
     * 0 idle, 1 a write just failed, 2 the failure prompt is being handled by updateSavePrompt.
     */
    public static byte storeState = 0;
    /**
     * Sound id bit marking music. Music may preempt a playing sound and becomes the loop player;
     * ids without it are effects.
     */
    private static final int TYPE_MUSIC = 0x8000;
    /**
     * Indexed by the low nine bits of a sound id and compared by hasHigherPriority.
     */
    private static int[] soundPriorities = {1, 1, 1, 1, 1};
    /**
     * Level passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    private static byte volume = 100;
    private static boolean musicEnabled = true;
    private static boolean sfxEnabled = true;
    private static boolean vibrateEnabled = false;
    private static boolean soundPaused = false;
    private static boolean pauseLock = false;
    private static boolean loadingSound = false;
    /**
     * Eight player slots. playerStreams, playerKind, playerSoundIds and playerLoops are parallel
     * to it, and a playerSoundIds of -1 marks a free slot.
     */
    private static Player[] players = new Player[8];
    private static InputStream[] playerStreams = new InputStream[8];
    private static int[] playerKind = new int[8];
    private static int[] playerSoundIds = new int[8];
    /**
     * Loop count last requested per slot; 0 once stopped.
     */
    static int[] playerLoops = new int[8];
    private static byte activePlayers;
    /**
     * Slot of the current music player, or -1.
     */
    private static byte loopPlayerIndex = -1;
    /**
     * Music id and remaining loops saved by pauseSounds for resumeSounds.
     */
    private static int resumeSoundId = -1;
    private static int resumeLoops;
    /**
     * Latest music request made while paused, replayed on resume; -1 for none.
     */
    private static int pendingSoundId = -1;
    private static int pendingLoops;
    static Thread soundThread;
    private static TaskRunner soundTask;
    /**
     * Slot the sound loop restarts on its next pass, -1 for none.
     */
    private static int pendingRestartSlot = -1;
    /**
     * True while the sound loop sits between passes, so other threads may touch players while
     * soundPauseRequested holds it there.
     */
    private static boolean soundAck = false;
    private static boolean soundPauseRequested = false;
    private static boolean soundRunning;
    /**
     * Single-slot mailbox from queueSound to the sound loop; -1 when empty.
     */
    static int pendingPlaySound = -1;
    static int pendingPlayLoops = 0;
    /**
     * Mailbox from requestStopSound to the sound loop; -1 when empty.
     */
    static int pendingStopId = -1;
    public static boolean soundThreadStarted = false;
    private static boolean platformRequested;
    private static boolean hasInfoUrlFlag;
    /**
     * URL waiting for openPlatformUrl, which consumes it once.
     */
    static String pendingUrl;
    static String infoUrl;

    /**
     * Must run before loadPage. It allocates the saved state for two pages and loads the char
     * table, whose length sizes every metric array.
     */
    public static void initPages() {
        loadCharTable();
        pageGlyphData = new byte[2][5][];
        pageCompoundParts = new short[2][1][];
        pageSrcOffsets = new byte[2][2][];
        pageHeaders = new int[2][6];
        pageCompoundIndex = new short[2][];
        pageSheets = new ImageSet[2];
        currentPage = -1;
    }

    /**
     * Loads the given font page from chunk 1 + 2 * page (metrics) and chunk 2 + 2 * page (glyph
     * sheet); page 1 uses chunks 3 and 4. Glyph indexes are positions in charTable, so every
     * metric array has charTable.length entries. A page already loaded is not read again. The new
     * page is left current, and usePage switches between loaded pages.
     */
    public static void loadPage(int page) {
        if (pageSheets[page] != null) {
            return;
        }
        boolean hasCompounds = false;
        // Opens the font resource. Chunk reads must happen between here and the
        // ChunkReader.release at the end.
        ChunkReader.init("fn", 5, fontGroupOffsets);
        int pageOffset = 1 + (page << 1);
        byte[] data = ChunkReader.readChunk(pageOffset);
        // Without the marker the header is height, baseline and space width, so base spacing sits
        // at 3. With the marker those three bytes are the marker, and the fields move to 3..5.
        int headerStart = 3;
        byte headerHeight = data[0];
        byte headerBaseLine = data[1];
        spaceWidth = data[2];
        // an "FAC" header marks a font that also carries compound glyphs
        if (headerHeight == 70 && headerBaseLine == 65 && spaceWidth == 67) {
            hasCompounds = true;
            headerHeight = data[3];
            headerBaseLine = data[4];
            spaceWidth = data[5];
            headerStart = 6;
        }
        baseSpacing = data[headerStart];
        int pos = headerStart + 1;
        baseLine = headerBaseLine;
        glyphHeight = headerHeight;
        // Counts and glyph indexes are big-endian unsigned 16-bit values.
        simpleGlyphCount = BinaryReader.readUnsignedShortBigEndian(data, pos);
        pos += 2;
        // A plain page has no compound glyphs, whatever page was loaded before it.
        compoundGlyphCount = 0;
        if (hasCompounds) {
            // Offset 9 equals pos here: a marked header is six bytes, base spacing sits at 6 and
            // the simple count at 7..8.
            compoundGlyphCount = BinaryReader.readUnsignedShortBigEndian(data, 9);
            pos += 2;
        }
        tailValue = BinaryReader.readUnsignedShortBigEndian(data, pos);
        pos += 2;
        // Arrays are sized by the char table, not by the counts, because each record names its
        // glyph by char table index.
        int length = charTable.length;
        glyphAdvance = new byte[length];
        glyphCellHeight = new byte[length];
        glyphSrcX = new byte[length];
        glyphSrcY = new byte[length];
        glyphYOffset = new byte[length];
        glyphCompoundIndex = new short[length];
        // letterSpacing is reset to the page's base spacing on every load.
        letterSpacing = baseSpacing;
        if (compoundGlyphCount > 0) {
            compoundPartGlyph = new short[compoundGlyphCount * 2];
            compoundPartX = new byte[compoundGlyphCount * 2];
            compoundPartY = new byte[compoundGlyphCount * 2];
        }
        pageGlyphData[page] = new byte[5][];
        pageCompoundParts[page] = new short[1][];
        pageHeaders[page] = new int[6];
        pageSrcOffsets[page] = new byte[2][];
        short partIndex = 0;
        // Simple records are seven bytes: a 16-bit glyph index, then advance, cell height, sheet
        // x, sheet y and ascent.
        for (int i = 0; i < simpleGlyphCount; i++) {
            int glyph = BinaryReader.readUnsignedShortBigEndian(data, pos);
            pos += 2;
            glyphAdvance[glyph] = data[pos++];
            glyphCellHeight[glyph] = data[pos++];
            glyphSrcX[glyph] = data[pos++];
            glyphSrcY[glyph] = data[pos++];
            glyphYOffset[glyph] = data[pos++];
            glyphCompoundIndex[glyph] = -1;
        }
        // Compound records are 13 bytes: glyph index, advance, cell height and ascent, then two
        // parts of glyph index, x and y. They have no sheet position, since the parts are drawn
        // from their own glyphs.
        for (int i = 0; i < compoundGlyphCount; i++) {
            int glyph = BinaryReader.readUnsignedShortBigEndian(data, pos);
            pos += 2;
            glyphAdvance[glyph] = data[pos++];
            glyphCellHeight[glyph] = data[pos++];
            glyphYOffset[glyph] = data[pos++];
            glyphCompoundIndex[glyph] = partIndex;
            for (int part = 0; part < 2; part++) {
                int partGlyph = BinaryReader.readUnsignedShortBigEndian(data, pos);
                pos += 2;
                compoundPartGlyph[partIndex] = (short) partGlyph;
                compoundPartX[partIndex] = data[pos++];
                compoundPartY[partIndex] = data[pos++];
                partIndex++;
            }
        }
        // Set after the records, so glyphs 0 and 1 use the header space width and are never
        // compound, whatever the records say.
        glyphAdvance[0] = spaceWidth;
        glyphCompoundIndex[0] = -1;
        glyphAdvance[1] = spaceWidth;
        glyphCompoundIndex[1] = -1;
        currentSheet = new ImageSet();
        // The sheet image is the chunk after the metrics; frame 0 is the default, and setFontFrame
        // can change it.
        currentSheet.load(ChunkReader.readChunk(pageOffset + 1), 0, false);
        currentSheet.setCurrentFrame(0);
        // computeMaxSizes is not part of the saved state, so the max sizes describe the page last
        // loaded, not the page later chosen with usePage.
        savePageState(page);
        currentPage = page;
        computeMaxSizes();
        ChunkReader.release();
        System.gc();
    }

    /**
     * Restores saved arrays only on a page change. letterSpacing is set every time, so a call on
     * the current page still resets the spacing.
     */
    private static void selectPage(int page, int spacing) {
        if (currentPage != page) {
            restorePageState(page);
        }
        currentPage = page;
        letterSpacing = spacing;
    }

    /**
     * Spacing comes from the page's saved base spacing. The page must already be loaded, or the
     * restored metric arrays are null.
     */
    public static void usePage(int page) {
        selectPage(page, pageHeaders[page][1]);
    }

    /**
     * Chunk 0 holds a 16-bit count and then one 16-bit character per glyph. It is read once and
     * shared by both pages and by string conversion.
     */
    private static void loadCharTable() {
        if (charTable == null) {
            ChunkReader.init("fn", 5, fontGroupOffsets);
            byte[] data = ChunkReader.readChunk(0);
            int pos = 0;
            int count = BinaryReader.readUnsignedShortBigEndian(data, 0);
            pos += 2;
            charTable = new char[count];
            for (int i = 0; i < count; i++) {
                charTable[i] = (char) BinaryReader.readUnsignedShortBigEndian(data, pos);
                pos += 2;
            }
            ChunkReader.release();
        }
    }

    /**
     * Converts the text on every call, with no caching, then draws all of its glyphs.
     */
    public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        short[] glyphs = toGlyphs(text);
        drawGlyphRange(graphics, glyphs, x, y, 0, glyphs.length - 1, anchor);
    }

    /**
     * Draws glyphs first through last inclusive; if either end is past the array, nothing is
     * drawn. Anchor bits follow Graphics. Baseline (64), bottom (32) and vcenter (2) move y to the
     * top edge. Hcenter (1) and right (8) measure the range and shift x. The pen then runs along
     * the baseline.
     */
    private static void drawGlyphRange(Graphics graphics, short[] glyphs, int x, int y, int first, int last, int anchor) {
        if (first >= glyphs.length) {
            return;
        }
        if (last >= glyphs.length) {
            return;
        }
        // Only one vertical adjustment applies, tested baseline first; top, or no vertical bit,
        // leaves y as the top edge.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= baseLine;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight >> 1;
        }
        // The width comes from measureRange, so a range holding line breaks is aligned by its
        // widest line.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureRange(glyphs, first, last) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureRange(glyphs, first, last);
        }
        // Glyphs are placed relative to the baseline, with one pen y for the whole run.
        int penY = y + baseLine;
        // The caller's clip is saved here and restored after the loop, because drawGlyph narrows
        // it for each glyph.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = first; i <= last; i++) {
            int glyph = glyphs[i] & 65535;
            // 65535 is skipped, 65534 marks a line break and only advances by a space
            if (glyph != 65535) {
                if (glyph != 65534) {
                    drawGlyph(graphics, glyph, x, penY);
                    // Each glyph advances by its width plus letterSpacing, the same sum
                    // measureRange adds.
                    x += glyphAdvance[glyph] + letterSpacing;
                } else {
                    x += spaceWidth;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one glyph with its cell top at penY minus its ascent. A compound glyph recurses into
     * its two parts, each offset from the pen, and the recursion would also accept compound parts.
     */
    private static void drawGlyph(Graphics graphics, int glyph, int x, int penY) {
        int secondX;
        int firstX;
        if (glyphCompoundIndex[glyph] != -1) {
            int part = glyphCompoundIndex[glyph];
            // A negative x on the second part moves the first part right by that amount and puts
            // the second at the pen: -3 draws the first at x + 3 and the second at x.
            if (compoundPartX[part + 1] < 0) {
                firstX = -compoundPartX[part + 1];
                secondX = 0;
            } else {
                secondX = compoundPartX[part + 1];
                firstX = compoundPartX[part];
            }
            drawGlyph(graphics, compoundPartGlyph[part], x + firstX, penY + compoundPartY[part]);
            int nextPart = part + 1;
            drawGlyph(graphics, compoundPartGlyph[nextPart], x + secondX, penY + compoundPartY[nextPart]);
            return;
        }
        // A simple glyph's cell is glyphAdvance wide and glyphCellHeight tall, with its top at the
        // baseline minus glyphYOffset. The whole sheet frame is drawn shifted by the cell's sheet
        // position, and the clip is narrowed to the cell within the caller's clip, so only that
        // cell shows.
        int top = penY - glyphYOffset[glyph];
        byte cellWidth = glyphAdvance[glyph];
        byte cellHeight = glyphCellHeight[glyph];
        int srcX = glyphSrcX[glyph] & 255;
        int srcY = glyphSrcY[glyph] & 255;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int cellClipX = x;
        int cellClipY = top;
        boolean outside = false;
        // The cell's clip is its intersection with the caller's clip: a cell at x 10 and six wide,
        // under a clip starting at 0 and twelve wide, gets left 10 and width min(16, 12) - 10 = 2.
        if (x <= clipX && clipX < x + cellWidth) {
            cellClipX = clipX;
        } else if (clipX >= x + cellWidth) {
            outside = true;
        }
        if (top <= clipY && clipY < top + cellHeight) {
            cellClipY = clipY;
        } else if (clipY >= top + cellHeight) {
            outside = true;
        }
        // The two tests above catch cells that end before the clip starts. This one catches cells
        // that start past the clip's end.
        if (clipX + clipWidth < x || clipY + clipHeight < top) {
            outside = true;
        }
        int cellClipWidth = (x + cellWidth <= clipWidth + clipX ? x + cellWidth : clipX + clipWidth) - cellClipX;
        int cellClipHeight = (top + cellHeight <= clipHeight + clipY ? top + cellHeight : clipY + clipHeight) - cellClipY;
        // Cells wholly outside the clip are skipped; the width and height just computed are only
        // meaningful when outside is false.
        if (outside) {
            return;
        }
        graphics.setClip(cellClipX, cellClipY, cellClipWidth, cellClipHeight);
        // Offsetting the frame by the sheet position lines the glyph's cell up with (x, top).
        currentSheet.drawFrame(graphics, x - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Width of the widest line across the whole array.
     */
    public static int measureWidth(short[] glyphs) {
        return measureRange(glyphs, 0, glyphs.length - 1);
    }

    /**
     * Width of the widest line in glyphs first through last inclusive. Each glyph adds its advance
     * plus letterSpacing, and 65534 starts a new line. One trailing letterSpacing is removed:
     * advances 4 and 5 with spacing 1 give (4+1)+(5+1)-1 = 10. An empty or null range gives
     * -letterSpacing.
     */
    private static int measureRange(short[] glyphs, int first, int last) {
        int widest = 0;
        int lineWidth = 0;
        if (glyphs != null) {
            for (int i = first; i <= last; i++) {
                int glyph = glyphs[i] & 65535;
                if (glyph != 65535) {
                    if (glyph != 65534) {
                        lineWidth += glyphAdvance[glyph] + letterSpacing;
                    } else {
                        if (lineWidth > widest) {
                            widest = lineWidth;
                        }
                        lineWidth = 0;
                    }
                }
            }
        }
        return (lineWidth > widest ? lineWidth : widest) - letterSpacing;
    }

    /**
     * Each line adds two entries after the four header entries of splitLines, so 10 entries give
     * (10 - 4) / 2 = 3 lines. Unlike countLinesById, the split is not cached.
     */
    public static int countLines(short[] glyphs, int width) {
        return (splitLines(glyphs, width).length - 4) / 2;
    }

    /**
     * Selects the sheet frame of the current page only.
     */
    public static void setFontFrame(int frame) {
        currentSheet.setCurrentFrame(frame);
    }

    private static boolean isUpperLetter(char c) {
        return c >= 'A' && c <= 'Z';
    }

    private static boolean isLowerLetter(char c) {
        return c >= 'a' && c <= 'z';
    }

    private static boolean isLetter(char c) {
        return isLowerLetter(c) || isUpperLetter(c);
    }

    /**
     * Only ASCII letters A-Z and a-z are scanned, so digits and punctuation never change the
     * maxima. A glyph the page does not list keeps zero metrics.
     */
    private static void computeMaxSizes() {
        int length = charTable.length;
        maxUpperCellHeight = 0;
        maxUpperAscent = 0;
        maxCellHeight = 0;
        maxAscent = 0;
        for (int i = 0; i < length; i++) {
            if (isLetter(charTable[i])) {
                if (glyphCellHeight[i] > maxCellHeight) {
                    maxCellHeight = glyphCellHeight[i];
                }
                if (glyphYOffset[i] > maxAscent) {
                    maxAscent = glyphYOffset[i];
                }
                if (isUpperLetter(charTable[i])) {
                    if (glyphCellHeight[i] > maxUpperCellHeight) {
                        maxUpperCellHeight = glyphCellHeight[i];
                    }
                    if (glyphYOffset[i] > maxUpperAscent) {
                        maxUpperAscent = glyphYOffset[i];
                    }
                }
            }
        }
    }

    /**
     * Stores array references, not copies, so restorePageState makes the same arrays live again.
     * The order here must match restorePageState.
     */
    private static void savePageState(int page) {
        pageGlyphData[page][0] = glyphCellHeight;
        pageGlyphData[page][1] = glyphAdvance;
        pageGlyphData[page][2] = glyphYOffset;
        pageGlyphData[page][3] = compoundPartX;
        pageGlyphData[page][4] = compoundPartY;
        pageCompoundParts[page][0] = compoundPartGlyph;
        pageSrcOffsets[page][0] = glyphSrcX;
        pageSrcOffsets[page][1] = glyphSrcY;
        pageCompoundIndex[page] = glyphCompoundIndex;
        pageHeaders[page][0] = spaceWidth;
        pageHeaders[page][1] = baseSpacing;
        pageHeaders[page][2] = glyphHeight;
        pageHeaders[page][3] = baseLine;
        pageHeaders[page][4] = compoundGlyphCount;
        pageHeaders[page][5] = tailValue;
        pageSheets[page] = currentSheet;
    }

    /**
     * Counterpart of savePageState; the indexes used must match it entry for entry.
     */
    private static void restorePageState(int page) {
        glyphCellHeight = pageGlyphData[page][0];
        glyphAdvance = pageGlyphData[page][1];
        glyphYOffset = pageGlyphData[page][2];
        compoundPartX = pageGlyphData[page][3];
        compoundPartY = pageGlyphData[page][4];
        compoundPartGlyph = pageCompoundParts[page][0];
        glyphSrcX = pageSrcOffsets[page][0];
        glyphSrcY = pageSrcOffsets[page][1];
        glyphCompoundIndex = pageCompoundIndex[page];
        // Header values were widened to int on save and narrow back to the byte fields without
        // loss.
        spaceWidth = (byte) pageHeaders[page][0];
        baseSpacing = (byte) pageHeaders[page][1];
        glyphHeight = pageHeaders[page][2];
        baseLine = pageHeaders[page][3];
        compoundGlyphCount = pageHeaders[page][4];
        tailValue = pageHeaders[page][5];
        currentSheet = pageSheets[page];
    }

    /**
     * Linear search over the used compact slots; -1 when the id has no slot.
     */
    private static int findStringSlot(int id) {
        for (int slot = 0; slot < stringSlots; slot++) {
            if (stringIds[slot] == id) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Builds the full glyph array for the given compact slot. A placeholder pair takes two entries
     * and is replaced by its sub-string: 5 entries with one pair and a 7-glyph sub-string give 5 -
     * 2 + 7 = 10. Sub-strings come from getPlaceholderText on first use and stay in subStrings
     * until clearStringCache.
     */
    private static short[] expandString(int slot) {
        short[] compact = compactStrings[slot];
        int length = compact.length;
        // 65535 followed by an index is replaced by that sub-string
        for (int i = 0; i < compact.length; i++) {
            if ((compact[i] & 65535) == 65535) {
                length -= 2;
                // Steps onto the index entry, which is read as the sub-string number.
                i++;
                short sub = compact[i];
                if (subStrings[sub] == null) {
                    subStrings[sub] = getPlaceholderText(sub);
                }
                length += subStrings[sub].length;
            }
        }
        short[] expanded = new short[length];
        int outPos = 0;
        for (int i = 0; i < compact.length; i++) {
            if ((compact[i] & 65535) != 65535) {
                expanded[outPos] = compact[i];
                outPos++;
            } else {
                int indexPos = i + 1;
                for (int k = 0; k < subStrings[compact[indexPos]].length; k++) {
                    expanded[outPos] = subStrings[compact[indexPos]][k];
                    outPos++;
                }
                // Leaves i on the index entry, and the loop's increment then steps to the next
                // glyph.
                i = indexPos;
            }
        }
        return expanded;
    }

    /**
     * The counts 25 and 57 match the sizes made by initStrings. Compact strings and string data
     * stay loaded, so getGlyphs rebuilds the expansions and calls getPlaceholderText again on next
     * use.
     */
    public static void clearStringCache() {
        if (expandedStrings != null) {
            for (int i = 0; i < 25; i++) {
                expandedStrings[i] = null;
            }
        }
        if (subStrings != null) {
            for (int i = 0; i < 57; i++) {
                subStrings[i] = null;
            }
        }
    }

    /**
     * Reads a big-endian 16-bit count, then that many big-endian shorts. Returns null if the count
     * cannot be read; a failure later returns the array with its remaining entries still 0.
     */
    private static short[] readShortArray(DataInputStream dataInputStream) {
        short[] values = null;
        try {
            short count = dataInputStream.readShort();
            values = new short[count];
            for (int i = 0; i < count; i++) {
                values[i] = (short) (((dataInputStream.readByte() & 255) << 8) + (dataInputStream.readByte() & 255));
            }
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Reads a modified UTF-8 string as DataInputStream.readUTF does; null on failure.
     */
    private static String readUtfString(DataInputStream dataInputStream) {
        String text = null;
        try {
            text = dataInputStream.readUTF();
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Returns the cached split for the given string id and width. An entry is reused only when
     * width, letterSpacing and page all match; otherwise it is rebuilt in the same slot.
     */
    private static short[] getLines(int id, int width) {
        int slot = findLineSlot(id, true);
        if (lineCache[slot] == null || lineCache[slot][1] != width || lineCache[slot][2] != letterSpacing || lineCache[slot][3] != currentPage) {
            lineCache[slot] = splitLines(getGlyphs(id), width);
            // splitLines leaves -1 at [0]; the id is written afterwards so findLineSlot can match
            // the entry.
            lineCache[slot][0] = (short) id;
        }
        return lineCache[slot];
    }

    // result: id, width, spacing, page, then pairs of (last index, line width)
    private static short[] splitLines(short[] glyphs, int width) {
        // Sized for two entries per glyph after the four header entries; only the used part is
        // copied out at the end.
        int[] lines = new int[(glyphs.length * 2) + 4];
        lines[0] = -1;
        lines[1] = width;
        lines[2] = letterSpacing;
        lines[3] = currentPage;
        // breakIndex and breakWidth hold the latest wrap point seen on this line and the line
        // width just before it.
        int breakIndex = 0;
        int breakWidth = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int count = 4;
        short nextIndex = 0;
        while (true) {
            int index = nextIndex;
            if (nextIndex >= glyphs.length) {
                break;
            }
            // A line break closes the line at its own index with the width so far, and the next
            // line starts after it.
            if ((glyphs[index] & 65535) == 65534) {
                lines[count++] = index;
                lines[count++] = lineWidth;
                lineStart = index + 1;
                lineWidth = 0;
                breakWidth = 0;
                breakIndex = index;
                nextIndex = (short) (index + 1);
            } else {
                // Glyph 0, whose advance loadPage sets to spaceWidth, is taken as the wrap point.
                if (glyphs[index] == 0) {
                    breakIndex = index;
                    breakWidth = lineWidth;
                }
                lineWidth += (glyphs[index] & 65535) != 65534 ? glyphAdvance[glyphs[index] & 65535] + letterSpacing : spaceWidth;
                // The line may run letterSpacing past width, because the last glyph's spacing is
                // not part of the drawn width.
                if (lineWidth > width + letterSpacing) {
                    // With no usable wrap point on this line, either none yet or only the one that
                    // ended the previous line, the line is cut just before the overflowing glyph
                    // and its width is measured.
                    if (breakIndex == 0 || (count > 4 && breakIndex == lines[count - 2])) {
                        breakIndex = index - 1;
                        breakWidth = measureRange(glyphs, lineStart, breakIndex);
                    }
                    // Closes the line at the wrap point, then re-measures the carried-over glyphs
                    // as the start of the next line.
                    lines[count++] = breakIndex;
                    lines[count++] = breakWidth;
                    lineStart = breakIndex + 1;
                    lineWidth = measureRange(glyphs, lineStart, index);
                }
                nextIndex = (short) (index + 1);
            }
        }
        // Closes the last line unless the text ended exactly at a line break. For 'ab\n' the break
        // at 2 sets lineStart to 3, the length. An empty array gives no lines.
        if (glyphs.length > 0 && lineStart != glyphs.length) {
            lines[count++] = glyphs.length - 1;
            lines[count++] = lineWidth;
        }
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            // Entries are narrowed to short, so indexes and widths must stay within 32767.
            result[i] = (short) lines[i];
        }
        return result;
    }

    /**
     * Returns the slot holding the given id. On a miss with allocate set, it returns the first
     * empty slot, or else evicts and returns the slot at lineCacheNext, round robin over 5. On a
     * miss without allocate it returns -1, which evictLineSlot ignores.
     */
    private static int findLineSlot(int id, boolean allocate) {
        int emptySlot = -1;
        for (int slot = 0; slot < 5; slot++) {
            if (lineCache[slot] == null) {
                if (allocate && emptySlot < 0) {
                    emptySlot = slot;
                }
            } else if (lineCache[slot][0] == id) {
                return slot;
            }
        }
        if (emptySlot >= 0) {
            return emptySlot;
        }
        if (allocate) {
            int evicted = lineCacheNext;
            evictLineSlot(lineCacheNext);
            return evicted;
        }
        return -1;
    }

    /**
     * lineCacheNext moves on only when its own slot is evicted: with all five full and the pointer
     * at 4, evicting slot 4 moves it to 0.
     */
    private static void evictLineSlot(int slot) {
        if (slot < 0 || slot >= 5 || lineCache[slot] == null) {
            return;
        }
        if (lineCacheNext == slot) {
            lineCacheNext = (byte) ((lineCacheNext + 1) % 5);
        }
        lineCache[slot] = null;
    }

    /**
     * Must run before packs are loaded. It sets up 713 string ids, 25 compact slots and 57
     * sub-strings, and marks all seven sections unloaded (-1); the line cache is not reset here.
     */
    public static void initStrings() {
        loadCharTable();
        stringData = new short[713][];
        for (int i = 0; i < 7; i++) {
            packHeader[i] = -1;
        }
        expandedStrings = new short[25][];
        compactStrings = new short[25][];
        stringIds = new short[25];
        stringSlots = 0;
        for (int i = 0; i < 25; i++) {
            stringIds[i] = -1;
        }
        subStrings = new short[57][];
    }

    /**
     * Resource "I" holds a key count byte and the largest key byte, then a key byte and a UTF name
     * for each key. languageNames is indexed by key id, so it has largest + 1 entries. Only keys
     * whose pack file exists get a name.
     */
    public static void loadLanguageList() {
        try {
            DataInputStream stream = Game.openResource("I");
            // Both counts are read as signed bytes, so a value above 127 reads as negative.
            int keyCount = stream.readByte();
            int largestKey = stream.readByte();
            languageNames = new short[largestKey + 1][];
            languagePackIds = new int[keyCount];
            int existing = 0;
            for (int i = 0; i < keyCount; i++) {
                // A missing pack leaves that key's name null, but its UTF string is still read to
                // keep the stream in step.
                languagePackIds[i] = stream.readByte();
                if (packExists(languagePackIds[i])) {
                    languageNames[languagePackIds[i]] = toGlyphs(readUtfString(stream));
                    existing++;
                } else {
                    readUtfString(stream);
                }
            }
            stream.close();
            availableLanguageCount = existing;
            // The file is read a second time to fill availableLanguages, whose size is only known
            // once the first pass has counted the existing packs.
            availableLanguages = new int[availableLanguageCount];
            DataInputStream secondPass = Game.openResource("I");
            int secondKeyCount = secondPass.readByte();
            secondPass.readByte();
            int filled = 0;
            for (int i = 0; i < secondKeyCount; i++) {
                languagePackIds[i] = secondPass.readByte();
                readUtfString(secondPass);
                if (packExists(languagePackIds[i])) {
                    // Stores the position in the list, not the pack id; languagePackIds maps the
                    // position back to the id.
                    availableLanguages[filled] = i;
                    filled++;
                }
            }
            secondPass.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sections loaded under the old pack are loaded again from the new one. stringSlots is reset
     * first, so their placeholder strings are registered again from slot 0.
     */
    public static void setPackId(int id) {
        packId = (byte) id;
        stringSlots = 0;
        for (int i = 0; i < 25; i++) {
            stringIds[i] = -1;
        }
        for (int section = 0; section < 7; section++) {
            if (packHeader[section] != -1) {
                loadPack(section);
            }
        }
        // Line splits and expansions are cleared last, since they were built from the old pack's
        // glyphs.
        for (int i = 0; i < 5; i++) {
            lineCache[i] = null;
        }
        clearStringCache();
    }

    /**
     * Opening the resource decides it: a null stream or an exception both count as missing.
     */
    private static boolean packExists(int id) {
        boolean exists = false;
        try {
            DataInputStream stream = Game.openResource("PACK" + id);
            if (stream != null) {
                exists = true;
                stream.close();
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Loads the given section of the current pack file. The file starts with one 16-bit offset
     * per section, counted from just past that entry because skip is relative. For section 2 the
     * entry is bytes 4-5, and the data begins at 6 + offset. Section data is the first string id,
     * a count, then that many length-prefixed short arrays. A section already loaded for this
     * packId is skipped.
     */
    public static void loadPack(int section) {
        if (packHeader[section] == packId) {
            return;
        }
        try {
            DataInputStream stream = Game.openResource("PACK" + packId);
            stream.skip(section * 2);
            int offset = stream.readUnsignedShort();
            stream.skip(offset);
            short firstId = 0;
            short count = 0;
            // If the id and count cannot be read, both stay 0 and the section is still marked
            // loaded, with no strings.
            try {
                firstId = stream.readShort();
                count = stream.readShort();
            } catch (Exception e) {
            }
            packHeader[section + 7] = firstId;
            packHeader[section + 14] = count;
            for (int i = 0; i < count; i++) {
                // Ids must stay below 713, the size of stringData.
                int id = firstId + i;
                stringData[id] = readShortArray(stream);
                boolean hasPlaceholder = false;
                for (int k = 0; k < stringData[id].length; k++) {
                    if ((stringData[id][k] & 65535) == 65535) {
                        hasPlaceholder = true;
                    }
                }
                // strings with placeholders are kept compact and expanded on demand
                if (hasPlaceholder) {
                    // unloadPack leaves stringIds alone, so a section loaded again after an unload
                    // finds its ids' old slots and reuses them.
                    int slot = -1;
                    for (int k = 0; k < stringSlots; k++) {
                        if (stringIds[k] == id) {
                            slot = k;
                        }
                    }
                    // New slots are appended at stringSlots. compactStrings has 25 slots, which
                    // bounds the placeholder strings loaded at once.
                    if (slot == -1) {
                        compactStrings[stringSlots] = stringData[id];
                        stringIds[stringSlots++] = (short) id;
                    } else {
                        compactStrings[slot] = stringData[id];
                        stringIds[slot] = (short) id;
                    }
                    // A null stringData entry sends getGlyphs to the compact slot.
                    stringData[id] = null;
                }
            }
            stream.close();
            System.gc();
            // Marked only after a full read; a failure skips this line, so the next call tries
            // again.
            packHeader[section] = packId;
            packsDirty = true;
        } catch (Exception e) {
        }
    }

    /**
     * Drops the strings of the given section by id range, together with their expansions and
     * cached line splits, and marks the section unloaded (-1).
     */
    public static void unloadPack(int section) {
        if (packHeader[section] == -1) {
            return;
        }
        int id = packHeader[section + 7];
        short count = packHeader[section + 14];
        // Walks the section's id range from its stored first id. Compact slots stay registered,
        // and only their expansions are dropped.
        for (int i = 0; i < count; i++) {
            stringData[id] = null;
            int slot = findStringSlot(id);
            if (slot >= 0) {
                expandedStrings[slot] = null;
            }
            evictLineSlot(findLineSlot(id, false));
            id++;
        }
        packHeader[section] = -1;
    }

    public static void unloadAllPacks() {
        for (int i = 0; i < 7; i++) {
            unloadPack(i);
        }
    }

    /**
     * Draws the whole array, resolving horizontal alignment before drawing.
     */
    public static void drawGlyphs(Graphics graphics, short[] glyphs, int x, int y, int anchor) {
        drawGlyphsAlignedRange(graphics, glyphs, 0, glyphs.length - 1, x, y, anchor);
    }

    public static void drawStringById(Graphics graphics, int id, int x, int y, int anchor) {
        short[] glyphs = getGlyphs(id);
        drawGlyphsAlignedRange(graphics, glyphs, 0, glyphs.length - 1, x, y, anchor);
    }

    /**
     * Horizontal alignment is applied here and its bit cleared, so drawGlyphRange does not shift x
     * a second time. OR-ing in TOP adds no vertical shift, and any vertical bit from the caller
     * still applies there.
     */
    private static void drawGlyphsAlignedRange(Graphics graphics, short[] glyphs, int first, int last, int x, int y, int anchor) {
        int drawX = x;
        int drawAnchor = anchor;
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX = x - (measureRange(glyphs, first, last) >> 1);
            drawAnchor = anchor & ~Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - measureRange(glyphs, first, last);
            drawAnchor = anchor & ~Graphics.RIGHT;
        }
        drawGlyphRange(graphics, glyphs, drawX, y, first, last, drawAnchor | Graphics.TOP);
    }

    /**
     * Draws the scrolling text from line firstLine. Lines wholly before scrollPos are drawn in
     * full. The line holding scrollPos is drawn only up to it, and the method then returns false.
     * Returns true when every line from firstLine is shown, and false when it stops early.
     */
    public static boolean drawScroll(Graphics graphics, int x, int y, int width, int height, int firstLine, int anchor) {
        short[] glyphs;
        short[] lines;
        // A text scroll is converted and split on every call; a string scroll uses the cached
        // glyphs and the cached split.
        if (scrollFromText) {
            glyphs = toGlyphs(scrollText);
            lines = splitLines(glyphs, width);
        } else {
            glyphs = getGlyphs(scrollStringId);
            lines = getLines(scrollStringId, width);
        }
        // One pair of entries per line after the four header entries.
        int lineCount = (lines.length - 4) / 2;
        if (firstLine >= lineCount) {
            return true;
        }
        int lineHeight = glyphHeight + getLineSpacing();
        // Centres the block when it fits: height 50 with three 12-pixel lines gives spare 7. Five
        // lines give -5, so the offset falls back to (50 % 12) / 2 = 1.
        if ((anchor & Graphics.VCENTER) != 0) {
            int spare = (height - (lineCount * lineHeight)) / 2;
            y += spare > 0 ? spare : (height % lineHeight) / 2;
        }
        int centred = 0;
        int rightAligned = 0;
        // Each line is later shifted by its own width from the box's centre or right edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width >> 1;
            centred = 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
            rightAligned = 1;
        }
        // Top of the lowest line that still fits inside the box.
        int lastY = (y + height) - lineHeight;
        int lineStart = 0;
        // Line firstLine starts one past the last index of the line before it.
        if (firstLine != 0) {
            lineStart = lines[(2 * (firstLine - 1)) + 4] + 1;
        }
        int lineY = y;
        int line = firstLine;
        while (line < lineCount) {
            int entry = 2 * line;
            int shift = 0;
            short lineEnd = lines[entry + 4];
            // the line holding the scroll position is only drawn up to that position
            if (lineEnd >= scrollPos && scrollPos != glyphs.length - 1) {
                if (centred != 0) {
                    short[] source = scrollFromText ? glyphs : stringData[scrollStringId];
                    shift = lines[entry + 4 + 1] / 2 - measureRange(source, scrollPos, lineEnd - scrollPos) / 2;
                }
                if (rightAligned != 0) {
                    short[] source = scrollFromText ? glyphs : stringData[scrollStringId];
                    shift = lines[entry + 4 + 1] - measureRange(source, scrollPos, lineEnd - scrollPos);
                }
                // Draws the line only up to the revealed glyph, then stops, since the lines after
                // it are not revealed yet.
                drawGlyphRange(graphics, glyphs, x - shift, lineY, lineStart, scrollPos, Graphics.TOP | Graphics.LEFT);
                return false;
            }
            if (centred != 0) {
                shift = lines[entry + 4 + 1] / 2;
            }
            if (rightAligned != 0) {
                shift = lines[entry + 4 + 1];
            }
            drawGlyphRange(graphics, glyphs, x - shift, lineY, lineStart, lines[entry + 4], Graphics.TOP | Graphics.LEFT);
            int nextY = lineY + lineHeight;
            // The current line is already drawn when this test runs. The next line is drawn only
            // if its top is within lastY, or if the current line was the last one.
            if (nextY <= lastY || line >= lineCount - 1) {
                line++;
                lineStart = lines[entry + 4] + 1;
                lineY = nextY;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the cached split, so repeated calls with the same id and width reuse lineCache.
     */
    public static boolean drawWrappedById(Graphics graphics, int id, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawWrappedLines(graphics, getGlyphs(id), getLines(id, width), x, y, width, height, firstLine, anchor);
    }

    /**
     * Splits on every call, with no cache.
     */
    public static boolean drawWrappedGlyphs(Graphics graphics, short[] glyphs, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawWrappedLines(graphics, glyphs, splitLines(glyphs, width), x, y, width, height, firstLine, anchor);
    }

    /**
     * Draws lines from firstLine into a box width wide and height tall at (x, y). Returns true if
     * all remaining lines were drawn, false if it stopped because the next line would pass the
     * bottom. The last line is always drawn, even past the bottom.
     */
    private static boolean drawWrappedLines(Graphics graphics, short[] glyphs, short[] lines, int x, int y, int width, int height, int firstLine, int anchor) {
        int centred = 0;
        int rightAligned = 0;
        int lineCount = (lines.length - 4) / 2;
        if (firstLine >= lineCount) {
            return true;
        }
        int lineHeight = glyphHeight + getLineSpacing();
        // Same centring rule as drawScroll.
        if ((anchor & Graphics.VCENTER) != 0) {
            int spare = (height - (lineCount * lineHeight)) / 2;
            y += spare > 0 ? spare : (height % lineHeight) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // When the block fits, it is pushed down against the bottom edge.
            int spare = height - (lineCount * lineHeight);
            if (spare > 0) {
                y += spare;
            } else {
                // The last lines that fit are shown: 5 lines of 12 in a 30-high box start at line
                // 3.
                firstLine = lineCount - (height / lineHeight);
                if (firstLine < 0) {
                    firstLine = 0;
                }
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width >> 1;
            centred = 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
            rightAligned = 1;
        }
        int lastY = (y + height) - lineHeight;
        // Line firstLine starts right after the last index of line firstLine - 1.
        int lineStart = 0;
        if (firstLine != 0) {
            lineStart = lines[(2 * (firstLine - 1)) + 4] + 1;
        }
        int lineY = y;
        int line = firstLine;
        while (line < lineCount) {
            int entry = 2 * line;
            int shift = 0;
            if (centred != 0) {
                shift = lines[entry + 4 + 1] / 2;
            }
            if (rightAligned != 0) {
                shift = lines[entry + 4 + 1];
            }
            drawGlyphRange(graphics, glyphs, x - shift, lineY, lineStart, lines[entry + 4], Graphics.TOP | Graphics.LEFT);
            int nextY = lineY + lineHeight;
            if (nextY <= lastY || line >= lineCount - 1) {
                line++;
                lineStart = lines[entry + 4] + 1;
                lineY = nextY;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * An id with placeholders lives in a compact slot. Its section must be loaded, or
     * findStringSlot returns -1.
     */
    public static short[] getGlyphs(int id) {
        if (stringData[id] == null) {
            int slot = findStringSlot(id);
            if (expandedStrings[slot] == null) {
                // Built on first use after a load or clearStringCache. The id's line split is
                // evicted, since it may come from an earlier expansion.
                expandedStrings[slot] = expandString(slot);
                evictLineSlot(findLineSlot(stringIds[slot], false));
            }
            return expandedStrings[slot];
        }
        return stringData[id];
    }

    /**
     * Maps each character by linear search in charTable. '\n' becomes -2, which is 65534 read as
     * unsigned, the line break mark. Returns null as soon as a character has no glyph.
     */
    public static short[] toGlyphs(String text) {
        int length = text.length();
        char[] chars = text.toCharArray();
        short[] glyphs = new short[length];
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c != '\n') {
                int glyph = 0;
                while (glyph < charTable.length && c != charTable[glyph]) {
                    glyph++;
                }
                if (glyph == charTable.length) {
                    return null;
                }
                glyphs[i] = (short) glyph;
            } else {
                glyphs[i] = -2;
            }
        }
        return glyphs;
    }

    /**
     * Inverse of toGlyphs for glyphs and line breaks; null gives an empty string.
     */
    public static String glyphsToString(short[] glyphs) {
        if (glyphs == null) {
            return "";
        }
        int length = glyphs.length;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int glyph = glyphs[i] & 65535;
            if (glyph == 65534) {
                stringBuffer.append('\n');
            } else {
                stringBuffer.append(charTable[glyph]);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Line count from the cached split; the lookup may fill or evict a cache slot.
     */
    public static int countLinesById(int id, int width) {
        return (getLines(id, width).length - 4) / 2;
    }

    public static String getText(int id) {
        return glyphsToString(getGlyphs(id));
    }

    public static int measureText(String text) {
        return measureWidth(toGlyphs(text));
    }

    public static int measureTextById(int id) {
        return measureWidth(getGlyphs(id));
    }

    /**
     * Read through getLineSpacing by all wrapped layout and drawing.
     */
    public static void setLineSpacing(int spacing) {
        extraLineSpacing = spacing;
    }

    public static int getLineSpacing() {
        return extraLineSpacing;
    }

    /**
     * Starts a typewriter scroll of a String, with speed in time units per glyph. The scroll id is
     * set to 0 and is not read while scrollFromText holds.
     */
    public static void startScroll(String text, int speed) {
        scrollText = text;
        resetScroll(0, speed, true);
    }

    /**
     * fromText selects scrollText as the source; a scroll of string stringId drops any previous
     * text.
     */
    private static void resetScroll(int stringId, int speed, boolean fromText) {
        // Restarts from glyph 0 with no carried time.
        elapsedTime = 0L;
        scrollPos = 0;
        scrollStringId = stringId;
        scrollSpeed = (short) speed;
        scrolling = true;
        scrollFromText = fromText;
        if (!fromText) {
            scrollText = null;
        }
    }

    /**
     * Moves the typewriter position one glyph per scrollSpeed units of elapsed time and carries
     * the remainder: speed 50 and delta 120 advance two glyphs and keep 20. Returns true once the
     * position reaches the last glyph, where scrolling stops.
     */
    public static boolean advanceScroll(long delta) {
        int length;
        if (scrollFromText) {
            // A String's length counts characters, which matches its glyph count, because toGlyphs
            // makes one glyph per character.
            length = scrollText.length();
        } else {
            length = getGlyphs(scrollStringId).length;
        }
        if (scrolling) {
            elapsedTime += delta;
            // Strictly greater: with speed 50, an elapsed time of exactly 50 reveals nothing until
            // more time passes.
            while (elapsedTime > scrollSpeed) {
                elapsedTime -= scrollSpeed;
                scrollPos++;
                if (scrollPos == length - 1) {
                    scrolling = false;
                    return true;
                }
            }
            return false;
        } else if (scrollPos == length - 1) {
            // After scrolling stops, it keeps returning true while the position stays at the end.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Releases the scroll String only; the other scroll fields are left as they are.
     */
    public static void clearScrollText() {
        scrollText = null;
    }

    /**
     * All save data lives in one named record store.
     */
    private static RecordStore openSaveStore() {
        return openStore("Tekken2DRMS");
    }

    /**
     * An existing store is opened without create; if the name is not listed, or listing failed,
     * the store is created. A store whose next record id is 1 has never held records, so initStore
     * adds the slots. Returns null if opening fails.
     */
    private static RecordStore openStore(String name) {
        RecordStore recordStore = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        recordStore = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    recordStore = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {
            }
        }
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
            }
        }
        try {
            if (recordStore.getNextRecordID() == 1) {
                initStore(recordStore);
            }
        } catch (Exception e) {
        }
        return recordStore;
    }

    /**
     * State 1 becomes 2 and is handled in the same call. One key set hands the error to
     * Game.onStoreErrorKey, and another dismisses the prompt back to state 0.
     */
    public static void updateSavePrompt() {
        if (storeState == 1) {
            storeState = 2;
        }
        if (storeState == 2) {
            if (Game.isPressed(532480L, 532480L)) {
                Game.onStoreErrorKey();
            } else if (Game.isPressed(4096L, 4096L)) {
                storeState = 0;
            }
        }
    }

    /**
     * setRecord needs the record to exist, so five empty records give ids 1 to 5 for slots 0 to 4.
     */
    private static void initStore(RecordStore recordStore) {
        try {
            for (int i = 0; i < 5; i++) {
                recordStore.addRecord(new byte[0], 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Slot n maps to record id n + 1, since record ids start at 1. After any failed write
     * nothing is read. An empty record gives null.
     */
    public static ByteArrayInputStream readRecord(int slot) {
        int recordId = slot + 1;
        ByteArrayInputStream byteArrayInputStream = null;
        if (storeFailed) {
            return null;
        }
        RecordStore store = openSaveStore();
        try {
            byte[] record = store.getRecord(recordId);
            if (record != null) {
                byteArrayInputStream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return byteArrayInputStream;
    }

    /**
     * A failure to close still counts as written. Any other failure sets storeFailed for the rest
     * of the run, which disables reads and writes, and sets storeState to 1 for updateSavePrompt.
     */
    public static boolean writeRecord(int slot, ByteArrayOutputStream byteArrayOutputStream) {
        if (storeFailed) {
            return false;
        }
        boolean written = false;
        int recordId = slot + 1;
        try {
            // The stream's whole contents replace the record's data.
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordStore store = openSaveStore();
            store.setRecord(recordId, byteArray, 0, byteArray.length);
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            written = true;
        } catch (Exception e) {
        }
        // Nothing in this method clears storeFailed once it is set.
        storeFailed |= !written;
        storeState = written ? (byte) 0 : (byte) 1;
        return written;
    }

    /**
     * Frees the slot fully: id and kind are cleared, the player is closed, the loop count is
     * zeroed, and the loop-player mark is dropped if it pointed here.
     */
    private static void resetPlayer(int slot) {
        playerSoundIds[slot] = -1;
        playerKind[slot] = -1;
        closePlayer(slot);
        playerLoops[slot] = 0;
        if (slot == loopPlayerIndex) {
            loopPlayerIndex = -1;
        }
    }

    private static void closePlayer(int slot) {
        try {
            if (players[slot] != null) {
                players[slot].close();
                players[slot] = null;
                playerStreams[slot] = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Volume is set from the shared volume field right after each start.
     */
    private static void startPlayer(int slot) {
        try {
            players[slot].start();
            VolumeControl volumeControl = (VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The low nine bits of the sound id select resource "a" + n, and bits 13-14 give the kind.
     * Prefetching acquires the player's resources ahead of start. On any failure the slot's id
     * becomes -1, which acquirePlayer treats as a failed load.
     */
    private static void createPlayer(int slot) {
        try {
            playerStreams[slot] = Game.openResource("a" + (playerSoundIds[slot] & 0x1ff));
            playerKind[slot] = (playerSoundIds[slot] >> 13) & 3;
            players[slot] = Manager.createPlayer(playerStreams[slot], "audio/midi");
            players[slot].prefetch();
        } catch (Throwable e) {
            playerSoundIds[slot] = -1;
        }
    }

    /**
     * Rewind failures are ignored.
     */
    private static void rewindPlayer(int slot) {
        try {
            players[slot].setMediaTime(0L);
        } catch (Throwable e) {
        }
    }

    /**
     * Stops the player and zeroes its loop count; a music request saved during a pause for the
     * same id is dropped too.
     */
    private static void stopPlayer(int slot) {
        try {
            players[slot].stop();
        } catch (Throwable e) {
        }
        playerLoops[slot] = 0;
        if (pendingSoundId == playerSoundIds[slot]) {
            pendingSoundId = -1;
        }
    }

    /**
     * Counts started players and marks slots with no player as free (-1).
     */
    private static void countActivePlayers() {
        activePlayers = 0;
        for (int slot = 0; slot < 8; slot++) {
            if (players[slot] != null) {
                if (players[slot].getState() == Player.STARTED) {
                    activePlayers++;
                }
            } else {
                playerSoundIds[slot] = -1;
            }
        }
    }

    /**
     * Asks the sound loop to stay parked after its current pass and waits until it acknowledges.
     * Callers must let it go again with releaseSoundThread.
     */
    private static void waitSoundThread() {
        soundPauseRequested = true;
        while (!soundAck) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }
    }

    private static void releaseSoundThread() {
        soundPauseRequested = false;
    }

    /**
     * All slots are marked free before the loop can read them.
     */
    public static void startSoundThread() {
        soundThreadStarted = true;
        for (int i = 0; i < 8; i++) {
            playerSoundIds[i] = -1;
        }
        soundTask = new TaskRunner(Game.instance);
        soundThread = new Thread(soundTask);
        soundThread.start();
    }

    /**
     * Picks a player slot for the given sound id. An idle slot already holding the same id is
     * returned without reloading. Otherwise the first empty slot is used; with none, the last idle
     * slot that is not the loop player is reset and reloaded. Returns -1 when paused or when
     * loading fails, and 0 without creating a player when the kind bits are nonzero. loadingSound
     * lets pauseSounds wait until this finishes.
     */
    public static int acquirePlayer(int soundId) {
        loadingSound = true;
        waitSoundLock();
        if (soundPaused) {
            loadingSound = false;
            return -1;
        }
        // Kinds 1 to 3 have no player here.
        if (((soundId >> 13) & 3) >= 1) {
            loadingSound = false;
            return 0;
        }
        // first empty slot and last idle slot that can be reused
        int emptySlot = -1;
        int idleSlot = -1;
        int slot;
        for (slot = 0; slot < 8; slot++) {
            if (players[slot] == null) {
                if (emptySlot < 0) {
                    emptySlot = slot;
                }
            } else if (players[slot].getState() != Player.STARTED && slot != loopPlayerIndex) {
                idleSlot = slot;
                if (playerSoundIds[slot] == soundId) {
                    break;
                }
            }
        }
        // The search stopped early: an idle slot already holds this id, so it is reused without
        // reloading.
        if (slot < 8) {
            loadingSound = false;
            return slot;
        }
        int chosen;
        if (emptySlot >= 0) {
            chosen = emptySlot;
        } else {
            chosen = idleSlot;
            resetPlayer(idleSlot);
        }
        playerSoundIds[chosen] = soundId;
        createPlayer(chosen);
        // createPlayer sets the id to -1 on failure.
        if (playerSoundIds[chosen] < 0) {
            chosen = -1;
        }
        loadingSound = false;
        return chosen;
    }

    /**
     * Hands a play request to the sound thread through a single slot, spinning until the previous
     * request has been taken. While paused, only music (0x8000) sounds are kept, and only the
     * latest one, for resumeSounds to queue again.
     */
    public static void queueSound(int soundId, int loops) {
        waitSoundLock();
        if (soundPaused) {
            if ((soundId & TYPE_MUSIC) != 0) {
                pendingSoundId = soundId;
                pendingLoops = loops;
                return;
            }
            return;
        }
        // Spins until the sound loop takes the previous request.
        while (pendingPlaySound >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }
        pendingPlaySound = soundId;
        pendingPlayLoops = loops;
    }

    /**
     * Runs on the sound thread. If any player is started, a sound effect request (without the
     * 0x8000 bit) is dropped. A music (0x8000) request replaces the first started player only when
     * the request has strictly higher priority.
     */
    private static void playSound(int soundId, int loops) {
        if (soundPaused) {
            if ((soundId & TYPE_MUSIC) != 0) {
                pendingSoundId = soundId;
                pendingLoops = loops;
            }
            return;
        }
        if (((soundId >> 13) & 3) >= 1) {
            return;
        }
        // Also frees any slot whose player is gone.
        countActivePlayers();
        boolean music = (soundId & TYPE_MUSIC) != 0;
        if ((music && !musicEnabled) || (!music && !sfxEnabled)) {
            return;
        }
        // Finds the first started player, if there is one.
        int playing = 0;
        while (playing < 8 && (players[playing] == null || players[playing].getState() != Player.STARTED)) {
            playing++;
        }
        if (playing != 8) {
            if (!music) {
                return;
            }
            if (hasHigherPriority(playerSoundIds[playing], soundId)) {
                return;
            }
            // The playing sound makes way for the new music.
            stopPlayer(playing);
        }
        int slot = acquirePlayer(soundId);
        if (slot < 0) {
            return;
        }
        // Music becomes the loop player, which stopSounds(false) spares and pauseSounds and
        // resumeSounds restore.
        if (music) {
            loopPlayerIndex = (byte) slot;
        }
        // The loop count is set and the player rewound before each start.
        playerLoops[slot] = loops;
        try {
            players[slot].setLoopCount(loops);
        } catch (Throwable e) {
        }
        try {
            players[slot].setMediaTime(0L);
        } catch (Throwable e) {
        }
        startPlayer(slot);
    }

    /**
     * Spins while resumeSounds rebuilds the players.
     */
    private static void waitSoundLock() {
        while (pauseLock) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }
    }

    public static void resumeSounds() {
        if (soundPaused) {
            pauseLock = true;
            soundPaused = false;
            // Recreates a player for every slot that kept its id through the pause.
            for (int slot = 0; slot < 8; slot++) {
                if (playerSoundIds[slot] >= 0) {
                    createPlayer(slot);
                }
            }
            // Restarts the saved music if it had loops left. -1, the endless loop count, is set
            // again on the new player.
            if (resumeSoundId >= 0 && resumeLoops != 0) {
                if (resumeLoops == -1) {
                    try {
                        players[loopPlayerIndex].setLoopCount(resumeLoops);
                    } catch (Throwable e) {
                    }
                }
                startPlayer(loopPlayerIndex);
                playerLoops[loopPlayerIndex] = resumeLoops;
            }
            pauseLock = false;
            // The latest music requested during the pause is replayed only after the lock is
            // released, because queueSound waits on that lock.
            if (pendingSoundId >= 0) {
                queueSound(pendingSoundId, pendingLoops);
                pendingSoundId = -1;
            }
        }
    }

    public static void stopAllSounds() {
        stopSounds(true);
    }

    /**
     * With stopLoop false the loop player keeps running. While paused the players are already
     * closed, so nothing is done.
     */
    public static void stopSounds(boolean stopLoop) {
        // A music request saved during a pause is dropped first.
        pendingSoundId = -1;
        waitSoundLock();
        if (soundPaused) {
            return;
        }
        // Players are reset only while the sound loop is parked.
        waitSoundThread();
        for (int slot = 0; slot < 8; slot++) {
            if ((slot != loopPlayerIndex || stopLoop) && players[slot] != null) {
                resetPlayer(slot);
            }
        }
        if (stopLoop) {
            loopPlayerIndex = -1;
            resumeSoundId = -1;
        }
        releaseSoundThread();
        System.gc();
    }

    /**
     * Waits for a running acquirePlayer to finish before closing players.
     */
    public static void pauseSounds() {
        while (loadingSound) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }
        waitSoundLock();
        if (!soundPaused) {
            soundPaused = true;
            if (loopPlayerIndex >= 0) {
                resumeLoops = playerLoops[loopPlayerIndex];
                // The interrupted play counts as used, so 3 loops left become 2; -1 (endless)
                // stays as it is.
                if (resumeLoops > 0) {
                    resumeLoops--;
                }
                resumeSoundId = playerSoundIds[loopPlayerIndex];
            }
            // Players are closed but their ids are kept, so resumeSounds can recreate them.
            int slot = 0;
            while (slot < 8) {
                closePlayer(slot);
                slot++;
            }
        }
    }

    /**
     * Posts a stop for the sound loop to run. While paused, only the saved music can be stopped,
     * since other ids have no player. An id already posted is not posted again; otherwise the call
     * waits until the previous stop is taken.
     */
    public static void requestStopSound(int soundId) {
        if (pendingSoundId == soundId) {
            pendingSoundId = -1;
        }
        if (soundPaused && soundId != resumeSoundId) {
            return;
        }
        if (pendingStopId != soundId) {
            while (pendingStopId >= 0) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            }
            pendingStopId = soundId;
        }
    }

    /**
     * A stopped or idle slot with this id only loses its loop count.
     */
    private static void stopSoundById(int soundId) {
        for (int slot = 0; slot < 8; slot++) {
            if (playerSoundIds[slot] == soundId) {
                if (players[slot] != null && players[slot].getState() == Player.STARTED) {
                    stopPlayer(slot);
                } else {
                    playerLoops[slot] = 0;
                }
            }
        }
    }

    /**
     * Stops players without closing them while the loop is parked, and forgets the music to
     * resume.
     */
    public static void stopAllPlayers() {
        if (!soundPaused) {
            waitSoundThread();
            for (int slot = 0; slot < 8; slot++) {
                if (playerSoundIds[slot] >= 0) {
                    if (players[slot].getState() == Player.STARTED) {
                        stopPlayer(slot);
                    } else {
                        playerLoops[slot] = 0;
                    }
                }
            }
            loopPlayerIndex = -1;
            resumeSoundId = -1;
            releaseSoundThread();
        }
    }

    /**
     * A non-negative id asks about that one sound. -3 asks whether any started sound is music
     * (has the 0x8000 bit). Any other negative value asks whether anything is started.
     */
    public static boolean isSoundPlaying(int soundId) {
        for (int slot = 0; slot < 8; slot++) {
            if (players[slot] != null && players[slot].getState() == Player.STARTED) {
                if (soundId >= 0) {
                    if (soundId == playerSoundIds[slot]) {
                        return true;
                    }
                } else {
                    if (soundId == -1) {
                        return true;
                    }
                    if (soundId != -3) {
                        return true;
                    }
                    if ((playerSoundIds[slot] & TYPE_MUSIC) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each pass handles, in order, a posted stop, a pending restart and a pending play. After the
     * pass it acknowledges and sleeps 20 ms, staying parked for as long as soundPauseRequested is
     * set.
     */
    public static void soundThreadLoop() {
        soundRunning = true;
        do {
            if (pendingStopId >= 0) {
                stopSoundById(pendingStopId);
                // A stop for the id waiting to play also cancels that play.
                if (pendingStopId == pendingPlaySound) {
                    pendingPlaySound = -1;
                }
                pendingStopId = -1;
            }
            if (pendingRestartSlot != -1) {
                restartPlayer(pendingRestartSlot);
                pendingRestartSlot = -1;
            }
            if (pendingPlaySound >= 0) {
                int soundId = pendingPlaySound;
                // The mailbox is cleared before playSound runs, so queueSound can post the next
                // request.
                pendingPlaySound = -1;
                playSound(soundId, pendingPlayLoops);
            }
            // soundAck stays true through the sleep, so waitSoundThread can return while the loop
            // is idle.
            soundAck = true;
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
            } while (soundPauseRequested);
            soundAck = false;
        } while (soundRunning);
    }

    /**
     * Rewinds to the start and starts the player again at the current volume.
     */
    private static void restartPlayer(int slot) {
        rewindPlayer(slot);
        try {
            players[slot].setMediaTime(0L);
        } catch (Throwable e) {
        }
        startPlayer(slot);
    }

    /**
     * Duration in milliseconds, as Display.vibrate takes it; ignored when vibration is off.
     */
    public static void vibrate(int duration) {
        if (vibrateEnabled) {
            try {
                Game.display.vibrate(duration);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * A duration of 0 stops any vibration in progress.
     */
    private static void stopVibrate() {
        Game.display.vibrate(0);
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * With stopFirst set, playback stops before the flags change.
     */
    private static void setSoundFlags(boolean music, boolean sfx, boolean stopFirst) {
        if (stopFirst) {
            stopAllPlayers();
        }
        musicEnabled = music;
        sfxEnabled = sfx;
    }

    public static void setSoundEnabled(boolean music, boolean sfx) {
        setSoundFlags(music, sfx, true);
    }

    public static void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
        if (!vibrateEnabled) {
            stopVibrate();
        }
    }

    /**
     * True when the playing sound's priority is at least the requested one's, so ties keep the
     * playing sound: both at 1 gives true, and the request is dropped.
     */
    private static boolean hasHigherPriority(int playingId, int requestedId) {
        return soundPriorities[playingId & 0x1ff] >= soundPriorities[requestedId & 0x1ff];
    }

    public static boolean hasInfoUrl() {
        return hasInfoUrlFlag;
    }

    public static boolean isPlatformRequested() {
        return platformRequested;
    }

    /**
     * Takes the pending URL once and passes it to MIDlet.platformRequest. platformRequested is set
     * only if the request and the 500 ms sleep after it complete.
     */
    public static void openPlatformUrl() {
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            try {
                Game.midlet.platformRequest(url);
                Thread.sleep(500L);
                platformRequested = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * getAppProperty returns null for a missing property, so trim throws and the flag ends up
     * false.
     */
    public static void loadInfoUrl() {
        try {
            infoUrl = Game.midlet.getAppProperty("MIDlet-Info-URL").trim();
            if (infoUrl.length() > 0) {
                hasInfoUrlFlag = true;
            }
        } catch (Exception e) {
            hasInfoUrlFlag = false;
        }
    }

    /**
     * Queues the info URL for openPlatformUrl when one was found.
     */
    public static void requestInfoUrl() {
        if (hasInfoUrlFlag) {
            pendingUrl = infoUrl;
        }
    }

    /**
     * Resource c.p holds a volume byte (0 keeps the current volume), two skipped bytes, and a
     * short stored in Game.settingsValue unless it is 0, which leaves -1. A read failure keeps
     * whatever was set before it.
     */
    public static void loadSettings() {
        Game.settingsValue = -1;
        try {
            DataInputStream stream = Game.openResource("c.p");
            byte volumeByte = stream.readByte();
            if (volumeByte != 0) {
                volume = volumeByte;
            }
            stream.readByte();
            stream.readByte();
            int value = stream.readShort();
            if (value != 0) {
                Game.settingsValue = value;
            }
            stream.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Fills the screen with two mirrored gradients, then draws a bordered box sized to string 1
     * wrapped at screenWidth - 10.
     */
    public static void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        usePage(0);
        setFontFrame(0);
        GameScreens.fillVerticalGradient(graphics, 0, 0, Game.screenWidth, Game.screenHeight >> 1, 9013641, 0);
        // The lower half takes the extra row when the screen height is odd.
        GameScreens.fillVerticalGradient(graphics, 0, Game.screenHeight >> 1, Game.screenWidth, (Game.screenHeight >> 1) + (Game.screenHeight % 2), 0, 9013641);
        int lineCount = countLinesById(1, Game.screenWidth - 10);
        int boxHeight = lineCount * (glyphHeight + getLineSpacing()) + 6;
        int boxWidth = Game.screenWidth - 10;
        // Centres the text block: a 320-high screen with four 14-pixel lines gives (320 - 56) / 2
        // = 132, and the box starts 3 pixels above that.
        int boxY = (Game.screenHeight - lineCount * (glyphHeight + getLineSpacing())) >> 1;
        GameScreens.dimArea(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
        GameScreens.drawBorder(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
        drawWrappedById(graphics, 1, 9, boxY, Game.screenWidth - 18, boxHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Delegates to handleResume.
     */
    public static void onResume() {
        handleResume();
    }

    /**
     * Same layout as drawTitle but for string 10, with the bottom markers set before drawing and
     * drawn after the text.
     */
    public static void drawSavePrompt(Graphics graphics) {
        GameScreens.setMarkers(5, 4);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        usePage(0);
        GameScreens.fillVerticalGradient(graphics, 0, 0, Game.screenWidth, Game.screenHeight >> 1, 9013641, 0);
        GameScreens.fillVerticalGradient(graphics, 0, Game.screenHeight >> 1, Game.screenWidth, Game.screenHeight >> 1, 0, 9013641);
        int lineCount = countLinesById(10, Game.screenWidth - 10);
        int boxHeight = lineCount * (glyphHeight + getLineSpacing()) + 6;
        int boxWidth = Game.screenWidth - 10;
        int boxY = (Game.screenHeight - lineCount * (glyphHeight + getLineSpacing())) >> 1;
        GameScreens.dimArea(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
        GameScreens.drawBorder(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
        drawWrappedById(graphics, 10, 9, boxY, Game.screenWidth - 18, boxHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
        GameScreens.drawBottomMarkers(graphics);
    }

    /**
     * Flags the resume and a redraw, then reacts by game state. State 20 leaves the title through
     * its handler at the screen centre; 50 lays out the current screen again and may open the
     * pause menu; 60 opens the pause menu; 70 sets the talk key flag.
     */
    private static void handleResume() {
        Game.resumed = true;
        GameScreens.needsRedraw = true;
        switch (Game.getState()) {
            case 20:
                if (Game.titleHandler != null) {
                    Game.titleHandler.leaveTitle(Game.screenWidth >> 1, Game.screenHeight >> 1);
                    return;
                }
                return;
            case 50:
                GameScreens.dirty = true;
                GameScreens.relayoutScreen(GameScreens.currentScreen);
                if (GameScreens.screenType(GameScreens.currentScreen) == 8) {
                    Game.openPauseMenu();
                }
                switch (GameScreens.currentScreen) {
                    case 33:
                        GameScreens.beginPauseMenu(9);
                        return;
                    default:
                        return;
                }
            case 60:
                Game.openPauseMenu();
                return;
            case 70:
                Game.talkKeyPressed = true;
                return;
            default:
                return;
        }
    }

    /**
     * Returns the sub-string with the given index for placeholders in compact strings. Cases that
     * return another id's glyphs may expand placeholders of their own. Unlisted indexes give an
     * empty string, so the placeholder expands to nothing.
     */
    private static short[] getPlaceholderText(int index) {
        String text;
        switch (index) {
            case 0:
                return getGlyphs(2);
            case 1:
                return toGlyphs("");
            case 2:
                // The label after the slash comes from another string id through getText, so that
                // id's section must be loaded.
                text = new StringBuffer().append("2\u00a0/ ").append(getText(11)).toString();
                break;
            case 3:
                text = new StringBuffer().append("8\u00a0/ ").append(getText(12)).toString();
                break;
            case 4:
                text = new StringBuffer().append("4\u00a0/ ").append(getText(13)).toString();
                break;
            case 5:
                text = new StringBuffer().append("6\u00a0/ ").append(getText(14)).toString();
                break;
            case 6:
                text = new StringBuffer().append("5\u00a0/ ").append(getText(81)).toString();
                break;
            case 7:
                text = "*";
                break;
            case 8:
                text = "#";
                break;
            case 9:
                // MIDlet-Version, with Internal-Version added after a comma when that property is
                // present and non-empty.
                String version = "";
                try {
                    version = Game.midlet.getAppProperty("MIDlet-Version").trim();
                } catch (Exception e) {
                }
                boolean hasInternal = true;
                String internalVersion = null;
                try {
                    internalVersion = Game.midlet.getAppProperty("Internal-Version").trim();
                } catch (Exception e) {
                    hasInternal = false;
                }
                if (hasInternal && internalVersion.length() > 0) {
                    text = new StringBuffer().append(version).append(", ").append(internalVersion).toString();
                } else {
                    text = version;
                }
                break;
            case 10:
                // The result is cached in subStrings, so an info URL found after the first
                // expansion shows only after clearStringCache.
                if (hasInfoUrl()) {
                    return getGlyphs(129);
                }
                text = "";
                break;
            case 11:
                text = new StringBuffer().append("6\u00a0/ ").append(getText(14)).toString();
                break;
            case 12:
                text = new StringBuffer().append("4\u00a0/ ").append(getText(13)).toString();
                break;
            case 13:
                text = new StringBuffer().append("8\u00a0/ ").append(getText(12)).toString();
                break;
            case 14:
                text = "3";
                break;
            case 15:
                text = "1";
                break;
            case 16:
                text = new StringBuffer().append("6-6\u00a0/ ").append(getText(14)).append("-").append(getText(14)).toString();
                break;
            case 17:
                text = new StringBuffer().append("4-4\u00a0/ ").append(getText(13)).append("-").append(getText(13)).toString();
                break;
            case 18:
                text = new StringBuffer().append("2\u00a0/ ").append(getText(11)).toString();
                break;
            case 20:
                text = "6-5";
                break;
            case 21:
                text = new StringBuffer().append("5\u00a0/ ").append(getText(81)).toString();
                break;
            case 22:
                text = "6-9";
                break;
            case 23:
                text = "9";
                break;
            case 24:
                text = "8-5\u00a0/ 8-9";
                break;
            case 25:
                text = "5\u00a0/ 9";
                break;
            case 26:
                text = "7";
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                text = "";
                break;
            case 42:
            case 43:
                text = "";
                break;
            case 44:
                return getGlyphs(151);
            case 45:
                return getGlyphs(153);
            case 46:
                return getGlyphs(154);
            case 47:
                return getGlyphs(150);
            case 48:
                return getGlyphs(156);
            case 49:
                return getGlyphs(159);
            case 50:
                return getGlyphs(645);
            case 52:
                return getGlyphs(635);
            case 53:
                return getGlyphs(637);
            case 54:
                return getGlyphs(636);
            case 55:
                return getGlyphs(711);
            case 56:
                return getGlyphs(164);
            default:
                text = "";
                break;
        }
        // A character missing from charTable makes toGlyphs return null here.
        return toGlyphs(text);
    }

    private GameSupport() {}
}
