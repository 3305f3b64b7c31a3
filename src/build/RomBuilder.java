import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's resources from the readable sources in src/main/rom:
 * en.txt ("id text" a line) becomes /en, 275 writeUTF strings; rom.txt becomes /ditch, /gnrl1
 * and /gnrl2, one address space that the MIDlet splits at 23433 and 33935, and /music.
 *
 * rom.txt holds directives, each running to the next one; # starts a comment:
 *   at ADDR bytes|shorts|ints LEN v ...   big-endian values filling LEN bytes exactly (a|b ors);
 *                                         ADDR + follows the last directive, LEN * counts the values
 *   png ADDR LEN W H BG [X Y W H C] ...   a placeholder PNG of flat rectangles, colours RRGGBB
 *                                         or - for transparent, padded to fill LEN exactly
 *   digits ADDR LEN C0 C1 C2 C3           the digit strip: glyphs 0-9 and +, a row per colour
 *   music PITCH TICKS ...                 the MIDI tune, pitch 0 a rest
 * Run: java src/build/RomBuilder.java src/main/rom target/classes
 */
public class RomBuilder
  {
  static final int SIZES[] = {23433, 10502, 18222};
  static final String NAMES[] = {"ditch", "gnrl1", "gnrl2"};
  static final int TOTAL = 23433 + 10502 + 18222;
  static byte rom[] = new byte[TOTAL];
  static boolean used[] = new boolean[TOTAL];
  // the address after the last thing put, for "at +"
  static int next;
  static List<Integer> order = new ArrayList<>();

  // 3x5 glyphs of 0-9 and the overflow mark, a row of bits each (4 = left column)
  static final int GLYPHS[][] = {{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 3, 1, 7},
    {5, 5, 7, 1, 1}, {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 2, 2}, {7, 5, 7, 5, 7},
    {7, 5, 7, 1, 7}, {0, 2, 7, 2, 0}};

  public static void main(String args[]) throws Exception
    {
    File out = new File(args[1]);
    out.mkdirs();
    writeStrings(new File(args[0], "en.txt"), new File(out, "en"));
    List<String> tokens = new ArrayList<>();
    for (String line : Files.readAllLines(new File(args[0], "rom.txt").toPath(), StandardCharsets.ISO_8859_1))
      {
      int c = line.indexOf('#');
      if (c != -1) line = line.substring(0, c);
      for (String t : line.trim().split("\\s+")) if (!t.isEmpty()) tokens.add(t);
      }
    byte music[] = null;
    int i = 0;
    while (i < tokens.size())
      {
      String d = tokens.get(i++);
      int end = i;
      while (end < tokens.size() && !isDirective(tokens.get(end))) end++;
      List<String> a = tokens.subList(i, end);
      switch (d)
        {
        case "at":
          {
          int width = a.get(1).equals("bytes") ? 1 : a.get(1).equals("shorts") ? 2 : 4;
          int length = a.get(2).equals("*") ? (a.size() - 3) * width : value(a.get(2));
          if ((a.size() - 3) * width != length) fail("at " + a.get(0) + ": " + (a.size() - 3) + " values for " + length + " bytes");
          byte data[] = new byte[length];
          for (int k = 3; k < a.size(); k++)
            {
            int v = value(a.get(k));
            for (int b = 0; b < width; b++) data[(k - 3) * width + b] = (byte)(v >> (8 * (width - 1 - b)));
            }
          put(a.get(0).equals("+") ? next : value(a.get(0)), data);
          break;
          }
        case "png":
          {
          int w = value(a.get(2)), h = value(a.get(3));
          int pixels[] = new int[w * h];
          java.util.Arrays.fill(pixels, colour(a.get(4)));
          // palette entries follow the order the colours are named in, so a recolouring table can
          // address them
          order.clear();
          order.add(colour(a.get(4)));
          for (int k = 5; k + 4 < a.size(); k += 5)
            {
            int c = colour(a.get(k + 4));
            order.add(c);
            for (int y = value(a.get(k + 1)); y < value(a.get(k + 1)) + value(a.get(k + 3)); y++)
              for (int x = value(a.get(k)); x < value(a.get(k)) + value(a.get(k + 2)); x++) pixels[y * w + x] = c;
            }
          put(value(a.get(0)), png(w, h, pixels, value(a.get(1))));
          break;
          }
        case "digits":
          {
          order.clear();
          // 11 glyphs 6 px wide, 4 rows 9 px high; the 3x5 bits widen to 4x7 (middle column and
          // rows 1 and 3 doubled)
          int pixels[] = new int[66 * 36];
          java.util.Arrays.fill(pixels, -1);
          int at[] = {1, 2, 4}, span[] = {1, 2, 1, 2, 1};
          for (int row = 0; row < 4; row++)
            for (int g = 0; g < 11; g++)
              for (int y = 0, top = row * 9 + 1; y < 5; top += span[y], y++)
                for (int x = 0; x < 3; x++)
                  if ((GLYPHS[g][y] & (4 >> x)) != 0)
                    for (int py = top; py < top + span[y]; py++)
                      for (int px = at[x]; px < at[x] + (x == 1 ? 2 : 1); px++) pixels[py * 66 + g * 6 + px] = colour(a.get(2 + row));
          put(value(a.get(0)), png(66, 36, pixels, value(a.get(1))));
          break;
          }
        case "music":
          music = midi(a);
          break;
        default:
          fail("unknown directive " + d);
        }
      i = end;
      }
    int base = 0;
    for (int k = 0; k < 3; k++)
      {
      try (FileOutputStream f = new FileOutputStream(new File(out, NAMES[k]))) { f.write(rom, base, SIZES[k]); }
      base += SIZES[k];
      }
    try (FileOutputStream f = new FileOutputStream(new File(out, "music"))) { f.write(music); }
    }

  static boolean isDirective(String t)
    {
    return t.equals("at") || t.equals("png") || t.equals("digits") || t.equals("music");
    }

  static void fail(String why)
    {
    throw new IllegalStateException(why);
    }

  static int value(String t)
    {
    int v = 0;
    for (String p : t.split("\\|")) v |= p.startsWith("0x") ? Integer.parseInt(p.substring(2), 16) : Integer.parseInt(p);
    return v;
    }

  static int colour(String t)
    {
    return t.equals("-") ? -1 : Integer.parseInt(t, 16);
    }

  // copies data to its address; it may not overlap anything else nor cross a file's end
  static void put(int address, byte data[])
    {
    int start = 0;
    for (int k = 0; k < 3; k++)
      {
      if (address >= start && address < start + SIZES[k] && address + data.length > start + SIZES[k]) fail(address + " crosses the end of " + NAMES[k]);
      start += SIZES[k];
      }
    for (int k = 0; k < data.length; k++)
      {
      if (used[address + k]) fail("overlap at " + (address + k));
      used[address + k] = true;
      rom[address + k] = data[k];
      }
    next = address + data.length;
    }

  static void writeStrings(File in, File out) throws Exception
    {
    String strings[] = new String[275];
    for (String line : Files.readAllLines(in.toPath(), StandardCharsets.UTF_8))
      {
      if (line.isEmpty() || line.startsWith("#")) continue;
      int sp = line.indexOf(' ');
      int id = Integer.parseInt(sp == -1 ? line : line.substring(0, sp));
      if (strings[id] != null) fail("string " + id + " twice");
      strings[id] = sp == -1 ? "" : line.substring(sp + 1);
      }
    int chars = 0;
    try (DataOutputStream o = new DataOutputStream(new FileOutputStream(out)))
      {
      for (int k = 0; k < 275; k++)
        {
        if (strings[k] == null) fail("string " + k + " missing");
        for (char c : strings[k].toCharArray()) if (c > 255) fail("string " + k + " is not Latin-1");
        chars += strings[k].length();
        o.writeUTF(strings[k]);
        }
      }
    if (chars >= 10000) fail("strings hold " + chars + " chars, the MIDlet keeps 10000");
    }

  // an 8-bit indexed PNG, transparent pixels (-1) as palette entry 0, padded to length bytes
  static byte[] png(int w, int h, int pixels[], int length) throws Exception
    {
    List<Integer> palette = new ArrayList<>();
    boolean transparent = false;
    for (int p : pixels) if (p == -1) transparent = true;
    if (transparent) palette.add(-1);
    for (int p : order) if (!palette.contains(p)) palette.add(p);
    for (int p : pixels) if (!palette.contains(p)) palette.add(p);
    byte raw[] = new byte[(w + 1) * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) raw[y * (w + 1) + 1 + x] = (byte)palette.indexOf(pixels[y * w + x]);
    ByteArrayOutputStream plte = new ByteArrayOutputStream();
    for (int c : palette)
      {
      plte.write(c == -1 ? 0 : c >> 16);
      plte.write(c == -1 ? 0 : c >> 8);
      plte.write(c == -1 ? 0 : c);
      }
    int gapSeen = Integer.MIN_VALUE;
    for (int level = 9; level >= 0; level--)
      {
      Deflater deflater = new Deflater(level);
      deflater.setInput(raw);
      deflater.finish();
      byte buffer[] = new byte[raw.length * 2 + 64];
      int n = deflater.deflate(buffer);
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(new byte[] {(byte)137, 80, 78, 71, 13, 10, 26, 10});
      chunk(o, "IHDR", new byte[] {0, 0, (byte)(w >> 8), (byte)w, 0, 0, (byte)(h >> 8), (byte)h, 8, 3, 0, 0, 0});
      chunk(o, "PLTE", plte.toByteArray());
      if (transparent)
        {
        byte alpha[] = new byte[palette.size()];
        java.util.Arrays.fill(alpha, (byte)255);
        alpha[0] = 0;
        chunk(o, "tRNS", alpha);
        }
      chunk(o, "IDAT", java.util.Arrays.copyOf(buffer, n));
      int gap = length - o.size() - 12;
      gapSeen = Math.max(gapSeen, gap);
      if (gap != 0 && gap < 12) continue;
      // a private ancillary chunk takes up the rest of the slot
      if (gap > 0) chunk(o, "fiLl", new byte[gap - 12]);
      chunk(o, "IEND", new byte[0]);
      return o.toByteArray();
      }
    fail("a " + w + "x" + h + " PNG does not fit " + length + " bytes: it takes " + (length - gapSeen));
    return null;
    }

  static void chunk(ByteArrayOutputStream o, String type, byte data[]) throws Exception
    {
    DataOutputStream d = new DataOutputStream(o);
    d.writeInt(data.length);
    byte t[] = type.getBytes(StandardCharsets.ISO_8859_1);
    d.write(t);
    d.write(data);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    d.writeInt((int)crc.getValue());
    }

  // a one-track MIDI file: piano, 96 ticks a beat
  static byte[] midi(List<String> notes) throws Exception
    {
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    track.write(new byte[] {0, (byte)0xC0, 0});
    int rest = 0;
    for (int k = 0; k + 1 < notes.size(); k += 2)
      {
      int pitch = value(notes.get(k)), ticks = value(notes.get(k + 1));
      if (pitch == 0)
        {
        rest += ticks;
        continue;
        }
      delta(track, rest);
      track.write(new byte[] {(byte)0x90, (byte)pitch, 80});
      delta(track, ticks);
      track.write(new byte[] {(byte)0x80, (byte)pitch, 0});
      rest = 0;
      }
    delta(track, rest);
    track.write(new byte[] {(byte)0xFF, 0x2F, 0});
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(o);
    d.writeBytes("MThd");
    d.writeInt(6);
    d.writeShort(0);
    d.writeShort(1);
    d.writeShort(96);
    d.writeBytes("MTrk");
    d.writeInt(track.size());
    d.write(track.toByteArray());
    return o.toByteArray();
    }

  static void delta(ByteArrayOutputStream o, int ticks)
    {
    if (ticks >= 128) o.write(0x80 | (ticks >> 7));
    o.write(ticks & 0x7F);
    }
  }
