/*
 * Checked exception carrying a message that describes a syntax error.
 */
package com.cylevex.pdf.lib.pdf;

class SyntaxException extends Exception {
  private static final long serialVersionUID = 1L;

  SyntaxException(String s) {
    super(s);
  }
}
