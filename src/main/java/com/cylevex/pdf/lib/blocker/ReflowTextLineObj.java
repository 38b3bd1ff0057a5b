/*
 * Builds one reflowed line from TextObj pieces, keeping the union of their user-space boxes as its
 * bounds, plus an optional list of underline rectangles.
 */
package com.cylevex.pdf.lib.blocker;

import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Vector;

public class ReflowTextLineObj
{
	public Vector<TextObj> textObjs;
	public Vector<XYRect> underlines;
	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	
	public ReflowTextLineObj()
	{
		textObjs = new Vector<TextObj> (5, 5);
	}
	
	public void AddTextObj(TextObj textObj)
	{
		if(textObjs.isEmpty())
		{
			xBegin = textObj.userBBox.x;
			yBegin = textObj.userBBox.y;
			xEnd = textObj.userBBox.x + textObj.userBBox.width;
			yEnd = textObj.userBBox.y + textObj.userBBox.height;
		}
		else
		{
			xBegin = Math.min(xBegin, textObj.userBBox.x);
			yBegin = Math.min(yBegin, textObj.userBBox.y);
			xEnd = Math.max(xEnd, textObj.userBBox.x + textObj.userBBox.width);
			yEnd = Math.max(yEnd, textObj.userBBox.y + textObj.userBBox.height);
		}
		textObjs.addElement(textObj);
	}
	
	/**
	 * The underline list is created on first use, so it stays null for a line without underlines.
	 */
	public void AddUnderline(int xUnderlineBegin, int xUnderLineEnd, int yBaseline)
	{
		if(underlines == null)
			underlines = new Vector<XYRect>(3, 3);
		
		// Each underline is a bar 2 units high starting at baseline + 1, e.g. baseline 50 gives y
		// 51 to 53.
		XYRect underline = new XYRect(xUnderlineBegin, yBaseline + 1, xUnderLineEnd-xUnderlineBegin, 2);
		underlines.addElement(underline);
	}
	
}
