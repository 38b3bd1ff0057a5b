/*
 * Reads fixed-width unsigned values from a PDF stream, most significant bit first, keeping the
 * unread bits of the last byte between calls.
 */
package com.cylevex.pdf.lib.pdf;

// -------------------------------------------------------------------------------------
// GfxShadingBitBuf
// -------------------------------------------------------------------------------------

class GfxShadingBitBuf extends Object {
    GfxShadingBitBuf(PDFStream streamA) {
	stream = streamA;
	stream.reset();
	bitBuf = 0;
	nBits = 0;
    }

    void close() {
	stream.close();
    }

    /**
     * Example: reading 3 then 2 bits from byte 0xB4 (10110100) returns 5 (101), leaving 5 bits,
     * and then returns 2 (10). At end of stream it returns null and drops any partly read value.
     */
    Long getBits(int n) {
	long x; // support 4 byte longs (32 bits)
	int c;

	if (nBits >= n) {
	    x = (bitBuf >> (nBits - n)) & ((1 << n) - 1);
	    nBits -= n;
	} else {
	    x = 0;
	    if (nBits > 0) {
		x = bitBuf & ((1 << nBits) - 1);
		n -= nBits;
		nBits = 0;
	    }
	    while (n > 0) {
		c = stream.getChar();
		bitBuf = c;
		if (c == -1) {
		    nBits = 0;
		    return null;
		}
		if (n >= 8) {
		    x = (x << 8) | c;
		    n -= 8;
		} else {
		    x = (x << n) | (c >> (8 - n));
		    nBits = 8 - n;
		    n = 0;
		}
	    }
	}
	return new Long(x & 0xffffffffL);
    }

    /**
     * Discards leftover bits, so the next read starts at a byte boundary.
     */
    void flushBits() {
	bitBuf = 0;
	nBits = 0;
    }

    private PDFStream stream;
    private int bitBuf;
    private int nBits;
};
