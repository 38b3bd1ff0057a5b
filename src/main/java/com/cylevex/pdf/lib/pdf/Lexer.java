package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// Lexer
//------------------------------------------------------------------------

/**
 * Splits PDF syntax into tokens for Parser. It reads one stream, or a PDFArray of content streams
 * read one after the other. A token never reads past its own last character, so a caller can take
 * the bytes that follow it (stream data, inline image data, xref table lines) from the stream
 * itself.
 */
class Lexer {

	/**
	 * Reads obj, a PDFStream or a PDFArray of PDFStreams. The (first) stream is reset here.
	 */
	Lexer(XRef xref, Object obj) {
		curStr = null;
		streams = null;
		strPtr = -1;
		if (obj instanceof PDFStream) {
			curStr = (PDFStream) obj;
			curStr.reset();
		} else if (obj instanceof PDFArray) {
			streams = (PDFArray) obj;
			nextStream();
		}
	}

	void close() {
		if (curStr != null) {
			curStr.close();
		}
	}

	/**
	 * Fills obj with the next token: integer 1, real 2, name 4 (with its '/'), keyword or
	 * delimiter 5, string 6, boolean 11, end of data 12, error 13, null 14. Names and keywords
	 * are interned.
	 */
	void getObj(PDFObject obj) {
		int c, c2;
		boolean comment;

		// skip white space and comments
		comment = false;
		while (true) {
			if ((c = getChar()) == EOF) {
				obj.type = 12;
				obj.obj = EOFObj.eof;
				return;
			}
			if (comment) {
				if (c == '\r' || c == '\n') {
					comment = false;
				}
			} else if (c == '%') {
				comment = true;
			} else if (specialChars[c] != 1) {
				break;
			}
		}

		switch (c) {

		// number
		case '0': case '1': case '2': case '3': case '4':
		case '5': case '6': case '7': case '8': case '9':
		case '+': case '-': case '.':
			getNum(c, obj);
			break;

		// literal string
		case '(':
			getLiteralString(obj);
			break;

		// name
		case '/':
			getName(obj);
			break;

		// array and procedure punctuation
		case '[':
			setKeyword(obj, "[");
			break;
		case ']':
			setKeyword(obj, "]");
			break;
		case '{':
			setKeyword(obj, "{");
			break;
		case '}':
			setKeyword(obj, "}");
			break;

		// hex string or dict begin
		case '<':
			c2 = lookChar();
			if (c2 == '<') {
				getChar();
				setKeyword(obj, "<<");
			} else {
				getHexString(obj);
			}
			break;

		// dict end
		case '>':
			c2 = lookChar();
			if (c2 == '>') {
				getChar();
				setKeyword(obj, ">>");
			} else {
				PDFError.error(getPos(), "Illegal character '>'");
				setError(obj);
			}
			break;

		// a closing paren outside a string
		case ')':
			PDFError.error(getPos(), "Illegal character ')'");
			setError(obj);
			break;

		// keyword, command, true, false, null
		default:
			getKeyword(c, obj);
			break;
		}
	}

	/**
	 * Reads a number whose first character c is already taken. With a '.' it is a real, otherwise
	 * an integer; an integer beyond the int range becomes a real. A sign or point alone gives 0.
	 */
	private void getNum(int c, PDFObject obj) {
		boolean neg = false;
		boolean real = false;
		long xi = 0;
		double xf = 0;
		double scale;

		if (c == '-') {
			neg = true;
		} else if (c == '.') {
			real = true;
		} else if (c != '+') {
			xi = c - '0';
			xf = xi;
		}
		if (!real) {
			while ((c = curStr.lookChar()) >= '0' && c <= '9') {
				curStr.getChar();
				// xi stops growing once past the int range; xf keeps the value.
				if (xi <= (long) Integer.MAX_VALUE + 1) {
					xi = xi * 10 + (c - '0');
				}
				xf = xf * 10 + (c - '0');
			}
			if (c == '.') {
				curStr.getChar();
				real = true;
			}
		}
		if (!real) {
			if (neg) {
				xi = -xi;
			}
			if (xi >= Integer.MIN_VALUE && xi <= Integer.MAX_VALUE) {
				obj.type = 1;
				obj.intNum = (int) xi;
			} else {
				obj.type = 2;
				obj.floatNum = (float) (neg ? -xf : xf);
			}
			obj.obj = null;
			return;
		}
		scale = 1;
		while ((c = curStr.lookChar()) >= '0' && c <= '9') {
			curStr.getChar();
			scale *= 10;
			xf = xf * 10 + (c - '0');
		}
		xf /= scale;
		obj.type = 2;
		obj.floatNum = (float) (neg ? -xf : xf);
		obj.obj = null;
	}

