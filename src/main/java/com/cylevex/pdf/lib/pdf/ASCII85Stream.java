/*
 * Decodes ASCII base-85 text from the wrapped stream into bytes. lookChar refills a four-byte
 * output buffer from the next group of five non-space digits and returns the byte at outBufPtr;
 * getChar does the same and then advances. A 'z' stands for four zero bytes, and '~' or end of
 * input ends decoding. reset rewinds the source and clears all buffer state.
 */
package com.cylevex.pdf.lib.pdf;

/**********************************************************************
 * ASCII85Stream
 **********************************************************************/

class ASCII85Stream extends FilterStream {

	private int inBuf[];
	private int outBuf[];
	private int outBufPtr;
	private int outBufLen;
	private boolean eof;

	ASCII85Stream(PDFStream strArg) {
		super(strArg);
		inBuf = new int[5];
		outBuf = new int[4];
		outBufPtr = 0;
		outBufLen = 0;
		eof = false;
	}

	void reset() {
		str.reset();
		outBufPtr = 0;
		outBufLen = 0;
		eof = false;
	}

	int getChar() {
		int ch = lookChar();
		++outBufPtr;
		return ch;
	}

	int lookChar() {
		if (outBufPtr >= outBufLen) {
			if (eof)
				return -1;
			outBufPtr = 0;
			do {
				inBuf[0] = str.getChar();
			} while (Lexer.isSpace(inBuf[0]));
			if (inBuf[0] == '~' || inBuf[0] == -1) {
				eof = true;
				outBufLen = 0;
				return -1;
			} else if (inBuf[0] == 'z') {
				outBuf[3] = outBuf[2] = outBuf[1] = outBuf[0] = 0;
				outBufLen = 4;
			} else {
				int k;
				for (k = 1; k < 5; ++k) {
					do {
						inBuf[k] = str.getChar();
					} while (Lexer.isSpace(inBuf[k]));
					if (inBuf[k] == '~' || inBuf[k] == -1)
						break;
				}
				// A short final group of k digits yields k - 1 bytes; e.g. two digits followed by
				// '~' give one byte.
				outBufLen = k - 1;
				if (k < 5 && (inBuf[k] == '~' || inBuf[k] == -1)) {
					// Missing positions are padded with 'u', which counts as digit 84.
					for (; k < 5; ++k)
						inBuf[k] = 'u';
					eof = true;
				}
				int t = 0;
				// t can pass the int range while summing, but only its low 32 bits are split out
				// below, and int wraparound keeps those exact.
				for (k = 0; k < 5; ++k)
					t = t * 85 + (inBuf[k] - 0x21);
				for (k = 3; k >= 0; --k) {
					outBuf[k] = t & 0xff;
					t >>>= 8;
				}
			}
		}
		return outBuf[outBufPtr];
	}

	String getPSFilter(int psLevel, String indent) {
		String s;
		if (psLevel < 2) {
			return null;
		}
		if ((s = str.getPSFilter(psLevel, indent)) == null) {
			return null;
		}
		s += indent + "/ASCII85Decode filter\n";
		return s;
	}

	boolean isBinary(boolean last) {
		return str.isBinary(false);
	}
}
