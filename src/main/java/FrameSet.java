/*
 * Loads a sprite's frames and animation sequences from a binary resource, advances them over time,
 * and draws the current frame. load reads the header, fills frame storage in one of two layouts,
 * fills the per-step sequence arrays, selects sequence 0 when there is one, and then expands
 * packed palette colours. advance walks the current sequence by elapsed time and copies that
 * step's frame, image, sub offset and flips into the drawing fields. paintClipped reads those
 * fields. Copies made with the copy constructor share all frame and sequence arrays but keep their
 * own playback position.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frame set: frames plus animation sequences with per-step timing,
 * offsets and flips.
 *
 * Frames come in two layouts:
 *
 * Image layout — frames are cells of one or more images, cut in a grid.
 *
 * Pixel layout (compact) — each frame is raw palette-indexed pixel data with
 * 4-4-4-4 ARGB palettes, drawn through the canvas.
 *
 * A header word of 0x21524110 marks the extended format; any other header
 * packs image id, cell size and sequence count of a single-image set.
 */
public class FrameSet {
    /**
     * Header word that selects the extended format; any other first word is read as the packed
     * short header.
     */
    static final int MAGIC = 0x21524110;
    /**
     * The short after MAGIC must equal this, or load returns a FrameSet with no frames or
     * sequences.
     */
    static final int FORMAT_MARKER = 0x1000;
    Graphics graphics;
    /**
     * Image used by the current step in image layout; advance sets it from imageIds.
     */
    int imageIndex;
    /**
     * Cell number within the image's grid in image layout, or index into pixelData and the
     * per-frame sizes in pixel layout.
     */
    int frameIndex;
    int offsetX;
    int offsetY;

    // Per-image cell size and columns, or per-frame pixel size
    int[] frameWidths;
    int[] frameHeights;
    /**
     * Cells per image row; paintClipped uses it to turn a cell number into a grid row and column.
     */
    int[] frameCols;

    /**
     * Offset of the current sequence step; it is scaled by scale and then added to offsetX and
     * offsetY when drawing.
     */
    int subX;
    int subY;
    boolean compact;
    boolean hasSharedPalette;
    boolean flipX;
    boolean flipY;
    boolean enabled = true;

    public Image[] images;
    public int imageCount;
    public int sequenceCount;

    public int cellWidth;
    public int cellHeight;
    public int[] palette;
    public int[] sharedPalette;
    public int[][] palettes;
    public byte[][] pixelData;
    /**
     * Fixed point with 8 fraction bits: 256 draws at 1:1 and 128 at half size. Sub offsets are
     * scaled in both layouts, but the frame size is scaled only in pixel layout.
     */
    int scale = 256;
    boolean[] looping;
    boolean[][] flipXs, flipYs;
    byte[][] imageIds;
    // Per-step durations of each sequence
    public short[][] durations;
    short[][] frameNums, subXs, subYs;
    /**
     * A value of -1 means no sequence is running, so advance returns at once until setSequence is
     * called.
     */
    int sequence = -1;
    int sequenceStep;
    int sequenceTime;

    /**
     * One flag per palette, true when the palette has at most 16 colours, which means 4-bit
     * pixels. With a shared palette only slot 0 exists.
     */
    boolean[] smallPalette;

    public FrameSet() {
    }

    /** Simple constructor — wraps a single image as a grid of equal cells. */
    public FrameSet(Image img, int cw, int ch) {
        // Sequence arrays stay null here, so advance does nothing. For example, a 64-pixel-wide
        // image with cw 16 gives 4 columns; a cw of 0 throws during the division.
        images = new Image[] { img };
        frameWidths = new int[] { cw };
        frameHeights = new int[] { ch };
        frameCols = new int[] { img.getWidth() / cw };
        sequenceCount = 0;
        imageCount = 0;
        cellWidth = cw;
        cellHeight = ch;
    }

