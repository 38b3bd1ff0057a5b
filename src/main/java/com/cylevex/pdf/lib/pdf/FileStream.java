/*
 * Reads a byte range of a shared RandomAccessFile through a 1024-byte buffer. bufPos is the file
 * offset of buf[0], bufPtr is the next byte within buf and bufEnd is the count of valid bytes, so
 * the current position is bufPos + bufPtr. Every file access seeks and reads while holding the
 * file's lock, so several streams can share one file. When limited is set, reads stop at start +
 * length.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;

//------------------------------------------------------------------------
// FileStream
//------------------------------------------------------------------------

class FileStream extends BaseStream {

	FileStream(RandomAccessFile fA, int startA, boolean limitedA, int lengthA,
			PDFDict dictA) {
		super(dictA);
		f = fA;
		start = startA;
		limited = limitedA;
		length = lengthA;
		bufEnd = bufPtr = 0;
		bufPos = start;
	}

	@Override
	PDFStream makeSubStream(int start, boolean limited, int length,
			PDFDict dict) {
		return new FileStream(f, start, limited, length, dict);
	}

	@Override
	void reset() {
		bufEnd = bufPtr = 0;
		bufPos = start;
	}

	@Override
	void close() {
	}

	@Override
	int getChar() {
		if (bufPtr >= bufEnd && !fillBuf()) {
			return EOF;
		}
		return buf[bufPtr++] & 0xff;
	}

	@Override
	int lookChar() {
		if (bufPtr >= bufEnd && !fillBuf()) {
			return EOF;
		}
		return buf[bufPtr] & 0xff;
	}

	@Override
	public int read(byte[] bs, int off, int len) {
		boolean feof = false;
		int nc;
		int n;

		n = 0;
		while (n < len && !feof) {
			if (bufPtr >= bufEnd) {
				feof = !fillBuf();
			}
			if (bufPtr >= bufEnd) {
				break;
			}
			nc = Math.min(len - n, bufEnd - bufPtr);
			System.arraycopy(buf, bufPtr, bs, off, nc);
			n += nc;
			bufPtr += nc;
			off += nc;
		}
		// Returns EOF only when nothing was copied and bytes were asked for; a zero-length request
		// returns 0.
		if (n > 0 || len == 0)
			return n;
		else
			return EOF;
	}

	@Override
	int getLine(char[] line) {
		int c1, c2;
		int count, size;

		if (bufPtr >= bufEnd && !fillBuf()) {
			return EOF;
		}
		count = 0;
		size = line.length;
		while (true) {
			if (bufPtr >= bufEnd && !fillBuf()) {
				c1 = EOF;
			} else {
				c1 = buf[bufPtr++] & 0xff;
			}
			if (c1 == EOF || c1 == 0x0a) {
				break;
			} else if (c1 == 0x0d) {
				if (bufPtr >= bufEnd && !fillBuf()) {
					c2 = EOF;
				} else {
					c2 = buf[bufPtr] & 0xff;
				}
				if (c2 == 0x0a) {
					++bufPtr;
				}
				break;
			} else {
				if (count < size) {
					line[count] = (char) c1;
				}
				++count;
			}
		}
		if (count < size) {
			return count;
		}
		return size;
	}

	private boolean fillBuf() {
		int n;

		// Moves the window forward past the bytes just used, so bufPos 1000 with bufEnd 1024
		// becomes 2024.
		bufPos += bufEnd;
		bufEnd = bufPtr = 0;
		if (limited && bufPos >= start + length) {
			return false;
		}
		int toRead = fileStreamBufSize;
		// Near the limit the read is shortened. With start 0, length 1500 and bufPos 1024, only
		// 476 bytes are read.
		if (limited && bufPos + fileStreamBufSize >= start + length)
			toRead = start + length - bufPos;

		if ((n = synchSeekRead(buf, 0, toRead)) < 0) {
			return false;
		}
		bufEnd += n;
		if (bufPtr >= bufEnd) {
			return false;
		}
		return true;
	}

	@Override
	int getPos() {
		return bufPos + bufPtr;
	}

	@Override
	void setPos(int pos, int dir) {
		if (dir < 0)
			if ((pos = (length - pos)) < 0)
				pos = 0;
		// Within the current buffer only bufPtr moves; otherwise the buffer is dropped and the
		// next read seeks to pos.
		if (pos >= bufPos && pos < bufPos + bufEnd) {
			bufPtr = pos - bufPos;
		} else {
			bufPos = pos;
			bufEnd = bufPtr = 0;
		}
	}

	@Override
	int getStart() {
		return start;
	}

	@Override
	int getLength() {
		return length;
	}

	@Override
	void moveStart(int delta) {
		start += delta;
		length -= delta;
		bufEnd = bufPtr = 0;
		bufPos = start;
	}

	byte[] readFully() {
		// Reads up to length bytes from the current bufPos in one call, shortened to what is left
		// in the file and never negative.
		int n = length;
		long avail;
		synchronized (f) {
			try {
				avail = f.length() - bufPos;
			} catch (IOException e) {
				throw new PDFIOException(e.getMessage());
			}
		}
		if (n > avail) {
			n = (int) Math.max(avail, 0);
		}
		if (n < 0) {
			n = 0;
		}
		byte[] compressed = new byte[n];
		synchSeekRead(compressed, 0, n);
		return compressed;
	}

	private int synchSeekRead(byte[] buf, int offset, int len) {
		int n = EOF;
		synchronized (f) {
			try {
				f.seek(bufPos);
				n = f.read(buf, offset, len);
			} catch (IOException e) {
				throw new PDFIOException(e.getMessage());
			}
		}
		return n;
	}

	private RandomAccessFile f;
	private int start;
	private boolean limited;
	private int length;
	private byte[] buf = new byte[fileStreamBufSize];

	private int bufPtr;
	private int bufEnd;
	private int bufPos;
	private static final int fileStreamBufSize = 1024;
}
