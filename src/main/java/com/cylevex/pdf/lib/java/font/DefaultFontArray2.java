/*
 * Subclasses RgxFontArray with a no-argument constructor that supplies a fixed string literal to
 * the superclass.
 */
package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray2 extends RgxFontArray {
	private static final String string = "";

    public DefaultFontArray2() {
        super("");
    }
}
