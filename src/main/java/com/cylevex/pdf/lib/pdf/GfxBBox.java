package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxBBox: a box; min > max is kept and stands for an empty box
//------------------------------------------------------------------------
class GfxBBox implements Cloneable {
	float xMin, yMin, xMax, yMax;

	GfxBBox(float xMin, float yMin, float xMax, float yMax) {
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMax;
		this.yMax = yMax;
	}

	@Override
	public Object clone() {
		return new GfxBBox(xMin, yMin, xMax, yMax);
	}
}
