package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The tile map: data + scrolling back-buffer window + drawable component.

public class TileRenderer extends Component {

    private int mapWidth;
    private int mapHeight;

    /**
     * The view and buffer fields are static, so every TileRenderer shares one viewport and one
     * back buffer.
     */
    public static int originX;

    public static int originY;

    public static int viewWidth;

    public static int viewHeight;

    /* scroll window - buffer image logic */
    public static int bufferWidth;

    public static int bufferHeight;

    public static int tilesAcross;

    public static int tilesDown;

    /**
     * The map tile shown at the buffer's top-left slot after wrapping; the buffer holds
     * tilesAcross by tilesDown tiles from here.
     */
    public int firstCol;

    public int firstRow;

    private static Image buffer;

    private static Graphics bufferGraphics;

    public int cellCol;

    public int cellRow;

    public int offsetX;

    public int offsetY;

    private byte[] cells;

    private short[] tileData;

    public Image tileset;

    public int tilesetColumns;

    public int tilesetRows;

    public int fillColor;

    public AnimatedTileSprite sprite;

    /**
     * Needs setViewport to have run first, because it draws through bufferGraphics.
     */
    public boolean setTileset(Image image, int color) {
        fillColor = color;
        tileset = image;
        // Tiles are 16x16 pixels, so the shift by 4 gives the tile count per row and column.
        tilesetColumns = tileset.getWidth() >> 4;
        tilesetRows = tileset.getHeight() >> 4;
        bufferGraphics.setColor(color);
        // Puts firstCol far from any real column so the next scrollTo sees a jump and redraws
        // every strip.
        firstCol = -viewWidth;
        return false;
    }

    public void setMapData(byte[] cellData, int width, int height, short[] cellTiles) {
        // Cells are 4x4 tiles, so the map size in tiles is four times the cell count.
        mapWidth = width << 2;
        mapHeight = height << 2;
        cells = cellData;
        tileData = cellTiles;
        firstCol = -viewWidth;
    }

    /**
     * Without tileData the cells hold one entry per tile. With tileData they hold one entry per
     * 4x4 cell, so a row is mapWidth >> 2 long.
     */
    public final int getCell(int x, int y) {
        if (tileData == null) {
            return cells[(y * mapWidth) + x];
        }
        return cells[(y * (mapWidth >> 2)) + x];
    }

