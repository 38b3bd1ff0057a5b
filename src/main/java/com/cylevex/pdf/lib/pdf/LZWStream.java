/*
 * Decodes LZW-compressed data from the wrapped stream one code at a time into a sequence buffer,
 * which getChar and lookChar hand out byte by byte. Codes start 9 bits wide and widen to 12 as the
 * table fills; code 256 clears the table and 257 ends the data. When a predictor is configured and
 * valid, it is built with this stream as its source, and getChar and lookChar return its output.
 * getRawChar always returns the LZW output directly.
 */
package com.cylevex.pdf.lib.pdf;

class LZWStream extends FilterStream {

	LZWStream(PDFStream strA, int predictor, int columns, int colors,
			int bits, int earlyA) {
		super(strA);
		if (predictor != 1) {
			pred =
				new StreamPredictor(this, predictor, columns, colors,
						bits);
			if (!pred.isOk()) {
				pred = null;
			}
		} else {
			pred = null;
		}
		early = earlyA;
		eof = false;
		inputBits = 0;
		clearTable();
	}

	void reset() {
		str.reset();
		eof = false;
		inputBits = 0;
		clearTable();
	}

	int getChar() {
		int c;

		if (pred != null) {
			return pred.getChar();
		}
		if (eof) {
			return -1;
		}
		if (seqIndex >= seqLength) {
			if (!processNextCode()) {
				return -1;
			}
		}
		c = seqBuf[seqIndex++] & 0xff;
		return c;
	}

	int lookChar() {
		if (pred != null) {
			return pred.lookChar();
		}
		if (eof) {
			return -1;
		}
		if (seqIndex >= seqLength) {
			if (!processNextCode()) {
				return -1;
			}
		}
		return seqBuf[seqIndex] & 0xff;
	}

	int getRawChar() {
		int c;

		if (eof) {
			return -1;
		}
		if (seqIndex >= seqLength) {
			if (!processNextCode()) {
				return -1;
			}
		}
		c = seqBuf[seqIndex++] & 0xff;
		return c;
	}

	/**
	 * Each code other than a clear adds a table entry made of the previous sequence plus the first
	 * byte of the current one; the first code after a clear adds none. A code equal to nextCode
	 * names the entry being defined right now, so it decodes to the previous sequence, still in
	 * seqBuf, followed by that sequence's first byte.
	 */
	private boolean processNextCode() {
		int code;
		int nextLength;
		int i, j;

		while (true) {

			// get the next code
			if ((code = getCode()) == -1 || code == 257) {
				eof = true;
				return false;
			}

			// process the next code
			if (code == 256) {
				clearTable();
			} else {
				if (nextCode >= 4097) {
					PDFError
							.error(
									getPos(),
									"Bad LZW stream - expected clear-table code");
					clearTable();
				}
				nextLength = seqLength + 1;
				if (code < 256) {
					seqBuf[0] = (byte) code;
					seqLength = 1;
				} else if (code < nextCode) {
					seqLength = table.length[code];
					// Entries form chains: following head links backward fills seqBuf from its
					// end, and the last link reached is a literal byte.
					for (i = seqLength - 1, j = code; i > 0; --i) {
						seqBuf[i] = table.tail[j];
						j = table.head[j];
					}
					seqBuf[0] = (byte) j;
				} else if (code == nextCode) {
					seqBuf[seqLength] = newChar;
					++seqLength;
				} else {
					PDFError.error(getPos(),
							"Bad LZW stream - unexpected code");
					eof = true;
					return false;
				}
				newChar = seqBuf[0];
				if (first) {
					first = false;
				} else {
					table.length[nextCode] = nextLength;
					table.head[nextCode] = prevCode;
					table.tail[nextCode] = newChar;
					++nextCode;
					// With early set to 1 the width grows one code sooner: nextCode 511 already
					// switches to 10 bits, while early 0 waits for 512.
					if (nextCode + early == 512) {
						nextBits = 10;
					} else if (nextCode + early == 1024) {
						nextBits = 11;
					} else if (nextCode + early == 2048) {
						nextBits = 12;
					}
				}
				prevCode = code;

				// reset buffer
				seqIndex = 0;
				return true;
			}
		}
	}

	private void clearTable() {
		nextCode = 258;
		nextBits = 9;
		seqIndex = seqLength = 0;
		first = true;
	}

	private int getCode() {
		int c;
		int code;

		// Bytes enter inputBuf at its low end, and codes are taken from the top, most significant
		// bit first.
		while (inputBits < nextBits) {
			if ((c = str.getChar()) == -1) {
				return -1;
			}
			inputBuf = (inputBuf << 8) | (c & 0xff);
			inputBits += 8;
		}
		code = (inputBuf >>> (inputBits - nextBits)) & ((1 << nextBits) - 1);
		inputBits -= nextBits;
		return code;
	}

	String getPSFilter(int psLevel, String indent) {
		String s;

		if (psLevel < 2 || pred != null) {
			return null;
		}
		if ((s = str.getPSFilter(psLevel, indent)) == null) {
			return null;
		}
		s += indent + "<< ";
		// EarlyChange defaults to 1 in this filter, so only the non-default value 0 is written.
		if (early == 0) {
			s += "/EarlyChange 0 ";
		}
		s += ">> /LZWDecode filter\n";
		return s;
	}

	boolean isBinary(boolean last) {
		return str.isBinary(true);
	}

	//------------------------------------------------------------------------

	private StreamPredictor pred; // predictor
	private int early; // early parameter
	private boolean eof; // true if at eof
	private int inputBuf; // input buffer
	private int inputBits; // number of bits in input buffer
	private LZWDecodeTab table =
			new LZWDecodeTab(); // decoding table
	private int nextCode; // next code to be used
	private int nextBits; // number of bits in next code word
	private int prevCode; // previous code used in stream
	private byte newChar; // next char to be added to table
	private byte[] seqBuf = new byte[4097]; // buffer for current sequence
	private int seqLength; // length of current sequence
	private int seqIndex; // index into current sequence
	private boolean first; // first code after a table clear

	private static class LZWDecodeTab {
		int[] length = new int[4097];
		int[] head = new int[4097];
		byte[] tail = new byte[4097];
	}

	};
