/*
 * Pattern that paints a shading through a transformation matrix. parse2 reads the shading from the
 * dictionary's /Shading entry and takes an optional six-number /Matrix. clone deep-copies both the
 * shading and the matrix.
 */
package com.cylevex.pdf.lib.pdf;

class GfxShadingPattern
    extends GfxPattern {
	
    static GfxShadingPattern parse2(Object obj) {
	GfxShading shadingA;	
	float[] matrixA = new float[6];
	PDFDict dict;
	Object obj1;
	int i;

	if (!(obj instanceof PDFDict)) {
	    return null;
	}
	dict = (PDFDict) obj;

	// A missing or invalid shading makes the whole pattern unparsable.
	if ((shadingA = GfxShading.parse(dict.lookup("/Shading"))) == null) {
	    return null;
	}

	// Defaults to the identity matrix. Entries are replaced only when /Matrix is a six-element
	// array, and non-numeric entries keep their identity value.
	matrixA[0] = 1; matrixA[1] = 0;
	matrixA[2] = 0; matrixA[3] = 1;
	matrixA[4] = 0; matrixA[5] = 0;
	obj1 = dict.lookup("/Matrix");
	if (obj1 instanceof PDFArray && ((PDFArray)obj1).getLength() == 6) {
	    for (i = 0; i < 6; ++i) {
		Object obj2 = ((PDFArray)obj1).get(i);
		if (obj2 instanceof Number) {
		    matrixA[i] = ((Number) obj2).floatValue();
		}
	    }
	}

	return new GfxShadingPattern(shadingA, matrixA);
    }

    GfxShadingPattern(GfxShading shadingA, float[] matrixA){
	// 2 matches the PDF PatternType value for shading patterns.
	super(2);
	shading = shadingA;
	for (int i = 0; i < 6; ++i) {
	    matrix[i] = matrixA[i];
	}
    }

    GfxShading getShading() { return shading; }
    float[] getMatrix() { return matrix; }

    GfxShadingPattern() { } // For cloning

    public Object clone() {
	GfxShadingPattern pattern = new GfxShadingPattern();
	super.clone(pattern);
	pattern.shading = (GfxShading)shading.clone();
	pattern.matrix = (float[])matrix.clone();
	return pattern;
    }
    
    private GfxShading shading;
    private float[] matrix = new float[6];
}
