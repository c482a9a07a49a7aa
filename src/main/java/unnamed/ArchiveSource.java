/*
 * Wraps Java2D, ImageIO and Java Sound for the game, with strings kept as 0-terminated ISO-8859-1
 * byte arrays. init must run first: it creates the RGB back buffer, its shared Graphics2D and the
 * font, and tries to open the default synthesizer. Music always gets a sequencer, but effects get
 * one only when the synthesizer opened. Each draw method copies the shared graphics, clips the
 * copy to clipRect, draws and disposes it, so callers steer all drawing through clipRect. shutdown
 * closes the sequencers and the synthesizer before disposing the graphics.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * The device layer: AWT drawing into a 240x320 back buffer, PNG decoding, text, the formatter,
 * sound through Java Sound and the key map. Without a synthesiser, music runs on a sequencer that
 * only keeps time and effects are skipped; vibration only keeps the requested duration.
 */
public final class ArchiveSource
{
  public int screenWidth = 240;
  public int screenHeight = 320;
  /**
   * clipped() reads its x, y, width and height on every call, so a change applies from the next
   * draw.
   */
  public Table clipRect = new Table();
  public BufferedImage backBuffer;
  public Graphics2D graphics;
  public Font font;
  public Synthesizer synthesizer;
  public Sequencer music;
  public Sequencer effects;
  public int volume = 255;
  public int vibration;
  public boolean flagA;
  // Rows of AWT key code and flag bits.
  public int[][] keyMap = {
    {KeyEvent.VK_UP, 1}, {KeyEvent.VK_DOWN, 2}, {KeyEvent.VK_RIGHT, 4}, {KeyEvent.VK_LEFT, 8},
    {KeyEvent.VK_ENTER, 16}, {KeyEvent.VK_SPACE, 16}, {KeyEvent.VK_2, 128}, {KeyEvent.VK_8, 8192},
    {KeyEvent.VK_4, 512}, {KeyEvent.VK_6, 2048}, {KeyEvent.VK_5, 1024}, {KeyEvent.VK_ESCAPE, 32}
  };
  /**
   * Twelve rows, fixed when the object is built.
   */
  public int keyMapSize = keyMap.length;

  public final void init(main game)
  {
    backBuffer = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
    graphics = backBuffer.createGraphics();
    font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    try
    {
      // A failure to get or open the synthesizer leaves it null; openSequencer, play and shutdown
      // all check for that.
      synthesizer = MidiSystem.getSynthesizer();
      synthesizer.open();
    }
    catch (Exception e)
    {
      synthesizer = null;
    }
    music = openSequencer();
    effects = synthesizer != null ? openSequencer() : null;
  }

  public final Sequencer openSequencer()
  {
    try
    {
      // false asks for a sequencer not tied to the default synthesizer, so without the link below
      // it only keeps time and makes no sound.
      Sequencer sequencer = MidiSystem.getSequencer(false);
      sequencer.open();
      if (synthesizer != null)
      {
        sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
      }
      return sequencer;
    }
    catch (Exception e)
    {
      // A null sequencer makes play return false and isMusicPlaying report false.
      return null;
    }
  }

  public final Table createRect()
  {
    return new Table();
  }

  public final Cursor createPoint()
  {
    return new Cursor();
  }

  public final Sprite createSprite()
  {
    return new Sprite();
  }

  public final boolean decodeImage(byte[] data, Sprite sprite)
  {
    try
    {
      sprite.image = ImageIO.read(new ByteArrayInputStream(data));
    }
    catch (Exception e)
    {
      sprite.image = null;
    }
    // ImageIO.read gives null when no reader knows the format, and that case fails the same way as
    // a thrown exception.
    if (sprite.image == null)
    {
      return false;
    }
    sprite.width = sprite.image.getWidth();
    sprite.height = sprite.image.getHeight();
    return true;
  }

  public final void freeImage(Sprite sprite)
  {
    // Call only after decodeImage succeeded, since image must not be null here.
    sprite.image.flush();
    sprite.image = null;
  }

