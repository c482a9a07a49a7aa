/*
 * Holds a position and a size as four plain int fields.
 */
package unnamed;

/**
 * A rectangle.
 */
public final class Table
{
  public int x;
  public int y;
  public int width;
  public int height;
}
