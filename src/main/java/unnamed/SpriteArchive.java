/*
 * Reads indexed, optionally RLE-packed assets from archive files and keeps them as decoded
 * sprites, font slots and byte entries, with draw, text-layout, sound, random-number and
 * input-flag helpers built on top. load must run first: it reads a header entry that fills
 * indexTable and offsets, and every later readEntry call uses those two tables to find an entry's
 * file, pointer and length. Most loaders work on groups, where an index plus the next
 * getGroupCount(index) - 1 indexes load, pin and release together. Pinned members survive every
 * release call until unload clears the pin flags. readEntry returns its data through the shared
 * buffer and bufferLength fields, so callers that keep data copy it before the next read.
 */
package unnamed;

public final class SpriteArchive
{
  /**
   * Platform back end; screen size, image decoding, drawing, sound, key mapping and clip rectangle
   * all go through it.
   */
  public ArchiveSource source;
  public SoundManager effects;
  /**
   * inStream serves every archive and save read; outStream is used only by writeSaveWords.
   */
  public ReadStream inStream;
  public ReadStream outStream;
  /**
   * Result of the latest readEntry; it may alias smallBuffer, largeBuffer or a caller's array, so
   * it is only valid until the next read.
   */
  public byte[] buffer;
  public int bufferLength;
  /**
   * Set from the byte that follows an entry's data, only when readEntry reads an index in
   * 986..1162; playEffect passes it on as the play mode.
   */
  public int flags;
  /**
   * Output of readVarint; unpackRle reads it right after each call.
   */
  public int value;
  /**
   * Screen size from the source, used by setClipRect for clamping and for the
   * zero-means-full-screen rule.
   */
  public int width;
  public int height;
  public int[] indexTable; // Index header table (1284 entries)
  public byte[] pinned; // Pin flag table (1284 entries)
  public int[][] offsets; // Offset block table (256 rows x 5)
  public Sprite[] sprites; // Sprite objects (140 entries)
  public byte[][] entries; // Decoded asset data blobs (977 entries)
  public SpriteSlot[] slots; // Slot objects (11 entries)
  /**
   * One-element array, created here and never read or resized elsewhere in this class.
   */
  public IndexEntry[] cursors;
  /**
   * Shared target for reads of up to 26343 bytes; it is allocated in load and dropped in unload.
   */
  public byte[] smallBuffer;
  /**
   * Holds one read larger than 26343 bytes and is dropped at the start of the next readEntry.
   */
  public byte[] largeBuffer;
  /**
   * Sound and music data buffer of 15000 bytes; storeScratch never copies more than that.
   */
  public byte[] scratch;
  public int scratchLength;
  public int[] crcTable;
  /**
   * State of the generator in nextRandom, first taken from the source in load.
   */
  public int seed;
  public boolean soundEnabled;
  public boolean vibrationEnabled;
  public boolean flagA;
  public boolean flagB;
  public boolean flagC;
  public byte[] key; // Archive key (20 bytes)
  /**
   * Slot number (129..138) of the most recent successful loadSlot; measure uses it to pick the
   * slot's font.
   */
  public int slotIndex;
  public int lineHeight;
  /**
   * Becomes true after any successful loadSlot and is never reset here; from then on renderEntry
   * and measure use slots instead of the source's own text routines.
   */
  public boolean slotLoaded;
  public int variant; // Active variant/filter index
  /**
   * activeFlags holds presses and repeats for the current frame; heldFlags holds bits still down;
   * the pending fields collect key events between updateFlags calls.
   */
  public int activeFlags;
  public int heldFlags;
  public int releasedFlags;
  public int pendingFlagsOn;
  public int pendingFlagsOff;
  public int repeatTimer;
  public int repeatDelay;
  public byte[] oneByte;
  public byte[] fourBytes; // 4-byte scratch buffer (used for 32-bit value reads)
  public Table rectBuffer; // Rect scratch buffer (reused for sprite draw calls)
  public Cursor pointBuffer; // Point scratch buffer (reused for sprite draw calls)
  public int speed = 50; // Frame period in ms

  public static final int abs(int v)
  {
    if (v >= 0)
    {
      return v;
    }
    return -v;
  }
    
  public static final int min(int a, int b)
  {
    if (a <= b)
    {
      return a;
    }
    return b;
  }
  
  public static final int max(int a, int b)
  {
    if (a >= b)
    {
      return a;
    }
    return b;
  }

  /**
   * Only allocates tables and back-end objects; nothing can be read until load has run.
   */
  public SpriteArchive()
  {
    inStream = new ReadStream();
    outStream = new ReadStream();
    
    indexTable = new int[1284];
    pinned = new byte[1284];
    offsets = new int[256][5];
    sprites = new Sprite[140];
    entries = new byte[977][];
    slots = new SpriteSlot[11];
    cursors = new IndexEntry[1];
    smallBuffer = null;
    largeBuffer = null;
    scratch = null;
    scratchLength = 0;
    crcTable = new int[256];
    key = new byte[20];
    oneByte = new byte[1];
    fourBytes = new byte[4];
    
    source = new ArchiveSource();
    effects = new SoundManager();
  }