  /**
   * Draws the region of the sprite at point, of rect's size, at rect.x and rect.y.
   */
  public final void drawSprite(Sprite sprite, int alpha, Table rect, Cursor point, boolean flip)
  {
    Graphics2D g = clipped();
    // Alpha is clamped to 0..255 and scaled to an opacity, so 128 gives about 0.5.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(alpha, 255)) / 255f));
    // Swapping the destination x corners mirrors the image: rect.x 10 and width 20 draw from x 30
    // back to x 10.
    int left = flip ? rect.x + rect.width : rect.x;
    int right = flip ? rect.x : rect.x + rect.width;
    g.drawImage(sprite.image, left, rect.y, right, rect.y + rect.height, point.x, point.y,
        point.x + rect.width, point.y + rect.height, null);
    g.dispose();
  }

  public final Graphics2D clipped()
  {
    // The copy keeps clip, composite and colour changes out of the shared graphics, and each
    // caller disposes it.
    Graphics2D g = (Graphics2D) graphics.create();
    g.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
    return g;
  }

  public final String text(byte[] text, int offset)
  {
    int end = offset;
    // Stops at the array end, a 0 or a newline byte, so only the first line is returned.
    while (end < text.length && text[end] != 0 && text[end] != 10)
    {
      end = end + 1;
    }
    return new String(text, offset, end - offset, StandardCharsets.ISO_8859_1);
  }

  /**
   * y is the top of the line.
   */
  public final void drawString(int x, int y, byte[] text, int color)
  {
    Graphics2D g = clipped();
    g.setFont(font);
    g.setColor(new Color(color));
    // AWT places y at the baseline, so adding the ascent makes y the top of the line.
    g.drawString(text(text, 0), x, y + g.getFontMetrics().getAscent());
    g.dispose();
  }

  public final int measureString(byte[] text, int offset)
  {
    // Measuring needs no clip, so the shared graphics is used directly.
    return graphics.getFontMetrics(font).stringWidth(text(text, offset));
  }

  public final void fillBox(int x, int y, int width, int height, int fill, int border)
  {
    Graphics2D g = clipped();
    g.setColor(new Color(fill));
    g.fillRect(x, y, width, height);
    g.setColor(new Color(border));
    // drawRect covers width + 1 pixels, so width - 1 puts the border on the filled box's edge
    // pixels.
    g.drawRect(x, y, width - 1, height - 1);
    g.dispose();
  }

  public final void drawLine(int x1, int y1, int x2, int y2, int color)
  {
    Graphics2D g = clipped();
    g.setColor(new Color(color));
    g.drawLine(x1, y1, x2, y2);
    g.dispose();
  }

  public final void copyString(byte[] dst, byte[] src)
  {
    copyStringAt(dst, 0, src, 0);
  }

  public final void copyStringAt(byte[] dst, int dstOffset, byte[] src, int srcOffset)
  {
    // The copy stops one slot short of dst's end to leave room for the terminator, so long text is
    // cut.
    while (srcOffset < src.length && src[srcOffset] != 0 && dstOffset < dst.length - 1)
    {
      dst[dstOffset++] = src[srcOffset++];
    }
    // Writes the terminator even for an empty source, so dstOffset must lie inside dst.
    dst[dstOffset] = 0;
  }

