/*
 * Constructs an RgxFontArray from this class's single static string constant.
 */
package com.cylevex.pdf.lib.java.font;

public class C1 extends RgxFontArray
{
    static private final String string     = "";

    public C1() {
        super(string);
    }
}
