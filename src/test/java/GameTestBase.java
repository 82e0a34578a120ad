import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs Game2 in-process on MicroEmulator's default device, set up as
 * org.microemu.app.Headless sets up its Common, without a window; the test
 * drives it by keys and by time (updateGame) as the game loop does.
 */
public abstract class GameTestBase {
    /**
     * Key codes handed straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;
    /**
     * Static so the emulator device is set up once per JVM; later tests reuse it.
     */
    static boolean deviceReady;

    Game2 game;
    GameCanvas canvas;

    @Before
    public void setUpDevice() throws Exception {
        if (!deviceReady) {
            // The emulator is a private field of Headless, reached by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List args = new ArrayList();
            // Record stores kept in memory, so nothing persists between runs.
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(new Headless())).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            deviceReady = true;
        }
        try {
            // Every test starts without a save; having no store to delete is not an error.
            RecordStore.deleteRecordStore(GameCanvas.SAVE_NAME);
        } catch (Exception noStore) {
        }
    }

    /** MicroEmulator starts the MIDlet; returns once the loader has shown the title and read the save. */
    void start() throws Exception {
        game = new Game2();
        MIDletBridge.setCurrentMIDlet(game);
        game.startApp();
        canvas = game.canvas;
        // Waits at most 500 x 10 ms = 5 s for the loader.
        for (int i = 0; i < 500 && canvas.progress != 0; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Starts, then the first key begins play; the game loop is stopped so that the test gives the time.
     * Key 1 does nothing else: FIRE would also close the menu if the loop read it before its release.
     */
    void begin() throws Exception {
        start();
        canvas.keyPressed(Canvas.KEY_NUM1);
        Thread loop = canvas.gameThread;
        // From here time moves only through the test's updateGame calls.
        canvas.stopThread();
        loop.join();
    }

    /** Begins play and closes the menu (Continue). */
    void play() throws Exception {
        begin();
        press(FIRE);
    }

    void press(int key) {
        // One 20 ms update with the key down and one after its release, so the press is seen
        // exactly once.
        canvas.keyPressed(key);
        canvas.updateGame(20);
        canvas.keyReleased(key);
        canvas.updateGame(20);
    }

    void hold(int key, int ms) {
        canvas.keyPressed(key);
        run(ms);
        canvas.keyReleased(key);
        canvas.updateGame(20);
    }

    void run(int ms) {
        // Whole 20 ms steps, rounding up: run(230) advances 240 ms.
        for (int t = 0; t < ms; t += 20) {
            canvas.updateGame(20);
        }
    }

    /** Puts the hero in the middle of cell (x, y) and lets the camera and the rooms follow. */
    void moveHero(int x, int y) {
        canvas.hero.srcX = x << 8 | 128;
        canvas.hero.srcY = y << 8 | 128;
        // Without this the camera and the rooms stay where the hero was.
        canvas.updateCamera(0);
    }

    /** Walks onto the blue pads of the first hall, down to the deep caves. */
    void goDown() {
        // Just below the X pads at rows 1 to 2, whose zone leads to level 0xD1.
        moveHero(2, 3);
        hold(UP, 200);
    }

    Sprite find(int typeId) {
        for (Sprite s = canvas.firstActor; s != null; s = s.next) {
            if (s.typeId == typeId) {
                return s;
            }
        }
        return null;
    }

    int tile(int x, int y) {
        // Masked so a stored 0xFFFF reads as 65535, not -1.
        return canvas.tileIndexes[y * canvas.mapWidth + x] & 0xffff;
    }

    /** The screen as the player sees it. */
    int[] screen() {
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    /** Waits up to ms for MicroEmulator's own screen to show rgb at (x, y). */
    static boolean shown(int rgb, int x, int y, int ms) throws Exception {
        int[] pixel = new int[1];
        for (int t = 0; t < ms; t += 10) {
            Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            // The display image is null until the emulator first paints.
            if (screen != null) {
                screen.getRGB(pixel, 0, 1, x, y, 1, 1);
            }
            if (screen != null && (pixel[0] & 0xffffff) == rgb) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 176 + x] & 0xffffff;
    }
}