  public final void copyBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length)
  {
    System.arraycopy(src, srcOffset, dst, dstOffset, length);
  }

  /**
   * Returns where pattern first stands in the 0-terminated text from start, or -1.
   */
  public final int indexOf(byte[] text, int start, byte[] pattern)
  {
    for (int i = start; i < text.length && text[i] != 0; i = i + 1)
    {
      int n = 0;
      // Example: "abcab" with pattern "ab" from start 1 first matches at 3. An empty pattern
      // matches at start.
      while (n < pattern.length && i + n < text.length && text[i + n] == pattern[n])
      {
        n = n + 1;
      }
      if (n == pattern.length)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns 0 when the first count bytes match.
   */
  public final int compareBytes(byte[] a, byte[] b, int count)
  {
    if (a == null || b == null || a.length < count || b.length < count)
    {
      return 1;
    }
    for (int i = 0; i < count; i = i + 1)
    {
      if (a[i] != b[i])
      {
        // Bytes are signed, so a byte above 127 sorts below ASCII.
        return a[i] - b[i];
      }
    }
    return 0;
  }

  /**
   * The one formatter: %d takes an int and %s a 0-terminated byte string. The result in dst is
   * 0-terminated.
   */
  public final void format(byte[] dst, byte[] fmt, Object... args)
  {
    int out = 0;
    int arg = 0;
    // Stops at fmt's end, at a 0, or when only the terminator's slot is left in dst.
    for (int i = 0; i < fmt.length && fmt[i] != 0 && out < dst.length - 1; i = i + 1)
    {
      byte[] part = null;
      // Only %d and %s take an argument. A % before any other byte is copied as it stands.
      if (fmt[i] == '%' && i + 1 < fmt.length && (fmt[i + 1] == 'd' || fmt[i + 1] == 's'))
      {
        // args needs one value per conversion, or indexing past its end throws.
        Object value = args[arg++];
        // A byte[] is copied up to its 0, and anything else goes through String.valueOf, so "%d
        // pts" with 42 gives "42 pts".
        part = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.ISO_8859_1);
        i = i + 1;
      }
      else
      {
        part = new byte[] {fmt[i]};
      }
      for (int n = 0; n < part.length && part[n] != 0 && out < dst.length - 1; n = n + 1)
      {
        dst[out++] = part[n];
      }
    }
    dst[out] = 0;
  }

  /**
   * Plays an effect; without a synthesiser it is skipped.
   */
  public final boolean playEffect(byte[] data, int length, int flags)
  {
    // Effects always play once, with no repeat and a loop count of 0.
    return play(effects, data, length, false, 0);
  }

  /**
   * Plays music; a negative loop count repeats it until stopped.
   */
  public final boolean playMusic(byte[] data, int length, boolean repeat, int loops)
  {
    return play(music, data, length, repeat, loops);
  }

  public final boolean play(Sequencer sequencer, byte[] data, int length, boolean repeat, int loops)
  {
    if (sequencer == null)
    {
      return false;
    }
    try
    {
      // Stopping first lets the sequence be replaced mid-play. Data that does not parse as MIDI
      // throws and returns false.
      sequencer.stop();
      sequencer.setSequence(new ByteArrayInputStream(data, 0, length));
      sequencer.setTickPosition(0);
      // With repeat off it plays once, with loops -1 it repeats until stopped, and with loops 3 it
      // loops back three times.
      sequencer.setLoopCount(!repeat ? 0 : loops < 0 ? Sequencer.LOOP_CONTINUOUSLY : loops);
      sequencer.start();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public final void stopMusic()
  {
    if (music != null)
    {
      music.stop();
    }
  }

  public final boolean isMusicPlaying()
  {
    return music != null && music.isRunning();
  }

  public final void setVolume(int volume)
  {
    this.volume = volume;
  }

  /**
   * Vibrates for ms milliseconds; with no motor the duration is only kept.
   */
  public final void vibrate(int ms)
  {
    vibration = ms;
  }

  /**
   * The language code: the JVM locale's when primary, else "en".
   */
  public final boolean readLanguage(byte[] language, boolean primary)
  {
    byte[] code = (primary ? Locale.getDefault().getLanguage() : "en").getBytes(StandardCharsets.ISO_8859_1);
    // Clearing first leaves the copy 0-terminated, since at most length - 1 bytes are copied: "en"
    // in 8 bytes is e, n, then six zeros.
    java.util.Arrays.fill(language, (byte) 0);
    System.arraycopy(code, 0, language, 0, Math.min(code.length, language.length - 1));
    // False when the locale gives no language code.
    return code.length > 0;
  }

  public final int getSeed()
  {
    // Keeps only the low 32 bits of the nanosecond clock.
    return (int) System.nanoTime();
  }

  public final boolean getFlagB()
  {
    return false;
  }

  public final boolean getFlagC()
  {
    return false;
  }

  /**
   * The device key: the bytes of the user's name.
   */
  public final void readKey(byte[] key)
  {
    byte[] name = System.getProperty("user.name", "").getBytes(StandardCharsets.ISO_8859_1);
    // Bytes past the name keep their old values, and a longer name is cut with no terminator.
    System.arraycopy(name, 0, key, 0, Math.min(name.length, key.length));
  }

  public final void shutdown()
  {
    // The sequencers close before the synthesizer whose receiver they feed.
    if (music != null)
    {
      music.close();
    }
    if (effects != null)
    {
      effects.close();
    }
    if (synthesizer != null)
    {
      synthesizer.close();
    }
    graphics.dispose();
  }
}
