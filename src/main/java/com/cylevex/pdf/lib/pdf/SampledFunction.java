/*
 * Parses a type 0 (sampled) function from a stream and its dictionary, and evaluates it by
 * multilinear interpolation over the sample grid. parse checks the Size, BitsPerSample, Encode and
 * Decode entries, precomputes the per-dimension multipliers inputMul and idxMul, then unpacks the
 * stream's packed samples into doubles in [0,1]. transform maps each input to grid coordinates,
 * copies the surrounding corner samples into the instance's sBuf scratch array, interpolates them,
 * and scales the result through decode. transform depends on every array parse fills, so only
 * objects returned by parse can be evaluated.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;

class SampledFunction extends Function
{
    // Maximum allowed number of input variables.
    static final int sampledFuncMaxInputs = 16;

    static SampledFunction parse(Object funcObj, PDFDict dict)
    {
	int m = 0, i;

	SampledFunction func = new SampledFunction();
	// init runs first because each later step reads domain, range, m and n from the base class; if
	// init fails, parse returns null.
	if (!func.init(dict))
	    return null;

	if (!func.hasRange)
	{
	    PDFError.error (-1, "Type 0 function is missing range");
	    return null;
	}
	// The cap bounds sBuf and the corner loop in transform, both sized 1 << m; with 16 inputs that
	// is 65536 entries.
	if (func.m > sampledFuncMaxInputs)
	{
	    PDFError.error (-1, "Sampled functions with more than " + sampledFuncMaxInputs + " inputs are unsupported");
	    return null;
	}
	// Scratch space that transform reuses on every call for the corner samples of one
	// interpolation cell.
	func.sBuf = new double [1 << func.m];

	// get the stream
	if (!(funcObj instanceof PDFStream))
	{
	    PDFError.error (-1, "Type 0 function isn't a stream");
	    return null;
	}
	PDFStream str = (PDFStream) funcObj;

	// get the size
	func.sampleSize = new int [func.m];
	Object obj = dict.lookup( "/Size" );
	// Size must be an array of exactly m entries, each a positive Integer; any other shape or
	// value rejects the whole function.
	if ((obj instanceof PDFArray) &&
	    ((PDFArray) obj).getLength() == func.m)
	{
	    PDFArray sizeArr = (PDFArray) obj;
	    for (i = 0; i < func.m; ++i) {
		if (!((obj = sizeArr.get(i)) instanceof Integer))
		{
		    PDFError.error (-1, "Illegal value in function size array");
		    return null;
		}
		func.sampleSize[i] = ((Integer) obj).intValue();
		if (func.sampleSize[i] <= 0)
		{
		    PDFError.error (-1, "Illegal non-positive value in function size array");
		    return null;
		}
	    }
	}
	else
	{
	    PDFError.error (-1, "Function has missing or invalid size array");
	    return null;
	}

	// Strides into the flat samples array, where outputs vary fastest: with n = 3 and sizes {4,
	// 5}, idxMul is {3, 12}, so output i at grid point (e0, e1) sits at i + 3*e0 + 12*e1.
	func.idxMul = new int [func.m];
	func.idxMul[0] = func.n;
	for (i = 1; i < func.m; ++i)
	    func.idxMul[i] = func.idxMul[i-1] * func.sampleSize[i-1];

	// get the input and output max values
	if (!((obj = dict.lookup( "/BitsPerSample" )) instanceof Integer))
	{
	    PDFError.error (-1, "Function has missing or invalid BitsPerSample");
	    return null;
	}
	int bitsPerSample = ((Integer) obj).intValue();
	if (bitsPerSample < 1 || bitsPerSample > 32)
	{
	    PDFError.error (-1, "Function has invalid BitsPerSample");
	    return null;
	}
	// Scales a raw sample to [0,1]: with 8 bits it is 1/255, so a byte of 255 becomes 1.0.
	double sampleMul = 1 / (Math.pow(2,bitsPerSample) - 1);

	// get the encode info
	func.encode = new double [func.m][2];
	if ((obj = dict.lookup( "/Encode" )) instanceof PDFArray &&
	    ((PDFArray) obj).getLength() == 2 * func.m)
	{
	    PDFArray encodeArr = (PDFArray) obj;
	    for (i = 0; i < func.m; ++i) {
		if (!((obj = encodeArr.get(2*i)) instanceof Number))
		{
		    PDFError.error (-1, "Illegal value in function encode array");
		    return null;
		}
		func.encode[i][0] = ((Number) obj).doubleValue();
		if (!((obj = encodeArr.get(2*i+1)) instanceof Number))
		{
		    PDFError.error (-1, "Illegal value in function encode array");
		    return null;
		}
		func.encode[i][1] = ((Number) obj).doubleValue();
	    }
	}
	else
	{
	    // Without a valid Encode, each input spans its whole grid, from 0 to Size - 1.
	    for (i = 0; i < func.m; ++i) {
		func.encode[i][0] = 0;
		func.encode[i][1] = func.sampleSize[i] - 1;
	    }
	}

	// get the decode info
	func.inputMul = new double [func.m];
	// Maps a domain span to an encode span: domain [0, 1] with encode [0, 4] gives 4.
	for (i = 0; i < func.m; ++i)
	    func.inputMul[i] = (func.encode[i][1] - func.encode[i][0]) /
		(func.domain[i][1] - func.domain[i][0]);

	func.decode = new double [func.n][2];
	if ((obj = dict.lookup( "/Decode" )) instanceof PDFArray &&
	    ((PDFArray) obj).getLength() == 2 * func.n)
	{
	    PDFArray decodeArr = (PDFArray) obj;
	    for (i = 0; i < func.n; ++i) {
		if (!((obj = decodeArr.get(2*i)) instanceof Number))
		{
		    PDFError.error (-1, "Illegal value in function decode array");
		    return null;
		}
		func.decode[i][0] = ((Number) obj).doubleValue();
		if (!((obj = decodeArr.get(2*i+1)) instanceof Number))
		{
		    PDFError.error (-1, "Illegal value in function decode array");
		    return null;
		}
		func.decode[i][1] = ((Number) obj).doubleValue();
	    }
	}
	else
	{
	    // Without a valid Decode, normalized samples are stretched directly onto the range.
	    for (i = 0; i < func.n; ++i) {
		func.decode[i][0] = func.range[i][0];
		func.decode[i][1] = func.range[i][1];
	    }
	}

	// construct the sampled function object
	long total = func.n;
	// The running product is kept in a long and checked at each step, so a large Size array is
	// rejected before int overflow can happen.
	for (i = 0; i < func.m; ++i)
	{
	    total *= func.sampleSize[i];
	    if (total > Integer.MAX_VALUE)
	    {
		PDFError.error (-1, "Sampled function is too large");
		return null;
	    }
	}
	// Also rejects sample counts whose packed byte length would not fit in an int.
	if (total < 0 || (total * bitsPerSample + 7) / 8 > Integer.MAX_VALUE)
	{
	    PDFError.error (-1, "Sampled function is too large");
	    return null;
	}
	m = (int) total;

	func.samples = new double [m];
	int buf = 0;
	int bits = 0;
	int mask = (1 << bitsPerSample) - 1;
	int j;
	str.reset();
	// Packed byte length, rounded up: 60 samples of 12 bits are 720 bits, so (720 + 7) / 8 = 90
	// bytes.
	m = (int) (((long) m * bitsPerSample + 7) / 8);	//force ceiling
	byte buffer[] = new byte[m];
	try
	{
	    str.read(buffer, 0, m);
	}
	catch(IOException e)
	{
	    PDFError.error (-1, "Error reading sampled function stream");
	    str.close();
	    return null;
	}

	// Samples are stored big-endian; 8, 16 and 32 bits have direct paths, and any other width goes
	// through the bit accumulator below.
	for (i = j = 0; j < func.samples.length; ++j)
	{
	    if (bitsPerSample == 8)
		func.samples[j] = sampleMul * (buffer[i++] & 0xff);
	    else if (bitsPerSample == 16)
	    {
		int val = (buffer[i++] & 0xff);
		val = (val << 8) + (buffer[i++] & 0xff);
		func.samples[j] = sampleMul * val;
            }
	    else if (bitsPerSample == 32)
	    {
		long val = (buffer[i++] & 0xff);
		val = (val << 8) + (buffer[i++] & 0xff);
		val = (val << 8) + (buffer[i++] & 0xff);
		val = (val << 8) + (buffer[i++] & 0xff);
		func.samples[j] = sampleMul * val;
            }
	    else
	    {
		// buf holds the unread bits in its low "bits" positions; bytes are shifted in until one
		// sample is available, then its top bitsPerSample bits are taken. With 4 bits, byte 0xAB
		// gives 0xA and then 0xB.
		while (bits < bitsPerSample)
		{
		    buf = (buf << 8) | (buffer[i++] & 0xff);
		    bits += 8;
		}
		int val = (buf >> (bits - bitsPerSample)) & mask;
		bits -= bitsPerSample;
		func.samples[j] = sampleMul * val;
	    }
	}
	// The stream is closed on success as well as on a read error.
	str.close();
	return func;
    }

    int getType() { return 0; }

    void transform(double[] in, double[] out )
    {
	double x;
	int e[][] = new int [m][2];
	double efrac0[] = new double [m];
	double efrac1[] = new double [m];
	int i, j, k, idx;
	int mask;

	// map input values into sample array
	for (i = 0; i < m; ++i) {
	    // With domain [0, 1], inputMul 4, encode [0, 4] and an input of 0.6, x becomes 2.4, so e =
	    // {2, 3} with weights 0.6 and 0.4.
	    x = (in[i] - domain[i][0]) * inputMul[i] + encode[i][0];
	    if (x < 0)
		x = 0;
	    else if (x > sampleSize[i] - 1)
		x = sampleSize[i] - 1;
	    e[i][0] = (int) x;
	    e[i][1] = e[i][0] + 1;
	    // At the last grid point both corners coincide and efrac1 becomes 0, so the index never
	    // goes past the axis.
	    if (e[i][1] >= sampleSize[i])
		e[i][1] = e[i][0];
	    efrac1[i] = x - e[i][0];
	    efrac0[i] = 1 - efrac1[i];
	}

	// for each output, do m-linear interpolation
	for (i = 0; i < n; ++i) {

	    // pull 2^m values out of the sample array
	    for (j = 0; j < (1<<m); ++j) {
		// Bit k of j chooses the lower or upper corner on axis k; the idxMul strides turn the
		// chosen corners into an offset from output i.
		idx = i;
		for (mask = 1, k = 0; k < m; mask <<= 1, ++k)
		    idx += idxMul[k] * e[k][(j & mask) != 0 ? 1 : 0];
		sBuf[j] = samples[idx];
	    }

	    // do m sets of interpolations
	    for (j = m; j > 0; --j)
		for (k = 0; k < (1 << j); k += 2)
		  sBuf[k >> 1] = efrac0[m - j] * sBuf[k] +
		      efrac1[m - j] * sBuf[k+1];

	    // map output value to range
	    out[i] = sBuf[0] * (decode[i][1] - decode[i][0]) + decode[i][0];
	    // The halving passes above blend pairs that differ in the lowest remaining bit, first
	    // along axis 0 and then along each later axis, until sBuf[0] holds the interpolated value;
	    // decode then scales it and the result is clamped to range.
	    if (out[i] < range[i][0])
		out[i] = range[i][0];
	    else if (out[i] > range[i][1])
		out[i] = range[i][1];
	}
    }

    int getSampleSize(int i) { return sampleSize[i]; }
    double getEncodeMin(int i) { return encode[i][0]; }
    double getEncodeMax(int i) { return encode[i][1]; }
    double getDecodeMin(int i) { return decode[i][0]; }
    double getDecodeMax(int i) { return decode[i][1]; }
    double[] getSamples() { return samples; }
    // clone
    public Object clone()
    {
	// The copy gets its own sBuf, so transform on the clone does not write into this instance's
	// scratch buffer.
	SampledFunction func = new SampledFunction();
	super.clone(func);
	func.sampleSize = (int[]) sampleSize.clone();
	func.encode = (double[][]) encode.clone();
	func.decode = (double[][]) decode.clone();
	func.inputMul = (double[]) inputMul.clone();
	func.idxMul = (int[]) idxMul.clone();
	func.samples = (double[]) samples.clone();
	func.sBuf = (double[]) sBuf.clone();
	return func;
    }

    private int sampleSize[];
    private double encode[][];
    private double decode[][];
    private double inputMul[];
    private int idxMul[];
    private double samples[];
    double sBuf[];

}
