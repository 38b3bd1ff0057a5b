/*
 * Base for encoders from Unicode code points to bytes, matched to a requested encoding by exact,
 * case-sensitive name.
 */
package com.cylevex.pdf.lib.pdf;

abstract class UnicodeMap {
  private String encodingName;

  UnicodeMap(String encoding) {
    encodingName = encoding;
  }

  abstract boolean isUnicode();
  abstract byte[] mapUnicode(int unicode);

  String getEncodingName() {
    return encodingName;
  }

  boolean match(String encdNameA) {
    return (encodingName.equals(encdNameA));
  }
}
