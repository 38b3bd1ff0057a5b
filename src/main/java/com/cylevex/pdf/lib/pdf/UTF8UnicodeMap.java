/*
 * Encodes Unicode code points as UTF-8 bytes, one to four per code point depending on its size.
 * Example: 0xe9 becomes 0xc0 + 3 = 0xc3 and 0x80 + 0x29 = 0xa9.
 */
package com.cylevex.pdf.lib.pdf;

class UTF8UnicodeMap extends UnicodeMap {

  UTF8UnicodeMap() {
    super("UTF-8");
  }

  boolean isUnicode() {
    return true;
  }

// Encode a code point as 1-4 UTF-8 bytes.

  byte[] mapUnicode(int u) {
    byte b2[];
    if (u <= 0x7f) {
      b2 = new byte[1];
      b2[0] = (byte) u;
    } else if (u <= 0x7ff) {
      b2 = new byte[2];
      b2[0] = (byte) (0xc0 + (u >> 6));
      b2[1] = (byte) (0x80 + (u & 0x3f));
    } else if (u <= 0xffff) {
      b2 = new byte[3];
      b2[0] = (byte) (0xe0 + (u >> 12));
      b2[1] = (byte) (0x80 + ((u >> 6) & 0x3f));
      b2[2] = (byte) (0x80 + (u & 0x3f));
    } else if (u <= 0x10ffff) {
      b2 = new byte[4];
      b2[0] = (byte) (0xf0 + (u >> 18));
      b2[1] = (byte) (0x80 + ((u >> 12) & 0x3f));
      b2[2] = (byte) (0x80 + ((u >> 6) & 0x3f));
      b2[3] = (byte) (0x80 + (u & 0x3f));
    } else {
      // Code points above 0x10ffff get an empty array, as TableUnicodeMap does for unmapped ones.
      return new byte[0];

    }
    return b2;
  }
}
