/*
 * Turns one archive entry into a text and sprite slot. The first five bytes give the line height,
 * the frame count and a packed RGB colour, and the height picks an AWT font. Any trailing bytes go
 * to the archive source to be decoded into the sprite of the same index. loadState stops a second
 * load until release frees the decoded image. The font is kept on the shared source, so measure
 * and drawText set it first, each time.
 */
package unnamed;

import java.awt.Font;
import java.util.Arrays;

/**
 * Slots 129..138. An entry holds the line height, the frame count and an RGB colour; slots 129..134
 * are fonts, and 135..138 are effect strips whose PNG follows and goes to the sprite of the same
 * index.
 */
public final class SpriteSlot
{
  public int loadState;
  public int index;
  public int lineHeight;
  public int frames;
  public int color;
  public int volume = 255;
  public Font font;
  public ArchiveSource source;

  public final boolean load(int index, SpriteArchive archive, boolean flag)
  {
    // A loaded slot reports success without reading the archive again, so a new entry needs
    // release first.
    if (loadState != 0)
    {
      return true;
    }
    if (!archive.loadEntry(index))
    {
      return false;
    }
    byte[] data = archive.buffer;
    this.index = index;
    source = archive.source;
    lineHeight = data[0] & 255;
    frames = data[1] & 255;
    // Bytes 2..4 are red, green and blue, most significant first: ff 80 00 gives 0xFF8000.
    color = ((data[2] & 255) << 16) | ((data[3] & 255) << 8) | (data[4] & 255);
    // Heights above 13 are bold at two points less: 16 gives bold 14, and 13 gives plain 11.
    font = new Font(Font.SANS_SERIF, lineHeight > 13 ? Font.BOLD : Font.PLAIN, lineHeight - 2);
    // Five bytes or fewer means no image, so the sprite is left as it was.
    if (archive.bufferLength > 5)
    {
      source.decodeImage(Arrays.copyOfRange(data, 5, archive.bufferLength), archive.sprites[index]);
    }
    loadState = 1;
    return true;
  }

  public final void release(SpriteArchive archive)
  {
    Sprite sprite = archive.sprites[index];
    if (loadState != 0 && sprite != null && sprite.image != null)
    {
      archive.source.freeImage(sprite);
    }
    loadState = 0;
  }

  public final void setLineHeight(int height)
  {
    lineHeight = height;
  }

  public final int measure(byte[] text, int offset)
  {
    source.font = font;
    return source.measureString(text, offset);
  }

  public final void drawText(int x, int y, byte[] text, SpriteArchive archive)
  {
    source.font = font;
    source.drawString(x, y, text, color);
  }

  public final void draw(int x, int y, int frame, boolean flip, SpriteArchive archive)
  {
    archive.drawSprite(index, frame, frames, x, y, volume, 18);
  }
}
