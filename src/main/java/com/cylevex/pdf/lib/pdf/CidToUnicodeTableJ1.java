package com.cylevex.pdf.lib.pdf;

/**
 * CID-to-Unicode map of the Adobe-Japan1 collection, read from the resource
 * cmap/Adobe-Japan1/Adobe-Japan1-UCS2.
 */
class CidToUnicodeTableJ1 {
	private static final String collectionName = "Adobe-Japan1";

	/**
	 * Returns a new map tagged with the collection, or null for any other collection.
	 */
	static CharCodeToUnicode getCidToUnicodeTable(String collection) {
		if (!collectionName.equals(collection)) {
			return null;
		}
		return CharCodeToUnicode.parseCIDToUnicode(collection);
	}
}
