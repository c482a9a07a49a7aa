package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The game's shared state for a gig and a battle: the clock, the tile tables, the stage table,
 * the tempo table, the music it writes, and the battle's per-slot choices.
 */
public final class DjSequencer
{
  public SpriteArchive display;
  public Generator stats;
  public main game; // update(n) asks the game for state n; 25 ends the gig
  public BattleSlot battle;
  public int frameCounter; // ms
  public int currentTrack;
  public int focus = -1;
  public int tempo; // index into tempos
  public int mode;
  public boolean atEnd = true; // no hit waiting to play
  public int keyMask;
  public int[] tempos = {90, 100, 110, 120, 130, 140}; // tempo table, beats per minute
  public Stage[] stages = new Stage[11];
  public Dialog dialog = new Dialog();

  // Tile levels 1..4 by row and column; level 1 tiles are free.
  public int[][] levels = {
    {1, 2, 3, 3, 3, 1, 3, 4, 4, 2, 3, 1, 4, 3, 1, 3, 1, 1, 1, 4, 3, 2, 2, 2, 3, 2, 2, 2, 2, 4, 2, 1, 1, 4, 3, 2, 4, 1, 2, 4},
    {4, 1, 2, 3, 2, 2, 1, 2, 4, 3, 1, 1, 1, 2, 2, 2, 3, 3, 4, 1, 3, 4, 4, 2, 1, 3, 4, 4, 2, 3, 2, 4, 3, 2, 2, 1, 1, 3, 3, 1},
    {1, 4, 3, 2, 3, 1, 4, 3, 2, 2, 1, 2, 1, 1, 4, 2, 2, 4, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 3, 2, 3, 1, 2, 4, 3, 2, 1, 3, 4, 3},
    {2, 1, 3, 4, 3, 3, 2, 3, 2, 2, 2, 1, 2, 2, 4, 1, 1, 3, 3, 2, 3, 1, 2, 3, 1, 1, 1, 2, 2, 2, 4, 4, 4, 4, 3, 4, 3, 1, 4, 1}
  };
  public int[] bands = {5, 5, 0, 1, 3, 4, 0, 3, 2, 5, 3, 0, 4, 2, 2, 0, 4, 1, 3, 0, 5, 2, 1, 2, 1, 1, 2, 1, 3, 4, 5, 0, 5, 0, 4, 4, 3, 1, 3, 2};

  // Battle state.
  public int[] tags = new int[4];
  public int[] tileColumns = new int[4]; // the player's tile column per slot
  public int[] rivalPicks = new int[4]; // the rival's choice per slot
  public int[] rivalChoices = new int[4];
  public int pendingResult; // a hit result for applyDamage, 0 when none
  public int inputTime;
  public boolean beatsLeft; // while true, a slot ends only through the gauge
  public int[] cosTable = new int[256];
  public int[] sinTable = new int[256];
  public Overlay[] overlays = {new Overlay(986, 200)}; // the miss sound

  public DjSequencer()
  {
    for (int i = 0; i < 256; i = i + 1)
    {
      cosTable[i] = (int) Math.round(Math.cos(Math.PI * i / 128) * 65536);
      sinTable[i] = (int) Math.round(Math.sin(Math.PI * i / 128) * 65536);
    }
    // flags, goal, notes per lane, marks of kind 0 and 1, lanes that count, recolour target
    stages[2] = new Stage(0, 6, new byte[] {12, 8, 6, 6, 6, 6}, new byte[] {3, 2}, 0x3F, 0);
    stages[3] = new Stage(1, 6, new byte[] {10, 10, 8, 8, 6, 6}, new byte[] {3, 3}, 0x03, 0);
    stages[4] = new Stage(128, 10, new byte[] {8, 8, 8, 8, 8, 8}, new byte[] {4, 2}, 0x3F, 2);
    stages[5] = new Stage(0, 10, new byte[] {8, 8, 8, 8, 8, 8}, new byte[] {4, 3}, 0x3F, 3);
    stages[6] = new Stage(1, 6, new byte[] {6, 6, 10, 10, 8, 8}, new byte[] {4, 4}, 0x0C, 2);
    stages[7] = new Stage(128, 15, new byte[] {9, 9, 9, 9, 9, 9}, new byte[] {5, 3}, 0x3F, 4);
    stages[8] = new Stage(0, 14, new byte[] {10, 10, 10, 10, 10, 10}, new byte[] {5, 4}, 0x3F, 5);
    stages[9] = new Stage(128, 20, new byte[] {10, 10, 10, 10, 10, 10}, new byte[] {6, 4}, 0x3F, 1);
    stages[10] = new Stage(0, 18, new byte[] {12, 12, 12, 12, 12, 12}, new byte[] {6, 5}, 0x3F, 0);
  }

  public final void resetClock()
  {
    frameCounter = 0;
  }

  /**
   * The band, or lane colour 0..5, of a tile column.
   */
  public final int findBand(int column)
  {
    return bands[column];
  }

