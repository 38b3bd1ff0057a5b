/*
 * Holds one horizontal PathColl list per row and one vertical list per column, sized from height
 * and width, with every array entry starting null.
 */
package com.cylevex.pdf.lib.blocker;

import java.util.Vector;

public class LineArray
{
	public int width;
	public int height;
	public Vector<PathColl> [] horLines;
	public Vector<PathColl> []vertLines;
	public LineArray(int width, int height)
	{
		this.width = width;
		this.height = height;
		horLines = new Vector[this.height];
		vertLines = new Vector[this.width];
	}
}
