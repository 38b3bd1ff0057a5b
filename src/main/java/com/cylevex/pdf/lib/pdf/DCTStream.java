/*
 * Decodes a JPEG (DCT-compressed) image read from the wrapped stream into 8-bit samples, handed
 * out one byte, one gray row or one packed RGB row at a time. reset parses marker segments up to
 * the first scan. Baseline interleaved data is then decoded lazily, one row of MCUs at a time,
 * into rowBuf. Progressive or non-interleaved data instead has the coefficients of every scan
 * accumulated in a whole-frame buffer, which decodeImage inverse-transforms and colour-converts
 * before any sample is returned. The entropy decoders share one bit shifter, the DC predictors,
 * the restart counter and the progressive EOB run; restart() clears these at the start of each
 * scan and after each restart marker. readLine uses a separate bulk-buffered bit reader with 8-bit
 * Huffman lookup tables and reduced-size inverse transforms, and reads return EOF until reset has
 * parsed a header because height starts at zero.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;
import java.util.Arrays;

/**
 * Filter over the raw stream str. Every header, marker and entropy-coded byte is pulled from str,
 * either with getChar or, on the fast path, in blocks with read.
 */
class DCTStream extends FilterStream {
    /**
     * Sentinel shared with the wrapped stream's getChar, and also what read16 returns when either
     * of its two bytes is missing.
     */
    private static final int EOF = -1;			// end of stream

    /**
     * The trigonometric constants are scaled by 4096, as the matching +2048 >> 12 rounding in the
     * IDCT shows; for example, 4017 / 4096 is the stated cosine.
     */
    private static final int dctCos1 = 4017;		// cos(pi/16)
    private static final int dctSin1 = 799;		// sin(pi/16)
    private static final int dctCos3 = 3406;		// cos(3*pi/16)
    private static final int dctSin3 = 2276;		// sin(3*pi/16)
    private static final int dctCos6 = 1567;		// cos(6*pi/16)
    private static final int dctSin6 = 3784;		// sin(6*pi/16)
    /**
     * Same 4096 scale, so multiplying a value by dctSqrt2 and shifting right by 12 multiplies it
     * by about 1.414.
     */
    private static final int dctSqrt2 = 5793;		// sqrt(2)
    private static final int dctSqrt1d2 = 2896;		// sqrt(2) / 2

    /**
     * Colour factors are in 16.16 fixed point: the luma is shifted left by 16 before these
     * products are added, and the sum is rounded with +32768 >> 16.
     */
    private static final int dctCrToR = 91881;		// cr to r
    private static final int dctCbToG = -22553;		// cb to g
    private static final int dctCrToG = -46802;		// cr to g
    private static final int dctCbToB = 116130;		// cb to b

    /**
     * dctClip maps an input of -256..511, stored at index input + 256, to 0..255. It is static,
     * and the first constructor call fills it.
     */
    private static final int dctClipOffset = 256;
    private static int[] dctClip = new int[768];
    private static boolean dctClipInit = false;

    // zig zag decode map
    private static final int[] dctZigZag = {
        0, 1, 8, 16, 9, 2, 3, 10,
            17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34,
            27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36,
            29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46,
            53, 60, 61, 54, 47, 55, 62, 63
    };

    // this array is used when reading partial data units -- each
    // entry specifies one higher than the highest zig zag index read
    // in that downsampled unit
    private static final int[] dctZigZagDownsampleRead = { 64, 64, 25, 25, 5, 5, 5, 5, 1};

    /**
     * Together with interleaved, selects the decoding path: only non-progressive scans that cover
     * every component are streamed through rowBuf; all others go through frameBuf.
     */
    boolean 		progressive;
    boolean 		interleaved;
    private int 		width;			// image dimensions
    private int 		height;
    /**
     * Eight times the largest sampling factor, so with factors limited to 1..4 an MCU is 8 to 32
     * samples wide or high.
     */
    private int 		mcuWidth;		// width of an MCU
    private int 		mcuHeight;		// height of an MCU
    /**
     * Rounded up so that whole MCUs fit; for example, width 100 with mcuWidth 16 gives ((100 + 15)
     * / 16) * 16 = 112.
     */
    private int 		bufWidth;		// byte width (equal to width or
    // width rounded up to next MCU boundary)
    private int 		bufHeight;		// byte height (equal to height or
    // height rounded up to next MCU boundary)

    private static class CompInfo {
        /**
         * Matched against the component selectors in each scan header, and against the characters
         * 'R', 'G' and 'B' when the colour transform is inferred.
         */
        int id;				// component id
        int hSample, vSample;	// horiz/vert sampling resolutions
        int quantTable;		// quantization table number
        /**
         * Holds the running DC value: each block's decoded difference is added to it, and
         * restart() resets it to zero.
         */
        int prevDC;			// DC coefficient accumulator
    }

    /**
     * Four slots are allocated up front; only the first numComps are filled by the frame header.
     */
    private CompInfo[] compInfo = new CompInfo[4];
    /**
     * Built from the most recent SOS segment. Arrays are indexed by the component's position in
     * the frame, not its position in the scan.
     */
    private static class ScanInfo {
        boolean comp[] = new boolean[4];			// comp[i] set if component i is
        // included in this scan
        int numComps;			// number of components in the scan
        int dcHuffTable[] = new int[4];	// DC Huffman table for each component
        int acHuffTable[] = new int[4];	// AC Huffman table for each component
        /**
         * Zig-zag positions 0..63 covered by the scan; al is the bit position that progressive
         * values are shifted to.
         */
        int firstCoeff, lastCoeff;	// first and last DCT coefficient
        int ah, al;			// successive approximation parameters
    }

    private ScanInfo scanInfo = new ScanInfo();

    private int numComps;			// number of components in image
    /**
     * The constructor may set this value, the APP14 segment may overwrite it, and reset only
     * infers it when it is still -1.
     */
    private int colorXform;			// color transform: -1 = unspecified
    // 0 = none
    // 1 = YUV/YCbCr -> RGB
    // 2 = YUVK/YCbCrK -> RGBK
    private boolean gotJFIFMarker;		// set if APP0 JFIF marker was present
    /**
     * Zero disables restart marker checks, because the decode loops test restartInterval > 0.
     */
    private int restartInterval;		// restart interval, in MCUs

    /**
     * Stored in natural row-major order: readQuantTables places each zig-zag-ordered entry through
     * dctZigZag.
     */
    private short[][] quantTables = new short[4][64];
    private int numQuantTables;

    /**
     * Canonical Huffman table indexed by code length 1..16. For length i, codes firstCode[i] up to
     * diffCode[i] - 1 map to sym entries starting at firstSym[i].
     */
    private static class HuffTable {
        /**
         * Stored as a byte and read back with & 0xff, so it covers offsets 0..255.
         */
        byte[] firstSym = new byte[17];
        short[] firstCode = new short[17];
        short[] numCodes = new short[17];
        short[] diffCode = new short[17];
        byte[] sym = new byte[256];

        /**
         * 256-entry tables, indexed by the next 8 input bits, that give the code length and
         * symbol; loadLookupTable builds them on first use.
         */
        int[] lengthLookup = null;
        int[] valueLookup = null;
    };

    private HuffTable[] dcHuffTables = new HuffTable[4];
    private HuffTable[] acHuffTables = new HuffTable[4];
    private int numDCHuffTables;
    private int numACHuffTables;

    /**
     * Indexed as [component][row within the MCU row][column]. 32 rows cover the largest MCU
     * height, and rowBuf0..rowBuf3 alias the four components for the hot loops.
     */
    private int[][][] rowBuf = new int[4][32][];
    private int[][]rowBuf0 = rowBuf[0];
    private int[][]rowBuf1 = rowBuf[1];
    private int[][]rowBuf2 = rowBuf[2];
    private int[][]rowBuf3 = rowBuf[3];
    /**
     * One array per component of bufWidth * bufHeight ints. It holds DCT coefficients while scans
     * are read and 0..255 samples after decodeImage.
     */
    private int[][] frameBuf = new int[4][];
    /**
     * comp, x, y and dy form the read cursor; dy is the row within the current MCU row, and
     * reaching mcuHeight triggers decoding of the next one.
     */
    private int comp;
    private int x;
    private int y;
    private int dy;
    /**
     * Counts down the MCUs left before a restart marker is due; restart() reloads it from
     * restartInterval.
     */
    private int restartCtr;
    /**
     * Next expected restart marker, which cycles from 0xd0 through 0xd7.
     */
    private int restartMarker;
    /**
     * Number of further blocks in the current progressive end-of-band run that carry no new
     * coefficients.
     */
    private int eobRun;
    /**
     * Bits are taken most significant first from the low numBitsInShifter bits. The slow readers
     * keep at most one byte here, while fillBitShifter keeps up to 32 bits.
     */
    private int bitShifter;
    private int numBitsInShifter;
    /**
     * Block buffer for the fast path. bitBufMaxIndex is the count returned by the last read, or -1
     * after an IOException.
     */
    private byte[] bitBuf;
    private int bitBufIndex;
    private int bitBufMaxIndex;
    private static final int bitBufSize = 4096;
    /**
     * Marker byte met by fillBitShifter inside the entropy data, or -1 when none is pending;
     * readMarkerFast hands it out next.
     */
    private int savedMarker;
    /**
     * Width in bits of the Huffman lookup index, giving tables of 1 << 8 = 256 entries.
     */
    private static final int lookupSize = 8;

    DCTStream(PDFStream str, int colorXform) {
        super(str);
        this.colorXform = colorXform;
        interleaved = false;
        progressive = false;
        width = height = 0;
        mcuWidth = mcuHeight = 0;
        numComps = 0;
        comp = 0;
        y = x = dy = 0;
        for (int i = 0; i < 4; ++i) {
            compInfo[i] = new CompInfo();
            dcHuffTables[i] = new HuffTable();
            acHuffTables[i] = new HuffTable();
            for (int j = 0; j < 32; ++j) {
                rowBuf[i][j] = null;
            }
            frameBuf[i] = null;
        }

        // initialize the clip array
        if (!dctClipInit) {
            // Negative inputs clamp to 0, 0..255 pass through, and 256..511 clamp to 255.
            for (int i = -256; i < 0; ++i) {
                dctClip[dctClipOffset + i] = 0;
            }
            for (int i = 0; i < 256; ++i) {
                dctClip[dctClipOffset + i] = i;
            }
            for (int i = 256; i < 512; ++i) {
                dctClip[dctClipOffset + i] = 255;
            }
            dctClipInit = true;
        }
    }

