/*
 * Unchecked exception carrying a message, constructible only from this package.
 */
package com.cylevex.pdf.lib.pdf;

class PDFIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	PDFIOException(String s) {
		super(s);
	}
}
