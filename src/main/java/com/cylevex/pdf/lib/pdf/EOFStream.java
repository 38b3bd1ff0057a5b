/*
 * A filter stream that never yields data: every read and look returns EOF, reset does nothing, it
 * offers no PostScript filter and it reports itself as not binary.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// EOFStream
//------------------------------------------------------------------------

class EOFStream extends FilterStream {

	EOFStream(PDFStream str) {
		super(str);
	}

	@Override
	void reset() {
	}

	@Override
	int getChar() {
		return EOF;
	}

	@Override
	int lookChar() {
		return EOF;
	}

	@Override
	String getPSFilter(int psLevel, String indent) {
		return null;
	}

	@Override
	boolean isBinary(boolean last) {
		return false;
	}

}
