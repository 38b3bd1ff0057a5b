/*
 * Holds an annotation border's style, width, dash pattern and RGB color; the constructor sets them
 * once and getters read them.
 */
package com.cylevex.pdf.lib.pdf;

/**********************************************************************
 * AnnotBorderStyle
 **********************************************************************/

class AnnotBorderStyle {

	// styles
	static final int borderSolid = 1;
	static final int borderDashed = 2;
	static final int borderBeveled = 3;
	static final int borderInset = 4;
	static final int borderUnderlined = 5;

	private int type;
	private double width;
	/**
	 * Stored and returned as the caller's own array, not a copy.
	 */
	private double dash[];
	private double r, g, b;

	AnnotBorderStyle(int typeArg, double widthArg, double dashArg[], double rArg, double gArg, double bArg) {
		type = typeArg;
		width = widthArg;
		dash = dashArg;
		r = rArg;
		g = gArg;
		b = bArg;
		// A dashed style with no dash array gets a default pattern of one entry, 3.
		if (type == borderDashed && dash == null) {
			dash = new double[1];
			dash[0] = 3;
		}
	}

	int getType() {
		return type;
	}

	double getWidth() {
		return width;
	}

	double[] getDash() {
		return dash;
	}

	double getColorR() {
		return r;
	}

	double getColorG() {
		return g;
	}

	double getColorB() {
		return b;
	}

}
