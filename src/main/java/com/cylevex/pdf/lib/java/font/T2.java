/*
 * Constructs an RgxFontArray from this class's single static string constant.
 */
package com.cylevex.pdf.lib.java.font;

public class T2 extends RgxFontArray
{
    static private final String string     = "";

    public T2() {
        super(string);
    }
}
