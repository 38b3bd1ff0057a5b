package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.fofi.FoFiBase;
import com.cylevex.pdf.lib.fofi.FoFiTrueType;
import com.cylevex.pdf.lib.fofi.FoFiType1C;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps the resource tags of one /Font dictionary to their fonts. Fonts are shared through the xref
 * object cache.
 */
class GfxFontDict
{
	private Hashtable<String, GfxFont>tags;

	GfxFontDict(XRef xref, PDFRef docPDFRef, PDFDict fontDict, OutputDev outputDev, int startPercent, int endPercent)
	{
		Enumeration keys = null;
		String tag;
		Object value;
		PDFRef r;
		Object fontDictObj;
		GfxFont font = null;
		int uid;
		byte data[] = null;
		int len, lastPercent;
		String localname;

		tags = new Hashtable<String, GfxFont>(20);
		int i = 0;
		len = fontDict.size();
		lastPercent = startPercent;
		keys = fontDict.keys();
		while (keys.hasMoreElements())
		{
			tag = (String) keys.nextElement();
			font = null;
			fontDictObj = null;
			value = fontDict.lookupNF(tag);
			if (value instanceof PDFRef)
			{ // a reference
				r = (PDFRef) value;
				// The cache is keyed by object number only. Under that key it holds GfxFont
				// objects for font refs and FoFiBase objects for embedded font file refs.
				font = (GfxFont) xref.objCacheGet(r.getNum());
				if (font == null)
				{ // no cached font available
					fontDictObj = xref.fetch(r);
				}
			}
			else
			{
				if (docPDFRef != null)
				{
					uid = 100000 + docPDFRef.getNum();
				}
				else
				{
					uid = 999999;
				}
				// A direct dictionary has no object number, so it gets i + 100000, where i is its
				// position among all entries. That number is not unique to the dictionary, so the
				// cache is not used for it.
				r = new PDFRef(i + 100000, uid); // fake id for a direct font dictionary
				fontDictObj = value;
			}
			if (font == null)
			{ // cached font not found, need to make new one
				if (fontDictObj instanceof PDFDict)
				{ // was indeed a dictionary
					font = GfxFont.makeFont(xref, tag, r, (PDFDict) fontDictObj);
					if (font != null)
					{
						// Starts as a system font and is raised to embedded, built-in or Type 3
						// below when the matching data is usable.
						font.fontSrc = GfxFont.FONTSRC_SYSTEM;
						if (font.embFontID != null)
						{ // embedded font found in pdf file: set type and file reference
							font.fontSrc = GfxFont.FONTSRC_EMBEDDED;
							if (font.type == GfxFont.fontTrueType)
							{ // types reflect the actual type of the font found
								FoFiBase fontFile = null;
								// A font file already parsed for the same embedded stream is
								// reused instead of being read and parsed again.
								if (font.embFontID != null && (fontFile = (FoFiBase) xref.objCacheGet(font.embFontID.getNum())) == null)
								{
									data = font.readEmbFontFile(xref, GfxFont.fontTrueType);
									if (data != null)
									{
										fontFile = FoFiTrueType.make(data, data.length);
									}
								}
								if (fontFile == null)
								{
									font.fontSrc = GfxFont.FONTSRC_SYSTEM;
								}
								else
								{
									if (fontFile.creationDate == -1486333696)
									{
										font.bHintedFont = true;
									}
									font.fontFile = fontFile;
									font.glyphPaths = fontFile.glyphPaths;
									font.glyphPathLoaded = fontFile.glyphPathLoaded;
									font.charToGlyphTable = ((Gfx8BitFont) font).getCodeToGIDMap((FoFiTrueType) fontFile);
									font.glyphBoxHeight = fontFile.glyphBoxHeight;
								}
							}
							else if (font.type == GfxFont.fontType1C)
							{
								// Relies on fontFile and charToGlyphTable already being set when
								// the font was made; without them the font falls back to a system
								// font.
								if (font.charToGlyphTable != null && font.fontFile != null && font.fontFile.glyphNameTable != null)
								{ // map the names of the windows encoding table in the font to the ones used in the pdf file
									FoFiBase fontFile = font.fontFile;
									font.glyphPaths = fontFile.glyphPaths;
									font.glyphPathLoaded = fontFile.glyphPathLoaded;
									mapEncodingNames(((Gfx8BitFont) font).getEncoding(), fontFile.glyphNameTable, font.charToGlyphTable);
								}
								else
								{
									font.fontSrc = GfxFont.FONTSRC_SYSTEM;
								}
							}
							else if (font.type == GfxFont.fontType1)
							{
								if (font.charToGlyphTable != null && font.fontFile != null && font.fontFile.glyphNameTable != null)
								{ // map the names of the windows encoding table in the font to the ones used in the pdf file
									FoFiBase fontFile = font.fontFile;
									font.glyphPaths = fontFile.glyphPaths;
									font.glyphPathLoaded = fontFile.glyphPathLoaded;
									mapEncodingNames(((Gfx8BitFont) font).getEncoding(), fontFile.glyphNameTable, font.charToGlyphTable);
									font.glyphBoxHeight = fontFile.glyphBoxHeight;
								}
								else
								{
									font.fontSrc = GfxFont.FONTSRC_SYSTEM;
								}
							}
							else if (font.type == GfxFont.fontCIDType2)
							{
								FoFiBase fontFile = null;
								if (font.embFontID != null && (fontFile = (FoFiBase) xref.objCacheGet(font.embFontID.getNum())) == null)
								{
									data = font.readEmbFontFile(xref, GfxFont.fontTrueType);
									if (data != null)
									{
										fontFile = FoFiTrueType.make(data, data.length);
									}
								}
								if (fontFile == null)
								{
									font.fontSrc = GfxFont.FONTSRC_SYSTEM;
								}
								else
								{
									if (fontFile.creationDate == -1486333696)
									{
										font.bHintedFont = true;
									}
									font.glyphPaths = fontFile.glyphPaths;
									font.glyphPathLoaded = fontFile.glyphPathLoaded;
									int glyphCount = font.glyphPaths.length;
									int[] map = ((GfxCIDFont) font).getCIDToGID();
									int mapLen = ((GfxCIDFont) font).getCIDToGIDLen();
									// Sized to cover every CID in the map and every glyph, with at
									// least 256 entries. With 300 glyphs and no map, code k maps
									// to glyph k for k < 300.
									font.charToGlyphTable = new int[Math.max(256, Math.max(glyphCount, mapLen))];
									if (mapLen > 0)
									{
										for (int k = 0; k < mapLen; ++k)
											font.charToGlyphTable[k] = map[k];
									}
									else
									{
										for (int k = 0; k < glyphCount; ++k)
											font.charToGlyphTable[k] = k;
									}
									font.fontFile = fontFile;
									font.glyphBoxHeight = fontFile.glyphBoxHeight;
								}
							}
							else if (font.type == GfxFont.fontCIDType0C)
							{
								FoFiBase fontFile = null;
								if (font.embFontID != null && (fontFile = (FoFiBase) xref.objCacheGet(font.embFontID.getNum())) == null)
								{
									data = font.readEmbFontFile(xref, GfxFont.fontType1C);
									if (data != null)
									{
										fontFile = FoFiType1C.make(data, data.length);
									}
								}
								if (fontFile != null)
								{
									font.fontFile = fontFile;
									font.glyphPaths = fontFile.glyphPaths;
									font.glyphPathLoaded = fontFile.glyphPathLoaded;
									font.charToGlyphTable = new int[fontFile.charToGlyphTable.length];
									System.arraycopy(fontFile.charToGlyphTable, 0, font.charToGlyphTable, 0, fontFile.charToGlyphTable.length);
									font.glyphBoxHeight = fontFile.glyphBoxHeight;
								}
								else
								{
									font.fontSrc = GfxFont.FONTSRC_SYSTEM;
								}
							}
							else
							{
								font.fontSrc = GfxFont.FONTSRC_SYSTEM;
							}
							if (font.fontFile != null)
								xref.objCachePut(font.embFontID.getNum(), font.fontFile); // if not found, no need to add to cache
						}
						else if (font.rgxFont != null)
						{							
							// For a font with a built-in renderer, maps each encoding name to its
							// code in the built-in table. Names with no match leave their entry at
							// 0.
							font.charToGlyphTable = new int[256];
							String table[];

							// Check for symbolic fonts
							table = FontEncodingTables.PDFDocEncoding;
							if (font.name.equals("Symbol"))
							{
								table = FontEncodingTables.symbolEncoding;
							}
							else if (font.name.equals("ZapfDingbats"))
							{
								table = FontEncodingTables.zapfDingbatsEncoding;
							}

							String[] encoding = ((Gfx8BitFont) font).getEncoding();
							boolean hasDifferences = ((Gfx8BitFont) font).getHasDifferences();

							boolean ok = true;
							for (int m = 0; m < 256; m++)
							{
								localname = encoding[m];
								if (localname == null)
									continue;
								boolean found = false;
								for (int code = 0; code < 256; code++)
								{
									String candidate = table[code];
									if (candidate != null && localname.equals(candidate))
									{
										font.charToGlyphTable[m] = code;
										found = true;
										break;
									}
								}
								// a differing name that the built-in table lacks rules out the built-in font
								if (!found && hasDifferences)
								{
									ok = false;
									break;
								}
							}
							if (ok)
							{
								font.fontSrc = GfxFont.FONTSRC_RGL;
							}
							else
							{
								// Dropping the table and renderer leaves the font as a system
								// font.
								font.charToGlyphTable = null;
								font.rgxFont = null;
							}
						}
						if (font.type == GfxFont.fontType3)
						{
							// Type 3 always overrides the source set above.
							font.fontSrc = GfxFont.FONTSRC_TYPE3;
							// Glyph box height comes from the bbox. If the bbox gives no positive
							// height, it is 1/fontMat[3]; for example, 0.001 gives 1000. If
							// fontMat[3] is not positive, it is 1.
							font.glyphBoxHeight = (float) (font.fontBBox[3] - font.fontBBox[1]);
							if (font.glyphBoxHeight <= 0)
							{
								if (font.fontMat[3] > 0)
									font.glyphBoxHeight = 1 / font.fontMat[3];
								else
									font.glyphBoxHeight = 1;
							}
						}
						// Cached under r's number, so the next dictionary with the same ref reuses
						// the font.
						if (value instanceof PDFRef)
							xref.objCachePut(r.getNum(), font);
					}
				}
				else
				{
					PDFError.error(-1, "font resource is not a dictionary");
				}
			}
			if (font != null)
				tags.put(tag, font);
			++i;
			if (outputDev != null)
			{
				if (outputDev.cancelled())
				{
					// A cancelled load returns early, so tags then holds only the fonts handled so
					// far.
					return;
				}
				// Progress is interpolated over the entries. With start 10, end 50 and 4 entries,
				// the first entry gives 20.
				int nextPercent = startPercent + (i * (endPercent - startPercent) / len);
				if (nextPercent != lastPercent)
				{
					outputDev.updateProgress(6, nextPercent);
					lastPercent = nextPercent;
				}
			}
		}
	} // GfxFontDict

	GfxFont lookup(String tag)
	{
		return tags.get(tag);
	}

	// map the names of the windows encoding table in the font to the ones used in the pdf file
	private void mapEncodingNames(String encoding[], String stdEncName[], int map[])
	{
		int stdEncNameLen = stdEncName.length;
		Hashtable<String, Integer>glyphNameToIndex = new Hashtable<String, Integer>();
		int gid = 0;

		String glyphName;

		for (int i = 0; i < stdEncNameLen; ++i)
		{
			if ((glyphName = stdEncName[i]) != null)
			{
				glyphNameToIndex.put(glyphName, new Integer(i));
			}
		}
		Integer italnummer;
		// names not found in the font fall back to the index of '.notdef'
		if ((italnummer = glyphNameToIndex.get(".notdef")) != null)
			gid = italnummer.intValue();
		for (int code = 0; code < 256; ++code)
		{
			if ((glyphName = encoding[code]) != null)
			{
				italnummer = (Integer) glyphNameToIndex.get(glyphName);
				if (italnummer != null)
					map[code] = italnummer.intValue();
				else
					map[code] = gid;
			}
		}
	}
} // class GfxFontDict
