package unnamed;

/**
 * A point.
 */
public final class Cursor
{
  public int x;
  public int y;
}
