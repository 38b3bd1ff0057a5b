package com.cylevex.pdf.lib.pdf;

import java.util.Arrays;

//------------------------------------------------------------------------
// CCITTFaxStream
//------------------------------------------------------------------------

/**
 * The CCITTFaxDecode filter (ITU-T T.4 and T.6). K &lt; 0 is Group 4 (two-dimensional), K = 0
 * Group 3 one-dimensional and K &gt; 0 Group 3 mixed, where a tag bit before each line selects
 * one- or two-dimensional coding. getChar yields the rows packed eight pixels to a byte, a row
 * padded to a whole byte; black pixels are 1 bits when BlackIs1 is true and 0 bits otherwise.
 * readRunLine hands out a row as its colour change positions instead.
 */
class CCITTFaxStream extends FilterStream {

	CCITTFaxStream(PDFStream strA, int encodingA, boolean endOfLineA,
			boolean byteAlignA, int columnsA, int rowsA,
			boolean endOfBlockA, boolean blackIs1A) {
		super(strA);
		encoding = encodingA;
		endOfLine = endOfLineA;
		byteAlign = byteAlignA;
		columns = columnsA;
		if (columns < 1) {
			columns = 1;
		}
		rows = rowsA;
		endOfBlock = endOfBlockA;
		blackIs1 = blackIs1A;
		// at most columns change positions, then three end entries
		refLine = new int[columns + 4];
		codingLine = new int[columns + 4];
		rowBytes = (columns + 7) / 8;
		rowBuf = new byte[rowBytes];
		init();
	}

	boolean getBlackIs1() {
		return blackIs1;
	}

	void reset() {
		str.reset();
		init();
	}

	private void init() {
		eof = false;
		damaged = false;
		row = 0;
		inputBuf = 0;
		inputBits = 0;
		// the line above the first one is all white
		nChanges = 0;
		codingLine[0] = codingLine[1] = codingLine[2] = columns;
		rowPtr = rowBytes;
	}

	int getChar() {
		if (rowPtr >= rowBytes) {
			if (!readRow()) {
				return -1;
			}
			packRow();
		}
		return rowBuf[rowPtr++] & 0xff;
	}

	int lookChar() {
		if (rowPtr >= rowBytes) {
			if (!readRow()) {
				return -1;
			}
			packRow();
		}
		return rowBuf[rowPtr] & 0xff;
	}

	/**
	 * Decodes the next row into buf as its run limits: buf[0] is 0, then come the positions where
	 * the colour changes, the first one from white to black, and last the column count. So
	 * buf[0..1], buf[2..3], ... bound the white runs and buf[1..2], buf[3..4], ... the black
	 * runs, a run being empty where its two limits are equal. buf needs room for columns + 2
	 * entries. Returns the number of entries, or -1 when no row is left.
	 */
	int readRunLine(short[] buf) {
		if (!readRow()) {
			return -1;
		}
		// a row read this way is not handed out again by getChar
		rowPtr = rowBytes;
		buf[0] = 0;
		for (int i = 0; i < nChanges; ++i) {
			buf[i + 1] = (short) codingLine[i];
		}
		buf[nChanges + 1] = (short) columns;
		return nChanges + 2;
	}

	boolean isBinary(boolean last) {
		return str.isBinary(true);
	}

	//------------------------------------------------------------------------