    /**
     * Rewinds the source, clears all header state and decodes as far as the chosen path needs
     * before the first read.
     */
    void reset() {
        str.reset();
        interleaved = false;
        progressive = false;
        width = height = 0;
        numComps = 0;
        numQuantTables = 0;
        numDCHuffTables = 0;
        numACHuffTables = 0;
        gotJFIFMarker = false;
        restartInterval = 0;

        // readHeader stops right after the first SOS segment. On failure, y = height makes every
        // later read return EOF.
        if (!readHeader()) {
            y = height;
            return;
        }

        // compute MCU size
        if (numComps == 1) {
            // With one component, the declared sampling factors are ignored and the MCU is always
            // 8x8.
            CompInfo info = compInfo[0];
            compInfo[0].vSample = 1; info.hSample = 1;
        }

        // The MCU spans the largest factors; for example, Y at 2x2 with Cb and Cr at 1x1 gives a
        // 16x16 MCU.
        mcuWidth = compInfo[0].hSample;
        mcuHeight = compInfo[0].vSample;
        for (int i = 1; i < numComps; ++i) {
            if (compInfo[i].hSample > mcuWidth) {
                mcuWidth = compInfo[i].hSample;
            }
            if (compInfo[i].vSample > mcuHeight) {
                mcuHeight = compInfo[i].vSample;
            }
        }
        mcuWidth *= 8;
        mcuHeight *= 8;

        // figure out color transform
        if (colorXform == -1) {
            // With three components, a JFIF APP0 segment or component ids other than 'R','G','B'
            // select YCbCr conversion; every other component count gets no transform.
            if (numComps == 3) {
                if (gotJFIFMarker) {
                    colorXform = 1;
                } else if (compInfo[0].id == 'R' &&
                    compInfo[1].id == 'G' &&
                    compInfo[2].id == 'B') {
                    colorXform = 0;
                } else {
                    colorXform = 1;
                }
            } else {
                colorXform = 0;
            }
        }

        // Must run after the MCU size is known, because it checks that each factor divides it
        // evenly.
        if (!checkSamplingFactors()) {
            y = height;
            return;
        }

        // Streaming path: only one row of MCUs is buffered, and the entropy data is consumed as
        // rows are read.
        if (!progressive && interleaved) {

            // allocate a line buffer
            bufWidth = ((width + mcuWidth - 1) / mcuWidth) * mcuWidth;
            // Allocates only the first mcuHeight rows of each component; the remaining rowBuf
            // entries stay null.
            for (int i = 0; i < numComps; ++i) {
                for (int j = 0; j < mcuHeight; ++j) {
                    rowBuf[i][j] = new int[bufWidth];
                }
            }
            comp = 0;
            x = y = 0;
            // Starting dy at mcuHeight makes the first read decode the first MCU row.
            dy = mcuHeight;
            restartMarker = 0xd0;
            restart();

        } else {

            // allocate a frame buffer
            bufWidth = ((width + mcuWidth - 1) / mcuWidth) * mcuWidth;
            bufHeight = ((height + mcuHeight - 1) / mcuHeight) * mcuHeight;
            // Checked in long arithmetic, because the int product would wrap; for example, 50000 x
            // 50000 is 2.5e9, which exceeds Integer.MAX_VALUE.
            if ((long)bufWidth * bufHeight > Integer.MAX_VALUE) {
                PDFError.error(getPos(), "Bad DCT image size");
                y = height;
                return;
            }
            for (int i = 0; i < numComps; ++i) {
                // Zeroing matters because progressive scans add into these values rather than
                // overwrite them.
                frameBuf[i] = new int[bufWidth * bufHeight];
                Arrays.fill(frameBuf[i],  0);
            }

            // read the image data
            do {
                // Each scan starts with fresh bit, DC and restart state. The loop ends when
                // readHeader reaches EOI or fails.
                restartMarker = 0xd0;
                restart();
                readScan();
            } while (readHeader());
            
            // decode
            decodeImage();

            // initialize counters
            comp = 0;
            // The frame path does not use dy, so it resets only comp, x and y.
            x = 0;
            y = 0;
        }
    }

    /**
     * Returns samples pixel-interleaved: all components of one pixel in order, then the next
     * pixel. It returns EOF once y reaches height.
     */
    int getChar() {
        int c;

        if (y >= height) {
            return EOF;
        }

        // A new MCU row is decoded only when dy has run past the rows already buffered.
        if (!progressive && interleaved) {
            if (dy >= mcuHeight) {
                if (!readMCURow(false, 1)) {
                    y = height;
                    return EOF;
                }
                comp = 0;
                x = 0;
                dy = 0;
            }
            // The mask keeps the result in 0..255 whatever int is stored.
            c = rowBuf[comp][dy][x] & 0xff;
            if (++comp == numComps) {
                comp = 0;
                if (++x == width) {
                    x = 0;
                    ++y;
                    ++dy;
                    if (y == height) {
                        // After the last row, the EOI marker is consumed so the source sits past
                        // the image.
                        readTrailer();
                    }
                }
            }
        } else {
            // The frame buffer row stride is bufWidth, not width, so the padding columns are
            // skipped.
            c = frameBuf[comp][y * bufWidth + x] & 0xff;
            if (++comp == numComps) {
                comp = 0;
                if (++x == width) {
                    x = 0;
                    ++y;
                }
            }
        }
        return c;
    }

    /**
     * Same as getChar but leaves the cursor in place, although it may still decode the next MCU
     * row to have a sample to return.
     */
    int lookChar() {
        if (y >= height) {
            return EOF;
        }
        if (!progressive && interleaved) {
            if (dy >= mcuHeight) {
                if (!readMCURow(false, 1)) {
                    y = height;
                    return EOF;
                }
                comp = 0;
                x = 0;
                dy = 0;
            }
            return rowBuf[comp][dy][x] & 0xff;
        } else {
            return frameBuf[comp][y * bufWidth + x];
        }
    }

    /**
     * Copies one full row of component 0 into line starting at offset and returns width, or EOF
     * past the last row.
     */
    int readGrayLine(byte[] line, int offset) {
        int[] p;
        int i = offset;

        if (y >= height) {
            return EOF;
        }
        if (!progressive && interleaved) {
            if (dy >= mcuHeight) {
                if (!readMCURow(false, 1)) {
                    y = height;
                    return EOF;
                }
                comp = 0;
                x = 0;
                dy = 0;
            }
            // Only component 0 is copied, so with several components the others are dropped.
            p = rowBuf[0][dy];
            for (int col = 0; col < width; ++col) {
                line[i++] = (byte)p[col];
            }
            ++y;
            ++dy;
            if (y == height) {
                readTrailer();
            }
        } else {
            int start = y * bufWidth;
            for (int col = 0; col < width; ++col) {
                line[i++] = (byte)frameBuf[0][start + col];
            }
            ++y;
        }

        return width;
    }

    /**
     * Writes one packed 0xffRRGGBB int per kept pixel from the first three components. In any mode
     * other than streaming it returns without writing.
     */
    void readLine(int[] line, boolean inverseDecode, int downsample) {
        int[] p0, p1, p2;

        if (y >= height)
            return;
        if (!progressive && interleaved) {
            if (dy >= mcuHeight) {
                // Uses the fast reader with reduced transforms, so only every downsample-th row
                // and column of rowBuf is filled.
                if (!readMCURowFast(inverseDecode, downsample)) {
                    y = height;
                    return;
                }
                dy = 0;
            }
            int i = 0;
            p0 = rowBuf0[dy];
            p1 = rowBuf1[dy];
            p2 = rowBuf2[dy];
            // For example, width 100 with downsample 2 reads columns 0, 2, ..., 98 and writes 50
            // entries.
            for (int col = 0; col < width; col += downsample) {
                line[i++] =  0xff000000 | (p0[col] << 16) | (p1[col] << 8) | p2[col];
            }
            // The skipped rows were never decoded, so y and dy jump by the same step.
            y += downsample;
            dy += downsample;
            // Uses >= because y can step past height; for example, height 7 with step 2 stops at
            // 8.
            if (y >= height) {
                readTrailerFast();
            }
        }
    }

    /**
     * Called at every scan start and after every restart marker. Any buffered bits are discarded,
     * because markers are byte-aligned.
     */
    private void restart() {
        numBitsInShifter = 0;
        restartCtr = restartInterval;
        for (int i = 0; i < numComps; ++i) {
            compInfo[i].prevDC = 0;
        }
        eobRun = 0;
    }

    /**
     * Decodes one row of MCUs into rowBuf and colour-converts each MCU as it is finished. Returns
     * false on a bad restart marker or when entropy decoding fails.
     */
    private boolean readMCURow(boolean inverseDecode, int downsample) {
        int[] data = new int[64];
        int[] pixBlock = new int[64];
        int[][] p;

        // i is the x offset of the current MCU within the row.
        for (int i = 0; i < width; i += mcuWidth) {

            // check for restart marker
            if (restartInterval > 0 && restartCtr == 0) {
                // The marker must arrive exactly when restartCtr reaches zero; otherwise the whole
                // row is abandoned.
                if (readMarker() != restartMarker) {
                    PDFError.error(getPos(), "Bad DCT data: incorrect restart marker");
                    return false;
                }
                // For example, after 0xd7 the next expected marker is 0xd0 again.
                if (++restartMarker == 0xd8) {
                    restartMarker = 0xd0;
                }
                restart();
            }

            // read one MCU
            for (int j = 0; j < numComps; ++j) {
                p = rowBuf[j];
                int h = compInfo[j].hSample;
                int v = compInfo[j].vSample;
                // c and d are the samples one block spans; e and g give how often each decoded
                // sample is repeated. With a 16x16 MCU, luma at 2x2 gives c = 8 and e = 1 over
                // four blocks, while chroma at 1x1 gives c = 16 and e = 2, so one block fills the
                // MCU.
                int c = mcuWidth / h;
                int d = mcuHeight / v;
                int e = c / 8;
                int g = d / 8;
                for (int y = 0; y < mcuHeight; y += d) {
                    for (int x = 0; x < mcuWidth; x += c) {
                        // Passes 1 rather than downsample, so the slow reader always decodes every
                        // coefficient.
                        if (!readDataUnit(dcHuffTables[scanInfo.dcHuffTable[j]],
                            acHuffTables[scanInfo.acHuffTable[j]],
                            compInfo[j], data, 1)) {
                            return false;
                        }
                        transformDataUnit(quantTables[compInfo[j].quantTable],
                            data, pixBlock, downsample);
                        transferDataUnit(pixBlock, p, e, g, i+x, y, downsample);
                    }
                }
            }
            // Counts one MCU against the restart interval once all its components are read.
            --restartCtr;

            // convert from YUV/YCbCr or CMYK to RGB
            convertDataUnit(i, inverseDecode, downsample);
        }

        return true;
    }

    /**
     * Same row decode as readMCURow, but bits come through bitBuf and the lookup tables, and only
     * the coefficients needed for the downsample factor are kept.
     */
    private boolean readMCURowFast(boolean inverseDecode, int downsample) {
        int[] data = new int[64];
        int[] pixBlock = new int[64];
        int[][] p;

        if (bitBuf == null) {
            // Allocated on first use; savedMarker starts empty.
            bitBuf = new byte[bitBufSize];
            bitBufIndex = bitBufMaxIndex = 0;
            savedMarker = -1;
        }

        // Builds the lookup tables for the tables this scan uses; tables that already have them
        // are left as they are.
        for (int c = 0; c < numComps; ++c) {
            loadLookupTable(dcHuffTables[scanInfo.dcHuffTable[c]]);
            loadLookupTable(acHuffTables[scanInfo.acHuffTable[c]]);
        }

        for (int i = 0; i < width; i += mcuWidth) {

            // check for restart marker
            if (restartInterval > 0 && restartCtr == 0) {
                if (readMarkerFast() != restartMarker) {
                    PDFError.error(getPos(), "Bad DCT data: incorrect restart marker");
                    return false;
                }
                if (++restartMarker == 0xd8) {
                    restartMarker = 0xd0;
                }
                restart();
            }

            // read one MCU
            for (int j = 0; j < numComps; ++j) {
                p = rowBuf[j];
                HuffTable	dcHuffTable = dcHuffTables[scanInfo.dcHuffTable[j]];
                HuffTable	acHuffTable = acHuffTables[scanInfo.acHuffTable[j]];
                CompInfo compInfojCompInfo = compInfo[j];
                short[] quantTablej = quantTables[compInfojCompInfo.quantTable];
                int h = compInfojCompInfo.hSample;
                int v = compInfojCompInfo.vSample;
                int k = mcuWidth / h;
                int l = mcuHeight / v;
                int m = k / 8;
                int n = l / 8;
                for (int y = 0; y < mcuHeight; y += l) {
                    for (int x = 0; x < mcuWidth; x += k) {
                        // Here downsample is passed through, so readDataUnitFast skips
                        // coefficients that the reduced transform never reads.
                        if (!readDataUnitFast(dcHuffTable, acHuffTable, 
                            compInfojCompInfo, data, downsample)) {
                            return false;
                        }
                        transformDataUnit(quantTablej, data, pixBlock, downsample);
                        transferDataUnit(pixBlock, p, m, n, i+x, y, downsample);
                    }
                }
            }
            --restartCtr;

            // convert from YUV/YCbCr or CMYK to RGB
            convertDataUnit(i, inverseDecode, downsample);
        }

        return true;
    }

