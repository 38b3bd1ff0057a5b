/*
 * Maps a single gray component, from 0 (black) to 65536 (white), to the other models. CMYK puts
 * the inverse, 65536 minus gray, entirely into black.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxDeviceGrayColorSpace
//------------------------------------------------------------------------

   class GfxDeviceGrayColorSpace extends GfxColorSpace {
	int getMode() { return csDeviceGray; }

	int getGray(GfxColor color) { return clip01(color.c[0]); }

	GfxRGB getRGB(GfxColor color) {
		int gray = clip01(color.c[0]);
		return new GfxRGB(gray, gray, gray);
	}

	GfxCMYK getCMYK(GfxColor color) {
		return new GfxCMYK(0, 0, 0, clip01(65536 - color.c[0]));
	}

	int getNComps() { return 1; }

	GfxColor getDefaultColor() {
		GfxColor color = new GfxColor();
		// The default has all components at zero, which is black.
		return (GfxColor) color.clone();
	}
	
	public Object clone() {
		return new GfxDeviceGrayColorSpace();
	}
}