	/**
	 * Decodes one row into codingLine: nChanges change positions, the even-numbered ones where
	 * white turns black and the odd-numbered ones where black turns white, strictly rising and
	 * below columns, followed by three entries of columns. Returns false at the end of the data.
	 */
	private boolean readRow() {
		boolean twoDim, gotEOL;
		int code;

		if (eof) {
			return false;
		}
		// without an end-of-block pattern the data ends after Rows rows
		if (!endOfBlock && rows > 0 && row >= rows) {
			eof = true;
			return false;
		}

		// the last row becomes the reference row
		int[] tmp = refLine;
		refLine = codingLine;
		codingLine = tmp;

		if (encoding < 0) {
			if (damaged) {
				// a two-dimensional row cannot be decoded without the row above it
				eof = true;
				return false;
			}
			if (byteAlign) {
				inputBits &= ~7;
			}
			// EOFB (two end-of-line codes), or fill bits up to the end of the data
			if (eolFollows(0)) {
				eof = true;
				return false;
			}
			twoDim = true;
		} else {
			if (damaged) {
				// resume at the next end-of-line code, if the rows have them
				if (!endOfLine && !eolFollows(0)) {
					eof = true;
					return false;
				}
				while ((code = lookBits(12)) != 1 && code != -1) {
					eatBits(1);
				}
				eatBits(12);
				damaged = false;
				gotEOL = true;
			} else {
				gotEOL = skipEOL();
			}
			// RTC (end-of-line codes in a row, after each a tag bit when K > 0), or an
			// end-of-line code with nothing but fill bits after it
			if (gotEOL && eolFollows(encoding > 0 ? 1 : 0)) {
				eof = true;
				return false;
			}
			if (byteAlign) {
				inputBits &= ~7;
			}
			if (encoding > 0) {
				if ((code = lookBits(1)) == -1) {
					eof = true;
					return false;
				}
				eatBits(1);
				twoDim = code == 0;
			} else {
				twoDim = false;
			}
		}
		if (lookBits(1) == -1) {
			eof = true;
			return false;
		}

		if (twoDim) {
			decode2DRow();
		} else {
			decode1DRow();
		}
		codingLine[nChanges] = codingLine[nChanges + 1] =
			codingLine[nChanges + 2] = columns;
		++row;
		return true;
	}

	/**
	 * Skips fill bits and an end-of-line code if they come next. Returns true if there was an
	 * end-of-line code. Zero bits not followed by one are left. With EncodedByteAlign the fill
	 * before a row and the zeros its first code begins with, up to 14, can look like one; so
	 * where the rows are not said to have them, fewer zeros count only if they end on a byte
	 * boundary.
	 */
	private boolean skipEOL() {
		int code;

		while (lookBits(24) == 0) {
			eatBits(1);
		}
		if ((code = lookBits(24)) == -1) {
			return false;
		}
		// the end-of-line code is eleven zeros and a one
		int zeros = Integer.numberOfLeadingZeros(code) - 8;
		if (zeros >= 11
				&& (endOfLine || !byteAlign || zeros > 14 || ((inputBits - zeros - 1) & 7) == 0)) {
			eatBits(zeros + 1);
			return true;
		}
		return false;
	}

	/**
	 * Returns true if, after the next skip bits, an end-of-line code (with fill bits before it
	 * or not) comes, or nothing but fill bits up to the end of the data. No row begins so.
	 */
	private boolean eolFollows(int skip) {
		int code = lookBits(24);

		if (code == -1) {
			return true;
		}
		code &= 0xffffff >> skip;
		return code == 0 || Integer.numberOfLeadingZeros(code) - 8 - skip >= 11;
	}

	private void decode1DRow() {
		int a0 = 0;

		nChanges = 0;
		while (a0 < columns) {
			int run = getRun((nChanges & 1) == 0);
			if (run < 0) {
				return;
			}
			a0 += run;
			addChange(a0);
		}
	}