    /**
     * Reads one scan into frameBuf, adding to or refining the coefficients already there. It
     * returns silently on the first error, leaving the remaining blocks as they are.
     */
    private void readScan() {
        int[] data = new int[64];
        int h, v, k, l, m, n, g, mcuX, mcuY;

        // compute pointer increments to convert from MCU index to block index
        if (scanInfo.numComps == 1) {
            // A single-component scan is not interleaved: each MCU is one block of that component,
            // so the step is that component's block span rather than the full MCU.
            int c;
            for (c = 0; c < numComps; ++c) {
                if (scanInfo.comp[c]) {
                    break;
                }
            }
            k = mcuWidth / compInfo[c].hSample;
            l = mcuHeight / compInfo[c].vSample;
        } else {
            k = mcuWidth;
            l = mcuHeight;
        }

        // decode the scan
        for (mcuY = 0; mcuY < height; mcuY += l) {
            // mcuX and mcuY step in samples, and a scan stops once its origin passes width or
            // height.
            for (mcuX = 0; mcuX < width; mcuX += k) {
                // check for restart marker
                if (restartInterval > 0 && restartCtr == 0) {
                    if (readMarker() != restartMarker) {
                        PDFError.error(getPos(), "Bad DCT data: incorrect restart marker");
                        return;
                    }
                    if (++restartMarker == 0xd8) {
                        restartMarker = 0xd0;
                    }
                    restart();
                }

                // read one MCU and write out block data
                for (int c = 0; c < numComps; ++c) {
                    if (scanInfo.comp[c]) {
                        h = compInfo[c].hSample;
                        v = compInfo[c].vSample;
                        // m and n are the samples one block spans. A block's 64 coefficients sit
                        // in 8 consecutive columns and every g-th row of that area, the layout
                        // decodeImage reads back.
                        m = mcuWidth / h;
                        n = mcuHeight / v;
                        g = n / 8;
                        for (int y = 0; y < l; y += n) {
                            for (int x = 0; x < k; x += m) {
                                // Loads the block's current coefficients so that progressive
                                // refinement can build on earlier scans.
                                int p = 0;
                                for (int y2 = 0; y2 < 8; ++y2) {
                                    for (int x2 = 0; x2 < 8; ++x2) {
                                        data[p++] = frameBuf[c][(mcuY + y + y2*g)
                                            * bufWidth
                                            + (mcuX + x + x2)];
                                    }
                                }

                                // read one data unit
                                if (progressive) {
                                    if (!readProgressiveDataUnit(dcHuffTables[scanInfo.dcHuffTable[c]],
                                        acHuffTables[scanInfo.acHuffTable[c]],
                                        compInfo[c], data)) {
                                        return;
                                    }
                                } else {
                                    // Always uses the full coefficient set, since the frame path
                                    // decodes at full resolution.
                                    if (!readDataUnit(dcHuffTables[scanInfo.dcHuffTable[c]],
                                        acHuffTables[scanInfo.acHuffTable[c]],
                                        compInfo[c], data, 1)) {
                                        return;
                                    }
                                }

                                // write out block data
                                p = 0;
                                for (int y2 = 0; y2 < 8; ++y2) {
                                    for (int x2 = 0; x2 < 8; ++x2) {
                                        frameBuf[c][(mcuY + y + y2*g) * bufWidth + (mcuX + x + x2)] =
                                            data[p++];
                                    }
                                }
                            }
                        }
                    }
                }
                // One MCU is counted per step, whether interleaved or a single block.
                --restartCtr;
            }
        }
    }

    /**
     * Decodes one baseline block into data in natural order: the DC difference plus run/size-coded
     * AC values. Returns false on a bad code or end of input.
     */
    private boolean readDataUnit(HuffTable dcHuffTable, HuffTable acHuffTable, CompInfo compInfo, int[] data,
        int downsample) {
            int amp, size, run, symbol;

            // Clears data with the all-zero template so that positions the AC loop skips end up as
            // 0. At downsample 8 only data[0] is used, and it is always written.
            if (downsample < 8) {
                System.arraycopy(dataCopyBuf64, 0, data, 0, 64);
            }

            int[] zigZag = dctZigZag;

            // Algorithm for reading a single MCU

            // huffman decode DC coefficient
            if ((symbol = readHuffSym(dcHuffTable)) == 9999) {
                return false;
            }
            // A DC size of 0 means a zero difference.
            if (symbol <= 0) {
                amp = 0;
            } else {
                if ((amp = readAmp(symbol)) == 9999) {
                    return false;
                }
            }
            // The DC value carries across blocks of the same component through prevDC.
            data[0] = compInfo.prevDC += amp;

            int r = 1;
            int s = 64;
            // Zig-zag positions at or beyond s1 are not used by the reduced transform, so their
            // amplitude bits are skipped rather than decoded.
            int s1 = dctZigZagDownsampleRead[downsample];
            while (r < s) {
                // huffman decode AC coefficient
                run = 0;
                // 0xf0 stands for 16 zero coefficients; at most three of them are merged into the
                // run, leaving the fourth to be handled as an ordinary symbol.
                while ((symbol = readHuffSym(acHuffTable)) == 0xf0 && run < 0x30) {
                    run += 0x10;
                }
                if (symbol == 9999) {
                    return false;
                } else if (symbol == 0x00) {
                    // 0x00 ends the block, leaving the rest of data at its cleared values.
                    break;
                }
                // The high nibble is the count of zeros before this coefficient, and the low
                // nibble is its amplitude size.
                run += (symbol >> 4) & 0xf;
                size = symbol & 0xf;
                if (r < s1) {
                    if ((amp = readAmp(size)) == 9999) {
                        return false;
                    }
                } else {
                    if (skipBits(size) == -1) {
                        return false;
                    }
                }
                // For example, symbol 0x23 at r = 5 skips two zeros and stores a 3-bit amplitude
                // at zig-zag position 7.
                r += run;
                if (r < s) {
                    data[zigZag[r++]] = amp;
                }
            }

            return true;
    }

    /**
     * Fast-path counterpart of readDataUnit. Codes of up to 8 bits are resolved with one table
     * lookup on a peek of the next 8 bits.
     */
    private boolean readDataUnitFast(HuffTable	dcHuffTable, HuffTable	acHuffTable,
        CompInfo	compInfo, int[]		data, int		downsample) {
            int		amp, run, sizeOffset, numBits, numBits2, sym;

            if (downsample < 8) {
                System.arraycopy(dataCopyBuf64, 0, data, 0, 64);
            }

            int[] zigZag = dctZigZag;

            // Algorithm for reading a single MCU

            // read the DC coefficient

            // get the DC coefficient code (size)
            if (numBitsInShifter < 8 && fillBitShifter() == -1) {
                return false;
            }
            // Peeks the next 8 bits without consuming them; only the looked-up code length is
            // removed.
            sizeOffset = (bitShifter >>> (numBitsInShifter - lookupSize)) & ((1 << lookupSize) - 1);
            numBits = dcHuffTable.lengthLookup[sizeOffset];
            // Entry 9 in lengthLookup means no code of 8 bits or fewer matched.
            if (numBits <= lookupSize) {				// symbol length is 8 bits or shorter
                numBitsInShifter -= numBits;
                sym = dcHuffTable.valueLookup[sizeOffset];
            } else {									// symbol length is longer than 8 bits
                if ((sym = readHuffSymFast(dcHuffTable)) == 9999) {
                    return false;
                }
            }

            // read the DC coefficient
            if (sym > 0) {
                // Fails when even a refill cannot supply sym bits.
                if (numBitsInShifter < sym && fillBitShifter() < sym) {
                    return false;
                }
                numBitsInShifter -= sym;
                // -1 >>> (32 - sym) is a mask of the low sym bits; for example, sym 3 gives 7.
                amp = (bitShifter >>> numBitsInShifter) & (-1 >>> (32 - sym));
                // Values below half the range are negative: for example, 3 bits of 010 give 2 - 7
                // = -5, while 110 stays 6.
                if (amp < (1 << (sym - 1))) {
                    amp -= (1 << sym) - 1;
                }
            } else {
                amp = 0;
            }

            data[0] = compInfo.prevDC += amp;
            int r = 1;
            final int s = 64;
            final int s1 = dctZigZagDownsampleRead[downsample];
            while (r < s) {

                // read the AC coefficient code (run and size)
                run = 0;
                // Accumulates 0xf0 runs as readDataUnit does; the loop exits on any other symbol
                // or once the run reaches 0x30.
                while (true) {
                    if (numBitsInShifter < lookupSize && fillBitShifter() == -1) {
                        return false;
                    }
                    sizeOffset = (bitShifter >>> (numBitsInShifter - lookupSize)) & ((1 << lookupSize) - 1);
                    numBits = acHuffTable.lengthLookup[sizeOffset];
                    if (numBits <= lookupSize) {			// symbol length is 8 bits or shorter
                        numBitsInShifter -= numBits;
                        sym = acHuffTable.valueLookup[sizeOffset];
                    } else {								// symbol length is longer than 8 bits
                        if ((sym = readHuffSymFast(acHuffTable)) == 9999) {
                            return false;
                        }
                    }      

                    if (sym != 0xf0 || run >= 0x30) {
                        break;
                    }
                    run += 0x10;
                }

                if (sym == 9999) {
                    return false;
                } else if (sym == 0x00) {
                    break;
                }
                run += (sym >> 4) & 0xf;
                numBits2 = sym & 0xf;

                // read the AC coefficient value (amplitude)
                if (numBitsInShifter < numBits2 && fillBitShifter() < numBits2) {
                    return false;
                }
                // Positions at or beyond s1 are dropped: their bits are consumed and r advances
                // past the run plus the coefficient itself.
                if (r < s1) {
                    if (numBits2 > 0) {
                        numBitsInShifter -= numBits2;
                        amp = (bitShifter >>> numBitsInShifter) & (-1 >>> (32 - numBits2));
                        if (amp < (1 << (numBits2 - 1))) {
                            amp -= (1 << numBits2) - 1;
                        }
                    } else {
                        amp = 0;
                    }
                } else {
                    numBitsInShifter -= numBits2;
                    ++r;
                    r += run;
                    continue;
                }

                // set the next data item
                r += run;
                if (r < s) {
                    data[zigZag[r++]] = amp;
                }
            }

            return true;
    }

