/*
 * Caches per-font rendering state. The constructor records size, colors, the first four transform
 * entries and style bits taken from a GfxFont, then decides whether drawing should fall back to
 * system font bitmaps. makeHashCode folds nearly the same inputs into a CRC32 value.
 * makeType3Bitmaps resolves each requested char's procedure once into renderObjs and charProcType,
 * then scales image glyphs into GlyphObj bitmaps stored in glyphObjs. clearGlyphCache recycles
 * those bitmaps, and both methods lock glyphObjs so they don't interleave.
 */
package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;

import com.cylevex.pdf.lib.pdf.Gfx8BitFont;
import com.cylevex.pdf.lib.pdf.GfxFont;

import java.util.zip.CRC32;

/**
 * Font Object is cached with its corresponding GfxFont; for type3 fonts the
 * glyphs are cached in the GlyphObj array.
 */
public class FontObj {
    /**
     * The scratch pad holds 270 × 180 = 48,600 ARGB ints; a glyph whose scaled width × height
     * exceeds this is edited one row at a time instead of whole.
     */
    private static final int    GLYPHBITMAPWIDTH      = 270;
    private static final int    GLYPHBITMAPHEIGHT     = 180;
    private static final int    SCRATCHPADSIZE        = GLYPHBITMAPWIDTH * GLYPHBITMAPHEIGHT;

    // position of attributes in the style field
    public static final int     FONTOBJ_BOLD          = 0x01;
    public static final int     FONTOBJ_ITALIC        = 0x02;
    public static final int     FONTOBJ_SERIF         = 0x04;
    public static final int     FONTOBJ_FIXED         = 0x08;
    public static final int     FONTOBJ_FILL          = 0x10;
    public static final int     FONTOBJ_STROKE        = 0x20;
    /**
     * FILL_STROKE is FILL | STROKE (0x10 | 0x20), the style value produced when the constructor
     * gets both fill and useStroke true.
     */
    public static final int     FONTOBJ_FILL_STROKE   = 0x30;

    // Char Proc Types
    public static final int     CHARPROC_UNKNOWN      = 0;
    /**
     * UNKNOWN is 0, so a freshly allocated charProcType array marks every code as unresolved; the
     * other three record what DrawType3Char returned.
     */
    public static final int     CHARPROC_EMPTY        = 1;
    public static final int     CHARPROC_IMAGE        = 2;
    public static final int     CHARPROC_PATH         = 3;

    // glyph cache for 8bit chars
    public GlyphObj[]           glyphObjs             = new GlyphObj[256];
    /**
     * renderObjs and charProcType, like glyphObjs, are indexed by char code 0 to 255; they are
     * allocated by the first makeType3Bitmaps call and survive clearGlyphCache.
     */
    public RenderObj[]          renderObjs;
    public int[]                charProcType;

    // from gfxDevice
    public int                  fontSize;
    public int                  color;               // RGB fill color
    public int                  strokeColor;         // RGB stroke color
    public boolean              bUseSystemFont;
    public int                  style;
    public float                strokeWidth;
    public int                  fontPixHeight;
    /**
     * Six slots, but the constructor fills only entries 0 to 3, so entries 4 and 5 stay 0.
     */
    public int[]                baseTransform        = new int[6];

    // from gfxFont
    public GfxFont              gfxFont;
    /**
     * Supplied by the caller and stored as is; nothing here recomputes it.
     */
    public int                  hashCode;
    public int                  rotation;

