package com.cylevex.pdf.lib.pdf;

/**
 * CID-to-Unicode map of the Adobe-GB1 collection, read from the resource
 * cmap/Adobe-GB1/Adobe-GB1-UCS2.
 */
class CidToUnicodeTableG1 {
	private static final String collectionName = "Adobe-GB1";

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