	/**
	 * Reads a literal string after its '('. Balanced parentheses are kept, escapes are decoded
	 * (\n \r \t \b \f \( \) \\, up to three octal digits, a backslash before an end of line joins
	 * the lines) and an unknown escape keeps the character without the backslash. Each byte
	 * becomes one char.
	 */
	private void getLiteralString(PDFObject obj) {
		StringBuffer buf = new StringBuffer();
		int numParen = 1;
		int c, c2;
		boolean done = false;

		while (!done) {
			c = getChar();
			switch (c) {
			case EOF:
				PDFError.error(getPos(), "Unterminated string");
				done = true;
				break;
			case '(':
				++numParen;
				buf.append((char) c);
				break;
			case ')':
				if (--numParen == 0) {
					done = true;
				} else {
					buf.append((char) c);
				}
				break;
			case '\\':
				c = getChar();
				switch (c) {
				case 'n':
					buf.append('\n');
					break;
				case 'r':
					buf.append('\r');
					break;
				case 't':
					buf.append('\t');
					break;
				case 'b':
					buf.append('\b');
					break;
				case 'f':
					buf.append('\f');
					break;
				case '0': case '1': case '2': case '3':
				case '4': case '5': case '6': case '7':
					c -= '0';
					c2 = lookChar();
					if (c2 >= '0' && c2 <= '7') {
						getChar();
						c = (c << 3) + (c2 - '0');
						c2 = lookChar();
						if (c2 >= '0' && c2 <= '7') {
							getChar();
							c = (c << 3) + (c2 - '0');
						}
					}
					// "\777" overflows a byte; the high bit is dropped.
					buf.append((char) (c & 0xff));
					break;
				case '\r':
					// line continuation, CR or CR LF
					if (lookChar() == '\n') {
						getChar();
					}
					break;
				case '\n':
					break;
				case EOF:
					PDFError.error(getPos(), "Unterminated string");
					done = true;
					break;
				default:
					buf.append((char) c);
					break;
				}
				break;
			default:
				buf.append((char) c);
				break;
			}
		}
		obj.type = 6;
		obj.obj = new PDFString(buf);
	}

	/**
	 * Reads a hex string after its '<'. White space is skipped, another character is reported
	 * and skipped, and an odd last digit is followed by 0.
	 */
	private void getHexString(PDFObject obj) {
		StringBuffer buf = new StringBuffer();
		int c, d;
		int high = -1;

		while (true) {
			c = getChar();
			if (c == '>') {
				break;
			} else if (c == EOF) {
				PDFError.error(getPos(), "Unterminated hex string");
				break;
			} else if (specialChars[c] == 1) {
				continue;
			}
			if (c >= '0' && c <= '9') {
				d = c - '0';
			} else if (c >= 'A' && c <= 'F') {
				d = c - 'A' + 10;
			} else if (c >= 'a' && c <= 'f') {
				d = c - 'a' + 10;
			} else {
				PDFError.error(getPos(), "Illegal character <" + Integer.toHexString(c) + "> in hex string");
				continue;
			}
			if (high < 0) {
				high = d;
			} else {
				buf.append((char) ((high << 4) | d));
				high = -1;
			}
		}
		if (high >= 0) {
			buf.append((char) (high << 4));
		}
		obj.type = 6;
		obj.obj = new PDFString(buf);
	}

	/**
	 * Reads a name after its '/'; "#xx" stands for the byte with hex code xx. The name keeps its
	 * '/'.
	 */
	private void getName(PDFObject obj) {
		StringBuffer buf = new StringBuffer();
		int c, c1, d1, d2;

		buf.append('/');
		while ((c = curStr.lookChar()) != EOF && specialChars[c] == 0) {
			curStr.getChar();
			if (c == '#' && (d1 = hexDigit(c1 = curStr.lookChar())) >= 0) {
				curStr.getChar();
				if ((d2 = hexDigit(curStr.lookChar())) >= 0) {
					curStr.getChar();
					buf.append((char) ((d1 << 4) | d2));
				} else {
					// a single digit is kept as written
					buf.append('#');
					buf.append((char) c1);
				}
			} else {
				buf.append((char) c);
			}
		}
		obj.type = 4;
		obj.obj = buf.toString().intern();
	}

	/**
	 * Reads a run of regular characters starting with c: true and false give booleans, null the
	 * null object, anything else a keyword.
	 */
	private void getKeyword(int c, PDFObject obj) {
		StringBuffer buf = new StringBuffer();
		String s;

		buf.append((char) c);
		while ((c = curStr.lookChar()) != EOF && specialChars[c] == 0) {
			curStr.getChar();
			buf.append((char) c);
		}
		s = buf.toString();
		if (s.equals("true")) {
			obj.type = 11;
			obj.obj = Boolean.TRUE;
		} else if (s.equals("false")) {
			obj.type = 11;
			obj.obj = Boolean.FALSE;
		} else if (s.equals("null")) {
			obj.type = 14;
			obj.obj = null;
		} else {
			setKeyword(obj, s.intern());
		}
	}

