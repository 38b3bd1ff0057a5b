package com.cylevex.pdf.lib.pdf;

import java.util.Hashtable;

/**
 * Predefined CMaps of the Adobe-GB1 collection, read and converted by CmapToCidTableC1.getTable.
 */
class CmapToCidTableG1 {
	private static final String cMapNames[] = { "UniGB-UCS2-H", "UniGB-UCS2-V" };
	private static final Hashtable<String, char[][]> tables = new Hashtable<String, char[][]>();

	/**
	 * Returns the tables of a shipped CMap, or null for any other name.
	 */
	static char[][] getCmapToCidTable(String cMapName) {
		return CmapToCidTableC1.getTable("Adobe-GB1", cMapNames, tables, cMapName);
	}
}
