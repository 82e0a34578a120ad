import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Extends TiledLayer — draws a grid of tiles filled from a tile-index array.
 */
public class TileMap extends TiledLayer {
    int pixelWidth;
    int pixelHeight;

    /**
     * Create a tile map from an image atlas and a tile-index array.
     *
     * @param cols         number of tile columns
     * @param rows         number of tile rows
     * @param tileImage    atlas image
     * @param tileW        width of each tile in pixels
     * @param tileH        height of each tile in pixels
     * @param tileData     flat byte array of tile indices (cols * rows)
     * @param animStartIdx unused
     * @param animOffset   unused
     */
    public TileMap(int cols, int rows, Image tileImage, int tileW, int tileH,
            byte[] tileData, int animStartIdx, int animOffset) {
        // tileData must hold at least cols*rows entries, in row-major order.
        super(cols, rows, tileImage, tileW, tileH);
        pixelWidth = tileW * cols;
        pixelHeight = tileH * rows;
        if (tileData != null) {
            // Load tile indices row by row
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    setCell(c, r, tileData[r * cols + c]);
        }
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    /** Move the layer to (x, y) and paint it. */
    public void paintAt(Graphics g, int x, int y) {
        // The new position stays set after painting.
        super.setPosition(x, y);
        super.paint(g);
    }
}
