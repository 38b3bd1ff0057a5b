/*
 * Holds a color as up to 32 integer components in fixed point, where comp1 (65536) stands for 1.0,
 * and converts between that scale, doubles and bytes.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxColor
//------------------------------------------------------------------------
 class GfxColor implements Cloneable {

	static int dblToCol(final double x) {
		return (int) (x * GfxColor.comp1);
	}

	static double colToDbl(final int x) {
		return (double) x / 65536.0;
	}

	static int byteToCol(final byte x) {
		// Spreads 0..255 over 0..65536: 255 maps to 65280 + 255 + 1 = 65536, and 0 maps to 0.
		return ((x & 0xff) << 8) + (x & 0xff) + ((x & 0xff) >> 7);
	}

	static int colToByte(final int x) {
		return (byte) ((((x << 8) - x) + 32768) >> 16);
	}

	void set(final GfxColor from) {
		System.arraycopy(from.c, 0, this.c, 0, GfxColor.maxComps);
	}

	static final int maxComps = 32;
	static final int comp1 = 65536;

	int[] c = new int[GfxColor.maxComps];

	@Override
	public Object clone() {
		final GfxColor ret = new GfxColor();
		ret.c = this.c.clone();
		return ret;
	}
}
