/*
 * Holds one rendered glyph: its bitmap, size, baseline and x offset. One constructor takes a
 * finished bitmap, as FontObj.makeType3Bitmaps does; the other asks the font's edge set to fill
 * this object.
 */
package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;

import com.cylevex.pdf.lib.pdf.GfxFont;

public class GlyphObj {
    public Bitmap   bitmap;
    public int      width;
    public int      height;
    public int      baseline;
    public int      xOffset;

    public GlyphObj(Bitmap bitmap, int width, int height, int baseline, int xOffset)
    {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.baseline = baseline;
        this.xOffset = xOffset;
    }

    /**
     * Fills the glyph from the edge set of an embedded font
     */
    public GlyphObj(FontObj fontObj, int charCode, int fontPixelSize, int fillType)
    {
        GfxFont gfxFont = fontObj.gfxFont;
        try {
            // Each early return leaves bitmap null and every number 0: a font source other than 2,
            // a code of 256 or more, or a glyph with no edges.
            if (gfxFont.getFontSrc() != 2) {
                return;
            }
            RgxFont rgxFont = gfxFont.rgxFont;
            if (charCode >= 256)
                return;
            int glyphId = gfxFont.charToGlyphTable[charCode];
            int i1 = rgxFont.edgeSet.indexes[glyphId + 1], i0 = rgxFont.edgeSet.indexes[glyphId];
            if (i1 - i0 == 0) {
                return;
            }
            // fillGlyph writes into this object with the pixel size raised to at least 1;
            // exceptions are printed, and the fields stay as fillGlyph left them.
            rgxFont.fillGlyph(this, glyphId, Math.max(fontPixelSize, 1), fontObj.baseTransform, fillType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
