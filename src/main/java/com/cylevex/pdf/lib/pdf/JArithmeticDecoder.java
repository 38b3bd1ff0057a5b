package com.cylevex.pdf.lib.pdf;

/**
 * The MQ arithmetic decoder of JBIG2 (T.88 annex E) and JPEG 2000 (T.800 annex C), with the
 * JBIG2 integer and symbol ID procedures (T.88 annex A) on top. The per-context states live in
 * a JArithmeticDecoderStats.
 */
class JArithmeticDecoder {

	JArithmeticDecoder() {
		str = null;
		dataLen = 0;
		limitStream = false;
	}

	/**
	 * Reads from str for as long as it has data; past its end the input is 0xff bytes.
	 */
	void setStream(PDFStream strA) {
		str = strA;
		dataLen = 0;
		limitStream = false;
	}

	/**
	 * Reads at most dataLenA bytes from str; past them the input is 0xff bytes.
	 */
	void setStream(BufStream strA, int dataLenA) {
		str = strA;
		dataLen = dataLenA;
		limitStream = true;
	}

	/**
	 * Starts decoding at the stream's current position (INITDEC: c = B << 16, BYTEIN, c <<= 7,
	 * CT -= 7, A = 0x8000; the first byte is brought in here by byteIn too, after a virtual byte
	 * 0, so that every byte enters c through byteIn).
	 */
	void start() {
		int i;

		c = 0;
		ct = 0;
		fillBits = 0;
		fillC = 0;
		buf0 = 0;
		buf1 = readByte();
		byteIn();
		for (i = 0; i < 8; ++i) {
			shiftC();
		}
		byteIn();
		for (i = 0; i < 7; ++i) {
			shiftC();
		}
		a = 0x8000;
	}

	/**
	 * Goes on decoding with dataLenA more bytes from the stream's current position, as if they
	 * followed the bytes read so far. Where 0xff fill was read past the old limit, the new bytes
	 * take its place: in the look-ahead, and in c, where they are brought in again at the same
	 * points of the decoding as the fill was.
	 */
	void restart(int dataLenA) {
		int oldDataLen = dataLen;
		int shifts, realC, i;

		dataLen = dataLenA;
		if (fillBits > 0) {
			shifts = fillShifts;
			realC = c - fillC;
			c = 0;
			ct = 0;
			fillBits = 0;
			fillC = 0;
			buf0 = fillPrevByte;
			buf1 = readByte();
			for (i = 0; i < shifts; ++i) {
				if (ct == 0) {
					byteIn();
				}
				shiftC();
			}
			c += realC;
		} else if (oldDataLen == -1) {
			// only the look-ahead byte was fill
			buf1 = readByte();
		}
	}

	/**
	 * Skips the bytes of a limited stream that decoding left unread.
	 */
	void cleanup() {
		if (limitStream) {
			while (dataLen > 0) {
				readByte();
			}
		}
	}

	/**
	 * Decodes one bit with the context cx of stats (DECODE).
	 */
	int decodeBit(int cx, JArithmeticDecoderStats stats) {
		int bit;
		int iCx = stats.iCxTab[cx] & 0xff;
		int mpsCx = stats.mpsCxTab[cx];
		int qe = qeTab[iCx];

		a -= qe;
		if ((c >>> 16) < qe) {
			// the lower sub-interval, normally the LPS
			if (a < qe) {
				// conditional exchange: it is the MPS
				bit = mpsCx;
				stats.iCxTab[cx] = (byte) nmpsTab[iCx];
			} else {
				bit = 1 - mpsCx;
				if (switchTab[iCx] != 0) {
					stats.mpsCxTab[cx] = (byte) bit;
				}
				stats.iCxTab[cx] = (byte) nlpsTab[iCx];
			}
			a = qe;
			renorm();
		} else {
			c -= qe << 16;
			if ((a & 0x8000) == 0) {
				if (a < qe) {
					// conditional exchange: it is the LPS
					bit = 1 - mpsCx;
					if (switchTab[iCx] != 0) {
						stats.mpsCxTab[cx] = (byte) bit;
					}
					stats.iCxTab[cx] = (byte) nlpsTab[iCx];
				} else {
					bit = mpsCx;
					stats.iCxTab[cx] = (byte) nmpsTab[iCx];
				}
				renorm();
			} else {
				bit = mpsCx;
			}
		}
		return bit;
	}

