/*
 * Base for shading definitions read from a PDF shading dictionary or stream. parse reads
 * /ShadingType and hands the dictionary to the matching type-specific parser. init fills the
 * shared fields from the dictionary: the color space, an optional background and an optional
 * bounding box. The protected clone helper copies these shared fields into a given object.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxShading and subclasses
//------------------------------------------------------------------------

abstract
class GfxShading implements Cloneable {
    GfxShading(int typeA) { type = typeA; }

    /**
     * Accepts either a bare dictionary or a stream, in which case the stream's dictionary is used;
     * anything else yields null without an error message.
     */
    static GfxShading parse(Object obj) {
 	GfxShading shading;
	PDFDict dict;
	Object obj1;
	int typeA;

	if (obj instanceof PDFDict) {
	    dict = (PDFDict) obj;
	} else if (obj instanceof PDFStream) {
	    dict = ((PDFStream)obj).getDict();
	} else {
	    return null;
	}

	obj1 = dict.lookup("/ShadingType");
	// A type value that is not an Integer object is rejected, even if it is some other number.
	if (!(obj1 instanceof Integer)) {
	    PDFError.error(-1, "Invalid ShadingType in shading dictionary");
	    return null;
	}
	typeA = (Integer) obj1;

	switch (typeA) {
	case 1:
	    shading = GfxFunctionShading.parse(dict);
	    break;
	case 2:
	    shading = GfxAxialShading.parse(dict);
	    break;
	case 3:
	    shading = GfxRadialShading.parse(dict);
	    break;
	// Types 4 through 7 are given the stream itself as well as its dictionary, so a plain
	// dictionary is rejected for them.
	case 4:
	    if (obj instanceof PDFStream) {
		shading = GfxGouraudTriangleShading.parse(4, dict, (PDFStream)obj);
	    } else {
		PDFError.error(-1, "Invalid Type 4 shading object");
		return null;
	    }
	    break;
	case 5:
	    if (obj instanceof PDFStream) {
		shading = GfxGouraudTriangleShading.parse(5, dict, (PDFStream)obj);
	    } else {
		PDFError.error(-1, "Invalid Type 5 shading object");
		return null;
	    }
	    break;
	case 6:
	    if (obj instanceof PDFStream) {
		shading = GfxPatchMeshShading.parse(6, dict, (PDFStream)obj);
	    } else {
		PDFError.error(-1, "Invalid Type 6 shading object");
		return null;
	    }
	    break;
	case 7:
	    if (obj instanceof PDFStream) {
		shading = GfxPatchMeshShading.parse(7, dict, (PDFStream)obj);
	    } else {
		PDFError.error(-1, "Invalid Type 7 shading object");
		return null;
	    }
	    break;
	default:
	    PDFError.error(-1, "Unimplemented shading type " + typeA);
	    return null;
	}
	return shading;
    }

    /**
     * Returns false only when the color space is missing or unparsable. A malformed background or
     * bounding box is reported, its flag stays false, and the method still returns true.
     */
    boolean init(PDFDict dict) {
	Object obj1, obj2;
	PDFArray arr;
	float x0, y0, x1, y1;
	int i;

	// color space
	colorSpace = GfxColorSpace.parse(dict.lookup("/ColorSpace"));
	if (colorSpace == null) {
	    PDFError.error(-1, "Bad color space in shading dictionary");
	    return false;
	}

	// background color
	background = new GfxColor();
	hasBackground = false;
	obj1 = dict.lookup("/Background");
	if (obj1 instanceof PDFArray) {
	    arr = (PDFArray)obj1;
	    // The background is accepted only with exactly one entry per color-space component;
	    // non-numeric entries keep the value a new GfxColor starts with.
	    if (arr.getLength() == colorSpace.getNComps()) {
		hasBackground = true;
		for (i = 0; i < colorSpace.getNComps(); ++i) {
		    obj2 = arr.get(i);
		    if (obj2 instanceof Number) {
			background.c[i] = GfxColor.dblToCol(((Number) obj2).doubleValue());
		    }
		}
	    } else {
		PDFError.error(-1, "Bad Background in shading dictionary");
	    }
	}

	// bbox
	x0 = y0 = x1 = y1 = 0;
	hasBBox = false;
	obj1 = dict.lookup("/BBox");
	if (obj1 instanceof PDFArray) {
	    arr = (PDFArray)obj1;
	    // Non-numeric entries stay 0, so [0 0 /x 10] gives a box from (0,0) to (0,10).
	    if (arr.getLength() == 4) {
		obj2 = arr.get(0);
		if (obj2 instanceof Number) {
		    x0 = ((Number) obj2).floatValue();
		}
		obj2 = arr.get(1);
		if (obj2 instanceof Number) {
		    y0 = ((Number) obj2).floatValue();
		}
		obj2 = arr.get(2);
		if (obj2 instanceof Number) {
		    x1 = ((Number) obj2).floatValue();
		}
		obj2 = arr.get(3);
		if (obj2 instanceof Number) {
		    y1 = ((Number) obj2).floatValue();
		}
		hasBBox = true;
		bbox = new GfxBBox(x0, y0, x1, y1);
	    } else {
		PDFError.error(-1, "Bad BBox in shading dictionary");
	    }
	}
	return true;
    }

    public Object clone() {
	return null;
    }
    /**
     * bbox is copied only when present, since it stays null unless a four-element /BBox was read.
     */
    protected void clone(GfxShading shading) {
	shading.type = type;
	shading.colorSpace = (GfxColorSpace)colorSpace.clone();
	shading.background = (GfxColor)background.clone();
	shading.hasBackground = hasBackground;
	if (bbox != null) {
	    shading.bbox = (GfxBBox)bbox.clone();
	}
	shading.hasBBox = hasBBox;
    }

    int getType() { return type; }
    GfxColorSpace getColorSpace() { return colorSpace; }
    GfxColor getBackground() { return background; }
    boolean getHasBackground() { return hasBackground; }
    GfxBBox getBBox() { return bbox; }
    boolean getHasBBox() { return hasBBox; }

    GfxShading() { } // For cloning

    private int type;
    private GfxColorSpace colorSpace;
    private GfxColor background;
    private boolean hasBackground;
    private GfxBBox bbox;
    private boolean hasBBox;
}