	private void decode2DRow() {
		int a0 = -1; // the imaginary white pixel before the row
		int b1 = 0; // index of b1 in refLine
		int a1, run1, run2;
		boolean white;

		nChanges = 0;
		while (a0 < columns) {
			switch (get2DCode()) {
			case 0: // pass
				if (refLine[b1] < columns) {
					a0 = refLine[b1 + 1];
					b1 += 2;
				} else {
					a0 = columns;
				}
				break;
			case 1: // horizontal
				white = (nChanges & 1) == 0;
				if ((run1 = getRun(white)) < 0 || (run2 = getRun(!white)) < 0) {
					return;
				}
				a1 = (a0 < 0 ? 0 : a0) + run1;
				addChange(a1);
				a0 = a1 + run2;
				addChange(a0);
				while (refLine[b1] <= a0 && refLine[b1] < columns) {
					b1 += 2;
				}
				break;
			case 2: // vertical 0
				a0 = vertical(b1, 0);
				b1 = nextB1(b1, a0);
				break;
			case 3: // vertical R1
				a0 = vertical(b1, 1);
				b1 = nextB1(b1, a0);
				break;
			case 4: // vertical L1
				a0 = vertical(b1, -1);
				b1 = nextB1(b1, a0);
				break;
			case 5: // vertical R2
				a0 = vertical(b1, 2);
				b1 = nextB1(b1, a0);
				break;
			case 6: // vertical L2
				a0 = vertical(b1, -2);
				b1 = nextB1(b1, a0);
				break;
			case 7: // vertical R3
				a0 = vertical(b1, 3);
				b1 = nextB1(b1, a0);
				break;
			case 8: // vertical L3
				a0 = vertical(b1, -3);
				b1 = nextB1(b1, a0);
				break;
			default:
				PDFError.error(getPos(), "Bad 2D code in CCITTFax stream");
				damaged = true;
				return;
			}
		}
	}

	/**
	 * Vertical mode: a1 lies dx from b1, and the colour changes there. Returns the new a0.
	 */
	private int vertical(int b1, int dx) {
		int a1 = refLine[b1] + dx;
		addChange(a1);
		return a1;
	}

	/**
	 * After a colour change at a0, finds b1 again: the first change on the reference row right of
	 * a0 to the colour a0 does not have. It lies at b1 - 1 or later.
	 */
	private int nextB1(int b1, int a0) {
		b1 = b1 > 0 ? b1 - 1 : 1;
		while (refLine[b1] <= a0 && refLine[b1] < columns) {
			b1 += 2;
		}
		return b1;
	}

	/**
	 * Records a colour change at a (nothing at or past the row end). A change where the last one
	 * was cancels both, which leaves an empty run; one left of it is bad data and is treated the
	 * same way.
	 */
	private void addChange(int a) {
		if (a >= columns) {
			return;
		}
		if (a < 0) {
			a = 0;
		}
		if (nChanges > 0 && a <= codingLine[nChanges - 1]) {
			--nChanges;
		} else {
			codingLine[nChanges++] = a;
		}
	}

	/**
	 * Reads one run length of the colour: make-up codes and then a terminating code. Returns -1
	 * on a bad code, and marks the stream damaged.
	 */
	private int getRun(boolean white) {
		int run = 0;
		int code;

		do {
			code = white ? getWhiteCode() : getBlackCode();
			if (code < 0) {
				PDFError.error(getPos(), white ? "Bad white code in CCITTFax stream"
						: "Bad black code in CCITTFax stream");
				damaged = true;
				return -1;
			}
			run += code;
		} while (code >= 64);
		return run;
	}

	private int get2DCode() {
		int code = lookBits(7);
		if (code == -1) {
			return -1;
		}
		short[] p = twoDimTab1[code];
		if (p[0] < 0) {
			return -1;
		}
		eatBits(p[0]);
		return p[1];
	}

	private int getWhiteCode() {
		short[] p;
		int code = lookBits(12);

		if (code == -1) {
			return -1;
		}
		if ((code >> 5) == 0) {
			// starts with seven zero bits
			p = whiteTab1[code & 0x1f];
		} else {
			p = whiteTab2[code >> 3];
		}
		if (p[0] < 0) {
			return -1;
		}
		eatBits(p[0]);
		return p[1];
	}

	private int getBlackCode() {
		short[] p;
		int code = lookBits(13);

		if (code == -1) {
			return -1;
		}
		if ((code >> 7) == 0) {
			// starts with six zero bits
			p = blackTab1[code & 0x7f];
		} else if ((code >> 9) == 0) {
			// starts with four zero bits
			p = blackTab2[((code >> 1) & 0xff) - 64];
		} else {
			p = blackTab3[code >> 7];
		}
		if (p[0] < 0) {
			return -1;
		}
		eatBits(p[0]);
		return p[1];
	}

