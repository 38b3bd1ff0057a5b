/*
 * Constructs an RgxFontArray from this class's single static string constant.
 */
package com.cylevex.pdf.lib.java.font;

public class C2 extends RgxFontArray
{
    static private final String string     = "";

    public C2() {
        super(string);
    }
}
