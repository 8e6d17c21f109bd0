import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary data from its plain-text sources; the build runs it before packaging.
 * Usage: java MakeData.java SOURCE_DIR OUTPUT_DIR
 *
 * For each file in SOURCE_DIR:
 * - NAME.strings becomes the string table NAME: lines "INDEX TEXT", kept to the line's end
 *   (missing indices stay empty),
 *   written as int total size, then u16 offsets counted from byte 4, then the ASCII bytes.
 * - NAME.pack becomes the pack NAME: one entry a line, in order. An entry is a .values file, or
 *   "png WIDTH HEIGHT RRGGBB" (a one-colour image), or "empty". The pack is written as int entry
 *   count, int total size, one int offset per entry from the start of the pack, then the entries.
 * - A .values file holds typed values, big-endian: the words int, short, byte and bool set the type
 *   of the numbers that follow (decimal or 0x hex; true/false for bool); VALUE*N repeats a value.
 * In every source, '#' starts a comment that runs to the end of the line.
 */
public class MakeData
{
  public static void main(String[] args)
    throws IOException
  {
    File source = new File(args[0]);
    File output = new File(args[1]);
    output.mkdirs();
    for (File file : source.listFiles())
    {
      String name = file.getName();
      if (name.endsWith(".strings")) {
        write(new File(output, name.substring(0, name.length() - 8)), strings(file));
      } else if (name.endsWith(".pack")) {
        write(new File(output, name.substring(0, name.length() - 5)), pack(file));
      }
    }
  }

  static void write(File file, byte[] data)
    throws IOException
  {
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(data);
    }
  }

  static List<String> lines(File file, boolean comments)
    throws IOException
  {
    List<String> result = new ArrayList<String>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII))
    {
      if (comments && line.indexOf('#') >= 0) {
        line = line.substring(0, line.indexOf('#'));
      } else if (line.startsWith("#")) {
        continue;
      }
      if (line.trim().length() > 0) {
        result.add(comments ? line.trim() : line);
      }
    }
    return result;
  }

  static byte[] strings(File file)
    throws IOException
  {
    List<String> texts = new ArrayList<String>();
    for (String line : lines(file, false))
    {
      String[] parts = line.split(" ", 2);
      int index = Integer.parseInt(parts[0]);
      while (texts.size() <= index) {
        texts.add("");
      }
      texts.set(index, parts.length > 1 ? parts[1] : "");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int offset = 2 * (texts.size() + 1);
    for (String text : texts)
    {
      out.writeShort(offset);
      offset += text.length();
    }
    out.writeShort(offset);
    if (offset > 0xFFFF) {
      throw new IOException(file + ": past the 16-bit offsets");
    }
    for (String text : texts) {
      out.write(text.getBytes(StandardCharsets.US_ASCII));
    }
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    new DataOutputStream(table).writeInt(4 + bytes.size());
    bytes.writeTo(table);
    return table.toByteArray();
  }

  static byte[] pack(File file)
    throws IOException
  {
    List<byte[]> entries = new ArrayList<byte[]>();
    for (String line : lines(file, true))
    {
      String[] words = line.split("\\s+");
      if (words[0].equals("png")) {
        entries.add(png(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3], 16)));
      } else if (words[0].equals("empty")) {
        entries.add(new byte[0]);
      } else {
        entries.add(values(new File(file.getParentFile(), words[0])));
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int offset = 8 + 4 * entries.size();
    int total = offset;
    for (byte[] entry : entries) {
      total += entry.length;
    }
    out.writeInt(entries.size());
    out.writeInt(total);
    for (byte[] entry : entries)
    {
      out.writeInt(offset);
      offset += entry.length;
    }
    for (byte[] entry : entries) {
      out.write(entry);
    }
    return bytes.toByteArray();
  }

  static byte[] png(int width, int height, int rgb)
    throws IOException
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = image.getGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, width, height);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  static byte[] values(File file)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    String type = null;
    for (String line : lines(file, true))
    {
      for (String word : line.split("\\s+"))
      {
        if (word.matches("int|short|byte|bool"))
        {
          type = word;
          continue;
        }
        String[] repeat = word.split("\\*");
        int count = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1;
        for (int i = 0; i < count; i++) {
          writeValue(out, type, repeat[0], file);
        }
      }
    }
    return bytes.toByteArray();
  }

  static void writeValue(DataOutputStream out, String type, String word, File file)
    throws IOException
  {
    if ("bool".equals(type))
    {
      if (!word.matches("true|false")) {
        throw new IOException(file + ": not a bool: " + word);
      }
      out.writeBoolean(word.equals("true"));
      return;
    }
    long value = word.matches("-?0x.*") ? Long.parseLong(word.replace("0x", ""), 16) : Long.parseLong(word);
    if ("int".equals(type)) {
      out.writeInt((int) value);
    } else if ("short".equals(type)) {
      out.writeShort((int) value);
    } else if ("byte".equals(type)) {
      out.writeByte((int) value);
    } else {
      throw new IOException(file + ": no type before " + word);
    }
  }
}
