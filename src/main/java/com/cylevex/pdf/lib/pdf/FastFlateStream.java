/*
 * Inflates a zlib-compressed stream with java.util.zip.Inflater. reset pulls the whole underlying
 * stream into memory and starts a new Inflater on it, so reset must run before any read. getChar,
 * lookChar and read then draw from that inflater. A one-byte lookahead held by lookChar is handed
 * out first by the next getChar or read.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

//------------------------------------------------------------------------
// FastFlateStream
//------------------------------------------------------------------------

public class FastFlateStream extends FilterStream {

	FastFlateStream(PDFStream str, int pr, int col, int comp, int bits) {
		super(str);
		predictor = pr;
		columns = col;
		colors = comp;
		bitsPerComponent = bits;

	}

	@Override
	void reset() {
		bLookedChar = false;

		byte[] compressed = null;
		// File and decrypt streams are read in one readFully call; any other stream is copied a
		// byte at a time until EOF.
		if (str instanceof FileStream) {
			FileStream s = (FileStream) str;
			s.reset();
			compressed = s.readFully();
			s.close();
		} else if (str instanceof DecryptStream) {
			DecryptStream s = (DecryptStream) str;
			s.reset();
			compressed = s.readFully();
			s.close();
		} else {
			str.reset();
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			for (int c; (c = str.getChar()) != EOF;)
				out.write((byte) c);
			str.close();
			compressed = out.toByteArray();
		}
		// Any previous inflater is ended to release its native resources before a new one is made.
		if (inflater != null)
			inflater.end();
		inflater = new Inflater();
		inflater.setInput(compressed);
	}

	@Override
	void close() {
		super.close();
		if (inflater != null)
			inflater.end();
		inflater = null;
	}

	@Override
	int getChar() {
		int b = EOF;
		if (bLookedChar) {
			bLookedChar = false;
			return lookedChar & 0xff;
		}
		byte[] c = new byte[1];
		int result = 0;
		// Returns EOF once the inflater finishes, and also on malformed or truncated data rather than
		// throwing.
		while (result < 1 && !inflater.finished()) {
			try {
				result = inflater.inflate(c);
				if (result == 1) {
					b = c[0] & 0xff;
					break;
				}
				// All compressed data was given at reset, so needing input with no output means
				// the data is spent and EOF is returned.
				if (inflater.needsInput())
					break;

			} catch (DataFormatException throwable) {
				return EOF;
			}
		}
		return b;
	}

	@Override
	int lookChar() {
		int b = EOF;
		if (bLookedChar)
			return lookedChar & 0xff;
		byte[] c = new byte[1];
		int result = 0;
		while (result < 1 && !inflater.finished()) {
			try {
				result = inflater.inflate(c);
				if (result == 1) {
					b = c[0] & 0xff;
					// The peeked byte is kept so that the next getChar or read returns it instead
					// of inflating again.
					lookedChar = c[0];
					bLookedChar = true;
					break;
				}
				if (inflater.needsInput())
					break;

			} catch (DataFormatException throwable) {
				return EOF;
			}
		}
		return b;

	}

	@Override
	public int read(byte[] buf, int offset, int len) throws IOException
	{
		int result = 0;
		// A pending peeked byte fills the first slot before the rest is inflated.
		if (bLookedChar && len > 0) {
			bLookedChar = false;
			buf[offset] = (byte) lookedChar;
			result = 1;
		}
		while (result < len && !inflater.finished()) {
			try {
				int r = inflater.inflate(buf, offset + result, len - result);
				// Zero output means the input is spent or a dictionary is needed, so the partial
				// count is returned. Unlike getChar, bad data throws IOException here.
				if (r == 0)
					break;
				result += r;
			} catch (DataFormatException throwable) {
				throw new IOException("Invalid flate stream.");
			}
		}
		return result;
	}

	@Override
	boolean isBinary(boolean last) {
		return false;
	}

	boolean bLookedChar = false;

	int lookedChar;
	Inflater inflater;
	int predictor; // predictor
	int columns; // number of columns
	int colors; // number of color components per sample
	int bitsPerComponent; // number of bits per color component
}
