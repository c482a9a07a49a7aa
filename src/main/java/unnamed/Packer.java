package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds init.dat from its plain-text source, one line an entry (# starts a comment):
 * <pre>
 * text INDEX words      a 0-terminated text; \n is a line break
 * name INDEX word       the bytes alone, with no terminator
 * hex INDEX HEX         raw bytes
 * group INDEX COUNT     the group that INDEX heads has COUNT members
 * sprite INDEX WIDTH HEIGHT FRAMES RRGGBB    an indexed PNG of FRAMES bordered boxes
 * font INDEX HEIGHT RRGGBB                   a font slot
 * strip INDEX FRAMES WIDTH HEIGHT RRGGBB     an effect strip slot and its PNG
 * midi FROM TO          silent jingles
 * effect FROM TO FLAG   silent effects and their trailing flag byte
 * variant N             the lines after it change variant N only
 * </pre>
 * Every index lies in archive 0. Each variant has its own pointer table; an index that a variant
 * does not change points at variant 0's data. Entries are RLE-packed where that is shorter.
 */
public final class Packer
{
  public static void main(String[] args) throws IOException
  {
    Files.write(Path.of(args[1]), pack(Files.readAllLines(Path.of(args[0]), StandardCharsets.ISO_8859_1)));
  }

  public static byte[] pack(List<String> lines)
  {
    List<Map<Integer, byte[]>> variants = new ArrayList<>();
    variants.add(new TreeMap<>());
    Map<Integer, byte[]> entries = variants.get(0);
    int[] counts = new int[1284];
    for (String line : lines)
    {
      String[] w = line.trim().split(" +");
      if (w[0].isEmpty() || w[0].startsWith("#"))
      {
        continue;
      }
      int index = Integer.parseInt(w[1]);
      String rest = line.trim().substring(w[0].length() + w[1].length() + 1).trim();
      switch (w[0])
      {
        case "text":
          entries.put(index, (rest.replace("\\n", "\n") + "\0").getBytes(StandardCharsets.ISO_8859_1));
          break;
        case "name":
          entries.put(index, rest.getBytes(StandardCharsets.ISO_8859_1));
          break;
        case "hex":
          byte[] data = new byte[rest.length() / 2];
          for (int i = 0; i < data.length; i = i + 1)
          {
            data[i] = (byte) Integer.parseInt(rest.substring(2 * i, 2 * i + 2), 16);
          }
          entries.put(index, data);
          break;
        case "group":
          counts[index] = Integer.parseInt(w[2]);
          break;
        case "sprite":
          entries.put(index, png(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5], 16)));
          break;
        case "font":
          int rgb = Integer.parseInt(w[3], 16);
          entries.put(index, new byte[] {(byte) Integer.parseInt(w[2]), 1, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
          break;
        case "strip":
          ByteArrayOutputStream strip = new ByteArrayOutputStream();
          rgb = Integer.parseInt(w[5], 16);
          DjSequencer.bytes(strip, Integer.parseInt(w[4]), Integer.parseInt(w[2]), rgb >> 16, rgb >> 8, rgb);
          strip.writeBytes(png(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[2]), rgb));
          entries.put(index, strip.toByteArray());
          break;
        case "midi":
        case "effect":
          boolean effect = w[0].equals("effect");
          byte[] silence = DjSequencer.midi(120, new int[4], effect ? 1 : 4);
          if (effect)
          {
            silence = Arrays.copyOf(silence, silence.length + 1);
            silence[silence.length - 1] = (byte) Integer.parseInt(w[3]);
          }
          for (int i = index; i <= Integer.parseInt(w[2]); i = i + 1)
          {
            entries.put(i, silence);
          }
          break;
        case "variant":
          while (variants.size() <= index)
          {
            variants.add(new TreeMap<>());
          }
          entries = variants.get(index);
          break;
        default:
          throw new IllegalArgumentException("unknown line: " + line);
      }
    }

    // Every index from 139 to 902 lies in a group of at least one, empty where nothing is given.
    Map<Integer, byte[]> first = variants.get(0);
    for (int i = 139; i < 903; i = i + 1)
    {
      first.putIfAbsent(i, new byte[0]);
    }
    int[] numbers = new int[1284];
    int entryCount = 1;
    for (int index : first.keySet())
    {
      numbers[index] = entryCount++;
      counts[index] = Math.max(counts[index], 1);
    }

    int[] indexTable = new int[1284];
    for (int i = 0; i < 1284; i = i + 1)
    {
      indexTable[i] = numbers[i] == 0 ? 0 : (numbers[i] << 16) | (counts[i] << 8);
    }
    int tableSize = entryCount * 4;
    int[] offsets = new int[5];
    for (int v = 0; v < 5; v = v + 1)
    {
      offsets[v] = v < variants.size() ? v * tableSize : 0;
    }
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    for (int word : indexTable)
    {
      putInt(header, word);
    }
    for (int row = 0; row < 69; row = row + 1)
    {
      for (int v = 0; v < 5; v = v + 1)
      {
        putInt(header, row == 0 ? offsets[v] : 0);
      }
    }

    // Blobs are kept once each; identical entries share one.
    ByteArrayOutputStream blobs = new ByteArrayOutputStream();
    Map<String, Integer> seen = new HashMap<>();
    int base = tableSize * variants.size();
    int[][] pointers = new int[variants.size()][entryCount];
    for (int v = 0; v < variants.size(); v = v + 1)
    {
      pointers[v][0] = base + blob(blobs, seen, header.toByteArray(), -1);
      for (int index : first.keySet())
      {
        byte[] data = variants.get(v).getOrDefault(index, first.get(index));
        int flag = -1;
        if (index >= 986 && index <= 1162)
        {
          flag = data[data.length - 1];
          data = Arrays.copyOf(data, data.length - 1);
        }
        pointers[v][numbers[index]] = base + blob(blobs, seen, data, flag);
      }
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    for (int[] table : pointers)
    {
      for (int pointer : table)
      {
        putInt(file, pointer);
      }
    }
    file.writeBytes(blobs.toByteArray());
    return file.toByteArray();
  }

  /**
   * Appends the length word and the data, or minus the length, the packed length and the packed
   * data; then the flag byte when flag is not -1. Returns where it starts.
   */
  public static int blob(ByteArrayOutputStream blobs, Map<String, Integer> seen, byte[] data, int flag)
  {
    String key = flag + ":" + new String(data, StandardCharsets.ISO_8859_1);
    Integer at = seen.get(key);
    if (at != null)
    {
      return at;
    }
    at = blobs.size();
    byte[] packed = packRle(data);
    if (packed != null && packed.length + 4 < data.length)
    {
      putInt(blobs, -data.length);
      putInt(blobs, packed.length);
      blobs.writeBytes(packed);
    }
    else
    {
      putInt(blobs, data.length);
      blobs.writeBytes(data);
    }
    if (flag != -1)
    {
      blobs.write(flag);
    }
    seen.put(key, at);
    return at;
  }

  /**
   * The packing SpriteArchive.unpackRle reads: a marker byte (the rarest), then literal bytes; the
   * marker and 0 stand for the marker itself, and the marker with two varints, a count and a back
   * offset, repeats earlier output.
   */
  public static byte[] packRle(byte[] data)
  {
    if (data.length < 2)
    {
      return null;
    }
    int[] frequency = new int[256];
    for (byte b : data)
    {
      frequency[b & 255]++;
    }
    int marker = 0;
    for (int i = 1; i < 256; i = i + 1)
    {
      if (frequency[i] < frequency[marker])
      {
        marker = i;
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(marker);
    int i = 0;
    while (i < data.length)
    {
      int bestLength = 0;
      int bestOffset = 0;
      for (int offset = 1; offset <= Math.min(i, 256); offset = offset + 1)
      {
        int length = 0;
        while (i + length < data.length && data[i + length] == data[i + length - offset])
        {
          length = length + 1;
        }
        if (length > bestLength)
        {
          bestLength = length;
          bestOffset = offset;
        }
      }
      if (bestLength >= 5)
      {
        out.write(marker);
        DjSequencer.varint(out, bestLength);
        DjSequencer.varint(out, bestOffset);
        i = i + bestLength;
      }
      else
      {
        out.write(data[i]);
        if ((data[i] & 255) == marker)
        {
          out.write(0);
        }
        i = i + 1;
      }
    }
    return out.toByteArray();
  }

  /**
   * A 4-bit indexed PNG with PLTE right after IHDR and all 16 colours: frames boxes side by side,
   * each of colour 1 with a 1-px border of colour 0.
   */
  public static byte[] png(int width, int height, int frames, int rgb)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DjSequencer.bytes(out, 137, 'P', 'N', 'G', 13, 10, 26, 10);
    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
    putBig(chunk, width);
    putBig(chunk, height);
    DjSequencer.bytes(chunk, 4, 3, 0, 0, 0);
    chunk(out, "IHDR", chunk.toByteArray());
    chunk.reset();
    DjSequencer.bytes(chunk, 255, 255, 255);
    for (int i = 1; i < 16; i = i + 1)
    {
      DjSequencer.bytes(chunk, rgb >> 16, rgb >> 8, rgb);
    }
    chunk(out, "PLTE", chunk.toByteArray());
    int frameWidth = width / frames;
    int rowBytes = (width + 1) / 2;
    byte[] pixels = new byte[height * (rowBytes + 1)];
    for (int y = 0; y < height; y = y + 1)
    {
      for (int x = 0; x < width; x = x + 1)
      {
        int fx = x % SpriteArchive.max(frameWidth, 1);
        int colour = (fx == 0 || fx == frameWidth - 1 || y == 0 || y == height - 1) ? 0 : 1;
        pixels[y * (rowBytes + 1) + 1 + x / 2] |= (byte) (colour << (x % 2 == 0 ? 4 : 0));
      }
    }
    Deflater deflater = new Deflater();
    deflater.setInput(pixels);
    deflater.finish();
    byte[] buffer = new byte[pixels.length + 64];
    int length = deflater.deflate(buffer);
    chunk(out, "IDAT", Arrays.copyOf(buffer, length));
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  public static void chunk(ByteArrayOutputStream out, String type, byte[] data)
  {
    putBig(out, data.length);
    byte[] typed = new byte[4 + data.length];
    System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, typed, 0, 4);
    System.arraycopy(data, 0, typed, 4, data.length);
    out.writeBytes(typed);
    CRC32 crc = new CRC32();
    crc.update(typed);
    putBig(out, (int) crc.getValue());
  }

  public static void putBig(ByteArrayOutputStream out, int value)
  {
    DjSequencer.bytes(out, value >> 24, value >> 16, value >> 8, value);
  }

  public static void putInt(ByteArrayOutputStream out, int value)
  {
    DjSequencer.bytes(out, value, value >> 8, value >> 16, value >> 24);
  }
}