	/**
	 * Decodes a signed integer with the integer arithmetic decoding procedure. Returns
	 * JBIG2Stream.JBIG2READERROR for the out-of-band value.
	 */
	int decodeInt(JArithmeticDecoderStats stats) {
		int s;
		int v;
		int i;

		prev = 1;
		s = decodeIntBit(stats);
		if (decodeIntBit(stats) != 0) {
			if (decodeIntBit(stats) != 0) {
				if (decodeIntBit(stats) != 0) {
					if (decodeIntBit(stats) != 0) {
						if (decodeIntBit(stats) != 0) {
							v = 0;
							for (i = 0; i < 32; ++i) {
								v = (v << 1) | decodeIntBit(stats);
							}
							v += 4436;
						} else {
							v = 0;
							for (i = 0; i < 12; ++i) {
								v = (v << 1) | decodeIntBit(stats);
							}
							v += 340;
						}
					} else {
						v = 0;
						for (i = 0; i < 8; ++i) {
							v = (v << 1) | decodeIntBit(stats);
						}
						v += 84;
					}
				} else {
					v = 0;
					for (i = 0; i < 6; ++i) {
						v = (v << 1) | decodeIntBit(stats);
					}
					v += 20;
				}
			} else {
				v = decodeIntBit(stats);
				v = (v << 1) | decodeIntBit(stats);
				v = (v << 1) | decodeIntBit(stats);
				v = (v << 1) | decodeIntBit(stats);
				v += 4;
			}
		} else {
			v = decodeIntBit(stats);
			v = (v << 1) | decodeIntBit(stats);
		}

		if (s != 0) {
			if (v == 0) {
				return JBIG2Stream.JBIG2READERROR;
			}
			return -v;
		}
		return v;
	}

	/**
	 * Decodes a symbol ID of codeLen bits (IAID).
	 */
	int decodeIAID(int codeLen, JArithmeticDecoderStats stats) {
		int i;

		prev = 1;
		for (i = 0; i < codeLen; ++i) {
			prev = (prev << 1) | decodeBit(prev, stats);
		}
		return prev - (1 << codeLen);
	}

	/**
	 * Decodes one row of a generic region with template 0 or 2 and the nominal AT pixels, no
	 * typical prediction and no skipping. prev1 and prev2 hold the two rows above, most recent
	 * first, and cur gets the new row, all in run form: the lengths of alternating white and
	 * black runs, starting with a white run that may be empty; pixels past w count as white.
	 * The run that reaches w ends the row, so the row has no trailing empty run. Returns the
	 * number of runs written to cur.
	 */
	int decodeFastRuns(short[] cur, short[] prev1, short[] prev2, int templ, int w,
			JArithmeticDecoderStats stats) {
		int x;
		int bit;
		int r0, r1, r2;
		int color, runStart, n;

		if (line1 == null || line1.length < w + 8) {
			line1 = new byte[w + 8];
			line2 = new byte[w + 8];
		}
		runsToPixels(prev1, w, line1);
		runsToPixels(prev2, w, line2);

		n = 0;
		color = 0;
		runStart = 0;
		r0 = 0;
		if (templ == 0) {
			// r2: row y-2, x-2..x+2; r1: row y-1, x-3..x+3; r0: row y, x-4..x-1
			r2 = (line2[0] << 2) | (line2[1] << 1) | line2[2];
			r1 = (line1[0] << 3) | (line1[1] << 2) | (line1[2] << 1) | line1[3];
			for (x = 0; x < w; ++x) {
				bit = decodeBit((((r2 >> 1) & 0x07) << 13) | (((r1 >> 1) & 0x1f) << 8) | (r0 << 4)
						| ((r1 & 1) << 3) | ((r1 >> 4) & 4) | ((r2 & 1) << 1) | (r2 >> 4), stats);
				if (bit != color) {
					cur[n++] = (short) (x - runStart);
					runStart = x;
					color = bit;
				}
				r2 = ((r2 << 1) | line2[x + 3]) & 0x1f;
				r1 = ((r1 << 1) | line1[x + 4]) & 0x7f;
				r0 = ((r0 << 1) | bit) & 0x0f;
			}
		} else {
			// r2: row y-2, x-1..x+1; r1: row y-1, x-2..x+2; r0: row y, x-2..x-1
			r2 = (line2[0] << 1) | line2[1];
			r1 = (line1[0] << 2) | (line1[1] << 1) | line1[2];
			for (x = 0; x < w; ++x) {
				bit = decodeBit((r2 << 7) | ((r1 >> 1) << 3) | (r0 << 1) | (r1 & 1), stats);
				if (bit != color) {
					cur[n++] = (short) (x - runStart);
					runStart = x;
					color = bit;
				}
				r2 = ((r2 << 1) | line2[x + 2]) & 0x07;
				r1 = ((r1 << 1) | line1[x + 3]) & 0x1f;
				r0 = ((r0 << 1) | bit) & 0x03;
			}
		}
		if (runStart < w) {
			cur[n++] = (short) (w - runStart);
		}
		return n;
	}