    /**
     * Applies one progressive scan to a block's coefficients, covering the DC first pass, DC
     * refinement, and AC passes with correction bits and end-of-band runs.
     */
    private boolean readProgressiveDataUnit(HuffTable dcHuffTable, HuffTable acHuffTable,
        CompInfo compInfo, int[] data) {
            int		amp, run, bit, c, p1, symbol;

            int[] zigZag = dctZigZag;

            // p1 is the value one correction bit adds at the current bit position; for example, al
            // = 2 gives 4.
            p1 = 1 << scanInfo.al;
            int r = scanInfo.firstCoeff;
            // Only a scan that starts at position 0 carries DC data.
            if (r == 0) {
                if (scanInfo.ah == 0) {
                    if ((symbol = readHuffSym(dcHuffTable)) == 9999) {
                        return false;
                    }
                    if (symbol <= 0) {
                        amp = 0;
                    } else {
                        if ((amp = readAmp(symbol)) == 9999) {
                            return false;
                        }
                    }
                    // The DC difference is added to prevDC and scaled by al before being added to
                    // the stored value.
                    data[0] += (compInfo.prevDC += amp) << scanInfo.al;
                } else {
                    if ((bit = readBit()) == -1) {
                        return false;
                    }
                    // A refinement scan adds one more low bit of DC, with no Huffman code.
                    data[0] += bit << scanInfo.al;
                }
                ++r;
            }
            // A DC-only scan has no AC band.
            if (scanInfo.lastCoeff == 0) {
                return true;
            }

            int s = scanInfo.lastCoeff;
            // While inside an end-of-band run, the block gets no new coefficients, only a
            // correction bit for each coefficient that is already non-zero.
            if (eobRun > 0) {
                for (; r <= s; ++r) {
                    c = zigZag[r];
                    if (data[c] != 0) {
                        if ((bit = readBit()) == -1) {
                            return false;
                        }
                        if (bit != 0) {
                            data[c] += p1;
                        }
                    }
                }
                --eobRun;
                return true;
            }

            while (r <= s) {
                if ((symbol = readHuffSym(acHuffTable)) == 9999) {
                    return false;
                }
                // 0xf0 passes 16 zero-valued positions, refining any non-zero ones it crosses.
                if (symbol == 0xf0) {
                    run = 0;
                    while (run < 16 && r <= s) {
                        c = zigZag[r++];
                        if (data[c] == 0) {
                            ++run;
                        } else {
                            if ((bit = readBit()) == -1) {
                                return false;
                            }
                            if (bit != 0) {
                                data[c] += p1;
                            }
                        }
                    }
                } else if ((symbol & 0x0f) != 0) {
                    // Skips run zero-valued positions, refining the non-zero ones passed, then
                    // places the new value at the next zero position.
                    run = (symbol >> 4) & 0x0f;
                    if ((amp = readAmp(symbol & 0x0f)) == 9999) {
                        return false;
                    }
                    int n = 0;
                    do {
                        c = zigZag[r++];
                        while (data[c] != 0 && r <= s) {
                            if ((bit = readBit()) == -1) {
                                return false;
                            }
                            if (bit != 0) {
                                data[c] += p1;
                            }
                            c = zigZag[r++];
                        }
                    } while (++n <= run && r <= s);
                    data[c] = amp << scanInfo.al;
                } else {
                    // Any other symbol with a zero low nibble starts an end-of-band run of 2^run
                    // plus run extra bits.
                    run = symbol >> 4;
                    eobRun = 0;
                    for (int i = 0; i < run; ++i) {
                        if ((bit = readBit()) == -1) {
                            return false;
                        }
                        eobRun = (eobRun << 1) | bit;
                    }
                    // For example, symbol 0x20 with extra bits 01 gives 1 + 4 = 5 blocks, of which
                    // this block is the first, so 4 remain.
                    eobRun += 1 << run;
                    for (; r <= s; ++r) {
                        c = zigZag[r];
                        if (data[c] != 0) {
                            if ((bit = readBit()) == -1) {
                                return false;
                            }
                            if (bit != 0) {
                                data[c] += p1;
                            }
                        }
                    }
                    --eobRun;
                    return true;
                }
            }

            return true;
    }

    /**
     * Turns the coefficient frame into samples in place, one MCU at a time, then applies the
     * colour transform to each MCU.
     */
    private void decodeImage() {
        int h, v, k, l, m, n;
        int	y1, cb, cr;
        int[] data = new int[64];
        int[] pixBlock = new int[64];

        // process each row of MCUs (one or more lines of image data)
        for (int i = 0; i < bufHeight; i += mcuHeight) {
            // process each row of MCUs within this row
            for (int j = 0; j < bufWidth; j += mcuWidth) {
                // do IDCT on each component in this MCU
                for (int k2 = 0; k2 < numComps; ++k2) {
                    short[] quantTablek2 = quantTables[compInfo[k2].quantTable];
                    h = compInfo[k2].hSample;
                    v = compInfo[k2].vSample;
                    // The block layout matches readScan: n is the row spacing of a block's
                    // coefficients and m the horizontal repeat.
                    k = mcuWidth / h;
                    l = mcuHeight / v;
                    m = k / 8;
                    n = l / 8;
                    for (int y = 0; y < mcuHeight; y += l) {
                        for (int x = 0; x < mcuWidth; x += k) {
                            // read one data unit from the frame buffer
                            int p2 = 0;
                            for (int y2 = 0; y2 < 8; ++y2) {
                                for (int x2 = 0; x2 < 8; ++x2) {
                                    data[p2++] = frameBuf[k2][(i+y+y2*n) * bufWidth + (j+x+x2)];
                                }
                            }

                            // Always a full-size IDCT, since the frame path has no downsampling.
                            transformDataUnit(quantTablek2, data, pixBlock, 1);
                            // write one transformed data unit back to the frame buffer
                            p2 = 0;
                            // one quant unit -> one pixel block
                            if (m == 1 && n == 1) {
                                // A full-resolution block maps each output sample to one position.
                                for (int y2 = 0; y2 < 8; ++y2) {
                                    for (int x2 = 0; x2 < 8; ++x2) {
                                        frameBuf[k2][(i+y+y2) * bufWidth + (j+x+x2)] = pixBlock[p2++] & 0xff;
                                    }
                                }
                                // one quant unit -> multiple pixel blocks
                            } else {
                                // A subsampled component spreads each sample over an m x n area;
                                // for example, chroma at 1x1 under a 16x16 MCU repeats each value
                                // over 2x2.
                                for (int yOff = 0, y2 = 0; y2 < 8; ++y2, yOff += n) {
                                    for (int xOff = 0, x2 = 0; x2 < 8; ++x2, xOff += m) {
                                        for (int yy2 = 0; yy2 < n; ++yy2) {
                                            for (int xx2 = 0; xx2 < m; ++xx2) {
                                                frameBuf[k2][(i+y+yOff+yy2) * bufWidth + (j+x+xOff+xx2)]
                                                = pixBlock[p2] & 0xff;
                                            }
                                        }
                                        ++p2;
                                    }
                                }
                            }
                        }
                    }
                }

                // transform one MCU from YCbCr to RGB
                if (colorXform != 0) {
                    // For example, Y = 100 with Cb = Cr = 128 gives cb = cr = 0, and each channel
                    // is (100 << 16 + 32768) >> 16 = 100.
                    if (numComps == 3) {
                        for (int k1 = 0; k1 < mcuHeight; ++k1) {
                            for (int l1 = 0; l1 < mcuWidth; ++l1) {
                                y1 = frameBuf[0][(i+k1) * bufWidth + (j+l1)] << 16;
                                cb = frameBuf[1][(i+k1) * bufWidth + (j+l1)] - 128;
                                cr = frameBuf[2][(i+k1) * bufWidth + (j+l1)] - 128;
                                frameBuf[0][(i+k1) * bufWidth + (j+l1)] = dctClip[dctClipOffset + ((y1 + dctCrToR*cr + 32768) >> 16)];
                                frameBuf[1][(i+k1) * bufWidth + (j+l1)] = dctClip[dctClipOffset + ((y1 + dctCbToG*cb + dctCrToG*cr + 32768) >> 16)];
                                frameBuf[2][(i+k1) * bufWidth + (j+l1)] = dctClip[dctClipOffset + ((y1 + dctCbToB*cb + 32768) >> 16)];
                            }
                        }
                    } else if (numComps == 4) {
                        // For four components, the first three are converted the same way but
                        // stored inverted as 255 minus the value; component 3 is left as is.
                        for (int k1 = 0; k1 < mcuHeight; ++k1) {
                            for (int l1 = 0; l1 < mcuWidth; ++l1) {
                                y1 = frameBuf[0][(i+k1) * bufWidth + (j+l1)] << 16;
                                cb = frameBuf[1][(i+k1) * bufWidth + (j+l1)] - 128;
                                cr = frameBuf[2][(i+k1) * bufWidth + (j+l1)] - 128;
                                frameBuf[0][(i+k1) * bufWidth + (j+l1)] = 255 - dctClip[dctClipOffset + ((y1 + dctCrToR*cr + 32768) >> 16)];
                                frameBuf[1][(i+k1) * bufWidth + (j+l1)] = 255 - dctClip[dctClipOffset + ((y1 + dctCbToG*cb + dctCrToG*cr + 32768) >> 16)];
                                frameBuf[2][(i+k1) * bufWidth + (j+l1)] = 255 - dctClip[dctClipOffset + ((y1 + dctCbToB*cb + 32768) >> 16)];
                            }
                        }
                    }
                }
            }
        }
    }

    // transform a data unit to pixel data
    private void transformDataUnit(short[] quantTable, int[] data, int[] pixBlock, int downsample) {
        // Selects the inverse transform size; a downsample value other than 1, 2, 4 or 8 leaves
        // pixBlock untouched.
        if (downsample == 1) {
            transformDataUnitDown1(quantTable, data, pixBlock);
        } else if (downsample == 2) {
            transformDataUnitDown2(quantTable, data, pixBlock);
        } else if (downsample == 4) {
            transformDataUnitDown4(quantTable, data, pixBlock);
        } else if (downsample == 8) {
            transformDataUnitDown8(quantTable, data, pixBlock);
        }
    }