    /**
     * Sets the on-screen view rectangle and recreates the back buffer when
     * its size in whole tiles changes.
     */
    public static void setViewport(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        viewWidth = width;
        viewHeight = height;

        // One extra tile beyond the covering count leaves room for a partly scrolled tile at each
        // edge; e.g. width 240 gives 17 tiles, 272 pixels.
        tilesAcross = ((viewWidth + 16) / 16) + 1;
        tilesDown = ((viewHeight + 16) / 16) + 1;
        int actualWidth = 16 * tilesAcross;
        int actualHeight = 16 * tilesDown;
        // The buffer is only recreated when the tile count changes, so same-size viewports keep
        // the current contents.
        if ((bufferWidth != actualWidth) || (bufferHeight != actualHeight)) {
            bufferWidth = actualWidth;
            bufferHeight = actualHeight;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * Computes the first visible tile (column, row) and the pixel offset into
     * it from the given clip origin, clamping negative tiles to zero.
     */
    private final void computeCell(int minX, int minY, int clipWidth, int clipHeight) {
        int realMinX = minX - getX();
        int realMinY = minY - getY();
        // Division truncates toward zero; e.g. realMinX -20 gives cellCol -1 and offsetX -4, and
        // folding then makes offsetX -20 with cellCol 0.
        cellCol = realMinX / 16;
        cellRow = realMinY / 16;

        // For a negative start, the tile before zero is folded into the offset so drawing begins
        // at tile 0, shifted by the extra pixels.
        offsetX = realMinX % 16;
        offsetY = realMinY % 16;
        if (cellCol < 0) {
            offsetX += cellCol << 4;
            cellCol = 0;
        }
        if (cellRow < 0) {
            offsetY += cellRow << 4;
            cellRow = 0;
        }
    }

    /**
     * Scrolls the buffer so it holds the tiles starting at the given
     * tile-space column and row, redrawing the strips that come into view.
     */
    private final void scrollTo(int col, int row) {
        // A jump wider than the buffer restarts from one buffer width back, so the loops below
        // redraw the whole buffer instead of every skipped strip.
        if (Math.abs(col - firstCol) > tilesAcross) {
            firstCol = col - tilesAcross;
        }
        if (Math.abs(row - firstRow) > tilesDown) {
            firstRow = row - tilesDown;
        }
        // Columns are done first, using the old firstRow; the row pass then fills new rows at the
        // updated firstCol.
        if (firstCol < col) {
            while (firstCol < col) {
                // The new column is the one just past the old window. Its buffer slot is the slot
                // of the column that scrolls off, because (firstCol + tilesAcross) mod tilesAcross
                // equals firstCol mod tilesAcross.
                drawStrip(firstCol + tilesAcross, firstRow, true);
                ++firstCol;
            }
        } else {
            while (firstCol > col) {
                // firstCol steps back first, and that column takes the slot of the one leaving at
                // the right.
                drawStrip(--firstCol, firstRow, true);
            }
        }
        if (firstRow < row) {
            while (firstRow < row) {
                // Same as for columns: the row entering below reuses the slot of the row leaving
                // at the top.
                drawStrip(firstCol, firstRow + tilesDown, false);
                ++firstRow;
            }
            return;
        }
        while (firstRow > row) {
            drawStrip(firstCol, --firstRow, false);
        }
    }

    /**
     * Draws a column or a row to the buffer image. copy the cell data into the
     * scrolling buffer. Orientation is true==vertical false==horizontal
     */
    public void drawStrip(int col, int row, boolean vertical) {
        int tile;

        // The buffer wraps around, so tile (col,row) always sits at col mod tilesAcross and row
        // mod tilesDown; this needs non-negative col and row.
        int bufRow = row % tilesDown;
        int bufCol = col % tilesAcross;
        int nextX = bufCol << 4;
        int nextY = bufRow << 4;
        // A vertical strip covers all tilesDown rows and a horizontal one all tilesAcross columns.
        // Map coordinates advance while the buffer position wraps.
        int count = vertical ? tilesDown : tilesAcross;

        // The clip is reset to the whole buffer because each tile drawn below narrows it to 16x16.
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);

        if (vertical) {
            // The strip is cleared with the fill colour first, because cells left empty draw
            // nothing.
            bufferGraphics.fillRect(nextX, 0, 16, bufferHeight);
        } else {
            bufferGraphics.fillRect(0, nextY, bufferWidth, 16);
        }
        for (int c = 0; c < count; ++c) {
            // Empty cells sometimes get a random sprite frame instead of a tile
            if ((tile = getTile(col, row)) > 0) {
                tile--;
                // E.g. 8 tileset columns and tile 11 give srcRow 1, srcX 48 and srcY 16.
                int srcRow = tile / tilesetColumns;
                // Drawing the whole tileset offset by the source tile position inside a 16x16 clip
                // copies just that tile.
                int srcX = (tile - (srcRow * tilesetColumns)) << 4;
                int srcY = srcRow << 4;

                bufferGraphics.setClip(nextX, nextY, 16, 16);

                bufferGraphics.drawImage(tileset, nextX - srcX, nextY - srcY, Graphics.TOP | Graphics.LEFT);
            } else if ((sprite != null) && (MathUtil.randomInt(0, 10) == 5)) {
                bufferGraphics.setClip(nextX, nextY, 16, 16);
                sprite.setFrame(MathUtil.randomInt(0, sprite.getFrameCount()));

                sprite.setCenter(nextX + 8, nextY + 8);
                sprite.paintFrame(bufferGraphics);

            }

            if (vertical) {
                nextY += 16;
                // Wraps to the buffer's top, matching the modular layout of the strip.
                nextY %= bufferHeight;
                ++row;
            } else {
                nextX += 16;
                nextX %= bufferWidth;
                ++col;
            }
        }
    }

    public int getTile(int x, int y) {
        // Is the cell in question even in the map bounds?
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }

        // Needs tileData to be set. getCell is the lookup that also works without it.
        int cellX = x >> 2;
        int cellY = y >> 2;
        int index = cells[cellX + (cellY * (mapWidth >> 2))];
        if (index == 0) {
            return -1;
        }

        index--;
        // Each cell entry is 1-based; its 16 tile values are stored row by row in a 4x4 block, so
        // e.g. tile (1,2) within cell 3 reads tileData[32+1+8].
        return tileData[((index << 4) + (x - (cellX << 2))) + ((y - (cellY << 2)) << 2)];
    }

