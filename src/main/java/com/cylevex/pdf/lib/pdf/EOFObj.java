/*
 * Singleton marker object, shown as "<eof>" by toString and shared through the static instance
 * eof.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// EOFObj
//------------------------------------------------------------------------

class EOFObj {
	EOFObj() {
	}

	@Override
	public String toString() {
		return "<eof>";
	}

	static final EOFObj eof = new EOFObj();
}
