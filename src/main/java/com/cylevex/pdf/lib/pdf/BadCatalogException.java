/*
 * A PDFException subtype whose package-private constructor hands the caller's message to the
 * superclass.
 */
package com.cylevex.pdf.lib.pdf;

public class BadCatalogException extends PDFException {

	private static final long serialVersionUID = 1L;

	/**********************************************************************
	 * BadCatalogException
	 **********************************************************************/

	BadCatalogException(String message) {
		super(message);
	}
}