	private static void setKeyword(PDFObject obj, String s) {
		obj.type = 5;
		obj.obj = s;
	}

	private static void setError(PDFObject obj) {
		obj.type = 13;
		obj.obj = ErrorObj.error;
	}

	private static int hexDigit(int c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		return -1;
	}

	/**
	 * Skips the rest of the line, including its end: LF, CR, or CR LF.
	 */
	void skipToNextLine() {
		int c;

		while (true) {
			c = getChar();
			if (c == EOF || c == '\n') {
				return;
			}
			if (c == '\r') {
				if (lookChar() == '\n') {
					getChar();
				}
				return;
			}
		}
	}

	/**
	 * Skips one character.
	 */
	void skipChar() {
		getChar();
	}

	int getPos() {
		return (curStr != null) ? curStr.getPos() : -1;
	}

	void setPos(int pos) {
		if (curStr != null) {
			curStr.setPos(pos);
		}
	}

	/**
	 * The stream being read; for an array, the current one.
	 */
	PDFStream getStream() {
		return curStr;
	}

	/**
	 * Percentage read: the streams already done plus the position in the current one, taken from
	 * its base stream.
	 */
	int getProgress() {
		int n, done, len, progress;
		double frac;
		BaseStream base;

		if (curStr == null) {
			return 0;
		}
		if (streams != null) {
			n = streams.getLength();
			done = strPtr;
		} else {
			n = 1;
			done = 0;
		}
		frac = 0;
		base = curStr.getBaseStream();
		if (base != null && (len = base.getLength()) > 0) {
			frac = (base.getPos() - base.getStart()) / (double) len;
			if (frac < 0) {
				frac = 0;
			} else if (frac > 1) {
				frac = 1;
			}
		}
		progress = (int) (100 * (done + frac) / n);
		return Math.max(0, Math.min(100, progress));
	}

	/**
	 * Next raw byte, as for inline image data; crosses into the next stream of an array.
	 */
	int getRawChar() {
		return getChar();
	}

	int lookRawChar() {
		return lookChar();
	}

	/**
	 * True for the PDF white-space characters: NUL, tab, LF, FF, CR and space. False for EOF and
	 * anything above 255.
	 */
	static boolean isSpace(int c) {
		return c >= 0 && c <= 255 && specialChars[c] == 1;
	}

	/**
	 * Reads on into the next stream of the array at the end of the current one. Tokens of
	 * regular characters read curStr alone, so the end of a stream also ends such a token.
	 */
	private int getChar() {
		int c;

		if (curStr == null) {
			return EOF;
		}
		while ((c = curStr.getChar()) == EOF && nextStream()) {
		}
		return c;
	}

	private int lookChar() {
		int c;

		if (curStr == null) {
			return EOF;
		}
		while ((c = curStr.lookChar()) == EOF && nextStream()) {
		}
		return c;
	}

	/**
	 * Moves to the next stream of the array, closing the current one and resetting the new one.
	 * Elements that are not streams are passed over. Returns false when none is left; the last
	 * stream then stays current.
	 */
	private boolean nextStream() {
		Object obj;

		if (streams == null) {
			return false;
		}
		while (strPtr + 1 < streams.getLength()) {
			obj = streams.get(++strPtr);
			if (obj instanceof PDFStream) {
				if (curStr != null) {
					curStr.close();
				}
				curStr = (PDFStream) obj;
				curStr.reset();
				return true;
			}
		}
		return false;
	}

	private static final int EOF = PDFStream.EOF;

	/**
	 * 1 for white space, 2 for delimiters, 0 for regular characters.
	 */
	private static final byte[] specialChars = new byte[256];

	static {
		specialChars[0x00] = 1;
		specialChars['\t'] = 1;
		specialChars['\n'] = 1;
		specialChars['\f'] = 1;
		specialChars['\r'] = 1;
		specialChars[' '] = 1;
		specialChars['('] = 2;
		specialChars[')'] = 2;
		specialChars['<'] = 2;
		specialChars['>'] = 2;
		specialChars['['] = 2;
		specialChars[']'] = 2;
		specialChars['{'] = 2;
		specialChars['}'] = 2;
		specialChars['/'] = 2;
		specialChars['%'] = 2;
	}

	private PDFArray streams; // content streams read one after the other, or null
	private int strPtr; // index of curStr in streams
	private PDFStream curStr; // stream being read
}