    // inverse DCT on one block of coefficients
    private void transformDataUnitDown1(short[] quantTable, int[] data, int[] pixBlock) {
        // Full 8x8 inverse DCT with dequantization. The row pass rewrites data in place, and the
        // column pass writes 0..255 samples into pixBlock with a +128 level shift.
        int v0, v1, v2, v3, v4, v5, v6, v7;
        int p;
        int[] clp = dctClip;

        // transform rows
        for (int i = 0; i < 64; i += 8) {

            // check for all-0 coefficients 1 to 7
            if (data[i+1] == 0 && data[i+2] == 0 && data[i+3] == 0 &&
                data[i+4] == 0 && data[i+5] == 0 && data[i+6] == 0 && data[i+7] == 0) {
                    // When a row has only its first coefficient, every output of the row equals
                    // that scaled value, so the butterflies are skipped.
                    p = (dctSqrt2 * data[i] * quantTable[i] + 512) >> 10;
                    data[i]   = p;
                    data[i+1] = p;
                    data[i+2] = p;
                    data[i+3] = p;
                    data[i+4] = p;
                    data[i+5] = p;
                    data[i+6] = p;
                    data[i+7] = p;
            } else {

                // stage 4
                v0 = (dctSqrt2 * data[i]   * quantTable[i]   + 128) >> 8;
                v1 = (dctSqrt2 * data[i+4] * quantTable[i+4] + 128) >> 8;
                v2 =           data[i+2] * quantTable[i+2];
                v3 =           data[i+6] * quantTable[i+6];
                v4 = (dctSqrt1d2 * (data[i+1] * quantTable[i+1] - data[i+7] * quantTable[i+7]) + 128) >> 8;
                v7 = (dctSqrt1d2 * (data[i+1] * quantTable[i+1] + data[i+7] * quantTable[i+7]) + 128) >> 8;
                // The odd terms are scaled by 16 to match the scale the other terms reach after
                // their multiply and shift.
                v5 =           data[i+3] * quantTable[i+3] << 4;
                v6 =           data[i+5] * quantTable[i+5] << 4;

                // stage 3
                p = (v0 - v1 + 1) >> 1;
                // The +1 >> 1 halving at each stage keeps values in range and rounds to nearest.
                v0 = (v0 + v1 + 1) >> 1;
                v1 = p;
                p = (v2*dctSin6 + v3*dctCos6 + 128) >> 8;
                v2 = (v2*dctCos6 - v3*dctSin6 + 128) >> 8;
                v3 = p;
                p = (v4 - v6 + 1) >> 1;
                v4 = (v4 + v6 + 1) >> 1;
                v6 = p;
                p = (v7 + v5 + 1) >> 1;
                v5 = (v7 - v5 + 1) >> 1;
                v7 = p;

                // stage 2
                p = (v0 - v3 + 1) >> 1;
                v0 = (v0 + v3 + 1) >> 1;
                v3 = p;
                p = (v1 - v2 + 1) >> 1;
                v1 = (v1 + v2 + 1) >> 1;
                v2 = p;
                p = (v4*dctSin3 + v7*dctCos3 + 2048) >> 12;
                v4 = (v4*dctCos3 - v7*dctSin3 + 2048) >> 12;
                v7 = p;
                p = (v5*dctSin1 + v6*dctCos1 + 2048) >> 12;
                v5 = (v5*dctCos1 - v6*dctSin1 + 2048) >> 12;
                v6 = p;

                // stage 1
                data[i]   = v0 + v7;
                // The row results keep extra fractional bits, which the column pass removes with
                // its final >> 4.
                data[i+7] = v0 - v7;
                data[i+1] = v1 + v6;
                data[i+6] = v1 - v6;
                data[i+2] = v2 + v5;
                data[i+5] = v2 - v5;
                data[i+3] = v3 + v4;
                data[i+4] = v3 - v4;
            }
        }

        // transform columns
        for (int i = 0; i < 8; ++i) {

            // check for all-0 AC coefficients
            if (data[i+8] == 0 && data[i+16] == 0 &&
                data[i+24] == 0 && data[i+32] == 0 &&
                data[i+40] == 0 && data[i+48] == 0 &&
                data[i+56] == 0) {
                    // For example, a column result of -20 reads dctClip at 256 + 128 - 20 = 364,
                    // which gives 108.
                    p = clp[dctClipOffset + 128 + ((((dctSqrt2 * data[i] + 8192) >> 14) + 8) >> 4)];
                    pixBlock[  i]  = p;
                    pixBlock[8+i]  = p;
                    pixBlock[16+i] = p;
                    pixBlock[24+i] = p;
                    pixBlock[32+i] = p;
                    pixBlock[40+i] = p;
                    pixBlock[48+i] = p;
                    pixBlock[56+i] = p;
            } else {

                // stage 4
                v0 = (dctSqrt2 * data[i]    + 2048) >> 12;
                v1 = (dctSqrt2 * data[i+32] + 2048) >> 12;
                v2 = data[i+16];
                v3 = data[i+48];
                v4 = (dctSqrt1d2 * (data[i+8] - data[i+56]) + 2048) >> 12;
                v7 = (dctSqrt1d2 * (data[i+8] + data[i+56]) + 2048) >> 12;
                v5 = data[i+24];
                v6 = data[i+40];

                // stage 3
                p = (v0 - v1 + 1) >> 1;
                v0 = (v0 + v1 + 1) >> 1;
                v1 = p;
                p = (v2*dctSin6 + v3*dctCos6 + 2048) >> 12;
                v2 = (v2*dctCos6 - v3*dctSin6 + 2048) >> 12;
                v3 = p;
                p = (v4 - v6 + 1) >> 1;
                v4 = (v4 + v6 + 1) >> 1;
                v6 = p;
                p = (v7 + v5 + 1) >> 1;
                v5 = (v7 - v5 + 1) >> 1;
                v7 = p;

                // stage 2
                p = (v0 - v3 + 1) >> 1;
                v0 = (v0 + v3 + 1) >> 1;
                v3 = p;
                p = (v1 - v2 + 1) >> 1;
                v1 = (v1 + v2 + 1) >> 1;
                v2 = p;
                p = (v4*dctSin3 + v7*dctCos3 + 2048) >> 12;
                v4 = (v4*dctCos3 - v7*dctSin3 + 2048) >> 12;
                v7 = p;
                p = (v5*dctSin1 + v6*dctCos1 + 2048) >> 12;
                v5 = (v5*dctCos1 - v6*dctSin1 + 2048) >> 12;
                v6 = p;

                // stage 1
                pixBlock[i]    = clp[dctClipOffset + 128 + ((v0 + v7 + 8) >> 4)];
                // Each output is rounded with +8 >> 4, level-shifted by 128 and clamped through
                // dctClip.
                pixBlock[i+56] = clp[dctClipOffset + 128 + ((v0 - v7 + 8) >> 4)];
                pixBlock[i+8]  = clp[dctClipOffset + 128 + ((v1 + v6 + 8) >> 4)];
                pixBlock[i+48] = clp[dctClipOffset + 128 + ((v1 - v6 + 8) >> 4)];
                pixBlock[i+16] = clp[dctClipOffset + 128 + ((v2 + v5 + 8) >> 4)];
                pixBlock[i+40] = clp[dctClipOffset + 128 + ((v2 - v5 + 8) >> 4)];
                pixBlock[i+24] = clp[dctClipOffset + 128 + ((v3 + v4 + 8) >> 4)];
                pixBlock[i+32] = clp[dctClipOffset + 128 + ((v3 - v4 + 8) >> 4)];
            }
        }
    }

    /**
     * Reduced inverse transform for downsample 2: it uses only the top-left 4x4 coefficients and
     * writes 16 samples at every second row and column of pixBlock.
     */
    private void transformDataUnitDown2(short[] quantTable, int[] data, int[] pixBlock) {
        int tmp0, tmp1, tmp2;
        int v0, v1;
        int xx1;
        int[] clp = dctClip;

        // Pass 1: process columns.
        for (int yy2 = 0; yy2 < 4; yy2++) {
            // Dequantizes while loading, so data never holds raw coefficients after this pass.
            v0 = data[yy2] * quantTable[yy2];
            v1 = data[16 + yy2] * quantTable[16 + yy2];
            tmp0 = (v0 + v1) << 2;
            tmp1 = (v0 - v1) << 2;

            v0 = data[8  + yy2] * quantTable[8  + yy2];
            v1 = data[24 + yy2] * quantTable[24 + yy2];
            tmp2 = (v0 + v1) * 4433;
            tmp2 += 2048;
            v0 = (tmp2 + (v0 * 6270)) >> 11;
            v1 = (tmp2 - (v1 * 15137)) >> 11;

            data[yy2]      = tmp0 + v0;
            data[24 + yy2] = tmp0 - v0;
            data[8  + yy2] = tmp1 + v1;
            data[16 + yy2] = tmp1 - v1;
        }

        // Pass 2: process rows.
        for (int ypos = 0; ypos < 32; ypos += 8) {
            // Adds a rounding bias before the large left shift; the bias survives the final >> 18.
            v0  = data[ypos] + 4*8;
            v1  = data[ypos + 2];

            tmp0 = (v0 + v1) << 13;
            tmp1 = (v0 - v1) << 13;

            v0 = data[ypos + 1];
            v1 = data[ypos + 3];
            tmp2 = (v0 + v1) * 4433;
            v0 = tmp2 + v0 * 6270;
            v1 = tmp2 - v1 * 15137;

            // Output row ypos / 8 lands at pixBlock row 2 * ypos / 8, so the samples sit at
            // offsets 0, 16, 32 and 48 plus 0, 2, 4 and 6.
            xx1 = ypos << 1;
            pixBlock[xx1]      = clp[dctClipOffset + 128 + ((int)(tmp0 + v0) >> 18)];
            pixBlock[xx1 + 6]  = clp[dctClipOffset + 128 + ((int)(tmp0 - v0) >> 18)];
            pixBlock[xx1 + 2]  = clp[dctClipOffset + 128 + ((int)(tmp1 + v1) >> 18)];
            pixBlock[xx1 + 4]  = clp[dctClipOffset + 128 + ((int)(tmp1 - v1) >> 18)];
        }
    }

    /**
     * Reduced inverse transform for downsample 4: the four lowest coefficients give a 2x2 result
     * at pixBlock 0, 4, 32 and 36.
     */
    private void transformDataUnitDown4(short[] quantTable, int[] data, int[] pixBlock) {
        int v0, v1, v2, v3;
        int[] clp = dctClip;

        v0 = data[0] * quantTable[0];
        v1 = data[8] * quantTable[8];
        // The +4 rounds the final >> 3.
        v0 += 4;

        v2 = v0 + v1;
        v3 = v0 - v1;

        v0 = data[1] * quantTable[1];
        v1 = data[9] * quantTable[9];

        int op1 = v0 + v1;
        int op2 = v0 - v1;
        pixBlock[0]   = clp[dctClipOffset + 128 + ((v2 + op1) >> 3)];
        pixBlock[4]   = clp[dctClipOffset + 128 + ((v2 - op1) >> 3)];
        pixBlock[32]  = clp[dctClipOffset + 128 + ((v3 + op2) >> 3)];
        pixBlock[36]  = clp[dctClipOffset + 128 + ((v3 - op2) >> 3)];
    }

    /**
     * DC only: for example, a dequantized DC of 80 gives (80 + 8) >> 3 = 11, and the sample 139
     * after the level shift.
     */
    private void transformDataUnitDown8(short[] quantTable, int[] data, int[] pixBlock) {
        int oo1 = (data[0] * quantTable[0] + 8) >> 3;
        pixBlock[0]      = dctClip[dctClipOffset + 128 + oo1]; // level shift by 128
    }

    /**
     * l and k are the column and row where the block starts in rowBuf, m and n the horizontal and
     * vertical repeat, and j the downsample factor.
     */
    private void transferDataUnit(int[] pixBlock, int[][] p, int m, int n, int l, int k, int j) {
        if (j == 1) {
            transferDataUnitDown1(pixBlock, p, m, n, l, k);
        } else if (j == 2) {
            transferDataUnitDown2(pixBlock, p, m, n, l, k);
        } else if (j == 4) {
            transferDataUnitDown4(pixBlock, p, m, n, l, k);
        } else if (j == 8) {
            transferDataUnitDown8(pixBlock, p, m, n, l, k);
        }
    }

    /**
     * Copies a full 8x8 block, repeating each sample m x n times for subsampled components.
     */
    private void transferDataUnitDown1(int[] pixBlock, int[][] p, int m, int n, int l, int k) {
        // The common 1:1 case is unrolled for speed.
        if (m == 1 && n == 1) {
            int i=0;
            for (int j = 0; j < 8; ++j) {
                int[] q = p[k+j];
                int q1 = l;
                q[q1++] = pixBlock[i++];
                q[q1++] = pixBlock[i++];
                q[q1++] = pixBlock[i++];
                q[q1++] = pixBlock[i++];
                q[q1++] = pixBlock[i++];
                q[q1++] = pixBlock[i++];
                q[q1++] = pixBlock[i++];
                q[q1++] = pixBlock[i++];
            }
        } else if (n == 2 && m == 2) {
            // For 2x2 subsampling, each sample fills a 2x2 square, and k advances two rows per
            // block row.
            int i=0;
            for (int j = 0; j < 8; ++j) {
                for (int q1 = 0, i2 = 0; q1 < 8; ++q1, i2 += m) {
                    int q = k;
                    int i1 = l + i2;
                    int sample = pixBlock[i];
                    p[q][i1] = sample;
                    p[q][i1+1] = sample;
                    ++q;
                    p[q][i1] = sample;
                    p[q][i1+1] = sample;
                    ++i;
                }
                k += n;
            }
        } else {
            // General case for any other repeat factors.
            int i=0;
            for (int j = 0; j < 8; ++j) {
                for (int p1 = k, q = l, q1 = 0, q2 = 0; q1 < 8; ++q1, q2 += m) {
                    int sample = pixBlock[i++];
                    for (int yy2 = 0; yy2 < n; ++yy2) {
                        for (int xx2 = 0; xx2 < m; ++xx2) {
                            p[p1+yy2][q+q2+xx2] = sample;
                        }
                    }
                }
                k += n;
            }
        }
    }

