package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A named byte stream. Kind 1 reads: a name on the classpath (init.dat), else a file in the save
 * folder. Kind 2 writes a file in the save folder when closed.
 */
public final class ReadStream
{
  public main game;
  public int kind;
  public String name;
  public String cachedName;
  public byte[] data;
  public int position;
  public ByteArrayOutputStream output;

  public final void init(main game, int kind)
  {
    this.game = game;
    this.kind = kind;
  }

  public final boolean open(byte[] nameBytes)
  {
    if (nameBytes == null)
    {
      return false;
    }
    name = game.display.source.text(nameBytes, 0);
    position = 0;
    if (kind == 2)
    {
      output = new ByteArrayOutputStream();
      return true;
    }
    if (name.equals(cachedName))
    {
      return true;
    }
    try (InputStream in = ReadStream.class.getResourceAsStream("/" + name))
    {
      if (in != null)
      {
        // Only classpath data is kept between opens; the save file may change on disk.
        data = in.readAllBytes();
        cachedName = name;
        return true;
      }
      cachedName = null;
      data = Files.readAllBytes(new File(game.saveDir, name).toPath());
      return true;
    }
    catch (Exception e)
    {
      data = null;
      return false;
    }
  }

  public final void seek(int offset)
  {
    position = offset;
  }

  public final boolean read(byte[] buffer, int count)
  {
    if (data == null || position < 0 || position + count > data.length)
    {
      return false;
    }
    System.arraycopy(data, position, buffer, 0, count);
    position = position + count;
    return true;
  }

  public final boolean write(byte[] buffer, int count)
  {
    output.write(buffer, 0, count);
    return true;
  }

  /**
   * Little-endian; returns the 4 bytes written.
   */
  public final int putInt(byte[] buffer, int offset, int value)
  {
    for (int i = 0; i < 4; i = i + 1)
    {
      buffer[offset + i] = (byte) (value >> (8 * i));
    }
    return 4;
  }

  public final void close()
  {
    if (kind == 2 && output != null)
    {
      try
      {
        Files.write(new File(game.saveDir, name).toPath(), output.toByteArray());
      }
      catch (Exception e)
      {
        System.err.println("cannot save " + name + ": " + e);
      }
      output = null;
    }
  }
}
