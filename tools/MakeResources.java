import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources (/1, /2, /3, /d, /f, /l, /t) in the formats that PinballCanvas,
 * BitmapFont and MidiPlayer read. Images are blank one-colour placeholders, glyphs are drawn from
 * a system font and the sounds are short MIDI tunes.
 * Run: java tools/MakeResources.java src/main/resources
 */
public final class MakeResources {
   // the character list that both fonts share; text bytes are indices into it
   static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?'-+=/()_#%*";

   // lamp rectangles (wallData): off colour, on colour, left, top, right, bottom in table units
   static final int[][] RECTS = {
      { 60000, 255255000, 168, 36, 182, 48 }, { 60000, 255255000, 218, 36, 232, 48 }, // 0-2 lanes
      { 60000, 255255000, 268, 36, 282, 48 },
      { 60000, 255128000, 180, 360, 196, 372 }, { 60000, 255128000, 212, 360, 228, 372 }, // 3-5 sensors
      { 60000, 255128000, 244, 360, 260, 372 },
      { 60000, 0, 180, 250, 192, 262 }, { 60000, 0, 210, 250, 222, 262 }, // 6-8 bumper hits
      { 60000, 0, 240, 250, 252, 262 },
      { 60000, 255000000, 72, 196, 88, 206 }, // 9 kicker lamp
      { 200000200, 200000200, 200, 180, 240, 220 }, // 10 pop bumper
      { 100100100, 100100100, 72, 172, 88, 188 }, // 11 kicker hole
      { 0, 0, 26, 414, 54, 420 } // 12 ramp mouth
   };

   public static void main(String[] args) throws Exception {
      File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
      dir.mkdirs();
      write(dir, "1", core());
      write(dir, "2", mainData());
      write(dir, "3", moreData());
      write(dir, "f", fonts());
      write(dir, "d", level());
      write(dir, "l", languages());
      write(dir, "t", texts());
   }

