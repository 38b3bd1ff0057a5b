/*
 * Builds a table that maps PDF object numbers to file offsets or object-stream slots, and uses it
 * to fetch, decrypt and cache objects. The constructor finds the last startxref value and follows
 * each section's /Prev link. It parses classic tables, xref streams and hybrid files into one
 * XRefEntryTable, and the first entry seen for an object wins. A failed chain or a missing /Root
 * makes it rebuild the table by scanning the whole file for "num gen obj" lines. fetch then parses
 * objects on demand, and the encoding helpers escape and optionally encrypt strings written back
 * into the file.
 */
package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.app.Utils;
import com.cylevex.pdf.lib.render.PDFObserver;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class XRef {
	private BaseStream strm;

	/**
	 * Base offset of the PDF data inside strm; xref offsets are relative to it, so every seek adds
	 * it.
	 */
	private int start;

	/**
	 * Merged entries from all sections; a slot whose offset is still -1 has not been filled, so
	 * older sections never overwrite newer ones.
	 */
	private XRefEntryTable entries;

	private PDFRef root;

	private PDFDict trailerDict;

	private int lastXRefPos;

	/**
	 * Positions of "endstream" lines, in ascending file order, collected only by constructXRef;
	 * getStreamEnd binary-searches them.
	 */
	private Vector<Integer> streamEnds;

	/**
	 * Weakly held parsed objects, so the garbage collector may drop them and fetch rebuilds them
	 * on demand.
	 */
	private Hashtable<Integer, WeakReference<Object>> objCache;

	private Hashtable<Integer, WeakReference<GfxImageColorMap>> colorMapCache;

	/**
	 * Result of the most recent section read; the constructor rebuilds the table when the /Prev
	 * chain ends with this false.
	 */
	private boolean ok;

	/**
	 * Fixed 16-byte buffer, which is why setEncryption clamps keyLength to 16.
	 */
	private byte[] fileKey = new byte[16];

	private int keyLength;

	private int encVersion;

	private int encAlgorithm;

	private boolean encrypted;

	/**
	 * Set by readXRefStream to STREAM and raised to HYBRID after a table's /XRefStm stream is
	 * read; otherwise stays STANDARD.
	 */
	private int xrefType;

	private static final int XREF_TYPE_STANDARD = 0;

	private static final int XREF_TYPE_STREAM = 1;

	private static final int XREF_TYPE_HYBRID = 2;

	private int permFlags;

	private boolean ownerPasswordOk;

	private static final int xrefSearchSize = 1024;

	private static final int permPrint = 4;

	private static final int permChange = 8;

	private static final int permCopy = 16;

	private static final int permNotes = 32;

	private static final int permForms = 288;

	private static final int defPermFlags = 65532;

	/**
	 * Each setup step has to finish before the next: the caches and entries exist before any
	 * reading, and trailerDict must be set by reading or rebuilding before /Root is looked up.
	 */
	XRef(BaseStream str, PDFObserver observer) throws DamagedException {
		int pos;
		entries = new XRefEntryTable();

		encrypted = false;
		permFlags = defPermFlags;
		ownerPasswordOk = false;

		objCache = new Hashtable<Integer, WeakReference<Object>>();
		colorMapCache = new Hashtable<Integer, WeakReference<GfxImageColorMap>>();

		strm = str;
		start = strm.getStart();

		// find startxref
		pos = getStartXref();

		// read the xref tables
		if (pos == 0) {
			constructXRef();
		} else {
			// Keeps every visited section offset so a /Prev cycle, such as A to B back to A, ends
			// the loop.
			Vector<Integer> seenPos = new Vector<Integer>();
			do {
				seenPos.addElement(pos);
				pos = readXRef(pos, observer);
				if (observer != null && observer.pdfCancelled()) {
					// A cancelled load returns with root unset and trailerDict possibly null.
					return;
				}
			} while (pos != 0 && !seenPos.contains(pos));
			if (!ok) {
				constructXRef();
			}
		}

		// get the root dictionary (catalog) object
		Object obj;
		obj = trailerDict.lookupNF("/Root");
		if (obj instanceof PDFRef) {
			root = (PDFRef) obj;
		} else {
			// constructXRef sets root itself from the first trailer dictionary it finds that has a
			// /Root reference, or throws.
			constructXRef();
		}

		// Lets indirect values in the trailer, such as /Info, resolve through this table.
		trailerDict.setXRef(this);
	}

	/**
	 * Returns the offset written after the last "startxref" keyword in the searched text, or 0
	 * when no keyword or no parsable number is found. The result is also stored in lastXRefPos.
	 */
	int getStartXref() {
		StringBuffer ret = new StringBuffer(xrefSearchSize);
		int pos, i, n, ch, oldPos, next;
		String s;

		boolean found = false;
		pos = xrefSearchSize;
		do {
			// The window position grows by xrefSearchSize - 8 on each miss. ret is never cleared,
			// so each search covers all the text read so far.
			strm.setPos(pos, -1);
			for (n = 0; n < xrefSearchSize; ++n) {
				if ((ch = strm.getChar()) == -1) {
					break;
				}
				ret.append((char) ch);
			}

			s = ret.toString();

			// find the last occurrence of "startxref"
			for (i = s.indexOf("startxref"); i >= 0; i = next) {
				next = s.indexOf("startxref", i + 9);
				if (next < 0) {
					break;
				}
			}
			if (i >= 0) {
				found = true;
			} else {
				oldPos = pos;
				pos += xrefSearchSize - 8;
				// Stops once the previous window position has passed the stream length, so a file
				// with no keyword ends with i < 0.
				if (oldPos > strm.getLength()) {
					break;
				}

			}

		} while (!found);

		if (i < 0) {
			return 0;
		}

		// Skips the keyword and the whitespace after it, then scans to the next whitespace. For
		// example, "startxref\n4711\n%%EOF" yields the substring "4711".
		for (i += 9; i < s.length() && Lexer.isSpace(s.charAt(i)); ++i)
			;
		for (n = i + 1; n < s.length() && !Lexer.isSpace(s.charAt(n)); ++n)
			;
		try {
			lastXRefPos = Integer.parseInt(s.substring(i, n));
		} catch (NumberFormatException e) {
			return 0;
		} catch (IndexOutOfBoundsException e) {
			return 0;
		}
		return lastXRefPos;
	}

	/**
	 * Parses one section at pos and returns its /Prev offset, or 0 at the end of the chain or on
	 * error. ok tells the two cases apart.
	 */
	private int readXRef(int pos, PDFObserver observer) {
		PDFStream str;
		Parser parser;
		Object obj;

		// start up a parser, parse one token
		ok = false;
		str = strm.makeSubStream(start + pos, false, 0, null);

		// The substream starts at start + pos, so an offset of 0 means the very first byte of the
		// PDF data.
		parser = new Parser(null, new Lexer(null, str), true);
		obj = parser.getObj();

		try {

			// parse an old-style xref table
			if (obj == "xref") {
				ok = true;
				pos = readXRefTable(parser, pos, observer);
				if (observer != null && observer.pdfCancelled()) {
					return 0;
				}
				return pos;

				// parse an xref stream
			} else if (obj instanceof Integer) {
				// An xref stream begins with "num gen obj" followed by the stream object; anything
				// else ends the chain with ok still false.
				if (!(parser.getObj() instanceof Integer)) {
					return 0;
				}
				if (parser.getObj() != "obj") {
					return 0;
				}
				if (!((obj = parser.getObj()) instanceof PDFStream)) {
					return 0;
				}
				ok = true;
				pos = readXRefStream((PDFStream) obj, pos, observer);
				if (observer != null && observer.pdfCancelled()) {
					return 0;
				}
				return pos;

				// something else -- error
			} else {
				return 0;
			}
		} finally {
			parser.close();
		}
	}

	/**
	 * Reads "first count" subsections of fixed 20-byte rows until "trailer", then returns the
	 * trailer's /Prev offset. A /Prev given as a reference contributes its object number.
	 */
	private int readXRefTable(Parser parser, int pos, PDFObserver observer) {
		int first, n, newSize, i1;
		Object obj;
		PDFDict dict;
		int offset = 0, gen = 0;
		int type = 0;
		byte[] bytes;
		int ch, i, j, k1, k2, idx;

		ok = false;

		while (true) {
			obj = parser.lookObj();
			if (obj == "trailer") {
				parser.getObj();
				obj = parser.getObj();
				if (!(obj instanceof PDFDict)) {
					return 0;
				}
				dict = (PDFDict) obj;
				if ((obj = dict.lookupNF("/Prev")) instanceof Integer) {
					pos = (Integer) obj;
				} else if (obj instanceof PDFRef) {
					pos = ((PDFRef) obj).getNum();
				} else {
					pos = 0;
				}
				// Only the first trailer read is kept, which is the newest one because the chain
				// starts at the last startxref.
				if (trailerDict == null) {
					trailerDict = dict;
				}

				ok = true;

				// read the hybrid-style xref stream
				if ((obj = dict.lookup("/XRefStm")) instanceof Integer) {
					readXRef((Integer) obj, observer);
					if (!ok || observer != null && observer.pdfCancelled()) {
						return 0;
					}
					xrefType = XREF_TYPE_HYBRID;
				}
				break;

			} else if (obj instanceof Integer) {
				first = (Integer) parser.getXrefTableObject();
				obj = parser.getXrefTableObject();
				if (!(obj instanceof Integer)) {
					return 0;
				}
				n = (Integer) obj;
				// A negative sum means first + n overflowed int.
				if (first < 0 || n < 0 || first + n < 0) {
					return 0;
				}
				// every entry takes 20 bytes of the file
				if (n > Integer.MAX_VALUE / 20 || n > strm.getLength() / 20) {
					return 0;
				}
				if (first + n > entries.size) {
					// Doubles from the current size, or from 1024, until first + n fits, capped at
					// first + n + 5000. For example, size 0 with first 0 and n 3000 gives 1024,
					// 2048, then 4096. A shift that turns negative signals overflow and aborts the
					// read.
					newSize = entries.size > 0 ? 2 * entries.size : 1024;
					while (first + n > newSize && newSize > 0) {
						newSize <<= 1;
					}
					if (newSize < 0) {
						return 0;
					}
					if (newSize > first + n + 5000) {
						newSize = first + n + 5000;
					}
					entries.setSize(newSize);
				}
				bytes = new byte[n * 20];
				PDFStream stream = parser.makeXrefTableStream(n * 20);
				stream.reset();
				try {
					stream.read(bytes, 0, n * 20);
				} catch (IOException e) {
					return 0;
				}
				stream.close();
				idx = 0;
				// k2 counts rows, and the observer is polled once every 31 rows so that large
				// tables can be cancelled.
				for (i1 = first, k2 = 0, i = 0; i < n; ++i, i1++) {
					++k2;
					if (k2 > 30) {
						k2 = 0;
						if (observer != null && observer.pdfCancelled()) {
							return 0;
						}
					}
					// Row layout: ten ASCII digits of offset, a separator, five digits of
					// generation, a separator, 'n' (110) for in use or 'f' (102) for free, then
					// two end-of-line bytes. Any non-digit makes the whole section fail.
					for (offset = 0, j = 0; j < 10; ++j) {
						k1 = bytes[idx++] & 0xff;
						if (k1 >= 48 && k1 <= 57) {
							offset = offset * 10 + (k1 - 48);
						} else {
							return 0;
						}
					}
					++idx;
					for (gen = 0, j = 0; j < 5; ++j) {
						k1 = bytes[idx++] & 0xff;
						if (k1 >= 48 && k1 <= 57) {
							gen = gen * 10 + (k1 - 48);
						} else {
							return 0;
						}
					}
					++idx;
					ch = bytes[idx++] & 0xff;
					if (ch == 110) {
						type = 1;
					} else if (ch == 102) {
						type = 0;
					} else {
						return 0;
					}
					idx += 2; // skip newline
					// Only unset slots are written, so a newer section that already defined this
					// object keeps its entry.
					if (entries.offsetArray[i1] == -1) {
						entries.offsetArray[i1] = offset;
						entries.genArray[i1] = (short) gen;
						entries.typeArray[i1] = (byte) type;
						// a free entry with generation 65535 at index 1 of a table starting at 1 belongs to object 0
						if (i1 == 1 && first == 1 && offset == 0 && gen == 65535 && type == 0) {
							entries.offsetArray[i1] = -1;
							first = 0;
							i1 = 0;
							entries.offsetArray[i1] = offset;
							entries.genArray[i1] = (short) gen;
							entries.typeArray[i1] = (byte) type;
						}
					}
				}

			} else {
				return 0;
			}
		}
		return pos;
	}

	/**
	 * Reads an xref stream's dictionary and binary rows, and returns its /Prev offset or 0. Like
	 * the table reader, it keeps the first dictionary seen as the trailer.
	 */
	private int readXRefStream(PDFStream xrefStr, int pos, PDFObserver observer) {
		PDFDict dict;

		Object obj;
		PDFArray arr;
		int w[] = new int[3];
		int first;
		int i, n;

		ok = false;
		xrefType = XREF_TYPE_STREAM;

		dict = xrefStr.getDict();

		if ((obj = dict.lookupNF("/Size")) instanceof Integer) {
			n = (Integer) obj;
			if (n < 0) {
				return 0;
			}

			if (n > entries.size) {
				entries.setSize(n);
			}

			// /W holds the byte widths of the type, offset and generation fields; each must be 0
			// to 4, so a field fits in an int.
			if ((obj = dict.lookupNF("/W")) instanceof PDFArray && ((PDFArray) obj).getLength() >= 3) {
				arr = (PDFArray) obj;
				for (i = 0; i < 3; ++i) {
					if (!((obj = arr.get(i)) instanceof Integer)) {
						return 0;
					}
					w[i] = (Integer) obj;
					if (w[i] < 0 || w[i] > 4) {
						return 0;
					}
				}
			} else {
				return 0;
			}

			xrefStr.reset();
			// /Index lists pairs of first object number and count, read in order from the same
			// decoded stream; without /Index one section covers objects 0 to /Size-1.
			if ((obj = dict.lookupNF("/Index")) instanceof PDFArray) {
				arr = (PDFArray) obj;
				for (i = 0; i + 1 < arr.getLength(); i += 2) {
					if (!((obj = arr.get(i)) instanceof Integer)) {
						xrefStr.close();
						return 0;
					}
					first = (Integer) obj;
					if (!((obj = arr.get(i + 1)) instanceof Integer)) {
						xrefStr.close();
						return 0;
					}
					n = (Integer) obj;
					if (first < 0 || n < 0 || !readXRefStreamSection(xrefStr, w, first, n, observer)
							|| (observer != null && observer.pdfCancelled())) {
						xrefStr.close();
						return 0;
					}
				}
			} else if (!readXRefStreamSection(xrefStr, w, 0, n, observer) || (observer != null && observer.pdfCancelled())) {
				xrefStr.close();
				return 0;
			}

			if ((obj = dict.lookupNF("/Prev")) instanceof Integer) {
				pos = (Integer) obj;
			} else {
				pos = 0;
			}

			if (trailerDict == null) {
				trailerDict = dict;
			}
			ok = true;

		} else {
			return 0;
		}

		xrefStr.close();
		return pos;
	}

	/**
	 * Decodes n rows of the stream into slots first to first+n-1 and returns false on a short
	 * stream, an unknown type or cancellation. Table growth follows the same doubling and capping
	 * as readXRefTable.
	 */
	private boolean readXRefStreamSection(PDFStream xrefStr, int[] w, int first, int n, PDFObserver observer) {
		int newSize, type, offset, gen, i, objNum, j, k, ch;

		if (first + n < 0) {
			return false;
		}

		if (first + n > entries.size) {
			newSize = entries.size > 0 ? 2 * entries.size : 1024;
			while (first + n > newSize && newSize > 0) {
				newSize <<= 1;
			}
			if (newSize < 0) {
				return false;
			}
			if (newSize > first + n + 5000) {
				newSize = first + n + 5000;
			}
			entries.setSize(newSize);
		}

		// check for an optimized form where PNG predictor is used and read data directly from stream
		boolean fastmode = true;
		// The fast path needs exactly one type byte, a 2-to-4-byte offset and one generation byte,
		// so a row is n1 + 2 data bytes.
		if (w[0] != 1 || w[1] < 2 || w[1] > 4 || w[2] != 1) {
			fastmode = false;
		} else if (!(xrefStr instanceof FlateStream)) {
			fastmode = false;
		} else {
			FlateStream flStr = (FlateStream) xrefStr;
			if(flStr.pred==null || flStr.pred.getPredictorValue() < 10) {
				fastmode = false;
			} else if (!(flStr.getBaseStream() instanceof FileStream)) {
				fastmode = false;
			}
		}

		if (!fastmode) {
			for (objNum = first, k = 0, i = 0; i < n; ++i, objNum++) {
				++k;
				if (k > 30) {
					k = 0;
					if (observer != null && observer.pdfCancelled()) {
						return false;
					}
				}
				if (w[0] == 0) {
					type = 1;
				} else {
					// Fields are big-endian. With w = [1,2,1], the bytes 01 00 0F 00 give type 1,
					// offset 15 and generation 0. A zero type width defaults each entry to type 1.
					for (type = 0, j = 0; j < w[0]; ++j) {
						if ((ch = xrefStr.getChar()) == -1) {
							return false;
						}
						type = (type << 8) + ch;
					}
				}
				for (offset = 0, j = 0; j < w[1]; ++j) {
					if ((ch = xrefStr.getChar()) == -1) {
						return false;
					}
					offset = (offset << 8) + ch;
				}
				for (gen = 0, j = 0; j < w[2]; ++j) {
					if ((ch = xrefStr.getChar()) == -1) {
						return false;
					}
					gen = (gen << 8) + ch;
				}
				if (entries.offsetArray[objNum] == -1) {
					switch (type) {
					case 0:
						entries.offsetArray[objNum] = offset;
						entries.genArray[objNum] = (short) gen;
						entries.typeArray[objNum] = 0;
						break;
					case 1:
						entries.offsetArray[objNum] = offset;
						entries.genArray[objNum] = (short) gen;
						entries.typeArray[objNum] = 1;
						break;
					case 2:
						entries.offsetArray[objNum] = offset;
						entries.genArray[objNum] = (short) gen;
						entries.typeArray[objNum] = 2;
						break;
					default:
						return false;
					}
				}
			}
		} else {
			// Treats buf as raw PNG-filtered rows, one filter byte plus n1 + 2 data bytes each,
			// and undoes the filters here. The predictor's line array stands for the previous
			// decoded row.
			FlateStream flStr = (FlateStream) xrefStr;
			int n1 = w[1];
			int bufSize = (n1 + 2 + 1);
			// Guards the n * bufSize allocation against int overflow.
			if (n > Integer.MAX_VALUE / bufSize) {
				return false;
			}
			byte[] buf = new byte[n * bufSize];

			// read all bytes from stream
			flStr.read(buf, 0, buf.length);
			int idx = 0;
			int[] pred = flStr.pred.getPredLine();
			for (objNum = first, k = 0, i = 0; i < n; ++i, objNum++) {
				++k;
				if (k > 30) {
					k = 0;
					if (observer != null && observer.pdfCancelled()) {
						return false;
					}
				}
				int fct = buf[idx++]; // predictor function

				// SUB adds the already-decoded byte to the left, modulo 256; the first byte has no
				// left neighbour and is taken as is.
				if (fct == 1) { // SUB
					pred[0] = buf[idx++] & 0xff;
					type = pred[0];
					pred[1] = (buf[idx++] & 0xff) + pred[0] & 0xff;
					offset = pred[1] & 0xff;
					pred[2] = (buf[idx++] & 0xff) + pred[1] & 0xff;
					offset = (offset << 8) + pred[2];
					int off = 3;
					if (n1 >= 3) {
						pred[off] = (buf[idx++] & 0xff) + pred[off - 1] & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					if (n1 >= 4) {
						pred[off] = (buf[idx++] & 0xff) + pred[off - 1] & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					pred[off] = (buf[idx++] & 0xff) + pred[off - 1] & 0xff;
					gen = pred[off];
				} else if (fct == 2) { // UP
					pred[0] = (pred[0]) + (buf[idx++] & 0xff) & 0xff;
					type = pred[0];
					pred[1] = pred[1] + (buf[idx++] & 0xff) & 0xff;
					offset = pred[1] & 0xff;
					pred[2] = pred[2] + (buf[idx++] & 0xff) & 0xff;
					offset = (offset << 8) + pred[2];
					int off = 3;
					if (n1 >= 3) {
						pred[off] = (pred[off]) + (buf[idx++] & 0xff) & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					if (n1 >= 4) {
						pred[off] = (pred[off]) + (buf[idx++] & 0xff) & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					pred[off] = pred[off] + (buf[idx++] & 0xff) & 0xff;
					gen = pred[off];
				} else if (fct == 3) { // AVG
					pred[0] = (pred[0] >>> 1) + (buf[idx++] & 0xff) & 0xff;
					type = pred[0];
					pred[1] = ((pred[0] + pred[1]) >>> 1) + (buf[idx++] & 0xff) & 0xff;
					offset = pred[1] & 0xff;
					pred[2] = ((pred[1] + pred[2]) >>> 1) + (buf[idx++] & 0xff) & 0xff;
					offset = (offset << 8) + pred[2];
					int off = 3;
					if (n1 >= 3) {
						pred[off] = ((pred[off - 1] + pred[off]) >>> 1) + (buf[idx++] & 0xff) & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					if (n1 >= 4) {
						pred[off] = ((pred[off - 1] + pred[off]) >>> 1) + (buf[idx++] & 0xff) & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					pred[off] = ((pred[off - 1] + pred[off]) >>> 1) + (buf[idx++] & 0xff) & 0xff;
					gen = pred[off];
				} else if (fct == 4) { // PAETH
					int left = 0;
					int upLeft = 0;
					int bytesPerPixel = w[0] + w[1] + w[2];
					for (int ii = 0; ii < bytesPerPixel; ii++) {
						int raw = buf[idx++] & 0xff;
						int up = pred[ii];
						int p = left + up - upLeft;
						int pA = p - left;
						if (pA < 0) {
							pA = -pA;
						}
						int pB = p - up;
						if (pB < 0) {
							pB = -pB;
						}
						int pC = p - upLeft;
						if (pC < 0) {
							pC = -pC;
						}
						if (pA <= pB && pA <= pC) {
							pred[ii] = (left + raw & 0xff);
						} else if (pB <= pC) {
							pred[ii] = (up + raw & 0xff);
						} else {
							pred[ii] = (upLeft + raw & 0xff);
						}
						upLeft = up;
						left = pred[ii];
					}
					type = pred[0];
					offset = (pred[1] << 8) + pred[2];
					int off = 3;
					if (n1 >= 3) {
						offset = (offset << 8) + pred[off++];
					}
					if (n1 >= 4) {
						offset = (offset << 8) + pred[off++];
					}
					gen = pred[off];
				} else {
					pred[0] = buf[idx++] & 0xff;
					type = pred[0];
					pred[1] = buf[idx++] & 0xff;
					offset = pred[1];
					pred[2] = buf[idx++] & 0xff;
					offset = (offset << 8) + pred[2];
					int off = 3;
					if (n1 >= 3) {
						pred[off] = buf[idx++] & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					if (n1 >= 4) {
						pred[off] = buf[idx++] & 0xff;
						offset = (offset << 8) + pred[off++];
					}
					pred[off] = buf[idx++] & 0xff;
					gen = pred[off];
				}

				if (entries.offsetArray[objNum] == -1) {
					switch (type) {
					case 0:
						entries.offsetArray[objNum] = offset;
						entries.genArray[objNum] = (short) gen;
						entries.typeArray[objNum] = 0;
						break;
					case 1:
						entries.offsetArray[objNum] = offset;
						entries.genArray[objNum] = (short) gen;
						entries.typeArray[objNum] = 1;
						break;
					case 2:
						entries.offsetArray[objNum] = offset;
						entries.genArray[objNum] = (short) gen;
						entries.typeArray[objNum] = 2;
						break;
					default:
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Rebuilds the table by scanning every line of the stream. "trailer" lines supply the root,
	 * "num gen obj" lines supply object offsets, and "endstream" lines supply stream ends. It
	 * throws DamagedException if no trailer with a /Root reference is found by end of file.
	 */
	private void constructXRef() throws DamagedException {
		int pos;
		char[] tempStr = new char[1024];
		Parser parser;
		Object obj;
		PDFDict dict;
		boolean gotRoot;
		String s;
		int num, gen, newSize;
		int skip, end;

		PDFError.error(-1, "PDF file is damaged - attempting to reconstruct xref table...");
		gotRoot = false;

		// Discards anything the failed chain stored, so only the scan's own findings remain.
		entries = new XRefEntryTable();
		streamEnds = new Vector<Integer>();

		strm.reset();
		while (true) {
			pos = strm.getPos();
			if ((skip = strm.getLine(tempStr)) < 0) {
				if (!gotRoot) {
					PDFError.error(-1, "Couldn't find trailer dictionary");
					throw new DamagedException();
				}
				return;
			}
			s = new String(tempStr, 0, skip);
			for (skip = 0; skip < s.length() && Lexer.isSpace(s.charAt(skip) & 0xff); ++skip)
				;
			if (skip > 0) {
				s = s.substring(skip, s.length());
			}
			if (s.startsWith("trailer")) {
				// The dictionary is parsed from just after the 7-character "trailer" keyword. Each
				// later trailer that has a /Root replaces the earlier one.
				parser = new Parser(null, new Lexer(null, strm.makeSubStream(pos + 7, false, 0, null)), false);
				if ((obj = parser.getObj()) instanceof PDFDict) {
					dict = (PDFDict) obj;
					if ((obj = dict.lookupNF("/Root")) instanceof PDFRef) {
						root = (PDFRef) obj;
						trailerDict = dict;
						gotRoot = true;
					}
				}
				parser.close();
			} else if (s.length() > 0 && s.charAt(0) >= '0' && s.charAt(0) <= '9') {
				// "<num> <gen> obj"
				skip = 0;
				end = skip;
				do {
					end++;
				} while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9');
				try {
					num = Integer.parseInt(s.substring(skip, end));
				} catch (NumberFormatException e) {
					continue;
				}

				skip = end;
				if (!(skip < s.length() && Lexer.isSpace(s.charAt(skip)))) {
					continue;
				}
				do {
					skip++;
				} while (skip < s.length() && Lexer.isSpace(s.charAt(skip)));
				if (!(skip < s.length() && s.charAt(skip) >= '0' && s.charAt(skip) <= '9')) {
					continue;
				}
				end = skip;
				do {
					end++;
				} while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9');
				try {
					gen = Integer.parseInt(s.substring(skip, end));
				} catch (NumberFormatException e) {
					continue;
				}
				skip = end;
				if (!(skip < s.length() && Lexer.isSpace(s.charAt(skip)))) {
					continue;
				}
				do {
					skip++;
				} while (skip < s.length() && Lexer.isSpace(s.charAt(skip)));
				if (!(s.startsWith("obj", skip))) {
					continue;
				}

				if (num >= entries.size) {
					// Rounds the size up to a multiple of 256 above num. For example, num 300
					// gives (301 + 255) & ~255 = 512.
					newSize = (num + 1 + 255) & ~255;
					if (newSize < 0) {
						PDFError.error(-1, "Bad object number");
						throw new com.cylevex.pdf.lib.pdf.DamagedException();
					}
					entries.setSize(newSize);
				}
				// A later definition of an object replaces a free slot or an equal or lower
				// generation, so the last copy in the file is used.
				if (entries.typeArray[num] == 0 || gen >= entries.genArray[num]) {
					entries.offsetArray[num] = pos - start;
					entries.genArray[num] = (short) gen;
					entries.typeArray[num] = 1;
				}
			} else if (s.startsWith("endstream")) {
				streamEnds.addElement(new Integer(pos));
			}
		}
	}

	/**
	 * Switches fetch and encodeText to encrypted mode. Only the first keyLength bytes of the key
	 * are copied, and keyLength is clamped to the 16-byte fileKey buffer.
	 */
	void setEncryption(int permFlagsA, boolean ownerPasswordOkA, byte[] fileKeyA, int keyLengthA, int encVersionA,
						int encAlgorithmA) {
		int i;

		encrypted = true;
		permFlags = permFlagsA;
		ownerPasswordOk = ownerPasswordOkA;
		if (keyLengthA <= 16) {
			keyLength = keyLengthA;
		} else {
			keyLength = 16;
		}
		for (i = 0; i < keyLength; ++i) {
			fileKey[i] = fileKeyA[i];
		}
		encVersion = encVersionA;
		encAlgorithm = encAlgorithmA;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * A correct owner password grants the permission unless the caller asks to ignore it;
	 * otherwise the permission bit in permFlags decides.
	 */
	boolean okToPrint(boolean ignoreOwnerPW) {
		return ((!ignoreOwnerPW && ownerPasswordOk) || (permFlags & permPrint) != 0);
	}

	boolean okToChange(boolean ignoreOwnerPW) {
		return ((!ignoreOwnerPW && ownerPasswordOk) || (permFlags & permChange) != 0);
	}

	boolean okToCopy(boolean ignoreOwnerPW) {
		return ((!ignoreOwnerPW && ownerPasswordOk) || (permFlags & permCopy) != 0);
	}

	boolean okToAddNotes(boolean ignoreOwnerPW) {
		return ((!ignoreOwnerPW && ownerPasswordOk) || (permFlags & permNotes) != 0);
	}

	/**
	 * True when either bit of the two-bit permForms mask is set.
	 */
	boolean okToFillForms(boolean ignoreOwnerPW) {
		return ((!ignoreOwnerPW && ownerPasswordOk) || (permFlags & permForms) != 0);
	}

	Object getCatalog() {
		return fetch(root);
	}

	/**
	 * Returns the parsed object, or null for an out-of-range number, a free entry, a generation
	 * mismatch or a malformed header.
	 */
	public Object fetch(PDFRef ref) {
		XRefEntry e;
		Parser parser;
		Object obj1, obj2, obj3;

		if (ref.getNum() < 0 || ref.getNum() >= entries.size) {
			return null;
		}
		e = entries.get(ref.getNum());

		switch (e.type) {
		case XRefEntry.uncompressed:
			if (e.gen != ref.getGen()) {
				return null;
			}
			// read the object
			parser = new Parser(this, new Lexer(this, strm.makeSubStream(start + e.offset, false, 0, null)), true);
			try {
				obj1 = parser.getObj();
				obj2 = parser.getObj();
				obj3 = parser.getObj();
				// The header at the offset must repeat the requested number and generation
				// followed by "obj", which catches stale or wrong offsets.
				if (!(obj1 instanceof Integer) || ((Integer) obj1) != ref.getNum() || !(obj2 instanceof Integer)
						|| ((Integer) obj2) != ref.getGen() || obj3 != "obj") {
					return null;
				}

				// Strings and streams are decrypted with the object's own number and generation
				// when the file is encrypted.
				obj1 = parser.getObj(encrypted ? fileKey : null, encAlgorithm, keyLength, ref.getNum(), ref.getGen());
				return obj1;
			} finally {
				parser.close();
			}

		// Compressed entries store the object-stream number in offset and the index within that
		// stream in gen.
		case XRefEntry.compressed:
			if (ref.getGen() != 0) {
				return null;
			}

			ObjectStream objstr;
			// The cache key is shifted by entries.size so that it lies above every valid object
			// number. Because the cache holds weak references, a collected stream is simply parsed
			// again.
			if ((objstr = (ObjectStream) objCacheGet(e.offset + entries.size)) == null) {
				objstr = new ObjectStream(this, e.offset);
				objCachePut(e.offset + entries.size, objstr);
			}

			return objstr.getObject(e.gen, ref.getNum());

		default:
			return null;
		}

	}

	public Object getDocInfo() {
		return trailerDict.lookup("/Info");
	}
	
	public Object getDocInfoNF() {
		return trailerDict.lookupNF("/Info");
	}
	
	int getNumObjects() {
		return entries.size;
	}

	int getLastXRefPos() {
		return lastXRefPos;
	}

	void setLastXRefPos(int pos) {
		lastXRefPos = pos;
	}

	PDFRef getRoot() {
		return root;
	}

	/**
	 * Returns the smallest recorded endstream position at or after streamStart, or 0 when none was
	 * recorded or all lie before it. For example, ends [100, 500, 900] with start 450 narrow to b
	 * = 1 and return 500.
	 */
	int getStreamEnd(int streamStart) {
		int a, b, m;

		if (streamEnds == null) {
			return 0;
		}

		if (streamEnds == null || streamEnds.isEmpty() || streamStart > streamEnds.lastElement().intValue()) {
			return 0;
		}
		a = -1;
		b = streamEnds.size() - 1;
		// invariant: streamEnds[a] < streamStart <= streamEnds[b]
		while (b - a > 1) {
			m = (a + b) / 2;
			if (streamStart <= ((Integer) streamEnds.get(m)).intValue()) {
				b = m;
			} else {
				a = m;
			}
		}

		return ((Integer) streamEnds.get(b)).intValue();
	}

	PDFDict getTrailerDict() {
		return trailerDict;
	}

	boolean isXRefStream() {
		return (xrefType == XREF_TYPE_STREAM);
	}

	boolean isXRefHybird() {
		return xrefType == XREF_TYPE_HYBRID;
	}

	/**
	 * Produces the bytes to place inside a literal string of object num, gen. When encrypted, it
	 * formats first, then encrypts with that object's key and escapes the ciphertext.
	 */
	public byte[] encodeText(String val, int num, int gen) {
		byte[] result = formatContentString(val);
		
		if (encrypted) {
			result = escapeEncryptedData(encryptData(result, num, gen));
		}
		
		return result;
	}

	/**
	 * Runs data through DecryptStream in encrypting mode, keyed by the file key and this object's
	 * number and generation.
	 */
	public byte [] encryptData(byte [] data, int num1, int gen1) {
		MemStream s = new MemStream(data, 0, data.length,null);
		Object obj = null;
		DecryptStream enc = new DecryptStream(s, fileKey, encAlgorithm, keyLength, num1, gen1);
		enc.setEncrypting(true);
		enc.reset();
		
		return enc.readFully();
	}
	
	/**
	 * Non-ASCII text becomes UTF-16BE after the FE FF marker, with parenthesis and backslash bytes
	 * escaped. The buffer of 4 * length + 2 bytes covers the worst case where every byte is
	 * escaped. Any exception falls through to the ASCII path.
	 */
	private static byte[] formatContentString(String val) {
		if (Utils.hasNonASCIIChars(val)) {
			byte [] bt = new byte[val.length()*4+2];
			int counter = 0;
			
			try {
				byte [] bt2 = val.getBytes("UTF-16BE");
				
				bt[counter++] = (byte)0xFE;
				bt[counter++] = (byte)0xFF;
				int l = bt2.length;
				
				for (int i = 0; i < l; i+=2) {
					byte b1 = bt2[i];
					byte b2 = bt2[i+1];
					
					if (b1 == '(' || b1 == ')' || b1 == '\\') {
						bt[counter++] = '\\';
					}
					bt[counter++] = b1;
					if (b2 == '(' || b2 == ')' || b2 == '\\') {
						bt[counter++] = '\\';
					}
					bt[counter++] = b2;
				}
				
				byte [] res = new byte[counter];
				System.arraycopy(bt, 0, res, 0, counter);
				
				return res;
			} catch (Exception e) {
			}
		}
		
		String v = val;
		// The backslash is escaped first, so the backslashes added for parentheses are not doubled
		// again.
		v = Utils.replace(v,"\\","\\\\");
		v = Utils.replace(v,"(","\\(");
		v = Utils.replace(v,")","\\)");
		v = Utils.replace(v,"\n","\\r");
		return v.getBytes();
	}
	
	/**
	 * Escapes bytes that would end or corrupt a literal string. Each byte grows to at most two, so
	 * data.length * 3 + 2 is enough room.
	 */
	private byte [] escapeEncryptedData(byte [] data) {
		byte [] bt = new byte[data.length*3 + 2];
		int counter = 0;
		
		for (int i = 0; i < data.length; i++) {
			byte b1 = data[i];
			
			if (b1 == '(' || b1 == ')' || b1 == '\\') {
				bt[counter++] = '\\';				
				bt[counter++] = b1;
			} else if (b1 == '\n') {
				bt[counter++] = '\\';				
				bt[counter++] = 'n';
			} else if (b1 == '\r') {
				bt[counter++] = '\\';				
				bt[counter++] = 'r';
			} else if (b1 == '\t') {
				bt[counter++] = '\\';				
				bt[counter++] = 't';
			} else if (b1 == '\b') {
				bt[counter++] = '\\';				
				bt[counter++] = 'b';
			} else if (0xFF == b1 ) {
				bt[counter++] = '\\';				
				bt[counter++] = 'f';
			} else {
				bt[counter++] = b1;
			}
		}
		
		byte [] res = new byte[counter];
		System.arraycopy(bt, 0, res, 0, counter);
		
		return res;
	}
	
	void setBaseStream(BaseStream str) {
		strm = str;
	}

	/**
	 * Grows the table 100 slots past num when needed. Unset slots hold generation 0.
	 */
	PDFRef getRef(int num) {
		if (num >= entries.size)
			entries.setSize(num + 100);
		return new PDFRef(num, entries.genArray[num]);
	}

	/**
	 * Skips trailing free slots with generation 0 and returns the slot just after the highest used
	 * one, growing the table by 100 when that slot is past the end.
	 */
	PDFRef getNextFreeRef() {
		int k = entries.size - 1;
		while (entries.typeArray[k] == XRefEntry.free && entries.genArray[k] == 0)
			k--;
		k++;
		if (k == entries.size)
			entries.setSize(entries.size + 100);
		return new PDFRef(k, 0);
	}

	/**
	 * Records an in-use, uncompressed entry; the offset is relative to start, as fetch expects.
	 */
	void setRefEntry(int k, int gen, int offset) {
		if (k >= entries.size)
			entries.setSize(k + 100);
		entries.typeArray[k] = (byte) XRefEntry.uncompressed;
		entries.genArray[k] = (short) gen;
		entries.offsetArray[k] = offset;
	}

	/**
	 * Counts slots up to the highest one that is in use or has a nonzero generation.
	 */
	int getXRefSize() {
		int k = entries.size - 1;
		while (entries.typeArray[k] == XRefEntry.free && entries.genArray[k] == 0)
			k--;
		return k + 1;
	}

	Hashtable<Integer, WeakReference<Object>> getObjCache() {
		return objCache;
	}

	Object objCacheGet(int objectNumber) {
		WeakReference<Object> ref;
		Object val = null;
		if ((ref = objCache.get(objectNumber)) != null) {
			val = (Object) ref.get();
		}
		return val;
	}

	void objCachePut(int objectNumber, Object val) {
		WeakReference<Object> ref;

		ref = new WeakReference<Object>(val);
		objCache.put(objectNumber, ref);
	}

	void objCacheClear() {
		if (this.objCache != null) {
			this.objCache.clear();
		}
	}

	GfxImageColorMap colorMapCacheGet(int objectNumber) {
		WeakReference<GfxImageColorMap> ref;
		GfxImageColorMap val = null;
		if ((ref = colorMapCache.get(objectNumber)) != null) {
			val = (GfxImageColorMap) ref.get();
		}
		return val;
	}

	void colorMapCachePut(int objectNumber, GfxImageColorMap val) {
		WeakReference<GfxImageColorMap> ref;

		ref = new WeakReference<GfxImageColorMap>(val);
		colorMapCache.put(objectNumber, ref);
	}

	void colorMapCacheClear() {
		if (this.colorMapCache != null) {
			this.colorMapCache.clear();
		}
	}

	static final int XREFENTRYSIZE = 7;

	private static class ObjectStream {
		private int objStrNum;

		private int nObjects;

		private Object[] objs;

		private int[] objNums;

		/**
		 * Reads the stream's header of /N pairs (object number, offset relative to /First), then
		 * parses each object from a substream bounded by the next object's offset. Any bad header
		 * value leaves objs incomplete, and getObject then returns null for the missing objects.
		 */
		ObjectStream(XRef xref, int objectNumA) {
			PDFStream str;
			int first, i;
			Parser parser;
			Object obj, obj1, obj2;
			int[] offsets;

			objStrNum = objectNumA;
			nObjects = 0;
			objs = null;
			objNums = null;

			if (!((obj = xref.fetch(new PDFRef(objStrNum, 0))) instanceof PDFStream)) {
				return;
			}

			if (!((obj1 = ((PDFStream) obj).getDict().lookup("/N")) instanceof Integer)) {
				return;
			}
			nObjects = (Integer) obj1;
			if (nObjects <= 0) {
				return;
			}

			if (!((obj1 = ((PDFStream) obj).getDict().lookup("/First")) instanceof Integer)) {
				return;
			}
			first = (Integer) obj1;
			if (first < 0) {
				return;
			}
			objs = new Object[nObjects];
			objNums = new int[nObjects];
			offsets = new int[nObjects];

			i = 0;

			((PDFStream) obj).reset();
			// The header parser is limited to the first /First bytes, so it cannot run into the
			// object data.
			str = new EmbedStream((PDFStream) obj, null, null, true, first);
			parser = new Parser(xref, new Lexer(xref, str), false);
			while (i < nObjects) {

				obj1 = parser.getObj();
				obj2 = parser.getObj();

				if (!(obj1 instanceof Integer) || !(obj2 instanceof Integer)) {
					parser.close();
					((PDFStream) obj).close();
					return;
				}
				objNums[i] = (Integer) obj1;
				offsets[i] = (Integer) obj2;
				// Offsets must be non-decreasing, since each object's length is taken as the
				// difference to the next offset.
				if (objNums[i] < 0 || offsets[i] < 0 || (i > 0 && offsets[i] < offsets[i - 1])) { // check for bad data
					parser.close();
					((PDFStream) obj).close();
					return;
				}
				++i;
			}

			// Draining the limited substream leaves the underlying stream positioned at /First.
			while (str.getChar() != -1)
				; // consume the remaining bytes
			parser.close();
			// skip to the first object - this shouldn't be necessary because
			// offsets[0] is supposed to be zero, but just in case ...
			for (i = 0; i < offsets[0]; ++i) {
				((PDFStream) obj).getChar();
			}
			for (i = 0; i < nObjects; ++i) {

				// The last object has no following offset, so its substream runs to the end of the
				// stream.
				if (i == nObjects - 1) {
					str = new EmbedStream((PDFStream) obj, null, null, false, 0);
				} else {
					str = new EmbedStream((PDFStream) obj, null, null, true, offsets[i + 1] - offsets[i]);
				}
				parser = new Parser(xref, new Lexer(xref, str), false);

				this.objs[i] = parser.getObj();

				while (str.getChar() != -1)
					; // consume the remaining bytes
				parser.close();
			}

			((PDFStream) obj).close();
		}

		/**
		 * The caller's object number must match the header entry at that index, so a stale index
		 * returns null.
		 */
		Object getObject(int objIdx, int objNumA) {
			if (objIdx < 0 || objIdx >= nObjects || objNumA != objNums[objIdx]) {
				return null;
			}
			return objs[objIdx];
		}

	}

	private static class XRefEntry {
		int offset = -1;

		short gen = 0;

		byte type = free;

		static final int free = 0;

		static final int uncompressed = 1;

		static final int compressed = 2;
	}

	private static class XRefEntryTable {
		public int size = 0;

		public int[] offsetArray;

		public short[] genArray;

		public byte[] typeArray;

		XRefEntryTable() {
		}

		/**
		 * Grows the three parallel arrays to n. Existing slots are copied, and new slots get
		 * offset -1, generation 0 and type free; the -1 marks a slot that no section has filled
		 * yet.
		 */
		void setSize(int n) {
			int[] newOffsets = new int[n];
			short[] newGens = new short[n];
			byte[] newTypes = new byte[n];

			if (this.size > 0) {
				System.arraycopy(offsetArray, 0, newOffsets, 0, this.size);
				System.arraycopy(genArray, 0, newGens, 0, this.size);
				System.arraycopy(typeArray, 0, newTypes, 0, this.size);
			}
			java.util.Arrays.fill(newOffsets, this.size, n, -1);
			java.util.Arrays.fill(newGens, this.size, n, (short) 0);
			java.util.Arrays.fill(newTypes, this.size, n, (byte) XRefEntry.free);

			offsetArray = newOffsets;
			genArray = newGens;
			typeArray = newTypes;

			this.size = n;
		}

		/**
		 * Returns a new snapshot of one slot, so later edits to the arrays do not change entries
		 * already handed out.
		 */
		XRefEntry get(int index) {
			XRefEntry e = new XRefEntry();

			e.offset = offsetArray[index];
			e.gen = genArray[index];
			e.type = typeArray[index];

			return e;
		}
	}
}
