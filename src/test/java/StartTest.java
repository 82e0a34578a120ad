/*
 * Checks the splash and title, beginning play from a save, the main menu and the pause on hiding;
 * tests that need a save write one with saveLevel before the MIDlet starts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 3 and 16: start, begin, menu and pause. */
public class StartTest extends GameTestBase {

    /** A save made on level id, as putSaveBytes stores it: the level under key 1. */
    static void saveLevel(int id) throws Exception {
        // Writes the ints 1, 1, 1 and then the id as one byte, so loadSaveBytes(1) yields bytes
        // starting with the id.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(1);
        out.writeByte(id);
        RecordStore store = RecordStore.openRecordStore(GameCanvas.SAVE_NAME, true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    @Test
    public void startShowsTheSplashThenTheTitleAndReadsTheSave() throws Exception {
        saveLevel(0xD1);
        game = new Game2();
        MIDletBridge.setCurrentMIDlet(game);
        long splash = System.currentTimeMillis();
        game.startApp();
        canvas = game.canvas;
        assertEquals(7, game.state);
        // The screen centre (88,110) shows the splash colour within 1 s, then the title colour
        // within 3 s, no earlier than 1990 ms after startApp.
        assertTrue(shown(0x203060, 88, 110, 1000));
        assertTrue(shown(0x406020, 88, 110, 3000));
        assertTrue(System.currentTimeMillis() - splash >= 1990);
        // Polls initialized up to 100 times at 10 ms; by then progress is 0 and the save has been
        // read.
        for (int i = 0; i < 100 && !game.initialized; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, canvas.progress);
        assertEquals(0xD1, canvas.loadSaveBytes(1)[0] & 0xff);
    }

    @Test
    public void aKeyBeginsThePlayOnTheSavedLevelAndHashGoesBackToIt() throws Exception {
        saveLevel(0xD1);
        begin();
        assertEquals(2, game.state);
        assertEquals(0xD1, canvas.currentLevel);
        assertEquals(GameCanvas.STATE_MENU, canvas.stateId);
        press(FIRE);
        // Walking right moves the hero off the saved spot; the pound key then reopens the menu and
        // puts srcX back to a smaller value.
        hold(RIGHT, 300);
        int x = canvas.hero.srcX;
        canvas.keyPressed(Canvas.KEY_POUND);
        canvas.stopThread();
        assertEquals(GameCanvas.STATE_MENU, canvas.stateId);
        assertTrue(canvas.hero.srcX < x);
    }

    @Test
    public void theMenuChoosesWithUpAndDownAndNineOpensAndClosesIt() throws Exception {
        begin();
        assertEquals(0, canvas.menuIndex);
        press(DOWN);
        press(DOWN);
        assertEquals(2, canvas.menuIndex);
        // The three entries wrap: DOWN from 2 gives 0 and UP from 0 gives 2.
        press(DOWN);
        assertEquals(0, canvas.menuIndex);
        press(UP);
        assertEquals(2, canvas.menuIndex);
        press(DOWN);
        // With index 0 chosen, pixel (8,53) is 0xC6712C.
        assertEquals(0xC6712C, pixel(screen(), 8, 53));
        press(FIRE);
        assertEquals(0, canvas.stateId);
        press(Canvas.KEY_NUM9);
        assertEquals(GameCanvas.STATE_MENU, canvas.stateId);
        press(Canvas.KEY_NUM9);
        assertEquals(0, canvas.stateId);
    }

    @Test
    public void theGameLoopStopsWhileTheScreenIsHidden() throws Exception {
        start();
        // FIRE on the title begins play and starts gameThread; hideNotify must end that thread
        // within 1 s, and showNotify starts a live one.
        canvas.keyPressed(FIRE);
        Thread loop = canvas.gameThread;
        canvas.hideNotify();
        loop.join(1000);
        assertFalse(loop.isAlive());
        canvas.showNotify();
        assertTrue(canvas.gameThread.isAlive());
        canvas.stopThread();
    }
}