	/**
	 * Expands a row in run form to one byte per pixel, 1 for black, with white past w.
	 */
	private static void runsToPixels(short[] runs, int w, byte[] line) {
		int x = 0;
		int i = 0;
		int end;
		byte color = 0;

		while (x < w) {
			end = x + runs[i++];
			if (end > w) {
				end = w;
			}
			while (x < end) {
				line[x++] = color;
			}
			color ^= 1;
		}
		for (x = w; x < w + 8; ++x) {
			line[x] = 0;
		}
	}

	//------------------------------------------------------------------------

	private int decodeIntBit(JArithmeticDecoderStats stats) {
		int bit = decodeBit(prev, stats);
		if (prev < 0x100) {
			prev = (prev << 1) | bit;
		} else {
			prev = (((prev << 1) | bit) & 0x1ff) | 0x100;
		}
		return bit;
	}

	private int readByte() {
		if (limitStream) {
			--dataLen;
			if (dataLen < 0) {
				return 0xff;
			}
		}
		return str.getChar() & 0xff;
	}

	/**
	 * Brings the next byte into c (BYTEIN). After 0xff a byte carries 7 bits; 0xff followed by a
	 * byte above 0x8f is a marker, which is not passed, and 1 bits are fed instead. Bits that
	 * come from fill past the limit of a limited stream are also kept in fillC, for restart.
	 */
	private void byteIn() {
		if (limitStream && dataLen < 0) {
			// buf1, or buf0 and buf1, are fill; either way 0xff00 goes into c
			if (fillBits == 0) {
				fillPrevByte = buf0;
				fillShifts = 0;
			}
			fillBits += 8;
			fillC += 0xff00;
		}
		if (buf0 == 0xff) {
			if (buf1 > 0x8f) {
				c += 0xff00;
				ct = 8;
			} else {
				buf0 = buf1;
				buf1 = readByte();
				c += buf0 << 9;
				ct = 7;
			}
		} else {
			buf0 = buf1;
			buf1 = readByte();
			c += buf0 << 8;
			ct = 8;
		}
	}

	// RENORMD
	private void renorm() {
		do {
			if (ct == 0) {
				byteIn();
			}
			a <<= 1;
			shiftC();
		} while ((a & 0x8000) == 0);
	}

	private void shiftC() {
		c <<= 1;
		--ct;
		if (fillBits > 0) {
			fillC <<= 1;
			++fillShifts;
		}
	}

	//------------------------------------------------------------------------

	private PDFStream str;
	private int dataLen; // bytes left of a limited stream; below 0 once past them
	private boolean limitStream;
	private int buf0, buf1; // the last byte brought into c, and the byte after it
	private int c, a; // code and interval registers; the upper 16 bits of c are Chigh
	private int ct; // bits left before the next byteIn
	private int prev; // context of decodeInt and decodeIAID
	private int fillBits; // bits of fill brought into c since the first one
	private int fillShifts; // shifts of c since then
	private int fillC; // the fill's part of c
	private int fillPrevByte; // buf0 when the first fill came in
	private byte[] line1, line2; // decodeFastRuns's rows above, one byte per pixel

	// T.88 table E.1 / T.800 table C.2: Qe, next index after an MPS and an LPS, MPS switch
	private static final int[] qeTab = {
		0x5601, 0x3401, 0x1801, 0x0ac1, 0x0521, 0x0221, 0x5601, 0x5401,
		0x4801, 0x3801, 0x3001, 0x2401, 0x1c01, 0x1601, 0x5601, 0x5401,
		0x5101, 0x4801, 0x3801, 0x3401, 0x3001, 0x2801, 0x2401, 0x2201,
		0x1c01, 0x1801, 0x1601, 0x1401, 0x1201, 0x1101, 0x0ac1, 0x09c1,
		0x08a1, 0x0521, 0x0441, 0x02a1, 0x0221, 0x0141, 0x0111, 0x0085,
		0x0049, 0x0025, 0x0015, 0x0009, 0x0005, 0x0001, 0x5601
	};

	private static final int[] nmpsTab = {
		1, 2, 3, 4, 5, 38, 7, 8, 9, 10, 11, 12, 13, 29, 15, 16,
		17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
		33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 45, 46
	};

	private static final int[] nlpsTab = {
		1, 6, 9, 12, 29, 33, 6, 14, 14, 14, 17, 18, 20, 21, 14, 14,
		15, 16, 17, 18, 19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
		30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 46
	};

	private static final int[] switchTab = {
		1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
}
