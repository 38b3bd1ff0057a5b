/*
 * Represents a Pattern colour space. parse accepts a one-element array, which gives no underlying
 * space, or a two-element array whose second entry is parsed as the underlying space. For any
 * other length, or an unparsable underlying space, it reports an error and returns null. The
 * colour queries return fixed values (gray 0, black RGB, CMYK with only the last component 1, zero
 * components) without converting. getUnder may return null, and clone deep-copies the underlying
 * space only when it is present.
 */
package com.cylevex.pdf.lib.pdf;

class GfxPatternColorSpace extends GfxColorSpace {
    private GfxColorSpace under;

    GfxPatternColorSpace(GfxColorSpace underA) {
        super();
        under = underA;
    }

    static GfxColorSpace parse(PDFArray arr) {
        GfxColorSpace under = null;

        if (arr.getLength() != 1 && arr.getLength() != 2) {
            PDFError.error(-1, "Bad Pattern color space");
            return null;
        }
        if (arr.getLength() == 2) {
            if ((under = GfxColorSpace.parse(arr.get(1))) == null) {
                PDFError.error(-1, "Bad Pattern color space (underlying color space)");
                return null;
            }
        }
        return new GfxPatternColorSpace(under);
    }

    @Override
    int getMode() {
        // The pattern mode has no components, and the color queries below return
        // fixed values rather than converting anything.
        return csPattern;
    }

    @Override
    int getGray(GfxColor color) {
        return (int) 0;
    }

    @Override
    GfxRGB getRGB(GfxColor color) {
        return new GfxRGB((byte) 0, (byte) 0, (byte) 0);
    }

    @Override
    GfxCMYK getCMYK(GfxColor color) {
        return new GfxCMYK((byte) 0, (byte) 0, (byte) 0, (byte) 1);
    }

    @Override
    int getNComps() {
        return 0;
    }

    @Override
    GfxColor getDefaultColor() {
        return new GfxColor();
    }

    GfxColorSpace getUnder() {
        return under;
    }

    GfxPatternColorSpace() {}

    /**
     * Used for Clone.
     */
    @Override
    public Object clone() {
        GfxPatternColorSpace gfxColorSpace = new GfxPatternColorSpace();

        if (under != null)
            gfxColorSpace.under = (GfxColorSpace) under.clone();
        return gfxColorSpace;
    }

}