  /**
   * Order matters: the CRC table, screen size and the scratch point and rectangle must exist
   * first, then the caches are cleared, then the header entry is read, then the archive file-name
   * groups are loaded using the tables the header supplies.
   */
  public final boolean load(main game)
  {
    int pos;

    source.init(game);
    buildCrcTable();
    width = source.screenWidth;
    height = source.screenHeight;
    setClipRect(0, 0, 0, 0);
    inStream.init(game, 1);
    outStream.init(game, 2);
    rectBuffer = source.createRect();
    pointBuffer = source.createPoint();

    for (int i = 0; i < 976; i = i + 1)
    {
      entries[i] = null;
    }

    for (int i = 0; i < 139; i = i + 1)
    {
      sprites[i] = null;
    }

    for (int i = 0; i < 10; i = i + 1)
    {
      slots[i] = null;
    }

    for (int i = 0; i < 1284; i = i + 1)
    {
      pinned[i] = 0;
    }

    for (int i = 0; i < 256; i = i + 1)
    {
      for (int index = 0; index < 5; index = index + 1)
      {
        offsets[i][index] = 0;
      }
    }

    // smallBuffer must exist before the first readEntry, because reads of 26343 bytes or less use
    // it as their target.
    smallBuffer = new byte[26343];
    scratch = new byte[15000];

    // archive file name "init.dat"
    entries[903] = new byte[8];
    entries[903][0] = 105;
    entries[903][1] = 110;
    entries[903][2] = 105;
    entries[903][3] = 116;
    entries[903][4] = 46;
    entries[903][5] = 100;
    entries[903][6] = 97;
    entries[903][7] = 116;
    // Entry 0 of file 0 (entries[903]); offsets is all zero at this point, so the pointer to the
    // header is read at file position 0.
    indexTable[1283] = 0;
    if (!loadEntry(1283))
    {
      return false;
    }

    pos = 0;

    // the header entry holds the index table followed by the offset table (69 rows)
    for (int i = 0; i < 1284; i = i + 1)
    {
      // Little-endian 32-bit words; 1284 index words take 5136 bytes, and 69 rows of 5 offset
      // words follow for another 1380 bytes, 6516 in all.
      indexTable[i] = ((buffer[pos + 3] & 255) << 24) + ((buffer[pos + 2] & 255) << 16)
          + ((buffer[pos + 1] & 255) << 8) + (buffer[pos] & 255);
      pos = pos + 4;
    }

    for (int i = 0; i < 69; i = i + 1)
    {
      for (int index = 0; index < 5; index = index + 1)
      {
        offsets[i][index] = ((buffer[pos + 3] & 255) << 24) + ((buffer[pos + 2] & 255) << 16)
            + ((buffer[pos + 1] & 255) << 8) + (buffer[pos] & 255);
        pos = pos + 4;
      }
    }

    // Loads the file-name groups from index 904 onward. entries[903] is already set by hand above,
    // and readEntry needs each of these names in memory before it can open that file.
    for (int i = 1; i < 69; i = i + 1)
    {
      loadSlotEntries(i + 903);
    }

    for (int i = 0; i < 4; i = i + 1)
    {
      // Writable 256-byte buffers in place of archive data; the zero first byte makes them start
      // empty for any reader that stops at a zero byte.
      entries[972 + i] = new byte[256];
      entries[972 + i][0] = 0;
    }

    seed = source.getSeed();
    soundEnabled = false;
    vibrationEnabled = false;
    flagA = source.flagA;
    flagB = source.getFlagB();
    flagC = source.getFlagC();
    source.readKey(key);
    // entries[892] is the stream that readSaveWords and writeSaveWords open.
    loadSlotEntries(892);

    return true;
  }

  public final void unload()
  {
    for (int index = 0; index < 1284; index = index + 1)
    {
      pinned[index] = 0;
    }
    

    for (int i = 0; i < 10; i = i + 1)
    {
      releaseSlot(i);
    }

    for (int i = 0; i < 139; i = i + 1)
    {
      releaseSprite(i);
    }

    for (int i = 0; i < 976; i = i + 1)
    {
      releaseEntries(i);
    }
    
    stopMusic();
    releaseDecodeBuffer();
   
    if (smallBuffer != null)
    {
      smallBuffer = null;
    }

    if (scratch != null)
    {
      scratch = null;
    }
    
    inStream.close();
    outStream.close();
    effects.releaseAll(this);
    source.shutdown();
  }

  /**
   * Pins every member of the group first, so later releaseSprite and releaseEntries calls skip
   * them, then loads like ensureEntry. Indexes 129..138 fall in neither range and return false,
   * though they are still pinned.
   */
  public final boolean ensureLoaded(int index)
  {
    int count;

    count = getGroupCount(index);

    while (count > 0) {
      count = count - 1;
      pinned[index + count] = 1;
    }

    if (index >= 0) {
      if (index <= 128) {
        return ensureSprite(index);
      }
    }

    if (index >= 139) {
      if (index <= 975) {
        return loadSlotEntries(index);
      }
    }

    return false;
  }

  /**
   * Switches the offset column that readEntry uses. Group 463 is released and loaded again, which
   * reloads it only if it is not pinned. Every other group from 139 to 902 re-reads only the
   * members already in memory, so unloaded entries stay unloaded. Pinned ones are refreshed too,
   * because this loop does not check pins.
   */
  public final void selectVariant(int newVariant)
  {
    int index;
    int count;
    int i;

    variant = newVariant;
    index = 463;
    releaseEntry(index);
    ensureEntry(index);

    index = 139;
    while (index < 903) {
      int slot = index;
      count = getGroupCount(slot);
      // Steps from one group's first index to the next by adding the group size; a member that
      // fails to re-read is left null.
      index = index + count;
      if (slot == 463) {
        continue;
      }

      while (count > 0) {
        count = count - 1;
        i = slot + count;
        if (entries[i] == null) {
          continue;
        }

        entries[i] = null;
        if (readEntry(i, null, false)) {
          entries[i] = new byte[bufferLength];

          int col = 0;
          while (col < bufferLength) {
            entries[i][col] = buffer[col];
            col = col + 1;
          }
        }
      }
    }
  }

  public final void releaseDecodeBuffer()
  {
    if (largeBuffer != null)
    {
      largeBuffer = null;
    }
  }

  /**
   * Bits 8..15 of the index word give the group size; an out-of-range index yields 0, so group
   * loops over it do nothing.
   */
  public final int getGroupCount(final int index)
  {
    if (index > -1)
    {
      if (index < 1284)
      {
        return (indexTable[index] >> 8) & 0xFF;
      }
    }

    return 0;
  }

  public final boolean loadEntry(final int index)
  {
    return readEntry(index, null, false);
  }

