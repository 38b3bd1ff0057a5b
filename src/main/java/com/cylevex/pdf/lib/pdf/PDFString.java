/*
 * Holds the text of a string object, built from a buffer, a String or a char-array prefix;
 * toString wraps it in parentheses.
 */
package com.cylevex.pdf.lib.pdf;

public class PDFString {
    private String str;

    PDFString(StringBuffer buffer) {
        str = buffer.toString();
    }
    
    public PDFString(String str) {
        this.str = str;
    }
    
    PDFString(char chars[], int pos) {
        str = new String(chars, 0, pos);
    }

    public String getString() { 
        return str; 
    }

    @Override
    public String toString() {
        return "(" + str + ")";
    }

}
