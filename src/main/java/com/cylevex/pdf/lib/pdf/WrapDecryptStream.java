/*
 * Presents a DecryptStream as a PDFStream by passing every call straight to it. The constructor
 * resets the wrapped stream so reading starts from its beginning.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;

public class WrapDecryptStream extends PDFStream {

  DecryptStream s;

  public WrapDecryptStream(DecryptStream s) {
    this.s = s;
    this.s.reset();
  }

  /* from PDFStream */
  int getLength() {
    return s.getLength();

  }

  public int read(byte buf[], int off, int len) throws IOException {
    return s.read(buf, off, len);
  }

  public PDFDict getDict() {
    return s.getDict();
  }

  /* from BaseStream */
  BaseStream getBaseStream() {
    return s.getBaseStream();
  }

  int getChar() {
    return s.getChar();
  }

  int getPos() {
    return s.getPos();
  }

  PDFStream getUndecodedStream() {
    return s.getUndecodedStream();
  }

  /**
   * The last flag is not passed on; the wrapped stream's own isBinary decides.
   */
  boolean isBinary(boolean last) {
    return s.isBinary();
  }

  int lookChar() {
    return s.lookChar();
  }

  void reset() {
    s.reset();
  }

  void setPos(int pos, int dir) {
    s.setPos(pos, dir);

  }
}
