package com.cylevex.pdf.lib.java.font;

public class EmptyFontArray extends RgxFontArray {

    /**
     * Creates the font array from an empty string.
     */
    public EmptyFontArray() {
        super("");
    }
}
