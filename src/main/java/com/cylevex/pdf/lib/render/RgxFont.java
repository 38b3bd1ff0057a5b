package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;

import com.cylevex.pdf.lib.java.font.EdgeGlyph;
import com.cylevex.pdf.lib.java.font.EdgeSet;
import com.cylevex.pdf.lib.java.font.MyFiller;

/**
 * A built-in font: the edge outlines of a base font with its per-glyph x offsets and baselines,
 * drawn with an italic slant for the oblique and italic variants.
 */
public class RgxFont
{
	/**
	 * italicSlant is in hundredths: the x shift per unit of height.
	 */
	private static final int transformScale = 100;

	public short []xOffsets;			// per-glyph x offsets
	public short []baselines;			// per-glyph baselines
	public EdgeSet edgeSet;
	private int italicSlant;
	private MyFiller filler;

	public RgxFont(short[] xOffsets, short[] baselines, EdgeSet edgeSet, int italicSlant)
	{
		this.xOffsets = xOffsets;
		this.baselines = baselines;
		this.edgeSet = edgeSet;
		this.italicSlant = italicSlant;
	}

	/**
	 * Renders the glyph at the given pixel size into glyph's bitmap, with its width, height,
	 * baseline and x offset in pixels.
	 */
	public synchronized void fillGlyph(GlyphObj glyph, int glyphId, int size, int[] transform, int fillColor)
	{
		if (filler == null)
			filler = new MyFiller();
		EdgeGlyph edgeGlyph = new EdgeGlyph(edgeSet, glyphId, size, transform, italicSlant,
				transformScale, baselines[glyphId], xOffsets[glyphId], filler);
		edgeGlyph.render(0, 0);
		int w = edgeGlyph.scaledWidth, h = edgeGlyph.scaledHeight;
		int[] buf = new int[w * h];
		filler.fill(edgeSet, buf, 0, 0, w, h, size, fillColor, 0, true);
		glyph.bitmap = Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888);
		glyph.width = w;
		glyph.height = h;
		glyph.baseline = edgeGlyph.scaledBaseline;
		glyph.xOffset = edgeGlyph.scaledXOffset;
	}
}
