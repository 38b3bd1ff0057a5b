/*
 * Mutable integer x and y point; the copy constructor takes another point's coordinates.
 */
package com.cylevex.pdf.lib.render;

public class XYPoint {
	public int x, y;

	public XYPoint() {
	}

	public XYPoint(int xx, int yy) {
		x = xx;
		y = yy;
	}

	public XYPoint(XYPoint point) {
		x = point.x;
		y = point.y;
	}
}