    /**
     * Places the 4x4 reduced result, whose samples sit at even rows and columns of pixBlock, at
     * even positions of rowBuf; these are the only positions readLine and convertDataUnit visit.
     */
    private void transferDataUnitDown2(int[] pixBlock, int[][] p, int m, int n, int l, int k) {
        if (m == 1 && n == 1) {
            int i = 0;
            for (int j = 0; j < 8; j += 2) {
                int[] q = p[k+j];
                int q1 = l;
                q[q1] = pixBlock[i];
                q[q1+2] = pixBlock[i+2];
                q[q1+4] = pixBlock[i+4];
                q[q1+6] = pixBlock[i+6];
                // Skips two pixBlock rows of 8, because only every second row holds data.
                i += 8+8;
            }
        } else if (n == 2 && m == 2) {
            // Each sample is written at a 2 x 2 spacing of 2 to cover its repeated area on the
            // same even grid.
            for (int i1 = 0, yy2 = 0; yy2 < 8; yy2 += 2) {
                for (int i2 = 0, xx2 = 0; xx2 < 8; xx2 += 2) {
                    int sample = pixBlock[yy2*8+xx2];
                    p[k+i1][l+i2] = p[k+i1][l+i2+2] = sample;
                    p[k+i1+2][l+i2] = p[k+i1+2][l+i2+2] = sample;
                    i2 += m*2;
                }
                i1 += n*2;
            }
        } else {
            for (int i1 = 0, yy2 = 0; yy2 < 8; yy2 += 2)  {
                for (int i2 = 0, xx2 = 0; xx2 < 8; xx2 += 2) {
                    int sample = pixBlock[yy2*8+xx2];
                    for (int yy=0; yy < n; yy++) {
                        for (int xx=0; xx < m; xx++) {
                            p[k+i1+yy*2][l+i2+xx*2] = sample;
                        }
                    }
                    i2 += m*2;
                }
                i1 += n*2;
            }
        }
    }

    /**
     * Places the 2x2 reduced result at positions spaced 4 apart, repeating it on that grid for
     * subsampled components.
     */
    private void transferDataUnitDown4(int[] pixBlock, int[][] p, int m, int n, int l, int k) {
        if (m == 1 && n == 1) {
            int q1 = l;
            int[] q = p[k];
            q[q1] = pixBlock[0];
            q[q1 + 4] = pixBlock[4];
            q = p[k+4];
            q[q1] = pixBlock[32];
            q[q1 + 4] = pixBlock[32+4];
        } else {
            for (int i1 = 0, yy2 = 0; yy2 < 8; yy2 += 4) {
                for (int i2 = 0, xx2 = 0; xx2 < 8; xx2 += 4) {
                    int sample = pixBlock[yy2*8+xx2];
                    for (int yy=0; yy < n; yy++) {
                        for (int xx=0; xx < m; xx++) {
                            p[k+i1+yy*4][l+i2+xx*4] = sample;
                        }
                    }
                    i2 += m*4;
                }
                i1 += n*4;
            }
        }
    }

    /**
     * Writes the single DC sample, or for subsampled components repeats it on a grid spaced 8
     * apart.
     */
    private void transferDataUnitDown8(int[] pixBlock, int[][] p, int m, int n, int l, int k) {
        if (m == 1 && n == 1) {
            p[k][l] = pixBlock[0];
        } else {
            int sample = pixBlock[0];
            int q1 = k;
            for (int q2 = 0; q2 < n; ++q2) {
                int q = l;
                for (int i2 = 0; i2 < m; ++i2) {
                    p[q1][q] = sample;
                    q += 8;
                }
                q1 += 8;
            }
        }
    }

    /**
     * Colour-converts one MCU of rowBuf in place, starting at column xx1 and visiting only every
     * downsample-th row and column.
     */
    private void convertDataUnit(int xx1, boolean inverseDecode, int downsample) {
        int y1, y2, cb, cr, r, g, b;

        // Three components are changed only when a transform is set; with one or two components
        // nothing is done.
        if (numComps == 3) {
            if (colorXform != 0) {
                for (y2 = 0; y2 < mcuHeight; y2 += downsample) {
                    for (int x2 = 0; x2 < mcuWidth; x2 += downsample) {
                        y1 = rowBuf0[y2][xx1+x2] << 16;
                        cb = rowBuf1[y2][xx1+x2] - 128;
                        cr = rowBuf2[y2][xx1+x2] - 128;
                        rowBuf0[y2][xx1+x2] = dctClip[dctClipOffset + ((y1 + dctCrToR*cr + 32768) >> 16)];
                        rowBuf1[y2][xx1+x2] = dctClip[dctClipOffset + ((y1 + dctCbToG*cb + dctCrToG*cr + 32768) >> 16)];
                        rowBuf2[y2][xx1+x2] = dctClip[dctClipOffset + ((y1 + dctCbToB*cb + 32768) >> 16)];
                    }
                }
            }
        } else if (numComps == 4) {
            for (y2 = 0; y2 < mcuHeight; y2 += downsample) {
                int[] p0Aty2 = rowBuf0[y2];
                int[] p1Aty2 = rowBuf1[y2];
                int[] p2Aty2 = rowBuf2[y2];
                int[] p3Aty2 = rowBuf3[y2];

                for (int x2 = 0; x2 < mcuWidth; x2 += downsample) {
                    int x = xx1+x2;
                    int c, m, y, k;
                    // Either converts YCbCr plus K into four channels or inverts all four raw
                    // samples.
                    if (colorXform != 0) {
                        y1 = p0Aty2[x] << 16;
                        cb = p1Aty2[x] - 128;
                        cr = p2Aty2[x] - 128;
                        c = dctClip[dctClipOffset + ((y1 + dctCrToR*cr + 32768) >> 16)];
                        m = dctClip[dctClipOffset + ((y1 + dctCbToG*cb + dctCrToG*cr + 32768) >> 16)];
                        y = dctClip[dctClipOffset + ((y1 + dctCbToB*cb + 32768) >> 16)];
                        k = 255 - p3Aty2[x];
                    } else {
                        c = 255 - p0Aty2[x];
                        m = 255 - p1Aty2[x];
                        y = 255 - p2Aty2[x];
                        k = 255 - p3Aty2[x];
                    }
                    int cc, mm, yy, kk;
                    // inverseDecode swaps which of each pair, the value or 255 minus it, takes
                    // each role in the blend below.
                    if (!inverseDecode) {
                        cc = 255 - c;
                        mm = 255 - m;
                        yy = 255 - y;
                        kk = 255 - k;
                    } else {
                        cc = c;
                        c = 255 - c;
                        mm = m;
                        m = 255 - m;
                        yy = y;
                        y = 255 - y;
                        kk = k;
                        k = 255 - k;
                    }

                    // interpolate RGB from the corners of the CMYK cube
                    int w = y * k >> 2;
                    int t;
                    r = c * m * w >> 2;
                    g = r;
                    b = r;
                    t = c * mm * w >> 18;
                    r += 60654 * t;
                    b += 35979 * t;
                    t = cc * m * w >> 18;
                    g += 44460 * t;
                    b += 61427 * t;
                    t = cc * mm * w >> 18;
                    r += 11823 * t;
                    g += 12596 * t;
                    b += 37519 * t;
                    w = y * kk >> 2;
                    if (w > 63) {
                        t = c * m * w >> 18;
                        r += 8998 * t;
                        g += 7969 * t;
                        b += 8225 * t;
                        r += 9254 * (c * mm * w >> 18);
                        t = cc * m * w >> 18;
                        g += 3854 * t;
                        b += 9254 * t + 511 * (cc * mm * w >> 18);
                    }
                    w = yy * k >> 2;
                    t = c * m * w >> 18;
                    r += 65536 * t;
                    g += 62194 * t;
                    t = c * mm * w >> 18;
                    r += 60909 * t;
                    g += 7196 * t;
                    b += 9254 * t;
                    t = cc * m * w >> 18;
                    g += 42664 * t;
                    b += 20559 * t;
                    t = cc * mm * w >> 18;
                    r += 13881 * t;
                    g += 13887 * t;
                    b += 14647 * t;
                    w = yy * kk >> 2;
                    if (w > 63) {
                        t = c * m * w >> 18;
                        r += 7196 * t;
                        g += 6685 * t;
                        r += 8736 * (c * mm * w >> 18);
                        g += 4882 * (cc * m * w >> 18);
                    }
                    // The accumulated sums carry 20 extra fraction bits.
                    r >>= 20;
                    g >>= 20;
                    b >>= 20;

                    // Only the top is capped; the results are left in the first three components,
                    // and component 3 is not written.
                    if (r > 255) r = 255;
                    p0Aty2[x] = r;
                    if (g > 255) g = 255;
                    p1Aty2[x] = g;
                    if (b > 255) b = 255;
                    p2Aty2[x] = b;
                }
            }
        }
    }

    /**
     * Slow canonical Huffman decode, one bit at a time. It returns the symbol as 0..255, or 9999,
     * which no symbol can equal, on end of input or an invalid code.
     */
    private int readHuffSym(HuffTable table) {
        int b, b2, amp;

        short c = 0x00;
        int i = 0;
        do {
            if (numBitsInShifter == 0) {
                if ((b = str.getChar()) == EOF) {
                    return 9999;
                }
                // A 0xff data byte must be followed by 0x00, after any extra 0xff fill bytes; any
                // other byte is a marker, and decoding fails.
                if (b == 0xff) {
                    do {
                        b2 = str.getChar();
                    } while (b2 == 0xff);
                    if (b2 != 0) {
                        PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
                        return 9999;
                    }
                }
                bitShifter = b;
                numBitsInShifter = 8;
            }
            // Takes the next bit, most significant first, from the one buffered byte.
            amp = (bitShifter >>> (numBitsInShifter-1)) & 1;
            --numBitsInShifter;
            c = (short)((c << 1) + amp);
            ++i;
            // Canonical codes of length i run from firstCode[i] to diffCode[i] - 1. For example,
            // with three 2-bit codes, bits 10 give c = 2 < 3 and select sym[firstSym[2] + 2].
            if (c < table.diffCode[i]) {
                return table.sym[(table.firstSym[i] & 0xff) + (short)(c - table.firstCode[i])] & 0xff;
            }
        } while (i < 16);
        // No code matched within 16 bits.
        PDFError.error(getPos(), "Bad Huffman code in DCT stream");
        return 9999;
    }

    /**
     * Reads size raw bits and sign-extends them as JPEG amplitudes. It returns 9999 on end of
     * input or a bad stuffed byte.
     */
    private int readAmp(int size) {
        int b, b2, amp;

        amp = 0;
        int shift = size;
        while (shift > 0) {
            if (numBitsInShifter == 0) {
                if ((b = str.getChar()) == EOF) {
                    return 9999;
                }
                if (b == 0xff) {
                    do {
                        b2 = str.getChar();
                    } while (b2 == 0xff);
                    if (b2 != 0) {
                        PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
                        return 9999;
                    }
                }
                bitShifter = b;
                numBitsInShifter = 8;
            }
            // Takes the bits from the current byte when it has enough; otherwise it drains the
            // byte and continues with the next.
            if (numBitsInShifter > shift) {
                numBitsInShifter -= shift;
                amp = (amp << shift) +
                    ((bitShifter >>> numBitsInShifter) & (255 >> (8-shift)));
                shift = 0;
            } else {
                amp = (amp << numBitsInShifter) +
                    (bitShifter & (255 >> (8-numBitsInShifter)));
                shift -= numBitsInShifter;
                numBitsInShifter = 0;
            }
        }
        // For example, size 3 with bits 011 gives 3 - 7 = -4. For size 0, 1 << -1 is
        // Integer.MIN_VALUE, so nothing is subtracted and 0 is returned.
        if (amp < (1 << (size-1))) {
            amp -= (1 << size) - 1;
        }
        return amp;
    }

