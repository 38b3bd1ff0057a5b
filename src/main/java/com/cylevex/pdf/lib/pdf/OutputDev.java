package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.PDFObserver;

/**
 * Base class for output devices.  Most operations are empty stubs
 * that subclasses override.
 */
abstract class OutputDev
{
	public CpdfRender pdfRender;
	public PDFObserver pdfObserver;

	//
	// Whether the coordinate system is upside down -- true for PDF
	// coordinates, false for, say, X coordinates.
	//
	abstract boolean upsideDown();

	//
	// Whether to use drawChar() or drawString() to draw character
	// glyphs.  The former uses fill(), and should theoretically be
	// more flexible; the latter is likely to be faster.
	//
	abstract boolean useDrawChar();

	//
	// Does this device use tilingPatternFill()?  If this returns false,
	// tiling pattern fills will be reduced to a series of other drawing
	// operations.
	//
	boolean useTilingPatternFill()
	 { return(false); }

	//
	// Does this device use functionShadedFill(), axialShadedFill(), and
	// radialShadedFill()?  If this returns false, these shading types
	// will be reduced to a series of fill() calls.  Ignored if
	// needNonText() returns false.
	//
	boolean useShadedFills()
	 { return(false); }

	//
	// Does this device use drawForm()?  If this returns false,
	// form-type XObjects will be interpreted (i.e., unrolled).
	//
	boolean useDrawForm()
	 { return(false); }

	// whether Type 3 glyph procedures are interpreted
	abstract boolean interpretType3Chars();

	//
	// Does this device need non-text content?
	//
	boolean needNonText()
	 { return(true); }

	int getNumSmallImages()
	{
		return numSmallImages;
	}

	void incNumSmallImages()
	{
		numSmallImages++;
	}

	/*Indicates that the current transform matrix is for a small image. */
	boolean isSmallTransform(GfxState state)
	{
		// True when either scale entry is within plus or minus MAX_SMALL_IMAGE_SIZE and the skew
		// entries are 0. For example, {1200, 0, 0, 2000, ...} is small because m[0] is within
		// 1600.
		int[] m = state.getCTM();
		// is x or y scale within threshold && no rotation
		return (
				(m[3] <= MAX_SMALL_IMAGE_SIZE && m[3] >= -MAX_SMALL_IMAGE_SIZE) ||
				(m[0] <= MAX_SMALL_IMAGE_SIZE && m[0] >= -MAX_SMALL_IMAGE_SIZE)
				) && m[1] == 0 && m[2] == 0;
	}

	/*Sets the default ctm and computes its inverse. */
	void setDefaultCTM(float[] ctm)
	{
		int i;
		float det;

		// The values are copied, so later changes to the caller's array do not reach defCTM.
		for (i = 0; i < 6; i++)
			defCTM[i] = ctm[i];
		// A singular matrix does not throw. det becomes Infinity and the inverse holds Infinity or
		// NaN.
		det = 1 / (defCTM[0] * defCTM[3] - defCTM[1] * defCTM[2]);
		// Inverse of the affine matrix [a b c d e f]. For {2, 0, 0, 2, 10, 20}, det = 0.25 and the
		// inverse is {0.5, 0, 0, 0.5, -5, -10}.
		defICTM[0] = defCTM[3] * det;
		defICTM[1] = -defCTM[1] * det;
		defICTM[2] = -defCTM[2] * det;
		defICTM[3] = defCTM[0] * det;
		defICTM[4] = (defCTM[2] * defCTM[5] - defCTM[3] * defCTM[4]) * det;
		defICTM[5] = (defCTM[1] * defCTM[4] - defCTM[0] * defCTM[5]) * det;
	}
	private float[] defCTM = new float[6];
	private float[] defICTM = new float[6];

	boolean checkPageSlice(Page page, int hDPI, int vDPI, int rotate, boolean useMediaBox, boolean crop,
			int sliceX, int sliceY, int sliceW, int sliceH, boolean printing, Catalog cata)
	{
		// stub
		return true;
	}

	//----- initialization and control

	//
	// Start a page.
	//
	void startPage(int pageNum, GfxState state)
	 {
		  // The small-image count is per page, so it starts again at zero here.
		  numSmallImages = 0;
	 }
	//
	// End a page.
	//
	void endPage()
	 { }

	//
	// Start a page within the doc.
	//
	void startSubPage()
	{
	}

	//
	// End a page within the doc.
	//
	void endSubPage()
	{
	}

	void dump()
	{
	}

	float[] getDefCTM()
	{
		// Returns the internal array, not a copy.
		return defCTM;
	}

	float[] getDefICTM()
	{
		return defICTM;
	}

	void saveState(GfxState state)
	{
	}

	void restoreState(GfxState state)
	{
	}

	boolean fastText()
	{
		return false;
	}

