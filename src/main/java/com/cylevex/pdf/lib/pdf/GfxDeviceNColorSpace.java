/*
 * Represents a DeviceN color space: named colorants whose values a tint transform function turns
 * into colors of an alternate space. parse checks the array, builds the colorant names, and
 * recursively parses the alternate space and the function. Each conversion converts the components
 * to doubles, runs the function, converts the outputs back to fixed point for the alternate's
 * component count, and delegates to the alternate space.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxDeviceNColorSpace
//------------------------------------------------------------------------

   class GfxDeviceNColorSpace extends GfxColorSpace {
	GfxDeviceNColorSpace(final int nCompsA, final String[] namesA, final GfxColorSpace alternateA, final Function funcA,
			final boolean nonMarkingA) {
		this.nComps = nCompsA;
		this.names = namesA;
		this.alt = alternateA;
		this.func = funcA;
		this.nonMarking = nonMarkingA;
	}

	static GfxColorSpace parse(final PDFArray arr) {
		Object obj2 = null;
		PDFArray names = null;
		int nCompsA = 0;
		GfxColorSpace altA = null;
		Function func = null;

		boolean nonMarking = true;
		// Accepts a length of 4 or 5; element 4, when present, is not read here.
		if (arr.getLength() != 4 && arr.getLength() != 5) {
			PDFError.error(-1, "Bad DeviceN color space");
			return null;
		}
		if (!((obj2 = arr.get(1)) instanceof PDFArray)) {
			PDFError.error(-1, "Bad DeviceN color space (names)");
			return null;
		}
		names = (PDFArray) obj2;
		nCompsA = names.getLength();
		// More than 32 names is reported but not fatal: only the first 32 are kept, so nComps
		// never exceeds the GfxColor array size.
		if (nCompsA > GfxColor.maxComps) {
			PDFError.error(-1, "DeviceN color space with too many (" + nCompsA + " > " + GfxColor.maxComps + ") components");
			nCompsA = GfxColor.maxComps;
		}
		final String sepsA[] = new String[nCompsA];
		for (int i = 0; i < nCompsA; ++i) {
			obj2 = names.get(i);
			if (!(obj2 instanceof String) || !((String) obj2).startsWith("/")) {
				PDFError.error(-1, "Bad DeviceN color space (names)");
				return null;
			}

			sepsA[i] = ((String) obj2).substring(1);
			// nonMarking stays true only when every name is None, which is also the case for an
			// empty names array.
			if (!sepsA[i].equals("None")) {
				nonMarking = false;
			}
		}
		obj2 = arr.get(2);
		altA = GfxColorSpace.parse(obj2);

		if (altA == null) {
			PDFError.error(-1, "Bad DeviceN color space (alternate color space)");
			return null;
		}

		// A function that fails to parse makes this return null without an error message from this
		// method.
		if ((func = Function.parse(arr.get(3))) == null) {
			return null;
		}
		return new GfxDeviceNColorSpace(nCompsA, sepsA, altA, func, nonMarking);

	}

	@Override
	int getMode() {
		return csDeviceN;
	}

	@Override
	int getGray(final GfxColor color) {
		GfxColor color2 = new GfxColor();
		double[] in, out = null;
		int i;

		in = new double[GfxColor.maxComps];
		out = new double[GfxColor.maxComps];
		for (i = 0; i < this.nComps; ++i) {
			in[i] = GfxColor.colToDbl(color.c[i]);
		}
		// Only the first nComps inputs are filled and the rest stay 0; outputs beyond the
		// alternate's component count are dropped.
		this.func.transform(in, out);
		for (i = 0; i < this.alt.getNComps(); ++i) {
			color2.c[i] = GfxColor.dblToCol(out[i]);
		}
		final int gray = this.alt.getGray(color2);
		return gray;
	}

	@Override
	GfxRGB getRGB(final GfxColor color) {
		GfxColor color2 = new GfxColor();
		double[] in, out = null;
		int i;

		in = new double[GfxColor.maxComps];
		out = new double[GfxColor.maxComps];
		for (i = 0; i < this.nComps; ++i) {
			in[i] = GfxColor.colToDbl(color.c[i]);
		}
		this.func.transform(in, out);
		for (i = 0; i < this.alt.getNComps(); ++i) {
			color2.c[i] = GfxColor.dblToCol(out[i]);
		}
		final GfxRGB ret = this.alt.getRGB(color2);
		return ret;
	}

	@Override
	GfxCMYK getCMYK(final GfxColor color) {
		GfxColor color2 = new GfxColor();
		double[] in, out = null;
		GfxCMYK ret;
		int i;

		in = new double[GfxColor.maxComps];
		out = new double[GfxColor.maxComps];
		for (i = 0; i < this.nComps; ++i) {
			in[i] = GfxColor.colToDbl(color.c[i]);
		}
		this.func.transform(in, out);
		for (i = 0; i < this.alt.getNComps(); ++i) {
			color2.c[i] = GfxColor.dblToCol(out[i]);
		}
		ret = this.alt.getCMYK(color2);
		return ret;
	}

	@Override
	int getNComps() {
		return this.nComps;
	}

	@Override
	GfxColor getDefaultColor() {
		GfxColor color = new GfxColor();
		// Every colorant starts at full tint, which is 1.0 in fixed point.
		for (int i = 0; i < this.nComps; ++i) {
			color.c[i] = GfxColor.comp1;
		}
		return color;
	}

	@Override
	boolean isNonMarking() {
		return this.nonMarking;
	}

	String getColorantName(final int i) {
		return this.names[i];
	}

	GfxColorSpace getAlt() {
		return this.alt;
	}

	Function getTintTransformFunc() {
		return this.func;
	}

	@Override
	public Object clone() {
		// The names array, the alternate space and the function are each cloned rather than shared
		// with the original.
		final GfxDeviceNColorSpace ret = new GfxDeviceNColorSpace();
		ret.nComps = this.nComps;
		ret.names = this.names.clone();
		ret.alt = (GfxColorSpace) this.alt.clone();
		ret.func = (Function) this.func.clone();
		ret.nonMarking = this.nonMarking;
		return ret;
	}

	/**
	 * Leaves every field unset; clone uses it and then fills the fields in.
	 */
	GfxDeviceNColorSpace()
	{}

	int nComps;
	String names[];
	private GfxColorSpace alt;
	private Function func;
	private boolean nonMarking;
}
