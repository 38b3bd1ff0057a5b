/*
 * Builds a function-based shading (type 1) from a PDF shading dictionary and evaluates its color
 * at a point in the shading's domain. parse reads /Domain, /Matrix and /Function, falling back to
 * a [0,1]x[0,1] domain and the identity matrix, then builds the object and runs the inherited init
 * on the same dictionary; any failure yields null. getColor feeds (x, y) through the parsed
 * functions, and clone copies the matrix and clones each function so the copy shares no mutable
 * state.
 */
package com.cylevex.pdf.lib.pdf;

class GfxFunctionShading extends GfxShading {
	private float x0;
	private float y0;
	private float x1;
	private float y1;
	private float[] matrix;
	private Function[] funcs;
	private int nFuncs;

	static GfxFunctionShading parse(PDFDict dict) {
		float[] matrix = new float[6];
		int nFuncs = 1;
		Function[] funcs = new Function[32];
		float x0 = 0;
		float y0 = 0;
		float x1 = 1;
		float y1 = 1;
		Object obj1;
		// The domain is only read when the array has exactly four entries, in the order x0, x1,
		// y0, y1; any entry that is not a number keeps its default.
		if ((obj1 = dict.lookup("/Domain")) instanceof PDFArray
				&& ((PDFArray) obj1).getLength() == 4) {
			Object obj2;
			if ((obj2 = ((PDFArray) obj1).get(0)) instanceof Number)
				x0 = ((Number) obj2).floatValue();
			if ((obj2 = ((PDFArray) obj1).get(1)) instanceof Number)
				x1 = ((Number) obj2).floatValue();
			if ((obj2 = ((PDFArray) obj1).get(2)) instanceof Number)
				y0 = ((Number) obj2).floatValue();
			if ((obj2 = ((PDFArray) obj1).get(3)) instanceof Number)
				y1 = ((Number) obj2).floatValue();
		}
		matrix[0] = 1;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[3] = 1;
		matrix[4] = 0;
		matrix[5] = 0;
		if ((obj1 = dict.lookup("/Matrix")) instanceof PDFArray
				&& ((PDFArray) obj1).getLength() == 6) {
			Object obj2;
			for (int i = 0; i < 6; i++) {
				if ((obj2 = ((PDFArray) obj1).get(i)) instanceof Number)
					matrix[i] = ((Number) obj2).floatValue();
			}
		}
		// At most 32 functions are accepted, matching the 32-slot funcs array; if any one fails to
		// parse, the whole shading is rejected.
		if ((obj1 = dict.lookup("/Function")) instanceof PDFArray) {
			nFuncs = ((PDFArray) obj1).getLength();
			if (nFuncs > 32) {
				PDFError.error(-1,
						"Invalid Function array in shading dictionary");
				return null;
			}
			for (int i = 0; i < nFuncs; i++) {
				if ((funcs[i] = Function.parse(((PDFArray) obj1).get(i))) == null) {
					return null;
				}
			}
		} else {
			nFuncs = 1;
			if ((funcs[0] = Function.parse(obj1)) == null) {
				return null;
			}
		}
		GfxFunctionShading shading = new GfxFunctionShading(x0, y0, x1, y1, matrix, funcs, nFuncs);
		// Shared shading settings are read from the dictionary by init; the shading is discarded
		// if they are invalid.
		if (!shading.init(dict))
			return null;
		return shading;
	}

	GfxFunctionShading(float x0, float y0, float x1, float y1, float[] matrix, Function[] funcs, int nFuncs) {
		super(1);
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		this.matrix = matrix;
		this.funcs = funcs;
		this.nFuncs = nFuncs;
	}

	float getDomainX0() {
		return x0;
	}

	float getDomainY0() {
		return y0;
	}

	float getDomainX1() {
		return x1;
	}

	float getDomainY1() {
		return y1;
	}

	float[] getMatrix() {
		return matrix;
	}

	int getNFuncs() {
		return nFuncs;
	}

	Function getFunc(int i) {
		return funcs[i];
	}

	GfxColor getColor(double x, double y) {
		double[] in = new double[2];
		double[] out = new double[32];
		GfxColor color = new GfxColor();
		for (int i = 0; i < 32; i++)
			out[i] = 0;
		in[0] = x;
		in[1] = y;
		// One function supplies every color component from its outputs; with several functions,
		// function i supplies component i from its first output, e.g. three functions fill c[0],
		// c[1] and c[2].
		if (nFuncs == 1) {
			funcs[0].transform(in, out);
			for (int i = 0; i < 32; i++)
				color.c[i] = GfxColor.dblToCol(out[i]);
		} else {
			for (int i = 0; i < nFuncs; i++) {
				funcs[i].transform(in, out);
				color.c[i] = GfxColor.dblToCol(out[0]);
			}
		}
		return color;
	}

	GfxFunctionShading() {
	}

	@Override
	public Object clone() {
		GfxFunctionShading shading2 = new GfxFunctionShading();
		super.clone(shading2);
		shading2.x0 = x0;
		shading2.y0 = y0;
		shading2.x1 = x1;
		shading2.y1 = y1;
		// funcs keeps its full length of 32, so only the non-null slots are cloned.
		shading2.matrix = (float[]) matrix.clone();
		shading2.funcs = new Function[funcs.length];
		for (int i = funcs.length - 1; i >= 0; --i) {
			Function func = funcs[i];
			if (func == null) {
				continue;
			}
			shading2.funcs[i] = (Function) func.clone();
		}
		shading2.nFuncs = nFuncs;
		return shading2;
	}

}