  /**
   * Index word layout: bits 16..31 give the entry number, and bits 0..6 plus 903 give the entries
   * slot holding the file name. Example: word 0x00050102 means entry 5, group size 1, file name in
   * entries[905], pointer read at 20 + offsets[2][variant]. The pointer gives the record position;
   * the record starts with a length word.
   */
  public final boolean readEntry(final int index, byte[] target, boolean allocLarge)
  {
    if ((index > -1) && (index < 1284))
    {
      // Any earlier oversized read is dropped here, so a buffer taken from largeBuffer becomes
      // stale as soon as the next entry is read.
      releaseDecodeBuffer();

      int entryNumber = (indexTable[index] >> 16) & 0xFFFF;
      int pos = (indexTable[index] & 0x7F) + 903;

      if (!inStream.open(entries[pos]))
      {
        return false;
      }

      inStream.seek(entryNumber * 4 + offsets[pos - 903][variant]);

      if (!inStream.read(fourBytes, 4))
      {
        inStream.close();
        return false;
      }

      inStream.seek(readIntLE(fourBytes));

      if (!inStream.read(fourBytes, 4))
      {
        inStream.close();
        return false;
      }

      int packedLength = readIntLE(fourBytes);
      int total = packedLength;

      // a negative length marks an RLE packed entry; the packed size follows
      boolean compressed = packedLength < 0;
      if (compressed)
      {
        total = -packedLength;
        if (!inStream.read(fourBytes, 4))
        {
          inStream.close();
          return false;
        }
        packedLength = readIntLE(fourBytes);
      }

      // Without a target, allocLarge gives a new array of the exact size that the caller owns.
      // Otherwise sizes up to 26343 share smallBuffer and larger ones get largeBuffer. With a
      // caller's target, its length must already cover total.
      if (target == null)
      {
        if (allocLarge)
        {
          target = new byte[total];
        }
        else if (total <= 26343)
        {
          target = smallBuffer;
        }
        else
        {
          largeBuffer = new byte[total];
          target = largeBuffer;
        }

        if (target == null)
        {
          return false;
        }
      }

      boolean hasData = false;

      // For packed entries total is the unpacked size and packedLength the number of packed bytes
      // to read and expand.
      if (compressed)
      {
        byte[] rleData = new byte[packedLength];

        if (inStream.read(rleData, packedLength))
        {
          hasData = unpackRle(rleData, target, packedLength);
        }
      }
      else
      {
        hasData = inStream.read(target, total);
      }

      // Only indexes 986..1162 carry this trailing byte; for others flags keeps whatever value it
      // had.
      if (index >= 986 && index <= 1162)
      {
        if (inStream.read(oneByte, 1))
        {
          flags = oneByte[0];
        }
        else
        {
          flags = 0;
        }
      }

      // On any read or unpack failure the shared result is cleared, so callers see buffer null and
      // bufferLength 0.
      if (!hasData)
      {
        target = null;

        total = 0;
      }

      inStream.close();

      buffer = target;
      bufferLength = total;

      return hasData;
    }
    return false;
  }

  /**
   * Same dispatch as ensureLoaded but without pinning: 0..128 decode as sprites, 139..975 load as
   * byte entries, and anything else returns false.
   */
  public final boolean ensureEntry(final int index)
  {
    if (index >= 0)
    {
      if (index <= 128)
      {
        return ensureSprite(index);
      }
    }
    
    if (index >= 139)
    {
      if (index <= 975)
      {
        return loadSlotEntries(index);
      }
    }
    
    return false;
  }

  /**
   * Releases the group by kind; unpinned members are dropped and pinned ones kept.
   */
  public final void releaseEntry(final int index)
  {
    if (index >= 0)
    {
      if (index <= 128)
      {
        releaseSprite(index);
      }
    }
    
    if (index >= 139)
    {
      if (index <= 975)
      {
        releaseEntries(index);
      }
    }
  }

  /**
   * Members load from last to first and each result is copied out of the shared buffer before the
   * next read replaces it. Members already loaded are skipped, and failed ones stay null so a
   * later call retries them. The result reports only the first member.
   */
  public final boolean loadSlotEntries(final int first)
  {
    if (first >= 139)
    {
      if (first <= 975)
      {
        int i = getGroupCount(first);
        while (i > 0)
        {
          i = i - 1;
          int index = first + i;
          
          if (entries[index] == null)
          {
            if (readEntry(index, null, false))
            {
              entries[index] = new byte[bufferLength];
              
              int col = 0;
              while (col < bufferLength)
              {
                entries[index][col] = buffer[col];
                col = col + 1;
              }
            }
          }
        }
        
        return (entries[first] != null);
      }
    }

    return false;
  }

  public final boolean ensureSprite(final int index)
  {
    return ensureSpriteData(index, true);
  }

  /**
   * The while loop body runs at most once, since both paths return; it works as a range check
   * against 139. The whole group is decoded only when the first member has no image.
   */
  public final boolean ensureSpriteData(final int index, boolean rounding)
  {
    if (index >= 0)
    {
      int upper = 139;

      while (index < upper) {
        if (sprites[index] == null) {
          sprites[index] = source.createSprite();
        }

        if (sprites[index].image == null) {
          int count = getGroupCount(index);

          while (count > 0) {
            count = count - 1;
            int member = index + count;

            if (sprites[member] == null) {
              sprites[member] = source.createSprite();
            }

            decodeSprite(member, sprites[member], rounding);
          }
        }

        if (sprites[index].image != null) {
          return true;
        }
        return false;
      }
    }
    
    return false;
  }

  /**
   * Loads the raw entry bytes and hands them to the back end; flag plays no part here.
   */
  public final boolean decodeSprite(final int index, Sprite sprite, boolean flag)
  {
    boolean decoded = false;
    if (loadEntry(index)) {
      decoded = source.decodeImage(buffer, sprite);
    }
    return decoded;
  }

  /**
   * Standard table-driven CRC-32; crc32 relies on this table being filled, which load does first.
   */
  public final void buildCrcTable()
  {
    // CRC-32 lookup table (reflected polynomial 0xEDB88320)
    for (int i = 0; i < 256; i = i + 1)
    {
      int val = i;
      for (int b = 0; b < 8; b++)
      {
        if ((val & 1) == 1)
        {
          val = -306674912 ^ (val >>> 1);
        }
        else
        {
          val = val >>> 1;
        }
      }
      crcTable[i] = val;
    }
  }

  /**
   * Starts from all ones and inverts at the end, so a zero length returns 0.
   */
  public final int crc32(final byte[] data, final int offset, final int length)
  {
    int crc = -1;

    int index = offset;
    int remaining = length;

    while (remaining > 0)
    {
      remaining = remaining - 1;
      int val = data[index];
      index = index + 1;

      val = val & 255;
      val = val ^ crc;

      crc = crcTable[val & 255] ^ (crc >>> 8);
    }

    return ~crc;
  }

