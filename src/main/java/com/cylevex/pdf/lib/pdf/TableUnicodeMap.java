/*
 * Maps Unicode code points to byte codes of another encoding, using ranges loaded from a
 * unicodeMap file by parse or passed to the second constructor. Codes of at most 4 bytes live in
 * ranges, searched by binary search on start; single code points with longer codes live in eMaps
 * and are scanned one by one. mapUnicode returns an empty array for an unmapped code point.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

// Unicode to other encoding mapping

class TableUnicodeMap extends UnicodeMap {

  private boolean unicodeOut;
  private Vector<UnicodeMapRange> ranges;
  private Vector<UnicodeMapExt> eMaps;

// Normal (1-4 byte) range
  static class UnicodeMapRange {
    /**
     * Inclusive bounds of the code point range; code is the output for start, and later code
     * points add their offset from start.
     */
    int start; // range
    int end;   //
    int code;  // output code for start
    int nBytes;// # of bytes in the output code

    UnicodeMapRange(int start, int end, int code, int nBytes) {
      this.start = start;
      this.end = end;
      this.code = code;
      this.nBytes = nBytes;
    }
  }

  public static class UnicodeMapExt {
    int u;
    byte code[];

    UnicodeMapExt(int u, byte code[]) {
      this.u = u;
      this.code = code;
    }
  }

  // Create a TableUnicodeMap for <encodingName> based on
  // the information in the <encodingName>.unicodeMap file.
  static TableUnicodeMap parse(String encodingName) {
    // Each line is "start end code" or "u code" in hex, and each code byte takes two hex digits.
    int lineNo = 1;
    String line;
    String uStart, uEnd, codeStr;
    int nBytes;
    RandomAccessFile mapFile;

    if ((mapFile = GlobalParams.obj.getUnicodeMapFile(encodingName)) == null) {
      PDFError.error(-1, "Couldn't find unicodeMap file for the '" + encodingName + "' encoding");
      return null;
    }

    TableUnicodeMap map = new TableUnicodeMap(encodingName);
    try {
      while ((line = mapFile.readLine()) != null) {
        StringTokenizer tokenizer = new StringTokenizer(line, " \t\r\n");
        // Blank lines also land in the else branch and are reported as bad, while lineNo keeps
        // counting.
        if (tokenizer.countTokens() >= 2) {
          uStart = tokenizer.nextToken();
          uEnd = tokenizer.nextToken();
          if (tokenizer.hasMoreTokens()) {
            codeStr = tokenizer.nextToken();
          } else {
            // single code line: "<u> <code>"
            codeStr = uEnd;
            uEnd = uStart;
          }
          nBytes = codeStr.length() / 2;
          try {
            if (nBytes <= 4) {
              int start = Integer.parseInt(uStart, 16);
              int end = Integer.parseInt(uEnd, 16);
              // Parsed as long so that 8-digit codes above the int maximum still parse before
              // being cast to int.
              int code = (int) Long.parseLong(codeStr, 16);
              map.ranges.add(new UnicodeMapRange(start, end, code, nBytes));
            } else if (uEnd.equals(uStart)) {
              byte code[] = new byte[nBytes];
              int start = Integer.parseInt(uStart, 16);
              for (int i = 0; i < nBytes; i++) {
                code[i] = (byte) Integer.parseInt(codeStr.substring(i * 2, i * 2 + 2), 16);
              }
              map.eMaps.add(new UnicodeMapExt(start, code));
            }
          } catch (NumberFormatException e) {
            PDFError.error(-1, "Bad line (" + lineNo + ") in unicodeMap file for the '" + encodingName + "' encoding");
          }
        } else {
          PDFError.error(-1, "Bad line (" + lineNo + ") in unicodeMap file for the '" + encodingName + "' encoding");
        }
        ++lineNo;
      }
      mapFile.close();
    } catch (IOException e) {
      PDFError.error(-1, e.getMessage());
      try {
        mapFile.close();
      } catch (IOException e2) {
      }
      return null;
    }
    return map;
  }

  TableUnicodeMap(String encodingName) {
    super(encodingName);
    unicodeOut = false;
    ranges = new Vector<UnicodeMapRange>();
    eMaps = new Vector<UnicodeMapExt>();
  }
// ranges go to the main table, no extended mappings

  TableUnicodeMap(String encodingName, boolean unicodeOutA, UnicodeMapRange ranges[]) {
    super(encodingName);
    unicodeOut = unicodeOutA;
    this.ranges = new Vector<UnicodeMapRange>();
    for (int i = 0; i < ranges.length; i++) {
      this.ranges.add(ranges[i]);
    }
    // With eMaps null, mapUnicode only consults ranges.
    eMaps = null;
  }

  boolean isUnicode() {
    return unicodeOut;
  }

  // Map Unicode -> n-byte code.  Returns the code bytes, or an
  // empty array if <u> is not mapped.
  byte[] mapUnicode(int u) {
    int size, a, b, m;

     // binary search to find the right block
    a = 0;
    size = ranges.size();
    // Expects at least one range, sorted by ascending start; a code point below the first start
    // skips to the eMap check.
    if (u >= (ranges.elementAt(a)).start) {
      b = size;
      // The loop keeps ranges[a].start <= u and narrows until a is the last range starting at or
      // before u.
      while (b - a > 1) {
        m = (a + b) / 2;
        if (u >= (ranges.elementAt(m)).start) {
          a = m;
        } else if (u < (ranges.elementAt(m)).start) {
          b = m;
        }
      }

      // check in-range
      UnicodeMapRange range = ranges.elementAt(a);
      if (u <= range.end) {
        byte b2[] = new byte[range.nBytes];
        // Example: a range starting at 0x4e00 with code 0x8140 and 2 bytes maps 0x4e02 to 0x8142,
        // written big-endian as 0x81, 0x42.
        int rangeCodeStart = range.code + (u - range.start);
        int idx = range.nBytes - 1;
        for (int i = idx; i >= 0; i--) {
          b2[i] = (byte) (rangeCodeStart & 0xff);
          rangeCodeStart >>= 8;
        }
        return b2;

      }
    }

   // check the eMap list

    if (eMaps != null) {
      for (int i = 0; i < eMaps.size(); i++) {
        UnicodeMapExt e = eMaps.elementAt(i);
        if (e.u == u) {
          return e.code;
        }
      }
    }

    return new byte[0];
  }
}
