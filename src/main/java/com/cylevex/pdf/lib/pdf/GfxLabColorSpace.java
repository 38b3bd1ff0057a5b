/*
 * Converts Lab colors to RGB, gray and CMYK. parse starts from the constructor's defaults and
 * replaces them with numbers from the WhitePoint, BlackPoint and Range entries of a dictionary. It
 * then derives the scale factors kr, kg and kb from the white point. getRGB inverts the Lab
 * transform to XYZ, multiplies by the xyzrgb matrix, then scales, clips and square-roots each
 * channel; getGray and getCMYK both start from that RGB result.
 */
package com.cylevex.pdf.lib.pdf;

class GfxLabColorSpace extends GfxColorSpace {
    private double whiteX, whiteY, whiteZ;     // reference white
    private double blackX, blackY, blackZ;     // reference black
    private double aMin, aMax, bMin, bMax;     // range for a and b components
    /**
     * Per-channel factors that bring the reference white to 1 in getRGB; parse sets them only
     * after the white point is known.
     */
    private double kr, kg, kb;

    /**
     * Applied to an (X, Y, Z) vector in getRGB, one row per output channel r, g, b.
     */
    private static final double[][] xyzrgb = {
        { 3.240449, -1.537136, -0.498531},
        {-0.969265,  1.876011,  0.041556},
        { 0.055643, -0.204026,  1.057229} };

    GfxLabColorSpace() {
        // These defaults remain for any entry parse finds missing, of the wrong length or not
        // numeric.
        whiteZ = 1;
    whiteY = whiteX = 1;
    blackZ = blackY = blackX = 0;
    bMin = aMin = -100;
    bMax = aMax = 100;
    }

    static GfxColorSpace parse (PDFArray arr) {
        GfxLabColorSpace cs;
        PDFDict dict;
        PDFArray arr2;
        Object obj1, obj2;

        if (!((obj1 = arr.get(1)) instanceof PDFDict)) {
            PDFError.error (-1, "Bad Lab color space");
            return (null);
        }
        dict = (PDFDict)obj1;

        cs = new GfxLabColorSpace();

        // An array of any other length is ignored whole; within one of the right length, a
        // non-number leaves just that default.
        if ((obj2 = dict.lookup("/WhitePoint")) instanceof PDFArray &&
            ((PDFArray)obj2).getLength() == 3) {
            arr2 = (PDFArray)obj2;
            if ((obj1 = arr2.get(0)) instanceof Number)
                cs.whiteX = ((Number)obj1).doubleValue();
            if ((obj1 = arr2.get(1)) instanceof Number)
                cs.whiteY = ((Number)obj1).doubleValue();
            if ((obj1 = arr2.get(2)) instanceof Number)
                cs.whiteZ = ((Number)obj1).doubleValue();
        }

        if ((obj2 = dict.lookup("/BlackPoint")) instanceof PDFArray &&
            ((PDFArray)obj2).getLength() == 3) {
            arr2 = (PDFArray)obj2;
            if ((obj1 = arr2.get(0)) instanceof Number)
                cs.blackX = ((Number)obj1).doubleValue();
            if ((obj1 = arr2.get(1)) instanceof Number)
                cs.blackY = ((Number)obj1).doubleValue();
            if ((obj1 = arr2.get(2)) instanceof Number)
                cs.blackZ = ((Number)obj1).doubleValue();
        }

        if ((obj2 = dict.lookup("/Range")) instanceof PDFArray &&
            ((PDFArray)obj2).getLength() == 4) {
            arr2 = (PDFArray)obj2;
            if ((obj1 = arr2.get(0)) instanceof Number)
                cs.aMin = ((Number)obj1).doubleValue();
            if ((obj1 = arr2.get(1)) instanceof Number)
                cs.aMax = ((Number)obj1).doubleValue();
            if ((obj1 = arr2.get(2)) instanceof Number)
                cs.bMin = ((Number)obj1).doubleValue();
            if ((obj1 = arr2.get(3)) instanceof Number)
                cs.bMax = ((Number)obj1).doubleValue();
        }

        // compute the RGB conversion constants
        cs.kr = 1 / (xyzrgb[0][0] * cs.whiteX +
                xyzrgb[0][1] * cs.whiteY +
                xyzrgb[0][2] * cs.whiteZ);
        // kr, kg and kb are each the reciprocal of a matrix row applied to the white point. At L =
        // 100 and a = b = 0, getRGB recovers X, Y, Z equal to the white point, so every channel
        // times its factor is exactly 1.
        cs.kg = 1 / (xyzrgb[1][0] * cs.whiteX +
                xyzrgb[1][1] * cs.whiteY +
                xyzrgb[1][2] * cs.whiteZ);
        cs.kb = 1 / (xyzrgb[2][0] * cs.whiteX +
                xyzrgb[2][1] * cs.whiteY +
                xyzrgb[2][2] * cs.whiteZ);

        return (cs);
    }

    // mode 5: Lab color space
    int getMode() {
        return csLab;
    }

    int getGray (GfxColor color) {
        GfxRGB rgb;

        rgb = getRGB (color);
        return (clip01 ((int)(0.299 * rgb.r + 0.587 * rgb.g +
                              0.114 * rgb.b + 0.5)));
    }

