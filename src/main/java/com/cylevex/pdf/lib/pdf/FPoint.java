/*
 * A plain mutable pair of float coordinates x and y, set in the constructor.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// FPoint
//------------------------------------------------------------------------

class FPoint {
	FPoint(float xA, float yA) {
		x = xA;
		y = yA;
	}

	float x, y;
}
