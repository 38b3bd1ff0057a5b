package com.cylevex.pdf.lib.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Predefined CMaps of the Adobe-CNS1 collection. Each is read from its resource file
 * cmap/<collection>/<name> and converted into the control layout CMap reads (see
 * CMap.parseCmapToCidTable). getTable, the reader and converter, is shared by the other three
 * CmapToCidTable classes.
 */
class CmapToCidTableC1 {
	private static final String cMapNames[] = { "UniCNS-UCS2-H", "UniCNS-UCS2-V" };
	private static final Hashtable<String, char[][]> tables = new Hashtable<String, char[][]>();

	/**
	 * Returns the tables of a shipped CMap, or null for any other name.
	 */
	static char[][] getCmapToCidTable(String cMapName) {
		return getTable("Adobe-CNS1", cMapNames, tables, cMapName);
	}

	/**
	 * Returns the tables of one of the CMaps in cMapNames: the tables of the CMap it names with
	 * usecmap first, then its own, so that CMap lays its own mappings over the used ones. Each
	 * CMap is converted once and kept in tables. null for a name not in cMapNames or a file that
	 * can't be read.
	 */
	static synchronized char[][] getTable(String collection, String cMapNames[],
			Hashtable<String, char[][]> tables, String cMapName) {
		boolean shipped = false;
		for (int i = 0; i < cMapNames.length; ++i) {
			if (cMapNames[i].equals(cMapName)) {
				shipped = true;
			}
		}
		if (!shipped) {
			return null;
		}
		char[][] table = tables.get(cMapName);
		if (table != null) {
			return table;
		}
		byte buf[] = readResource("cmap/" + collection + "/" + cMapName);
		if (buf == null) {
			PDFError.error(-1, "Couldn't find '" + cMapName + "' CMap file for '" + collection + "' collection");
			return null;
		}

		Vector<char[]> used = new Vector<char[]>();
		Object top[] = new Object[256];
		Vector<long[]> notdefs = new Vector<long[]>();
		CharCodeToUnicode.CMapTokenizer t = new CharCodeToUnicode.CMapTokenizer(buf);
		Object tok, prev = null;
		while ((tok = t.next()) != null) {
			if ("usecmap".equals(tok)) {
				if (!(prev instanceof String) || !((String) prev).startsWith("/")) {
					return null;
				}
				char[][] usedTables = getTable(collection, cMapNames, tables, ((String) prev).substring(1));
				if (usedTables == null) {
					return null;
				}
				for (int i = 0; i < usedTables.length; ++i) {
					used.add(usedTables[i]);
				}
			} else if ("begincodespacerange".equals(tok)) {
				Object lo, hi;
				while ((lo = t.next()) instanceof byte[] && (hi = t.next()) instanceof byte[]) {
					if (((byte[]) lo).length == ((byte[]) hi).length) {
						addCodeSpace(top, (byte[]) lo, (byte[]) hi, 0);
					}
				}
			} else if ("begincidrange".equals(tok) || "begincidchar".equals(tok)
					|| "beginnotdefrange".equals(tok) || "beginnotdefchar".equals(tok)) {
				boolean range = ((String) tok).endsWith("range");
				boolean notdef = ((String) tok).startsWith("beginnotdef");
				Object lo, hi, cid;
				while ((lo = t.next()) instanceof byte[]) {
					hi = lo;
					if (range && !((hi = t.next()) instanceof byte[])) {
						break;
					}
					cid = t.next();
					int nBytes = ((byte[]) lo).length;
					long first, last;
					int cidA;
					try {
						cidA = Integer.parseInt((String) cid);
					} catch (Exception e) {
						break;
					}
					if (nBytes == 0 || nBytes > 4 || ((byte[]) hi).length != nBytes) {
						continue;
					}
					first = CharCodeToUnicode.getCode((byte[]) lo);
					last = CharCodeToUnicode.getCode((byte[]) hi);
					if (notdef) {
						// applied after the cid mappings, to the codes they leave unset
						notdefs.add(new long[] { first, last, cidA, nBytes });
					} else {
						for (long code = first; code <= last; ++code) {
							setCID(top, code, nBytes, cidA + (int) (code - first), false);
						}
					}
				}
			}
			prev = tok;
		}
		for (int i = 0; i < notdefs.size(); ++i) {
			long nd[] = notdefs.get(i);
			for (long code = nd[0]; code <= nd[1]; ++code) {
				setCID(top, code, (int) nd[3], (int) nd[2], true);
			}
		}

		// index 0 of a table is not read by CMap
		StringBuilder sb = new StringBuilder();
		sb.append((char) 0);
		encode(top, sb);
		char own[] = new char[sb.length()];
		sb.getChars(0, sb.length(), own, 0);
		used.add(own);
		table = new char[used.size()][];
		used.toArray(table);
		tables.put(cMapName, table);
		return table;
	}

