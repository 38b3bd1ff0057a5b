package com.cylevex.pdf.lib.pdf;

/**
A <code>MemStream</code> is the sub-class of
<code>com.cylevex.pdf.lib.pdf.BaseStream</code>.
This class builds a stream given the buffer and the length of the stream.
*/
public class MemStream extends BaseStream {
  byte buf[];
  int start, length, bufEnd, bufPtr;
  
  /**
  Constructs a <code>MemStream</code> taking an array of bytes,
  length, and a dictionary.
  
  @param buf the array of bytes of the stream.
  @param start the start of the stream inside the buffer.
  @param length the length of the stream.
  @param dict the dictionary of the corresponding pdf.
  */
  public MemStream(byte buf[], int start, int length, PDFDict dict) {
    super(dict);
    this.buf = buf;
    this.start = start;
    this.length = length;
    bufEnd = this.start + this.length;
    if (this.start > this.buf.length) this.start = this.buf.length;
    if (bufEnd > this.buf.length) bufEnd = this.buf.length;
    bufPtr = this.start;
  }

  /**
   * The sub-stream shares buf without copying. If it is unlimited or would run past this stream's
   * end, it is cut to end where this stream ends.
   */
  PDFStream makeSubStream(int start1, boolean limited, int length1,
			  PDFDict dict) {
    int l;
    if (limited && start1 + length1 <= start + length) {
      l = length1;
    } else {
      l = start + length - start1;
    }
    return new MemStream(buf, start1, l, dict);
  }

  void reset() {
    bufPtr = start;
  }

  void close() {
  }

  int getChar() {
    if (bufPtr >= bufEnd) {
      return -1;
    }
    // Masked so that bytes return as 0..255, leaving -1 free to mean end of stream.
    return buf[bufPtr++] & 0xff;
  }

  int lookChar() {
    if (bufPtr >= bufEnd) {
      return -1;
    }
    return buf[bufPtr] & 0xff;
  }

  /**
  Reads the stream and store it into <code>b</code>.
  
  @param b the byte array to store the stream.
  @param off offset into b.
  @param len the length to be read.
  
  @return the number of bytes read, or <code>-1</code> at end-of-file.
  */
  public int read(byte[] b, int off, int len) {
    int n;

    n = 0;
    if (bufPtr < bufEnd) {
      n = Math.min(len, bufEnd - bufPtr);
      System.arraycopy(buf, bufPtr, b, off, n);
      bufPtr += n;
    }

    // A zero-length request returns 0, never -1, even at end of stream.
    if (n > 0 || len == 0) {
      return n;
    } else {
      return -1;
    }
  }

  int getPos() {
    return bufPtr;
  }

  /**
   * A negative dir counts pos back from the end. With start 10 and length 100, setPos(5,-1) gives
   * 105. The result is clamped to start..start+length.
   */
  void setPos(int pos, int dir) {
    if (dir >= 0) {
      bufPtr = pos;
    } else {
      bufPtr = start + length - pos;
    }
    if (bufPtr < start) {
      bufPtr = start;
    } else if (bufPtr > start + length) {
      bufPtr = start + length;
    }
  }

  int getLength() {
    return length;
  }

  int getStart() {
    return start;
  }

  /**
   * Moves the start forward by delta, shrinking length by the same amount, and rewinds to the new
   * start.
   */
  void moveStart(int delta) {
    start += delta;
    length -= delta;
    bufPtr = start;
  }

  byte[] readFully() {
    byte b[] = new byte[length];
    System.arraycopy(buf, start, b, 0, length);
    return b;
  }

}
