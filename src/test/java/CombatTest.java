/*
 * Plays the levels and checks combat: firing each weapon mode and its energy cost, the strike
 * acting on tiles, how each enemy moves and shoots, damage with knockback and death, the hero's
 * death, and the ending after the boss. Tests drive the canvas with the base class's key and time
 * helpers. They inspect sprites found by type id, and rely on the levels, sprite records and frame
 * sets that MakeData writes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 5, 6 and 15: attack, enemies and the ending. */
public class CombatTest extends GameTestBase {

    /**
     * Counts the live actors of one type by walking the canvas's linked list from firstActor
     * through next.
     */
    int count(int typeId) {
        int n = 0;
        for (Sprite s = canvas.firstActor; s != null; s = s.next) {
            n += s.typeId == typeId ? 1 : 0;
        }
        return n;
    }

    /**
     * Puts a sprite at the centre of tile (x, y) in 8.8 fixed point: tile 11 gives 11 << 8 | 128 =
     * 2944.
     */
    void place(Sprite s, int x, int y) {
        s.srcX = x << 8 | 128;
        s.srcY = y << 8 | 128;
    }

    @Test
    public void fireShootsTheModesProjectileForItsEnergy() throws Exception {
        play();
        Sprite hero = canvas.hero;
        hero.mode = 1;
        hold(RIGHT, 20);
        // Mode 1 fires an arrow (0x8D), whose sprite record costs 1 energy, so the hero's 10 drops
        // to 9.
        press(FIRE);
        Sprite arrow = find(0x8D);
        assertEquals(9, hero.energy);
        int x = arrow.srcX;
        run(100);
        assertTrue(arrow.srcX > x);
        run(300);
        // Mode 3 fires the wand bolt (0x8C) at a cost of 2, taking energy from 9 to 7, and shows
        // strike sequence 7, the right-facing one after RIGHT was held.
        hero.mode = 3;
        press(FIRE);
        assertEquals(7, hero.energy);
        assertEquals(7, hero.frames.getSequence());
        assertEquals(1, count(0x8C));
        run(300);
        // With 1 energy the bolt's cost of 2 is not met, so nothing fires and energy stays at 1.
        hero.energy = 1;
        press(FIRE);
        assertEquals(1, hero.energy);
    }

    @Test
    public void theStrikeTriggersTheTileInFrontOfTheHero() throws Exception {
        play();
        // Tile (15, 8) is of kind 'S', whose property turns it into floor tile 0 when struck.
        moveHero(15, 7);
        hold(DOWN, 20);
        press(FIRE);
        run(20);
        assertEquals(0, tile(15, 8));
    }

    @Test
    public void theStrikeFacingLeftTriggersTheTileOnTheLeft() throws Exception {
        play();
        // 0x606 is the 'S' tile; the hero starts at (3, 4), so only (2, 4) lies in front of a
        // strike facing left.
        canvas.setTile(2, 4, (short) 0x606);
        canvas.setTile(4, 4, (short) 0x606);
        hold(LEFT, 20);
        press(FIRE);
        run(20);
        assertEquals(0, tile(2, 4));
        assertEquals(0x606, tile(4, 4));
    }

    @Test
    public void aChaserNoticesTheHeroOnlyInLineOfSight() throws Exception {
        play();
        Sprite ghoul = find(0x81);
        // Column 10 of row 6 is wall between the ghoul and the hero, so the ghoul must not move
        // until that wall becomes floor.
        place(ghoul, 11, 6);
        moveHero(9, 6);
        run(600);
        assertEquals(11 << 8 | 128, ghoul.srcX);
        canvas.setTile(10, 6, (short) 0);
        run(400);
        assertTrue(ghoul.srcX < (11 << 8 | 128));
    }

    @Test
    public void aMimicMirrorsAndASpiderWandersWhenUnseen() throws Exception {
        play();
        Sprite spider = find(0x84);
        int x = spider.srcX, y = spider.srcY;
        run(2000);
        assertTrue(spider.srcX != x || spider.srcY != y);
        Sprite mimic = find(0x83);
        // The mimic starts at (26, 13); while the hero walks right it moves the opposite way, with
        // velX -256.
        moveHero(23, 13);
        canvas.keyPressed(RIGHT);
        run(220);
        assertEquals(-256, mimic.velX);
    }