	/**
	 * The bytes of a resource beside this class; null when it can't be read.
	 */
	static byte[] readResource(String name) {
		InputStream in = CmapToCidTableC1.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte b[] = new byte[8192];
		int n;
		try {
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return out.toByteArray();
	}

	/**
	 * Makes the nested vectors of a codespace range, so that every byte but the last of a code
	 * in it leads one level down; the codes themselves stay unset.
	 */
	private static void addCodeSpace(Object vec[], byte lo[], byte hi[], int k) {
		if (k + 1 >= lo.length) {
			return;
		}
		for (int b = lo[k] & 0xff; b <= (hi[k] & 0xff); ++b) {
			if (!(vec[b] instanceof Object[])) {
				vec[b] = new Object[256];
			}
			addCodeSpace((Object[]) vec[b], lo, hi, k + 1);
		}
	}

	/**
	 * Sets the cid of an nBytes code, making nested vectors as needed; with onlyUnset a cid
	 * already set is kept.
	 */
	private static void setCID(Object top[], long code, int nBytes, int cid, boolean onlyUnset) {
		Object vec[] = top;
		for (int k = nBytes - 1; k > 0; --k) {
			int b = (int) (code >> (8 * k)) & 0xff;
			if (!(vec[b] instanceof Object[])) {
				vec[b] = new Object[256];
			}
			vec = (Object[]) vec[b];
		}
		int b = (int) code & 0xff;
		if (vec[b] instanceof Object[] || (onlyUnset && vec[b] != null)) {
			return;
		}
		vec[b] = Integer.valueOf(cid);
	}

	/**
	 * Length of the run of increasing cids starting at index i of vec.
	 */
	private static int incRun(Object vec[], int i) {
		if (!(vec[i] instanceof Integer)) {
			return 0;
		}
		int cid = ((Integer) vec[i]).intValue();
		int n = 1;
		while (i + n < 256 && vec[i + n] instanceof Integer && ((Integer) vec[i + n]).intValue() == cid + n) {
			++n;
		}
		return n;
	}

	/**
	 * Writes one 256-entry level in the control layout: CMAP_VECTOR and the nested level for a
	 * vector, zero runs for unset entries (they keep whatever an earlier table set), increasing
	 * runs as count and first cid, and literal runs of the remaining cids.
	 */
	private static void encode(Object vec[], StringBuilder sb) {
		int i = 0;
		while (i < 256) {
			if (vec[i] instanceof Object[]) {
				sb.append((char) CMap.CMAP_VECTOR);
				encode((Object[]) vec[i], sb);
				++i;
			} else if (vec[i] == null) {
				int n = 1;
				while (i + n < 256 && vec[i + n] == null) {
					++n;
				}
				if (n <= CMap.CMAP_ZERO_RUN_END - CMap.CMAP_ZERO_RUN) {
					sb.append((char) (CMap.CMAP_ZERO_RUN + n));
				} else {
					sb.append((char) CMap.CMAP_ZERO_RUN).append((char) n);
				}
				i += n;
			} else {
				int n = incRun(vec, i);
				if (n >= 2) {
					if (n <= CMap.CMAP_INC_RUN_END - CMap.CMAP_INC_RUN) {
						sb.append((char) (CMap.CMAP_INC_RUN + n));
					} else {
						sb.append((char) CMap.CMAP_INC_RUN).append((char) n);
					}
					sb.append((char) ((Integer) vec[i]).intValue());
				} else {
					n = 1;
					while (i + n < 256 && vec[i + n] instanceof Integer && incRun(vec, i + n) < 2) {
						++n;
					}
					if (n <= CMap.CMAP_LITERAL_RUN_END - CMap.CMAP_LITERAL_RUN) {
						sb.append((char) (CMap.CMAP_LITERAL_RUN + n));
					} else {
						sb.append((char) CMap.CMAP_LITERAL_RUN).append((char) n);
					}
					for (int j = 0; j < n; ++j) {
						sb.append((char) ((Integer) vec[i + j]).intValue());
					}
				}
				i += n;
			}
		}
	}
}
