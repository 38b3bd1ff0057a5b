package com.cylevex.pdf.lib.pdf;

/**
 * CID-to-Unicode map of the Adobe-Korea1 collection, read from the resource
 * cmap/Adobe-Korea1/Adobe-Korea1-UCS2.
 */
class CidToUnicodeTableK1 {
	private static final String collectionName = "Adobe-Korea1";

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
