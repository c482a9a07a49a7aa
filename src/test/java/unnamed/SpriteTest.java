/*
 * Tests the SpriteArchive's drawing on a "shop" game. It checks how drawSprite cuts frames and
 * anchors them by the align bits, and how setClipRect trims or refuses rectangles. It also checks
 * that the palette writers recolour sprites and still leave a PNG with valid chunk CRCs in buffer.
 * The draw helper clears the whole screen first, so two results can be compared pixel for pixel.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpriteTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  public static int rgb(SpriteArchive a, int x, int y)
  {
    // Masks off alpha so colours compare as plain 0xRRGGBB.
    return a.source.backBuffer.getRGB(x, y) & 0xFFFFFF;
  }

  public static int[] draw(SpriteArchive a, int x, int y, int align)
  {
    // Each draw places frame 1 of sprite 28, cut into 2 frames, on a black screen.
    a.fillBox(0, 0, a.width, a.height, 0, 0);
    a.drawSprite(28, 1, 2, x, y, 255, align);
    return TextTest.pixels(a);
  }

  /**
   * Checks the CRC of every chunk of the PNG in a.buffer.
   */
  public static void assertPngValid(SpriteArchive a)
  {
    ByteBuffer png = ByteBuffer.wrap(a.buffer, 0, a.bufferLength);
    // Skips the 8-byte signature. Each chunk is a length, then type and data covered by a CRC over
    // length + 4 bytes, then the stored CRC. The loop ends after the first zero-length chunk, and
    // that chunk's end must match bufferLength.
    png.position(8);
    int length = -1;
    while (length != 0)
    {
      length = png.getInt();
      CRC32 crc = new CRC32();
      crc.update(a.buffer, png.position(), length + 4);
      png.position(png.position() + length + 4);
      assertEquals((int) crc.getValue(), png.getInt());
    }
    assertEquals(a.bufferLength, png.position());
  }

  public static int colour(SpriteArchive a, int index, int x, int y)
  {
    return a.getSprite(index).image.getRGB(x, y) & 0xFFFFFF;
  }

  @Test
  public void drawSpriteCutsTheFrameAndAnchorsByTheAlignBits()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    assertTrue(a.ensureSprite(28));
    // Sprite 28 is three 40-px boxes (white border, ffcc00 inside); as 2 frames, frame 1 is x 60..119.
    int[] plain = draw(a, 40, 60, 0);
    assertEquals(0xFFCC00, rgb(a, 40, 80));
    assertEquals(0xFFFFFF, rgb(a, 59, 80));
    assertEquals(0xFFFFFF, rgb(a, 60, 80));
    assertEquals(0xFFCC00, rgb(a, 61, 80));
    assertEquals(0xFFFFFF, rgb(a, 99, 80));
    assertEquals(0, rgb(a, 100, 80));
    assertEquals(0, rgb(a, 39, 80));
    assertEquals(0xFFFFFF, rgb(a, 70, 60));
    assertEquals(0xFFFFFF, rgb(a, 70, 99));
    assertEquals(0, rgb(a, 70, 59));
    assertEquals(0, rgb(a, 70, 100));
    // The frame is 60 by 40, drawn over x 40 to 99 and y 60 to 99. Align 0x24 at (100, 100)
    // therefore anchors at the bottom-right corner, and 0x12 at (70, 80) anchors at the centre.
    assertArrayEquals(plain, draw(a, 100, 100, 0x24));
    assertArrayEquals(plain, draw(a, 70, 80, 0x12));
  }

  @Test
  public void setClipRectTrimsToTheScreenAndRefusesOffScreen()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    Table clip = a.source.clipRect;
    a.fillBox(0, 0, a.width, a.height, 0, 0);
    // On the 240 by 320 screen, x 230 with width 50 trims to width 10. y -10 with height 0 starts
    // at 0 and runs to the bottom, giving 310 rows. The fill then lights only 10 * 310 pixels.
    assertTrue(a.setClipRect(230, -10, 50, 0));
    assertArrayEquals(new int[] {230, 0, 10, 310}, new int[] {clip.x, clip.y, clip.width, clip.height});
    a.fillBox(0, 0, a.width, a.height, 0xFFFFFF, 0xFFFFFF);
    assertEquals(10 * 310, StartTest.litPixels(a.source.backBuffer));
    assertTrue(a.setClipRect(-10, 300, 50, 50));
    assertArrayEquals(new int[] {0, 300, 40, 20}, new int[] {clip.x, clip.y, clip.width, clip.height});
    assertTrue(a.setClipRect(0, 0, 0, 0));
    // All zeros select the whole screen.
    assertArrayEquals(new int[] {0, 0, 240, 320}, new int[] {clip.x, clip.y, clip.width, clip.height});

    // A rectangle starting at the right or bottom edge is refused, and so is one ending before the
    // left or top edge, such as -60 + 50 = -10.
    assertFalse(a.setClipRect(240, 0, 10, 10));
    assertFalse(a.setClipRect(0, 320, 10, 10));
    assertFalse(a.setClipRect(-60, 0, 50, 10));
    assertFalse(a.setClipRect(0, -30, 10, 20));
  }

  @Test
  public void palettesAreRewrittenAndThePngStaysValid()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    Sprite sprite = new Sprite();
    // Colour 1 of sprite 28 becomes 0x123456 inside the box, and the border stays white.
    assertTrue(a.writePalette(28, sprite, 0x123456, 1, true));
    assertPngValid(a);
    assertEquals(0x123456, sprite.image.getRGB(20, 20) & 0xFFFFFF);
    assertEquals(0xFFFFFF, sprite.image.getRGB(0, 20) & 0xFFFFFF);

    // Group 112: sprites 112 (ff4080) and 113 (808080), 12-px frames; each channel of colour 1
    // becomes its red over the divisor, and 0 keeps the channel.
    a.releaseSprite(112);
    assertTrue(a.writeTintedPalette(112, 1, 1, new byte[] {2, 0, 5}, true));
    assertPngValid(a);
    // For 112, red 0xFF gives 0xFF / 2 = 0x7F and 0xFF / 5 = 0x33, and green 0x40 is kept. For
    // 113, red 0x80 gives 0x40 and 0x19.
    assertEquals(0x7F4033, colour(a, 112, 5, 5));
    assertEquals(0x408019, colour(a, 113, 5, 5));
    assertEquals(0xFFFFFF, colour(a, 113, 0, 0));
    // Without releasing sprite 112 first, this call leaves its loaded colours as they were.
    assertTrue(a.writeTintedPalette(112, 1, 1, new byte[] {1, 1, 1}, true));
    assertEquals(0x7F4033, colour(a, 112, 5, 5));

    a.releaseSprite(112);
    byte[] colours = {9, 0x10, 0x20, 0x30, 9, 0x40, 0x50, 0x60, 9};
    assertTrue(a.writeRangePalette(112, 0, 1, colours, 1, true));
    assertPngValid(a);
    // Colour 0 reads back as bytes 1 to 3 reversed and colour 1 as bytes 5 to 7 reversed; the 9
    // bytes between are not read into either colour.
    assertEquals(0x302010, colour(a, 112, 0, 0));
    assertEquals(0x605040, colour(a, 112, 5, 5));
    assertEquals(0x605040, colour(a, 113, 5, 5));
  }
}