	/**
	 * Returns the next n bits (n at most 24) without using them up, or -1 when no bit is left.
	 * Near the end the missing bits read as 0.
	 */
	private int lookBits(int n) {
		int c;

		while (inputBits < n) {
			if ((c = str.getChar()) == -1) {
				if (inputBits == 0) {
					return -1;
				}
				return (inputBuf << (n - inputBits)) & ((1 << n) - 1);
			}
			inputBuf = (inputBuf << 8) | c;
			inputBits += 8;
		}
		return (inputBuf >> (inputBits - n)) & ((1 << n) - 1);
	}

	private void eatBits(int n) {
		if ((inputBits -= n) < 0) {
			inputBits = 0;
		}
	}

	/**
	 * Packs codingLine into rowBuf, then rewinds rowPtr.
	 */
	private void packRow() {
		Arrays.fill(rowBuf, (byte) 0);
		// set the black pixels
		for (int i = 0; i < nChanges; i += 2) {
			int x0 = codingLine[i];
			int x1 = codingLine[i + 1];
			if (x0 >= x1) {
				continue;
			}
			int first = x0 >> 3;
			int last = (x1 - 1) >> 3;
			int leftMask = 0xff >> (x0 & 7);
			int rightMask = (0xff << (7 - ((x1 - 1) & 7))) & 0xff;
			if (first == last) {
				rowBuf[first] |= (byte) (leftMask & rightMask);
			} else {
				rowBuf[first] |= (byte) leftMask;
				for (int j = first + 1; j < last; ++j) {
					rowBuf[j] = (byte) 0xff;
				}
				rowBuf[last] |= (byte) rightMask;
			}
		}
		if (!blackIs1) {
			for (int j = 0; j < rowBytes; ++j) {
				rowBuf[j] = (byte) ~rowBuf[j];
			}
		}
		rowPtr = 0;
	}

	//------------------------------------------------------------------------

	private int encoding; // K
	private boolean endOfLine;
	private boolean byteAlign;
	private int columns;
	private int rows; // 0 when not given
	private boolean endOfBlock;
	private boolean blackIs1;

	private boolean eof;
	private boolean damaged; // a bad code spoiled the last row
	private int row; // rows decoded
	private int inputBuf; // bit buffer
	private int inputBits; // bits in inputBuf not used up
	private int[] refLine; // change positions of the row above
	private int[] codingLine; // change positions of the current row
	private int nChanges; // change positions in codingLine
	private byte[] rowBuf; // the current row, packed
	private int rowBytes;
	private int rowPtr; // next byte of rowBuf for getChar

	//------------------------------------------------------------------------
	// code tables
	//
	// Each entry is {bits, value} for the code that the looked-up bits begin with, or {-1, -1}
	// where no code begins so. Run codes have the run length as value; make-up codes are the
	// multiples of 64. The two-dimensional mode values are 0 pass, 1 horizontal, 2 V0, 3 VR1,
	// 4 VL1, 5 VR2, 6 VL2, 7 VR3, 8 VL3.
	//
	// twoDimTab1: 7 bits.
	// whiteTab1: the low 5 of 12 bits that begin with seven zeros (codes of 11 or 12 bits).
	// whiteTab2: 9 bits, for the other white codes.
	// blackTab1: the low 7 of 13 bits that begin with six zeros.
	// blackTab2: the low 8 of 12 bits, less 64, that begin with four zeros but not six.
	// blackTab3: 6 bits, for codes that do not begin with four zeros.
	//------------------------------------------------------------------------

	static final short[][] twoDimTab1 = new short[128][];
	static final short[][] whiteTab1 = new short[32][];
	static final short[][] whiteTab2 = new short[512][];
	static final short[][] blackTab1 = new short[128][];
	static final short[][] blackTab2 = new short[192][];
	static final short[][] blackTab3 = new short[64][];

	// T.4 table 2: terminating codes for runs 0 to 63
	private static final String[] whiteTermCodes = {
		"00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111",
		"10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101",
		"101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100",
		"0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010",
		"00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000",
		"00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
		"00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000",
		"01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100"
	};

