/*
 * Turns raw image samples into color values for a color space. The constructor checks the bit
 * depth and decode array, then fills a per-component table indexed by sample value. For Indexed
 * and Separation spaces that table already holds components of the base or alternate space, kept
 * in colorSpace2, so later lookups skip the palette or tint function. getGray, getRGB and getCMYK
 * read the table and pass the result to whichever space it is expressed in; getColor decodes
 * samples directly without the table.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.zip.CRC32;

class GfxImageColorMap {
    private GfxColorSpace colorSpace;
    private int bits;
    private int nComps;
    private GfxColorSpace colorSpace2;
    private int nComps2;
    /**
     * Indexed as lookup[component][sample], with nComps2 rows when colorSpace2 is set and nComps
     * rows otherwise, each maxPixel + 1 long.
     */
    int[][] lookup;
    /**
     * A sample s decodes to decodeLow + s * decodeRange / maxPixel, where decodeRange is high
     * minus low and so is negative for an inverted decode.
     */
    double[] decodeLow, decodeRange;

    GfxImageColorMap (int theBits, Object decode, GfxColorSpace theColorSpace) throws SyntaxException {
        int maxPixel, indexHigh;
        GfxIndexedColorSpace indexedCS;
        int i, j, x;
        byte[] lookup2;
        double[] lookup3;
        Function func;
        double[] in, out;

        if (theBits < 1 || theBits > 16)
            throw (new SyntaxException("Bad image parameters"));
        bits = theBits;
        // Largest sample value, e.g. 255 for 8 bits or 1 for 1 bit; every decode step below
        // divides by it.
        maxPixel = (1 << bits) - 1;

        // get decode map
        colorSpace = theColorSpace;
        if (decode == null) {
        nComps = colorSpace.getNComps();
        decodeLow = colorSpace.getDefaultDecodeLow(maxPixel);
        decodeRange = colorSpace.getDefaultDecodeRange(maxPixel);
        } else {
            if (!(decode instanceof PDFArray))
                throw (new SyntaxException("Bad image parameters"));
            // The array holds low/high pairs. An odd length loses its last entry to integer
            // division, so 5 entries count as 2 components, and that count must match the color
            // space.
            nComps = ((PDFArray)decode).getLength() / 2;
            if (nComps != colorSpace.getNComps())
                throw (new SyntaxException("Bad image parameters"));
            decodeLow = new double[nComps];
            decodeRange = new double[nComps];
            for (i = 0; i < nComps; ++i) {
                Object o;

                if (!((o = ((PDFArray)decode).get (2*i)) instanceof Number))
                    throw (new SyntaxException("Bad image parameters"));
                decodeLow[i] = ((Number)o).doubleValue();
                if (!((o = ((PDFArray)decode).get(2*i+1)) instanceof Number))
                    throw (new SyntaxException("Bad image parameters"));
                decodeRange[i] = ((Number)o).doubleValue()
                                        - decodeLow[i];
            }
        }

        // set up the RGB lookup table
        colorSpace2 = null;
        nComps2 = 0;
        // mode 7: indexed color space
        if (colorSpace.getMode() == GfxColorSpace.csIndexed) {
            indexedCS = (GfxIndexedColorSpace)colorSpace;
            colorSpace2 = indexedCS.getBase();
            indexHigh = indexedCS.getIndexHigh();
            nComps2 = colorSpace2.getNComps();
            lookup = new int[nComps2][maxPixel + 1];
            lookup2 = indexedCS.getLookup();
            lookup3 = colorSpace2.getDefaultDecodeLow (indexHigh);
            out = colorSpace2.getDefaultDecodeRange(indexHigh);
            for (i = 0; i < nComps2; ++i) {
                for (j = 0; j <= maxPixel; ++j) {
                    // Decodes sample j to a palette index, adding 0.5 so the truncation rounds.
                    // With decode [0 255] at 8 bits, j maps to itself; with [255 0], j = 0 gives
                    // 255 and j = 255 gives 0. The result is clamped to 0..indexHigh before the
                    // palette is read.
                    x = (int)(decodeLow[0] +
                            (double)j * decodeRange[0] / maxPixel
                            + 0.5);
                    if (x < 0)      x = 0;
                    else if (x > indexHigh)    x = indexHigh;
                    // Palette bytes are read unsigned and scaled into the base space's default
                    // decode range, so each entry already holds a base-space component.
                    lookup[i][j] = GfxColor.dblToCol (
                            lookup3[i] + (lookup2[x * nComps2 + i] &
                                0xff) / 255.0 * out[i]);
                 }
            }

        // mode 8: separation color space
        } else if (colorSpace.getMode() == GfxColorSpace.csSeparation) {
            GfxSeparationColorSpace sepCS = (GfxSeparationColorSpace)colorSpace;
            colorSpace2 = sepCS.getAlt();
            nComps2 = colorSpace2.getNComps();
            lookup = new int[nComps2][maxPixel + 1];
            func = sepCS.getFunc();
            in = new double[1];
            out = new double[nComps2];
            for (i = 0; i < nComps2; ++i) {
                for (j = 0; j <= maxPixel; ++j) {
                    // Only the first decode pair applies, because a Separation sample is a single
                    // tint; the function's i-th output becomes alternate-space component i.
                    in[0] = decodeLow[0] +
                        (double)j * decodeRange[0] / maxPixel;
                    func.transform (in, out);
                    lookup[i][j] = GfxColor.dblToCol(out[i]);
                }
            }
        } else {
            lookup = new int[nComps][maxPixel + 1];
            for (i = 0; i < nComps; ++i) {
                for (j = 0; j <= maxPixel; ++j) {
                    lookup[i][j] = GfxColor.dblToCol(
                            decodeLow[i] +
                            (double)j * decodeRange[i] / maxPixel);
                }
            }
        }
    }

    public static int makeHashCode (int theBits, Object theDecode, GfxColorSpace theColorSpace) {
        CRC32 crc32 = new CRC32();
        byte[] bytes = new byte [9];
        int hashCode;

        // Only the low 8 bits of theBits are kept. Each non-null argument's hashCode goes
        // big-endian into four bytes, so arguments with equal hashCodes give equal results.
        bytes[0] = (byte) theBits;
        if (theDecode != null) {
            hashCode = theDecode.hashCode();
            bytes[1] = (byte)(hashCode >> 24);
            bytes[2] = (byte)(hashCode >> 16);
            bytes[3] = (byte)(hashCode >> 8);
            bytes[4] = (byte)(hashCode);
        }
        if (theColorSpace != null) {
            hashCode = theColorSpace.hashCode();
            bytes[5] = (byte)(hashCode >> 24);
            bytes[6] = (byte)(hashCode >> 16);
            bytes[7] = (byte)(hashCode >> 8);
            bytes[8] = (byte)(hashCode);
        }
        crc32.update (bytes, 0, 9);

        return ((int) crc32.getValue());
    }

    GfxColorSpace getColorSpace() {
        return colorSpace;
    }

    int getNumPixelComps() {
        return nComps;
    }

    int getBits() {
        return bits;
    }

    double getDecodeLow(int i) {
        return decodeLow[i];
    }

    double getDecodeHigh (int i) {
        return decodeLow[i] + decodeRange[i];
    }

    /**
     * Converts through the space the table is expressed in: colorSpace2 when it is set, colorSpace
     * otherwise.
     */
    int getGray (byte[] x) {
        GfxColor color;
        int i;

        color = new GfxColor();

        // For Indexed and Separation maps, the single sample x[0] selects every base component;
        // otherwise x holds one sample per component. Samples are read as unsigned bytes, 0..255.
        if (colorSpace2 != null) {
            for (i = 0; i < nComps2; ++i)
                color.c[i] = lookup[i][x[0] & 0xff];
            return (colorSpace2.getGray (color));
        } else {
            for (i = 0; i < nComps; ++i)
                color.c[i] = lookup[i][x[i] & 0xff];
            return (colorSpace.getGray (color));
        }
    }

    GfxRGB getRGB (byte[] x) {
        GfxColor color;
        int i;

        color = new GfxColor();

        if (colorSpace2 != null) {
            for (i = 0; i < nComps2; ++i)
                color.c[i] = lookup[i][x[0] & 0xff];
            return (colorSpace2.getRGB (color));
        } else {
            for (i = 0; i < nComps; ++i)
                color.c[i] = lookup[i][x[i] & 0xff];
            return (colorSpace.getRGB (color));
        }
    }

    GfxCMYK getCMYK (byte[] x) {
        GfxColor color;
        int i;

        color = new GfxColor();

        if (colorSpace2 != null) {
            for (i = 0; i < nComps2; ++i)
                color.c[i] = lookup[i][x[0] & 0xff];
            return (colorSpace2.getCMYK (color));
        } else {
            for (i = 0; i < nComps; ++i)
                color.c[i] = lookup[i][x[i] & 0xff];
            return (colorSpace.getCMYK (color));
        }
    }

    GfxColor getColor (byte[] x) {
        GfxColor color;
        int maxPixel;
        int i;

        color = new GfxColor();
        // Bypasses the lookup table and decodes straight into colorSpace's components, so for an
        // Indexed space the result is the index value, not a base color.
        maxPixel = (1 << bits) - 1;
        for (i = 0; i < nComps; ++i) {
            color.c[i] = GfxColor.dblToCol (decodeLow[i] +
                    (x[i] & 0xff) *
                     decodeRange[i] / maxPixel);
        }

        return (color);
    }

    /**
     * Hands out the table array itself, so a caller's writes change later lookups.
     */
    int[][] getLookup() {
        return (lookup);
    }
}
