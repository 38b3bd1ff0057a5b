/*
 * Plain record of one located line: integer begin and end points, a kind code from the three
 * constants below, and its block and line numbers.
 */
package com.cylevex.pdf.lib.render;

public class LineLocation {
	public static final int LOCTYPETEXTLINE = 0;
	public static final int LOCTYPEGRAPHIC = 1;
	public static final int LOCTYPETABLE = 2;

	public int xBegin, yBegin;
	public int xEnd, yEnd;
	public int type;
	public int blockNumber;
	public int lineNumber;

	LineLocation(int xb, int yb, int xe, int ye, int type, int bNum, int lNum)
	{
		xBegin = xb;
		yBegin = yb;
		xEnd = xe;
		yEnd = ye;
		this.type = type;
		blockNumber = bNum;
		lineNumber = lNum;
	}   

}
