/*
 * Maps byte strings to CIDs for a character collection. parse returns an identity map for the
 * Identity names. For other names it builds a 256-way trie from a compiled table chosen by
 * collection, and returns null when no table is found. Each trie slot holds either an Integer CID
 * or a nested Object[256] for the next byte; getCID follows bytes from a position until it reaches
 * an Integer and reports how many bytes it used. Names ending in "-V", and Identity-V, give
 * writing mode 1.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Arrays;

/**********************************************************************
 * CMap
 **********************************************************************/

class CMap {

	// reader functions
	static CMap parse(CMapCache cache, String collection, String cMapName) {
		CMap cMap = null;
		if (cMapName.equals("Identity") || cMapName.equals("Identity-H")) {
			return new CMap(collection, cMapName, 0);
		} else if (cMapName.equals("Identity-V")) {
			return new CMap(collection, cMapName, 1);
		} else {
			char[][] cmapToCidTable = null;
			if (collection.equals("Adobe-GB1")) {
				cmapToCidTable = CmapToCidTableG1.getCmapToCidTable(cMapName);
			} else if (collection.equals("Adobe-CNS1")) {
				cmapToCidTable = CmapToCidTableC1.getCmapToCidTable(cMapName);
			} else if (collection.equals("Adobe-Japan1")) {
				cmapToCidTable = CmapToCidTableJ1.getCmapToCidTable(cMapName);
			} else if (collection.equals("Adobe-Korea1")) {
				cmapToCidTable = CmapToCidTableK1.getCmapToCidTable(cMapName);
			}

			// An unknown collection, or a name with no table, leaves cMap null.
			if (cmapToCidTable != null) {
				cMap = new CMap(collection, cMapName, cmapToCidTable);
			}
		}
		return cMap;
	}

	/**
	 * The parser checks the same bounds with character literals: ')' is 41, '*' is 42, 'T' is 84
	 * and 'U' is 85.
	 */
	static final int CMAP_VECTOR = 0;
	static final int CMAP_ZERO_RUN = 1;
	static final int CMAP_ZERO_RUN_END = 41;
	static final int CMAP_INC_RUN = 'U' - 43;
	static final int CMAP_INC_RUN_END = 84;
	static final int CMAP_LITERAL_RUN = 'U';
	static final int CMAP_LITERAL_RUN_END = 0x7f;
	
	
	/* control values in a cmap-to-cid table:
	 *   0        nested vector of 256 entries follows
	 *   1-41     run of zero cids (1: run length follows)
	 *   42-84    run of increasing cids, first cid follows (42: run length first)
	 *   85-127   literal cids follow (85: count first)
	 */

	private String collection;
	private String cMapName;
	private int wMode;
	/**
	 * Null for identity maps; otherwise the top Object[256] level of the trie.
	 */
	Object vector;

	private CMap(String collection, String cMapName) {
		this.collection = collection;
		this.cMapName = cMapName;
		wMode = 0;
		Object[] vv = new Object[256];
		vector = vv;
		Arrays.fill(vv, new Integer(0));
	}

	private CMap(String collection, String cMapName, char[][] cmapToCidTable) {
		this.collection = collection;
		this.cMapName = cMapName;
		wMode = 0;
		Object[] vv = new Object[256];
		vector = vv;
		Arrays.fill(vv, new Integer(0));

		if (cMapName.endsWith("-V")) {
			wMode = 1;
		}

		for (int i = 0; i < cmapToCidTable.length; ++i) {
			// Every table is merged into the same trie, and each is read starting at index 1 of
			// its char array.
			parseCmapToCidTable(cmapToCidTable[i], 1, vv);
		}
	}

	private CMap(String collection, String cMapName, int n) {
		this.collection = collection;
		this.cMapName = cMapName;
		wMode = n;
		vector = null;
	}

