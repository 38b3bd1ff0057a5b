/*
 * Holds fixed constants: the supported PDF version, as text and as a number, and the default paper
 * size.
 */
package com.cylevex.pdf.lib.pdf;

class Config {

    //------------------------------------------------------------------------
    // version
    //------------------------------------------------------------------------

    // PDF version
	static final String supportedPDFVersionStr = "1.7";
	static final double supportedPDFVersionNum = 1.7;

    //------------------------------------------------------------------------
    // paper size
    //------------------------------------------------------------------------

    // default paper size (in points)
	static final int defPaperWidth = 612;                 // 8.5 x 11 inches
	/**
	 * 792 is 11 inches at 72 points per inch, just as 612 is 8.5 × 72.
	 */
	static final int defPaperHeight = 792;

}