	//----- update graphics state
	void updateAll(GfxState state)
	{
		// Pushes every graphics-state field to the device in this fixed order, with the font last.
		updateLineDash(state);
		updateFlatness(state);
		updateLineJoin(state);
		updateLineCap(state);
		updateMiterLimit(state);
		updateLineWidth(state);
		updateStrokeAdjust(state);
		updateFillColorSpace(state);
		updateFillColor(state);
		updateStrokeColorSpace(state);
		updateStrokeColor(state);
		updateBlendMode(state);
		updateFillOpacity(state);
		updateStrokeOpacity(state);
		updateFillOverprint(state);
		updateStrokeOverprint(state);
		updateTransfer(state);
		updateFont(state);
	}

	void updateCTM(GfxState state, float m11, float m12, float m21,
			float m22, float m31, float m32)
	{}

	void updateLineDash(GfxState state)
	{}

	void updateFlatness(GfxState state)
	{}

	void updateLineJoin(GfxState state)
	{}

	void updateLineCap(GfxState state)
	{}

	void updateMiterLimit(GfxState state)
	{}

	void updateLineWidth(GfxState state)
	{}

	void updateStrokeAdjust(GfxState state)
	{}

	void updateFillColorSpace(GfxState state)
	{}

	void updateStrokeColorSpace(GfxState state)
	{}

	void updateFillColor(GfxState state)
	{}

	void updateStrokeColor(GfxState state)
	{}

	void updateBlendMode(GfxState state)
	{}

	void updateFillOpacity(GfxState state)
	{}

	void updateStrokeOpacity(GfxState state)
	{}

	void updateFillOverprint(GfxState state)
	{}

	void updateStrokeOverprint(GfxState state)
	{}

	void updateTransfer(GfxState state)
	{}

	void updateFont(GfxState state)
	{}

	void updateTextMat(GfxState state)
	{}

	void updateCharSpace(GfxState state)
	{}

	void updateRender(GfxState state)
	{}

	void updateRise(GfxState state)
	{}

	void updateWordSpace(GfxState state)
	{}

	void updateHorizScaling(GfxState state)
	{}

	void updateTextPos(GfxState state)
	{}

	void updateTextShift(GfxState state, float shift)
	{}

	/////////////////////////////////////////////////////////////
	//----- path painting

	//
	// Stroke a path.
	//
	void stroke(GfxState state)
	{}

	//
	// Stroke a path using the specified color.
	//
	void stroke(GfxState state, GfxRGB sColor)
	{}

	//
	// Fill a path.
	//
	void fill(GfxState state, boolean inlineImg)
	{}

	//
	// Fill a path using the even-odd rule.
	//
	void eoFill(GfxState state, boolean inlineImg)
	{}

	//
	// Fill and then stroke a path.
	//
	void fillStroke(GfxState state, boolean inlineImg)
	{}

	//
	// Fill and then stroke a path (even-odd rule).
	//
	void eoFillStroke(GfxState state, boolean inlineImg)
	{}

	//
	// Fill a path with a pattern.
	//
	void tilingPatternFill(GfxState state, Object str, int paintType,
			PDFDict pdfResDict, float[] matrix,
			float[] bbox, int x0, int y0, int x1, int y1,
			double xStep, double yStep)
	{}

	//
	// Fill a path with a shading pattern.  Assumes that clip has
	// already been called.  Returns true if painting was actually done.
	//
	boolean functionShadedFill(GfxState state, GfxFunctionShading shading)
	{
		return false;
	}

	boolean axialShadedFill(GfxState state, GfxAxialShading shading)
	{
		return false;
	}

	boolean radialShadedFill(GfxState state, GfxRadialShading shading)
	{
		return false;
	}

	///////////////////////////////////////////////////////
	//----- path clipping
	//
	// Clip with the nonzero winding number rule.
	//
	void clip(GfxState state)
	{}

	//
	// Clip with the even-odd rule.
	//
	void eoClip(GfxState state)
	{}

	//
	// Clip to the stroked outline of the current path.
	//
	void clipToStrokePath(GfxState state)
	{}

	void beginStringOp(GfxState state)
	{}

	void endStringOp(GfxState state)
	{}

	//
	// Start a string of characters.
	//
	void beginString(GfxState state, String s)
	{}

	//
	// End a string of characters.
	//
	void endString(GfxState state)
	{}

	//----- text drawing
	//
	// Draw one character.
	//
	void drawChar(GfxState state, float x, float y,
			float dx, float dy,
			float originX, float originY,
			char code, int nBytes, char u)
	{}

	/**
	 * Draw one Type 3 character
	 */
	void drawCharType3(GfxState state, float x, float y,
			float dx, float dy,
			float originX, float originY,
			char code, int nBytes, char u, float[] d1)
	{}

	/**
	 * Does Unicode correspondence for drawChar.
	 */
	void drawCharFast(GfxState state, float x, float y,
			float width, 
			char u, char unicode)
	{}

	//
	// Draw a string.
	//
	void drawString(GfxState state, String s)
	{}

