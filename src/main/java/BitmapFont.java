/*
 * Loads a bitmap font from the shared resource stream and draws or measures text with it, either
 * as chars or as byte strings of glyph indices. The constructor reads a header, the character
 * list, per-glyph advance and top-offset tables and then the glyph images, and buckets each char
 * by its low four bits. Char-based methods map each char to a glyph index through indexOf.
 * Byte-based methods use the bytes directly as indices, with 0xFF as a space and 0xFE starting a
 * two-byte escape. wrapLines splits a byte range into lines no wider than a given width.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * Combines the MIDP Graphics anchors HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32); any
    * of them forces a width measurement before drawing.
    */
   private static int alignMask = 0x2B;

   public int lineHeight;
   public int spaceWidth;
   
   private Image[] glyphs;
   private byte[] advance;
   private byte[] glyphTop;

   /**
    * Sixteen buckets keyed by the char's low four bits, each a flat run of (char, glyph index)
    * pairs.
    */
   private int[][] charTable = new int[16][];
   
   public BitmapFont() throws Exception {
      int charCount;
      DataInputStream in = PinballCanvas.resourceStream;
      
      // Reads must follow the resource layout in this order; the leading int and byte are read and
      // discarded.
      in.readInt();
      in.read();
      byte sw = in.readByte();
      lineHeight = in.readByte();
      // The stored byte holds twice the space width, so a value of 8 gives a 4-pixel space.
      spaceWidth = sw >> 1;
      
      // work out how many chars there are and which index table each goes in:
      char[] charList = in.readUTF().toCharArray();
      charCount = charList.length;
      int[] tableCounts = new int[16];
      int i;
      
      for (i = 0; i < charCount; ++i) {
         ++tableCounts[charList[i] & 0xF];
      } // end for
      
      // make and populate the tables:
      for (i = 16; --i >= 0;) {
         charTable[i] = new int[tableCounts[i] << 1];
      } // end for
      
      // The counts are cleared and reused as per-bucket write cursors, each advancing by 2 per
      // stored pair.
      tableCounts = new int[16];
      
      for (i = 0; i < charCount; ++i) {
         char c = charList[i];
         int tableIdx = c & 0xF;
         int[] table = charTable[tableIdx];
         int counter = tableCounts[tableIdx];

         table[counter] = c;
         table[counter + 1] = i;
         
         tableCounts[tableIdx] += 2;
      } // end for
      
      // Both tables are indexed by glyph index, which is the char's position in the character
      // list.
      advance = new byte[charCount];
      in.readFully(advance);
      glyphTop = new byte[charCount];
      in.readFully(glyphTop);
      
      glyphs = PinballCanvas.readImages(charCount);
   } // end constructor
   
   public final int measure(String str) {
      return measureChars(str.toCharArray(), 0, str.length());
   } // end method

   /**
    * Chars missing from the font measure 0, so they add no width.
    */
   private final int advanceOf(char c) {
      if (c == ' ') {
         return spaceWidth;
      } // end if

      int charIdx = indexOf(c);
      
      if (charIdx == -1) {
         return 0;
      } // end if
      
      return advance[charIdx];
   } // end method

   /**
    * Scans the char's bucket from its last pair down and returns -1 when the char is absent.
    */
   public final int indexOf(int c) {
      int tableIdx = c & 0xf;
      int[] table = charTable[tableIdx];
      
      int i = table.length - 2;
      int index = -1;
      
      while (i >= 0) {
         if (table[i] == c) {
            index = table[i + 1];
            
            break;
         } // end if
         
         i -= 2;
      } // end while

      return index;
   } // end method

   public final void drawString(Graphics g, String str, int x, int y, int align) {
      drawChars(g, str.toCharArray(), x, y, align);
   } // end method
   
   /**
    * When both bits are set, centering wins over right alignment and vertical centering wins over
    * bottom; glyphs are then drawn with anchor 20, TOP|LEFT.
    */
   public final void drawChars(Graphics g, char[] str, int x, int y, int align) {
      if ((align & alignMask) > 0) {
         int width = measureChars(str, 0, str.length);
         
         if ((align & 1) > 0) {
            x -= width >> 1;
         } else if ((align & 8) > 0) {
            x -= width;
         } // end if
         
         if ((align & 2) > 0) {
            y -= (lineHeight >> 1);
         } else if ((align & 32) > 0) {
            y -= lineHeight;
         } // end if
      } // end if

      drawGlyphs(g, str, x, y);
   } // end method
   
   /**
    * Bytes are glyph indices: 0xFF advances by a space, 0xFE skips itself and the next byte, and
    * each glyph is followed by a 1-pixel gap.
    */
   public final void drawBytes(Graphics g, byte[] bytes, int startByte, int endByte, int x, int y) {
      for (int i = startByte, c; i < endByte; i++) {
         c = bytes[i] & 0xff;

         if (c == 0xff) {
            x += spaceWidth;
         } else if (c == 0xfe) {
            ++i;
         } else {
            g.drawImage(glyphs[c], x, y + glyphTop[c], 20);

            x += advance[c] + 1;
         } // end if
      } // end for
   } // end method
   
   private final void drawGlyphs(Graphics g, char[] str, int x, int y) {
      int charIdx;

      // Chars missing from the font are skipped, and drawing stops once the pen reaches x 176.
      for (char c : str) {
         if (c == ' ') {
            x += spaceWidth;
         } else {
            charIdx = indexOf(c);

            if (charIdx == -1) {
               continue;
            } // end if

            byte adv = advance[charIdx];
            
            if (x > -adv || x < 176) {
               g.drawImage(glyphs[charIdx], x, y + glyphTop[charIdx], 20);
            } // end if

            x += adv + 1;

            if (x >= 176) {
               break;
            } // end if
         } // end if
      } // end for
   } // end method
   
   /**
    * Subtracting 1 at the end drops the gap after the last glyph: advances 5 and 6 give 6 + 7 - 1
    * = 12, and an empty range gives -1.
    */
   public final int measureBytes(byte[] bytes, int startByte, int endByte) {
      int width = 0;

      for (int i = startByte; i < endByte; i++) {
         int c = bytes[i] & 0xff;

         if (c == 0xFF) {
            width += spaceWidth;
         } else if (c == 0xFE) {
            i++;
         } else {
            width += advance[c] + 1;
         } // end if
      } // end for

      return width - 1;
   } // end method
   
   public final void drawAligned(Graphics g, byte[] bytes, int startByte, int endByte, int x, int y, int align) {
      // Here right alignment is checked before centering and bottom before vertical centering, the
      // reverse order of drawChars.
      if ((align & alignMask) > 0) {
         int width = measureBytes(bytes, startByte, endByte);
         
         if ((align & 8) > 0) {
            x -= width;
         } else if ((align & 1) > 0) {
            x -= width >> 1;
         } // end if
         
         if ((align & 32) > 0) {
            y -= lineHeight;
         } else if ((align & 2) > 0) {
            y -= (lineHeight >> 1);
         } // end if
      } // end if

      for (int i = startByte; i < endByte; i++) {
         int c = bytes[i] & 0xFF;

         if (c == 0xFF) {
            x += spaceWidth;
         } else if (c == 0xFE) {
            ++i;
         } else {
            g.drawImage(glyphs[c], x, y + glyphTop[c], 20);

            x += advance[c] + 1;
         } // end if
      } // end for
   } // end method
   
   private final int measureChars(char[] str, int startIdx, int len) {
      int width = 0;
      int i = len;
      char c;

      // A 1-pixel gap follows every non-space char except the last, and spaces add only
      // spaceWidth, so "AB" with advances 5 and 6 measures 12.
      while (--i >= 0) {
         c = str[startIdx];
         width += advanceOf(c);

         if (c != ' ' && i != 0) {
            ++width;
         } // end if

         ++startIdx;
      } // end while

      return width;
   } // end method

   public final char[] decode(byte[] bytes, int startByte, int endByte) {
      StringBuffer sb = new StringBuffer();

      for (int i = startByte, c; i < endByte; i++) {
         c = bytes[i] & 0xff;

         if (c == 0xff) {
            sb.append(' ');
         } else if (c == 0xfe) {
            // The escape's second byte is skipped, as drawBytes does.
            ++i;
         } else {
            // Reverse lookup: each bucket is searched for a pair whose glyph index equals the
            // byte. The break ends only that bucket's search, and an index with no pair appends
            // nothing.
            int tableIdx = 16;

            while (--tableIdx >= 0) {
               int[] table = charTable[tableIdx];
               int loopIdx = table.length - 2;

               while (loopIdx >= 0) {
                  if (c == table[loopIdx + 1]) {
                     sb.append((char)table[loopIdx]);

                     break;
                  } // end if

                  loopIdx -= 2;
               } // end while
            } // end while
         } // end if
      } // end for

      return sb.toString().toCharArray();
   } // end method

   // returns the start index followed by the end index of every wrapped line
   public final short[] wrapLines(byte[] bytes, int startByte, int endByte, int maxWidth) {
      // Holds startByte followed by one end offset per line. It grows by 5 entries when full, and
      // offsets are stored as short, so they must stay below 32768.
      short[] strIndices = new short[10];
      int indexCount = 0;
      int indexSize = 10;
      
      int code = startByte;
      // row marks the latest break point (a space, an escape or the end), start is the current
      // line's first byte, and wordWidth is the width measured since the last space.
      int row = 0;
      int start = startByte;
      int lineWidth = 0;
      int wordWidth = 0;
      boolean done = false;
      boolean forceWrap = false;
      boolean forceNewPara = false;

      while (!done) {
         if (code == endByte) {
            // The end is recorded as endByte + 1 like any other break and then pulled back by the
            // decrement after the loop.
            row = code;
            forceWrap = true;
            done = true;

            // the last line already starts past the end, nothing left to add
            if (start > code) {
               break;
            } // end if
         } else {
            int c = bytes[code] & 0xff;
            int ch = ' ';

            if (c == 0xfe) {
               ++code;

               // An escape whose second byte is 110 starts the next line after the pair; any other
               // second byte forces a new paragraph, with start set back to the escape byte.
               if (bytes[code] == 110) {
                  start = code + 1;
               } else {
                  forceNewPara = true;
                  start = code - 1;
               } // end if

               forceWrap = true;
               row = code;
               wordWidth = 0;
            } else if (c == 0xff) {
               // Resetting wordWidth at a space means only the chars after it carry over to the
               // next line on a wrap.
               lineWidth += spaceWidth;
               row = code;
               wordWidth = 0;
            } else {
               int tableIdx = 16;

               while (--tableIdx >= 0) {
                  int[] table = charTable[tableIdx];
                  int loopIdx = table.length - 2;

                  while (loopIdx >= 0) {
                     if (c == table[loopIdx + 1]) {
                        ch = table[loopIdx];

                        break;
                     } // end if

                     loopIdx -= 2;
                  } // end while
               } // end while

               // Each char counts its advance plus the 1-pixel gap, and the line wraps as soon as
               // the total exceeds maxWidth.
               int charWordWidth = advanceOf((char)ch) + 1;
               wordWidth += charWordWidth;
               lineWidth += charWordWidth;

               if (lineWidth > maxWidth) {
                  forceWrap = true;
               } // end if
            } // end if
         } // end if

         if (forceWrap) {
            if (indexCount >= indexSize) {
               indexSize += 5;

               short[] oldIndices = strIndices;
               strIndices = new short[indexSize];
               int i = oldIndices.length;

               while (--i >= 0) {
                  strIndices[i] = oldIndices[i];
               } // end while
            } // end if

            // With no space since the line began, there is no space to break at, so the line ends
            // after the current byte instead.
            boolean avoidSplit = (row <= start);

            if (avoidSplit) {
               row = code;
            } // end if

            if (indexCount == 0) {
               strIndices[0] = (short)startByte;
               ++indexCount;
            } // end if

            strIndices[indexCount++] = (short)(row + 1);

            // After wrapping at a space, the width of the partial word already measured becomes
            // the new line's width; forced breaks start again from zero.
            if (!avoidSplit && !forceNewPara) {
               start = row + 1;
               lineWidth = wordWidth;
            } else {
               start = row;
               lineWidth = 0;
            } // end if

            forceNewPara = false;
            forceWrap = false;
         } // end if

         ++code;
      } // end while

      short[] finalIndices = new short[indexCount];

      if (indexCount > 0) {
         System.arraycopy(strIndices, 0, finalIndices, 0, indexCount);
      } // end if

      // The last entry was written as one past its break, so this decrement makes a range that
      // ends normally close at endByte.
      --finalIndices[indexCount - 1];

      return finalIndices;
   } // end method
} // end class BitmapFont
