package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's ground: 16-pixel tiles drawn from one sprite sheet, a collision grid of 8-pixel
 * cells, and the areas the camera and the walkers are kept in.
 */
public final class TileMap {
    private static final int TILE = 16;
    private static final int CELL_SHIFT = 3;

    private int viewWidth;
    private int viewHeight;
    private int cols;
    private int rows;
    private int baseTile;
    private int palette;
    private SpriteSheet sheet;
    private byte[] tiles;
    private byte[] collision;
    private short[][] areas;
    private int area;
    private int viewX;
    private int viewY;
    private Image buffer;
    private boolean dirty;

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Reads the map from GameWorld.resourceStream, which stands right after the level header: the
     * sheet id, columns and rows as shorts, one tile frame per tile, one collision byte per
     * 8-pixel cell, then the area count and per area its left, top, right and bottom in pixels.
     * mapBase is the floor tile; palette is the palette set the tiles are drawn with.
     */
    public final void load(byte mapBase, byte mapCols, int palette) throws java.io.IOException {
        DataInputStream is = GameWorld.resourceStream;
        baseTile = mapBase;
        this.palette = palette;
        sheet = SpriteSheet.load(GameMIDlet.readByte(is), 2);
        cols = GameMIDlet.readShort(is);
        rows = GameMIDlet.readShort(is);
        tiles = new byte[cols * rows];
        is.readFully(tiles);
        collision = new byte[cols * rows * 4];
        is.readFully(collision);
        areas = new short[GameMIDlet.readByte(is)][4];
        for (int i = 0; i < areas.length; i++) {
            for (int j = 0; j < 4; j++) {
                areas[i][j] = GameMIDlet.readShort(is);
            }
        }
        area = 0;
        dirty = true;
    }

    /**
     * Draws the view from its buffer, which is redrawn only when the view has moved or after
     * clear.
     */
    public final void render(Graphics g) {
        if (buffer == null) {
            buffer = Image.createImage(viewWidth, viewHeight);
        }
        if (dirty) {
            Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, viewWidth, viewHeight);
            for (int y = viewY / TILE * TILE; y < viewY + viewHeight; y += TILE) {
                for (int x = viewX / TILE * TILE; x < viewX + viewWidth; x += TILE) {
                    int tile = getTile(x, y);
                    if (tile >= 0) {
                        sheet.draw(bg, x - viewX, y - viewY, tile, palette, 0);
                    }
                }
            }
            dirty = false;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public final void scrollTo(int x, int y) {
        if (x != viewX || y != viewY) {
            viewX = x;
            viewY = y;
            dirty = true;
        }
    }

    public final void clear() {
        dirty = true;
    }

    public final void setArea(int area) {
        this.area = area;
    }

    public final int getLeftEdge() {
        return areas[area][0];
    }

    public final int getTopEdge() {
        return areas[area][1];
    }

    public final int getRightEdge() {
        return areas[area][2];
    }

    public final int getBottomEdge() {
        return areas[area][3];
    }

    public final int getWidth() {
        return cols * TILE;
    }

    public final int getHeight() {
        return rows * TILE;
    }

    public final int getBaseTile() {
        return baseTile;
    }

    /**
     * The tile frame under pixel x, y, or -1 outside the map.
     */
    public final int getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return -1;
        }
        return tiles[(y / TILE) * cols + x / TILE] & 0xFF;
    }

    /**
     * 1 where the 8-pixel cell under pixel x, y is solid, else 0; outside the map is solid.
     */
    public final int getCollision(int x, int y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return 1;
        }
        return collision[(y >> CELL_SHIFT) * cols * 2 + (x >> CELL_SHIFT)];
    }

    public final void release() {
        tiles = null;
        collision = null;
        areas = null;
        buffer = null;
        sheet = null;
    }
}
