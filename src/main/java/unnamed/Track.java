package unnamed;

/**
 * The note queue of a gig: a column of seven slots feeding a row of four. PlayMode's anonymous
 * class is the one implementation.
 */
public abstract class Track
{
  public abstract void load(SpriteArchive canvas);

  public abstract void start(SpriteArchive canvas, int mode, byte[] laneNotes, byte[] marks);

  public abstract void unload(SpriteArchive canvas);

  public abstract boolean update(SpriteArchive canvas, int delta);

  public abstract void drawNotes(SpriteArchive canvas, int x, int y);

  public abstract void drawOverlay(SpriteArchive canvas, int x, int y);

  public abstract void clearMarks();

  public abstract void mark(int lane, int level);

  public abstract int take(int slot, int lane);

  public abstract void applyItem(SpriteArchive canvas, int lane, int item);

  public abstract void shuffle(SpriteArchive canvas);

  public abstract boolean unlock();
}
