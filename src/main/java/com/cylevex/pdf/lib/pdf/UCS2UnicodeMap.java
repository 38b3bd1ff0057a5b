package com.cylevex.pdf.lib.pdf;

class UCS2UnicodeMap extends UnicodeMap {

  UCS2UnicodeMap() {
    super("UCS-2");
  }

  boolean isUnicode() {
    return true;
  }

// Encode a BMP code point as 2 bytes, big-endian; code points above
// U+FFFF have no UCS-2 code.

  byte[] mapUnicode(int u) {
    if (u > 0xffff) {
      return new byte[0];
    }
    byte b2[] = new byte[2];
    b2[0] = (byte) (u >> 8);
    b2[1] = (byte) u;
    return b2;
  }
}
