/*
 * A PDFException subtype whose public no-argument constructor always uses the fixed message
 * "Invalid page number".
 */
package com.cylevex.pdf.lib.pdf;

public class BadPageNumException extends PDFException {

	private static final long serialVersionUID = 1L;

	/**********************************************************************
	 * BadPageNumException
	 **********************************************************************/

	public BadPageNumException() {
		super("Invalid page number");
	}
}
