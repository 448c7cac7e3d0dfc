/*
 * Holds one picture that can exist as several frames and builds the platform Image for each frame
 * on demand. Format 32 data is a set of palettes over one array of palette indices, so frame N is
 * those indices coloured by palette N. Format 0 data is encoded image bytes for Image.createImage,
 * and its frames differ only in a run of bytes patched in before decoding. loadData parses the
 * header, setCurrentFrame builds a missing frame, and the draw methods render currentFrame. A
 * single-frame set is built inside loadData and then drops its source bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageSet {
    protected Image[] images;
    protected int frameCount;
    /**
     * Bits 4-5 of the header byte: 0 takes the encoded-bytes path and 32 the palette path.
     */
    protected byte format;
    public int width;
    public int height;
    /**
     * Per-frame byte runs for format 0; row 0 is the run already present in the encoded bytes.
     */
    protected byte[][] frameRuns;
    /**
     * Palette indices for format 32, or the whole encoded byte block for format 0; building any
     * frame reads it.
     */
    protected byte[] pixels;
    protected int[][] palette;
    protected int paletteSize;
    /**
     * Stays -1 until setCurrentFrame accepts a frame; every draw method indexes images with it.
     */
    protected int currentFrame = -1;
    protected int dataLength;
    protected int runLength;

    /**
     * Layout: a palette-size byte (0 means 256), then frameCount palettes of 4-byte little-endian
     * ARGB entries, then a 16-bit little-endian width and height, then one index byte per pixel.
     * Example: a size byte of 0 with 2 frames reads 2 × 256 × 4 = 2048 palette bytes.
     */
    private void readPalette(byte[] data, int offset, boolean mirrored) {
        this.paletteSize = data[offset] & 255;
        if (this.paletteSize == 0) {
            this.paletteSize = 256;
        }
        offset++;
        this.palette = new int[this.frameCount][this.paletteSize];
        
        for (int frame = 0; frame < this.frameCount; frame++) {
            for (int color = 0; color < this.paletteSize; color++) {
                this.palette[frame][color] = data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
                offset += 4;
            }
        }
        
        this.width = data[offset] & 255 | (data[offset + 1] & 255) << 8;
        this.height = data[offset + 2] & 255 | (data[offset + 3] & 255) << 8;
        offset += 4;
        int size = this.width * this.height;
        this.pixels = new byte[size];
        if (mirrored) {
            // copy each row right to left
            int out = 0;
            for (int row = 0; row < this.height; row++) {
                for (int col = this.width - 1; col >= 0; col--) {
                    this.pixels[out] = data[offset + col];
                    ++out;
                }
                offset += this.width;
            }
        } else {
            for (int out = 0; out < size; out++) {
                this.pixels[out] = data[offset];
                ++offset;
            }
        }
    }

    /**
     * Looks up each index in this frame's palette and passes the ARGB array to createRGBImage with
     * alpha processing on, so palette alpha gives transparency; System.gc then asks for the
     * temporary array to be collected.
     */
    private void buildImage(int frame) {
        int[] rgb;
        int size;
        rgb = new int[size = this.width * this.height];

        for (int i = 0; i < size; ++i) {
           rgb[i] = this.palette[frame][this.pixels[i] & 255];
        }
        
        this.images[frame] = Image.createRGBImage(rgb, this.width, this.height, true);
        System.gc();
    }

    /**
     * Maps the flip bits to Sprite transform constants: bit 1 becomes TRANS_MIRROR (2), bit 2
     * becomes TRANS_MIRROR_ROT180 (1), which is a vertical flip, and both together give 3,
     * TRANS_ROT180.
     */
    private void drawFlipped(Graphics g, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int destX, int destY, int anchor) {
        int regionTransform = 0;
        if ((transform & 1) != 0) {
            regionTransform = 2;
        }
        if ((transform & 2) != 0) {
            regionTransform |= 1;
        }
        g.drawRegion(this.images[this.currentFrame], srcX, srcY, srcWidth, srcHeight, regionTransform, destX, destY, anchor);
    }

    final void load(byte[] data, int offset, boolean mirrored) {
        this.loadData(data, offset, false, mirrored);
    }

    /**
     * The header byte packs the frame count into bits 0-3, so there are at most 15 frames.
     * keepData keeps palette and frameRuns after a single-frame load; pixels is released either
     * way.
     */
    final void loadData(byte[] data, int offset, boolean keepData, boolean mirrored) {
        this.frameCount = data[offset] & 15;
        this.format = (byte)(data[offset] & 48);
        if (this.format == 32) {
            this.readPalette(data, offset + 1, mirrored);
        }
        this.images = new Image[this.frameCount];
        if (this.format == 0) {
            // After the header byte come a 4-byte little-endian length and a 2-byte little-endian
            // run length, then the encoded bytes, then one further run for each frame after the
            // first.
            this.dataLength = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) << 16 | (data[offset + 4] & 255) << 24;
            this.runLength = data[offset + 5] & 255 | (data[offset + 6] & 255) << 8;
            offset += 7;
            this.pixels = new byte[this.dataLength];

            int i;
            for (i = 0; i < this.dataLength; i++) {
                this.pixels[i] = data[offset];
                offset++;
            }

            int j;
            // Width and height are read big-endian from bytes 18-19 and 22-23 of the encoded block
            // itself.
            this.width = (this.pixels[18] & 255) << 8 | this.pixels[19] & 255;
            this.height = (this.pixels[22] & 255) << 8 | this.pixels[23] & 255;
            // Frames share the encoded bytes except for runLength bytes at offset 33. Frame 0's
            // run comes from the data itself, and the other frames' runs follow it in the stream.
            if (this.frameCount > 1) {
                this.frameRuns = new byte[this.frameCount][this.runLength];

                for (i = 0; i < this.runLength; i++) {
                    this.frameRuns[0][i] = this.pixels[33 + i];
                }

                for (i = 1; i < this.frameCount; ++i) {
                    for (j = 0; j < this.runLength; ++j) {
                        this.frameRuns[i][j] = data[offset];
                        offset++;
                    }
                }
            } else if (keepData) {
                this.frameRuns = new byte[1][this.runLength];

                for (i = 0; i < this.runLength; i++) {
                    this.frameRuns[0][i] = this.pixels[33 + i];
                }
            }
        }

        // A single frame is built at once and its source released; multi-frame sets keep pixels so
        // that setCurrentFrame can build frames lazily.
        if (this.frameCount == 1) {
            this.setCurrentFrame(0);
            this.releaseData(keepData);
        }
    }

    /**
     * A frame at or past frameCount is ignored and currentFrame keeps its old value.
     */
    final void setCurrentFrame(int frame) {
        if (frame >= this.frameCount) {
            return;
        }
        if (this.images[frame] == null) {
            this.loadFrame(frame);
        }

        this.currentFrame = frame;
    }

    private void loadFrame(int frame) {
        if (frame >= this.frameCount) {
            return;
        }
        if (this.format == 32) {
            if (this.images[frame] == null) {
                this.buildImage(frame);
            }
        } else {
            // Each decode patches the shared block first, so pixels always holds the run of the
            // frame built last.
            if (this.frameCount > 1) {
                for (int i = 0; i < this.runLength; i++) {
                    this.pixels[33 + i] = this.frameRuns[frame][i];
                }
            }
            
            this.images[frame] = Image.createImage(this.pixels, 0, this.dataLength);
        }
    }

    final void drawFrame(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.images[this.currentFrame], x, y, anchor);
    }

    /**
     * Clamps the source rectangle to the image and returns early when it lies wholly outside.
     * Example with width 50: srcX -5 and srcWidth 20 become srcX 0 and srcWidth 15; srcX 40 and
     * srcWidth 20 become srcWidth 10.
     */
    final void drawClipped(Graphics g, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int destX, int destY, int anchor) {
        if (srcX >= this.width) {
            return;
        }
        if (srcY >= this.height) {
            return;
        }
        if (srcX + srcWidth <= 0) {
            return;
        }
        if (srcY + srcHeight <= 0) {
            return;
        }
        if (srcX < 0) {
            srcWidth += srcX;
            srcX = 0;
        }
        
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        
        if (srcX + srcWidth >= this.width) {
            srcWidth = this.width - srcX;
        }
        
        if (srcY + srcHeight >= this.height) {
            srcHeight = this.height - srcY;
        }
        
        if (this.format == 32) {
            this.drawFlipped(g, srcX, srcY, srcWidth, srcHeight, transform, destX, destY, anchor);
        } else {
            // Sets a clip the size of the region and draws the whole image shifted by (srcX,
            // srcY), so source pixel (srcX, srcY) lands at (destX, destY); the caller's clip is
            // replaced.
            g.setClip(destX, destY, srcWidth, srcHeight);
            if ((transform & 1) != 0) {
                return;
            }
            
            g.drawImage(this.images[this.currentFrame], destX - srcX, destY - srcY, anchor);
        }
    }

    final void unloadFrame(int frame) {
        this.images[frame] = null;
    }

    private void releaseData(boolean keepData) {
        if (!keepData) {
            this.palette = null;
            this.frameRuns = null;
        }

        this.pixels = null;
        System.gc();
    }

    /**
     * Alpha is masked off here; setPaletteColor forces it back to opaque with 0xFF000000.
     */
    final int getPaletteColor(int frame, int index) {
        return this.palette[frame][index] & 0xFFFFFF;
    }

    final void setPaletteColor(int frame, int index, int rgb) {
        this.palette[frame][index] = rgb | 0xFF000000;
    }

    /**
     * Rebuilds a frame, for example after setPaletteColor; the rebuild reads pixels, which a
     * single-frame set has already released.
     */
    final void reloadFrame(int frame) {
        this.unloadFrame(frame);
        this.loadFrame(frame);
    }

}
