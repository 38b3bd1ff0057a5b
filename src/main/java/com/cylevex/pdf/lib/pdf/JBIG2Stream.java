/*
 * Decodes a JBIG2 image held in a PDF stream into one page bitmap. reset parses an optional
 * globals stream and then the page stream segment by segment. Each segment is passed to a reader
 * that either stores its result (a bitmap, symbol or pattern dictionary, or Huffman code table) in
 * a segment list or merges it into pageBitmap. The arithmetic, Huffman and MMR decoders all read
 * from curStr and share context tables held in fields. Regions are often kept as run lengths or
 * attached by reference, and are drawn only on the first read. The page can then be read as
 * inverted bytes through getChar, lookChar and read, or as a downscaled gray image through
 * readImage; close drops all of this state, so reset must run again before the next read.
 */
package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.render.PDFObserver;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Arrays;
import java.util.Vector;

//-----------------------------------------------------------------------
// JBIG2Stream
//-----------------------------------------------------------------------

class JBIG2Stream extends FilterStream {

	/**
	 * Context bits for generic templates 0 to 3; resetGenericStats sizes genericRegionStats from
	 * this, so template 0 needs 1 << 16 = 65536 context slots.
	 */
	static final int[] contextSize = { 16, 13, 10, 10 };
	/**
	 * Context bits for refinement templates 0 and 1, used by resetRefinementStats.
	 */
	static final int[] refContextSize = { 13, 10 };

	/**
	 * Returned by the byte readers when the stream ends, and by the Huffman decoder for an OOB
	 * code or no match; any field whose value equals it is handled as a read failure.
	 */
	static public final int JBIG2READERROR = 0x7fffffff;

	/**
	 * Kept as Object so that only a PDFStream instance is parsed as global segments; any other
	 * value, null included, means no globals.
	 */
	Object globalsStream;
	/**
	 * Page width in pixels from the page information segment; readImage compares its byte width
	 * with the requested width.
	 */
	int pageW;
	/**
	 * Page height from the page information segment; -1 means unknown, and region readers then
	 * grow the page with expand.
	 */
	int pageH;
	/**
	 * Height the page bitmap currently has; it starts as pageH or the stripe size and is compared
	 * with y + h before each immediate merge.
	 */
	int curPageH;
	/**
	 * Default page pixel (0 or 1) from page flags bit 2; fills rows added by expand and must be 0
	 * for combine's plain-copy path.
	 */
	int pageDefPixel;
	JBIG2Bitmap pageBitmap = null;
	/**
	 * Page combination operator from flags bits 3 and 4; readImage takes the gray-by-reference
	 * path only when it is 0.
	 */
	int defCombOp;
	/**
	 * Segments of the stream being parsed. While globals are parsed this is the same vector as
	 * globalSegments.
	 */
	Vector<JBIG2Segment> segments;
	/**
	 * Segments from the globals stream; findSegment and discardSegment search it before segments.
	 */
	Vector<JBIG2Segment> globalSegments;
	/**
	 * Stream every decoder and byte reader pulls from: the globals stream first, then str.
	 */
	PDFStream curStr;
	/**
	 * Cursor over the page bitmap bytes for getChar, lookChar and read; dataEnd is -1 when no page
	 * bitmap exists, so every read fails.
	 */
	byte[] pageData;
	int dataPtr;
	int dataEnd;
	/**
	 * Concatenated run lengths of every row decoded by readGenericBitmapFast; it grows by 50000
	 * entries when a bitmap needs more.
	 */
	short[] runBuffer;
	int runBufferSize;
	/**
	 * Run buffers for the current row and the two rows above it, rotated after each row;
	 * readGenericBitmapFast keeps their size at least w + 2.
	 */
	short[] runLineZero;
	short[] runLineOne;
	short[] runLineTwo;
	int runLineSize;
	/**
	 * Set once the page bitmap has been rasterized to bytes; the read methods do this lazily on
	 * their first call, and reset clears the flag.
	 */
	boolean bRasterized;

	/**
	 * One arithmetic decoder serves every region reader; each reader calls start() at the current
	 * stream position before decoding.
	 */
	JArithmeticDecoder arithDecoder;
	/**
	 * Generic and refinement context tables start tiny and are resized for the template by
	 * resetGenericStats and resetRefinementStats.
	 */
	JArithmeticDecoderStats genericRegionStats;
	JArithmeticDecoderStats refinementRegionStats;
	/**
	 * Integer-decoding contexts of 512 entries each, cleared together by resetIntStats at the
	 * start of each arithmetic symbol or text decode.
	 */
	JArithmeticDecoderStats iadhStats;
	JArithmeticDecoderStats iadwStats;
	JArithmeticDecoderStats iaexStats;
	JArithmeticDecoderStats iaaiStats;
	JArithmeticDecoderStats iadtStats;
	JArithmeticDecoderStats iaitStats;
	JArithmeticDecoderStats iafsStats;
	JArithmeticDecoderStats iadsStats;
	JArithmeticDecoderStats iardxStats;
	JArithmeticDecoderStats iardyStats;
	JArithmeticDecoderStats iardwStats;
	JArithmeticDecoderStats iardhStats;
	JArithmeticDecoderStats iariStats;
	/**
	 * Symbol ID contexts; resetIntStats resizes this to 2^(symCodeLen + 1) entries.
	 */
	JArithmeticDecoderStats iaidStats;
	/**
	 * The Huffman and MMR decoders each keep their own partial-byte buffer, so they must be reset
	 * before switching between them and byte reads.
	 */
	JBIG2HuffmanDecoder huffDecoder;
	JBIG2MMRDecoder mmrDecoder;

	/**
	 * Only records the inputs; every decoder, buffer and segment list is created by reset.
	 */
	JBIG2Stream(final PDFStream stream, final Object globals) {
		super(stream);
		globalsStream = globals;
		dataEnd = dataPtr = 0;

		globalSegments = segments = null;
		curStr = null;
		pageData = null;
		runBuffer = runLineZero = runLineOne = runLineTwo = null;
		bRasterized = false;
		runBufferSize = runLineSize = 0;
	}

	@Override
	void reset() {
		reset(null);
	}

	/**
	 * Rebuilds every decoder, context table and buffer, so each call decodes the image again from
	 * the start. Globals are parsed first into globalSegments, then the page stream into a fresh
	 * segments vector, and finally the byte cursor is pointed at the page bitmap. If the observer
	 * reports cancellation, the method returns before the cursor is set up.
	 */
	void reset(final PDFObserver observer) {
		bRasterized = false;
		arithDecoder = new JArithmeticDecoder();
		genericRegionStats = new JArithmeticDecoderStats(1 << 1);
		refinementRegionStats = new JArithmeticDecoderStats(1 << 1);
		iadhStats = new JArithmeticDecoderStats(1 << 9);
		iadwStats = new JArithmeticDecoderStats(1 << 9);
		iaexStats = new JArithmeticDecoderStats(1 << 9);
		iaaiStats = new JArithmeticDecoderStats(1 << 9);
		iadtStats = new JArithmeticDecoderStats(1 << 9);
		iaitStats = new JArithmeticDecoderStats(1 << 9);
		iafsStats = new JArithmeticDecoderStats(1 << 9);
		iadsStats = new JArithmeticDecoderStats(1 << 9);
		iardxStats = new JArithmeticDecoderStats(1 << 9);
		iardyStats = new JArithmeticDecoderStats(1 << 9);
		iardwStats = new JArithmeticDecoderStats(1 << 9);
		iardhStats = new JArithmeticDecoderStats(1 << 9);
		iariStats = new JArithmeticDecoderStats(1 << 9);
		iaidStats = new JArithmeticDecoderStats(1 << 1);
		huffDecoder = new JBIG2HuffmanDecoder();
		mmrDecoder = new JBIG2MMRDecoder();
		// Starting buffer sizes; readGenericBitmapFast enlarges them for wider bitmaps or longer
		// run lists.
		runBufferSize = 10000;
		runBuffer = new short[runBufferSize];
		runLineSize = 3000;
		runLineZero = new short[runLineSize];
		runLineOne = new short[runLineSize];
		runLineTwo = new short[runLineSize];

		// Created even without globals, so findSegment and discardSegment can always iterate it.
		globalSegments = new Vector<JBIG2Segment>();
		if (globalsStream instanceof PDFStream) {
			// While globals are read, segments aliases globalSegments, so the readers' addElement
			// calls store into the global list.
			segments = globalSegments;
			curStr = (PDFStream) (globalsStream);
			curStr.reset();
			// All three decoders must read from the same stream, because segment readers
			// interleave header bytes read through curStr with coded data.
			arithDecoder.setStream(curStr);
			huffDecoder.setStream(curStr);
			mmrDecoder.setStream(curStr);
			readSegments(observer);
			// Only the globals stream is closed here; the segments parsed from it stay in
			// globalSegments for the page to refer to.
			curStr.close();
		}
		if (observer != null && observer.pdfCancelled())
			return;

		// A new vector keeps page segments apart from global ones, while findSegment still sees
		// both.
		segments = new Vector<JBIG2Segment>();
		// str is the wrapped page stream inherited from FilterStream.
		curStr = str;
		curStr.reset();
		arithDecoder.setStream(curStr);
		huffDecoder.setStream(curStr);
		mmrDecoder.setStream(curStr);
		readSegments(observer);

		if (observer != null && observer.pdfCancelled())
			return;

		// pageBitmap is null when no page information segment was read; dataEnd of -1 then makes
		// the read methods return -1.
		if (pageBitmap != null) {
			pageData = pageBitmap.getDataPtr();
			dataPtr = 0;
			// getDataSize is h * line and excludes the spare byte at the end of data.
			dataEnd = pageBitmap.getDataSize();
		} else {
			pageData = null;
			dataPtr = 0;
			dataEnd = -1;
		}
	}

	@Override
	void close() {
		// Drops every decoder, table and bitmap, so the stream must be reset before it is read
		// again.
		super.close();

		arithDecoder = null;
		genericRegionStats = null;
		refinementRegionStats = null;
		iadhStats = null;
		iadwStats = null;
		iaexStats = null;
		iaaiStats = null;
		iadtStats = null;
		iaitStats = null;
		iafsStats = null;
		iadsStats = null;
		iardxStats = null;
		iardyStats = null;
		iardwStats = null;
		iardhStats = null;
		iariStats = null;
		iaidStats = null;
		huffDecoder = null;
		mmrDecoder = null;

		pageBitmap = null;
		segments = null;
		globalSegments = null;

		pageData = null;
		dataEnd = 0;
		dataPtr = 0;
		runBuffer = runLineZero = runLineOne = runLineTwo = null;
	}

	@Override
	int getChar() {
		// The first read draws referenced and run-length bitmaps into the page bytes; later calls
		// reuse the result.
		if (!bRasterized) {
			rasterizeBitmapToBinary(pageBitmap, defCombOp, 0, 0, 0, null, 0, 0);
			bRasterized = true;
		}
		if (pageData == null || dataPtr >= dataEnd)
			return -1;
		// Page bytes are inverted, so set JBIG2 pixels come out as 0 bits: 0x0F becomes 0xF0.
		// Masking keeps the result in 0..255, apart from -1.
		return (pageData[dataPtr++] ^ 0xff) & 0xff;
	}

	@Override
	int lookChar() {
		if (!bRasterized) {
			rasterizeBitmapToBinary(pageBitmap, defCombOp, 0, 0, 0, null, 0, 0);
			bRasterized = true;
		}
		if (pageData == null || dataPtr >= dataEnd)
			return -1;
		// Same as getChar but leaves dataPtr where it is.
		return (pageData[dataPtr] ^ 0xff) & 0xff;
	}

	@Override
	public int read(final byte[] buf, final int offset, final int count) {
		if (!bRasterized) {
			rasterizeBitmapToBinary(pageBitmap, defCombOp, 0, 0, 0, null, 0, 0);
			bRasterized = true;
		}
		// All or nothing: with 10 bytes left and count 16 it returns -1 and copies nothing. The
		// bytes are copied as stored, without the inversion done by getChar.
		if (pageData == null || dataPtr + count > dataEnd)
			return -1;
		System.arraycopy(pageData, dataPtr, buf, offset, count);
		dataPtr += count;
		return count;
	}

	/**
	 * Decodes the whole stream and writes a gray image reduced by scale into buffer, returning
	 * outWidth * outHeight or -1. With w 100, h 50 and scale 4, outWidth is (100+3)/4 = 25,
	 * outHeight is (50+3)/4 = 13, and the result is 325.
	 */
	public int readImage(final byte[] buffer, final int offset, final int w, final int h, final int scale,
			final PDFObserver observer, final int start, final int byteCount) {
		int pixelOffs = offset;
		int row, curProgress;
		// Bytes per input row, rounded up: 100 pixels need 13.
		final int inWidthBytes = (w + 7) / 8;
		final int outWidth = (w + (scale - 1)) / scale;
		final int outHeight = (h + (scale - 1)) / scale;
		final int size = outWidth * outHeight;

		// reset performs the full decode, so the page bitmap and defCombOp are known after it.
		reset(observer);

		// Only whole bytes of width are compared, so w 100 against pageW 103 passes (both give
		// 12); the height must match exactly.
		if ((w / 8) != (pageW / 8) || h != pageH)
			return -1;
		// When the page holds referenced bitmaps and its combination operator is 0, the references
		// are drawn straight into the gray buffer without building binary page data.
		if (pageBitmap.refBitmaps != null && defCombOp == 0) {
			rasterizeBitmapToGray(pageBitmap, 0, 0, buffer, offset, w, h, scale, observer, start, byteCount);
		} else {
			// Allocates page bytes if no region produced raw data, so read has a target to
			// rasterize into.
			if (pageBitmap.data == null)
				pageBitmap.data = new byte[inWidthBytes * h];
			pageData = pageBitmap.getDataPtr();
			final byte[] inBuf = new byte[inWidthBytes];
			// Rows are read through read, which rasterizes on first use and advances dataPtr by
			// one row each time; progress and cancellation are checked every 8 rows.
			for (row = 0, curProgress = 0; row < h; ++row) {
				read(inBuf, 0, inWidthBytes);
				EncImageObj.downsampleBinaryLineToGray(inBuf, 0, w, buffer, pixelOffs, scale, true);
				// The output offset moves only after each scale rows, so with scale 4 input rows 0
				// to 3 are written to output row 0.
				if ((row % scale) == (scale - 1)) {
					pixelOffs += outWidth;
				}
				if ((row % 8) == 0) {
					curProgress = EncImageObj.updateProgress(observer, row, h, curProgress, start, byteCount);
					if (observer != null && observer.pdfCancelled())
						break;
				}
			}
		}

		// Everything is released after one image, so a later call decodes again.
		close();

		// A cancelled decode returns -1 even though part of buffer may already be written.
		if (observer != null && observer.pdfCancelled())
			return -1;
		else
			return size;
	}

	/**
	 * Recursively draws a bitmap into the gray buffer at page position (x, y): first its
	 * referenced bitmaps at their accumulated offsets, then its own run lengths or raw bytes. Rows
	 * outside 0..h-1 are not drawn, and cancellation is checked every 8 rows.
	 */
	void rasterizeBitmapToGray(final JBIG2Bitmap bitmap, final int x, final int y, final byte[] buffer,
			final int offset, final int w, final int h, final int scale, final PDFObserver observer, final int start,
			final int byteCount) {
		JBIG2ReferencedBitmap ref;
		int runPtr, line;
		int x0, y0, dstOffs;

		if (bitmap.refBitmaps != null) {
			for (int i = 0; i < bitmap.refBitmaps.size(); ++i) {
				ref = bitmap.refBitmaps.elementAt(i);
				rasterizeBitmapToGray(ref.bitmap, x + ref.x, y + ref.y, buffer, offset, w, h, scale, observer, start,
						byteCount);
			}
		}

		if (bitmap.runs != null) { // use the run length data
			final int outWidth = (w + (scale - 1)) / scale;
			runPtr = 0;
			for (y0 = 0; y0 < bitmap.h; ++y0) {
				line = y + y0;
				if (line >= 0 && line < h) {
					// Output row is the page row divided by scale: row 9 with scale 4 lands in
					// output row 2.
					dstOffs = ((line / scale) * outWidth) + offset;
					// The run walkers return how many shorts they consumed, keeping runPtr at the
					// start of the next row's runs.
					runPtr += rasterizeRunLineToGray(bitmap.runs, runPtr, bitmap.w, buffer, dstOffs, x, outWidth, scale);
				} else {
					// Rows outside the output still have their runs skipped, otherwise later rows
					// would read the wrong runs.
					runPtr += skipRunLine(bitmap.runs, runPtr, bitmap.w);
				}
				if ((y0 % 8) == 0) {
					if (observer != null && observer.pdfCancelled())
						break;
				}
			}
		}

		if (bitmap.data != null) { // use the raw pixel data
			final int outWidth = (w + (scale - 1)) / scale;
			// For raw data only the whole-cell part of x is used as the starting output column.
			x0 = x / scale;
			for (y0 = 0, runPtr = 0; y0 < bitmap.h; ++y0) {
				line = y + y0;
				if (line >= 0 && line < h) {
					dstOffs = ((line / scale) * outWidth) + x0 + offset;
					EncImageObj.downsampleBinaryLineToGray(bitmap.data, runPtr, bitmap.w, buffer, dstOffs, scale, true);
				}
				// Source offset advances by one stored row even for skipped rows.
				runPtr += bitmap.line;
				if ((y0 % 8) == 0) {
					if (observer != null && observer.pdfCancelled())
						break;
				}
			}
		}
	}

	/**
	 * Recursively draws a bitmap onto pageBitmap's bytes at (x, y). Referenced bitmaps are drawn
	 * first, each with its own offset and operator. Run lengths are then ORed into the page, and
	 * raw data is merged with combine using comb_op.
	 */
	void rasterizeBitmapToBinary(final JBIG2Bitmap bitmap, final int comb_op, final int x, final int y,
			final int offset, final PDFObserver observer, final int start, final int byteCount) {
		// -- optionally rasterize any referenced bitmaps

		JBIG2ReferencedBitmap ref;
		int i, j;

		if (bitmap.refBitmaps != null) {
			for (i = 0; i < bitmap.refBitmaps.size(); ++i) {
				ref = bitmap.refBitmaps.elementAt(i);
				rasterizeBitmapToBinary(ref.bitmap, ref.combOp, x + ref.x, y + ref.y, offset, observer, start,
						byteCount);
			}
		}

		// -- use the run length data

		if (bitmap.runs != null) {
			// inc is bytes per page row, moff the byte holding the bitmap's top-left pixel, and cc
			// the bit offset inside it: x 13, y 2 on a 100-wide page give inc 13, moff 27 and cc
			// 5.
			final int inc = (pageBitmap.w + 7) / 8;
			final int moff = (y * inc) + (x / 8) + offset;
			final int cc = x % 8;
			int runIdx = 0;
			for (j = 0; j < bitmap.h; ++j) {
				// Runs only set bits, so this step acts as OR whatever comb_op is.
				runIdx += rasterizeRunLine(bitmap.runs, runIdx, bitmap.w, pageBitmap.data, moff + (j * inc), cc);
			}
		}

		// -- combine the referenced segment back onto the page

		if (bitmap != pageBitmap && bitmap.data != null) {
			// The page itself is skipped so it is never combined with itself.
			pageBitmap.combine(bitmap, x, y, comb_op, observer);
		}
	}

	@Override
	boolean isBinary(final boolean check) {
		// Delegates to the wrapped stream, always passing true whatever check is.
		return str.isBinary(true);
	}

