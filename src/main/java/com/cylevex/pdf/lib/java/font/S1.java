/*
 * Constructs an RgxFontArray from this class's single static string constant.
 */
package com.cylevex.pdf.lib.java.font;

public class S1 extends RgxFontArray
{
    static private final String string     = "";

    public S1() {
        super(string);
    }
}
