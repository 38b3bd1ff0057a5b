/*
 * Holds the graphics state used while drawing a page: the device transform, page bounds, fill and
 * stroke colour, patterns, blending, line style, text parameters, the current path and point, and
 * a device-space clip box. The constructor builds the starting transform from the resolution, page
 * box, rotation and vertical flip. After that, content handling changes the state through the
 * setters, concatCTM and the path methods, and the transform helpers map user coordinates to
 * device pixels. save() pushes a deep-ish copy linked to the current state, and restore() returns
 * to that link while carrying the path and current points forward.
 */
package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.render.XYRect;

public class GfxState
        implements Cloneable {
    private int hDPI;
    private int vDPI;
    /**
     * Fixed-point copy of float_ctm with each entry multiplied by 100. It must be recomputed
     * whenever float_ctm changes; setCTM, concatCTM and shiftCTM all do this.
     */
    private int[] ctm;
    /**
     * Current user-to-device affine matrix [a b c d e f], where x' = a*x + c*y + e and y' = b*x +
     * d*y + f, with the result in device pixels.
     */
    private float[] float_ctm;
    /**
     * Holds the matrix built by the constructor, rotation included. setCTM, concatCTM and shiftCTM
     * never change it.
     */
    private float[] noRotate_ctm;
    /**
     * Page box corners as given by PDFRectangle. The constructor divides them by 100 to get
     * points, so they are in hundredths of a point.
     */
    private int px1;
    private int py1;
    private int px2;
    private int py2;
    /**
     * Page size in hundredths of a device pixel, rounded. For a 90 or 270 rotation, width and
     * height come from the swapped box spans.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Only the values 90, 180 and 270 select a rotated matrix. Any other value, including 0 and
     * 360, uses the unrotated branch.
     */
    int rotate;
    private GfxColorSpace fillColorSpace;
    private GfxColorSpace strokeColorSpace;
    private GfxColor fillColor;
    private GfxColor strokeColor;
    private GfxPattern fillPattern;
    private GfxPattern strokePattern;
    private int blendMode;
    private double fillOpacity;
    private double strokeOpacity;
    private boolean fillOverprint;
    private boolean strokeOverprint;
    /**
     * Four transfer-function slots. The constructor sets them all to null.
     */
    Function[] transfer = new Function[4];
    /**
     * Kept in hundredths of a user unit. The default of 100 is one unit, and transformWidth
     * divides by 100.
     */
    private float lineWidth;
    private float[] lineDash;
    private float lineDashStart;
    private int flatness;
    private int lineJoin;
    private int lineCap;
    private float miterLimit;
    private boolean strokeAdjust;
    private GfxFont font;
    private float fontSize;
    private float[] textMat;
    private float charSpace;
    private float wordSpace;
    /**
     * Stored as a factor, not a percentage. See setHorizScaling.
     */
    private float horizScaling;
    private float leading;
    private float rise;
    private int render;
    /**
     * The clone shares this object with every state produced by save(), so path edits are seen
     * through the whole save chain.
     */
    private GfxPath path;
    private float curX;
    private float curY;
    private float lineX;
    private float lineY;
    /**
     * In device pixels. clip() and clipToStrokePath() only ever shrink it, and shiftCTM moves it.
     */
    private GfxBBox clipBBox;
    /**
     * Link to the state this one was cloned from by save(). It is null for the base state.
     */
    private GfxState saved;

    /**
     * Worked example for the unrotated branch with 72 DPI, a box of 0..61200 by 0..79200 and
     * upsideDown set: the matrix becomes [1 0 0 -1 0 792]. User point (0,0) then lands at device
     * (0,792).
     */
    GfxState(int hDPI, int vDPI, PDFRectangle pageBox, int rotate, boolean upsideDown) {
        this.ctm = new int[6];
        this.float_ctm = new float[6];
        this.noRotate_ctm = new float[6];
        this.textMat = new float[6];

        this.hDPI = hDPI;
        this.vDPI = vDPI;
        this.rotate = rotate;
        this.px1 = pageBox.x1;
        this.py1 = pageBox.y1;
        this.px2 = pageBox.x2;
        this.py2 = pageBox.y2;
        // Scale factors from points to device pixels, one per axis. For example, 144 DPI gives
        // 2.0.
        float f1 = this.hDPI / 72.0F;
        float f2 = this.vDPI / 72.0F;
        // Rotation by 90 maps user y to device x and user x to device y. At 72 DPI, with a
        // 612x792-point box and no flip, this gives [0 -1 1 0 0 612]: (0,0) goes to (0,612) and
        // (612,792) goes to (792,0).
        if (this.rotate == 90) {
            this.float_ctm[0] = 0.0F;
            this.float_ctm[1] = (upsideDown ? f2 : -f2);
            this.float_ctm[2] = f1;
            this.float_ctm[3] = 0.0F;
            this.float_ctm[4] = (-f1 * this.py1 / 100.0F);
            this.float_ctm[5] = (f2 * (upsideDown ? -this.px1 : this.px2) / 100.0F);

            // Width uses the y span and height the x span, because the page is turned on its side.
            // For the example above, pageWidth is 79200 and pageHeight is 61200.
            this.pageWidth = ((int) (f1 * (this.py2 - this.py1) + 0.5D));
            this.pageHeight = ((int) (f2 * (this.px2 - this.px1) + 0.5D));
        } else if (this.rotate == 180) {
            this.float_ctm[0] = (-f1);
            this.float_ctm[1] = 0.0F;

            this.float_ctm[2] = 0.0F;
            this.float_ctm[3] = (upsideDown ? f2 : -f2);

            this.float_ctm[4] = (f1 * this.px2 / 100.0F);
            this.float_ctm[5] = (f2 * (upsideDown ? -this.py1 : this.py2) / 100.0F);

            this.pageWidth = ((int) (f1 * (this.px2 - this.px1) + 0.5D));
            this.pageHeight = ((int) (f2 * (this.py2 - this.py1) + 0.5D));
        } else if (this.rotate == 270) {
            this.float_ctm[0] = 0.0F;
            this.float_ctm[1] = (upsideDown ? -f2 : f2);
            this.float_ctm[2] = (-f1);
            this.float_ctm[3] = 0.0F;
            this.float_ctm[4] = (f1 * this.py2 / 100.0F);
            this.float_ctm[5] = (f2 * (upsideDown ? this.px2 : -this.px1) / 100.0F);

            this.pageWidth = ((int) (f1 * (this.py2 - this.py1) + 0.5D));
            this.pageHeight = ((int) (f2 * (this.px2 - this.px1) + 0.5D));
        } else {
            // Unrotated case. Device x grows with user x, and upsideDown flips y around py2
            // instead of offsetting by py1.
            this.float_ctm[0] = f1;
            this.float_ctm[1] = 0.0F;
            this.float_ctm[2] = 0.0F;
            this.float_ctm[3] = (upsideDown ? -f2 : f2);
            this.float_ctm[4] = (-f1 * this.px1 / 100.0F);
            this.float_ctm[5] = (f2 * (upsideDown ? this.py2 : -this.py1) / 100.0F);

            this.pageWidth = ((int) (f1 * (this.px2 - this.px1) + 0.5D));
            this.pageHeight = ((int) (f2 * (this.py2 - this.py1) + 0.5D));
        }
        // Snapshot of the starting matrix, taken before any content changes float_ctm.
        this.noRotate_ctm[0] = this.float_ctm[0];
        this.noRotate_ctm[1] = this.float_ctm[1];
        this.noRotate_ctm[2] = this.float_ctm[2];
        this.noRotate_ctm[3] = this.float_ctm[3];
        this.noRotate_ctm[4] = this.float_ctm[4];
        this.noRotate_ctm[5] = this.float_ctm[5];
        // The scale and shear entries are rounded half away from zero. For example, 2.004 gives
        // 200, and -1.996 gives -199.6 - 0.5 = -200.1, which truncates to -200.
        if (this.float_ctm[0] >= 0.0F) {
            this.ctm[0] = ((int) (this.float_ctm[0] * 100.0F + 0.5D));
        } else {
            this.ctm[0] = ((int) (this.float_ctm[0] * 100.0F - 0.5D));
        }
        if (this.float_ctm[1] >= 0.0F) {
            this.ctm[1] = ((int) (this.float_ctm[1] * 100.0F + 0.5D));
        } else {
            this.ctm[1] = ((int) (this.float_ctm[1] * 100.0F - 0.5D));
        }
        if (this.float_ctm[2] >= 0.0F) {
            this.ctm[2] = ((int) (this.float_ctm[2] * 100.0F + 0.5D));
        } else {
            this.ctm[2] = ((int) (this.float_ctm[2] * 100.0F - 0.5D));
        }
        if (this.float_ctm[3] >= 0.0F) {
            this.ctm[3] = ((int) (this.float_ctm[3] * 100.0F + 0.5D));
        } else {
            this.ctm[3] = ((int) (this.float_ctm[3] * 100.0F - 0.5D));
        }
        // The translation entries are truncated toward zero, not rounded. For example, 1.239 gives
        // 123.
        this.ctm[4] = ((int) (this.float_ctm[4] * 100.0F));
        this.ctm[5] = ((int) (this.float_ctm[5] * 100.0F));
        this.fillColorSpace = new GfxDeviceGrayColorSpace();
        this.strokeColorSpace = new GfxDeviceGrayColorSpace();
        this.fillColor = new GfxColor();
        this.strokeColor = new GfxColor();

        this.fillPattern = null;
        this.strokePattern = null;
        this.blendMode = 0;
        this.fillOpacity = 1.0D;
        this.strokeOpacity = 1.0D;
        this.fillOverprint = false;
        this.strokeOverprint = false;
        // Chained assignment that nulls all four transfer slots.
        this.transfer[0] = (this.transfer[1] = this.transfer[2] = this.transfer[3] = null);

        // 100 hundredths, that is a width of 1.0 in user units.
        this.lineWidth = 100.0F;
        this.lineDash = null;
        this.lineDashStart = 0.0F;
        this.flatness = 1;
        this.lineJoin = 0;
        this.lineCap = 0;
        this.miterLimit = 10.0F;
        this.strokeAdjust = false;
        this.font = null;
        this.fontSize = 0.0F;
        this.textMat[0] = 1.0F;
        this.textMat[1] = 0.0F;
        this.textMat[2] = 0.0F;
        this.textMat[3] = 1.0F;
        this.textMat[4] = 0.0F;
        this.textMat[5] = 0.0F;
        this.charSpace = 0.0F;
        this.wordSpace = 0.0F;
        this.horizScaling = 1.0F;
        this.leading = 0.0F;
        this.rise = 0.0F;
        this.render = 0;
        this.path = new GfxPath();
        this.curX = (this.curY = 0.0F);
        this.lineX = (this.lineY = 0.0F);
        // The initial clip covers the whole page in device pixels. For example, pageWidth 122400
        // gives xMax 1224.
        this.clipBBox = new GfxBBox(0.0F, 0.0F, this.pageWidth / 100.0F, this.pageHeight / 100.0F);

        this.saved = null;
    }

    /**
     * Allocates only the four fixed-size arrays and leaves every other field at its Java default.
     * clone() fills in the rest.
     */
    GfxState() {
        this.ctm = new int[6];
        this.float_ctm = new float[6];
        this.noRotate_ctm = new float[6];
        this.textMat = new float[6];
    }

    /**
     * Builds a new object field by field instead of using Object.clone(). Arrays, colours,
     * patterns, transfer functions, the dash array and the clip box get copies of their own.
     * Colour spaces, the font and the path are shared. saved is left null, and save() sets it.
     */
    public Object clone() {
        GfxState state = new GfxState();

        state.hDPI = this.hDPI;
        state.vDPI = this.vDPI;
        state.ctm = ((int[]) this.ctm.clone());
        state.float_ctm = ((float[]) this.float_ctm.clone());
        state.noRotate_ctm = ((float[]) this.noRotate_ctm.clone());
        state.px1 = this.px1;
        state.py1 = this.py1;
        state.px2 = this.px2;
        state.py2 = this.py2;
        state.pageWidth = this.pageWidth;
        state.pageHeight = this.pageHeight;
        state.rotate = this.rotate;
        // Colour spaces are shared by reference, while the colours that refer to them are cloned.
        state.fillColorSpace = this.fillColorSpace;
        state.strokeColorSpace = this.strokeColorSpace;
        state.fillColor = ((GfxColor) this.fillColor.clone());
        state.strokeColor = ((GfxColor) this.strokeColor.clone());
        // The null checks are needed because patterns and the dash array may be absent. A null
        // source leaves the copy's field null.
        if (this.fillPattern != null) {
            state.fillPattern = ((GfxPattern) this.fillPattern.clone());
        }
        if (this.strokePattern != null) {
            state.strokePattern = ((GfxPattern) this.strokePattern.clone());
        }
        state.blendMode = this.blendMode;
        state.fillOpacity = this.fillOpacity;
        state.strokeOpacity = this.strokeOpacity;
        state.fillOverprint = this.fillOverprint;
        state.strokeOverprint = this.strokeOverprint;
        // Walks the slots from the end and clones only the non-null functions, so empty slots stay
        // null in the copy.
        state.transfer = new Function[this.transfer.length];
        for (int i = this.transfer.length - 1; i >= 0; i--) {
            if (this.transfer[i] != null) {
                state.transfer[i] = ((Function) this.transfer[i].clone());
            }
        }
        state.lineWidth = this.lineWidth;
        if (this.lineDash != null) {
            state.lineDash = ((float[]) this.lineDash.clone());
        }
        state.lineDashStart = this.lineDashStart;
        state.flatness = this.flatness;
        state.lineJoin = this.lineJoin;
        state.lineCap = this.lineCap;
        state.miterLimit = this.miterLimit;
        state.strokeAdjust = this.strokeAdjust;
        state.font = this.font;
        state.fontSize = this.fontSize;
        state.textMat = ((float[]) this.textMat.clone());
        state.charSpace = this.charSpace;
        state.wordSpace = this.wordSpace;
        state.horizScaling = this.horizScaling;
        state.leading = this.leading;
        state.rise = this.rise;
        state.render = this.render;
        // Sharing the path is what lets restore() carry path construction across a save boundary.
        state.path = this.path;
        state.curX = this.curX;
        state.curY = this.curY;
        state.lineX = this.lineX;
        state.lineY = this.lineY;
        // Because the clip box is copied, a clip narrowed after save() is undone when restore()
        // returns the older state.
        state.clipBBox = ((GfxBBox) this.clipBBox.clone());

        return state;
    }

    int getHDPI() {
        return this.hDPI;
    }

    int getVDPI() {
        return this.vDPI;
    }

    /**
     * Returns the live array. Writing into it changes this state without updating float_ctm.
     */
    int[] getCTM() {
        return this.ctm;
    }

    /**
     * Returns the live array. Writing into it bypasses the fixed-point sync in setCTM, so the int
     * ctm goes stale.
     */
    float[] getfloatCTM() {
        return this.float_ctm;
    }

    /**
     * Live array. Its entries are set only by the constructor and by clone().
     */
    float[] getNoRotateCTM() {
        return this.noRotate_ctm;
    }

    int getX1() {
        return this.px1;
    }

    int getY1() {
        return this.py1;
    }

    int getX2() {
        return this.px2;
    }

    int getY2() {
        return this.py2;
    }

    int getPageWidth() {
        return this.pageWidth;
    }

    int getPageHeight() {
        return this.pageHeight;
    }

    int getRotate() {
        return this.rotate;
    }

    GfxColor getFillColor() {
        return this.fillColor;
    }

    GfxColor getStrokeColor() {
        return this.strokeColor;
    }

    /**
     * These helpers convert the current colour through the colour space that is active for it, so
     * the fill and stroke results depend on which space was set last.
     */
    int getFillGray() {
        return this.fillColorSpace.getGray(this.fillColor);
    }

    int getStrokeGray() {
        return this.strokeColorSpace.getGray(this.strokeColor);
    }

    GfxRGB getFillRGB() {
        return this.fillColorSpace.getRGB(this.fillColor);
    }

    GfxRGB getStrokeRGB() {
        return this.strokeColorSpace.getRGB(this.strokeColor);
    }

    GfxCMYK getFillCMYK() {
        return this.fillColorSpace.getCMYK(this.fillColor);
    }

    GfxCMYK getStrokeCMYK() {
        return this.strokeColorSpace.getCMYK(this.strokeColor);
    }

    GfxColorSpace getFillColorSpace() {
        return this.fillColorSpace;
    }

    GfxColorSpace getStrokeColorSpace() {
        return this.strokeColorSpace;
    }

    GfxPattern getFillPattern() {
        return this.fillPattern;
    }

    GfxPattern getStrokePattern() {
        return this.strokePattern;
    }

    int getBlendMode() {
        return this.blendMode;
    }

    double getFillOpacity() {
        return this.fillOpacity;
    }

    double getStrokeOpacity() {
        return this.strokeOpacity;
    }

    boolean getFillOverprint() {
        return this.fillOverprint;
    }

    boolean getStrokeOverprint() {
        return this.strokeOverprint;
    }

    /**
     * Returns the internal four-slot array, not a copy.
     */
    Function[] getTransfer() {
        return this.transfer;
    }

    float getLineWidth() {
        return this.lineWidth;
    }

    float[] getLineDash() {
        return this.lineDash;
    }

    float getLineDashStart() {
        return this.lineDashStart;
    }

    int getFlatness() {
        return this.flatness;
    }

    int getLineJoin() {
        return this.lineJoin;
    }

    int getLineCap() {
        return this.lineCap;
    }

    float getMiterLimit() {
        return this.miterLimit;
    }

    boolean getStrokeAdjust() {
        return this.strokeAdjust;
    }

    GfxFont getFont() {
        return this.font;
    }

    float getFontSize() {
        return this.fontSize;
    }

    float[] getTextMat() {
        return this.textMat;
    }

    float getCharSpace() {
        return this.charSpace;
    }

    float getWordSpace() {
        return this.wordSpace;
    }

    float getHorizScaling() {
        return this.horizScaling;
    }

    float getLeading() {
        return this.leading;
    }

    float getRise() {
        return this.rise;
    }

    int getRender() {
        return this.render;
    }

    GfxPath getPath() {
        return this.path;
    }

    void setPath(GfxPath path) {
        this.path = path;
    }

    float getCurX() {
        return this.curX;
    }

    float getCurY() {
        return this.curY;
    }

    GfxBBox getClipBBox() {
        return this.clipBBox;
    }

    GfxBBox getUserClipBBox() {
        // inverse of the CTM, used to map the device clip box corners back to user space
        float[] inverse = new float[6];
        // f1 is the reciprocal of the determinant ad - bc. If the determinant is zero, f1 is
        // infinite and the box coordinates will not be finite.
        float f1 = 1 / (this.float_ctm[0] * this.float_ctm[3] - this.float_ctm[1] * this.float_ctm[2]);
        inverse[0] = (f1 * this.float_ctm[3]);
        inverse[1] = (f1 * -this.float_ctm[1]);
        inverse[2] = (f1 * -this.float_ctm[2]);
        inverse[3] = (f1 * this.float_ctm[0]);
        inverse[4] = (f1 * (this.float_ctm[2] * this.float_ctm[5] - this.float_ctm[3] * this.float_ctm[4]));
        inverse[5] = (f1 * (this.float_ctm[1] * this.float_ctm[4] - this.float_ctm[0] * this.float_ctm[5]));
        // Maps corner (xMin,yMin) first and seeds both the minimum (f3,f5) and the maximum (f2,f4)
        // with it. The other three corners then widen these bounds.
        float f2 = this.clipBBox.xMin * inverse[0] + this.clipBBox.yMin * inverse[2] + inverse[4];
        float f3 = f2;
        float f4 = this.clipBBox.xMin * inverse[1] + this.clipBBox.yMin * inverse[3] + inverse[5];
        float f5 = f4;

        float f6 = this.clipBBox.xMin * inverse[0] + this.clipBBox.yMax * inverse[2] + inverse[4];
        float f7 = this.clipBBox.xMin * inverse[1] + this.clipBBox.yMax * inverse[3] + inverse[5];
        // else-if is enough here because the minimum never exceeds the maximum, so one value
        // cannot be below the minimum and above the maximum at once.
        if (f6 < f3) {
            f3 = f6;
        } else if (f6 > f2) {
            f2 = f6;
        }
        if (f7 < f5) {
            f5 = f7;
        } else if (f7 > f4) {
            f4 = f7;
        }
        f6 = this.clipBBox.xMax * inverse[0] + this.clipBBox.yMin * inverse[2] + inverse[4];
        f7 = this.clipBBox.xMax * inverse[1] + this.clipBBox.yMin * inverse[3] + inverse[5];
        if (f6 < f3) {
            f3 = f6;
        } else if (f6 > f2) {
            f2 = f6;
        }
        if (f7 < f5) {
            f5 = f7;
        } else if (f7 > f4) {
            f4 = f7;
        }
        f6 = this.clipBBox.xMax * inverse[0] + this.clipBBox.yMax * inverse[2] + inverse[4];
        f7 = this.clipBBox.xMax * inverse[1] + this.clipBBox.yMax * inverse[3] + inverse[5];
        if (f6 < f3) {
            f3 = f6;
        } else if (f6 > f2) {
            f2 = f6;
        }
        if (f7 < f5) {
            f5 = f7;
        } else if (f7 > f4) {
            f4 = f7;
        }
        // For the matrix [2 0 0 -2 0 1584], the inverse is [0.5 0 0 -0.5 0 792]. A device box of
        // (0,0)-(1224,1584) then returns the user box (0,0)-(612,792).
        return new GfxBBox(f3, f5, f2, f4);
    }

    float getLineX() {
        return this.lineX;
    }

    float getLineY() {
        return this.lineY;
    }

    boolean isCurPt() {
        return this.path.isCurPt();
    }

    boolean isPath() {
        return this.path.isPath();
    }

    /**
     * The integer inputs are in hundredths of a user unit. Example with ctm[0]=200, x=61200 and
     * ctm[4]=0: (12240000+50)/100 = 122400, and 122400/100 = 1224 pixels. The +50 rounds the first
     * division, and the final division truncates.
     */
    IPoint transform(int x, int y) {
        return new IPoint(((this.ctm[0] * x + this.ctm[2] * y + 50) / 100 + this.ctm[4]) / 100, ((this.ctm[1] * x + this.ctm[3] * y + 50) / 100 + this.ctm[5]) / 100);
    }

    /**
     * Applies float_ctm directly to user coordinates and truncates the result toward zero when
     * casting to int.
     */
    IPoint transform(float x, float y) {
        return new IPoint((int) (this.float_ctm[0] * x + this.float_ctm[2] * y + this.float_ctm[4]), (int) (this.float_ctm[1] * x + this.float_ctm[3] * y + this.float_ctm[5]));
    }

    /**
     * Uses only a and e (and, for y, only d and f), so the result is correct only while the shear
     * terms b and c are zero.
     */
    int transformXLocRot0(float x) {
        return (int) (this.float_ctm[0] * x + this.float_ctm[4]);
    }

    int transformYLocRot0(float y) {
        return (int) (this.float_ctm[3] * y + this.float_ctm[5]);
    }

    /**
     * Applies only the 2x2 part, so it maps vectors without the translation.
     */
    IPoint transformDelta(float dx, float dy) {
        return new IPoint((int) (this.float_ctm[0] * dx + this.float_ctm[2] * dy), (int) (this.float_ctm[1] * dx + this.float_ctm[3] * dy));
    }

    /**
     * Maps a point through the text matrix, producing text-space coordinates in float form.
     */
    FPoint textTransform(float x, float y) {
        return new FPoint(this.textMat[0] * x + this.textMat[2] * y + this.textMat[4], this.textMat[1] * x + this.textMat[3] * y + this.textMat[5]);
    }

    /**
     * Works like the float version but truncates each component to int.
     */
    IPoint textTransformDelta(int dx, int dy) {
        return new IPoint((int) (this.textMat[0] * dx + this.textMat[2] * dy), (int) (this.textMat[1] * dx + this.textMat[3] * dy));
    }

    FPoint textTransformDelta(float dx, float dy) {
        return new FPoint(this.textMat[0] * dx + this.textMat[2] * dy, this.textMat[1] * dx + this.textMat[3] * dy);
    }

    /**
     * These use only the diagonal entries, so rotation or shear in textMat is ignored.
     */
    float textTransformDeltaX(float dx) {
        return this.textMat[0] * dx;
    }

    float textTransformDeltaY(float dy) {
        return this.textMat[3] * dy;
    }

    /**
     * Takes the scale as the root mean square of the column sums (a+c) and (b+d). For a=d=2 that
     * gives sqrt(0.5*(4+4)) = 2. A width of 100 hundredths then becomes (200+50)/100 = 2 pixels,
     * rounded.
     */
    int transformWidth(int width) {
        double d1 = (this.ctm[0] + this.ctm[2]) / 100.0D;
        double d2 = (this.ctm[1] + this.ctm[3]) / 100.0D;
        return (int) ((width * Math.sqrt(0.5D * (d1 * d1 + d2 * d2)) + 50.0D) / 100.0D);
    }

    /**
     * Uses the same scale formula as the int version but returns an unrounded float. The /100
     * converts both the ×100 ctm entries and the hundredths-unit width.
     */
    float transformWidth(float width) {
        float f1 = (this.ctm[0] + this.ctm[2]) / 100.0F;
        float f2 = (this.ctm[1] + this.ctm[3]) / 100.0F;
        return (float) (width * Math.sqrt(0.5D * (f1 * f1 + f2 * f2)) / 100.0D);
    }

    /**
     * With the default line width of 100 and a scale of 2, this returns 2.0.
     */
    float getTransformedLineWidth() {
        return transformWidth(this.lineWidth);
    }

    /**
     * Measures the length of the text y-axis vector (0, fontSize) after applying textMat and then
     * float_ctm. For an identity textMat, fontSize 12 and [2 0 0 -2 ...], the vector becomes
     * (0,-24), giving 24.
     */
    int getTransformedFontSize() {
        float f1 = this.textMat[2] * this.fontSize;
        float f2 = this.textMat[3] * this.fontSize;
        float f3 = this.float_ctm[0] * f1 + this.float_ctm[2] * f2;
        float f4 = this.float_ctm[1] * f1 + this.float_ctm[3] * f2;
        return (int) Math.sqrt(f3 * f3 + f4 * f4);
    }

    /**
     * Builds the glyph matrix as textMat × CTM scaled by fontSize, truncating each entry to int.
     * For an identity textMat, fontSize 12 and [2 0 0 -2 ...], the result is [24 0 0 -24].
     */
    int[] getFontTransMat() {
        int[] mat = new int[4];

        mat[0] = ((int) ((this.textMat[0] * this.float_ctm[0] + this.textMat[1] * this.float_ctm[2]) * this.fontSize));
        mat[1] = ((int) ((this.textMat[0] * this.float_ctm[1] + this.textMat[1] * this.float_ctm[3]) * this.fontSize));
        mat[2] = ((int) ((this.textMat[2] * this.float_ctm[0] + this.textMat[3] * this.float_ctm[2]) * this.fontSize));
        mat[3] = ((int) ((this.textMat[2] * this.float_ctm[1] + this.textMat[3] * this.float_ctm[3]) * this.fontSize));
        // Horizontal scaling is applied only to the first row, which is the glyph x-axis. With
        // scaling 0.5, the example's 24 becomes 12.
        mat[0] = ((int) (mat[0] * this.horizScaling));
        mat[1] = ((int) (mat[1] * this.horizScaling));
        return mat;
    }

    /**
     * Replaces the matrix outright. It then clamps each entry to ±1e10 and rebuilds the ×100 int
     * copy with the same rounding rules as the constructor.
     */
    void setCTM(float a, float b, float c, float d, float e, float f) {
        this.float_ctm[0] = a;
        this.float_ctm[1] = b;
        this.float_ctm[2] = c;
        this.float_ctm[3] = d;
        this.float_ctm[4] = e;
        this.float_ctm[5] = f;
        // Limits each entry so that very large products stay finite. When the ×100 value no longer
        // fits in an int, Java's narrowing cast saturates it at the int limits.
        for (int i = 0; i < 6; i++) {
            if (this.float_ctm[i] > 10000000000.0D) {
                this.float_ctm[i] = 10000000000.0F;
            } else if (this.float_ctm[i] < -10000000000.0D) {
                this.float_ctm[i] = -10000000000.0F;
            }
        }
        if (this.float_ctm[0] >= 0.0F) {
            this.ctm[0] = ((int) (this.float_ctm[0] * 100.0F + 0.5D));
        } else {
            this.ctm[0] = ((int) (this.float_ctm[0] * 100.0F - 0.5D));
        }
        if (this.float_ctm[1] >= 0.0F) {
            this.ctm[1] = ((int) (this.float_ctm[1] * 100.0F + 0.5D));
        } else {
            this.ctm[1] = ((int) (this.float_ctm[1] * 100.0F - 0.5D));
        }
        if (this.float_ctm[2] >= 0.0F) {
            this.ctm[2] = ((int) (this.float_ctm[2] * 100.0F + 0.5D));
        } else {
            this.ctm[2] = ((int) (this.float_ctm[2] * 100.0F - 0.5D));
        }
        if (this.float_ctm[3] >= 0.0F) {
            this.ctm[3] = ((int) (this.float_ctm[3] * 100.0F + 0.5D));
        } else {
            this.ctm[3] = ((int) (this.float_ctm[3] * 100.0F - 0.5D));
        }
        this.ctm[4] = ((int) (this.float_ctm[4] * 100.0F));
        this.ctm[5] = ((int) (this.float_ctm[5] * 100.0F));
    }

    /**
     * Pre-multiplies: the new CTM is [a b c d e f] × old, so the given matrix acts in the current
     * user space. The old 2x2 entries are saved first because the loop would otherwise read
     * entries it has already overwritten.
     */
    void concatCTM(float a, float b, float c, float d, float e, float f) {
        float f1 = this.float_ctm[0];
        float f2 = this.float_ctm[1];
        float f3 = this.float_ctm[2];
        float f4 = this.float_ctm[3];

        this.float_ctm[0] = (a * f1 + b * f3);
        this.float_ctm[1] = (a * f2 + b * f4);
        this.float_ctm[2] = (c * f1 + d * f3);
        this.float_ctm[3] = (c * f2 + d * f4);

        // The new translation is the old 2x2 applied to (e,f), plus the old translation. For
        // example, with old scale 2 and e=10, the translation grows by 20.
        this.float_ctm[4] = (e * f1 + f * f3 + this.float_ctm[4]);

        this.float_ctm[5] = (e * f2 + f * f4 + this.float_ctm[5]);
        for (int i = 0; i < 6; i++) {
            if (this.float_ctm[i] > 10000000000.0D) {
                this.float_ctm[i] = 10000000000.0F;
            } else if (this.float_ctm[i] < -10000000000.0D) {
                this.float_ctm[i] = -10000000000.0F;
            }
        }
        if (this.float_ctm[0] >= 0.0F) {
            this.ctm[0] = ((int) (this.float_ctm[0] * 100.0F + 0.5D));
        } else {
            this.ctm[0] = ((int) (this.float_ctm[0] * 100.0F - 0.5D));
        }
        if (this.float_ctm[1] >= 0.0F) {
            this.ctm[1] = ((int) (this.float_ctm[1] * 100.0F + 0.5D));
        } else {
            this.ctm[1] = ((int) (this.float_ctm[1] * 100.0F - 0.5D));
        }
        if (this.float_ctm[2] >= 0.0F) {
            this.ctm[2] = ((int) (this.float_ctm[2] * 100.0F + 0.5D));
        } else {
            this.ctm[2] = ((int) (this.float_ctm[2] * 100.0F - 0.5D));
        }
        if (this.float_ctm[3] >= 0.0F) {
            this.ctm[3] = ((int) (this.float_ctm[3] * 100.0F + 0.5D));
        } else {
            this.ctm[3] = ((int) (this.float_ctm[3] * 100.0F - 0.5D));
        }
        this.ctm[4] = ((int) (this.float_ctm[4] * 100.0F));
        this.ctm[5] = ((int) (this.float_ctm[5] * 100.0F));
    }

    /**
     * Moves the origin by a device-space offset and shifts the clip box by the same amount. The
     * scale and shear entries of the int ctm are left unchanged.
     */
    void shiftCTM(float dx, float dy) {
        this.float_ctm[4] += dx;
        this.float_ctm[5] += dy;
        this.ctm[4] = ((int) (this.float_ctm[4] * 100.0F));
        this.ctm[5] = ((int) (this.float_ctm[5] * 100.0F));
        this.clipBBox.xMin += dx;
        this.clipBBox.yMin += dy;
        this.clipBBox.xMax += dx;
        this.clipBBox.yMax += dy;
    }

    void setFillColorSpace(GfxColorSpace fillColorSpace) {
        this.fillColorSpace = fillColorSpace;
    }

    void setStrokeColorSpace(GfxColorSpace strokeColorSpace) {
        this.strokeColorSpace = strokeColorSpace;
    }

    /**
     * Updates this state's own GfxColor through set(), so the instance returned by getFillColor
     * keeps its identity. Each clone gets its own copy of that instance.
     */
    void setFillColor(GfxColor color) {
        this.fillColor.set(color);
    }

    void setStrokeColor(GfxColor color) {
        this.strokeColor.set(color);
    }

    void setFillPattern(GfxPattern fillPattern) {
        this.fillPattern = fillPattern;
    }

    void setStrokePattern(GfxPattern strokePattern) {
        this.strokePattern = strokePattern;
    }

    void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    void setFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    void setFillOverprint(boolean fillOverprint) {
        this.fillOverprint = fillOverprint;
    }

    void setStrokeOverprint(boolean strokeOverprint) {
        this.strokeOverprint = strokeOverprint;
    }

    /**
     * Reads exactly four entries, so the argument needs at least four slots. It stores the
     * references as given.
     */
    void setTransfer(Function[] functions) {
        for (int i = 0; i < 4; i++) {
            this.transfer[i] = functions[i];
        }
    }

    void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Stores the caller's array reference. clone() later copies it.
     */
    void setLineDash(float[] lineDash, float lineDashStart) {
        this.lineDash = lineDash;
        this.lineDashStart = lineDashStart;
    }

    void setFlatness(int flatness) {
        this.flatness = flatness;
    }

    void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
    }

    void setLineCap(int lineCap) {
        this.lineCap = lineCap;
    }

    void setMiterLimit(float miterLimit) {
        this.miterLimit = miterLimit;
    }

    void setStrokeAdjust(boolean strokeAdjust) {
        this.strokeAdjust = strokeAdjust;
    }

    void setFont(GfxFont font, float fontSize) {
        this.font = font;
        this.fontSize = fontSize;
    }

    void setTextMat(float a, float b, float c, float d, float e, float f) {
        this.textMat[0] = a;
        this.textMat[1] = b;
        this.textMat[2] = c;
        this.textMat[3] = d;
        this.textMat[4] = e;
        this.textMat[5] = f;
    }

    void setCharSpace(float charSpace) {
        this.charSpace = charSpace;
    }

    void setWordSpace(float wordSpace) {
        this.wordSpace = wordSpace;
    }

    /**
     * Converts a percentage to a factor, so 100 gives 1.0.
     */
    void setHorizScaling(float percent) {
        this.horizScaling = (0.01F * percent);
    }

    void setLeading(float leading) {
        this.leading = leading;
    }

    void setRise(float rise) {
        this.rise = rise;
    }

    void setRender(int render) {
        this.render = render;
    }

    /**
     * Records the endpoint as the current point before appending to the path. The same applies to
     * lineTo and curveTo, where curveTo uses the final control point (x3,y3).
     */
    void moveTo(float x, float y) {
        GfxPath currentPath = this.path;
        this.curX = x;
        this.curY = y;
        currentPath.moveTo(x, y);
    }

    void lineTo(float x, float y) {
        GfxPath currentPath = this.path;
        this.curX = x;
        this.curY = y;
        currentPath.lineTo(x, y);
    }

    void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        GfxPath currentPath = this.path;
        this.curX = x3;
        this.curY = y3;
        currentPath.curveTo(x1, y1, x2, y2, x3, y3);
    }

    /**
     * After closing, the current point is read back from the path's last point.
     */
    void closePath() {
        this.path.close();
        this.curX = this.path.getLastX();
        this.curY = this.path.getLastY();
    }

    /**
     * Clears the path object that is shared with every state in the save chain.
     */
    void clearPath() {
        this.path.clear();
    }

    /**
     * Approximates the clip region by the path's device-space bounding box and intersects it with
     * the clip box. The path is closed first. If the two boxes do not overlap, xMin can end up
     * above xMax.
     */
    void clip() {
        closePath();

        // getBBox receives float_ctm, so the box comes back in device coordinates, matching
        // clipBBox.
        XYRect bBox = this.path.getBBox(this.float_ctm, 0.0F);
        int i = bBox.x;
        int j = bBox.y;
        int k = bBox.x + bBox.width;
        int m = bBox.y + bBox.height;
        if (i > this.clipBBox.xMin) {
            this.clipBBox.xMin = i;
        }
        if (j > this.clipBBox.yMin) {
            this.clipBBox.yMin = j;
        }
        if (k < this.clipBBox.xMax) {
            this.clipBBox.xMax = k;
        }
        if (m < this.clipBBox.yMax) {
            this.clipBBox.yMax = m;
        }
    }

    /**
     * Unlike clip(), this does not close the path. It widens the bounding box by half the line
     * width scaled by a ctm entry, then intersects the result with the clip box.
     */
    void clipToStrokePath() {
        XYRect bBox = this.path.getBBox(this.float_ctm, 0.0F);
        int i = bBox.x;
        int j = bBox.y;
        int k = bBox.x + bBox.width;
        int m = bBox.y + bBox.height;
        int i1;
        int i2;
        // For the x padding, this uses whichever of |ctm[0]| and |ctm[2]| is larger.
        if (Math.abs(this.ctm[0]) > Math.abs(this.ctm[2])) {
            i1 = i - (int) (this.lineWidth * Math.abs(this.ctm[0]) / 2.0F);
            i2 = k + (int) (this.lineWidth * Math.abs(this.ctm[0]) / 2.0F);
        } else {
            i1 = i - (int) (this.lineWidth * Math.abs(this.ctm[2]) / 2.0F);
            i2 = k + (int) (this.lineWidth * Math.abs(this.ctm[2]) / 2.0F);
        }
        int i3;
        int i4;
        // For the y padding, this compares |ctm[0]| with |ctm[3]| and uses the larger one.
        if (Math.abs(this.ctm[0]) > Math.abs(this.ctm[3])) {
            i3 = j - (int) (this.lineWidth * Math.abs(this.ctm[0]) / 2.0F);
            i4 = m + (int) (this.lineWidth * Math.abs(this.ctm[0]) / 2.0F);
        } else {
            i3 = j - (int) (this.lineWidth * Math.abs(this.ctm[3]) / 2.0F);
            i4 = m + (int) (this.lineWidth * Math.abs(this.ctm[3]) / 2.0F);
        }
        if (i1 > this.clipBBox.xMin) {
            this.clipBBox.xMin = i1;
        }
        if (i3 > this.clipBBox.yMin) {
            this.clipBBox.yMin = i3;
        }
        if (i2 < this.clipBBox.xMax) {
            this.clipBBox.xMax = i2;
        }
        if (i4 < this.clipBBox.yMax) {
            this.clipBBox.yMax = i4;
        }
    }

    /**
     * Sets only the line start. The current point is left unchanged.
     */
    void textSetPos(float lineX, float lineY) {
        this.lineX = lineX;
        this.lineY = lineY;
    }

    /**
     * Sets the line start and places the current point at that start mapped through the text
     * matrix.
     */
    void textMoveTo(float lineX, float lineY) {
        this.lineX = lineX;
        this.lineY = lineY;
        FPoint point = textTransform(lineX, lineY);
        this.curX = point.x;
        this.curY = point.y;
    }

    /**
     * Advances the current point by a delta mapped through the text matrix. The line start is
     * unchanged.
     */
    void textShift(float dx, float dy) {
        FPoint point = textTransformDelta(dx, dy);
        this.curX += point.x;
        this.curY += point.y;
    }

    /**
     * Adds the delta to the current point without any transform.
     */
    void shift(float dx, float dy) {
        this.curX += dx;
        this.curY += dy;
    }

    /**
     * Returns a copy that links back to this state. The caller continues with the returned object
     * and gets this one back from restore().
     */
    GfxState save() {
        GfxState state = (GfxState) clone();
        state.saved = this;
        return state;
    }

    /**
     * Returns the linked earlier state. The path and the current and line points are copied onto
     * it first, so they carry across a save/restore pair.
     */
    GfxState restore() {
        GfxState state;
        if (this.saved != null) {
            state = this.saved;
            state.path = this.path;
            state.curX = this.curX;
            state.curY = this.curY;
            state.lineX = this.lineX;
            state.lineY = this.lineY;
        } else {
            // With no saved state, restore() returns this state unchanged, so an unmatched restore
            // does nothing.
            state = this;
        }
        return state;
    }

    boolean hasSaves() {
        return this.saved != null;
    }

    /**
     * Returns a boxed mode number, or null when nothing usable is found.
     */
    Integer parseBlendMode(Object obj) {
        Object element;
        // A single name string starting with "/" is looked up in the table. Both "/Normal" and
        // "/Compatible" give 0, and a name with no match gives null.
        if (((obj instanceof String)) && (((String) obj).startsWith("/"))) {
            for (int i = 0; i < gfxBlendModeNames.length; i++) {
                if (obj == gfxBlendModeNames[i].name) {
                    return new Integer(gfxBlendModeNames[i].mode);
                }
            }
            return null;
        }
        // For an array, the first element that matches the table decides the mode. A non-name
        // element reached before any match makes the result null.
        if ((obj instanceof PDFArray)) {
            for (int j = 0; j < ((PDFArray) obj).getLength(); j++) {
                element = ((PDFArray) obj).get(j);
                if (((!(element instanceof String)) || (!((String) element).startsWith("/")))) {
                    return null;
                }
                for (int k = 0; k < gfxBlendModeNames.length; k++) {
                    if (element == gfxBlendModeNames[k].name) {
                        return new Integer(gfxBlendModeNames[k].mode);
                    }
                }
            }
            // An array where no element matched, including an empty array, gives 0, the Normal
            // mode.
            return new Integer(0);
        }
        return null;
    }

    /**
     * These sixteen mode numbers, 0 to 15, are the values that parseBlendMode returns.
     */
    public static final int gfxBlendNormal = 0;
    public static final int gfxBlendMultiply = 1;
    public static final int gfxBlendScreen = 2;
    public static final int gfxBlendOverlay = 3;
    public static final int gfxBlendDarken = 4;
    public static final int gfxBlendLighten = 5;
    public static final int gfxBlendColorDodge = 6;
    public static final int gfxBlendColorBurn = 7;
    public static final int gfxBlendHardLight = 8;
    public static final int gfxBlendSoftLight = 9;
    public static final int gfxBlendDifference = 10;
    public static final int gfxBlendExclusion = 11;
    public static final int gfxBlendHue = 12;
    public static final int gfxBlendSaturation = 13;
    public static final int gfxBlendColor = 14;
    public static final int gfxBlendLuminosity = 15;
    /**
     * Seventeen name-to-mode pairs. "/Compatible" is an extra name for mode 0.
     */
    private static final GfxBlendModeInfo[] gfxBlendModeNames = {
            new GfxBlendModeInfo("/Normal", 0), new GfxBlendModeInfo("/Compatible", 0),
            new GfxBlendModeInfo("/Multiply", 1), new GfxBlendModeInfo("/Screen", 2),
            new GfxBlendModeInfo("/Overlay", 3), new GfxBlendModeInfo("/Darken", 4),
            new GfxBlendModeInfo("/Lighten", 5), new GfxBlendModeInfo("/ColorDodge", 6),
            new GfxBlendModeInfo("/ColorBurn", 7), new GfxBlendModeInfo("/HardLight", 8),
            new GfxBlendModeInfo("/SoftLight", 9), new GfxBlendModeInfo("/Difference", 10),
            new GfxBlendModeInfo("/Exclusion", 11), new GfxBlendModeInfo("/Hue", 12),
            new GfxBlendModeInfo("/Saturation", 13), new GfxBlendModeInfo("/Color", 14),
            new GfxBlendModeInfo("/Luminosity", 15)};

    /**
     * Pairs a name string with its mode number for the lookup table.
     */
    private static class GfxBlendModeInfo {
        String name;
        int mode;

        GfxBlendModeInfo(String name, int mode) {
            this.name = name;
            this.mode = mode;
        }
    }
}