    /** Load a FrameSet from a binary resource stream. */
    public static FrameSet load(Game2 resources, int resourceId) {
        try {
            FrameSet fs = null;
            // When the resource table has no stream, a classpath file named from the upper-case
            // hex id is tried instead.
            InputStream s = Game2.openResource(resourceId);
            if (s == null)
                s = "".getClass().getResourceAsStream(
                        new StringBuffer().append("/_")
                                .append(Integer.toHexString(resourceId).toUpperCase()).append(".sex").toString());
            DataInputStream is = new DataInputStream(s);
            // This first word both picks the format and, in the short format, carries the whole
            // header.
            int magic = is.readInt();

            if (magic != MAGIC) {
                // Short format: header packs image id, cell width, cell height and sequence count
                Image img = resources.getImage(magic >> 0x18 & 0xff);
                fs = new FrameSet(img, magic >> 0x10 & 0xff, magic >> 8 & 0xff);
                int groups = magic & 0xff;
                // compact is still false here, so imageIds is allocated but never read from the
                // stream, and imageIndex stays 0.
                fs.allocateGroups(groups);
                for (int g = 0; g < groups; g++) {
                    fs.looping[g] = is.readBoolean();
                    int frames = is.readByte() & 0xff;
                    fs.allocateFrameGroup(g, frames);
                    for (int f = 0; f < frames; f++) {
                        fs.frameNums[g][f] = (short) (is.readByte() & 0xff);
                        fs.durations[g][f] = is.readShort();
                    }
                }
            } else {
                // Extended format
                fs = new FrameSet();
                // Read as a signed short, so only an exact match with FORMAT_MARKER continues.
                int fmt = is.readShort();
                if (fmt == FORMAT_MARKER) {
                    int numPal = 0;
                    // compact must be known before allocateGroups runs, because that method
                    // decides from it whether imageIds exists.
                    fs.compact = is.readBoolean();
                    fs.hasSharedPalette = is.readBoolean();

                    if (!fs.compact) {
                        // Image layout: one or more images with their own cell size
                        int numAtlases = is.readByte() & 0xff;
                        fs.images = new Image[numAtlases];
                        fs.frameWidths = new int[numAtlases];
                        fs.frameHeights = new int[numAtlases];
                        fs.frameCols = new int[numAtlases];
                        for (int i = 0; i < numAtlases; i++) {
                            fs.images[i] = resources.getImage(is.readByte() & 0xff); // image ID
                            fs.frameWidths[i] = is.readByte() & 0xff;
                            // Columns come from the image width divided by the cell width. The
                            // height byte follows the width byte in the stream.
                            fs.frameCols[i] = fs.images[i].getWidth() / fs.frameWidths[i];
                            fs.frameHeights[i] = is.readByte() & 0xff;
                        }
                    } else {
                        // Pixel layout: one shared palette or one per frame
                        if (fs.hasSharedPalette) {
                            numPal = is.readByte() & 0xff;
                            // Up to 16 colours means 4-bit pixels, so the palette is also laid out
                            // for high-nibble lookup.
                            fs.smallPalette = new boolean[] { numPal <= 16 };
                            if (fs.smallPalette[0]) {
                                // Example: 3 colours give a length of 49, and colour 2 is stored
                                // at both index 2 and index 32, so either nibble of a pixel byte
                                // finds it.
                                fs.palette = new int[(numPal << 4) + 1];
                            } else {
                                fs.palette = new int[numPal];
                            }
                            for (int i = 0; i < numPal; i++) {
                                fs.palette[i] = is.readShort();
                                if (fs.smallPalette[0])
                                    fs.palette[i << 4] = fs.palette[i];
                            }
                            fs.sharedPalette = fs.palette;
                        }
                        // Signed short, so a count above 32767 reads as negative and the array
                        // allocation throws, which load turns into null.
                        short numPixelBlocks = is.readShort(); // frame count
                        fs.pixelData = new byte[numPixelBlocks][];
                        if (!fs.hasSharedPalette) {
                            fs.smallPalette = new boolean[numPixelBlocks];
                            fs.palettes = new int[numPixelBlocks][];
                        }
                        fs.frameWidths = new int[numPixelBlocks];
                        fs.frameHeights = new int[numPixelBlocks];
                        for (int i = 0; i < numPixelBlocks; i++) {
                            // In pixel layout the width and height are stored per frame, so
                            // frameWidths is indexed by frame rather than by image.
                            int tw = fs.frameWidths[i] = is.readByte() & 0xff;
                            int th = fs.frameHeights[i] = is.readByte() & 0xff;
                            if (!fs.hasSharedPalette) {
                                numPal = is.readByte() & 0xff;
                                fs.smallPalette[i] = numPal <= 16;
                                if (fs.smallPalette[i]) {
                                    fs.palettes[i] = new int[(numPal << 4) + 1];
                                } else {
                                    fs.palettes[i] = new int[numPal];
                                }
                                for (int j = 0; j < numPal; j++) {
                                    fs.palettes[i][j] = is.readShort();
                                    if (fs.smallPalette[i])
                                        fs.palettes[i][j << 4] = fs.palettes[i][j];
                                }
                            }
                            // Allocate pixel buffer (4 bits/pixel if small palette, else 8 bits)
                            if (numPal <= 16)
                                fs.pixelData[i] = new byte[(((tw + 1) / 2) * th)];
                            else
                                fs.pixelData[i] = new byte[(tw * th)];
                            // readFully fails on a short stream, and load then returns null.
                            is.readFully(fs.pixelData[i]);
                        }
                    }

                    // Animation sequences
                    int seqs = is.readByte() & 0xff;
                    // Must come after compact is set. In pixel layout imageIds is left null, and
                    // each step reads a 16-bit frame number.
                    fs.allocateGroups(seqs);
                    for (int s2 = 0; s2 < seqs; s2++) {
                        fs.looping[s2] = is.readBoolean();
                        int steps = is.readByte() & 0xff;
                        fs.allocateFrameGroup(s2, steps);
                        for (int t = 0; t < steps; t++) {
                            if (!fs.compact) {
                                // Stored as a signed byte; advance masks it with 0xff, so ids up
                                // to 255 work.
                                fs.imageIds[s2][t] = is.readByte();
                                fs.frameNums[s2][t] = (short) (is.readByte() & 0xff);
                            } else {
                                fs.frameNums[s2][t] = is.readShort();
                            }
                            fs.subXs[s2][t] = is.readShort();
                            fs.subYs[s2][t] = is.readShort();
                            fs.durations[s2][t] = is.readShort();
                            fs.flipXs[s2][t] = is.readBoolean();
                            fs.flipYs[s2][t] = is.readBoolean();
                        }
                    }

                    // Starts playback on the first sequence; with zero sequences, sequence stays
                    // -1.
                    if (seqs > 0)
                        fs.setSequence(0);
                }
            }
            is.close();
            // Returns at once unless a sequence was set, so the short format leaves its frame at 0
            // until setSequence is called.
            fs.advance(0L);

            // Decode palette colours from 4-4-4-4 ARGB to 32-bit ARGB
            if (fs.palette != null)
                decodePalette(fs.palette);
            if (fs.palettes != null)
                for (int i = 0; i < fs.palettes.length; i++)
                    decodePalette(fs.palettes[i]);

            return fs;
        } catch (Exception ex) {
            // Any stream, image or format failure, including a missing resource, yields null
            // rather than a partly built set.
            return null;
        }
    }

