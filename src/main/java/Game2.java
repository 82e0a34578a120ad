import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas and serves the game's resources by id:
 * binary data, images, texts and integer properties.
 */
public class Game2 extends MIDlet {
    // 7 while loading, 2 while playing
    public int state;
    public boolean soundEnabled;
    public boolean initialized;

    GameCanvas canvas;
    String[] texts;
    Hashtable properties;
    static Random random = new Random();

    protected void startApp() {
        if (canvas == null) {
            properties = readTable("/properties.txt");
            Hashtable table = readTable("/texts.txt");
            int size = 0;
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                size = Math.max(size, ((Integer) keys.nextElement()).intValue() + 1);
            }
            texts = new String[size];
            for (int i = 0; i < size; i++) {
                texts[i] = (String) table.get(new Integer(i));
            }
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            state = 7;
            canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** 1 begins play: the saved or the start level, the menu over it, and the game loop. */
    public void setState(int s) {
        if (s == 1) {
            canvas.beginPlay();
            state = 2;
            canvas.startThread();
        }
    }

    /** The stream of binary resource id, or null. */
    public static InputStream openResource(int id) {
        return Game2.class.getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase());
    }

    /** The bytes of binary resource id, or null. */
    public static byte[] loadData(int id) {
        return readResource(null, "/_" + Integer.toHexString(id).toUpperCase());
    }

    /** The bytes of a named resource, or null. */
    public static byte[] readResource(GameCanvas canvas, String name) {
        try {
            InputStream in = Game2.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 <= r < n. */
    public static int random(int n) {
        return random.nextInt(n);
    }

    /** The image /_ID.png, or null. */
    public Image getImage(int id) {
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Text id: null where there is none; an id past the table's end throws. */
    public String getText(int id) {
        return texts[id];
    }

    public int getProperty(int id) {
        return Integer.parseInt((String) properties.get(new Integer(id)));
    }

    /** Reads lines of "id value" from a UTF-8 text resource. */
    static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        try {
            String all = new String(readResource(null, name), "UTF-8");
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                int space = line.indexOf(' ');
                if (space > 0) {
                    table.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
                }
            }
        } catch (Exception e) {
        }
        return table;
    }
}
