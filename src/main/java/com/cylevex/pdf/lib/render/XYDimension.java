/*
 * Mutable integer width and height pair; equals(int, int) checks both fields against given values.
 */
package com.cylevex.pdf.lib.render;

public class XYDimension {
	public int width, height;

	public XYDimension(int ww, int hh) {
		width = ww;
		height = hh;
	}

	public boolean equals(int ww, int hh) {
		return width == ww && height == hh;
	}
}
