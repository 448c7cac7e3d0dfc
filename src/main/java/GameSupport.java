import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameSupport {
    static final int[] loadCharSetA = {0, 3, 5};
    static final int[] rangeTable = {0, 1, 2, 9, 11, 18};
    static final int[] colorIndexTable = {0, 2, 4, 6, 11, 13, 16};
    static final int[] identityIndexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    static final int[] pairIndexTable = {0, 8};
    private static char[] charTable;
    public static byte spaceWidth;
    public static byte baseSpacing;
    public static int glyphHeight;
    public static int maxUpperWidth;
    public static int maxUpperHeight;
    public static int maxWidth;
    public static int maxHeight;
    private static int simpleGlyphCount;
    private static int compoundGlyphCount;
    private static int tailValue;
    private static byte[] glyphAdvance;
    private static byte[] glyphWidth;
    private static byte[] glyphYOffset;
    private static byte[] glyphSrcX;
    private static byte[] glyphSrcY;
    private static short[] glyphCompoundIndex;
    private static short[] compoundPartGlyph;
    private static byte[] compoundPartX;
    private static byte[] compoundPartY;
    private static ImageSet currentSheet;
    private static int baseLine;
    private static int letterSpacing;
    private static int currentPage = -1;
    private static byte[][][] pageGlyphData;
    private static short[][][] pageCompoundParts;
    private static byte[][][] pageSrcOffsets;
    private static int[][] pageHeaders;
    private static short[][] pageCompoundIndex;
    private static ImageSet[] pageSheets;
    private static long elapsedTime;
    private static int scrollRecord;
    private static boolean scrollFromText;
    private static String scrollText;
    private static short scrollPos;
    private static short scrollSpeed;
    private static boolean scrolling;
    static short[][] compactStrings;
    static short[][] expandedStrings;
    private static short[] stringIds;
    private static short[][] subStrings;
    private static int stringSlots = 0;
    private static short[][] stringData;
    public static byte packId;
    // [0..6] pack loaded per section, [7..13] first string id, [14..20] string count
    private static short[] packHeader = new short[21];
    private static short[][] lineCache = new short[5][];
    private static byte lineCacheNext;
    private static int extraLineSpacing;
    public static short[][] keyedStrings;
    public static int[] keyedIndexes;
    public static int keyedCount;
    public static int[] keyIds;
    public static boolean packsDirty;
    public static boolean storeFailed = false;
    public static byte storeState = 0;
    private static final int TYPE_SFX = 0x8000;
    private static int[] soundPriorities = {1, 1, 1, 1, 1};
    private static byte volume = 100;
    private static boolean sfxEnabled = true;
    private static boolean musicEnabled = true;
    private static boolean vibrateEnabled = false;
    private static boolean soundPaused = false;
    private static boolean pauseLock = false;
    private static boolean loadingSound = false;
    private static Player[] players = new Player[8];
    private static InputStream[] playerStreams = new InputStream[8];
    private static int[] playerKind = new int[8];
    private static int[] playerSoundIds = new int[8];
    static int[] playerLoops = new int[8];
    private static byte activePlayers;
    private static byte loopPlayerIndex = -1;
    private static int resumeSoundId = -1;
    private static int resumeLoops;
    private static int pendingSoundId = -1;
    private static int pendingLoops;
    static Thread soundThread;
    private static TaskRunner soundTask;
    private static int pendingStopSound = -1;
    private static boolean soundAck = false;
    private static boolean soundPauseRequested = false;
    private static boolean soundRunning;
    static int pendingPlaySound = -1;
    static int pendingPlayLoops = 0;
    static int pendingStopId = -1;
    public static boolean soundThreadStarted = false;
    private static boolean platformRequested;
    private static boolean hasInfoUrlFlag;
    static String pendingUrl;
    static String infoUrl;

    /**
     * Two font pages; a null pageSheets entry marks a page that is not loaded yet.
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
     * Loads font page i from chunk 1 + 2i (metrics) and chunk 2 + 2i (glyph sheet); page 1 uses
     * chunks 3 and 4. Glyph indexes are positions in charTable, so every metric array has
     * charTable.length entries. A page already loaded is not read again. The new page is left
     * current, and usePage switches between loaded pages.
     */
    public static void loadPage(int i) {
        if (pageSheets[i] != null) {
            return;
        }
        boolean z = false;
        ChunkReader.init("fn", 5, loadCharSetA);
        int pageOffset = 1 + (i << 1);
        byte[] dataFile2 = ChunkReader.readChunk(pageOffset);
        int i2 = 3;
        byte b = dataFile2[0];
        byte b2 = dataFile2[1];
        spaceWidth = dataFile2[2];
        // an "FAC" header marks a font that also carries compound glyphs
        if (b == 70 && b2 == 65 && spaceWidth == 67) {
            z = true;
            b = dataFile2[3];
            b2 = dataFile2[4];
            spaceWidth = dataFile2[5];
            i2 = 6;
        }
        // The header holds height, baseline, space width and base spacing bytes, a 16-bit simple
        // glyph count, an optional 16-bit compound count, then a 16-bit tail value. In FAC fonts
        // everything starts three bytes later.
        baseSpacing = dataFile2[i2];
        int i5 = i2 + 1;
        baseLine = b2;
        glyphHeight = b;
        simpleGlyphCount = BinaryReader.readShortBigEndian(dataFile2, i5);
        i5 += 2;
        // A plain page has no compound glyphs, whatever page was loaded before it.
        compoundGlyphCount = 0;
        if (z) {
            // In the FAC layout the compound count is always at offset 9: the header starts at 3,
            // base spacing is at 6, and the simple count takes 7 and 8.
            compoundGlyphCount = BinaryReader.readShortBigEndian(dataFile2, 9);
            i5 += 2;
        }
        tailValue = BinaryReader.readShortBigEndian(dataFile2, i5);
        i5 += 2;
        int length = charTable.length;
        glyphAdvance = new byte[length];
        glyphWidth = new byte[length];
        glyphSrcX = new byte[length];
        glyphSrcY = new byte[length];
        glyphYOffset = new byte[length];
        glyphCompoundIndex = new short[length];
        letterSpacing = baseSpacing;
        if (compoundGlyphCount > 0) {
            compoundPartGlyph = new short[compoundGlyphCount * 2];
            compoundPartX = new byte[compoundGlyphCount * 2];
            compoundPartY = new byte[compoundGlyphCount * 2];
        }
        pageGlyphData[i] = new byte[5][];
        pageCompoundParts[i] = new short[1][];
        pageHeaders[i] = new int[6];
        pageSrcOffsets[i] = new byte[2][];
        short i6 = 0;
        // Each simple glyph record is 7 bytes: a 16-bit index, then advance, width, sheet x, sheet
        // y and y offset.
        for (int i7 = 0; i7 < simpleGlyphCount; i7++) {
            int readShortBigEndian = BinaryReader.readShortBigEndian(dataFile2, i5);
            i5 += 2;
            glyphAdvance[readShortBigEndian] = dataFile2[i5++];
            glyphWidth[readShortBigEndian] = dataFile2[i5++];
            glyphSrcX[readShortBigEndian] = dataFile2[i5++];
            glyphSrcY[readShortBigEndian] = dataFile2[i5++];
            glyphYOffset[readShortBigEndian] = dataFile2[i5++];
            glyphCompoundIndex[readShortBigEndian] = -1;
        }
        // Each compound record is 13 bytes: a 16-bit index, advance, width and y offset, then two
        // parts, each a 16-bit glyph index plus x and y offsets. Parts are numbered consecutively,
        // so a glyph whose index entry is n uses parts n and n + 1.
        for (int i12 = 0; i12 < compoundGlyphCount; i12++) {
            int readShortBigEndian2 = BinaryReader.readShortBigEndian(dataFile2, i5);
            i5 += 2;
            glyphAdvance[readShortBigEndian2] = dataFile2[i5++];
            glyphWidth[readShortBigEndian2] = dataFile2[i5++];
            glyphYOffset[readShortBigEndian2] = dataFile2[i5++];
            glyphCompoundIndex[readShortBigEndian2] = i6;
            for (int i17 = 0; i17 < 2; i17++) {
                int readShortBigEndian3 = BinaryReader.readShortBigEndian(dataFile2, i5);
                i5 += 2;
                compoundPartGlyph[i6] = (short) readShortBigEndian3;
                compoundPartX[i6] = dataFile2[i5++];
                compoundPartY[i6] = dataFile2[i5++];
                i6++;
            }
        }
        // Indexes 0 and 1 always advance by the space width and draw as simple glyphs, whatever
        // the file says.
        glyphAdvance[0] = spaceWidth;
        glyphCompoundIndex[0] = -1;
        glyphAdvance[1] = spaceWidth;
        glyphCompoundIndex[1] = -1;
        currentSheet = new ImageSet();
        currentSheet.load(ChunkReader.readChunk(pageOffset + 1), 0, false);
        currentSheet.setCurrentFrame(0);
        // The arrays just built are stored for this page before computeMaxSizes reads them.
        savePageState(i);
        currentPage = i;
        computeMaxSizes();
        ChunkReader.release();
        System.gc();
    }

    /**
     * Switching also sets letterSpacing; usePage passes the page's base spacing, which undoes any
     * other spacing.
     */
    private static void selectPage(int i, int i2) {
        if (currentPage != i) {
            restorePageState(i);
        }
        currentPage = i;
        letterSpacing = i2;
    }

    public static void usePage(int i) {
        selectPage(i, pageHeaders[i][1]);
    }

    /**
     * Chunk 0 holds a 16-bit count, then each char as a 16-bit big-endian code. It is read only
     * once per run.
     */
    private static void loadCharTable() {
        if (charTable == null) {
            ChunkReader.init("fn", 5, loadCharSetA);
            byte[] dataFile2 = ChunkReader.readChunk(0);
            int i = 0;
            int readShortBigEndian2 = BinaryReader.readShortBigEndian(dataFile2, 0);
            i += 2;
            charTable = new char[readShortBigEndian2];
            for (int i2 = 0; i2 < readShortBigEndian2; i2++) {
                charTable[i2] = (char) BinaryReader.readShortBigEndian(dataFile2, i);
                i += 2;
            }
            ChunkReader.release();
        }
    }

    public static void drawString(Graphics graphics, String str, int i, int i2, int i3) {
        short[] glyphs = toGlyphs(str);
        drawGlyphRange(graphics, glyphs, i, i2, 0, glyphs.length - 1, i3);
    }

    /**
     * Draws glyphs i3 through i4 inclusive; if either end is past the array, nothing is drawn.
     * Anchor bits follow Graphics. Baseline (64), bottom (32) and vcenter (2) move y to the top
     * edge. Hcenter (1) and right (8) measure the range and shift x. The pen then runs along the
     * baseline.
     */
    private static void drawGlyphRange(Graphics graphics, short[] sArr, int i, int i2, int i3, int i4, int i5) {
        if (i3 >= sArr.length) {
            return;
        }
        if (i4 >= sArr.length) {
            return;
        }
        if ((i5 & 64) != 0) {
            i2 -= baseLine;
        } else if ((i5 & 32) != 0) {
            i2 -= glyphHeight;
        } else if ((i5 & 2) != 0) {
            i2 -= glyphHeight >> 1;
        }
        if ((i5 & 1) != 0) {
            i -= measureRange(sArr, i3, i4) >> 1;
        } else if ((i5 & 8) != 0) {
            i -= measureRange(sArr, i3, i4);
        }
        int i9 = i2 + baseLine;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i11 = i3; i11 <= i4; i11++) {
            int i12 = sArr[i11] & 65535;
            // 65535 is skipped, 65534 marks a line break and only advances by a space
            if (i12 != 65535) {
                if (i12 != 65534) {
                    drawGlyph(graphics, i12, i, i9);
                    i += glyphAdvance[i12] + letterSpacing;
                } else {
                    i += spaceWidth;
                }
            }
        }
        // drawGlyph narrows the clip for each glyph, so the caller's clip is restored here once
        // more at the end.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A compound glyph draws its two parts recursively, offset from the pen. If the second part's
     * x is negative the parts swap sides: with x offsets 3 and -5, the first part is drawn at pen
     * + 5 and the second at the pen.
     */
    private static void drawGlyph(Graphics graphics, int i, int i2, int i3) {
        int i4;
        int i5;
        if (glyphCompoundIndex[i] != -1) {
            int i7 = glyphCompoundIndex[i];
            if (compoundPartX[i7 + 1] < 0) {
                i5 = -compoundPartX[i7 + 1];
                i4 = 0;
            } else {
                i4 = compoundPartX[i7 + 1];
                i5 = compoundPartX[i7];
            }
            drawGlyph(graphics, compoundPartGlyph[i7], i2 + i5, i3 + compoundPartY[i7]);
            int i8 = i7 + 1;
            drawGlyph(graphics, compoundPartGlyph[i8], i2 + i4, i3 + compoundPartY[i8]);
            return;
        }
        // A simple glyph's cell is glyphAdvance wide and glyphWidth tall, with its top at the
        // baseline minus glyphYOffset. The whole sheet frame is drawn shifted by the cell's sheet
        // position, and the clip is narrowed to the cell within the caller's clip, so only that
        // cell shows.
        int i9 = i2;
        int i10 = i3 - glyphYOffset[i];
        byte b = glyphAdvance[i];
        byte b2 = glyphWidth[i];
        // Sheet positions are read unsigned, 0 to 255.
        int i11 = glyphSrcX[i] & 255;
        int i12 = glyphSrcY[i] & 255;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int i13 = i9;
        int i14 = i10;
        boolean z = false;
        if (i9 <= clipX && clipX < i9 + b) {
            i13 = clipX;
        } else if (clipX >= i9 + b) {
            z = true;
        }
        if (i10 <= clipY && clipY < i10 + b2) {
            i14 = clipY;
        } else if (clipY >= i10 + b2) {
            z = true;
        }
        if (clipX + clipWidth < i9 || clipY + clipHeight < i10) {
            z = true;
        }
        int i17 = (i9 + b <= clipWidth + clipX ? i9 + b : clipX + clipWidth) - i13;
        int i18 = (i10 + b2 <= clipHeight + clipY ? i10 + b2 : clipY + clipHeight) - i14;
        // Cells wholly outside the clip are skipped; the width and height just computed are only
        // meaningful when z is false.
        if (z) {
            return;
        }
        graphics.setClip(i13, i14, i17, i18);
        currentSheet.drawFrame(graphics, i9 - i11, i10 - i12, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int measureWidth(short[] sArr) {
        return measureRange(sArr, 0, sArr.length - 1);
    }

    /**
     * Width of the widest line in glyphs i through i2 inclusive. Each glyph adds its advance plus
     * letterSpacing, and 65534 starts a new line. One trailing letterSpacing is removed: advances
     * 4 and 5 with spacing 1 give (4+1)+(5+1)-1 = 10. An empty or null range gives -letterSpacing.
     */
    private static int measureRange(short[] sArr, int i, int i2) {
        int i3 = 0;
        int i4 = 0;
        if (sArr != null) {
            for (int i5 = i; i5 <= i2; i5++) {
                int i6 = sArr[i5] & 65535;
                if (i6 != 65535) {
                    if (i6 != 65534) {
                        i4 += glyphAdvance[i6] + letterSpacing;
                    } else {
                        if (i4 > i3) {
                            i3 = i4;
                        }
                        i4 = 0;
                    }
                }
            }
        }
        return (i4 > i3 ? i4 : i3) - letterSpacing;
    }

    public static int countLines(short[] sArr, int i) {
        return (splitLines(sArr, i).length - 4) / 2;
    }

    public static void setSpriteFrame(int i) {
        currentSheet.setCurrentFrame(i);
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
     * Only A-Z and a-z count, with glyphYOffset taken as the height above the baseline.
     */
    private static void computeMaxSizes() {
        int length = charTable.length;
        maxUpperWidth = 0;
        maxUpperHeight = 0;
        maxWidth = 0;
        maxHeight = 0;
        for (int i = 0; i < length; i++) {
            if (isLetter(charTable[i])) {
                if (glyphWidth[i] > maxWidth) {
                    maxWidth = glyphWidth[i];
                }
                if (glyphYOffset[i] > maxHeight) {
                    maxHeight = glyphYOffset[i];
                }
                if (isUpperLetter(charTable[i])) {
                    if (glyphWidth[i] > maxUpperWidth) {
                        maxUpperWidth = glyphWidth[i];
                    }
                    if (glyphYOffset[i] > maxUpperHeight) {
                        maxUpperHeight = glyphYOffset[i];
                    }
                }
            }
        }
    }

    private static void savePageState(int i) {
        pageGlyphData[i][0] = glyphWidth;
        pageGlyphData[i][1] = glyphAdvance;
        pageGlyphData[i][2] = glyphYOffset;
        pageGlyphData[i][3] = compoundPartX;
        pageGlyphData[i][4] = compoundPartY;
        pageCompoundParts[i][0] = compoundPartGlyph;
        pageSrcOffsets[i][0] = glyphSrcX;
        pageSrcOffsets[i][1] = glyphSrcY;
        pageCompoundIndex[i] = glyphCompoundIndex;
        pageHeaders[i][0] = spaceWidth;
        pageHeaders[i][1] = baseSpacing;
        pageHeaders[i][2] = glyphHeight;
        pageHeaders[i][3] = baseLine;
        pageHeaders[i][4] = compoundGlyphCount;
        pageHeaders[i][5] = tailValue;
        pageSheets[i] = currentSheet;
    }

    private static void restorePageState(int i) {
        glyphWidth = pageGlyphData[i][0];
        glyphAdvance = pageGlyphData[i][1];
        glyphYOffset = pageGlyphData[i][2];
        compoundPartX = pageGlyphData[i][3];
        compoundPartY = pageGlyphData[i][4];
        compoundPartGlyph = pageCompoundParts[i][0];
        glyphSrcX = pageSrcOffsets[i][0];
        glyphSrcY = pageSrcOffsets[i][1];
        glyphCompoundIndex = pageCompoundIndex[i];
        spaceWidth = (byte) pageHeaders[i][0];
        baseSpacing = (byte) pageHeaders[i][1];
        glyphHeight = pageHeaders[i][2];
        baseLine = pageHeaders[i][3];
        compoundGlyphCount = pageHeaders[i][4];
        tailValue = pageHeaders[i][5];
        currentSheet = pageSheets[i];
    }

    private static int findStringSlot(int i) {
        for (int i2 = 0; i2 < stringSlots; i2++) {
            if (stringIds[i2] == i) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Builds the full glyph array for compact slot i. A placeholder pair takes two entries and is
     * replaced by its sub-string: 5 entries with one pair and a 7-glyph sub-string give 5 - 2 + 7
     * = 10. Sub-strings come from getHelpText on first use and stay in subStrings until
     * clearStringCache.
     */
    private static short[] expandString(int i) {
        int i2;
        short[] sArr = compactStrings[i];
        int length = sArr.length;
        // 65535 followed by an index is replaced by that sub-string
        for (int i3 = 0; i3 < sArr.length; i3++) {
            if ((sArr[i3] & 65535) == 65535) {
                length -= 2;
                i3++;
                short s = sArr[i3];
                if (subStrings[s] == null) {
                    subStrings[s] = getHelpText(s);
                }
                length += subStrings[s].length;
            }
        }
        short[] sArr2 = new short[length];
        int i4 = 0;
        for (int i5 = 0; i5 < sArr.length; i5++) {
            if ((sArr[i5] & 65535) != 65535) {
                sArr2[i4] = sArr[i5];
                i4++;
            } else {
                int i6 = i5 + 1;
                int i7 = 0;
                while (true) {
                    i2 = i4;
                    if (i7 >= subStrings[sArr[i6]].length) {
                        break;
                    }
                    sArr2[i4] = subStrings[sArr[i6]][i7];
                    i7++;
                    i4++;
                }
                i5 = i6;
                i4 = i2;
            }
        }
        return sArr2;
    }

    /**
     * The next use expands strings and builds sub-strings again, so state-dependent text, such as
     * the info URL entry, is rebuilt.
     */
    public static void clearStringCache() {
        if (expandedStrings != null) {
            for (int i = 0; i < 25; i++) {
                expandedStrings[i] = null;
            }
        }
        if (subStrings != null) {
            for (int i2 = 0; i2 < 57; i2++) {
                subStrings[i2] = null;
            }
        }
    }

    /**
     * Reads a 16-bit count, then that many big-endian shorts. If reading the count fails the
     * result is null; a later failure leaves the rest of the array zero.
     */
    private static short[] readShortArray(DataInputStream dataInputStream) {
        short[] values = null;
        try {
            short count = dataInputStream.readShort();
            values = new short[count];
            for (int i = 0; i < count; i++) {
                values[i] = (short) (((dataInputStream.readByte() & 255) << 8) + (dataInputStream.readByte() & 255));
            }
        } catch (Exception unused) {
        }
        return values;
    }

    private static String readUtfString(DataInputStream dataInputStream) {
        String str = null;
        try {
            str = dataInputStream.readUTF();
        } catch (Exception unused) {
        }
        return str;
    }

    /**
     * Returns the cached split for string id i at width i2. An entry is reused only when width,
     * letterSpacing and page all match; otherwise it is rebuilt in the same slot.
     */
    private static short[] getLines(int i, int i2) {
        int findLineSlot = findLineSlot(i, true);
        if (lineCache[findLineSlot] == null || lineCache[findLineSlot][1] != i2 || lineCache[findLineSlot][2] != letterSpacing || lineCache[findLineSlot][3] != currentPage) {
            lineCache[findLineSlot] = splitLines(getGlyphs(i), i2);
            lineCache[findLineSlot][0] = (short) i;
        }
        return lineCache[findLineSlot];
    }

    // result: id, width, spacing, page, then pairs of (last index, line width)
    private static short[] splitLines(short[] sArr, int i) {
        // Each glyph can close at most one line, so 2 entries per glyph plus the 4-entry header
        // always fit. The line count is (length - 4) / 2, and an empty string has no lines.
        int[] iArr = new int[(sArr.length * 2) + 4];
        iArr[0] = -1;
        iArr[1] = i;
        iArr[2] = letterSpacing;
        iArr[3] = currentPage;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 4;
        short s = 0;
        while (true) {
            int i7 = s;
            if (s >= sArr.length) {
                break;
            }
            // A 65534 glyph ends the line at its own index, with the running width before it as
            // the line width.
            if ((sArr[i7] & 65535) == 65534) {
                int i8 = i6 + 1;
                iArr[i6] = i7;
                i6 = i8 + 1;
                iArr[i8] = i5;
                i4 = i7 + 1;
                i5 = 0;
                i3 = 0;
                i2 = i7;
                s = (short) (i7 + 1);
            } else {
                // Glyph 0 is the break opportunity. The last one seen, and the width before it,
                // are remembered.
                if (sArr[i7] == 0) {
                    i2 = i7;
                    i3 = i5;
                }
                i5 += (sArr[i7] & 65535) != 65534 ? glyphAdvance[sArr[i7] & 65535] + letterSpacing : spaceWidth;
                // The trailing letterSpacing does not count, so with width 40 and spacing 1 the
                // line wraps once its running width passes 41.
                if (i5 > i + letterSpacing) {
                    // With no usable break point on this line (none yet, or the same one that
                    // ended the previous line), the line is cut just before the current glyph.
                    if (i2 == 0 || (i6 > 4 && i2 == iArr[i6 - 2])) {
                        int i9 = i7 - 1;
                        i2 = i9;
                        i3 = measureRange(sArr, i4, i9);
                    }
                    int i10 = i6 + 1;
                    iArr[i6] = i2;
                    i6 = i10 + 1;
                    iArr[i10] = i3;
                    // The next line starts after the break, and its running width is re-measured
                    // from there up to the current glyph.
                    i4 = i2 + 1;
                    i5 = measureRange(sArr, i4, i7);
                }
                s = (short) (i7 + 1);
            }
        }
        // A final line is added unless the string ended right after a break.
        if (sArr.length > 0 && i4 != sArr.length) {
            int i11 = i6 + 1;
            iArr[i6] = sArr.length - 1;
            int i12 = i11 + 1;
            iArr[i11] = i5;
            i6 = i12;
        }
        short[] sArr2 = new short[i6];
        for (int i13 = 0; i13 < i6; i13++) {
            sArr2[i13] = (short) iArr[i13];
        }
        return sArr2;
    }

    /**
     * Returns the slot holding id i. On a miss with z set, it returns the first empty slot, or
     * else evicts and returns the slot at lineCacheNext, round robin over 5. On a miss without z
     * it returns -1, which evictLineSlot ignores.
     */
    private static int findLineSlot(int i, boolean z) {
        int i3 = -1;
        for (int i4 = 0; i4 < 5; i4++) {
            if (lineCache[i4] == null) {
                if (z && i3 < 0) {
                    i3 = i4;
                }
            } else if (lineCache[i4][0] == i) {
                return i4;
            }
        }
        if (i3 >= 0) {
            return i3;
        }
        if (z) {
            int i5 = lineCacheNext;
            evictLineSlot(lineCacheNext);
            return i5;
        }
        return -1;
    }

    private static void evictLineSlot(int i) {
        if (i < 0 || i >= 5 || lineCache[i] == null) {
            return;
        }
        if (lineCacheNext == i) {
            lineCacheNext = (byte) ((lineCacheNext + 1) % 5);
        }
        lineCache[i] = null;
    }

    /**
     * Makes room for 713 string ids, 7 sections, 25 compact slots and 57 sub-strings; the clearing
     * loops elsewhere rely on the same counts.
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
        for (int i2 = 0; i2 < 25; i2++) {
            stringIds[i2] = -1;
        }
        subStrings = new short[57][];
    }

    /**
     * Resource "I" holds a key count byte and the largest key byte, then a key byte and a UTF name
     * for each key. keyedStrings is indexed by key id, so it has largest + 1 entries. Only keys
     * whose pack file exists get a name.
     */
    public static void loadStringIndex() {
        try {
            DataInputStream stream = Game.openResource("I");
            int readByte = stream.readByte();
            int readByte2 = stream.readByte();
            keyedStrings = new short[readByte2 + 1][];
            keyIds = new int[readByte];
            int i = 0;
            for (int i2 = 0; i2 < readByte; i2++) {
                keyIds[i2] = stream.readByte();
                if (packExists(keyIds[i2])) {
                    keyedStrings[keyIds[i2]] = toGlyphs(readUtfString(stream));
                    i++;
                } else {
                    readUtfString(stream);
                }
            }
            stream.close();
            keyedCount = i;
            // The file is read a second time to fill keyedIndexes, whose size is only known once
            // the first pass has counted the existing packs.
            keyedIndexes = new int[keyedCount];
            DataInputStream stream2 = Game.openResource("I");
            int readByte3 = stream2.readByte();
            stream2.readByte();
            int i3 = 0;
            for (int i4 = 0; i4 < readByte3; i4++) {
                keyIds[i4] = stream2.readByte();
                readUtfString(stream2);
                if (packExists(keyIds[i4])) {
                    keyedIndexes[i3] = i4;
                    i3++;
                }
            }
            stream2.close();
        } catch (Exception unused) {
        }
    }

    /**
     * Clears the compact slots first, because loadPack reuses slots by id and the old pack's
     * strings would otherwise stay. Each section loaded under another pack id is then reloaded
     * from the new pack. Line splits and expansions are dropped because they came from the old
     * text.
     */
    public static void setPackId(int i) {
        packId = (byte) i;
        stringSlots = 0;
        for (int i2 = 0; i2 < 25; i2++) {
            stringIds[i2] = -1;
        }
        for (int i3 = 0; i3 < 7; i3++) {
            if (packHeader[i3] != -1) {
                loadPack(i3);
            }
        }
        for (int i4 = 0; i4 < 5; i4++) {
            lineCache[i4] = null;
        }
        clearStringCache();
    }

    private static boolean packExists(int i) {
        boolean z = false;
        try {
            DataInputStream stream = Game.openResource("PACK" + i);
            if (stream != null) {
                z = true;
                stream.close();
            }
        } catch (Exception unused) {
            z = false;
        }
        return z;
    }

    /**
     * Loads section i of the current pack file. The file starts with one 16-bit offset per
     * section, counted from just past that entry because skip is relative. For section 2 the entry
     * is bytes 4-5, and the data begins at 6 + offset. Section data is the first string id, a
     * count, then that many length-prefixed short arrays. A section already loaded for this packId
     * is skipped.
     */
    public static void loadPack(int i) {
        if (packHeader[i] == packId) {
            return;
        }
        try {
            DataInputStream stream = Game.openResource("PACK" + ((int) packId));
            stream.skip(i * 2);
            int readUnsignedShort = stream.readUnsignedShort();
            stream.skip(readUnsignedShort);
            short s = 0;
            short s2 = 0;
            try {
                s = stream.readShort();
                s2 = stream.readShort();
            } catch (Exception unused) {
            }
            // A missing id or count leaves both at 0, so the section loads no strings but is still
            // marked loaded.
            packHeader[i + 7] = s;
            packHeader[i + 14] = s2;
            for (int i2 = 0; i2 < s2; i2++) {
                int i3 = s + i2;
                stringData[i3] = readShortArray(stream);
                boolean z = false;
                for (int i4 = 0; i4 < stringData[i3].length; i4++) {
                    if ((stringData[i3][i4] & 65535) == 65535) {
                        z = true;
                    }
                }
                // strings with placeholders are kept compact and expanded on demand
                if (z) {
                    int i5 = -1;
                    for (int i6 = 0; i6 < stringSlots; i6++) {
                        if (stringIds[i6] == i3) {
                            i5 = i6;
                        }
                    }
                    // Reloading an id reuses its compact slot; new ids take the next of the 25
                    // slots.
                    if (i5 == -1) {
                        compactStrings[stringSlots] = stringData[i3];
                        short[] sArr = stringIds;
                        int i7 = stringSlots;
                        stringSlots = i7 + 1;
                        sArr[i7] = (short) i3;
                    } else {
                        compactStrings[i5] = stringData[i3];
                        stringIds[i5] = (short) i3;
                    }
                    // Nulling the entry routes getGlyphs to the compact slot.
                    stringData[i3] = null;
                }
            }
            stream.close();
            System.gc();
            // The section is marked only after it was fully read; an exception before this leaves
            // its mark unchanged.
            packHeader[i] = (short) packId;
            if (!packsDirty) {
                packsDirty = true;
            }
        } catch (Exception unused2) {
        }
    }

    /**
     * Drops the strings of section i by id range, together with their expansions and cached line
     * splits, and marks the section unloaded (-1).
     */
    public static void unloadPack(int i) {
        if (packHeader[i] == -1) {
            return;
        }
        int i2 = packHeader[i + 7];
        short s = packHeader[i + 14];
        for (int i3 = 0; i3 < s; i3++) {
            stringData[i2] = null;
            int findStringSlot = findStringSlot(i2);
            if (findStringSlot >= 0) {
                expandedStrings[findStringSlot] = null;
            }
            evictLineSlot(findLineSlot(i2, false));
            i2++;
        }
        packHeader[i] = -1;
    }

    public static void unloadAllPacks() {
        for (int i = 0; i < 7; i++) {
            unloadPack(i);
        }
    }

    public static void drawGlyphs(Graphics graphics, short[] sArr, int i, int i2, int i3) {
        drawGlyphsAlignedRange(graphics, sArr, 0, sArr.length - 1, i, i2, i3);
    }

    public static void drawStringById(Graphics graphics, int i, int i2, int i3, int i4) {
        short[] glyphs = getGlyphs(i);
        drawGlyphsAlignedRange(graphics, glyphs, 0, glyphs.length - 1, i2, i3, i4);
    }

    /**
     * x is resolved here, and the horizontal anchor bits are cleared so drawGlyphRange does not
     * shift it again. Vertical bits pass through unchanged.
     */
    private static void drawGlyphsAlignedRange(Graphics graphics, short[] sArr, int i, int i2, int i3, int i4, int i5) {
        int i6 = i3;
        int i7 = i5;
        if ((i5 & 1) != 0) {
            i6 = i3 - (measureRange(sArr, i, i2) >> 1);
            i7 = i5 & (-2);
        } else if ((i5 & 8) != 0) {
            i6 = i3 - measureRange(sArr, i, i2);
            i7 = i5 & (-9);
        }
        drawGlyphRange(graphics, sArr, i6, i4, i, i2, i7 | 16);
    }

    /**
     * Draws the scrolling text from line i5. Lines wholly before scrollPos are drawn in full. The
     * line holding scrollPos is drawn only up to it, and the method then returns false. Returns
     * true when every line from i5 is shown, and false when it stops early.
     */
    public static boolean drawScroll(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6) {
        short[] glyphs;
        short[] sArr3;
        if (scrollFromText) {
            glyphs = toGlyphs(scrollText);
            sArr3 = splitLines(glyphs, i3);
        } else {
            glyphs = getGlyphs(scrollRecord);
            sArr3 = getLines(scrollRecord, i3);
        }
        int length = (sArr3.length - 4) / 2;
        if (i5 >= length) {
            return true;
        }
        int glyphHeight2 = glyphHeight + getLineSpacing();
        if ((i6 & 2) != 0) {
            int i10 = (i4 - (length * glyphHeight2)) / 2;
            i2 += i10 > 0 ? i10 : (i4 % glyphHeight2) / 2;
        }
        int i7 = 0;
        int i8 = 0;
        if ((i6 & 1) != 0) {
            i += i3 >> 1;
            i7 = 1;
        } else if ((i6 & 8) != 0) {
            i += i3;
            i8 = 1;
        }
        int i11 = (i2 + i4) - glyphHeight2;
        int i12 = 0;
        if (i5 != 0) {
            i12 = sArr3[(2 * (i5 - 1)) + 4] + 1;
        }
        int i13 = i12;
        int i14 = i2;
        int i15 = i5;
        while (i15 < length) {
            int i16 = 2 * i15;
            int i17 = 0;
            short s2 = sArr3[i16 + 4];
            // the line holding the scroll position is only drawn up to that position
            if (s2 >= scrollPos && scrollPos != glyphs.length - 1) {
                if (i7 != 0) {
                    short[] source = scrollFromText ? glyphs : stringData[scrollRecord];
                    i17 = sArr3[i16 + 4 + 1] / 2 - measureRange(source, scrollPos, s2 - scrollPos) / 2;
                }
                if (i8 != 0) {
                    short[] source = scrollFromText ? glyphs : stringData[scrollRecord];
                    i17 = sArr3[i16 + 4 + 1] - measureRange(source, scrollPos, s2 - scrollPos);
                }
                drawGlyphRange(graphics, glyphs, i - i17, i14, i13, scrollPos, 20);
                return false;
            }
            if (i7 != 0) {
                i17 = sArr3[i16 + 4 + 1] / 2;
            }
            if (i8 != 0) {
                i17 = sArr3[i16 + 4 + 1];
            }
            drawGlyphRange(graphics, glyphs, i - i17, i14, i13, sArr3[i16 + 4], 20);
            int i18 = i14 + glyphHeight2;
            if (i18 <= i11 || i15 >= length - 1) {
                i15++;
                i13 = sArr3[i16 + 4] + 1;
                i14 = i18;
            } else {
                return false;
            }
        }
        return true;
    }

    public static boolean drawWrappedById(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        return drawWrappedLines(graphics, getGlyphs(i), getLines(i, i4), i2, i3, i4, i5, i6, i7);
    }

    public static boolean drawWrappedGlyphs(Graphics graphics, short[] sArr, int i, int i2, int i3, int i4, int i5, int i6) {
        return drawWrappedLines(graphics, sArr, splitLines(sArr, i3), i, i2, i3, i4, i5, i6);
    }

    /**
     * Draws lines from i5 into a box i3 wide and i4 tall at (i, i2). Returns true if all remaining
     * lines were drawn, false if it stopped because the next line would pass the bottom. The last
     * line is always drawn, even past the bottom.
     */
    private static boolean drawWrappedLines(Graphics graphics, short[] sArr, short[] sArr2, int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = 0;
        int i8 = 0;
        int length = (sArr2.length - 4) / 2;
        if (i5 >= length) {
            return true;
        }
        int glyphHeight2 = glyphHeight + getLineSpacing();
        // With vertical centering, 3 lines of 12 in a 50-high box start 7 lower. When the lines
        // overflow, the offset is half the leftover of a partial line: 50 % 12 = 2, so 1.
        if ((i6 & 2) != 0) {
            int i9 = (i4 - (length * glyphHeight2)) / 2;
            i2 += i9 > 0 ? i9 : (i4 % glyphHeight2) / 2;
        }
        if ((i6 & 32) != 0) {
            int i10 = i4 - (length * glyphHeight2);
            if (i10 > 0) {
                i2 += i10;
            } else {
                // The last lines that fit are shown: 5 lines of 12 in a 30-high box start at line 3.
                i5 = length - (i4 / glyphHeight2);
                if (i5 < 0) {
                    i5 = 0;
                }
            }
        }
        // x moves to the box centre or right edge, and each line is then shifted back by half or
        // all of its own width.
        if ((i6 & 1) != 0) {
            i += i3 >> 1;
            i7 = 1;
        } else if ((i6 & 8) != 0) {
            i += i3;
            i8 = 1;
        }
        int i11 = (i2 + i4) - glyphHeight2;
        // Line i5 starts right after the last index of line i5 - 1.
        int i12 = 0;
        if (i5 != 0) {
            i12 = sArr2[(2 * (i5 - 1)) + 4] + 1;
        }
        int i13 = i12;
        int i14 = i2;
        int i15 = i5;
        while (i15 < length) {
            int i16 = 2 * i15;
            int i17 = 0;
            if (i7 != 0) {
                i17 = sArr2[i16 + 4 + 1] / 2;
            }
            if (i8 != 0) {
                i17 = sArr2[i16 + 4 + 1];
            }
            drawGlyphRange(graphics, sArr, i - i17, i14, i13, sArr2[i16 + 4], 20);
            int i18 = i14 + glyphHeight2;
            if (i18 <= i11 || i15 >= length - 1) {
                i15++;
                i13 = sArr2[i16 + 4] + 1;
                i14 = i18;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A null stringData entry means loadPack stored the string compact in a slot. It is expanded
     * once and kept in expandedStrings, and any line split cached for the id is dropped then,
     * since it may come from an earlier expansion.
     */
    public static short[] getGlyphs(int i) {
        if (stringData[i] == null) {
            int findStringSlot = findStringSlot(i);
            if (expandedStrings[findStringSlot] == null) {
                expandedStrings[findStringSlot] = expandString(findStringSlot);
                evictLineSlot(findLineSlot(stringIds[findStringSlot], false));
            }
            return expandedStrings[findStringSlot];
        }
        return stringData[i];
    }

    /**
     * Maps each char to its charTable position by linear search; '\n' becomes -2, which is read as
     * 65534. Any char missing from charTable makes the whole result null.
     */
    public static short[] toGlyphs(String str) {
        int length = str.length();
        char[] charArray = str.toCharArray();
        short[] sArr = new short[length];
        for (int i = 0; i < length; i++) {
            char c = charArray[i];
            if (c != '\n') {
                int i2 = 0;
                while (i2 < charTable.length && c != charTable[i2]) {
                    i2++;
                }
                if (i2 == charTable.length) {
                    return null;
                }
                sArr[i] = (short) (i2 & 65535);
            } else {
                sArr[i] = -2;
            }
        }
        return sArr;
    }

    /**
     * Inverse of toGlyphs; null gives an empty string.
     */
    public static String glyphsToString(short[] sArr) {
        if (sArr == null) {
            return "";
        }
        int length = sArr.length;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int i2 = sArr[i] & 65535;
            if (i2 == 65534) {
                stringBuffer.append('\n');
            } else {
                stringBuffer.append(charTable[i2]);
            }
        }
        return stringBuffer.toString();
    }

    public static int measureLinesById(int i, int i2) {
        return (getLines(i, i2).length - 4) / 2;
    }

    public static String getText(int i) {
        return glyphsToString(getGlyphs(i));
    }

    public static int measureText(String str) {
        return measureWidth(toGlyphs(str));
    }

    public static int measureTextById(int i) {
        return measureWidth(getGlyphs(i));
    }

    public static void setLineSpacing(int i) {
        extraLineSpacing = i;
    }

    public static int getLineSpacing() {
        return extraLineSpacing;
    }

    public static void startScroll(String str, int i) {
        scrollText = str;
        resetScroll(0, i, true);
    }

    /**
     * z selects scrollText as the source; a record scroll drops any previous text.
     */
    private static void resetScroll(int i, int i2, boolean z) {
        elapsedTime = 0L;
        scrollPos = (short) 0;
        scrollRecord = i;
        scrollSpeed = (short) i2;
        scrolling = true;
        scrollFromText = z;
        if (!z) {
            scrollText = null;
        }
    }

    /**
     * Moves the typewriter position one glyph per scrollSpeed units of elapsed time and carries
     * the remainder: speed 50 and j 120 advance two glyphs and keep 20. Returns true once the
     * position reaches the last glyph, where scrolling stops.
     */
    public static boolean advanceScroll(long j) {
        int length;
        if (scrollFromText) {
            length = scrollText.length();
        } else {
            length = getGlyphs(scrollRecord).length;
        }
        int i = length;
        if (scrolling) {
            elapsedTime += j;
            while (elapsedTime > scrollSpeed) {
                elapsedTime -= scrollSpeed;
                scrollPos = (short) (scrollPos + 1);
                if (scrollPos == i - 1) {
                    scrolling = false;
                    return true;
                }
            }
            return false;
        } else if (scrollPos == i - 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearScrollText() {
        scrollText = null;
    }

    private static RecordStore openSaveStore() {
        return openStore("Tekken2DRMS");
    }

    /**
     * An existing store is opened without create; a missing one, or any failure while listing,
     * leads to creating it.
     */
    private static RecordStore openStore(String str) {
        RecordStore recordStore = null;
        String[] strArr = null;
        try {
            strArr = RecordStore.listRecordStores();
        } catch (Exception unused) {
        }
        if (strArr != null) {
            try {
                int i;
                for (i = 0; i < strArr.length; i++) {
                    if (strArr[i].compareTo(str) == 0) {
                        recordStore = RecordStore.openRecordStore(str, false);
                        break;
                    }
                }
                if (i == strArr.length) {
                    recordStore = RecordStore.openRecordStore(str, true);
                }
            } catch (Exception unused2) {
            }
        }
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(str, true);
            } catch (Exception unused3) {
            }
        }
        try {
            // A new store (next id 1) gets 5 empty records, so setRecord on ids 1 to 5 works.
            if (recordStore.getNextRecordID() == 1) {
                initStore(recordStore);
            }
        } catch (Exception unused4) {
        }
        return recordStore;
    }

    /**
     * storeState 1 becomes 2 on the next poll. In state 2 one key set calls Game.onStoreErrorKey
     * and another clears the state.
     */
    public static void pollSaveStore() {
        if (storeState == 1) {
            storeState = (byte) 2;
        }
        if (storeState == 2) {
            if (Game.checkKeys(532480L, 532480L)) {
                Game.onStoreErrorKey();
            } else if (Game.checkKeys(4096L, 4096L)) {
                storeState = (byte) 0;
            }
        }
    }

    private static void initStore(RecordStore recordStore) {
        try {
            for (int i = 0; i < 5; i++) {
                recordStore.addRecord(new byte[0], 0, 0);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Slot i maps to record id i + 1, since record ids start at 1. After any failed write nothing
     * is read. An empty record gives null.
     */
    public static ByteArrayInputStream readRecord(int i) {
        int i2 = i + 1;
        ByteArrayInputStream byteArrayInputStream = null;
        if (storeFailed) {
            return null;
        }
        RecordStore openSaveStore = openSaveStore();
        try {
            byte[] record = openSaveStore.getRecord(i2);
            if (record != null) {
                byteArrayInputStream = new ByteArrayInputStream(record);
            }
            openSaveStore.closeRecordStore();
        } catch (Exception unused) {
        }
        return byteArrayInputStream;
    }

    /**
     * A failure to close still counts as written. Any other failure sets storeFailed for the rest
     * of the run, which disables reads and writes, and sets storeState to 1 for pollSaveStore.
     */
    public static boolean writeRecord(int i, ByteArrayOutputStream byteArrayOutputStream) {
        if (storeFailed) {
            return false;
        }
        boolean z = false;
        int i2 = i + 1;
        try {
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordStore openSaveStore = openSaveStore();
            openSaveStore.setRecord(i2, byteArray, 0, byteArray.length);
            try {
                openSaveStore.closeRecordStore();
            } catch (Exception unused) {
            }
            z = true;
        } catch (Exception unused2) {
        }
        storeFailed |= !z;
        storeState = z ? (byte) 0 : (byte) 1;
        return z;
    }

    /**
     * Clearing the id keeps resumeSounds from recreating this slot.
     */
    private static void resetPlayer(int i) {
        playerSoundIds[i] = -1;
        playerKind[i] = -1;
        closePlayer(i);
        playerLoops[i] = 0;
        if (i == loopPlayerIndex) {
            loopPlayerIndex = (byte) -1;
        }
    }

    private static void closePlayer(int i) {
        try {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
                playerStreams[i] = null;
            }
        } catch (Throwable unused) {
        }
    }

    private static void startPlayer(int i) {
        try {
            players[i].start();
            VolumeControl volumeControl = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Sound ids carry the resource number in the low 9 bits and a kind in bits 13-14; for example,
     * id 0x8003 loads resource "a3" with kind 0. On any failure the slot's id becomes -1, which
     * acquirePlayer reads as a failed load.
     */
    private static void createPlayer(int i) {
        try {
            playerStreams[i] = Game.openResource("a" + (playerSoundIds[i] & 0x1ff));
            playerKind[i] = (playerSoundIds[i] >> 13) & 3;
            players[i] = Manager.createPlayer(playerStreams[i], "audio/midi");
            players[i].prefetch();
        } catch (Throwable unused2) {
            playerSoundIds[i] = -1;
        }
    }

    private static void rewindPlayer(int i) {
        try {
            players[i].setMediaTime(0L);
        } catch (Throwable unused) {
        }
    }

    /**
     * A held pending sound with the same id is dropped too.
     */
    private static void stopPlayer(int i) {
        try {
            players[i].stop();
        } catch (Throwable unused) {
        }
        playerLoops[i] = 0;
        if (pendingSoundId == playerSoundIds[i]) {
            pendingSoundId = -1;
        }
    }

    private static void countActivePlayers() {
        activePlayers = (byte) 0;
        for (int i = 0; i < 8; i++) {
            if (players[i] != null) {
                // Only started players are counted; empty slots also lose their sound id here.
                if (players[i].getState() == 400) {
                    activePlayers = (byte) (activePlayers + 1);
                }
            } else {
                playerSoundIds[i] = -1;
            }
        }
    }

    /**
     * Parks the sound thread. Once soundAck is true the thread is inside its sleep loop and stays
     * there until releaseSoundThread, so the caller can change players without racing it. Every
     * call must be paired with releaseSoundThread, or the thread never runs another round.
     */
    private static void waitSoundThread() {
        soundPauseRequested = true;
        while (!soundAck) {
            try {
                Thread.sleep(1L);
            } catch (Exception unused) {
            }
        }
    }

    private static void releaseSoundThread() {
        soundPauseRequested = false;
    }

    public static void startSoundThread() {
        soundThreadStarted = true;
        for (int i = 0; i < 8; i++) {
            playerSoundIds[i] = -1;
        }
        soundTask = new TaskRunner(Game.taskHost);
        soundThread = new Thread(soundTask);
        soundThread.start();
    }

    /**
     * Picks a player slot for sound id i. An idle slot already holding the same id is returned
     * without reloading. Otherwise the first empty slot is used; with none, the last idle slot
     * that is not the loop player is reset and reloaded. Returns -1 when paused or when loading
     * fails, and 0 without creating a player when the kind bits are nonzero. loadingSound lets
     * pauseSounds wait until this finishes.
     */
    public static int acquirePlayer(int i) {
        loadingSound = true;
        waitSoundLock();
        if (soundPaused) {
            loadingSound = false;
            return -1;
        }
        if (((i >> 13) & 3) >= 1) {
            loadingSound = false;
            return 0;
        }
        // first empty slot and last idle slot that can be reused
        int i2 = -1;
        int i3 = -1;
        int i4;
        for (i4 = 0; i4 < 8; i4++) {
            if (players[i4] == null) {
                if (i2 < 0) {
                    i2 = i4;
                }
            } else if (players[i4].getState() != 400 && i4 != loopPlayerIndex) {
                i3 = i4;
                if (playerSoundIds[i4] == i) {
                    break;
                }
            }
        }
        if (i4 < 8) {
            loadingSound = false;
            return i4;
        }
        int i5;
        if (i2 >= 0) {
            i5 = i2;
        } else {
            i5 = i3;
            resetPlayer(i3);
        }
        playerSoundIds[i5] = i;
        createPlayer(i5);
        if (playerSoundIds[i5] < 0) {
            i5 = -1;
        }
        loadingSound = false;
        return i5;
    }

    /**
     * Hands a play request to the sound thread through a single slot, spinning until the previous
     * request has been taken. While paused, only 0x8000 sounds are kept, and only the latest one,
     * for resumeSounds to queue again.
     */
    public static void queueSound(int i, int i2) {
        waitSoundLock();
        if (soundPaused) {
            if ((i & TYPE_SFX) != 0) {
                pendingSoundId = i;
                pendingLoops = i2;
                return;
            }
            return;
        }
        while (pendingPlaySound >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception unused) {
            }
        }
        pendingPlaySound = i;
        pendingPlayLoops = i2;
    }

    /**
     * Runs on the sound thread. If any player is started, a request without the 0x8000 bit is
     * dropped. A 0x8000 request replaces the first started player only when the request has
     * strictly higher priority.
     */
    private static void playSound(int i, int i2) {
        if (soundPaused) {
            if ((i & TYPE_SFX) != 0) {
                pendingSoundId = i;
                pendingLoops = i2;
            }
            return;
        }
        if (((i >> 13) & 3) >= 1) {
            return;
        }
        countActivePlayers();
        boolean z = (i & TYPE_SFX) != 0;
        if ((z && !sfxEnabled) || (!z && !musicEnabled)) {
            return;
        }
        int i3 = 0;
        while (i3 < 8 && (players[i3] == null || players[i3].getState() != 400)) {
            i3++;
        }
        if (i3 != 8) {
            if (!z) {
                return;
            }
            // hasHigherPriority compares with >=, so on equal priority the current sound keeps
            // playing.
            if (hasHigherPriority(playerSoundIds[i3], i)) {
                return;
            }
            stopPlayer(i3);
        }
        int i5 = acquirePlayer(i);
        if (i5 < 0) {
            return;
        }
        if (z) {
            loopPlayerIndex = (byte) i5;
        }
        playerLoops[i5] = i2;
        try {
            players[i5].setLoopCount(i2);
        } catch (Throwable unused) {
        }
        try {
            players[i5].setMediaTime(0L);
        } catch (Throwable unused2) {
        }
        startPlayer(i5);
    }

    private static void waitSoundLock() {
        while (pauseLock) {
            try {
                Thread.sleep(1L);
            } catch (Exception unused) {
            }
        }
    }

    /**
     * pauseLock holds off the other entry points, which wait on it, while the players are rebuilt.
     */
    public static void resumeSounds() {
        if (soundPaused) {
            pauseLock = true;
            soundPaused = false;
            for (int i2 = 0; i2 < 8; i2++) {
                if (playerSoundIds[i2] >= 0) {
                    createPlayer(i2);
                }
            }
            // Only an endless loop count (-1) is set again on the recreated player; the loop
            // player is restarted either way.
            if (resumeSoundId >= 0 && resumeLoops != 0) {
                if (resumeLoops == -1) {
                    try {
                        players[loopPlayerIndex].setLoopCount(resumeLoops);
                    } catch (Throwable unused) {
                    }
                }
                startPlayer(loopPlayerIndex);
                playerLoops[loopPlayerIndex] = resumeLoops;
            }
            // The lock must be released before the held sound is queued, because queueSound itself
            // waits on pauseLock.
            pauseLock = false;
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
     * With z false the loop player keeps running. While paused the players are already closed, so
     * nothing is done.
     */
    public static void stopSounds(boolean z) {
        pendingSoundId = -1;
        waitSoundLock();
        if (soundPaused) {
            return;
        }
        waitSoundThread();
        for (int i = 0; i < 8; i++) {
            if ((i != loopPlayerIndex || z) && players[i] != null) {
                resetPlayer(i);
            }
        }
        if (z) {
            loopPlayerIndex = (byte) -1;
            resumeSoundId = -1;
        }
        releaseSoundThread();
        System.gc();
    }

    /**
     * Waits for acquirePlayer first, so a player being created is not closed halfway. Players are
     * closed, but playerSoundIds are kept so resumeSounds can recreate them. The loop player's
     * loop count is stored one lower when positive; -1 (endless) is kept as is.
     */
    public static void pauseSounds() {
        while (loadingSound) {
            try {
                Thread.sleep(1L);
            } catch (Exception unused) {
            }
        }
        waitSoundLock();
        if (!soundPaused) {
            soundPaused = true;
            if (loopPlayerIndex >= 0) {
                resumeLoops = playerLoops[loopPlayerIndex];
                if (resumeLoops > 0) {
                    resumeLoops--;
                }
                resumeSoundId = playerSoundIds[loopPlayerIndex];
            }
            int i = 0;
            while (i < 8) {
                closePlayer(i);
                i++;
            }
        }
    }

    /**
     * Posts a stop to the sound thread through one slot, waiting while a different stop is still
     * pending. While paused, a stop is only posted for the sound that resume would restart.
     */
    public static void requestStopSound(int i) {
        if (pendingSoundId == i) {
            pendingSoundId = -1;
        }
        if (soundPaused && i != resumeSoundId) {
            return;
        }
        if (pendingStopId != i) {
            while (pendingStopId >= 0) {
                try {
                    Thread.sleep(1L);
                } catch (Exception unused) {
                }
            }
            pendingStopId = i;
        }
    }

    /**
     * Started players are stopped; the others only lose their loop count.
     */
    private static void stopSoundById(int i) {
        for (int i2 = 0; i2 < 8; i2++) {
            if (playerSoundIds[i2] == i) {
                if (players[i2] != null && players[i2].getState() == 400) {
                    stopPlayer(i2);
                } else {
                    playerLoops[i2] = 0;
                }
            }
        }
    }

    /**
     * Parks the sound thread while all players are stopped; does nothing while paused.
     */
    public static void stopAllPlayers() {
        if (!soundPaused) {
            waitSoundThread();
            for (int i = 0; i < 8; i++) {
                if (playerSoundIds[i] >= 0) {
                    if (players[i].getState() == 400) {
                        stopPlayer(i);
                    } else {
                        playerLoops[i] = 0;
                    }
                }
            }
            loopPlayerIndex = (byte) -1;
            resumeSoundId = -1;
            releaseSoundThread();
        }
    }

    /**
     * A non-negative id asks about that one sound. -3 asks whether any started sound has the
     * 0x8000 bit. Any other negative value asks whether anything is started. State 400 is
     * Player.STARTED.
     */
    public static boolean isSoundPlaying(int i) {
        for (int i2 = 0; i2 < 8; i2++) {
            if (players[i2] != null && players[i2].getState() == 400) {
                if (i >= 0) {
                    if (i == playerSoundIds[i2]) {
                        return true;
                    }
                } else {
                    if (i == -1) {
                        return true;
                    }
                    if (i != -3) {
                        return true;
                    }
                    if ((playerSoundIds[i2] & TYPE_SFX) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs on the sound thread. Each round handles a stop first, then a restart, then a play, so a
     * stop posted for an id that is also queued to play cancels that play. After a round it sets
     * soundAck and keeps sleeping while soundPauseRequested is set, which is how waitSoundThread
     * parks it between rounds.
     */
    public static void soundThreadLoop() {
        soundRunning = true;
        do {
            if (pendingStopId >= 0) {
                stopSoundById(pendingStopId);
                if (pendingStopId == pendingPlaySound) {
                    pendingPlaySound = -1;
                }
                pendingStopId = -1;
            }
            if (pendingStopSound != -1) {
                restartPlayer(pendingStopSound);
                pendingStopSound = -1;
            }
            if (pendingPlaySound >= 0) {
                int i = pendingPlaySound;
                pendingPlaySound = -1;
                playSound(i, pendingPlayLoops);
            }
            soundAck = true;
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception unused) {
                }
            } while (soundPauseRequested);
            soundAck = false;
        } while (soundRunning);
    }

    private static void restartPlayer(int i) {
        rewindPlayer(i);
        try {
            players[i].setMediaTime(0L);
        } catch (Throwable unused) {
        }
        startPlayer(i);
    }

    public static void vibrate(int i) {
        if (vibrateEnabled) {
            try {
                Game.display.vibrate(i);
            } catch (Throwable unused) {
            }
        }
    }

    private static void stopVibrate() {
        Game.display.vibrate(0);
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * With z3 set, playback stops before the flags change.
     */
    private static void setSoundFlags(boolean z, boolean z2, boolean z3) {
        if (z3) {
            stopAllPlayers();
        }
        sfxEnabled = z;
        musicEnabled = z2;
    }

    public static void setSoundEnabled(boolean z, boolean z2) {
        setSoundFlags(z, z2, true);
    }

    /**
     * Turning vibration off also stops a vibration already running.
     */
    public static void setVibrateEnabled(boolean z) {
        vibrateEnabled = z;
        if (!vibrateEnabled) {
            stopVibrate();
        }
    }

    /**
     * Both ids index soundPriorities by their low 9 bits, so those bits must be below 5 for any
     * sound that reaches this check.
     */
    private static boolean hasHigherPriority(int i, int i2) {
        return soundPriorities[i & 0x1ff] >= soundPriorities[i2 & 0x1ff];
    }

    public static boolean hasInfoUrl() {
        return hasInfoUrlFlag;
    }

    public static boolean isPlatformRequested() {
        return platformRequested;
    }

    /**
     * The URL is taken once and cleared before the request, so a failing request is not retried.
     * platformRequested is set only when neither the request nor the pause after it threw.
     */
    public static void openPlatformUrl() {
        if (pendingUrl != null) {
            String str = pendingUrl;
            pendingUrl = null;
            try {
                ((MIDlet) Game.midlet).platformRequest(str);
                Thread.sleep(500L);
                platformRequested = true;
            } catch (Exception unused) {
            }
        }
    }

    /**
     * A missing property makes getAppProperty return null and trim throw, which leaves the flag
     * false.
     */
    public static void loadInfoUrl() {
        try {
            infoUrl = ((MIDlet) Game.midlet).getAppProperty("MIDlet-Info-URL").trim();
            if (infoUrl.length() > 0) {
                hasInfoUrlFlag = true;
            }
        } catch (Exception unused) {
            hasInfoUrlFlag = false;
        }
    }

    public static void requestInfoUrl() {
        if (hasInfoUrlFlag) {
            pendingUrl = infoUrl;
        }
    }

    /**
     * c.p holds a volume byte, two ignored bytes and a short. A zero volume keeps the default 100,
     * and a zero short leaves settingsValue at -1. A short or missing file keeps whatever was read
     * before the failure.
     */
    public static void loadSettings() {
        Game.settingsValue = -1;
        try {
            DataInputStream stream = Game.openResource("c.p");
            byte readByte = stream.readByte();
            if (readByte != 0) {
                volume = readByte;
            }
            stream.readByte();
            stream.readByte();
            int readShort = stream.readShort();
            if (readShort != 0) {
                Game.settingsValue = readShort;
            }
            stream.close();
        } catch (Throwable unused) {
        }
    }

    public static void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        usePage(0);
        setSpriteFrame(0);
        GameScreens.fillVerticalGradient(graphics, 0, 0, Game.screenWidth, Game.screenHeight >> 1, 9013641, 0);
        // The bottom half gets the extra row when the height is odd: 321 gives 160 and 161.
        GameScreens.fillVerticalGradient(graphics, 0, Game.screenHeight >> 1, Game.screenWidth, (Game.screenHeight >> 1) + (Game.screenHeight % 2), 0, 9013641);
        int lineCount = measureLinesById(1, Game.screenWidth - 10);
        int boxHeight = lineCount * (glyphHeight + getLineSpacing()) + 6;
        int boxWidth = Game.screenWidth - 10;
        int boxY = (Game.screenHeight - lineCount * (glyphHeight + getLineSpacing())) >> 1;
        GameScreens.dimArea(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
        GameScreens.drawBorder(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
        drawWrappedById(graphics, 1, 9, boxY, Game.screenWidth - 18, boxHeight, 0, 3);
    }

    public static void onKeyPress() {
        handleGameKey();
    }

    public static void drawResult(Graphics graphics) {
        GameScreens.setScoreSides(5, 4);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        usePage(0);
        GameScreens.fillVerticalGradient(graphics, 0, 0, Game.screenWidth, Game.screenHeight >> 1, 9013641, 0);
        GameScreens.fillVerticalGradient(graphics, 0, Game.screenHeight >> 1, Game.screenWidth, Game.screenHeight >> 1, 0, 9013641);
        int lineCount = measureLinesById(10, Game.screenWidth - 10);
        int boxHeight = lineCount * (glyphHeight + getLineSpacing()) + 6;
        int boxWidth = Game.screenWidth - 10;
        int boxY = (Game.screenHeight - lineCount * (glyphHeight + getLineSpacing())) >> 1;
        GameScreens.dimArea(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
        GameScreens.drawBorder(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
        drawWrappedById(graphics, 10, 9, boxY, Game.screenWidth - 18, boxHeight, 0, 3);
        GameScreens.drawBottomMarkers(graphics);
    }

    private static void handleGameKey() {
        Game.keyHandled = true;
        GameScreens.needsRedraw = true;
        switch (Game.getState()) {
            case 20:
                if (Game.activeMenu != null) {
                    Game.activeMenu.pressAt(Game.screenWidth >> 1, Game.screenHeight >> 1);
                    return;
                }
                return;
            case 50:
                GameScreens.dirty = true;
                GameScreens.leaveState(GameScreens.currentScreen);
                if (GameScreens.screenType(GameScreens.currentScreen) == 8) {
                    Game.closeScreen();
                }
                switch (GameScreens.currentScreen) {
                    case 33:
                        GameScreens.beginLevel(9);
                        return;
                    default:
                        return;
                }
            case 60:
                Game.closeScreen();
                return;
            case 70:
                Game.keyPressedFlag = true;
                return;
            default:
                return;
        }
    }

    /**
     * Returns sub-string i for placeholders in compact strings. Cases that return another id's
     * glyphs may expand placeholders of their own. Unlisted indexes give an empty string, so the
     * placeholder expands to nothing.
     */
    private static short[] getHelpText(int i) {
        String sb;
        String str = "";
        switch (i) {
            case 0:
                return getGlyphs(2);
            case 1:
                return toGlyphs("");
            case 2:
                sb = new StringBuffer().append("2\u00a0/ ").append(getText(11)).toString();
                break;
            case 3:
                sb = new StringBuffer().append("8\u00a0/ ").append(getText(12)).toString();
                break;
            case 4:
                sb = new StringBuffer().append("4\u00a0/ ").append(getText(13)).toString();
                break;
            case 5:
                sb = new StringBuffer().append("6\u00a0/ ").append(getText(14)).toString();
                break;
            case 6:
                sb = new StringBuffer().append("5\u00a0/ ").append(getText(81)).toString();
                break;
            case 7:
                sb = "*";
                break;
            case 8:
                sb = "#";
                break;
            case 9:
                String str2 = "";
                try {
                    str2 = ((MIDlet) Game.midlet).getAppProperty("MIDlet-Version").trim();
                } catch (Exception unused) {
                }
                // Internal-Version is appended after a comma only when the property exists and is
                // not empty.
                boolean z = true;
                String str3 = null;
                try {
                    str3 = ((MIDlet) Game.midlet).getAppProperty("Internal-Version").trim();
                } catch (Exception unused2) {
                    z = false;
                }
                if (z && str3.length() > 0) {
                    sb = new StringBuffer().append(str2).append(", ").append(str3).toString();
                } else {
                    sb = str2;
                }
                break;
            case 10:
                if (hasInfoUrl()) {
                    return getGlyphs(129);
                }
                sb = "";
                break;
            case 11:
                sb = new StringBuffer().append("6\u00a0/ ").append(getText(14)).toString();
                break;
            case 12:
                sb = new StringBuffer().append("4\u00a0/ ").append(getText(13)).toString();
                break;
            case 13:
                sb = new StringBuffer().append("8\u00a0/ ").append(getText(12)).toString();
                break;
            case 14:
                sb = "3";
                break;
            case 15:
                sb = "1";
                break;
            case 16:
                sb = new StringBuffer().append("6-6\u00a0/ ").append(getText(14)).append("-").append(getText(14)).toString();
                break;
            case 17:
                sb = new StringBuffer().append("4-4\u00a0/ ").append(getText(13)).append("-").append(getText(13)).toString();
                break;
            case 18:
                sb = new StringBuffer().append("2\u00a0/ ").append(getText(11)).toString();
                break;
            case 20:
                sb = "6-5";
                break;
            case 21:
                sb = new StringBuffer().append("5\u00a0/ ").append(getText(81)).toString();
                break;
            case 22:
                sb = "6-9";
                break;
            case 23:
                sb = "9";
                break;
            case 24:
                sb = "8-5\u00a0/ 8-9";
                break;
            case 25:
                sb = "5\u00a0/ 9";
                break;
            case 26:
                sb = "7";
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
                sb = "";
                break;
            case 42:
            case 43:
                sb = "";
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
                sb = str;
                break;
        }
        return toGlyphs(sb);
    }

    private GameSupport() {}
}
