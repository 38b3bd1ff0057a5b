package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.render.PDFObserver;

/*
 * JPX (JPEG 2000) stream.
 */
class JPXStream extends FilterStream {

  /**
   * Sentinel returned by the byte readers and readBits when the stream ends or the packet's byte
   * budget runs out; every caller compares against it. Because it equals Integer.MAX_VALUE,
   * readULong on the bytes 7f ff ff ff produces the same number, and callers handle that value as
   * a read failure too.
   */
  public static final int JPXREADERROR = Integer.MAX_VALUE;

  /**
   * Byte budget for one decoded tile, used by calcMinScaleFactor, which counts four bytes per
   * sample per component. A tile above it forces the downsampling factor up until the downsampled
   * tile fits.
   */
  static final int MAXTILESIZEMEMORY = 12000000;

  // enumerated colorspace values
  static final int jpxCSBiLevel  = 0;
  /**
   * These numbers are matched against the value read from a colour specification box.
   * readColorSpecBox accepts all of them except jpxCSCIEJab, and accepts jpxCSCIELab only for 7-
   * or 35-byte boxes; getImageParams turns only the bilevel, grayscale, CMYK and three RGB values
   * into a csMode.
   */
  static final int jpxCSYCbCr1   = 1;
  static final int jpxCSYCbCr2   = 3;
  static final int jpxCSYCBCr3   = 4;
  static final int jpxCSPhotoYCC = 9;
  static final int jpxCSCMY      = 11;
  static final int jpxCSCMYK     = 12;
  static final int jpxCSYCCK     = 13;
  static final int jpxCSCIELab   = 14;
  static final int jpxCSsRGB     = 16;
  static final int jpxCSGrayscale= 17;
  static final int jpxCSBiLevel2 = 18;
  static final int jpxCSCIEJab   = 19;
  static final int jpxCSCISesRGB = 20;
  static final int jpxCSROMMRGB  = 21;
  static final int jpxCSsRGBYCbCr   = 22;
  static final int jpxCSYPbPr1125   = 23;
  static final int jpxCSYPbPr1250   = 24;

  /**
   * Box header produced by readBoxHdr: the four-byte type and the payload bytes left after the
   * header, with 0 when the box length field was 0.
   */
  private static class BoxHdr {
    int boxType;
    int dataLen;

    BoxHdr() {
      boxType = 0;
      dataLen = 0;
    }
  }

  /**
   * Marker header produced by readMarkerHdr: segType is the byte after 0xff and segLen counts its
   * own two length bytes, so callers skip segLen - 2 bytes; markers without a segment get 0.
   */
  private static class MarkerHdr {
    int segType;
    int segLen;

    MarkerHdr() {
      segType = 0;
      segLen = 0;
    }
  }

  /**
   * Colour specification chosen by readColorSpecBox: the method, the precedence used to pick among
   * several boxes, and the enumerated space with its Lab parameters.
   */
  private static class JPXColorSpec {
    int meth;
    int prec;
    JPXColorSpecEnumerated enumerated = new JPXColorSpecEnumerated ();
  }

  private static class JPXColorSpecEnumerated {
    int type;
    JPXColorSpecCIELab cieLab = new JPXColorSpecCIELab ();
  }

  /**
   * Range and offset pairs for L, a and b plus an illuminant value, either read from a 35-byte box
   * or set to fixed defaults for a 7-byte box.
   */
  private static class JPXColorSpecCIELab {
    int rl, ol, ra, oa, rb, ob, il;
  }

  /**
   * Palette box contents: bpc holds each column's raw depth byte plus one, so bit 0x80 still flags
   * a signed column, and c holds the entries row by row, entry n column i at n * nComps + i.
   */
  private static class JPXPalette {
    int nEntries;
    int nComps;
    int[] bpc;
    int[] c;         // [nEntries * nComps]
  }

  /**
   * Component mapping box: per channel a 16-bit component index, a mapping type byte and a palette
   * column byte, four bytes per record.
   */
  private static class JPXCompMap {
    int nChannels;
    int[] comp;
    int[] type;
    int[] pComp;
  }

  /**
   * Channel definition box: per channel a 16-bit index, type and association.
   */
  private static class JPXChannelDefn {
    int nChannels;
    int[] idx;
    int[] type;
    int[] assoc;
  }

  /**
   * Tag tree node; val is the lower bound decoded so far and finished marks that the exact value
   * is known. readTilePartData keeps both across packets, so a later layer resumes decoding where
   * the earlier one stopped.
   */
  private static class JPXTagTreeNode {
    boolean finished;
    int val;
  }

  /**
   * Code block state that lives across packets and layers: bounds in subband coordinates clipped
   * to the subband, packet header state, and the decoding state used later by transformTile.
   */
  private static class JPXCodeBlock {
    int x0, y0, x1, y1;
    /**
     * False until the block first carries data; before that, inclusion is read through the
     * inclusion tag tree, afterwards from one bit per packet.
     */
    boolean seen;
    /**
     * Bit count used for code-word lengths; it starts at 3 and each leading 1 bit in a packet
     * header raises it by one, so it never shrinks.
     */
    int lBlock;
    /**
     * Next coding pass to run; readCodeBlockData cycles cleanup, significance propagation,
     * magnitude refinement, and back to cleanup.
     */
    int nextPass;
    /**
     * Leading all-zero bit planes, taken from the zero bit-plane tag tree; the dequantization step
     * subtracts it from its shift.
     */
    int nZeroBitPlanes;
    /**
     * 1 when the current packet carries data for this block, else 0; reset for every packet.
     */
    int included;

    /**
     * Indexed by layer: number of coding passes, their byte lengths (one entry unless passes are
     * terminated separately), the allocated length of that row, and the stream position of the
     * bytes, where 0 means the layer had no data.
     */
    int[] nCodingPasses;   // [nLayers]
    int[][] dataLen;         // [nLayers][nCodingPasses]
    int[] dataLenSize;    // [nLayers]
    int[] dataOffset;      // [nLayers]

    /**
     * coeffs is the tile component's data array, shared by every block of that component, and
     * coeffsOffset is this block's first sample inside it; rows are dsW apart.
     */
    int[] coeffs;
    int coeffsOffset;
    /**
     * One entry per sample of a full-size block, rows cbW apart; marks samples already handled in
     * the current round of three passes.
     */
    char[] touched;
    /**
     * Count of cleanup passes run, which the dequantization treats as the number of fully decoded
     * bit planes.
     */
    int len;
    /**
     * Created when the block's first data is decoded and kept for later layers so statistics carry
     * over.
     */
    JArithmeticDecoder arithDecoder;
    JArithmeticDecoderStats stats;

  }

  /**
   * Subband bounds, its grid of code blocks, and two tag trees stored as flat arrays ordered from
   * the single-node root level down to the leaf level, which has one node per code block.
   */
  private static class JPXSubband {
    int x0, y0, x1, y1;
    int nXCBs, nYCBs;
    int maxTTLevel;
    JPXTagTreeNode[] inclusion;
    JPXTagTreeNode[] zeroBitPlane;
    JPXCodeBlock[] cbs;
  }

  /**
   * initializeTile makes one precinct per resolution level covering the whole level, so index 0 is
   * the only precinct read anywhere.
   */
  private static class JPXPrecinct {
    int x0, y0, x1, y1;
    JPXSubband[] subbands;
  }

  /**
   * Resolution level bounds and precinct size exponents from the coding style, 15 when the style
   * gives none.
   */
  private static class JPXResLevel {
    int precinctWidth;
    int precinctHeight;
    int x0, y0, x1, y1;
    /**
     * Bounds of up to three subbands at this level; level 0 fills only index 0, with the level's
     * own bounds.
     */
    int[] bx0 = new int[3], by0 = new int[3], bx1 = new int[3], by1 = new int[3];
    JPXPrecinct[] precincts;       // [nPrecincts]
  }

  /**
   * Per tile and component: sample format, coding and quantization settings copied from the main
   * header or overridden in a tile-part, plus the decoding buffers.
   */
  private static class JPXTileComp {
    boolean sgned;
    int precision;
    int hSep;
    int vSep;
    int style;
    int nDecompLevels;
    int codeBlockW, codeBlockH, codeBlockStyle;
    int transform;
    int quantStyle;
    int[] quantSteps;
    int nQuantSteps;
    /**
     * Component bounds in its own sample grid, i.e. the tile bounds divided by hSep and vSep
     * rounded up; w is the width.
     */
    int x0, y0, x1, y1, w;
    /**
     * Code block width and height in samples, 2 to the power of the stored exponent.
     */
    int cbW, cbH;
    /**
     * Component size after dividing by dsFactor; dsW is also the row stride of data.
     */
    int dsW, dsH;
    /**
     * data holds all subband coefficients laid out side by side and, after the inverse transform,
     * the samples; buf is a scratch line for one row or column.
     */
    int[] data,buf;
    JPXResLevel[] resLevels;
  }

  /**
   * A tile's coding style, its bounds in image coordinates and its packet cursor; init is set when
   * the first tile-part is read.
   */
  private static class JPXTile {
    boolean init;
    int progOrder;
    int nLayers;
    int multiComp;
    int x0, y0, x1, y1;
    int maxNDecompLevels;
    /**
     * Packet cursor, advanced after every packet in the tile's progression order and kept across
     * that tile's tile-parts.
     */
    int comp, res, precinct, layer;
    JPXTileComp[] tileComps;
  }

  /**
   * Image and tile grid from the SIZ marker; tiles are stored row by row, nXTiles per row.
   */
  private static class JPXImage {
    int xSize, ySize;
    int xOffset, yOffset;
    int xTileSize, yTileSize;
    int xTileOffset, yTileOffset;
    int nComps;
    int nXTiles, nYTiles;
    JPXTile[] tiles;
  }

  /**
   * Buffered view of the source with position control; readTilePartData records positions and
   * transformTile seeks back to them.
   */
  BufStream bufStr;
  int nComps;
  int[] bpc;                    // [nComps]
  int width, height;
  boolean haveImgHdr;
  JPXColorSpec cs;
  boolean haveCS;
  JPXPalette palette;
  boolean havePalette;
  JPXCompMap compMap;
  boolean haveCompMap;
  JPXChannelDefn channelDefn;
  boolean haveChannelDefn;
  JPXImage img;
  /**
   * bitBuf holds undelivered bits and bitBufLen their count; byteCount is the budget of bytes left
   * in the current tile-part, and bitBufSkip records that the last byte was 0xff so the next
   * supplies only 7 bits.
   */
  int bitBuf, bitBufLen, byteCount;
  boolean bitBufSkip;
  /**
   * curY is the next image row readLine returns; it starts at yOffset and advances by dsFactor.
   */
  int curX, curY, curComp;
  int readBuf, readBufLen;
  /**
   * Power-of-two downsampling factor; dsLevelsToSkip finest wavelet levels are left uninverted,
   * giving dsWidth by dsHeight output.
   */
  int dsFactor;
  int dsLevelsToSkip, dsWidth, dsHeight;
  /**
   * Minimum factor computed by setDsFactor from the tile memory limit; exposed through
   * getMinScaleFactor.
   */
  int dsMinScaleFactor;
  /**
   * When true, setDsFactor keeps the requested factor instead of raising it to fit the memory
   * limit.
   */
  boolean bIndexed;
  /**
   * One downsampled row of tiles across the full width, filled by readLine.
   */
  int[] stripBuf;



//------------------------------------------------------------------------
// constructor
//------------------------------------------------------------------------

  JPXStream (PDFStream strA) {
    // Wraps the source in a BufStream so later decoding can seek back to recorded code-block
    // positions; header state starts empty and the scale factor at 1.
    super (strA);

    bufStr = new BufStream(str);
    nComps = 0;
    bpc = null;
    width = height = 0;
    cs = new JPXColorSpec ();
    haveCS = false;
    palette = new JPXPalette ();
    havePalette = false;
    compMap = new JPXCompMap ();
    haveCompMap = false;
    channelDefn = new JPXChannelDefn ();
    haveChannelDefn = false;
    img = new JPXImage ();
    img.tiles = null;
    bitBuf = 0;
    bitBufLen = 0;
    bitBufSkip = false;
    byteCount = 0;
    dsFactor = 1;
    dsMinScaleFactor = 1;
    bIndexed = false;
  }

  /**
   * Plain reset with no downsampling request, not indexed and no observer.
   */
  @Override
  void reset () {
    reset(1,false,null);
  }
  /**
   * Parses boxes and codestream headers, including every packet header, before any pixel is
   * decoded. Returns the factor actually used, which setDsFactor may have raised for memory or
   * rounded to a power of two, so callers should size output from the returned value.
   */
  int reset (int dsFactor, boolean bIndexed, PDFObserver observerA) {

    this.dsFactor = dsFactor;
    this.bIndexed = bIndexed;

    // The parse starts from the first byte every time; earlier tile state is replaced.
    bufStr.reset ();

    // read the header
    if(!readBoxes(observerA)) {
      // On any parse failure curY is placed at the image bottom so the first readLine returns
      // false.
      curY = img.ySize;
    }
    else {
      curY = img.yOffset;
    }
    curX = img.xOffset;
    curComp = 0;
    readBufLen = 0;

    return this.dsFactor;
  }

  // when not indexed, the scale factor is raised so a decoded tile fits the memory limits
  void setDsFactor (int maxLevels) {
    // Called from readCodestream after each COD and COC marker, with component 0's level count as
    // the cap on skipped levels.
    int df = dsFactor;
    if (!bIndexed) {
      df = calcMinScaleFactor();
    }
    setMinScaleFactor(df);
    if (df > dsFactor) dsFactor = df;

    // Rounds the factor up to a power of two while skipping no more levels than exist. Example:
    // dsFactor 3 and maxLevels 5 end at i = 4 with two levels skipped; dsFactor 16 with maxLevels
    // 2 stops at 4. A width of 1000 then gives dsWidth (1000 + 3) / 4 = 250.
    int i = 1;
    dsLevelsToSkip = 0;
    for (; i < dsFactor && dsLevelsToSkip < maxLevels; i <<= 1) {
      ++dsLevelsToSkip;
    }
    dsFactor = i;
    dsWidth = (width + dsFactor - 1) / dsFactor;
    dsHeight = (height + dsFactor - 1) / dsFactor;
  }

  @Override
  void close()
  {
    // Releases decoded buffers and the tile tree and closes bufStr; using the stream again needs a
    // new reset.
    super.close();
    bpc = null;
    havePalette = false;
    haveCompMap = false;
    haveChannelDefn = false;
    img.tiles = null;
    stripBuf = null;

    if(bufStr != null) {
      bufStr.close();
    }
  }

  // smallest power-of-two scale factor that keeps a decoded tile within the memory limits
  int calcMinScaleFactor() {
    int df = 1;
    boolean bDone = false;
    while (!bDone)
    {
      int tw = Math.min(width,img.xTileSize);
      int th = Math.min(height,img.yTileSize);

      // Bytes for one downsampled tile at four per sample per component. Example: a 4096 x 4096
      // three-component tile needs 201,326,592 bytes at df 1, then 50,331,648, 12,582,912 and
      // 3,145,728, so df stops at 8.
      int tmem = ((tw+df-1)/df)*((th+df-1)/df)*nComps*4;

      // Ratio of decoded samples to stream bytes; a tile between 4,000,000 bytes and the hard
      // limit is accepted only when this is at most 200.
      int scale = (tmem/4)/bufStr.length;

      if (tmem <= MAXTILESIZEMEMORY && (tmem <= 4000000 || scale <= 200)) {
        bDone = true;
      }
      else {
        df *= 2;
      }
    }
    return df;
  }
  int getMinScaleFactor() { return dsMinScaleFactor; }
  void setMinScaleFactor(int dsf) { dsMinScaleFactor = dsf; }

  @Override
  int getChar()
  {
    // Byte access carries no image data for this filter; pixels come from readLine.
    return 0x7F;
  }

  @Override
  int lookChar()
  {
    return 0x7F;
  }

//------------------------------------------------------------------------