  /**
   * The entry holds a palette of 3-byte colours at byte 41, byte 24 holds the power of two giving
   * the colour count, and the checksum covers bytes 37 onward over palette length + 4, stored high
   * byte first just after the palette. Example: byte 24 = 4 gives 16 colours and a 48-byte
   * palette; the CRC covers bytes 37..88 and is written to 89..92. colorIndex 2 writes at 47..49.
   */
  public final boolean writePalette(final int index, Sprite sprite, final int color, final int colorIndex, boolean flag)
  {
    if (!loadEntry(index))
    {
      return false;
    }

    int paletteStart = 41;

    int offset = (colorIndex * 3) + paletteStart;

    // The highest byte of color (bits 16..23) goes first and the lowest last.
    byte value = (byte)((color >> 16) & 0xFF);
    buffer[offset + 0] = value;

    value = (byte)((color >> 8) & 0xFF);
    buffer[offset + 1] = value;

    value = (byte)((color >> 0) & 0xFF);
    buffer[offset + 2] = value;

    // The checksum must be recomputed after the palette change; otherwise the edited bytes no
    // longer match the stored value.
    int numColors = 1 << buffer[24];

    int paletteLen = numColors * 3;
    int crc = crc32(buffer, 37, paletteLen + 4);

    buffer[paletteStart + paletteLen + 3] = (byte)((crc >> 0) & 0xFF);
    buffer[paletteStart + paletteLen + 2] = (byte)((crc >> 8) & 0xFF);
    buffer[paletteStart + paletteLen + 1] = (byte)((crc >> 16) & 0xFF);
    buffer[paletteStart + paletteLen + 0] = (byte)((crc >> 24) & 0xFF);

    return source.decodeImage(buffer, sprite);
  }

  /**
   * Only members with no decoded image are patched, so a sprite already decoded keeps its old
   * colours unless it is released first. colors supplies 4 bytes per palette slot: the first three
   * go into the triple in reverse order and the fourth is skipped, so from = 2, to = 3 consumes 8
   * bytes starting at colorOffset.
   */
  public final boolean writeRangePalette(final int first, final int from, final int to, byte[] colors, final int colorOffset, boolean flag)
  {
    if ((first >= 0) && (first < 139))
    {
      int count = getGroupCount(first);

      while (count > 0) {
        count = count - 1;
        int index = first + count;

        if (sprites[index] == null) {
          sprites[index] = source.createSprite();
        }

        if (sprites[index].image == null) {
          if (loadEntry(index)) {
            int src = colorOffset;

            int i = from;
            while (i <= to) {
              buffer[41 + i * 3 + 2] = colors[src++];
              buffer[41 + i * 3 + 1] = colors[src++];
              buffer[41 + i * 3 + 0] = colors[src++];
              src++;
              i = i + 1;
            }

            // Recomputes the checksum over the same 37-based span as writePalette, then decodes
            // the sprite from the edited bytes.
            int paletteLen = (1 << buffer[24]) * 3;
            int crc = crc32(buffer, 37, paletteLen + 4);

            buffer[41 + paletteLen + 3] = (byte)((crc >> 0) & 0xFF);
            buffer[41 + paletteLen + 2] = (byte)((crc >> 8) & 0xFF);
            buffer[41 + paletteLen + 1] = (byte)((crc >> 16) & 0xFF);
            buffer[41 + paletteLen + 0] = (byte)((crc >> 24) & 0xFF);

            source.decodeImage(buffer, sprites[index]);
          }
        }
      }

      return (sprites[first].image != null);
    }

    return false;
  }

  /**
   * Each slot's first palette byte, read before any change, is divided by each channel's divisor.
   * A divisor of zero or less leaves that channel as it was. Example: value 200 with divisors {2,
   * 4, 0} gives 100, 50 and the third byte unchanged.
   */
  public final boolean writeTintedPalette(final int first, final int from, final int to, byte[] divisors, boolean flag)
  {
    if ((first >= 0) && (first < 139))
    {
      int count = getGroupCount(first);

      while (count > 0) {
        count = count - 1;
        int index = first + count;

        if (sprites[index] == null) {
          sprites[index] = source.createSprite();
        }

        if (sprites[index].image == null) {
          if (loadEntry(index)) {
            int i = from;
            while (i <= to) {
              int value = buffer[41 + i * 3 + 0] & 255;

              if (divisors[0] > 0) {
                buffer[41 + i * 3] = (byte)(value / divisors[0]);
              }

              if (divisors[1] > 0) {
                buffer[41 + i * 3 + 1] = (byte)(value / divisors[1]);
              }

              if (divisors[2] > 0) {
                buffer[41 + i * 3 + 2] = (byte)(value / divisors[2]);
              }

              i = i + 1;
            }

            int paletteLen = (1 << buffer[24]) * 3;
            int crc = crc32(buffer, 37, paletteLen + 4);

            buffer[41 + paletteLen + 3] = (byte)((crc >> 0) & 0xFF);
            buffer[41 + paletteLen + 2] = (byte)((crc >> 8) & 0xFF);
            buffer[41 + paletteLen + 1] = (byte)((crc >> 16) & 0xFF);
            buffer[41 + paletteLen + 0] = (byte)((crc >> 24) & 0xFF);

            source.decodeImage(buffer, sprites[index]);
          }
        }
      }

      return (sprites[first].image != null);
    }

    return false;
  }

  /**
   * Frees the image and drops the sprite object for unpinned group members; pinned ones keep both.
   */
  public final void releaseSprite(final int first)
  {
    int count = getGroupCount(first);

    while (count > 0) {
      count = count - 1;
      int index = first + count;

      if (sprites[index] != null) {
        if (pinned[index] == 0) {
          if (sprites[index].image != null) {
            source.freeImage(sprites[index]);
          }
          sprites[index] = null;
        }
      }
    }
  }

  public final void releaseSlot(final int index)
  {
    if (slots[index] != null) {
      slots[index].release(this);
      slots[index] = null;
    }
  }

  /**
   * Returns null for sprites that exist but have no decoded image, so callers get only drawable
   * ones.
   */
  public final Sprite getSprite(final int index)
  {
    if (index >= 0) {
      if (index < 139) {
        if (sprites[index] != null) {
          if (sprites[index].image == null) {
            return null;
          }
          return sprites[index];
        }
        return null;
      }
    }

    return null;
  }

  /**
   * Stores the slot's line height, or 0 if the slot failed to load.
   */
  public final void setCurrentSlot(final int slot)
  {
    lineHeight = loadSlot(slot);
  }

  /**
   * Slots 129..138 map to slots[0..9], while the sprite object stays at sprites[slot]. slotLoaded
   * and slotIndex change only on success.
   */
  public final int loadSlot(final int slot)
  {
    int index = slot - 129;

    if (slots[index] == null) {
      slots[index] = new SpriteSlot();
    }

    if (sprites[slot] == null) {
      sprites[slot] = source.createSprite();
    }

    if (!slots[index].load(slot, this, true)) {
      return 0;
    }

    slotLoaded = true;
    slotIndex = slot;

    return slots[index].lineHeight;
  }

