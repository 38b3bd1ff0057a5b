/*
 * Reverses the PNG row predictors (predictor 10 and up, with a type byte ahead of each row) and
 * the TIFF horizontal predictor (predictor 2) on bytes pulled from the wrapped stream with
 * getRawChar. getChar and lookChar serve decoded bytes from predLine and call getNextLine for the
 * next row once predIdx reaches rowBytes. predLine keeps the previous row, which the up, average
 * and Paeth cases read, and its first pixBytes slots stay zero as the left neighbours of the first
 * pixel.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Arrays;

class StreamPredictor {

  private PDFStream stream;
  private int predictor;
  private int width;
  private int nComps;
  private int nBits;
  private int nVals;
  private int pixBytes;
  private int rowBytes;
  private int predLine[];
  private int predIdx;
  private boolean ok;

  StreamPredictor(PDFStream dataStream, int predL, int widthI, int nCompsI, int nBitsI) {
    stream = dataStream;
    predictor = predL;
    width = widthI;
    nComps = nCompsI;
    nBits = nBitsI;
    ok = false;
    nVals = width * nComps;
    // Rejects sizes whose products would overflow int; ok then stays false and predLine is not
    // allocated, so callers check isOk first.
    if (width <= 0 || nComps <= 0 || nBits <= 0 || nComps >= Integer.MAX_VALUE / nBits
        || width >= Integer.MAX_VALUE / nComps / nBits || nVals * nBits + 7 < 0) {
      return;
    }
    pixBytes = (nComps * nBits + 7) >> 3;
    // Example: width 10, 3 components and 8 bits give nVals 30, pixBytes 3 and rowBytes 30 + 3 =
    // 33, the extra pixBytes being the zero left margin.
    rowBytes = ((nVals * nBits + 7) >> 3) + pixBytes;
    if (rowBytes <= 0) {
      return;
    }
    predLine = new int[rowBytes];
    // Starting predIdx at rowBytes makes the first getChar or lookChar decode a row.
    predIdx = rowBytes;
    ok = true;
  }

  boolean isOk() {
    return ok;
  }

  int lookChar() {
    if (predIdx >= rowBytes)
      if (!getNextLine())
        return -1;
    return predLine[predIdx];
  }

  int getChar() {
    if (predIdx >= rowBytes)
      if (!getNextLine())
        return -1;
    return predLine[predIdx++];
  }

  private boolean getNextLine() {
    // upLeft slides along the previous row, so upLeft[pixBytes] holds the byte one pixel up and to
    // the left, which Paeth needs.
    int upLeft[] = new int[Math.max(pixBytes, nComps) + 1], left, up, p, pa, pb, pc; // sized from pixBytes and nComps
    int i, j, k, inBuf, outBuf, inBits, outBits;
    int c, curPred;
    // PNG predictors carry a per-row predictor type byte
    if (predictor >= 10) {
      if ((curPred = stream.getRawChar()) == -1)
        return false;
      // Maps PNG filter types 0 to 4 onto cases 10 to 14.
      curPred += 10;
    } else {
      curPred = predictor;
    }
    Arrays.fill(upLeft, 0);
    for (i = pixBytes; i < rowBytes; ++i) {
      for (k = pixBytes; k > 0; --k) {
        upLeft[k] = upLeft[k - 1];
      }
      upLeft[0] = predLine[i];
      if ((c = stream.getRawChar()) == -1) {
        // Running out after some bytes keeps a partial row whose tail still holds the previous
        // row; running out at the first byte ends the stream.
        if (i > pixBytes)
          break;
        return false;
      }
      switch (curPred) {
        case 11: // PRE_SUB:
          // Addition binds tighter than &, so each case stores (prediction + c) mod 256.
          predLine[i] = predLine[i - pixBytes] + c & 255;
          break;
        case 12: // PRE_UP:
          predLine[i] = predLine[i] + c & 255;
          break;
        case 13: // PRE_AVERAGE:
          predLine[i] = (predLine[i - pixBytes] + predLine[i] >>> 1) + c & 255;
          break;
        case 14: // PRE_PAETH:
          left = predLine[i - pixBytes];
          up = predLine[i];
          k = upLeft[pixBytes];
          // Example: left 10, up 20 and upper-left 15 give p 15 and distances 5, 5 and 0, so the
          // upper-left byte is the prediction.
          p = left + up - k;
          if ((pa = p - left) < 0)
            pa = -pa;
          if ((pb = p - up) < 0)
            pb = -pb;
          if ((pc = p - k) < 0)
            pc = -pc;
          if (pa <= pb && pa <= pc)
            predLine[i] = left + c & 255;
          else if (pb <= pc)
            predLine[i] = up + c & 255;
          else
            predLine[i] = k + c & 255;
          break;
        case 10: // PRE_NONE:
        default:
          predLine[i] = c;
          break;
      }
    }
    // TIFF predictor
    if (predictor == 2) {
      if (nBits == 8) {
        for (i = pixBytes; i < rowBytes; ++i) {
          predLine[i] = predLine[i] + predLine[i - nComps] & 255;
        }
      } else {
        // Samples under 8 bits are unpacked, summed per component in upLeft[c] across the row and
        // repacked in place from pixBytes; k never passes readIndex, as every output bit comes
        // from an input bit already loaded.
        Arrays.fill(upLeft, 0);
        inBuf = 0;
        outBuf = 0;
        inBits = outBits = 0;
        j = k = pixBytes;
        int readIndex = j;
        int limit = (1 << nBits) - 1;
        for (i = 0; i < width; ++i) {
          for (c = 0; c < nComps; ++c) {
            if (inBits < nBits) {
              inBuf = (inBuf << 8) | (predLine[readIndex++] & 255);
              inBits += 8;
            }
            upLeft[c] = upLeft[c] + (inBuf >> (inBits - nBits)) & limit & 255;
            inBits -= nBits;
            outBuf = (outBuf << nBits) | upLeft[c];
            outBits += nBits;
            if (outBits >= 8) {
              predLine[k++] = (outBuf >> (outBits - 8)) & 255;
              outBits -= 8;
            }
          }
        }
        if (outBits > 0) {
          // The last partial byte is padded with the unread low bits of inBuf.
          predLine[k++] = ((outBuf << (8 - outBits)) + (inBuf & ((1 << (8 - outBits)) - 1))) & 255;
        }
      }
    }
    predIdx = pixBytes;
    return true;
  }

  int getPredictorValue() {
    return predictor;
  }

  int getBits() {
    return nBits;
  }

  int[] getPredLine() {
    return predLine;
  }
}