  boolean readLine(int[] data, PDFObserver observerA ) {
    int x;
    int t;

    // Allocated on the first call and reused for each row of tiles; sized for dsWidth columns and
    // one tile height divided by dsFactor, rounded up.
    if(stripBuf == null) {
      stripBuf = new int[dsWidth * ((img.yTileSize + dsFactor-1) / dsFactor)];
    }

    // Past the last row no data is produced.
    if (curY >= img.ySize) {
      return false;
    }
    // Only when curY lands on a tile row boundary, measured from yTileOffset, is a whole row of
    // tiles decoded into stripBuf; rows in between are copied from the strip filled earlier.
    if ((curY - img.yTileOffset) % img.yTileSize == 0) {
      // Index of the first tile of this tile row, since tiles are stored row by row.
      t = ((curY - img.yTileOffset) / img.yTileSize) * img.nXTiles;
      x = 0;
      for (int i = 0; i < img.nXTiles; ++i, ++t) {

        if (!transformTile(img.tiles[t],observerA)) {
          return false;
        }

        // Single component: samples are copied as they are; x tracks the strip column where the
        // current tile begins.
        if (img.nComps == 1) {
          int[] tsrc = img.tiles[t].tileComps[0].data;
          int tww = img.tiles[t].tileComps[0].dsW;
          int thh = img.tiles[t].tileComps[0].dsH;
          int src = 0;
          for (int y = 0; y < thh; ++y) {
            // Strip rows are dsWidth apart whatever the tile width, so tiles sit side by side.
            int ptr = y * dsWidth + x;
            for (int x1 = 0; x1 < tww; ++x1) {
              stripBuf[ptr++] = tsrc[src++];
            }
          }
          x += tww;
        } else if (img.nComps == 3) {
          int[] rComp = img.tiles[t].tileComps[0].data;
          int[] gComp = img.tiles[t].tileComps[1].data;
          int[] bComp = img.tiles[t].tileComps[2].data;
          // Three components without subsampling: components 0, 1 and 2 become the red, green and
          // blue bytes of an opaque 0xAARRGGBB value.
          if (img.tiles[t].tileComps[0].hSep == 1 &&
              img.tiles[t].tileComps[1].hSep == 1 &&
              img.tiles[t].tileComps[2].hSep == 1 &&
              img.tiles[t].tileComps[0].vSep == 1 &&
              img.tiles[t].tileComps[1].vSep == 1 &&
              img.tiles[t].tileComps[2].vSep == 1) {
            int tww = img.tiles[t].tileComps[0].dsW;
            int thh = img.tiles[t].tileComps[0].dsH;
            int src = 0;
            for (int y = 0; y < thh; ++y) {
              int ptr = y * dsWidth + x;
              for (int x1 = 0; x1 < tww; ++x1) {
                int r = rComp[src];
                int g = gComp[src];
                int b = bComp[src];
                stripBuf[ptr++] = 0xff000000 | (r << 16) | (g << 8) | b;
                ++src;
              }
            }
            x += tww;
          } else {
            // With subsampling, output covers the largest component size; output column x1 reads
            // sample x1 / hSep, and each component's row pointer moves by ceil(tww / hSep) samples
            // after every vSep output rows. Example: hSep 2, vSep 2 and tww 100 advance by 50
            // samples after output rows 1, 3, 5.
            int rStep = img.tiles[t].tileComps[0].hSep;
            int gStep = img.tiles[t].tileComps[1].hSep;
            int bStep = img.tiles[t].tileComps[2].hSep;
            int vs0 = img.tiles[t].tileComps[0].vSep;
            int vs1 = img.tiles[t].tileComps[1].vSep;
            int vs2 = img.tiles[t].tileComps[2].vSep;

            int tww = Math.max(img.tiles[t].tileComps[0].dsW, img.tiles[t].tileComps[1].dsW);
            tww = Math.max(tww, img.tiles[t].tileComps[2].dsW);

            int thh = Math.max(img.tiles[t].tileComps[0].dsH, img.tiles[t].tileComps[1].dsH);
            thh = Math.max(thh, img.tiles[t].tileComps[2].dsH);

            int src0 = 0;
            int src1 = 0;
            int src2 = 0;
            for (int y = 0; y < thh; ++y) {
              int ptr = y * dsWidth + x;
              for (int x1 = 0; x1 < tww; ++x1) {
                int r = rComp[src0 + x1/rStep];
                int g = gComp[src1 + x1/gStep];
                int b = bComp[src2 + x1/bStep];
                stripBuf[ptr++] = 0xff000000 | (r << 16) | (g << 8) | b;
              }
              if ((y + 1) % vs0 == 0) {
                src0 += (tww + rStep -1) / rStep;
              }
              if ((y + 1) % vs1 == 0) {
                src1 += (tww + gStep -1) / gStep;
              }
              if ((y + 1) % vs2 == 0) {
                src2 += (tww + bStep -1) / bStep;
              }
            }
            x += tww;
          }
        } else if (img.nComps == 4) {
          // Four components are treated as cyan, magenta, yellow and black and turned into opaque
          // RGB.
          int[] cComp = img.tiles[t].tileComps[0].data;
          int[] mComp = img.tiles[t].tileComps[1].data;
          int[] yComp = img.tiles[t].tileComps[2].data;
          int[] kComp = img.tiles[t].tileComps[3].data;
          if (img.tiles[t].tileComps[0].hSep == 1 &&
              img.tiles[t].tileComps[1].hSep == 1 &&
              img.tiles[t].tileComps[2].hSep == 1 &&
              img.tiles[t].tileComps[3].hSep == 1 &&
              img.tiles[t].tileComps[0].vSep == 1 &&
              img.tiles[t].tileComps[1].vSep == 1 &&
              img.tiles[t].tileComps[2].vSep == 1 &&
              img.tiles[t].tileComps[3].vSep == 1) {
            int tww = img.tiles[t].tileComps[0].dsW;
            int thh = img.tiles[t].tileComps[0].dsH;
            int src = 0;
            for (int y = 0; y < thh; ++y) {
              int ptr = y * dsWidth + x;
              for (int x1 = 0; x1 < tww; ++x1) {
                int r, g, b;
                int c = cComp[src];
                int m = mComp[src];
                int yy = yComp[src];
                int k = kComp[src];
                int pixel = 0xff000000;
                // Each channel is 255 minus its ink and black, and a result of zero or less leaves
                // the channel at 0. Example: c 100 and k 50 give red 105; c 200 and k 100 give red
                // 0.
                if ((r = 0xff - c - k) > 0) {
                  pixel += r << 16;
                }
                if ((g = 0xff - m - k) > 0) {
                  pixel += g << 8;
                }
                if ((b = 0xff - yy - k) > 0) {
                  pixel += b;
                }
                stripBuf[ptr++] = pixel;
                ++src;
              }
            }
            x += tww;
          } else {
            // Subsampled CMYK steps through rows and columns as the three-component case does.
            int cStep = img.tiles[t].tileComps[0].hSep;
            int mStep = img.tiles[t].tileComps[1].hSep;
            int yStep = img.tiles[t].tileComps[2].hSep;
            int kStep = img.tiles[t].tileComps[3].hSep;
            int vs0 = img.tiles[t].tileComps[0].vSep;
            int vs1 = img.tiles[t].tileComps[1].vSep;
            int vs2 = img.tiles[t].tileComps[2].vSep;
            int vs3 = img.tiles[t].tileComps[3].vSep;

            int tww = Math.max(img.tiles[t].tileComps[0].dsW, img.tiles[t].tileComps[1].dsW);
            tww = Math.max(tww, img.tiles[t].tileComps[2].dsW);
            tww = Math.max(tww, img.tiles[t].tileComps[3].dsW);

            int thh = Math.max(img.tiles[t].tileComps[0].dsH, img.tiles[t].tileComps[1].dsH);
            thh = Math.max(thh, img.tiles[t].tileComps[2].dsH);
            thh = Math.max(thh, img.tiles[t].tileComps[3].dsH);

            int src0 = 0, src1 = 0, src2 = 0, src3 = 0;
            for (int y = 0; y < thh; ++y) {
              int ptr = y * dsWidth + x;
              for (int x1 = 0; x1 < tww; ++x1) {
                int r, g, b, c, m, yy, k;
                c = cComp[src0 + x1/cStep];
                m = mComp[src1 + x1/mStep];
                yy = yComp[src2 + x1/yStep];
                k = kComp[src3 + x1/kStep];

                int pixel = 0xff000000;
                if ((r = 0xff - c - k) > 0) pixel += r << 16;
                if ((g = 0xff - m - k) > 0) pixel += g << 8;
                if ((b = 0xff - yy - k) > 0) pixel += b;
                stripBuf[ptr++] = pixel;
              }
              if ((y + 1) % vs0 == 0) {
                src0 += (tww + cStep -1) / cStep;
              }
              if ((y + 1) % vs1 == 0) {
                src1 += (tww + mStep -1) / mStep;
              }
              if ((y + 1) % vs2 == 0) {
                src2 += (tww + yStep -1) / yStep;
              }
              if ((y + 1) % vs3 == 0) {
                src3 += (tww + kStep -1) / kStep;
              }
            }
            x += tww;
          }
        }

        // clean up
        for(int c=0; c < img.nComps; ++c) {
          // free mem alloc'd in transformTile
          img.tiles[t].tileComps[c].data = null;
          // Decoded data and component objects are released once copied, so a tile can be decoded
          // only once per reset.
          img.tiles[t].tileComps[c] = null;
        }
      }
    }

    // Strip row for curY. Example: yTileSize 256, dsFactor 2, yTileOffset 0 and curY 258 give
    // ((258 % 256) / 2) * dsWidth, the start of the second strip row.
    int src = ((curY - img.yTileOffset) % img.yTileSize) / dsFactor * dsWidth;
    System.arraycopy(stripBuf,src,data,0,dsWidth);

    curY += dsFactor;

    return true;
  }

  @Override
  String getPSFilter(int psLevel, String indent) {
    // No PostScript filter form is offered for this stream.
    return null;
  }

  @Override
  boolean isBinary(boolean last) {
    // Binary status is delegated to the underlying stream.
    return str.isBinary(true);
  }


  @Override
  PDFStream.ImageParams getImageParams() {
    // Lightweight scan for colour mode and depth without building tiles; it resets bufStr itself
    // and closes it before returning, so a decode afterwards needs its own reset.
    PDFStream.ImageParams params = new PDFStream.ImageParams();
    int csPrec, csMode;
    BoxHdr boxHdr;
    int bpc, meth, prec, approx, enumCS, dummy1, dummy2;
    int dummy4, x;
    boolean haveCS, haveHdr;
    int dummy5, dummy6;

    csPrec = 0;
    haveCS = false;
    haveHdr = false;
    params.bits = 8;
    bufStr.reset();
    // A first byte of 0xff marks a raw codestream, read by getImageParams2; anything else is
    // treated as a box sequence.
    if (bufStr.lookChar() != 0xff) {
      while ((boxHdr = readBoxHdr()) != null) {
        if (boxHdr.boxType == 0x6a703268) { // JP2 header box
          // The JP2 header is a container, so continuing lets the loop read its inner boxes next.
          continue;
        }
        else if (boxHdr.boxType == 0x69686472) { // image header box
          if ((dummy1 = readULong()) == JPXREADERROR ||  // height
              (dummy2 = readULong()) == JPXREADERROR ||  // width
              (nComps = readUWord()) == JPXREADERROR ||  // nComps
              (bpc = readUByte()) == JPXREADERROR ||
              (dummy4 = readUByte()) == JPXREADERROR ||  // compression type
              (dummy5 = readUByte()) == JPXREADERROR ||  // unknown colorspace type
              (dummy6 = readUByte()) == JPXREADERROR) {  // IPR flag
            continue;
          }
          // A stored 255 means depths differ per component and leaves the default; otherwise the
          // byte holds depth minus one. The value is overwritten with 8 before returning.
          if(bpc != 255) params.bits = bpc + 1;
          haveHdr = true;
        }
        else if (boxHdr.boxType == 0x636f6c72) { // color specification box
          if ((meth = readByte()) == JPXREADERROR ||
              (prec = readByte()) == JPXREADERROR ||
              (approx = readByte()) == JPXREADERROR) {
            continue;
          }
          // Only an enumerated space gives a mode: 1 gray, 2 RGB, 3 CMYK, others 0 and ignored.
          // Among several boxes the higher precedence wins and the first one wins a tie.
          if (meth == 1) {
            if ((enumCS = readULong()) != JPXREADERROR) {
              csMode = 0;
              switch (enumCS) {
              case jpxCSBiLevel:
              case jpxCSGrayscale:
                csMode = 1;
                break;
              case jpxCSCMYK:
                csMode = 3;
                break;
              case jpxCSsRGB:
              case jpxCSCISesRGB:
              case jpxCSROMMRGB:
                csMode = 2;
                break;
              default:
                break;
              }
              if((csMode != 0) &&
                 (!haveCS || prec > csPrec)) {
                params.csMode = csMode;
                csPrec = prec;
                haveCS = true;
              }
              // Seven body bytes were already read (method, precedence, approximation and the
              // four-byte enumeration); the rest of the box is skipped.
              for (x = 0; x < boxHdr.dataLen - 7; ++x) {
                bufStr.getChar();
              }
            }
          }
          else {
            // skip the ICC profile
            for (x = 0; x < boxHdr.dataLen - 3; ++x) {
              // Three body bytes were already read, so dataLen - 3 more are skipped.
              bufStr.getChar();
            }
          }
        }
        else if (boxHdr.boxType == 0x6a703263) {// contiguous codestream box
          // When an image header and a usable colour space were both found the codestream is left
          // unread; otherwise its SIZ marker supplies depth and mode.
          if (haveHdr && haveCS) {
            break;
          }
          getImageParams2(params);
          break;
        }
        else {
          // skip unknown box
          for (x = 0; x < boxHdr.dataLen; ++x) {
            bufStr.getChar();
          }
        }
      }
    }
    else {
      getImageParams2(params);
    }

    // always report 8 bits per component
    params.bits = 8;

    bufStr.close();
    return params;
  }

  /**
   * Reads main header markers up to SIZ and takes the mode from the component count: 1 gray, 3
   * RGB, 4 CMYK, other counts leave csMode as it was. Depth comes from the first component's Ssiz
   * byte, low seven bits plus one, so 0x07 gives 8.
   */
  void getImageParams2(PDFStream.ImageParams params)
  {
    MarkerHdr markerHdr;
    int rsiz, w, h, xOfs, yOfs, xTileSize, yTileSize, xTileOfs, yTileOfs;
    int nComps, ssiz, x;

    while ((markerHdr = readMarkerHdr()) != null) {
      if (markerHdr.segType == 0x51) { // SIZ - image and tile size
        if ((rsiz = readUWord()) == JPXREADERROR ||       // Rsiz (capabilities)
            (w = readULong()) == JPXREADERROR ||         // Xsiz
            (h = readULong()) == JPXREADERROR ||         // Ysiz
            (xOfs = readULong()) == JPXREADERROR ||      // X0siz
            (yOfs = readULong()) == JPXREADERROR ||      // Y0siz
            (xTileSize = readULong()) == JPXREADERROR || // XTsiz
            (yTileSize = readULong()) == JPXREADERROR || // YTsiz
            (xTileOfs = readULong()) == JPXREADERROR ||  // XT0siz
            (yTileOfs = readULong()) == JPXREADERROR ||  // YT0siz
            (nComps = readUWord()) == JPXREADERROR ||    // Csiz (num components)
            (ssiz = readUByte()) == JPXREADERROR) {      // Ssiz of the first component
          break;
        }
        params.bits = (ssiz & 0x7f) + 1;
        if(nComps == 1) {
          params.csMode = 1;
        }
        else if (nComps == 3) {
          params.csMode = 2;
        }
        else if (nComps == 4) {
          params.csMode = 3;
        }

        break;

      } else { // unknown marker segment
        // Segment length includes its two length bytes, which readMarkerHdr already consumed.
        for (x = 0; x < markerHdr.segLen - 2; ++x) {
          bufStr.getChar();
        }
      }
    }
  }


  //------------------------------------------------------------------------
  // read box headers
  //------------------------------------------------------------------------

  boolean readBoxes(PDFObserver observerA) {
    BoxHdr boxHdr;
    int bpcA, unk, unkCS, iprFlag, i, n, i1;

    // Fills header fields from boxes and triggers readCodestream; it returns false on the first
    // malformed box and true once readBoxHdr finds no further box.
    haveImgHdr = false;

    // check for a raw JPEG 2000 codestream
    if (bufStr.lookChar() == 0xff) {
      // read the codestream
      if (!readCodestream(0,observerA)) {
        return false;
      }
      // For a raw codestream, component count, depths and size all come from SIZ and tile 0.
      nComps = img.nComps;
      bpc = new int[nComps];
      for (i = 0; i < nComps; ++i) {
        bpc[i] = img.tiles[0].tileComps[i].precision;
      }

      width = img.xSize - img.xOffset;
      height = img.ySize - img.yOffset;
      return true;
    }

    while ((boxHdr = readBoxHdr()) != null) {
      switch (boxHdr.boxType) {
      // The bits-per-component box must follow the image header and hold exactly one byte per
      // component.
      case 0x62706363: // bits per component box
        if (!haveImgHdr) {
          return false;
        }
        if (boxHdr.dataLen != nComps) {
          return false;
        }
        for (i = 0; i < nComps; ++i) {
          if ((bpc[i] = readUByte()) == JPXREADERROR) {
            return false;
          }
        }
        break;

      case 0x63646566: // channel definition box
        // Three 16-bit values per channel; the arrays are sized from the count read first.
        if ((channelDefn.nChannels = readUWord()) == JPXREADERROR) {
          return false;
        }
        channelDefn.idx = new int[channelDefn.nChannels];
        channelDefn.type = new int[channelDefn.nChannels];
        channelDefn.assoc = new int[channelDefn.nChannels];
        for (i1 = 0; i1 < channelDefn.nChannels; ++i1) {
          if ((channelDefn.idx[i1] = readUWord()) == JPXREADERROR ||
              (channelDefn.type[i1] = readUWord()) == JPXREADERROR ||
              (channelDefn.assoc[i1] = readUWord()) == JPXREADERROR) {
            return false;
          }
        }
        haveChannelDefn = true;
        break;

      case 0x636d6170: // component mapping box
        // Each mapping record is four bytes, so the channel count is dataLen / 4; leftover bytes
        // are not read.
        compMap.nChannels = boxHdr.dataLen / 4;
        compMap.comp = new int[compMap.nChannels];
        compMap.type = new int[compMap.nChannels];
        compMap.pComp = new int[compMap.nChannels];
        for (i1 = 0; i1 < compMap.nChannels; ++i1) {
          if ((compMap.comp[i1] = readUWord()) == JPXREADERROR ||
              (compMap.type[i1] = readUByte()) == JPXREADERROR ||
              (compMap.pComp[i1] = readUByte()) == JPXREADERROR) {
            return false;
          }
        }
        haveCompMap = true;
        break;

      case 0x636f6c72: // color specification box
        if (!readColorSpecBox(boxHdr.dataLen)) {
          return false;
        }
        break;

      case 0x69686472: // image header box
        // Height comes before width in this box; nComps set here is later checked against SIZ.
        if ((height = readULong()) == JPXREADERROR ||
            (width = readULong()) == JPXREADERROR ||
            (nComps = readUWord()) == JPXREADERROR ||
            (bpcA = readUByte()) == JPXREADERROR ||
            (unk = readUByte()) == JPXREADERROR ||
            (unkCS = readUByte()) == JPXREADERROR ||
            (iprFlag = readUByte()) == JPXREADERROR) {
          return false;
        }

        // unknown compression type
        if (unk != 7) {
          // Only compression type 7 is accepted; anything else fails the parse.
          return false;
        }

        // The single header depth byte is given to every component; a bits-per-component box may
        // replace it later.
        bpc = new int[nComps];
        for (i = 0; i < nComps; ++i) {
          bpc[i] = bpcA;   // bpc = bits per component!
        }
        haveImgHdr = true;
        break;

      case 0x6a703263: // contiguous codestream box
        // Both checks have empty bodies, so the codestream is decoded even without an image header
        // or colour box.
        if (bpc == null) {
          // a codestream without an image header is still accepted
        }
        if (!haveCS) {
          // a codestream without a color specification is still accepted
        }
        // The codestream decode builds the tile tree and reads all packet headers here.
        if (!readCodestream(boxHdr.dataLen,observerA)) {
          return false;
        }
        break;

      case 0x6a703268: // JP2 header box, its contents are read as boxes
        // The payload is the sequence of inner boxes, so nothing is skipped and the loop reads
        // them next.
        break;

      case 0x70636c72: // palette box
        // Palette header: 16-bit entry count, then a one-byte column count.
        if ((palette.nEntries = readUWord()) == JPXREADERROR ||
            (palette.nComps = readUByte()) == JPXREADERROR) {
          return false;
        }
        // The depth byte is precision minus one with a sign flag in bit 0x80; after the increment,
        // (bpc & 0x7f) + 7 >> 3 bytes hold each value. Example: byte 7 becomes 8 bits in one byte;
        // byte 0x8F becomes 0x90, 16 bits in two bytes, sign-extended.
        palette.bpc = new int[palette.nComps];
        palette.c = new int[palette.nEntries * palette.nComps];
        for (i1 = 0; i1 < palette.nComps; ++i1) {
          if ((palette.bpc[i1] = readUByte()) == JPXREADERROR) {
            return false;
          }
          palette.bpc[i1]++;
        }
        for (n = 0; n < palette.nEntries; ++n) {
          for (i1 = 0; i1 < palette.nComps; ++i1) {
            if ((palette.c[n * palette.nComps + i1] = readNBytes((palette.bpc[i1] & 0x7f) + 7 >> 3,
                                                                 (palette.bpc[i1] & 0x80) != 0)) == JPXREADERROR) {
              return false;
            }
          }
        }
        havePalette = true;
        break;

      default: // other boxes are ignored
        // Unknown boxes are skipped byte by byte; a box whose length field was 0 has dataLen 0 and
        // skips nothing.
        for (i1 = 0; i1 < boxHdr.dataLen; ++i1) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;
      }
    }

    return true;
  }