    /**
     * Discards bits on the slow path, crossing byte boundaries and honouring 0xff00 stuffing. It
     * returns 0, or -1 on end of input or a bad stuffed byte.
     */
    private int skipBits(int numBitsTobeSkipped) {
        if (numBitsInShifter >= numBitsTobeSkipped) {
            numBitsInShifter -= numBitsTobeSkipped;
            return 0;
        } else {
            int i = numBitsTobeSkipped - numBitsInShifter;
            do {
                int b, b2;
                if ((b = str.getChar()) == EOF) {
                    return -1;
                }
                if (b == 0xff) {
                    do {
                        b2 = str.getChar();
                    } while (b2 == 0xff);
                    if (b2 != 0) {
                        PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
                        return -1;
                    }
                }
                // For example, with 3 bits buffered and 7 to skip, i = 4, so one byte is read and
                // its low 4 bits stay available.
                if (i <= 8) {
                    bitShifter = b;
                    numBitsInShifter = 8 - i;
                    return 0;
                } else {
                    i -= 8;
                }
            } while (i > 0);
        }
        return 0;
    }

    /**
     * Finishes decoding a code longer than 8 bits after the lookup miss. It consumes the 8 peeked
     * bits, then extends the code bit by bit from length 9.
     */
    private int readHuffSymFast(HuffTable table) {
        numBitsInShifter -= lookupSize;
        short c = (short)((bitShifter >>> numBitsInShifter) & ((1 << lookupSize) - 1));
        int i = lookupSize;
        do {
            if (numBitsInShifter < lookupSize && fillBitShifter() == -1) {
                return 9999;
            }
            int amp = (bitShifter >>> (numBitsInShifter - 1)) & 1;
            --numBitsInShifter;
            c = (short)((c << 1) + amp);
            ++i;
            if (c < table.diffCode[i]) {
                return table.sym[(table.firstSym[i] & 0xff) + (short)(c - table.firstCode[i])];
            }
        } while (i < 16);

        PDFError.error(getPos(), "Bad Huffman code in DCT stream");
        return 9999;
    }

    /**
     * Returns one bit from the slow reader, or -1 on end of input or a bad stuffed byte.
     */
    private int readBit() {
        if (numBitsInShifter == 0) {
            int b, b2;
            if ((b = str.getChar()) == EOF) {
                return -1;
            }
            if (b == 0xff) {
                do {
                    b2 = str.getChar();
                } while (b2 == 0xff);
                if (b2 != 0) {
                    PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
                    return -1;
                }
            }
            bitShifter = b;
            numBitsInShifter = 8;
        }
        int amp = (bitShifter >>> (numBitsInShifter - 1)) & 1;
        --numBitsInShifter;
        return amp;
    }

