package com.cylevex.pdf.lib.pdf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Maps character codes (or CIDs) to Unicode code points. A code maps to one code point in map[]
 * (0 = no mapping) or, for ligatures and the like, to several code points kept in sMap.
 * <p>
 * A map read from a font's /ToUnicode stream is tagged with the stream's reference; a
 * collection's CID-to-Unicode table and a unicodeToUnicode file are tagged with the collection
 * or file name. CharCodeToUnicodeCache finds a map again by these tags through match.
 */
public class CharCodeToUnicode {
	private String tag;
	private PDFRef ref;
	private int map[];
	private Hashtable<Integer, int[]> sMap;

	private CharCodeToUnicode(String tagA, PDFRef refA, int mapA[]) {
		tag = tagA;
		ref = refA;
		map = mapA;
		sMap = null;
	}

	/**
	 * Parses a ToUnicode CMap. Codes of nBits bits or more are ignored. Never returns null; a
	 * stream with no usable mappings gives an empty map.
	 */
	public static CharCodeToUnicode parseCMap(PDFRef ref, byte buf[], int nBits) {
		CharCodeToUnicode ctu = new CharCodeToUnicode(null, ref, new int[256]);
		ctu.parseCMap1(buf, nBits);
		return ctu;
	}

	/**
	 * Adds the mappings of a ToUnicode CMap to this map; they replace the ones already set for
	 * the same codes.
	 */
	public void mergeCMap(byte buf[], int nBits) {
		parseCMap1(buf, nBits);
	}

