/*
 * Tests the SpriteArchive's text handling on a "shop" game, using slot 130 as the font.
 * renderEntry is checked for anchoring by the align bits and for wrapping, and wrapLine for where
 * it breaks. measure is checked for its font choice, and the source's format for %d and %s. The
 * render helper clears the screen and checks the y that renderEntry returns, so anchored and
 * wrapped drawings can be compared pixel for pixel against plain ones.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ArchiveTest.text;

import java.awt.Font;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  public static int[] pixels(SpriteArchive a)
  {
    return a.source.backBuffer.getRGB(0, 0, a.width, a.height, null, 0, a.width);
  }

  public static String line(byte[] line)
  {
    int end = 0;
    // Reads up to the first zero byte, the terminator that wrapLine and format write.
    while (line[end] != 0)
    {
      end = end + 1;
    }
    return new String(line, 0, end);
  }

  public int[] render(SpriteArchive a, byte[] text, int x, int y, int align, int maxWidth, int returned)
  {
    a.fillBox(0, 0, a.width, a.height, 0, 0);
    // renderEntry returns the y below the last line drawn; one line at y 100 returns 100 + height.
    assertEquals(returned, a.renderEntry(text, x, y, 130, 0xFFFFFF, 255, align, maxWidth, true));
    return pixels(a);
  }

  @Test
  public void renderEntryAnchorsByTheAlignBits()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    int height = a.loadSlot(130);
    byte[] text = text("Wide");
    int width = a.measureSlot(text, 0, 130);
    int[] plain = render(a, text, 100, 100, 0, 0, 100 + height);
    assertTrue(StartTest.litPixels(a.source.backBuffer) > 20);
    // Align 0x24 shifts the anchor by the full width and height, and 0x12 by half of each; half
    // uses integer division.
    assertArrayEquals(plain, render(a, text, 100 + width, 100 + height, 0x24, 0, 100 + 2 * height));
    int half = height / 2;
    assertArrayEquals(plain, render(a, text, 100 + width / 2, 100 + half, 0x12, 0, 100 + half + height));

    // Wrapped lines are each anchored at x.
    render(a, text("one two"), 200, 100, 0x20, 0, 100 + height);
    a.renderEntry(text("three"), 200, 100 + height, 130, 0xFFFFFF, 255, 0x20, 0, true);
    int[] lines = pixels(a);
    // One pixel wider than "one two", so "one two three" breaks before "three" and must match
    // drawing the two lines separately.
    int fits = a.measureSlot(text("one two"), 0, 130) + 1;
    assertArrayEquals(lines, render(a, text("one two three"), 200, 100, 0x20, fits, 100 + 2 * height));
  }

  @Test
  public void wrapLineTakesWholeTextNewlinesHyphensAndCutsLongWords()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    a.loadSlot(130);
    byte[] line = new byte[256];
    // Returns -1 when the rest of the text fits. Otherwise it returns the index where the next
    // line starts: 3 for "ab\ncd", with the newline kept in the line.
    assertEquals(-1, a.wrapLine(text("ab cd"), 0, line, 1000, 130));
    assertEquals("ab cd", line(line));
    byte[] broken = text("ab\ncd");
    assertEquals(3, a.wrapLine(broken, 0, line, 1000, 130));
    assertEquals("ab\n", line(line));
    assertEquals(-1, a.wrapLine(broken, 3, line, 1000, 130));
    assertEquals("cd", line(line));

    int width = a.measureSlot(text("one two"), 0, 130) + 1;
    // A break at a space resumes after the space at index 8. A break at a hyphen keeps the hyphen.
    // A word with no break point is cut at the width, after "abcd".
    assertEquals(8, a.wrapLine(text("one two three"), 0, line, width, 130));
    assertEquals("one two", line(line));
    width = a.measureSlot(text("well-"), 0, 130) + 1;
    assertEquals(5, a.wrapLine(text("well-known words"), 0, line, width, 130));
    assertEquals("well-", line(line));
    width = a.measureSlot(text("abcd"), 0, 130) + 1;
    assertEquals(4, a.wrapLine(text("abcdefgh"), 0, line, width, 130));
    assertEquals("abcd", line(line));
  }

  @Test
  public void measureUsesTheLoadedSlotFontElseTheSourceFont()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    Font plain = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    a.slotLoaded = false;
    a.source.font = plain;
    // With slotLoaded false, measure uses the source font. Offset 1 skips the x, so only "Wide" is
    // measured.
    int small = a.measure(text("xWide"), 1);
    assertEquals(a.source.graphics.getFontMetrics(plain).stringWidth("Wide"), small);
    a.setCurrentSlot(129);
    int big = a.measure(text("Wide"), 0);
    // setCurrentSlot(129) switches measuring to the slot 0 font, which is wider than the 11-point
    // sans serif.
    assertEquals(a.source.graphics.getFontMetrics(a.slots[0].font).stringWidth("Wide"), big);
    assertTrue(big > small);
  }

  @Test
  public void formatFillsDecimalsAndStrings()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    byte[] out = new byte[64];
    // Prefilling with z shows that format writes its own zero terminator.
    Arrays.fill(out, (byte) 'z');
    // %d writes the signed decimal, and %s copies the zero-terminated bytes. A % with no letter
    // after it is written as it stands.
    a.source.format(out, text("Goal: %d of %s, %d%"), 12, text("abc"), -3);
    assertEquals("Goal: 12 of abc, -3%", line(out));
    byte[] tiny = new byte[5];
    a.source.format(tiny, text("%d"), 123456);
    // With five bytes, the digits are cut to four so the last byte can hold the terminator.
    assertArrayEquals(new byte[] {'1', '2', '3', '4', 0}, tiny);
  }
}
