/*
 * Holds an axial shading read from a PDF shading dictionary: two endpoints, a parameter domain
 * t0..t1, up to 32 color functions and two extend flags. parse validates and collects these
 * values, builds the object, then runs the inherited init on the same dictionary, returning null
 * if any step fails. Callers read the values through the getters and call getColor to evaluate the
 * functions at a parameter into a GfxColor.
 */
package com.cylevex.pdf.lib.pdf;

/* internal class */
/**
 * This class defines an axial shading pattern.
 */
class GfxAxialShading extends GfxShading
{
	private float x0, y0, x1, y1;
	private float t0, t1;
	private Function[] funcs;
	private int nFuncs;
	private boolean extend0, extend1;

	GfxAxialShading(float x0, float y0,
			float x1, float y1,
			float t0, float t1,
			Function[] funcs, int nFuncs,
			boolean extend0, boolean extend1)
	{
		super(2);
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		this.t0 = t0;
		this.t1 = t1;
		this.funcs = funcs;
		this.nFuncs = nFuncs;
		this.extend0 = extend0;
		this.extend1 = extend1;
	}

	/**
	 * Entries of /Coords or /Domain that are not numbers keep their defaults (0 for coordinates,
	 * t0 = 0, t1 = 1). A /Domain or /Extend of the wrong length is ignored entirely.
	 */
	static GfxAxialShading parse(PDFDict shadingDict)
	{
		Function[] funcs = new Function[Function.maxOutputs];
		float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		float t0 = 0, t1 = 1;
		boolean extend0 = false, extend1 = false;
		int nFuncs = 0;

		/* get the coordinates */
		Object obj;
		if (!((obj = shadingDict.lookup("/Coords")) instanceof PDFArray) || ((PDFArray)obj).getLength() != 4) {
			PDFError.error(-1,"Missing or invalid Coords in shading dictionary");
			return null;
		}
		if (((PDFArray)obj).get(0) instanceof Number)
			x0 = ((Number)((PDFArray)obj).get(0)).floatValue();
		if (((PDFArray)obj).get(1) instanceof Number)
			y0 = ((Number)((PDFArray)obj).get(1)).floatValue();
		if (((PDFArray)obj).get(2) instanceof Number)
			x1 = ((Number)((PDFArray)obj).get(2)).floatValue();
		if (((PDFArray)obj).get(3) instanceof Number)
			y1 = ((Number)((PDFArray)obj).get(3)).floatValue();

		if ((obj = shadingDict.lookup("/Domain")) instanceof PDFArray && ((PDFArray)obj).getLength() == 2) {
			if (((PDFArray)obj).get(0) instanceof Number)
				t0 = ((Number)((PDFArray)obj).get(0)).floatValue();
			if (((PDFArray)obj).get(1) instanceof Number)
				t1 = ((Number)((PDFArray)obj).get(1)).floatValue();
		}

		// An array supplies one function per color component, and an empty array leaves nFuncs at
		// 0. Anything else, including a missing entry, goes to Function.parse as a single
		// function, which returns null for a value that is not a stream or dictionary.
		if ((obj = shadingDict.lookup("/Function")) instanceof PDFArray) {
			nFuncs = ((PDFArray)obj).getLength();
			if (nFuncs > Function.maxOutputs) {
				PDFError.error(-1,"Invalid Function array in shading dictionary");
				return null;
			}
			for (int i = 0; i < nFuncs; ++i) {
				if ((funcs[i] = Function.parse(((PDFArray)obj).get(i))) == null)
					return null;
			}
		} else {
			nFuncs = 1;
			if ((funcs[0] = Function.parse(obj)) == null)
				return null;
		}

		if ((obj = shadingDict.lookup("/Extend")) instanceof PDFArray && ((PDFArray)obj).getLength() == 2) {
			if (((PDFArray)obj).get(0) instanceof Boolean)
				extend0 = ((Boolean)((PDFArray)obj).get(0)).booleanValue();
			if (((PDFArray)obj).get(1) instanceof Boolean)
				extend1 = ((Boolean)((PDFArray)obj).get(1)).booleanValue();
		}

		// The inherited init takes the same dictionary; if it returns false the new shading is
		// dropped and null is returned.
		GfxAxialShading shading = new GfxAxialShading(x0,y0,x1,y1,t0,t1,funcs,nFuncs,extend0,extend1);
		if (!shading.init(shadingDict))
			return null;
		return shading;
	}

	float getCoordX0() {
		return x0;
	}

	float getCoordY0() {
		return y0;
	}

	float getCoordX1() {
		return x1;
	}

	float getCoordY1() {
		return y1;
	}

	float getDomain0() {
		return t0;
	}

	float getDomain1() {
		return t1;
	}

	boolean getExtend0() {
		return extend0;
	}

	boolean getExtend1() {
		return extend1;
	}

	int getNFuncs() {
		return nFuncs;
	}
	Function getFunc(int i) {
		return funcs[i];
	}

	/**
	 * With one function, its outputs fill all 32 color slots in order, and slots past its outputs
	 * stay 0 from the clearing loop. With several, each function gives only its first output: for
	 * nFuncs = 3, out[0] of funcs[2] becomes color.c[2].
	 */
	GfxColor getColor(double c)
	{
		double dc[] = new double[1];	/* function input */
		double[] dc1 = new double[Function.maxOutputs];	/* color */
		GfxColor color = new GfxColor();

		for (int i = 0; i < Function.maxOutputs; ++i)
			dc1[i] = 0;
		dc[0] = c;
		if (nFuncs == 1) {
			funcs[0].transform(dc, dc1);
			for (int i = 0; i < Function.maxOutputs; ++i)
				color.c[i] = GfxColor.dblToCol(dc1[i]);
		} else {
			for (int i = 0; i < nFuncs; ++i) {
				funcs[i].transform(dc, dc1);
				color.c[i] = GfxColor.dblToCol(dc1[0]);
			}
		}
		return color;
	}

	/* internal */
	GfxAxialShading()
	{
	}

	/* clonable */
	public Object clone()
	{
		// The superclass helper receives the new instance for the inherited state before the axial
		// fields are copied.
		GfxAxialShading newShading = new GfxAxialShading();
		super.clone(newShading);
		newShading.x0 = x0;
		newShading.y0 = y0;
		newShading.x1 = x1;
		newShading.y1 = y1;
		newShading.t0 = t0;
		newShading.t1 = t1;
		// Same length as funcs (32 after parse); each non-null function is cloned rather than
		// shared.
		newShading.funcs = new Function[funcs.length];
		for (int j = funcs.length-1; j >= 0; --j) {
			if (funcs[j] != null)
				newShading.funcs[j] = (Function)funcs[j].clone();
		}
		newShading.nFuncs = nFuncs;
		newShading.extend0 = extend0;
		newShading.extend1 = extend1;
		return newShading;
	}

}
