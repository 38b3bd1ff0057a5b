/*
 * Holds the metrics of one built-in font: its name, default base encoding, ascent, descent,
 * bounding box, flags, an RgxFont, and glyph widths looked up by name.
 */
package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.render.RgxFont;

import java.util.Hashtable;

/**********************************************************************
 * BuiltinFont
 **********************************************************************/

class BuiltinFont {

	String name;
	String[] defaultBaseEnc;
	short ascent, descent;
	short bbox[] = new short[4];
	private Hashtable<String,BuiltinFontWidth> widths;
	int flags;
	RgxFont rgxFont;

	BuiltinFont(String nameArg, String[] defaultBaseEncArg, int ascentArg, int descentArg, int llxArg, int llyArg, int urxArg, int uryArg,
			BuiltinFontWidth[] widthsArg, int flagsArg, RgxFont rgxFontArg) {
		name = nameArg;
		defaultBaseEnc = defaultBaseEncArg;
		// Metrics are narrowed to short, so values outside -32768..32767 wrap.
		ascent = (short) ascentArg;
		descent = (short) descentArg;
		bbox[0] = (short) llxArg;
		bbox[1] = (short) llyArg;
		bbox[2] = (short) urxArg;
		bbox[3] = (short) uryArg;
		// A repeated glyph name keeps the later width; getWidth returns null for a name not in the
		// table.
		widths = new Hashtable<String,BuiltinFontWidth>(300);
		for (int i = 0; i < widthsArg.length; ++i) {
			widths.put(widthsArg[i].getName(), widthsArg[i]);
		}
		flags = flagsArg;
		rgxFont = rgxFontArg;
	}

	BuiltinFontWidth getWidth(String name) {
		return (BuiltinFontWidth) widths.get(name);
	}

}
