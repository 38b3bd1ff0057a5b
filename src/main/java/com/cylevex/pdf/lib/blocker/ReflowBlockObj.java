/*
 * Collects the content of one reflowed block: reflowed lines, original text lines, and path and
 * image collections all go into objs. A scale ratio and a translation, 1/1 and 0 by default, map
 * original coordinates to reflowed ones as text lines are added, so they must be set before
 * AddTextLine.
 */
package com.cylevex.pdf.lib.blocker;

import java.util.Vector;

public class ReflowBlockObj
{
	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	public int backgroundColor;
	public int type;
	public Vector<Object> objs;
	public int scaleNumerator, scaleDenominator;
	public int translateX, translateY;
	
	public ReflowBlockObj(int backgroundColor1, int type1)
	{
		this.backgroundColor = backgroundColor1;
		this.type = type1;
		objs = new Vector<Object> (15, 10);
		scaleNumerator = 1;
		scaleDenominator = 1;
		translateX = 0;
		translateY = 0;
	}
	
	
	/**
	 * Unlike BlockObj, the bounds here grow on all four sides as the union of the lines' boxes.
	 */
	public void AddReflowTextLine(ReflowTextLineObj reflowTextLine)
	{
		if(objs.isEmpty())
		{
			xBegin = reflowTextLine.xBegin;
			yBegin = reflowTextLine.yBegin;
			xEnd = reflowTextLine.xEnd;
			yEnd = reflowTextLine.yEnd;
		}
		else
		{
			xBegin = Math.min(xBegin, reflowTextLine.xBegin);
			yBegin = Math.min(yBegin, reflowTextLine.yBegin);
			xEnd = Math.max(xEnd, reflowTextLine.xEnd);
			yEnd = Math.max(yEnd, reflowTextLine.yEnd);
		}
		objs.addElement(reflowTextLine);
	}
	
	public void AddTextLine(TextLineObj textLine)
	{
		WordObj wordObj = textLine.firstWord;
		while(wordObj != null)
		{
			CharObj charObj = wordObj.firstChar;
			while(charObj != null)
			{
				// Multiplication comes before integer division, so with scale 2/3 and translateX
				// 10 an xBegin of 100 maps to 200/3 + 10 = 66 + 10 = 76.
				charObj.reflowXBegin = charObj.xBegin * scaleNumerator / scaleDenominator + translateX;
				charObj.reflowYBegin = charObj.yBegin * scaleNumerator / scaleDenominator + translateY;
				charObj.reflowXEnd = charObj.xEnd * scaleNumerator / scaleDenominator + translateX;
				charObj.reflowYEnd = charObj.yEnd * scaleNumerator / scaleDenominator + translateY;
				charObj = charObj.nextChar;
			}
			wordObj = wordObj.nextWord;
		}
		objs.addElement(textLine);
	}
	
	public void AddPathColl(PathColl pathColl)
	{
		objs.addElement(pathColl);
	}
	
	public void AddImageColl(ImageColl imageColl)
	{
		objs.addElement(imageColl);
	}
	
	
}
