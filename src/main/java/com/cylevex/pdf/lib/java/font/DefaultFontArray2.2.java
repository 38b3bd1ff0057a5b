package com.cylevex.pdf.lib.java.font;

// Font array built from an empty source string.
public class DefaultFontArray2 extends RgxFontArray {

    public DefaultFontArray2() {
        super("");
    }
}