	/**
	 * Reads segment headers until a field cannot be read, a symbol dictionary fails, or the
	 * observer cancels. Each header gives number, flags, referred-to segments, page association
	 * and data length; the segment is then passed to the reader for its type, and unknown types
	 * have their data skipped.
	 */
	void readSegments(final PDFObserver observer) {
		int segNum, segFlags, segType;
		int segLength;
		int refFlags;
		int[] refSegs;
		int nRefSegs;
		int i, j, k;
		int c1, c2, c3;

		while (true) {

			// segment number
			if ((segNum = readULong()) == JBIG2READERROR) {
				break;
			}

			// segment header flags
			if ((segFlags = readUByte()) == JBIG2READERROR) {
				break;
			}
			// Segment type is the low 6 bits of the flags byte; bit 6 picks the width of the page
			// association field.
			segType = segFlags & 0x3f;

			// referred-to segment count and retain bits
			if ((refFlags = readUByte()) == JBIG2READERROR) {
				break;
			}
			// The top 3 bits give a short count of 0 to 6 referred segments; 7 means the long form
			// follows.
			nRefSegs = refFlags >> 5;
			if (nRefSegs == 7) {
				// long form of the referred-to segment count
				if ((c1 = curStr.getChar()) == -1 || (c2 = curStr.getChar()) == -1
						|| (c3 = curStr.getChar()) == -1) {
					break;
				}
				// Long form: a 29-bit count from this byte and the next three, then (count + 9) >>
				// 3 retain-flag bytes are skipped, 3 bytes for a count of 20.
				nRefSegs = ((refFlags << 24) | (c1 << 16) | (c2 << 8) | c3) & 0x1fffffff;
				for (k = 0; k < ((nRefSegs + 9) >> 3); ++k) {
					curStr.getChar();
				}
			}
			// At most 64 slots are allocated up front, so a huge declared count does not allocate
			// memory before entries are actually read; growRefSegs enlarges the array as reading
			// proceeds.
			refSegs = new int[Math.min(nRefSegs, 64)];
			// Width of each referred segment number depends on this segment's own number: 1 byte
			// up to 256, 2 bytes up to 65536, otherwise 4 bytes.
			if (segNum <= 256) {
				for (i = 0; i < nRefSegs; ++i) {
					refSegs = growRefSegs(refSegs, i, nRefSegs);
					if ((refSegs[i] = readUByte()) == JBIG2READERROR) {
						break;
					}
				}
			} else if (segNum <= 65536) {
				for (i = 0; i < nRefSegs; ++i) {
					refSegs = growRefSegs(refSegs, i, nRefSegs);
					if ((refSegs[i] = readUWord()) == JBIG2READERROR) {
						break;
					}
				}
			} else {
				for (i = 0; i < nRefSegs; ++i) {
					refSegs = growRefSegs(refSegs, i, nRefSegs);
					if ((refSegs[i] = readULong()) == JBIG2READERROR) {
						break;
					}
				}
			}
			// Parsing stops when the array is shorter than the declared count, which happens when
			// a read failed before growRefSegs reached the full size.
			if (refSegs.length != nRefSegs) {
				break;
			}

			// segment page association
			if ((segFlags & 0x40) != 0 ? (readULong() == JBIG2READERROR) : (readUByte() == JBIG2READERROR)) {
				break;
			}

			// segment data length
			if ((segLength = readULong()) == JBIG2READERROR) {
				break;
			}

			// The booleans passed to region readers are imm and lossless: types 4, 20, 36 and 40
			// store the result, 6, 22, 38 and 42 merge it into the page, and 7, 23, 39 and 43 do
			// the same as lossless.
			switch (segType) {
			case 0:
				// A failed symbol dictionary ends parsing of this stream entirely; the other
				// readers return quietly and parsing continues with the next header.
				if (!readSymbolDictSeg(segNum, segLength, refSegs, nRefSegs, observer)) {
					return;
				}
				break;
			case 4:
				readTextRegionSeg(segNum, false, false, segLength, refSegs, nRefSegs, observer);
				break;
			case 6:
				readTextRegionSeg(segNum, true, false, segLength, refSegs, nRefSegs, observer);
				break;
			case 7:
				readTextRegionSeg(segNum, true, true, segLength, refSegs, nRefSegs, observer);
				break;
			case 16:
				readPatternDictSeg(segNum, segLength, observer);
				break;
			case 20:
				readHalftoneRegionSeg(segNum, false, false, segLength, refSegs, nRefSegs, observer);
				break;
			case 22:
				readHalftoneRegionSeg(segNum, true, false, segLength, refSegs, nRefSegs, observer);
				break;
			case 23:
				readHalftoneRegionSeg(segNum, true, true, segLength, refSegs, nRefSegs, observer);
				break;
			case 36:
				readGenericRegionSeg(segNum, false, false, segLength, observer);
				break;
			case 38:
				readGenericRegionSeg(segNum, true, false, segLength, observer);
				break;
			case 39:
				readGenericRegionSeg(segNum, true, true, segLength, observer);
				break;
			case 40:
				readGenericRefinementRegionSeg(segNum, false, false, segLength, refSegs, nRefSegs, observer);
				break;
			case 42:
				readGenericRefinementRegionSeg(segNum, true, false, segLength, refSegs, nRefSegs, observer);
				break;
			case 43:
				readGenericRefinementRegionSeg(segNum, true, true, segLength, refSegs, nRefSegs, observer);
				break;
			case 48:
				readPageInfoSeg(segLength);
				break;
			case 50:
				readEndOfStripeSeg(segLength);
				break;
			case 52:
				readProfilesSeg(segLength);
				break;
			case 53:
				readCodeTableSeg(segNum, segLength);
				break;
			case 62:
				readExtensionSeg(segLength);
				break;

			default:
				// Unknown types are skipped byte by byte; reaching the end of the stream ends
				// parsing.
				for (j = 0; j < segLength; ++j)
					if (curStr.getChar() == -1) {
						return;
					}
				break;
			}
			// Cancellation is checked once per segment.
			if (observer != null && observer.pdfCancelled())
				break;
		}
	}

	/**
	 * Returns the array unchanged while idx fits; otherwise it doubles the length, capped at
	 * count. With count 200 the size goes 64, then 128 at idx 64, then 200 at idx 128; long
	 * arithmetic keeps 2 * length from overflowing.
	 */
	private static int[] growRefSegs(final int[] refSegs, final int idx, final int count) {
		if (idx < refSegs.length) {
			return refSegs;
		}
		return Arrays.copyOf(refSegs, (int) Math.min((long) count, 2L * refSegs.length));
	}

	/**
	 * Decodes a symbol dictionary. New symbols are decoded one height class at a time, by generic
	 * decoding, refinement, text aggregation or a shared collective bitmap. An export run list
	 * then picks which input and new symbols form the dictionary, which is stored in segments.
	 * Returns false on a read failure, an out-of-range value or cancellation.
	 */
	boolean readSymbolDictSeg(final int segNum, final int length, final int[] refSegs, final int nRefSegs,
			final PDFObserver observer) {

		int flags;
		int huffmanEncoding;
		int refAgg, huffDH, huffDW, huffBMSizeSel, huffAggInstSel;
		int bitmapCodingContextUsed, bitmapCodingContextRetained;
		int templ, refTemplate;
		final int[] atx = new int[4];
		final int[] aty = new int[4];
		final int[] refAtx = new int[2];
		final int[] refAty = new int[2];
		int segNumSyms, segNumNewSyms;
		JBIG2Segment seg;
		int numInputSyms;
		int symCodeLen;
		JBIG2Bitmap[] bitmaps;
		int[] symWidths;
		int dw, dh, symWidth, symHeight, totalW;
		int refAggNInst, symID, rdx, rdy, bmSize;
		JBIG2Bitmap collBM;
		byte[] collBMDD;
		JBIG2SymbolDict symbolDict;
		JBIG2HuffmanTable[] huffDHTab;
		JBIG2HuffmanTable[] huffDWTab;
		JBIG2HuffmanTable[] huffBMSizeTab;
		JBIG2HuffmanTable[] huffAggInstTab;
		Vector codeTables;
		int i, j, k, x, ex;
		boolean cur;

		// symbol dictionary flags
		if ((flags = readUWord()) == JBIG2READERROR) {
			return false;
		}
		// Flag bits: 0 Huffman, 1 refinement/aggregation, 2-3 height-delta table, 4-5 width-delta
		// table, 6 bitmap-size table, 7 aggregate-instance table, 8 context used, 9 context
		// retained, 10-11 template, 12 refinement template.
		huffmanEncoding = flags & 1;
		refAgg = (flags >> 1) & 1;
		templ = (flags >> 10) & 3;
		refTemplate = (flags >> 12) & 1;
		huffDH = (flags >> 2) & 3;
		huffDW = (flags >> 4) & 3;
		huffBMSizeSel = (flags >> 6) & 1;
		huffAggInstSel = (flags >> 7) & 1;
		bitmapCodingContextUsed = (flags >> 8) & 1;
		bitmapCodingContextRetained = (flags >> 9) & 1;

		// AT flags
		if (huffmanEncoding == 0) {
			// AT pixels are present only for arithmetic coding: four signed pairs for template 0,
			// one pair otherwise.
			if (templ == 0) {
				if ((atx[0] = readByte()) == JBIG2READERROR || (aty[0] = readByte()) == JBIG2READERROR
						|| (atx[1] = readByte()) == JBIG2READERROR || (aty[1] = readByte()) == JBIG2READERROR
						|| (atx[2] = readByte()) == JBIG2READERROR || (aty[2] = readByte()) == JBIG2READERROR
						|| (atx[3] = readByte()) == JBIG2READERROR || (aty[3] = readByte()) == JBIG2READERROR)
					return false;
			} else {
				if ((atx[0] = readByte()) == JBIG2READERROR || (aty[0] = readByte()) == JBIG2READERROR)
					return false;
			}
		}
		// Refinement AT pixels appear only with aggregation and refinement template 0.
		if (refAgg != 0 && refTemplate == 0) {
			if ((refAtx[0] = readByte()) == JBIG2READERROR || (refAty[0] = readByte()) == JBIG2READERROR
					|| (refAtx[1] = readByte()) == JBIG2READERROR || (refAty[1] = readByte()) == JBIG2READERROR)
				return false;
		}

		// SDNUMEXSYMS and SDNUMNEWSYMS
		if ((segNumSyms = readULong()) == JBIG2READERROR || (segNumNewSyms = readULong()) == JBIG2READERROR) {
			return false;
		}

		// get referenced segments
		codeTables = new Vector();
		numInputSyms = 0;
		// Input symbols are counted from referred symbol dictionaries (type 1); code table
		// segments (type 3) are kept in order for custom Huffman tables. Unknown references are
		// ignored.
		for (k = 0; k < nRefSegs; ++k) {
			seg = findSegment(refSegs[k]);
			if (seg == null) {
				continue;
			}
			if (seg.getType() == 1) {
				numInputSyms += (((JBIG2SymbolDict) seg).getSize());
			} else if (seg.getType() == 3) {
				codeTables.addElement(seg);
			}
		}
		// Counts read as unsigned 32-bit values above 2^31 are negative here and refused, and the
		// total input plus new symbols must fit in an int.
		if (segNumSyms < 0 || segNumNewSyms < 0 || numInputSyms < 0
				|| numInputSyms > 0x7fffffff - segNumNewSyms) {
			return false;
		}

		// symbol ID code length
		symCodeLen = 0;
		// symCodeLen is ceil(log2(total)): a total of 5 steps k through 1, 2 and 4 and gives 3; a
		// total of 1 gives 0.
		for (k = 1; k < (numInputSyms + segNumNewSyms); k <<= 1) {
			++symCodeLen;
		}

		// Input symbols occupy the first numInputSyms slots, and new symbol i goes to slot
		// numInputSyms + i.
		bitmaps = new JBIG2Bitmap[numInputSyms + segNumNewSyms];
		for (k = 0; k < (numInputSyms + segNumNewSyms); ++k) {
			bitmaps[k] = null;
		}

		// collect the input symbols
		symbolDict = null;
		// Input symbols are copied in reference order. symbolDict is left as the last referred
		// dictionary, whose saved stats may be reused below.
		for (i = j = 0; j < nRefSegs; ++j) {
			seg = findSegment(refSegs[j]);
			if (seg != null && seg.getType() == 1) {
				symbolDict = (JBIG2SymbolDict) seg;
				for (k = 0; k < symbolDict.getSize(); ++k) {
					bitmaps[i++] = symbolDict.getBitmap(k);
				}
			}
		}

		huffDHTab = null;
		huffDWTab = null;
		huffBMSizeTab = null;
		huffAggInstTab = null;

		// Huffman tables
		j = 0;
		// j walks codeTables in the order height delta, width delta, bitmap size, aggregate
		// instances; a custom table is consumed only when its selector asks for one.
		if (huffmanEncoding != 0) {
			if (huffDH == 0) {
				huffDHTab = huffTableD;
			} else if (huffDH == 1) {
				huffDHTab = huffTableE;
			} else {
				huffDHTab = (((JBIG2CodeTable) (codeTables.elementAt(j++))).getHuffTable());
			}
			if (huffDW == 0) {
				huffDWTab = huffTableB;
			} else if (huffDW == 1) {
				huffDWTab = huffTableC;
			} else {
				huffDWTab = (((JBIG2CodeTable) (codeTables.elementAt(j++))).getHuffTable());
			}

			// symbol size tables
			if (huffBMSizeSel == 0) {
				huffBMSizeTab = huffTableA;
			} else { // SDHUFFBMSIZE
				huffBMSizeTab = (((JBIG2CodeTable) (codeTables.elementAt(j++))).getHuffTable());
			}

			// aggregate instance tables
			if (huffAggInstSel == 0) {
				huffAggInstTab = huffTableA;
			} else { // SDHUFFAGGINST
				huffAggInstTab = (((JBIG2CodeTable) (codeTables.elementAt(j++))).getHuffTable());
			}
		}

		// set up the integer stats
		if (huffmanEncoding != 0) {
			// Huffman mode only clears the bit buffer so coded data start at the next byte.
			huffDecoder.reset();
		} else {
			// With the context-used flag, generic stats start from the last referred dictionary's
			// saved copy; the arithmetic decoder then starts at the current stream position.
			if (bitmapCodingContextUsed != 0 && symbolDict != null) {
				resetGenericStats(templ, symbolDict.getGenericRegionStats());
			} else {
				resetGenericStats(templ, null);
			}
			resetIntStats(symCodeLen);
			arithDecoder.start();
		}

		// Refinement stats are needed only with aggregation, seeded the same way from the referred
		// dictionary.
		if (refAgg != 0) {
			if (bitmapCodingContextUsed != 0 && symbolDict != null) {
				resetRefinementStats(refTemplate, symbolDict.getRefinementRegionStats());
			} else {
				resetRefinementStats(refTemplate, null);
			}
		}

		// loop on height classes
		symWidths = null;
		// Widths are kept only for Huffman coding without aggregation, where each height class is
		// one collective bitmap sliced by these widths.
		if ((huffmanEncoding != 0) && (refAgg == 0)) {
			symWidths = new int[segNumNewSyms];
		}
		symHeight = 0;
		i = 0;
		while (i < segNumNewSyms) {

			if (huffmanEncoding != 0) {
				dh = huffDecoder.decodeInt(huffDHTab);
			} else {
				dh = arithDecoder.decodeInt(iadhStats);
			}
			// A height delta that would bring the height to zero or below is refused: height 5
			// with dh -5 returns false.
			if ((dh < 0) && (-dh >= symHeight)) {
				return false;
			}
			symHeight += dh;
			symWidth = 0;
			totalW = 0;
			// j marks the first symbol of this height class for slicing the collective bitmap.
			j = i;

			// loop on symbols in this height class
			for (;;) {

				if (huffmanEncoding != 0) {
					dw = huffDecoder.decodeInt(huffDWTab);
				} else {
					dw = arithDecoder.decodeInt(iadwStats);
				}
				// An OOB width delta ends the height class.
				if (dw == JBIG2READERROR) {
					break;
				}
				// More symbols than declared is refused.
				if (i >= segNumNewSyms) {
					return false;
				}
				// A width delta that would bring the width to zero or below is refused, as for
				// heights.
				if (dw < 0 && -dw >= symWidth) {
					return false;
				}
				symWidth += dw;

				// Huffman without aggregation defers bitmaps; it records widths and the class's
				// total width.
				if (huffmanEncoding != 0 && refAgg == 0) {
					symWidths[i] = symWidth;
					totalW += symWidth;
				} else if (refAgg != 0) {
					if (huffmanEncoding != 0) {
						refAggNInst = huffDecoder.decodeInt(huffAggInstTab);
					} else {
						refAggNInst = arithDecoder.decodeInt(iaaiStats);
					}
					if (refAggNInst == JBIG2READERROR) {
						break;
					}

					// One instance refines an earlier symbol, input or new, shifted by rdx and
					// rdy. In Huffman mode the ID is read as raw bits, a size value is read and
					// discarded, and the arithmetic decoder is restarted after the bit buffer is
					// cleared.
					if (refAggNInst == 1) {
						if (huffmanEncoding != 0) {
							symID = huffDecoder.readBits(symCodeLen);
							rdx = huffDecoder.decodeInt(huffTableO);
							rdy = huffDecoder.decodeInt(huffTableO);
							huffDecoder.decodeInt(huffTableA);
							huffDecoder.reset();
							arithDecoder.start();
						} else {
							symID = arithDecoder.decodeIAID(symCodeLen, iaidStats);
							rdx = arithDecoder.decodeInt(iardxStats);
							rdy = arithDecoder.decodeInt(iardyStats);
						}
						// The ID must name a symbol already available: an input symbol or a new
						// one decoded before this one.
						if (symID < 0 || symID >= numInputSyms + i) {
							return false;
						}
						bitmaps[numInputSyms + i] = readGenericRefinementRegion(symWidth, symHeight, refTemplate,
								false, bitmaps[symID], rdx, rdy, refAtx, refAty);
					} else {
						// Several instances build the symbol as a small text region over the
						// symbols decoded so far, using fixed tables F, H, K, O and A.
						bitmaps[numInputSyms + i] = readTextRegion(huffmanEncoding != 0, true, symWidth, symHeight,
								refAggNInst, 0, numInputSyms + i, null, symCodeLen, bitmaps, 0, 0, 0, 1, 0,
								huffTableF, huffTableH, huffTableK, huffTableO, huffTableO, huffTableO,
								huffTableO, huffTableA, refTemplate, refAtx, refAty, observer);
					}
				} else if (isFastDecode(false, templ, false, false, atx, aty)) {
					// Created without pixel data because the fast decoder stores run lengths in
					// runs.
					bitmaps[numInputSyms + i] = new JBIG2Bitmap(0, symWidth, symHeight, false, 0);
					readGenericBitmapFast(bitmaps[numInputSyms + i], templ, observer);
				} else {
					bitmaps[numInputSyms + i] = readGenericBitmap(false, symWidth, symHeight, templ, false, false,
							null, atx, aty, 0, observer);
				}
				if (observer != null && observer.pdfCancelled()) {
					return false;
				}
				++i;
			}

			// the symbols of this height class share one collective bitmap
			if (huffmanEncoding != 0 && refAgg == 0) {
				// A bitmap size of 0 means the collective bitmap is stored uncompressed; otherwise
				// it is MMR coded in that many bytes.
				bmSize = huffDecoder.decodeInt(huffBMSizeTab);
				huffDecoder.reset();
				if (bmSize == 0) {
					collBM = new JBIG2Bitmap(0, totalW, symHeight, true, 0);
					// Uncompressed size is symHeight rows of whole bytes: totalW 20 and height 10
					// give 30 bytes.
					final int n = symHeight * ((totalW + 7) >> 3);
					collBMDD = collBM.getDataPtr();
					for (k = 0; k < n; ++k) {
						collBMDD[k] = (byte) curStr.getChar();
					}
				} else {
					collBM = readGenericBitmap(true, totalW, symHeight, 0, false, false, null, null, null,
							bmSize, observer);
				}

				if (observer != null && observer.pdfCancelled()) {
					return false;
				}

				// Slices are cut left to right: widths 3 and 5 give slices at x 0 and x 3.
				x = 0;
				for (; j < i; ++j) {
					bitmaps[numInputSyms + j] = collBM.getSlice(x, 0, symWidths[j], symHeight);
					x = x + symWidths[j];
				}
			}
		}

		// exported symbol list
		symbolDict = new JBIG2SymbolDict(segNum, segNumSyms);
		k = 0;
		i = 0;
		cur = false;
		// Export flags come as alternating run lengths, starting with symbols not exported: with 6
		// symbols and runs 2, 3, 1, symbols 0-1 are skipped, 2-4 exported and 5 skipped.
		while (i < (numInputSyms + segNumNewSyms)) {
			if (huffmanEncoding != 0) {
				ex = huffDecoder.decodeInt(huffTableA);
			} else {
				ex = arithDecoder.decodeInt(iaexStats);
			}
			// Each run must fit in the remaining symbols, and exported runs must not exceed the
			// declared export count.
			if (ex < 0 || ex > (numInputSyms + segNumNewSyms) - i || (cur && ex > segNumSyms - k)) {
				return false;
			}
			if (cur) {
				for (j = 0; j < ex; ++j) {
					symbolDict.setBitmap(k++, bitmaps[i++]);
				}
			} else {
				i += ex;
			}
			cur = !cur;
		}

		// save the context stats
		if (huffmanEncoding == 0 && bitmapCodingContextRetained != 0) {
			// Retained stats are copied into the dictionary so a later dictionary with the
			// context-used flag can continue from them.
			symbolDict.setGenericRegionStats(genericRegionStats.copy());
			if (refAgg != 0) {
				symbolDict.setRefinementRegionStats(refinementRegionStats.copy());
			}
		}

		segments.addElement(symbolDict);
		return true;
	}