	private static final String[] blackTermCodes = {
		"0000110111", "010", "11", "10", "011", "0011", "0010", "00011",
		"000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
		"0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000",
		"00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101", "000001101000", "000001101001",
		"000001101010", "000001101011", "000011010010", "000011010011", "000011010100", "000011010101", "000011010110", "000011010111",
		"000001101100", "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
		"000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111", "000000111000", "000000100111",
		"000000101000", "000001011000", "000001011001", "000000101011", "000000101100", "000001011010", "000001100110", "000001100111"
	};

	// T.4 table 3: make-up codes for runs 64, 128, ..., 1728
	private static final String[] whiteMakeUpCodes = {
		"11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
		"01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100", "011010101",
		"011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000", "010011001",
		"010011010", "011000", "010011011"
	};

	private static final String[] blackMakeUpCodes = {
		"0000001111", "000011001000", "000011001001", "000001011011", "000000110011", "000000110100", "000000110101", "0000001101100",
		"0000001101101", "0000001001010", "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
		"0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101", "0000001011010",
		"0000001011011", "0000001100100", "0000001100101"
	};

	// extended make-up codes for runs 1792, 1856, ..., 2560, the same for both colours
	private static final String[] extMakeUpCodes = {
		"00000001000", "00000001100", "00000001101", "000000010010", "000000010011", "000000010100", "000000010101", "000000010110",
		"000000010111", "000000011100", "000000011101", "000000011110", "000000011111"
	};

	// T.4 table 4 / T.6 table 1: pass, horizontal, V0, VR1, VL1, VR2, VL2, VR3, VL3
	private static final String[] twoDimCodes = {
		"0001", "001", "1", "011", "010", "000011", "000010", "0000011", "0000010"
	};

	static {
		short[] none = {-1, -1};
		Arrays.fill(twoDimTab1, none);
		Arrays.fill(whiteTab1, none);
		Arrays.fill(whiteTab2, none);
		Arrays.fill(blackTab1, none);
		Arrays.fill(blackTab2, none);
		Arrays.fill(blackTab3, none);

		for (int i = 0; i < twoDimCodes.length; ++i) {
			addCode(twoDimTab1, 7, 0x7f, 0, twoDimCodes[i], i);
		}
		for (int i = 0; i < 64; ++i) {
			addWhiteCode(whiteTermCodes[i], i);
			addBlackCode(blackTermCodes[i], i);
		}
		for (int i = 0; i < 27; ++i) {
			addWhiteCode(whiteMakeUpCodes[i], 64 * (i + 1));
			addBlackCode(blackMakeUpCodes[i], 64 * (i + 1));
		}
		for (int i = 0; i < extMakeUpCodes.length; ++i) {
			addWhiteCode(extMakeUpCodes[i], 1792 + 64 * i);
			addBlackCode(extMakeUpCodes[i], 1792 + 64 * i);
		}
	}

	private static void addWhiteCode(String code, int value) {
		if (code.startsWith("0000000")) {
			addCode(whiteTab1, 12, 0x1f, 0, code, value);
		} else {
			addCode(whiteTab2, 9, 0x1ff, 0, code, value);
		}
	}

	private static void addBlackCode(String code, int value) {
		if (code.startsWith("000000")) {
			addCode(blackTab1, 13, 0x7f, 0, code, value);
		} else if (code.startsWith("0000")) {
			addCode(blackTab2, 12, 0xff, 64, code, value);
		} else {
			addCode(blackTab3, 6, 0x3f, 0, code, value);
		}
	}

	/**
	 * Enters the code in every slot whose tabBits-bit lookup begins with it; the slot index is
	 * the lookup masked with mask, less offset.
	 */
	private static void addCode(short[][] tab, int tabBits, int mask, int offset,
			String code, int value) {
		int len = code.length();
		int bits = Integer.parseInt(code, 2) << (tabBits - len);
		short[] entry = {(short) len, (short) value};
		for (int i = 0; i < (1 << (tabBits - len)); ++i) {
			tab[((bits | i) & mask) - offset] = entry;
		}
	}
}
