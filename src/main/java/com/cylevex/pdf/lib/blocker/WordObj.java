/*
 * Represents one word as a doubly linked chain of CharObj, with links to the neighbouring words.
 */
package com.cylevex.pdf.lib.blocker;

public class WordObj
{
	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	public int baseline;
	public int fontSize;
	public WordObj nextWord = null;
	public WordObj prevWord = null;
	
	public CharObj firstChar = null;
	public CharObj lastChar = null;
	
	public WordObj (int xBegin1, int yBegin1, int xEnd1, int yEnd1, int baseline1,
					int fontSize1)
	{
		xBegin = xBegin1;
		yBegin = yBegin1;
		xEnd = xEnd1;
		yEnd = yEnd1;
		baseline = baseline1;
		fontSize = fontSize1;
	}
	
	/**
	 * The first character only sets the links and keeps the constructor's bounds; later ones set
	 * xEnd to the newest character's and widen the y range, so characters must arrive left to
	 * right.
	 */
	public void AddChar(CharObj charObj)
	{
		if(firstChar == null)
		{
			firstChar = charObj;
			lastChar = charObj;
		}
		else
		{
			lastChar.nextChar = charObj;
			charObj.prevChar = lastChar;
			lastChar = charObj;
			if(charObj.yBegin < yBegin)
				yBegin = charObj.yBegin;
			xEnd = lastChar.xEnd;
			if(charObj.yEnd > yEnd)
				yEnd = charObj.yEnd;
		}
	}
}
