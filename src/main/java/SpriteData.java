/*
 * Parses a packed sprite description and draws it through an ImageSet. The description holds image
 * frame rectangles, parts built from cells, animation groups and frame remap tables. load reads
 * the sections in a fixed order, and headerFlags picks byte or short width for most fields, so
 * every getter must test the same bit the loader used. Drawing runs drawSpriteFrame → drawFrame →
 * drawParts → drawPart. A cell is either an image frame or, recursively, another part, and flip
 * bits are XORed in at each level. The pixels come from the ImageSet frame named by
 * currentPalette, so loadWithImage must run before any draw.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteData {
    /**
     * Per-file bit mask that sets field widths and decides which optional sections exist; load
     * reads it first.
     */
    short headerFlags;
    short frameCount;
    /**
     * Frame tables hold the source rectangle in the image for each frame index, looked up after
     * remapping.
     */
    short[] frameX;
    short[] frameY;
    short[] frameWidths;
    short[] frameHeights;
    /**
     * Parts are drawable compositions of cells, and each cell is either an image frame or another
     * part.
     */
    public short partCount;
    /**
     * Anchor offsets per part. Only the byte array or the short array exists, chosen by header bit
     * 4096 for x and 8192 for y.
     */
    short[] anchorXShorts;
    byte[] anchorXBytes;
    short[] anchorYShorts;
    byte[] anchorYBytes;
    short[] partWidths;
    short[] partHeights;
    /**
     * Cell tables are indexed [part][cell]. cellFrames holds a frame index, or a part index when
     * the cell's flag has bit 4.
     */
    short[] cellCounts;
    short[][] cellFrames;
    short[][] cellXShorts;
    byte[][] cellXBytes;
    short[][] cellYShorts;
    byte[][] cellYBytes;
    byte[][] cellFlags;
    /**
     * Groups are animations: entry j of group i draws part groupParts[i][j] at offset (groupX,
     * groupY) for durations[i][j] ticks.
     */
    short groupCount;
    short[] groupSize;
    short[][] groupParts;
    short[][] groupX;
    short[][] groupY;
    short[][] durations;
    byte[][] groupFlags;
    short remapCount;
    /**
     * Frame remapping: row currentRemap maps a frame index to the rectangle actually drawn.
     */
    short[][] frameMap;
    short currentRemap;
    /**
     * The ImageSet frame used for drawing; with palette images, each frame is one palette.
     */
    int currentPalette;
    ImageSet imageSet;

    /**
     * Releases the previous tables before load allocates new ones; frameMap is reassigned at the
     * end of load instead.
     */
    private void clearArrays() {
        this.frameX = null;
        this.frameY = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.partWidths = null;
        this.partHeights = null;
        this.anchorXShorts = null;
        this.anchorXBytes = null;
        this.anchorYShorts = null;
        this.anchorYBytes = null;
        this.cellFrames = null;
        this.cellXShorts = null;
        this.cellXBytes = null;
        this.cellYShorts = null;
        this.cellYBytes = null;
        this.cellFlags = null;
        this.groupSize = null;
        this.groupParts = null;
        this.groupX = null;
        this.groupY = null;
        this.durations = null;
        this.groupFlags = null;
        this.cellCounts = null;
    }

    private void clearImageSet() {
        this.imageSet = null;
    }

    final void load(byte[] data, int offset) {
        this.clearArrays();
        // Header bits pick field widths. Bits 1 and 2 size frameX and frameY; 4 sizes the frame
        // count and remap entries; 8 sizes the part count and group cells; 256 and 512 size
        // frameWidths and frameHeights. Bits 1024 and 2048 size partWidths and partHeights; 4096
        // and 8192 size the part anchors and group positions; 16384 and bit 15 size the cell
        // positions.
        this.headerFlags = BinaryReader.readShort(data, offset);
        offset += 2;
        // The frame count is an unsigned byte, up to 255, or a signed 16-bit value when bit 4 is
        // set.
        if ((this.headerFlags & 4) == 0) {
            this.frameCount = BinaryReader.readUnsignedByte(data, offset);
            ++offset;
        } else {
            this.frameCount = BinaryReader.readShort(data, offset);
            offset += 2;
        }

        this.frameX = new short[this.frameCount];
        this.frameY = new short[this.frameCount];
        this.frameWidths = new short[this.frameCount];
        this.frameHeights = new short[this.frameCount];

        int i;
        // Each table is stored whole before the next: all frameX values, then all frameY, then the
        // widths, then the heights.
        for (i = 0; i < this.frameCount; i++) {
            if ((this.headerFlags & 1) == 0) {
                this.frameX[i] = BinaryReader.readUnsignedByte(data, offset);
                ++offset;
            } else {
                this.frameX[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }

        for (i = 0; i < this.frameCount; i++) {
            if ((this.headerFlags & 2) == 0) {
                this.frameY[i] = BinaryReader.readUnsignedByte(data, offset);
                ++offset;
            } else {
                this.frameY[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }

        for (i = 0; i < this.frameCount; i++) {
            if ((this.headerFlags & 256) == 0) {
                // One-byte widths and heights are read signed, so a value above 127 needs bit 256
                // or 512 for the two-byte form.
                this.frameWidths[i] = data[offset];
                ++offset;
            } else {
                this.frameWidths[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }

        for (i = 0; i < this.frameCount; i++) {
            if ((this.headerFlags & 512) == 0) {
                this.frameHeights[i] = data[offset];
                ++offset;
            } else {
                this.frameHeights[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }

        if ((this.headerFlags & 8) == 0) {
            this.partCount = BinaryReader.readUnsignedByte(data, offset);
            ++offset;
        } else {
            this.partCount = BinaryReader.readShort(data, offset);
            offset += 2;
        }

        // Only one anchor array per axis is allocated; getOffsetX and getOffsetY test the same
        // bits to pick it.
        if ((this.headerFlags & 4096) == 0) {
            this.anchorXBytes = new byte[this.partCount];
        } else {
            this.anchorXShorts = new short[this.partCount];
        }

        if ((this.headerFlags & 8192) == 0) {
            this.anchorYBytes = new byte[this.partCount];
        } else {
            this.anchorYShorts = new short[this.partCount];
        }

        this.partWidths = new short[this.partCount];
        this.partHeights = new short[this.partCount];
        this.cellCounts = new short[this.partCount];
        this.cellFrames = new short[this.partCount][];
        this.cellFlags = new byte[this.partCount][];
        if ((this.headerFlags & 16384) == 0) {
            this.cellXBytes = new byte[this.partCount][];
        } else {
            this.cellXShorts = new short[this.partCount][];
        }

        if ((this.headerFlags & 0x8000) == 0) {
            this.cellYBytes = new byte[this.partCount][];
        } else {
            this.cellYShorts = new short[this.partCount][];
        }

        int j;
        // Bit 128 gates the part size section. Without it, partWidths and partHeights stay 0,
        // which mirrored and vertically flipped drawing then use.
        if ((this.headerFlags & 128) != 0) {
            for (i = 0; i < this.partCount; i++) {
                if ((this.headerFlags & 1024) == 0) {
                    this.partWidths[i] = data[offset];
                    ++offset;
                } else {
                    this.partWidths[i] = BinaryReader.readShort(data, offset);
                    offset += 2;
                }
            }

            for (i = 0; i < this.partCount; i++) {
                if ((this.headerFlags & 2048) == 0) {
                    this.partHeights[i] = data[offset];
                    ++offset;
                } else {
                    this.partHeights[i] = BinaryReader.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        for (i = 0; i < this.partCount; i++) {
            if ((this.headerFlags & 4096) == 0) {
                this.anchorXBytes[i] = data[offset];
                ++offset;
            } else {
                this.anchorXShorts[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }

        for (i = 0; i < this.partCount; i++) {
            if ((this.headerFlags & 8192) == 0) {
                this.anchorYBytes[i] = data[offset];
                ++offset;
            } else {
                this.anchorYShorts[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }

        // Cell counts are one unsigned byte each, so a part has at most 255 cells. Every count is
        // read and every per-cell array sized before any cell data follows.
        for (i = 0; i < this.partCount; i++) {
            this.cellCounts[i] = BinaryReader.readUnsignedByte(data, offset);
            ++offset;
            this.cellFrames[i] = new short[this.cellCounts[i]];
            if ((this.headerFlags & 16384) == 0) {
                this.cellXBytes[i] = new byte[this.cellCounts[i]];
            } else {
                this.cellXShorts[i] = new short[this.cellCounts[i]];
            }

            if ((this.headerFlags & 0x8000) == 0) {
                this.cellYBytes[i] = new byte[this.cellCounts[i]];
            } else {
                this.cellYShorts[i] = new short[this.cellCounts[i]];
            }

            this.cellFlags[i] = new byte[this.cellCounts[i]];
        }

        // Bit 64 gates both cell flags and group flags; without it all flags stay 0, and cells and
        // entries add no flips.
        if ((this.headerFlags & 64) != 0) {
            for (i = 0; i < this.partCount; i++) {
                for (j = 0; j < this.cellCounts[i]; j++) {
                    this.cellFlags[i][j] = data[offset];
                    ++offset;
                }
            }
        }

        // Cell frame indices are always signed 16-bit, whatever the header bits say.
        for (i = 0; i < this.partCount; i++) {
            for (j = 0; j < this.cellCounts[i]; j++) {
                this.cellFrames[i][j] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }

        for (i = 0; i < this.partCount; i++) {
            for (j = 0; j < this.cellCounts[i]; j++) {
                if ((this.headerFlags & 16384) == 0) {
                    this.cellXBytes[i][j] = data[offset];
                    ++offset;
                } else {
                    this.cellXShorts[i][j] = BinaryReader.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        for (i = 0; i < this.partCount; i++) {
            for (j = 0; j < this.cellCounts[i]; j++) {
                if ((this.headerFlags & 0x8000) == 0) {
                    this.cellYBytes[i][j] = data[offset];
                    ++offset;
                } else {
                    this.cellYShorts[i][j] = BinaryReader.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        // Group count and sizes are unsigned bytes, and the sizes of all groups come before any
        // entry data.
        this.groupCount = BinaryReader.readUnsignedByte(data, offset);
        ++offset;
        this.groupSize = new short[this.groupCount];
        this.groupParts = new short[this.groupCount][];
        this.groupX = new short[this.groupCount][];
        this.groupY = new short[this.groupCount][];
        this.durations = new short[this.groupCount][];
        this.groupFlags = new byte[this.groupCount][];

        for (i = 0; i < this.groupCount; i++) {
            this.groupSize[i] = BinaryReader.readUnsignedByte(data, offset);
            ++offset;
            this.groupX[i] = new short[this.groupSize[i]];
            this.groupY[i] = new short[this.groupSize[i]];
            this.durations[i] = new short[this.groupSize[i]];
            this.groupFlags[i] = new byte[this.groupSize[i]];
            this.groupParts[i] = new short[this.groupSize[i]];
        }

        for (i = 0; i < this.groupCount; i++) {
            for (j = 0; j < this.groupSize[i]; j++) {
                // Part references use the same width as the part count, chosen by bit 8.
                if ((this.headerFlags & 8) == 0) {
                    this.groupParts[i][j] = BinaryReader.readUnsignedByte(data, offset);
                    ++offset;
                } else {
                    this.groupParts[i][j] = BinaryReader.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        for (i = 0; i < this.groupCount; i++) {
            for (j = 0; j < this.groupSize[i]; j++) {
                this.durations[i][j] = BinaryReader.readUnsignedByte(data, offset);
                ++offset;
                // 255 is stored as 0, which Sprite.advance treats as a hold that ends the
                // animation.
                if (this.durations[i][j] == 255) {
                    this.durations[i][j] = 0;
                }
            }
        }

        // Bit 32 gates the group offsets, which reuse the anchor width bits 4096 and 8192; without
        // it every offset is 0.
        if ((this.headerFlags & 32) != 0) {
            for (i = 0; i < this.groupCount; i++) {
                for (j = 0; j < this.groupSize[i]; j++) {
                    if ((this.headerFlags & 4096) == 0) {
                        this.groupX[i][j] = data[offset];
                        ++offset;
                    } else {
                        this.groupX[i][j] = BinaryReader.readShort(data, offset);
                        offset += 2;
                    }
                }
            }

            for (i = 0; i < this.groupCount; i++) {
                for (j = 0; j < this.groupSize[i]; j++) {
                    if ((this.headerFlags & 8192) == 0) {
                        this.groupY[i][j] = data[offset];
                        ++offset;
                    } else {
                        this.groupY[i][j] = BinaryReader.readShort(data, offset);
                        offset += 2;
                    }
                }
            }
        }

        if ((this.headerFlags & 64) != 0) {
            for (i = 0; i < this.groupCount; i++) {
                for (j = 0; j < this.groupSize[i]; j++) {
                    if ((this.headerFlags & 64) != 0) {
                        this.groupFlags[i][j] = data[offset];
                        ++offset;
                    }
                }
            }
        }

        this.remapCount = data[offset];
        ++offset;
        // Row 0 is the identity mapping; rows 1..remapCount come from the data.
        this.frameMap = new short[this.remapCount + 1][this.frameCount];

        for (i = 0; i < this.frameCount; i++) {
            this.frameMap[0][i] = (short)i;
        }

        // Each remap row holds frameCount entries, in the same width as the frame count (bit 4).
        for (i = 1; i <= this.remapCount; i++) {
            for (j = 0; j < this.frameCount; j++) {
                if ((this.headerFlags & 4) == 0) {
                    this.frameMap[i][j] = BinaryReader.readUnsignedByte(data, offset);
                    ++offset;
                } else {
                    this.frameMap[i][j] = BinaryReader.readShort(data, offset);
                    offset += 2;
                }
            }
        }

    }

    /**
     * Replaces the ImageSet with a fresh, unmirrored one loaded from data at offset. drawPart uses
     * imageSet, so this must run before drawing.
     */
    final void loadWithImage(byte[] data, int offset, boolean keepData) {
        this.clearImageSet();
        this.imageSet = new ImageSet();
        this.imageSet.loadData(data, offset, keepData, false);
    }

    final void drawFrame(Graphics g, int part, int x, int y, int transform) {
        this.drawParts(g, part, x, y, transform, true);
    }

    /**
     * Resolves the entry to its part, adds the entry offset and XORs the entry flags into
     * transform, so an entry flip toggles the sprite's flip.
     */
    final void drawSpriteFrame(Graphics g, int group, int index, int x, int y, int transform) {
        this.drawFrame(g, this.groupParts[group][index], x + this.groupX[group][index], y + this.groupY[group][index], transform ^ this.groupFlags[group][index]);
    }

    /**
     * Places the part so its anchor lands at (x, y), then draws cells from last to first, so cell
     * 0 ends up on top. With anchored false the anchor is added first, which puts an unflipped
     * part's top-left at (x, y).
     */
    private void drawParts(Graphics g, int part, int x, int y, int transform, boolean anchored) {
        if (!anchored) {
            x += this.getOffsetX(part);
            y += this.getOffsetY(part);
        }

        // A horizontal flip mirrors the part across partWidths[part], rebuilding the left edge
        // from the other side of the anchor.
        int left = (transform & 1) == 0 ? x - this.getOffsetX(part) : x - this.partWidths[part] + this.getOffsetX(part);
        int top = y - this.getOffsetY(part);
        if ((transform & 2) != 0) {
            // A vertical flip raises the part by half of partHeights[part], so 20 moves it up 10.
            top -= this.partHeights[part] >> 1;
        }

        byte[] flags = this.cellFlags[part];
        short[] frames = this.cellFrames[part];

        int cell;
        for (cell = this.cellCounts[part] - 1; cell >= 0; cell--) {
            short frame = frames[cell];
            int cellX;
            // Example: x 100, anchor 10, part width 40, cell x 5, frame width 8. Unflipped, left
            // is 90 and the cell spans 95-103. Flipped, left is 70 and cellX is 70 + 40 - 5 - 8 =
            // 97, spanning 97-105, the mirror of the unflipped span about x.
            if ((transform & 1) == 0) {
                cellX = left + this.getCellX(part, cell);
            } else {
                // Mirrored image cells also subtract the frame's width from frameWidths. Nested
                // parts skip this because they mirror themselves.
                cellX = left + this.partWidths[part] - this.getCellX(part, cell);
                if ((flags[cell] & 4) == 0) {
                    cellX -= this.frameWidths[frame];
                }
            }

            int cellY = top + this.getCellY(part, cell);
            // flag 4 marks a nested part instead of an image frame
            if ((flags[cell] & 4) == 0) {
                // Cell flags are XORed into transform, so a flipped cell inside a flipped part
                // draws unflipped.
                this.drawPart(g, frame, cellX, cellY, transform ^ flags[cell]);
            } else {
                // A nested part recurses through drawFrame, anchored at the cell position and
                // carrying the combined flips.
                this.drawFrame(g, frame, cellX, cellY, transform ^ flags[cell]);
            }
        }

    }

    private void drawPart(Graphics g, int frame, int x, int y, int transform) {
        // The frameMap row named by currentRemap remaps the frame. The four per-frame tables are
        // then read as source x, y, width and height in the image.
        short mapped = this.frameMap[this.currentRemap][frame];
        short srcX = this.frameX[mapped];
        short srcY = this.frameY[mapped];
        short srcWidth = this.frameWidths[mapped];
        short srcHeight = this.frameHeights[mapped];
        // Only flip bits 1 and 2 reach the ImageSet, so a transform of 0x203 gives flip 3.
        byte flip = 0;
        if ((transform & 1) != 0) {
            flip = 1;
        }

        if ((transform & 2) != 0) {
            flip |= 2;
        }

        // Selects the currentPalette frame on every draw. A value at or past the ImageSet's frame
        // count is ignored, and the previous frame stays current.
        this.imageSet.setCurrentFrame(this.currentPalette);
        this.imageSet.drawClipped(g, srcX, srcY, srcWidth, srcHeight, flip, x, y, 0);
    }

    final int getOffsetX(int part) {
        return (this.headerFlags & 4096) == 0 ? this.anchorXBytes[part] : this.anchorXShorts[part];
    }

    final int getOffsetY(int part) {
        return (this.headerFlags & 8192) == 0 ? this.anchorYBytes[part] : this.anchorYShorts[part];
    }

    final int getNegOffsetX(int part) {
        return -this.getOffsetX(part);
    }

    final int partWidth(int part) {
        return this.partWidths[part];
    }

    final int partHeight(int part) {
        return this.partHeights[part];
    }

    /**
     * Cell positions use bits 16384 and 0x8000, and the one-byte form is signed, so it covers
     * -128..127.
     */
    private int getCellX(int part, int cell) {
        return (this.headerFlags & 16384) == 0 ? this.cellXBytes[part][cell] : this.cellXShorts[part][cell];
    }

    private int getCellY(int part, int cell) {
        return (this.headerFlags & 0x8000) == 0 ? this.cellYBytes[part][cell] : this.cellYShorts[part][cell];
    }

    public final void setPalette(int palette) {
        this.setPaletteAt(palette, true);
    }

    /**
     * With unloadPrevious, switching palettes drops the old palette's Image so that only the new
     * one stays built; passing the palette already set unloads nothing.
     */
    public final void setPaletteAt(int palette, boolean unloadPrevious) {
        // Negative palettes are ignored.
        if (palette < 0) {
            return;
        }
        if (unloadPrevious && palette != this.currentPalette) {
            this.imageSet.unloadFrame(this.currentPalette);
        }
        this.currentPalette = palette;
    }

}
