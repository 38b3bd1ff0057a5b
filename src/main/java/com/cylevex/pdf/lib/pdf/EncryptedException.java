package com.cylevex.pdf.lib.pdf;

/**
 * If a PDF is encrypted with a password, or in other terms, if it cannot be
 * opened without a password, an {@link EncryptedException} is thrown
 */
//------------------------------------------------------------------------
// EncryptedException
//------------------------------------------------------------------------

public class EncryptedException extends PDFException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown with one fixed message, whether the password was wrong or missing.
	 */
	EncryptedException() {
		super("PDF file is encrypted and password is incorrect or not given");
	}

}
