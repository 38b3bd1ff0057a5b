/*
 * Checked exception carrying a message, constructible only from this package.
 */
package com.cylevex.pdf.lib.pdf;

public class PDFException extends Exception {
	private static final long serialVersionUID = 1L;

	PDFException(String s) {
		super(s);
	}
}
