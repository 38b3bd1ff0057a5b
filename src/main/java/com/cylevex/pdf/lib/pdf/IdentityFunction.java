/*
 * Function that passes its inputs through unchanged. It declares 32 inputs and 32 outputs, gives
 * each input the domain [0,1], and has no range.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// IdentityFunction
//------------------------------------------------------------------------

class IdentityFunction extends Function {
    IdentityFunction() {
	m = n = 32;
	domain = new double[32][2];
	for (int i = 0; i < 32; ++i) {
	    domain[i][0] = 0;
	    domain[i][1] = 1;
	}
	hasRange = false;
    }

    int getType() { return -1; }

    /**
     * Copies all 32 slots whatever the caller needs, so both arrays must have at least 32 entries.
     */
    void transform(double[] in, double[] out) {
	for (int i = 0; i < 32; ++i) {
	    out[i] = in[i];
	}
    }

    public Object clone() {
	IdentityFunction function = new IdentityFunction();
	super.clone(function);
	return function;
    }
}
