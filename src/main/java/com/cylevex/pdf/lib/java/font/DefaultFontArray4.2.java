package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray4 extends RgxFontArray {

    public DefaultFontArray4() {
        super("");
    }
}
