/*
 * An integer rectangle from corner (x1, y1) to (x2, y2); toString prints each coordinate divided
 * by 100.
 */
package com.cylevex.pdf.lib.pdf;

class PDFRectangle {
    int x1, y1;
    int x2, y2;

    PDFRectangle() {
        super();
        y2 = x2 = y1 = x1 = 0;
    }
    
    PDFRectangle(int pX1, int pY1, int pX2, int pY2) {
        super();
        x1 = pX1;
        y1 = pY1;
        x2 = pX2;
        y2 = pY2;
    }

    /**
     * An all-zero rectangle counts as unset; any nonzero coordinate makes it valid.
     */
    boolean isValid() {
    	return (x1 != 0 || y1 != 0 || x2 != 0 || y2 != 0);
    }

    /**
     * Clamps each coordinate on its own into subRect's range, taking subRect.x1 <= x2 and y1 <=
     * y2; x1 = -50 against an x range of 0 to 100 becomes 0.
     */
    void clipTo(PDFRectangle subRect) {
    	if (x1 < subRect.x1) x1 = subRect.x1;
    	else if (x1 > subRect.x2) x1 = subRect.x2;
    	if (x2 < subRect.x1) x2 = subRect.x1;
    	else if (x2 > subRect.x2) x2 = subRect.x2;
    	if (y1 < subRect.y1) y1 = subRect.y1;
    	else if (y1 > subRect.y2) y1 = subRect.y2;
    	if (y2 < subRect.y1) y2 = subRect.y1;
    	else if (y2 > subRect.y2) y2 = subRect.y2;
    }

    @Override
	public boolean equals(Object obj) {
    	PDFRectangle subRect = (PDFRectangle) obj;
    	if (subRect == null) return false;
    	return (x1 == subRect.x1 && y1 == subRect.y1 && x2 == subRect.x2 && y2 == subRect.y2);
    }
    
    @Override
	public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append('[');
    	// When all four are whole multiples of 100 they print as integers, so 0, 0, 61200, 79200
    	// gives '[0 0 612 792]'; otherwise 150 prints as 1.5.
    	if (x1 % 100 == 0 && y1 % 100 == 0 && x2 % 100 == 0 && y2 % 100 == 0) {
    		buf.append(x1 / 100);
    		buf.append(' ');
    		buf.append(y1 / 100);
    		buf.append(' ');
    		buf.append(x2 / 100);
    		buf.append(' ');
    		buf.append(y2 / 100);
    	} else {
    		buf.append(x1 / 100.0f);
    		buf.append(' ');
    		buf.append(y1 / 100.0f);
    		buf.append(' ');
    		buf.append(x2 / 100.0f);
    		buf.append(' ');
    		buf.append(y2 / 100.0f);
    	}
    	buf.append(']');
    	return buf.toString();
    }
}
