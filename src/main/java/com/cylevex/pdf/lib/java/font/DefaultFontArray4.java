/*
 * Declares a RgxFontArray subclass whose constructor hands the parent a fixed string.
 */
package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray4 extends RgxFontArray
{
	private static final String string = "";

    public DefaultFontArray4() {
        super("");
    }
}
