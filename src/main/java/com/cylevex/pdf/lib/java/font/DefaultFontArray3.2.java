package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray3 extends RgxFontArray
{

	public DefaultFontArray3()
	{
		super("");
	}

} // DefaultFontArray3
