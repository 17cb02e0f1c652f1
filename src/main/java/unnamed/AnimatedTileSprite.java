/*
 * Draws one frame of a sprite sheet. The image is split into a grid of equal tiles, and a frame
 * order maps each animation step to a tile index. Setting or stepping the frame looks up that tile
 * and turns it into a row and column. Painting clips to one tile cell and shifts the whole sheet
 * so the chosen tile lands at the sprite's position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedTileSprite extends Component
{
  public Image image;
  private int offsetX;
  private int offsetY;
  private int[] frameOrder;
  private int tileTotal;
  private int frameCount;
  public int frameIndex;
  public int tileWidth, tileHeight;
  public int columns, rows;
  private int rowIndex, colIndex;

  /**
   * Uses the whole image as a single tile. Both constructors call initFrames after setImage, when
   * tileTotal holds the new tile count, so the default order is 0, 1, 2 and so on up to the last
   * tile.
   */
  public AnimatedTileSprite(Image img)
  {
    setImage(img, img.getWidth(), img.getHeight());
    initFrames();
  }

  public AnimatedTileSprite(Image img, int _tileWidth, int _tileHeight)
  {
    setImage(img, _tileWidth, _tileHeight);
    initFrames();
  }

  private void initFrames() {
    int i;
    frameCount = tileTotal;
    frameOrder = null;
    frameOrder = new int[tileTotal];
    for(i = frameCount - 1; i >= 0; i--)
      frameOrder[i] = i;
  }

  public void setOffset(int _offsetX, int _offsetY)
  {
    offsetX = _offsetX;
    offsetY = _offsetY;
  }

  /**
   * x and y hold the top-left corner, found by subtracting the offset from the given point: offset
   * (6,10) at (12,50) gives (6,40).
   */
  public void setPosition(int _x, int _y)
  {
    x = _x - offsetX;
    y = _y - offsetY;
  }

  public void setFrame(int sequenceIndex)
  {
    frameIndex = sequenceIndex;
    updateTileCoords();
  }

  public final int getFrame()
  {
    return frameIndex;
  }

  public int getFrameCount()
  {
    return frameCount;
  }

  /**
   * Wraps around the frame order in both directions, so stepping past the last entry returns to 0
   * and stepping below 0 goes to frameCount - 1.
   */
  public void nextFrame()
  {
    frameIndex++;
    if(frameIndex >= frameCount)
      frameIndex = 0;
    updateTileCoords();
  }

  public void previousFrame()
  {
    frameIndex--;
    if(frameIndex < 0)
      frameIndex = frameCount - 1;
    updateTileCoords();
  }

  public void updateTileCoords()
  {
    int tileIdx = frameOrder[frameIndex];

    // Tiles are numbered row by row: with 4 columns, tile 6 gives row 1, column 2.
    rowIndex = tileIdx / columns;
    colIndex = tileIdx - rowIndex * columns;
  }

  public void paint(Graphics g)
  {
    paintFrame(g);
  }

  public void paintFrame(Graphics g)
  {
    int x = getDrawX();
    int y = getDrawY();
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipW = g.getClipWidth();
    int savedClipH = g.getClipHeight();
    g.clipRect(x, y, tileWidth, tileHeight);
    // Only the clipped cell shows. Drawing the sheet moved left by colIndex tiles and up by
    // rowIndex tiles puts the chosen tile at (x, y): with 12-pixel tiles and column 2, the sheet
    // starts 24 pixels to the left.
    g.drawImage(image, x - colIndex * tileWidth, y - rowIndex * tileHeight, Graphics.TOP | Graphics.LEFT);
    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
  }

  /**
   * The order is copied and the frame reset to 0, the first tile of the order.
   */
  public void setFrameOrder(int[] order)
  {
    frameCount = order.length;
    frameOrder = null;
    frameOrder = new int[frameCount];
    System.arraycopy(order, 0, frameOrder, 0, frameCount);
    frameIndex = 0;
    updateTileCoords();
  }

  public void setImage(Image img, int tileW, int tileH)
  {
    columns = img.getWidth() / tileW;
    rows = img.getHeight() / tileH;
    tileWidth = tileW;
    tileHeight = tileH;
    int tiles = columns * rows;
    initFrames();
    tileTotal = tiles;
    width = tileWidth;
    height = tileH;
    image = img;
  }
}
