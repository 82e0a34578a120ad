/*
 * Checks walking, drawing order, the map, messages and wrapping, and the tile triggers up to level
 * exits. Positions are cells in 8.8 fixed point, so x << 8 | 128 is the centre of cell x, e.g. 2
 * gives 640.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 4, 9, 10, 12 and 13: walk, map, messages, tile triggers and level change. */
public class WorldTest extends GameTestBase {
    /**
     * Tile values as tile() returns them after masking to 16 bits.
     */
    static final int FLOOR = 0, GATE = 0x202, PLATE = 0x303, PLATE_DOWN = 0x404, BLOCK = 0x505, LOCK = 0x707;

    @Test
    public void theHeroWalksAnimatedUntilAWallAndTheCameraFollows() throws Exception {
        play();
        Sprite hero = canvas.hero;
        canvas.keyPressed(RIGHT);
        run(60);
        // After 60 ms of RIGHT the walking sequence 3 is chosen; 160 ms later its frame has moved
        // on.
        assertEquals(3, hero.frames.getSequence());
        int frame = hero.frames.frameIndex;
        run(160);
        assertTrue(hero.frames.frameIndex != frame);
        run(3000);
        // 3 s of RIGHT leave the hero stopped at cell (9,4); the camera centres him on the
        // 176-pixel screen: 9 * 16 + 8 - 88 = 64.
        assertEquals(9 << 8 | 128, hero.srcX);
        assertEquals(4 << 8 | 128, hero.srcY);
        assertEquals(9 * 16 + 8 - 88, canvas.cameraX);
        canvas.keyReleased(RIGHT);
        canvas.updateGame(20);
        assertEquals(15, hero.frames.getSequence());
    }

    @Test
    public void aRoomShowsWhenTheHeroEntersAndItsWaterCycles() throws Exception {
        play();
        // Layer cell (4,21) stays 0 until the hero enters the room at (5,12), while (10,7) shows
        // from the start.
        assertEquals(0, canvas.tileLayers[0].getCell(4, 21));
        assertEquals(3, canvas.tileLayers[0].getCell(10, 7));
        moveHero(5, 12);
        assertEquals(13, canvas.tileLayers[0].getCell(4, 21));
        press(FIRE);
        press(FIRE);
        run(400);
        assertTrue(canvas.tileLayers[0].getCell(4, 21) != 13);
    }

    @Test
    public void theOverlayCoversTheLowerPartOfTheActorAboveAWall() throws Exception {
        play();
        moveHero(4, 7);
        int[] screen = screen();
        // Two pixels below the hero's centre the screen is 0x303030; at the cell's top the wall
        // colour shows 8 px to the right but not on his column.
        int x = 4 * 16 + 8 - canvas.cameraX;
        assertEquals(0x303030, pixel(screen, x, 7 * 16 + 8 + 2 - canvas.cameraY));
        assertTrue(pixel(screen, x, 7 * 16 + 2 - canvas.cameraY) != 0xB09060);
        assertEquals(0xB09060, pixel(screen, x + 8, 7 * 16 + 2 - canvas.cameraY));
    }

    @Test
    public void anActorThatMovesAboveAnotherIsDrawnBeforeIt() throws Exception {
        play();
        Sprite bow = find(0x89), coin = find(0x98);
        Vector order = new Vector();
        inOrder(canvas.headActor, order);
        // The in-order walk of headActor gives drawing order; after the bow moves up for 120 ms it
        // comes before the coin.
        assertTrue(order.indexOf(coin) < order.indexOf(bow));
        bow.speed = 50;
        bow.velY = -256;
        run(120);
        order.removeAllElements();
        inOrder(canvas.headActor, order);
        assertTrue(order.indexOf(bow) < order.indexOf(coin));
    }

    /**
     * Collects the depth tree in order: left subtree, node, right subtree.
     */
    static void inOrder(Sprite node, Vector out) {
        if (node != null) {
            inOrder(node.leftChild, out);
            out.addElement(node);
            inOrder(node.rightChild, out);
        }
    }

    @Test
    public void theDepthTreeHoldsEveryActorAfterMovesAndRemovals() throws Exception {
        play();
        moveHero(14, 6);
        canvas.removeActor(find(0x84));
        canvas.removeActor(find(0x98));
        run(3000);
        int listed = 0;
        for (Sprite s = canvas.firstActor; s != null; s = s.next) {
            listed++;
        }
        Vector order = new Vector();
        inOrder(canvas.headActor, order);
        // After removals and 3 s of movement the tree must hold as many nodes as the firstActor
        // list.
        assertEquals(listed, order.size());
    }

    @Test
    public void theMapShowsTheVisitedCellsAndTheHero() throws Exception {
        play();
        moveHero(1, 4);
        press(Canvas.KEY_NUM7);
        assertEquals(32, canvas.stateId);
        int[] screen = screen();
        // The map draws each cell as 5 pixels from origin (5,32), +2 for the middle, so cell (2,4)
        // is at (17,54); the hero's marker for cell (1,4) sits at (13,30).
        assertEquals(0x954E14, pixel(screen, 5 + 2 * 5 + 2, 32 + 4 * 5 + 2));
        assertEquals(0xE9934E, pixel(screen, 5 + 2, 32 + 4 * 5 + 2));
        assertEquals(0xC6712C, pixel(screen, 5 + 20 * 5 + 2, 32 + 12 * 5 + 2));
        assertEquals(0x20A020, pixel(screen, 1 * 5 + 6 + 2, 4 * 5 + 8 + 2));
        press(Canvas.KEY_NUM7);
        assertEquals(0, canvas.stateId);
    }

