/*
 * Converts device CMYK colors, four fixed-point components where higher means more ink, to gray,
 * RGB and CMYK. getRGB blends a fixed coefficient table over the corners of the CMYK cube instead
 * of subtracting ink from white.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// GfxDeviceCMYKColorSpace
//------------------------------------------------------------------------

   class GfxDeviceCMYKColorSpace extends GfxColorSpace {
	int getMode() { return csDeviceCMYK; }

	int getGray(GfxColor color) {
		// Starts from white and subtracts black plus weighted cyan, magenta and yellow. With all
		// four at 0 the result is 65536; with only black at 65536 it is 0.5, which truncates to 0.
		int g= (int)
			(65536 - color.c[3] -
			 0.3 * color.c[0] -
			 0.59 * color.c[1] -
			 0.11 * color.c[2] +
			 0.5);
		return clip01(g);
}

	GfxRGB getRGB(GfxColor color) {
		double c,m,y,k,v,mid,y2;
				c = GfxColor.colToDbl(color.c[0]);
				m = GfxColor.colToDbl(color.c[1]);
				y = GfxColor.colToDbl(color.c[2]);
				k = GfxColor.colToDbl(color.c[3]);

				// v, mid and y2 accumulate red, green and blue. Each term is one cube corner's
				// multilinear weight (a product of c or 1-c, m or 1-m, and so on) times that
				// corner's coefficient. With all four inks at 0, the first corner has weight 1 and
				// the result is RGB (65536, 65536, 65536).
				v = (1-c)*(1-m)*(1-y)*(1-k);

				mid = v;
				y2 = v ;

				v = v + 0.1373 * (1-c)*(1-m)*(1-y)*k;
			mid = mid + 0.1216 * (1-c)*(1-m)*(1-y)*k;
				y2 = y2  + 0.1255 * (1-c)*(1-m)*(1-y)*k;

				v = v + (1-c)*(1-m)*y*(1-k);
				mid = mid + 0.9490 * (1-c)*(1-m)*y*(1-k);
				v = v + 0.1098 * (1-c)*(1-m)*y*k;
				mid = mid + 0.1020 * (1-c)*(1-m)*y*k;

				v = v + 0.9255 * (1-c)*m*(1-y)*(1-k);
				y2 = y2  + 0.5490 * (1-c)*m*(1-y)*(1-k);
				v = v  + 0.1412 * (1-c)*m*(1-y)*k;

				v = v  + 0.9294 * (1-c)*m*y*(1-k);
			mid = mid + 0.1098 * (1-c)*m*y*(1-k);
				y2 = y2  + 0.1412 * (1-c)*m*y*(1-k);
				v = v  + 0.1333 * (1-c)*m*y*k;

				mid = mid  + 0.6784 * c*(1-m)*(1-y)*(1-k);
				y2 = y2  + 0.9373 * c*(1-m)*(1-y)*(1-k);
				mid = mid  + 0.0588 * c*(1-m)*(1-y)*k;
				y2 = y2  + 0.1412 * c*(1-m)*(1-y)*k;

				mid = mid  + 0.6510 * c*(1-m)*y*(1-k);
				y2 = y2  + 0.3137 * c*(1-m)*y*(1-k);
				mid = mid + 0.0745 * c*(1-m)*y*k;

				v = v  + 0.1804 * c*m*(1-y)*(1-k);
				mid = mid  + 0.1922 * c*m*(1-y)*(1-k);
				y2 = y2 + 0.5725 * c*m*(1-y)*(1-k);
				y2 = y2  + 0.0078 * c*m*(1-y)*k;
				v = v  + 0.2118 * c*m*y*(1-k);
				mid = mid  + 0.2119 * c*m*y*(1-k);
				y2 = y2  + 0.2235 * c*m*y*(1-k);

				GfxRGB rgb = new GfxRGB(clip01(GfxColor.dblToCol(v)),
							   clip01(GfxColor.dblToCol(mid)),
							   clip01(GfxColor.dblToCol(y2)));
				return rgb;
}

	GfxCMYK getCMYK(GfxColor color) {
		return new GfxCMYK(clip01(color.c[0]), clip01(color.c[1]),
				   clip01(color.c[2]), clip01(color.c[3]));
}

	int getNComps() { return 4; }

	GfxColor getDefaultColor() {
		GfxColor color = new GfxColor();
		// The default is full black ink with no cyan, magenta or yellow.
		color.c[3] = GfxColor.comp1;
		return color;
	}
	
	public Object clone() {
		return new GfxDeviceCMYKColorSpace();
	}
}
