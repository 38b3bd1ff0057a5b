/*
 * Supplies a fixed argument to the RgxFontArray constructor and adds no other behaviour.
 */
package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray extends RgxFontArray {
    private static final String string = "";

    /**
     * Constructor
     */
    public DefaultFontArray () {
        super ( "" );
    }
}
