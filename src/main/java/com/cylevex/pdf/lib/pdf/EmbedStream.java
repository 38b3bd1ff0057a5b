/*
 * Reads stream data either straight from a lexer's raw characters or from an underlying stream,
 * which may stop after a fixed byte count. When a lexer is given it takes precedence, and the
 * length limit is not applied to it. Repositioning, substreams and start offsets are not supported
 * and throw InternalException, while reset and close do nothing.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;

//------------------------------------------------------------------------
// EmbedStream
//------------------------------------------------------------------------

class EmbedStream extends BaseStream {

	EmbedStream(PDFStream strA, Lexer lexerA, PDFDict dictA, boolean limitedA,
			int lengthA) {
		super(dictA);
		str = strA;
		lexer = lexerA;
		limited = limitedA;
		length = lengthA;
	}

	@Override
	PDFStream makeSubStream(int start, boolean limited, int length,
			PDFDict dict) {
		throw new InternalException("called makeSubStream() on EmbedStream");
	}

	@Override
	void reset() {
	}

	@Override
	void close() {
	}

	/**
	 * length counts down per char only on the stream path, so a limited stream reports EOF after
	 * exactly length chars.
	 */
	@Override
	int getChar() {
		if (lexer != null) {
			return lexer.getRawChar();
		} else if (limited && length == 0) {
			return EOF;
		} else {
			--length;
			return str.getChar();
		}
	}

	@Override
	int lookChar() {
		// Peeking does not use up length.
		if (lexer != null) {
			return lexer.lookRawChar();
		} else if (limited && length == 0) {
			return EOF;
		} else {
			return str.lookChar();
		}
	}

	@Override
	public int read(byte[] bs, int off, int len) throws IOException
	{
		if( lexer != null )
		{
			int c;
			int n = 0;
			// Copies raw lexer chars one at a time. EOF is returned only when nothing was read;
			// otherwise the partial count is returned.
			while ( n < len )
			{
				if ( (c = lexer.getRawChar() ) == EOF)
					return n == 0 ? EOF : n;
				else
					bs[off++] = (byte)c; 
				n++;
			}
			return n;
		}
		else
		{
			int nRead = len;
			// With limited set and length 0, the end of data is reported.
			if( limited && length == 0 )
				return EOF;
			// Caps the bulk read at the remaining length, so with 10 bytes left and len 64 at most
			// 10 bytes are read.
			if( limited && length < nRead )
				nRead = length;
			int nResult = str.read(bs, off, nRead);
			length -= nResult;
			return nResult;
		}
	}

	@Override
	int getPos() {
		return (lexer != null) ? lexer.getPos() : str.getPos();
	}

	@Override
	void setPos(int pos, int dir) {
		throw new InternalException("called setPos() on EmbedStream");
	}

	@Override
	int getStart() {
		throw new InternalException("called getStart() on EmbedStream");
	}

	@Override
	void moveStart(int start) {
		throw new InternalException("called moveStart() on EmbedStream");
	}

	private PDFStream str;
	private Lexer lexer;
	private boolean limited;
	private int length;
}
