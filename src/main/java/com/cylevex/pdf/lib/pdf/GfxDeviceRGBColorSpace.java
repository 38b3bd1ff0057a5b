/*
 * Converts device RGB components, each 0..65536. Gray uses weights 0.3, 0.59 and 0.11, RGB is
 * plain clipping, and CMYK inverts each component and moves the common part into black.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxDeviceRGBColorSpace
//------------------------------------------------------------------------

   class GfxDeviceRGBColorSpace extends GfxColorSpace {
	int getMode() { return csDeviceRGB; }

	int getGray(GfxColor color) {
		int g =  (int)(0.3 * color.c[0] +
		       0.59 * color.c[1] +
		       0.11 * color.c[2] + 0.5);
		return clip01(g);
}

	GfxRGB getRGB(GfxColor color) {
		return new GfxRGB(clip01(color.c[0]),
				   clip01(color.c[1]),
				   clip01(color.c[2]));
}

	GfxCMYK getCMYK(GfxColor color) {
		int c,m,y,k;
		
		// For (65536, 32768, 0) the inverses are 0, 32768, 65536; the minimum, 0, becomes black,
		// giving CMYK (0, 32768, 65536, 0).
		c = clip01(65536-color.c[0]);
		m = clip01(65536-color.c[1]);
		y = clip01(65536-color.c[2]);
		k = c;
		if (m < k) k = m;
		if (y < k) k = y;
		
		return new GfxCMYK(c-k, m-k, y-k, k);
	}

	int getNComps() { return 3; }

	GfxColor getDefaultColor() {
		return new GfxColor();
}
	
	public Object clone() {
		return new GfxDeviceRGBColorSpace();
	}

}
