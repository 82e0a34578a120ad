import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary data into src/main/resources, in the formats that
 * GameCanvas.loadLevel, the Sprite constructor and FrameSet.load read:
 * placeholder images in flat colours, the image font, frame sets, sprite
 * definitions and the two levels. Run from the project root:
 * java data/MakeData.java
 */
public class MakeData {
    /**
     * Relative path, so this only lands in the right place when run from the project root.
     */
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        images();
        frameSets();
        sprites();
        levels();
    }

    // ---- images -------------------------------------------------------

    /** Image id: a row of cw x ch cells, each one flat colour (ARGB). */
    static void strip(int id, int cw, int ch, int... colors) throws Exception {
        // One cell per colour side by side; tileset 0x40 with 15 colours of 16 x 8 becomes a 240 x
        // 8 image.
        BufferedImage img = new BufferedImage(cw * colors.length, ch, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < colors.length; i++)
            for (int y = 0; y < ch; y++)
                for (int x = 0; x < cw; x++)
                    img.setRGB(i * cw + x, y, colors[i]);
        // The name is "_" plus the upper-case hex id without padding: 0x40 gives "_40.png" and 14
        // gives "_E.png".
        ImageIO.write(img, "png", new File(OUT + "_" + hex(id) + ".png"));
    }

    static void images() throws Exception {
        strip(0, 176, 220, 0xFF203060);                  // splash
        strip(2, 176, 220, 0xFF406020);                  // title
        strip(20, 64, 64, 0x00000000);                   // spotlight: clear, the rest of the screen goes black
        strip(23, 176, 45, 0xFF5A3A1A);                  // HUD
        strip(24, 37, 7, 0xFFE02020);                    // health bar
        strip(25, 37, 7, 0xFF2060E0);                    // energy bar
        strip(27, 20, 25, 0xFFC0C0C0, 0xFF60A0FF, 0xFFFF60FF); // weapon modes 1, 2, 3
        strip(28, 6, 6, 0xFFFFFFFF);                     // inventory cursor
        strip(48, 16, 8, 0xFFFFFFFF);                    // menu cursor
        // tiles 1..15: wall top, floor, wall, gate, plate, plate down, block, cracked wall,
        // lock, dark switch, light switch, exit pad, water 1..3
        strip(0x40, 16, 8, 0xFF303030, 0xFFB09060, 0xFF707070, 0xFF806020, 0xFF40C040,
                0xFF208020, 0xFFA05030, 0xFF909040, 0xFFE0C000, 0xFF402060, 0xFFE0E0A0,
                0xFF30A0E0, 0xFF2040C0, 0xFF3050D0, 0xFF4060E0);
        strip(0x41, 16, 8, 0xFF303030);                  // overlay: the wall top only
        strip(0x50, 12, 16, 0xFF20A020, 0xFF30B030, 0xFF208020, 0xFF309030,
                0xFF10C010, 0xFF20D020, 0xFF80FF80, 0xFF104010); // hero
        strip(0x51, 12, 16, 0xFF10C010);                 // hero, side (drawn flipped)
        strip(0x52, 12, 12, 0xFF806080, 0xFF907090, 0xFF403040); // ghoul
        strip(0x53, 12, 12, 0xFFC08080, 0xFFD09090, 0xFF604040); // mimic
        strip(0x54, 12, 12, 0xFFC08080);                 // mimic, side (drawn flipped)
        int[] items = { 0xFFD0D0F0, 0xFF8B5A2B, 0xFFFF4080, 0xFF8040FF, 0xFF00FFFF,
                0xFF0080FF, 0xFFFF0000, 0xFFFFD700, 0xFFF0A060 };
        // Images 0x60 to 0x68, two equal cells each, in the order of ids in frameSets; the two
        // lists must stay aligned.
        for (int i = 0; i < items.length; i++)           // items, coin, old man: ground and inventory frame
            strip(0x60 + i, 16, 16, items[i], items[i]);
        font();
    }

    /** Image 14: 2 rows of 26 glyphs of 7 x 7 in the order of GameCanvas.FONT_CHARS. */
    static void font() throws Exception {
        // 52 characters, exactly 2 rows of 26; a longer string would draw past the 14-pixel-high
        // image.
        String chars = " 0123456789A\u00C4BCDEFGHIJK?,>LMNO\u00D6PQRSTU\u00DCVWXYZ.!$():-'<";
        BufferedImage img = new BufferedImage(26 * 7, 14, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 9));
        // Color(int) ignores the top byte, so the glyphs are opaque.
        g.setColor(new java.awt.Color(0x291404));
        for (int i = 0; i < chars.length(); i++) {
            // The clip keeps a glyph inside its 7 x 7 cell; character 27 gets the cell at (7, 7).
            g.setClip(i % 26 * 7, i / 26 * 7, 7, 7);
            // drawString takes the baseline, so +7 puts it on the bottom edge of the cell.
            g.drawString(chars.substring(i, i + 1), i % 26 * 7, i / 26 * 7 + 7);
        }
        ImageIO.write(img, "png", new File(OUT + "_" + hex(14) + ".png"));
    }

    // ---- frame sets ---------------------------------------------------

    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    /**
     * All writers share this one buffer: each file is begin(), its writes, then end(), one file at
     * a time.
     */
    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static void end(String name) throws Exception {
        FileOutputStream f = new FileOutputStream(OUT + name);
        f.write(bytes.toByteArray());
        f.close();
    }

    /** Short header format: one image of equal cells; steps are {frame, ms}. */
    static void shortSet(int id, int image, int cw, int ch, int[][][] seqs) throws Exception {
        begin();
        // Four fields packed a byte each, so each must be below 256; the ghoul is 0x52 << 24 | 12
        // << 16 | 12 << 8 | 9.
        out.writeInt(image << 24 | cw << 16 | ch << 8 | seqs.length);
        for (int[][] seq : seqs) {
            // A sequence whose first step lasts 1000 ms or more is held instead of looped, as the
            // dead frames are.
            out.writeBoolean(seq[0][1] < 1000);          // loops unless held
            // Step count is a byte, at most 255 steps.
            out.writeByte(seq.length);
            for (int[] step : seq) {
                out.writeByte(step[0]);
                out.writeShort(step[1]);
            }
        }
        end("_" + hex(id));
    }

    static void extHeader(boolean compact, boolean shared) throws Exception {
        begin();
        // The extended formats start with this fixed int and short in place of the packed short
        // header.
        out.writeInt(0x21524110);
        out.writeShort(0x1000);
        // compact marks the pixel layouts (frames as pixel data, no image cells); shared marks one
        // palette for all frames.
        out.writeBoolean(compact);
        out.writeBoolean(shared);
    }

    /** Extended sequences; steps are {cell, frame, ms, flipX} (the cell only in the image layout). */
    static void extSequences(boolean compact, int[][][] seqs, String name) throws Exception {
        out.writeByte(seqs.length);
        for (int[][] seq : seqs) {
            // Same loop rule as the short format, read from the ms field step[2].
            out.writeBoolean(seq[0][2] < 1000);
            out.writeByte(seq.length);
            for (int[] step : seq) {
                if (compact) {
                    // The pixel layouts have no cells, so only the frame is written, as a short;
                    // the image layout writes image index and cell, a byte each.
                    out.writeShort(step[1]);
                } else {
                    out.writeByte(step[0]);
                    out.writeByte(step[1]);
                }
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(step[2]);
                out.writeBoolean(step[3] != 0);
                out.writeBoolean(false);
            }
        }
        end(name);
    }

    /** Extended image layout: images are {id, cell width, cell height}. */
    static void imageSet(int id, int[][] images, int[][][] seqs) throws Exception {
        extHeader(false, false);
        // Image count then id, cell width, cell height, a byte each, so ids and sizes stay below
        // 256.
        out.writeByte(images.length);
        for (int[] img : images) {
            out.writeByte(img[0]);
            out.writeByte(img[1]);
            out.writeByte(img[2]);
        }
        extSequences(false, seqs, "_" + hex(id));
    }

    /** Extended pixel layout, one shared palette of up to 16 colours, 4 bits a pixel; frame i is flat colour i + 1. */
    static void sharedPixelSet(int id, int w, int h, int[] palette, int[][][] seqs) throws Exception {
        extHeader(true, true);
        out.writeByte(palette.length);
        for (int c : palette)
            out.writeShort(c);
        // Palette entry 0 is no frame: 4 colours give 3 frames, frame f filled with colour f.
        out.writeShort(palette.length - 1);
        for (int f = 1; f < palette.length; f++) {
            out.writeByte(w);
            out.writeByte(h);
            // Two pixels a byte, rows rounded up to whole bytes: 12 x 12 gives 6 * 12 = 72 bytes.
            for (int i = 0; i < (w + 1) / 2 * h; i++)
                out.writeByte(f << 4 | f);
        }
        extSequences(true, seqs, "_" + hex(id));
    }

    /** Extended pixel layout, a palette of 17 colours per frame, 8 bits a pixel, flat in its last colour. */
    static void framePixelSet(int id, int w, int h, int[] colors, int[][][] seqs) throws Exception {
        extHeader(true, false);
        out.writeShort(colors.length);
        for (int color : colors) {
            out.writeByte(w);
            out.writeByte(h);
            // 17 entries is one more than 4 bits can index, which is why these frames use a byte a
            // pixel.
            out.writeByte(17);
            for (int c = 0; c < 17; c++)
                out.writeShort(c == 0 ? 0 : c == 16 ? color : 0xF000 | c);
            // Every pixel is index 16, w * h bytes: 24 x 24 gives 576.
            for (int i = 0; i < w * h; i++)
                out.writeByte(16);
        }
        extSequences(true, seqs, "_" + hex(id));
    }

    /** A walker's 9 sequences: 0-3 walk (2-7 the same), 8 dead; frames a, b walk, c dead. */
    static int[][][] walker(int[] a, int[] b, int[] c) {
        // Sequences 0 to 7 share the same step arrays; replace a sequence, as the mimic does,
        // rather than change a step in place.
        int[][][] seqs = new int[9][][];
        for (int i = 0; i < 8; i++)
            seqs[i] = new int[][] { a, b };
        seqs[8] = new int[][] { c };
        return seqs;
    }

    static void frameSets() throws Exception {
        // hero 0x80: image 0 cells 0-1 up, 2-3 down, 4-5 side, 6 strike, 7 dead;
        // image 1 the side cell; the left walk draws it and cell 5 flipped
        int[] up = { 0, 0, 150, 0 }, up2 = { 0, 1, 150, 0 }, down = { 0, 2, 150, 0 }, down2 = { 0, 3, 150, 0 };
        // left is cell 0 of image 1 flipped, left2 cell 5 of image 0 flipped, so the left walk
        // mixes both images.
        int[] right = { 0, 4, 150, 0 }, right2 = { 0, 5, 150, 0 }, left = { 1, 0, 150, 1 }, left2 = { 0, 5, 150, 1 };
        int[] strike = { 0, 6, 150, 0 };
        // 17 sequences: 0-3 walk up, down, left, right; 4-7 strike; 8-11 walk again; 12-15 stand;
        // 16 dead.
        int[][][] hero = new int[17][][];
        // Runs for i = 0 and 8 only, filling 0-3 and 8-11.
        for (int i = 0; i < 12; i += 8) {
            hero[i] = new int[][] { up, up2 };
            hero[i + 1] = new int[][] { down, down2 };
            hero[i + 2] = new int[][] { left, left2 };
            hero[i + 3] = new int[][] { right, right2 };
        }
        // Strike then the first walk step of the same direction; must follow the loop above, which
        // fills hero[0] to hero[3].
        for (int i = 4; i < 8; i++)
            hero[i] = new int[][] { strike, i == 6 ? left : hero[i - 4][0] };
        hero[12] = new int[][] { up };
        hero[13] = new int[][] { down };
        hero[14] = new int[][] { left };
        hero[15] = new int[][] { right };
        // 1000 ms makes the dead sequence hold on cell 7.
        hero[16] = new int[][] { { 0, 7, 1000, 0 } };
        imageSet(0x180, new int[][] { { 0x50, 12, 16 }, { 0x51, 12, 16 } }, hero);
        // mimic 0x83: image layout, the left walk drawn flipped
        int[][][] mimic = walker(new int[] { 0, 0, 200, 0 }, new int[] { 0, 1, 200, 0 }, new int[] { 0, 2, 1000, 0 });
        // Left walk: image 1 flipped, then image 0 cell 1 unflipped.
        mimic[2] = new int[][] { { 1, 0, 200, 1 }, { 0, 1, 200, 0 } };
        imageSet(0x183, new int[][] { { 0x53, 12, 12 }, { 0x54, 12, 12 } }, mimic);
        // ghoul 0x81: short header format
        shortSet(0x181, 0x52, 12, 12, walker(new int[] { 0, 200 }, new int[] { 1, 200 }, new int[] { 2, 1000 }));
        // spider 0x84 and the shots: shared palette of up to 16 colours
        int[][][] pixelWalker = walker(new int[] { 0, 0, 200, 0 }, new int[] { 0, 1, 200, 1 }, new int[] { 0, 2, 1000, 0 });
        sharedPixelSet(0x184, 12, 12, new int[] { 0, 0xF840, 0xFA60, 0xF420 }, pixelWalker);
        // One looping sequence of two 100 ms steps; a 3-entry palette gives exactly frames 0 and
        // 1.
        int[][][] shot = { { { 0, 0, 100, 0 }, { 0, 1, 100, 0 } } };
        sharedPixelSet(0x182, 6, 6, new int[] { 0, 0xFF00, 0xFF80 }, shot);
        sharedPixelSet(0x18C, 6, 6, new int[] { 0, 0xF0FF, 0xF8FF }, shot);
        sharedPixelSet(0x18D, 6, 6, new int[] { 0, 0xFFFF, 0xFCCC }, shot);
        // wasp 0x85 and dragon 0x8E: a palette of more than 16 colours per frame
        framePixelSet(0x185, 12, 12, new int[] { 0xFEE0, 0xFCC0, 0xF660 }, pixelWalker);
        framePixelSet(0x18E, 24, 24, new int[] { 0xFD22, 0xFB11, 0xF600 }, pixelWalker);
        // items, coin and old man: short header format, frame 1 in the inventory
        int[] ids = { 0x88, 0x89, 0x8A, 0x8B, 0x8F, 0x92, 0x93, 0x98, 0x90 };
        for (int i = 0; i < ids.length; i++)
            shortSet(0x100 + ids[i], 0x60 + i, 16, 16, new int[][][] { { { 0, 400 }, { 1, 400 } } });
    }

    // ---- sprite definitions -------------------------------------------

    /** The record that the Sprite(GameCanvas, int) constructor reads; the frame set is 0x100 + id. */
    static void sprite(int id, int collisionType, int speed, int health, int damage, int cooldown,
            int script, int amount, int flags, boolean aggressive, boolean pickup, int name,
            int aiMode, int energy, int mode) throws Exception {
        begin();
        // Every sprite needs frame set 0x100 + id to exist; 0x8C uses 0x18C written above.
        out.writeInt(id);
        out.writeInt(0x100 + id);
        out.writeByte(collisionType);
        out.writeByte(speed);
        // Written as a byte; values over 255 keep only their low 8 bits.
        out.writeByte(health);
        out.writeByte(0);                                // shield
        out.writeByte(damage);
        out.writeShort(cooldown);
        out.writeShort(400);                             // knockback time
        // -1 for none; the old man's 300 is the text id of the first script of level 0xD0.
        out.writeInt(script);
        out.writeInt(amount);
        out.writeInt(flags);
        out.writeBoolean(false);                         // solid
        out.writeBoolean(false);                         // flipped
        out.writeBoolean(aggressive);
        out.writeBoolean(pickup);
        out.writeBoolean(false);                         // blocking
        out.writeInt(name);
        out.writeByte(1);                                // state: idle
        out.writeByte(aiMode);
        out.writeByte(energy);
        out.writeByte(mode);
        end("_" + hex(id));
    }

    static void sprites() throws Exception {
        // hero: one key (amount), triggers tiles by strike 0x40, step on 0x80, off 0x100, push 0x200 and 0x20
        sprite(0x80, 0, 50, 20, 2, 300, -1, 1, 0x3E0, false, false, 400, 0, 10, 2);
        sprite(0x81, 1, 20, 4, 1, 500, -1, 0, 0, true, true, 401, 1, 0, 0);     // ghoul: chases
        sprite(0x82, 5, 60, 1, 1, 0, -1, 0, 0, false, true, 402, 0, 0, 0);     // enemies' shot
        sprite(0x83, 1, 20, 4, 1, 500, -1, 0, 0, true, true, 403, 3, 0, 0);     // mimic: mirrors
        sprite(0x84, 1, 15, 4, 1, 800, -1, 0, 0, true, true, 404, 4, 0, 4);     // spider: wanders, shoots
        sprite(0x85, 1, 15, 4, 1, 800, -1, 0, 0, true, true, 405, 5, 0, 0);     // wasp: patrols, drops shots
        sprite(0x8C, 2, 90, 1, 4, 0, -1, 0, 0, false, true, 410, 0, 2, 0);     // wand bolt, costs 2
        sprite(0x8D, 2, 80, 1, 2, 0, -1, 0, 0, false, true, 411, 0, 1, 0);     // arrow, costs 1
        sprite(0x8E, 1, 15, 12, 2, 600, -1, 0, 0, true, true, 412, 1, 0, 0);   // dragon: the boss
        sprite(0x90, 4, 0, 1, 0, 0, 300, 0, 0, false, true, 414, 0, 0, 0);     // old man: script 300
        int[][] items = { { 0x88, 406, 0 }, { 0x89, 407, 0 }, { 0x8A, 408, 20 }, { 0x8B, 409, 0 },
                { 0x8F, 413, 5 }, { 0x92, 415, 10 }, { 0x93, 416, 5 }, { 0x98, 417, 1 } };
        for (int[] item : items)
            sprite(item[0], 3, 0, 1, 0, 0, -1, item[2], 0, false, true, item[1], 0, 0, 0);
    }

    // ---- levels -------------------------------------------------------

    static final String KINDS = ".#GoOPSLdl~X";

    /** Tile kind k has flag entry k and property k: its tile index is k << 8 | k. */
    static int tile(char kind) {
        // A character not in KINDS gives -1, and -1 << 8 | -1 is -1, written as 0xFFFF.
        int k = KINDS.indexOf(kind);
        return k << 8 | k;
    }

    static void level(int id, String[] map, int[] types, int[][] actors, int[][] zones,
            int[][] regions, int[][] scripts, long chain) throws Exception {
        begin();
        out.writeByte(0x40);                             // tileset of the lower layer
        out.writeByte(0x41);                             // tileset of the overlay
        out.writeByte(16);                               // tile width
        out.writeByte(8);                                // half the tile height
        // Width and height are bytes, so a map stays within 255 x 255; the width comes from row 0,
        // so all rows must be as long.
        out.writeByte(map[0].length());
        out.writeByte(map.length);
        out.writeByte(types.length);
        out.writeByte(zones.length);
        out.writeByte(actors.length);
        out.writeByte(regions.length);
        // Flag and property counts both equal the number of kinds.
        out.writeByte(KINDS.length());
        out.writeShort(KINDS.length());
        out.writeBoolean(false);                         // lit
        // Row by row, a short per cell.
        for (String row : map)
            for (int x = 0; x < row.length(); x++)
                out.writeShort(tile(row.charAt(x)));
        // lower layer cells of each kind: above (-1: the cell above's last), upper half, lower half
        int[][] cells = { { -1, 2, 2 }, { 1, 3, 3 }, { 1, 4, 4 }, { -1, 5, 5 }, { -1, 6, 6 }, { 1, 7, 7 },
                { 1, 8, 8 }, { 1, 9, 9 }, { -1, 10, 10 }, { -1, 11, 11 }, { -1, 13, 13 }, { -1, 12, 12 } };
        // One row of three bytes per kind, in KINDS order; reordering KINDS needs this table
        // reordered too.
        for (int[] c : cells)
            for (int v : c)
                out.writeByte(v);
        // Bits 16 to 31 of a property hold the tile the cell turns into.
        long floor = (long) tile('.') << 16;
        // Same order as KINDS. 1L because an int shift by 48 would wrap to 16 and land in the tile
        // field; chain is a long, so << 32 keeps its bits.
        long[] props = { 0, 15, 15 | 0x400 | floor, 0x80 | (long) tile('O') << 16 | chain << 32,
                0x100 | (long) tile('o') << 16, 15 | 0x200 | floor, 15 | 0x40 | floor,
                15 | 0x20 | floor | 1L << 48, 0x80 | 1 << 11 | (long) tile('d') << 16,
                0x80 | 2 << 11 | (long) tile('l') << 16, 15, 0 };
        for (long p : props)
            out.writeLong(p);
        for (int t : types)
            out.writeByte(t);
        for (int[] a : actors) {
            // An actor's type must be in types, or this runs past the end; with duplicates the
            // first match wins.
            int index = 0;
            while (types[index] != a[0])
                index++;
            out.writeByte(index);
            out.writeByte(a[1]);
            out.writeByte(a[2]);
        }
        for (int[] z : zones)                            // x1, y1, x2, y2, shown, exit level, message, target x, y
            for (int v : z)
                out.writeByte(v);
        for (int[] r : regions)                          // x1, row1, x2, row2, first tile, tiles, 100 ms steps
            for (int v : r)
                out.writeByte(v);
        out.writeByte(scripts.length);
        for (int[] s : scripts) {                        // text id, kind, needed item, use, next, given item, score, tile x, y
            out.writeInt(s[0]);
            out.writeByte(s[1]);
            out.writeInt(s[2]);
            out.writeByte(s[3]);
            out.writeInt(s[4]);
            out.writeInt(s[5]);
            out.writeInt(s[6]);
            out.writeByte(s[7]);
            out.writeByte(s[8]);
        }
        // Level 0xD0 becomes "_D0.raw".
        end("_" + hex(id) + ".raw");
    }

    static void levels() throws Exception {
        String[] caves = {
                "###############################",
                "#XX.......#.........#.........#",
                "#XX.......#.........#.........#",
                "#.........#....P....#.........#",
                "#.........G.........#.........#",
                "#.........#.........#.........#",
                "#..o......#.........#.........#",
                "#.........#.........#....l....#",
                "#####.#########S#########L#####",
                "#.........#.........#....d....#",
                "#..~~~....#.........#.........#",
                "#..~~~....#.........#.........#",
                "#.........#........lGd........#",
                "#.........S.........#.........#",
                "#.........#.........#.........#",
                "#.........#.........#.........#",
                "###############################",
                "###############################",      // under the HUD
                "###############################",
                "###############################" };
        // Types every level lists: hero, enemies' shot, items, projectiles.
        int[] common = { 0x80, 0x82, 0x88, 0x89, 0x8A, 0x8B, 0x8C, 0x8D, 0x8F, 0x92, 0x93, 0x98 };
        level(0xD0, caves, concat(common, new int[] { 0x81, 0x83, 0x84, 0x90 }),
                new int[][] { { 0x80, 3, 4 }, { 0x98, 6, 2 }, { 0x89, 7, 2 }, { 0x8A, 7, 6 }, { 0x81, 17, 6 },
                        { 0x84, 13, 2 }, { 0x90, 15, 12 }, { 0x83, 26, 13 }, { 0x8B, 27, 11 }, { 0x8F, 28, 14 },
                        { 0x93, 24, 3 }, { 0x98, 26, 3 } },
                new int[][] { { 0, 0, 10, 8, 0, 0, 0, 0, 0 }, { 10, 0, 20, 8, 0, 0, 0, 0, 0 },
                        { 20, 0, 30, 8, 0, 0, 0, 0, 0 }, { 0, 8, 10, 16, 0, 0, 100, 0, 0 },
                        { 10, 8, 20, 16, 0, 0, 0, 0, 0 }, { 20, 8, 30, 16, 0, 0, 0, 0, 0 },
                        { 1, 1, 2, 2, 0, 0xD1, 0, 2, 4 } },
                new int[][] { { 3, 21, 5, 24, 13, 3, 3 } },
                new int[][] { { 300, 8, 0x8A, 6, 310, 0, 100, 20, 12 }, { 310, 1, 1, 0, 320, 0x92, 0, 0, 0 },
                        { 320, 4, 4, 0, 320, 0, 0, 20, 12 } },
                10 << 8 | 4);
        String[] deep = {
                "#####################",
                "#X........#.........#",
                "#X........#.........#",
                "#.........#.........#",
                "#...................#",
                "#.........#.........#",
                "#.........#.........#",
                "#.........#.........#",
                "#####################" };
        level(0xD1, deep, concat(common, new int[] { 0x85, 0x8E }),
                new int[][] { { 0x80, 2, 4 }, { 0x85, 5, 6 }, { 0x92, 7, 6 }, { 0x8F, 3, 6 }, { 0x93, 8, 2 },
                        { 0x8A, 2, 6 }, { 0x98, 5, 2 }, { 0x8E, 16, 4 } },
                new int[][] { { 0, 0, 10, 8, 0, 0, 0, 0, 0 }, { 10, 0, 20, 8, 0, 0, 120, 0, 0 },
                        { 1, 1, 1, 2, 0, 0xD0, 0, 3, 3 } },
                new int[0][], new int[0][], 0);
    }

    static int[] concat(int[] a, int[] b) {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static String hex(int id) {
        return Integer.toHexString(id).toUpperCase();
    }
}
