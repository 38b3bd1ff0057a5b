/*
 * Holds a rectangular page block with its type, layer, direction and colour, next and previous
 * block links, and a parallel set of reflow coordinates. AddTextLine keeps the bounds in step with
 * the lines it stores, while AddObj stores any object without touching the bounds.
 */
package com.cylevex.pdf.lib.blocker;

import java.util.Vector;

public class BlockObj
{
	public static final int BLOCKTYPETEXT        = 1;
	public static final int BLOCKTYPEGRAPHIC     = 2;
	public static final int BLOCKTYPETABLE       = 3;
	public static final int BLOCKTYPEANNOTATION  = 4;

	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	public int layer;
	public int backgroundColor;
	public int type;
	public int direction;
	public int wMode;
	public BlockObj nextBlock = null;
	public BlockObj prevBlock = null;
	
	//for text blocks this points to TextLineObj
	//for graphic blocks this points to PathColl or ImageColl
	public Vector<Object> objs;
	
	public int reflowXBegin;
	public int reflowYBegin;
	public int reflowXEnd;
	public int reflowYEnd;
	
	public BlockObj(int xBegin, int yBegin, int xEnd, int yEnd, 
					int layer, int backgrundColor, int type, int direction, int wMode)
	{
		objs = new Vector<Object> (15, 10);
		this.xBegin = xBegin;
		this.yBegin = yBegin;
		this.xEnd = xEnd;
		this.yEnd = yEnd;
		this.layer = layer;
		this.type = type;
		this.direction = direction;
		this.wMode = wMode;
		this.backgroundColor = backgrundColor;
	}
	
	public void AddTextLine(TextLineObj textLine)
	{
		if(objs.isEmpty())
		{
			xBegin = textLine.xBegin;
			yBegin = textLine.yBegin;
			xEnd = textLine.xEnd;
			yEnd = textLine.yEnd;
		}
		else
		{
			xBegin = Math.min(xBegin, textLine.xBegin);
			xEnd = Math.max(xEnd, textLine.xEnd);
			yEnd = textLine.yEnd;
		}
		objs.addElement(textLine);
	}
	
	public void AddObj (Object obj)
	{
		objs.addElement(obj);
	}
}
