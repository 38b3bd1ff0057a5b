/*
 * Unchecked exception that carries only a message string.
 */
package com.cylevex.pdf.lib.pdf;

class InternalException extends RuntimeException {
	InternalException(String string) {
		super(string);
	}

	private static final long serialVersionUID = 1L;
}