  /**
   * No null check here, so the slot must have been created by loadSlot, setLineHeight or
   * loadSlotGroup first.
   */
  public final int getLineHeight(final int slot)
  {
    return slots[slot - 129].lineHeight;
  }

  public final void setLineHeight(final int slot, final int height)
  {
    int index = slot - 129;

    if (slots[index] == null) {
      slots[index] = new SpriteSlot();
    }

    if (sprites[slot] == null) {
      sprites[slot] = source.createSprite();
    }

    if (!slots[index].load(slot, this, true)) {
      return;
    }
    slots[index].setLineHeight(height);
  }

  /**
   * Runs the layout with drawing off, so colour and alpha play no part; the result is y plus line
   * count times line height.
   */
  public final int measureEntryHeight(final int index, final int x, final int y, final int slot, final int align, final int maxWidth)
  {
    if (entries[index] == null) {
      if (!loadSlotEntries(index)) {
        return y;
      }
    }

    return renderEntry(entries[index], x, y, slot, 16777215, 255, align, maxWidth, false);
  }

  public final int drawEntryBasic(final int index, final int x, final int y, final int color, final int align)
  {
    return drawEntryFull(index, x, y, color, 255, align, 0);
  }

  /**
   * Uses the current slotIndex as the font; an index outside 139..975 or an entry that fails to
   * load returns y unchanged.
   */
  public final int drawEntryFull(final int index, final int x, final int y, final int color, final int alpha, final int align, final int maxWidth)
  {
    if (index >= 139) {
      if (index <= 975) {
        if (entries[index] == null) {
          if (!loadSlotEntries(index)) {
            return y;
          }
        }
        return renderEntry(entries[index], x, y, slotIndex, color, alpha, align, maxWidth, true);
      }
    }
    return y;
  }

  public final int drawEntryText(final int index, final int x, final int y, final int slot, final int color, final int align)
  {
    if (index >= 139) {
      if (index <= 975) {
        if (entries[index] == null) {
          if (!loadSlotEntries(index)) {
            return y;
          }
        }

        return renderEntry(entries[index], x, y, slot, color, 255, align, 0, true);
      }
    }
    
    return y;
  }

  /**
   * Align bit 0x4 anchors at the bottom and the other bit of 0x6 centres vertically. Bit 0x20
   * anchors at the right and the other bit of 0x30 centres horizontally. slot must name a loaded
   * slot, because getLineHeight indexes slots[slot - 129].
   */
  public final int renderEntry(byte[] text, final int x, final int y, final int slot, final int color, final int alpha, final int align, final int maxWidth, boolean draw)
  {
    // The returned y does not depend on vertical alignment: with line height 10, y 100 and two
    // lines, bottom alignment starts at 90, ends at 110 and adds 10 back, giving 120, the same as
    // with no alignment.
    int adjustedX = x;
    int adjustedY = y;
    int lineHeight = getLineHeight(slot);

    if ((align & 0x6) != 0) {
      if ((align & 0x4) == 4) {
        adjustedY = y - lineHeight;
      } else {
        adjustedY = y - (lineHeight >> 1);
      }
    }

    byte[] buffer = new byte[256];

    int workingOffset = 0;

    // With wrapping, wrapLine returns the next start or -1 once the rest fits, and a call that
    // makes no progress stops the loop. Without wrapping the whole text is one line.
    while (workingOffset >= 0) {
      if (maxWidth > 0) {
        int nextPosition = wrapLine(text, workingOffset, buffer, maxWidth, slot);

        if (nextPosition == workingOffset) {
          break;
        }

        workingOffset = nextPosition;
        adjustedX = x;
      } else {
        source.copyString(buffer, text);
        workingOffset = -1;
      }

      int lineWidth;

      // Horizontal alignment uses each line's own width, so every wrapped line is aligned on its
      // own.
      if ((align & 0x30) != 0) {
        lineWidth = measureSlot(buffer, 0, slot);

        if ((align & 0x20) == 32) {
          adjustedX = adjustedX - lineWidth;
        } else {
          lineWidth = lineWidth >> 1;
          adjustedX = adjustedX - lineWidth;
        }
      }

      // Once any slot has loaded, the slot's font draws and color is not used; before that the
      // back end draws with color.
      if (draw) {
        if (slotLoaded) {
          slots[slot - 129].drawText(adjustedX, adjustedY, buffer, this);
        } else {
          source.drawString(adjustedX, adjustedY, buffer, color);
        }
      }

      adjustedY = adjustedY + lineHeight;
    }

    if ((align & 0x6) != 0) {
      if ((align & 0x4) == 4) {
        adjustedY = adjustedY + lineHeight;
      } else {
        adjustedY = adjustedY + (lineHeight >> 1);
      }
    }

    return adjustedY;
  }

  /**
   * Fills line with the next line of text and returns where the following line starts, or -1 when
   * the rest fits. Example: "ab cd ef" where only "ab cd" fits grows "ab", then "ab cd", fails on
   * "ab cd ef", falls back to length 5, skips the space and returns 6.
   */
  public final int wrapLine(byte[] text, int start, byte[] line, int maxWidth, int slot)
  {
    byte[] newline = new byte[1];
    newline[0] = 10;

    int measuredWidth = measureSlot(text, start, slot);

    // the remaining text fits and has no line break: take it whole
    if (measuredWidth < maxWidth && source.indexOf(text, start, newline) == -1) {
      source.copyStringAt(line, 0, text, start);
      return -1;
    }

    int workingPosition = start;
    int tokenLength = 0;
    boolean lineEnded = false;

    while (!lineEnded) {
      byte current;

      // advance to the end of the next word
      while (text[workingPosition] != 32 && text[workingPosition] != 0
          && (current = text[workingPosition++]) != 10 && current != 45) {
      }

      lineEnded = text[workingPosition - 1] == 10;

      int previousLength = tokenLength;
      tokenLength = workingPosition - start;

      source.copyBytes(line, 0, text, start, tokenLength);
      line[tokenLength] = 0;

      // The space after a word is skipped here so the next scan begins at the following word.
      if (text[workingPosition] == 32) {
        workingPosition = workingPosition + 1;
      }

      int lineWidth = measureSlot(line, 0, slot);

      // While it still fits, the loop goes on to add the next word; a consumed newline ends the
      // loop with the line kept as is.
      if (lineWidth < maxWidth) {
        continue;
      }

      // previousLength 0 means the first word alone is too wide, so characters come off the end
      // until it fits, and the next line starts at the first character removed.
      if (previousLength == 0) {
        // a single word is too wide: cut it down until it fits
        for (; lineWidth >= maxWidth; lineWidth = measureSlot(line, 0, slot)) {
          tokenLength = tokenLength - 1;
          line[tokenLength] = 0;
        }

        previousLength = tokenLength;
        workingPosition = start + previousLength;
      } else if (workingPosition != -1) {
        workingPosition = start + previousLength;

        // After a hyphen the break comes right after it; otherwise one more byte, the space, is
        // skipped.
        if (text[workingPosition - 1] != 45) {
          workingPosition = workingPosition + 1;
        }
      }

      source.copyBytes(line, 0, text, start, previousLength);
      line[previousLength] = 0;

      break;
    }

    return workingPosition;
  }

