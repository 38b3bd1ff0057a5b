/*
 * Exception type that carries a message about a failed file open.
 */
package com.cylevex.pdf.lib.pdf;

public class OpenFileException extends PDFException {
  private static final long serialVersionUID = 1L;

  OpenFileException(String msg) {
    super(msg);
  }
    
}
