package com.cylevex.pdf.lib.java.font;

public class EmptyFontArray extends RgxFontArray {
    private static final String string = "";

    /**
     * Creates the font array from an empty string.
     */
    public EmptyFontArray() {
        super("");
    }
}