    /** Expand 4-4-4-4 ARGB entries to 32-bit ARGB; each nibble becomes a channel's high nibble. */
    public static void decodePalette(int[] pal) {
        for (int i = 0; i < pal.length; i++) {
            int col = pal[i];
            // Only the low 16 bits count, so sign extension from readShort does no harm. Example:
            // 0x8F24 becomes 0x80F02040.
            pal[i] = ((col & 0xF000) << 16) | ((col & 0xF00) << 12) |
                    ((col & 0xF0) << 8) | ((col & 0xF) << 4);
            // Full alpha nibble becomes fully opaque
            if ((col & 0xF000) == 0xF000) {
                pal[i] |= 0xFF000000;
            }
        }
    }

    void allocateGroups(int n) {
        looping = new boolean[n];
        // Image ids exist only in image layout; pixel layout addresses frames directly.
        if (!this.compact)
            imageIds = new byte[n][];
        frameNums = new short[n][];
        subXs = new short[n][];
        subYs = new short[n][];
        durations = new short[n][];
        flipXs = new boolean[n][];
        flipYs = new boolean[n][];
    }

    void allocateFrameGroup(int group, int frames) {
        if (!this.compact)
            imageIds[group] = new byte[frames];
        frameNums[group] = new short[frames];
        subXs[group] = new short[frames];
        subYs[group] = new short[frames];
        durations[group] = new short[frames];
        flipXs[group] = new boolean[frames];
        flipYs[group] = new boolean[frames];
    }

