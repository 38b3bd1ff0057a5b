/*
 * Constructs an RgxFontArray from this class's single static string constant.
 */
package com.cylevex.pdf.lib.java.font;

public class D1 extends RgxFontArray
{
    static private final String string     = "";

    public D1() {
        super(string);
    }
}