  public final int measureEntry(final int index, final int slot)
  {
    if (index >= 139) {
      if (index <= 975) {
        if (entries[index] == null) {
          if (!loadSlotEntries(index)) {
            return 0;
          }
        }
        return measureSlot(entries[index], 0, slot);
      }
    }

    return 0;
  }

  public final int measure(byte[] text, final int offset)
  {
    if (slotLoaded) {
      return slots[slotIndex - 129].measure(text, offset);
    } else {
      return source.measureString(text, offset);
    }
  }

  /**
   * A slot number below 129 means no slot font and falls back to the back end's measurement.
   */
  public final int measureSlot(byte[] text, final int offset, final int slot)
  {
    int index = slot - 129;

    if (index >= 0) {
      return slots[index].measure(text, offset);
    } else {
      return source.measureString(text, offset);
    }
  }

  /**
   * Wraps one byte in a zero-terminated two-byte buffer so the string measurer can handle it.
   */
  public final int measureChar(final byte character, final int slot)
  {
    byte[] buffer = new byte[2];
    buffer[0] = character;
    buffer[1] = 0;

    return measureSlot(buffer, 0, slot);
  }

  public final void drawFrame(final int index, final int frame, final int frameCount, final int x, final int y, final int align)
  {
    drawSprite(index, frame, frameCount, x, y, 255, align);
  }

  /**
   * Treats the image as a horizontal strip of frameCount equal frames. Example: width 96 and
   * frameCount 4 give 24-pixel frames, and frame 2 is read from source x 48. Horizontal alignment
   * uses the frame width, vertical alignment the full height.
   */
  public final void drawSprite(final int index, final int frame, final int frameCount, final int x, final int y, final int alpha, final int align)
  {
    if (index >= 0) {
      if (index < 139) {
        Sprite sprite = sprites[index];

        if (sprite != null) {
          if (sprite.image == null) {
            return;
          }

          int width = sprite.width / frameCount;

          int left = x;

          if ((align & 0x30) != 0) {
            if ((align & 0x20) == 32) {
              left = x - width;
            } else {
              left = x - (width >> 1);
            }
          }

          int top = y;

          if ((align & 0x6) != 0) {
            if ((align & 0x4) == 4) {
              top = y - sprite.height;
            } else {
              top = y - (sprite.height >> 1);
            }
          }

          // rectBuffer and pointBuffer are shared and overwritten on every draw call.
          rectBuffer.x = left;
          rectBuffer.y = top;
          rectBuffer.width = width;
          rectBuffer.height = sprite.height;

          pointBuffer.x = (width * frame);
          pointBuffer.y = 0;

          drawSpriteAt(index, alpha, rectBuffer, pointBuffer);
        }
      }
    }
  }

  public final void drawSpriteAt(final int index, final int alpha, final Table rect, final Cursor point)
  {
    if (index >= 0) {
      if (index < 139) {
        if (sprites[index] != null) {
          if (sprites[index].image == null) {
            return;
          }

          source.drawSprite(sprites[index], alpha, rect, point, false);
        }
      }
    }
  }

  /**
   * Same as drawSpriteAt but passes true as the back end's last drawSprite argument.
   */
  public final void drawSpriteAtFlipped(final int index, final int alpha, final Table rect, final Cursor point)
  {
    if (index >= 0) {
      if (index < 139) {
        if (sprites[index] != null) {
          if (sprites[index].image == null) {
            return;
          }

          source.drawSprite(sprites[index], alpha, rect, point, true);
        }
      }
    }
  }

  public final void drawSpriteFlags(final int index, final int x, final int y, final int align)
  {
    drawSpriteAlpha(index, x, y, 255, align);
  }

  /**
   * Draws the whole image from source point 0,0 with the same alignment bits as drawSprite.
   */
  public final void drawSpriteAlpha(final int index, final int x, final int y, final int alpha, final int align)
  {
    if (index >= 0) {
      if (index < 139) {
        Sprite sprite = sprites[index];

        if (sprite != null) {
          if (sprite.image == null) {
            return;
          }

          int left = x;

          if ((align & 0x30) != 0) {
            if ((align & 0x20) == 32) {
              left = x - sprite.width;
            } else {
              left = x - (sprite.width >> 1);
            }
          }

          int top = y;

          if ((align & 0x6) != 0) {
            if ((align & 0x4) == 4) {
              top = y - sprite.height;
            } else {
              top = y - (sprite.height >> 1);
            }
          }

          rectBuffer.x = left;
          rectBuffer.y = top;
          rectBuffer.width = sprite.width;
          rectBuffer.height = sprite.height;

          pointBuffer.x = 0;
          pointBuffer.y = 0;

          source.drawSprite(sprite, alpha, rectBuffer, pointBuffer, false);
        }
      }
    }
  }

  /**
   * Returns 0 both for a missing sprite and for one that has not been decoded yet.
   */
  public final int getSpriteWidth(final int index)
  {
    if (index >= 0) {
      if (index < 139) {
        Sprite sprite = sprites[index];

        if (sprite == null) {
          return 0;
        }

        if (sprite.image == null) {
          return 0;
        }

        return sprite.width;
      }
    }
    
    return 0;
  }

  public final int getSpriteHeight(final int index)
  {
    if (index >= 0) {
      if (index < 139) {
        Sprite sprite = sprites[index];

        if (sprite == null) {
          return 0;
        }

        if (sprite.image == null) {
          return 0;
        }

        return sprite.height;
      }
    }
    
    return 0;
  }

