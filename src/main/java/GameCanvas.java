/*
 * Runs a tile-based game on a MIDP canvas: it loads each level from a resource file into a cell
 * grid, two drawn tile layers and a set of actors, steps those actors every frame, and paints the
 * world, HUD and dialogs. The first startThread call runs a loader thread that shows the splash
 * and reads saves; later calls run the game thread, whose runLoop calls updateGame and then
 * repaints, with paint going through paintScreen. Key events keep a bitmask in keyMask that
 * updateGame reads once per frame, and it acts on dialog keys only when the mask differs from the
 * previous frame. Actors live both in a linked list, walked by updateActor, and in a tree sorted
 * by y, walked by paintActor, so moving or removing one must keep both in step. Progress is kept
 * in saveData under integer keys, and the whole table is written to a single record store record
 * on each save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game screen: renders the level, handles input, and loads and saves progress.
 */
public class GameCanvas extends Canvas implements Runnable {

    Vector tempList = new Vector();

    public Game2 game;
    /**
     * Set after every paint and cleared by runLoop before it asks for the next one; with
     * limitFrameRate on, runLoop only steps the game when the previous frame was actually painted.
     */
    public boolean repaintPending = true;

    /**
     * The single active sound player; playTrack stops and replaces it, and stopTrack releases it
     * and sets it to null.
     */
    Player player;
    InputStream soundStream;

    Vector tempVectorA = new Vector();
    Vector tempVectorB = new Vector();
    Vector tempVectorC = new Vector();
    /**
     * Off-screen ARGB pixels that the tile blitters write into, clipWidth per row and one row more
     * than clipHeight. ensureBuffers allocates it lazily, setViewport drops it when the size
     * changes, and drawBuffer flushes it to the screen.
     */
    public int[] pixelBuffer;
    /**
     * One row copied over every row of pixelBuffer after each flush; as allocated it is all zeros,
     * so copying it makes the buffer fully transparent again.
     */
    public int[] rowBuffer;
    /**
     * Size and screen position of the area pixelBuffer covers; the blitters turn screen
     * coordinates into buffer coordinates by subtracting clipX and clipY.
     */
    public int clipWidth;
    public int clipHeight;
    public int clipX;
    public int clipY;
    /**
     * Set by the blitters after they write pixels and cleared by drawBuffer, which creates no
     * image when nothing was drawn.
     */
    public boolean bufferDirty;
    /**
     * When false, no rowBuffer is allocated and pixelBuffer keeps its pixels between flushes.
     */
    public boolean useRowBuffer = true;
    
    /**
     * Probe order for sound resources; SOUND_MIME_TYPES must stay index-aligned with it, because
     * playTrack uses the matching index for the content type.
     */
    static final String[] SOUND_EXTENSIONS = { ".mid", ".wav", ".amr", ".mp3" };
    static final String[] SOUND_MIME_TYPES = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg" };

    /**
     * runLoop keeps looping only while the running thread is this one, so setting this to null or
     * to a new thread ends the current loop.
     */
    public Thread gameThread = null;
    // target frame time in milliseconds
    int frameDelayMs = 0;

    /**
     * When true, the five direction and fire actions set bits 22 to 26 instead of the number-key
     * bits 4, 6, 2, 8 and 5 that updateGame reads for movement and action.
     */
    public boolean mirrorControls = false;

    /**
     * Raw data block 5 from Game2.loadData, read in initLevel.
     */
    public byte[] paletteData;

    /**
     * When false, runLoop steps the game on every pass even if the last repaint has not reached
     * paint.
     */
    public boolean limitFrameRate = true;

    /**
     * Bit values for keyMask: bits 0 to 9 are the number keys, 10 is star, 11 is pound, 14 and 15
     * are the two configured keyCodes, and 22 to 26 are the mirrored direction and fire actions.
     */
    public static final int FLAG_BIT_0 = 1 << 0;
    public static final int FLAG_BIT_1 = 1 << 1;
    public static final int FLAG_BIT_2 = 1 << 2;
    public static final int FLAG_BIT_3 = 1 << 3;
    public static final int FLAG_BIT_4 = 1 << 4;
    public static final int FLAG_BIT_5 = 1 << 5;
    public static final int FLAG_BIT_6 = 1 << 6;
    public static final int FLAG_BIT_7 = 1 << 7;
    public static final int FLAG_BIT_8 = 1 << 8;
    public static final int FLAG_BIT_9 = 1 << 9;
    public static final int FLAG_BIT_10 = 1 << 10;
    public static final int FLAG_BIT_11 = 1 << 11;
    public static final int FLAG_BIT_12 = 1 << 12;
    public static final int FLAG_BIT_13 = 1 << 13;
    public static final int FLAG_BIT_14 = 1 << 14;
    public static final int FLAG_BIT_15 = 1 << 15;
    public static final int FLAG_BIT_16 = 1 << 16;
    public static final int FLAG_BIT_17 = 1 << 17;
    public static final int FLAG_BIT_18 = 1 << 18;
    public static final int FLAG_BIT_19 = 1 << 19;
    public static final int FLAG_BIT_20 = 1 << 20;
    public static final int FLAG_BIT_21 = 1 << 21;
    public static final int FLAG_BIT_22 = 1 << 22;
    public static final int FLAG_BIT_23 = 1 << 23;
    public static final int FLAG_BIT_24 = 1 << 24;
    public static final int FLAG_BIT_25 = 1 << 25;
    public static final int FLAG_BIT_26 = 1 << 26;
    public static final int KEY_COUNT = 2;
    /**
     * Platform key codes read from properties 5000 and 5001 in initLevel; keyPressed checks them
     * before any other key, so they take priority over the number, star and pound keys.
     */
    public int[] keyCodes = new int[KEY_COUNT];

    /**
     * Bitmask of the keys currently held, kept by keyPressed and keyReleased and read once per
     * frame by updateGame through getKeyState.
     */
    public long keyMask;
    /**
     * Thread running loadSplash; run tells it apart from gameThread by identity.
     */
    Thread loaderThread = null;
    /**
     * Loading progress in percent for drawLoading: 100 restores the strip under the bar, 1 to 99
     * draws a partial bar, and 0 marks loading as done so handleInput may leave the loading state.
     */
    public int progress = 1;
    Image splashImage = null;

    /**
     * The first startThread call starts the loader thread; every later call starts the game
     * thread.
     */
    public boolean firstStart = true;
    public int progressColor = 0;
    int progressX = 1;
    /**
     * Progress bar geometry, taken from the canvas size when the fields are initialised: inset one
     * pixel at each side, 5 pixels high and 6 pixels above the bottom. On a 176 by 208 canvas the
     * bar is 174 wide at y 202.
     */
    int progressY = getHeight() - 6;
    int progressWidth = getWidth() - 2;
    int progressHeight = 5;
    int progressBorderColor = 0;
    boolean loadingFlag = false;
    /**
     * Set once the first splash image has had its pause, so a later loadSplash skips that image.
     */
    boolean splashShown = false;
    /**
     * Set by hideNotify when it stopped the game loop, so showNotify restarts the loop only in
     * that case.
     */
    private boolean resumePending;
    /**
     * Copy of the part of image 2 that lies under the progress bar; drawLoading draws it back at
     * 100 percent to erase the bar.
     */
    Image splashBuffer;

    /**
     * Base time unit for tile animations: a region with speed value s changes frame every s *
     * ACTION_DELAY * 2 milliseconds, so s = 3 gives 300 ms.
     */
    public static final int ACTION_DELAY = 50;
    public static final int ACTION_LIMIT = 200;

    /**
     * Values of stateId, which also takes 0 for free play, 16 for a level that has just been
     * loaded and 32 for the map view; updateGame and paintScreen branch on it.
     */
    public static final int STATE_MESSAGE = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_INVENTORY = 4;
    public static final int STATE_CHOICE = 8;

    public static final int MASK_ALL = 0xF;

    public static final int FLAG_MENU_SELECT = 0x0010;
    public static final int FLAG_MENU_BACK = 0x0020;
    /**
     * Trigger bits are tested against a tile's property long in triggerTile, and against an
     * actor's flags to decide which triggers that actor fires.
     */
    public static final int TRIGGER_STRIKE = 0x0040;

    public static final int TRIGGER_ENTER = 0x0080;
    public static final int TRIGGER_LEAVE = 0x0100;
    public static final int TRIGGER_PUSH = 0x0200;
    public static final int TRIGGER_LINK = 0x0400;

    public static final int NO_SELECTION = -1;

    public static final int DIR_NORTH = 1;
    public static final int DIR_SOUTH = 2;
    public static final int DIR_EAST = 4;
    public static final int DIR_NONE = 0;

    /**
     * Only ITEM_KIND_C is used below: it is OR'ed into a script's flag word, and runScript applies
     * any script with that bit set without waiting.
     */
    public static final int ITEM_KIND_A = 1;
    public static final int ITEM_KIND_B = 2;
    public static final int ITEM_MAX_CODE = 6;
    public static final int ITEM_KIND_C = 8;
    public static final int ITEM_KIND_D = 8;
    public static final int ITEM_KIND_E = 8;
    public static final int ITEM_KIND_F = 18;

    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 4;
    public static final int SLOT_4 = 8;
    public static final int SLOT_5 = 16;
    public static final int SLOT_6 = 32;
    public static final int SLOT_7 = 64;

    /**
     * Values of hero.mode; updateGame compares it with MODE_TWO to decide whether the action
     * button spawns an actor.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 4;
    public static final int MODE_FOUR = 8;
    public static final int MODE_FIVE = 16;
    public static final int MODE_SIX = 32;

    /**
     * Remaps a neighbour tile's four-bit collision nibble before moveActor keeps the single bit
     * that concerns the current tile. Single bits map 1 to 4, 2 to 8, 4 to 1 and 8 to 2.
     */
    public static final int[] NIBBLE_DIR_TABLE = {
        0x0, 0x4, 0x8, 0xC, 0x1, 0xA, 0x9, 0xD,
        0x2, 0x6, 0x5, 0xE, 0x3, 0x7, 0xB, 0xF
    };

    /**
     * Screen size from properties 6030 and 6031, used for clipping, dialogs and the map view; the
     * constructor also makes it the world view size.
     */
    protected int screenWidth, screenHeight;
    public boolean gameOver = false;
    /**
     * Set by handleKeys for the pound key, so the next paint only clears the screen to white.
     */
    protected boolean clearOnPaint = false;
    /**
     * Two layers built for each level from the same cell grid: index 0 is drawn under the actors,
     * and index 1 is redrawn over the lower strip of each actor by paintActor.
     */
    TileMap[] tileLayers = new TileMap[2];
    /**
     * firstActor to lastActor is a doubly linked list in spawn order that updateActor walks, with
     * the hero moved to the front after a load. headActor is the root of a binary tree ordered by
     * srcY that paintActor walks in order. cameraTarget is the actor the view follows.
     */
    public Sprite headActor, firstActor, lastActor, cameraTarget, hero;
    /**
     * mapWidth and mapHeight count map cells; cameraX and cameraY are the pixel offset of the
     * view's top left corner.
     */
    public int mapWidth, mapHeight, cameraX, cameraY;
    public int tileWidth, tileHeight, viewWidth, viewHeight, visibleTilesX, visibleTilesY;
    public int stateId = STATE_MENU;
    /**
     * Key mask of the previous frame; updateGame acts on menu, inventory, choice and message keys
     * only on frames where the mask differs from it.
     */
    public long lastKeyMask;
    Image tileImage;
    /**
     * Collects the message ids of applied scripts and the type ids of killed enemies.
     */
    protected Vector pickedItems = new Vector();
    /**
     * startLevel is the level id newGame loads. currentLevel is the level on screen, and also the
     * level saveCheckpoint stores when loadLevel saves before leaving it.
     */
    protected int currentLevel, startLevel = 208, score, coins, selectedIndex, menuIndex;
    protected Vector messageLines = new Vector();
    /**
     * Glyph order in the font image, 26 glyphs per row in cells 7 pixels wide and 7 high; drawText
     * uses a character's index here to find its cell.
     */
    String FONT_CHARS = " 0123456789A\u00C4BCDEFGHIJK?,>LMNO\u00D6PQRSTU\u00DCVWXYZ.!$():-'<";
    Image fontImage;
    boolean useImageFont;
    protected Font defaultFont = Font.getDefaultFont();
    /**
     * fontHeight is the system font height used for dialog layout. fontHalfHeight is half the font
     * image height and sets message line spacing; it stays 0 when the image font is off.
     */
    protected int fontHeight, fontHalfHeight;
    public int textWidth;
    /**
     * Text of the message being shown; null ends the message in nextMessage.
     */
    public String currentText;
    /**
     * Id of the message being shown; nextMessage steps it by one for each page.
     */
    public int messageId;
    /**
     * Script row that drives the current message or choice, or null for a plain message.
     */
    public int[] currentScript;
    /**
     * The answer the player has toggled to in the choice dialog.
     */
    public boolean choiceFlag = false;
    /**
     * When the text after this id is missing, nextMessage starts a new game.
     */
    public int lastMessageId = 545;
    /**
     * Inventory grid layout from properties 6009 to 6012: cell size, top y and column count.
     */
    public int cellWidth, cellHeight, menuY, menuColumns;
    public Game2 resources;
    /**
     * For each tile type, three cell values that setTile writes to the two half-rows of the map
     * row and to the half-row below it; an entry of -1 takes setTile's other branch.
     */
    byte[][] tileFlags;
    /**
     * Number of cells in the second tileset; setTile and the overlay layer treat cell values above
     * it differently.
     */
    int tileImageCount;
    /**
     * One short per map cell: the low byte indexes tileFlags and the high byte indexes tileProps,
     * so each cell pairs a look with a behaviour. For example, 0x0305 is tile type 5 with property
     * 3.
     */
    public short[] tileIndexes;
    /**
     * Map cells that the camera target has passed within one cell of; the map view draws them.
     */
    protected byte[] visitedCells;
    /**
     * For each property index: bits 0 to 3 hold collision, the TRIGGER bits say which triggers
     * fire, bits 11 to 14 hold darkness, bits 16 to 31 the cell value the tile turns into when
     * triggered, bits 32 to 47 a linked tile as x << 8 | y, and bits 48 to 63 the cost taken from
     * the caster's amount.
     */
    public long[] tileProps;
    /**
     * Number of properties in use; triggerTile appends new ones after it, within the doubled array
     * that loadLevel allocates.
     */
    int propCount;
    /**
     * Milliseconds accumulated for each map cell for tile animations.
     */
    int[] cellTimers;
    /**
     * Script rows of nine values, read in loadLevel and looked up by id with findScript.
     */
    int[][] scriptTable;
    int scriptCount;
    /**
     * Prototype actors for the level, one for each type byte in the level file; spawnActor copies
     * the one whose typeId matches.
     */
    protected Sprite[] actorTypes;
    /**
     * When set, paintWorld blacks out everything except a spot around the camera target;
     * triggerTile can switch it on or off.
     */
    boolean dark;
    /**
     * tileAnimations rows hold x1, y1, x2, y2 in half-row units, then the first cell value, frame
     * count and speed. hitZones rows hold x1, y1, x2, y2 in map cells, then a revealed flag,
     * target level, message id, target x and target y.
     */
    int[][] tileAnimations, hitZones;
    int zoneCount;
    /**
     * Name of the record store that holds all save entries in one record.
     */
    public static final String SAVE_NAME = "FFSavedGameData";
    /**
     * When false, loadLevel ignores saved entries and builds the level from its file; deleteSave
     * clears it, and a level change or continue sets it again.
     */
    protected boolean saveEnabled = true;
    /**
     * Save entries keyed by Integer: 1 holds the current level byte, 2 the hero record, and any
     * level id the actor list saved for that level.
     */
    protected Hashtable saveData = new Hashtable();

