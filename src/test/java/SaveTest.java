/*
 * Checks that progress written at a level exit outlives the MIDlet and that the menu can load it
 * or start over; setUpDevice deletes the store only before each test, so a begin() inside a test
 * finds the earlier save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 14: save and load; the record store round trip. */
public class SaveTest extends GameTestBase {

    @Test
    public void theSaveSurvivesARestartOfTheMidlet() throws Exception {
        play();
        moveHero(6, 2);
        moveHero(7, 2);
        run(20);
        canvas.hero.health = 7;
        canvas.hero.energy = 4;
        canvas.hero.mode = 1;
        canvas.score = 30;
        goDown();
        // begin() makes a new Game2, so every value asserted below was set before the exit and
        // read back from the store.
        begin();
        Sprite hero = canvas.hero;
        assertEquals(0xD1, canvas.currentLevel);
        assertEquals(2 << 8 | 128, hero.srcX);
        assertEquals(7, hero.health);
        assertEquals(4, hero.energy);
        assertEquals(1, hero.amount);
        assertEquals(1, hero.mode);
        assertEquals(1, canvas.coins);
        assertEquals(30, canvas.score);
        assertTrue(hero.indexOfChild(0x88) != -1 && hero.indexOfChild(0x89) != -1);
        // A record is also kept for the level that was left.
        assertNotNull(canvas.loadSaveBytes(0xD0));
    }

    @Test
    public void loadGameGoesBackToTheSaveAndNewGameDeletesIt() throws Exception {
        play();
        goDown();
        moveHero(7, 6);
        run(20);
        assertTrue(canvas.hero.indexOfChild(0x92) != -1);
        press(Canvas.KEY_NUM9);
        // UP then FIRE restores the saved position and drops the 0x92 picked up after the save.
        press(UP);
        press(FIRE);
        assertEquals(2 << 8 | 128, canvas.hero.srcX);
        assertEquals(-1, canvas.hero.indexOfChild(0x92));
        press(Canvas.KEY_NUM9);
        press(UP);
        // The same keys now end in a new game: level 0xD0, no coins and no record stores left.
        press(FIRE);
        assertEquals(0xD0, canvas.currentLevel);
        assertEquals(0, canvas.coins);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || stores.length == 0);
    }
}