  /**
   * Reads one colour specification box and keeps it in cs when the space is usable and its
   * precedence, a signed byte, beats the one already kept, or when none is kept. Returns false on
   * read errors and on unsupported enumerations.
   */
  boolean readColorSpecBox(int dataLen)
  {
    JPXColorSpec spec;
    int i, approx;
    boolean bGoodSpec;

    spec = new JPXColorSpec();
    bGoodSpec = false;
    if ((spec.meth = readUByte()) == JPXREADERROR ||
        (spec.prec = readByte()) == JPXREADERROR ||
        (approx = readUByte()) == JPXREADERROR) {
      return false;
    }
    switch (spec.meth) {
    case 1: // enumerated colorspace
      if ((spec.enumerated.type = readULong()) == JPXREADERROR) return false;
      switch (spec.enumerated.type) {
        case jpxCSsRGB:
        case jpxCSsRGBYCbCr:
        case jpxCSCISesRGB:
        case jpxCSROMMRGB:
        case jpxCSBiLevel:
        case jpxCSYCbCr1:
        case jpxCSYCbCr2:
        case jpxCSYCBCr3:
        case jpxCSPhotoYCC:
        case jpxCSYPbPr1125:
        case jpxCSYPbPr1250:
        case jpxCSGrayscale:
        case jpxCSCMY:
        case jpxCSCMYK:
        case jpxCSYCCK:
        case jpxCSBiLevel2:
          bGoodSpec = true;
          break;
        case jpxCSCIELab:
          // A 35-byte Lab box carries seven 32-bit values after the seven common bytes; a 7-byte
          // box gets fixed default values; any other length fails.
          if (dataLen == 35) {
            if ((spec.enumerated.cieLab.rl = readULong()) == JPXREADERROR ||
                (spec.enumerated.cieLab.ol = readULong()) == JPXREADERROR ||
                (spec.enumerated.cieLab.ra = readULong()) == JPXREADERROR ||
                (spec.enumerated.cieLab.oa = readULong()) == JPXREADERROR ||
                (spec.enumerated.cieLab.rb = readULong()) == JPXREADERROR ||
                (spec.enumerated.cieLab.ob = readULong()) == JPXREADERROR ||
                (spec.enumerated.cieLab.il = readULong()) == JPXREADERROR) {
              return false;
            }
          } else if (dataLen == 7) {
            spec.enumerated.cieLab.rl = 100;
            spec.enumerated.cieLab.ol = 0;
            spec.enumerated.cieLab.ra = 255;
            spec.enumerated.cieLab.oa = 128;
            spec.enumerated.cieLab.rb = 255;
            spec.enumerated.cieLab.ob = 96;
            spec.enumerated.cieLab.il = 0x00443530;
          } else {
            return false;
          }
          bGoodSpec = true;
          break;
        case jpxCSCIEJab:
          return false;
        default:
          return false;
      }
      break;
    case 2: // restricted ICC profile
    case 3: // vendor color
    case 4: // parameterized colorspace
      // skip ICC profile or vendor color
      for (i = 0; i < dataLen - 3; ++i) {
        // Methods 2 to 4 skip the rest of the body; other method values read nothing more and keep
        // nothing.
        if (bufStr.getChar() == -1) {
          return false;
        }
      }
      break;
    default:
      break;
    }
    // Equal precedence keeps the earlier box.
    if(bGoodSpec && (!haveCS || spec.prec > cs.prec)) {
      cs = spec;
      haveCS = true;
    }
    return true ;
  }

  //------------------------------------------------------------------------
  // read codestream
  //------------------------------------------------------------------------

