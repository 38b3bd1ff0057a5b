/*
 * Represents one line of text as a doubly linked chain of words, with next, previous, above and
 * below line links and a flag for whether it sits in a text block yet. AddWord appends words and
 * keeps the line bounds up to date. AddUnderline marks which characters an underline path
 * collection covers by setting start and end flags on CharObj.
 */
package com.cylevex.pdf.lib.blocker;

public class TextLineObj
{
	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	public int baseline;
	public int layer;
	public int fontSize;
	public int direction;
	public int wMode;
	boolean bInBlock; //has this been added to a TEXT BlockObj yet?
	public TextLineObj nextTextLine = null;
	public TextLineObj prevTextLine = null;
	public WordObj firstWord = null;
	public WordObj lastWord = null;
	public TextLineObj aboveTextLine = null;
	public TextLineObj belowTextLine = null;
	
	public TextLineObj(int xBegin1, int yBegin1, int xEnd1, int yEnd1, int baseline1, int layer1, 
						int fontSize1, int direction1, int wMode1)
	{
		xBegin = xBegin1;
		yBegin = yBegin1;
		xEnd = xEnd1;
		yEnd = yEnd1;
		layer = layer1;
		baseline = baseline1;
		fontSize = fontSize1;
		direction = direction1;
		wMode = wMode1;
		bInBlock = false;
	}
	
	/**
	 * xBegin comes from the first word and xEnd from the latest word, so words must be added left
	 * to right; the y bounds are the union of all the words.
	 */
	public void AddWord(WordObj word)
	{
		if(firstWord == null)
		{
			firstWord = word;
			lastWord = word;
			xBegin = word.xBegin;
			yBegin = word.yBegin;
			xEnd = word.xEnd;
			yEnd = word.yEnd;
		}
		else
		{
			lastWord.nextWord = word;
			word.prevWord = lastWord;
			lastWord = word;
			yBegin = Math.min(yBegin, word.yBegin);
			xEnd = lastWord.xEnd;
			yEnd = Math.max(yEnd, word.yEnd);
		}
	}
	
	
	/**
	 * The start flag goes on the first character that ends past Underline.xBegin with its midpoint
	 * at or past it; e.g. with xBegin 100, a character spanning 95..105 has midpoint 100 and
	 * qualifies. The end search then begins in that same word.
	 */
	public void AddUnderline(PathColl Underline)
	{
		WordObj wordObj = firstWord;
		boolean bStartMatch = false;
		boolean bEndMatch = false;
		while(wordObj != null)
		{
			if(!bEndMatch)
			{
				if(!bStartMatch)
				{
					if(wordObj.xEnd > Underline.xBegin)
					{
						CharObj charObj = wordObj.firstChar;
						while(charObj != null)
						{
							if((charObj.xEnd > Underline.xBegin) && ((charObj.xBegin + charObj.xEnd)/2 >= Underline.xBegin))
							{
								charObj.flags |= CharObj.CHARFLAG_STARTUNDERLINE;
								bStartMatch = true;
								break;
							}
							charObj = charObj.nextChar;
						}
					}
				}
				if(bStartMatch)
				{
					if(wordObj.xEnd + 10 > Underline.xEnd)
					{
						//The underline ends at one of the characters in this word, set the CHARFLAG_ENDUNDERLINE of
						//the last character in this word that starts before Underline.xEnd and whose midpoint
						//is not past it.
						CharObj charObj = wordObj.lastChar;
						while(charObj != null)
						{
							if((charObj.xBegin < Underline.xEnd) && ((charObj.xBegin + charObj.xEnd)/2 <= Underline.xEnd))
							{
								charObj.flags |= CharObj.CHARFLAG_ENDUNDERLINE;
								bEndMatch = true;
								break;
							}
							charObj = charObj.prevChar;
						}
						// If no character in the word fits, the end flag goes on the previous
						// word's last character, or on this word's first when there is none; a
						// later check flags the line's last character when the underline reaches
						// past every word.
						if(!bEndMatch)
						{
							if(wordObj.prevWord != null)
								wordObj.prevWord.lastChar.flags |= CharObj.CHARFLAG_ENDUNDERLINE;
							else
								wordObj.firstChar.flags |= CharObj.CHARFLAG_ENDUNDERLINE;
							bEndMatch = true;
						}
					}
				}
			}
			wordObj = wordObj.nextWord;
		}
		if(bStartMatch && !bEndMatch)
		{
			lastWord.lastChar.flags |= CharObj.CHARFLAG_ENDUNDERLINE;
		}
	}
}