	/**
	 * Draw a string using Unicode correspondence.
	 */
	void drawStringFast(GfxState state, char[] uCodes, char[] codes,
			float[] uWidths, float totalAdvance, int length)
	{}

	/**
	 * Start a Type 3 character.
	 */
	boolean beginType3Char(GfxState state,
			int code,
			int x, int y, int width, int height,
			int[] glyphBbox, int glyphId)
	{
		return false;
	}

	/**
	 * End a Type 3 character.
	 */
	void endType3Char(GfxState state)
	{}

	/**
	 * Called at the end of a text object.
	 */
	void endTextObject(GfxState state)
		{}

	//----- image drawing
	//
	// Draw an image mask (filled with current fill color).  If
	// invert is true, 0 bits are painted; otherwise, 1 bits are
	// painted.  For inline images the stream data is skipped.
	// Returns null here.
	//
	ImageObj drawImageMask(GfxState state, Object iRef, PDFStream str, int width, int height,
			boolean invert, boolean inlineImg, boolean interpolate)
	{
		// Inline image bytes sit in the content stream itself. They are read and discarded so the
		// stream position moves past them even though nothing is drawn.
		if (inlineImg)
		{
			str.reset();
			// One bit per pixel, with each row padded to a whole byte. Width 10 and height 3 give
			// 3 * 2 = 6 bytes.
			int size = height * ((width + 7) / 8);
			for (int i = 0; i < size; i++) str.getChar();
			str.close();
		}

		return null;
	}

	//
	// Draw an image.  For inline images the stream data is skipped.
	// Returns null here.
	//
	ImageObj drawImage(GfxState state, Object iRef, PDFStream str, 
			int width, int height, GfxImageColorMap colorMap, 
			int[] maskColors, boolean inlineImg, boolean interpolate)
	{
		if (inlineImg)
		{
			str.reset();
			// Row bits are width * components * bits, rounded up to bytes. Width 3 with 1
			// component at 4 bits gives 12 bits, so 2 bytes per row.
			int size = height * ((width * colorMap.getNumPixelComps() * colorMap.getBits() + 7) / 8);

			for (int i = 0; i < size; i++)
			{str.getChar();}

			str.close();
		}

		return null;
	}

	//
	// Draw a mask image, i.e. an image with an explicit mask.  The
	// mask must be the same size as the image.
	//
	ImageObj drawMaskedImage(GfxState state, Object iRef, PDFStream str, 
			int width, int height, 
			GfxImageColorMap colorMap,
			// mask info
			PDFStream maskStr,
			int maskWidth, int maskHeight,
			boolean maskInvert, boolean interpolate)
	{
		// The mask stream is ignored here. inlineImg is passed as false, so no bytes are skipped.
		return drawImage(state, iRef, str, width, height, colorMap,
				null, false, interpolate);
	}

	//
	// Draw an image with a soft mask.  Returns null here.
	// 
	ImageObj drawSoftMaskedImage(PDFObserver observer, GfxState state, Object iRef, PDFStream str, 
			int width, int height, GfxImageColorMap colorMap,
			// mask info
			PDFStream maskStr,
			int maskWidth, int maskHeight, 
			GfxImageColorMap maskColorMap, boolean interpolate)
	{
		return null;
	}

	/**
	 * Public and not final, so a change applies to every device.
	 */
	public static int MAX_SMALL_IMAGE_SIZE = 1600;
	public static int MAX_SMALL_IMAGE_COUNT = 25;
	private int numSmallImages;

	//----- Type 3 fonts
	void type3D0(GfxState state, float wx, float wy)
	{}

	void type3D1(GfxState state, float wx, float wy,
			float llx, float lly, float urx, float ury)
	{}

	void processLink(Link link, Catalog catalog)
	{}

	void drawForm(PDFRef resRef)
	{}

	void psXObject(PDFStream psStream, PDFStream level1Stream)
	{}

	void updateProgress(int progress, int total)
	{
		// With no observer, progress goes nowhere.
		if (pdfObserver != null) pdfObserver.pdfUpdate(progress, total);
	}

	boolean cancelled()
	{
		// With no observer, rendering is never cancelled.
		return pdfObserver != null? pdfObserver.pdfCancelled(): false;
	}

	//----- transparency groups and soft masks

	//
	// Called at the beginning of a transparency group.
	//
	void beginTransparencyGroup(GfxState state, float[] bbox, GfxColorSpace blendingColorSpace,
			boolean isolated, boolean knockout, boolean forSoftMask)
	 { }

	//
	// Called at the end of a transparency group.
	//
	void endTransparencyGroup(GfxState state)
	 { }

	//
	// Paints the current contents of the transparency group stack.
	//
	void paintTransparencyGroup(GfxState state, float[] bbox)
	 { }

	//
	// Establish a soft mask.
	//
	void setSoftMask(GfxState state, float[] bbox, boolean alpha, Function transferFunc, GfxColor backdropColor)
	 { }

	//
	// Clear the soft mask.
	//
	void clearSoftMask(GfxState state)
	 { }
}