    @Test
    public void aSpiderShootsAlongTheHerosColumn() throws Exception {
        play();
        Sprite spider = find(0x84);
        // Spider and hero share column 13 with the hero below, so the shot must stay in that
        // column and move down.
        place(spider, 13, 2);
        moveHero(13, 5);
        run(200);
        Sprite shot = find(0x82);
        assertEquals(13, shot.srcX >> 8);
        assertTrue(shot.velY > 0);
    }

    @Test
    public void aWaspPatrolsAndDropsShotsOnTheHeroBelow() throws Exception {
        play();
        goDown();
        Sprite wasp = find(0x85);
        int x = wasp.srcX;
        run(400);
        assertTrue(wasp.srcX > x);
        // The wasp is put one row above the hero so that its dropped shots fall onto it.
        place(wasp, wasp.srcX >> 8, 6);
        moveHero(wasp.srcX >> 8, 7);
        run(200);
        assertTrue(count(0x82) >= 3);
    }

    @Test
    public void blowsAndShotsHurtWithKnockbackAndTheDeadAreRecorded() throws Exception {
        play();
        Sprite ghoul = find(0x81);
        place(ghoul, 3, 4);
        // Moves the ghoul from 3 * 256 + 128 to 1099, inside tile 4, just right of the hero who
        // starts on (3, 4).
        ghoul.srcX += 203;
        canvas.updateCamera(0);
        canvas.hero.mode = 2;
        press(FIRE);
        run(240);
        // The hero's damage of 2 takes the ghoul's health from 4 to 2, and the knockback pushes it
        // right, away from the hero.
        assertEquals(2, ghoul.health);
        assertEquals(Sprite.STATE_KNOCKBACK, ghoul.state);
        assertTrue(ghoul.velX > 0);
        boolean blinked = false;
        // During the 400 ms knockback from the sprite record, the ghoul's frames must be disabled
        // at some 20 ms step; that is the blink.
        for (int t = 0; t < 10; t++) {
            run(20);
            blinked |= !ghoul.frames.isEnabled();
        }
        assertTrue(blinked);
        // An arrow of damage 2 spawned on the ghoul kills it: state 8, dead sequence 8, and its
        // type id recorded in pickedItems.
        canvas.spawnActor(0x8D, ghoul.srcX >> 8, ghoul.srcY >> 8, 0, 0, 256, 0);
        run(220);
        assertEquals(8, ghoul.state);
        assertEquals(8, ghoul.frames.getSequence());
        assertTrue(canvas.pickedItems.contains(new Integer(0x81)));
    }

    @Test
    public void theHerosDeathShowsGameOver() throws Exception {
        play();
        canvas.hero.health = 1;
        // An enemies' shot of damage 1 spawned on the hero's start tile ends the game and shows
        // the held dead sequence 16.
        canvas.spawnActor(0x82, 3, 4, 0, 0, 0, 0);
        run(40);
        assertTrue(canvas.gameOver);
        assertEquals(16, canvas.hero.frames.getSequence());
    }

    @Test
    public void theBossDefeatedShowsTheEndingThenANewGame() throws Exception {
        play();
        goDown();
        Sprite dragon = find(0x8E);
        dragon.health = 1;
        moveHero(13, 4);
        press(FIRE);
        // The arrow spawned on the dragon, left with 1 health, kills the boss; texts 541 to 545
        // then show one per FIRE.
        canvas.spawnActor(0x8D, dragon.srcX >> 8, dragon.srcY >> 8, 0, 0, 256, 0);
        run(400);
        assertEquals(GameCanvas.STATE_MESSAGE, canvas.stateId);
        for (int id = 541; id < 546; id++) {
            assertEquals(game.getText(id), canvas.currentText);
            press(FIRE);
        }
        // Afterwards the game is back on the first level, with nothing saved in slot 1 and the
        // menu open.
        canvas.stopThread();
        assertEquals(0xD0, canvas.currentLevel);
        assertNull(canvas.loadSaveBytes(1));
        assertEquals(GameCanvas.STATE_MENU, canvas.stateId);
    }
}
