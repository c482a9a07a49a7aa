package unnamed;

/**
 * The player's profile (gold, level, upgrades, unlocked tiles) and the crate of records a gig is
 * played with.
 */
public final class Generator
{
  public static final int WORDS = 21;
  // What each upgrade adds to its bonus, as the upgrade descriptions in init.dat say.
  public static final int[] UPGRADE_STEPS = {10, 100, 50, 50, 2, 2, 1};

  public int gold = 2000;
  public int level = 6;
  public int[] owned = new int[7];
  // 0 timing bonus %, 1 lucky points, 2 multi-hit points, 3 battle penalty cut %, 4..6 shuffle,
  // recolour and lock items
  public int[] bonuses = new int[7];
  public int[] unlocked = new int[5]; // one bit a tile, row * 40 + column
  public byte laneItems; // one bit a lane item held
  public int turns;
  public int[] slotTracks = new int[12];
  public Entry[] entries = new Entry[12];

  public final void applyUpgrade(int upgrade)
  {
    owned[upgrade] = 1;
    bonuses[upgrade] = bonuses[upgrade] + UPGRADE_STEPS[upgrade];
  }

  public final boolean hasTile(DjSequencer sequencer, int group, int index)
  {
    int bit = group * 40 + index;
    return sequencer.levels[group][index] == 1 || (unlocked[bit / 32] & (1 << (bit % 32))) != 0;
  }

  public final boolean isAvailable(DjSequencer sequencer, int group, int index)
  {
    return !hasTile(sequencer, group, index);
  }

  public final void unlockTile(DjSequencer sequencer, int group, int index)
  {
    int bit = group * 40 + index;
    unlocked[bit / 32] = unlocked[bit / 32] | (1 << (bit % 32));
  }

  /**
   * A random column among the tiles of this row the player has.
   */
  public final int pickTile(DjSequencer sequencer, SpriteArchive display, int group)
  {
    int column;
    do
    {
      column = display.randomBelow(40);
    } while (!hasTile(sequencer, group, column));
    return column;
  }

  /**
   * Fills the crate for a gig: twelve records of one tile the player has in each row, with
   * levels that grow with the tile's level, and one lane item.
   */
  public final void fillCrate(DjSequencer sequencer, SpriteArchive display)
  {
    turns = 8;
    laneItems = (byte) (1 << display.randomBelow(6));
    for (int slot = 0; slot < 12; slot = slot + 1)
    {
      Entry entry = new Entry();
      for (int lane = 0; lane < 4; lane = lane + 1)
      {
        entry.laneIds[lane] = pickTile(sequencer, display, lane);
        int tileLevel = sequencer.levels[lane][entry.laneIds[lane]];
        entry.laneLevels[lane] = SpriteArchive.min(100, 16 * tileLevel + display.randomBelow(50));
      }
      entries[slot] = entry;
      slotTracks[slot] = slot;
    }
  }

  /**
   * Sets the track's tempo, points per step and bonus window for the player's level.
   */
  public final void assign(int track, int level)
  {
    entries[track].tempo = (track + level) % 6;
    entries[track].stepRate = 30 * level;
    entries[track].stepPercent = 4 + level;
  }

  /**
   * The record's worth: the sum of its lane levels.
   */
  public final int entryValue(int track)
  {
    int value = 0;
    for (int lane = 0; lane < 4; lane = lane + 1)
    {
      value = value + entries[track].laneLevels[lane];
    }
    return value;
  }

  public final boolean hasMoreItems()
  {
    return bonuses[4] + bonuses[5] + bonuses[6] > 0;
  }

  public final void pack(int[] words)
  {
    words[0] = gold;
    words[1] = level;
    for (int i = 0; i < 7; i = i + 1)
    {
      words[2 + i] = owned[i];
      words[9 + i] = bonuses[i];
    }
    System.arraycopy(unlocked, 0, words, 16, 5);
  }

  public final void unpack(int[] words)
  {
    gold = words[0];
    level = words[1];
    for (int i = 0; i < 7; i = i + 1)
    {
      owned[i] = words[2 + i];
      bonuses[i] = words[9 + i];
    }
    System.arraycopy(words, 16, unlocked, 0, 5);
  }

  public static final class Entry
  {
    public int[] laneIds = new int[4]; // tile columns
    public int[] laneLevels = new int[4]; // 0..100
    public int stepRate;
    public int stepPercent;
    public int tempo;
  }
}
