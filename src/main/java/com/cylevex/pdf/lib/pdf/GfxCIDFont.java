/*
 * Builds the metrics and character mappings of a composite (Type 0) PDF font from its first
 * descendant font dictionary, then answers per-character queries during text layout. The
 * constructor resolves the descendant subtype, the CIDSystemInfo collection, a ToUnicode map, the
 * encoding CMap, a CIDToGIDMap stream and the W, DW, W2 and DW2 width tables, storing widths as
 * CID ranges sorted by their first CID. getNextChar and getGlyphWidths decode codes through the
 * CMap, or read raw two-byte big-endian codes when there is none, and binary-search those sorted
 * ranges for advances and vertical origins. Clones share the CMap, Unicode map and width tables
 * but get their own copy of the CID-to-GID array.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

class GfxCIDFont extends GfxFont {
	/**
	 * Stays null when GlobalParams has no CMap for the collection and encoding, which switches
	 * getNextChar and getGlyphWidths to their raw two-byte path.
	 */
	private CMap cMap;
	private CIDWidths widths;
	/**
	 * Filled only for CIDFontType2 descendants with a stream map; cidToGIDLen counts the filled
	 * entries and equals the array length.
	 */
	private int[] cidToGID;
	private int cidToGIDLen;

	GfxCIDFont(XRef xref, PDFRef fontRef, String tagA, PDFDict fontDict) throws SyntaxException {
		super(fontRef, tagA);
		PDFDict desFontDict;
		byte buf[] = null;
		String collection;
		PDFStream mapStream;
		Object obj1, cidObj;
		CharCodeToUnicode unicodeToUnicodeA;
		String encName;

		// Defaults in place before the font descriptor is read.
		ascent = 950;
		descent = -350;
		fontBBox[3] = 0;
		fontBBox[2] = 0;
		fontBBox[1] = 0;
		fontBBox[0] = 0;
		cMap = null;

		widths = new CIDWidths();

		cidToGID = null;
		cidToGIDLen = 0;

		// get the descendant font
		if (!((cidObj = fontDict.lookup("/DescendantFonts")) instanceof PDFArray))
			throw new SyntaxException("Missing DescendantFonts entry in Type 0 font");
		// Only the first element of DescendantFonts is used.
		if (!((obj1 = ((PDFArray) cidObj).get(0)) instanceof PDFDict))
			throw new SyntaxException("Bad descendant font in Type 0 font");
		desFontDict = (PDFDict) obj1;

		// get the descendant font type
		if ((cidObj = desFontDict.lookup("/Subtype")) == null)
			throw new SyntaxException("Missing Subtype entry in Type 0 descendant font");
		if (cidObj == "/CIDFontType0")
			type = 8;
		else if (cidObj == "/CIDFontType2")
			type = 11;
		else
			throw new SyntaxException("Unknown Type 0 descendant font type '"
					+ (cidObj instanceof String ? ((String) cidObj) : "???") + "'");

		// get info from font descriptor
		readFontDescriptor(xref, desFontDict);

		// find the substitute font file
		findExtFontFile();

		// get the CIDSystemInfo block
		if (!((cidObj = desFontDict.lookup("/CIDSystemInfo")) instanceof PDFDict))
			throw new SyntaxException("Missing CIDSystemInfo dictionary in Type 0 descendant font");
		Object registry = ((PDFDict) cidObj).lookup("/Registry");
		Object ordering = ((PDFDict) cidObj).lookup("/Ordering");
		if (!(registry instanceof PDFString) || !(ordering instanceof PDFString))
			throw new SyntaxException("Invalid CIDSystemInfo dictionary in Type 0 descendant font");
		// Interned so the later != tests against string literals compare by identity; Registry
		// "Adobe" and Ordering "Japan1" give "Adobe-Japan1".
		collection = (((PDFString) registry).getString() + '-' + ((PDFString) ordering).getString()).intern();

		// look for a ToUnicode CMap
		if ((ctu = readToUnicodeCMap(fontDict, 16, null)) == null && collection != "Adobe-Identity"
				&& collection != "Adobe-UCS")
			ctu = GlobalParams.obj.getCIDToUnicode(collection, null);
		// A name-based Unicode remap is layered onto an existing ToUnicode map, or becomes the map
		// itself when none was found.
		if (this.name != null) {
			if ((unicodeToUnicodeA = GlobalParams.obj.getUnicodeToUnicode(this
							.name)) != null) {
				if (ctu != null) {
					ctu.remap(unicodeToUnicodeA);
				} else {
					ctu = unicodeToUnicodeA;
				}
			}
		}

		// read the CMap
		if ((cidObj = fontDict.lookup("/Encoding")) instanceof String && ((String) cidObj).startsWith("/"))
			encName = ((String) cidObj).substring(1);
		else
			encName = "Identity-H";
		// Absent or non-name /Encoding falls back to Identity-H; a null result leaves cMap null.
		if ((cMap = GlobalParams.obj.getCMap(collection, encName)) == null) {
		}

		// read the CIDToGIDMap
		if (type == 11) {
			// The stream is read whole into a growing buffer, then packed as big-endian 16-bit
			// GIDs indexed by CID.
			if ((cidObj = desFontDict.lookup("/CIDToGIDMap")) instanceof PDFStream) {
				mapStream = (PDFStream) cidObj;
				mapStream.reset();
				int bufIdx = 0;
				try {
					int bufLen = 1024;
					buf = new byte[bufLen];
					int count;
					int n = bufLen;
					// A read shorter than requested marks the end of the stream; a full read
					// doubles capacity, so 1024 full bytes lead to a 2048-byte buffer and a
					// 1024-byte read at offset 1024, then 4096 and a 2048-byte read.
					while (true) {
						count = mapStream.read(buf, bufIdx, n);
						if (count > 0) {
							bufIdx += count;
						}
						if (count < n) {
							break;
						}
						n = bufLen;
						bufLen += n;
						byte[] buf2 = new byte[bufLen];
						System.arraycopy(buf, 0, buf2, 0, bufIdx);
						buf = buf2;
					}
				} catch (IOException e) {
					// use whatever was read before the error
				}
				// A trailing odd byte is dropped: 5 bytes give 2 entries.
				cidToGID = new int[bufIdx / 2];
				for (int i = 0; i + 1 < bufIdx; i += 2) {
					// Bytes 0x01 0x2C give GID 300 for that CID.
					cidToGID[cidToGIDLen++] = ((buf[i] & 0xff) << 8) + (buf[i + 1] & 0xff);
				}
				mapStream.close();
			} else if (cidObj != "/Identity" && cidObj != null) {
				// /Identity or a missing entry leaves cidToGID null.
				PDFError.error(-1, "Invalid CIDToGIDMap entry in CID font");
			}
		}

		// get the default width
		if ((cidObj = desFontDict.lookup("/DW")) instanceof Integer) {
			// A non-integer DW keeps the default 1000.
			widths.defWidth = ((Integer) cidObj).intValue();
		}

		// get the width array
		if ((cidObj = desFontDict.lookup("/W")) instanceof PDFArray) {
			PDFArray a = (PDFArray) cidObj;
			int size = 0;
			// W holds two forms: "first last width" giving one width to a CID range, or "first [w1
			// w2 ...]" giving consecutive CIDs their own widths; anything else is logged and
			// skipped one element at a time.
			for (int i = 0; i + 1 < a.getLength(); ) {
				Object obj2 = a.get(i);
				obj1 = a.get(i + 1);
				// The i + 2 bound makes sure the third element exists before the range form is
				// chosen.
				if (obj2 instanceof Integer && obj1 instanceof Integer && i + 2 < a.getLength()) {
					if ((cidObj = a.get(i + 2)) instanceof Number) {
						// size is the local capacity; it grows by 16 whenever the array is full.
						if (widths.nExceps == size) {
							size += 16;
							WidthExcep[] exceps = new WidthExcep[size];
							if (widths.nExceps > 0) {
								System.arraycopy(widths.exceps, 0,
										exceps, 0, widths.nExceps);
							}
							widths.exceps = exceps;
						}
						widths.exceps[widths.nExceps++] = new WidthExcep(
								(Integer) obj2, (Integer) obj1,
								((Number) cidObj).intValue());
					} else {
						PDFError.error(-1, "Bad widths array in Type 0 font");
					}
					// The triple is skipped even when its width was not a number.
					i += 3;
				} else if (obj2 instanceof Integer && obj1 instanceof PDFArray) {
					PDFArray a2 = (PDFArray) obj1;

					if (widths.nExceps + a2.getLength() > size) {
						// Capacity rounds up to a multiple of 16: 10 existing plus 7 new gives (17
						// + 15) & ~15 = 32.
						size = (widths.nExceps + a2.getLength() + 15) & ~15;
						WidthExcep[] exceps = new WidthExcep[size];
						if (widths.nExceps > 0) {
							System.arraycopy(widths.exceps, 0,
									exceps, 0, widths.nExceps);
						}
						widths.exceps = exceps;
					}
					int c = ((Integer) obj2).intValue();
					for (int j = 0; j < a2.getLength(); ++j) {
						Object obj3;
						if ((obj3 = a2.get(j)) instanceof Number) {
							// Each list entry becomes a single-CID range (c, c).
							widths.exceps[widths.nExceps++] = new WidthExcep(
									c, c, ((Number) obj3).intValue());
							++c;
						} else {
							PDFError.error(-1, "Bad widths array in Type 0 font");
						}
					}
					i += 2;
				} else {
					PDFError.error(-1, "Bad widths array in Type 0 font");
					++i;
				}
			}
			if (widths.nExceps > 0) {
				// Sorting by first CID is what lets getNextChar and getGlyphWidths binary-search
				// the ranges.
				Arrays.sort(widths.exceps, 0, widths.nExceps,
						new CmpWidthExcep());
			}
		}

		// for vertical writing: get the default metrics
		if ((cidObj = desFontDict.lookup("/DW2")) instanceof PDFArray &&
				((PDFArray) cidObj).getLength() == 2) {
			// DW2 is used only with exactly two entries: vertical origin y, then vertical advance;
			// defaults are 880 and -1000.
			PDFArray a = (PDFArray) cidObj;
			if ((obj1 = a.get(0)) instanceof Number) {
				widths.defVY = ((Number) obj1).intValue();
			}
			if ((obj1 = a.get(1)) instanceof Number) {
				widths.defHeight = ((Number) obj1).intValue();
			}
		}

		// for vertical writing: get the W2 array
		if ((cidObj = desFontDict.lookup("/W2")) instanceof PDFArray) {
			PDFArray a = (PDFArray) cidObj;
			int i = 0, j, size = 0;
			// W2 mirrors W, but the range form carries five numbers (first, last, height, vx, vy)
			// and the list form three numbers per CID.
			while (i + 1 < a.getLength()) {
				Object obj2 = a.get(i);
				obj1 = a.get(i + 1);
				if (obj2 instanceof Integer && obj1 instanceof Integer &&
						i + 4 < a.getLength()) {
					Object obj3, obj4;
					if ((obj4 = a.get(i + 2)) instanceof Number &&
							(cidObj = a.get(i + 3)) instanceof Number &&
							(obj3 = a.get(i + 4)) instanceof Number) {
						if (widths.nExcepsV == size) {
							size += 16;
							WidthExcepV[] excepsV = new WidthExcepV[size];
							if (widths.nExcepsV > 0) {
								System.arraycopy(widths.excepsV, 0,
										excepsV, 0,
										widths.nExcepsV);
							}
							widths.excepsV = excepsV;
						}
						widths.excepsV[widths.nExcepsV++] =
								new WidthExcepV((Integer) obj2, (Integer) obj1,
										((Number) obj4).intValue(),
										((Number) cidObj).intValue(),
										((Number) obj3).intValue());
					} else {
						PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
					}
					i += 5;
				} else if (obj2 instanceof Integer && obj1 instanceof PDFArray) {
					PDFArray a2 = (PDFArray) obj1;
					// Each CID in the list consumes three numbers, so capacity grows by length /
					// 3; an incomplete trailing group is ignored by the inner loop bound.
					if (widths.nExcepsV + a2.getLength() / 3 > size) {
						size = (widths.nExcepsV + a2.getLength() / 3 + 15) &
								~15;
						WidthExcepV[] excepsV = new WidthExcepV[size];
						if (widths.nExcepsV > 0) {
							System.arraycopy(widths.excepsV, 0,
									excepsV, 0, widths.nExcepsV);
						}
						widths.excepsV = excepsV;
					}
					int c = ((Integer) obj2).intValue();
					for (j = 0; j + 2 < a2.getLength(); j += 3) {
						Object obj3;
						if ((obj1 = a2.get(j)) instanceof Number &&
								(cidObj = a2.get(j + 1)) instanceof Number &&
								(obj3 = a2.get(j + 2)) instanceof Number) {
							widths.excepsV[widths.nExcepsV++] =
									new WidthExcepV(c, c,
											((Number) obj1).intValue(),
											((Number) cidObj).intValue(),
											((Number) obj3).intValue());
							++c;
						} else {
							PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
						}
					}
					i += 2;
				} else {
					PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
					++i;
				}
			}
			if (widths.nExcepsV > 0) {
				Arrays.sort(widths.excepsV, 0, widths.nExcepsV,
						new CmpWidthExcepV());
			}
		}
	}

	public boolean isCIDFont() {
		return true;
	}

	/**
	 * Decodes one character at pos and fills gfc with its code, Unicode, byte count, advance and
	 * origin; with a CMap the CMap decides the code length and CID, otherwise two bytes are read
	 * big-endian, and when fewer than two remain they are consumed with code 0.
	 */
	void getNextChar(GfxFontChar gfc, String s, int pos, int len) {
		CMap.CIDMapping cmapping;

		int code;
		int cid;
		int nBytes = 0;
		int wMode;
		if (cMap == null) {
			if (len >= 2) {
				nBytes = 2;
				code = ((s.charAt(pos) & 0xff) << 8) + (s.charAt(pos + 1) & 0xff);
			} else {
				nBytes = len;
				code = 0;
			}
			cid = code;
			gfc.code = cid;
			// Without a CMap the Unicode value is the raw code itself.
			gfc.u[0] = cid;
			gfc.uLen = 1;
			wMode = 0;
			gfc.dx = widths.defWidth;
			gfc.originY = gfc.originX = gfc.dy = 0;
			// without a CMap the width lookup uses the code shifted by 31
			code -= 31;
		} else {
			cmapping = cMap.getCID(s, pos);
			code = (cid = cmapping.cid);
			gfc.code = cid;
			nBytes = cmapping.codeLength;
			if (ctu != null) {
				gfc.uLen = ctu.mapToUnicode(cid, gfc.u);
			} else {
				gfc.uLen = 0; // no unicode
			}
			wMode = cMap.getWMode();
		}
		gfc.n = nBytes;

		// horizontal
		int dx, dxy, originXX, originYY;
		// Binary search finds the last range whose first is at most code, and its width applies
		// only if code is within its last; with ranges [1..1 w500] and [10..20 w600], code 15 ends
		// on index 1 and gets 600, while code 5 ends on index 0, exceeds last 1, and keeps the
		// default.
		if (wMode == 0) {
			dx = widths.defWidth;
			dxy = originXX = originYY = 0;
			// Codes below the first range skip the search and keep the default width.
			if (widths.nExceps > 0 && code >= widths.exceps[0].first) {
				int pcidSet = 0, ucidSet = widths.nExceps;
				while (ucidSet - pcidSet > 1) {
					int m = (pcidSet + ucidSet) / 2;
					if (widths.exceps[m].first <= code) {
						pcidSet = m;
					} else {
						ucidSet = m;
					}
				}
				if (code <= widths.exceps[pcidSet].last) {
					dx = widths.exceps[pcidSet].width;
				}
			}
			// vertical
		} else {
			// Vertical defaults: no horizontal advance, height from DW2, origin x at half the
			// default width (1000 gives 500), origin y from DW2.
			dx = 0;
			dxy = widths.defHeight;
			originXX = widths.defWidth / 2;
			originYY = widths.defVY;
			if (widths.nExcepsV > 0 && code >= widths.excepsV[0].first) {
				int pcidSet = 0, ucidSet = widths.nExcepsV;
				while (ucidSet - pcidSet > 1) {
					int m = (pcidSet + ucidSet) / 2;
					if (widths.excepsV[m].first <= code) {
						pcidSet = m;
					} else {
						ucidSet = m;
					}
				}
				if (code <= widths.excepsV[pcidSet].last) {
					dxy = widths.excepsV[pcidSet].height;
					originXX = widths.excepsV[pcidSet].vx;
					originYY = widths.excepsV[pcidSet].vy;
				}
			}
		}
		gfc.dx = dx;
		gfc.dy = dxy;
		gfc.originX = originXX;
		gfc.originY = originYY;
	}

	/**
	 * Writes glyphWidths[i] for i from pid to pid + count - 1, scaling widths in units of 1000 per
	 * em by fontSize: width 600 at size 12 gives 7.2. The same minus-31 adjustment as getNextChar
	 * applies without a CMap, and vertical mode uses a fixed 1000, one full fontSize.
	 */
	@Override
	public void getGlyphWidths(char[] pcid, int pid, int count,
			int fontSize, float[] glyphWidths) {
		int code;
		int wMode;
		for (int i = pid; i < pid + count; i++) {
			if (this.cMap == null) {
				code = pcid[i] - 31;
				wMode = 0;
			} else {
				code = pcid[i];
				wMode = this.cMap.getWMode();
			}
			int dx;
			if (wMode == 0) {
				dx = this.widths.defWidth;
				if (this.widths.nExceps > 0 && code >= this.widths.exceps[0].first) {
					int a = 0, b = this.widths.nExceps;
					while (b - a > 1) {
						int m = (a + b) / 2;
						if (this.widths.exceps[m].first <= code) {
							a = m;
						} else {
							b = m;
						}
					}
					if (code <= this.widths.exceps[a].last) {
						dx = this.widths.exceps[a].width;
					}
				}
			} else {
				dx = 1000;
			}
			glyphWidths[i] = (float) dx * fontSize / 1000.0F;
		}
	}

	/**
	 * Horizontal (0) when there is no CMap.
	 */
	public int getWMode() {
		return this.cMap != null ? this.cMap.getWMode() : 0;
	}

	/**
	 * Null when there is no CMap.
	 */
	String getCollection() {
		return this.cMap != null ? this.cMap.getCollection() : null;
	}

	/**
	 * Returns the internal array itself, so changes by the caller affect this font.
	 */
	int[] getCIDToGID() {
		return this.cidToGID;
	}

	int getCIDToGIDLen() {
		return this.cidToGIDLen;
	}

	/**
	 * Lets clone build an instance without parsing a font dictionary.
	 */
	GfxCIDFont() {
	}

	/**
	 * cMap, ctu and widths are shared by reference, so the clone sees the same width tables; only
	 * cidToGID is copied.
	 */
	public Object clone() {
		GfxCIDFont font = new GfxCIDFont();
		super.clone(font);
		font.cMap = cMap;
		font.ctu = ctu;
		font.widths = widths;
		font.cidToGID = cidToGID != null ? (int[]) cidToGID.clone() : null;
		font.cidToGIDLen = cidToGIDLen;
		return font;
	}

	/**
	 * Defaults apply when DW or DW2 are absent; the exception arrays are valid only up to nExceps
	 * and nExcepsV, with later slots null.
	 */
	private static class CIDWidths {
		int defWidth;
		int defHeight;
		int defVY;
		WidthExcep[] exceps;
		int nExceps;
		WidthExcepV[] excepsV;
		int nExcepsV;

		CIDWidths() {
			defWidth = 1000;
			defHeight = -1000;
			defVY = 880;
			exceps = null;
			nExceps = 0;
			excepsV = null;
			nExcepsV = 0;
		}
	}

	private static class CmpWidthExcepV implements Comparator {
		public int compare(Object o1, Object o2) {
			WidthExcepV excepV1 = (WidthExcepV) o1;
			WidthExcepV excepV2 = (WidthExcepV) o2;
			return excepV1.first - excepV2.first;
		}
	}

	/**
	 * One vertical-metrics range: CIDs first through last inclusive share one advance height and
	 * origin (vx, vy).
	 */
	private static class WidthExcepV {
		int first;
		int last;
		int height;
		int vx;
		int vy;

		WidthExcepV(int first, int last, int height, int vx, int vy) {
			this.first = first;
			this.last = last;
			this.height = height;
			this.vx = vx;
			this.vy = vy;
		}
	}

	/**
	 * Orders horizontal ranges by first CID for the binary search.
	 */
	private static class CmpWidthExcep implements Comparator {
		public int compare(Object o1, Object o2) {
			WidthExcep excep1 = (WidthExcep) o1;
			WidthExcep excep2 = (WidthExcep) o2;
			return excep1.first - excep2.first;
		}
	}

	/**
	 * One horizontal width range covering CIDs first through last inclusive.
	 */
	private static class WidthExcep {
		int first;
		int last;
		int width;

		WidthExcep(int first, int last, int width) {
			this.first = first;
			this.last = last;
			this.width = width;
		}
	}
}
