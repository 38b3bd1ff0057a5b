/*
 * Decodes pairs of hex digits from the wrapped stream into bytes, skipping whitespace. buf holds
 * one decoded byte of look-ahead, with -1 meaning empty, so lookChar can be called repeatedly and
 * getChar consumes the byte. A '>' ends the data and sets eof, after which reads return -1.
 */
package com.cylevex.pdf.lib.pdf;

/**********************************************************************
 * ASCIIHexStream
 **********************************************************************/

class ASCIIHexStream extends FilterStream {

	private int buf;
	private boolean eof;

	ASCIIHexStream(PDFStream strArg) {
		super(strArg);
		buf = -1;
		eof = false;
	}

	void reset() {
		str.reset();
		buf = -1;
		eof = false;
	}

	int getChar() {
		int ch = lookChar();
		buf = -1;
		return ch;
	}

	int lookChar() {
		if (buf != -1)
			return buf;
		if (eof) {
			buf = -1;
			return buf;
		}
		int c1;
		do {
			c1 = str.getChar();
		} while (Lexer.isSpace(c1));
		if (c1 == '>') {
			eof = true;
			buf = -1;
			return buf;
		}
		int c2;
		do {
			c2 = str.getChar();
		} while (Lexer.isSpace(c2));
		// A lone digit before '>' is read as if followed by '0', so "A>" decodes to 0xA0.
		if (c2 == '>') {
			eof = true;
			c2 = '0';
		}
		if (c1 >= '0' && c1 <= '9') {
			buf = (c1 - '0') << 4;
		} else if (c1 >= 'A' && c1 <= 'F') {
			buf = (c1 - 'A' + 10) << 4;
		} else if (c1 >= 'a' && c1 <= 'f') {
			buf = (c1 - 'a' + 10) << 4;
		} else if (c1 == -1) {
			eof = true;
			buf = 0;
		} else {
			// An illegal first digit is reported and counts as zero; an illegal second digit is
			// reported and leaves only the high nibble.
			PDFError.error(getPos(), "Illegal character '" + (char) c1 + "' in ASCIIHex stream");
			buf = 0;
		}
		if (c2 >= '0' && c2 <= '9') {
			buf += c2 - '0';
		} else if (c2 >= 'A' && c2 <= 'F') {
			buf += c2 - 'A' + 10;
		} else if (c2 >= 'a' && c2 <= 'f') {
			buf += c2 - 'a' + 10;
		} else if (c2 == -1) {
			eof = true;
			buf = 0;
		} else {
			PDFError.error(getPos(), "Illegal character '" + (char) c2 + "' in ASCIIHex stream");
		}
		buf &= 0xff;
		return buf;
	}

	String getPSFilter(int psLevel, String indent) {
		String s;
		if (psLevel < 2) {
			return null;
		}
		if ((s = str.getPSFilter(psLevel, indent)) == null) {
			return null;
		}
		s += indent + "/ASCIIHexDecode filter\n";
		return s;
	}

	boolean isBinary(boolean last) {
		return str.isBinary(false);
	}
}
