/*
 * Parses an ICCBased color space array, whose second entry is the profile stream, and answers
 * every conversion and decode query by forwarding to an alternate color space. parse keeps the
 * stream's reference, reads /N clamped to 32, chooses /Alternate or a device space matching N, and
 * applies /Range when it is well-formed. getDefaultColor derives each starting component from
 * those ranges, and clone deep-copies the alternate, the ranges and the reference.
 */
package com.cylevex.pdf.lib.pdf;

class GfxICCBasedColorSpace extends GfxColorSpace {
	private int nComps;
	private GfxColorSpace alt;
	private double[] rangeMin = new double[32];
	private double[] rangeMax = new double[32];
	private PDFRef iccProfileStream;

	static GfxColorSpace parse(PDFArray arr) {
		Object obj1;
		PDFRef iccProfileStream2;
		// The unresolved entry is kept only when it is a reference; otherwise PDFRef(0, 0) is
		// stored.
		if ((obj1 = arr.getNF(1)) instanceof PDFRef) {
			iccProfileStream2 = (PDFRef) obj1;
		} else {
			iccProfileStream2 = new PDFRef(0, 0);
		}
		PDFStream str;
		if ((obj1 = arr.get(1)) instanceof PDFStream) {
			str = (PDFStream) obj1;
		} else {
			PDFError.error(-1, "Bad ICCBased color space (stream)");
			return null;
		}
		PDFDict dict = str.getDict();
		if ((obj1 = dict.lookup("/N")) instanceof Integer) {
			int nCompsA = (Integer) obj1;
			// A component count above 32 is reported but clamped rather than rejected.
			if (nCompsA > 32) {
				PDFError.error(-1,
						"ICCBased color space with too many ("
								+ nCompsA
								+ " > " + 32 + ") components");
				nCompsA = 32;
			}
			GfxColorSpace altA = null;
			// When /Alternate is missing or fails to parse, N picks the device space: 1 gives
			// Gray, 3 gives RGB and 4 gives CMYK. Any other N rejects the space.
			if ((obj1 = dict.lookup("/Alternate")) == null
					|| (altA = GfxColorSpace.parse(obj1)) == null) {
				switch (nCompsA) {
				case 1:
					altA = new GfxDeviceGrayColorSpace();
					break;
				case 3:
					altA = new GfxDeviceRGBColorSpace();
					break;
				case 4:
					altA = new GfxDeviceCMYKColorSpace();
					break;
				default:
					PDFError
							.error(-1,
									"Bad ICCBased color space - invalid N");
					return null;
				}
			}
			GfxICCBasedColorSpace colorSpace = new GfxICCBasedColorSpace(nCompsA,
					altA, iccProfileStream2);
			// /Range must have exactly 2N entries, or it is ignored and the [0,1] defaults stay;
			// non-numeric entries also keep their defaults.
			if ((obj1 = dict.lookup("/Range")) instanceof PDFArray) {
				if (((PDFArray) obj1).getLength() != 2 * nCompsA) {
					return colorSpace;
				}
				for (int i = 0; i < nCompsA; i++) {
					Object obj2;
					if ((obj2 = ((PDFArray) obj1).get(2 * i)) instanceof Number) {
						colorSpace.rangeMin[i] = ((Number) obj2)
								.doubleValue();
					}
					if ((obj2 = ((PDFArray) obj1).get(2 * i + 1)) instanceof Number) {
						colorSpace.rangeMax[i] = ((Number) obj2)
								.doubleValue();
					}
				}
			}
			return colorSpace;
		}
		PDFError.error(-1, "Bad ICCBased color space (N)");
		return null;
	}

	GfxICCBasedColorSpace(int nComps, GfxColorSpace alternate,
			PDFRef iccProfileStream2) {
		// Every one of the 32 component slots starts with the range [0,1], whatever nComps is.
		for (int i = 0; i < rangeMax.length; i++) {
			rangeMax[i] = 1;
			rangeMin[i] = 0;
		}
		this.nComps = nComps;
		alt = alternate;
		iccProfileStream = iccProfileStream2;
	}

	@Override
	int getMode() {
		return csICCBased;
	}

	@Override
	int getGray(GfxColor color) {
		return alt.getGray(color);
	}

	@Override
	GfxRGB getRGB(GfxColor color) {
		return alt.getRGB(color);
	}

	@Override
	GfxCMYK getCMYK(GfxColor color) {
		return alt.getCMYK(color);
	}

	@Override
	int getNComps() {
		return nComps;
	}

	@Override
	GfxColor getDefaultColor() {
		GfxColor color = new GfxColor();
		for (int i = 0; i < nComps; i++) {
			// Zero is pulled into each component's range: a range of [0.2, 1] gives 0.2 and [-1,
			// -0.5] gives -0.5, while a range containing 0 leaves the component untouched.
			if (rangeMin[i] > 0) {
				color.c[i] = GfxColor.dblToCol(rangeMin[i]);
			} else if (rangeMax[i] < 0) {
				color.c[i] = GfxColor.dblToCol(rangeMax[i]);
			}
		}
		return color;
	}

	@Override
	double[] getDefaultDecodeLow(int c) {
		return alt.getDefaultDecodeLow(c);
	}

	@Override
	double[] getDefaultDecodeRange(int c) {
		return alt.getDefaultDecodeRange(c);
	}

	GfxColorSpace getAlt() {
		return alt;
	}

	GfxICCBasedColorSpace() {
	}

	@Override
	public Object clone() {
		GfxICCBasedColorSpace clone = new GfxICCBasedColorSpace();
		clone.nComps = nComps;
		// The alternate is cloned as well, so the copy shares no color space, arrays or reference
		// with the original.
		clone.alt = (GfxColorSpace) alt.clone();
		clone.rangeMin = (double[]) rangeMin.clone();
		clone.rangeMax = (double[]) rangeMax.clone();
		clone.iccProfileStream = new PDFRef(
				iccProfileStream.getNum(),
				iccProfileStream.getGen());
		return clone;
	}

}
