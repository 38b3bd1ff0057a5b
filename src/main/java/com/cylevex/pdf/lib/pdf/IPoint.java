/*
 * Holds a mutable pair of integer x and y coordinates, set at construction.
 */
package com.cylevex.pdf.lib.pdf;

//-----------------------------------------------------------------
// IPoint
//-----------------------------------------------------------------

class IPoint {
    IPoint(int xA, int yA) {
	x = xA;
	y = yA;
    }
    
    int x;
    int y;
}