    /**
     * Reads marker segments until an SOS has been parsed and returns true. It returns false at
     * EOI, at end of input, on an unknown marker, or when a segment fails to parse.
     */
    private boolean readHeader() {
        boolean doScan = false;
        while (!doScan) {
            int c = readMarker();
            switch (c) {
                case 0xc0:			// SOF0
                case 0xc1:			// SOF1
                    if (!readBaselineSOF()) {
                        return false;
                    }
                    break;
                case 0xc2:			// SOF2
                    if (!readProgressiveSOF()) {
                        return false;
                    }
                    break;
                case 0xc4:			// DHT
                    if (!readHuffmanTables()) {
                        return false;
                    }
                    break;
                case 0xd8:			// SOI
                    // no-op
                    break;
                case 0xd9:			// EOI
                    return false;
                case 0xda:			// SOS
                    if (!readScanInfo()) {
                        return false;
                    }
                    doScan = true;
                    break;
                case 0xdb:			// DQT
                    if (!readQuantTables()) {
                        return false;
                    }
                    break;
                case 0xdd:			// DRI
                    if (!readRestartInterval()) {
                        return false;
                    }
                    break;
                case 0xe0:			// APP0
                    if (!readJFIFMarker()) {
                        return false;
                    }
                    break;
                case 0xee:			// APP14
                    if (!readAdobeMarker()) {
                        return false;
                    }
                    break;
                case EOF:
                    PDFError.error(getPos(), "Bad DCT header");
                    return false;
                default:
                    // skip APPn and COM segments
                    if (c >= 0xe0) {
                        // APPn and COM segments are skipped by their length; if the length is
                        // missing, read16 gives -1, so nothing is skipped.
                        int f = read16() - 2;
                        for (int i = 0; i < f; ++i) {
                            str.getChar();
                        }
                    } else {
                        PDFError.error(getPos(), "Unknown DCT marker <" + Integer.toHexString(c) + ">");
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Parses a baseline SOF segment: precision, height, width and per-component id, sampling
     * factors and quantization table.
     */
    private boolean readBaselineSOF() {
        // The segment length is not used, since the field count follows from numComps.
        read16();
        int precision = str.getChar();
        height = read16();
        width = read16();
        numComps = str.getChar();

        // Limited to 4 because compInfo, rowBuf and frameBuf have four slots.
        if (numComps <= 0 || numComps > 4) {
            PDFError.error(getPos(), "Bad number of components in DCT stream");
            numComps = 0;
            return false;
        }

        if (precision != 8) {
            PDFError.error(getPos(), "Bad DCT precision " + precision);
            return false;
        }

        for (int i = 0; i < numComps; ++i) {
            compInfo[i].id = str.getChar();
            int j = str.getChar();
            // The high nibble is horizontal and the low nibble vertical; for example, 0x21 is 2x1.
            compInfo[i].hSample = (j >>> 4) & 0x0f;
            compInfo[i].vSample = j & 0x0f;
            compInfo[i].quantTable = str.getChar();
            if (compInfo[i].hSample < 1 || compInfo[i].hSample > 4 ||
                compInfo[i].vSample < 1 || compInfo[i].vSample > 4) {
                PDFError.error(getPos(), "Bad DCT sampling factor");
                return false;
            }
            if (compInfo[i].quantTable < 0 || compInfo[i].quantTable > 3) {
                PDFError.error(getPos(), "Bad DCT quant table selector");
                return false;
            }
        }

        progressive = false;
        return true;
    }

    /**
     * Identical to readBaselineSOF except that it marks the image as progressive.
     */
    private boolean readProgressiveSOF() {
        read16();
        int c = str.getChar();
        height = read16();
        width = read16();
        numComps = str.getChar();

        if (numComps <= 0 || numComps > 4) {
            PDFError.error(getPos(), "Bad number of components in DCT stream");
            numComps = 0;
            return false;
        }

        if (c != 8) {
            PDFError.error(getPos(), "Bad DCT precision " + c);
            return false;
        }

        for (int i = 0; i < numComps; ++i) {
            compInfo[i].id = str.getChar();
            int j = str.getChar();
            compInfo[i].hSample = (j >>> 4) & 0x0f;
            compInfo[i].vSample = j & 0x0f;
            compInfo[i].quantTable = str.getChar();
            if (compInfo[i].hSample < 1 || compInfo[i].hSample > 4 ||
                compInfo[i].vSample < 1 || compInfo[i].vSample > 4) {
                PDFError.error(getPos(), "Bad DCT sampling factor");
                return false;
            }
            if (compInfo[i].quantTable < 0 || compInfo[i].quantTable > 3) {
                PDFError.error(getPos(), "Bad DCT quant table selector");
                return false;
            }
        }

        progressive = true;
        return true;
    }

    /**
     * Parses an SOS segment into scanInfo and checks that its length matches the component count.
     */
    private boolean readScanInfo() {
        int k = read16() - 2;
        scanInfo.numComps = str.getChar();
        --k;
        if (scanInfo.numComps <= 0 || scanInfo.numComps > 4) {
            PDFError.error(getPos(), "Bad number of components in DCT stream");
            scanInfo.numComps = 0;
            return false;
        }
        // For example, three components need a length of 12: 12 - 2 - 1 = 9 = 2 * 3 + 3.
        if (k != 2 * scanInfo.numComps + 3) {
            PDFError.error(getPos(), "Bad DCT scan info block");
            return false;
        }
        // A scan is interleaved only when it covers every frame component.
        interleaved = scanInfo.numComps == numComps;
        for (int i = 0; i < numComps; ++i) {
            scanInfo.comp[i] = false;
        }
        for (int j = 0; j < scanInfo.numComps; ++j) {
            int c = str.getChar();
            int i;
            // Fast path for the usual case where scan order matches frame order; otherwise the id
            // is searched for.
            if (c == compInfo[j].id) {
                i = j;
            } else {
                for (i = 0; i < numComps; ++i) {
                    if (c == compInfo[i].id) {
                        break;
                    }
                }
                if (i == numComps) {
                    PDFError.error(getPos(), "Bad DCT component ID in scan info block");
                    return false;
                }
            }
            scanInfo.comp[i] = true;
            c = str.getChar();
            // Table selectors must be 0..3, since only four tables of each class exist.
            if (((c >>> 4) & 0x0f) >= 4 || (c & 0x0f) >= 4) {
                PDFError.error(getPos(), "Bad DCT Huffman table");
                return false;
            }
            scanInfo.dcHuffTable[i] = (c >>> 4) & 0x0f;
            scanInfo.acHuffTable[i] = c & 0x0f;
        }
        // Progressive band limits; baseline scans are expected to cover 0..63.
        scanInfo.firstCoeff = str.getChar();
        scanInfo.lastCoeff = str.getChar();
        if (scanInfo.firstCoeff < 0 || scanInfo.lastCoeff > 63 ||
            scanInfo.firstCoeff > scanInfo.lastCoeff) {
            PDFError.error(getPos(), "Bad DCT coefficient numbers in scan info block");
            return false;
        }
        int j = str.getChar();
        // The high nibble is the previous bit position and the low nibble the current one.
        scanInfo.ah = (j >>> 4) & 0x0f;
        scanInfo.al = j & 0x0f;
        return true;
    }

    /**
     * Parses a DQT segment, which may hold several tables, until its byte count runs out.
     */
    private boolean readQuantTables() {
        int k = read16() - 2;
        while (k > 0) {
            int id = str.getChar();
            --k;
            int prec = (id >> 4) & 0x0f;
            id &= 0x0f;
            // A precision nibble of 0 means 8-bit entries and 1 means 16-bit entries; the table id
            // must be 0..3.
            if (prec > 1 || id >= 4) {
                PDFError.error(getPos(), "Bad DCT quantization table");
                return false;
            }
            // The count grows only when ids arrive in order 0, 1, 2, ...
            if (id == numQuantTables) {
                numQuantTables = id + 1;
            }
            for (int i = 0; i < 64; ++i) {
                if (prec != 0) {
                    // Entries arrive in zig-zag order and are stored in natural order.
                    quantTables[id][dctZigZag[i]] = (short)read16();
                    k -= 2;
                } else {
                    quantTables[id][dctZigZag[i]] = (short)str.getChar();
                    --k;
                }
            }
        }
        return true;
    }

    /**
     * Parses a DHT segment, which may hold several tables, into canonical firstCode/diffCode
     * ranges.
     */
    private boolean readHuffmanTables() {
        int len;
        HuffTable tbl;

        int j = read16() - 2;
        while (j > 0) {
            int k = str.getChar();
            --j;
            if ((k & 0x0f) >= 4) {
                PDFError.error(getPos(), "Bad DCT Huffman table");
                return false;
            }
            // Bit 0x10 selects the AC class; the low nibble is the table id.
            if ((k & 0x10) != 0) {
                k &= 0x0f;
                if (k >= numACHuffTables) {
                    numACHuffTables = k + 1;
                }
                tbl = acHuffTables[k];
            } else {
                k &= 0x0f;
                if (k >= numDCHuffTables) {
                    numDCHuffTables = k + 1;
                }
                tbl = dcHuffTables[k];
            }
            len = 0;
            int i = 1;
            int code = 0;
            // For example, counts of 0, 3 and 1 for lengths 1 to 3 give 2-bit codes 0..2 for
            // sym[0..2] and the 3-bit code 6 for sym[3], since code becomes (0 + 3) << 1 = 6.
            while (i <= 16) {
                int n = str.getChar();
                tbl.firstSym[i] = (byte)len;
                tbl.firstCode[i] = (short)code;
                tbl.numCodes[i] = (short)n;
                tbl.diffCode[i] = (short)(code + n);
                len += n;
                code = (code + n) << 1;
                ++i;
            }
            j -= 16;
            // More than 256 symbols would overrun sym.
            if (len > tbl.sym.length) {
                PDFError.error(getPos(), "Bad DCT Huffman table");
                return false;
            }
            for (int i2 = 0; i2 < len; ++i2) {
                tbl.sym[i2] = (byte)str.getChar();
            }
            j -= len;
        }
        return true;
    }

    /**
     * Parses a DRI segment, whose length must be 4 (the length field plus a 2-byte interval).
     */
    private boolean readRestartInterval() {
        int remainder = read16();
        if (remainder != 4) {
            PDFError.error(getPos(), "Bad DCT restart interval");
            return false;
        }
        restartInterval = read16();
        return true;
    }

    /**
     * Sets gotJFIFMarker when the APP0 payload begins with the JFIF signature, then skips the rest
     * of the segment.
     */
    private boolean readJFIFMarker() {
        byte[] bytes = new byte[5];
        int k = read16();
        k -= 2;
        // Shorter segments are skipped without checking the signature.
        if (k >= 5) {
            for (int i = 0; i < 5; ++i) {
                int value;
                if ((value = str.getChar()) == EOF) {
                    PDFError.error(getPos(), "Bad DCT APP0 marker");
                    return false;
                }
                bytes[i] = (byte)value;
            }
            k -= 5;
            if (bytes[0] == 0x4a && bytes[1] == 0x46 &&
                bytes[2] == 0x49 && bytes[3] == 0x46 && bytes[4] == 0) {
                    gotJFIFMarker = true;
                }
        }
        while (k > 0) {
            if (str.getChar() == EOF) {
                PDFError.error(getPos(), "Bad DCT APP0 marker");
                return false;
            }
            --k;
        }
        return true;
    }

    /**
     * Reads the APP14 segment and takes the colour transform from its last fixed byte. Fails when
     * the segment is too short or has an unexpected signature.
     */
    private boolean readAdobeMarker() {
        byte[] bytes = new byte[12];
        int k = read16();
        // 14 covers the 2 length bytes plus the 12 fixed bytes read next.
        if (k < 14) {
            PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
            return false;
        }
        for (int i = 0; i < 12; ++i) {
            int value;
            if ((value = str.getChar()) == EOF) {
                PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
                return false;
            }
            bytes[i] = (byte)value;
        }
        if (bytes[0] == 0x41 && bytes[1] == 0x64 && bytes[2] == 0x6f &&
            bytes[3] == 0x62 && bytes[4] == 0x65) {
                // Overrides any transform passed to the constructor.
                colorXform = bytes[11] & 0xff;
            } else {
                PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
                return false;
            }
        // Skips the bytes past the fixed 14.
        for (int i = 14; i < k; ++i) {
            if (str.getChar() == EOF) {
                PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
                return false;
            }
        }
        return true;
    }

    /**
     * Expects EOI after the last row; a mismatch is reported but does not stop reading.
     */
    private boolean readTrailer() {
        if (readMarker() != 0xd9) {
            PDFError.error(getPos(), "Bad DCT trailer");
            return false;
        }
        return true;
    }

    private boolean readTrailerFast() {
        if (readMarkerFast() != 0xd9) {
            PDFError.error(getPos(), "Bad DCT trailer");
            return false;
        }
        return true;
    }

    /**
     * Skips to the next 0xff, past any fill 0xff bytes, and returns the marker code; 0xff00
     * stuffed pairs are passed over.
     */
    private int readMarker() {
        int c3;

        do {
            do {
                c3 = str.getChar();
            } while (c3 != 0xff && c3 != EOF);
            do {
                c3 = str.getChar();
            } while (c3 == 0xff);
        } while (c3 == 0x00);
        return c3;
    }

    /**
     * Fast-path marker read from bitBuf. It first returns a marker that fillBitShifter saved,
     * otherwise it scans as readMarker does.
     */
    private int readMarkerFast() {
        // Drops buffered bits, since markers sit on byte boundaries.
        numBitsInShifter = 0;
        if (savedMarker == -1) {
            int marker;
            do {
                int marker1;
                while (true) {
                    marker1 = getNextBitBufByte();
                    if ((marker1 == 255) || (marker1 == EOF)) {
                        break;
                    }
                }
                do {
                    marker1 = getNextBitBufByte();
                } while (marker1 == 255);
                marker = marker1;
            } while (marker == 0);
            return marker;
        }

        int marker = savedMarker;
        savedMarker = -1;
        return marker;
    }

    /**
     * Reads a big-endian 16-bit value; for example, bytes 0x01 0x2c give 300.
     */
    private int read16() {
        int c1, c2;

        if ((c1 = str.getChar()) == EOF) {
            return EOF;
        }
        if ((c2 = str.getChar()) == EOF) {
            return EOF;
        }
        return (c1 << 8) + c2;
    }

    /**
     * Builds a PostScript filter chain, only for level 2 or higher and only when the wrapped
     * stream provides its own chain.
     */
    String getPSFilter(int psLevel, String indent) {
        String s;

        if (psLevel < 2) {
            return null;
        }
        if ((s = str.getPSFilter(psLevel, indent)) == null) {
            return null;
        }
        s += indent + "<< >> /DCTDecode filter\n";
        return s;
    }

    /**
     * Always passes true to the wrapped stream, whatever last is.
     */
    boolean isBinary(boolean last) {
        return str.isBinary(true);
    }

    PDFStream getRawStream() {
        return str;
    }

    /**
     * Parses the header as reset does, without decoding, and returns the colour transform in
     * effect or -1 on error. The source is rewound so a later reset starts from the beginning.
     */
    int readInfo() {
        str.reset();
        interleaved = false;
        progressive = false;
        width = height = 0;
        numComps = 0;
        numQuantTables = 0;
        numDCHuffTables = 0;
        numACHuffTables = 0;
        gotJFIFMarker = false;
        restartInterval = 0;

        if (!readHeader()) {
            y = height;
            return -1;
        }

        // compute MCU size
        if (numComps == 1) {
            CompInfo info = compInfo[0];
            compInfo[0].vSample = 1; info.hSample = 1;
        }

        mcuWidth = compInfo[0].hSample;
        mcuHeight = compInfo[0].vSample;
        for (int i = 1; i < numComps; ++i) {
            if (compInfo[i].hSample > mcuWidth) {
                mcuWidth = compInfo[i].hSample;
            }
            if (compInfo[i].vSample > mcuHeight) {
                mcuHeight = compInfo[i].vSample;
            }
        }
        mcuWidth *= 8;
        mcuHeight *= 8;

        // figure out color transform
        if (colorXform == -1) {
            if (numComps == 3) {
                if (gotJFIFMarker) {
                    colorXform = 1;
                } else if (compInfo[0].id == 'R' &&
                    compInfo[1].id == 'G' &&
                    compInfo[2].id == 'B') {
                    colorXform = 0;
                } else {
                    colorXform = 1;
                }
            } else {
                colorXform = 0;
            }
        }

        if (!checkSamplingFactors()) {
            y = height;
            return -1;
        }

        // Rewinds only on success; the failure paths return before this point.
        str.reset();
        return colorXform;
    }

    /**
     * Rejects factors that do not divide the MCU size; for example, factors 4 and 3 give mcuWidth
     * 32, and 32 % 3 = 2.
     */
    private boolean checkSamplingFactors() {
        for (int i = 0; i < numComps; ++i) {
            if (mcuWidth % compInfo[i].hSample != 0 ||
                mcuHeight % compInfo[i].vSample != 0) {
                PDFError.error(getPos(), "Bad DCT sampling factor");
                return false;
            }
        }
        return true;
    }

    /**
     * For every 8-bit prefix, finds the shortest code of 8 bits or fewer that matches it and
     * records its length and symbol, or length 9 when none matches. Tables are built once, on
     * first use.
     */
    private void loadLookupTable(HuffTable table) {
        if (table.lengthLookup == null) {
            int[] lengthLookup = new int[1 << lookupSize];
            int[] valueLookup = new int[1 << lookupSize];
            table.lengthLookup = lengthLookup;
            table.valueLookup = valueLookup;
            for (int i = 0; i < (1 << lookupSize); ++i) {
                int j = 1;
                int c = 0;
                int b = 0;
                // For example, prefix 10110101 with three 2-bit codes fails at j = 1, because c =
                // 1 and diffCode[1] = 0, then matches at j = 2 with c = 2.
                while (j <= lookupSize) {
                    c = i >>> (lookupSize - j);
                    if (c < table.diffCode[j]) {
                        b = table.sym[(table.firstSym[j] & 0xff) + (int)(c - table.firstCode[j])];
                        break;
                    }
                    ++j;
                }
                lengthLookup[i] = j;
                valueLookup[i] = b;
            }
        }
    }

    /**
     * Never written, so it stays all zero; readDataUnit and readDataUnitFast copy it to clear a
     * block.
     */
    private int[] dataCopyBuf64 = new int[64];

    /**
     * Refills bitBuf from the start and returns the byte count, or -1 after an IOException.
     */
    private int fillBitBuf() {
        try {
            bitBufMaxIndex = str.read(bitBuf, 0, bitBufSize);
        } catch (IOException ioe) {
            bitBufMaxIndex = -1;
        }
        bitBufIndex = 0;

        return bitBufMaxIndex;
    }

    /**
     * Tops the shifter up to more than 24 bits from bitBuf, undoing 0xff00 stuffing. It returns
     * the bit count, or -1 when input ends or a marker is already pending.
     */
    private int fillBitShifter() {
        int b2;

        if (savedMarker == -1) {
            // Stops once more than 24 bits are held, so one more byte always fits in 32 bits.
            while (numBitsInShifter <= 24) {
                if (bitBufIndex >= bitBufMaxIndex) {
                    if (fillBitBuf() <= 0) {
                        return -1;
                    }
                }
                int b = (int)(bitBuf[bitBufIndex++] & 0xff);			// read one byte
                if (b == 0xff) {										// skip 0xff
                    do {
                        if (bitBufIndex >= bitBufMaxIndex) {
                            if (fillBitBuf() <= 0) {
                                return -1;
                            }
                        }
                        b2 = (int)(bitBuf[bitBufIndex++] & 0xff);
                    } while (b2 == 0xff);
                    if (b2 != 0) {
                        // keep the marker and pad the shifter to a full word
                        savedMarker = b2;
                        bitShifter <<= 32 - numBitsInShifter;
                        numBitsInShifter = 32;
                        break;
                    }
                }
                // Older bits shift out of the top of the int; only the low numBitsInShifter bits
                // are meaningful.
                bitShifter = (bitShifter << 8) | b;
                numBitsInShifter += 8;
            }
        } else {
            // Refuses to read past a saved marker until readMarkerFast has consumed it.
            PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
            return -1;
        }
        return numBitsInShifter;
    }

    /**
     * Returns the next byte of bitBuf, refilling it when it is empty, or -1 when no more input
     * arrives.
     */
    private int getNextBitBufByte() {
        int c;

        if (bitBufIndex >= bitBufMaxIndex) {
            c = -1;
            if (fillBitBuf() > 0) {
                c = (int)(bitBuf[bitBufIndex++] & 0xff);
            }
        } else {
            c = (int)(bitBuf[bitBufIndex++] & 0xff);
        }

        return c;
    }
}
