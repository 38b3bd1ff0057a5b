package com.cylevex.pdf.lib.pdf;

/**
 * CID-to-Unicode map of the Adobe-CNS1 collection, read from the resource
 * cmap/Adobe-CNS1/Adobe-CNS1-UCS2.
 */
class CidToUnicodeTableC1 {
	private static final String collectionName = "Adobe-CNS1";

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
