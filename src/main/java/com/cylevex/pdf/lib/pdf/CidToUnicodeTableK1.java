package com.cylevex.pdf.lib.pdf;

/**
 * CID-to-Unicode map of the Adobe-Korea1 collection, read from the resource cmap/cidToUnicode/Adobe-Korea1.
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