	/**
	 * Parses a text region header, gathers symbols from the referred dictionaries, selects Huffman
	 * tables or resets arithmetic stats, and decodes the region with readTextRegion. An immediate
	 * region is attached to the page by reference; otherwise it is stored as a segment. Read
	 * failures return without a result.
	 */
	void readTextRegionSeg(final int segNum, final boolean imm, final boolean lossless, final int length,
			final int[] refSegs, final int nRefSegs, final PDFObserver observer) {
		int flags;
		int x, y, w, h;
		int comb_op;
		int huffman, refine;
		int huffFS, huffDS, huffDT;
		int huffRDW, huffRDH, huffRDX, huffRDY, huffRSize;
		int templ;
		int atx[] = new int[2];
		int aty[] = new int[2];
		JBIG2HuffmanTable[] symCodeTab;
		int nInstances;
		JBIG2Bitmap[] syms;
		int symCodeLen;
		int nSyms;
		int symbols;
		JBIG2Segment seg;
		JBIG2SymbolDict symbolDict;
		JBIG2HuffmanTable[] huffFSTab;
		JBIG2HuffmanTable[] huffDSTab;
		JBIG2HuffmanTable[] huffDTTab;
		JBIG2HuffmanTable[] huffRDWTab;
		JBIG2HuffmanTable[] huffRDHTab;
		JBIG2HuffmanTable[] huffRDXTab;
		JBIG2HuffmanTable[] huffRDYTab;
		JBIG2HuffmanTable[] huffRSizeTab;
		int huffFlags;
		Vector codeTables; // JBIG2CodeTable
		JBIG2HuffmanTable[] runLengthTab;
		int runCode;
		int i, k;
		int defPixel, combOp, transposed, refCorner, logStrips, sOffset;
		JBIG2Bitmap textBitmap;

		// 35 run-length code entries plus one end marker, used only in Huffman mode.
		runLengthTab = new JBIG2HuffmanTable[36];
		for (i = 0; i < 36; ++i) {
			runLengthTab[i] = new JBIG2HuffmanTable(0, 0, 0, 0);
		}

		// region segment info field
		if (!((w = readULong()) != JBIG2READERROR) || !((h = readULong()) != JBIG2READERROR)
				|| !((x = readULong()) != JBIG2READERROR) || !((y = readULong()) != JBIG2READERROR)
				|| !((comb_op = readUByte()) != JBIG2READERROR)) {
			return;
		}
		// Region combination operator is the low 3 bits of the info byte.
		comb_op &= 7;

		// rest of the text region header
		symCodeTab = null;
		if (!((flags = readUWord()) != JBIG2READERROR)) {
			return;
		}
		// Flag bits: 0 Huffman, 1 refinement, 2-3 log2 of strip size, 4-5 reference corner, 6
		// transposed, 7-8 symbol combination operator, 9 default pixel, 10-14 signed S offset, 15
		// refinement template.
		huffman = flags & 1;
		refine = (flags >> 1) & 1;
		logStrips = (flags >> 2) & 3;
		refCorner = (flags >> 4) & 3;
		transposed = (flags >> 6) & 1;
		combOp = (flags >> 7) & 3;
		defPixel = (flags >> 9) & 1;
		sOffset = (flags >> 10) & 31;
		// Sign-extends the 5-bit offset: 30 (binary 11110) becomes -2.
		if ((sOffset & 0x10) != 0) {
			sOffset |= 0xfffffff0;
		}
		templ = (flags >> 15) & 1;

		// Table selectors are 2-bit fields, except the 1-bit refinement size selector.
		if (huffman != 0) {
			if (!((huffFlags = readUWord()) != JBIG2READERROR)) {
				return;
			}
			huffFS = huffFlags & 3;
			huffDS = (huffFlags >> 2) & 3;
			huffDT = (huffFlags >> 4) & 3;
			huffRDW = (huffFlags >> 6) & 3;
			huffRDH = (huffFlags >> 8) & 3;
			huffRDX = (huffFlags >> 10) & 3;
			huffRDY = (huffFlags >> 12) & 3;
			huffRSize = (huffFlags >> 14) & 1;
		} else {
			huffFlags = huffFS = huffDS = huffDT = huffRDW = huffRDH = huffRDX = huffRDY = huffRSize = 0;
		}

		// Refinement AT pixels follow only when refining with template 0.
		if (refine != 0 && templ == 0) {
			if (!((atx[0] = readByte()) != JBIG2READERROR) || !((aty[0] = readByte()) != JBIG2READERROR)
					|| !((atx[1] = readByte()) != JBIG2READERROR)
					|| !((aty[1] = readByte()) != JBIG2READERROR)) {
				return;
			}
		}
		if (!((nInstances = readULong()) != JBIG2READERROR)) {
			return;
		}

		// get symbol dicts and symbol code tables
		codeTables = new Vector(50);
		nSyms = 0;
		// nSyms counts all symbols of referred dictionaries in reference order; type 3 segments
		// are kept as custom tables.
		for (i = 0; i < nRefSegs; ++i) {
			if ((seg = findSegment(refSegs[i])) != null) {
				if (seg.getType() == 1) {
					nSyms += (((JBIG2SymbolDict) seg).getSize());
				} else if (seg.getType() == 3) {
					codeTables.addElement(seg);
				}
			}
		}
		symCodeLen = 0;
		// symCodeLen is ceil(log2(nSyms)); one symbol needs 0 bits.
		for (k = 1; k < (nSyms); k <<= 1) {
			++symCodeLen;
		}
		syms = new JBIG2Bitmap[nSyms];
		symbols = 0;
		for (i = 0; i < nRefSegs; ++i) {
			if ((seg = findSegment(refSegs[i])) != null && seg.getType() == 1) {
				symbolDict = (JBIG2SymbolDict) seg;
				for (k = 0; k < symbolDict.getSize(); ++k) {
					syms[symbols++] = symbolDict.getBitmap(k);
				}
			}
		}

		huffFSTab = huffDSTab = huffDTTab = huffRDWTab = huffRDHTab = huffRDXTab = huffRDYTab = huffRSizeTab = null;
		// k consumes custom tables in the order FS, DS, DT, RDW, RDH, RDX, RDY, refinement size.
		k = 0;

		// Huffman decoding tables
		if (huffman != 0) {
			if (huffFS == 0) {
				huffFSTab = huffTableF;
			} else if (huffFS == 1) {
				huffFSTab = huffTableG;
			} else {
				huffFSTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
			if (huffDS == 0) {
				huffDSTab = huffTableH;
			} else if (huffDS == 1) {
				huffDSTab = huffTableI;
			} else if (huffDS == 2) {
				huffDSTab = huffTableJ;
			} else { // huffDS == 3
				huffDSTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
			if (huffDT == 0) {
				huffDTTab = huffTableK;
			} else if (huffDT == 1) {
				huffDTTab = huffTableL;
			} else if (huffDT == 2) {
				huffDTTab = huffTableM;
			} else { // huffDT == 3
				huffDTTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
			if (huffRDW == 0) {
				huffRDWTab = huffTableN;
			} else if (huffRDW == 1) {
				huffRDWTab = huffTableO;
			} else {
				huffRDWTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
			if (huffRDH == 0) {
				huffRDHTab = huffTableN;
			} else if (huffRDH == 1) {
				huffRDHTab = huffTableO;
			} else {
				huffRDHTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
			if (huffRDX == 0) {
				huffRDXTab = huffTableN;
			} else if (huffRDX == 1) {
				huffRDXTab = huffTableO;
			} else {
				huffRDXTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
			if (huffRDY == 0) {
				huffRDYTab = huffTableN;
			} else if (huffRDY == 1) {
				huffRDYTab = huffTableO;
			} else {
				huffRDYTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
			if (huffRSize == 0) {
				huffRSizeTab = huffTableA;
			} else { // SBHUFFRSIZE
				huffRSizeTab = (((JBIG2CodeTable) (codeTables.elementAt(k++))).getHuffTable());
			}
		}

		// symbol ID Huffman decoding table
		if (huffman != 0) {
			huffDecoder.reset();
			// Symbol IDs use a table coded in the stream: 35 four-bit code lengths define a
			// run-length code, which then decodes one code length per symbol.
			for (i = 0; i < 32; ++i) {
				runLengthTab[i].val = i;
				runLengthTab[i].prefixLen = huffDecoder.readBits(4);
				runLengthTab[i].rangeLen = 0;
			}
			// Codes 0x103 with 2 extra bits repeat the previous length 3 to 6 times; 0x203 with 3
			// bits gives zero runs of 3 to 10; 0x20b with 7 bits gives zero runs of 11 to 138.
			runLengthTab[32].val = 0x103;
			runLengthTab[32].prefixLen = huffDecoder.readBits(4);
			runLengthTab[32].rangeLen = 2;
			runLengthTab[33].val = 0x203;
			runLengthTab[33].prefixLen = huffDecoder.readBits(4);
			runLengthTab[33].rangeLen = 3;
			runLengthTab[34].val = 0x20b;
			runLengthTab[34].prefixLen = huffDecoder.readBits(4);
			runLengthTab[34].rangeLen = 7;
			// End marker entry for buildTable and decodeInt.
			runLengthTab[35].prefixLen = 0;
			runLengthTab[35].rangeLen = -1;
			huffDecoder.buildTable(runLengthTab, 35);
			symCodeTab = new JBIG2HuffmanTable[nSyms + 1];
			for (i = 0; i < nSyms; ++i) {
				symCodeTab[i] = new JBIG2HuffmanTable(0, 0, 0, 0);
				symCodeTab[i].val = i;
				symCodeTab[i].rangeLen = 0;
			}
			symCodeTab[nSyms] = new JBIG2HuffmanTable(0, 0, 0, 0);
			for (i = 0; i < nSyms;) {
				runCode = huffDecoder.decodeInt(runLengthTab);
				// Values above 0x200 are zero-length runs (0x205 writes five zeros), values above
				// 0x100 repeat the previous length (0x104 copies it four times), and anything
				// smaller is a literal length.
				if (runCode > 0x200) {
					// run of zero-length codes
					runCode -= 0x200;
					while ((runCode != 0) && (i < nSyms)) {
						symCodeTab[i++].prefixLen = 0;
						--runCode;
					}
				} else if (runCode > 0x100) {
					// repeat the previous code length
					runCode -= 0x100;
					// A repeat before any length exists cannot be resolved, so the region is
					// abandoned.
					if (i == 0) {
						return;
					}
					while ((runCode != 0) && (i < nSyms)) {
						symCodeTab[i].prefixLen = symCodeTab[i - 1].prefixLen;
						++i;
						--runCode;
					}
				} else {
					symCodeTab[i++].prefixLen = runCode;
				}
			}
			symCodeTab[nSyms].prefixLen = 0;
			symCodeTab[nSyms].rangeLen = -1;
			// buildTable drops zero-length symbols, so they can never be decoded.
			huffDecoder.buildTable(symCodeTab, nSyms);
			// Clears leftover bits so region data start at the next byte.
			huffDecoder.reset();
		} else { // if ( huffman )
			symCodeTab = null;
			// Arithmetic mode clears all integer contexts and sizes the ID contexts for
			// symCodeLen.
			resetIntStats(symCodeLen);
			arithDecoder.start();
		}
		if (refine != 0) {
			// The refinement template bit also selects the refinement context size.
			resetRefinementStats(templ, null);
		}
		textBitmap = readTextRegion(huffman != 0, refine != 0, w, h, nInstances, logStrips, nSyms, symCodeTab,
				symCodeLen, syms, defPixel, combOp, transposed, refCorner, sOffset, huffFSTab, huffDSTab,
				huffDTTab, huffRDWTab, huffRDHTab, huffRDXTab, huffRDYTab, huffRSizeTab, templ, atx, aty,
				observer);

		if (imm) {
			// When the page height is unknown the page grows to reach the region's bottom edge;
			// the region is then attached by reference and drawn later.
			if (pageH == -1 && y + h > curPageH) {
				pageBitmap.expand(y + h, pageDefPixel);
			}
			pageBitmap.combineByRef(textBitmap, x, y, comb_op);
		} else {
			// Stored bitmaps are given this segment's number so later segments can find them.
			textBitmap.setSegNum(segNum);
			segments.addElement(textBitmap);
		}
	}

	/**
	 * Places nInstances symbols into a new w by h bitmap. Instances come in strips: each strip
	 * adds a T delta and a first-S delta, then S moves by symbol size plus sOffset plus a decoded
	 * delta until an OOB ends the strip. Symbols are attached with combineByRef, so the result
	 * holds references rather than pixels.
	 */
	JBIG2Bitmap readTextRegion(final boolean huffman, final boolean refine, final int w, final int h,
			final int nInstances, final int logStrips, final int nSyms, final JBIG2HuffmanTable[] symCodeTab,
			final int symCodeLen, final JBIG2Bitmap[] syms, final int defPixel, final int combOp,
			final int transposed, final int refCorner, final int sOffset, final JBIG2HuffmanTable[] huffFSTab,
			final JBIG2HuffmanTable[] huffDSTab, final JBIG2HuffmanTable[] huffDTTab,
			final JBIG2HuffmanTable[] huffRDWTab, final JBIG2HuffmanTable[] huffRDHTab,
			final JBIG2HuffmanTable[] huffRDXTab, final JBIG2HuffmanTable[] huffRDYTab,
			final JBIG2HuffmanTable[] huffRSizeTab, final int templ, final int[] atx, final int[] aty,
			final PDFObserver observer) {
		int strips;
		int id;
		int tt;
		int tp;
		int inst;
		int t;
		int dt;
		int fs;
		int s;
		int ds;
		int rdw;
		int rdh;
		int rdx;
		int rdy;
		int refDX, refDY;
		int ri;
		int bw, bh;
		JBIG2Bitmap ibo;

		final JBIG2Bitmap textBitmap = new JBIG2Bitmap(0, w, h, false, defPixel);

		// Strip size is 1, 2, 4 or 8.
		strips = 1 << logStrips;

		// decode initial T coordinate
		if (huffman) {
			dt = huffDecoder.decodeInt(huffDTTab);
		} else {
			dt = arithDecoder.decodeInt(iadtStats);
		}
		// The initial T is negated and scaled: dt 3 with strips 2 gives -6.
		t = dt * -strips;
		fs = 0;
		inst = 0;
		while (inst < nInstances) {

			// decode delta-T
			if (huffman) {
				dt = huffDecoder.decodeInt(huffDTTab);
			} else {
				dt = arithDecoder.decodeInt(iadtStats);
			}
			// Each strip adds its delta times the strip size: t -6 plus dt 5 times 2 gives 4.
			t += dt * strips;

			// decode first symbol's S coordinate
			if (huffman) {
				// First S accumulates across strips, so each strip's start is relative to the
				// previous strip's start.
				fs += huffDecoder.decodeInt(huffFSTab);
			} else {
				fs += arithDecoder.decodeInt(iafsStats);
			}
			s = fs;
			do {

				// decode symbol T coordinate
				if (strips == 1) {
					// With one strip there is no per-symbol T offset; otherwise logStrips raw bits
					// or an arithmetic integer give it.
					tt = 0;
				} else if (huffman) {
					tt = huffDecoder.readBits(logStrips);
				} else {
					tt = arithDecoder.decodeInt(iaitStats);
				}
				tp = t + tt;

				// decode symbol ID
				if (huffman) {
					if (symCodeTab != null) {
						id = huffDecoder.decodeInt(symCodeTab);
					} else {
						id = huffDecoder.readBits(symCodeLen);
					}
				} else {
					id = arithDecoder.decodeIAID(symCodeLen, iaidStats);
				}

				// IDs outside the symbol list are not drawn but still count as instances.
				if (id < nSyms) {
					if (refine) {
						if (huffman) {
							ri = huffDecoder.readBit();
						} else {
							ri = arithDecoder.decodeInt(iariStats);
						}
					} else {
						ri = 0;
					}
					// With the refinement bit set, the symbol is refined using decoded size and
					// position deltas.
					if (ri != 0) {
						if (huffman) {
							rdw = huffDecoder.decodeInt(huffRDWTab);
							rdh = huffDecoder.decodeInt(huffRDHTab);
							rdx = huffDecoder.decodeInt(huffRDXTab);
							rdy = huffDecoder.decodeInt(huffRDYTab);
							huffDecoder.decodeInt(huffRSizeTab);
							huffDecoder.reset();
							arithDecoder.start();
						} else {
							rdw = arithDecoder.decodeInt(iardwStats);
							rdh = arithDecoder.decodeInt(iardhStats);
							rdx = arithDecoder.decodeInt(iardxStats);
							rdy = arithDecoder.decodeInt(iardyStats);
						}
						// Offset is half the size change rounded down, plus the position delta:
						// rdw 3 gives 1 + rdx, rdw -3 gives -4 / 2 = -2 + rdx.
						refDX = (rdw >= 0 ? rdw : (rdw - 1)) / 2 + rdx;
						refDY = (rdh >= 0 ? rdh : (rdh - 1)) / 2 + rdy;

						// The refined bitmap has the symbol's size plus the width and height
						// deltas.
						ibo = readGenericRefinementRegion(rdw + syms[id].getWidth(), rdh + syms[id].getHeight(),
								templ, false, syms[id], refDX, refDY, atx, aty);
					} else {
						ibo = syms[id];
					}

					// Extents minus one, used for right or bottom corner placement and to advance
					// S past the symbol.
					bw = ibo.getWidth() - 1;
					bh = ibo.getHeight() - 1;
					// Transposed regions run S down the page; right corners shift T left by the
					// symbol width.
					if (transposed != 0) {
						switch (refCorner) {
						case 0: // BL
							textBitmap.combineByRef(ibo, tp, s, combOp);
							break;
						case 1: // TL
							textBitmap.combineByRef(ibo, tp, s, combOp);
							break;
						case 2: // BR
							textBitmap.combineByRef(ibo, tp - bw, s, combOp);
							break;
						case 3: // TR
							textBitmap.combineByRef(ibo, tp - bw, s, combOp);
							break;
						default:
							break;
						}
						// In transposed regions S advances by the symbol height.
						s += bh;
					} else {
						switch (refCorner) {
						case 0: // BL
							// Bottom corners shift the symbol up by its height so T marks its
							// lower edge; S advances by the width afterwards.
							textBitmap.combineByRef(ibo, s, tp - bh, combOp);
							break;
						case 1: // TL
							textBitmap.combineByRef(ibo, s, tp, combOp);
							break;
						case 2: // BR
							textBitmap.combineByRef(ibo, s, tp - bh, combOp);
							break;
						case 3: // TR
							textBitmap.combineByRef(ibo, s, tp, combOp);
							break;
						default:
							break;
						}
						s += bw;
					}
				}
				// Every decoded ID counts toward nInstances, drawn or not.
				++inst;

				// decode delta-S
				if (huffman) {
					ds = huffDecoder.decodeInt(huffDSTab);
				} else {
					ds = arithDecoder.decodeInt(iadsStats);
				}
				// OOB ends the strip; the outer loop starts a new strip while instances remain.
				if (ds == JBIG2READERROR) {
					break;
				}
				// After placing, S moves by sOffset plus the delta: s 40, sOffset -2, ds 3 give
				// 41.
				s += sOffset + ds;
			} while (observer == null || !observer.pdfCancelled());
		}
		return textBitmap;
	}

	/**
	 * Decodes every pattern as one wide bitmap, grayMax + 1 patterns of patW by patH side by side,
	 * and slices it into a pattern dictionary stored in segments.
	 */
	void readPatternDictSeg(final int segNum, final int length, final PDFObserver observer) {
		int flags;
		int templ;
		int mmr;
		int patW, patH, grayMax;
		int atx[] = new int[4], aty[] = new int[4];
		JBIG2Bitmap bitmap;
		JBIG2PatternDict patternDict;
		int i, x;

		// pattern dictionary flags
		if (!((flags = readUByte()) != JBIG2READERROR) || !((patW = readUByte()) != JBIG2READERROR)
				|| !((patH = readUByte()) != JBIG2READERROR)
				|| !((grayMax = readULong()) != JBIG2READERROR)) {
			return;
		}

		// Zero sizes are refused, and grayMax is bounded so (grayMax + 1) * patW fits an int: with
		// patW 8 it must stay below 268435455.
		if (patW == 0 || patH == 0 || grayMax < 0 || grayMax >= 0x7fffffff / patW) {
			return;
		}

		// Flags bit 0 selects MMR, bits 1-2 the template.
		templ = (flags >> 1) & 3;
		mmr = flags & 1;

		// set up the arithmetic decoder
		if (mmr == 0) {
			resetGenericStats(templ, null);
			arithDecoder.start();
		}

		// read the bitmap
		atx[0] = -patW;
		aty[0] = 0;
		atx[1] = -3;
		aty[1] = -1;
		atx[2] = 2;
		aty[2] = -2;
		atx[3] = -2;
		aty[3] = -2;
		// AT positions are fixed, the first one pattern width to the left; length - 7 is the data
		// after the 7 header bytes, which MMR decoding skips to.
		bitmap = readGenericBitmap(mmr != 0, (grayMax + 1) * patW, patH, templ, false, false, null, atx, aty, length - 7,
				observer);

		// create the pattern dict object
		patternDict = new JBIG2PatternDict(segNum, grayMax + 1);

		// split up the bitmap
		x = 0;
		// Slices start at x 0, patW, 2 * patW and so on.
		for (i = 0; i <= grayMax; ++i) {
			patternDict.setBitmap(i, bitmap.getSlice(x, 0, patW, patH));
			x += patW;
		}

		segments.addElement(patternDict);
	}

	/**
	 * Decodes a grid of gray values as bpp bit planes, each a generic bitmap, turns the Gray code
	 * into numbers, and stamps the matching pattern at each grid cell into a region bitmap. Cell
	 * positions are in 1/256 pixel units and shifted right by 8. Exactly one referred pattern
	 * dictionary is required; an immediate region is merged into the page directly.
	 */
	void readHalftoneRegionSeg(final int segNum, final boolean imm, final boolean lossless, final int length,
			final int[] refSegs, final int nRefSegs, final PDFObserver observer) {
		int x, y, w, h, comb_op;
		int flags, templ, comb_op2;
		boolean mmr, enableSkip;
		int gridW, gridH, gridX, gridY, stepX, stepY;
		int patW, patH;
		JBIG2Segment seg;
		JBIG2PatternDict patternDict;
		int bpp;
		JBIG2Bitmap bitmap;
		JBIG2Bitmap skip;
		JBIG2Bitmap grayBitmap;
		int[] grayImg;
		int bit;
		int atx[] = new int[4], aty[] = new int[4];
		int i, j, k, m, n;
		int xx, yy;

		// region segment info field
		if (!((w = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((h = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((x = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((y = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((comb_op = readUByte()) != JBIG2READERROR)) {
			return;
		}
		comb_op &= 7;

		// rest of the halftone region segment header
		if (!((flags = readUByte()) != JBIG2READERROR)) {
			return;
		}
		// Flag bits: 0 MMR, 1-2 template, 3 skip enabled, 4-6 pattern combination operator, 7
		// default pixel.
		mmr = (flags & 1) != 0;
		templ = (flags >> 1) & 3;
		enableSkip = ((flags >> 3) & 1) != 0;
		comb_op2 = (flags >> 4) & 7;

		if (!((gridW = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((gridH = readULong()) != JBIG2READERROR)) {
			return;
		}
		// Grid origin is signed 32-bit; the step vector is unsigned 16-bit; all are in 1/256 pixel
		// units.
		if (!((gridX = readLong()) != JBIG2READERROR)) {
			return;
		}
		if (!((gridY = readLong()) != JBIG2READERROR)) {
			return;
		}
		if (!((stepX = readUWord()) != JBIG2READERROR)) {
			return;
		}
		if (!((stepY = readUWord()) != JBIG2READERROR)) {
			return;
		}

		// check the region and grid sizes
		if ((w <= 0) || (h <= 0) || (w >= (0x7fffffff / h))) {
			return;
		}
		// Sizes must be positive and both w * h and gridW * gridH must stay below the int range.
		if ((gridH <= 0) || (gridW < 0) || (gridW >= (0x7fffffff / gridH))) {
			return;
		}

		// check for missing pattern dictionary
		if (nRefSegs != 1) {
			// Without exactly one reference there is no pattern dictionary to draw from.
			return;
		}

		// get the pattern dictionary
		seg = findSegment(refSegs[0]);
		// The single reference must be a pattern dictionary (type 2).
		if (seg == null || seg.getType() != 2) {
			return;
		}
		patternDict = (JBIG2PatternDict) seg;
		bpp = 0;
		// bpp is ceil(log2(patterns)): 16 patterns need 4 planes, 17 need 5.
		for (k = 1; k < patternDict.getSize(); k <<= 1) {
			++bpp;
		}
		// All patterns are taken to have the size of the first one.
		patW = patternDict.getBitmap(0).getWidth();
		patH = patternDict.getBitmap(0).getHeight();

		// set up the arithmetic decoder
		if (!mmr) {
			resetGenericStats(templ, null);
			arithDecoder.start();
		}

		// allocate the region bitmap
		bitmap = new JBIG2Bitmap(segNum, w, h, true, (flags & 0x80) != 0 ? 1 : 0);

		// compute the skip bitmap
		skip = null;
		// The skip bitmap marks grid cells whose pattern would lie wholly outside the region; such
		// cells are neither decoded in the planes nor drawn.
		if (enableSkip) {
			skip = new JBIG2Bitmap(0, gridW, gridH, true, 0);
			for (m = 0; m < gridH; ++m) {
				for (n = 0; n < gridW; ++n) {
					// Cell position: xx = gridX + m * stepY + n * stepX and yy = gridY + m * stepX
					// - n * stepY, so gridX 0 with stepX 2048 puts cell n 3 at 6144, pixel 24.
					xx = gridX + (m * stepY) + (n * stepX);
					yy = gridY + (m * stepX) - (n * stepY);
					if ((((xx + patW) >> 8) <= 0) || ((xx >> 8) >= w) || (((yy + patH) >> 8) <= 0)
							|| ((yy >> 8) >= h)) {
						skip.setPixel(n, m);
					}
				}
			}
		}

		// read the gray-scale image
		grayImg = new int[gridW * gridH];
		// Fixed AT positions, the first at x 3 for templates 0 and 1 and x 2 otherwise.
		atx[0] = templ <= 1 ? 3 : 2;
		aty[0] = -1;
		atx[1] = -3;
		aty[1] = -1;
		atx[2] = 2;
		aty[2] = -2;
		atx[3] = -2;
		aty[3] = -2;
		// Planes come most significant first and are combined by the shift below into one value
		// per cell.
		for (j = bpp - 1; j >= 0; --j) {
			// A data length of -1 makes MMR decoding read the 24-bit end marker instead of
			// skipping to a byte count.
			grayBitmap = readGenericBitmap(mmr, gridW, gridH, templ, false, enableSkip, skip, atx, aty, -1,
					observer);
			i = 0;
			for (m = 0; m < gridH; ++m) {
				for (n = 0; n < gridW; ++n) {
					// gray code to binary
					bit = grayBitmap.getPixel(n, m) ^ (grayImg[i] & 1);
					// Each plane bit is XORed with the cell's previous bit, turning Gray code into
					// binary: planes 1 then 1 give bits 1 and 0, value 2.
					grayImg[i] = (grayImg[i] << 1) | bit;
					++i;
				}
			}
		}

		// decode the image
		i = 0;
		// Row start for grid row m; within the row xx grows by stepX and yy shrinks by stepY,
		// matching the skip formula.
		for (m = 0; m < gridH; ++m) {
			xx = gridX + m * stepY;
			yy = gridY + m * stepX;
			for (n = 0; n < gridW; ++n) {
				// Gray values outside the dictionary are ignored.
				if ((!enableSkip || skip.getPixel(n, m) == 0) && grayImg[i] >= 0
						&& grayImg[i] < patternDict.getSize()) {
					bitmap.combine(patternDict.getBitmap(grayImg[i]), xx >> 8, yy >> 8, comb_op2, observer);
				}
				xx += stepX;
				yy -= stepY;
				++i;
			}
		}

		// combine the region bitmap into the page bitmap
		if (imm) {
			// Unlike text and generic regions, the halftone result is merged into page bytes at
			// once rather than attached by reference.
			if (pageH == -1 && y + h > curPageH) {
				pageBitmap.expand(y + h, pageDefPixel);
			}
			pageBitmap.combine(bitmap, x, y, comb_op, observer);

			// store the region bitmap
		} else {
			// The bitmap already carries segNum from its constructor.
			segments.addElement(bitmap);
		}
	}

	/**
	 * Reads a generic region header and AT pixels, then decodes with the run-length decoder when
	 * isFastDecode allows, or with readGenericBitmap otherwise. An immediate result is attached to
	 * the page by reference; otherwise it is stored as a segment.
	 */
	void readGenericRegionSeg(final int segNum, final boolean imm, final boolean lossless, final int length,
			final PDFObserver observer) {
		int x, y, w, h, comb_op;
		int flags, mmr, templ, tpgron;
		int atx[] = new int[4], aty[] = new int[4];
		JBIG2Bitmap bitmap;

		// region segment info field
		if (!((w = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((h = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((x = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((y = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((comb_op = readUByte()) != JBIG2READERROR)) {
			return;
		}
		comb_op &= 7;

		// rest of the generic region segment header
		if (!((flags = readUByte()) != JBIG2READERROR)) {
			return;
		}
		// Flag bits: 0 MMR, 1-2 template, 3 typical prediction.
		mmr = flags & 1;
		templ = (flags >> 1) & 3;
		tpgron = (flags >> 3) & 1;

		// AT flags
		if (mmr == 0) {
			// AT pixels are present only without MMR: four signed pairs for template 0, one pair
			// otherwise.
			if (templ == 0) {
				if (!((atx[0] = readByte()) != JBIG2READERROR) || !((aty[0] = readByte()) != JBIG2READERROR)
						|| !((atx[1] = readByte()) != JBIG2READERROR)
						|| !((aty[1] = readByte()) != JBIG2READERROR)
						|| !((atx[2] = readByte()) != JBIG2READERROR)
						|| !((aty[2] = readByte()) != JBIG2READERROR)
						|| !((atx[3] = readByte()) != JBIG2READERROR)
						|| !((aty[3] = readByte()) != JBIG2READERROR)) {
					return;
				}
			} else {
				if (!((atx[0] = readByte()) != JBIG2READERROR) || !((aty[0] = readByte()) != JBIG2READERROR)) {
					return;
				}
			}
		}

		// set up the arithmetic decoder
		if (mmr == 0) {
			resetGenericStats(templ, null);
			arithDecoder.start();
		}

		// read the bitmap
		if (isFastDecode(mmr != 0, templ, tpgron != 0, false, atx, aty)) {
			// Created without pixel bytes because the fast decoder fills runs.
			bitmap = new JBIG2Bitmap(0, w, h, false, 0);
			readGenericBitmapFast(bitmap, templ, observer);
		} else {
			// MMR data length is the segment length minus the 18 header bytes (17 region info
			// bytes and the flags byte); arithmetic decoding passes 0, which is not used.
			bitmap = readGenericBitmap(mmr != 0, w, h, templ, tpgron != 0, false, null, atx, aty,
					mmr != 0 ? length - 18 : 0, observer);
		}

		// combine the region bitmap into the page bitmap
		if (imm) {
			// Page grows when its height is unknown and the region reaches past the current
			// bottom.
			if (pageH == -1 && y + h > curPageH) {
				pageBitmap.expand(y + h, pageDefPixel);
			}
			pageBitmap.combineByRef(bitmap, x, y, comb_op);

			// store the region bitmap
		} else {
			bitmap.setSegNum(segNum);
			segments.addElement(bitmap);
		}
	}

	/**
	 * True only for arithmetic coding without typical prediction or skipping, and only for
	 * template 0 with AT pixels (3,-1), (-3,-1), (2,-2), (-2,-2) or template 2 with AT pixel
	 * (2,-1); only these cases are sent to readGenericBitmapFast.
	 */
	boolean isFastDecode(final boolean mmr, final int templ, final boolean tpgron, final boolean useSkip,
			final int[] atx, final int[] aty) {
		boolean bRet = false;

		if (mmr || tpgron || useSkip) {
			return bRet;
		}
		switch (templ) {
		case 0:
			if (atx[0] == 3 && atx[1] == -3 && atx[2] == 2 && atx[3] == -2 && aty[0] == -1 && aty[1] == -1
					&& aty[2] == -2 && aty[3] == -2) {
				bRet = true;
				break;
			}
			break;
		case 2:
			if (atx[0] == 2 && aty[0] == -1) {
				bRet = true;
				break;
			}
			break;
		default:
			break;
		}
		return bRet;
	}

	/**
	 * Decodes a generic bitmap row by row into run lengths through decodeFastRuns, using three
	 * rotating row buffers. All rows' runs are collected in runBuffer; a bitmap without pixel
	 * bytes keeps them as runs, otherwise they are drawn into its data. Cancellation is checked
	 * every 51 rows.
	 */
	void readGenericBitmapFast(final JBIG2Bitmap bitmap, final int templ, final PDFObserver observer) {
		int w, h;
		int runPtr;
		int highRunPos;
		int xByteSize;
		int row;
		int runLength;
		int loopCount = 0;
		short[] temp;

		w = bitmap.w;
		h = bitmap.h;

		// Row buffers need w + 2 entries; all three are replaced, so their previous content is
		// lost.
		if (w + 2 > runLineSize) {
			runLineSize = w + 2;
			runLineZero = new short[runLineSize];
			runLineOne = new short[runLineSize];
			runLineTwo = new short[runLineSize];
		}

		// Before the first row, the two previous-row buffers each start with an entry of w + 8,
		// beyond the bitmap width.
		runLineTwo[0] = (short) (w + 8);
		runLineOne[0] = (short) (w + 8);
		xByteSize = (w + 7) / 8;
		runPtr = 0;

		for (row = 0; row < h; row++) {
			if (++loopCount > 50) {
				if (observer != null && observer.pdfCancelled()) {
					break;
				}
				loopCount = 0;
			}

			// The returned count is how many shorts of runLineZero hold this row, and that many
			// are copied.
			runLength = arithDecoder.decodeFastRuns(runLineZero, runLineOne, runLineTwo, templ, w, genericRegionStats);

			// Buffer grows by 50000 entries, keeping the runPtr entries already stored.
			if (runPtr + runLength > runBufferSize) {
				runBufferSize += 50000;
				short[] array = new short[runBufferSize];
				System.arraycopy(runBuffer, 0, array, 0, runPtr);
				runBuffer = array;
			}
			System.arraycopy(runLineZero, 0, runBuffer, runPtr, runLength);
			runPtr += runLength;
			// rotate the line buffers
			temp = runLineTwo;
			// Rotation makes the current row the previous one and reuses the oldest buffer for the
			// next row.
			runLineTwo = runLineOne;
			runLineOne = runLineZero;
			runLineZero = temp;
		}

		// The runs array is sized exactly to the runs used, so rasterizers can walk it row by row.
		if (bitmap.data == null) {
			bitmap.runs = new short[runPtr];
			System.arraycopy(runBuffer, 0, bitmap.runs, 0, runPtr);
		} else {
			highRunPos = 0;
			for (row = 0; row < h; row++) {
				highRunPos += rasterizeRunLine(runBuffer, highRunPos, w, bitmap.data, row * xByteSize, 0);
			}
		}
	}

	/**
	 * ORs one row of run lengths into bitmap from byte xy_idx, starting cc bits in. Runs alternate
	 * gap, set-pixel run, gap, and so on, beginning with a gap, and the count of shorts read is
	 * returned. With cc 0 and runs 3, 4, pixels 3 to 6 get byte mask 0x1f & 0x1fe = 0x1e.
	 */
	int rasterizeRunLine(final short[] runs, final int runStart, final int w, final byte[] bitmap, final int xy_idx,
			final int cc) {
		int i = runStart;
		int x = cc;
		final int end = cc + w;
		short rl;
		int first, last;
		int leftMask, rightMask;

		while (x < end) {
			// skip the gap
			x += runs[i++];
			// A gap that reaches the row end finishes the row without a following run entry.
			if (x < end) {
				// set the pixels of the run
				rl = runs[i++];
				first = x / 8;
				last = (x + rl - 1) / 8;
				// leftMask keeps bits from x on and rightMask keeps bits up to the last pixel;
				// both are applied when the run fits one byte.
				leftMask = 255 >> (x % 8);
				rightMask = 255 << (7 - ((x + rl - 1) % 8));
				if (first == last) {
					bitmap[xy_idx + first] |= (byte) (leftMask & rightMask);
				} else {
					bitmap[xy_idx + first] |= (byte) leftMask;
					for (first++; first < last; first++) {
						// Bytes strictly between the first and last are filled completely.
						bitmap[xy_idx + first] |= 0xff;
					}
					bitmap[xy_idx + first] |= (byte) rightMask;
				}
				x += rl;
			}
		}
		return i - runStart;
	}

	/**
	 * Adds each run's pixels to the gray cells of scale by scale pixels: each covered pixel adds
	 * g0 = 255 / scale^2, and a full cell width in one row adds g1. With scale 2 (g0 63, g1 126),
	 * a run at pos 3 of length 4 adds 63 to cell 1, 126 to cell 2 and 63 to cell 3.
	 */
	int rasterizeRunLineToGray(final short[] runs, final int runStart, final int w, final byte[] buffer,
			final int outOffs, final int x, final int outWidth, final int scale) {
		final int scale2 = scale * scale;
		final int g0 = 255 / scale2;
		final byte g1 = (byte) (g0 * scale);
		int i = runStart;
		int xStart = x;
		int xEnd = x + w;
		// The first short is the leading gap; pos is a page column, offset by x.
		int pos = xStart + runs[i++];
		int gStart, gEnd;
		int firstCount, lastCount;
		while (pos < xEnd) {
			final short runLen = (runs[i++]);
			gStart = pos / scale;
			// Cells are clamped to the output row so runs reaching past either side are cut off.
			if (gStart < 0)
				gStart = 0;
			gEnd = (pos + runLen - 1) / scale;
			if (gEnd >= outWidth)
				gEnd = outWidth - 1;
			firstCount = scale - (pos % scale);
			lastCount = ((pos + runLen - 1) % scale) - (scale - 1);
			// For a run inside one cell, firstCount + lastCount is its pixel count: pos 4, length
			// 1, scale 2 give 2 + (0 - 1) = 1.
			if (gStart == gEnd)
				buffer[outOffs + gStart] += (byte) ((firstCount + lastCount) * g0);
			else {
				buffer[outOffs + gStart] += (byte) (firstCount * g0);
				for (++gStart; gStart < gEnd; ++gStart)
					buffer[outOffs + gStart] += g1;
				buffer[outOffs + gStart] += (byte) ((scale + lastCount) * g0);
			}
			pos += runLen;
			// The next gap is read only if the row is not finished, matching the layout that
			// rasterizeRunLine expects.
			if (pos < xEnd)
				pos += runs[i++];
		}
		return i - runStart;
	}

	/**
	 * Walks one row of runs without drawing and returns the shorts consumed, so callers stay
	 * aligned on the next row.
	 */
	private static int skipRunLine(final short[] runs, final int runStart, final int w) {
		int i = runStart;
		int x = 0;
		while (x < w) {
			x += runs[i++];
			if (x < w) {
				x += runs[i++];
			}
		}
		return i - runStart;
	}

	/**
	 * Decodes a w by h bitmap either by MMR, where each row is coded as changes relative to the
	 * row above, or by arithmetic coding with templates 0 to 3, optional typical prediction and an
	 * optional skip bitmap. Cancellation is checked every 51 rows in the arithmetic path.
	 */
	JBIG2Bitmap readGenericBitmap(final boolean mmr, final int w, final int h, final int templ, final boolean tpgron,
			final boolean useSkip, final JBIG2Bitmap skip, final int[] atx, final int[] aty, final int mmrDataLength,
			final PDFObserver observer) {
		final JBIG2BitmapPtr ptr2 = new JBIG2BitmapPtr();
		final JBIG2BitmapPtr ptr1 = new JBIG2BitmapPtr();
		final JBIG2BitmapPtr point1 = new JBIG2BitmapPtr();
		final JBIG2BitmapPtr point2 = new JBIG2BitmapPtr();
		final JBIG2BitmapPtr point3 = new JBIG2BitmapPtr();
		final JBIG2BitmapPtr point4 = new JBIG2BitmapPtr();
		final JBIG2Bitmap bitmap = new JBIG2Bitmap(0, w, h, true, 0);
		int refLine[];
		int codingLine[];
		int codingLinePos;
		int code1, code2;
		int a0, b1;
		int run1, run2;
		int ltpCtx, ltp;
		int ctx, ctx2, ctx3, s2;
		int bit;
		int x;
		int y;
		int i;
		int loopCount = 0;

		if (mmr) {
			mmrDecoder.reset();
			// Each row is a list of changing positions in pairs: set pixels run from one entry up
			// to the next, and the list ends with w. An initial list of w, w is an empty row.
			refLine = new int[w + 2];
			codingLine = new int[w + 2];
			codingLine[1] = w;
			codingLine[0] = w;
			for (y = 0; y < h; ++y) {
				// copy the coding line to the reference line
				for (i = 0; codingLine[i] < w; ++i) {
					// The previous coding row becomes the reference row, ended by two w entries so
					// b1 lookups stop at w.
					refLine[i] = codingLine[i];
				}
				refLine[i + 1] = w;
				refLine[i] = w;

				// decode a line
				b1 = 0;
				codingLinePos = 0;
				a0 = 0;
				// a0 is the current position; codes are read until it reaches the row end.
				do {
					switch (mmrDecoder.get2DCode()) {
					case 0: // pass
						// Pass mode moves a0 to the end of the next reference pair and steps b1
						// over that pair.
						if (refLine[b1] < w) {
							a0 = refLine[b1 + 1];
							b1 += 2;
						}
						break;
					case 1: // horizontal
						run1 = 0;
						run2 = 0;
						// Odd codingLinePos means the next run is black; codes of 64 or more are
						// makeup codes and are followed by more codes added to the same run.
						if ((codingLinePos & 1) != 0) {
							do {
								run1 += code1 = mmrDecoder.getBlackCode();
							} while (code1 >= 64);
							do {
								run2 += code2 = mmrDecoder.getWhiteCode();
							} while (code2 >= 64);
						} else {
							do {
								run1 += code1 = mmrDecoder.getWhiteCode();
							} while (code1 >= 64);
							do {
								run2 += code2 = mmrDecoder.getBlackCode();
							} while (code2 >= 64);
						}
						if (run1 > 0 || run2 > 0) {
							a0 += run1;
							codingLine[codingLinePos++] = a0;
							a0 += run2;
							codingLine[codingLinePos++] = a0;
							// b1 moves forward in pairs past a0 so it stays on an element of the
							// same parity.
							while (refLine[b1] <= a0 && refLine[b1] < w) {
								b1 += 2;
							}
						}
						break;
					case 2: // vertical 0
						// Vertical modes put the next change at the reference change b1 plus 0, 1
						// to 3, or minus 1 to 3.
						a0 = codingLine[codingLinePos++] = refLine[b1];
						if (refLine[b1] < w) {
							b1++;
						}
						break;
					case 3: // vertical R1
						a0 = codingLine[codingLinePos++] = refLine[b1] + 1;
						if (refLine[b1] < w) {
							b1++;
							while (refLine[b1] <= a0 && refLine[b1] < w) {
								b1 += 2;
							}
						}
						break;
					case 4: // vertical L1
						a0 = codingLine[codingLinePos++] = refLine[b1] - 1;
						// For left offsets b1 steps back one, or forward at the start, then moves
						// forward in pairs past a0.
						if (b1 > 0) {
							b1--;
						} else {
							b1++;
						}
						while (refLine[b1] <= a0 && refLine[b1] < w) {
							b1 += 2;
						}
						break;
					case 5: // vertical R2
						a0 = codingLine[codingLinePos++] = refLine[b1] + 2;
						if (refLine[b1] < w) {
							b1++;
							while (refLine[b1] <= a0 && refLine[b1] < w) {
								b1 += 2;
							}
						}
						break;
					case 6: // vertical L2
						a0 = codingLine[codingLinePos++] = refLine[b1] - 2;
						if (b1 > 0) {
							b1--;
						} else {
							b1++;
						}
						while (refLine[b1] <= a0 && refLine[b1] < w) {
							b1 += 2;
						}
						break;
					case 7: // vertical R3
						a0 = codingLine[codingLinePos++] = refLine[b1] + 3;
						if (refLine[b1] < w) {
							b1++;
							while (refLine[b1] <= a0 && refLine[b1] < w) {
								b1 += 2;
							}
						}
						break;
					case 8: // vertical L3
						a0 = codingLine[codingLinePos++] = refLine[b1] - 3;
						if (b1 > 0) {
							b1--;
						} else {
							b1++;
						}
						while (refLine[b1] <= a0 && refLine[b1] < w) {
							b1 += 2;
						}
						break;
					// Other codes leave the row unchanged.
					default:
						break;
					}
				} while (a0 < w);
				// Terminates the row's change list with w.
				codingLine[codingLinePos++] = w;

				// convert the run lengths to a bitmap line
				for (i = 0; codingLine[i] < w; i += 2) {
					// Sets the pixels of each pair: a list 2, 5, w sets pixels 2, 3 and 4.
					for (x = codingLine[i]; x < codingLine[i + 1]; ++x) {
						bitmap.setPixel(x, y);
					}
				}
			}

			// With a known length the MMR decoder skips to that many bytes read; with -1 the next
			// 24 bits are read instead.
			if (mmrDataLength >= 0) {
				mmrDecoder.skipTo(mmrDataLength);
			} else if (mmrDecoder.get24Bits() != 0x1001) {
				// a missing end-of-block marker is ignored
			}

		} else {
			ltpCtx = 0;
			if (tpgron) {
				switch (templ) {
				case 0:
					ltpCtx = 0x3953;
					break;
				case 1:
					ltpCtx = 0x079a;
					break;
				case 2:
					ltpCtx = 0x00e3;
					break;
				case 3:
					ltpCtx = 0x018a;
					break;
				default:
					break;
				}
			}
			ltp = 0;
			for (y = 0; y < h; ++y) {
				if (++loopCount > 50) {
					if (observer != null && observer.pdfCancelled()) {
						break;
					}
					loopCount = 0;
				}
				// typical prediction: the line may repeat the previous one
				if (tpgron) {
					// A decoded bit toggles ltp; while it is set, each row is a copy of the
					// previous one and no pixels are decoded.
					if (arithDecoder.decodeBit(ltpCtx, genericRegionStats) != 0) {
						ltp = ltp == 0 ? 1 : 0;
					}
					if (ltp != 0) {
						bitmap.duplicateRow(y, y - 1);
						continue;
					}
				}
				switch (templ) {
				case 0:
					// Template 0 context: 3 bits from two rows up, 5 from the row above, 4
					// previous pixels of this row and 4 AT pixels, 16 bits in all. The row
					// pointers are kept one pixel ahead of x.
					bitmap.getPixelPtr(0, y - 2, ptr2);
					ctx2 = (bitmap.nextPixel(ptr2) << 1) | bitmap.nextPixel(ptr2);
					bitmap.getPixelPtr(0, y - 1, ptr1);
					ctx3 = (((bitmap.nextPixel(ptr1) << 1) | bitmap.nextPixel(ptr1)) << 1) | bitmap.nextPixel(ptr1);
					s2 = 0;
					// AT pointers start at the AT offsets and move with x; positions outside the
					// bitmap read as 0.
					bitmap.getPixelPtr(atx[0], y + aty[0], point1);
					bitmap.getPixelPtr(atx[1], y + aty[1], point2);
					bitmap.getPixelPtr(atx[2], y + aty[2], point3);
					bitmap.getPixelPtr(atx[3], y + aty[3], point4);
					for (x = 0; x < w; ++x) {
						ctx = (ctx2 << 13) | (ctx3 << 8) | (s2 << 4) | bitmap.nextPixel(point1) << 3
								| bitmap.nextPixel(point2) << 2 | bitmap.nextPixel(point3) << 1 | bitmap.nextPixel(point4);
						// Skipped pixels stay 0 without decoding, but still shift into the row
						// history.
						if (useSkip && skip.getPixel(x, y) != 0) {
							bit = 0;
						} else {
							bit = arithDecoder.decodeBit(ctx, genericRegionStats);
							if (bit != 0) {
								bitmap.setPixel(x, y);
							}
						}
						// Shifts in the pixel now entering the window and masks each field back to
						// its width.
						ctx2 = ((ctx2 << 1) | bitmap.nextPixel(ptr2)) & 0x07;
						ctx3 = ((ctx3 << 1) | bitmap.nextPixel(ptr1)) & 0x1f;
						s2 = ((s2 << 1) | bit) & 0x0f;
					}
					break;
				case 1:
					// Template 1 context: 4 bits two rows up, 5 from the row above, 3 previous
					// pixels and 1 AT pixel, 13 bits in all.
					bitmap.getPixelPtr(0, y - 2, ptr2);
					ctx2 = (((bitmap.nextPixel(ptr2) << 1) | bitmap.nextPixel(ptr2)) << 1) | bitmap.nextPixel(ptr2);
					bitmap.getPixelPtr(0, y - 1, ptr1);
					ctx3 = (((bitmap.nextPixel(ptr1) << 1) | bitmap.nextPixel(ptr1)) << 1) | bitmap.nextPixel(ptr1);
					s2 = 0;
					bitmap.getPixelPtr(atx[0], y + aty[0], point1);
					for (x = 0; x < w; ++x) {
						ctx = (ctx2 << 9) | (ctx3 << 4) | (s2 << 1) | bitmap.nextPixel(point1);
						if (useSkip && skip.getPixel(x, y) != 0) {
							bit = 0;
						} else {
							bit = arithDecoder.decodeBit(ctx, genericRegionStats);
							if (bit != 0) {
								bitmap.setPixel(x, y);
							}
						}
						ctx2 = ((ctx2 << 1) | bitmap.nextPixel(ptr2)) & 0x0f;
						ctx3 = ((ctx3 << 1) | bitmap.nextPixel(ptr1)) & 0x1f;
						s2 = ((s2 << 1) | bit) & 0x07;
					}
					break;
				case 2:
					// Template 2 context: 3 bits two rows up, 4 from the row above, 2 previous
					// pixels and 1 AT pixel, 10 bits in all.
					bitmap.getPixelPtr(0, y - 2, ptr2);
					ctx2 = (bitmap.nextPixel(ptr2) << 1) | bitmap.nextPixel(ptr2);
					bitmap.getPixelPtr(0, y - 1, ptr1);
					ctx3 = (bitmap.nextPixel(ptr1) << 1) | bitmap.nextPixel(ptr1);
					s2 = 0;
					bitmap.getPixelPtr(atx[0], y + aty[0], point1);
					for (x = 0; x < w; ++x) {
						ctx = (ctx2 << 7) | (ctx3 << 3) | (s2 << 1) | bitmap.nextPixel(point1);
						if (useSkip && skip.getPixel(x, y) != 0) {
							bit = 0;
						} else {
							bit = arithDecoder.decodeBit(ctx, genericRegionStats);
							if (bit != 0) {
								bitmap.setPixel(x, y);
							}
						}
						ctx2 = ((ctx2 << 1) | bitmap.nextPixel(ptr2)) & 0x07;
						ctx3 = ((ctx3 << 1) | bitmap.nextPixel(ptr1)) & 0x0f;
						s2 = ((s2 << 1) | bit) & 0x03;
					}
					break;

				case 3:
					// Template 3 uses no row two up: 5 bits from the row above, 4 previous pixels
					// and 1 AT pixel, 10 bits in all.
					bitmap.getPixelPtr(0, y - 1, ptr1);
					ctx3 = (bitmap.nextPixel(ptr1) << 1) | bitmap.nextPixel(ptr1);
					s2 = 0;
					bitmap.getPixelPtr(atx[0], y + aty[0], point1);
					for (x = 0; x < w; ++x) {
						ctx = (ctx3 << 5) | (s2 << 1) | bitmap.nextPixel(point1);
						if (useSkip && skip.getPixel(x, y) != 0) {
							bit = 0;
						} else {
							bit = arithDecoder.decodeBit(ctx, genericRegionStats);
							if (bit != 0) {
								bitmap.setPixel(x, y);
							}
						}
						ctx3 = ((ctx3 << 1) | bitmap.nextPixel(ptr1)) & 0x1f;
						s2 = ((s2 << 1) | bit) & 0x0f;
					}
					break;
				default:
					break;
				}
			}
		}
		return bitmap;
	}

	/**
	 * Decodes a refinement region against a referred bitmap or, without a reference, against the
	 * page area it covers. An immediate result is merged into the page bytes, otherwise it is
	 * stored; a referred segment is discarded afterwards.
	 */
	void readGenericRefinementRegionSeg(final int segNum, final boolean imm, final boolean lossless,
			final int length, final int[] refSegs, final int nRefSegs, final PDFObserver observer) {
		int x, y, w, h, comb_op;
		int flags, templ, tpgrOn;
		int atx[] = new int[2], aty[] = new int[2];
		JBIG2Segment seg;
		JBIG2Bitmap refBitmap;
		JBIG2Bitmap bitmap;

		// region segment info field
		if (!((w = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((h = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((x = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((y = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((comb_op = readUByte()) != JBIG2READERROR)) {
			return;
		}
		comb_op &= 7;

		// rest of the refinement region segment header
		if (!((flags = readUByte()) != JBIG2READERROR)) {
			return;
		}
		// Flag bit 0 is the template and bit 1 turns on typical prediction.
		templ = flags & 1;
		tpgrOn = (flags >> 1) & 1;

		// AT flags
		if (templ == 0) {
			// Template 0 carries two AT pairs: one in the new bitmap and one in the reference.
			if (!((atx[0] = readByte()) != JBIG2READERROR) || !((aty[0] = readByte()) != JBIG2READERROR)
					|| !((atx[1] = readByte()) != JBIG2READERROR)
					|| !((aty[1] = readByte()) != JBIG2READERROR)) {
				return;
			}
		}

		// the page bitmap is refined or written to directly
		if ((nRefSegs == 0 || imm) && pageH == -1 && y + h > curPageH) {
			// The page must be tall enough before it serves as reference or target.
			pageBitmap.expand(y + h, pageDefPixel);
		}

		// find the reference bitmap
		if (nRefSegs > 1) {
			// More than one reference is refused.
			return;
		}
		if (nRefSegs == 1) {
			seg = findSegment(refSegs[0]);
			// The reference must be a stored bitmap (type 0).
			if (seg == null || seg.getType() != 0) {
				return;
			}
			refBitmap = (JBIG2Bitmap) seg;

			// reference is from the page bitmap
		} else {
			// Without a reference, the page area under the region is copied; getSlice reads areas
			// past the page edge as 0.
			refBitmap = pageBitmap.getSlice(x, y, w, h);
		}

		// set up the arithmetic decoder
		resetRefinementStats(templ, null);
		// Stats are reset for the template, so refinement never reuses earlier contexts here.
		arithDecoder.start();

		// read the bitmap
		bitmap = readGenericRefinementRegion(w, h, templ, tpgrOn != 0, refBitmap, 0, 0, atx, aty);

		// combine the region bitmap into the page bitmap
		if (imm) {
			pageBitmap.combine(bitmap, x, y, comb_op, observer);

			// store the region bitmap
		} else {
			bitmap.setSegNum(segNum);
			segments.addElement(bitmap);
		}

		// discard the reference segment
		if (nRefSegs == 1) {
			// The reference is removed so later segments cannot find it.
			discardSegment(refSegs[0]);
		}
	}

	/**
	 * Decodes a w by h bitmap whose pixel contexts mix already decoded pixels of the new bitmap
	 * with a neighbourhood of the reference shifted by offsetX and offsetY. Template 1 uses 10
	 * context bits; template 0 uses 13, including two AT pixels.
	 */
	JBIG2Bitmap readGenericRefinementRegion(final int w, final int h, final int templ, final boolean tpgron,
			final JBIG2Bitmap refBitmap, final int offsetX, final int offsetY, final int[] atx, final int[] aty) {
		final JBIG2BitmapPtr ptr1 = new JBIG2BitmapPtr(), ptr2 = new JBIG2BitmapPtr(), rptr1 = new JBIG2BitmapPtr(),
				rptr2 = new JBIG2BitmapPtr(), rptr3 = new JBIG2BitmapPtr(),
				atptr1 = new JBIG2BitmapPtr(), atptr2 = new JBIG2BitmapPtr(), tptr1 = new JBIG2BitmapPtr(),
				tptr2 = new JBIG2BitmapPtr(), tptr3 = new JBIG2BitmapPtr();
		final JBIG2Bitmap bitmap = new JBIG2Bitmap(0, w, h, true, 0);
		int ltpCtx;
		int ltp;
		int runPtr;
		int i, j;
		int ctx0, ctx2, ctx3, ctx4;
		int tpgrCtx0, tpgrCtx1, tpgrCtx2;
		int ctx;

		// the reference bitmap may only hold run lengths
		if (refBitmap.data == null) {
			// A reference holding only runs is drawn into bytes first because context reads go
			// through nextPixel over data; the extra byte is the spare that nextPixel may touch.
			refBitmap.data = new byte[(refBitmap.line * refBitmap.h) + 1];
			for (runPtr = 0, i = 0; i < refBitmap.h; ++i) {
				runPtr += rasterizeRunLine(refBitmap.runs, runPtr, refBitmap.w, refBitmap.data, i * refBitmap.line, 0);
			}
		}
		// Runs are dropped so later drawing uses the bytes.
		refBitmap.runs = null;
		if (templ != 0) {
			ltpCtx = 8;
		} else {
			ltpCtx = 16;
		}
		ltp = 0;

		for (i = 0; i < h; ++i) {
			// With typical prediction a decoded bit toggles ltp at the start of each row.
			if (tpgron && arithDecoder.decodeBit(ltpCtx, refinementRegionStats) != 0) {
				ltp = ltp == 0 ? 1 : 0;
			}
			if (templ != 0) {
				// Template 1 context: 3 pixels from the row above, the left pixel, the reference
				// pixel above, 3 reference pixels on this row and 2 below, 10 bits.
				bitmap.getPixelPtr(0, i - 1, ptr1);
				ctx0 = bitmap.nextPixel(ptr1);
				bitmap.getPixelPtr(-1, i, ptr2);
				refBitmap.getPixelPtr(-offsetX, i - 1 - offsetY, rptr1);
				refBitmap.getPixelPtr(-1 - offsetX, i - offsetY, rptr2);
				ctx3 = (refBitmap.nextPixel(rptr2) << 1) | refBitmap.nextPixel(rptr2);
				refBitmap.getPixelPtr(-offsetX, i + 1 - offsetY, rptr3);
				ctx4 = refBitmap.nextPixel(rptr3);
				tpgrCtx0 = tpgrCtx1 = tpgrCtx2 = 0;
				if (tpgron) {
					refBitmap.getPixelPtr(-1 - offsetX, i - 1 - offsetY, tptr1);
					tpgrCtx0 = (refBitmap.nextPixel(tptr1) << 1) | refBitmap.nextPixel(tptr1);
					refBitmap.getPixelPtr(-1 - offsetX, i - offsetY, tptr2);
					tpgrCtx1 = (refBitmap.nextPixel(tptr2) << 1) | refBitmap.nextPixel(tptr2);
					refBitmap.getPixelPtr(-1 - offsetX, i + 1 - offsetY, tptr3);
					tpgrCtx2 = (refBitmap.nextPixel(tptr3) << 1) | refBitmap.nextPixel(tptr3);
				}
				for (j = 0; j < w; ++j) {
					ctx0 = ((ctx0 << 1) | bitmap.nextPixel(ptr1)) & 7;
					ctx3 = ((ctx3 << 1) | refBitmap.nextPixel(rptr2)) & 7;
					ctx4 = ((ctx4 << 1) | refBitmap.nextPixel(rptr3)) & 3;
					if (tpgron) {
						tpgrCtx0 = ((tpgrCtx0 << 1) | refBitmap.nextPixel(tptr1)) & 7;
						tpgrCtx1 = ((tpgrCtx1 << 1) | refBitmap.nextPixel(tptr2)) & 7;
						tpgrCtx2 = ((tpgrCtx2 << 1) | refBitmap.nextPixel(tptr3)) & 7;
						// uniform 3x3 reference neighbourhood: copy the reference pixel
						if (ltp != 0 && tpgrCtx0 == 0 && tpgrCtx1 == 0 && tpgrCtx2 == 0) {
							bitmap.clearPixel(j, i);
							continue;
						}
						// Under ltp, a reference 3 by 3 block that is all ones sets the pixel
						// without decoding, just as all zeros clears it.
						if (ltp != 0 && tpgrCtx0 == 7 && tpgrCtx1 == 7 && tpgrCtx2 == 7) {
							bitmap.setPixel(j, i);
							continue;
						}
					}
					// Bits in order: above row, left pixel, reference above, reference row,
					// reference below.
					ctx = (ctx0 << 7) | (bitmap.nextPixel(ptr2) << 6) | (refBitmap.nextPixel(rptr1) << 5)
							| (ctx3 << 2) | ctx4;
					if (arithDecoder.decodeBit(ctx, refinementRegionStats) != 0) {
						bitmap.setPixel(j, i);
					}
				}
			} else { // template == 0

				// Template 0 context: 2 bits from the row above, the left pixel, 2 reference
				// pixels above, 3 on this row, 3 below, and one AT pixel each from the new bitmap
				// and the reference, 13 bits.
				bitmap.getPixelPtr(0, i - 1, ptr1);
				ctx0 = bitmap.nextPixel(ptr1);
				bitmap.getPixelPtr(-1, i, ptr2);
				refBitmap.getPixelPtr(-offsetX, i - 1 - offsetY, rptr1);
				ctx2 = refBitmap.nextPixel(rptr1);
				refBitmap.getPixelPtr(-1 - offsetX, i - offsetY, rptr2);
				ctx3 = (refBitmap.nextPixel(rptr2) << 1) | refBitmap.nextPixel(rptr2);
				refBitmap.getPixelPtr(-1 - offsetX, i + 1 - offsetY, rptr3);
				ctx4 = (refBitmap.nextPixel(rptr3) << 1) | refBitmap.nextPixel(rptr3);
				// The first AT pair is read from the new bitmap, the second from the reference
				// shifted by the offsets.
				bitmap.getPixelPtr(atx[0], i + aty[0], atptr1);
				refBitmap.getPixelPtr(atx[1] - offsetX, i + aty[1] - offsetY, atptr2);
				tpgrCtx0 = tpgrCtx1 = tpgrCtx2 = 0;
				if (tpgron) {
					refBitmap.getPixelPtr(-1 - offsetX, i - 1 - offsetY, tptr1);
					tpgrCtx0 = (refBitmap.nextPixel(tptr1) << 1) | refBitmap.nextPixel(tptr1);
					refBitmap.getPixelPtr(-1 - offsetX, i - offsetY, tptr2);
					tpgrCtx1 = (refBitmap.nextPixel(tptr2) << 1) | refBitmap.nextPixel(tptr2);
					refBitmap.getPixelPtr(-1 - offsetX, i + 1 - offsetY, tptr3);
					tpgrCtx2 = (refBitmap.nextPixel(tptr3) << 1) | refBitmap.nextPixel(tptr3);
				}
				for (j = 0; j < w; ++j) {
					ctx0 = ((ctx0 << 1) | bitmap.nextPixel(ptr1)) & 3;
					ctx2 = ((ctx2 << 1) | refBitmap.nextPixel(rptr1)) & 3;
					ctx3 = ((ctx3 << 1) | refBitmap.nextPixel(rptr2)) & 7;
					ctx4 = ((ctx4 << 1) | refBitmap.nextPixel(rptr3)) & 7;
					if (tpgron) {
						tpgrCtx0 = ((tpgrCtx0 << 1) | refBitmap.nextPixel(tptr1)) & 7;
						tpgrCtx1 = ((tpgrCtx1 << 1) | refBitmap.nextPixel(tptr2)) & 7;
						tpgrCtx2 = ((tpgrCtx2 << 1) | refBitmap.nextPixel(tptr3)) & 7;
						if (ltp != 0 && tpgrCtx0 == 0 && tpgrCtx1 == 0 && tpgrCtx2 == 0) {
							bitmap.clearPixel(j, i);
							continue;
						}
						if (ltp != 0 && tpgrCtx0 == 7 && tpgrCtx1 == 7 && tpgrCtx2 == 7) {
							bitmap.setPixel(j, i);
							continue;
						}
					}
					ctx = (ctx0 << 11) | (bitmap.nextPixel(ptr2) << 10) | (ctx2 << 8) | (ctx3 << 5) | (ctx4 << 2)
							| (bitmap.nextPixel(atptr1) << 1) | refBitmap.nextPixel(atptr2);
					if (arithDecoder.decodeBit(ctx, refinementRegionStats) != 0) {
						bitmap.setPixel(j, i);
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Reads page width and height, resolutions, flags and striping, then creates an empty page
	 * bitmap. The resolutions are read but not used.
	 */
	void readPageInfoSeg(final int length) {
		int xRes, yRes, flags, striping;

		if (!((pageW = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((pageH = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((xRes = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((yRes = readULong()) != JBIG2READERROR)) {
			return;
		}
		if (!((flags = readUByte()) != JBIG2READERROR)) {
			return;
		}
		if (!((striping = readUWord()) != JBIG2READERROR)) {
			return;
		}
		// Flags bit 2 is the default pixel and bits 3-4 the default combination operator.
		pageDefPixel = (flags >> 2) & 1;
		defCombOp = (flags >> 3) & 3;

		// allocate the page bitmap; an unknown page height is taken from the striping info
		if (pageH == -1) {
			// With unknown height, the low 15 bits of the striping word give the starting height:
			// 0x8100 gives 256.
			curPageH = (striping) & 0x7fff;
		} else {
			curPageH = pageH;
		}
		// Created without bytes; combine's raw path or readImage allocates them when needed.
		pageBitmap = new JBIG2Bitmap(0, pageW, curPageH, false, pageDefPixel != 0 ? 1 : 0);
	}

	/**
	 * Consumes the segment data without using it.
	 */
	void readEndOfStripeSeg(final int length) {
		int i;

		// segment data
		for (i = 0; i < length; ++i) {
			curStr.getChar();
		}
	}

	/**
	 * Consumes the segment data without using it.
	 */
	void readProfilesSeg(final int length) {
		int i;

		// segment data
		for (i = 0; i < length; ++i) {
			curStr.getChar();
		}
	}

	/**
	 * Builds a custom Huffman table from the stream: one line per value range from rangeLow to
	 * rangeHigh, then a lower and an upper range line, an optional OOB line and an end marker.
	 * buildTable assigns the prefixes and the table is stored as a code table segment.
	 */
	void readCodeTableSeg(final int segNum, final int length) {
		int flags;
		int oob;
		int prefixBits;
		int rangeBits;
		int rangeLow, rangeHigh;
		JBIG2HuffmanTable[] tab;
		JBIG2HuffmanTable[] newTab;
		int size, newSize;
		int val;
		int i;

		if (!((flags = readUByte()) != JBIG2READERROR) || !((rangeLow = readLong()) != JBIG2READERROR)
				|| !((rangeHigh = readLong()) != JBIG2READERROR)) {
			return;
		}
		// Flag bit 0 adds an OOB line; bits 1-3 and 4-6 hold the prefix and range bit widths minus
		// one.
		oob = flags & 1;
		prefixBits = ((flags >> 1) & 7) + 1;
		rangeBits = ((flags >> 4) & 7) + 1;
		// Clears leftover bits so table fields start at the next byte.
		huffDecoder.reset();
		size = 8;
		tab = new JBIG2HuffmanTable[size];
		for (int i1 = 0; i1 < size; ++i1) {
			tab[i1] = new JBIG2HuffmanTable(0, 0, 0, 0);
		}
		i = 0;
		val = rangeLow;
		// Each line covers 2^rangeLen values: from rangeLow 0, range lengths 2 and 3 give lines
		// starting at 0 and 4, and the next at 12.
		while (val < rangeHigh) {
			// Table doubles when full, with fresh entries in the new half.
			if (i == size) {
				newSize = size * 2;
				newTab = new JBIG2HuffmanTable[newSize];
				System.arraycopy(tab, 0, newTab, 0, size);
				for (int i1 = size; i1 < newSize; ++i1) {
					newTab[i1] = new JBIG2HuffmanTable(0, 0, 0, 0);
				}
				tab = newTab;
				size = newSize;
			}
			tab[i].val = val;
			tab[i].prefixLen = huffDecoder.readBits(prefixBits);
			tab[i].rangeLen = huffDecoder.readBits(rangeBits);
			val += 1 << tab[i].rangeLen;
			++i;
		}
		// Room is needed for two range lines, the OOB line if any, and the end marker.
		if ((i + oob + 3) > size) {
			newSize = i + oob + 3;
			newTab = new JBIG2HuffmanTable[newSize];
			System.arraycopy(tab, 0, newTab, 0, size);
			for (int k = size; k < newSize; ++k) {
				newTab[k] = new JBIG2HuffmanTable(0, 0, 0, 0);
			}
			tab = newTab;
		}

		// Lower range line: rangeLen -3 makes decodeInt return rangeLow - 1 minus a 32-bit value.
		tab[i].val = rangeLow - 1; // lower range
		tab[i].prefixLen = huffDecoder.readBits(prefixBits);
		tab[i].rangeLen = -3;
		++i; // upper range
		// Upper range line: 32 extra bits are added to rangeHigh.
		tab[i].val = rangeHigh;
		tab[i].prefixLen = huffDecoder.readBits(prefixBits);
		tab[i].rangeLen = 32;
		++i;
		if (oob != 0) { // OOB
			tab[i].val = 0;
			tab[i].prefixLen = huffDecoder.readBits(prefixBits);
			tab[i].rangeLen = -2;
			++i;
		}
		tab[i].val = 0; // EOT
		tab[i].prefixLen = 0;
		tab[i].rangeLen = -1;
		// i is the number of coded lines; entry i is the end marker.
		huffDecoder.buildTable(tab, i);
		segments.addElement(new JBIG2CodeTable(segNum, tab));
	}

	/**
	 * Consumes the segment data without using it.
	 */
	void readExtensionSeg(final int length) {
		int i;

		// segment data
		for (i = 0; i < length; ++i) {
			curStr.getChar();
		}
	}

	/**
	 * Returns the first segment with this number, searching globals before the page's own
	 * segments; null if none.
	 */
	JBIG2Segment findSegment(final int segNum) {
		int i;

		for (i = 0; i < globalSegments.size(); ++i) {
			final JBIG2Segment seg = globalSegments.elementAt(i);
			if (seg.getSegNum() == segNum) {
				return seg;
			}
		}
		for (i = 0; i < segments.size(); ++i) {
			final JBIG2Segment seg = segments.elementAt(i);
			if (seg.getSegNum() == segNum) {
				return seg;
			}
		}
		return null;
	}

	/**
	 * Removes the first match, globals first; nothing happens when no segment has this number.
	 */
	void discardSegment(final int segNum) {
		int i;

		for (i = 0; i < globalSegments.size(); ++i) {
			final JBIG2Segment seg = globalSegments.elementAt(i);
			if (seg.getSegNum() == segNum) {
				globalSegments.removeElementAt(i);
				return;
			}
		}
		for (i = 0; i < segments.size(); ++i) {
			final JBIG2Segment seg = segments.elementAt(i);
			if (seg.getSegNum() == segNum) {
				segments.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Prepares genericRegionStats for the template: copies prevStats when it reports the
	 * template's context size, otherwise clears the table; an existing table of the right size is
	 * updated in place rather than replaced.
	 */
	void resetGenericStats(final int templ, final JArithmeticDecoderStats prevStats) {
		final int size = contextSize[templ];
		if (prevStats != null && prevStats.getContextSize() == size) {
			if (genericRegionStats.getContextSize() == size) {
				genericRegionStats.copyFrom(prevStats);
			} else {
				genericRegionStats = prevStats.copy();
			}
		} else {
			if (genericRegionStats.getContextSize() == size) {
				genericRegionStats.reset();
			} else {
				genericRegionStats = new JArithmeticDecoderStats(1 << size);
			}
		}
	}

	/**
	 * Same as resetGenericStats for the refinement contexts.
	 */
	void resetRefinementStats(final int templ, final JArithmeticDecoderStats prevStats) {
		final int size = refContextSize[templ];
		if (prevStats != null && prevStats.getContextSize() == size) {
			if (refinementRegionStats.getContextSize() == size) {
				refinementRegionStats.copyFrom(prevStats);
			} else {
				refinementRegionStats = prevStats.copy();
			}
		} else {
			if (refinementRegionStats.getContextSize() == size) {
				refinementRegionStats.reset();
			} else {
				refinementRegionStats = new JArithmeticDecoderStats(1 << size);
			}
		}
	}

	/**
	 * Clears every integer context before a symbol or text decode.
	 */
	void resetIntStats(final int symCodeLen) {
		iadhStats.reset();
		iadwStats.reset();
		iaexStats.reset();
		iaaiStats.reset();
		iadtStats.reset();
		iaitStats.reset();
		iafsStats.reset();
		iadsStats.reset();
		iardxStats.reset();
		iardyStats.reset();
		iardwStats.reset();
		iardhStats.reset();
		iariStats.reset();
		// IAID needs 2^(symCodeLen + 1) entries: 16 for a code length of 3; a table of another
		// size is replaced.
		if (iaidStats.getContextSize() == (1 << (symCodeLen + 1))) {
			iaidStats.reset();
		} else {
			iaidStats = new JArithmeticDecoderStats(1 << (symCodeLen + 1));
		}
	}

	/**
	 * One byte as 0..255, or the error value at the end of the stream.
	 */
	int readUByte() {
		int value;

		if ((value = curStr.getChar()) == -1) {
			return JBIG2READERROR;
		}
		return value;
	}

	/**
	 * One byte sign-extended: 0xFE becomes -2.
	 */
	int readByte() {
		int value;

		if ((value = curStr.getChar()) == -1) {
			return JBIG2READERROR;
		}
		if ((value & 0x80) != 0) {
			value |= 0xffffff00;
		}
		return value;
	}

	/**
	 * Two bytes big-endian: 0x01, 0x02 give 258.
	 */
	int readUWord() {
		int value, value2;

		if (!((value = curStr.getChar()) != -1) || !((value2 = curStr.getChar()) != -1)) {
			return JBIG2READERROR;
		}
		return (value << 8) | value2;
	}

	/**
	 * Four bytes big-endian; values of 2^31 or more come out negative, so 0xFF, 0xFF, 0xFF, 0xFE
	 * gives -2.
	 */
	int readULong() {
		int value, value2, value3, value4;

		if (!((value = curStr.getChar()) != -1) || !((value2 = curStr.getChar()) != -1)
				|| !((value3 = curStr.getChar()) != -1) || !((value4 = curStr.getChar()) != -1)) {
			return JBIG2READERROR;
		}
		return (value << 24) | (value2 << 16) | (value3 << 8) | value4;
	}

	/**
	 * Four bytes big-endian read as a signed 32-bit value.
	 */
	int readLong() {
		int value, value2, value3, value4;

		if (!((value = curStr.getChar()) != -1) || !((value2 = curStr.getChar()) != -1)
				|| !((value3 = curStr.getChar()) != -1) || !((value4 = curStr.getChar()) != -1)) {
			return JBIG2READERROR;
		}

		value = (value << 24) | (value2 << 16) | (value3 << 8) | value4;
		if ((value & 0x80) != 0) {
			value |= 0;
		}
		return value;
	}

	// --------------------------------------------------------------------------
	// JBIG2ReferencedBitmap
	// --------------------------------------------------------------------------
	class JBIG2ReferencedBitmap {
		/**
		 * A bitmap to be drawn later at offset (x, y) from its owner using combOp; made by
		 * combineByRef and drawn by the rasterize methods or combine.
		 */
		JBIG2Bitmap bitmap;
		int x;
		int y;
		int combOp;

		JBIG2ReferencedBitmap(final JBIG2Bitmap aBitmap, final int aX, final int aY, final int aCombOp) {
			bitmap = aBitmap;
			x = aX;
			y = aY;
			combOp = aCombOp;
		}

	}

	/**
	 * Base of every stored segment. It keeps the segment number used by findSegment and
	 * discardSegment, and getType returns one of the four codes at the end of the outer class, so
	 * readers can check a reference before casting.
	 */
	abstract class JBIG2Segment {

		private int segNum;

		JBIG2Segment(final int aSegNum) {
			this.segNum = aSegNum;
		}

		/**
		 * Bitmaps are created with number 0 and renumbered here when stored as segments.
		 */
		void setSegNum(final int val) {
			segNum = val;
		}

		int getSegNum() {
			return segNum;
		}

		abstract int getType();

	}

	// --------------------------------------------------------------------------
	// JBIG2CodeTable
	// --------------------------------------------------------------------------

	class JBIG2CodeTable extends JBIG2Segment {
		/**
		 * Sorted table ending in an end marker, ready for decodeInt.
		 */
		JBIG2HuffmanTable[] table;

		JBIG2CodeTable(final int segNum, final JBIG2HuffmanTable[] aTable) {
			super(segNum);
			table = aTable;
		}

		@Override
		int getType() {
			return jbig2SegCodeTable;
		}

		JBIG2HuffmanTable[] getHuffTable() {
			return table;
		}

	}

	// --------------------------------------------------------------------------
	// JBIG2SymbolDict
	// --------------------------------------------------------------------------
	class JBIG2SymbolDict extends JBIG2Segment {
		/**
		 * Number of exported symbols; slots are filled by setBitmap and any left unfilled stay
		 * null.
		 */
		int size;
		JBIG2Bitmap bitmaps[];
		// cached stats for arithmetic decoding
		JArithmeticDecoderStats genericRegionStats;
		/**
		 * Saved refinement contexts, set only when the dictionary used aggregation and retained
		 * contexts.
		 */
		JArithmeticDecoderStats refinementRegionStats;

		JBIG2SymbolDict(final int segNum, final int aSize) {
			super(segNum);
			size = aSize;
			bitmaps = new JBIG2Bitmap[size];
			genericRegionStats = null;
			refinementRegionStats = null;
		}

		@Override
		int getType() {
			return jbig2SegSymbolDict;
		}

		int getSize() {
			return size;
		}

		void setBitmap(final int idx, final JBIG2Bitmap bitmap) {
			bitmaps[idx] = bitmap;
		}

		JBIG2Bitmap getBitmap(final int idx) {
			return bitmaps[idx];
		}

		void setGenericRegionStats(final JArithmeticDecoderStats val) {
			genericRegionStats = val;
		}

		void setRefinementRegionStats(final JArithmeticDecoderStats val) {
			refinementRegionStats = val;
		}

		JArithmeticDecoderStats getGenericRegionStats() {
			return genericRegionStats;
		}

		JArithmeticDecoderStats getRefinementRegionStats() {
			return refinementRegionStats;
		}
	}

	// --------------------------------------------------------------------------
	// JBIG2PatternDict
	// --------------------------------------------------------------------------

	class JBIG2PatternDict extends JBIG2Segment {
		/**
		 * Number of patterns, grayMax + 1; patterns are looked up by gray value.
		 */
		int size;
		JBIG2Bitmap[] bitmaps;

		JBIG2PatternDict(final int aSegNum, final int aSize) {
			super(aSegNum);
			size = aSize;
			bitmaps = new JBIG2Bitmap[size];
		}

		@Override
		int getType() {
			return jbig2SegPatternDict;
		}

		int getSize() {
			return size;
		}

		void setBitmap(final int idx, final JBIG2Bitmap val) {
			bitmaps[idx] = val;
		}

		JBIG2Bitmap getBitmap(final int idx) {
			return bitmaps[idx];
		}
	}

	// --------------------------------------------------------------------------
	// JBIG2Bitmap
	// --------------------------------------------------------------------------

	private static class JBIG2BitmapPtr {
		/**
		 * p is a byte index, or -1 once the row is used up or lies outside; shift is the bit
		 * within that byte; x is the column, negative while the pointer is still left of the
		 * bitmap.
		 */
		int p;
		int shift;
		int x;

		JBIG2BitmapPtr() {
		}
	}

	class JBIG2Bitmap extends JBIG2Segment {
		/**
		 * line is bytes per row, (w + 7) >> 3: 10 pixels need 2.
		 */
		int w, h, line;
		byte[] data;
		/**
		 * Fill value for allocData; 1 sets every pixel.
		 */
		int defPixel;

		// run length data, used instead of data when set
		short[] runs;

		// bitmaps combined by reference, rasterized later
		Vector<JBIG2ReferencedBitmap> refBitmaps;
		/**
		 * Area covered so far by combine, used to detect that a new bitmap lands on untouched
		 * pixels.
		 */
		XYRect usedArea;

		/**
		 * Sizes that are not positive, or where h * line would reach 0x7FFFFFFE, leave data null
		 * and return early. Otherwise data is allocated only when alloc is true.
		 */
		JBIG2Bitmap(final int segNum, final int w1, final int h1, final boolean alloc, final int defPixel1) {
			super(segNum);
			w = w1;
			h = h1;
			data = null;
			defPixel = defPixel1;
			line = ((w + 7) >> 3);
			if (w <= 0 || h <= 0 || line <= 0 || h >= (0x7FFFFFFE / line)) {
				data = null;
				return;
			}
			if (alloc) {
				allocData();
			}
			usedArea = new XYRect(0, 0, 0, 0);
		}

		/**
		 * Copies size and either raw bytes or runs, not referenced bitmaps; invalid sizes leave
		 * data null.
		 */
		JBIG2Bitmap(final int segNum, final JBIG2Bitmap bitmap) {
			super(segNum);
			w = bitmap.w;
			h = bitmap.h;
			line = bitmap.line;
			if (w <= 0 || h <= 0 || line <= 0 || h >= (0x7FFFFFFE / line)) {
				data = null;
				return;
			}
			if (bitmap.data != null) {
				data = new byte[(h * line) + 1];
				System.arraycopy(bitmap.data, 0, data, 0, h * line);
				data[h * line] = 0;
			} else if (bitmap.runs != null) {
				final int size = bitmap.runs.length;
				runs = new short[size];
				System.arraycopy(bitmap.runs, 0, runs, 0, size);
			}
		}

		/**
		 * One spare byte follows the pixels for nextPixel; a default pixel of 1 fills them with
		 * ones.
		 */
		void allocData() {
			data = new byte[h * line + 1];
			data[h * line] = 0;
			if (defPixel != 0) {
				clearToOne();
			}
		}

		@Override
		int getType() {
			return jbig2SegBitmap;
		}

		/**
		 * A copy with segment number 0 through the copying constructor.
		 */
		JBIG2Bitmap copy() {
			final JBIG2Bitmap subImg = new JBIG2Bitmap(0, this);
			return subImg;
		}

		int getWidth() {
			return w;
		}

		int getHeight() {
			return h;
		}

		/**
		 * Pixels are stored most significant bit first: x 10 is byte 1, shifted right by 5.
		 * Out-of-range coordinates read as 0.
		 */
		int getPixel(final int x, final int y) {
			if (x < 0 || x >= w || y < 0 || y >= h) {
				return 0;
			} else {
				return (data[(y * line) + (x >> 3)] >> (7 - (x & 7))) & 1;
			}
		}

		/**
		 * No bounds check; callers pass coordinates inside the bitmap.
		 */
		void setPixel(final int x, final int y) {
			data[y * line + (x >> 3)] |= 1 << (7 - (x & 7));
		}

		/**
		 * The low byte of 0x7f7f >> n has a zero at bit 7 - n: for n 2 it is 0xdf, clearing bit 5.
		 */
		void clearPixel(final int x, final int y) {
			data[(y * line) + (x >> 3)] &= 0x7f7f >> (x & 7);
		}

		byte[] getDataPtr() {
			return data;
		}

		int getDataSize() {
			// Pixel bytes only, without the spare byte.
			return h * line;
		}

		/**
		 * Copies a rectangle pixel by pixel through getPixel, so parts outside this bitmap come
		 * out as 0.
		 */
		JBIG2Bitmap getSlice(final int x, final int y, final int slWidth, final int slHeight) {
			final JBIG2Bitmap subImg = new JBIG2Bitmap(0, slWidth, slHeight, true, 0);
			for (int i = 0; i < slHeight; ++i) {
				for (int j = 0; j < slWidth; ++j) {
					if (getPixel(x + j, y + i) != 0) {
						subImg.setPixel(j, i);
					}
				}
			}
			return subImg;
		}

		/**
		 * Grows the height and fills new rows with pixel; requests that do not grow it or exceed
		 * the size limit are ignored.
		 */
		void expand(final int newH, final int pixel) {
			if (newH <= h || line <= 0 || newH >= (0x7FFFFFFE / line)) {
				return;
			}
			// A bitmap without bytes only records the new height.
			if (data == null) {
				h = newH;
				return;
			}
			final byte[] tmp = new byte[(newH * line) + 1];
			// The copy includes the old spare byte, which the fill then overwrites before a new
			// spare is set.
			System.arraycopy(data, 0, tmp, 0, data.length);
			data = tmp;
			if (pixel == 1) {
				Arrays.fill(data, h * line, newH * line, (byte) 0xff);
			} else {
				Arrays.fill(data, h * line, newH * line, (byte) 0);
			}
			h = newH;
			data[h * line] = 0;
		}

		void clearToZero() {
			Arrays.fill(data, (byte) 0);
		}

		void clearToOne() {
			Arrays.fill(data, 0, h * line, (byte) 0xff);
		}

		/**
		 * Rows outside the bitmap or x past the right edge give p -1, read as zeros. A negative x
		 * points at the row start and leaves x negative so nextPixel returns zeros until column 0.
		 */
		void getPixelPtr(int x, final int y, final JBIG2BitmapPtr ptr) {
			if (y < 0 || y >= h || x >= w) {
				ptr.p = -1;
			} else if (x < 0) {
				ptr.p = y * line;
				ptr.shift = 7;
				ptr.x = x;
			} else {
				ptr.p = (y * line) + (x >> 3);
				ptr.shift = 7 - (x & 7);
				ptr.x = x;
			}
		}

		/**
		 * Returns the pixel under the pointer and advances it; after the last column p becomes -1,
		 * so further reads give 0.
		 */
		int nextPixel(final JBIG2BitmapPtr ptr) {
			int pix;
			if (ptr.p == -1) {
				pix = 0;
			} else if (ptr.x < 0) {
				pix = 0;
				++ptr.x;
			} else {
				pix = (data[ptr.p] >> ptr.shift) & 1;
				++ptr.x;
				if (ptr.x == w) {
					ptr.p = -1;
				} else if (ptr.shift == 0) {
					++ptr.p;
					// touches the next byte; the data buffer has one spare byte at the end
					data[ptr.p] = data[ptr.p];
					ptr.shift = 7;
				} else {
					--ptr.shift;
				}
			}
			return pix;
		}

		/**
		 * Copies one stored row over another, used for typical prediction.
		 */
		void duplicateRow(final int yDest, final int ySrc) {
			System.arraycopy(data, ySrc * line, data, yDest * line, line);
		}

		/**
		 * Only records the bitmap and position; no pixels are copied until it is rasterized.
		 */
		void combineByRef(final JBIG2Bitmap bitmap, final int x, final int y, final int combOp) {
			if (refBitmaps == null) {
				refBitmaps = new Vector<JBIG2ReferencedBitmap>();
			}
			refBitmaps.addElement(new JBIG2ReferencedBitmap(bitmap, x, y, combOp));
		}

		/**
		 * Merges bitmap into this one at (x, y) with operator 0 OR, 1 AND, 2 XOR, 3 XNOR or 4
		 * REPLACE. A source with references has their runs ORed in, a source with runs has them
		 * ORed in, and raw bytes are merged with bit shifts. Rows and columns outside this bitmap
		 * are clipped, and cancellation is checked every 51 rows.
		 */
		void combine(final JBIG2Bitmap bitmap, final int x, final int y, final int combOp,
				final PDFObserver observer) {
			int x0End;
			int alignedXStart, alignedXEnd;
			int bitmapShift;
			int progressCount = 0;
			boolean aligned, disjoint;
			int destIdx, srcIdx;
			int dest, src, prev, next;

			// Clips source rows: y -3 starts at source row 3, and a bitmap reaching past the
			// bottom stops at h - y.
			final int yStart = (y < 0) ? -y : 0;
			final int yEnd = (y + bitmap.h > h) ? (h - y) : bitmap.h;
			if (yStart >= yEnd) {
				return;
			}

			// Start of the first destination byte covered; negative x clips to 0.
			alignedXStart = (x >= 0) ? (x & ~7) : 0;
			x0End = x + bitmap.w;
			if (x0End > w) {
				x0End = w;
			}
			if (alignedXStart >= x0End) {
				return;
			}
			// Start of the last destination byte covered: an end of 20 gives 16.
			alignedXEnd = (x0End - 1) & ~7;
			aligned = (x % 8 == 0) && x >= 0;
			// True when the bitmap lies completely outside the area already drawn.
			disjoint = x >= (usedArea.x + usedArea.width) || y >= (usedArea.y + usedArea.height)
					|| (x + bitmap.w) <= usedArea.x || (y + bitmap.h) <= usedArea.y;
			// nothing has been drawn here yet, so OR, XOR and REPLACE reduce to a plain copy
			final boolean bFastSpecialOr = aligned && disjoint && pageDefPixel == 0
					&& (combOp == 0 || combOp == 2 || combOp == 4);

			// With x on a byte boundary, OR can combine whole bytes.
			final boolean bFastOr = aligned && (combOp == 0);
			// usedArea grows to include this bitmap before drawing.
			if (usedArea.width > 0) {
				usedArea.union(x, y, bitmap.w, bitmap.h);
			} else {
				usedArea.set(x, y, bitmap.w, bitmap.h);
			}

			if (bitmap.refBitmaps != null) {
				for (int imgLoop = 0; imgLoop < bitmap.refBitmaps.size(); imgLoop++) {
					final JBIG2ReferencedBitmap subBitmap = bitmap.refBitmaps.elementAt(imgLoop);
					final int subX = subBitmap.x + x;
					final int subY = subBitmap.y + y;
					int runPtr = 0;
					// References are drawn with their run lengths and ORed in whatever their own
					// operator is.
					int dstOffset = subY * line + (subX / 8);
					final int leadXPos = subX % 8;
					final JBIG2Bitmap srcBitmap = subBitmap.bitmap;
					for (int j = 0; j < srcBitmap.h; ++j) {
						runPtr += rasterizeRunLine(srcBitmap.runs, runPtr, srcBitmap.w, this.data, dstOffset,
								leadXPos);
						dstOffset += line;
					}
				}
				// References are dropped once drawn so a second combine does not draw them again.
				bitmap.refBitmaps = null;

			} else if (bitmap.runs != null) {
				int runPtr = 0;
				int beginPtr = (y * line) + (x / 8);
				final int leadXPos = x % 8;
				for (int i = 0; i < bitmap.h; ++i) {
					runPtr += rasterizeRunLine(bitmap.runs, runPtr, bitmap.w, this.data, beginPtr, leadXPos);
					beginPtr += line;
				}
				// Runs are dropped once drawn.
				bitmap.runs = null;
			} else {

				if (this.data == null) {
					allocData();
				}
				// bitmapShift is x's bit offset inside its destination byte; rightShift is the
				// rest of that byte.
				bitmapShift = x & 7;
				final int rightShift = 8 - bitmapShift;
				// Masks come from the end column: an end of 20 gives 0x0f for bits past the end,
				// kept in the destination, and 0xf0 for bits inside.
				final int rightBorderMask = 0xff >>> (x0End & 7);
				final int leftBorderMask = 0xff << ((x0End & 7) == 0 ? 0 : 8 - (x0End & 7));
				// Bits from x to the end within one byte: x 18 and end 20 give 0x3f & 0xf0 = 0x30,
				// pixels 18 and 19.
				final int centerMask = (0xff >>> bitmapShift) & leftBorderMask;
				// the whole row fits into one destination byte
				final boolean singleByte = (alignedXStart == alignedXEnd);
				// singleByte is true when the first and last covered columns fall in the same
				// destination byte.
				for (int i = yStart; i < yEnd; ++i) {
					if (++progressCount > 50) {
						if (observer != null && observer.pdfCancelled()) {
							return;
						}
						progressCount = 0;
					}

					if (singleByte) {
						if (x >= 0) {
							destIdx = ((i + y) * line) + (x >> 3);
							srcIdx = i * bitmap.line;
							dest = this.data[destIdx];
							src = bitmap.data[srcIdx] & 0xff;
							switch (combOp) {
							case 0: // or
								dest |= (src >>> bitmapShift) & leftBorderMask;
								break;
							case 1: // and
								// High ones shifted in keep bits left of x, and rightBorderMask
								// keeps bits past the end, so only covered bits are ANDed.
								dest &= ((0xff00 | src) >>> bitmapShift) | rightBorderMask;
								break;
							case 2: // xor
								dest ^= (src >>> bitmapShift) & leftBorderMask;
								break;
							case 3: // xNor
								dest ^= ((src ^ 0xff) >>> bitmapShift) & leftBorderMask;
								break;
							case 4: // replace
								dest = (dest & ~centerMask) | ((src >>> bitmapShift) & centerMask);
								break;
							default:
								break;
							}
							this.data[destIdx] = (byte) dest;

						} else {
							// For negative x the row starts at destination byte 0, and the source
							// byte at (-x) >> 3 is used without shifting.
							destIdx = (i + y) * line;
							srcIdx = (i * bitmap.line) + (-x >> 3);
							dest = this.data[destIdx];
							src = bitmap.data[srcIdx] & 0xff;
							switch (combOp) {
							case 0: // or
								dest |= src & leftBorderMask;
								break;
							case 1: // and
								dest &= src | rightBorderMask;
								break;
							case 2: // xor
								dest ^= src & leftBorderMask;
								break;
							case 3: // xNor
								dest ^= (src ^ 0xff) & leftBorderMask;
								break;
							case 4: // replace
								dest = (src & leftBorderMask) | (dest & rightBorderMask);
								break;
							default:
								break;
							}
							this.data[destIdx] = (byte) dest;
						}

					} else if (bFastSpecialOr) {
						// Untouched area on a zero page with byte-aligned x lets OR, XOR and
						// REPLACE be a plain copy: x 16 and end 40 copy 3 bytes.
						destIdx = ((i + y) * line) + (x >> 3);
						srcIdx = i * bitmap.line;
						System.arraycopy(bitmap.data, srcIdx, this.data, destIdx, (x0End - alignedXStart + 7) / 8);

					} else if (bFastOr) {
						destIdx = ((i + y) * line) + (x >> 3);
						srcIdx = i * bitmap.line;
						final byte[] bytes = bitmap.data;
						// Pixels are ORed in groups of 64, eight bytes at a time, and the rest
						// byte by byte: x 0 and end 150 give 2 groups (16 bytes) plus 3 more, 19
						// bytes in all.
						final int nLoop = (x0End - alignedXStart) / 64;
						for (int j = nLoop; j > 0; j--) {
							this.data[destIdx++] |= bytes[srcIdx++];
							this.data[destIdx++] |= bytes[srcIdx++];
							this.data[destIdx++] |= bytes[srcIdx++];
							this.data[destIdx++] |= bytes[srcIdx++];
							this.data[destIdx++] |= bytes[srcIdx++];
							this.data[destIdx++] |= bytes[srcIdx++];
							this.data[destIdx++] |= bytes[srcIdx++];
							this.data[destIdx++] |= bytes[srcIdx++];
						}
						for (int j = alignedXStart + nLoop * 64; j < x0End; j += 8) {
							this.data[destIdx++] |= bytes[srcIdx++];
						}

					} else {
						int j;
						if (x >= 0) {
							// first, partial destination byte
							destIdx = ((i + y) * line) + (x >> 3);
							// First destination byte: source bits are shifted right by bitmapShift
							// so pixel 0 lands at bit offset x.
							srcIdx = i * bitmap.line;
							next = bitmap.data[srcIdx] & 0xff;
							srcIdx++;
							dest = this.data[destIdx];
							switch (combOp) {
							case 0: // or
								dest |= next >>> bitmapShift;
								break;
							case 1: // and
								dest &= (0xff00 | next) >>> bitmapShift;
								break;
							case 2: // xor
								dest ^= next >>> bitmapShift;
								break;
							case 3: // xNor
								dest ^= (next ^ 0xff) >>> bitmapShift;
								break;
							case 4: // replace
								// REPLACE keeps destination bits left of x; the mask's upper bits
								// drop off when stored as a byte.
								dest = (dest & (0xff << rightShift)) | (next >>> bitmapShift);
								break;
							default:
								break;
							}
							this.data[destIdx++] = (byte) dest;
							// j counts destination columns and continues at the next byte.
							j = alignedXStart + 8;

						} else {
							// Negative x starts at destination byte 0 with the source byte
							// covering column 0, leaving it in next for the middle loop.
							destIdx = (i + y) * line;
							srcIdx = (i * bitmap.line) + (-x >> 3);
							next = bitmap.data[srcIdx] & 0xff;
							srcIdx++;
							j = alignedXStart;
						}

						// middle bytes
						for (; j < x0End - 8; j += 8) {
							// Middle bytes take the low part of the previous source byte and the
							// high part of the next: 0xAB, 0xCD shifted by 3 give 0x79.
							dest = this.data[destIdx];
							prev = next;
							next = bitmap.data[srcIdx] & 0xff;
							srcIdx++;
							src = (((prev << 8) | next) >>> bitmapShift) & 0xff;
							switch (combOp) {
							case 0: // or
								dest |= src;
								break;
							case 1: // and
								dest &= src;
								break;
							case 2: // xor
								dest ^= src;
								break;
							case 3: // xNor
								dest ^= src ^ 0xff;
								break;
							case 4: // replace
								dest = src;
								break;
							default:
								break;
							}
							this.data[destIdx++] = (byte) dest;
						}

						// last, partial destination byte
						dest = this.data[destIdx];
						// Last byte is masked so pixels past the end keep their destination
						// values.
						prev = next;
						next = bitmap.data[srcIdx] & 0xff;
						srcIdx++;
						src = (((prev << 8) | next) >>> bitmapShift) & 0xff;
						switch (combOp) {
						case 0: // or
							dest |= src & leftBorderMask;
							break;
						case 1: // and
							dest &= src | rightBorderMask;
							break;
						case 2: // xor
							dest ^= src & leftBorderMask;
							break;
						case 3: // xNor
							dest ^= (src ^ 0xff) & leftBorderMask;
							break;
						case 4: // replace
							dest = (src & leftBorderMask) | (dest & rightBorderMask);
							break;
						default:
							break;
						}
						this.data[destIdx] = (byte) dest;
					}
				}
			}
		}
	}

	// --------------------------------------------------------------------------
	// JBIG2HuffmanTable
	// --------------------------------------------------------------------------

	private static class JBIG2HuffmanTable {
		/**
		 * val is the first value of the line, prefixLen the code length, rangeLen the count of
		 * extra bits or a negative marker (-1 end, -2 OOB, -3 lower range), and prefix the
		 * assigned code.
		 */
		int val;
		int prefixLen;
		int rangeLen;
		int prefix;

		JBIG2HuffmanTable(final int val, final int prefixLen, final int rangeLen, final int prefix) {
			this.val = val;
			this.prefixLen = prefixLen;
			this.rangeLen = rangeLen;
			this.prefix = prefix;
		}
	}

	// --------------------------------------------------------------------------
	// JBIG2HuffmanDecoder
	// --------------------------------------------------------------------------

	private static class JBIG2HuffmanDecoder {

		/**
		 * Reads bits most significant first from stream, buffering what is left of the current
		 * byte.
		 */
		PDFStream stream = null;

		int buf;
		int bufLen;

		JBIG2HuffmanDecoder() {
			reset();
		}

		void setStream(final PDFStream streami) {
			this.stream = streami;
		}

		void reset() {
			buf = 0;
			bufLen = 0;
		}

		/**
		 * Walks the table in order, reading bits until the code is as long as the entry's length,
		 * and returns on the first entry whose prefix matches: val plus rangeLen extra bits, val
		 * minus 32 bits for the lower range line, or the error value for OOB or no match. In table
		 * B, bits 1110 then 101 give 3 + 5 = 8. Entries must be sorted by length.
		 */
		int decodeInt(final JBIG2HuffmanTable[] table) {
			int i, len, val;
			len = 0;
			val = 0;
			for (i = 0; table[i].rangeLen != jbig2HuffmanEOT; ++i) {
				while (len < table[i].prefixLen) {
					val = (val << 1) | readBit();
					++len;
				}
				if (val == table[i].prefix) {
					if (table[i].rangeLen == jbig2HuffmanOOB) {
						return 0x7fffffff;
					}
					if (table[i].rangeLen == jbig2HuffmanLOW) {
						return table[i].val - readBits(32);
					} else if (table[i].rangeLen > 0) {
						return table[i].val + readBits(table[i].rangeLen);
					} else {
						return table[i].val;
					}
				}
			}
			return 0x7fffffff;
		}

		/**
		 * Reads n bits, at most 32: buffered bits first, then whole bytes, then part of one more
		 * byte whose rest stays buffered. With 3 bits 101 buffered, n 5 and next byte 0xC0 it
		 * returns 10111 = 23 and keeps 6 bits.
		 */
		int readBits(final int n) {
			int x, mask;
			int bit;
			if (n == 32) {
				mask = -1;
			} else {
				mask = (1 << n) - 1;
			}
			if (bufLen >= n) {
				x = (buf >> (bufLen - n)) & mask;
				bufLen -= n;
			} else {
				x = buf & ((1 << bufLen) - 1);
				bit = n - bufLen;
				bufLen = 0;
				for (; bit >= 8; bit -= 8) {
					x = (x << 8) | (stream.getChar() & 0xff);
				}
				if (bit > 0) {
					buf = stream.getChar();
					bufLen = 8 - bit;
					x = (x << bit) | ((buf >> bufLen) & ((1 << bit) - 1));
				}
			}
			return x;
		}

		/**
		 * Reads one bit, loading a new byte when the buffer is empty.
		 */
		int readBit() {
			if (bufLen == 0) {
				buf = stream.getChar();
				bufLen = 8;
			}
			--bufLen;
			return buf >> bufLen & 1;
		}

		/**
		 * Sorts the first len entries by code length and drops zero-length ones, moves the end
		 * marker at len directly after them, and then assigns codes in order, each one more than
		 * the previous shifted left by the length difference. Lengths 1, 2, 3, 3 get codes 0, 10,
		 * 110, 111.
		 */
		void buildTable(final JBIG2HuffmanTable[] table, final int len) {
			int i, j, k, prefix;
			JBIG2HuffmanTable tab;

			// sort the used entries by prefix length; unused (zero-length) entries are dropped
			for (i = 0; i < len; ++i) {
				// Finds the next entry with a length, starting at i.
				for (j = i; j < len && table[j].prefixLen == 0; ++j) {
				}
				if (j == len) {
					break;
				}
				for (k = j + 1; k < len; ++k) {
					if (table[k].prefixLen > 0 && table[k].prefixLen < table[j].prefixLen) {
						j = k;
					}
				}
				if (j != i) {
					tab = table[j];
					for (k = j; k > i; --k) {
						table[k] = table[k - 1];
					}
					table[i] = tab;
				}
			}
			// The end marker replaces the first dropped entry, so decodeInt stops after the used
			// entries.
			table[i] = table[len];

			// assign the prefixes
			j = 0;
			prefix = 0;
			table[j++].prefix = prefix++;
			for (; table[j].rangeLen != jbig2HuffmanEOT; ++j) {
				prefix <<= table[j].prefixLen - table[j - 1].prefixLen;
				table[j].prefix = prefix++;
			}
		}
	}

	// --------------------------------------------------------------------------
	// JBIG2MMRDecoder
	// --------------------------------------------------------------------------

	static private class JBIG2MMRDecoder {

		/**
		 * buf can hold more than one byte; bufLen is how many of its low bits are unread;
		 * nBytesRead counts bytes taken, for skipTo.
		 */
		PDFStream stream = null;

		int buf;
		int bufLen;
		int nBytesRead;

		JBIG2MMRDecoder() {
			reset();
		}

		void setStream(final PDFStream streami) {
			this.stream = streami;
		}

		void reset() {
			buf = 0;
			bufLen = 0;
			nBytesRead = 0;
		}

		/**
		 * Looks up the next 2D mode in CCITTFaxStream.twoDimTab1 by a 7-bit window, where each
		 * entry holds a length and a mode. Another byte is pulled when the code is longer than the
		 * bits buffered. An entry with a negative length returns 0 without consuming bits.
		 */
		int get2DCode() {
			short[] code;

			if (bufLen == 0) {
				buf = stream.getChar() & 0xff;
				bufLen = 8;
				++nBytesRead;
				// With a full fresh byte the window is its top 7 bits.
				code = CCITTFaxStream.twoDimTab1[(buf >> 1) & 0x7f];
			} else if (bufLen == 8) {
				code = CCITTFaxStream.twoDimTab1[(buf >> 1) & 0x7f];
			} else {
				// Fewer than 8 bits are left-aligned into the 7-bit window; a code longer than
				// them forces another byte.
				code = CCITTFaxStream.twoDimTab1[(buf << (7 - bufLen)) & 0x7f];
				if (code[0] < 0 || code[0] > bufLen) {
					buf = (buf << 8) | (stream.getChar() & 0xff);
					bufLen += 8;
					++nBytesRead;
					code = CCITTFaxStream.twoDimTab1[(buf >> (bufLen - 7)) & 0x7f];
				}
			}
			if (code[0] < 0) {
				return 0;
			}
			bufLen -= code[0];
			return code[1];
		}

		/**
		 * Decodes one white run code. When the top 7 buffered bits are zero the code is long and a
		 * 12-bit window selects whiteTab1; otherwise a 9-bit window selects whiteTab2. If no code
		 * fits and 12 or more bits are buffered, one bit is dropped and 1 is returned; otherwise
		 * another byte is loaded and the lookup repeats.
		 */
		int getWhiteCode() {
			short[] code;
			int n;

			if (bufLen == 0) {
				buf = stream.getChar() & 0xff;
				bufLen = 8;
				++nBytesRead;
			}
			while (true) {
				if (bufLen >= 11 && ((buf >> (bufLen - 7)) & 0x7f) == 0) {
					if (bufLen <= 12) {
						n = buf << (12 - bufLen);
					} else {
						n = buf >> (bufLen - 12);
					}
					code = CCITTFaxStream.whiteTab1[n & 0x1f];
				} else {
					if (bufLen <= 9) {
						n = buf << (9 - bufLen);
					} else {
						n = buf >> (bufLen - 9);
					}
					code = CCITTFaxStream.whiteTab2[n & 0x1ff];
				}
				if (code[0] > 0 && code[0] <= bufLen) {
					bufLen -= code[0];
					return code[1];
				}
				if (bufLen >= 12) {
					--bufLen;
					return (1);
				}
				buf = (buf << 8) | (stream.getChar() & 0xff);
				bufLen += 8;
				++nBytesRead;
			}
		}

		/**
		 * Decodes one black run code with three tables chosen by leading zeros: a 13-bit window
		 * for codes starting with six zeros, a 12-bit window for four zeros followed by a nonzero
		 * pair, and a 6-bit window otherwise. With 13 or more bits and no fit, one bit is dropped
		 * and 1 is returned.
		 */
		int getBlackCode() {
			short[] code;
			int n;

			if (bufLen == 0) {
				buf = stream.getChar() & 0xff;
				bufLen = 8;
				++nBytesRead;
			}
			while (true) {
				if (bufLen >= 10 && ((buf >> (bufLen - 6)) & 0x3f) == 0) {
					if (bufLen <= 13) {
						n = buf << (13 - bufLen);
					} else {
						n = buf >> (bufLen - 13);
					}
					code = CCITTFaxStream.blackTab1[n & 0x7f];
				} else if (bufLen >= 7 && ((buf >> (bufLen - 4)) & 0x0f) == 0 && ((buf >> (bufLen - 6)) & 0x03) != 0) {
					if (bufLen <= 12) {
						n = buf << (12 - bufLen);
					} else {
						n = buf >> (bufLen - 12);
					}
					// In this branch the low 8 bits of the window are at least 64, so the index
					// starts at 0.
					code = CCITTFaxStream.blackTab2[(n & 0xff) - 64];
				} else {
					if (bufLen <= 6) {
						n = buf << (6 - bufLen);
					} else {
						n = buf >> (bufLen - 6);
					}
					code = CCITTFaxStream.blackTab3[n & 0x3f];
				}
				if (code[0] > 0 && code[0] <= bufLen) {
					bufLen -= code[0];
					return code[1];
				}
				if (bufLen >= 13) {
					--bufLen;
					return (1);
				}
				buf = (buf << 8) | (stream.getChar() & 0xff);
				bufLen += 8;
				++nBytesRead;
			}
		}

		/**
		 * Returns the next 24 bits without consuming them, loading bytes as needed.
		 */
		int get24Bits() {
			while (bufLen < 24) {
				buf = (buf << 8) | (stream.getChar() & 0xff);
				bufLen += 8;
				++nBytesRead;
			}
			return (buf >> (bufLen - 24)) & 0xffffff;
		}

		/**
		 * Reads and discards bytes until length bytes have been taken; nothing happens if that
		 * many were already read.
		 */
		void skipTo(final int length) {
			while (nBytesRead < length) {
				stream.getChar();
				++nBytesRead;
			}
		}

	}

	// --------------------------------------------------------------------------
	// standard Huffman tables
	// --------------------------------------------------------------------------

	static final int jbig2HuffmanLOW = -3;
	/**
	 * Marker rangeLen for a line that decodes as out-of-band.
	 */
	static final int jbig2HuffmanOOB = -2;
	/**
	 * Marker rangeLen ending every table.
	 */
	static final int jbig2HuffmanEOT = -1;

	/**
	 * Standard tables as (val, prefixLen, rangeLen, prefix) with prefixes already assigned and
	 * lines sorted by length, so decodeInt uses them without buildTable; they are shared and only
	 * ever read.
	 */
	private static final JBIG2HuffmanTable[] huffTableA = { new JBIG2HuffmanTable(0, 1, 4, 0),
			new JBIG2HuffmanTable(16, 2, 8, 2), new JBIG2HuffmanTable(272, 3, 16, 6),
			new JBIG2HuffmanTable(65808, 3, 32, 7), new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	/**
	 * Ends with an OOB line, so a decode can return the error value that ends a height class or
	 * strip.
	 */
	private static final JBIG2HuffmanTable[] huffTableB = {
			new JBIG2HuffmanTable(0, 1, 0, 0),
			new JBIG2HuffmanTable(1, 2, 0, 2),
			new JBIG2HuffmanTable(2, 3, 0, 6),
			new JBIG2HuffmanTable(3, 4, 3, 14),
			new JBIG2HuffmanTable(11, 5, 6, 30),
			new JBIG2HuffmanTable(75, 6, 32, 62),
			new JBIG2HuffmanTable(0, 6, jbig2HuffmanOOB, 63),
			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	/**
	 * Also holds a lower range line that subtracts a 32-bit value from its base.
	 */
	private static final JBIG2HuffmanTable[] huffTableC = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(0, 1, 0, 0),

			new JBIG2HuffmanTable(1, 2, 0, 2),

			new JBIG2HuffmanTable(2, 3, 0, 6),

			new JBIG2HuffmanTable(3, 4, 3, 14),

			new JBIG2HuffmanTable(11, 5, 6, 30),

			new JBIG2HuffmanTable(0, 6, jbig2HuffmanOOB, 62),

			new JBIG2HuffmanTable(75, 7, 32, 254),

			new JBIG2HuffmanTable(-256, 8, 8, 254),

			new JBIG2HuffmanTable(-257, 8, jbig2HuffmanLOW, 255),

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	private static final JBIG2HuffmanTable[] huffTableD = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(1, 1, 0, 0),

			new JBIG2HuffmanTable(2, 2, 0, 2),

			new JBIG2HuffmanTable(3, 3, 0, 6),

			new JBIG2HuffmanTable(4, 4, 3, 14),

			new JBIG2HuffmanTable(12, 5, 6, 30),

			new JBIG2HuffmanTable(76, 5, 32, 31),

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	private static final JBIG2HuffmanTable[] huffTableE = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(1, 1, 0, 0),

			new JBIG2HuffmanTable(2, 2, 0, 2),

			new JBIG2HuffmanTable(3, 3, 0, 6),

			new JBIG2HuffmanTable(4, 4, 3, 14),

			new JBIG2HuffmanTable(12, 5, 6, 30),

			new JBIG2HuffmanTable(76, 6, 32, 62),

			new JBIG2HuffmanTable(-255, 7, 8, 126),

			new JBIG2HuffmanTable(-256, 7, jbig2HuffmanLOW, 127),

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	/**
	 * Used for first-S deltas and, in aggregated symbols, as the fixed first-S table.
	 */
	private static final JBIG2HuffmanTable[] huffTableF = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(0, 2, 7, 0),// 0000

			new JBIG2HuffmanTable(128, 3, 7, 2),// 0002

			new JBIG2HuffmanTable(256, 3, 8, 3),// 0003

			new JBIG2HuffmanTable(-1024, 4, 9, 8),// 0008

			new JBIG2HuffmanTable(-512, 4, 8, 9),// 0009

			new JBIG2HuffmanTable(-256, 4, 7, 10),// 000a

			new JBIG2HuffmanTable(-32, 4, 5, 11),// 000b

			new JBIG2HuffmanTable(512, 4, 9, 12),// 000c

			new JBIG2HuffmanTable(1024, 4, 10, 13),// 000d

			new JBIG2HuffmanTable(-2048, 5, 10, 28),// 001c

			new JBIG2HuffmanTable(-128, 5, 6, 29),// 001d

			new JBIG2HuffmanTable(-64, 5, 5, 30),// 001e

			new JBIG2HuffmanTable(-2049, 6, jbig2HuffmanLOW, 62),// 003e

			new JBIG2HuffmanTable(2048, 6, 32, 63),// 003f

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	private static final JBIG2HuffmanTable[] huffTableG = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(-512, 3, 8, 0),// 0000

			new JBIG2HuffmanTable(256, 3, 8, 1),// 0001

			new JBIG2HuffmanTable(512, 3, 9, 2),// 0002

			new JBIG2HuffmanTable(1024, 3, 10, 3),// 0003

			new JBIG2HuffmanTable(-1024, 4, 9, 8),// 0008

			new JBIG2HuffmanTable(-256, 4, 7, 9),// 0009

			new JBIG2HuffmanTable(-32, 4, 5, 10),// 000a

			new JBIG2HuffmanTable(0, 4, 5, 11),// 000b

			new JBIG2HuffmanTable(128, 4, 7, 12),// 000c

			new JBIG2HuffmanTable(-128, 5, 6, 26),// 001a

			new JBIG2HuffmanTable(-64, 5, 5, 27),// 001b

			new JBIG2HuffmanTable(32, 5, 5, 28),// 001c

			new JBIG2HuffmanTable(64, 5, 6, 29),// 001d

			new JBIG2HuffmanTable(-1025, 5, jbig2HuffmanLOW, 30),// 001e

			new JBIG2HuffmanTable(2048, 5, 32, 31),// 001f

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0),

	};

	/**
	 * Used for S deltas; its OOB line ends a strip.
	 */
	private static final JBIG2HuffmanTable[] huffTableH = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(0, 2, 1, 0),// 0000

			new JBIG2HuffmanTable(0, 2, jbig2HuffmanOOB, 1),// 0001

			new JBIG2HuffmanTable(4, 3, 4, 4),// 0004

			new JBIG2HuffmanTable(-1, 4, 0, 10),// 000a

			new JBIG2HuffmanTable(22, 4, 4, 11),// 000b

			new JBIG2HuffmanTable(38, 4, 5, 12),// 000c

			new JBIG2HuffmanTable(2, 5, 0, 26),// 001a

			new JBIG2HuffmanTable(70, 5, 6, 27),// 001b

			new JBIG2HuffmanTable(134, 5, 7, 28),// 001c

			new JBIG2HuffmanTable(3, 6, 0, 58),// 003a

			new JBIG2HuffmanTable(20, 6, 1, 59),// 003b

			new JBIG2HuffmanTable(262, 6, 7, 60),// 003c

			new JBIG2HuffmanTable(646, 6, 10, 61),// 003d

			new JBIG2HuffmanTable(-2, 7, 0, 124),// 007c

			new JBIG2HuffmanTable(390, 7, 8, 125),// 007d

			new JBIG2HuffmanTable(-15, 8, 3, 252),// 00fc

			new JBIG2HuffmanTable(-5, 8, 1, 253),// 00fd

			new JBIG2HuffmanTable(-7, 9, 1, 508),// 01fc

			new JBIG2HuffmanTable(-3, 9, 0, 509),// 01fd

			new JBIG2HuffmanTable(-16, 9, jbig2HuffmanLOW, 510),// 01fe

			new JBIG2HuffmanTable(1670, 9, 32, 511),// 01ff

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	private static final JBIG2HuffmanTable[] huffTableI = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(0, 2, jbig2HuffmanOOB, 0),// 0000

			new JBIG2HuffmanTable(-1, 3, 1, 2),// 0002

			new JBIG2HuffmanTable(1, 3, 1, 3),// 0003

			new JBIG2HuffmanTable(7, 3, 5, 4),// 0004

			new JBIG2HuffmanTable(-3, 4, 1, 10),// 000a

			new JBIG2HuffmanTable(43, 4, 5, 11),// 000b

			new JBIG2HuffmanTable(75, 4, 6, 12),// 000c

			new JBIG2HuffmanTable(3, 5, 1, 26),// 001a

			new JBIG2HuffmanTable(139, 5, 7, 27),// 001b

			new JBIG2HuffmanTable(267, 5, 8, 28),// 001c

			new JBIG2HuffmanTable(5, 6, 1, 58),// 003a

			new JBIG2HuffmanTable(39, 6, 2, 59),// 003b

			new JBIG2HuffmanTable(523, 6, 8, 60),// 003c

			new JBIG2HuffmanTable(1291, 6, 11, 61),// 003d

			new JBIG2HuffmanTable(-5, 7, 1, 124),// 007c

			new JBIG2HuffmanTable(779, 7, 9, 125),// 007d

			new JBIG2HuffmanTable(-31, 8, 4, 252),// 00fc

			new JBIG2HuffmanTable(-11, 8, 2, 253),// 00fd

			new JBIG2HuffmanTable(-15, 9, 2, 508),// 01fc

			new JBIG2HuffmanTable(-7, 9, 1, 509),// 01fd

			new JBIG2HuffmanTable(-32, 9, jbig2HuffmanLOW, 510),// 01fe

			new JBIG2HuffmanTable(3339, 9, 32, 511),// 01ff

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0) };

	private static final JBIG2HuffmanTable[] huffTableJ = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(-2, 2, 2, 0),// 0000

			new JBIG2HuffmanTable(6, 2, 6, 1),// 0001

			new JBIG2HuffmanTable(0, 2, jbig2HuffmanOOB, 2),// 0002

			new JBIG2HuffmanTable(-3, 5, 0, 24),// 0018

			new JBIG2HuffmanTable(2, 5, 0, 25),// 0019

			new JBIG2HuffmanTable(70, 5, 5, 26),// 001a

			new JBIG2HuffmanTable(3, 6, 0, 54),// 0036

			new JBIG2HuffmanTable(102, 6, 5, 55),// 0037

			new JBIG2HuffmanTable(134, 6, 6, 56),// 0038

			new JBIG2HuffmanTable(198, 6, 7, 57),// 0039

			new JBIG2HuffmanTable(326, 6, 8, 58),// 003a

			new JBIG2HuffmanTable(582, 6, 9, 59),// 003b

			new JBIG2HuffmanTable(1094, 6, 10, 60),// 003c

			new JBIG2HuffmanTable(-21, 7, 4, 122),// 007a

			new JBIG2HuffmanTable(-4, 7, 0, 123),// 007b

			new JBIG2HuffmanTable(4, 7, 0, 124),// 007c

			new JBIG2HuffmanTable(2118, 7, 11, 125),// 007d

			new JBIG2HuffmanTable(-5, 8, 0, 252),// 00fc

			new JBIG2HuffmanTable(5, 8, 0, 253),// 00fd

			new JBIG2HuffmanTable(-22, 8, jbig2HuffmanLOW, 254),// 00fe

			new JBIG2HuffmanTable(4166, 8, 32, 255),// 00ff

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0), };

	private static final JBIG2HuffmanTable[] huffTableK = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(1, 1, 0, 0),// 0000

			new JBIG2HuffmanTable(2, 2, 1, 2), // 0002

			new JBIG2HuffmanTable(4, 4, 0, 12),// 000c

			new JBIG2HuffmanTable(5, 4, 1, 13),// 000d

			new JBIG2HuffmanTable(7, 5, 1, 28),// 001c

			new JBIG2HuffmanTable(9, 5, 2, 29),// 001d

			new JBIG2HuffmanTable(13, 6, 2, 60),// 003c

			new JBIG2HuffmanTable(17, 7, 2, 122),// 007a

			new JBIG2HuffmanTable(21, 7, 3, 123),// 007b

			new JBIG2HuffmanTable(29, 7, 4, 124),// 007c

			new JBIG2HuffmanTable(45, 7, 5, 125),// 007d

			new JBIG2HuffmanTable(77, 7, 6, 126),// 007e

			new JBIG2HuffmanTable(141, 7, 32, 127),// 007f

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0), };

	private static final JBIG2HuffmanTable[] huffTableL = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(1, 1, 0, 0),// 0000

			new JBIG2HuffmanTable(2, 2, 0, 2), // 0002

			new JBIG2HuffmanTable(3, 3, 1, 6), // 0006

			new JBIG2HuffmanTable(5, 5, 0, 28),// 001c

			new JBIG2HuffmanTable(6, 5, 1, 29),// 001d

			new JBIG2HuffmanTable(8, 6, 1, 60),// 003c

			new JBIG2HuffmanTable(10, 7, 0, 122),// 007a

			new JBIG2HuffmanTable(11, 7, 1, 123),// 007b

			new JBIG2HuffmanTable(13, 7, 2, 124),// 007c

			new JBIG2HuffmanTable(17, 7, 3, 125),// 007d

			new JBIG2HuffmanTable(25, 7, 4, 126),// 007e

			new JBIG2HuffmanTable(41, 8, 5, 254),// 00fe

			new JBIG2HuffmanTable(73, 8, 32, 255),// 00ff

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0), };

	private static final JBIG2HuffmanTable[] huffTableM = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(1, 1, 0, 0),// 0000

			new JBIG2HuffmanTable(2, 3, 0, 4),// 0004

			new JBIG2HuffmanTable(7, 3, 3, 5),// 0005

			new JBIG2HuffmanTable(3, 4, 0, 12),// 000c

			new JBIG2HuffmanTable(5, 4, 1, 13),// 000d

			new JBIG2HuffmanTable(4, 5, 0, 28),// 001c

			new JBIG2HuffmanTable(15, 6, 1, 58),// 003a

			new JBIG2HuffmanTable(17, 6, 2, 59),// 003b

			new JBIG2HuffmanTable(21, 6, 3, 60),// 003c

			new JBIG2HuffmanTable(29, 6, 4, 61),// 003d

			new JBIG2HuffmanTable(45, 6, 5, 62),// 003e

			new JBIG2HuffmanTable(77, 7, 6, 126),// 007e

			new JBIG2HuffmanTable(141, 7, 32, 127),// 007f

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0), };

	/**
	 * Small fixed-length codes for refinement deltas between -2 and 2.
	 */
	private static final JBIG2HuffmanTable[] huffTableN = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(0, 1, 0, 0),// 0000

			new JBIG2HuffmanTable(-2, 3, 0, 4),// 0004

			new JBIG2HuffmanTable(-1, 3, 0, 5),// 0005

			new JBIG2HuffmanTable(1, 3, 0, 6),// 0006

			new JBIG2HuffmanTable(2, 3, 0, 7),// 0007

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0), };

	private static final JBIG2HuffmanTable[] huffTableO = new JBIG2HuffmanTable[] {
			new JBIG2HuffmanTable(0, 1, 0, 0),// 0000

			new JBIG2HuffmanTable(-1, 3, 0, 4),// 0004

			new JBIG2HuffmanTable(1, 3, 0, 5),// 0005

			new JBIG2HuffmanTable(-2, 4, 0, 12),// 000c

			new JBIG2HuffmanTable(2, 4, 0, 13),// 000d

			new JBIG2HuffmanTable(-4, 5, 1, 28),// 001c

			new JBIG2HuffmanTable(3, 5, 1, 29),// 001d

			new JBIG2HuffmanTable(-8, 6, 2, 60),// 003c

			new JBIG2HuffmanTable(5, 6, 2, 61),// 003d

			new JBIG2HuffmanTable(-24, 7, 4, 124),// 007c

			new JBIG2HuffmanTable(9, 7, 4, 125),// 007d

			new JBIG2HuffmanTable(-25, 7, jbig2HuffmanLOW, 126),// 007e

			new JBIG2HuffmanTable(25, 7, 32, 127),// 007f

			new JBIG2HuffmanTable(0, 0, jbig2HuffmanEOT, 0), };


	//--------------------------------------------------------------------------

	static final int jbig2SegBitmap = 0;

	/**
	 * Segment type codes returned by getType and checked before casting a found segment: 0 bitmap,
	 * 1 symbol dictionary, 2 pattern dictionary, 3 code table.
	 */
	static final int jbig2SegSymbolDict = 1;

	static final int jbig2SegPatternDict = 2;

	static final int jbig2SegCodeTable = 3;

}
