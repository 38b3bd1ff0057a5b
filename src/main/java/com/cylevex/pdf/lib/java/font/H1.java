/*
 * Constructs an RgxFontArray from this class's single static string constant.
 */
package com.cylevex.pdf.lib.java.font;

public class H1 extends RgxFontArray
{
    static private final String string     = "";

    public H1() {
        super(string);
    }
}
