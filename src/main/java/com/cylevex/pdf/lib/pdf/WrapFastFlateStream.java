/*
 * Presents a FastFlateStream as a PDFStream whose read, getLength and getDict work on data decoded
 * fully into memory on first use.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WrapFastFlateStream extends PDFStream {

  FastFlateStream s;
  PDFDict dict;
  ByteArrayInputStream bais;
  byte streamData[];

  public WrapFastFlateStream(FastFlateStream s) {
    this.s = s;
    // Copies the entries into a new dictionary sharing the same XRef, so rewriting /Length here
    // leaves the wrapped stream's dictionary unchanged.
    dict = new PDFDict(this.s.getDict().getXRef());

    for (Object o : this.s.getDict().keySet()) {
      dict.put(o, this.s.getDict().get(o));
    }
  }

  // Decodes the whole stream into memory and updates /Length
  private void inflate() {
    // On an IOException streamData stays null, so getLength returns 0, read throws and the next
    // call tries again.
    try {
      byte buf[] = new byte[64];
      int n = 0;
      ByteArrayOutputStream sw = new ByteArrayOutputStream();
      s.reset();
      while ((n = s.read(buf, 0, buf.length)) > 0) {
        sw.write(buf, 0, n);
      }
      sw.flush();
      sw.close();
      streamData = sw.toByteArray();
      bais = new ByteArrayInputStream(streamData);
      // /Length becomes the decoded size, which is why getDict inflates before returning.
      dict.put("/Length", new Integer(streamData.length));

    } catch (IOException e) {
    }

  }

  /* from PDFStream */
  int getLength() {
    if (streamData == null) {
      inflate();
    }
    return streamData == null ? 0 : streamData.length;

  }

  public int read(byte buf[], int off, int len) throws IOException {
    if (streamData == null) {
      inflate();
    }
    if (streamData == null) {
      // A failed inflate is reported as an I/O error.
      throw new IOException("Unable to inflate stream");
    }
    return bais.read(buf, off, len);
  }

  public PDFDict getDict() {
    if (streamData == null) {
      inflate();
    }
    return dict;
  }

  /* from BaseStream */
  BaseStream getBaseStream() {
    return s.getBaseStream();
  }

  /**
   * getChar, lookChar, getPos and setPos act on the wrapped stream, not on the decoded buffer that
   * read uses.
   */
  int getChar() {
    return s.getChar();
  }

  int getPos() {
    return s.getPos();
  }

  PDFStream getUndecodedStream() {
    return s.getUndecodedStream();
  }

  boolean isBinary(boolean last) {
    return s.isBinary();
  }

  int lookChar() {
    return s.lookChar();
  }

  void reset() {
    s.reset();
    if (bais != null) {
      // A ByteArrayInputStream with no mark set goes back to its start, so read restarts from byte
      // 0.
      bais.reset();
    }
  }

  void setPos(int pos, int dir) {
    s.setPos(pos, dir);
  }


}
