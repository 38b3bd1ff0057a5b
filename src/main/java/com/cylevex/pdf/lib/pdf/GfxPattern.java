/*
 * Abstract base for PDF patterns that keeps only the pattern type number. parse reads /PatternType
 * from a dictionary or from a stream's dictionary. It passes the object to the tiling parser for 1
 * and to the shading parser for 2, and returns null for any other object or value. The public
 * clone here returns null, so subclasses copy the type through the protected clone(GfxPattern)
 * helper.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxPattern
//------------------------------------------------------------------------

abstract class GfxPattern implements Cloneable {
    private int type;

    //------------------------------------------------------------------------

    GfxPattern(int typeA) {
        type = typeA;
    }

    // Create a new pattern, given a pattern dictionary object.
    static GfxPattern parse(Object patObj) {

        Object obj;
        if (patObj instanceof PDFDict) {
            obj = ((PDFDict) patObj).lookup("/PatternType");
        }
        else if (patObj instanceof PDFStream) {
            obj = ((PDFStream) patObj).getDict().lookup("/PatternType");
        }
        else
            return null;

        GfxPattern pattern = null;
        // The Integer check comes before the comparison, so a non-integer /PatternType yields null
        // rather than a cast failure.
        if (obj instanceof Integer && (Integer) obj == 1) {
            pattern = GfxTilingPattern.parse2(patObj);
        }
        else if (obj instanceof Integer && (Integer) obj == 2) {
            pattern = GfxShadingPattern.parse2(patObj);
        }

        return pattern;
    }

    /**
     * Used for Clone.
     */
    @Override
    public Object clone() {
        return null;
    }

    GfxPattern() {}

    /**
     * Used for Clone.
     */
    protected void clone(GfxPattern clonedObj) {
        clonedObj.type = this.type;
    }

    int getType() {
        return type;
    }

}
