package com.cylevex.pdf.lib.java.rgl;

public class T1 extends RgxFontArray
{
    static private final String string     = "";
}
