/*
 * Checks FrameSet: loading each binary format that MakeData writes; stepping, looping, holding and
 * flipping sequences; drawing a flipped cell; and drawing a pixel-format actor during play. It
 * also checks that tracks play only with sound enabled. Colours are read back by drawing into a
 * fresh 176 x 220 image and sampling one pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 17: the frame set formats, their sequences and drawing; job 18: sound. */
public class FrameSetTest extends GameTestBase {

    /** Draws frames at (10, 20) as paintActor does, and returns the colour at (x, y). */
    int drawn(FrameSet frames, int x, int y) {
        // A new mutable image starts white, so a pixel outside the frame reads 0xFFFFFF.
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        frames.paint(canvas, g, 10, 20);
        canvas.paintBuffer(g);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so results compare with plain RGB values.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void eachFormatLoadsAndDraws() throws Exception {
        start();
        FrameSet shortHeader = FrameSet.load(game, 0x181);
        // Sequence 8 of the ghoul is its dead frame 2, coloured 0xFF403040; (15, 25) lies inside
        // the 12 x 12 cell drawn from (10, 20).
        shortHeader.setSequence(8);
        assertEquals(12, shortHeader.getFrameWidth());
        assertEquals(0x403040, drawn(shortHeader, 15, 25));
        FrameSet images = FrameSet.load(game, 0x180);
        assertEquals(2, images.images.length);
        assertEquals(17, images.durations.length);
        assertEquals(0x20A020, drawn(images, 15, 25));
        FrameSet shared = FrameSet.load(game, 0x184);
        // Each 4-bit channel of 0xF840 becomes the high nibble of a byte: 8, 4, 0 give 0x80, 0x40,
        // 0x00 under alpha 0xFF.
        assertEquals(0xFF804000, shared.palette[1]);
        // Two 4-bit pixels share a byte: (12 + 1) / 2 * 12 = 72 bytes.
        assertEquals(6 * 12, shared.pixelData[0].length);
        assertEquals(0x804000, drawn(shared, 15, 25));
        // (25, 25) falls past the frame's 12-pixel width, so the white background shows.
        assertEquals(0xFFFFFF, drawn(shared, 25, 25));
        FrameSet own = FrameSet.load(game, 0x18E);
        assertEquals(17, own.palettes[0].length);
        assertEquals(24 * 24, own.pixelData[0].length);
        // The dragon's first frame is flat in palette entry 16, 0xFD22, which gives 0xD02020
        // anywhere in its 24 x 24 area.
        assertEquals(0xD02020, drawn(own, 30, 40));
    }

    @Test
    public void sequencesStepByTheirTimesLoopFlipAndHold() throws Exception {
        start();
        FrameSet hero = FrameSet.load(game, 0x180);
        // Sequence 2 is the left walk: image 1 flipped for 150 ms, then cell 5 of image 0 flipped.
        hero.setSequence(2);
        assertTrue(hero.flipX);
        assertEquals(1, hero.imageIndex);
        assertEquals(0x10C010, drawn(hero, 15, 25));
        // 149 ms keeps the first step; the 150th ms moves to the second.
        hero.advance(149);
        assertTrue(hero.flipX);
        hero.advance(1);
        assertTrue(hero.flipX);
        assertEquals(5, hero.frameIndex);
        assertEquals(0x20D020, drawn(hero, 15, 25));
        // After another 150 ms the walk loops back to image 1.
        hero.advance(150);
        assertEquals(1, hero.imageIndex);
        // Sequence 16 has a single step of 1000 ms, so it is held rather than looped and stays on
        // frame 7.
        hero.setSequence(16);
        hero.advance(5000);
        assertEquals(7, hero.frameIndex);
    }

    @Test
    public void aFlippedCellDrawsMirroredInItsOwnPlace() throws Exception {
        start();
        // two cells of 2 x 2 side by side; the second holds 1 2 over 3 4
        FrameSet cells = new FrameSet(Image.createRGBImage(new int[] { 0, 0, 1, 2, 0, 0, 3, 4 }, 4, 2, false), 2, 2);
        cells.setFrame(1);
        cells.flipX = true;
        // Flipped horizontally the top row reads 2 1, so the top-left shows 2 and the bottom-right
        // 3; flipping vertically as well gives 4 and 1.
        assertEquals(2, drawn(cells, 10, 20));
        assertEquals(3, drawn(cells, 11, 21));
        cells.flipY = true;
        assertEquals(4, drawn(cells, 10, 20));
        assertEquals(1, drawn(cells, 11, 21));
    }

    @Test
    public void aPixelLayoutActorDrawsInItsPlaceInPlay() throws Exception {
        play();
        Sprite spider = find(0x84);
        moveHero(13, 4);
        // Converts 8.8 tile coordinates to 16-pixel screen coordinates, with y taken a quarter
        // tile lower, minus the camera; frame i of a shared-palette set is flat in palette colour
        // i + 1.
        int x = (spider.srcX * 16 >> 8) - canvas.cameraX, y = ((spider.srcY + 64) * 16 >> 8) - canvas.cameraY;
        assertEquals(spider.frames.palette[spider.frames.frameIndex + 1] & 0xffffff, pixel(screen(), x, y - 3));
    }

    @Test
    public void tracksPlayOnlyWhenSoundIsEnabled() throws Exception {
        start();
        // With sound off, a sound effect creates no player.
        canvas.playSfx(1);
        assertNull(canvas.player);
        game.soundEnabled = true;
        canvas.playTrack(1, true);
        assertNotNull(canvas.player);
        canvas.stopTrack();
        assertNull(canvas.player);
    }
}
