/*
 * Holds a font file's bytes and reads bounds-checked values from them: signed and unsigned
 * big-endian integers, single bytes and strings of one char per byte. Positions are relative to
 * start, and any read that would fall outside the first len bytes throws FoFiBoundsException.
 * readFile loads a whole file into a byte array that can be passed to the constructor. The public
 * glyph tables and dates are declared here for readers to fill.
 */
package com.cylevex.pdf.lib.fofi;

import android.graphics.Path;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

// Class: FoFiBase
// Base class for font file reader.

public abstract class FoFiBase {

  public byte[] file;
  protected int len;

  public int[] charToGlyphTable;
  public int nGlyphs;
  public boolean[] glyphPathLoaded;
  public Path[] glyphPaths;
  public String[] glyphNameTable;
  public int creationDate;
  public float glyphBoxHeight;
  public int modifiedDate;
  protected int start;

  /**
   * start is set to 0, so positions passed to the getters index file directly, and len rather than
   * the array length bounds every read.
   */
  FoFiBase(byte[] file, int len) {
    this.file = file;
    this.len = len;
    start = 0;
  }

  /**
   * Returns the whole file as a byte array, or null if the file cannot be opened or fully read;
   * the stream is closed on both the success and the read-failure path.
   */
  static byte[] readFile(String filePath) {
    RandomAccessFile file = null;
    try {
      file = new RandomAccessFile(filePath, "r");
    } catch (FileNotFoundException e) {
      return null;
    }
    try {
      byte[] buffer = new byte[(int) file.length()];
      file.readFully(buffer);
      file.close();
      return buffer;
    } catch (IOException e) {
      try {
        file.close();
      } catch (IOException ignored) {
      }
      return null;
    }
  }

  public void loadGlyphPath(int code) {
  }

  int getS8(int pos) throws FoFiBoundsException {
    if (pos < 0 || pos >= len)
      throw new FoFiBoundsException();

    // Example: byte 0xFE gives 254; bit 7 is set, so OR-ing in the upper 24 bits yields -2.
    int x = file[start + pos] & 0xFF;
    if ((x & 0x80) != 0) {
      x |= 0xFFFFFF00;
    }
    return x;
  }

  int getU8(int pos) throws FoFiBoundsException {
    if (pos < 0 || pos >= len)
      throw new FoFiBoundsException();
    return file[start + pos] & 0xFF;
  }

  char getChar(int pos) throws FoFiBoundsException {
    if (pos < 0 || pos >= len)
      throw new FoFiBoundsException();
    return (char) (file[start + pos] & 0xFF);
  }

  int getS16BE(int pos) throws FoFiBoundsException {
    // Two bytes are read, so pos + 1 must also lie below len.
    if (pos < 0 || pos + 1 >= len)
      throw new FoFiBoundsException();
    int x = ((file[start + pos] & 0xFF) << 8) + (file[start + pos + 1] & 0xFF);
    // Example: bytes 0x80 0x01 give 0x8001; bit 15 is set, so the result is extended to -32767.
    if ((x & 0x8000) != 0)
      x |= 0xFFFF0000;
    return x;
  }

  int getU16BE(int pos) throws FoFiBoundsException {
    if (pos < 0 || pos + 1 >= len)
      throw new FoFiBoundsException();
    return ((file[start + pos] & 0xFF) << 8) + (file[start + pos + 1] & 0xFF);
  }

  int getS32BE(int pos) throws FoFiBoundsException {
    int x = 0;
    if (pos < 0 || pos + 3 >= len)
      throw new FoFiBoundsException();
    x = (x << 8) + (file[start + pos] & 0xFF);
    x = (x << 8) + (file[start + pos + 1] & 0xFF);
    x = (x << 8) + (file[start + pos + 2] & 0xFF);
    x = (x << 8) + (file[start + pos + 3] & 0xFF);
    return x;
  }

  int getU32BE(int pos) throws FoFiBoundsException {
    int x = 0;
    if (pos < 0 || pos + 3 >= len)
      throw new FoFiBoundsException();
    x = (x << 8) + (file[start + pos] & 0xFF);
    x = (x << 8) + (file[start + pos + 1] & 0xFF);
    x = (x << 8) + (file[start + pos + 2] & 0xFF);
    x = (x << 8) + (file[start + pos + 3] & 0xFF);
    return x;
  }

  int getUVarBE(int pos, int size) throws FoFiBoundsException {
    int x = 0;
    int i = 0;
    // Bytes are combined most significant first; with size above 4 the earlier bytes shift off the
    // top of the int.
    if (pos < 0 || pos + size > len)
      throw new FoFiBoundsException();
    for (i = 0; i < size; ++i) {
      x = (x << 8) + (file[start + pos + i] & 0xFF);
    }
    return x;
  }

  String getString(int pos, int size) throws FoFiBoundsException {
    StringBuffer s = new StringBuffer();
    int x;
    int i;
    if (pos < 0 || pos + size > len)
      throw new FoFiBoundsException();
    for (i = 0; i < size; ++i) {
      x = file[start + pos + i] & 0xFF;
      s.append((char) x);
    }
    return s.toString();
  }

  void checkRegion(int pos, int size) throws FoFiBoundsException {
    // The middle test catches pos + size overflowing int, which would otherwise slip past the len
    // check.
    if (pos < 0 || pos + size < pos || pos + size > len)
      throw new FoFiBoundsException();
  }

}
