/*
 * Creates an RgxFontArray whose constructor argument is fixed by this subclass.
 */
package com.cylevex.pdf.lib.java.font;

public class DefaultFontArray5 extends RgxFontArray
{
  /** the empty string constant */
  private final static String string = "";

  public DefaultFontArray5() {
    super(string);
  }
}