  boolean readCodestream(int len, PDFObserver observerA) {
    MarkerHdr markerHdr;
    int rsiz;
    int i, n;
    boolean done, sot, haveCOD, haveQCD;

    // markers:
    //
    // 0x4f SOC (start of codestream)
    // 0x51 SIZ (image and tile size)
    // 0x52 COD (coding style default)
    // 0x53 COC (coding style component)
    // 0x55 TLM (tile-part lengths)
    // 0x57 PLM (packet lengths, main header)
    // 0x5c QCD (quantization default)
    // 0x5d QCC (quantization component)
    // 0x5e RGN (region of interest)
    // 0x5f POC (progression order change)
    // 0x60 PPM (packed packet headers, main header)
    // 0x61 PPT (packed packet headers, tile part header)
    // 0x63 CRG (component registration)
    // 0x64 COM (comment)

    sot = false;
    haveCOD = false;
    haveQCD = false;
    done = false;
    // Main header loop: SIZ must come first (sot records it), COD and QCD need SIZ, COC needs COD
    // and QCC needs QCD. The loop ends at the first SOT, whose length readMarkerHdr already read,
    // so readTilePart starts on the SOT fields.
    do {
      if ((markerHdr = readMarkerHdr()) == null) {
        return false;
      }
      switch (markerHdr.segType) {
      case 0x4f: // SOC - start of codestream
        break;

      case 0x51: // SIZ - image and tile size
        // A second SIZ fails.
        if (sot == true) {
          return false;
        }

        if ((rsiz = readUWord()) == JPXREADERROR ||         // Rsiz (capabilities)
            (img.xSize = readULong()) == JPXREADERROR ||    // Xsiz
            (img.ySize = readULong()) == JPXREADERROR ||    // Ysiz
            (img.xOffset = readULong()) == JPXREADERROR ||  // X0siz
            (img.yOffset = readULong()) == JPXREADERROR ||  // Y0siz
            (img.xTileSize = readULong()) == JPXREADERROR ||   // XTsiz
            (img.yTileSize = readULong()) == JPXREADERROR ||   // YTsiz
            (img.xTileOffset = readULong()) == JPXREADERROR || // XT0siz
            (img.yTileOffset = readULong()) == JPXREADERROR || // YT0siz
            (img.nComps = readUWord()) == JPXREADERROR) {      // Csiz (num components)
          return false;
        }
        // With a JP2 image header the SIZ component count has to agree with it.
        if (haveImgHdr && img.nComps != nComps) {
          return false;
        }
        // The image area must be non-empty and the first tile must overlap it: the tile origin may
        // not lie beyond the image origin and the tile size must exceed their gap.
        if (img.nComps == 0 ||
            img.xSize <= 0 || img.ySize <= 0 ||
            img.xOffset < 0 || img.yOffset < 0 ||
            img.xOffset >= img.xSize || img.yOffset >= img.ySize ||
            img.xTileSize <= 0 || img.yTileSize <= 0 ||
            img.xTileOffset < 0 || img.yTileOffset < 0 ||
            img.xTileOffset > img.xOffset || img.yTileOffset > img.yOffset ||
            img.xTileSize <= img.xOffset - img.xTileOffset ||
            img.yTileSize <= img.yOffset - img.yTileOffset) {
          return false;
        }
        if (!haveImgHdr) {		// a raw codestream: setDsFactor needs the size
          width = img.xSize - img.xOffset;
          height = img.ySize - img.yOffset;
          nComps = img.nComps;
        }
        // Tile counts round up. Example: xSize 1000, xTileOffset 0 and xTileSize 256 give (1000 +
        // 255) / 256 = 4 columns.
        img.nXTiles = (img.xSize - img.xTileOffset + img.xTileSize - 1) / img.xTileSize;
        img.nYTiles = (img.ySize - img.yTileOffset + img.yTileSize - 1) / img.yTileSize;
        // Rejects counts whose product would overflow an int before the tile array is allocated.
        if (img.nXTiles <= 0 || img.nYTiles <= 0 ||
            img.nXTiles >= Integer.MAX_VALUE / img.nYTiles) {
          return false;
        }
        // Every tile and component object exists after SIZ, so later markers can copy settings
        // into all of them.
        img.tiles = new JPXTile[img.nXTiles * img.nYTiles];
        for (int t = 0; t < img.nXTiles * img.nYTiles; ++t) {
          img.tiles[t] = new JPXTile();
          img.tiles[t].init = false;

          img.tiles[t].tileComps = new JPXTileComp[img.nComps];
          for (int c = 0; c < img.nComps; ++c) {
            img.tiles[t].tileComps[c] = new JPXTileComp();
          }
        }

        for (int c = 0; c < img.nComps; ++c) {
          if ((img.tiles[0].tileComps[c].precision = readUByte()) == JPXREADERROR ||
              (img.tiles[0].tileComps[c].hSep = readUByte()) == JPXREADERROR ||
              (img.tiles[0].tileComps[c].vSep = readUByte()) == JPXREADERROR) {
            return false;
          }
          // Zero separations are rejected because initializeTile and readLine divide by them.
          if (img.tiles[0].tileComps[c].hSep == 0 || img.tiles[0].tileComps[c].vSep == 0) {
            return false;
          }
          // Bit 0x80 of Ssiz marks signed samples and the low bits hold precision minus one; 0x87
          // is signed 8-bit.
          img.tiles[0].tileComps[c].sgned = (img.tiles[0].tileComps[c].precision & 0x80) != 0;
          img.tiles[0].tileComps[c].precision = (img.tiles[0].tileComps[c].precision & 0x7f) + 1;

          // duplicate the first tile so all are the same (we need this for per component coding styles)
          for(int t=1; t < img.nXTiles * img.nYTiles; ++t) {
            img.tiles[t].tileComps[c].sgned    = img.tiles[0].tileComps[c].sgned;
            img.tiles[t].tileComps[c].precision= img.tiles[0].tileComps[c].precision;
            img.tiles[t].tileComps[c].hSep     = img.tiles[0].tileComps[c].hSep;
            img.tiles[t].tileComps[c].vSep     = img.tiles[0].tileComps[c].vSep;
          }
        }
        sot = true;
        break;

      case 0x52: // COD - coding style default
        if (sot == false) {
          return false;
        }

        // COD is read into tile 0, component 0, and copied to every tile and component below.
        if ((img.tiles[0].tileComps[0].style = readUByte()) == JPXREADERROR ||
            (img.tiles[0].progOrder = readUByte()) == JPXREADERROR ||
            (img.tiles[0].nLayers = readUWord()) == JPXREADERROR ||
            (img.tiles[0].multiComp = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[0].nDecompLevels = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[0].codeBlockW = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[0].codeBlockH = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[0].codeBlockStyle = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[0].transform = readUByte()) == JPXREADERROR) {
          return false;
        }
        // Zero layers, more than 32 levels, or block size exponents above 8 fail.
        if (img.tiles[0].nLayers == 0 ||
            img.tiles[0].tileComps[0].nDecompLevels > 32 ||
            img.tiles[0].tileComps[0].codeBlockW > 8 ||
            img.tiles[0].tileComps[0].codeBlockH > 8) {
          return false;
        }
        // Stored as the code-block size exponent, raw value plus 2, so block sides range from 4 to
        // 1024; raw 4 gives 64.
        img.tiles[0].tileComps[0].codeBlockW += 2;
        img.tiles[0].tileComps[0].codeBlockH += 2;

        // duplicate the first tile to all of the tiles (we need this for per component coding styles)
        for (int t = 0; t < img.nXTiles * img.nYTiles; ++t) {
          // Resolution levels are recreated for every tile and component, so a COC read before
          // this COD would lose its level structure.
          if (t!=0) {
            img.tiles[t].progOrder = img.tiles[0].progOrder;
            img.tiles[t].nLayers = img.tiles[0].nLayers;
            img.tiles[t].multiComp = img.tiles[0].multiComp;
          }

          for (int c = 0; c < img.nComps; ++c) {
            if (t!=0 || c!=0) {
              img.tiles[t].tileComps[c].style = img.tiles[0].tileComps[0].style;
              img.tiles[t].tileComps[c].nDecompLevels = img.tiles[0].tileComps[0].nDecompLevels;
              img.tiles[t].tileComps[c].codeBlockW = img.tiles[0].tileComps[0].codeBlockW;
              img.tiles[t].tileComps[c].codeBlockH = img.tiles[0].tileComps[0].codeBlockH;
              img.tiles[t].tileComps[c].codeBlockStyle = img.tiles[0].tileComps[0].codeBlockStyle;
              img.tiles[t].tileComps[c].transform = img.tiles[0].tileComps[0].transform;
            }
            img.tiles[t].tileComps[c].resLevels = new JPXResLevel[1 + img.tiles[t].tileComps[c].nDecompLevels];
            for (int r = 0; r <= img.tiles[t].tileComps[c].nDecompLevels; ++r) {
              img.tiles[t].tileComps[c].resLevels[r] = new JPXResLevel();
              img.tiles[t].tileComps[c].resLevels[r].precincts = null;
            }
          }
        }

        // With style bit 0x01 one byte per level gives precinct exponents, low nibble width and
        // high nibble height; otherwise both are 15.
        for (int r = 0; r <= img.tiles[0].tileComps[0].nDecompLevels; ++r) {
          if ((img.tiles[0].tileComps[0].style & 0x01) != 0) {
            if ((i = readUByte()) == JPXREADERROR) {
              return false;
            }
            img.tiles[0].tileComps[0].resLevels[r].precinctWidth = i & 0x0f;
            img.tiles[0].tileComps[0].resLevels[r].precinctHeight = (i >> 4) & 0x0f;
          } else {
            img.tiles[0].tileComps[0].resLevels[r].precinctWidth = 15;
            img.tiles[0].tileComps[0].resLevels[r].precinctHeight = 15;
          }
        }

        for (int t = 0; t < img.nXTiles * img.nYTiles; ++t) {
          for (int c = 0; c < img.nComps; ++c) {
            if(t!=0||c!=0)
              for (int r = 0; r <= img.tiles[t].tileComps[c].nDecompLevels; ++r) {
                img.tiles[t].tileComps[c].resLevels[r].precinctWidth = img.tiles[0].tileComps[0].resLevels[r].precinctWidth;
                img.tiles[t].tileComps[c].resLevels[r].precinctHeight = img.tiles[0].tileComps[0].resLevels[r].precinctHeight;
              }
          }
        }
        // haveCOD allows COC; the downsampling factor is recomputed now that the level count is
        // known.
        haveCOD = true;

        // compute the coarsest resolution reduction factor
        setDsFactor(img.tiles[0].tileComps[0].nDecompLevels);

        break;

      case 0x53: // COC - coding style component
        if (haveCOD == false) {
          return false;
        }
        n = 0;
        // The component index is two bytes when there are more than 256 components and one byte
        // otherwise.
        if (img.nComps > 256) {
          if ((n = readUWord()) == JPXREADERROR) {
            return false;
          }
        } else {
          if ((n = readUByte()) == JPXREADERROR) {
            return false;
          }
        }
        if (n >= img.nComps) {
          return false;
        }
        if ((i = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[n].nDecompLevels = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[n].codeBlockW = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[n].codeBlockH = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[n].codeBlockStyle = readUByte()) == JPXREADERROR ||
            (img.tiles[0].tileComps[n].transform = readUByte()) == JPXREADERROR) {
          return false;
        }
        if (img.tiles[0].tileComps[n].nDecompLevels > 32 ||
            img.tiles[0].tileComps[n].codeBlockW > 8 ||
            img.tiles[0].tileComps[n].codeBlockH > 8) {
          return false;
        }

        // Only bit 0x01 of the COC style replaces the default; the other style bits stay as COD
        // set them.
        img.tiles[0].tileComps[n].style = (img.tiles[0].tileComps[n].style & ~0x01) | (i & 0x01);
        img.tiles[0].tileComps[n].codeBlockW += 2;
        img.tiles[0].tileComps[n].codeBlockH += 2;

        // copy the component's coding style to the same component of every tile
        for (int t = 0; t < img.nXTiles * img.nYTiles; ++t) {
          if (t != 0) {
            img.tiles[t].tileComps[n].style = img.tiles[0].tileComps[n].style;
            img.tiles[t].tileComps[n].nDecompLevels = img.tiles[0].tileComps[n].nDecompLevels;
            img.tiles[t].tileComps[n].codeBlockW = img.tiles[0].tileComps[n].codeBlockW;
            img.tiles[t].tileComps[n].codeBlockH = img.tiles[0].tileComps[n].codeBlockH;
            img.tiles[t].tileComps[n].codeBlockStyle = img.tiles[0].tileComps[n].codeBlockStyle;
            img.tiles[t].tileComps[n].transform = img.tiles[0].tileComps[n].transform;
          }
          // Component n's levels are rebuilt in every tile; the array grows if needed and each
          // entry is a new object.
          img.tiles[t].tileComps[n].resLevels = reallocResLevelArray(img.tiles[t].tileComps[n].resLevels,
               1 + img.tiles[t].tileComps[n].nDecompLevels);
          for (int r = 0; r <= img.tiles[t].tileComps[n].nDecompLevels; ++r) {
            img.tiles[t].tileComps[n].resLevels[r] = new JPXResLevel();
            img.tiles[t].tileComps[n].resLevels[r].precincts = null;
          }
        }

        for (int r = 0; r <= img.tiles[0].tileComps[n].nDecompLevels; ++r) {
          if ((img.tiles[0].tileComps[n].style & 0x01) != 0) {
            if ((i = readUByte()) == JPXREADERROR) {
              return false;
            }
            img.tiles[0].tileComps[n].resLevels[r].precinctWidth = i & 0x0f;
            img.tiles[0].tileComps[n].resLevels[r].precinctHeight = (i >> 4) & 0x0f;
          } else {
            img.tiles[0].tileComps[n].resLevels[r].precinctWidth = 15;
            img.tiles[0].tileComps[n].resLevels[r].precinctHeight = 15;
          }
        }

        for (int t = 1; t < img.nXTiles * img.nYTiles; ++t) {
          for (int r = 0; r <= img.tiles[t].tileComps[n].nDecompLevels; ++r) {
            img.tiles[t].tileComps[n].resLevels[r].precinctWidth = img.tiles[0].tileComps[n].resLevels[r].precinctWidth;
            img.tiles[t].tileComps[n].resLevels[r].precinctHeight = img.tiles[0].tileComps[n].resLevels[r].precinctHeight;
          }
        }

        // compute the coarsest resolution reduction factor
        setDsFactor(img.tiles[0].tileComps[0].nDecompLevels);

        break;

      case 0x55: // TLM - tile-part lengths
        // These segments carry nothing this decoder uses and are skipped; hitting the end of the
        // stream fails.
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x57: // PLM - packet lengths, main header
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x5c: // QCD - quantization default
        if (sot == false) {
          return false;
        }

        if((img.tiles[0].tileComps[0].quantStyle = readUByte()) == JPXREADERROR) {
          return false;
        }
        // Low five bits select the quantization style, the top three hold guard bits used by
        // inverseTransform.
        if ((img.tiles[0].tileComps[0].quantStyle & 0x1f) == 0) {
          if (markerHdr.segLen <= 3) {
            return false;
          }
          // Style 0: one byte per band; the body length is segLen minus 2 length bytes and 1 style
          // byte.
          img.tiles[0].tileComps[0].nQuantSteps = markerHdr.segLen - 3;
          img.tiles[0].tileComps[0].quantSteps = reallocIntArray(img.tiles[0].tileComps[0].quantSteps,
                                                                 img.tiles[0].tileComps[0].nQuantSteps);
          for (int i2 = 0; i2 < img.tiles[0].tileComps[0].nQuantSteps; ++i2) {
            if ((img.tiles[0].tileComps[0].quantSteps[i2] = readUByte()) == JPXREADERROR) {
              return false;
            }
          }
        } else if ((img.tiles[0].tileComps[0].quantStyle & 0x1f) == 1) {
          // Style 1: one 16-bit value from which every band is derived.
          img.tiles[0].tileComps[0].nQuantSteps = 1;
          img.tiles[0].tileComps[0].quantSteps = reallocIntArray(img.tiles[0].tileComps[0].quantSteps,
                                                                 img.tiles[0].tileComps[0].nQuantSteps);
          if ((img.tiles[0].tileComps[0].quantSteps[0] = readUWord()) == JPXREADERROR) {
            return false;
          }
        } else if ((img.tiles[0].tileComps[0].quantStyle & 0x1f) == 2) {
          if (markerHdr.segLen < 5) {
            return false;
          }
          // Style 2: a 16-bit value per band. Example: segLen 19 gives (19 - 3) / 2 = 8 steps.
          img.tiles[0].tileComps[0].nQuantSteps = (markerHdr.segLen - 3) / 2;
          img.tiles[0].tileComps[0].quantSteps = reallocIntArray(img.tiles[0].tileComps[0].quantSteps,
                                                                 img.tiles[0].tileComps[0].nQuantSteps);
          for (int i2 = 0; i2 < img.tiles[0].tileComps[0].nQuantSteps; ++i2) {
            if ((img.tiles[0].tileComps[0].quantSteps[i2] = readUWord()) == JPXREADERROR) {
              return false;
            }
          }
        } else {
          return false;
        }

        // duplicate the first tile so all are the same (we need this for per component quantizer styles)
        for (int t = 0; t < img.nXTiles * img.nYTiles; ++t) {
          for (int c = 0; c < img.nComps; ++c) {
            if(t!=0||c!=0) {
              // Default quantization is copied to every tile and component, overriding any earlier
              // QCC.
              img.tiles[t].tileComps[c].quantStyle = img.tiles[0].tileComps[0].quantStyle;
              img.tiles[t].tileComps[c].nQuantSteps = img.tiles[0].tileComps[0].nQuantSteps;
              img.tiles[t].tileComps[c].quantSteps = reallocIntArray(img.tiles[t].tileComps[c].quantSteps,
                                                                     img.tiles[0].tileComps[0].nQuantSteps);
              for(i=0; i < img.tiles[0].tileComps[0].nQuantSteps; ++i) {
                img.tiles[t].tileComps[c].quantSteps[i] = img.tiles[0].tileComps[0].quantSteps[i];
              }
            }
          }
        }
        haveQCD = true;
        break;

      case 0x5d: // QCC - quantization component
        if (haveQCD == false) {
          return false;
        }
        n = 0;
        if (img.nComps > 256) {
          if ((n = readUWord()) == JPXREADERROR) {
            return false;
          }
        } else {
          if ((n = readUByte()) == JPXREADERROR) {
            return false;
          }
        }
        if (n >= img.nComps) {
          return false;
        }
        if ((img.tiles[0].tileComps[n].quantStyle = readUByte()) == JPXREADERROR) {
          return false;
        }
        if ((img.tiles[0].tileComps[n].quantStyle & 0x1f) == 0) {
          // QCC overhead is 4 bytes (length, one-byte index, style) or 5 with a two-byte index.
          // Example: three components, style 0, segLen 8 give 4 steps.
          if (markerHdr.segLen <= (img.nComps > 256 ? 5 : 4)) {
            return false;
          }
          img.tiles[0].tileComps[n].nQuantSteps = markerHdr.segLen - (img.nComps > 256 ? 5 : 4);
          img.tiles[0].tileComps[n].quantSteps =
            reallocIntArray(img.tiles[0].tileComps[n].quantSteps,
                            img.tiles[0].tileComps[n].nQuantSteps);
          for (i = 0; i < img.tiles[0].tileComps[n].nQuantSteps; ++i) {
            if ((img.tiles[0].tileComps[n].quantSteps[i] = readUByte()) == JPXREADERROR) {
              return false;
            }
          }
        } else if ((img.tiles[0].tileComps[n].quantStyle & 0x1f) == 1) {
          img.tiles[0].tileComps[n].nQuantSteps = 1;
          img.tiles[0].tileComps[n].quantSteps =
            reallocIntArray(img.tiles[0].tileComps[n].quantSteps,
                            img.tiles[0].tileComps[n].nQuantSteps);
          if ((img.tiles[0].tileComps[n].quantSteps[0] = readUWord()) == JPXREADERROR) {
            return false;
          }
        } else if ((img.tiles[0].tileComps[n].quantStyle & 0x1f) == 2) {
          if (markerHdr.segLen < (img.nComps > 256 ? 5 : 4) + 2) {
            return false;
          }
          img.tiles[0].tileComps[n].nQuantSteps = (markerHdr.segLen - (img.nComps > 256 ? 5 : 4)) / 2;
          img.tiles[0].tileComps[n].quantSteps =
            reallocIntArray(img.tiles[0].tileComps[n].quantSteps,
                            img.tiles[0].tileComps[n].nQuantSteps);
          for (i = 0; i < img.tiles[0].tileComps[n].nQuantSteps; ++i) {
            if ((img.tiles[0].tileComps[n].quantSteps[i] = readUWord()) == JPXREADERROR) {
              return false;
            }
          }
        } else {
          return false;
        }

        // copy the component's quantization to the same component of every other tile
        for (int t = 1; t < img.nXTiles * img.nYTiles; ++t) {
          // Only component n of the other tiles is updated; arrays grow but never shrink, so
          // nQuantSteps rather than length counts the valid steps.
          img.tiles[t].tileComps[n].quantStyle = img.tiles[0].tileComps[n].quantStyle;
          img.tiles[t].tileComps[n].nQuantSteps = img.tiles[0].tileComps[n].nQuantSteps;
          img.tiles[t].tileComps[n].quantSteps =
            reallocIntArray(img.tiles[t].tileComps[n].quantSteps,
                            img.tiles[0].tileComps[n].nQuantSteps);
          for(i=0; i < img.tiles[0].tileComps[n].nQuantSteps; ++i) {
            img.tiles[t].tileComps[n].quantSteps[i] = img.tiles[0].tileComps[n].quantSteps[i];
          }
        }
        break;

      case 0x5e: // RGN - region of interest
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x5f: // POC - progression order change
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x60: // PPM - packed packet headers, main header
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x63: // CRG - component registration
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x64: // COM - comment
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x90: // SOT - start of the first tile-part, end of the main header
        // SOT marks the end of the main header and the start of the first tile-part.
        done = true;
        break;

      default: // keep looking for a SOT marker (unknown marker segment)
        // Unknown segment; the end of the stream only stops the skip, and the next readMarkerHdr
        // then returns null and fails the loop.
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            break;
          }
        }
        break;
      }
    } while (done == false);

    // SIZ, COD and QCD are all required before any tile-part is read.
    if (sot == false) {
      return false;
    }
    if (haveCOD == false) {
      return false;
    }
    if (haveQCD == false) {
      return false;
    }

    // read the tiles
    done = false;
    // Each tile-part is read, then the next marker must be another SOT or the end-of-codestream
    // marker; cancellation is checked between tile-parts.
    do {
      if (!readTilePart(observerA)) {
        return false;
      }

      // read next marker
      if ((markerHdr = readMarkerHdr()) == null) {
        return false;
      }
      if (markerHdr.segType == 0xd9) { // EOC
        done = true;

      } else if (markerHdr.segType != 0x90) { // SOT
        return false;
      }

      if(done == false) {
        if(observerA != null && observerA.pdfCancelled()) {
          return false;
        }
      }
    } while (done == false);

    return true;
  }

  //------------------------------------------------------------------------
  // transformTile
  //------------------------------------------------------------------------

  boolean transformTile(JPXTile tile, PDFObserver observerA) {
    // A tile with no tile-part was never initialized, so readLine stops there.
    if(tile.init == false) {
      return false;
    }

    for(int d,c=0; c < img.nComps; ++c) {
      JPXTileComp tileComp = tile.tileComps[c];
      // Fresh arrays start at zero, which the bit-plane passes rely on as insignificant
      // coefficients.
      tileComp.data = new int[tileComp.dsW *tileComp.dsH];     // alloc the data
      // Finest level decoded; the dsLevelsToSkip levels above it are left out to downsample.
      int r = tileComp.nDecompLevels - dsLevelsToSkip;
      // Unless style 1 derives every step from one value, a step is needed for the lowest band and
      // three for each decoded level; r = 2 needs 7.
      if ((tileComp.quantStyle & 0x1f) != 1 && tileComp.nQuantSteps < 3 * r + 1) {
        return false;
      }
      // Levels, layers, subbands and blocks are visited in order so each block receives its layers
      // in sequence.
      for(d=0; d <= r; ++d) {
        JPXResLevel resLevel = tileComp.resLevels[d];
        JPXPrecinct precinct = resLevel.precincts[0];
        for(int l=0; l < tile.nLayers; ++l) {
          int s = (d == 0) ? (int)1 : (int)3;
          for(int s2=0; s2 < s; ++s2) {
            JPXSubband subband = precinct.subbands[s2];
            for(int yin = 0; yin < subband.nYCBs; ++yin) {
              for(int xin = 0; xin < subband.nXCBs; ++xin) {
                JPXCodeBlock codeBlock = subband.cbs[yin * subband.nXCBs + xin];
                if(l==0) {
                  // Sized for a full block of 1 << (codeBlockW + codeBlockH) samples, since shift
                  // binds looser than addition; exponents 6 and 6 give 4096.
                  codeBlock.touched = new char[1 << tileComp.codeBlockW + tileComp.codeBlockH];
                  // All blocks of one component write into the same data array at their own
                  // offsets.
                  codeBlock.coeffs = tileComp.data;     // alloc of data done before
                }
                // Offset 0 means no bytes for this layer; otherwise the stream is moved back to
                // the position saved during readTilePartData.
                if(codeBlock.dataOffset[l]!=0) {
                  bufStr.setPos(codeBlock.dataOffset[l]);
                  if (!readCodeBlockData(tileComp,d, s2,codeBlock,l)) {
                    return false;
                  }
                }
              }
            }
          }
        }
      }

      // Dequantization and the inverse wavelet run per component; the observer may cancel between
      // components.
      inverseTransform(tileComp);
      if(observerA != null && observerA.pdfCancelled()) {
        return false;
      }
    }

    // The colour transform needs all components decoded first.
    if(!inverseMultiCompAndDC(tile)) {
      return false;
    }

    if(observerA != null && observerA.pdfCancelled()) {
      return false;
    }

    return true;
  }

  //------------------------------------------------------------------------
  // read a tile-part
  //------------------------------------------------------------------------

  boolean readTilePart(PDFObserver observerA)
  {
    MarkerHdr markerHdr;
    int i;
    int tileIdx, tilePartLen, tilePartIdx, nTileParts;
    boolean isLastTilePart;
    int c2;
    boolean done2;

    // SOT fields: tile index, tile-part length, part index and part count.
    if ((tileIdx = readUWord()) == JPXREADERROR ||
        (tilePartLen = readULong()) == JPXREADERROR ||
        (tilePartIdx = readUByte()) == JPXREADERROR ||
        (nTileParts = readUByte()) == JPXREADERROR) {
      return false;
    }

    // Tile-parts after the first need a tile already set up by part 0.
    if (tileIdx >= img.nXTiles * img.nYTiles ||
        (tilePartIdx > 0 && !img.tiles[tileIdx].init)) {
      return false;
    }

    // A length of 0 marks a tile-part running to the end of the codestream; otherwise the 12 bytes
    // of marker, Lsot and SOT fields are subtracted, leaving the header and data bytes.
    isLastTilePart = (tilePartLen == 0);
    tilePartLen -= 12;

    done2 = false;
    do {
      if ((markerHdr = readMarkerHdr()) == null) {
        return false;
      }
      // Each header segment costs its 2 marker bytes plus its length; SOD has length 0 and costs
      // 2.
      tilePartLen -= 2 + markerHdr.segLen;
      switch (markerHdr.segType) {
      case 0x52: // COD - coding style default
        // A tile COD overrides this tile's components, mirroring the main header handling.
        if ((img.tiles[tileIdx].tileComps[0].style = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].progOrder = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].nLayers = readUWord()) == JPXREADERROR ||
            (img.tiles[tileIdx].multiComp = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[0].nDecompLevels = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[0].codeBlockW = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[0].codeBlockH = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[0].codeBlockStyle = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[0].transform = readUByte()) == JPXREADERROR) {
          return false;
        }
        if (img.tiles[tileIdx].nLayers == 0 ||
            img.tiles[tileIdx].tileComps[0].nDecompLevels > 32 ||
            img.tiles[tileIdx].tileComps[0].codeBlockW > 8 ||
            img.tiles[tileIdx].tileComps[0].codeBlockH > 8) {
          return false;
        }
        img.tiles[tileIdx].tileComps[0].codeBlockW += 2;
        img.tiles[tileIdx].tileComps[0].codeBlockH += 2;
        for (int c = 0; c < img.nComps; ++c) {
          if (c!=0) {
            img.tiles[tileIdx].tileComps[c].style = img.tiles[tileIdx].tileComps[0].style;
            img.tiles[tileIdx].tileComps[c].nDecompLevels = img.tiles[tileIdx].tileComps[0].nDecompLevels;
            img.tiles[tileIdx].tileComps[c].codeBlockW = img.tiles[tileIdx].tileComps[0].codeBlockW;
            img.tiles[tileIdx].tileComps[c].codeBlockH = img.tiles[tileIdx].tileComps[0].codeBlockH;
            img.tiles[tileIdx].tileComps[c].codeBlockStyle = img.tiles[tileIdx].tileComps[0].codeBlockStyle;
            img.tiles[tileIdx].tileComps[c].transform = img.tiles[tileIdx].tileComps[0].transform;
          }
          img.tiles[tileIdx].tileComps[c].resLevels = reallocResLevelArray(
            img.tiles[tileIdx].tileComps[c].resLevels,1 + img.tiles[tileIdx].tileComps[c].nDecompLevels);
          for (int r = 0; r <= img.tiles[tileIdx].tileComps[c].nDecompLevels; ++r) {
            img.tiles[tileIdx].tileComps[c].resLevels[r] = new JPXResLevel();
            img.tiles[tileIdx].tileComps[c].resLevels[r].precincts = null;
          }
        }
        for (int r = 0; r <= img.tiles[tileIdx].tileComps[0].nDecompLevels; ++r) {
          if ((img.tiles[tileIdx].tileComps[0].style & 0x01) != 0) {
            if ((i = readUByte()) == JPXREADERROR) {
              return false;
            }
            img.tiles[tileIdx].tileComps[0].resLevels[r].precinctWidth = i & 0x0f;
            img.tiles[tileIdx].tileComps[0].resLevels[r].precinctHeight = (i >> 4) & 0x0f;
          } else {
            img.tiles[tileIdx].tileComps[0].resLevels[r].precinctWidth = 15;
            img.tiles[tileIdx].tileComps[0].resLevels[r].precinctHeight = 15;
          }
        }
        for (int c = 1; c < img.nComps; ++c) {
          for (int r = 0; r <= img.tiles[tileIdx].tileComps[c].nDecompLevels; ++r) {
            img.tiles[tileIdx].tileComps[c].resLevels[r].precinctWidth = img.tiles[tileIdx].tileComps[0].resLevels[r].precinctWidth;
            img.tiles[tileIdx].tileComps[c].resLevels[r].precinctHeight = img.tiles[tileIdx].tileComps[0].resLevels[r].precinctHeight;
          }
        }
        break;

      case 0x53: // COC - coding style component
        c2 = 0;
        if (img.nComps > 256) {
          if ((c2 = readUWord()) == JPXREADERROR) {
            return false;
          }
        } else {
          if ((c2 = readUByte()) == JPXREADERROR) {
            return false;
          }
        }
        if (c2 >= img.nComps) {
          return false;
        }
        // A tile COC changes one component of this tile and rebuilds only its levels.
        if ((i = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[c2].nDecompLevels = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[c2].codeBlockW = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[c2].codeBlockH = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[c2].codeBlockStyle = readUByte()) == JPXREADERROR ||
            (img.tiles[tileIdx].tileComps[c2].transform = readUByte()) == JPXREADERROR) {
          return false;
        }
        if (img.tiles[tileIdx].tileComps[c2].nDecompLevels > 32 ||
            img.tiles[tileIdx].tileComps[c2].codeBlockW > 8 ||
            img.tiles[tileIdx].tileComps[c2].codeBlockH > 8) {
          return false;
        }
        img.tiles[tileIdx].tileComps[c2].style = (img.tiles[tileIdx].tileComps[c2].style & ~0x01) | (i & 0x01);
        img.tiles[tileIdx].tileComps[c2].codeBlockW += 2;
        img.tiles[tileIdx].tileComps[c2].codeBlockH += 2;

        img.tiles[tileIdx].tileComps[c2].resLevels = reallocResLevelArray(
          img.tiles[tileIdx].tileComps[c2].resLevels, 1 +
                                                       img.tiles[tileIdx].tileComps[c2].nDecompLevels);
        for (int r = 0; r <= img.tiles[tileIdx].tileComps[c2].nDecompLevels; ++r) {
          img.tiles[tileIdx].tileComps[c2].resLevels[r] = new JPXResLevel();
          img.tiles[tileIdx].tileComps[c2].resLevels[r].precincts = null;
        }
        for (int r = 0; r <= img.tiles[tileIdx].tileComps[c2].nDecompLevels; ++r) {
          if ((img.tiles[tileIdx].tileComps[c2].style & 0x01) != 0) {
            if ((i = readUByte()) == JPXREADERROR) {
              return false;
            }
            img.tiles[tileIdx].tileComps[c2].resLevels[r].precinctWidth = i & 0x0f;
            img.tiles[tileIdx].tileComps[c2].resLevels[r].precinctHeight = (i >> 4) & 0x0f;
          } else {
            img.tiles[tileIdx].tileComps[c2].resLevels[r].precinctWidth = 15;
            img.tiles[tileIdx].tileComps[c2].resLevels[r].precinctHeight = 15;
          }
        }
        break;

      case 0x5c: // QCD - quantization default
        // A tile QCD is copied from component 0 to every component of this tile.
        if ((img.tiles[tileIdx].tileComps[0].quantStyle = readUByte()) == JPXREADERROR) {
          return false;
        }
        if ((img.tiles[tileIdx].tileComps[0].quantStyle & 0x1f) == 0) {
          if (markerHdr.segLen <= 3) {
            return false;
          }
          img.tiles[tileIdx].tileComps[0].nQuantSteps = markerHdr.segLen - 3;
          img.tiles[tileIdx].tileComps[0].quantSteps =
            reallocIntArray(img.tiles[tileIdx].tileComps[0].quantSteps,
                            img.tiles[tileIdx].tileComps[0].nQuantSteps);
          for (int i2 = 0; i2 < img.tiles[tileIdx].tileComps[0].nQuantSteps; ++i2) {
            if ((img.tiles[tileIdx].tileComps[0].quantSteps[i2] = readUByte()) == JPXREADERROR) {
              return false;
            }
          }
        } else if ((img.tiles[tileIdx].tileComps[0].quantStyle & 0x1f) == 1) {
          img.tiles[tileIdx].tileComps[0].nQuantSteps = 1;
          img.tiles[tileIdx].tileComps[0].quantSteps =
            reallocIntArray(img.tiles[tileIdx].tileComps[0].quantSteps,
                            img.tiles[tileIdx].tileComps[0].nQuantSteps);
          if ((img.tiles[tileIdx].tileComps[0].quantSteps[0] = readUWord()) == JPXREADERROR) {
            return false;
          }
        } else if ((img.tiles[tileIdx].tileComps[0].quantStyle & 0x1f) == 2) {
          if (markerHdr.segLen < 5) {
            return false;
          }
          img.tiles[tileIdx].tileComps[0].nQuantSteps = (markerHdr.segLen - 3) / 2;
          img.tiles[tileIdx].tileComps[0].quantSteps =
            reallocIntArray(img.tiles[tileIdx].tileComps[0].quantSteps,
                            img.tiles[tileIdx].tileComps[0].nQuantSteps);
          for (int i2 = 0; i2 < img.tiles[tileIdx].tileComps[0].nQuantSteps; ++i2) {
            if ((img.tiles[tileIdx].tileComps[0].quantSteps[i2] = readUWord()) == JPXREADERROR) {
              return false;
            }
          }
        } else {
          return false;
        }
        for (int c3 = 1; c3 < img.nComps; ++c3) {
          img.tiles[tileIdx].tileComps[c3].quantStyle = img.tiles[tileIdx].tileComps[0].quantStyle;
          img.tiles[tileIdx].tileComps[c3].nQuantSteps = img.tiles[tileIdx].tileComps[0].nQuantSteps;
          img.tiles[tileIdx].tileComps[c3].quantSteps =
            reallocIntArray(img.tiles[tileIdx].tileComps[c3].quantSteps,
                            img.tiles[tileIdx].tileComps[0].nQuantSteps);
          for(i=0; i < img.tiles[tileIdx].tileComps[0].nQuantSteps; ++i) {
            img.tiles[tileIdx].tileComps[c3].quantSteps[i] = img.tiles[tileIdx].tileComps[0].quantSteps[i];
          }
        }
        break;

      case 0x5d: // QCC - quantization component
        c2 = 0;
        if (img.nComps > 256) {
          if ((c2 = readUWord()) == JPXREADERROR) {
            return false;
          }
        } else {
          if ((c2 = readUByte()) == JPXREADERROR) {
            return false;
          }
        }
        if (c2 >= img.nComps) {
          return false;
        }
        // A tile QCC changes only component c2 of this tile.
        if ((img.tiles[tileIdx].tileComps[c2].quantStyle = readUByte())==JPXREADERROR) {
          return false;
        }
        if ((img.tiles[tileIdx].tileComps[c2].quantStyle & 0x1f) == 0) {
          if (markerHdr.segLen <= (img.nComps > 256 ? 5 : 4)) {
            return false;
          }
          img.tiles[tileIdx].tileComps[c2].nQuantSteps = markerHdr.segLen - (img.nComps > 256 ? 5 : 4);
          img.tiles[tileIdx].tileComps[c2].quantSteps =
            reallocIntArray(img.tiles[tileIdx].tileComps[c2].quantSteps,
                            img.tiles[tileIdx].tileComps[c2].nQuantSteps);
          for (int i2 = 0; i2 < img.tiles[tileIdx].tileComps[c2].nQuantSteps; ++i2) {
            if ((img.tiles[tileIdx].tileComps[c2].quantSteps[i2] = readUByte())==JPXREADERROR) {
              return false;
            }
          }
        } else if ((img.tiles[tileIdx].tileComps[c2].quantStyle & 0x1f) == 1) {
          img.tiles[tileIdx].tileComps[c2].nQuantSteps = 1;
          img.tiles[tileIdx].tileComps[c2].quantSteps =
            reallocIntArray(img.tiles[tileIdx].tileComps[c2].quantSteps,
                            img.tiles[tileIdx].tileComps[c2].nQuantSteps);
          if ((img.tiles[tileIdx].tileComps[c2].quantSteps[0] = readUWord())==JPXREADERROR) {
            return false;
          }
        } else if ((img.tiles[tileIdx].tileComps[c2].quantStyle & 0x1f) == 2) {
          if (markerHdr.segLen < (img.nComps > 256 ? 5 : 4) + 2) {
            return false;
          }
          img.tiles[tileIdx].tileComps[c2].nQuantSteps =
            (markerHdr.segLen - (img.nComps > 256 ? 5 : 4)) / 2;
          img.tiles[tileIdx].tileComps[c2].quantSteps =
            reallocIntArray(img.tiles[tileIdx].tileComps[c2].quantSteps,
                            img.tiles[tileIdx].tileComps[c2].nQuantSteps);
          for (int i2 = 0; i2 < img.tiles[tileIdx].tileComps[c2].nQuantSteps; ++i2) {
            if ((img.tiles[tileIdx].tileComps[c2].quantSteps[i2] = readUWord())==JPXREADERROR) {
              return false;
            }
          }
        } else {
          return false;
        }
        break;

      case 0x5e: // RGN - region of interest
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x5f: // POC - progression order change
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x61: // PPT - packed packet headers, tile part header
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x58: // PLT - packet lengths, tile-part header
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x64: // COM - comment
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            return false;
          }
        }
        break;

      case 0x93: // SOD - start of data
        // SOD ends the tile-part header; the packets follow.
        done2 = true;
        break;

      default: // unknown marker segment
        for (int i2 = 0; i2 < markerHdr.segLen - 2; ++i2) {
          if (bufStr.getChar() == -1) {
            break;
          }
        }
        break;
      }
    } while (done2 == false);

    // Geometry and block offsets are built once, from the settings in force when part 0 is read.
    if (tilePartIdx == 0) {
      initializeTile(tileIdx);
      initializeTileDsFactor(tileIdx);
    }

    // read tile data
    return readTilePartData(tileIdx, tilePartLen, isLastTilePart,observerA);
  }

  void initializeTile(int tileIdx) {
    JPXResLevel resLevel;
    JPXPrecinct precinct;
    JPXSubband subband;
    int numNodes;
    int cbX0, cbY0;
    int d,l,b,p;

    img.tiles[tileIdx].init = true;
    // Tile row and column from the row-major index.
    int numYTiles = tileIdx / img.nXTiles;
    int numXTiles = tileIdx % img.nXTiles;
    // Nominal tile bounds are clipped to the image area.
    if ((img.tiles[tileIdx].x0 = img.xTileOffset + numXTiles * img.xTileSize) < img.xOffset) {
      img.tiles[tileIdx].x0 = img.xOffset;
    }
    if ((img.tiles[tileIdx].y0 = img.yTileOffset + numYTiles * img.yTileSize) < img.yOffset) {
      img.tiles[tileIdx].y0 = img.yOffset;
    }
    if ((img.tiles[tileIdx].x1 = img.xTileOffset + (numXTiles + 1) * img.xTileSize) > img.xSize) {
      img.tiles[tileIdx].x1 = img.xSize;
    }
    if ((img.tiles[tileIdx].y1 = img.yTileOffset + (numYTiles + 1) * img.yTileSize) > img.ySize) {
      img.tiles[tileIdx].y1 = img.ySize;
    }
    img.tiles[tileIdx].comp = 0;
    img.tiles[tileIdx].res = 0;
    img.tiles[tileIdx].precinct = 0;
    img.tiles[tileIdx].layer = 0;
    img.tiles[tileIdx].maxNDecompLevels = 0;
    for (int c=0; c < img.nComps; ++c) {
      JPXTileComp tileComp = img.tiles[tileIdx].tileComps[c];
      if (tileComp.nDecompLevels > img.tiles[tileIdx].maxNDecompLevels) {
        img.tiles[tileIdx].maxNDecompLevels = tileComp.nDecompLevels;
      }
      // Ceiling division by the separation. Example: x0 0, x1 1000 and hSep 2 give 0 to 500.
      tileComp.x0 = (img.tiles[tileIdx].x0 + tileComp.hSep - 1) / tileComp.hSep;
      tileComp.y0 = (img.tiles[tileIdx].y0 + tileComp.vSep - 1) / tileComp.vSep;
      tileComp.x1 = (img.tiles[tileIdx].x1 + tileComp.hSep - 1) / tileComp.hSep;
      tileComp.y1 = (img.tiles[tileIdx].y1 + tileComp.vSep - 1) / tileComp.vSep;
      tileComp.w = tileComp.x1 - tileComp.x0;
      tileComp.cbW = 1 << tileComp.codeBlockW;
      tileComp.cbH = 1 << tileComp.codeBlockH;
      int i = (tileComp.x1 - tileComp.x0 > tileComp.y1 - tileComp.y0)
        ? (int)(tileComp.x1 - tileComp.x0) : (int)(tileComp.y1 - tileComp.y0);
      // One row or column plus 8 slots, because inverseTransform1D starts at offset 3 or 4 and
      // extends the signal four samples past its end.
      tileComp.buf = new int[i + 8];

      for (d=0; d <= tileComp.nDecompLevels; ++d) {
        resLevel = tileComp.resLevels[d];
        // i counts halvings from the component grid: nDecompLevels for level 0, nDecompLevels - d
        // + 1 for level d. Example: 5 levels and x1 1000 give level 0 x1 = (1000 + 31) >> 5 = 32.
        i = (d == 0) ? tileComp.nDecompLevels : tileComp.nDecompLevels - d + 1;
        resLevel.x0 = (tileComp.x0 + (1 << i) - 1) >> i;
        resLevel.y0 = (tileComp.y0 + (1 << i) - 1) >> i;
        resLevel.x1 = (tileComp.x1 + (1 << i) - 1) >> i;
        resLevel.y1 = (tileComp.y1 + (1 << i) - 1) >> i;
        if (d == 0) {
          resLevel.bx0[0] = resLevel.x0;
          resLevel.by0[0] = resLevel.y0;
          resLevel.bx1[0] = resLevel.x1;
          resLevel.by1[0] = resLevel.y1;
        } else {
          // Subbands at levels above 0: index 0 is offset half a step horizontally, index 1
          // vertically, index 2 both. Example: i 1 and x1 1000 give bx1[0] = (1000 - 1 + 2 - 1) >>
          // 1 = 500.
          resLevel.bx0[0] = (tileComp.x0 - (1 << (i - 1)) + (1 << i) - 1) >> i;
          resLevel.by0[0] = resLevel.y0;
          resLevel.bx1[0] = (tileComp.x1 - (1 << (i - 1)) + (1 << i) - 1) >> i;
          resLevel.by1[0] = resLevel.y1;
          resLevel.bx0[1] = resLevel.x0;
          resLevel.by0[1] = (tileComp.y0 - (1 << (i - 1)) + (1 << i) - 1) >> i;
          resLevel.bx1[1] = resLevel.x1;
          resLevel.by1[1] = (tileComp.y1 - (1 << (i - 1)) + (1 << i) - 1) >> i;
          resLevel.bx0[2] = (tileComp.x0 - (1 << (i - 1)) + (1 << i) - 1) >> i;
          resLevel.by0[2] = (tileComp.y0 - (1 << (i - 1)) + (1 << i) - 1) >> i;
          resLevel.bx1[2] = (tileComp.x1 - (1 << (i - 1)) + (1 << i) - 1) >> i;
          resLevel.by1[2] = (tileComp.y1 - (1 << (i - 1)) + (1 << i) - 1) >> i;
        }
        // a single precinct covers the whole resolution level
        resLevel.precincts = new JPXPrecinct[1];
        // Exactly one precinct covering the whole level.
        for (p=0; p < 1; ++p) {
          resLevel.precincts[p] = new JPXPrecinct();
          precinct = resLevel.precincts[p];
          precinct.x0 = resLevel.x0;
          precinct.y0 = resLevel.y0;
          precinct.x1 = resLevel.x1;
          precinct.y1 = resLevel.y1;
          int nSubbands = (d == 0) ? (int)1 :(int) 3;
          precinct.subbands = new JPXSubband[nSubbands];
          for (b=0; b < nSubbands; ++b) {
            precinct.subbands[b] = new JPXSubband();
            subband = precinct.subbands[b];
            subband.x0 = resLevel.bx0[b];
            subband.y0 = resLevel.by0[b];
            subband.x1 = resLevel.bx1[b];
            subband.y1 = resLevel.by1[b];
            // Block count runs from the grid cell holding x0 to the one holding x1 - 1. Example:
            // x0 0, x1 500 and exponent 6 give (500 + 63) >> 6 = 8.
            subband.nXCBs = ((subband.x1 + (1 << tileComp.codeBlockW) - 1) >> tileComp.codeBlockW) -
                            (subband.x0 >> tileComp.codeBlockW);
            subband.nYCBs = ((subband.y1 + (1 << tileComp.codeBlockH) - 1) >> tileComp.codeBlockH) -
                            (subband.y0 >> tileComp.codeBlockH);
            int maxCBs = (subband.nXCBs > subband.nYCBs) ? (int)subband.nXCBs :(int) subband.nYCBs;
            // maxTTLevel is ceil(log2(maxCBs)): 8 blocks give 3 levels.
            subband.maxTTLevel = 0;
            for (int i2 = maxCBs-1; i2 > 0; i2 >>= 1) {
              ++subband.maxTTLevel;
            }
            // Nodes over all tag tree levels; an 8 x 8 grid gives 1 + 4 + 16 + 64 = 85.
            numNodes = 0;
            for (int lvl = subband.maxTTLevel; lvl >= 0; --lvl) {
              numNodes += ((subband.nXCBs + (1 << lvl) - 1) >> lvl) *
                          ((subband.nYCBs + (1 << lvl) - 1) >> lvl);
            }
            subband.inclusion = new JPXTagTreeNode[numNodes];
            subband.zeroBitPlane = new JPXTagTreeNode[numNodes];
            for (int i2 = 0; i2 < numNodes; ++i2) {
              subband.inclusion [i2] = new JPXTagTreeNode ();
              subband.inclusion[i2].finished = false;
              subband.inclusion[i2].val = 0;
              subband.zeroBitPlane [i2] = new JPXTagTreeNode ();
              subband.zeroBitPlane[i2].finished = false;
              subband.zeroBitPlane[i2].val = 0;
            }
            subband.cbs = new JPXCodeBlock[subband.nXCBs * subband.nYCBs];

            cbX0 = subband.x0 >> tileComp.codeBlockW;
            cbY0 = subband.y0 >> tileComp.codeBlockH;
            JPXCodeBlock[] subband_cbs = subband.cbs;
            int subband_cbs_index = 0;
            for (int yin = 0; yin < subband.nYCBs; ++yin) {
              for (int xin = 0; xin < subband.nXCBs; ++xin, subband_cbs_index++) {
                JPXCodeBlock codeBlock = subband_cbs[subband_cbs_index] = new JPXCodeBlock ();
                // Blocks align to the code-block grid and are clipped to the subband, so edge
                // blocks are smaller and can be empty.
                codeBlock.x0 = (cbX0 + xin) << tileComp.codeBlockW;
                codeBlock.x1 = codeBlock.x0 + tileComp.cbW;
                if (subband.x0 > codeBlock.x0) codeBlock.x0 = subband.x0;
                if (subband.x1 < codeBlock.x1) codeBlock.x1 = subband.x1;
                codeBlock.y0 = (cbY0 + yin) << tileComp.codeBlockH;
                codeBlock.y1 = codeBlock.y0 + tileComp.cbH;
                if (subband.y0 > codeBlock.y0) codeBlock.y0 = subband.y0;
                if (subband.y1 < codeBlock.y1) codeBlock.y1 = subband.y1;
                codeBlock.seen = false;
                // Start state for packet parsing and decoding: lBlock 3, cleanup pass first, no
                // zero planes known.
                codeBlock.lBlock = 3;
                codeBlock.nextPass = jpxPassCleanup;
                codeBlock.nZeroBitPlanes = 0;
                codeBlock.nCodingPasses = new int[img.tiles[tileIdx].nLayers];
                codeBlock.dataLenSize = new int[img.tiles[tileIdx].nLayers];
                for (l = 0; l < img.tiles[tileIdx].nLayers; ++l) {
                  codeBlock.dataLenSize[l] = 1;
                }
                // One length slot per layer, grown in readTilePartData when passes are terminated
                // separately.
                codeBlock.dataLen = new int[img.tiles[tileIdx].nLayers][1];
                codeBlock.dataOffset = new int[img.tiles[tileIdx].nLayers];
              }
            }
          }
        }
      }
    }
  }

  // set up info for rows/cols that need to be ignored due to the
  // reduced resolution
  void initializeTileDsFactor(int tileIdx)
  {
    // Placement uses dsW as stride, so this has to run after dsFactor is final and before any
    // block is decoded.
    for (int i, d, xin, yin, tmp, b, p, c = 0; c < img.nComps;++c) {
      JPXTileComp tileComp = img.tiles[tileIdx].tileComps[c];
      // Component size after downsampling, rounded up.
      tileComp.dsW = (tileComp.w + dsFactor - 1) / dsFactor;
      tileComp.dsH = (tileComp.y1 - tileComp.y0 + dsFactor - 1) / dsFactor;
      for (d=0; d <= tileComp.nDecompLevels; ++d) {
        JPXResLevel resLevel = tileComp.resLevels[d];
        for (p=0; p < 1; ++p) {
          JPXPrecinct precinct = resLevel.precincts[p];
          i = (d == 0) ? (int)1 :(int) 3;
          for (b=0; b < i; ++b) {
            JPXSubband subband = precinct.subbands[b];
            tmp = 0;
            // Within data, the lower resolution fills the top-left area; subband 0 sits right of
            // it (past bx1[1] - bx0[1] columns), subband 1 below it (past by1[0] - by0[0] rows),
            // subband 2 diagonally.
            if (d != 0) {
              if (b == 0) {
                tmp = resLevel.bx1[1] - resLevel.bx0[1];
              } else if (b == 1) {
                tmp = (resLevel.by1[0] - resLevel.by0[0]) * tileComp.dsW;
              } else {
                tmp = (resLevel.by1[0] - resLevel.by0[0]) * tileComp.dsW +
                  resLevel.bx1[1] - resLevel.bx0[1];
              }
            }
            JPXCodeBlock[] subband_cbs = subband.cbs;
            int subband_cbs_index = 0;
            for (yin = 0; yin < subband.nYCBs; ++yin) {
              for (xin = 0; xin < subband.nXCBs; ++xin, subband_cbs_index++) {
                JPXCodeBlock codeBlock = subband_cbs[subband_cbs_index];
                // Block offset is its subband's offset plus its row and column inside the subband.
                codeBlock.coeffsOffset = tmp + (codeBlock.y0 - subband.y0) * tileComp.dsW +
                  (codeBlock.x0 - subband.x0);
              }
            }
          }
        }
      }
    }
  }

  //------------------------------------------------------------------------
  // read tile-parts for a tile
  //------------------------------------------------------------------------

  boolean readTilePartData(int tileIdx, int tilePartLen,
                           boolean isLastTilePart,
                           PDFObserver observerA) {
    JPXTile tile;
    JPXTileComp tileComp;
    JPXResLevel resLevel;
    int bit, dataLen;

    tile = img.tiles[tileIdx];
    // Each iteration reads one packet at the tile's cursor.
    while (isLastTilePart || tilePartLen != 0) {
      // read packet header
      tileComp = tile.tileComps[tile.comp];
      resLevel = tileComp.resLevels[tile.res];
      JPXPrecinct precinct = resLevel.precincts[tile.precinct];
      // The bit reader may use only the bytes still left in this tile-part.
      startBitBuf(tilePartLen);
      // Style bit 0x02 allows SOP markers before packets and bit 0x04 EPH markers after headers.
      if ((tileComp.style & 0x02) != 0) {
        skipSOP();
      }
      if ((bit = readBits(1)) == JPXREADERROR) {
        return false;
      }
      // A first bit of 0 means an empty packet; no block is included.
      if (bit == 0) {
        // empty packet
        for (int c = 0; c < ((tile.res == 0) ? 1 : 3); ++c) {
          JPXSubband subband = precinct.subbands[c];
          for (int i = 0; i < subband.nYCBs; ++i) {
            for (int j = 0; j < subband.nXCBs; ++j) {
              subband.cbs[i * subband.nXCBs + j].included = 0;
            }
          }
        }
      } else {
        for (int c = 0; c < ((tile.res == 0) ? 1 : 3); ++c) {
          JPXSubband subband = precinct.subbands[c];
          for (int i = 0; i < subband.nYCBs; ++i) {
            for (int j = 0; j < subband.nXCBs; ++j) {
              JPXCodeBlock codeBlock = subband.cbs[i * subband.nXCBs + j];
              // Blocks clipped to nothing are never included and read no bits.
              if (codeBlock.x0 >= codeBlock.x1 || codeBlock.y0 >= codeBlock.y1) {
                codeBlock.included = 0;
              }
              else {
                if (!codeBlock.seen) {
                  // inclusion tag tree
                  dataLen = 0;

                  // Inclusion tag tree walk from root to leaf: nn is the offset of level m's first
                  // node and k the ancestor of block (i, j). Bits are read while the node is
                  // unfinished and its value does not exceed the layer; the block is included only
                  // when every level resolves within the current layer, leaving m below 0.
                  int nn = 0;
                  int m;
                  for (m = subband.maxTTLevel; m >= 0; --m) {
                    int x1 = ((subband.nXCBs + (1 << m) - 1) >> m);
                    int x2 = ((subband.nYCBs + (1 << m) - 1) >> m);
                    int k = nn + (i >> m) * x1 + (j >> m);
                    // An unvisited node takes its parent's value as a starting lower bound.
                    if (!subband.inclusion[k].finished &&
                        subband.inclusion[k].val == 0) {
                      subband.inclusion[k].val = dataLen;
                    } else {
                      dataLen = subband.inclusion[k].val;
                    }
                    while (!subband.inclusion[k].finished &&
                           dataLen <= tile.layer) {
                      if ((bit = readBits(1)) == JPXREADERROR) {
                        return false;
                      }
                      if (bit != 0) {
                        subband.inclusion[k].finished = true;
                      } else {
                        ++dataLen;
                      }
                    }
                    subband.inclusion[k].val = dataLen;
                    // A value past the current layer means not included yet; the node keeps it for
                    // later layers.
                    if (dataLen > tile.layer) {
                      break;
                    }
                    nn += x1 * x2;
                  }
                  codeBlock.included = m < 0 ? 1 : 0;
                } else {
                  if ((codeBlock.included = readBits(1)) == JPXREADERROR) {
                    return false;
                  }
                }
                if (codeBlock.included != 0) {
                  if (!codeBlock.seen) {
                    // zero bit-plane tag tree
                    dataLen = 0;

                    int nn = 0;
                    for (int m = subband.maxTTLevel; m >= 0; --m) {
                      int x1 = ((subband.nXCBs + (1 << m) - 1) >> m);
                      int x2 = ((subband.nYCBs + (1 << m) - 1) >> m) ;
                      int k = nn + (i >> m) * x1 + (j >> m);
                      if (!subband.zeroBitPlane[k].finished &&
                          subband.zeroBitPlane[k].val == 0) {
                        subband.zeroBitPlane[k].val = dataLen;
                      } else {
                        dataLen = subband.zeroBitPlane[k].val;
                      }
                      // The zero bit-plane tree is decoded to completion; the leaf value becomes
                      // nZeroBitPlanes.
                      while (!subband.zeroBitPlane[k].finished) {
                        if ((bit = readBits(1)) == JPXREADERROR) {
                          return false;
                        }
                        if (bit != 0) {
                          subband.zeroBitPlane[k].finished = true;
                        } else {
                          ++dataLen;
                        }
                      }
                      subband.zeroBitPlane[k].val = dataLen;
                      nn += x1 * x2;
                    }
                    codeBlock.nZeroBitPlanes = dataLen;
                  }
                  // number of coding passes
                  if ((bit = readBits(1)) == JPXREADERROR) {
                    return false;
                  }
                  // Pass count code: 0 gives 1; 10 gives 2; 11 then 2 bits 0-2 gives 3-5; 11 11
                  // then 5 bits below 31 gives 6-36; otherwise 7 more bits give 37-164.
                  if (bit != 0) {
                    if ((bit = readBits(1)) == JPXREADERROR) {
                      return false;
                    }
                    if (bit != 0) {
                      if ((bit = readBits(2)) == JPXREADERROR) {
                        return false;
                      }
                      if (bit < 3) {
                        codeBlock.nCodingPasses[tile.layer] = 3 + bit;
                      } else {
                        if ((bit = readBits(5)) == JPXREADERROR) {
                          return false;
                        }
                        if (bit < 31) {
                          codeBlock.nCodingPasses[tile.layer] = 6 + bit;
                        } else {
                          if ((bit = readBits(7)) == JPXREADERROR) {
                            return false;
                          }
                          codeBlock.nCodingPasses[tile.layer] = 37 + bit;
                        }
                      }
                    } else {
                      codeBlock.nCodingPasses[tile.layer] = 2;
                    }
                  } else {
                    codeBlock.nCodingPasses[tile.layer] = 1;
                  }
                  // Each leading 1 bit raises lBlock by one; a 0 ends the run.
                  while (true) {
                    if ((bit = readBits(1)) == JPXREADERROR) {
                      return false;
                    }
                    if (bit == 0) {
                      break;
                    }
                    ++codeBlock.lBlock;
                  }

                  // Style 0x04 terminates every pass, so each pass has its own length of lBlock
                  // bits; the row is grown to the pass count when short.
                  if ((tileComp.codeBlockStyle & 0x04) != 0) {
                    if (codeBlock.nCodingPasses[tile.layer] > codeBlock.dataLenSize[tile.layer]) {
                      int[] dataLen2 = new int[codeBlock.nCodingPasses[tile.layer]];
                      System.arraycopy(codeBlock.dataLen[tile.layer],0,dataLen2,0,codeBlock.dataLenSize[tile.layer]);
                      codeBlock.dataLen[tile.layer] = dataLen2;
                      codeBlock.dataLenSize[tile.layer] = codeBlock.nCodingPasses[tile.layer];
                    }
                    for (int k = 0; k < codeBlock.nCodingPasses[tile.layer]; ++k) {
                      if ((codeBlock.dataLen[tile.layer][k] = readBits(codeBlock.lBlock)) == JPXREADERROR) {
                        return false;
                      }
                    }
                  } else {
                    // Otherwise one length of lBlock + floor(log2(passes)) bits. Example: 5 passes
                    // and lBlock 3 use 5 bits.
                    dataLen = codeBlock.lBlock;
                    for (int k = codeBlock.nCodingPasses[tile.layer] >> 1; k != 0; k >>= 1) {
                      ++dataLen;
                    }
                    if ((codeBlock.dataLen[tile.layer][0] = readBits(dataLen)) == JPXREADERROR) {
                      return false;
                    }
                  }
                }
              }
            }
          }
        }
      }
      if ((tileComp.style & 0x04) != 0) {
        skipEPH();
      }
      // Consumes a pending stuffed byte and returns the bytes left; code-block bytes follow in
      // block order.
      tilePartLen = finishBitBuf();

      // remember where each code block's data starts and skip it
      for (int c = 0; c < ((tile.res == 0) ? 1 : 3); ++c) {
        JPXSubband subband = precinct.subbands[c];
        for (int i = 0; i < subband.nYCBs; ++i) {
          for (int j = 0; j < subband.nXCBs; ++j) {
            JPXCodeBlock codeBlock = subband.cbs[i * subband.nXCBs + j];
            if (codeBlock.included != 0) {
              // Only the position is recorded and the bytes skipped; decoding happens later in
              // transformTile. seen makes later packets use a single inclusion bit.
              codeBlock.dataOffset[tile.layer] = bufStr.getPos();
              if ((tileComp.codeBlockStyle & 0x04) != 0) {
                for (int k = 0; k < codeBlock.nCodingPasses[tile.layer]; ++k) {
                  tilePartLen -= codeBlock.dataLen[tile.layer][k];
                  bufStr.skipChars (codeBlock.dataLen[tile.layer][k]);
                }
              } else {
                tilePartLen -= codeBlock.dataLen[tile.layer][0];
                bufStr.skipChars (codeBlock.dataLen[tile.layer][0]);
              }
              codeBlock.seen = true;
            }
          }
        }
      }

      // next packet in progression order
      switch (tile.progOrder) {
      // Order 0: component changes fastest, then resolution, then layer.
      case 0:
        if (++tile.comp == img.nComps) {
          tile.comp = 0;
          if(++tile.res == tile.maxNDecompLevels + 1) {
            tile.res = 0;
            if (++tile.layer == tile.nLayers) {
              tile.layer = 0;
            }
          }
        }
        break;
      // Order 1: component fastest, then layer, then resolution.
      case 1:
        if (++tile.comp == img.nComps) {
          tile.comp = 0;
          if (++tile.layer == tile.nLayers) {
            tile.layer = 0;
            if (++tile.res == tile.maxNDecompLevels + 1) {
              tile.res = 0;
            }

          }
        }
        break;
      // Order 2: layer fastest, then component, then resolution.
      case 2:
        if (++tile.layer == tile.nLayers) {
          tile.layer = 0;
          if (++tile.comp == img.nComps) {
            tile.comp = 0;
            if (++tile.res == tile.maxNDecompLevels + 1) {
              tile.res = 0;
            }
          }
        }
        break;
      // Order 3: layer fastest, then resolution, then component.
      case 3:
        if (++tile.layer == tile.nLayers) {
          tile.layer = 0;
          if (++tile.res == tile.maxNDecompLevels + 1) {
            tile.res = 0;
            if (++tile.comp == img.nComps) {
              tile.comp = 0;
            }
          }
        }
        break;
      // Order 4 advances the same counters as order 3; precinct is never advanced because each
      // level has one.
      case 4:
        if (++tile.layer == tile.nLayers) {
          tile.layer = 0;
          if (++tile.res == tile.maxNDecompLevels + 1) {
            tile.res = 0;
            if (++tile.comp == img.nComps) {
              tile.comp = 0;
            }
          }
        }
        break;
      default:
        break;
      }
      if(observerA != null && observerA.pdfCancelled()) {
        return false;
      }
    }

    return true;
  }

  //------------------------------------------------------------------------
  // read code block data
  //------------------------------------------------------------------------
  boolean readCodeBlockData(JPXTileComp tileComp,
                            int dsLevel, int subband,
                            JPXCodeBlock codeBlock, int layer) {
    // On a block's first data the decoder starts on the first segment and three contexts get their
    // start states; later layers restart on this layer's length and keep the statistics.
    if (codeBlock.arithDecoder == null) {
      codeBlock.arithDecoder = new JArithmeticDecoder();
      codeBlock.arithDecoder.setStream(bufStr, codeBlock.dataLen[layer][0]);
      codeBlock.arithDecoder.start();
      codeBlock.stats = new JArithmeticDecoderStats(jpxNContexts);
      codeBlock.stats.setEntry(jpxContextSigProp, 4, 0);
      codeBlock.stats.setEntry(jpxContextRunLength, 3, 0);
      codeBlock.stats.setEntry(jpxContextUniform, 46, 0);
    }
    else {
      codeBlock.arithDecoder.restart(codeBlock.dataLen[layer][0]);
    }
    // nCodingPasses passes run, continuing the pass cycle where the previous layer stopped.
    for (int pass = 0; pass < codeBlock.nCodingPasses[layer]; ++pass) {
      // check for termination
      if ((tileComp.codeBlockStyle & 0x04) != 0 &&
          pass > 0) {
        // With per-pass termination each pass after the first restarts the decoder on its own
        // segment.
        codeBlock.arithDecoder.setStream(bufStr, codeBlock.dataLen[layer][pass]);
        codeBlock.arithDecoder.start();
      }
      switch (codeBlock.nextPass) {
      case jpxPassSigProp:
        DoCodeBlockSigPropPass(tileComp, dsLevel, subband,codeBlock);
        codeBlock.nextPass = jpxPassMagRef;
        break;
      case jpxPassMagRef:
        DoCodeBlockMagRefPass(tileComp, dsLevel, subband,codeBlock);
        codeBlock.nextPass = jpxPassCleanup;
        break;
      case jpxPassCleanup:
        DoCodeBlockCleanupPass(tileComp, dsLevel, subband,codeBlock);
        codeBlock.nextPass = jpxPassSigProp;
        break;
      default:
        break;
      }
      // Style 0x02 resets the context statistics after every pass.
      if ((tileComp.codeBlockStyle & 0x02) != 0) {
        codeBlock.stats.reset();
        codeBlock.stats.setEntry(jpxContextSigProp, 4, 0);
        codeBlock.stats.setEntry(jpxContextRunLength, 3, 0);
        codeBlock.stats.setEntry(jpxContextUniform, 46, 0);
      }
      if ((tileComp.codeBlockStyle & 0x04) != 0) {
        codeBlock.arithDecoder.cleanup();
      }
    }

    codeBlock.arithDecoder.cleanup();
    return true;
  }

  // significance propagation pass, processed in stripes of four rows
  void DoCodeBlockSigPropPass(JPXTileComp tileComp, int dsLevel,
                                           int subband, JPXCodeBlock codeBlock) {
    // s1 moves four data rows down and s2 four touched rows down, touched rows being 2^codeBlockW
    // entries long.
    int s1 = 4 * tileComp.dsW;
    int s2 = 4 << tileComp.codeBlockW;
    for (int y0 = codeBlock.y0, coeffsOffset = codeBlock.coeffsOffset, y0_s2 = 0; y0 < codeBlock.y1;
         y0 += 4, coeffsOffset += s1, y0_s2 += s2)
    {
      int[] coeffs = codeBlock.coeffs;
      for (int x0 = codeBlock.x0, x0p=coeffsOffset, x0p_tc = y0_s2;
           x0 < codeBlock.x1;
           ++x0, ++x0p, ++x0p_tc) {


        // Within a stripe column, i walks down up to four rows; idx indexes data and idx_tc
        // touched, and the loop stops at the block's bottom edge.
        for (int i = 0, idx=x0p,idx_tc=x0p_tc;i<4;++i,idx+=tileComp.dsW,idx_tc+=tileComp.cbW) {

          if (y0+i >= codeBlock.y1) break;

          // Only insignificant samples are candidates.
          if (coeffs[idx] == 0) {
            int h = 0, v = 0, d = 0;
            // h counts significant horizontal neighbours (0-2), v vertical (0-2), d diagonal
            // (0-4). sign1 and sign2 start at 2 and move by -1 or +1 per negative or positive
            // neighbour, giving indices 0-4 into signContext.
            int sign1 = 2;
            int sign2 = 2;

            if (x0 > codeBlock.x0) {
              int t = 0;
              if (coeffs[idx - 1] != 0) {
                ++t;
                sign1 += coeffs[idx - 1] < 0 ? -1 : 1;
              }
              if (y0+i > codeBlock.y0) {
                d += coeffs[idx - tileComp.dsW - 1] != 0 ? 1 : 0;
              }
              // Under style 0x08 the row below a stripe is not consulted from the stripe's fourth
              // row.
              if (y0+i < codeBlock.y1 - 1 &&
                  ((tileComp.codeBlockStyle & 0x08) == 0 || (i < 3))) {
                d += coeffs[idx + tileComp.dsW - 1] != 0 ? 1 : 0;
              }
              h = t;
            }
            if (x0 < codeBlock.x1 - 1) {
              int t = 0;
              if (coeffs[idx + 1] != 0) {
                ++t;
                sign1 += coeffs[idx + 1] < 0 ? -1 : 1;
              }
              if (y0+i > codeBlock.y0) {
                d += coeffs[idx - tileComp.dsW + 1] != 0 ? 1 : 0;
              }
              if (y0+i < codeBlock.y1 - 1 &&
                  ((tileComp.codeBlockStyle & 0x08) == 0 || (i < 3))) {
                d += coeffs[idx + tileComp.dsW + 1] != 0 ? 1 : 0;
              }
              h += t;
            }
            if (y0+i > codeBlock.y0) {
              int t = 0;
              if (coeffs[idx - tileComp.dsW] != 0) {
                ++t;
                sign2 += coeffs[idx - tileComp.dsW] < 0 ? -1 : 1;
              }
              v += t;
            }
            if (y0+i < codeBlock.y1 - 1 &&
                ((tileComp.codeBlockStyle & 0x08) == 0 || (i < 3))) {
              int t = 0;
              if (coeffs[idx + tileComp.dsW] != 0) {
                ++t;
                sign2 += coeffs[idx + tileComp.dsW] < 0 ? -1 : 1;
              }
              v += t;
            }
            // Context from the neighbourhood and band; level 0 uses band column 1, other levels
            // their subband index.
            int ctx = sigPropContext[h][v][d][dsLevel == 0 ? (int)1 :(int) subband];
            // Context 0 means no significant neighbour, so the sample waits for the cleanup pass.
            if (ctx != 0) {
              int sign = codeBlock.arithDecoder.decodeBit(ctx, codeBlock.stats);
              if (sign != 0) {
                int s = signContext[sign1][sign2][0];
                int xorBit = signContext[sign1][sign2][1];
                if ((codeBlock.arithDecoder.decodeBit(s, codeBlock.stats) ^ xorBit) != 0) {
                  coeffs[idx] = -1;
                } else {
                  coeffs[idx] = 1;
                }
              }
              // Marked so magnitude refinement and cleanup in this round skip it.
              codeBlock.touched[idx_tc] = 1;
            }
          }
        }
      }
    }
  }

  // magnitude refinement pass, processed like DoCodeBlockSigPropPass
  void DoCodeBlockMagRefPass(JPXTileComp tileComp, int dsLevel,
                                           int subband, JPXCodeBlock codeBlock) {
    int s1 = 4 * tileComp.dsW;
    int s2 = 4 << tileComp.codeBlockW;
    for (int y0 = codeBlock.y0, coeffsOffset = codeBlock.coeffsOffset, y0_s2 = 0;
         y0 < codeBlock.y1;
         y0+=4, coeffsOffset += s1,y0_s2 += s2)
    {
      int[] coeffs = codeBlock.coeffs;
      for (int x0 = codeBlock.x0, x0p = coeffsOffset, x0p_tc = y0_s2;
           x0 < codeBlock.x1;
           ++x0,++x0p,++x0p_tc) {
        for (int i = 0, idx=x0p, idx_tc=x0p_tc; i < 4; ++i, idx += tileComp.dsW, idx_tc += tileComp.cbW) {
          if(y0+i >= codeBlock.y1)break;

          // Refines samples already significant before this round and not handled yet in it.
          if (coeffs[idx] != 0 && codeBlock.touched[idx_tc] == 0) {
            int h = 0, v = 0, d = 0;

            int ctx;

            // Magnitude 1 means the first refinement, context 14 or 15 by whether any neighbour is
            // significant; later refinements use 16.
            if (coeffs[idx] == 1 || coeffs[idx] == -1) {
              if (x0 > codeBlock.x0) {
                h += coeffs[idx - 1] != 0 ? 1 : 0;
                if (y0+i > codeBlock.y0) {
                  d += coeffs[idx - tileComp.dsW - 1] != 0 ? 1 : 0;
                }
                if (y0+i < codeBlock.y1 - 1 &&
                    ((tileComp.codeBlockStyle & 0x08) == 0 || (i < 3))) {
                  d += coeffs[idx + tileComp.dsW - 1] != 0 ? 1 : 0;
                }
              }
              if (x0 < codeBlock.x1 - 1) {
                h += coeffs[idx + 1] != 0 ? 1 : 0;
                if (y0+i > codeBlock.y0) {
                  d += coeffs[idx - tileComp.dsW + 1] != 0 ? 1 : 0;
                }
                if (y0+i < codeBlock.y1 - 1 &&
                    ((tileComp.codeBlockStyle & 0x08) == 0 || (i < 3))) {
                  d += coeffs[idx + tileComp.dsW + 1] != 0 ? 1 : 0;
                }
              }
              if (y0+i > codeBlock.y0) {
                v += coeffs[idx - tileComp.dsW] != 0 ? 1 : 0;
              }
              if (y0+i < codeBlock.y1 - 1 &&
                  ((tileComp.codeBlockStyle & 0x08) == 0 || (i < 3))) {
                v += coeffs[idx + tileComp.dsW] != 0 ? 1 : 0;
              }
              ctx = (h + v + d) != 0 ? (int)15 :(int) 14;
            }
            else {
              ctx = 16;
            }

            int bit = codeBlock.arithDecoder.decodeBit(ctx, codeBlock.stats);
            // The new bit is appended below the magnitude, keeping the sign. Example: -1 with bit
            // 1 becomes -3; 3 with bit 0 becomes 6.
            if (coeffs[idx] < 0) {
              coeffs[idx] = (coeffs[idx] << 1) - bit;
            }
            else {
              coeffs[idx] = (coeffs[idx] << 1) + bit;
            }
            codeBlock.touched[idx_tc] = (char) 1;
          }
        }
      }
    }
  }

  // cleanup pass, processed like DoCodeBlockSigPropPass
  void DoCodeBlockCleanupPass(JPXTileComp tileComp, int dsLevel,
                                           int subband, JPXCodeBlock codeBlock)
  {
    int s1 = 4 * tileComp.dsW;
    int s2 = 4 << tileComp.codeBlockW;
    int[] coeffs = codeBlock.coeffs;
    char[] touched = codeBlock.touched;
    // Unlike the other passes, touched is reached through x0p_tc0 plus i rows of cbW.
    for (int y0 = codeBlock.y0, y0p = codeBlock.coeffsOffset, y0p_tc = 0;
         y0 < codeBlock.y1; y0+=4, y0p += s1, y0p_tc += s2) {
      for (int x0 = codeBlock.x0, x0p=y0p, x0p_tc0=y0p_tc; x0 < codeBlock.x1;
           ++x0,++x0p,++x0p_tc0) {
        int i = 0;

        // first check for the run-length mode
        if (y0+3 < codeBlock.y1 && touched[x0p_tc0] == 0 &&
            touched[x0p_tc0 + tileComp.cbW] == 0 &&
            touched[x0p_tc0 + 2 * tileComp.cbW] == 0 &&
            touched[x0p_tc0 + 3 * tileComp.cbW] == 0 &&
            (x0==codeBlock.x0||y0==codeBlock.y0 ||
             coeffs[x0p - tileComp.dsW - 1] == 0) &&
            (y0==codeBlock.y0 || coeffs[x0p - tileComp.dsW] == 0) &&
            (x0 == codeBlock.x1 -1||y0==codeBlock.y0 ||
             coeffs[x0p - tileComp.dsW + 1] == 0) &&
            (x0== codeBlock.x0||
             (coeffs[x0p - 1] == 0 &&
              coeffs[x0p + tileComp.dsW - 1] == 0 &&
              coeffs[x0p + 2 * tileComp.dsW - 1] == 0 &&
              coeffs[x0p + 3 * tileComp.dsW - 1] == 0)) &&
            (x0 == codeBlock.x1 - 1 ||
             (coeffs[x0p + 1] == 0 &&
              coeffs[x0p + tileComp.dsW + 1] == 0 &&
              coeffs[x0p + 2 * tileComp.dsW + 1] == 0 &&
              coeffs[x0p + 3 * tileComp.dsW + 1] == 0)) &&
            ((tileComp.codeBlockStyle & 0x08) != 0 ||
             ((x0 == codeBlock.x0 ||
               y0 + 4 == codeBlock.y1 ||
               coeffs[x0p + 4 * tileComp.dsW - 1] == 0) &&
              (y0 + 4 == codeBlock.y1 ||
               coeffs[x0p + 4 * tileComp.dsW] == 0) &&
              (x0 == codeBlock.x1 - 1 ||
               y0 + 4 == codeBlock.y1 ||
               coeffs[x0p + 4 * tileComp.dsW + 1] == 0)))) {
          // Run mode applies when the column has four rows in the block, none touched, and every
          // neighbour zero (rows below the stripe ignored under 0x08). A run bit of 0 leaves all
          // four zero; 1 is followed by two uniform bits naming the first significant row.
          if (codeBlock.arithDecoder.decodeBit(jpxContextRunLength, codeBlock.stats) != 0) {
            i = codeBlock.arithDecoder.decodeBit(jpxContextUniform, codeBlock.stats) << 1;
            i |= codeBlock.arithDecoder.decodeBit(jpxContextUniform, codeBlock.stats);
            {
              int cti = x0p + i * tileComp.dsW; // index into coeffs
              // No neighbour is known yet, so the sign uses the neutral entry [2][2].
              int s = signContext[2][2][0];
              int xorBit = signContext[2][2][1];
              if ((codeBlock.arithDecoder.decodeBit(s, codeBlock.stats) ^
                  xorBit) != 0) {
                coeffs[cti] = -1;
              } else {
                coeffs[cti] = 1;
              }
            }
            // Decoding continues on the row after the one just made significant.
            ++i;
          }
          else {
            // i = 4 skips the whole column.
            i = 4;
          }
        }
        // Remaining rows are decoded as in significance propagation, but without skipping context
        // 0.
        for (int cti=x0p + i * tileComp.dsW,pjt=x0p_tc0 + (i<<tileComp.codeBlockW);
             i < 4;
             ++i, cti+=tileComp.dsW, pjt+=tileComp.cbW) {
          if(y0+i >= codeBlock.y1)break;

          if(touched[pjt] == 0) {
            int h = 0, v = 0, d = 0;
            int sign1 = 2;
            int sign2 = 2;

            if (x0 > codeBlock.x0) {
              if (coeffs[cti - 1] != 0) {
                ++h;
                sign1 += coeffs[cti - 1] < 0 ? -1 : 1;
              }
              if (y0+i > codeBlock.y0) {
                d += coeffs[cti - tileComp.dsW - 1] != 0 ? 1 : 0;
              }
              if (y0+i < codeBlock.y1 - 1 &&
                  ((tileComp.codeBlockStyle & 0x08) == 0 || i < 3)) {
                d += coeffs[cti + tileComp.dsW - 1] != 0 ? 1 : 0;
              }
            }
            if (x0 < codeBlock.x1 - 1) {
              if (coeffs[cti + 1] != 0) {
                ++h;
                sign1 += coeffs[cti + 1] < 0 ? -1 : 1;
              }
              if (y0+i > codeBlock.y0) {
                d += coeffs[cti - tileComp.dsW + 1] != 0 ? 1 : 0;
              }
              if (y0+i < codeBlock.y1 - 1 &&
                  ((tileComp.codeBlockStyle & 0x08) == 0 || i < 3)) {
                d += coeffs[cti + tileComp.dsW + 1] != 0 ? 1 : 0;
              }
            }
            if (y0+i > codeBlock.y0) {
              if (coeffs[cti - tileComp.dsW] != 0) {
                ++v;
                sign2 += coeffs[cti - tileComp.dsW] < 0 ? -1 : 1;
              }
            }
            if (y0+i < codeBlock.y1 - 1 &&
                ((tileComp.codeBlockStyle & 0x08) == 0 || i < 3)) {
              if (coeffs[cti + tileComp.dsW] != 0) {
                ++v;
                sign2 += coeffs[cti + tileComp.dsW] < 0 ? -1 : 1;
              }
            }
            int ctx = sigPropContext[h][v][d][dsLevel == 0 ? (int)1 :(int) subband];
            if (codeBlock.arithDecoder.decodeBit(ctx, codeBlock.stats) != 0) {
              int s = signContext[sign1][sign2][0];
              int xorBit = signContext[sign1][sign2][1];
              if ((codeBlock.arithDecoder.decodeBit(s, codeBlock.stats) ^ xorBit) != 0) {
                coeffs[cti] = -1;
              } else {
                coeffs[cti] = 1;
              }
            }
          }
          else {
            // Touched samples are cleared here, ready for the next round.
            touched[pjt] = (char) 0;
          }
        }
      }
    }
    // One more cleanup pass means one more fully decoded bit plane.
    ++codeBlock.len;
    if ((tileComp.codeBlockStyle & 0x20) != 0) {
      // check for the termination pattern
      int c = 0;
      // With style 0x20 four uniform bits follow each cleanup pass; they are read whatever their
      // value.
      c = codeBlock.arithDecoder.decodeBit(jpxContextUniform, codeBlock.stats) << 3;
      c |= codeBlock.arithDecoder.decodeBit(jpxContextUniform, codeBlock.stats) << 2;
      c |= codeBlock.arithDecoder.decodeBit(jpxContextUniform, codeBlock.stats) << 1;
      c |= codeBlock.arithDecoder.decodeBit(jpxContextUniform, codeBlock.stats) << 0;
      if (c != 0xa) {
        // a bad termination pattern is ignored
      }
    }
  }

  //------------------------------------------------------------------------
  // inverse transform
  //------------------------------------------------------------------------

  void inverseTransform(JPXTileComp tileComp)
  {
    JPXResLevel resLevel;
    JPXPrecinct precinct;
    JPXSubband subband;

    JPXCodeBlock[] subband_cbs;
    int shift, ss, n, n2;
    double ss2;

    // Only the lowest band is dequantized here; the other bands are handled per level by
    // inverseTransformLevel.
    resLevel = tileComp.resLevels[0];
    precinct = resLevel.precincts[0];
    subband = precinct.subbands[0];
    // Low five bits give the style and the top three the guard bits.
    int qStyle = tileComp.quantStyle & 0x1f;
    int qGuard = (tileComp.quantStyle >> 5) & 0x07;
    // Style 0: the exponent is the step byte shifted right 3; shift is guard bits plus exponent
    // minus 1.
    if (qStyle == 0) {
      shift = qGuard + (((int)(tileComp.quantSteps[0]) >> 3) & 0x1f) - 1;
      ss2 = 0.0;
    } else {
      // Other styles shift by guard bits plus precision minus 1 and scale by ss2 = 1 + mantissa /
      // 2048 from the low 11 bits; mantissa 1024 gives 1.5.
      shift = qGuard - 1 + tileComp.precision;
      ss = (int)(tileComp.quantSteps[0]) & 0x7ff;
      ss2 = (2048 + ss) / 2048.0;
    }
    // The irreversible path keeps three fractional bits, removed again by inverseMultiCompAndDC.
    if (tileComp.transform == 0) {
      shift += 3;
    }
    subband_cbs = subband.cbs;
    for (int i = 0, subband_cbs_index = 0; i < subband.nYCBs; ++i) {
      for (int j = 0; j < subband.nXCBs; ++j, ++subband_cbs_index) {
        int codeBlock_y0 = subband_cbs[subband_cbs_index].y0;
        int coeffs_idx = subband_cbs[subband_cbs_index].coeffsOffset;
        int[] coeffs = subband_cbs[subband_cbs_index].coeffs;
        int touched_idx = 0;
        char[] touched = subband_cbs[subband_cbs_index].touched;
        while(codeBlock_y0 < subband_cbs[subband_cbs_index].y1) {
          int codeBlock_x0 = subband_cbs[subband_cbs_index].x0;
          int coeffs_xidx = coeffs_idx;
          int touched_xidx = touched_idx;
          while(codeBlock_x0 < subband_cbs[subband_cbs_index].x1) {
            n = coeffs[coeffs_xidx];
            if (n != 0) {
              // n2 is the bit planes not decoded: shift minus zero planes, cleanup passes and the
              // touched flag, which is still 1 when a pass after the last cleanup added a plane.
              n2 = shift - (subband_cbs[subband_cbs_index].nZeroBitPlanes +
                            subband_cbs[subband_cbs_index].len + touched[touched_xidx]);
              // Shifted up, with half of the lowest undecoded step added away from zero. Example:
              // n 3 and n2 2 give 14; -3 gives -14.
              if (n2 > 0) {
                if (n < 0) {
                  n = (n << n2) - (1 << (n2 - 1));
                } else {
                  n = (n << n2) + (1 << (n2 - 1));
                }
              } else {
                // More planes than the shift allows are dropped by shifting right.
                n >>= -n2;
              }
              // Style 0 on the irreversible path clears the fraction bits; other styles scale by
              // ss2.
              if (qStyle == 0) {
                if (tileComp.transform == 0) { // irreversible
                  n &= ~7;
                }
              } else {
                n = (int)(n * ss2);
              }
            }
            coeffs[coeffs_xidx] = n;
            ++codeBlock_x0;
            ++coeffs_xidx;
            ++touched_xidx;
          }
          ++codeBlock_y0;
          coeffs_idx += tileComp.dsW;
          touched_idx += tileComp.cbW;
        }
      }
    }

    // Only levels up to nDecompLevels - dsLevelsToSkip are inverted, so the result is the coarser
    // image readLine copies.
    for (int m2 = 1; m2 <= tileComp.nDecompLevels - dsLevelsToSkip; ++m2) {
      inverseTransformLevel(tileComp, m2, tileComp.resLevels[m2]);
    }
  }

  void inverseTransformLevel(JPXTileComp tileComp, int dsLevel,
                                          JPXResLevel resLevel)
  {
    JPXPrecinct precinct;
    JPXSubband subband;

    JPXCodeBlock codeBlock;
    JPXCodeBlock[] subband_cbs;
    int i, n, n2;
    int shift;
    double ss2;

    int qStyle = tileComp.quantStyle & 0x1f;
    int qGuard = (tileComp.quantStyle >> 5) & 0x07;
    precinct = resLevel.precincts[0];
    // Each of the three bands has its own step and shift.
    for (int b = 0; b < 3; ++b) {
      if (qStyle == 0) {
        // Step index 3 * dsLevel - 2 + b: level 1 uses steps 1 to 3, level 2 steps 4 to 6.
        shift = qGuard + (((int)(tileComp.quantSteps[3 * (int)dsLevel - 2 + b]) >> 3) & 0x1f) - 1;
        ss2 = 0.0;
      } else {
        // Band 2 gets one extra bit of shift.
        shift = qGuard + tileComp.precision;
        if (b == 2) {
          ++shift;
        }
        // Style 1 derives every band from step 0.
        i = qStyle == 1 ? (int)0 : (int)(3 * (int)dsLevel - 2 + b);
        ss2 = (2048 + ((int)(tileComp.quantSteps[i]) & 0x7ff)) / 2048.0;
      }
      if (tileComp.transform == 0) {
        shift += 3;
      }
      subband = precinct.subbands[b];

      subband_cbs = subband.cbs;
      for (i = 0; i < subband.nYCBs; ++i) {
        for (int j = 0; j < subband.nXCBs; ++j) {
          codeBlock = subband_cbs[i * subband.nXCBs + j];
          int[] coeffs = codeBlock.coeffs;
          char[] touched = codeBlock.touched;
          int yj = codeBlock.y0;
          int yy = codeBlock.coeffsOffset;
          int rs = 0;
          while (yj < codeBlock.y1) {
            int xj = codeBlock.x0;
            int xxj = yy;
            int rsj = rs;
            while (xj < codeBlock.x1) {
              n = coeffs[xxj];
              if (n != 0) {
                n2 = shift - (codeBlock.nZeroBitPlanes + codeBlock.len +
                              touched[rsj]);
                if (n2 > 0) {
                  if (n < 0) {
                    n = (n << n2) - (1 << (n2 - 1));
                  } else {
                    n = (n << n2) + (1 << (n2 - 1));
                  }
                } else {
                  n >>= -n2;
                }
                if (qStyle == 0) {
                  if (tileComp.transform == 0) { // irreversible
                    n &= ~7;
                  }
                } else {
                  n = (int)(n * ss2);
                }
                coeffs[xxj] = n;
              }
              ++xj;
              ++xxj;
              ++rsj;
            }
            ++yj;
            yy += tileComp.dsW;
            rs += tileComp.cbW;
          }
          // touched is released once its flags are used; decoding this block again would need a
          // new array.
          codeBlock.touched = null;
        }
      }
    }

    // The dequantized bands are then combined into the next level's samples in place.
    inverseTransformPrepareData(tileComp, dsLevel, resLevel);
  }

  void inverseTransformPrepareData(JPXTileComp tileComp,
                                     int dsLevel, JPXResLevel resLevel)
  {
    int i, j, ybufi, h0, h1, w0, w1, resStX, resStY;
    JPXPrecinct precinct;

    precinct = resLevel.precincts[0];
    // w0 is the lower resolution width and w1 the full width; h0 and h1 likewise for heights.
    w0 = precinct.subbands[1].x1 - precinct.subbands[1].x0;
    w1 = w0 + precinct.subbands[0].x1 - precinct.subbands[0].x0;
    h0 = precinct.subbands[0].y1 - precinct.subbands[0].y0;
    h1 = h0 + precinct.subbands[1].y1 - precinct.subbands[1].y0;

    // Start offset 3 for an even origin and 4 for an odd one, so odd buffer indices hold even
    // coordinates, which the lifting loops in inverseTransform1D assume.
    if (dsLevel == tileComp.nDecompLevels) {
      resStX = 3 + (tileComp.x0 & 1);
    } else {
      resStX = 3 + (tileComp.resLevels[dsLevel + 1].x0 & 1);
    }

    // ll walks data rows at stride dsW and lll is the buffer start.
    int ll = 0, lll = resStX;
    for (i = 0; i < h1; ++i, ll+=tileComp.dsW) {

      // rearrange row
      if (precinct.subbands[0].x0 == precinct.subbands[1].x0) {
        // When both bands start at the same x, low samples fill every other slot from the start
        // and high samples the slots between; otherwise the high samples take the first slot.
        j = 0;
        for (int jj = lll;
             j < w0;
             jj += 2) {
          tileComp.buf[jj] = tileComp.data[ll + j++];
        }
        j = w0;
        int jj = lll + 1;
        for (;j < w1;
             jj += 2) {
          tileComp.buf[jj] = tileComp.data[ll + j++];
        }
      } else {
        j = 0;
        for (int jj = lll +1;
             j < w0;
             jj += 2) {
          tileComp.buf[jj] = tileComp.data[ll + j++];
        }
        j = w0;
        for (int jj = lll;
             j < w1;
             jj += 2) {
          tileComp.buf[jj] = tileComp.data[ll + j++];
        }
      }

      // transform row
      inverseTransform1D(tileComp, tileComp.buf, resStX, w1);

      // store the transformed row back in a line in a tile component
      for (j = 0, ybufi = resStX; j < w1; ++j, ++ybufi) {
        // The row is written back in place, so the column pass below sees the horizontally
        // combined values.
        tileComp.data[ll + j] = tileComp.buf[ybufi];
      }

    }

    // Columns use the same parity rule on y.
    if (dsLevel == tileComp.nDecompLevels) {
      resStY = 3 + (tileComp.y0 & 1);
    } else {
      resStY = 3 + (tileComp.resLevels[dsLevel + 1].y0 & 1);
    }

    int lk = 0, llk = resStY;
    for (j = 0; j < w1; ++j,++lk) {
      int i2 = lk;

      // rearrange column
      if (precinct.subbands[1].y0 == precinct.subbands[0].y0) {
        // Column samples are gathered at stride dsW and interleaved as for rows.
        for (int ii = llk, i3 = 0;
             i3 < h0;
             ii += 2, i2 += tileComp.dsW) {
          tileComp.buf[ii] = tileComp.data[i2];
          ++i3;
        }
        i2 = lk + h0 * tileComp.dsW;
        for (int ii = llk + 1, i3 = h0; i3 < h1; ii += 2, i2 += tileComp.dsW) {
          tileComp.buf[ii] = tileComp.data[i2];
          ++i3;
        }
      } else {
        for (int ii = llk + 1, i3 = 0;
             i3 < h0;
             ii += 2, i2 += tileComp.dsW) {
          tileComp.buf[ii] = tileComp.data[i2];
          ++i3;
        }
        i2 = lk + h0 * tileComp.dsW;
        for (int ii = llk, i3 = h0;
             i3 < h1;
             ii += 2, i2 += tileComp.dsW) {
          tileComp.buf[ii] = tileComp.data[i2];
          ++i3;
        }
      }

      // transform column
      inverseTransform1D(tileComp, tileComp.buf, resStY, h1);

      // store the transformed column back in a line in a tile component
      for (i = 0,i2 = lk,ybufi=resStY; i < h1; ++i,++ybufi,i2 += tileComp.dsW) {
        // The column is written back, finishing this level in the top-left w1 x h1 area.
        tileComp.data[i2] = tileComp.buf[ybufi];
      }
    }
  }

  void inverseTransform1D(JPXTileComp tileComp, int[] x,
                             int xOffset, int subDataLen)
  {
    int end;
    int i,n0;

    // no rearranging necessary
    if (subDataLen == 1) {
      // A single sample needs no lifting; the only change is the shift here for offset 4.
      if (xOffset == 4) {
        x[0] >>= 1;
      }
      return;
    }

    // set up
    end = subDataLen + xOffset;

    // extend right edge
    x[end] = x[end - 2];
    // The right edge is mirrored about the last sample for four positions; short signals fold back
    // from the left start. Example: length 2 alternates its two samples.
    switch (subDataLen) {
    case 2:
      x[end + 1] = x[xOffset + 1];
      x[end + 2] = x[xOffset];
      x[end + 3] = x[xOffset + 1];
      break;
    case 3:
      x[end + 1] = x[end - 3];
      x[end + 2] = x[xOffset + 1];
      x[end + 3] = x[xOffset + 2];
      break;
    case 4:
      x[end + 1] = x[end - 3];
      x[end + 2] = x[end - 4];
      x[end + 3] = x[xOffset + 1];
      break;
    default:
      x[end + 1] = x[end - 3];
      x[end + 2] = x[end - 4];
      x[end + 3] = x[end - 5];
      break;
    }

    // extend left edge
    x[xOffset - 1] = x[xOffset + 1];
    // The left edge is mirrored about the first sample, and x[0] too when the offset is 4.
    x[xOffset - 2] = x[xOffset + 2];
    x[xOffset - 3] = x[xOffset + 3];
    if (xOffset == 4) {
      x[0] = x[xOffset + 4];
    }

    // perform inverse transform
    if (tileComp.transform == 0) { // irreversible

      // scale samples alternately by 1/kappa and kappa
      n0 = end + 2;
      // Irreversible path: samples are scaled alternately by 1/kappa and kappa in fixed point,
      // multiplying by the integer constants and shifting right 12.
      for (i = 0; i < n0; i++) {
        x[i] = x[i] * idwtIKappaInt >> idwtMultShift;
        i++;
        x[i] = x[i] * idwtKappaInt >> idwtMultShift;
      }
      if (i <= n0 + 1) {
        x[i] = x[i] * idwtIKappaInt >> idwtMultShift;
      }

      // Four lifting steps follow on alternating positions, delta, gamma, beta and alpha, each
      // over a narrower range so the extended samples are used up.
      for (i = 1; i <= end + 2; i += 2) {
        x[i] -= idwtDeltaInt * (x[i - 1] + x[i + 1]) >> idwtMultShift;
      }
      for (i = 2; i <= end + 1; i += 2) {
        x[i] -= idwtGammaInt * (x[i - 1] + x[i + 1]) >> idwtMultShift;
      }
      for (i = 3; i <= end; i += 2) {
        x[i] -= idwtBetaInt * (x[i - 1] + x[i + 1]) >> idwtMultShift;
      }
      for (i = 4; i <= end - 1; i += 2) {
        x[i] -= idwtAlphaInt * (x[i - 1] + x[i + 1]) >> idwtMultShift;
      }

    } else { // reversible
      // Reversible path: odd indices lose floor((left + right + 2) / 4), then even indices gain
      // floor((left + right) / 2). Example: 10, 5, 14 turn the 5 into 5 - 6 = -1.
      for (i = 3; i <= end; i += 2) {
        x[i] -= x[i - 1] + x[i + 1] + 2 >> 2;
      }
      for (i = 4; i < end; i += 2) {
        x[i] += x[i - 1] + x[i + 1] >> 1;
      }
    }
  }

  //------------------------------------------------------------------------
  // multi-component and DC decoding
  //------------------------------------------------------------------------

  boolean inverseMultiCompAndDC(JPXTile tile)
  {
    JPXTileComp tileComp;
    int i;
    int ccY,ccCb,ccCr,ccg;
    int min, max;

    //----- inverse multi-component transform
    if (tile.multiComp == 1) {
      // The colour transform needs at least three components with equal separations; otherwise the
      // tile fails.
      if (img.nComps < 3 ||
          tile.tileComps[0].hSep != tile.tileComps[1].hSep ||
          tile.tileComps[0].vSep != tile.tileComps[1].vSep ||
          tile.tileComps[1].hSep != tile.tileComps[2].hSep ||
          tile.tileComps[1].vSep != tile.tileComps[2].vSep) {
        return false;
      }
      // Irreversible path: floating-point YCbCr to RGB, leaving red in component 0, green in 1 and
      // blue in 2.
      if (tile.tileComps[0].transform == 0) {
        int ty = 0;
        int[] yc = tile.tileComps[0].data;
        int[] cbc = tile.tileComps[1].data;
        int[] crc = tile.tileComps[2].data;
        for (int i2 = 0; i2 < tile.tileComps[0].dsH; ++i2) {
          for (int j = 0; j < tile.tileComps[0].dsW; ++j) {
            ccY  = yc[ty];
            ccCb = cbc[ty];
            ccCr = crc[ty];
            yc[ty]  = (int)(ccY + 1.402 * ccCr + 0.5);
            cbc[ty] = (int)(ccY - 0.34413 * ccCb - 0.71414 * ccCr + 0.5);
            crc[ty] = (int)(ccY + 1.772 * ccCb + 0.5);
            ++ty;
          }
        }
      } else { // transform == 1
        int ty = 0;
        int[] yc = tile.tileComps[0].data;
        int[] cbc = tile.tileComps[1].data;
        int[] crc = tile.tileComps[2].data;
        for (int i2 = 0; i2 < tile.tileComps[0].dsH; ++i2) {
          for (int j = 0; j < tile.tileComps[0].dsW; ++j) {
            ccY  = yc[ty];
            ccCb = cbc[ty];
            ccCr = crc[ty];
            // Reversible integer path: G = Y - floor((Cb + Cr) / 4), R = Cr + G, B = Cb + G.
            // Example: Y 100, Cb 8, Cr 4 give G 97, R 101, B 105.
            cbc[ty] = ccg = ccY - (ccCr + ccCb >> 2);
            yc[ty]  = ccCr + ccg;
            crc[ty] = ccCb + ccg;
            ++ty;
          }
        }
      }
    }

    //----- DC level shift
    for (i = 0; i < img.nComps; ++i) {
      tileComp = tile.tileComps[i];
      // Signed samples are clamped to the precision's signed range; 8-bit gives -128 to 127.
      if (tileComp.sgned) {
        min = -(1 << (tileComp.precision - 1));
        max = (1 << (tileComp.precision - 1)) - 1;
        int[] di = tileComp.data;
        int ty = 0;
        for (int j = 0; j < tileComp.dsH; ++j) {
          for (int k = 0; k < tileComp.dsW; ++k) {
            int tmp = di[ty];
            // Drops the three fractional bits the irreversible path carried.
            if (tileComp.transform == 0) { // irreversible
              tmp >>= 3;
            }
            if (tmp < min) {
              tmp = min;
            } else if (tmp > max) {
              tmp = max;
            }
            di[ty] = tmp;
            ++ty;
          }
        }
      } else {
        // Unsigned samples are shifted up by 2^(precision - 1) and clamped. Example at 8 bits: -10
        // becomes 118 and 200 becomes 255.
        max = (1 << tileComp.precision) - 1;
        int level = 1 << (tileComp.precision - 1);
        int[] di = tileComp.data;
        int ty = 0;
        for (int j = 0; j < tileComp.dsH; ++j) {
          for (int k = 0; k < tileComp.dsW; ++k) {
            int tmp = di[ty];
            if (tileComp.transform == 0) { // irreversible
              tmp >>= 3;
            }
            tmp += level;
            if (tmp < 0) {
              tmp = 0;
            } else if (tmp > max) {
              tmp = max;
            }
            di[ty] = tmp;
            ++ty;
          }
        }
      }
    }

    return true;
  }



