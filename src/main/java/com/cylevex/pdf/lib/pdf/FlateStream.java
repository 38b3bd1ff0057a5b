package com.cylevex.pdf.lib.pdf;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

//------------------------------------------------------------------------
// FlateStream
//------------------------------------------------------------------------

/**
 * Flate (zlib) decoding with a PNG or TIFF predictor. getChar and lookChar give predicted bytes
 * when pred is set; getRawChar and read give the inflated bytes as they are.
 */
class FlateStream extends FilterStream {

	FlateStream(PDFStream strA, int predictorA, int columnsA, int colorsA, int bitsA) {
		super(strA);
		predictor = predictorA;
		columns = columnsA;
		colors = colorsA;
		bits = bitsA;
		// A predictor that fails its check is dropped, and the data then passes through
		// unpredicted.
		pred = makePredictor();
		inflater = null;
		outPtr = outEnd = 0;
		eof = false;
	}

	/**
	 * Rewinds the compressed data and starts a new inflation; the predictor starts over from a
	 * zero row.
	 */
	@Override
	void reset() {
		str.reset();
		if (inflater != null) {
			inflater.reset();
		}
		outPtr = outEnd = 0;
		eof = false;
		if (pred != null) {
			pred = makePredictor();
		}
	}

	@Override
	void close() {
		super.close();
		if (inflater != null) {
			inflater.end();
		}
		inflater = null;
	}

	@Override
	int getChar() {
		if (pred != null) {
			return pred.getChar();
		}
		return getRawChar();
	}

	@Override
	int lookChar() {
		if (pred != null) {
			return pred.lookChar();
		}
		if (outPtr >= outEnd && !fillBuf()) {
			return EOF;
		}
		return outBuf[outPtr] & 0xff;
	}

	/**
	 * The next inflated byte, never through pred.
	 */
	@Override
	int getRawChar() {
		if (outPtr >= outEnd && !fillBuf()) {
			return EOF;
		}
		return outBuf[outPtr++] & 0xff;
	}

	/**
	 * Reads up to len inflated bytes, without the predictor. Returns the count, short only at end
	 * of data, or -1 when no byte is left.
	 */
	@Override
	public int read(byte[] buf, int off, int len) {
		int n, k;

		n = 0;
		while (n < len) {
			if (outPtr >= outEnd && !fillBuf()) {
				break;
			}
			k = Math.min(len - n, outEnd - outPtr);
			System.arraycopy(outBuf, outPtr, buf, off + n, k);
			outPtr += k;
			n += k;
		}
		if (n > 0 || len == 0) {
			return n;
		}
		return EOF;
	}

	/**
	 * Inflates the next block into outBuf, feeding the inflater from str as it asks. Returns false
	 * at the end of the data; bad data ends it too.
	 */
	private boolean fillBuf() {
		int n, c;

		if (eof) {
			return false;
		}
		if (inflater == null) {
			inflater = new Inflater();
		}
		try {
			while (true) {
				n = inflater.inflate(outBuf, 0, outBuf.length);
				if (n > 0) {
					outPtr = 0;
					outEnd = n;
					return true;
				}
				if (inflater.finished() || !inflater.needsInput()) {
					break;
				}
				for (n = 0; n < inBuf.length && (c = str.getChar()) != EOF; ++n) {
					inBuf[n] = (byte) c;
				}
				if (n == 0) {
					break;
				}
				inflater.setInput(inBuf, 0, n);
			}
		} catch (DataFormatException e) {
			PDFError.error(getPos(), "Bad flate stream");
		}
		eof = true;
		outPtr = outEnd = 0;
		return false;
	}

	private StreamPredictor makePredictor() {
		StreamPredictor p;

		if (predictor == 1) {
			return null;
		}
		p = new StreamPredictor(this, predictor, columns, colors, bits);
		return p.isOk() ? p : null;
	}

	/**
	 * The inflated data may hold any byte value, so the underlying stream is always asked as if it
	 * were the last filter.
	 */
	@Override
	boolean isBinary(boolean last) {
		return str.isBinary(true);
	}

	//------------------------------------------------------------------------

	StreamPredictor pred; // predictor, or null
	private int predictor; // predictor parameters
	private int columns;
	private int colors;
	private int bits;
	private Inflater inflater; // made on first use
	private byte[] inBuf = new byte[flateBufSize]; // compressed bytes for the inflater
	private byte[] outBuf = new byte[flateBufSize]; // inflated bytes
	private int outPtr; // next byte in outBuf
	private int outEnd; // end of the bytes in outBuf
	private boolean eof; // true at the end of the inflated data

	private static final int flateBufSize = 4096;
}
