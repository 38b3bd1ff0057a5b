/*
 * Holds a calibrated gray colour space parsed from a PDF colour space array, keeping WhitePoint,
 * BlackPoint and Gamma for callers that read them through the getters. Conversion to gray, RGB and
 * CMYK ignores those parameters and uses only the single clipped component.
 */
package com.cylevex.pdf.lib.pdf;

class GfxCalGrayColorSpace extends GfxColorSpace {
	private double whiteX;
	private double whiteY;
	private double whiteZ;
	private double blackX;
	private double blackY;
	private double blackZ;
	private double gamma;

	/**
	 * Defaults of white 1,1,1, black 0,0,0 and gamma 1 stand whenever the dictionary lacks or
	 * malforms an entry.
	 */
	GfxCalGrayColorSpace() {
		whiteZ = 1;
		whiteY = 1;
		whiteX = 1;
		blackZ = 0;
		blackY = 0;
		blackX = 0;
		gamma = 1;
	}

	/**
	 * Element 1 of the array must be a dictionary, or the error is logged and null returned; each
	 * point array counts only with exactly three elements, and each non-number element keeps its
	 * own default.
	 */
	static GfxColorSpace parse(PDFArray array) {
		Object obj1, dictObj, elemObj;
		GfxCalGrayColorSpace calGrayColorSpace;

		if (!((dictObj = array.get(1)) instanceof PDFDict)) {
			PDFError.error(-1, "Bad CalGray color space");
			return null;
		}
		calGrayColorSpace = new GfxCalGrayColorSpace();
		if ((obj1 = ((PDFDict) dictObj).lookup("/WhitePoint")) instanceof PDFArray &&
				((PDFArray) obj1).getLength() == 3) {
			if ((elemObj = ((PDFArray) obj1).get(0)) instanceof Number) {
				calGrayColorSpace.whiteX = ((Number) elemObj).doubleValue();
			}
			if ((elemObj = ((PDFArray) obj1).get(1)) instanceof Number) {
				calGrayColorSpace.whiteY = ((Number) elemObj).doubleValue();
			}
			if ((elemObj = ((PDFArray) obj1).get(2)) instanceof Number) {
				calGrayColorSpace.whiteZ = ((Number) elemObj).doubleValue();
			}
		}
		if ((obj1 = ((PDFDict) dictObj).lookup("/BlackPoint")) instanceof PDFArray && ((PDFArray) obj1).getLength() == 3) {
			if ((elemObj = ((PDFArray) obj1).get(0)) instanceof Number) {
				calGrayColorSpace.blackX = ((Number) elemObj).doubleValue();
			}
			if ((elemObj = ((PDFArray) obj1).get(1)) instanceof Number) {
				calGrayColorSpace.blackY = ((Number) elemObj).doubleValue();
			}
			if ((elemObj = ((PDFArray) obj1).get(2)) instanceof Number) {
				calGrayColorSpace.blackZ = ((Number) elemObj).doubleValue();
			}
		}
		if ((dictObj = ((PDFDict) dictObj).lookup("/Gamma")) instanceof Number) {
			calGrayColorSpace.gamma = ((Number) dictObj).doubleValue();
		}
		return calGrayColorSpace;
	}

	int getMode() {
		return csCalGray;
	}

	int getGray(GfxColor cin) {
		return clip01(cin.c[0]);
	}

	GfxRGB getRGB(GfxColor cin) {
		int c = clip01(cin.c[0]);
		return new GfxRGB(c, c, c);
	}

	GfxCMYK getCMYK(GfxColor cin) {
		// K is the complement of the gray against 65536, so a component of 0 gives K 65536 and
		// 65536 gives K 0, both then clipped.
		return new GfxCMYK(0, 0, 0, clip01(65536 - cin.c[0]));
	}

	int getNComps() {
		return 1;
	}

	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	double getWhiteX() {
		return whiteX;
	}

	double getWhiteY() {
		return whiteY;
	}

	double getWhiteZ() {
		return whiteZ;
	}

	double getBlackX() {
		return blackX;
	}

	double getBlackY() {
		return blackY;
	}

	double getBlackZ() {
		return blackZ;
	}

	double getGamma() {
		return gamma;
	}

	/**
	 * Copies every calibration parameter into a fresh instance.
	 */
	public Object clone() {
		GfxCalGrayColorSpace cs = new GfxCalGrayColorSpace();
		cs.whiteX = whiteX;
		cs.whiteY = whiteY;
		cs.whiteZ = whiteZ;
		cs.blackX = blackX;
		cs.blackY = blackY;
		cs.blackZ = blackZ;
		cs.gamma = gamma;
		return cs;
	}
}