    // UI assets and colors
    protected Image hudIcon;
    protected Image weaponIcons ;
    protected Image energyBar ;
    protected Image healthIcon;
    protected Image cursorImage ;
    protected Image spotlightImage;

    // Utility counters
    int fpsAverage;
    long lastFrameTime;
    
    String currentTitle;
    int COLOR_BG = 0xC6712C;
    int COLOR_DARK = 0x291404;
    int COLOR_LIGHT = 0xFFFFFF;
    int COLOR_RED = 0xFF0000;
    int COLOR_ALPHA_MAX = 0xFF;

    /**
     * Binds the game, makes the buffer viewport cover the whole canvas and switches to full-screen
     * mode.
     */
    public void initGame(Game2 game) {
        this.game = game;
        setViewport(0, 0, this.getWidth(), this.getHeight());
        this.setFullScreenMode(true);
    }
    /**
     * repaintPending is set only after painting, so runLoop knows this frame reached the screen
     * before it steps the game again.
     */
    public void paint(Graphics graphics) {
        paintScreen(graphics);
        repaintPending = true;
    }

    public void playSfx(int id) {
        playTrack(id, false);
    }

    /**
     * Looks for a resource named after the id in upper-case hex with each extension in turn; id 26
     * tries /_1A.mid, then /_1A.wav, and so on. The first one found is played with the MIME type
     * at the same index. The previous track is stopped first, so only one plays at a time. Any
     * failure while creating or starting the player is swallowed.
     */
    public void playTrack(int id, boolean loop) {
        if (!game.soundEnabled) {
            return;
        }
        stopTrack();
        int idx = 0;
        soundStream = null;
        for (idx = 0; idx < SOUND_EXTENSIONS.length; idx++) {
            soundStream = (getClass().getResourceAsStream(
                    "/_" + Integer.toHexString(id).toUpperCase() + SOUND_EXTENSIONS[idx]));
            if (soundStream != null) {
                break;
            }
        }
        if (soundStream != null) {
            try {
                player = Manager.createPlayer(soundStream, SOUND_MIME_TYPES[idx]);
                // A loop count of -1 repeats without end; 1 plays once.
                player.setLoopCount(loop ? -1 : 1);
                player.realize();
                player.prefetch();
                player.start();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Stops, releases and closes the current player; errors while doing so are ignored.
     */
    public void stopTrack() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moving the viewport keeps the buffers; only a size change drops them, so ensureBuffers
     * reallocates them at the new size.
     */
    public void setViewport(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        if (width != clipWidth || height != clipHeight) {
            rowBuffer = null;
            pixelBuffer = null;
        }
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Flushes the buffer at the viewport's own position.
     */
    public final void paintBuffer(Graphics graphics) {
        drawBuffer(graphics, clipX, clipY);
    }

    /**
     * Draws pixelBuffer at x, y when a blitter has written to it since the last flush, then resets
     * it from rowBuffer. A negative x or y is handled by starting inside the buffer: x = -3 gives
     * offset 3 and three fewer columns, and y = -2 adds two rows to offset. The source column and
     * row are then offset % clipWidth and offset / clipWidth.
     */
    public void drawBuffer(Graphics graphics, int x, int y) {
        if (bufferDirty) {
            int offset = 0, width = clipWidth, height = clipHeight;
            // The clip is set from the position before the negative-offset adjustment below.
            graphics.setClip(x, y, clipWidth, clipHeight);
            if (x < 0) {
                offset = -x;
                width += x;
                x = 0;
            }
            if (y < 0) {
                offset += clipWidth * -y;
                height += y;
                y = 0;
            }
            // MicroEmulator's drawRGB copies the pixels without blending them: draw the buffer as an image
            graphics.drawRegion(Image.createRGBImage(pixelBuffer, clipWidth, clipHeight, true), offset % clipWidth, offset / clipWidth,
                    width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            int row;
            // Without a row buffer, the pixels stay in the buffer after the flush.
            if (useRowBuffer) {
                // reset every row to the background row
                for (row = 0; row < pixelBuffer.length; row += clipWidth) {
                    System.arraycopy(rowBuffer, 0, pixelBuffer, row, clipWidth);
                }
            }
        }
        // Cleared even when nothing was drawn, so the next flush needs a new blit first.
        bufferDirty = false;
    }

    /**
     * Allocates the buffer on first use or after a size change, with one row more than the
     * viewport; the reset loop in drawBuffer also covers that row.
     */
    protected void ensureBuffers() {
        if (pixelBuffer == null) {
            pixelBuffer = new int[clipWidth * (clipHeight + 1)];
            if (useRowBuffer) rowBuffer = new int[clipWidth];
        }
    }

    /**
     * Copies a tile of palette indices into pixelBuffer, with destX and destY in screen
     * coordinates; palette entries equal to 0 are skipped, so they act as transparent. The tile is
     * cut to the clip rectangle intersected with the viewport and can be mirrored on either axis.
     * Packed data holds two pixels per byte, the left pixel in the high nibble. Nothing is drawn
     * when the cut leaves no pixels; otherwise bufferDirty is set for drawBuffer.
     */
    public void drawTileMasked(Graphics graphics, byte[] tileData, boolean packed, int tileW, int tileH,
                               int[] palette, int destX, int destY,
                               boolean flipX, boolean flipY,
                               int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int srcRow = 0, srcCol = 0;
        int visibleW = tileW, visibleH = tileH;
        int relX = destX - clipX, relY = destY - clipY;
        // Clip edges relative to the buffer, limited to the viewport.
        int cl = clipLeft - clipX, ct = clipTop - clipY, cr = clipRight - clipX, cb = clipBottom - clipY;
        if (cl < 0) cl = 0;
        if (cr > clipWidth) cr = clipWidth;
        if (ct < 0) ct = 0;
        if (cb > clipHeight) cb = clipHeight;
        // Cutting at the top skips source rows: relY = -3 with ct = 0 and a 16-row tile leaves 13
        // rows, starting at source row 3.
        if (relY < ct) {
            if ((visibleH += relY - ct) <= 0) return;
            srcRow = -(relY - ct);
            relY = ct;
        }
        // Cutting at the bottom only shortens the run; a tile wholly outside the clip returns
        // here.
        if (relY + visibleH > cb && (visibleH = cb - relY) <= 0) return;
        // Columns work the same way: a cut on the left moves the source start, and a cut on the
        // right shortens the run.
        if (relX < cl) {
            if ((visibleW += relX - cl) <= 0) return;
            srcCol = -(relX - cl);
            relX = cl;
        }
        if (relX + visibleW > cr && (visibleW = cr - relX) <= 0) return;
        // Start index in the buffer, and the jump from the end of one run to the start of the next
        // row.
        int destIndex = relY * clipWidth + relX;
        int pixelRowStep = clipWidth - visibleW;
        // Allocated only here, so fully clipped tiles never allocate a buffer.
        ensureBuffers();
        // After flipping, srcRow and srcCol name the first source pixel to read, and the loops
        // walk backwards from it.
        if (flipY) srcRow = tileH - 1 - srcRow; // flip source V
        if (flipX) srcCol = tileW - 1 - srcCol; // flip source U
        int tileRowStep;
        int localidx;

        // Palette lookups use the high nibble in place, 0x00 to 0xF0, and the low nibble as 0 to
        // 15, so a packed palette needs entries at both sets of positions.
        if (packed) { // two pixels per byte
            // Runs that start or end in the middle of a byte read that byte for one nibble only.
            // srcCol 1 with 4 visible pixels reads the low nibble of byte 0, both nibbles of byte
            // 1 and the high nibble of byte 2.
            boolean accessNibbleLow = ((srcCol & 1) == 1); // row starts on a low nibble
            boolean accessNibbleHigh = ((srcCol + visibleW & 1) == 1); // row ends on a high nibble
            // Rounds up, so a 5-pixel row takes 3 bytes.
            int bytesPerRow = (tileW + 1) >> 1; // bytes per source row
            int bytesPerLine;
            if (!flipX) {
                // bytesPerLine counts every byte a run touches and is taken before the half-byte
                // edges are removed below. tileRowStep therefore moves from the byte after the run
                // to the first byte of the next row, or of the previous row when flipped
                // vertically.
                bytesPerLine = (srcCol & 1) + visibleW + 1 >> 1;
                if (!flipY) tileRowStep = bytesPerRow - bytesPerLine;
                else tileRowStep = -bytesPerRow - bytesPerLine;
            } else {
                // Walking right to left, a run that starts on an even column begins with a lone
                // high nibble and one that starts on an odd column begins with a whole byte, so
                // both edge tests flip meaning. tileRowStep is added after the index has already
                // moved left past the run.
                bytesPerLine = (1 - (srcCol & 1)) + visibleW + 1 >> 1;
                if (!flipY) tileRowStep = bytesPerRow + bytesPerLine;
                else tileRowStep = -bytesPerRow + bytesPerLine;
                accessNibbleLow = (!accessNibbleLow);
                accessNibbleHigh = (!accessNibbleHigh);
            }
            // Byte that holds the first pixel to read.
            localidx = srcRow * bytesPerRow + (srcCol >> 1);
            // What remains is the count of bytes read for both nibbles.
            if (accessNibbleLow) bytesPerLine--;
            if (accessNibbleHigh) bytesPerLine--;
            int cl1;
            if (!flipX) {
                for (int i = visibleH; i > 0; i--) {
                    if (accessNibbleLow) {
                        if ((cl1 = palette[tileData[localidx++] & 0x0F]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    for (int i2 = bytesPerLine; i2 > 0; i2--) {
                        byte b1 = tileData[localidx++];
                        if ((cl1 = palette[b1 & 0xF0]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                        if ((cl1 = palette[b1 & 0x0F]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    if (accessNibbleHigh) {
                        if ((cl1 = palette[tileData[localidx++] & 0xF0]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    destIndex += pixelRowStep;
                    localidx += tileRowStep;
                }
            } else {
                // Mirrored reading takes the low nibble, the right pixel, before the high nibble
                // of each byte.
                for (int i = visibleH; i > 0; i--) {
                    if (accessNibbleLow) {
                        if ((cl1 = palette[tileData[localidx--] & 0xF0]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    for (int i2 = bytesPerLine; i2 > 0; i2--) {
                        byte b1 = tileData[localidx--];
                        if ((cl1 = palette[b1 & 0xF]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                        if ((cl1 = palette[b1 & 0xF0]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    if (accessNibbleHigh) {
                        if ((cl1 = palette[tileData[localidx--] & 0x0F]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    destIndex += pixelRowStep;
                    localidx += tileRowStep;
                }

            }
        } else {
            // One byte per pixel, used directly as the palette index; Java bytes are signed, so
            // only values 0 to 127 index the palette. tileRowStep again moves from where one run
            // ends to where the next starts: a 16-wide tile with 10 visible columns, unflipped,
            // skips 6 bytes.
            if (!flipX) {
                if (!flipY) tileRowStep = tileW - visibleW;
                else tileRowStep = -tileW - visibleW;
            } else {
                if (!flipY) tileRowStep = tileW + visibleW;
                else tileRowStep = -tileW + visibleW;
            }
            localidx = srcRow * tileW + srcCol;
            int cl1;
            if (!flipX) {
                for (int i = visibleH; i > 0; i--) {
                    for (int i2 = visibleW; i2 > 0; i2--) {
                        if ((cl1 = palette[tileData[localidx++]]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    destIndex += pixelRowStep;
                    localidx += tileRowStep;
                }

            } else {
                for (int i = visibleH; i > 0; i--) {
                    for (int i2 = visibleW; i2 > 0; i2--) {
                        if ((cl1 = palette[tileData[localidx--]]) != 0) pixelBuffer[destIndex] = cl1;
                        destIndex++;
                    }
                    destIndex += pixelRowStep;
                    localidx += tileRowStep;
                }
            }

        }
        bufferDirty = true;
    }

    /**
     * Draws a tile scaled to destW by destH with nearest-neighbour sampling, using 16.16
     * fixed-point source positions; a 16-pixel tile drawn 32 wide steps 0x8000, half a source
     * pixel, per output pixel. dstX and dstY are used as buffer coordinates as given, while the
     * clip edges are shifted by the viewport origin. A zero width or height draws nothing and
     * avoids dividing by zero.
     */
    public void drawTileScaled(Graphics graphics, byte[] tileData, boolean packed,
                               int tileW, int tileH, int[] palette,
                               int dstX, int dstY, int destW, int destH,
                               boolean flipX, boolean flipY,
                               int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // source position in 16.16 fixed point
        int srcY = 0, srcX = 0;
        if (!(destW == 0 || destH == 0)) {
            int stepY = (tileH << 16) / destH;
            int stepX = (tileW << 16) / destW;
            int cl1 = clipLeft - clipX, ct = clipTop - clipY, cr = clipRight - clipX, cb = clipBottom - clipY;
            if (cl1 < 0) {
                cl1 = 0;
            }
            if (cr > clipWidth) {
                cr = clipWidth;
            }
            if (ct < 0) {
                ct = 0;
            }
            if (cb > clipHeight) {
                cb = clipHeight;
            }
            if (dstY < ct) {
                destH += dstY - ct;
                if (destH <= 0)
                    return;
                // Cutting at the top advances the source by one step for each skipped row.
                srcY += (ct - dstY) * stepY;
                dstY = ct;
            }
            if (dstY + destH > cb) {
                destH = cb - dstY;
                if (destH <= 0)
                    return;
            }
            if (dstX < cl1) {
                destW += dstX - cl1;
                if (destW <= 0)
                    return;
                srcX += (cl1 - dstX) * stepX;
                dstX = cl1;
            }
            if (dstX + destW > cr) {
                destW = cr - dstX;
                if (destW <= 0)
                    return;
            }
            int destIndex = dstY * clipWidth + dstX;
            int pixelRowStep = clipWidth - destW;
            if (flipX) {
                // Mirroring starts at the far end of the last source pixel, 0xffff past its
                // integer position, minus the skipped amount, and walks backwards.
                srcX = ((tileW - 1) << 16) + 0xffff - srcX;
                stepX = -stepX;
            }
            if (flipY) {
                srcY = ((tileH - 1) << 16) + 0xffff - srcY;
                stepY = -stepY;
            }
            ensureBuffers();
            int color;
            if (packed) {
                int bytesPerRow = tileW + 1 >> 1;
                for (int i = destH; i > 0; i--) {
                    // Only the integer part of srcY selects the source row.
                    int localidx = (srcY >> 16) * bytesPerRow;
                    for (int u = srcX, x = destW; x > 0; x--) {
                        // Bit 16 of u is the pixel's parity and u >> 17 the byte within the row,
                        // so even columns read the high nibble and odd columns the low nibble,
                        // matching drawTileMasked's packing.
                        if ((u & 0x10000) == 0) {
                            color = palette[tileData[localidx + (u >> 17)] & 0xf0];
                        } else {
                            color = palette[tileData[localidx + (u >> 17)] & 0xf];
                        }
                        if (color != 0) {
                            pixelBuffer[destIndex] = color;
                        }
                        destIndex++;
                        u += stepX;
                    }
                    srcY += stepY;
                    destIndex += pixelRowStep;
                }
            } else {
                for (int i = destH; i > 0; i--) {
                    // Unpacked tiles read one byte per pixel at the integer part of u.
                    int localidx = (srcY >> 16) * tileW;
                    for (int u = srcX, x = destW; x > 0; x--) {
                        if ((color = palette[tileData[localidx + (u >> 16)]]) != 0) {
                            pixelBuffer[destIndex] = color;
                        }
                        destIndex++;
                        u += stepX;
                    }
                    srcY += stepY;
                    destIndex += pixelRowStep;
                }
            }
            bufferDirty = true;
        }
    }

    public void setRedraw(boolean flag) {
    }

    /**
     * Binds the game and reads the two configurable key codes. Property values above 32767 are
     * folded into the negative range, so 65530 becomes -6 and negative key codes can be matched.
     */
    public void initLevel(Game2 game) {
        initGame(game);
        paletteData = Game2.loadData(5);
        for (int i = 0; i < KEY_COUNT; i++) {
            keyCodes[i] = game.getProperty(5000 + i);
            if (keyCodes[i] > 32767) {
                keyCodes[i] -= 65536;
            }
        }
    }

    /**
     * Game loop of the game thread. Each pass measures the time since the previous pass, steps the
     * game with it if the last frame was painted, then repaints and waits for paint to finish. The
     * sleep is the rest of frameDelayMs but at least 5 ms: with a 40 ms target and 12 ms spent it
     * sleeps 28 ms, and with frameDelayMs 0 it always sleeps 5 ms.
     */
    public void runLoop() {
        
        long startTime = System.currentTimeMillis();
        long frameDelay = 5;
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long currentTime = System.currentTimeMillis();
            long interval = currentTime - startTime;
            startTime = currentTime;  
            if (repaintPending || !limitFrameRate) {
                updateGame(interval); // delta time
            }
            // Cleared before the repaint, so only a completed paint sets it again.
            repaintPending = false;
            this.repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(frameDelay, frameDelayMs - (System.currentTimeMillis() - currentTime)));
            } catch (Exception exception) {
            	System.out.println("ERRIR: " + exception);
            }
        }
    }

    public void onTick(long l) {
    }

    /**
     * Snapshot of the held keys for updateGame.
     */
    public long getKeyState() {
        return keyMask;
    }

    /**
     * Sets the keyMask bit for a pressed key. Number keys 2, 4, 5, 6 and 8 share their bits with
     * the up, left, fire, right and down actions, so either input moves the hero. A key that
     * matches none of the explicit codes is mapped through getGameAction, and a failure there
     * leaves it ignored.
     */
    public void keyPressed(int keyCode) {
        int currentKeyCode = 0;
        if (keyCode == keyCodes[0]) {
            keyMask |= FLAG_BIT_14;
        } else if (keyCode == keyCodes[1]) {
            keyMask |= FLAG_BIT_15;
        } else if (keyCode == KEY_NUM0) {
            keyMask |= FLAG_BIT_0;
        } else if (keyCode == KEY_NUM1) {
            keyMask |= FLAG_BIT_1;
        } else if (keyCode == KEY_NUM2) {
            keyMask |= FLAG_BIT_2;
        } else if (keyCode == KEY_NUM3) {
            keyMask |= FLAG_BIT_3;
        } else if (keyCode == KEY_NUM4) {
            keyMask |= FLAG_BIT_4;
        } else if (keyCode == KEY_NUM5) {
            keyMask |= FLAG_BIT_5;
        } else if (keyCode == KEY_NUM6) {
            keyMask |= FLAG_BIT_6;
        } else if (keyCode == KEY_NUM7) {
            keyMask |= FLAG_BIT_7;
        } else if (keyCode == KEY_NUM8) {
            keyMask |= FLAG_BIT_8;
        } else if (keyCode == KEY_NUM9) {
            keyMask |= FLAG_BIT_9;
        } else if (keyCode == KEY_POUND) {
            keyMask |= FLAG_BIT_11;
        } else if (keyCode == KEY_STAR) {
            keyMask |= FLAG_BIT_10;
        } else {
            try {
                currentKeyCode = getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (currentKeyCode == LEFT) {
                if (mirrorControls) {
                    keyMask |= FLAG_BIT_22;
                } else {
                    keyMask |= FLAG_BIT_4;
                }
            } else if (currentKeyCode == RIGHT) {
                if (mirrorControls) {
                    keyMask |= FLAG_BIT_23;
                } else {
                    keyMask |= FLAG_BIT_6;
                }
            } else if (currentKeyCode == UP) {
                if (mirrorControls) {
                    keyMask |= FLAG_BIT_24;
                } else {
                    keyMask |= FLAG_BIT_2;
                }
            } else if (currentKeyCode == DOWN) {
                if (mirrorControls) {
                    keyMask |= FLAG_BIT_25;
                } else {
                    keyMask |= FLAG_BIT_8;
                }
            } else if (currentKeyCode == FIRE) {
                if (mirrorControls) {
                    keyMask |= FLAG_BIT_26;
                } else {
                    keyMask |= FLAG_BIT_5;
                }
            }
        }
        // handleKeys receives every held bit, not just the new one.
        if (keyMask != 0) {
            handleKeys(keyMask);
        }
    }

    /**
     * Clears the bits that a released key set. Both the game-action check and the key-code check
     * run, so a key that maps to both clears both bits; the direction bits follow mirrorControls
     * as it is at release time.
     */
    public final void keyReleased(int keyCode) {
        int currentKeyCode = 0;
        try {
            currentKeyCode = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (currentKeyCode == LEFT) {
            if (mirrorControls) {
                keyMask &= ~FLAG_BIT_22;
            } else {
                keyMask &= ~FLAG_BIT_4;
            }
        } else if (currentKeyCode == RIGHT) {
            if (mirrorControls) {
                keyMask &= ~FLAG_BIT_23;
            } else {
                keyMask &= ~FLAG_BIT_6;
            }
        } else if (currentKeyCode == UP) {
            if (mirrorControls) {
                keyMask &= ~FLAG_BIT_24;
            } else {
                keyMask &= ~FLAG_BIT_2;
            }
        } else if (currentKeyCode == DOWN) {
            if (mirrorControls) {
                keyMask &= ~FLAG_BIT_25;
            } else {
                keyMask &= ~FLAG_BIT_8;
            }
        } else if (currentKeyCode == FIRE) {
            if (mirrorControls) {
                keyMask &= ~FLAG_BIT_26;
            } else {
                keyMask &= ~FLAG_BIT_5;
            }
        }
        if (keyCode == KEY_NUM0) {
            keyMask &= ~FLAG_BIT_0;
        } else if (keyCode == KEY_NUM1) {
            keyMask &= ~FLAG_BIT_1;
        } else if (keyCode == KEY_NUM2) {
            keyMask &= ~FLAG_BIT_2;
        } else if (keyCode == KEY_NUM3) {
            keyMask &= ~FLAG_BIT_3;
        } else if (keyCode == KEY_NUM4) {
            keyMask &= ~FLAG_BIT_4;
        } else if (keyCode == KEY_NUM5) {
            keyMask &= ~FLAG_BIT_5;
        } else if (keyCode == KEY_NUM6) {
            keyMask &= ~FLAG_BIT_6;
        } else if (keyCode == KEY_NUM7) {
            keyMask &= ~FLAG_BIT_7;
        } else if (keyCode == KEY_NUM8) {
            keyMask &= ~FLAG_BIT_8;
        } else if (keyCode == KEY_NUM9) {
            keyMask &= ~FLAG_BIT_9;
        } else if (keyCode == KEY_POUND) {
            keyMask &= ~FLAG_BIT_11;
        } else if (keyCode == KEY_STAR) {
            keyMask &= ~FLAG_BIT_10;
        } else if (keyCode == keyCodes[0]) {
            keyMask &= ~FLAG_BIT_14;
        } else if (keyCode == keyCodes[1]) {
            keyMask &= ~FLAG_BIT_15;
        }
        // Reports the remaining mask; onTick does nothing here.
        onTick(keyMask);
    }

    public void attachGame(Game2 game) {
        initLevel(game);
    }

    /**
     * In game state 7, or when bit 14 is in the mask, keyMask is cleared and the state moves to 1,
     * but only if progress is already back to 0.
     */
    public void handleInput(long inputMask) {
        int mode = game.state;
        if (mode == 7) {
            if (progress == 0) {
                game.setState(1);
            }
            keyMask = 0;
        } else if ((inputMask & FLAG_BIT_14) > 0) {
            if (progress == 0) {
                game.setState(1);
            }
            keyMask = 0;
        }
    }

    /**
     * The first call starts the loader thread; later calls drop it and start the game thread. Both
     * threads run this object's run method.
     */
    public void startThread() {
        if (firstStart) {
            firstStart = false;
            loaderThread = new Thread(this);
            loaderThread.start();
        } else {
            loaderThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * runLoop ends on its next check; the loader thread, if running, still finishes loadSplash.
     */
    public void stopThread() {
        gameThread = null;
        loaderThread = null;
    }

    /**
     * Restarts the loop on return only if hideNotify stopped it while in state 2.
     */
    public void showNotify() {
        if (resumePending && game.state == 2) {
            startThread();
            resumePending = false;
        }
    }

    /**
     * Stops the loop when the canvas is hidden in state 2 and remembers to resume it.
     */
    public void hideNotify() {
        if (game.state == 2) {
            resumePending = true;
            stopThread();
        }
    }

    /**
     * Dispatches on which thread is running: the loader shows the splash and loads saves, while
     * the game thread frees the splash images and then runs the game loop.
     */
    public void run() {

        Thread currentThread = Thread.currentThread();
        if (currentThread == loaderThread) {
            loadSplash();
        } else if (currentThread == gameThread) {
            splashImage = null;
            splashBuffer = null;
            System.gc();
            runLoop();
        }
    }

    /**
     * Shows image 0 for two seconds the first time, ignoring any failure there. It then keeps
     * image 2 for drawLoading and copies the part of it under the progress bar into splashBuffer
     * by drawing it shifted by the bar's position. On the first run it calls resetGame and marks
     * the game initialised.
     */
    public void loadSplash() {
        try {
            if (!splashShown) {
                splashImage = game.getImage(0);
                if (splashImage != null) {
                    repaint();
                    Thread.sleep(2000L);
                }
                splashShown = true;
            }
        } catch (Exception exception) {
        }
        splashImage = game.getImage(2);
        splashBuffer = Image.createImage(progressWidth, progressHeight);
        splashBuffer.getGraphics().drawImage(splashImage, -progressX, -progressY, Graphics.TOP | Graphics.LEFT);
        repaint();
        if (!game.initialized) {
            resetGame();
            game.initialized = true;
        }
    }

    /**
     * Stores the value, repaints at once and waits for the paint to finish, then pauses 10 ms so
     * each step can be seen.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
    }

    /**
     * Loading screen, drawn only in game state 7. The splash image is drawn centred on black once
     * and then dropped. From 1 to 99 percent the bar fills (progress - 1) percent of its width, so
     * 51 percent of a 174-pixel bar is 87 pixels; at 100 percent the saved strip covers the bar.
     */
    public void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (game.state == 7) {
            if (splashImage != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                // Dropped after one draw; later frames only redraw the bar area.
                splashImage = null;
            }
            if (progress == 100) {
                if (splashBuffer != null) {
                    graphics.drawImage(splashBuffer, progressX, progressY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (progress > 0) {
                graphics.setColor(progressColor);
                graphics.fillRect(progressX, progressY, (progress - 1) * progressWidth / 100, progressHeight);
                graphics.setColor(progressBorderColor);
                graphics.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
            }
        }
    }

    public void playSfxIfEnabled(int id) {
        if (game.soundEnabled) {
            playSfx(id);
        }
    }

    /**
     * Reads sizes, HUD images, the font choice and the menu layout from the game's fixed property
     * and image ids. With the image font off, fontImage stays unset and fontHalfHeight stays 0.
     * currentLevel starts at startLevel.
     */
    public void loadResources(Game2 g) {
        attachGame(g);
        resources = g;
        currentLevel = startLevel;
        screenWidth = resources.getProperty(6030);
        screenHeight = resources.getProperty(6031);
        hudIcon = resources.getImage(23);
        healthIcon = resources.getImage(24);
        energyBar = resources.getImage(25);
        weaponIcons = resources.getImage(27);
        cursorImage = resources.getImage(48);
        spotlightImage = resources.getImage(20);
        useImageFont = g.getProperty(6000) != 0;
        fontHeight = defaultFont.getHeight();
        if (useImageFont) {
            fontImage = resources.getImage(14);
            fontHalfHeight = fontImage.getHeight() >> 1;
        }
        textWidth = g.getProperty(6007);
        cellWidth = g.getProperty(6009);
        cellHeight = g.getProperty(6010);
        menuY = g.getProperty(6011);
        menuColumns = g.getProperty(6012);
    }

    /**
     * Sets the world view size that loadLevel uses for the tile maps and the visible tile counts.
     */
    public void setScreenSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Applies the current script to actor when its condition holds. [7] and [8] give a tile that
     * the hero fires with TRIGGER_LINK, [6] adds points to score, [3] == 6 takes item [2] from the
     * hero, [0] is recorded in pickedItems, and [4] becomes the actor's next script id. When [1]
     * is 4, only the link and score parts apply.
     */
    public void applyScript(Sprite actor) {
        if (scriptConditionMet()) {
            if (currentScript[7] != 0 || currentScript[8] != 0) {
            	triggerTile(hero, currentScript[7], currentScript[8], TRIGGER_LINK, 0, 0);
            }
            if (currentScript[6] != 0) {
            	score += currentScript[6];
            }
            if (currentScript[1] != 4) {
                if (currentScript[3] == 6) {
                	hero.removeChild(currentScript[2]);
                }
                pickedItems.addElement(new Integer(currentScript[0]));
                actor.scriptId = currentScript[4];
            }
        }
    }

    /**
     * Linear search by id in column 0. It returns the shared row, so changes made through it last
     * for the level, or null when no row matches.
     */
    public int[] findScript(int id) {
        for (int i = 0; i < scriptCount; i++) {
            if (scriptTable[i][0] == id) {
                return scriptTable[i];
            }
        }
        return null;
    }

    /**
     * A script passes when it needs no item ([2] == 4), or when bit 2 of [3] is set and the hero
     * carries [2]. For example, [2] = 5 and [3] = 2 pass only if hero.indexOfChild(5) finds a
     * child.
     */
    public boolean scriptConditionMet() {
        if (currentScript[2] != 4 && ((currentScript[3] & 2) == 0 || hero.children == null || hero.indexOfChild(currentScript[2]) == -1)) {
        	return false;
        }
        return true;
    }

    /**
     * Shows a message by id without a script, so the dialog ends without a choice.
     */
    public void showMessage(int id) {
        currentScript = null;
        messageId = id;
        loadCurrentMessage();
    }

    /**
     * Takes the message id from the script when there is one and switches to the message state;
     * updateGame refills messageLines from currentText on the next key change.
     */
    public void loadCurrentMessage() {
        if (currentScript != null) {
            messageId = currentScript[0];
        }
        currentText = game.getText(messageId);
        stateId = STATE_MESSAGE;
    }

    /**
     * Draws text at x, y. With the image font, each character is upper-cased, looked up in
     * FONT_CHARS and drawn by clipping to its cell and shifting the font image, and its advance
     * comes from charWidth. Without the image font, the system font draws the string. Either way
     * the clip is reset to the full screen afterwards, so callers lose any clip they set.
     */
    protected void drawText(Graphics graphics, String msg, int x, int y) {
        int xPos = x; // screen offset
        int charIndex = 0;
        int charRenderYPos = 0;
        msg = msg.toUpperCase();
        char[] textChars = msg.toCharArray();
        if (useImageFont) {
            for (int i = 0; i < msg.length(); i++) {
                char charAtIndex = textChars[i];
                // Maps the lower-case umlauts and their capitals onto the capitals present in
                // FONT_CHARS.
                switch (charAtIndex) {
                    case '\u00E4':
                        charAtIndex = '\u00C4';
                        break;
                    case '\u00D6':
                    case '\u00F6':
                        charAtIndex = '\u00D6';
                        break;
                    case '\u00FC':
                    case '\u00DC':
                        charAtIndex = '\u00DC';
                }

                byte stringEntry = charWidth(charAtIndex);

                // Glyph cells are 7 pixels wide, so wide characters are drawn 7 wide after one
                // extra pixel of spacing.
                if (stringEntry == 8) {
                    stringEntry = 7;
                    xPos++;
                }
                charIndex = this.FONT_CHARS.indexOf(charAtIndex);
                charRenderYPos = 0;
                // the font image holds two rows of 26 glyphs
                if (charIndex > 25) {
                    // Second row of the font image, 7 pixels lower; index 30 becomes column 4 of
                    // row two.
                    charRenderYPos = 7;
                    charIndex -= 26;
                }
                graphics.setClip(xPos, y, stringEntry, 7);
                graphics.drawImage(fontImage, xPos - charIndex * 7, y - charRenderYPos, 0);
                xPos += stringEntry;
            }
        } else {
            graphics.drawString(msg, x, y, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Advance width in pixels for the image font: 4 for narrow characters, 7 or 8 for wide ones, 6
     * otherwise. wrapText uses the same widths, so lines are measured as they will be drawn.
     */
    byte charWidth(char c) {
        int length = 6;
        if (c == 'I' || c == ' ' || c == '.' || c == '1' || c == ',') {
            length = 4;
        } else if (c == 'N' || c == 'Q' || c == '>') {
            length = 7;
        } else if (c == 'M' || c == 'W' || c == '$' || c == '\u00D6' || c == '\u00C4' || c == '\u00DC') {
            length = 8;
        }
        return (byte) length;
    }

    /**
     * Splits text into lines at most maxWidth pixels wide, measured with charWidth. A newline ends
     * a line, and a space or newline at the start of a line is skipped. When a word overflows, the
     * line is cut back after its last space or hyphen, unless the overflowing character or the one
     * after it is a space or newline. breakStores keeps the break positions, so one line may hold
     * at most 15. With width 30, the space after D in AB CD EF reaches 32, so the line is AB CD
     * and the next line starts at EF.
     */
    protected void wrapText(Vector lines, String text, int maxWidth) {
        int length = text.length();
        int stringIndex = 0;
        int[] breakStores = new int[15];
        StringBuffer curLine = new StringBuffer();
        text = text.toUpperCase();
        lines.removeAllElements();
        while (stringIndex < length) {
            curLine.setLength(0);
            boolean specialRules = false; // true keeps the line as it is instead of cutting it at the last break
            int curLineContentIndex = -1;
            int currentLineWidth = 0;
            char currentChar = text.charAt(stringIndex);
            // Skips one leading space or newline, which ended the previous line.
            if (currentChar == ' ' || currentChar == '\n') {
                stringIndex++;
            }
            int strIndex = stringIndex;
            int currentTesting = 0;
            while (true) {
                if (stringIndex < length) {
                    currentChar = text.charAt(stringIndex++);
                    if (currentChar != '\n' && stringIndex <= length) {
                        currentLineWidth += charWidth(currentChar);
                        if (currentLineWidth <= maxWidth) {
                            if (currentChar == ' ' || currentChar == '-') {
                                curLineContentIndex++;
                                breakStores[curLineContentIndex] = currentTesting + 1;
                            }
                            curLine.append(currentChar);
                            currentTesting++;
                            continue;
                        }
                        // The character that did not fit is read again for the next line.
                        stringIndex--;
                    }
                } else if (currentTesting <= 0) {
                    // End of text with nothing read: it counts once and goes round again, which
                    // then ends the line as it is.
                    currentTesting++;
                    continue;
                } else {
                    specialRules = true;
                }
                break;
            }
            // A break character at the point where the line stopped keeps the line uncut.
            if (currentChar == ' ' || currentChar == '\n' || currentChar == '-') {
                specialRules = true;
            }
            if (stringIndex < length && (text.charAt(stringIndex) == 32 || text.charAt(stringIndex) == 10)) {
                specialRules = true;
            }
            // Cuts back to just after the last break and restarts stringIndex from there.
            if (!specialRules && curLineContentIndex != -1) {
                curLine.setLength(breakStores[curLineContentIndex]);
                stringIndex = strIndex + breakStores[curLineContentIndex];
            }
            lines.addElement(curLine.toString());
        }
    }

    /**
     * Advances to the next message id. If getText throws, the text counts as missing, and when the
     * failing id is the one right after lastMessageId the game restarts from scratch and play
     * resumes. A null text closes the dialog: a script with bit 0 or 1 of [1] set goes on to the
     * choice dialog, otherwise the hero is stopped and play resumes.
     */
    public void nextMessage() {
        try {
            this.currentText = this.game.getText(++this.messageId);
        } catch (Exception localException) {
            this.currentText = null;
            if (this.messageId == this.lastMessageId + 1) {
                newGame();
                resetGame();
                beginPlay();
                this.game.setState(1);
                return;
            }
        }
        if (this.currentText == null) {
            if ((this.currentScript != null) && (((this.currentScript[1] & 1) != 0) || ((this.currentScript[1] & 0x2) != 0))) {
                this.stateId = STATE_CHOICE;
            } else {
                this.hero.setVelocity(0, 0);
                this.stateId = 0;
            }
            this.messageLines.removeAllElements();
        }
    }

    /**
     * Stores every actor after the list head, normally the hero, as typeId, srcX, srcY and
     * scriptId (four ints each) under the level's id, then writes the store. loadLevel reads them
     * back in the same order.
     */
    public void saveCheckpoint(int level) {
        try {
            ByteArrayOutputStream b2 = new ByteArrayOutputStream();
            DataOutputStream d2 = new DataOutputStream(b2);
            Sprite prog = firstActor;
            while ((prog = prog.next) != null) {
                d2.writeInt(prog.typeId);
                d2.writeInt(prog.srcX);
                d2.writeInt(prog.srcY);
                d2.writeInt(prog.scriptId);
            }
            putSaveBytes(level, b2.toByteArray(), true);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the level as one byte under key 1. Under key 2 it stores the hero record: position,
     * health, energy, amount, shield, flags, mode, coins, score, then a typeId and amount pair for
     * each carried item. Each putSaveBytes call rewrites the whole record store. Level ids above
     * 255 do not fit the byte, and restoreSave reads it back as 0 to 255.
     */
    public void saveProgress(int xCoord, int yCoord, int level) {
        try {
            ByteArrayOutputStream leadingBytes = new ByteArrayOutputStream();
            DataOutputStream leadingData = new DataOutputStream(leadingBytes);
            leadingData.writeByte((byte) level);
            putSaveBytes(1, leadingBytes.toByteArray(), true);
            ByteArrayOutputStream prevLevel = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(prevLevel);
            data.writeInt(xCoord);
            data.writeInt(yCoord);
            data.writeInt(hero.health);
            data.writeInt(hero.energy);
            data.writeInt(hero.amount);
            data.writeInt(hero.shield);
            data.writeInt(hero.flags);
            data.writeInt(hero.mode);
            data.writeInt(coins);
            data.writeInt(score);
            Sprite item;
            if (hero.children != null) {
                for (int i = 0; i < hero.children.size(); i++) {
                    item = (Sprite) hero.children.elementAt(i);
                    data.writeInt(item.typeId);
                    data.writeInt(item.amount);
                }
            }
            putSaveBytes(2, prevLevel.toByteArray(), true);

            if (data != null) {
                data.close();
            }
            if (prevLevel != null) {
                prevLevel.close();
            }
        } catch (Exception Exc) {
        }
    }

    /**
     * Returns the saved bytes for a key, or null when there are none.
     */
    public byte[] loadSaveBytes(int level) {
        return ((byte[]) saveData.get(new Integer(level)));
    }

    /**
     * Replaces the entry and, with writeNow, rewrites the whole store, so every entry is written
     * again each time.
     */
    public void putSaveBytes(int level, byte[] fileData, boolean writeNow) {
        saveData.put(new Integer(level), fileData);
        if (writeNow) {
        	writeRecordStore();
        }
    }

    /**
     * Reads all saved entries into saveData from the last record id: an entry count, then for each
     * entry its key, byte length and bytes, as writeRecordStore writes them. Any failure stops
     * reading, and entries already read stay in saveData.
     */
    public void loadRecordStore() {
        try {
            RecordStore sb;
            sb = RecordStore.openRecordStore(SAVE_NAME, true);
            if (sb.getNumRecords() > 0) {
                byte[] savedData = sb.getRecord(sb.getNextRecordID() - 1);
                DataInputStream readData = new DataInputStream(new ByteArrayInputStream(savedData));
                int eof = readData.readInt();
                Integer id;
                byte[] fileData;

                for (int i = 0; i < eof; i++) {
                    id = new Integer(readData.readInt());
                    fileData = new byte[readData.readInt()];
                    readData.read(fileData);
                    saveData.put(id, fileData);
                }
            }
            sb.closeRecordStore();
        } catch (Exception se) {
        }
    }

    /**
     * Serialises saveData as the entry count, then key, length and bytes for each entry, pairing
     * the nth key with the nth element. It is stored as a new first record or overwrites record 1.
     */
    public void writeRecordStore() {
        try {
            RecordStore sb = RecordStore.openRecordStore(SAVE_NAME, true);
            ByteArrayOutputStream writeBytes = new ByteArrayOutputStream();
            DataOutputStream writeData = new DataOutputStream(writeBytes);
            // The count is written even when the table is empty, so an empty store reads back as
            // zero entries.
            writeData.writeInt(saveData.size());
            Enumeration keys;
            Enumeration contents;
            byte[] data;
            if (!saveData.isEmpty()) {
                keys = saveData.keys();
                contents = saveData.elements();
                while (keys.hasMoreElements()) {
                    writeData.writeInt(((Integer) keys.nextElement()).intValue());
                    data = (byte[]) contents.nextElement();
                    writeData.writeInt(data.length);
                    writeData.write(data, 0, data.length);
                }
            }
            if (sb.getNumRecords() == 0) {
                sb.addRecord(writeBytes.toByteArray(), 0, writeBytes.toByteArray().length);
            } else {
                sb.setRecord(1, writeBytes.toByteArray(), 0, writeBytes.toByteArray().length);
            }
            sb.closeRecordStore();
        } catch (Exception RE) {
        }
    }

    /**
     * Deletes the store and the in-memory entries and turns saving off, so loadLevel builds levels
     * from their files until saveEnabled is set again.
     */
    public void deleteSave() {
        try {
            RecordStore.deleteRecordStore(SAVE_NAME);
        } catch (Exception exception) {
        }
        saveData = new Hashtable();
        saveEnabled = false;
    }

    /**
     * Loads the level saved under key 1, taking the start position from the save or the map; if
     * there is no entry, the exception falls back to reloading currentLevel.
     */
    public void restoreSave() {
        try {
            loadLevel(loadSaveBytes(1)[0] & 0xff, 255, 255, false);
        } catch (Exception exception) {
            loadLevel(currentLevel, 255, 255, false);
        }

    }
    
    /**
     * Replaces the current level with levelId. With saveFirst, the hero record and the actor list
     * of the level being left are saved first, while currentLevel still names that level. It then
     * drops all level data and reads /_ plus levelId in upper-case hex plus .raw, building the
     * tile layers, tile types, properties and prototypes. The hero and actors come from saves or
     * the file, followed by zones, animations and scripts. A read failure stops loading at that
     * point. startX and startY of 255 take the hero position from the file.
     */
    public void loadLevel(int levelId, int startX, int startY, boolean saveFirst){
        byte[] data;
        gameOver = false;
        // State 16 lets updateGame see that the level changed during its frame and skip the rest
        // of that frame.
        stateId = 16;
        if (saveFirst) {
        	// Positions are saved as tile << 8 and shifted back when read.
        	saveProgress(startX << 8, startY << 8, levelId);
        	saveCheckpoint(currentLevel);
        }
        currentLevel = levelId;
        System.gc();
        
        hero = null;
        cameraTarget = null;
        lastActor = null;
        firstActor = null;
        headActor = null;
        actorTypes = null;
        tileImage = null;
        tileIndexes = null;
        cellTimers = null;
        tileLayers[1] = tileLayers[0] = null;
        tileFlags = null;
        tileProps = null;
        tileAnimations = hitZones = null;
        scriptTable = null;
        visitedCells = null;
        System.gc();
        try {
            data = Game2.readResource(this, "/_" + Integer.toHexString(levelId).toUpperCase() + ".raw");
            ByteArrayInputStream reader = new ByteArrayInputStream(data);
            DataInputStream readData = new DataInputStream(reader);
            Image tileset;
            // This level's saved actor list; the local name hides the saveData field.
            byte[] saveData = null;
            if (saveEnabled) {
                saveData = loadSaveBytes(levelId);
            }
            int layer1 = readData.readByte() & 255;
            int layer2 = readData.readByte() & 255;
            tileWidth = readData.readByte() & 255;
            // The file stores half the tile height: a byte of 8 gives 16-pixel map rows, drawn as
            // two 8-pixel half-rows.
            tileHeight = (readData.readByte() << 1) & 255;
            mapWidth = readData.readByte() & 255;
            mapHeight = readData.readByte() & 255;
            // Rounded up: a 176-pixel view with 16-pixel tiles needs 11 columns, and so does a
            // 170-pixel view.
            visibleTilesX = (viewWidth + tileWidth - 1) / tileWidth;
            visibleTilesY = (viewHeight + tileHeight - 1) / tileHeight;
            int mapSize = mapWidth * mapHeight;
            // These counts are signed bytes, so each must stay below 128.
            byte typeCount = readData.readByte();
            zoneCount = readData.readByte();
            byte spriteCount = readData.readByte();
            byte regionCount = readData.readByte();
            byte tileFlagCount = readData.readByte();
            propCount = readData.readShort();
            dark = readData.readBoolean();
            tileIndexes = new short[mapSize];
            for (int i = 0; i < mapSize; i++) {
                tileIndexes[i] = readData.readShort();
            }
            cellTimers = new int[mapSize];
            visitedCells = new byte[mapSize];
            Image tileset1 = Image.createImage("/_" + Integer.toHexString(layer1).toUpperCase() + ".png");
            // Both layers get twice the map rows and half the tile height, matching the two
            // half-rows per map row that setTile writes.
            tileLayers[0] = new TileMap(mapWidth, mapHeight << 1, tileset1, tileWidth, tileHeight >> 1, null, viewWidth, viewHeight);
            tileset = Image.createImage("/_" + Integer.toHexString(layer2).toUpperCase() + ".png");
            // Cell count of the second tileset: a 128 by 64 image with 16 by 8 cells gives 8 * 64
            // / 8 = 64.
            tileImageCount = tileset.getWidth() / tileWidth * tileset.getHeight() / (tileHeight >> 1);
            tileLayers[1] = new TileMap(mapWidth, mapHeight << 1, tileset, tileWidth, tileHeight >> 1, null, viewWidth, viewHeight);
            tileFlags = new byte[tileFlagCount][3];
            for (int i = 0; i < tileFlagCount; i++) {
                for (int i2 = 0; i2 < 3; i2++) {
                    tileFlags[i][i2] = (byte) (readData.readByte() & 255);
                }
            }
            // Twice the stored count leaves room for the properties that triggerTile adds when
            // tiles are pushed.
            tileProps = new long[propCount << 1];
            for (int i = 0; i < propCount; i++) {
                tileProps[i] = readData.readLong();
            }
            actorTypes = new Sprite[typeCount];
            for (int i = 0; i < typeCount; i++) {
                int spriteType = readData.readByte() & 255;
                System.gc();
                actorTypes[i] = new Sprite(this, spriteType);
            }
            byte[] sprites = null;
            DataInputStream dataInputStream = null;
            System.gc();
            try {
                // With saving on, key 2 holds the hero record; when there is none, the stream
                // constructor throws on null and is skipped, leaving sprites null.
                if (saveEnabled) {
                    sprites = loadSaveBytes(2);
                }
                ByteArrayInputStream input = new ByteArrayInputStream(sprites);
                dataInputStream = new DataInputStream(input);
            } catch (Exception exception) {
            }
            if (sprites != null) {
                // The hero comes from the save, with its tile recovered from the stored tile << 8
                // value.
                hero = spawnActor(128, dataInputStream.readInt() >> 8, dataInputStream.readInt() >> 8, 0, 0, 0, 0);
                hero.health = dataInputStream.readInt();
                hero.energy = dataInputStream.readInt();
                hero.amount = dataInputStream.readInt();
                hero.shield = dataInputStream.readInt();
                hero.flags = dataInputStream.readInt();
                hero.mode = dataInputStream.readInt();
                coins = dataInputStream.readInt();
                score = dataInputStream.readInt();
                try {
                    // carried items follow until the end of the data
                    while (true) {
                        // Each item's type id is matched against the level's prototypes and its
                        // amount is read after it; reading ends at the first exception, normally
                        // the end of the data.
                        int typeId = dataInputStream.readInt();
                        for (int i = 0; i < actorTypes.length; i++) {
                            if (actorTypes[i].typeId == typeId) {
                                hero.addChild(new Sprite(actorTypes[i], 0, 0));
                                ((Sprite) hero.children.elementAt(hero.children.size() - 1)).amount = dataInputStream.readInt();
                            }
                        }
                    }
                } catch (Exception exception2) {
                }
            }
            try {
                // A null list leaves the stream from the hero record in place, but the branch
                // below then reads the file instead.
                ByteArrayInputStream input2 = new ByteArrayInputStream(saveData);
                dataInputStream = new DataInputStream(input2);
            } catch (Exception exception3) {
            }
            // No saved actors for this level, so actors are spawned from the file's entries of
            // type byte, x and y.
            if (saveData == null) {
                for (int i = 0; i < spriteCount; i++) {
                    int typeId = actorTypes[readData.readByte() & 255].typeId;
                    // For the hero entry, the file position is used only when no start was given,
                    // and a hero already restored from key 2 is not spawned again.
                    if (typeId == 128) {
                        if (startX == 255) {
                            startX = readData.readByte() & 255;
                            startY = readData.readByte() & 255;
                        } else {
                            readData.skip(2L);
                        }
                        if (hero == null) {
                            hero = spawnActor(128, startX, startY, 0, 0, 0, 0);
                        }
                    } else {
                        spawnActor(typeId, readData.readByte() & 255, readData.readByte() & 255, 0, 0, 0, 0);
                    }
                }
            } else {
                // Saved actors are spawned in saved order, and each new one is scr.next because
                // spawning appends to the list after the hero; its saved scriptId is copied onto
                // it.
                Sprite scr = firstActor;
                try {
                    // saved actors follow until the end of the data
                    while (true) {
                        spawnActor(dataInputStream.readInt(), dataInputStream.readInt() >> 8 & 255, dataInputStream.readInt() >> 8 & 255, 0, 0, 0, 0);
                        int scriptId = dataInputStream.readInt();
                        scr = scr.next;
                        scr.scriptId = scriptId;
                    }
                } catch (Exception exception4) {
                    // The saved list ends with an exception; the file's actor entries, three bytes
                    // each, are then skipped so reading continues at the zone data.
                    readData.skip(3 * spriteCount);
                }
            }
            // A hero not restored from a save starts with one carried item of type 0x88.
            if (sprites == null) {
                hero.addChild(new Sprite(this, 0x88));
            }
            setCamera(hero);
            // Zone rows of nine bytes follow the actor entries in the file, then animation rows of
            // seven bytes.
            hitZones = new int[this.zoneCount][9];
            for (int i = 0; i < zoneCount; i++) {
                for (int i2 = 0; i2 < 9; i2++) {
                    hitZones[i][i2] = readData.readByte() & 255;
                }
            }
            tileAnimations = new int[regionCount][7];
            for (int i = 0; i < regionCount; i++) {
                for (int i2 = 0; i2 < 7; i2++) {
                    tileAnimations[i][i2] = readData.readByte() & 255;
                }
            }
            // Script rows mix widths: the id as an int, [1] a byte, [2] an int, [3] a byte, [4] to
            // [6] ints, and [7] and [8] bytes.
            scriptCount = readData.readByte();
            scriptTable = new int[scriptCount][9];
            for (int i = 0; i < scriptTable.length; i++) {
                scriptTable[i][0] = readData.readInt();
                scriptTable[i][1] = readData.readByte();
                scriptTable[i][2] = readData.readInt();
                scriptTable[i][3] = readData.readByte();
                for (int i2 = 4; i2 < 7; i2++) {
                    scriptTable[i][i2] = readData.readInt();
                }
                for (int i2 = 7; i2 < 9; i2++) {
                    scriptTable[i][i2] = readData.readByte();
                }
            }
            readData.close();
            System.gc();
        } catch (Exception exception5) {
        }

        // Puts the hero at the list head, so updateActor steps it first and saveCheckpoint can
        // skip it.
        currentLevel = levelId;
        if (firstActor != hero) {
            bringHeroFront();
        }
    }

    /**
     * Spawns a copy of the prototype with this typeId at the centre of tile tileX, tileY plus the
     * offset, with the given velocity; returns null when the level has no such type.
     */
    public Sprite spawnActor(int typeId, int tileX, int tileY, int offsetX, int offsetY, int velX, int velY) {
        int found = 0;
        while (found < actorTypes.length) {
            if (actorTypes[found].typeId == typeId) {
                return placeActor(new Sprite(actorTypes[found], velX, velY), tileX, tileY, offsetX, offsetY);
            }
            found++;
        }
        return null;
    }

    /**
     * Unlinks the actor from the list and the draw tree. The actor keeps its own next pointer,
     * which updateActor still follows to carry on with the frame after the removal.
     */
    public void removeActor(Sprite actor) {
        if (actor.prev != null) {
            actor.prev.next = actor.next;
        } else {
            firstActor = actor.next;
        }
        if (actor.next != null) {
            actor.next.prev = actor.prev;
        } else {
            lastActor = actor.prev;
        }
        unlinkActor(actor);
    }

    public void setCamera(Sprite target) {
        cameraTarget = target;
    }

    /**
     * Cheap distance estimate, in effect max + min / 2: dx 300 and dy 400 give (400 + 700) / 2 =
     * 550, where the true distance is 500. Callers compare it with fixed radii such as 200 and
     * 1000.
     */
    public static final int distance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return Math.max(dx, dy) + dx + dy >> 1;
    }
    /**
     * Positions are in 1/256 tile units, and + 128 puts the actor at the tile centre, so tile 5
     * gives 0x580. The actor starts sequence 0 advanced by Game2.random(1000), is appended to the
     * list and is inserted into the draw tree; when the list is empty it becomes both list head
     * and tree root.
     */
    Sprite placeActor(Sprite actor, int tileX, int tileY, int offsetX, int offsetY) {
        actor.srcX = (tileX << 8) + 128 + offsetX;
        actor.srcY = (tileY << 8) + 128 + offsetY;
        actor.frames.setSequence(0);
        actor.frames.advance(Game2.random(1000));
        if (firstActor == null) {
            headActor = actor;
            firstActor = actor;
            lastActor = actor;
        } else {
            lastActor.next = actor;
            actor.prev = lastActor;
            lastActor = actor;
            insertActorSorted(headActor, actor);
        }
        return actor;
    }

    /**
     * Inserts into the draw tree ordered by srcY, with equal values going right, so an in-order
     * walk paints actors higher on screen first and lower ones over them.
     */
    void insertActorSorted(Sprite root, Sprite actor) {
        if (actor.srcY >= root.srcY) {
            if (root.rightChild == null) {
                root.rightChild = actor;
                actor.parent = root;
            } else {
                insertActorSorted(root.rightChild, actor);
            }
        } else if (root.leftChild == null) {
            root.leftChild = actor;
            actor.parent = root;
        } else {
            insertActorSorted(root.leftChild, actor);
        }
    }

    /**
     * Removes an actor from the draw tree: its left subtree takes its place under its parent or
     * becomes the root, and its right subtree is inserted again below the parent or the root. Its
     * parent field is kept, and updateActor uses it as the starting point when it reinserts a
     * moved actor.
     */
    void unlinkActor(Sprite actor) {
        if (actor.parent != null) {
            if (actor.parent.leftChild == actor) {
                actor.parent.leftChild = actor.leftChild;
            } else {
                actor.parent.rightChild = actor.leftChild;
            }
            if (actor.leftChild != null) {
                actor.leftChild.parent = actor.parent;
            }
        } else if ((headActor = actor.leftChild) != null) {
            headActor.parent = null;
        }
        if (actor.rightChild != null) {
            // If the removed actor was the root and had no left subtree, its right subtree becomes
            // the new root.
            if (headActor == null) {
                if ((headActor = actor.rightChild) != null) {
                    actor.rightChild.parent = null;
                }    
            } else if (actor.parent != null) {
                insertActorSorted(actor.parent, actor.rightChild);
            } else {
                insertActorSorted(headActor, actor.rightChild);
            }
        }
        actor.rightChild = null;
        actor.leftChild = null;
    }

    /**
     * Moves an actor by velocityX, velocityY in 1/256 tile units, but never past the nearest tile
     * centre on either side, and never past its own tile centre toward a blocked side. For srcX
     * 0x580, the centre of tile 5, the bounds are 0x480 and 0x680; if the left neighbour blocks,
     * the left bound becomes 0x580. Pushing against a bound fires triggers on the neighbour, and
     * entering or leaving a tile fires enter and leave triggers. The return value says whether the
     * position changed.
     */
    boolean moveActor(Sprite actor, int velocityX, int velocityY) {
        actor.moveFlags = DIR_NONE; // Clear wall collision flags
        int currentTileX = actor.srcX >> 8; // Get current tile X
        int currentTileY = actor.srcY >> 8; // Get current tile Y
        int leftBound = ((actor.srcX - 129 & -256) + 128); // Calculate left boundary
        int rightBound = ((actor.srcX + 128 & -256) + 128); // Calculate right boundary
        int topBound = ((actor.srcY - 129 & -256) + 128); // Calculate top boundary
        int bottomBound = ((actor.srcY + 128 & -256) + 128); // Calculate bottom boundary
        int newTileX = currentTileX; // Initialize new tile X
        int newTileY = currentTileY; // Initialize new tile Y
        int tileIndex = currentTileY * mapWidth + currentTileX; // Get current tile index
        int originalSrcX = actor.srcX; // Store original X position
        int originalSrcY = actor.srcY; // Store original Y position
        // The actor's own tile contributes its whole collision nibble; each neighbour adds only
        // one bit after NIBBLE_DIR_TABLE.
        int collisionFlags = (int) (tileProps[tileIndexes[tileIndex] >> 8] & 15); // Get collision flags of current tile
        // Check collisions with adjacent tiles and update boundaries
        if (currentTileX > 0) { // Check if not at leftmost border
            short leftTileIndex = tileIndexes[tileIndex - 1]; // Get left tile index
            if (velocityX < 0) // If moving left
            {
                // newTileX follows only the sign of the velocity, so it names the tile being
                // pushed into.
                newTileX--; // Update new tile X
            }
            collisionFlags |= (NIBBLE_DIR_TABLE[(int) (tileProps[leftTileIndex >> 8] & 15)] & 8); // Check left tile collision
        }
        if (currentTileX < mapWidth - 1) { // Check if not at rightmost border
            short rightTileIndex = tileIndexes[tileIndex + 1]; // Get right tile index
            if (velocityX > 0) // If moving right
            {
                newTileX++; // Update new tile X
            }
            collisionFlags |= (NIBBLE_DIR_TABLE[(int) (tileProps[rightTileIndex >> 8] & 15)] & 2); // Check right tile collision
        }
        if (currentTileY > 0) { // Check if not at top border
            short topTileIndex = tileIndexes[tileIndex - mapWidth]; // Get top tile index
            if (velocityY < 0) // If moving up
            {
                newTileY--; // Update new tile Y
            }
            collisionFlags |= (NIBBLE_DIR_TABLE[(int) (tileProps[topTileIndex >> 8] & 15)] & 1); // Check top tile collision
        }
        if (currentTileY < mapHeight - 1) { // Check if not at bottom border
            short bottomTileIndex = tileIndexes[tileIndex + mapWidth]; // Get bottom tile index
            if (velocityY > 0) // If moving down
            {
                newTileY++; // Update new tile Y
            }
            collisionFlags |= (NIBBLE_DIR_TABLE[(int) (tileProps[bottomTileIndex >> 8] & 15)] & 4); // Check bottom tile collision
        }
        // Adjust boundaries based on collisions
        if ((collisionFlags & 8) != 0) { // If left collision
            leftBound = ((actor.srcX & -256) + 128); // Adjust left boundary
            actor.moveFlags |= 1; // Set left wall collision flag
        }
        if ((collisionFlags & 2) != 0) { // If right collision
            rightBound = ((actor.srcX & -256) + 128); // Adjust right boundary
            actor.moveFlags |= 2; // Set right wall collision flag
        }
        if ((collisionFlags & 1) != 0) { // If top collision
            topBound = ((actor.srcY & -256) + 128); // Adjust top boundary
            actor.moveFlags |= 4; // Set top wall collision flag
        }
        if ((collisionFlags & 4) != 0) { // If bottom collision
            bottomBound = ((actor.srcY & -256) + 128); // Adjust bottom boundary
            actor.moveFlags |= 8; // Set bottom wall collision flag
        }
        // Pushing against a boundary triggers the neighbouring tile
        if (actor.srcX == leftBound && velocityX < 0 || actor.srcX == rightBound && velocityX > 0
                || actor.srcY == topBound && velocityY < 0 || actor.srcY == bottomBound && velocityY > 0) {
            // The pushed tile receives the actor's push bits 0x230 and the direction, which
            // triggerTile uses to push tile content along.
            triggerTile(actor, newTileX, newTileY, actor.flags & 0x230, newTileX - currentTileX, newTileY - currentTileY);
        }
        // Store current position
        int previousTileX = currentTileX; // Store current X tile
        int previousTileY = currentTileY; // Store current Y tile
        // Update actor position and bounds
        actor.srcX = Math.max(leftBound, Math.min(rightBound, actor.srcX + velocityX)); // Update X within bounds
        actor.srcY = Math.max(topBound, Math.min(bottomBound, actor.srcY + velocityY)); // Update Y within bounds
        currentTileX = actor.srcX >> 8; // Update current tile X
        currentTileY = actor.srcY >> 8; // Update current tile Y
        // Trigger tile-specific events
        if (currentTileX != previousTileX || currentTileY != previousTileY) {
            if ((actor.flags & TRIGGER_LEAVE) != 0) { // If actor triggers tiles by moving off them
                triggerTile(actor, previousTileX, previousTileY, TRIGGER_LEAVE, 0, 0); // Trigger previous tile
            }
            if ((actor.flags & TRIGGER_ENTER) != 0) { // If actor triggers tiles by moving onto them
                triggerTile(actor, currentTileX, currentTileY, TRIGGER_ENTER, 0, 0); // Trigger current tile
            }
        }
        return (actor.srcX != originalSrcX || actor.srcY != originalSrcY); // Return whether actor moved
    }

    /**
     * Moves the hero from its place in the list to the front; the hero must not already be first,
     * since this relies on hero.prev.
     */
    void bringHeroFront() {
        if (lastActor == hero)
            lastActor = hero.prev;
        hero.prev.next = hero.next;
        if (hero.next != null)
            hero.next.prev = hero.prev;
        hero.prev = firstActor.prev;
        hero.next = firstActor;
        hero.next.prev = hero;
        firstActor = hero;
    }
    
    /**
     * Walks the tiles between the two actors' tiles with Bresenham's line, both ends included. A
     * tile with a non-zero collision nibble ends the walk with setHidden(false) on actor2 and a
     * false result. With a clear line, actor2 gets setHidden(true) when the distance estimate is
     * under 1000, about four tiles, and the result is true.
     */
    public boolean lineOfSight(Sprite actor1,Sprite actor2){
        int x = actor1.srcX >> 8;
        int y = actor1.srcY >> 8;
        int targetX = actor2.srcX >> 8;
        int targetY = actor2.srcY >> 8;
        int dx = Math.abs(targetX - x);
        int dy = Math.abs(targetY - y);
        int stepX = 1;
        int stepY = 1;
        int errorStep;
        if (x > targetX) {
            stepX = -1;
        }
        if (y > targetY) {
            stepY = -1;
        }
        // walk the tiles between both actors; any blocking tile hides actor2
        if (dx >= dy) {
            // The error terms are doubled to stay in integers, and a positive error steps
            // diagonally. Going from tile (0,0) to (4,2) visits (0,0), (1,0), (2,1), (3,1) and
            // (4,2).
            errorStep = dy << 1; 
            int errorDiagonal = errorStep - (dx << 1);
            for (int error = errorStep - dx; dx >= 0; dx--) {
                if ((tileProps[tileIndexes[(y * mapWidth) + x] >> 8] & 15) != 0) {
                    actor2.setHidden(false);
                    return false;
                }
                if (error > 0) {
                    x += stepX;
                    y += stepY;
                    error += errorDiagonal;
                } else {
                    x += stepX;
                    error += errorStep;
                }
            }
        } else {
            errorStep = dx << 1;
            int errorDiagonal = errorStep - (dy << 1);
            int error = errorStep - dy;
            while (dy >= 0) {
                if ((tileProps[tileIndexes[(y * mapWidth) + x] >> 8] & 15) != 0) {
                    actor2.setHidden(false);
                    return false;
                }
                if (error > 0) {
                    x += stepX;
                    y += stepY;
                    error += errorDiagonal;
                } else {
                    y += stepY;
                    error += errorStep;
                }
                dy--;
            }
        }
        if (distance(actor1.srcX - actor2.srcX, actor1.srcY - actor2.srcY) < 1000) {
            actor2.setHidden(true);
        }
        return true;
    }
    
    /**
     * Scans the list from actor2 onward and returns the first actor within distance 200 of actor1.
     * If actor1 has collision type 0 and the other type 2, or actor1 a non-zero type and the other
     * type 5, the scan ends with null. Actors passed over are still processed: type 4 ones get
     * triggered when actor1 is the hero, and type 1 ones get a line-of-sight check when actor1 has
     * type 0.
     */
    Sprite findCollision(Sprite actor1, Sprite actor2){
        if (actor2 != null && (actor1.collisionType != 0 || actor2.collisionType != 2) && (actor1.collisionType == 0 || actor2.collisionType != 5)) {
            if (distance(actor1.srcX - actor2.srcX,actor1.srcY - actor2.srcY) < 200) {
                return actor2;
            }
            if (actor1 == hero && actor2.collisionType == 4) {
                actor2.triggered = true;
            }
            if (actor1.collisionType == 0 && actor2.collisionType == 1) {
                lineOfSight(actor1, actor2);
            }
            return findCollision(actor1, actor2.next);
        }
        return null;
    }
    
    
    /**
     * Steps one actor and then, by recursion, every actor after it in the list, with time in
     * milliseconds. An actor whose state is not STATE_NONE ticks and moves by velocity * speed *
     * time / 12800, so velX 256, speed 10 and 50 ms give 10 units. A projectile of type 2 or 5
     * that did not move is removed. A moved actor is re-sorted in the draw tree, and a hero
     * standing still in STATE_ACTIVE strikes the tile it faces. The first close actor later in the
     * list is then handled as a pickup, a script or combat.
     */
    void updateActor(Sprite actor,int time){
        boolean collision = false;
        int vx, vy;
        if (actor.state != Sprite.STATE_NONE) {
            actor.tick(time);
            if ((actor.velX != 0 || actor.velY != 0) && actor.state != 8) {
                vx = (((actor.velX * actor.speed) * time) / 12800);
                vy = (((actor.velY * actor.speed) * time) / 12800);
                collision = moveActor(actor, vx, vy);
                // Despite its name, collision holds whether the actor moved.
                actor.moved = collision;
            }
        }
        if (actor.collisionType == 2 || actor.collisionType == 5) {
            if (!collision) {
                removeActor(actor);
            }
        }
        if (collision) {
            // re-sort the moved actor in the drawing tree
            unlinkActor(actor);
            // Reinsertion starts from the old parent kept by unlinkActor; when the tree is empty
            // the actor becomes the root.
            if (actor.parent != null) {
                insertActorSorted(actor.parent, actor);
            } else if (headActor == null) {
                headActor = actor;
            } else {
                insertActorSorted(headActor, actor);
            }
        } else if ((actor == hero) && (actor.state == Sprite.STATE_ACTIVE)) {
            vx = 0;
            vy = 0;
            // Facing comes from the animation sequence: 0 up, 1 down, 2 left, 3 right.
            int j = actor.frames.getSequence() % 4;
            if (j == 0) {
                vy = -1;
            } else if (j == 1) {
                vy = 1;
            } else if (j == 2) {
                vx = -1;
            } else {
                vx = 1;
            }
            triggerTile(actor, (actor.srcX >> 8) + vx, (actor.srcY >> 8) + vy, actor.flags & TRIGGER_STRIKE, 0, 0);
        }
        Sprite hit = findCollision(actor, actor.next);
        if (hit != null) {
            if (actor.collisionType == 0) {
                // The hero picks up type 3 actors: type 152 adds its amount to coins, and any
                // other goes into the hero's children.
                if (hit.collisionType == 3) {
                    if (hit.typeId == 152) {
                        coins += hit.amount;
                    } else {
                        actor.addChild(hit);
                    }
                    removeActor(hit);
                } else if (hit.collisionType == 4 && hit.triggered && actor == hero) {
                    runScript(hit);
                }
            }
            Sprite sprite1 = null, sprite2 = null;
            // The attacker is the actor in STATE_ACTIVE meeting one in STATE_IDLE, or a
            // projectile; the other actor is attacked unless it is a pickup or script actor. A
            // projectile is removed on contact, and when attack returns true the attacked actor
            // gets state 8 and onKill is called.
            if ((actor.state == Sprite.STATE_ACTIVE && hit.state == Sprite.STATE_IDLE) || actor.collisionType == 2 || actor.collisionType == 5) {
                sprite1 = actor;
                sprite2 = hit;
            } else if ((actor.state == Sprite.STATE_IDLE && hit.state == Sprite.STATE_ACTIVE) || hit.collisionType == 2 || hit.collisionType == 5) {
                sprite1 = hit;
                sprite2 = actor;
            }
            if (sprite1 != null && sprite2.collisionType != 4 && sprite2.collisionType != 3) {
                if (sprite1.collisionType == 2 || sprite1.collisionType == 5) {
                    removeActor(sprite1);
                }
                if (sprite2.attack(sprite1)) {
                    sprite2.state = 8;
                    onKill(sprite1, sprite2);
                }
            }
        }
        if (actor.next != null) {
            updateActor(actor.next, time);
        }
    }
    
    /**
     * Fires the triggers in protocol on tile x, y if its properties carry any of those bits and
     * the caster can pay the cost in bits 48 to 63, which is then taken from caster.amount. A
     * darkness value of 1 in bits 11 to 14 turns darkness on, and any other non-zero value turns
     * it off. A push tile moves its content to the neighbour at dx, dy. The tile then becomes the
     * cell value in bits 16 to 31, and a link in bits 32 to 47 fires TRIGGER_LINK on that tile
     * with the same direction.
     */
    void triggerTile(Sprite caster, int x, int y, int protocol, int dx, int dy){
        boolean shouldUpdate;
        short currentTileData = tileIndexes[(y * mapWidth) + x];
        long fullTileData = tileProps[currentTileData >> 8];
        int tileCost = (int) (fullTileData >> 48);
        if ((fullTileData & (long) protocol) != 0 && (caster == null || caster.amount >= tileCost)) {
            if (caster != null) {
                caster.amount -= tileCost;
            }
            int darkState = (int) (fullTileData >> 11 & 15);
            if (darkState != 0) {
                dark = (darkState == 1);
            }
            if ((fullTileData & TRIGGER_PUSH) != 0) {
                // the tile content is pushed onto the neighbouring tile
                short sdata = this.tileIndexes[((y + dy) * this.mapWidth) + x + dx];
                long ldata = this.tileProps[sdata >> 8];
                // The push is refused when the neighbour blocks the pushing side: moving right
                // needs bit 8 clear, left bit 2, down bit 1 and up bit 4. When dx and dy are both
                // 0 the push is always refused.
                if ((dx <= 0 || (ldata & 8) != 0) && (dx >= 0 || (ldata & 2) != 0) && (dy <= 0 || (ldata & 1) != 0)
                        && (dy >= 0 || (ldata & 4) != 0)) {
                    return;
                }
                triggerTile(caster, x + dx, y + dy, TRIGGER_ENTER, 0, 0);
                // The pushed content keeps this tile's properties, but its replacement value
                // becomes the neighbour's current cell, so pushing it on again restores what it
                // covered. An identical existing property is reused; otherwise a new one is
                // appended.
                long movedProps = fullTileData & ~0xffff0000L | (long) this.tileIndexes[((y + dy) * this.mapWidth) + (x + dx)] << 16;
                int propIndex;
                for (propIndex = 0; propIndex < this.propCount && this.tileProps[propIndex] != movedProps; propIndex++) {
                }
                if (propIndex == this.propCount) {
                    this.tileProps[this.propCount++] = movedProps;
                }
                // The neighbour takes this tile's type byte with the new property index in the
                // high byte.
                setTile((x + dx), (y + dy), (short) (currentTileData & 255 | propIndex << 8));
                shouldUpdate = true;
            } else {
                shouldUpdate = false;
            }
            setTile(x, y, (short) (fullTileData >> 16));
            if (shouldUpdate) {
                // After a push, the emptied tile also fires its leave trigger.
                triggerTile(caster, x, y, TRIGGER_LEAVE, 0, 0);
            }
            // The linked tile is stored as x << 8 | y, so 0x0A05 is tile 10, 5; zero means no
            // link.
            int i = (int) ((fullTileData >> 32) & 65535);
            if (i != 0) {
                triggerTile(caster, i >> 8, i & 255, TRIGGER_LINK, dx, dy);
            }
        }
    }
        
    /**
     * Stores a cell value and redraws its cells. Map row y covers half-rows 2y and 2y + 1, and the
     * tile type's third entry reaches into 2y + 2. Entries 0 and 1 always go to the base layer,
     * while entry 2 goes there only if that half-row is empty or holds a value beyond the tileset.
     * Entry 0 also goes to the overlay when it is within the tileset. An entry of -1 restores
     * half-row 2y from the third entry of the tile above and clears the overlay there.
     */
    void setTile(int x, int y, short tileIndex){
        tileIndexes[(y * mapWidth) + x] = tileIndex;
        short tileFlagIndex = (short) (tileIndex & 255);
        int tilePos = y << 1; // pos = 2Y
        byte[] flagData = tileFlags[tileFlagIndex];
        for (int i = 0; i < 3; i++) {
            // Half-rows below the map's last one are skipped.
            if (tilePos + i < mapHeight * 2) {
                if (flagData[i] != -1) {
                    int oldTile = tileLayers[0].getCell(x, tilePos + i);
                    if (i < 2 || oldTile == 0 || oldTile > tileImageCount) {
                        tileLayers[0].setCell(x, tilePos + i, flagData[i]);
                    }
                    if (i == 0 && flagData[i] <= tileImageCount) {
                        tileLayers[1].setCell(x, tilePos + i, flagData[i]);
                    }
                } else if (tilePos > 0) { 
                    tileLayers[0].setCell(x, tilePos, tileFlags[tileIndexes[(((tilePos / 2) - 1) * mapWidth) + x] & 255][2]);
                    tileLayers[1].setCell(x, tilePos, 0);
                }
            }
        }
    }
    
    /**
     * Rewrites each cell of the zone with its own value so setTile redraws it, then marks the zone
     * revealed so this happens only once.
     */
    void revealRegion(int index) {
        for (int y = hitZones[index][1]; y <= hitZones[index][3]; y++) {
            for (int x = hitZones[index][0]; x <= hitZones[index][2]; x++) {
                setTile(x, y, tileIndexes[(y * mapWidth) + x]);
            }
        }
        hitZones[index][4] = 1;
    }

    /**
     * Per-frame world step: steps all actors, centres the camera on the target clamped to the map,
     * marks the 3 by 3 cells around the target as visited, handles the zones the target stands in
     * and advances the tile animations in view.
     */
    public void updateCamera(long delta){
        updateActor(firstActor, (int) delta);
        // Pixel position is srcX * tileWidth >> 8: srcX 0x580 with 16-pixel tiles is 88, and a
        // 176-wide view then puts the camera at 0.
        cameraX = Math.max(0, Math.min((mapWidth * tileWidth) - viewWidth, ((cameraTarget.srcX * tileWidth) >> 8) - (viewWidth / 2)));
        cameraY = Math.max(0, Math.min((mapHeight * tileHeight) - viewHeight, ((cameraTarget.srcY * tileHeight) >> 8) - (viewHeight / 2)));
        int tileX = cameraTarget.srcX >> 8;
        int tileY = cameraTarget.srcY >> 8;
        for (int i = -1; i < 2; i++) {
            for (int i2 = -1; i2 < 2; i2++) {
                try {
                    // Indices outside the array are ignored by the catch.
                    visitedCells[tileX + i + ((tileY + i2) * mapWidth)] = 1;
                } catch (Exception exception) {
                }
            }
        }
        for (int zone = 0; zone < zoneCount; zone++) {
            if ((tileX >= hitZones[zone][0] && tileY >= hitZones[zone][1] && tileX <= hitZones[zone][2]) && tileY <= hitZones[zone][3]) {
                // A zone's message shows once: its id is cleared, and the script with the same id,
                // if any, drives it.
                if (hitZones[zone][6] != 0) {
                    messageId = hitZones[zone][6];
                    hitZones[zone][6] = 0;
                    currentScript = findScript(messageId);
                    loadCurrentMessage();
                }
                if (hitZones[zone][5] != 0) {
                    // A zone that points to another level loads it at the stored start, saving
                    // first, and ends this world step. A zone that points to the current level
                    // moves the hero to the corner of the target tile.
                    if (currentLevel != hitZones[zone][5] && hitZones[zone][5] != 0) {
                        saveEnabled = true;
                        loadLevel(hitZones[zone][5] & 255, hitZones[zone][7], hitZones[zone][8], true);
                        return;
                    }
                    hero.srcX = hitZones[zone][7] << 8;
                    hero.srcY = hitZones[zone][8] << 8;
                }
                if (hitZones[zone][4] == 0) {
                    revealRegion(zone);
                }
            }
        }
        int mapTopX = cameraX / tileWidth;
        int mapTopY = cameraY / tileHeight;
        if (tileAnimations != null) {
            // advance animated tiles in the visible regions
            for (int z = 0; z < tileAnimations.length; z++) {
                // Animation rows are in half-rows, so the visible row range is doubled before
                // comparing.
                if (tileAnimations[z][0] < mapTopX + visibleTilesX && tileAnimations[z][2] >= mapTopX && tileAnimations[z][1] < (mapTopY + visibleTilesY) * 2 && tileAnimations[z][3] >= mapTopY * 2) {
                    for (int row = tileAnimations[z][1]; row <= tileAnimations[z][3]; row++) {
                        for (int col = tileAnimations[z][0]; col <= tileAnimations[z][2]; col++) {
                            int groupID = ((row / 2) * mapWidth) + col;
                            int cellType = tileLayers[0].getCell(col, row);
                            // Cells whose base value is in the region's frame range advance one
                            // frame each time their cell timer passes speed * 100 ms, wrapping
                            // round: with start 40 and 4 frames, value 43 becomes 40. Both
                            // half-rows of a map cell share that cell's timer.
                            if (cellType >= tileAnimations[z][4] && cellType < tileAnimations[z][4] + tileAnimations[z][5]) {
                                cellTimers[groupID] = (int) (cellTimers[groupID] + delta);
                                if (cellTimers[groupID] >= tileAnimations[z][6] * ACTION_DELAY * 2) {
                                    // The period is subtracted rather than the timer zeroed, so
                                    // leftover time carries over.
                                    cellTimers[groupID] = cellTimers[groupID] - ((tileAnimations[z][6] * ACTION_DELAY) * 2);
                                    tileLayers[0].setCell(col, row, tileAnimations[z][4] + (((cellType - tileAnimations[z][4]) + 1) % tileAnimations[z][5]));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the world in state 2 and the loading screen otherwise. The base layer is drawn half a
     * tile higher and clipped above the HUD, then the actors in tree order. In the dark, only the
     * spotlight image around the camera target stays, with black rectangles above, below and to
     * both sides.
     */
    public void paintWorld(Graphics graphics) {
        if (game.state != 2) {
            drawLoading(graphics); // draws loading screens
            return;
        }

        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight - hudIcon.getHeight());
        tileLayers[0].paintAt(graphics, -cameraX, -cameraY - tileHeight / 2);
        paintActor(graphics, headActor);
        if (dark) {
            // only a spot around the camera target stays visible
            int userX = (cameraTarget.srcX * tileWidth >> 8) - cameraX - spotlightImage.getWidth() / 2;
            int userY = (cameraTarget.srcY * tileHeight >> 8) - cameraY - spotlightImage.getHeight() / 2;
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.drawImage(spotlightImage, userX, userY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, userY);
            graphics.fillRect(0, userY + spotlightImage.getHeight(), screenWidth, screenHeight);
            graphics.fillRect(0, userY, userX, spotlightImage.getHeight());
            graphics.fillRect(userX + spotlightImage.getWidth(), userY, screenWidth, spotlightImage.getHeight());
        }
    }

    /**
     * Paints the draw tree in order, so lower actors cover higher ones. Each actor's frame is
     * drawn centred on its x, with its bottom at its position plus a quarter tile, passing this
     * canvas to frames.paint; pixelBuffer is then flushed. The overlay layer is redrawn in a strip
     * one tile high at the actor's tile row and as wide as the frame, covering the actor's lower
     * part.
     */
    void paintActor(Graphics graphics, Sprite sprite) {
        if (sprite.leftChild != null) {
            paintActor(graphics, sprite.leftChild);
        }
        int screenX = ((sprite.srcX * tileWidth) >> 8) - cameraX;
        int screenY = (((sprite.srcY + 64) * tileWidth) >> 8) - cameraY;
        FrameSet frames = sprite.frames;
        frames.paint(this, graphics, screenX - (frames.getFrameWidth() / 2), screenY - frames.getFrameHeight());
        paintBuffer(graphics);
        // redraw the overlay layer on top of the actor's lower part
        int depthOffset = (((sprite.srcY + 1) >> 8) * tileHeight) - cameraY;
        graphics.setClip(screenX - (frames.getFrameWidth() / 2), depthOffset, frames.getFrameWidth(), tileHeight);
        tileLayers[1].paintAt(graphics, -cameraX, -cameraY - (tileHeight / 2));
        if (sprite.rightChild != null) {
            paintActor(graphics, sprite.rightChild);
        }
    }
    
    /**
     * Loads resources, then uses the screen size from properties as the world view size.
     */
    public GameCanvas(Game2 game) {
        loadResources(game);
        setScreenSize(screenWidth, screenHeight);
    }

    /**
     * Loads saved entries, then shows progress 100, which restores the strip under the bar, and
     * then 0, which lets handleInput leave the loading screen.
     */
    public void resetGame() {
        loadRecordStore();
        cursorImage = resources.getImage(48);
        setProgress(100);
        setProgress(0);
    }

    /**
     * Restores the saved level, opens the menu and runs one world step with zero time to place the
     * camera and process zones.
     */
    public void beginPlay() {
        restoreSave();
        stateId = STATE_MENU;
        updateCamera(0);
    }

    /**
     * Clears saves and progress, so the start level is built from its file.
     */
    public void newGame() {
        deleteSave();
        pickedItems.removeAllElements();
        score = 0;
        coins = 0;
        loadLevel(startLevel, 255, 255, false);
    }

    /**
     * One frame of game logic. fpsAverage takes half the old value and half the new one, so 20 fps
     * and a 40 ms frame give 22. In play it steps the world, then turns held keys into hero
     * movement and the action button. On frames where the key mask changed, it handles the menu,
     * map, inventory, choice and message keys. lastKeyMask is updated at the end.
     */
    public void updateGame(long delta) {
        int velocityX = 0, velocityY = 0;
        // Calculate frames per second
        if (delta > 0) {
            fpsAverage = (fpsAverage + (int) (1000 / delta)) / 2;
        }
		// Get input and update game state
        long currentInput = getKeyState();
        if (stateId == 0 && hero != null) {
            FrameSet heroFrames = hero.frames;
            // Animation sequences: 0-3 walking up/down/left/right, 12-15 standing, 16 defeated
            int moveState = heroFrames.getSequence();
            updateCamera(delta);
            // loadLevel ran during this step; the new level starts on the next frame.
            if (stateId == 16) {
                stateId = 0;
                return;
            }
            if (hero.state == 8) {
                gameOver = true;
                if (heroFrames.getSequence() != 16)
                    heroFrames.setSequence(16);
            } else if (hero.state != Sprite.STATE_ACTIVE) {
            	// Handle right/left movement input
                if ((currentInput & FLAG_BIT_6) != 0) {
                    velocityX = 256;
                    moveState = 3;
                } else if ((currentInput & FLAG_BIT_4) != 0) {
                    velocityX = -256;
                    moveState = 2;
                } else velocityX = 0;
                
				// Handle down/up movement input
                if ((currentInput & FLAG_BIT_8) != 0) {
                    // Checked after the horizontal keys, so a diagonal faces up or down.
                    velocityY = 256;
                    moveState = 1;
                } else if ((currentInput & FLAG_BIT_2) != 0) {
                    velocityY = -256;
                    moveState = 0;
                } else velocityY = 0;
                hero.setVelocity(velocityX, velocityY);
                if (hero.state != Sprite.STATE_KNOCKBACK && velocityX == 0 && velocityY == 0) {
                    // Standing still switches to the standing sequence for the current facing, 12
                    // to 15, unless the hero is knocked back.
                    moveState = (heroFrames.getSequence() % 4) + 12;
                }

                // Handle action button
                if ((currentInput & FLAG_BIT_5) != 0 && hero.state != Sprite.STATE_KNOCKBACK && lastKeyMask != currentInput && hero.state != 8) {
                    int dir = heroFrames.getSequence() % 4;
                    boolean fired = hero.activate();
                    if (fired) {
                        if (hero.mode != MODE_TWO) {
                            // The projectile's x velocity is negated at spawn, so a left-facing
                            // hero sets +256 here and the projectile moves at -256; right-facing
                            // works the other way round.
                            switch (dir) {
                                case 0:
                                    velocityY = -256;
                                    break;
                                case 1:
                                    velocityY = 256;
                                    break;
                                case 2:
                                    velocityX = 256;
                                    break;
                                case 3:
                                    velocityX = -256;
                                    break;
                            }

                            // Type 141 is spawned by default and type 140 in mode 3; the sequence
                            // base is 4 in mode 3 and 0 in mode 1. The prototype's energy cost is
                            // paid before spawning.
                            int actionType = 141;
                            switch (hero.mode) {
                                case 1:
                                    moveState = 0;
                                    break;
                                case 3:
                                    moveState = 4;
                                    actionType = 140;
                                    break;
                            }

                            for (int i = 0; i < actorTypes.length; i++) {
                                if (actorTypes[i].typeId == actionType) {
                                    if (hero.energy >= actorTypes[i].energy) {
                                        hero.energy -= actorTypes[i].energy;
                                        // The offsets reproduce the hero's exact position inside
                                        // its tile, since placeActor adds them to the tile centre.
                                        spawnActor(actionType,
                                                hero.srcX >> 8,
                                                hero.srcY >> 8,
                                                hero.srcX - (hero.srcX & -256) - 128,
                                                hero.srcY - (hero.srcY & -256) - 128,
                                                -velocityX,
                                                velocityY);
                                        break;
                                    }
                                }
                            }
                        } else {
                            moveState = 4;
                        }
                    }
                    // Adds the facing to the base sequence: 4 plus left (2) gives 6.
                    moveState += dir;
                }

                if (moveState != heroFrames.getSequence()) {
                    heroFrames.setSequence(moveState);
                }
            }
        }
        if (lastKeyMask != currentInput) {
            // Menu: fire picks entry 1 for a new game or entry 2 to continue from the save, and
            // any other entry just resumes. Up and down wrap over the three entries, so pressing
            // up at 0 gives 2.
            if (stateId == STATE_MENU) {
                if ((currentInput & FLAG_BIT_5) != 0) {
                    switch (menuIndex) {
                        case 1:
                            newGame();
                            break;
                        case 2:
                            saveEnabled = true;
                            restoreSave();
                            break;
                    }
                    stateId = 0;
                } else if ((currentInput & FLAG_BIT_2) != 0) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 2;
                    }
                } else if ((currentInput & FLAG_BIT_8) != 0) {
                    menuIndex = ++menuIndex % 3;
                }
            }
            // Key 9 toggles the menu.
            if ((currentInput & FLAG_BIT_9) != 0) {
                if (stateId == STATE_MENU) {
                    stateId = 0;
                } else {
                    cursorImage = resources.getImage(48);
                    stateId = STATE_MENU;
                }
            }
            if (stateId != STATE_MENU && hero.state != 8) {
                // Inventory: left and right wrap over the carried items. Fire uses the selected
                // item by its type, either setting hero.mode or consuming the item to add its
                // amount to health or energy, capped at the maximum.
                if (stateId == STATE_INVENTORY) {
                    if ((currentInput & FLAG_BIT_6) != 0) {
                        selectedIndex = (++selectedIndex) % hero.children.size();
                    } else if ((currentInput & FLAG_BIT_4) != 0) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = hero.children.size() - 1;
                        }
                    } else if ((currentInput & FLAG_BIT_5) != 0) {
                        if (hero.children != null && !hero.children.isEmpty()) {
                            Sprite child = (Sprite) hero.children.elementAt(selectedIndex);
                            switch (child.typeId) {
                                case 0x88:
                                    hero.mode = 2;
                                    break;
                                case 0x89:
                                    hero.mode = 1;
                                    break;
                                case 0x8a:
                                    hero.health += child.amount;
                                    hero.health = Math.min(hero.health, hero.maxHealth);
                                    hero.children.removeElementAt(selectedIndex);
                                    selectedIndex--;
                                    if (selectedIndex < 0) {
                                        selectedIndex = 0;
                                    }
                                    break;
                                case 0x8b:
                                    hero.mode = 3;
                                    break;
                                case 0x92:
                                    hero.energy += child.amount;
                                    hero.energy = Math.min(hero.energy, hero.maxEnergy);
                                    hero.children.removeElementAt(selectedIndex);
                                    selectedIndex--;
                                    if (selectedIndex < 0) {
                                        selectedIndex = 0;
                                    }
                                    break;
                            }
                        }
                    }
                }
                // Key 7 toggles the map view, and key 0 toggles the inventory with its own cursor
                // image.
                if ((currentInput & FLAG_BIT_7) != 0) {
                    if (stateId != 32) {
                        stateId = 32;
                    } else {
                        stateId = 0;
                    }
                }
                if ((currentInput & FLAG_BIT_0) != 0) {
                    if (stateId != STATE_INVENTORY) {
                        cursorImage = resources.getImage(28);
                        stateId = STATE_INVENTORY;
                    } else {
                        cursorImage = resources.getImage(48);
                        selectedIndex = 0;
                        stateId = 0;
                    }
                }
                // Choice: left or right toggles choiceFlag. Fire accepts when choiceFlag is true
                // and [2] is 1, or false and [2] is 2. Accepting with [1] == 1 gives item [5]. It
                // also sets bit 8 of [1] and sets [2] to 4, so runScript applies this script
                // directly next time.
                if (stateId == STATE_CHOICE) {
                    if ((currentInput & FLAG_BIT_4) != 0 || (currentInput & FLAG_BIT_6) != 0) {
                        choiceFlag = !choiceFlag;
                    }
                    if ((currentInput & FLAG_BIT_5) != 0) {
                        if ((choiceFlag && currentScript[2] == 1) || (!choiceFlag && currentScript[2] == 2)) {
                            if (currentScript[1] == 1) {
                                hero.addChild(new Sprite(this, currentScript[5]));
                            }
                            currentScript[1] |= ITEM_KIND_C;
                            currentScript[2] = 4;
                            messageLines = new Vector();
                        }
                        hero.setVelocity(0, 0);
                        stateId = 0;
                    }
                }
                // The choice prompt is text 206 or 208, chosen by bit 0 of [1], followed by text
                // 210 or 212, chosen by choiceFlag. The text is rewrapped on each key change, and
                // fire moves on.
                if (stateId == STATE_MESSAGE || stateId == STATE_CHOICE) {
                    if (stateId == STATE_CHOICE) {
                        if ((currentScript[1] & 1) != 0) {
                            currentText = game.getText(206);
                        } else {
                            currentText = game.getText(208);
                        }
                        if (choiceFlag) {
                            currentText = currentText + " " + game.getText(210);
                        } else {
                            currentText = currentText + " " + game.getText(212);
                        }
                    }
                    wrapText(messageLines, currentText, textWidth);
                    if ((currentInput & FLAG_BIT_5) != 0) {
                        nextMessage();
                    }
                } 
            }
        }
        lastKeyMask = currentInput;
    }
    /**
     * Draws one frame: after pound, a single white screen. Otherwise it draws the world or the
     * loading screen, and in state 2 also the game-over text, the menu, the HUD and whichever
     * dialog stateId selects. Text is drawn as a dark copy 2 pixels down and right under a light
     * one.
     */
    public void paintScreen(Graphics graphics) {
        int screenCenterX;
        int startX, startY;
        int menuStartY;
        if (clearOnPaint) {
            clearOnPaint = false;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        // Draw game world
        paintWorld(graphics);
     
        // Reset clip and set default color
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        
        // Check loading state
        if (this.game.state != 2) {
            return;
        }
        if (gameOver) {
            graphics.setColor(COLOR_DARK);
            graphics.drawString("Game Over", (screenWidth >> 1) + 2, (screenHeight >> 1) - (fontHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(COLOR_LIGHT);
            graphics.drawString("Game Over", screenWidth >> 1, (screenHeight >> 1) - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        // Draw the menu dialog
        if (stateId == STATE_MENU) {
            int dialogWidth = screenWidth - 10;
            int dialogHeight = (fontHeight * 3) + 30;
            int dialogY = game.getProperty(6004);
            graphics.setClip(5, dialogY, dialogWidth + 1, dialogHeight + 1);
            
            // Draw dialog background
            graphics.setColor(COLOR_BG);
            graphics.fillRect(5, dialogY, dialogWidth, dialogHeight);
            
            // Draw dialog borders
            graphics.setColor(COLOR_DARK);
            graphics.drawRect(5, dialogY, dialogWidth, dialogHeight);
            graphics.drawRect(10, dialogY + 5, dialogWidth - 10, dialogHeight - 10);
                    
            // Draw menu options
            int xPos = screenWidth >> 1;
            int yPos = dialogY + 10;
            // The menu entries are texts 214, 216 and 218.
            int min = 212;
            for (int i = 0; i < 3; i++) {
                graphics.setColor(COLOR_DARK);
                String menuOption = game.getText(2 + min);
                graphics.drawString(menuOption, xPos, yPos, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(COLOR_LIGHT);
                graphics.drawString(menuOption, xPos - 2, yPos - 2, Graphics.TOP | Graphics.HCENTER);
                min += 2;
                
                // Draw menu cursor
                if (i == menuIndex) {
                    // Only the left half of the cursor image is shown, 25 pixels left of the
                    // centre.
                    graphics.setClip(xPos - (cursorImage.getWidth() >> 1) - 25, yPos - (cursorImage.getHeight() >> 1), cursorImage.getWidth() >> 1, cursorImage.getHeight());
                    graphics.drawImage(cursorImage, xPos - 25, yPos + 3, Graphics.VCENTER | Graphics.RIGHT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                yPos += fontHeight + 5;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Draw HUD
        graphics.drawImage(hudIcon, 0, getHeight() - hudIcon.getHeight(), Graphics.LEFT | Graphics.TOP);
        // HUD values at fixed positions; drawText resets the clip to the full screen.
        drawText(graphics, String.valueOf(score), 140, 193);
        drawText(graphics, String.valueOf(coins), 140, 182);
        // The weapon strip holds three icons side by side; hero.mode 1 to 3 picks one, with mode 2
        // shifting the strip left by a third.
        graphics.setClip(73, 180, weaponIcons.getWidth() / 3, weaponIcons.getHeight());
        graphics.drawImage(weaponIcons, 73 - (hero.mode - 1) * weaponIcons.getWidth() / 3, 175, Graphics.LEFT | Graphics.TOP);
        // Bars are clipped to 37 pixels times the fill ratio in 8.8 fixed point: energy 30 of 60
        // gives 128 / 256, so 18 pixels.
        graphics.setClip(0, 193, 37 * ((hero.energy << 8) / hero.maxEnergy) >> 8, 7);
        graphics.drawImage(energyBar, 0,193, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 182, 37 * ((hero.health << 8) / hero.maxHealth) >> 8, 7);
        graphics.drawImage(healthIcon, 0,182, Graphics.LEFT | Graphics.TOP);
        if (stateId == STATE_INVENTORY) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The grid is centred horizontally, with three horizontal lines and menuColumns + 1
            // vertical ones two cells high. Item i sits at column i % menuColumns and row i /
            // menuColumns, so item 7 with 5 columns is at column 2, row 1.
            screenCenterX = (screenWidth - (menuColumns * cellWidth)) >> 1;
            startX = screenWidth - 10;
            startY = (3 * cellHeight) + 13 + fontHeight;
            graphics.setColor(COLOR_BG);
            graphics.fillRect(5, menuY, startX, startY);
            graphics.setColor(COLOR_DARK);
            graphics.drawRect(5, menuY, startX, startY);
            for (int i = 0; i < 3; i++) {
                menuStartY = ((menuY + 8) + fontHeight) + (i * cellHeight);
                graphics.drawLine(screenCenterX, menuStartY, screenCenterX + (menuColumns * cellWidth), menuStartY);
            }
            for (int i = 0; i < menuColumns + 1; i++) {
                int menuX = (screenCenterX + (i * cellWidth));
                menuStartY = ((menuY + 8) + fontHeight);
                graphics.drawLine(menuX, menuStartY, menuX, menuStartY + (cellHeight << 1));
            }
            graphics.drawRect(10, menuY + 5, startX - 10, startY - 10);
            if (hero.children != null && !hero.children.isEmpty()) {
                for (int i = 0; i < hero.children.size(); i++) {
                    Sprite itemSprite = (Sprite) hero.children.elementAt(i);
                    itemSprite.frames.setFrame(1);
                    itemSprite.frames.paint(graphics, screenCenterX + (i % menuColumns * cellWidth), (menuY + (i / menuColumns * cellHeight) + 8) + fontHeight);
                }
                graphics.drawImage(cursorImage, screenCenterX + (selectedIndex % menuColumns * cellWidth), (menuY + (selectedIndex / menuColumns * cellHeight) + 8) + fontHeight, Graphics.TOP | Graphics.LEFT);
                Sprite selectedItem = (Sprite) hero.children.elementAt(selectedIndex);
                graphics.setColor(COLOR_DARK);
                graphics.drawString(selectedItem.name, (screenWidth >> 1) + 2, menuY + (fontHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(COLOR_LIGHT);
                graphics.drawString(selectedItem.name, screenWidth >> 1, menuY + (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (stateId == STATE_MESSAGE || stateId == STATE_CHOICE) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(COLOR_BG);
            // The box height grows with the line count, fontHalfHeight + 5 pixels per line, and
            // the box is centred vertically.
            startY = ((messageLines.size() * (fontHalfHeight + 5)) + 15);
            int baseY = (screenHeight - startY) >> 1;
            graphics.fillRect(0, baseY, screenWidth, startY);
            graphics.setColor(COLOR_DARK);
            graphics.drawRect(0, baseY, screenWidth, startY);
            graphics.drawRect(5, baseY + 5, screenWidth - 10, startY - 10);
            for (int currentPosY = 0; currentPosY < messageLines.size(); currentPosY++) {
                drawText(graphics, (String) messageLines.elementAt(currentPosY), 10, (baseY + 10) + (currentPosY * (fontHalfHeight + 5)));
            }
        }
        // Map view: the cell size is the smaller of the two screen-to-map ratios, so cells stay
        // square. Here screenCenterX and startX hold the cell width and height, and startY holds
        // the left margin. Visited cells are filled in one of two colours according to the low
        // four bits of their cell value, and the hero's frame is drawn at its cell.
        if (stateId == 32) {
            // map of the visited cells
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(COLOR_BG);
            graphics.fillRect(0, 0, screenWidth, screenHeight - hudIcon.getHeight());
            graphics.setColor(COLOR_DARK);
            graphics.drawRect(5, 5, (screenWidth - 11), (screenHeight - hudIcon.getHeight()) - 11);
            screenCenterX = screenWidth / mapWidth;
            startX = screenHeight / mapHeight;
            if (screenCenterX < startX) {
                startX = screenCenterX;
            } else {
                screenCenterX = startX;
            }
            startY = ((screenWidth - 11) - (screenCenterX * mapWidth)) >> 1;
            int mapStartY = (((screenHeight - hudIcon.getHeight()) - 11) - (startX * mapHeight));
            for (int mapX = 0; mapX < mapWidth; mapX++) {
                for (int mapY = 0; mapY < mapHeight; mapY++) {
                    int currentTile = mapX + (mapY * mapWidth);
                    if (visitedCells[currentTile] != 0) {
                        if ((tileIndexes[currentTile] & 0xF) != 0) {
                            graphics.setColor(15307598);
                        } else {
                            graphics.setColor(9784852);
                        }
                        graphics.fillRect(startY + (mapX * screenCenterX),
                                (mapStartY >> 1) + (mapY * startX),
                                screenCenterX,
                                startX);
                    }
                }
            }
            int heroMapX = (hero.srcX >> 8) * screenCenterX + (hero.frames.getFrameWidth() >> 1);
            int heroMapY = (hero.srcY >> 8) * startX + (hero.frames.getFrameHeight() >> 1);
            hero.frames.paint(graphics, heroMapX, heroMapY);
        }
    }

    /**
     * Chooses velocity and animation for one actor. Only collision type 1 gets behaviour: in state
     * 8 it shows message 541 if its type is 142, and otherwise plays sequence 8. aiMode 5 patrols
     * sideways and aiMode 4 wanders at random. When sprite.hidden is true, actors chase, mirror
     * the hero or shoot type 130 actors; otherwise aiMode 1 bounces off walls. Types 1, 2 and 5
     * then get the velocity and a facing sequence from the larger component, and they activate
     * within distance 200 of the hero.
     */
    public void updateActorAI(Sprite sprite) {
        int velX = sprite.velX;
        int velY = sprite.velY;
        int gridX = sprite.srcX >> 8;
        int gridY = sprite.srcY >> 8;
        int gridIndex = gridX + (gridY * mapWidth);
        if (sprite.collisionType == 1) {
            if (sprite.state == 8) {
                if (sprite.typeId == 142) {
                    showMessage(541);
                } else {
                    if (sprite.frames.getSequence() != 8) {
                        sprite.frames.setSequence(8);
                    }
                }
                return;
            } else {
                wander:
                {
                    // Goes right when both tiles to the right are free and the actor is not moving
                    // left, or when either tile to the left blocks; otherwise goes left.
                    if (sprite.aiMode == 5) {
                        if (((((tileProps[tileIndexes[gridIndex + 2] >> 8] | tileProps[tileIndexes[gridIndex + 1] >> 8]) & 0xF) == 0) && (velX >= 0)) || ((((tileProps[tileIndexes[gridIndex - 2] >> 8] | tileProps[tileIndexes[gridIndex - 1] >> 8]) & 0xF) != 0))) {
                            velX = 256;
                        } else {
                            velX = -256;
                        }
                    } else if (sprite.aiMode == 4) {
                        // random direction; a blocked way falls through to the next direction
                        switch (Game2.random(6)) {
                            // Each case adds its direction to the current velocity, so a right
                            // step while already moving right gives 512, and keeps it when the
                            // neighbour in that direction is free. Otherwise it falls through to
                            // the next case. Leaving case 2 this way, or taking case 3, ends with
                            // an upward step; values above 3 keep the velocity.
                            case 0:
                                velX += 256;
                                velY = 0;
                                if ((tileProps[tileIndexes[gridIndex + 1] >> 8] & 0xF) == 0) {
                                    break wander;
                                }
                            case 1:
                                velX -= 256;
                                velY = 0;
                                if ((tileProps[tileIndexes[gridIndex - 1] >> 8] & 0xF) == 0) {
                                    break wander;
                                }
                            case 2:
                                velY += 256;
                                velX = 0;
                                if ((tileProps[tileIndexes[gridIndex + mapWidth] >> 8] & 0xF) == 0) {
                                    break wander;
                                }
                                break;
                            case 3:
                                break;
                            default:
                                break wander;
                        }
                        velY -= 256;
                        velX = 0;
                    }
                }
                if (sprite.hidden) {
                    // aiMode 5 activates when the hero is in its column; once active, it stops and
                    // spawns three type 130 actors moving down, down-right and down-left.
                    if (sprite.aiMode == 5) {
                        if ((hero.srcX >> 8) == gridX) {
                            sprite.activate();
                        }
                        if (sprite.state == Sprite.STATE_ACTIVE) {
                            velY = velX = 0;
                            spawnActor(130, gridX, gridY, 0, 0, 0, 256);
                            spawnActor(130, gridX, gridY, 0, 0, 256, 256);
                            spawnActor(130, gridX, gridY, 0, 0, -256, 256);
                        }
                    } else {
                        // aiMode 1 moves toward the hero along the axis with the larger gap, at
                        // half that gap as velocity; aiMode 3 takes the hero's velocity reversed.
                        if (sprite.aiMode == 1) {
                            velX = (hero.srcX - sprite.srcX) >> 1;
                            velY = (hero.srcY - sprite.srcY) >> 1;
                            if (Math.abs(velX) > Math.abs(velY)) {
                                velY = 0;
                            } else {
                                velX = 0;
                            }
                        } else {
                            if (sprite.aiMode == 3) {
                                velX = hero.velX * -1;
                                velY = hero.velY * -1;
                            }
                        }
                    }
                    // Mode 4, with the hero in the same row or column, activates, spawns a type
                    // 130 actor toward the hero along the larger gap and stands still.
                    if (sprite.mode == 4 && ((hero.srcX >> 8) == gridX || (hero.srcY >> 8) == gridY)) {
                        sprite.activate();
                        if (Math.abs(hero.srcX - sprite.srcX) > Math.abs(hero.srcY - sprite.srcY)) {
                            if (hero.srcX - sprite.srcX > 0) {
                                velX = 256;
                            } else {
                                velX = -256;
                            }
                        } else {
                            if (hero.srcY - sprite.srcY > 0) {
                                velY = 256;
                            } else {
                                velY = -256;
                            }
                        }
                        spawnActor(130, gridX, gridY, 0, 0, velX, velY);
                        velY = 0;
                        velX = 0;
                    }
                } else {
                    if (sprite.aiMode == 1) {
                        // Being blocked sideways while not moving reverses x; touching the top or
                        // bottom reverses y.
                        if (!sprite.moved) {
                            if (((sprite.moveFlags & 1) != 0) || ((sprite.moveFlags & 2) != 0)) {
                                velX *= -1;
                            }
                        }
                        if ((sprite.moveFlags & 4) != 0 || (sprite.moveFlags & 8) != 0) {
                            velY *= -1;
                        }
                    }
                }
            }
        }
        if (sprite.collisionType == 2 || sprite.collisionType == 5 || sprite.collisionType == 1) {
            sprite.setVelocity(velX, velY);
            int seq = sprite.frames.getSequence();
            // Ties between the components go to the vertical sequences.
            if (Math.abs(velX) > Math.abs(velY)) {
                if (velX > 0 && seq != 3) {
                    sprite.frames.setSequence(3);
                } else if (velX < 0 && seq != 2) {
                    sprite.frames.setSequence(2);
                }
            } else if (velY > 0 && seq != 1) {
                sprite.frames.setSequence(1);
            } else if (velY < 0 && seq != 0) {
                sprite.frames.setSequence(0);
            }
            if (distance(sprite.srcX - hero.srcX, sprite.srcY - hero.srcY) < 200) {
                sprite.activate();
            }
        }
    }

    public void onActorHit(Sprite hit, Sprite enemy) {}

    /**
     * Records the attacked actor's type when it has collision type 1.
     */
    public void onKill(Sprite hit, Sprite enemy) {
        if (enemy.collisionType == 1) {
            pickedItems.addElement(new Integer(enemy.typeId));
        }
    }

    /**
     * Runs the script chain of a triggered actor. While the current script passes and has bit 8 of
     * [1] set, it is applied, which moves the actor on to script [4], and the next script is
     * fetched. The script left at the end shows its message and is applied if its condition holds.
     * triggered is cleared, so findCollision must set it again before the next run.
     */
    public void runScript(Sprite sprite) {
        if (sprite.scriptId == -1) {
            return;
        }
        currentScript = findScript(sprite.scriptId);

        for (;  scriptConditionMet() && ((currentScript[1] & 8) != 0);) {
            applyScript(sprite);
            currentScript = findScript(sprite.scriptId);
        }
        if (currentScript != null) {
            sprite.triggered = false;
            loadCurrentMessage();
            applyScript(sprite);
        }
    }

    /**
     * Pound clears the screen to white, painting at once, and then counts as the first configured
     * key; star counts as the second. The whole mask is then passed to handleInput as well.
     */
    public void handleKeys(long inputMask) {
        if ((inputMask & FLAG_BIT_11) > 0) {
            clearOnPaint = true;
            repaint();
            serviceRepaints();
            handleInput(FLAG_BIT_14);
        } else if ((inputMask & FLAG_BIT_10) > 0) {
            handleInput(FLAG_BIT_15);
        }
        handleInput(inputMask);
    }

}
