package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxRGB: components on GfxColor's scale (comp1 = 65536 stands for 1.0)
//------------------------------------------------------------------------
class GfxRGB {
	int r, g, b;

	GfxRGB(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}
}