  public final int approach(int value, int target, int step)
  {
    if (value < target)
    {
      return SpriteArchive.min(value + step, target);
    }
    return SpriteArchive.max(value - step, target);
  }

  /**
   * Ends the jingle.
   */
  public final boolean advance()
  {
    display.stopMusic();
    return true;
  }

  public final void playSound(int id, int loops)
  {
    display.playMusic(display.entries[id], display.entries[id].length, loops != 0, loops);
  }

  /**
   * Writes a MIDI loop of the current mix at tempos[tempo] and plays it. For the gig, loop is
   * true: each of the track's four lanes sounds twice in two bars. For a battle slot it is false:
   * the player's tile sounds on 32 beats, which are laid into the battle's timeline too.
   */
  public final void writeMidi(boolean loop)
  {
    int[] notes = new int[32];
    int beats = 32;
    if (loop)
    {
      Generator.Entry entry = stats.entries[currentTrack];
      beats = 8;
      for (int i = 0; i < beats; i = i + 1)
      {
        notes[i] = 48 + 12 * (i % 4) + 2 * findBand(entry.laneIds[i % 4]);
      }
    }
    else
    {
      int beat = 60000 / tempos[tempo];
      for (int i = 0; i < beats; i = i + 1)
      {
        notes[i] = 60 + 2 * findBand(tileColumns[battle.slot]);
        battle.timeline[i] = i * beat;
        // The last beat of every other bar is held on from the one before.
        battle.tags[i] = i % 8 == 7 ? 2 : 0;
      }
      battle.queueHead = 0;
      battle.queueTail = beats;
    }
    byte[] data = midi(tempos[tempo], notes, beats);
    display.playMusic(data, data.length, loop, -1);
  }

  /**
   * A type-0 MIDI file: notes[i] sounds for beat i on channel 0 (0 is a rest), and the track ends
   * after the given number of beats.
   */
  public static byte[] midi(int bpm, int[] notes, int beats)
  {
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    int tempo = 60000000 / bpm;
    bytes(track, 0, 0xFF, 0x51, 3, tempo >> 16, tempo >> 8, tempo);
    int rest = 0;
    for (int i = 0; i < beats; i = i + 1)
    {
      if (notes[i] == 0)
      {
        rest = rest + 480;
        continue;
      }
      varint(track, rest);
      bytes(track, 0x90, notes[i], 100);
      varint(track, 480);
      bytes(track, 0x80, notes[i], 0);
      rest = 0;
    }
    varint(track, rest);
    bytes(track, 0xFF, 0x2F, 0);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    bytes(file, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 480 >> 8, 480 & 255, 'M', 'T', 'r', 'k');
    int length = track.size();
    bytes(file, length >> 24, length >> 16, length >> 8, length);
    file.writeBytes(track.toByteArray());
    return file.toByteArray();
  }

  public static void bytes(ByteArrayOutputStream out, int... values)
  {
    for (int value : values)
    {
      out.write(value & 255);
    }
  }

  public static void varint(ByteArrayOutputStream out, int value)
  {
    for (int shift = 21; shift > 0; shift = shift - 7)
    {
      if (value >> shift != 0)
      {
        out.write(((value >> shift) & 127) | 128);
      }
    }
    out.write(value & 127);
  }

  public static final class Stage
  {
    public int flags;
    public int goal;
    public byte[] laneCounts;
    public byte[] bonusCounts;
    public int laneMask;
    public int targetLane;

    public Stage(int flags, int goal, byte[] laneCounts, byte[] bonusCounts, int laneMask, int targetLane)
    {
      this.flags = flags;
      this.goal = goal;
      this.laneCounts = laneCounts;
      this.bonusCounts = bonusCounts;
      this.laneMask = laneMask;
      this.targetLane = targetLane;
    }
  }

  /**
   * The gig's result panel: the last four hits played and the stars earned.
   */
  public static final class Dialog
  {
    public int[] items = new int[4];
    public int itemCount;
    public int stars;

    public final void addItem(int lane)
    {
      items[itemCount % 4] = lane;
      itemCount = itemCount + 1;
    }

    public final void setStars(int stars)
    {
      this.stars = stars;
    }

    public final void draw(SpriteArchive display, int x, int y)
    {
      for (int i = 0; i < SpriteArchive.min(itemCount, 4); i = i + 1)
      {
        display.drawSpriteFlags(86 + items[i], x + i * 14, y, 9);
      }
      for (int i = 0; i < 5; i = i + 1)
      {
        int color = i < stars ? 0xFFD700 : 0x404040;
        display.fillBox(x + 60 + i * 10, y + 2, 8, 8, color, color);
      }
    }
  }

  public static final class Overlay
  {
    public int id;
    public int volume;

    public Overlay(int id, int volume)
    {
      this.id = id;
      this.volume = volume;
    }
  }
}
