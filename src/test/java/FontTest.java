/*
 * Checks BitmapFont against the small font of a started game: the widths from measure and
 * measureBytes, decode back to text, and wrapLines' line offsets. The bytes helper encodes text as
 * the font's byte texts hold it, so the string and byte paths can be compared.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** BitmapFont's measuring, decoding and line wrapping, on the game's small font. */
public class FontTest {
   static BitmapFont font;

   @BeforeClass
   public static void startGame() {
      Game.start();
      font = (BitmapFont) Game.get("smallFont");
   }

   // glyph-index bytes: 0xFF a space, '|' the escape 0xFE 'n'
   static byte[] bytes(String text) {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      for (char c : text.toCharArray()) {
         if (c == '|') {
            out.write(0xFE);
            out.write('n');
         } else {
            // A glyph's byte is its font index from indexOf, and a space is 0xFF.
            out.write(c == ' ' ? 0xFF : font.indexOf(c));
         }
      }
      return out.toByteArray();
   }

   static int advance(char c) {
      return font.measure(String.valueOf(c));
   }

   @Test
   public void textIsMeasuredWithAGapBetweenGlyphsAndSpacesAndUnknownCharactersAsTheyDraw() {
      int a = advance('a');
      int b = advance('b');
      // Two glyphs take their own widths plus a one-pixel gap between them.
      assertEquals(a + 1 + b, font.measure("ab"));
      assertEquals(a + 1 + font.spaceWidth + b, font.measure("a b"));
      // '~' has no glyph, so it adds nothing beyond the gap after 'a'.
      assertEquals(a + 1, font.measure("a~"));
      byte[] ab = bytes("a b");
      assertEquals(a + 1 + font.spaceWidth + b, font.measureBytes(ab, 0, ab.length));
      assertEquals("a b", new String(font.decode(ab, 0, ab.length)));
   }

   @Test
   public void wrappingBreaksAtTheLastSpaceThatFitsAndAtLineEscapes() {
      byte[] text = bytes("ab cd ef");
      // each glyph is counted with the gap after it
      int width = font.measure("ab cd") + 1;
      // Offsets are line starts in bytes, ending with the text length. "ab cd " fits, so the
      // second line starts at byte 6, "ef" runs to byte 8, and the width needs the gap after 'd'.
      assertArrayEquals(new short[] { 0, 6, 8 }, font.wrapLines(text, 0, text.length, width));
      byte[] word = bytes("abcdef");
      short[] split = font.wrapLines(word, 0, word.length, font.measure("abc"));
      assertTrue("a word wider than the line is split", split.length > 2);
      byte[] escaped = bytes("ab|cd||ef");
      // Each escape takes two bytes. The lines start at 0, 4 after "ab|", 8 after "cd|", and 10
      // for the empty line between the escapes, and the text ends at 12.
      assertArrayEquals(new short[] { 0, 4, 8, 10, 12 }, font.wrapLines(escaped, 0, escaped.length, 150));
   }
}
