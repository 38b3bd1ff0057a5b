/*
 * Feeds the characters of a string one at a time, returning -1 once all are read.
 */
package com.cylevex.pdf.lib.pdf;

class StringGetCharFunc extends GetCharFunc {

  private String s;
  private int idx;

  StringGetCharFunc(String string) {
    s = string;
    idx = 0;
  }

  int getChar() {
    if (idx >= s.length())
      return -1;
    else
      return s.charAt(idx++);
  }
}
