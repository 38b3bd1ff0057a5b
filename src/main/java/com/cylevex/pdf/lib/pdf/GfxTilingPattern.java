/*
 * Tiling pattern read from a PDF pattern stream. The stream's dictionary supplies the paint type,
 * tiling type, cell bounding box, step sizes, resources and matrix, and the stream itself is kept
 * as the cell content. parse2 is lenient: each invalid or missing entry is reported and replaced
 * by a default, so it returns null only when the object is not a stream. The constructor copies
 * the arrays; clone copies them again but shares the resource dictionary and the content stream.
 */
package com.cylevex.pdf.lib.pdf;

class GfxTilingPattern
    extends GfxPattern {
    
    static GfxTilingPattern parse2(Object obj) {
	int        paintTypeA;
	int        tilingTypeA;
	float[]    bboxA = new float[4];
	float      xStepA;
	float      yStepA;
	PDFDict    resDictA;
	float[]    matrixA = new float[6];
	PDFStream  contentStreamA;

	PDFDict dict;
	PDFStream pstream;
	Object obj1;
	int i;

	if (!(obj instanceof PDFStream)) {
	    return null;
	}
	pstream = (PDFStream) obj;
	dict = pstream.getDict();

	obj1 = dict.lookup("/PaintType");
	if (!(obj1 instanceof Integer)) {
	    paintTypeA = 1;
	    PDFError.error(-1, "Invalid or missing PaintType in pattern");
	} else {
	    paintTypeA = (Integer) obj1;
	}

	obj1 = dict.lookup("/TilingType");
	if (!(obj1 instanceof Integer)) {
	    tilingTypeA = 1;
	    PDFError.error(-1, "Invalid or missing TilingType in pattern");
	} else {
	    tilingTypeA = (Integer) obj1;
	}

	// The default cell is the unit square from 0,0 to 1,1. With a four-element /BBox each numeric
	// entry replaces its default, so [0 0 /x 50] yields 0, 0, 1, 50.
	bboxA[0] = bboxA[1] = 0;
	bboxA[2] = bboxA[3] = 1;
	obj1 = dict.lookup("/BBox");
	if (obj1 instanceof PDFArray && ((PDFArray)obj1).getLength() == 4) {
	    for (i = 0; i < 4; ++i) {
		Object obj2 = ((PDFArray)obj1).get(i);
		if (obj2 instanceof Number) {
		    bboxA[i] = ((Number) obj2).floatValue();
		}
	    }
	} else {
	    PDFError.error(-1, "Invalid or missing BBox in pattern");
	}

	// A missing step defaults to 1, matching the width and height of the default cell.
	obj1 = dict.lookup("/XStep");
	if (obj1 instanceof Number) {
	    xStepA = ((Number) obj1).floatValue();
	} else {
	    xStepA = 1;
	    PDFError.error(-1, "Invalid or missing XStep in pattern");
	}
	obj1 = dict.lookup("/YStep");
	if (obj1 instanceof Number) {
	    yStepA = ((Number) obj1).floatValue();
	} else {
	    yStepA = 1;
	    PDFError.error(-1, "Invalid or missing YStep in pattern");
	}

	obj1 = dict.lookup("/Resources");
	if (obj1 instanceof PDFDict) {
	    resDictA = (PDFDict)obj1;
	} else {
	    // resDict is left null when /Resources is absent or not a dictionary, and getResDict then
	    // returns null.
	    resDictA = null;
	    PDFError.error(-1, "Invalid or missing Resources in pattern");
	}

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

	// The pattern stream itself is the content that draws one cell.
	contentStreamA = pstream;
	return new GfxTilingPattern(paintTypeA, tilingTypeA, bboxA, xStepA, yStepA,
		resDictA, matrixA, contentStreamA);
    }

    GfxTilingPattern(int paintTypeA, int tilingTypeA, float[] bboxA, float xStepA, float yStepA,
	    PDFDict resDictA, float[] matrixA, PDFStream contentStreamA) {
	// 1 matches the PDF PatternType value for tiling patterns.
	super(1);
	paintType = paintTypeA;
	tilingType = tilingTypeA;
	for (int i = 0; i < 4; ++i) {
	    bbox[i] = bboxA[i];
	}
	xStep = xStepA;
	yStep = yStepA;
	resDict = resDictA;
	for (int i = 0; i < 6; ++i) {
	    matrix[i] = matrixA[i];
	}
	contentStream = contentStreamA;
    }
    
    int getPaintType() { return paintType; }
    int getTilingType() { return tilingType; }
    float[] getBBox() { return bbox; }
    float getXStep() { return xStep; }
    float getYStep() { return yStep; }
    PDFDict getResDict() { return resDict; }
    float[] getMatrix() { return matrix; }
    PDFStream getContentStream() { return contentStream; }
    
    GfxTilingPattern() { } // For cloning

    public Object clone() {
	GfxTilingPattern pattern = new GfxTilingPattern();
	super.clone(pattern);
	pattern.paintType = paintType;
	pattern.tilingType = tilingType;
	pattern.bbox = (float[])bbox.clone();
	pattern.xStep = xStep;
	pattern.yStep = yStep;
	// resDict and contentStream are shared references, so the clone reads from the same stream
	// object as the original.
	pattern.resDict = resDict;
	pattern.matrix = (float[])matrix.clone();
	pattern.contentStream = contentStream;
	return pattern;
    }
    
    private int paintType;
    private int tilingType;
    private float[] bbox = new float[4];
    private float xStep;
    private float yStep;
    private PDFDict resDict;
    private float[] matrix = new float[6];
    private PDFStream contentStream;
}
