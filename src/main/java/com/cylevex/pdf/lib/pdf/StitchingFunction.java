/*
 * Parses and evaluates a type 3 (stitching) function, which splits its single input domain into k
 * intervals, each handled by its own subfunction. parse reads the subfunctions, the Bounds and the
 * Encode arrays, then precomputes a scale for each interval. transform clamps the input to the
 * domain, finds its interval, remaps the value into that interval's encode range and passes it to
 * the chosen subfunction, which writes the outputs.
 */
package com.cylevex.pdf.lib.pdf;

class StitchingFunction extends Function
{
    static StitchingFunction parse(Object funcObj, PDFDict dict)
    {
	StitchingFunction func = new StitchingFunction();
	if (!func.init(dict))
	    return null;

	if (func.m != 1)
	{
	    PDFError.error (-1, "Stitching function with more than one input");
	    return null;
	}

	Object obj = dict.lookup( "/Functions" );

	// get the sub-functions
	if (!(obj instanceof PDFArray)) {
	    PDFError.error (-1, "Missing 'Functions' entry in stitching function");
	    return null;
	}
	PDFArray funcArr = (PDFArray) obj;
	func.k = funcArr.getLength();
	func.funcs = new Function [func.k];
	func.bounds = new double [func.k + 1];
	func.encode = new double [2 * func.k];
	func.scale = new double [func.k];
	int i;
	for (i = 0; i < func.k; ++i)
	{
	    if ((func.funcs[i] = Function.parse(funcArr.get(i))) == null)
		return null;
	    // Every subfunction after the first must take one input and give as many outputs as the
	    // first.
	    if (i > 0 &&
		(func.funcs[i].getInputSize() != 1 ||
		 func.funcs[i].getOutputSize() !=
		     func.funcs[0].getOutputSize()))
	    {
		PDFError.error (-1, "Incompatible subfunctions in stitching function");
		return null;
	    }
	}

	// get the bounds
	if ((obj = dict.lookup("/Bounds" )) instanceof PDFArray &&
	    ((PDFArray) obj).getLength() == func.k - 1)
	{
	    PDFArray buffer = (PDFArray) obj;
	    // bounds gets k + 1 edges, with the domain limits added at both ends around the k - 1
	    // values from Bounds.
	    func.bounds[0] = func.domain[0][0];
	    for (i = 1; i < func.k; ++i) {
		if (!((obj = buffer.get(i-1)) instanceof Number))
		{
		    PDFError.error (-1, "Invalid type in 'Bounds' array in stitching function");
		    return null;
		}
		func.bounds[i] = ((Number) obj).doubleValue();
	    }
	    func.bounds[func.k] = func.domain[0][1];
	}
	else
	{
	    PDFError.error (-1, "Missing or invalid 'Bounds' entry in stitching function");
	    return null;
	}

	// get the encode info
	if ((obj = dict.lookup( "/Encode" )) instanceof PDFArray &&
	    ((PDFArray) obj).getLength() == 2 * func.k)
	{
	    PDFArray buffer = (PDFArray) obj;
	    for (i = 0; i < 2 * func.k; ++i) {
		if (!((obj = buffer.get(i)) instanceof Number))
		{
		    PDFError.error (-1, "Invalid type in 'Encode' array in stitching function");
		    return null;
		}
		func.encode[i] = ((Number) obj).doubleValue();
	    }
	}
	else
	{
	    PDFError.error (-1, "Missing or invalid 'Encode' entry in stitching function");
	    return null;
	}

	// construct the stitching function object
	for (i = 0; i < func.k; ++i) {
	    // A zero-width interval gets scale 0 instead of dividing by zero.
	    if (func.bounds[i] == func.bounds[i+1])
		func.scale[i] = 0;
	    else
		func.scale[i] = (func.encode[2*i+1] - func.encode[2*i]) /
		    (func.bounds[i+1] - func.bounds[i]);
	}

	return func;
    }

    int getType() { return 3; }

    void transform(double[] in, double[] out)
    {
	double args[] = new double[32];
	int i;

	if (in[0] < domain[0][0])
	    args[0] = domain[0][0];
	else if (in[0] > domain[0][1])
	    args[0] = domain[0][1];
	else
	    args[0] = in[0];
	// The search stops at k - 1, so the last interval takes everything up to the domain maximum,
	// and a value equal to an inner bound goes to the upper interval. With domain [0, 1], Bounds
	// [0.5] and Encode [0 1 0 1], scale is {2, 2}, so 0.75 selects funcs[1] with argument 0.5.
	for (i = 0; i < k - 1; ++i)
	    if (args[0] < bounds[i+1])
		break;
	args[0] = encode[2*i] + (args[0] - bounds[i]) * scale[i];
	funcs[i].transform(args, out );
    }

    int getNumFuncs() { return k; }
    Function getFunc(int i) { return funcs[i]; }
    double[] getBounds() { return bounds; }
    double[] getEncode() { return encode; }

    double[] getScale() { return scale; }
    // clone
    public Object clone()
    {
	StitchingFunction func = new StitchingFunction();
	super.clone(func);
	func.k = k;
	func.funcs = new Function[funcs.length];
	// Each non-null subfunction is cloned, so the copy does not share subfunction objects with
	// this one.
	for(int i = funcs.length - 1; i >= 0; --i) {
	  if(funcs[i] != null)
	    func.funcs[i] = (Function) funcs[i].clone();
	}
	func.bounds = (double[]) bounds.clone();
	func.encode = (double[]) encode.clone();
	func.scale = (double[]) scale.clone();
	return func;
    }

    private int k;
    private Function funcs[];
    private double bounds[];
    private double encode[];
    private double[] scale;
}
