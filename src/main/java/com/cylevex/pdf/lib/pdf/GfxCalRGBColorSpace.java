/*
 * Represents a calibrated RGB color space read from a PDF array whose second element is a
 * parameter dictionary. parse starts from the constructor's defaults and overwrites only the
 * entries it can read: white point 1,1,1, black point 0,0,0, gamma 1 per channel, and an identity
 * matrix with ones at indices 0, 4 and 8. The gray, RGB and CMYK conversions use only the color
 * components, in GfxColor's 0..65536 fixed-point scale; the calibration values are returned
 * through the getters. clone copies the matrix array, so a clone and its source do not share it.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxCalRGBColorSpace
//------------------------------------------------------------------------
 class GfxCalRGBColorSpace extends GfxColorSpace {
	GfxCalRGBColorSpace() {
		this.whiteX = 1.0D;
		this.whiteY = 1.0D;
		this.whiteZ = 1.0D;
		this.blackX = 0.0D;
		this.blackY = 0.0D;
		this.blackZ = 0.0D;
		this.gammaR = 1.0D;
		this.gammaG = 1.0D;
		this.gammaB = 1.0D;
		this.mat[0] = 1.0D;
		this.mat[1] = 0.0D;
		this.mat[2] = 0.0D;
		this.mat[3] = 0.0D;
		this.mat[4] = 1.0D;
		this.mat[5] = 0.0D;
		this.mat[6] = 0.0D;
		this.mat[7] = 0.0D;
		this.mat[8] = 1.0D;
	}

	/**
	 * Returns null after reporting an error when element 1 is not a dictionary. /WhitePoint,
	 * /BlackPoint and /Gamma must each have exactly three elements, and /Matrix exactly nine;
	 * otherwise the whole entry is ignored. Within an accepted array, a non-number element leaves
	 * only its own default in place, so /Gamma [2.2 x 1.8] yields gammas 2.2, 1.0, 1.8.
	 */
	static GfxColorSpace parse(final PDFArray arr) {
		GfxCalRGBColorSpace cs = null;
		Object dictObj = null;
		if (!((dictObj = arr.get(1)) instanceof PDFDict)) {
			PDFError.error(-1, "Bad CalRGB color space");
			return null;
		}
		cs = new GfxCalRGBColorSpace();
		final PDFDict dict = (PDFDict) dictObj;

		// get white point
		Object obj1 = null;
		if ((obj1 = dict.lookup("/WhitePoint")) instanceof PDFArray) {
			final PDFArray array = (PDFArray) obj1;
			if (array.getLength() == 3) {
				Object obj2 = null;
				if ((obj2 = array.get(0)) instanceof Number) {
					cs.whiteX = ((Number) obj2).doubleValue();
				}
				if ((obj2 = array.get(1)) instanceof Number) {
					cs.whiteY = ((Number) obj2).doubleValue();
				}
				if ((obj2 = array.get(2)) instanceof Number) {
					cs.whiteZ = ((Number) obj2).doubleValue();
				}
			}
		}

		// get black point
		if ((obj1 = dict.lookup("/BlackPoint")) instanceof PDFArray) {
			final PDFArray array = (PDFArray) obj1;
			if (array.getLength() == 3) {
				Object obj2;
				if ((obj2 = array.get(0)) instanceof Number) {
					cs.blackX = ((Number) obj2).doubleValue();
				}
				if ((obj2 = array.get(1)) instanceof Number) {
					cs.blackY = ((Number) obj2).doubleValue();
				}
				if ((obj2 = array.get(2)) instanceof Number) {
					cs.blackZ = ((Number) obj2).doubleValue();
				}
			}
		}

		// get gamma
		if ((obj1 = dict.lookup("/Gamma")) instanceof PDFArray) {
			final PDFArray array = (PDFArray) obj1;
			if (array.getLength() == 3) {
				Object obj2;
				if ((obj2 = array.get(0)) instanceof Number) {
					cs.gammaR = ((Number) obj2).doubleValue();
				}
				if ((obj2 = array.get(1)) instanceof Number) {
					cs.gammaG = ((Number) obj2).doubleValue();
				}
				if ((obj2 = array.get(2)) instanceof Number) {
					cs.gammaB = ((Number) obj2).doubleValue();
				}
			}
		}

		// get matrix
		if ((obj1 = dict.lookup("/Matrix")) instanceof PDFArray) {
			final PDFArray array = (PDFArray) obj1;
			if (array.getLength() == 9) {
				for (int i = 0; i < 9; ++i) {
					Object obj2;
					if ((obj2 = array.get(i)) instanceof Number) {
						cs.mat[i] = ((Number) obj2).doubleValue();
					}
				}
			}
		}

		return cs;
	}

	@Override
	int getMode() {
		return csCalRGB;
	}

	/**c is in the range 0..65536*/
	@Override
	int getGray(final GfxColor color) {
		// Takes a weighted sum of the three components and rounds it by adding 0.5 before
		// truncating. For (65536, 0, 0) this gives 19595.764, truncated to 19595, then clipped to
		// 0..65536.
		final int gray = (int) (((0.299D * color.c[0]) + (0.587D * color.c[1]) + (0.114D * color.c[2])) + 0.5D);
		return this.clip01(gray);
	}

	/**c is in the range 0..65536*/
	@Override
	GfxRGB getRGB(final GfxColor color) {
		return new GfxRGB(this.clip01(color.c[0]), this.clip01(color.c[1]), this.clip01(color.c[2]));
	}

	/**c is in the range 0..65536*/
	@Override
	GfxCMYK getCMYK(final GfxColor color) {
		// Inverts each component, makes the smallest inverse the black part, and subtracts it from
		// all three. For (16384, 16384, 0) the inverses are 49152, 49152, 65536, giving CMYK (0,
		// 0, 16384, 49152).
		final int r = this.clip01(65536 - color.c[0]);
		final int g = this.clip01(65536 - color.c[1]);
		final int b = this.clip01(65536 - color.c[2]);

		int c = r;
		if (g < c) {
			c = g;
		}
		if (b < c) {
			c = b;
		}
		return new GfxCMYK(r - c, g - c, b - c, c);
	}

	@Override
	int getNComps() {
		return 3;
	}

	@Override
	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	double getWhiteX() {
		return this.whiteX;
	}

	double getWhiteY() {
		return this.whiteY;
	}

	double getWhiteZ() {
		return this.whiteZ;
	}

	double getBlackX() {
		return this.blackX;
	}

	double getBlackY() {
		return this.blackY;
	}

	double getBlackZ() {
		return this.blackZ;
	}

	double getGammaR() {
		return this.gammaR;
	}

	double getGammaG() {
		return this.gammaG;
	}

	double getGammaB() {
		return this.gammaB;
	}

	/**
	 * Returns the internal array itself, so writes by a caller change this color space's matrix.
	 */
	double[] getMatrix() {
		return this.mat;
	}

	@Override
	public Object clone() {
		final GfxCalRGBColorSpace ret = new GfxCalRGBColorSpace();
		ret.whiteX = this.whiteX;
		ret.whiteY = this.whiteY;
		ret.whiteZ = this.whiteZ;
		ret.blackX = this.blackX;
		ret.blackY = this.blackY;
		ret.blackZ = this.blackZ;
		ret.gammaR = this.gammaR;
		ret.gammaG = this.gammaG;
		ret.gammaB = this.gammaB;
		ret.mat = this.mat.clone();
		return ret;
	}

	private double whiteX, whiteY, whiteZ;
	private double blackX, blackY, blackZ;
	private double gammaR, gammaG, gammaB;
	private double mat[] = new double[9];
}
