/*
 * Holds a mutable integer position, taken as x and then y.
 */
package unnamed;

public class Frame {
 public int posY;
 public int posX;
 public Frame(int x, int y) {
  posX = x;
  posY = y;
 }
}
