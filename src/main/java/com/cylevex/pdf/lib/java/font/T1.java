/*
 * Subclass of RgxFontArray whose only constructor hands its fixed string field to the superclass
 * constructor.
 */
package com.cylevex.pdf.lib.java.font;

public class T1 extends RgxFontArray
{
    static private final String string     = "";

    public T1() {
        super(string);
    }
}
