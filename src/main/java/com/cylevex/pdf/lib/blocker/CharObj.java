/*
 * Describes one glyph on the page: its box, baseline, Unicode and glyph codes, the TextObj it came
 * from, and links to the glyphs before and after it in its word.
 */
package com.cylevex.pdf.lib.blocker;

import com.cylevex.pdf.lib.render.TextObj;

public class CharObj
{
	/**
	 * Bit flags ORed into flags; TextLineObj.AddUnderline sets the start and end underline bits.
	 */
	public static final int CHARFLAG_STARTUNDERLINE =0x00000001;
	public static final int CHARFLAG_ENDUNDERLINE =0x00000020;
	public static final int CHARFLAG_HYPEN =0x00000040;
	
	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	public int baseline;
	public char unicodeValue;
	public char glyphValue;
	public TextObj textObj;
	public int fontSize; 
	public int flags;
	public CharObj nextChar = null;
	public CharObj prevChar = null;
	
	public int reflowXBegin;
	public int reflowYBegin;
	public int reflowXEnd;
	public int reflowYEnd;
	public int index; //index in textobj.
	
	public CharObj(int xBegin1, int yBegin1, int xEnd1, int yEnd1, int baseline1,
					char unicodeVal, char glyphValue1, TextObj textObj1)
	{
		xBegin = xBegin1;
		yBegin = yBegin1;
		xEnd = xEnd1;
		yEnd = yEnd1;
		baseline = baseline1;
		unicodeValue = unicodeVal;
		glyphValue = glyphValue1;
		textObj = textObj1;
		// The font size is read from textObj, so a null textObj throws a NullPointerException
		// here.
		fontSize = textObj.getFontSize();
	}
}
