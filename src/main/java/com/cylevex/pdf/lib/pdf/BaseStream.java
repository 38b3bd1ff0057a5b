/*
 * Abstract stream that keeps its dictionary and returns itself as both its base and its undecoded
 * stream. Subclasses supply the start offset, moveStart and makeSubStream, and isBinary returns
 * the caller's flag unchanged.
 */
package com.cylevex.pdf.lib.pdf;

/**********************************************************************
 * BaseStream
 **********************************************************************/

abstract class BaseStream extends PDFStream {

	private PDFDict dict;

	BaseStream(PDFDict dictA) {
		dict = dictA;
	}

	abstract PDFStream makeSubStream(int start, boolean limited, int length, PDFDict dict);

	boolean isBinary(boolean last) {
		return last;
	}

	BaseStream getBaseStream() {
		return this;
	}

	PDFStream getUndecodedStream() {
		return this;
	}

	abstract int getStart();

	public PDFDict getDict() {
		return dict;
	}

	String getFileName() {
		return null;
	}

	abstract void moveStart(int start);
}