    /** Copy constructor — shares palette/pixel data but owns animation state. */
    public FrameSet(FrameSet src) {
        // All frame, palette and sequence arrays are shared, so changing their contents affects
        // every copy. The sequence starts at -1 and scale starts at 256 until setSequence and
        // other setters are called.
        images = src.images;
        frameWidths = src.frameWidths;
        frameHeights = src.frameHeights;
        frameCols = src.frameCols;
        compact = src.compact;
        hasSharedPalette = src.hasSharedPalette;
        looping = src.looping;
        imageIds = src.imageIds;
        frameNums = src.frameNums;
        subXs = src.subXs;
        subYs = src.subYs;
        durations = src.durations;
        flipXs = src.flipXs;
        flipYs = src.flipYs;
        palette = src.palette;
        palettes = src.palettes;
        pixelData = src.pixelData;
        smallPalette = src.smallPalette;
    }

    public void setFrame(int n) {
        frameIndex = n;
    }

    public void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getFrameWidth() {
        // Image layout sizes by image and pixel layout sizes by frame, matching how paintClipped
        // looks them up.
        return !compact ? frameWidths[imageIndex] : frameWidths[frameIndex];
    }

    public int getFrameHeight() {
        return !compact ? frameHeights[imageIndex] : frameHeights[frameIndex];
    }

    public void paint(Graphics g) {
        paint(null, g, 0, 0, false);
    }

    public void paint(Graphics g, int x, int y) {
        paint(null, g, x, y, false);
    }

    public void paint(GameCanvas level, Graphics g, int x, int y) {
        paint(level, g, x, y, false);
    }

    public void paint(GameCanvas level, Graphics g) {
        paint(level, g, 0, 0, false);
    }

