/*
 * Subclasses RgxFontArray, giving the parent constructor a fixed string argument.
 */
package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray3
  extends RgxFontArray
{
  private static final String string = "";

	public DefaultFontArray3()
	{
		super("");
	}
} // DefaultFontArray3