    /**
     * Style starts at 0 and gains one bit per true font flag and per fill or useStroke switch.
     * bUseSystemFont is set for FONTSRC_SYSTEM fonts, and for non-symbolic FONTSRC_RGL fonts whose
     * transform is not close to uniform scaling.
     */
    public FontObj(int fontSize, int color, boolean fill, boolean useStroke, int strokeColor, float strokeWidth, int m0, int m1,
            int m2, int m3, int rotation, GfxFont gfxFont, int hashCode) {

        this.fontSize = fontSize;
        this.color = color;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;

        baseTransform[0] = m0;
        baseTransform[1] = m1;
        baseTransform[2] = m2;
        baseTransform[3] = m3;
        this.rotation = rotation;

        this.gfxFont = gfxFont;
        this.hashCode = hashCode;

        if (this.gfxFont.isBold())
            this.style |= FONTOBJ_BOLD;
        if (this.gfxFont.isItalic())
            this.style |= FONTOBJ_ITALIC;
        if (this.gfxFont.isSerif())
            this.style |= FONTOBJ_SERIF;
        if (this.gfxFont.isFixedWidth())
            this.style |= FONTOBJ_FIXED;
        if (fill)
            this.style |= FONTOBJ_FILL;
        if (useStroke)
            this.style |= FONTOBJ_STROKE;

        if (this.gfxFont.getFontSrc() == GfxFont.FONTSRC_SYSTEM) {
            bUseSystemFont = true;
        }
        else if (this.gfxFont.getFontSrc() == GfxFont.FONTSRC_RGL && !this.gfxFont.isSymbolic()) {
            if (m1 != 0 || m2 != 0) {
                /*
                 * skewed or rotated transform, just use the system font Bitmaps
                 */
                bUseSystemFont = true;
            }
            else if (m0 != m3) {
                // With unequal diagonal entries, a zero entry forces system fonts; otherwise their
                // ratio must lie within 5 percent of 1.
                if (m0 == 0 || m3 == 0) {
                    bUseSystemFont = true;
                }
                else {
                    // Example: m0 = 110, m3 = 100 gives 1.1, outside 0.95 to 1.05, so system fonts
                    // are used; m0 = -102, m3 = 100 gives 1.02 after abs, and bUseSystemFont stays
                    // false.
                    float scale = Math.abs(m0 / (float) m3);
                    if (scale < 0.95F || scale > 1.05F) {
                        bUseSystemFont = true;
                    }
                }
            }
        }
    }

    /**
     * Packs the inputs into 32 bytes and returns their CRC32 cast to int. Equal inputs always give
     * equal values, but distinct inputs can still collide. rotation is accepted but never written
     * into the buffer, so it has no effect on the result.
     */
    public static int makeHashCode(int fontSize, int color, boolean fill, boolean useStroke, int strokeColor, float strokeWidth,
            int m0, int m1, int m2, int m3, int rotation, GfxFont gfxFont)
    {
        CRC32 crc32 = new CRC32();
        byte[] data = new byte[32];
        if (gfxFont.isBold())
            data[0] = 1;
        if (gfxFont.isItalic())
            data[1] = 1;
        if (gfxFont.isSerif())
            data[2] = 1;
        if (gfxFont.isFixedWidth())
            data[3] = 1;

        // Only the low 16 bits of fontSize and of m0 to m3 are hashed, so values that differ by a
        // multiple of 65536 produce identical bytes.
        data[4] = (byte) fontSize;
        data[5] = (byte) (fontSize >> 8);
        data[6] = (byte) m0;
        data[7] = (byte) (m0 >> 8);
        data[8] = (byte) m1;
        data[9] = (byte) (m1 >> 8);
        data[10] = (byte) m2;
        data[11] = (byte) (m2 >> 8);
        data[12] = (byte) m3;
        data[13] = (byte) (m3 >> 8);

        // color, strokeColor and gfxFont.hashCode() go in whole, lowest byte first, four bytes
        // each.
        data[14] = (byte) color;
        data[15] = (byte) (color >> 8);
        data[16] = (byte) (color >> 16);
        data[17] = (byte) (color >> 24);
        data[18] = (byte) gfxFont.hashCode();
        data[19] = (byte) (gfxFont.hashCode() >> 8);
        data[20] = (byte) (gfxFont.hashCode() >> 16);
        data[21] = (byte) (gfxFont.hashCode() >> 24);
        if (fill)
            data[22] = 1;
        if (useStroke)
            data[23] = 1;
        data[24] = (byte) strokeColor;
        data[25] = (byte) (strokeColor >> 8);
        data[26] = (byte) (strokeColor >> 16);
        data[27] = (byte) (strokeColor >> 24);
        // strokeWidth is scaled by 100 and truncated: 1.5 gives 150, stored as bytes 150, 0, 0, 0,
        // so widths less than 0.01 apart can give the same bytes.
        data[28] = (byte) (strokeWidth * 100);
        data[29] = (byte) (((int) (strokeWidth * 100)) >> 8);
        data[30] = (byte) (((int) (strokeWidth * 100)) >> 16);
        data[31] = (byte) (((int) (strokeWidth * 100)) >> 24);

        crc32.update(data);
        return (int) crc32.getValue();
    }

