/*
 * Singleton marker object for an error result, shown as "<error>" by toString and shared through
 * the static instance error.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// ErrorObj
//------------------------------------------------------------------------

class ErrorObj {
	ErrorObj() {
	}

	@Override
	public String toString() {
		return "<error>";
	}

	static final ErrorObj error = new ErrorObj();
}
