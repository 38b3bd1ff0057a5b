/*
 * Turns packed per-pixel coverage counts into ARGB pixels, and also offers plain array fills. The
 * main fill uses the inherited renderedToArray flag to pick one of two paths: a dense counter grid
 * walked row by row, or per-row linked lists of edge entries. Both paths split a running sum into
 * a carried part in the high 16 bits and a per-pixel low short, then scale the coverage against
 * the squared scale denominator to get an alpha byte.
 */
package com.cylevex.pdf.lib.java.font;

import java.util.Arrays;

public class MyFiller extends Filler {
	public void fill(int[] ext, int argb) {
		Arrays.fill(ext, argb);
	}
	public void fill(int[] ext, int argb, int pos, int len) {
		Arrays.fill(ext, pos, pos + len, argb);
	}
	public void fill(short[] ext, short val) {
		Arrays.fill(ext, val);
	}
	public void fill(short[] ext, short val, int pos, int len) {
		Arrays.fill(ext, pos, pos + len, val);
	}
	public void fill(EdgeSet es, Object buf, int pos, int y, int w, int h, int mag, int colorarg, int cl, boolean fixedColor) {
		if (renderedToArray)
			fillFromArray(es, (int[])buf, pos, y, w, h, mag, colorarg, cl, fixedColor);
		else
			fillFromLinks(es, (int[])buf, pos, y, w, h, mag, colorarg, cl, fixedColor);
	}
	private void fillFromArray(EdgeSet es, int[] buf, int pos, int y, int w, int h, int mag, int colorarg, int cl, boolean fixedcolor) {
		// The counter rows are w wide and laid out one after another, so c is never reset per row;
		// buf is written from pos on in the same layout.
		int c = y * w;
		int p = pos;
		// max is the coverage of a fully covered pixel; e.g. m = 4 gives max 16, so pix 8 becomes
		// alpha 8*255/16 = 127.
		int m = EdgeSet.getScaleDenom(es.resolution, mag);
		int max = m * m;
		int rgb = colorarg & 0xffffff;
		while (h-- > 0) {
			int argb = 0x00000000;
			int a0 = 0;
			int a1 = 0;
			int cmax = c + w;
			while (c < cmax) {
				int cnt = counters[c];
				// With no new count and no per-pixel part left from the previous pixel, coverage
				// equals the previous pixel's, so its argb is reused; a zero argb leaves the pixel
				// untouched.
				if ((cnt == 0) && (a1 == 0)) {
					if (argb != 0x00000000)
						buf[p] = argb;
				} else {
					// split the running sum into its low short and the carried remainder
					a0 += cnt;
					// Example: a sum of 0x2FFFF gives a1 = -1 and a0 = 0x30000, so pix = 3 - 1 =
					// 2.
					a1 = (short)a0;
					a0 -= a1;
					int pix = ((a0 >> 16) + a1);
					// Full coverage uses colorarg as is, keeping its own alpha.
					if (pix >= max) {
						argb = colorarg;
					} else {
						argb = (pix * 255 / max << 24) | rgb;
					}
					buf[p] = argb;
				}
				c++;
				p++;
			}
		}
	}
	private void fillFromLinks(EdgeSet es, int[] buf, int pos, int y, int w, int h, int mag, int colorarg, int cl, boolean fixedColor) {
		int r = y;
		int lp = pos;
		int m = EdgeSet.getScaleDenom(es.resolution, mag);
		int max = m * m;
		int rgb = colorarg & ((1 << 24) - 1);
		int rmax = y + h;
		// Rows at or past renderHeight are never written.
		if (rmax > renderHeight)
			rmax = renderHeight;
		while (r < rmax) {
			int argb = 0x00000000;
			int a0 = 0, a1 = 0, x0 = 0;
			// links[r] heads row r's list; for each entry c, xLocs[c] is its x, counters[c] its
			// count and links[c] the next entry, with 0 ending the list.
			int c = links[r];
			while (c != 0) {
				// The gap fill covers only pixels strictly between the previous edge and this one;
				// each edge pixel gets its own per-pixel part below.
				short pix = xLocs[c];
				// fill the gap since the previous edge with the carried coverage
				if (a0 > 0 && pix - x0 > 1) {
					argb = (a0 >> 16) * 255 / max << 24 | rgb;
					if ((a0 >> 16) >= max)
						argb = colorarg;
					Arrays.fill(buf, lp + x0 + 1, lp + pix, argb);
				}
				a0 += counters[c];
				a1 = (short)a0;
				a0 -= a1;
				argb = ((((a0 >> 16) + a1) * 255 / max) << 24) | rgb;
				buf[lp + pix] = argb;
				c = links[c];
				x0 = pix;
			}
			// Coverage still carried after the last edge runs on to the row's end at w.
			if (a0 != 0) {
				argb = ((a0 >> 16)) * 255 / max << 24 | rgb;
				Arrays.fill(buf, lp + x0 + 1, lp + w, argb);
			}
			r++;
			lp += w;
		}
	}
}
