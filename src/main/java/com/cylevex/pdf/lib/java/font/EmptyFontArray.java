package com.cylevex.pdf.lib.java.font;

public class EmptyFontArray extends RgxFontArray {
    private static final String string = "";

}
