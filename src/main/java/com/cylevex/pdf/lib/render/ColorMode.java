/*
 * Holds an ARGB background and foreground color pair, defaulting to opaque white behind black, and
 * treats two modes as equal when both colors match.
 */
package com.cylevex.pdf.lib.render;

public class ColorMode {
	public static final int	NORMAL_BACK_COLOR		= 0xFFFFFFFF;	//white
	public static final int	NORMAL_FORE_COLOR		= 0xFF000000;	//black

	/**
	 * Background and foreground color, in ARGB format
	 */
	public int				backColor;
	public int				foreColor;

	public ColorMode()
	{
		this.backColor = NORMAL_BACK_COLOR;
		this.foreColor = NORMAL_FORE_COLOR;
	}

	public ColorMode(int backColor, int foreColor)
	{
		this.backColor = backColor;
		this.foreColor = foreColor;
	}

	@Override
	public boolean equals(Object o)
	{
		// Casts o directly, so callers must pass a non-null ColorMode.
		return ((ColorMode) o).backColor == this.backColor && ((ColorMode) o).foreColor == this.foreColor;
	}

}