    /** Main paint routine — draws the frame, optionally clipping to current clip region. */
    public void paint(GameCanvas level, Graphics g, int x, int y, boolean applyClip) {
        // The current clip is captured so that image layout can restore it after drawing.
        paintClipped(level, g, x, y, applyClip,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /** Paint with explicit clip rectangle. Handles scaling, flipping and both layouts. */
    public void paintClipped(GameCanvas level, Graphics g, int x, int y, boolean applyClip,
            int clipX, int clipY, int clipW, int clipH) {
        if (!enabled)
            return;

        // Example: subX 10 at scale 128 adds 5 pixels; at 256 it adds 10.
        int totalX = offsetX + (subX * scale >> 8);
        int totalY = offsetY + (subY * scale >> 8);
        int currX = x + totalX;
        int currY = y + totalY;

        if (!compact) {
            // Image layout: draw the cell from its image
            Image img = images[imageIndex];
            int flipFlag = 0;
            int w = frameWidths[imageIndex];
            int h = frameHeights[imageIndex];
            // Example: frame 7 with 4 columns and 16-pixel cells gives srcX 48 and srcY equal to 1
            // cell height.
            int srcX = (frameIndex % frameCols[imageIndex]) * w;
            int srcY = (frameIndex / frameCols[imageIndex]) * h;

            // clipRect keeps the caller's clip and narrows it to the cell; setClip replaces the
            // clip with just the cell.
            if (applyClip) {
                g.clipRect(currX, currY, w, h);
            } else {
                g.setClip(currX, currY, w, h);
            }

            // Apply flipping by drawing with mirrored coords
            if (flipX) {
                // The whole image is mirrored, so the cell's source position is measured from the
                // opposite edge.
                srcX = img.getWidth() - srcX - w;
                flipFlag = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            }
            if (flipY) {
                srcY = img.getHeight() - srcY - h;
                flipFlag |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            }

            if (flipFlag != 0) {
                // The full image is drawn, shifted so the chosen cell lands at currX and currY;
                // the clip hides every other cell.
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flipFlag, currX - srcX, currY - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(img, currX - srcX, currY - srcY, Graphics.TOP | Graphics.LEFT);
            }

            // Restore clip
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            // Pixel layout: hand the frame to the canvas, scaled if needed
            int w = frameWidths[frameIndex];
            int h = frameHeights[frameIndex];
            // Example: a 20-pixel frame at scale 384 draws 30 pixels wide.
            int drawW = (w * scale) >> 8;
            int drawH = (h * scale) >> 8;
            int x1 = currX;
            int y1 = currY;
            int x2 = currX + drawW;
            int y2 = currY + drawH;

            // Clip the destination rect
            if (applyClip) {
                // The destination rectangle is cut to the clip; x2 and y2 are exclusive.
                int clipRight = clipX + clipW;
                int clipBottom = clipY + clipH;
                if (x1 < clipX)
                    x1 = clipX;
                if (y1 < clipY)
                    y1 = clipY;
                if (x2 > clipRight)
                    x2 = clipRight;
                if (y2 > clipBottom)
                    y2 = clipBottom;
                // Nothing visible after clipping
                if (x1 >= x2 || y1 >= y2)
                    return;
            }

            // A shared palette uses slot 0, otherwise the frame's own
            int pi = hasSharedPalette ? 0 : frameIndex;
            boolean smallPal = smallPalette[pi];

            // Pixel layout draws through the canvas, so level must be non-null. The overloads that
            // pass null therefore suit only image layout.
            if (scale == 256) {
                level.drawTileMasked(g, pixelData[frameIndex], smallPal, w, h,
                        hasSharedPalette ? palette : palettes[frameIndex],
                        currX, currY, flipX, flipY, x1, y1, x2, y2);
            } else {
                level.drawTileScaled(g, pixelData[frameIndex], smallPal, w, h,
                        hasSharedPalette ? palette : palettes[frameIndex],
                        currX, currY, drawW, drawH, flipX, flipY, x1, y1, x2, y2);
            }
        }
    }

    /** Advance animation by elapsed milliseconds. Handles looping and frame advancement. */
    public void advance(long ms) {
        if (looping == null || sequence == -1)
            return;

        sequenceTime += ms;
        // Skip frames if enough time has elapsed
        while (sequenceTime >= durations[sequence][sequenceStep]) {
            sequenceTime -= durations[sequence][sequenceStep];
            if (++sequenceStep == frameNums[sequence].length) {
                if (looping[sequence]) {
                    sequenceStep %= frameNums[sequence].length; // wrap
                } else {
                    // Without looping, the step stays on the last entry, and the loop keeps taking
                    // off its duration until the time drops below it.
                    sequenceStep--; // clamp at last frame
                }
            }
        }
        // Resolve the current frame's image cell and position
        if (!this.compact)
            imageIndex = imageIds[sequence][sequenceStep] & 0xff;
        setFrame(frameNums[sequence][sequenceStep]);
        subX = subXs[sequence][sequenceStep];
        subY = subYs[sequence][sequenceStep];
        flipX = flipXs[sequence][sequenceStep];
        flipY = flipYs[sequence][sequenceStep];
    }

    public void setSequence(int seq) {
        this.sequence = seq;
        // Restarting clears the elapsed time and step, and advance(0) then loads step 0 into the
        // drawing fields at once.
        sequenceTime = 0;
        sequenceStep = 0;
        advance(0L);
    }

    public int getSequence() {
        return sequence;
    }
}
