/*
 * Reads a mesh of curved, colored patches from a shading stream and keeps them for later drawing.
 * parse checks the bit depths and the Decode array, sets up per-component decoding and any
 * functions, then pulls patches from a bit reader one edge flag at a time. A flag of 0 starts a
 * patch from scratch, while 1 to 3 reuse one edge and two corner colors of the previous patch, so
 * patches must be built in stream order. For type 6 the four interior control points are computed
 * after all patches are read; for other types they come from the stream. The patch list, function
 * array and used-function count end up in the shading, where getNPatches and getPatch read them
 * and clone copies them.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Vector;

/**
 * Holds the decoded patches plus the optional color functions; instances come from parse, from
 * clone, or from the package-private constructors.
 */
class GfxPatchMeshShading
  extends GfxShading
{
  //------------------------------------------------------------------------
  // GfxPatchMeshShading
  //------------------------------------------------------------------------
  static GfxPatchMeshShading parse(int typeA, PDFDict dict, PDFStream str)
  {
    // Reports through PDFError and returns null when a required entry is missing or out of range,
    // when the function array is too long or any function fails to parse, when the first patch has
    // edge flag 1 to 3, or when init rejects the dictionary. A stream that ends inside a patch is
    // not an error: the partial patch is dropped and the earlier ones are kept. typeA 6 reads 12
    // boundary points for a fresh patch; any other value reads 16.
    GfxPatchMeshShading shading;
    // Fixed 32 slots; nFuncsA records how many are filled, starting from index 0.
    Function    funcsA[] = new Function[32];
    float       dMin, dMax;
    float       yMin, yMax;
    // Per color component: the decoded value of raw 0, and the step added per raw unit.
    float       decodeLow[] = new float[32];
    float       decodeRange[] = new float[32];
    float       compScale;
    float       yScale;
    // Scratch for one patch's points as read from the stream, before they are placed in the 4x4
    // grid; 16 entries covers the largest case, a fresh non-type-6 patch.
    float       x[] = new float[16];
    float       y[] = new float[16];
    // Corner colors read for the current patch, indexed [corner][component]; a fresh patch fills
    // four rows, a continuation patch fills only rows 0 and 1.
    int         c[][] = new int[4][32];
    Vector<GfxPatch>       patches;
    Object      obj;
    PDFArray    decode;
    GfxShadingBitBuf bitBuf;
    int         nFuncsA;
    int         bitsPerCoord, bitsPerComp, bitsPerFlag;
    Long        flagBits;
    Long        xi1, yi1;
    Long        ci;
    int         flag;
    int         nComps;
    int         i, k;
    int         p, pi;

    //----- initialize the shading
    if (!((obj = dict.lookup("/BitsPerCoordinate")) instanceof Integer))
    {
      PDFError.error(-1, "Missing or invalid BitsPerCoordinate in shading dictionary");
      return null;
    }
    bitsPerCoord = (Integer) obj;
    if (!((obj = dict.lookup("/BitsPerComponent")) instanceof Integer))
    {
      PDFError.error(-1, "Missing or invalid BitsPerComponent in shading dictionary");
      return null;
    }
    bitsPerComp = (Integer) obj;
    if (!((obj = dict.lookup("/BitsPerFlag")) instanceof Integer))
    {
      PDFError.error(-1, "Missing or invalid BitsPerFlag in shading dictionary");
      return null;
    }
    bitsPerFlag = (Integer) obj;
    // These caps keep the shift in 1 << bitsPerComp inside an int and bound how many bits each
    // getBits call asks for.
    if (bitsPerCoord < 1 || bitsPerCoord > 32 || bitsPerComp < 1 || bitsPerComp > 16 || bitsPerFlag < 1 || bitsPerFlag > 8)
    {
      PDFError.error(-1, "Invalid bit depth in shading dictionary");
      return null;
    }
    // Six entries are the minimum: an x range, a y range and at least one component range.
    if (!((obj = dict.lookup("/Decode")) instanceof PDFArray) || ((PDFArray) obj).getLength() < 6)
    {
      PDFError.error(-1, "Missing or invalid Decode array in shading dictionary");
      return null;
    }
    decode = (PDFArray) obj;
    dMin = ((Number) decode.get(0)).floatValue();
    dMax = ((Number) decode.get(1)).floatValue();
    // Maps a raw coordinate onto the x range; e.g. 8 bits and Decode x range 0..100 give 100/255,
    // so raw 255 decodes to 100 and raw 0 to 0.
    compScale = (float) ((dMax - dMin) / (Math.pow(2.0, bitsPerCoord) - 1.0));
    yMin = ((Number) decode.get(2)).floatValue();
    yMax = ((Number) decode.get(3)).floatValue();
    yScale = (float) ((yMax - yMin) / (Math.pow(2.0, bitsPerCoord) - 1.0));
    // Each remaining pair of Decode entries adds one component, up to 32; a length of 10 gives
    // nComps 3, and a length of 7 gives 1 because a trailing unpaired entry fails the 5 + i*2
    // test.
    for (i = 0; 5 + i * 2 < decode.getLength() && i < 32; ++i)
    {
      decodeLow[i] = ((Number) decode.get(4 + i * 2)).floatValue();
      // Example: bitsPerComp 8 with range 0..1 gives a step of 1/255, so raw 128 decodes to about
      // 0.502.
      decodeRange[i] = (((Number) decode.get(5 + i * 2)).floatValue() - decodeLow[i]) / ((1 << bitsPerComp) - 1);
    }
    nComps = i;
    if ((obj = dict.lookup("/Function")) != null)
    {
      if (obj instanceof PDFArray)
      {
        nFuncsA = ((PDFArray) obj).getLength();
        // Longer arrays are rejected because funcsA has only 32 slots.
        if (nFuncsA > 32)
        {
          PDFError.error(-1, "Invalid Function array in shading dictionary");
          return null;
        }
        for (i = 0; i < nFuncsA; ++i)
        {
          if ((funcsA[i] = Function.parse(((PDFArray) obj).get(i))) == null)
            return null;
        }
      }
      else
      {
        // A single function object, rather than an array, fills slot 0 alone.
        nFuncsA = 1;
        if ((funcsA[0] = Function.parse(obj)) == null)
          return null;
      }
    }
    else
    {
      nFuncsA = 0;
    }

    //----- allocate space for the patches
    patches = new Vector<GfxPatch>();
    //----- read the patches
    bitBuf = new GfxShadingBitBuf(str);
    // Each pass reads one edge flag and then one whole patch; a null from getBits ends reading.
    while ((flagBits = bitBuf.getBits(bitsPerFlag)) != null)
    {
      flag = (int) flagBits.longValue();
      // Flags 1 to 3 copy an edge from the previous patch, so they cannot appear before one
      // exists.
      if (flag >= 1 && flag <= 3 && patches.isEmpty())
      {
        PDFError.error(-1, "Invalid patch edge flag in shading stream");
        bitBuf.close();
        return null;
      }
      int nPoints = 0;
      int nPatchCols = 0;
      // Flag 0 reads a complete patch; any other flag reads four fewer points and two fewer
      // colors, because one edge and two corners come from the previous patch.
      if (typeA == 6)
      {
        switch (flag)
        {
          case 0:
            nPoints = 12;
            nPatchCols = 4;
            break;
          default:
            nPoints = 8;
            nPatchCols = 2;
            break;
        }

      }
      else
      {
        switch (flag)
        {
          case 0:
            nPoints = 16;
            nPatchCols = 4;
            break;
          default:
            nPoints = 12;
            nPatchCols = 2;
            break;
        }
      }
      // Coordinates come as x,y pairs, each raw value scaled into the Decode range.
      for (p = 0; p < nPoints; ++p)
      {
        if ((xi1 = bitBuf.getBits(bitsPerCoord)) == null)
          break;
        if ((yi1 = bitBuf.getBits(bitsPerCoord)) == null)
          break;
        x[p] = dMin + compScale * xi1.floatValue();
        y[p] = yMin + yScale * yi1.floatValue();
      }
      // Data ran out mid-patch: stop reading and discard this patch rather than store a
      // half-filled one.
      if (p < nPoints)
        break;
      // One set of nComps values per corner color being read; the inner break leaves k short so
      // the outer loop can detect the shortfall.
      for (pi = 0; pi < nPatchCols; ++pi)
      {
        for (k = 0; k < nComps; ++k)
        {
          if ((ci = bitBuf.getBits(bitsPerComp)) == null)
            break;
          c[pi][k] = GfxColor.dblToCol(decodeLow[k] + decodeRange[k] * ci.floatValue());
        }
        if (k < nComps)
          break;
      }
      if (pi < nPatchCols)
        break;
      // A new GfxPatch already holds four empty corner colors, so only component values are
      // written below.
      GfxPatch patch = new GfxPatch();
      if (typeA == 6)
      {
        switch (flag)
        {
          case 0:
            // A fresh patch's points run around the boundary: row 0 left to right, column 3
            // downward, row 3 right to left, then column 0 back up; colors go to corners 00, 01,
            // 11, 10 in that order.
            patch.x[0][0] = x[0];
            patch.y[0][0] = y[0];
            patch.x[0][1] = x[1];
            patch.y[0][1] = y[1];
            patch.x[0][2] = x[2];
            patch.y[0][2] = y[2];
            patch.x[0][3] = x[3];
            patch.y[0][3] = y[3];
            patch.x[1][3] = x[4];
            patch.y[1][3] = y[4];
            patch.x[2][3] = x[5];
            patch.y[2][3] = y[5];
            patch.x[3][3] = x[6];
            patch.y[3][3] = y[6];
            patch.x[3][2] = x[7];
            patch.y[3][2] = y[7];
            patch.x[3][1] = x[8];
            patch.y[3][1] = y[8];
            patch.x[3][0] = x[9];
            patch.y[3][0] = y[9];
            patch.x[2][0] = x[10];
            patch.y[2][0] = y[10];
            patch.x[1][0] = x[11];
            patch.y[1][0] = y[11];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = c[0][k];
              patch.color[0][1].c[k] = c[1][k];
              patch.color[1][1].c[k] = c[2][k];
              patch.color[1][0].c[k] = c[3][k];
            }
            break;
          // Flag 1 continues from the previous patch's column-3 edge, copying its points top to
          // bottom along with corner colors 01 and 11; the stream then supplies the other three
          // edges and two corners.
          case 1:
            patch.x[0][0] = patches.lastElement().x[0][3];
            patch.y[0][0] = patches.lastElement().y[0][3];
            patch.x[0][1] = patches.lastElement().x[1][3];
            patch.y[0][1] = patches.lastElement().y[1][3];
            patch.x[0][2] = patches.lastElement().x[2][3];
            patch.y[0][2] = patches.lastElement().y[2][3];
            patch.x[0][3] = patches.lastElement().x[3][3];
            patch.y[0][3] = patches.lastElement().y[3][3];
            patch.x[1][3] = x[0];
            patch.y[1][3] = y[0];
            patch.x[2][3] = x[1];
            patch.y[2][3] = y[1];
            patch.x[3][3] = x[2];
            patch.y[3][3] = y[2];
            patch.x[3][2] = x[3];
            patch.y[3][2] = y[3];
            patch.x[3][1] = x[4];
            patch.y[3][1] = y[4];
            patch.x[3][0] = x[5];
            patch.y[3][0] = y[5];
            patch.x[2][0] = x[6];
            patch.y[2][0] = y[6];
            patch.x[1][0] = x[7];
            patch.y[1][0] = y[7];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = patches.lastElement().color[0][1].c[k];
              patch.color[0][1].c[k] = patches.lastElement().color[1][1].c[k];
              patch.color[1][1].c[k] = c[0][k];
              patch.color[1][0].c[k] = c[1][k];
            }
            break;
          // Flag 2 continues from the previous patch's row-3 edge, walked from column 3 back to 0,
          // taking corner colors 11 and 10.
          case 2:
            patch.x[0][0] = patches.lastElement().x[3][3];
            patch.y[0][0] = patches.lastElement().y[3][3];
            patch.x[0][1] = patches.lastElement().x[3][2];
            patch.y[0][1] = patches.lastElement().y[3][2];
            patch.x[0][2] = patches.lastElement().x[3][1];
            patch.y[0][2] = patches.lastElement().y[3][1];
            patch.x[0][3] = patches.lastElement().x[3][0];
            patch.y[0][3] = patches.lastElement().y[3][0];
            patch.x[1][3] = x[0];
            patch.y[1][3] = y[0];
            patch.x[2][3] = x[1];
            patch.y[2][3] = y[1];
            patch.x[3][3] = x[2];
            patch.y[3][3] = y[2];
            patch.x[3][2] = x[3];
            patch.y[3][2] = y[3];
            patch.x[3][1] = x[4];
            patch.y[3][1] = y[4];
            patch.x[3][0] = x[5];
            patch.y[3][0] = y[5];
            patch.x[2][0] = x[6];
            patch.y[2][0] = y[6];
            patch.x[1][0] = x[7];
            patch.y[1][0] = y[7];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = patches.lastElement().color[1][1].c[k];
              patch.color[0][1].c[k] = patches.lastElement().color[1][0].c[k];
              patch.color[1][1].c[k] = c[0][k];
              patch.color[1][0].c[k] = c[1][k];
            }
            break;
          // Flag 3 continues from the previous patch's column-0 edge, walked from row 3 up to 0,
          // taking corner colors 10 and 00.
          case 3:
            patch.x[0][0] = patches.lastElement().x[3][0];
            patch.y[0][0] = patches.lastElement().y[3][0];
            patch.x[0][1] = patches.lastElement().x[2][0];
            patch.y[0][1] = patches.lastElement().y[2][0];
            patch.x[0][2] = patches.lastElement().x[1][0];
            patch.y[0][2] = patches.lastElement().y[1][0];
            patch.x[0][3] = patches.lastElement().x[0][0];
            patch.y[0][3] = patches.lastElement().y[0][0];
            patch.x[1][3] = x[0];
            patch.y[1][3] = y[0];
            patch.x[2][3] = x[1];
            patch.y[2][3] = y[1];
            patch.x[3][3] = x[2];
            patch.y[3][3] = y[2];
            patch.x[3][2] = x[3];
            patch.y[3][2] = y[3];
            patch.x[3][1] = x[4];
            patch.y[3][1] = y[4];
            patch.x[3][0] = x[5];
            patch.y[3][0] = y[5];
            patch.x[2][0] = x[6];
            patch.y[2][0] = y[6];
            patch.x[1][0] = x[7];
            patch.y[1][0] = y[7];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = patches.lastElement().color[1][0].c[k];
              patch.color[0][1].c[k] = patches.lastElement().color[0][0].c[k];
              patch.color[1][1].c[k] = c[0][k];
              patch.color[1][0].c[k] = c[1][k];
            }
            break;
        }

      }
      else
      {
        switch (flag)
        {
          case 0:
            patch.x[0][0] = x[0];
            patch.y[0][0] = y[0];
            patch.x[0][1] = x[1];
            patch.y[0][1] = y[1];
            patch.x[0][2] = x[2];
            patch.y[0][2] = y[2];
            patch.x[0][3] = x[3];
            patch.y[0][3] = y[3];
            patch.x[1][3] = x[4];
            patch.y[1][3] = y[4];
            patch.x[2][3] = x[5];
            patch.y[2][3] = y[5];
            patch.x[3][3] = x[6];
            patch.y[3][3] = y[6];
            patch.x[3][2] = x[7];
            patch.y[3][2] = y[7];
            patch.x[3][1] = x[8];
            patch.y[3][1] = y[8];
            patch.x[3][0] = x[9];
            patch.y[3][0] = y[9];
            patch.x[2][0] = x[10];
            patch.y[2][0] = y[10];
            patch.x[1][0] = x[11];
            patch.y[1][0] = y[11];
            // For these types the four interior points follow the twelve boundary points in the
            // order 11, 12, 22, 21.
            patch.x[1][1] = x[12];
            patch.y[1][1] = y[12];
            patch.x[1][2] = x[13];
            patch.y[1][2] = y[13];
            patch.x[2][2] = x[14];
            patch.y[2][2] = y[14];
            patch.x[2][1] = x[15];
            patch.y[2][1] = y[15];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = c[0][k];
              patch.color[0][1].c[k] = c[1][k];
              patch.color[1][1].c[k] = c[2][k];
              patch.color[1][0].c[k] = c[3][k];
            }
            break;
          case 1:
            patch.x[0][0] = patches.lastElement().x[0][3];
            patch.y[0][0] = patches.lastElement().y[0][3];
            patch.x[0][1] = patches.lastElement().x[1][3];
            patch.y[0][1] = patches.lastElement().y[1][3];
            patch.x[0][2] = patches.lastElement().x[2][3];
            patch.y[0][2] = patches.lastElement().y[2][3];
            patch.x[0][3] = patches.lastElement().x[3][3];
            patch.y[0][3] = patches.lastElement().y[3][3];
            patch.x[1][3] = x[0];
            patch.y[1][3] = y[0];
            patch.x[2][3] = x[1];
            patch.y[2][3] = y[1];
            patch.x[3][3] = x[2];
            patch.y[3][3] = y[2];
            patch.x[3][2] = x[3];
            patch.y[3][2] = y[3];
            patch.x[3][1] = x[4];
            patch.y[3][1] = y[4];
            patch.x[3][0] = x[5];
            patch.y[3][0] = y[5];
            patch.x[2][0] = x[6];
            patch.y[2][0] = y[6];
            patch.x[1][0] = x[7];
            patch.y[1][0] = y[7];
            patch.x[1][1] = x[8];
            patch.y[1][1] = y[8];
            patch.x[1][2] = x[9];
            patch.y[1][2] = y[9];
            patch.x[2][2] = x[10];
            patch.y[2][2] = y[10];
            patch.x[2][1] = x[11];
            patch.y[2][1] = y[11];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = patches.lastElement().color[0][1].c[k];
              patch.color[0][1].c[k] = patches.lastElement().color[1][1].c[k];
              patch.color[1][1].c[k] = c[0][k];
              patch.color[1][0].c[k] = c[1][k];
            }
            break;
          case 2:
            patch.x[0][0] = patches.lastElement().x[3][3];
            patch.y[0][0] = patches.lastElement().y[3][3];
            patch.x[0][1] = patches.lastElement().x[3][2];
            patch.y[0][1] = patches.lastElement().y[3][2];
            patch.x[0][2] = patches.lastElement().x[3][1];
            patch.y[0][2] = patches.lastElement().y[3][1];
            patch.x[0][3] = patches.lastElement().x[3][0];
            patch.y[0][3] = patches.lastElement().y[3][0];
            patch.x[1][3] = x[0];
            patch.y[1][3] = y[0];
            patch.x[2][3] = x[1];
            patch.y[2][3] = y[1];
            patch.x[3][3] = x[2];
            patch.y[3][3] = y[2];
            patch.x[3][2] = x[3];
            patch.y[3][2] = y[3];
            patch.x[3][1] = x[4];
            patch.y[3][1] = y[4];
            patch.x[3][0] = x[5];
            patch.y[3][0] = y[5];
            patch.x[2][0] = x[6];
            patch.y[2][0] = y[6];
            patch.x[1][0] = x[7];
            patch.y[1][0] = y[7];
            patch.x[1][1] = x[8];
            patch.y[1][1] = y[8];
            patch.x[1][2] = x[9];
            patch.y[1][2] = y[9];
            patch.x[2][2] = x[10];
            patch.y[2][2] = y[10];
            patch.x[2][1] = x[11];
            patch.y[2][1] = y[11];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = patches.lastElement().color[1][1].c[k];
              patch.color[0][1].c[k] = patches.lastElement().color[1][0].c[k];
              patch.color[1][1].c[k] = c[0][k];
              patch.color[1][0].c[k] = c[1][k];
            }
            break;
          case 3:
            patch.x[0][0] = patches.lastElement().x[3][0];
            patch.y[0][0] = patches.lastElement().y[3][0];
            patch.x[0][1] = patches.lastElement().x[2][0];
            patch.y[0][1] = patches.lastElement().y[2][0];
            patch.x[0][2] = patches.lastElement().x[1][0];
            patch.y[0][2] = patches.lastElement().y[1][0];
            patch.x[0][3] = patches.lastElement().x[0][0];
            patch.y[0][3] = patches.lastElement().y[0][0];
            patch.x[1][3] = x[0];
            patch.y[1][3] = y[0];
            patch.x[2][3] = x[1];
            patch.y[2][3] = y[1];
            patch.x[3][3] = x[2];
            patch.y[3][3] = y[2];
            patch.x[3][2] = x[3];
            patch.y[3][2] = y[3];
            patch.x[3][1] = x[4];
            patch.y[3][1] = y[4];
            patch.x[3][0] = x[5];
            patch.y[3][0] = y[5];
            patch.x[2][0] = x[6];
            patch.y[2][0] = y[6];
            patch.x[1][0] = x[7];
            patch.y[1][0] = y[7];
            patch.x[1][1] = x[8];
            patch.y[1][1] = y[8];
            patch.x[1][2] = x[9];
            patch.y[1][2] = y[9];
            patch.x[2][2] = x[10];
            patch.y[2][2] = y[10];
            patch.x[2][1] = x[11];
            patch.y[2][1] = y[11];
            for (k = 0; k < nComps; ++k)
            {
              patch.color[0][0].c[k] = patches.lastElement().color[1][0].c[k];
              patch.color[0][1].c[k] = patches.lastElement().color[0][0].c[k];
              patch.color[1][1].c[k] = c[0][k];
              patch.color[1][0].c[k] = c[1][k];
            }
            break;
        }
      }
      // Adding the patch here makes it the lastElement that the next continuation flag copies
      // from.
      patches.add(patch);
      // Called after every complete patch, before the next flag is read.
      bitBuf.flushBits();
    }
    // Reached on normal end of data and on a mid-patch stop alike; the early error return above
    // also closes the buffer itself.
    bitBuf.close();

    //----- compute the interior control points of Coons patches
    if (typeA == 6)
    {
      // Interior points for type 6 are derived from the boundary. Check: if every x[i][j] equals j
      // (an evenly spaced grid), x[1][1] = (0 + 6*1 - 2*3 + 3*4 - 3)/9 = 1 and x[1][2] = (-12 +
      // 6*5 - 2*3 + 3*2 - 0)/9 = 2, so an even grid is reproduced exactly.
      for (pi = 0; pi < patches.size(); ++pi)
      {
        GfxPatch patch = patches.get(pi);
        patch.x[1][1] = (-4 * patch.x[0][0] + 6 * (patch.x[0][1] + patch.x[1][0]) - 2 * (patch.x[0][3] + patch.x[3][0]) + 3 * (patch.x[3][1] + patch.x[1][3]) - patch.x[3][3]) / 9;
        patch.y[1][1] = (-4 * patch.y[0][0] + 6 * (patch.y[0][1] + patch.y[1][0]) - 2 * (patch.y[0][3] + patch.y[3][0]) + 3 * (patch.y[3][1] + patch.y[1][3]) - patch.y[3][3]) / 9;
        patch.x[1][2] = (-4 * patch.x[0][3] + 6 * (patch.x[0][2] + patch.x[1][3]) - 2 * (patch.x[0][0] + patch.x[3][3]) + 3 * (patch.x[3][2] + patch.x[1][0]) - patch.x[3][0]) / 9;
        patch.y[1][2] = (-4 * patch.y[0][3] + 6 * (patch.y[0][2] + patch.y[1][3]) - 2 * (patch.y[0][0] + patch.y[3][3]) + 3 * (patch.y[3][2] + patch.y[1][0]) - patch.y[3][0]) / 9;
        patch.x[2][1] = (-4 * patch.x[3][0] + 6 * (patch.x[3][1] + patch.x[2][0]) - 2 * (patch.x[3][3] + patch.x[0][0]) + 3 * (patch.x[0][1] + patch.x[2][3]) - patch.x[0][3]) / 9;
        patch.y[2][1] = (-4 * patch.y[3][0] + 6 * (patch.y[3][1] + patch.y[2][0]) - 2 * (patch.y[3][3] + patch.y[0][0]) + 3 * (patch.y[0][1] + patch.y[2][3]) - patch.y[0][3]) / 9;
        patch.x[2][2] = (-4 * patch.x[3][3] + 6 * (patch.x[3][2] + patch.x[2][3]) - 2 * (patch.x[3][0] + patch.x[0][3]) + 3 * (patch.x[0][2] + patch.x[2][0]) - patch.x[0][0]) / 9;
        patch.y[2][2] = (-4 * patch.y[3][3] + 6 * (patch.y[3][2] + patch.y[2][3]) - 2 * (patch.y[3][0] + patch.y[0][3]) + 3 * (patch.y[0][2] + patch.y[2][0]) - patch.y[0][0]) / 9;
      }
    }

    //----- create the shading
    shading = new GfxPatchMeshShading(typeA, patches, funcsA, nFuncsA);
    // Remaining shading-dictionary entries are handled by init; a false result discards the
    // patches read.
    if (!shading.init(dict))
    {
      return null;
    }
    return shading;
  }

  //Constructor.
  GfxPatchMeshShading(int typeA, Vector<GfxPatch> patchesA, Function funcsA[], int nFuncsA)
  {
    // Takes the list and function array as given, without copying them.
    super(typeA);
    patches = patchesA;
    funcs = funcsA;
    nFuncs = nFuncsA;
  }

  /**
   * Counts only patches that were read in full.
   */
  int getNPatches()
  {
    return patches.size();
  }

  /**
   * Valid indices run from 0 to getNPatches() - 1.
   */
  GfxPatch getPatch(int i)
  {
    return patches.get(i);
  }

  //Clone.
  @Override
  public Object clone()
  {
    // Builds a new shading with its own patch list and function array: each patch gets its x and y
    // arrays through clone and its four corner colors through GfxColor.clone, and each non-null
    // function is cloned into the same slot.
    GfxPatchMeshShading shading;
    int i;
    shading = new GfxPatchMeshShading();
    // Base-class state is copied into the new object through the base class's clone(GfxShading).
    super.clone(shading);
    // Starts from the same capacity as the source list; patches are then added in the same order,
    // so indices match.
    shading.patches = new Vector<GfxPatch>(patches.capacity());
    int patchesSizeM1 = patches.size() - 1;
    for (i = 0; i <= patchesSizeM1; ++i)
    {
      GfxPatch patch = patches.get(i);
      GfxPatch patch2 = new GfxPatch();
      patch2.x = patch.x.clone();
      patch2.y = patch.y.clone();
      patch2.color[0][0] = (GfxColor) patch.color[0][0].clone();
      patch2.color[0][1] = (GfxColor) patch.color[0][1].clone();
      patch2.color[1][0] = (GfxColor) patch.color[1][0].clone();
      patch2.color[1][1] = (GfxColor) patch.color[1][1].clone();
      shading.patches.add(patch2);
    }
    // The copy is as long as the source array, including unused slots, and nFuncs is copied so
    // only the same leading slots count as used.
    shading.funcs = new Function[funcs.length];
    for (i = funcs.length - 1; i >= 0; --i)
    {
      if (funcs[i] != null)
        shading.funcs[i] = (Function) funcs[i].clone();
    }
    shading.nFuncs = nFuncs;
    return shading;
  }

  //----- constructor
  GfxPatchMeshShading()
  {
  }

  /**
   * One patch: a 4x4 grid of control points, [row][column], and one color per corner.
   */
  static class GfxPatch
  {
    /**
     * Row 0 and row 3 and column 0 and column 3 form the boundary; indices 1 and 2 in both
     * dimensions are interior points.
     */
    float       x[][] = new float[4][4];	// the patch control points
    float       y[][] = new float[4][4];
    /**
     * Corner colors indexed by [row end][column end], so color[1][0] belongs to control point
     * x[3][0], y[3][0].
     */
    GfxColor color[][] = new GfxColor[2][2];

    /**
     * All four corners get their own GfxColor so parse can write components into them directly.
     */
    GfxPatch()
    {
      color[0][0] = new GfxColor();
      color[0][1] = new GfxColor();
      color[1][0] = new GfxColor();
      color[1][1] = new GfxColor();
    }
  };

  /**
   * Patches in stream order; continuation patches depend on their predecessor's values only while
   * parsing.
   */
  private Vector<GfxPatch> patches;
  /**
   * As built by parse, 32 slots, with nFuncs of them used from the front; nFuncs 0 means no
   * function was given.
   */
  private Function funcs[];
  private int nFuncs;
}