    GfxRGB getRGB (GfxColor color) {
        double X,Y,Z;
        double f, g;
        double r, g2, b;

        // g is (L + 16) / 116 and gives Y; adding a/500 gives f for X, and subtracting b/200 below
        // gives f for Z.
        g = (GfxColor.colToDbl (color.c[0]) + 16) / 116;
        f = g + (GfxColor.colToDbl (color.c[1]) / 500);

        // Cube above 6/29, linear below. 108/841 is 3·(6/29)², so both pieces give 216/24389 at
        // 6/29 and the curve has no jump.
        if (f >= 6.0/29)        X = f * f * f;
        else                    X = (108.0/841) * (f - 4.0/29);
        X *= whiteX;

        if (g >= 6.0/29)        Y = g * g * g;
        else                    Y = (108.0/841) * (g - 4.0/29);
        Y *= whiteY;

        f = g - GfxColor.colToDbl (color.c[2]) / 200;

        if (f >= 6.0/29)        Z = f * f * f;
        else                    Z = (108.0/841) * (f - 4.0/29);
        Z *= whiteZ;

        r = xyzrgb[0][0] * X + xyzrgb[0][1] * Y + xyzrgb[0][2] * Z;
        g2 = xyzrgb[1][0] * X + xyzrgb[1][1] * Y + xyzrgb[1][2] * Z;
        b = xyzrgb[2][0] * X + xyzrgb[2][1] * Y + xyzrgb[2][2] * Z;

        // Each channel is scaled so the white gives 1, clipped to 0..1, then square-rooted; e.g.
        // 0.25 becomes 0.5.
        return new GfxRGB(GfxColor.dblToCol (Math.pow ((clip01 (r * kr)), 0.5)),
                GfxColor.dblToCol (Math.pow (clip01 (g2 * kg), 0.5)),
                GfxColor.dblToCol (Math.pow (clip01 (b * kb), 0.5)));
    }

    GfxCMYK getCMYK(GfxColor color) {
        GfxRGB rgb;
        int c, m, y, k;

        rgb = getRGB(color);
        // c, m and y are complements of the RGB channels. k is their smallest and is taken from
        // each, so at least one becomes 0: c 600, m 400, y 500 give 200, 0, 100 with k 400.
        c = clip01 ((int)(65536 - rgb.r));
        m = clip01 ((int)(65536 - rgb.g));
        y = clip01 ((int)(65536 - rgb.b));
        k = c;
        if (m < k) {
            k = m;
        }
        if (y < k) {
            k = y;
        }

        return (new GfxCMYK (
                c - k,
                m - k,
                y - k,
                k));
    }

    int getNComps() {
        return (3);
    }

    GfxColor getDefaultColor() {
        GfxColor color = new GfxColor();

        // When the a range excludes 0, the bound nearest 0 is used; otherwise the component keeps
        // the GfxColor constructor's value. b follows the same rule.
        if (aMin > 0)
            color.c[1] = GfxColor.dblToCol (aMin);
        else if (aMax < 0)
            color.c[1] = GfxColor.dblToCol (aMax);

        if (bMin > 0)
            color.c[2] = GfxColor.dblToCol (bMin);
        else if (bMax < 0)
            color.c[2] = GfxColor.dblToCol (bMax);

        return (color);
    }

    /**
     * L spans 0..100 by default, while a and b span their Range entries.
     */
    double[] getDefaultDecodeLow(int x) {
        double[] dbls = new double[3];
        dbls[0] = 0;
        dbls[1] = aMin;
        dbls[2] = bMin;
        return (dbls);
    }

    double[] getDefaultDecodeRange(int x) {
        double[] dbls = new double[3];
        dbls[0] = 100;
        dbls[1] = aMax - aMin;
        dbls[2] = bMax - bMin;
        return (dbls);
    }

    double getWhiteX() {
        return (whiteX);
    }

    double getWhiteY() {
        return (whiteY);
    }

    double getWhiteZ() {
        return (whiteZ);
    }

    double getBlackX() {
        return (blackX);
    }

    double getBlackY() {
        return (blackY);
    }

    double getBlackZ() {
        return (blackZ);
    }

    double getAMin() {
        return (aMin);
    }

    double getAMax() {
        return (aMax);
    }

    double getBMin() {
        return (bMin);
    }

    double getBMax() {
        return (bMax);
    }

    /**
     * Copies the derived kr, kg and kb along with the parsed values, so the copy needs no
     * re-parse.
     */
    public Object clone() {
        GfxLabColorSpace obj = new GfxLabColorSpace();

        obj.whiteX = whiteX;
        obj.whiteY = whiteY;
        obj.whiteZ = whiteZ;
        obj.blackX = blackX;
        obj.blackY = blackY;
        obj.blackZ = blackZ;
        obj.aMin = aMin;
        obj.aMax = aMax;
        obj.bMin = bMin;
        obj.bMax = bMax;
        obj.kr = kr;
        obj.kg = kg;
        obj.kb = kb;

        return (obj);
    }
}
