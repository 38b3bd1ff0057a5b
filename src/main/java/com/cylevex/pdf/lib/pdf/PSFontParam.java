/*
 * Groups four values fixed at construction: two font names, a writing mode and an encoding, with
 * no behavior.
 */
package com.cylevex.pdf.lib.pdf;

class PSFontParam {
    String pdfFontName;
    int wMode;
    String psFontName;
    String encoding;

    PSFontParam(String pdfName, int wm, String fontName, String enc) {
        pdfFontName = pdfName;
        wMode = wm;
        psFontName = fontName;
        encoding = enc;
    }
}
