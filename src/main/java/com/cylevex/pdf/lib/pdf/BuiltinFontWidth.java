/*
 * Pairs a glyph name with a width that the constructor narrows to a short; the width field is
 * package-visible.
 */
package com.cylevex.pdf.lib.pdf;

/**********************************************************************
 * BuiltinFontWidth
 **********************************************************************/

class BuiltinFontWidth {

	private String name;
	short width;

	BuiltinFontWidth(String nameArg, int widthArg) {
		name = nameArg;
		width = (short) widthArg;
	}

	String getName() {
		return name;
	}

}
