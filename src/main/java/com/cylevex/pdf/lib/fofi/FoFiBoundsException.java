package com.cylevex.pdf.lib.fofi;

// Class: FoFiBoundsException
// Exception to indicate bounds violation while parsing.
class FoFiBoundsException extends Exception {
	/**
	 * This exception is checked, so every caller of the FoFiBase getters must handle it.
	 */
	private static final long serialVersionUID = 1L;
}
