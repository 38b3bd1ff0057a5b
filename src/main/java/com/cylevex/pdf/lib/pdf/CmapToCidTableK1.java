package com.cylevex.pdf.lib.pdf;

import java.util.Hashtable;

/**
 * Predefined CMaps of the Adobe-Korea1 collection, read and converted by CmapToCidTableC1.getTable.
 */
class CmapToCidTableK1 {
	private static final String cMapNames[] = { "UniKS-UCS2-H", "UniKS-UCS2-V" };
	private static final Hashtable<String, char[][]> tables = new Hashtable<String, char[][]>();

	/**
	 * Returns the tables of a shipped CMap, or null for any other name.
	 */
	static char[][] getCmapToCidTable(String cMapName) {
		return CmapToCidTableC1.getTable("Adobe-Korea1", cMapNames, tables, cMapName);
	}
}
