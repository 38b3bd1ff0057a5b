/*
 * Base for all color spaces: parse turns a PDF color space object into a concrete subclass, and
 * each subclass maps its fixed-point components to gray, RGB and CMYK. A bare name selects a
 * device space or a pattern space with no base space. For an array, the first element selects the
 * family, and families with parameters get the whole array passed to their own parse, which may
 * call back into this parse for nested spaces. Failures are reported through PDFError.error and
 * end in a null result.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxColorSpace
//------------------------------------------------------------------------
abstract class GfxColorSpace implements Cloneable {
	static final int csDeviceGray = 0;
	static final int csCalGray = 1;
	static final int csDeviceRGB = 2;
	static final int csCalRGB = 3;
	static final int csDeviceCMYK = 4;
	static final int csLab = 5;
	static final int csICCBased = 6;
	static final int csIndexed = 7;
	static final int csSeparation = 8;
	static final int csDeviceN = 9;
	static final int csPattern = 10;
	static final int nModes = 11;
	private static final String[] modeNames = { "DeviceGray", "CalGray", "DeviceRGB", "CalRGB", "DeviceCMYK", "Lab", "ICCBased", "Indexed", "Separation",
			"DeviceN", "Pattern" };

	// construct a color space.  Returns null if unsuccessful.
	static GfxColorSpace parse(final Object csObj1) {
		GfxColorSpace cs = null;
		// Only names starting with "/" take this branch. Calibrated, indexed and other
		// parameterized families are recognized only in array form, so a bare /CalRGB lands in the
		// error branch and returns null.
		if ((csObj1 instanceof String) && ((String) csObj1).startsWith("/")) {
			if (csObj1 == "/DeviceGray" || csObj1 == "/G") {
				cs = new GfxDeviceGrayColorSpace();
			} else {
				if (csObj1 == "/DeviceRGB" || csObj1 == "/RGB") {
					cs = new GfxDeviceRGBColorSpace();
				} else {
					if (csObj1 == "/DeviceCMYK" || csObj1 == "/CMYK") {
						cs = new GfxDeviceCMYKColorSpace();
					} else {
						if (csObj1 == "/Pattern") {
							cs = new GfxPatternColorSpace(null);
						} else {
							PDFError.error(-1, "Bad color space '" + (String) csObj1 + "'");
						}
					}
				}
			}
		} else if (csObj1 instanceof PDFArray) {
			final PDFArray arr = (PDFArray) csObj1;
			Object csObj2 = arr.get(0);
			if (csObj2 == "/DeviceGray" || csObj2 == "/G") {
				cs = new GfxDeviceGrayColorSpace();
			} else {
				if (csObj2 == "/DeviceRGB" || csObj2 == "/RGB") {
					cs = new GfxDeviceRGBColorSpace();
				} else {
					if (csObj2 == "/DeviceCMYK" || csObj2 == "/CMYK") {
						cs = new GfxDeviceCMYKColorSpace();
					} else {
						if (csObj2 == "/CalGray") {
							cs = GfxCalGrayColorSpace.parse(arr);
						} else {
							if (csObj2 == "/CalRGB") {
								cs = GfxCalRGBColorSpace.parse(arr);
							} else {
								if (csObj2 == "/Lab") {
									cs = GfxLabColorSpace.parse(arr);
								} else {
									if (csObj2 == "/ICCBased") {
										cs = GfxICCBasedColorSpace.parse(arr);
									} else {
										if (csObj2 == "/Indexed" || csObj2 == "/I") {
											cs = GfxIndexedColorSpace.parse(arr);
										} else {
											if (csObj2 == "/Separation") {
												cs = GfxSeparationColorSpace.parse(arr);
											} else {
												if (csObj2 == "/DeviceN") {
													cs = GfxDeviceNColorSpace.parse(arr);
												} else {
													if (csObj2 == "/Pattern") {
														cs = GfxPatternColorSpace.parse(arr);
													} else {
														PDFError.error(-1, "Bad color space");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			PDFError.error(-1, "Bad color space - expected name or array");
		}

		return cs;
	}

	abstract int getMode();

	abstract int getGray(final GfxColor color);

	abstract GfxRGB getRGB(final GfxColor color);

	abstract GfxCMYK getCMYK(final GfxColor color);

	abstract int getNComps();

	abstract GfxColor getDefaultColor();

	/**
	 * Ignores the argument and returns one 0.0 lower bound per component, paired with the 1.0
	 * ranges from getDefaultDecodeRange.
	 */
	double[] getDefaultDecodeLow(final int i) {
		final double[] array = new double[getNComps()];
		for (int j = 0; j < getNComps(); ++j) {
			array[j] = 0.0D;
		}
		return array;
	}

	double[] getDefaultDecodeRange(final int i) {
		final double[] array = new double[this.getNComps()];
		for (int j = 0; j < this.getNComps(); ++j) {
			array[j] = 1.0D;
		}
		return array;
	}

	// True if painting in this color space leaves no marks
	// (all of its colorants are "None").
	boolean isNonMarking() {
		return false;
	}

	static int getNumColorSpaceModes() {
		return GfxColorSpace.nModes;
	}

	/**
	 * mode must be one of the cs constants, 0..10, because it indexes modeNames directly, and
	 * modeNames follows the same order as those constants. Any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String getColorSpaceModeName(final int mode) {
		return GfxColorSpace.modeNames[mode];
	}

	/**
	 * Clamps a fixed-point component to 0..comp1; for example, 70000 becomes 65536 and -5 becomes
	 * 0.
	 */
	protected int clip01(final int x) {
		return x < 0 ? 0 : x > GfxColor.comp1 ? GfxColor.comp1 : x;
	}

	protected double clip01(final double x) {
		return x < 0 ? 0 : x > 1 ? 1 : x;
	}

	/**
	 * Returns null here; each subclass in these files overrides it to return a new instance of its
	 * own type.
	 */
	public Object clone() {
		return null;
	}
}
