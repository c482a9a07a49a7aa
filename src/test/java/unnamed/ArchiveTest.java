/*
 * Tests SpriteArchive against small archives that Packer writes into a temporary folder. Each test
 * first loads the shipped archive and then redirects its header to the packed file. The tests
 * cover plain and RLE entry reads, how entries and sprites stay loaded or are released, language
 * variants, save words, and effect entries that carry a trailing flag byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Loads the shipped archive, then points archive 0 at test.dat packed from lines and reads its
   * header as load does.
   */
  public SpriteArchive pack(String... lines) throws Exception
  {
    Files.write(new File(folder.getRoot(), "test.dat").toPath(), Packer.pack(Arrays.asList(lines)));
    main game = new main();
    game.saveDir = folder.getRoot().getPath();
    SpriteArchive a = game.display;
    assertTrue(a.load(game));
    // Entry 903 names the file to read, and zeroing every offset row and index 1283 makes entry
    // 1283 read from the start of test.dat.
    a.entries[903] = "test.dat".getBytes();
    for (int[] row : a.offsets)
    {
      Arrays.fill(row, 0);
    }
    a.indexTable[1283] = 0;
    assertTrue(a.loadEntry(1283));
    // The header is little-endian ints: the whole index table first, then 69 offset rows in order.
    IntBuffer words = ByteBuffer.wrap(a.buffer).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
    words.get(a.indexTable);
    for (int i = 0; i < 69; i = i + 1)
    {
      words.get(a.offsets[i]);
    }
    return a;
  }

  public static byte[] text(String s)
  {
    // Entries are compared with a NUL terminator appended, as the archive stores text.
    return (s + "\0").getBytes();
  }

  public static byte[] read(SpriteArchive a, int index)
  {
    assertTrue(a.readEntry(index, null, false));
    return Arrays.copyOf(a.buffer, a.bufferLength);
  }

  @Test
  public void readEntryReturnsPlainAndRlePackedEntries() throws Exception
  {
    // Every byte value once, so the marker occurs and is escaped, then a repeating 3-byte pattern.
    byte[] data = new byte[316];
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < data.length; i = i + 1)
    {
      // Bytes 0..255 come first, then 60 bytes of the repeating 1, 2, 3 pattern.
      data[i] = (byte) (i < 256 ? i : 1 + (i - 256) % 3);
      hex.append(String.format("%02x", data[i] & 255));
    }
    // Requires real compression, so entry 141 takes the packed path.
    assertTrue(Packer.packRle(data).length + 4 < data.length);
    SpriteArchive a = pack("text 140 hello", "hex 141 " + hex);
    assertArrayEquals(text("hello"), read(a, 140));
    assertArrayEquals(data, read(a, 141));

    // marker 7; "ab"; 6 bytes from 2 back; the escaped marker; "c"
    byte[] out = new byte[10];
    assertTrue(a.unpackRle(new byte[] {7, 'a', 'b', 7, 6, 2, 7, 0, 'c'}, out, 9));
    assertArrayEquals(new byte[] {'a', 'b', 'a', 'b', 'a', 'b', 'a', 'b', 7, 'c'}, out);
  }

  @Test
  public void ensureLoadedPinsAGroupUntilUnload() throws Exception
  {
    SpriteArchive a = pack("group 10 2", "sprite 10 20 10 1 ff0000", "sprite 11 20 10 1 00ff00",
        "sprite 12 20 10 1 0000ff", "group 150 3", "text 150 a", "text 151 b", "text 152 c",
        "group 160 2", "text 160 x", "text 161 y");
    // ensureLoaded pins its group, while loadSlotEntries loads 160 unpinned. That difference
    // decides what each release below removes.
    assertTrue(a.ensureLoaded(150));
    assertTrue(a.ensureLoaded(10));
    assertTrue(a.loadSlotEntries(160));
    assertTrue(a.ensureLoaded(161));
    assertTrue(a.ensureSprite(12));
    assertArrayEquals(text("c"), a.entries[152]);
    assertNotNull(a.getSprite(11));

    // Pinned groups survive release: 150 and sprite 10's group stay. Only 160, which was loaded
    // unpinned, is dropped, except 161, which was pinned on its own. Sprite 12 was pinned alone,
    // so releasing it removes it.
    a.releaseEntries(150);
    a.releaseEntries(160);
    a.releaseSprite(10);
    a.releaseSprite(12);
    assertArrayEquals(text("a"), a.entries[150]);
    assertArrayEquals(text("c"), a.entries[152]);
    assertNull(a.entries[160]);
    assertArrayEquals(text("y"), a.entries[161]);
    assertNotNull(a.getSprite(10));
    assertNotNull(a.getSprite(11));
    assertNull(a.getSprite(12));

    // unload drops everything, pinned or not.
    a.unload();
    assertNull(a.entries[150]);
    assertNull(a.entries[152]);
    assertNull(a.sprites[10]);
    assertNull(a.sprites[11]);
  }

  @Test
  public void variantsAreChosenByEntry139AndSelectingOneRereadsLoadedEntries() throws Exception
  {
    SpriteArchive a = pack("text 139 en", "text 140 hello", "text 141 world", "variant 1",
        "text 139 fr", "text 140 bonjour", "text 141 monde");
    // The code is padded with zeros to 10 bytes. A match selects the variant and clears entry 139.
    // An unknown code returns -1 and sets variant to 4.
    assertEquals(1, a.probeVariant(Arrays.copyOf("fr".getBytes(), 10)));
    assertEquals(1, a.variant);
    assertNull(a.entries[139]);
    assertEquals(-1, a.probeVariant(Arrays.copyOf("de".getBytes(), 10)));
    assertEquals(4, a.variant);

    Locale locale = Locale.getDefault();
    try
    {
      // detectVariant follows the default locale, and an unlisted language gives variant 0.
      Locale.setDefault(Locale.FRENCH);
      assertEquals(1, a.detectVariant());
      Locale.setDefault(Locale.GERMAN);
      assertEquals(0, a.detectVariant());
    }
    finally
    {
      Locale.setDefault(locale);
    }

    a.selectVariant(0);
    assertTrue(a.loadSlotEntries(140));
    assertArrayEquals(text("hello"), a.entries[140]);
    // Switching variants rereads entries that are already loaded. Entry 141 was never loaded, so
    // it stays null, but a direct read returns the new variant's text.
    a.selectVariant(1);
    assertArrayEquals(text("bonjour"), a.entries[140]);
    assertNull(a.entries[141]);
    assertArrayEquals(text("monde"), read(a, 141));
  }

  @Test
  public void indexWordsRoundTripThroughTheSaveFile() throws Exception
  {
    SpriteArchive a = pack("text 139 en");
    int[] words = {7, -1, 0x12345678};
    assertTrue(a.writeSaveWords(words, 3));
    int[] back = new int[3];
    assertTrue(a.readSaveWords(back, 3));
    assertArrayEquals(words, back);
    // Asking for more words than were written fails.
    assertFalse(a.readSaveWords(new int[4], 4));
  }

  @Test
  public void effectEntriesKeepTheirTrailingFlagByte() throws Exception
  {
    SpriteArchive a = pack("text 140 hello", "hex 990 41424309");
    // With sound off, the effect is refused and flags stay 0. With sound on, the last byte becomes
    // flags and the rest goes to scratch. Reading a text entry afterwards leaves flags unchanged.
    assertFalse(a.playEffect(990));
    assertEquals(0, a.flags);
    a.soundEnabled = true;
    assertTrue(a.playEffect(990));
    assertEquals(9, a.flags);
    assertEquals(3, a.scratchLength);
    assertArrayEquals("ABC".getBytes(), Arrays.copyOf(a.scratch, 3));
    assertArrayEquals(text("hello"), read(a, 140));
    assertEquals(9, a.flags);
  }
}