	/**
	 * Reads a unicodeToUnicode file: each line holds a hex code followed by one or more hex
	 * Unicode values, e.g. "f701 0041". Returns null when the file can't be opened.
	 */
	public static CharCodeToUnicode parseUnicodeToUnicode(String fileName) {
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));
		} catch (FileNotFoundException e) {
			PDFError.error(-1, "Couldn't open unicodeToUnicode file '" + fileName + "'");
			return null;
		} catch (IOException e) {
			PDFError.error(-1, e.getMessage());
			return null;
		}
		CharCodeToUnicode ctu = new CharCodeToUnicode(fileName, null, new int[256]);
		int u[] = new int[8];
		int line = 1;
		try {
			String buf;
			while ((buf = in.readLine()) != null) {
				StringTokenizer tok = new StringTokenizer(buf, " \t\r\n");
				if (tok.countTokens() >= 2) {
					try {
						int code = Integer.parseInt(tok.nextToken(), 16);
						int n = 0;
						while (tok.hasMoreTokens() && n < u.length) {
							u[n++] = Integer.parseInt(tok.nextToken(), 16);
						}
						ctu.setMapping(code, u, n);
					} catch (NumberFormatException e) {
						PDFError.error(-1, "Bad line in unicodeToUnicode file (" + fileName + ":" + line + ")");
					}
				} else if (tok.countTokens() == 1) {
					PDFError.error(-1, "Bad line in unicodeToUnicode file (" + fileName + ":" + line + ")");
				}
				++line;
			}
		} catch (IOException e) {
			PDFError.error(-1, e.getMessage());
		}
		try {
			in.close();
		} catch (IOException e) {
		}
		return ctu;
	}

	/**
	 * Reads a collection's CID-to-Unicode CMap, shipped as the resource
	 * cmap/<collection>/<collection>-UCS2 (CIDs as 2-byte codes mapped to UCS-2). The map is tagged
	 * with the collection. Returns null when the resource can't be read. Used by the
	 * CidToUnicodeTable classes.
	 */
	static CharCodeToUnicode parseCIDToUnicode(String collection) {
		byte buf[] = CmapToCidTableC1.readResource("cmap/" + collection + "/" + collection + "-UCS2");
		if (buf == null) {
			PDFError.error(-1, "Couldn't find the CID-to-Unicode CMap for the '" + collection + "' collection");
			return null;
		}
		CharCodeToUnicode ctu = parseCMap(null, buf, 16);
		ctu.tag = collection;
		return ctu;
	}

	/**
	 * The 8-bit map of a simple font: toUnicode has one code point per code, 0 for none.
	 */
	public static CharCodeToUnicode make8BitToUnicode(int toUnicode[]) {
		int mapA[] = new int[256];
		System.arraycopy(toUnicode, 0, mapA, 0, Math.min(256, toUnicode.length));
		return new CharCodeToUnicode(null, null, mapA);
	}

	/**
	 * True when both the collection (or file name) and the stream reference equal this map's
	 * tags; either may be null.
	 */
	public boolean match(String collection, PDFRef refA) {
		if (tag == null ? collection != null : !tag.equals(collection)) {
			return false;
		}
		return ref == null ? refA == null : ref.equals(refA);
	}

	/**
	 * Number of codes the map covers: codes 0 .. getLength() - 1.
	 */
	public int getLength() {
		return map.length;
	}

	/**
	 * Maps one code: stores its code points in u (at most u.length) and returns how many; 0 when
	 * the code has no mapping.
	 */
	public int mapToUnicode(int code, int u[]) {
		if (code < 0 || code >= map.length) {
			return 0;
		}
		if (map[code] != 0) {
			u[0] = map[code];
			return 1;
		}
		if (sMap != null) {
			int s[] = sMap.get(code);
			if (s != null) {
				int n = Math.min(s.length, u.length);
				System.arraycopy(s, 0, u, 0, n);
				return n;
			}
		}
		return 0;
	}

	/**
	 * Sets the mapping of one code to the first len code points of u; len 0 removes it.
	 */
	public void setMapping(int code, int u[], int len) {
		if (code < 0) {
			return;
		}
		if (code >= map.length) {
			int map2[] = new int[(code + 256) & ~255];
			System.arraycopy(map, 0, map2, 0, map.length);
			map = map2;
		}
		if (len == 1) {
			map[code] = u[0];
			if (sMap != null) {
				sMap.remove(code);
			}
		} else {
			map[code] = 0;
			if (len > 1) {
				if (sMap == null) {
					sMap = new Hashtable<Integer, int[]>();
				}
				int s[] = new int[len];
				System.arraycopy(u, 0, s, 0, len);
				sMap.put(code, s);
			} else if (sMap != null) {
				sMap.remove(code);
			}
		}
	}

	/**
	 * Passes each code's first Unicode value through utu (a font's unicodeToUnicode map); where
	 * utu maps it, the result replaces the code's whole mapping.
	 */
	void remap(CharCodeToUnicode utu) {
		int u[] = new int[8];
		for (int code = 0; code < map.length; ++code) {
			int n = mapToUnicode(code, u);
			if (n >= 1 && (n = utu.mapToUnicode(u[0], u)) >= 1) {
				setMapping(code, u, n);
			}
		}
	}

	/**
	 * Reverse lookup: the lowest code that maps to the single code point unicode, or 0 when none
	 * does.
	 */
	public int mapToCharCode(int unicode) {
		for (int code = 0; code < map.length; ++code) {
			if (map[code] == unicode) {
				return code;
			}
		}
		return 0;
	}

	/**
	 * Reads the bfchar, bfrange, cidchar and cidrange sections of a ToUnicode CMap; the
	 * codespace ranges and usecmap are not needed for this and are skipped.
	 */
	private void parseCMap1(byte buf[], int nBits) {
		CMapTokenizer t = new CMapTokenizer(buf);
		long maxCode = (1L << nBits) - 1;
		int u[] = new int[8];
		Object tok;

		while ((tok = t.next()) != null) {
			if ("beginbfchar".equals(tok)) {
				for (;;) {
					Object src = t.next();
					if (!(src instanceof byte[])) {
						break;
					}
					Object dst = t.next();
					if (dst instanceof byte[]) {
						long code = getCode((byte[]) src);
						if (code >= 0 && code <= maxCode) {
							int n = decodeUTF16((byte[]) dst, 0, u);
							setMapping((int) code, u, n);
						}
					} else if (!(dst instanceof String) || !((String) dst).startsWith("/")) {
						// a glyph name as destination is skipped; anything else ends the section
						break;
					}
				}
			} else if ("beginbfrange".equals(tok)) {
				for (;;) {
					Object src1 = t.next();
					if (!(src1 instanceof byte[])) {
						break;
					}
					Object src2 = t.next();
					if (!(src2 instanceof byte[])) {
						break;
					}
					long lo = getCode((byte[]) src1);
					long hi = getCode((byte[]) src2);
					if (hi > maxCode) {
						hi = maxCode;
					}
					Object dst = t.next();
					if (dst instanceof byte[]) {
						if (lo >= 0) {
							for (long code = lo; code <= hi; ++code) {
								int n = decodeUTF16((byte[]) dst, (int) (code - lo), u);
								setMapping((int) code, u, n);
							}
						}
					} else if ("[".equals(dst)) {
						// one destination string per code, from lo on
						long code = lo;
						while ((dst = t.next()) instanceof byte[]) {
							if (code >= 0 && code <= hi) {
								int n = decodeUTF16((byte[]) dst, 0, u);
								setMapping((int) code, u, n);
							}
							++code;
						}
						if (!"]".equals(dst)) {
							break;
						}
					} else {
						break;
					}
				}
			} else if ("begincidchar".equals(tok) || "begincidrange".equals(tok)) {
				// in a ToUnicode CMap the integer destination is taken as the Unicode value
				boolean range = "begincidrange".equals(tok);
				for (;;) {
					Object src1 = t.next();
					if (!(src1 instanceof byte[])) {
						break;
					}
					Object src2 = src1;
					if (range && !((src2 = t.next()) instanceof byte[])) {
						break;
					}
					Object dst = t.next();
					int uStart;
					try {
						uStart = Integer.parseInt((String) dst);
					} catch (Exception e) {
						break;
					}
					long lo = getCode((byte[]) src1);
					long hi = getCode((byte[]) src2);
					if (hi > maxCode) {
						hi = maxCode;
					}
					if (lo >= 0) {
						for (long code = lo; code <= hi; ++code) {
							u[0] = uStart + (int) (code - lo);
							setMapping((int) code, u, 1);
						}
					}
				}
			}
		}
	}

	/**
	 * The big-endian value of a source code string; -1 when it is empty or longer than 4 bytes.
	 */
	static long getCode(byte s[]) {
		if (s.length == 0 || s.length > 4) {
			return -1;
		}
		long code = 0;
		for (int i = 0; i < s.length; ++i) {
			code = (code << 8) + (s[i] & 0xff);
		}
		return code;
	}

	/**
	 * Decodes a destination string as UTF-16BE (a single byte is taken as one value) into code
	 * points, surrogate pairs joined. inc is added to the last 16-bit unit first, as bfrange
	 * does for each code after the first. Returns the number of code points stored in u.
	 */
	private static int decodeUTF16(byte s[], int inc, int u[]) {
		int nUnits = (s.length + 1) / 2;
		if (nUnits == 0) {
			return 0;
		}
		int units[] = new int[nUnits];
		if (s.length == 1) {
			units[0] = s[0] & 0xff;
		} else {
			for (int i = 0; i < nUnits; ++i) {
				if (2 * i + 1 < s.length) {
					units[i] = ((s[2 * i] & 0xff) << 8) + (s[2 * i + 1] & 0xff);
				} else {
					units[i] = s[2 * i] & 0xff;
				}
			}
		}
		units[nUnits - 1] += inc;
		int n = 0;
		for (int i = 0; i < nUnits && n < u.length; ++i) {
			int c = units[i];
			if (c >= 0xd800 && c <= 0xdbff && i + 1 < nUnits && units[i + 1] >= 0xdc00
					&& units[i + 1] <= 0xdfff) {
				c = 0x10000 + ((c - 0xd800) << 10) + (units[i + 1] - 0xdc00);
				++i;
			}
			u[n++] = c;
		}
		return n;
	}

	/**********************************************************************
	 * CMapTokenizer - the Lexer's tokens of CMap text in the form the CMap readers take; also
	 * read by CmapToCidTableC1
	 **********************************************************************/

	static class CMapTokenizer {
		private Lexer lexer;
		private PDFObject obj = new PDFObject();

		CMapTokenizer(byte buf[]) {
			lexer = new Lexer(null, new MemStream(buf, 0, buf.length, null));
		}

		/**
		 * Returns the next token: a byte[] for a hex or literal string, a String for anything
		 * else (numbers, names with their '/', keywords, and the delimiters "[", "]", "{", "}",
		 * "<<", ">>"), or null at the end.
		 */
		Object next() {
			lexer.getObj(obj);
			switch (obj.type) {
			case PDFObject.PDFOBJ_EOF:
				return null;
			case PDFObject.PDFOBJ_PDFSTRING:
				return ((PDFString) obj.obj).getString().getBytes(StandardCharsets.ISO_8859_1);
			case PDFObject.PDFOBJ_INTEGER:
				return Integer.toString(obj.intNum);
			case PDFObject.PDFOBJ_FLOAT:
				return Float.toString(obj.floatNum);
			default:
				return String.valueOf(obj.obj);
			}
		}
	}
}