  /**
   * Returns the number of bytes consumed. Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133 and
   * return 2.
   */
  public final int readVarint(byte[] data, final int offset)
  {
    // 7 bits per byte, high bit set on all but the last byte; the result goes to value
    int result = 0;
    int position = 0;

    int workingOffset = offset;

    byte current;

    do {
      current = data[workingOffset];

      workingOffset = workingOffset + 1;

      result = (result << 7) | (current & 127);

      position = position + 1;
    }
    while ((current & 128) != 0);

    this.value = result;

    return position;
  }

  /**
   * Back copies run one byte at a time, so an offset smaller than the count repeats a pattern.
   * Example: literal A, then marker, count 3, offset 1 expands to AAAA. The output array must be
   * large enough; no bounds are checked here.
   */
  public final boolean unpackRle(byte[] input, byte[] output, final int length)
  {
    // the first byte is the marker; marker 0 emits the marker itself,
    // otherwise two varints follow: repeat count and back offset
    if (length < 1) {
      return false;
    }

    byte marker = input[0];

    int position = 1;
    int outputOffset = 0;

    do {
      byte current = input[position++];

      // A marker followed by a zero byte stands for the marker itself, so data may contain the
      // marker value.
      if (current == marker) {
        if (input[position] == 0) {
          output[outputOffset++] = marker;
          position = position + 1;
        } else {
          int next = position + readVarint(input, position);
          int repeatCount = value;
          position = next + readVarint(input, next);
          int backOffset = value;

          for (int i = 0; i < repeatCount; i = i + 1) {
            output[outputOffset] = output[outputOffset - backOffset];
            outputOffset = outputOffset + 1;
          }
        }
      } else {
        output[outputOffset++] = current;
      }
    }
    while (position < length);

    return true;
  }

  /**
   * Drops unpinned members of the group; pinned ones stay cached.
   */
  public final void releaseEntries(final int first)
  {
    int count = getGroupCount(first);

    while (count > 0) {
      count = count - 1;
      int index = first + count;

      if (pinned[index] == 0) {
        entries[index] = null;
      }
    }
  }

  /**
   * Only slots 129..138 qualify. If the first slot already has a nonzero loadState, the group
   * counts as loaded. Otherwise members load in order and the first failure returns false, leaving
   * earlier members loaded.
   */
  public final boolean loadSlotGroup(final int first, boolean flag)
  {
    if (first >= 129) {
      if (first <= 138) {
        int base = first - 129;

        if (slots[base] == null) {
          slots[base] = new SpriteSlot();
        }

        if (slots[base].loadState != 0) {
          return true;
        }

        int count = getGroupCount(first);

        int offset = 0;

        while (offset < count) {
          if (slots[base + offset] == null) {
            slots[base + offset] = new SpriteSlot();
          }

          if (sprites[first + offset] == null) {
            sprites[first + offset] = source.createSprite();
          }

          if (!slots[base + offset].load(first + offset, this, flag)) {
            return false;
          }

          offset = offset + 1;
        }

        return true;
      }
    }

    return false;
  }

  public final void vibrate(final int ms)
  {
    if (vibrationEnabled) {
      source.vibrate(ms);
    }
  }

  /**
   * The read goes straight into scratch, so storeScratch sees its own buffer and only records the
   * length. flags is the trailing byte for indexes 986..1162, otherwise left from an earlier read.
   */
  public final boolean playEffect(final int index)
  {
    if (!soundEnabled) {
      return false;
    }

    if (!readEntry(index, scratch, true)) {
      return false;
    }

    int length = storeScratch(buffer, bufferLength);

    source.playEffect(scratch, length, flags);

    return true;
  }

  /**
   * The volume is set before the effect is read, even when the read then fails.
   */
  public final void playSound(final int id, final int volume, final int count)
  {
    if (soundEnabled) {
      setVolume(volume);
      playEffect(id);
    }
  }

  public final boolean playEffect(byte[] data, final int length, final int mode)
  {
    if (!soundEnabled) {
      return false;
    }

    return source.playEffect(data, length, mode);
  }

  /**
   * Copies at most 15000 bytes from the end backward and records the length used. Example: 20000
   * bytes store as 15000.
   */
  public final int storeScratch(byte[] data, final int length)
  {
    int count = length;

    scratchLength = count;

    if (data == scratch) {
      return count;
    }

    count = min(count, 15000);
    scratchLength = count;

    while (count > 0) {
      count = count - 1;
      scratch[count] = data[count];
    }

    return scratchLength;
  }

  public final void stopMusic()
  {
    source.stopMusic();
  }

  /**
   * Reads count little-endian ints from the stream opened on entries[892]; a failure midway leaves
   * earlier values already written to values.
   */
  public final boolean readSaveWords(int[] values, final int count)
  {
    if (!inStream.open(entries[892])) {
      return false;
    }

    for (int i = 0; i < count; i = i + 1) {
      if (!inStream.read(fourBytes, 4)) {
        inStream.close();
        return false;
      }

      values[i] = readIntLE(fourBytes);
    }

    inStream.close();

    return true;
  }

  public final boolean writeSaveWords(int[] values, final int count)
  {
    if (!outStream.open(entries[892])) {
      return false;
    }

    int writeOffset = 0;

    byte[] buffer = new byte[count * 4];

    for (int i = 0; i < count; i = i + 1) {
      // putInt returns how many bytes it wrote, which moves the offset on.
      writeOffset = writeOffset + outStream.putInt(buffer, writeOffset, values[i]);
    }

    outStream.write(buffer, writeOffset);
    outStream.close();

    return true;
  }

  /**
   * Linear congruential step; the result takes bits 16..30, so it lies in 0..32767.
   */
  public final int nextRandom()
  {
    seed = (22695477 * seed) + 1;

    return (seed >> 16) & 0x7FFF;
  }
  
  public final int randomBelow(final int limit) {
    return randomInRange(0, limit - 1);
  }

  /**
   * span includes both ends: randomInRange(3, 5) has span 3 and returns 3, 4 or 5. The result
   * always starts at low, even when high < low.
   */
  public final int randomInRange(int low, int high) {
    int span = abs(high - low) + 1;

    return (nextRandom() % span) + low;

  }

