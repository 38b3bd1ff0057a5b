/*
 * Wraps an annotation appearance dictionary, parsing its /N, /R and /D entries into ParseObjects
 * when constructed; writePdf writes back only the entries that were present.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.PDFDict;

import java.io.DataOutput;
import java.io.IOException;

public class Appearance {
	PDFDict apDict;

	ParseObject normal;
	ParseObject rollover;
	ParseObject down;

	public Appearance(PDFDict apDict) {
		if (apDict != null) {
			this.apDict = apDict;
		}
		Object obj = null;
		// Each key is looked up with lookupNF and passed to ParseObject.createObject; an absent
		// key or null dictionary leaves the field null, which writePdf then skips.
		if (apDict != null && ((obj = apDict.lookupNF("/N")) != null)) {
			normal = ParseObject.createObject(obj);
		}
		if (apDict != null && ((obj = apDict.lookupNF("/R")) != null)) {
			rollover = ParseObject.createObject(obj);
		}
		if (apDict != null && ((obj = apDict.lookupNF("/D")) != null)) {
			down = ParseObject.createObject(obj);
		}
	}

	PDFDict getAppearanceDictionary() {
		return apDict;
	}

	ParseObject getNormal() {
		return normal;
	}

	ParseObject getRollover() {
		return rollover;
	}

	ParseObject getDown() {
		return down;
	}

	void writePdf(DataOutput out, EncryptionContext ec) throws IOException {
		out.writeBytes("<<");
		if (normal != null) {
			out.writeBytes("/N ");
			normal.writePdf(out, ec);
		}

		if (rollover != null) {
			// The leading space separates /R from the previous value; with /N absent the output
			// starts "<< /R", which still parses.
			out.writeBytes(" /R ");
			rollover.writePdf(out, ec);
		}

		if (down != null) {
			out.writeBytes(" /D ");
			down.writePdf(out, ec);
		}

		out.writeBytes(" >>");
	}

}