    public void paintBuffer(Graphics g) {
        // The wrapped buffer splits into four rectangles; each is drawn to its place so the view
        // shows tiles in map order.
        int startCol = firstCol % tilesAcross;
        // E.g. tilesAcross 17 and firstCol 20 give startCol 3 and colsToEdge 14. Buffer columns 3
        // to 16 go to view columns 0 to 13, and buffer columns 0 to 2 to view columns 14 to 16.
        int colsToEdge = tilesAcross - startCol;

        int startRow = firstRow % tilesDown;
        int rowsToEdge = tilesDown - startRow;

        // The buffer part right of and below the wrap point goes to the view's top-left.
        drawRegion(g, startCol, startRow, 0, 0, colsToEdge, rowsToEdge);

        // Buffer rows above the wrap point go below them in the view.
        drawRegion(g, startCol, 0, 0, rowsToEdge, colsToEdge, startRow);

        // The buffer's top-left part goes to the view's bottom-right.
        drawRegion(g, 0, 0, colsToEdge, rowsToEdge, startCol, startRow);

        // Buffer columns left of the wrap point go to the right of the view.
        drawRegion(g, 0, startRow, colsToEdge, 0, startCol, rowsToEdge);
    }

    /**
     * Copies a rectangle of the wrapping back buffer, given in tiles, to the
     * screen at the given tile position of the view.
     */
    public void drawRegion(Graphics g, int bx, int by, int sx, int sy, int bw, int bh) {
        // Untranslate, clip, draw, restore clip, translate back
        int origTX = g.getTranslateX(),
                origTY = g.getTranslateY();
        // Clip values are read and restored in untranslated coordinates so the saved clip is
        // exact.
        g.translate(-origTX, -origTY);
        int origX = g.getClipX(),
                origY = g.getClipY(),
                origW = g.getClipWidth(),
                origH = g.getClipHeight();
        // Incorporate the view's origin into the drawing equations
        int dx = originX + (sx << 4) - offsetX;
        int dy = originY + (sy << 4) - offsetY;

        // Convert the tile positions into screen pixel lengths
        int dw = bw << 4;
        int dh = bh << 4;
        int bxc = bx << 4;
        int byc = by << 4;
        // Empty rectangles happen when the wrap point is at zero and are skipped.
        if ((dw > 0) && (dh > 0)) {
            // Clip it, we don't want to overwrite other widgets!
            g.clipRect(dx, dy, dw, dh);
            // Drawing the whole buffer shifted by (bxc, byc) inside the clip shows only the chosen
            // rectangle.
            g.drawImage(buffer, dx - bxc, dy - byc, Graphics.TOP | Graphics.LEFT);
            g.setClip(origX, origY, origW, origH);
        }
        g.translate(origTX, origTY);
    }

    /**
     * Renders the map into the current clip of the given graphics.
     */
    public void paint(Graphics g) {
        // This must come first, because scrollTo and paintBuffer use the cellCol, cellRow and
        // offsets it sets.
        computeCell(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        scrollTo(cellCol, cellRow);
        paintBuffer(g);
    }
}
