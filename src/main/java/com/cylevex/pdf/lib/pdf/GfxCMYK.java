package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxCMYK: components on GfxColor's scale (comp1 = 65536 stands for 1.0)
//------------------------------------------------------------------------
class GfxCMYK {
	int c, m, y, k;

	GfxCMYK(int c, int m, int y, int k) {
		this.c = c;
		this.m = m;
		this.y = y;
		this.k = k;
	}
}
