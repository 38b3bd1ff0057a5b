/*
 * Holds a radial shading read from a shading dictionary: two circles from /Coords, a parameter
 * range from /Domain, up to 32 colour functions from /Function and two extend flags from /Extend.
 * parse builds the object, then runs the base class init on the same dictionary and discards the
 * shading if that fails. getColor maps a parameter value through the functions into a GfxColor,
 * and the getters expose the geometry and flags to the renderer.
 */
package com.cylevex.pdf.lib.pdf;

class GfxRadialShading extends GfxShading {
    private float x0, y0, r0, x1, y1, r1; // the two circles
    private float t0, t1; // parameter range
    private Function[] funcs;
    private int nFuncs;
    private boolean extend0, extend1; // enable the two extensions

    GfxRadialShading(float x0A, float y0A, float r0A,
                     float x1A, float y1A, float r1A,
                     float t0A, float t1A,
                     Function[] funcsA, int nFuncsA,
                     boolean extend0A, boolean extend1A) {
        super(3);
        x0 = x0A;
        y0 = y0A;
        r0 = r0A;
        x1 = x1A;
        y1 = y1A;
        r1 = r1A;
        t0 = t0A;
        t1 = t1A;
        funcs = funcsA;
        nFuncs = nFuncsA;
        extend0 = extend0A;
        extend1 = extend1A;
    }

    static GfxRadialShading parse(PDFDict shadingDict) {
        float x0, y0, r0, x1, y1, r1;
        float t0, t1;
        Object obj1, obj2;
        // A fixed 32-slot array; the /Function array length is checked against it before any slot
        // is filled.
        Function[] funcs = new Function[32];
        int nFuncs;
        boolean extend0, extend1;
        int i;

        // get coordinates
        x0 = y0 = r0 = x1 = y1 = r1 = 0;
        // Coords must be an array of exactly six entries; an entry that is not a number keeps its
        // default 0 instead of failing the parse.
        if (!((obj1 = shadingDict.lookup("/Coords")) instanceof PDFArray) || ((PDFArray) obj1).getLength() != 6) {
            PDFError.error(-1, "Missing or invalid Coords in shading dictionary");
            return null;
        }
        if ((obj2 = ((PDFArray) obj1).get(0)) instanceof Number)
            x0 = ((Number) obj2).floatValue();
        if ((obj2 = ((PDFArray) obj1).get(1)) instanceof Number)
            y0 = ((Number) obj2).floatValue();
        if ((obj2 = ((PDFArray) obj1).get(2)) instanceof Number)
            r0 = ((Number) obj2).floatValue();
        if ((obj2 = ((PDFArray) obj1).get(3)) instanceof Number)
            x1 = ((Number) obj2).floatValue();
        if ((obj2 = ((PDFArray) obj1).get(4)) instanceof Number)
            y1 = ((Number) obj2).floatValue();
        if ((obj2 = ((PDFArray) obj1).get(5)) instanceof Number)
            r1 = ((Number) obj2).floatValue();

        // get the parameter range
        t0 = 0;
        // The range defaults to 0..1 and changes only when /Domain is a two-element array;
        // non-number entries keep their default.
        t1 = 1;
        if ((obj1 = shadingDict.lookup("/Domain")) instanceof PDFArray && ((PDFArray) obj1).getLength() == 2) {
            if ((obj2 = ((PDFArray) obj1).get(0)) instanceof Number)
                t0 = ((Number) obj2).floatValue();
            if ((obj2 = ((PDFArray) obj1).get(1)) instanceof Number)
                t1 = ((Number) obj2).floatValue();
        }

        // get the function(s)
        if ((obj1 = shadingDict.lookup("/Function")) instanceof PDFArray) {
            nFuncs = ((PDFArray) obj1).getLength();
            if (nFuncs > 32) {
                PDFError.error(-1, "Invalid Function array in shading dictionary");
                return null;
            }
            for (i = 0; i < nFuncs; ++i) {
                // One function that fails to parse rejects the whole shading.
                if ((funcs[i] = Function.parse(((PDFArray) obj1).get(i))) == null) {
                    return null;
                }
            }
        }
        else {
            // A non-array /Function value is parsed as a single function; if that parse fails, the
            // shading is rejected.
            nFuncs = 1;
            if ((funcs[0] = Function.parse(obj1)) == null) {
                return null;
            }
        }

        // get the extend flags
        extend0 = extend1 = false;
        // Both flags default to false and are read only from a two-element array; non-Boolean
        // entries are ignored.
        if ((obj1 = shadingDict.lookup("/Extend")) instanceof PDFArray && ((PDFArray) obj1).getLength() == 2) {
            if ((obj2 = ((PDFArray) obj1).get(0)) instanceof Boolean)
                extend0 = (Boolean) obj2;
            if ((obj2 = ((PDFArray) obj1).get(1)) instanceof Boolean)
                extend1 = (Boolean) obj2;
        }

        GfxRadialShading shading = new GfxRadialShading(x0, y0, r0, x1, y1, r1,
                t0, t1, funcs, nFuncs, extend0, extend1);

        // init the shading info
        if (!shading.init(shadingDict)) {
            return null;
        }

        return shading;
    }

