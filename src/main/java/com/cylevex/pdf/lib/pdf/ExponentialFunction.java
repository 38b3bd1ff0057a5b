/*
 * Parses and evaluates a one-input exponential function from a dictionary: each output is C0 + x^N
 * × (C1 − C0), where x is clamped to the domain and each output is clamped to the range if one is
 * set. parse runs the base init first, then fills c0, c1 and the exponent. Any check that fails
 * logs through PDFError and returns null.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// ExponentialFunction
//------------------------------------------------------------------------

class ExponentialFunction extends Function {

	static ExponentialFunction parse(Object funcObj, PDFDict dict) {
		ExponentialFunction func;
		Object obj1, obj2;
		PDFArray a;
		int i;

		func = new ExponentialFunction();
		if (!func.init(dict)) {
			return null;
		}

		//----- get the input and output size
		if (func.m != 1) {
			PDFError.error(-1, "Exponential function with more than one input");
			return null;
		}

		//----- C0
		if ((obj1 = dict.lookup("/C0")) instanceof PDFArray) {
			a = (PDFArray) obj1;
			if (func.hasRange && a.getLength() != func.n) {
				PDFError.error(-1, "Function's C0 array is wrong length");
				return null;
			}
			func.n = a.getLength();
			func.c0 = new double[func.n];
			for (i = 0; i < func.n; ++i) {
				if (!((obj2 = a.get(i)) instanceof Number)) {
					PDFError.error(-1, "Illegal value in function C0 array");
					return null;
				}
				func.c0[i] = ((Number) obj2).doubleValue();
			}
		} else {
			if (func.hasRange && func.n != 1) {
				PDFError.error(-1, "Function's C0 array is wrong length");
				return null;
			}
			func.n = 1;
			func.c0 = new double[func.n];
			func.c0[0] = 0;
		}

		//----- C1
		func.c1 = new double[func.n];
		// C1 must have n entries. Without C1, only n = 1 is allowed and c1 defaults to {1}.
		if ((obj1 = dict.lookup("/C1")) instanceof PDFArray) {
			a = (PDFArray) obj1;
			if (a.getLength() != func.n) {
				PDFError.error(-1, "Function's C1 array is wrong length");
				return null;
			}
			for (i = 0; i < func.n; ++i) {
				if (!((obj2 = a.get(i)) instanceof Number)) {
					PDFError.error(-1, "Illegal value in function C1 array");
					return null;
				}
				func.c1[i] = ((Number) obj2).doubleValue();
			}
		} else {
			if (func.n != 1) {
				PDFError.error(-1, "Function's C1 array is wrong length");
				return null;
			}
			func.c1[0] = 1;
		}

		//----- exponent
		if (!((obj1 = dict.lookup("/N")) instanceof Number)) {
			PDFError.error(-1, "Function has missing or invalid N");
			return null;
		}
		func.exponent = ((Number) obj1).doubleValue();

		return func;
	}

	@Override
	int getType() {
		return 2;
	}

	@Override
	void transform(double[] in, double[] out) {
		double x;
		int i;

		// Clamps the input. For example, domain [0, 1] and input 1.5 give x = 1, so with c0 0 and
		// c1 10 the output is 10 for any exponent.
		if (in[0] < domain[0][0]) {
			x = domain[0][0];
		} else if (in[0] > domain[0][1]) {
			x = domain[0][1];
		} else {
			x = in[0];
		}
		for (i = 0; i < n; ++i) {
			out[i] = c0[i] + (double) Math.pow(x, exponent) * (c1[i] - c0[i]);
			if (hasRange) {
				if (out[i] < range[i][0]) {
					out[i] = range[i][0];
				} else if (out[i] > range[i][1]) {
					out[i] = range[i][1];
				}
			}
		}
	}

	double[] getC0() {
		return c0;
	}

	double[] getC1() {
		return c1;
	}

	double getE() {
		return exponent;
	}

	/**
	 * Copies both coefficient arrays so the clone does not share them.
	 */
	@Override
	public Object clone() {
		ExponentialFunction f = new ExponentialFunction();
		super.clone(f);
		f.c0 = (double[]) c0.clone();
		f.c1 = (double[]) c1.clone();
		f.exponent = exponent;
		return f;
	}

	private double[] c0;
	private double[] c1;
	private double exponent;
}
