/*
 * Represents a single-component color space whose tint value is mapped to a color in an alternate
 * space by a function. parse builds it from a four-element array holding a name, the alternate
 * space and the tint function. Each color query runs the tint through the function, turns the
 * outputs into a color of the alternate space, and asks that space for gray, RGB or CMYK. clone
 * copies the alternate space and the function, so a copy does not share them with the original.
 */
package com.cylevex.pdf.lib.pdf;

class GfxSeparationColorSpace
    extends GfxColorSpace {
	
    private String name;
    private GfxColorSpace alt;
    private Function func;
    private boolean nonMarking;
    
    GfxSeparationColorSpace(String nameA, GfxColorSpace altA, Function funcA) {
	name = nameA;
	alt = altA;
	func = funcA;
	// parse strips the leading slash, so a PDF name of /None arrives here as None and marks the
	// space as painting nothing.
	nonMarking = name.equals("None");
    }

    static GfxColorSpace parse(PDFArray arr) {
	String nameA;
	GfxColorSpace altA;
	Function funcA;
	Object nameObj;

	if (arr.getLength() != 4) {
	    PDFError.error(-1, "Bad Separation color space");
	    return null;
	}
	nameObj = arr.get(1);
	if (!(nameObj instanceof String) || !nameObj.toString().startsWith("/")) {
	    PDFError.error(-1, "Bad Separation color space (name)");
	    return null;
	}
	nameA = nameObj.toString().substring(1);
	if ((altA = GfxColorSpace.parse(arr.get(2))) == null) {
	    PDFError.error(-1, "Bad Separation color space (alternate color space)");
	    return null;
	}
	if ((funcA = Function.parse(arr.get(3))) == null) {
	    return null;
	}
	return new GfxSeparationColorSpace(nameA, altA, funcA);
    }

    int getMode() { return csSeparation; }

    /**
     * Only the first input slot is set from the tint. The arrays hold 32 values, and only the
     * first alt.getNComps() outputs are copied into the alternate color.
     */
    int getGray(GfxColor color) {
	double[] in = new double[32];
	double[] out = new double[32];
	GfxColor color2 = new GfxColor();
	int i;

	in[0] = GfxColor.colToDbl(color.c[0]);
	func.transform(in, out);
	for (i = 0; i < alt.getNComps(); ++i) {
	    color2.c[i] = GfxColor.dblToCol(out[i]);
	}
	return alt.getGray(color2);
    }

    GfxRGB getRGB(GfxColor color) {
	double[] in = new double[32];
	double[] out = new double[32];
	GfxColor color2 = new GfxColor();
	int i;

	in[0] = GfxColor.colToDbl(color.c[0]);
	func.transform(in, out);
	for (i = 0; i < alt.getNComps(); ++i) {
	    color2.c[i] = GfxColor.dblToCol(out[i]);
	}
	return alt.getRGB(color2);
    }

    GfxCMYK getCMYK(GfxColor color) {
	double[] in = new double[32];
	double[] out = new double[32];
	GfxColor color2 = new GfxColor();
	int i;

	in[0] = GfxColor.colToDbl(color.c[0]);
	func.transform(in, out);
	for (i = 0; i < alt.getNComps(); ++i) {
	    color2.c[i] = GfxColor.dblToCol(out[i]);
	}
	return alt.getCMYK(color2);
    }

    int getNComps() { return 1; }

    GfxColor getDefaultColor() {
	GfxColor color = new GfxColor();

	color.c[0] = 65536;
	return color;
    }

    boolean isNonMarking() { return nonMarking; }

    String getName() { return name; }
    GfxColorSpace getAlt() { return alt; }
    Function getFunc() { return func; }

    GfxSeparationColorSpace() { }

    public Object clone() {
	GfxSeparationColorSpace space = new GfxSeparationColorSpace();
	space.name = name;
	space.alt = (GfxColorSpace)alt.clone();
	space.func = (Function)func.clone();
	space.nonMarking = nonMarking;
	return space;
    }
}
