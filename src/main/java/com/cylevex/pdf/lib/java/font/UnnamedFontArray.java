/*
 * Builds an RgxFontArray by passing one fixed constant string to its constructor.
 */
package com.cylevex.pdf.lib.java.font;

public class UnnamedFontArray extends RgxFontArray
{

    private static final String string= "";

    public UnnamedFontArray() {
        super(string);
    }
}
