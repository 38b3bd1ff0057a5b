package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray extends RgxFontArray {


    /**
     * Constructor
     */
    public DefaultFontArray () {
        super ( "" );
    }

}