//------------------------------------------------------------------------
// JPX reader aux
//------------------------------------------------------------------------

  BoxHdr readBoxHdr () {
    int len, lenHi, lenLo;

    BoxHdr boxHdr = new BoxHdr();

    // Length and type are big-endian 32-bit values.
    if ((len = readULong()) == JPXREADERROR ||
        (boxHdr.boxType = readULong()) == JPXREADERROR) {
      return null;
    }
    // Length 1 means a 64-bit length follows; only values below 2^32 are taken, and the 16 header
    // bytes are subtracted.
    if (len == 1) {
      // extended 64-bit length, only values below 2^32 are supported
      if ((lenHi = readULong()) == JPXREADERROR ||
          (lenLo = readULong()) == JPXREADERROR) {
        return null;
      }
      if (lenHi != 0) {
        return null;
      }
      boxHdr.dataLen = lenLo - 16;
    } else if (len == 0) {
      // Length 0 means the box runs to the end of the stream; callers get 0.
      boxHdr.dataLen = 0;
    } else {
      // Otherwise the 8 header bytes are subtracted; a length of 20 leaves 12 payload bytes.
      boxHdr.dataLen = len - 8;
    }
    return boxHdr;
  }

  MarkerHdr readMarkerHdr() {
    MarkerHdr mh = new MarkerHdr();
    // Bytes before a 0xff are skipped until a marker or the end of the stream.
    while(true) {
      int b = bufStr.getChar();
      if(b == -1) return null;
      if(b == 0xff) {
        // Repeated 0xff bytes are fill.
        do {
          b = bufStr.getChar();
          if (b == -1) return null;
        } while (b == 0xff);

        // 0xff followed by 0 is not a marker, so scanning continues.
        if(b == 0) continue;

        mh.segType = b;
        // These markers carry no length; segLen is set to 0.
        if(b >= 0x30 && b <= 0x3f || b == 0x4f ||
           b == 0x92 || b == 0x93 || b == 0xd9) {
          mh.segLen = 0;
          return mh;
        }
        // A zero length is rejected.
        if((mh.segLen = readUWord()) == JPXREADERROR) {
          return null;
        }
        else if (mh.segLen == 0) {
          return null;
        }

        return mh;
      }
    }
  }

  /**
   * Unsigned byte, or the sentinel at end of stream.
   */
  int readUByte () {
    int b = bufStr.getChar();
    return b == -1 ? (int)JPXREADERROR :(int) b;
  }

  int readByte () {
    int b = bufStr.getChar();
    if (b == -1) {
      return JPXREADERROR;
    }
    // Sign-extends bit 7, so 0xF0 becomes -16.
    if ((b & 0x80) != 0) b |= 0xffffff00;
    return b;
  }

  int readUWord () {
    int b0, b1;
    if ((b0 = bufStr.getChar()) == -1 || (b1 = bufStr.getChar()) == -1) {
      return JPXREADERROR;
    }
    // Big-endian 16-bit value, 0 to 65535.
    return ((b0 << 8) | b1) & 0xffff;
  }

  int  readULong () {
    int x, b;

    x = 0;
    b = bufStr.getChar();
    if (b == -1) {
      return JPXREADERROR;
    }
    // Big-endian 32-bit value; values of 2^31 or more come out negative.
    x = b << 24;
    b = bufStr.getChar();
    if (b == -1) {
      return JPXREADERROR;
    }
    x |= b << 16;
    b = bufStr.getChar();
    if (b == -1) {
      return JPXREADERROR;
    }
    x |= b << 8;
    b = bufStr.getChar();
    if (b == -1) {
      return JPXREADERROR;
    }
    x |= b;
    return x;
  }

  int readNBytes(int nBytes,boolean signd) {
    int i,y;
    int x = 0;
    for (i = 0; i < nBytes; ++i) {
      if ((y = readUByte()) == JPXREADERROR) {
        return JPXREADERROR;
      }
      x = (x << 8) + y;
    }
    // Sign-extends from the top bit of the value. Example: one byte 0xF0 with signd true becomes
    // -16.
    if (signd && (x & (1 << (8 * nBytes - 1))) != 0) {
      x |= -1 << (8 * nBytes);
    }
    return x;
  }

  //------------------------------------------------------------------------
  // bit I/O
  //------------------------------------------------------------------------

  void startBitBuf(int byteCountA) {
    // Starts a packet header with an empty buffer and byteCountA bytes allowed.
    bitBufLen = 0;
    bitBufSkip = false;
    byteCount = byteCountA;
  }

  int readBits(int nBits) {
    int x,y;

    x = 0;
    while (bitBufLen < nBits) {
      // The byte budget is part of the rule: running out returns the sentinel.
      if (byteCount == 0) {
        return JPXREADERROR;
      }
      if ((y = readUByte()) == JPXREADERROR) {
        return JPXREADERROR;
      }
      --byteCount;
      // After a 0xff only the low 7 bits of the next byte count, so bytes FF 7F supply 8 + 7 = 15
      // bits.
      if (bitBufSkip) {
        bitBuf = (bitBuf << 7) | (y & 0x7f);
        bitBufLen += 7;
      } else {
        bitBuf = (bitBuf << 8) | (y & 0xff);
        bitBufLen += 8;
      }
      bitBufSkip = y == 0xff;
    }
    // Returns the oldest nBits buffered bits, most significant first.
    x = (bitBuf >>> (bitBufLen - nBits)) & ((1 << nBits) - 1);
    bitBufLen -= nBits;

    return x;
  }

  void skipSOP() {
    // A 6-byte SOP segment is skipped when at least 6 bytes remain and the next two are ff 91; the
    // bit buffer is emptied.
    if (byteCount >= 6 &&
        bufStr.lookChar(0) == 0xff &&
        bufStr.lookChar(1) == 0x91) {

      for (int i = 0; i < 6; ++i) { bufStr.getChar(); }
      byteCount -= 6;
      bitBufLen = 0;
      bitBufSkip = false;
    }
  }

  void skipEPH() {
    // When the last byte was 0xff a stuffed byte comes first, so EPH is looked for one byte later;
    // it is skipped with the stuffed byte.
    int i = bitBufSkip ? (int)1 :(int) 0;
    if (byteCount >= i + 2 &&
        bufStr.lookChar (i) == 0xff &&
        bufStr.lookChar (i + 1) == 0x92) {
      for (int ii = 0; ii < i + 2; ++ii) {
        bufStr.getChar();
      }
      byteCount -= i + 2;
      bitBufLen = 0;
      bitBufSkip = false;
    }
  }

  int finishBitBuf() {
    // A pending stuffed byte is consumed so the next packet body starts on the right byte; returns
    // the remaining budget.
    if (bitBufSkip) {
      bufStr.getChar();
      --byteCount;
    }
    return byteCount;
  }

  int[] reallocIntArray(int[] old, int i) {
      int[] n_old = old;
      // Grows only when needed, copying old values; it never shrinks, so callers use their own
      // count, not the array length.
      if(n_old == null || i > n_old.length) {
          int[] t = new int[i];
          if(old != null) System.arraycopy(old,0,t,0,old.length);
          n_old = t;
      }
      return n_old;
  }

  JPXResLevel[] reallocResLevelArray(JPXResLevel[] old, int i) {
      int olen = (old == null) ? (int)0 :(int) old.length;
      JPXResLevel[] n_old = old;
      // Grows only when needed, keeps old entries and fills new slots with fresh levels.
      if(i > olen) {
          JPXResLevel[] t = new JPXResLevel[i];
          if(old != null) System.arraycopy(old,0,t,0,olen);
          for(int ii=olen; ii<i; ++ii) {
              t[ii] = new JPXResLevel();
          }
          n_old = t;
      }
      return n_old;
  }

  /**
   * Context layout: 0-8 for significance, 9-13 for sign, 14-16 for refinement, 17 run length, 18
   * uniform, as used by the three passes.
   */
  static final int jpxNContexts = 19;
  static final int jpxContextSigProp = 0;
  static final int jpxContextSign = 9;
  static final int jpxContextMagRef = 14;
  static final int jpxContextRunLength = 17;
  static final int jpxContextUniform = 18;

  /**
   * Pass identifiers stored in JPXCodeBlock.nextPass.
   */
  static final int jpxPassSigProp = 0;
  static final int jpxPassMagRef = 1;
  static final int jpxPassCleanup = 2;

  /**
   * Indexed [h][v][d][band], h and v 0 to 2, d 0 to 4; band 1 is used for level 0, the subband
   * index otherwise.
   */
  static final int[][][][] sigPropContext = new int[][][][] {
    new int[][][] {
      new int[][] { {0,0,0}, {1,1,3}, {2,2,6}, {2,2,8}, {2,2,8} },
      new int[][] { {5,3,1}, {6,3,4}, {6,3,7}, {6,3,8}, {6,3,8} },
      new int[][] { {8,4,2}, {8,4,5}, {8,4,7}, {8,4,8}, {8,4,8} }
    },
    new int[][][] {
      new int[][] { {3,5,1}, {3,6,4}, {3,6,7}, {3,6,8}, {3,6,8} },
      new int[][] { {7,7,2}, {7,7,5}, {7,7,7}, {7,7,8}, {7,7,8} },
      new int[][] { {8,7,2}, {8,7,5}, {8,7,7}, {8,7,8}, {8,7,8} }
    },
    new int[][][] {
      new int[][] { {4,8,2}, {4,8,5}, {4,8,7}, {4,8,8}, {4,8,8} },
      new int[][] { {7,8,2}, {7,8,5}, {7,8,7}, {7,8,8}, {7,8,8} },
      new int[][] { {8,8,2}, {8,8,5}, {8,8,7}, {8,8,8}, {8,8,8} }
    }
  };

  /**
   * Indexed [sign1][sign2]; each entry is a context number and a bit XORed with the decoded sign
   * bit.
   */
  static final int[][][] signContext = new int[][][] {
    new int[][] { {13,1}, {13,1}, {12,1}, {11,1}, {11,1} },
    new int[][] { {13,1}, {13,1}, {12,1}, {11,1}, {11,1} },
    new int[][] { {10,1}, {10,1}, {9,0}, {10,0}, {10,0} },
    new int[][] { {11,0}, {11,0}, {12,0}, {13,0}, {13,0} },
    new int[][] { {11,0}, {11,0}, {12,0}, {13,0}, {13,0} }
  };

  /**
   * Irreversible lifting and scaling factors; inverseTransform1D uses the integer versions below.
   */
  static final double idwtAlpha = -1.586134342059924;
  static final double idwtBeta = -0.052980118572961;
  static final double idwtGamma = 0.882911075530934;
  static final double idwtDelta = 0.443506852043971;
  static final double idwtKappa = 1.230174104914001;
  static final double idwtIKappa = 0.8128930661159609;

  /**
   * fracBits is 3, the count of fractional bits the irreversible path adds in inverseTransform and
   * removes in inverseMultiCompAndDC.
   */
  static final int fracBits =3;
  /**
   * Fixed-point products in inverseTransform1D are shifted right by this amount, 12 bits.
   */
  static final int idwtMultShift =12;
  static final int idwtAlphaInt = -6497; // idwtAlpha * 2^idwtMultShift
  static final int idwtBetaInt = -217;   // idwtBeta * 2^idwtMultShift
  static final int idwtGammaInt = 3616;  // idwtGamma * 2^idwtMultShift
  static final int idwtDeltaInt = 1817;  // idwtDelta * 2^idwtMultShift
  static final int idwtKappaInt = 5039;  // idwtKappa * 2^idwtMultShift
  static final int idwtIKappaInt = 3330; // idwtIKappa * 2^idwtMultShift

}