    float getCoordX0() {
        return x0;
    }

    float getCoordY0() {
        return y0;
    }

    float getCoordR0() {
        return r0;
    }

    float getCoordX1() {
        return x1;
    }

    float getCoordY1() {
        return y1;
    }

    float getCoordR1() {
        return r1;
    }

    float getDomain0() {
        return t0;
    }

    float getDomain1() {
        return t1;
    }

    boolean getExtend0() {
        return extend0;
    }

    boolean getExtend1() {
        return extend1;
    }

    int getNFuncs() {
        return nFuncs;
    }

    Function getFunc(int i) {
        return funcs[i];
    }

    /**
     * With one function, all 32 of its outputs become colour components. With several, each
     * function supplies one component from its first output; for three functions, funcs[i] output
     * 0 goes to c[i].
     */
    GfxColor getColor(double t) {
        double[] in = new double[1];
        double[] out = new double[32];
        GfxColor color = new GfxColor();

        // Zeroing means outputs that a single function does not write convert as 0 instead of
        // holding garbage.
        for (int i = 0; i < 32; ++i)
            out[i] = 0;
        in[0] = t;

        if (nFuncs == 1) {
            funcs[0].transform(in, out);

            for (int i = 0; i < 32; ++i)
                color.c[i] = GfxColor.dblToCol(out[i]);
        }
        else {
            for (int i = 0; i < nFuncs; ++i) {
                funcs[i].transform(in, out);
                color.c[i] = GfxColor.dblToCol(out[0]);
            }
        }

        return color;
    }

    GfxRadialShading() {}

    /**
     * Used for Clone.
     */
    @Override
    public Object clone() {
        GfxRadialShading gfxColorSpace = new GfxRadialShading();

        super.clone(gfxColorSpace);

        gfxColorSpace.x0 = x0;
        gfxColorSpace.y0 = y0;
        gfxColorSpace.r0 = r0;
        gfxColorSpace.x1 = x1;
        gfxColorSpace.y1 = y1;
        gfxColorSpace.r1 = r1;
        gfxColorSpace.t0 = t0;
        gfxColorSpace.t1 = t1;

        // The copy keeps the full 32-slot length and clones only non-null entries, so slots past
        // nFuncs stay null.
        gfxColorSpace.funcs = new Function[funcs.length];
        for (int i = funcs.length - 1; i >= 0; i--) {
            if (funcs[i] != null)
                gfxColorSpace.funcs[i] = (Function) funcs[i].clone();
        }

        gfxColorSpace.nFuncs = nFuncs;
        gfxColorSpace.extend0 = extend0;
        gfxColorSpace.extend1 = extend1;

        return gfxColorSpace;
    }

}
