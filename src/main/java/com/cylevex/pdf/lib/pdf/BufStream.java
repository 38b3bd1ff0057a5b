/*
 * Wraps another stream, and on reset reads all of it into a byte array and then closes it. Later
 * reads come from the array, which allows seeking and look-ahead at any offset. reset must run
 * before any read, because buf stays null until then.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.ByteArrayOutputStream;

/**********************************************************************
 * BufStream
 **********************************************************************/

class BufStream extends FilterStream {
	byte[] buf;
	int bufPtr;
	int bufEnd;
	int start;
	int length;

	BufStream(PDFStream strA) {
		super(strA);
		start = 0;
		// Until reset, bufEnd comes from the source's reported length; reset replaces it with the
		// count of bytes actually read.
		length = str.getLength();
		bufEnd = start + length;
	}

	void reset() {
		bufPtr = 0;
		str.reset();
		PDFStream ps = str;
		buf = null;
		// File and decrypt streams hand over their bytes in one call; any other stream is copied
		// byte by byte until -1.
		if (ps instanceof FileStream) {
			buf = ((FileStream) ps).readFully();
		} else if (ps instanceof DecryptStream) {
			buf = ((DecryptStream) ps).readFully();
		} else {
			int c;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			while ((c = ps.getChar()) != -1) {
				baos.write((byte) c);
			}
			buf = baos.toByteArray();
		}
		str.close();
		length = buf.length;
		bufEnd = start + length;
	}

	void close() {
		buf = null;
	}

	int getPos() {
		return bufPtr - start;
	}

	void setPos(int pos, int dir) {
		bufPtr = pos + start;
	}

	int getChar() {
		if (bufPtr >= bufEnd) {
			return -1;
		}
		return buf[bufPtr++] & 0xff; // Unsign it.
	}

	int lookChar() {
		if (bufPtr >= bufEnd) {
			return -1;
		}
		return buf[bufPtr] & 0xff; // Unsign it.
	}

	int lookChar(int ofs) {
		if (bufPtr + ofs >= bufEnd) {
			return -1;
		}
		return buf[bufPtr + ofs] & 0xff; // Unsign it.
	}

	/**
	 * There is no bounds check here; once bufPtr passes bufEnd, reads return -1.
	 */
	void skipChars(int nChars) {
		bufPtr += nChars;
	}

	boolean isBinary(boolean last) {
		return str.isBinary(true);
	}

}
