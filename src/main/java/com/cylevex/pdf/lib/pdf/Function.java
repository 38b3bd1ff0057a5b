/*
 * Parses PDF function objects and holds the input domain and output range that every function kind
 * shares. The static parse takes a stream or dictionary, reads /FunctionType and hands off to the
 * sampled (0), exponential (2), stitching (3) or PostScript (4) parser, passing both the original
 * object and its dictionary; an identity name yields an IdentityFunction instead. init fills m, n,
 * domain and range from /Domain and /Range for the getters to report. Subclasses supply getType,
 * transform and clone, and the protected clone helper copies the shared fields into the new
 * instance.
 */
package com.cylevex.pdf.lib.pdf;

/* internal class */
abstract class Function implements Cloneable
{
	/**
	 * Row capacity of the domain and range arrays; init rejects input or output counts above these
	 * limits.
	 */
	static final int maxInputs  = 32; /* max number of inputs */
	static final int maxOutputs = 32; /* max number of outputs */

	protected int		m;		/* number of inputs */
	protected int		n;		/* number of outputs */
	protected double	domain[][];	/* min and max for each input */
	protected double	range[][];	/* min and max for each output */
	protected boolean	hasRange;

	/**
	 * Any other object type reports an error and returns null. So does a /FunctionType that is
	 * missing, not an Integer, or not 0, 2, 3 or 4. A null result from a sub-parser is passed back
	 * unchanged.
	 */
	protected static Function parse(Object id)
	{
		PDFDict dict;
		if (id instanceof PDFStream)
			dict = ((PDFStream)id).getDict();
		else if (id instanceof PDFDict)
			dict = (PDFDict)id;
		else if (id == "/Identity") {
			return new IdentityFunction();
		} else {
			PDFError.error(-1,"Expected function dictionary or stream");
			return null;
		}

		Object obj;

		int type;
		if (!((obj = dict.lookup("/FunctionType")) instanceof Integer)) {
			PDFError.error(-1,"Function type is missing or wrong type");
			return null;
		}
		type = ((Integer)obj).intValue();

		Function func;
		if (type == 0) { // sampled function
			func = SampledFunction.parse(id,dict);
		}
		else if (type == 2) { // exponential interpolation 
			func = ExponentialFunction.parse(id,dict);
		}
		else if (type == 3) // stitching function
			func = StitchingFunction.parse(id,dict);
		else if (type == 4) // postscript function
			func = PostScriptFunction.parse(id,dict);
		else {
			PDFError.error(-1,"Unimplemented function type ("+type+")");
			return null;
		}
		return func;
	}

	/**
	 * Returns false on any bad /Domain or /Range, leaving the fields partly set. Pair counts come
	 * from integer halving: a /Domain of [0 1 0 10] gives m = 2 with domain[1] = {0, 10}, and an
	 * odd trailing element is ignored.
	 */
	protected boolean init(PDFDict dict)
	{
		/* domain */
		domain = new double[maxInputs][2];

		Object obj;
		if (!((obj = dict.lookup("/Domain")) instanceof PDFArray)) {
			PDFError.error(-1,"Function is missing domain");
			return false;
		}
		PDFArray array = (PDFArray)obj;

		m = array.getLength()/2;
		if (m > maxInputs) {
			PDFError.error(-1,"Functions with more than "+maxInputs+" inputs are unsupported");
			return false;
		}
		for (int i = 0; i < m; ++i) {
			if (!((obj = array.get(2*i)) instanceof Number)) {
				PDFError.error(-1,"Illegal value in function domain array");
				return false;
			}
			domain[i][0] = ((Number)obj).doubleValue();

			if (!((obj = array.get(2*i+1)) instanceof Number)) {
				PDFError.error(-1,"Illegal value in function domain array");
				return false;
			}
			domain[i][1] = ((Number)obj).doubleValue();
		}

		/* range */
		hasRange = false;
		n = 0;
		if ((obj = dict.lookup("/Range")) instanceof PDFArray) {

			range = new double[maxOutputs][2];

			hasRange = true;
			array = (PDFArray)obj;

			n = array.getLength()/2;
			if (n > maxOutputs) {
				PDFError.error(-1,"Functions with more than "+maxOutputs+" outputs are unsupported");
				return false;
			}
			for (int i = 0; i < n; ++i) {

				if (!((obj = array.get(2*i)) instanceof Number)) {
					PDFError.error(-1,"Illegal value in function range array");
					return false;
				}
				range[i][0]= ((Number)obj).doubleValue();

				if (!((obj = array.get(2*i+1)) instanceof Number)) {
					PDFError.error(-1,"Illegal value in function range array");
					return false;
				}
				range[i][1]= ((Number)obj).doubleValue();
			}
		}
		return true;
	}

	/* clonable */
	public Object clone()
	{
		return null; // override me
	}
	/**
	 * Calling clone on a two-dimensional array copies only the outer array, so the new function
	 * shares each min/max row with this one.
	 */
	protected void clone(Function newFunc)
	{
		newFunc.m = m;	/* number of inputs */
		newFunc.n = n;	/* number of outputs */
		if (domain != null)
			newFunc.domain = (double[][])domain.clone();	/* min and max for each input */
		if (range != null)
			newFunc.range = (double[][])range.clone();	/* min and max for each output */
		newFunc.hasRange = hasRange;
	}

	abstract int getType();
	int getInputSize() {
		return m;
	}

	int getOutputSize() {
		return n;
	}

	double getDomainMin(int i) {
		return domain[i][0];
	}

	double getDomainMax(int i) {
		return domain[i][1];
	}

	double getRangeMin(int i) {
		return range[i][0];
	}

	double getRangeMax(int i) {
		return range[i][1];
	}

	boolean getHasRange() {
		return hasRange;
	}

	abstract void transform(double in[], double out[]);
}
