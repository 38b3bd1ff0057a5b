package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray3
  extends RgxFontArray
{
  private static final String string = "";
}