	/**
	 * Sets all 256 slots of vecIn from the control stream starting at pos and returns the position
	 * after what it read, so a parent call carries on where its nested call stopped.
	 */
	private int parseCmapToCidTable(char[] cmapToCidTable, int pos, Object[] vecIn) {
		int cid;
		int i = 0, n;
		int chCtrl;
		Object[] vec2;
		int j;
		Integer zeroCid;

		zeroCid = new Integer(0);
		while (i < 256) {
			chCtrl = (char) cmapToCidTable[pos++];
			if (chCtrl == 0) {
				vec2 = null;
				// An existing nested vector is reused, so several tables can add codes under the
				// same prefix.
				if (vecIn[i] instanceof Object[]) {
					vec2 = (Object[]) vecIn[i];
				} else {
					vec2 = new Object[256];
				}
				pos = parseCmapToCidTable(cmapToCidTable, pos, vec2);
				vecIn[i++] = vec2;
			} else if (chCtrl >= 1 && chCtrl <= ')') {
				if (chCtrl == 1) {
					n = (char) cmapToCidTable[pos++];
				} else {
					n = chCtrl - 1;
				}
				
				for (j = 0; j < n; ++j) {
					// Zero runs fill only empty slots, so CIDs set by an earlier table are kept;
					// e.g. control 3 covers two slots.
					if (vecIn[i] == null) {
						vecIn[i] = zeroCid;
					}
					++i;
				}
			} else if (chCtrl >= '*' && chCtrl <= 'T') {
				if (chCtrl == '*') {
					n = (char) cmapToCidTable[pos++];
				} else {
					// E.g. control '-' (45) gives n = 3, and a first cid c fills three slots with
					// c, c+1 and c+2.
					n = chCtrl - '*';
				}
				cid = (char) cmapToCidTable[pos++];
				for (j = 0; j < n; ++j) {
					vecIn[i++] = new Integer(cid++);
				}
			} else if (chCtrl >= 'U' && chCtrl <= 127) {
				if (chCtrl == 'U') {
					n = (char) cmapToCidTable[pos++];
				} else {
					// E.g. control 'W' (87) gives n = 2, and the next two chars are the CIDs.
					n = chCtrl - 'U';
				}
				for (j = 0; j < n; ++j) {
					vecIn[i++] = new Integer((char) cmapToCidTable[pos++]);
				}
			}
		}
		return pos;
	}

	String getCollection() {
		return collection;
	}

	boolean match(String collectionA, String cMapNameA) {
		return collection.equals(collectionA) && cMapName.equals(cMapNameA);
	}

	CIDMapping getCID(String hex, int pos) {
		int b;
		Object vecIn;
		int i;

		// Identity maps read two bytes, high byte first; e.g. chars 0x01, 0x2C give CID 300 with
		// length 2, and fewer than two bytes give CID 0.
		if ((vecIn = vector) == null) { // identity encoding
			if (hex.length() - pos < 2) {
				return new CIDMapping(hex.length() - pos, 0);
			}
			return new CIDMapping(2, ((hex.charAt(pos) & 0xff) << 8) + (hex.charAt(pos + 1) & 0xff));
		} else {
			i = pos;
			while (i < hex.length()) {
				// Only the low byte of each char is used.
				b = hex.charAt(i++) & 0xff;
				Object vecOut = null;
				// E.g. if slot 0x81 holds a nested vector whose slot 0x40 holds 633, the code 0x81
				// 0x40 maps to CID 633 with length 2.
				if ((vecOut = ((Object[]) vecIn)[b]) instanceof Integer) {
					return new CIDMapping(i - pos, ((Integer) vecOut).intValue());
				}
				vecIn = vecOut;
			}
		}
		// Running out of bytes before reaching a CID returns CID 0, with all remaining bytes as
		// the length.
		return new CIDMapping(hex.length() - pos, 0);
	}

	int getWMode() {
		return wMode;
	}

	/**********************************************************************
	 * CIDMapping - return object for getCID
	 **********************************************************************/

	static class CIDMapping {
		/**
		 * codeLength is the number of bytes consumed; cid is the mapped CID.
		 */
		int codeLength;
		int cid;

		CIDMapping(int n, int cidA) {
			codeLength = n;
			cid = cidA;
		}
	}
}