  public final boolean hasActiveFlag(final int mask)
  {
    if ((activeFlags & mask) != 0) {
      return true;
    }

    return false;
  }

  public final boolean isFlagHeld(final int mask)
  {
    if ((heldFlags & mask) != 0) {
      return true;
    }

    return false;
  }

  /**
   * Call once per frame. activeFlags keeps only this call's presses plus repeats, and heldFlags
   * keeps the held bits. A bit both pressed and released in one call ends up cleared in heldFlags
   * but still set in activeFlags.
   */
  public final void updateFlags(final int elapsed)
  {
    int prevFlags = heldFlags;

    activeFlags = pendingFlagsOn;
    heldFlags = heldFlags | activeFlags;
    pendingFlagsOn = 0;
    releasedFlags = pendingFlagsOff;
    pendingFlagsOff = 0;
    heldFlags = heldFlags & ~releasedFlags;

    int repeatableMask = 0x2A8F;

    int repeatFlags = repeatableMask & heldFlags;

    // Any change in the held set since the last call, or no repeatable bit held, restarts the
    // repeat timer.
    if (repeatFlags == 0 || heldFlags != prevFlags) {
      repeatTimer = -1;
    }

    if (repeatFlags == 0) {
      return;
    }

    // held flags repeat after an initial delay of 500, then every 125
    if (repeatTimer == -1) {
      // Example at 50 ms per call: the first repeat fires on the twelfth call, once the timer
      // passes 500, then every third call, once the timer passes 125.
      repeatDelay = 500;
    } else if (repeatTimer < repeatDelay) {
    } else {
      activeFlags = activeFlags | repeatFlags;
      repeatDelay = 125;
      repeatTimer = 0;
    }

    repeatTimer = repeatTimer + elapsed;
  }

  public final void resetFlags()
  {
    activeFlags = 0;
    heldFlags = 0;
    pendingFlagsOn = 0;
    releasedFlags = 0;
    pendingFlagsOff = 0;
  }

  /**
   * Only the current frame's presses and repeats count; the second argument plays no part.
   */
  public final int maskActiveFlags(final int mask, final int unused)
  {
    return activeFlags & mask;
  }

  /**
   * The bits come from the first keyMap row whose first column equals keyCode; with no match
   * nothing changes. When pressed is true the bits queue as pressed, otherwise as released.
   */
  public final void addFlagBits(final int keyCode, boolean pressed)
  {
    int flagBits = 0;
    int index = 0;

    while (index < source.keyMapSize) {
      if (source.keyMap[index][0] == keyCode) {
        flagBits = source.keyMap[index][1];

        break;
      }

      index = index + 1;
    }

    if (pressed) {
      pendingFlagsOn = pendingFlagsOn | flagBits;

      return;
    }

    pendingFlagsOff = pendingFlagsOff | flagBits;

  }

  /**
   * Zero width or height means the full screen. The rectangle is clamped to the screen and written
   * to the back end even when the result is false. Example on a 240-wide screen: left -10, width
   * 50 gives x 0, width 40; left 200, width 100 gives width 40.
   */
  public final boolean setClipRect(final int left, final int top, final int clipWidth, final int clipHeight)
  {
    int x = left;
    int y = top;
    int width = clipWidth;
    int height = clipHeight;

    if (width == 0) {
      width = this.width;
    }

    if (height == 0) {
      height = this.height;
    }

    if (x >= this.width) {
      width = 0;
    }

    if (y >= this.height) {
      height = 0;
    }

    if (x < 0) {
      width = width + x;
      x = 0;
    }

    if (y < 0) {
      height = height + y;
      y = 0;
    }

    if (x + width >= this.width) {
      int overflow = (x + width) - this.width;

      width = width - overflow;
    }

    if (y + height >= this.height) {
      int overflow = (y + height) - this.height;

      height = height - overflow;
    }

    source.clipRect.x = x;
    source.clipRect.y = y;
    source.clipRect.width = width;
    source.clipRect.height = height;

    if (x >= this.width) {
      return false;
    }

    if (y >= this.height) {
      return false;
    }

    // False means the clamped rectangle lies outside the screen.
    if ((x + width) < 0 || (y + height) < 0) {
      return false;
    }

    return true;
  }

  public final void setVolume(final int volume)
  {
    source.setVolume(volume);
  }

  public final void drawLine(final int x1, final int y1, final int x2, final int y2, final int color)
  {
    source.drawLine(x1, y1, x2, y2, color);
  }
  
  public final void fillBox(final int x, final int y, final int width, final int height, final int fill, final int border)
  {
    source.fillBox(x, y, width, height, fill, border);
  }
  
  /**
   * Returns true without playing when sound is off.
   */
  public final boolean playMusic(byte[] data, final int length, boolean repeat, final int loops) {
    if (!soundEnabled) {
      return true;
    }

    stopMusic();

    // Current music stops first; the data is then copied into scratch, cut at 15000 bytes, and
    // played from there.
    int storedLength = storeScratch(data, length);

    return source.playMusic(scratch, storedLength, repeat, loops);
  }
  
  public final boolean isMusicPlaying()
  {
    return source.isMusicPlaying();
  }
  
	public final int readIntLE(byte[] b)
	{
		// Byte 0 is the lowest: bytes 0x10, 0, 0, 0 give 16.
		return 0 | (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF) << 0;
	}

  /**
   * Tries the language read with true first and with false only if that finds no variant; -1 means
   * neither matched.
   */
  public final int detectVariant()
  {
    int matched = -1;
    byte[] language = new byte[10];
    
    if (source.readLanguage(language, true)) {
      matched = probeVariant(language);
      
      if (matched != -1) {
        return matched;
      }
    }

    if (source.readLanguage(language, false)) {
      matched = probeVariant(language);
    }
    
    return matched;
  }

  /**
   * Loads entry 139 under each of the five offset columns and compares its first 2 bytes with
   * header. The field variant is left at the match, or at 4 when none matches, and entry 139 is
   * released afterwards unless pinned.
   */
  public final int probeVariant(byte[] header)
  {
    int matchedVariant = -1;
    int variantIndex = 0;

    while (variantIndex < 5) {
      variant = variantIndex;

      releaseEntries(139);
      loadSlotEntries(139);

      int result = source.compareBytes(entries[139], header, 2);

      if (result == 0) {
        matchedVariant = variantIndex;
        break;
      }

      variantIndex = variantIndex + 1;
    }

    releaseEntries(139);

    return matchedVariant;
  }
}
