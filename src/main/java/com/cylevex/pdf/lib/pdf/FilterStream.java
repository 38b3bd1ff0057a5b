/*
 * Base for streams that decode another stream. Closing, position, the dictionary and the base or
 * undecoded stream are all passed on to the wrapped str, which getNextStream exposes. setPos is
 * refused with InternalException.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// FilterStream
//------------------------------------------------------------------------

abstract class FilterStream extends PDFStream {
	FilterStream(PDFStream strA) {
		str = strA;
	}

	@Override
	void close() {
		str.close();
	}

	@Override
	int getPos() {
		return str.getPos();
	}

	@Override
	void setPos(int pos, int dir) {
		throw new InternalException("called setPos() on FilterStream");
	}

	@Override
	BaseStream getBaseStream() {
		return str.getBaseStream();
	}

	@Override
	PDFStream getUndecodedStream() {
		return str.getUndecodedStream();
	}

	@Override
	public PDFDict getDict() {
		return str.getDict();
	}

	@Override
	PDFStream getNextStream() {
		return str;
	}

	protected PDFStream str;
}