   static void write(File dir, String name, byte[] data) throws IOException {
      try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
         out.write(data);
      }
   }

   // ===== /1 =====

   static byte[] core() throws Exception {
      Out o = new Out();
      // keyCodes: 0-9 digits, 10 up, 11 down, 12 left, 13 right, 14 select, 15 left soft key,
      // 16 star, 17 pound, 18 right soft key
      o.ints(48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, 42, 35, -7);
      o.bytes(box(120, 60, 0x40A040));  // splash
      o.bytes(box(120, 10, 0x208020));  // splash footer
      o.bytes(box(120, 36, 0x30C030));  // title
      o.bytes(box(176, 220, 0x004800)); // backdrop
      o.bytes(box(6, 220, 0x006000));   // edge
      o.bytes(box(10, 10, 0xC0C0C0));   // logo ball
      // the four flipper frames' offsets from the pivot: left down, left up, right down, right up
      int[][] f = flipperFrames();
      byte[] offsets = new byte[8];
      for (int i = 0; i < 4; i++) {
         offsets[i * 2] = (byte) f[i][0];
         offsets[i * 2 + 1] = (byte) f[i][1];
      }
      o.bytes(offsets);
      o.bytes(new byte[] { 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75 }); // launch strength
      // one animation: lamps, 2 ticks a frame, stops at its end, two channels, four frames
      o.bytes(new byte[] { 1, 1, 2, 0, 2, 0, 1, 4, 1, 2, 3, 0 });
      o.bytes(new byte[] { 1, 0, 1 }); // one gate timer: entry gate 0, exit gate 1
      o.ints(2, 206, 180, 0, 226, 180, 0); // two lamps beside the bumper, both off
      o.ints(1, 220, 90); // one path point: where a multiball ball comes in
      o.bytes(new byte[] {
         3,
         1, 3, 0, 1, 2, 0, 1, 2, // lanes: keyed by top wall id
         2, 3, 3, 4, 5, 0, 1, 2, // sensors: keyed by sensor id, rotated by the flipper keys
         0, 3, 6, 7, 8          // bumper hits, one lamp each
      });
      o.ints(1, 100); // one lamp timer of 100 frames
      o.bytes(messages());
      return o.toByteArray();
   }

   static byte[] messages() {
      byte[][] m = {
         { 1, 0 }, { 3, 1, 2, 1, 5, 2, 4, 0, 25, 1 },                     // pop bumper
         { 6, 0 }, { 3, 5, 10, 1, 22, 0, 13, 9, 25, 2, 7, 20, 17, 0 },   // kicker: hold, kick
         { 4, 0 }, { 3, 3, 2, 2, 10, 2, 25, 3 },                          // ramp
         { 12, -1 }, { 3, 1 },                                            // top lane
         { 8, 0 }, { 1, 1, 10, 4, 6, 0, 11, 0 },                          // lanes lit: multiball
         { 11, -1 }, { 3, 1 },                                            // sensor
         { 8, 1 }, { 3, 10, 2, 5, 10, 5, 6, 1 },                          // sensors lit
         { 7, 0 }, { 3, 10, 2, 3, 10, 6, 25, 4 },                         // gate timer: orbit
         { 10, -1 }, { 28, 0, 25, 5 },                                    // ball lost: bonus
         { 15, 0 }, { 14, 9, 10, 8 },                                     // lamp timer over
         { 9, -1 }, { 10, 7, 25, 3 },                                     // launched
         { 8, 2 }, { 3, 20, 1, 1, 10, 9, 6, 2 }                           // bumper lamps lit
      };
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(m.length / 2);
      for (byte[] part : m) {
         out.write(part.length / 2);
         out.write(part, 0, part.length);
      }
      return out.toByteArray();
   }

   // ===== /2 and /3 =====

   static byte[] mainData() throws Exception {
      Out o = new Out();
      o.writeByte(2);
      o.bytes(tile(0));
      o.bytes(tile(120));
      o.bytes(box(6, 6, 0xE0E0E0)); // ball
      o.bytes(box(6, 4, 0x808080)); // plunger rail
      for (int[] f : flipperFrames()) {
         o.bytes(box(f[2], f[3], 0xFF4000));
      }
      return o.toByteArray();
   }

   // the table's tiles: one colour, open where the lamp rectangles are drawn beneath them
   static byte[] tile(int y0) throws Exception {
      BufferedImage img = new BufferedImage(176, 120, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(0x103070));
      g.fillRect(0, 0, 176, 120);
      g.setComposite(java.awt.AlphaComposite.Clear);
      for (int[] r : RECTS) {
         int left = r[2] * 3 / 8;
         int top = r[3] * 3 / 8;
         g.fillRect(left + 7, top - y0, (r[4] - r[2]) * 3 / 8, (r[5] - r[3]) * 3 / 8);
      }
      g.dispose();
      return png(img);
   }

   static byte[] moreData() throws Exception {
      Out o = new Out();
      o.bytes(box(8, 8, 0xFFFF00)); // targets
      o.bytes(box(8, 8, 0x00FFFF));
      o.bytes(box(8, 8, 0xFF00FF));
      o.bytes(box(12, 11, 0xC00000)); // menu pointer
      o.bytes(box(176, 10, 0x003000)); // footer
      o.bytes(box(30, 10, 0x606000)); // hint overlay
      o.bytes(box(32, 8, 0x0000C0)); // arrows: four 8x8 frames
      o.bytes(box(5, 5, 0xFFFFFF)); // one image per lamp
      o.bytes(box(5, 5, 0xFFFFFF));
      o.writeInt(512);
      for (int i = 0; i < 256; i++) {
         o.writeShort((int) Math.round(256 * Math.sqrt(i)));
      }
      // menus: (type, count or command) pairs; 0 root, 1 submenu, 3 command
      o.bytes(new byte[] { 0, 1, 3, 0 });
      o.bytes(new byte[] {
         0, 6, 3, 0, 1, 2, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3, 7, // 0-8 main menu
         3, 13, 3, 13, 3, 13,                               // 9-11 back to the pause menu
         0, 5, 3, 8, 1, 2, 3, 9, 3, 10, 3, 11, 3, 14, 3, 7  // 12-19 pause menu
      });
      o.writeInt(10);
      for (int i = 0; i < 10; i++) {
         byte[] midi = midi(i);
         o.writeInt(midi.length);
         o.write(midi);
      }
      return o.toByteArray();
   }

   // a short tune on one channel: sound i starts on its own note
   static byte[] midi(int n) throws IOException {
      Out track = new Out();
      track.write(new byte[] { 0, (byte) 0xC0, (byte) (n * 8) });
      int notes = n == 0 ? 8 : 3;
      for (int i = 0; i < notes; i++) {
         int key = 60 + n + (i * 4) % 12;
         track.write(new byte[] { 0, (byte) 0x90, (byte) key, 100, 48, (byte) 0x80, (byte) key, 0 });
      }
      track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
      Out o = new Out();
      o.writeBytes("MThd");
      o.writeInt(6);
      o.writeShort(0);
      o.writeShort(1);
      o.writeShort(96);
      o.writeBytes("MTrk");
      o.writeInt(track.size());
      o.write(track.toByteArray());
      return o.toByteArray();
   }

   // ===== /f =====

   static byte[] fonts() throws Exception {
      Out o = new Out();
      font(o, new Font(Font.SANS_SERIF, Font.PLAIN, 9), 0xC00000);
      font(o, new Font(Font.SANS_SERIF, Font.BOLD, 11), 0xFFFFFF);
      return o.toByteArray();
   }

   static void font(Out o, Font font, int color) throws Exception {
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      FontMetrics fm = probe.createGraphics().getFontMetrics(font);
      int height = fm.getAscent() + fm.getDescent();
      o.writeInt(0);
      o.writeByte(0);
      o.writeByte(fm.charWidth(' ') * 2);
      o.writeByte(height);
      o.writeUTF(CHARS);
      byte[] advance = new byte[CHARS.length()];
      for (int i = 0; i < advance.length; i++) {
         advance[i] = (byte) fm.charWidth(CHARS.charAt(i));
      }
      o.write(advance);
      o.write(new byte[CHARS.length()]); // every glyph starts at the line's top
      for (int i = 0; i < advance.length; i++) {
         BufferedImage img = new BufferedImage(advance[i], height, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = img.createGraphics();
         g.setFont(font);
         g.setColor(new Color(color));
         g.drawString(CHARS.substring(i, i + 1), 0, fm.getAscent());
         g.dispose();
         o.bytes(png(img));
      }
   }

   // ===== /d =====

   // left flipper then right: pivot, tip when down, tip when up (table units)
   static final int[][] FLIPPERS = { { 130, 556, 192, 584, 192, 528 }, { 310, 556, 248, 584, 248, 528 } };

   // per frame: offset x, offset y, width, height of the box around pivot and tip (screen px)
   static int[][] flipperFrames() {
      int[][] frames = new int[4][];
      for (int i = 0; i < 4; i++) {
         int[] f = FLIPPERS[i >> 1];
         int px = f[0] * 3 / 8, py = f[1] * 3 / 8;
         int tx = f[2 + (i & 1) * 2] * 3 / 8, ty = f[3 + (i & 1) * 2] * 3 / 8;
         int x0 = Math.min(px, tx) - 2, y0 = Math.min(py, ty) - 2;
         frames[i] = new int[] { x0 - px, y0 - py, Math.abs(tx - px) + 4, Math.abs(ty - py) + 4 };
      }
      return frames;
   }

   static byte[] level() throws IOException {
      Out o = new Out();
      // wall polylines: width, damping (64ths), bounce, id, points; each segment is shorter than
      // 256 units (1024 in the world), as Ray's packed squared length needs
      Out w = new Out();
      w.writeShort(4);
      w.shorts(4, 48, 2, 0, 12, 130, 556, 20, 480, 20, 340, 20, 200, 20, 60, 50, 20, 225, 20, 400, 20,
         440, 60, 440, 235, 440, 410, 440, 584);
      w.shorts(4, 48, 2, 0, 4, 399, 150, 399, 315, 399, 480, 310, 556);
      w.shorts(0, 64, 0, 1, 3, 400, 584, 400, 367, 400, 150); // shooter lane
      w.shorts(0, 0, 0, -1, 2, 440, 584, 400, 584); // plunger
      o.block(w);
      // flippers: sprite pair, x, y, id, side (0 left keys, 1 right keys)
      o.writeInt(22);
      for (int i = 0; i < 2; i++) {
         o.writeByte(i);
         o.writeInt(FLIPPERS[i][0]);
         o.writeInt(FLIPPERS[i][1]);
         o.writeByte(i);
         o.writeByte(i);
      }
      // flipper paths: id, damping, records 100 and 101 (101 starts at the pivot), the down and
      // the up ray, each drawn so that its normal faces up (the left one runs towards the pivot)
      Out p = new Out();
      p.writeByte(0);
      for (int i = 0; i < 2; i++) {
         int[] f = FLIPPERS[i];
         p.write(new byte[] { (byte) i, 48, 4 });
         p.writeByte(100);
         p.shorts(f[0], f[1], f[2], f[3]);
         p.writeByte(101);
         p.shorts(f[0], f[1], f[4], f[5]);
         for (int r = 0; r < 2; r++) {
            p.writeByte(r);
            if (i == 0) {
               p.shorts(f[2 + r * 2], f[3 + r * 2], f[0], f[1]);
            } else {
               p.shorts(f[0], f[1], f[2 + r * 2], f[3 + r * 2]);
            }
         }
      }
      o.block(p);
      // bumpers: kind, id, damping, kick, (unread), centre, a point on the edge
      Out b = new Out();
      b.writeShort(3);
      b.shorts(0, 0, 56, 2, 0, 220, 200, 242, 200);
      b.shorts(1, 0, 0, 0, 0, 80, 180, 90, 180);
      b.shorts(3, 0, 48, 0, 0, 130, 556, 138, 556);
      o.block(b);
      // targets: image, x, y
      o.writeInt(27);
      for (int i = 0; i < 3; i++) {
         o.writeByte(i);
         o.writeInt(300 + i * 24);
         o.writeInt(110 + i * 16);
      }
      // the ramp: width, speed gain, points
      Out r = new Out();
      r.writeShort(1);
      r.shorts(15, 0, 4, 40, 420, 40, 150, 80, 90, 150, 70);
      o.block(r);
      o.block(walls(0, 150, 60, 200, 60, 1, 200, 60, 250, 60, 2, 250, 60, 300, 60)); // top lanes
      o.block(walls(0, 60, 300, 140, 300, 1, 300, 300, 399, 300)); // gates: entry, exit
      o.block(walls(0, 170, 350, 203, 350, 1, 203, 350, 236, 350, 2, 236, 350, 270, 350)); // sensors
      Out k = new Out();
      k.writeShort(1);
      k.shorts(0, 0, 0, 12, 20); // offsets: the kicker's kick
      o.block(k);
      Out h = new Out();
      h.writeShort(1);
      h.writeByte(0);
      h.shorts(0, 72, 172, 88, 188);
      o.block(h);
      o.writeInt(0);
      o.writeInt(RECTS.length);
      for (int i = 0; i < RECTS.length; i++) {
         int[] q = RECTS[i];
         o.writeInt(i);
         o.writeInt(q[0]);
         o.writeInt(q[1]);
         o.writeInt(0);
         o.writeInt(q[2]);
         o.writeInt(q[3]);
         o.writeInt(q[4]);
         o.writeInt(q[5]);
      }
      return o.toByteArray();
   }

   // records of id, (unread), x1, y1, x2, y2
   static Out walls(int... v) throws IOException {
      Out o = new Out();
      o.writeShort(v.length / 5);
      for (int i = 0; i < v.length; i += 5) {
         o.shorts(v[i], 0, v[i + 1], v[i + 2], v[i + 3], v[i + 4]);
      }
      return o;
   }

   // ===== /l and /t =====

   static byte[] languages() throws IOException {
      Out o = new Out();
      o.texts("", "English");
      return o.toByteArray();
   }

   static byte[] texts() throws IOException {
      String[] strings = new String[59];
      java.util.Arrays.fill(strings, "");
      String[] named = { "Bumper", "Kicker", "Ramp", "Lanes lit", "Multiball", "Sensors lit",
         "Orbit", "Launch", "Kicker lamp out", "Jackpot" };
      System.arraycopy(named, 0, strings, 0, named.length);
      strings[55] = "Bonus";
      strings[56] = "Multiplier";
      strings[57] = "Total";
      strings[58] = "Score";
      Out s = new Out();
      s.texts(strings);
      Out menu = new Out();
      menu.texts("", "New game", "Sound", "On", "Off", "Help: the keys and how to play", "High scores",
         "About", "Exit", "Back", "Back", "Back", "", "Continue", "Sound", "On", "Off", "Help",
         "Main menu", "Exit");
      Out blocks = new Out();
      blocks.texts(
         "\\nHOW TO PLAY\\n\\nHold 5, 8 or down to pull the plunger and let go to launch the ball."
            + "\\n\\nFlippers: 1, 4, 7 or left for the left one, 3, 6, 9 or right for the right one,"
            + " 2, 5 or 8 for both. The flipper keys also rotate the lit sensor lamps."
            + "\\n\\nHit the bumper, the kicker hole, the ramp, the top lanes and the sensors."
            + " Light all three lanes for a multiball. Go up the left and come down the right"
            + " for an orbit.\\n\\nA lost ball adds its bonus times the multiplier."
            + " The left soft key pauses the game.",
         "\\cPinball\\n\\nA pinball table\\nfor your phone\\n\\nVersion ",
         "Game over", "New high score", "High scores");
      Out o = new Out();
      o.block(s);
      o.block(menu);
      o.block(blocks);
      return o.toByteArray();
   }

   // text in glyph indices: 0xFF a space, "\n" and "\c" the escapes 0xFE 'n' and 0xFE 'c'
   static byte[] encode(String text) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == ' ') {
            out.write(0xFF);
         } else if (c == '\\') {
            out.write(0xFE);
            out.write(text.charAt(++i));
         } else if (CHARS.indexOf(c) >= 0) {
            out.write(CHARS.indexOf(c));
         } else {
            throw new IllegalArgumentException("no glyph for " + c);
         }
      }
      return out.toByteArray();
   }

   // ===== helpers =====

   static byte[] box(int w, int h, int rgb) throws IOException {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, w, h);
      g.dispose();
      return png(img);
   }

   static byte[] png(BufferedImage img) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
   }

   static final class Out extends DataOutputStream {
      Out() {
         super(new ByteArrayOutputStream());
      }

      byte[] toByteArray() {
         return ((ByteArrayOutputStream) out).toByteArray();
      }

      void bytes(byte[] b) throws IOException {
         writeInt(b.length);
         write(b);
      }

      void ints(int... v) throws IOException {
         writeInt(v.length * 4);
         for (int x : v) {
            writeInt(x);
         }
      }

      void shorts(int... v) throws IOException {
         for (int x : v) {
            writeShort(x);
         }
      }

      // a length-prefixed block
      void block(Out b) throws IOException {
         bytes(b.toByteArray());
      }

      // the texts' bytes, then their count of offsets and the offsets
      void texts(String... texts) throws IOException {
         ByteArrayOutputStream all = new ByteArrayOutputStream();
         short[] offsets = new short[texts.length + 1];
         for (int i = 0; i < texts.length; i++) {
            all.write(encode(texts[i]));
            offsets[i + 1] = (short) all.size();
         }
         bytes(all.toByteArray());
         writeInt(offsets.length);
         for (short x : offsets) {
            writeShort(x);
         }
      }
   }
}