    @Test
    public void aRoomMessageShowsWrappedAndFirePagesToItsEnd() throws Exception {
        play();
        moveHero(5, 7);
        hold(DOWN, 400);
        assertEquals(GameCanvas.STATE_MESSAGE, canvas.stateId);
        assertEquals(game.getText(100), canvas.currentText);
        // Text 100 wraps to several lines; FIRE pages to text 101, and a second FIRE closes the
        // message and clears the lines.
        assertTrue(canvas.messageLines.size() > 1);
        press(FIRE);
        assertEquals(game.getText(101), canvas.currentText);
        press(FIRE);
        assertEquals(0, canvas.stateId);
        assertEquals(0, canvas.messageLines.size());
    }

    @Test
    public void wrappedLinesFitTheWidthAndBreakBetweenWords() throws Exception {
        play();
        String text = game.getText(100);
        canvas.wrapText(canvas.messageLines, text, 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < canvas.messageLines.size(); i++) {
            String line = (String) canvas.messageLines.elementAt(i);
            int width = 0;
            for (int c = 0; c < line.length(); c++) {
                width += canvas.charWidth(line.charAt(c));
            }
            // Each line's charWidth sum stays within 100; trimmed lines joined by single spaces
            // rebuild the upper-cased text, so breaks fall between words.
            assertTrue(width <= 100);
            joined.append(line.trim()).append(' ');
        }
        assertEquals(text.toUpperCase(), joined.toString().trim());
    }

    @Test
    public void aPlateOpensTheGateOnAndComesUpOff() throws Exception {
        play();
        hold(DOWN, 500);
        // Stepping on (3,6) presses the plate, turns the gate at (10,4) to floor and sets layer
        // cell (3,13) to 6; stepping off raises the plate.
        assertEquals(PLATE_DOWN, tile(3, 6));
        assertEquals(FLOOR, tile(10, 4));
        assertEquals(6, canvas.tileLayers[0].getCell(3, 13));
        hold(UP, 300);
        assertEquals(PLATE, tile(3, 6));
    }

    @Test
    public void aPushedBlockMovesIntoTheNextFreeCell() throws Exception {
        play();
        moveHero(14, 3);
        hold(RIGHT, 40);
        // A push from (14,3) moves the block from (15,3) to (16,3); with 0x101 at (17,3), a second
        // push leaves it there.
        assertEquals(BLOCK, tile(16, 3));
        assertEquals(FLOOR, tile(15, 3));
        moveHero(15, 3);
        canvas.setTile(17, 3, (short) 0x101);
        hold(RIGHT, 100);
        assertEquals(BLOCK, tile(16, 3));
    }

    @Test
    public void aLockOpensOnlyWhenTheHeroCanPayItsCost() throws Exception {
        play();
        moveHero(25, 9);
        canvas.hero.amount = 0;
        hold(UP, 300);
        // The lock at (25,8) stays shut at amount 0, and opens for amount 1, which it spends.
        assertEquals(LOCK, tile(25, 8));
        canvas.hero.amount = 1;
        hold(UP, 300);
        assertEquals(FLOOR, tile(25, 8));
        assertEquals(0, canvas.hero.amount);
    }

    @Test
    public void switchesDarkenAndLightTheRoomAroundTheSpotlight() throws Exception {
        play();
        moveHero(19, 12);
        // Clearing (20,12) lets the hero walk right past it.
        canvas.setTile(20, 12, (short) FLOOR);
        hold(RIGHT, 500);
        assertTrue(canvas.dark);
        int[] screen = screen();
        // Screen pixels are 8.8 cells times 16 shifted by 8, minus the camera: srcX 640 gives 40;
        // 40 px left of the hero is black, 10 px off stays lit.
        int x = (canvas.hero.srcX * 16 >> 8) - canvas.cameraX, y = (canvas.hero.srcY * 16 >> 8) - canvas.cameraY;
        assertEquals(0, pixel(screen, x - 40, y));
        assertEquals(0xB09060, pixel(screen, x + 10, y + 10));
        hold(LEFT, 400);
        assertFalse(canvas.dark);
    }

    @Test
    public void anExitSavesAndLoadsTheNextLevelAndBackRestoresItsActors() throws Exception {
        play();
        Sprite ghoul = find(0x81);
        moveHero(6, 2);
        run(20);
        assertEquals(1, canvas.coins);
        ghoul.srcX = 12 << 8 | 128;
        goDown();
        // The exit saves with 0xD1 under key 1; returning through (1,3) restores level 0xD0 with
        // the ghoul still at cell 12 and exactly one 0x98 actor.
        assertEquals(0xD1, canvas.currentLevel);
        assertEquals(2 << 8 | 128, canvas.hero.srcX);
        assertEquals(0xD1, canvas.loadSaveBytes(1)[0] & 0xff);
        moveHero(1, 3);
        hold(UP, 200);
        assertEquals(0xD0, canvas.currentLevel);
        assertEquals(3, canvas.hero.srcX >> 8);
        assertEquals(3, canvas.hero.srcY >> 8);
        assertEquals(12, find(0x81).srcX >> 8);
        int coins = 0;
        for (Sprite s = canvas.firstActor; s != null; s = s.next) {
            coins += s.typeId == 0x98 ? 1 : 0;
        }
        assertEquals(1, coins);
    }
}