    /**
     * Builds cached glyph bitmaps for the given Type 3 chars. Each char's procedure is drawn into
     * a RenderObj at most once, and image results are scaled by the font box, the vertical CTM
     * entry and the image transform into GlyphObj entries. The color parameter shadows the field
     * and is the value added to the pixels.
     */
    public void makeType3Bitmaps(char[] chars, int numChars, int[] newCTM, int color) {
        int xPtr, yPtr;
        int width, height;
        int pix;

        synchronized (glyphObjs) {
            // Allocated only once and then kept, so a procedure type resolved by an earlier call
            // is reused here.
            if( renderObjs == null ) renderObjs = new RenderObj[256];
            if( charProcType == null ) charProcType = new int[256];
            int[] scratchPad = null;
            int[] rMap = null;
            char charCode;
            float[] FontBBox = gfxFont.getFontBBox();
            float m;
            // m converts glyph-space units to pixels. Example: fontSize 20 and a box from 0 to
            // 1000 give 0.02; newCTM[3] = 10000 keeps m at 0.02 after the division, and -10000
            // gives the same m after abs.
            float invPointHeight = (float) fontSize / (FontBBox[3] - FontBBox[1]);
            m = (invPointHeight) * newCTM[3] / 10000;
            m = Math.abs(m);

            for (int i = 0; i < numChars; i++) {
                // Each code indexes 256-entry arrays, so a char of 256 or above throws
                // ArrayIndexOutOfBoundsException.
                charCode = chars[i];
                /* if glyph is already draw, don't draw again */
                if (glyphObjs[charCode] == null) {

                    // The result type is stored, so later calls skip DrawType3Char for this code
                    // even when it made no glyph.
                    if (charProcType[charCode] == CHARPROC_UNKNOWN) {
                        Object charProc = ((Gfx8BitFont) gfxFont).getCharProc(charCode);
                        renderObjs[charCode] = ((Gfx8BitFont) gfxFont).DrawType3Char(charProc);

                        if( renderObjs[charCode] instanceof ImageObj )
                            charProcType[charCode] = CHARPROC_IMAGE;
                        else if( renderObjs[charCode] instanceof PathObj )
                            charProcType[charCode] = CHARPROC_PATH;
                        else
                            charProcType[charCode] = CHARPROC_EMPTY;
                    }

                    // Only image procedures yield glyphs; empty and path codes leave glyphObjs
                    // null and are passed over on every call.
                    if( charProcType[charCode] == CHARPROC_IMAGE ) {
                        /*
                         * Draw this character shape into the scratch pad and
                         * adjust
                         * scaling
                         */

                        ImageObj imageObj = (ImageObj) renderObjs[charCode];

                        /* No need to re-encode this img if already in memory */
                        EncodedImage encImg = imageObj.encImgObj.getEncodedImage();
                        if (encImg == null) {
                            encImg = imageObj.encImgObj.makeEncodedImage(null, imageObj.userBBox.width, imageObj.userBBox.height, 1, 1,
                                    0, 0);
                            // If makeEncodedImage gives null, the check below skips this code and
                            // it stays without a glyph.
                            imageObj.encImgObj.setEncodedImage(encImg);
                        }

                        if (encImg != null) {

                            // Allocated once per call, only when the first image glyph needs them,
                            // and then shared by every glyph drawn in this call.
                            if( scratchPad == null || rMap == null ) {
                                scratchPad = new int[SCRATCHPADSIZE];
                                rMap = new int[GLYPHBITMAPWIDTH];
                            }

                            /* Try and retrieve bitmap from the EncodedImage */
                            Bitmap srcBitmap = encImg.getBitmap();

                            // A null bitmap leaves this code without a glyph, so a later call
                            // tries again.
                            if (srcBitmap != null) {

                                /*
                                 * This following adjustments are necessary
                                 * because
                                 * the bitmap generated by Image Decode is
                                 * always the same as the source image size, so
                                 * we
                                 * have to scale the image accodringly here.
                                 */
                                boolean verticalFlip = baseTransform[3] * imageObj.transform[3] > 0;
                                // verticalFlip is true when the font and image vertical scales
                                // share a sign. Example: m = 0.02, transform[3] = 500000 (5000
                                // after /100), with encImgObj and encImg both reporting a height
                                // of 50, gives scale 2, so a 40 × 50 bitmap becomes 80 × 100.
                                float scale = m * Math.abs(imageObj.transform[3] / 100.0F) / imageObj.encImgObj.getBitmapHeight();

                                // Truncation can reach 0 for tiny glyphs, so each side is clamped
                                // to at least 1 pixel.
                                int outCharWidth = (int) (encImg.getBitmapWidth() * scale);
                                if (outCharWidth < 1)
                                    outCharWidth = 1;
                                int outCharHeight = (int) (encImg.getBitmapHeight() * scale);
                                if (outCharHeight < 1)
                                    outCharHeight = 1;
                                // rMap must hold one full output row, since both flip paths move a
                                // row through it.
                                if (rMap.length < outCharWidth)
                                    rMap = new int[outCharWidth];

                                // When the glyph can't fit the scratch pad, the scaled bitmap is
                                // edited in place one row at a time, so the pad holds only a
                                // single row.
                                if ((outCharWidth * outCharHeight) > SCRATCHPADSIZE) {
                                    Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, outCharWidth, outCharHeight, true);
                                    width = dstBitmap.getWidth();
                                    height = dstBitmap.getHeight();

                                    if (verticalFlip) {
                                        // Rows y and height - y - 1 are swapped for every y below
                                        // height / 2; with height 5, rows 0 and 4, then 1 and 3
                                        // swap, and row 2 stays.
                                        int mirror = height / 2;
                                        /*
                                         * flip the bitmap across the x-axis
                                         * so the character is oriented
                                         * correctly first!!!
                                         */
                                        for (int y = 0; y < mirror; y++) {
                                            dstBitmap.getPixels(scratchPad, 0, width, 0, y, width, 1);
                                            dstBitmap.getPixels(rMap, 0, width, 0, height - y - 1, width, 1);
                                            dstBitmap.setPixels(rMap, 0, width, 0, y, width, 1);
                                            dstBitmap.setPixels(scratchPad, 0, width, 0, height - y - 1, width, 1);
                                        }
                                    }
                                    /* add the color to every pixel, row by row */
                                    if (color != 0) {

                                        for (int y = 0; y < height; y++) {
                                            dstBitmap.getPixels(scratchPad, 0, width, 0, y, width, 1);
                                            for (int x = 0; x < width; x++) {
                                                scratchPad[x] += color;
                                            }
                                            dstBitmap.setPixels(scratchPad, 0, width, 0, y, width, 1);
                                        }
                                    }

                                    // uly becomes the baseline handed to GlyphObj, chosen by the
                                    // three cases below.
                                    int ulx = 0;
                                    int uly = 0;

                                    /*
                                     * The baseline offset depends on the sign
                                     * of the image transform and on whether
                                     * the bitmap was flipped
                                     */
                                    if (((imageObj.transform[3] > 0) && (!verticalFlip)) || ((imageObj.transform[3] < 0) && verticalFlip))
                                        uly = (int) ((-imageObj.userBBox.y) * m);

                                    else if ((imageObj.transform[3] > 0) && (verticalFlip))
                                        uly = (int) ((imageObj.userBBox.height + imageObj.userBBox.y) * m);
                                    else
                                        uly = (int) (imageObj.uly * m);

                                    // Here the x offset scales userBBox.x by the output height
                                    // over the box height, while the in-pad path uses imageObj.ulx
                                    // * m.
                                    ulx = (imageObj.userBBox.x * (height) / imageObj.userBBox.height);

                                    // The scaled bitmap itself becomes the glyph, carrying the
                                    // flip and color edits made in place.
                                    glyphObjs[charCode] = new GlyphObj(dstBitmap, width, height, uly, ulx);
                                }
                                else {
                                    /*
                                     * size of the destination character
                                     * fits into the bitmap scratchpad
                                     * ready for rasterization
                                     */
                                    Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, outCharWidth, outCharHeight, true);

                                    width = dstBitmap.getWidth();
                                    height = dstBitmap.getHeight();

                                    // Both sides were clamped to at least 1, and width × height
                                    // fits the pad, so the whole bitmap is read in at once.
                                    if ((width > 0) && (height > 0)) {
                                        dstBitmap.getPixels(scratchPad, 0, width, 0, 0, width, height);

                                        /* Need to add color attribute here */
                                        if (color != 0) {
                                            pix = 0;
                                            for (yPtr = 0; yPtr < height; yPtr++) {
                                                for (xPtr = 0; xPtr < width; xPtr++) {
                                                    scratchPad[pix] += color;
                                                    pix++;
                                                }
                                            }
                                        }

                                        int offLine = 0;
                                        int offChar = 0;

                                        /* flip the bitmap vertically */
                                        if (verticalFlip) {
                                            int mirror = height / 2;

                                            int offset1 = 0;
                                            // offset1 walks down from the first row and offset2 up
                                            // from the last, swapping each mirror pair through
                                            // rMap; with height 4, rows 0 and 3, then 1 and 2
                                            // swap.
                                            int offset2 = width * (height - 1);
                                            for (int j = mirror - 1; j >= 0; j--) {
                                                System.arraycopy(scratchPad, offset2, rMap, 0, width);
                                                System.arraycopy(scratchPad, offset1, scratchPad, offset2, width);
                                                System.arraycopy(rMap, 0, scratchPad, offset1, width);
                                                offset1 += width;
                                                offset2 -= width;
                                            }
                                        }

                                        // A new ARGB_4444 bitmap receives the colored, flipped
                                        // pixels; dstBitmap is left unchanged and not kept in the
                                        // glyph.
                                        Bitmap rPixel = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                                        rPixel.setPixels(scratchPad, 0, width, 0, 0, width, height);

                                        /*
                                         * The baseline offset depends on the
                                         * sign of the image transform and on
                                         * whether the bitmap was flipped
                                         */
                                        if (imageObj.transform[3] > 0 && !verticalFlip || imageObj.transform[3] < 0 && verticalFlip) {
                                            offLine = (int) ((-imageObj.userBBox.y) * m);
                                        }
                                        else if (imageObj.transform[3] > 0 && verticalFlip)
                                            offLine = (int) ((imageObj.userBBox.y + imageObj.userBBox.height) * m);
                                        else
                                            offLine = (int) (imageObj.uly * m);

                                        // This path takes its x offset from imageObj.ulx scaled by
                                        // m.
                                        offChar = (int) (imageObj.ulx * m);
                                        glyphObjs[charCode] = new GlyphObj(rPixel, width, height, offLine, offChar);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Recycles each cached glyph bitmap and empties all 256 slots under the same lock as
     * makeType3Bitmaps. renderObjs and charProcType are kept, so a rebuild skips DrawType3Char.
     */
    public void clearGlyphCache() {
        synchronized (glyphObjs) {
            for (int i = 0; i < 256; i++) {
                if (glyphObjs[i] != null) {
                    if( glyphObjs[i].bitmap != null) {
                        glyphObjs[i].bitmap.recycle();
                        glyphObjs[i].bitmap = null;
                    }
                }
                glyphObjs[i] = null;
            }
        }
    }

    public int getFontSize() {
        return fontSize;
    }
}
