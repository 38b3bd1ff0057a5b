package com.cylevex.pdf.lib.pdf;

import java.util.Hashtable;

/**
 * Predefined CMaps of the Adobe-Japan1 collection, read and converted by CmapToCidTableC1.getTable.
 */
class CmapToCidTableJ1 {
	private static final String cMapNames[] = { "UniJIS-UCS2-H", "UniJIS-UCS2-V" };
	private static final Hashtable<String, char[][]> tables = new Hashtable<String, char[][]>();

	/**
	 * Returns the tables of a shipped CMap, or null for any other name.
	 */
	static char[][] getCmapToCidTable(String cMapName) {
		return CmapToCidTableC1.getTable("Adobe-Japan1", cMapNames, tables, cMapName);
	}
}
