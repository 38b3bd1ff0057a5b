/*
 * Represents a palette color space, in which one component selects one of indexHigh + 1 entries
 * that each hold base-space component bytes. parse builds it from a four-entry array and reads the
 * palette from a stream or a string. On any problem parse reports through PDFError and returns
 * null. The gray, RGB and CMYK conversions first turn the index into a base color with
 * mapColorToBase, then delegate to the base space.
 */
package com.cylevex.pdf.lib.pdf;

class GfxIndexedColorSpace extends GfxColorSpace {
    private GfxColorSpace base;
    private int indexHigh;
    /**
     * Entries are stored one after another: entry j's component k sits at j * n + k, where n is
     * the base component count.
     */
    private byte[] lookup;

    GfxIndexedColorSpace(GfxColorSpace baseA, int indexHighA) {
        base = baseA;
        indexHigh = indexHighA;
        lookup = new byte[(indexHigh + 1) * base.getNComps()];
    }

    static GfxColorSpace parse (PDFArray arr) {
        GfxColorSpace base;
        int indexHigh;
        GfxIndexedColorSpace cs;
        PDFStream str;
        Object obj1, obj2;
        int x;
        String lookup3;
        int n, i, j, k;

        if (arr.getLength() != 4) {
            PDFError.error (-1, "Bad Indexed color space");
            return (null);
        }

        if ((base = GfxColorSpace.parse (arr.get(1))) == null) {
            PDFError.error (-1, "Bad Indexed color space (base color space)");
            return (null);
        }

        if (!((obj1 = arr.get(2)) instanceof Integer)) {
            PDFError.error (-1, "Bad Indexed color space (hival)");
            return (null);
        }
        indexHigh = ((Integer)obj1).intValue();
        // Caps the palette at 256 entries, so the table holds at most 256 times the base component
        // count.
        if (indexHigh < 0 || indexHigh > 255) {
            PDFError.error (-1, "Bad Indexed color space (invalid indexHigh value)");
            return (null);
        }

        cs = new GfxIndexedColorSpace (base, indexHigh);

        obj2 = arr.get(3);
        n = base.getNComps();

        if (obj2 instanceof PDFStream) {
            str = (PDFStream)obj2;

            str.reset();
            // Reads exactly (indexHigh + 1) * n bytes. A stream that ends early fails, and any
            // bytes beyond that are left unread.
            for (j = 0; j <= indexHigh; ++j) {
                for (k = 0; k < n; ++k) {
                    if ((x = str.getChar()) == -1) {
                        PDFError.error (-1,
                                "Bad Indexed color space (lookup table stream too short)");
                        return (null);
                    }
                    cs.lookup[j*n + k] = (byte) x;
                }
            }
            str.close ();
        } else if (obj2 instanceof PDFString) {
            lookup3 = ((PDFString)obj2).getString();

            // A longer string is accepted and its excess ignored. Casting each char to byte keeps
            // only its low 8 bits.
            if (lookup3.length() < (indexHigh + 1) * n) {
                PDFError.error (-1,
                "Bad Indexed color space (lookup table string too short)");
                return (null);
            }

            for (i = 0, j = 0; j <= indexHigh; ++j)
                for (k = 0; k < n; ++k, ++i)
                    cs.lookup[j*n + k] = (byte)lookup3.charAt (i);
        } else {
            PDFError.error (-1, "Bad Indexed color space (lookup table)");
            return (null);
        }

        return (cs);
    }

    // mode 7: indexed color space
    int getMode() {
        return csIndexed;
    }

    GfxColor mapColorToBase (GfxColor color) {
        double[] L, M;
        double val;
        int x;
        int i;
        GfxColor color2 = new GfxColor();

        int n = base.getNComps();
        L = base.getDefaultDecodeLow(indexHigh);
        M = base.getDefaultDecodeRange (indexHigh);

        val = GfxColor.colToDbl (color.c[0]);
        // Rounds the value, clamps it to 0..indexHigh and multiplies by n to reach the entry. With
        // n = 3, a value of 2.4 rounds to 2 and reads bytes 6 to 8; with indexHigh 255, a value of
        // 300 reads entry 255.
        x = Math.max (0, Math.min (indexHigh, (int) (val + 0.5))) * n;
        for (i = 0; i < n; i++)
            color2.c[i] = GfxColor.dblToCol(L[i] + (lookup[x+i] & 0xff) / 255.0 * M[i]);

        return (color2);
     }

    int getGray(GfxColor color) {
        return (base.getGray (mapColorToBase (color)));
    }

    GfxRGB getRGB (GfxColor color) {
        return (base.getRGB (mapColorToBase (color)));
    }

    GfxCMYK getCMYK (GfxColor color) {
        return (base.getCMYK (mapColorToBase (color)));
    }

    int getNComps() {
        return (1);
    }

    GfxColor getDefaultColor() {
        GfxColor color = new GfxColor();
        return (color);
    }

    /**
     * With the range below, sample values 0..x decode to indexes 0..x one to one.
     */
    double[] getDefaultDecodeLow(int x) {
        double[] dbls = new double[1];
        dbls[0] = 0;
        return (dbls);
    }

    double[] getDefaultDecodeRange(int x) {
        double[] dbls = new double[1];
        dbls[0] = x;
        return (dbls);
    }

    GfxColorSpace getBase() {
        return (base);
    }

    int getIndexHigh() {
        return (indexHigh);
    }

    byte[] getLookup() {
        return (lookup);
    }

    GfxIndexedColorSpace() {
    }

    /**
     * Clones the base through its own clone and copies the palette array, so the copy does not
     * share that array.
     */
    public Object clone() {
        GfxIndexedColorSpace obj = new GfxIndexedColorSpace();

        obj.base = (GfxColorSpace)base.clone();
        obj.indexHigh = indexHigh;
        obj.lookup = (byte[])lookup.clone();

        return (obj);
    }
}
