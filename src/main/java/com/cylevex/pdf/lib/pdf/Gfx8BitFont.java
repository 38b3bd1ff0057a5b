package com.cylevex.pdf.lib.pdf;

import android.graphics.Path;

import com.cylevex.pdf.lib.fofi.FoFiTrueType;
import com.cylevex.pdf.lib.fofi.FoFiType1;
import com.cylevex.pdf.lib.fofi.FoFiType1C;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple font with one-byte codes: Type1, Type1C, MMType1, TrueType and Type3. Each code has a
 * glyph name from the encoding, a width in thousandths of text space and a Unicode mapping.
 */
public class Gfx8BitFont extends GfxFont
{
	/**
	 * Other names of the 14 standard fonts, after spaces and a subset tag are removed.
	 */
	private static final String[][] base14SubstNames = {
		{ "Arial", "Helvetica" },
		{ "Arial,Bold", "Helvetica-Bold" },
		{ "Arial,BoldItalic", "Helvetica-BoldOblique" },
		{ "Arial,Italic", "Helvetica-Oblique" },
		{ "Arial-Bold", "Helvetica-Bold" },
		{ "Arial-BoldItalic", "Helvetica-BoldOblique" },
		{ "Arial-BoldItalicMT", "Helvetica-BoldOblique" },
		{ "Arial-BoldMT", "Helvetica-Bold" },
		{ "Arial-Italic", "Helvetica-Oblique" },
		{ "Arial-ItalicMT", "Helvetica-Oblique" },
		{ "ArialMT", "Helvetica" },
		{ "Courier,Bold", "Courier-Bold" },
		{ "Courier,BoldItalic", "Courier-BoldOblique" },
		{ "Courier,Italic", "Courier-Oblique" },
		{ "CourierNew", "Courier" },
		{ "CourierNew,Bold", "Courier-Bold" },
		{ "CourierNew,BoldItalic", "Courier-BoldOblique" },
		{ "CourierNew,Italic", "Courier-Oblique" },
		{ "CourierNew-Bold", "Courier-Bold" },
		{ "CourierNew-BoldItalic", "Courier-BoldOblique" },
		{ "CourierNew-Italic", "Courier-Oblique" },
		{ "CourierNewPS-BoldItalicMT", "Courier-BoldOblique" },
		{ "CourierNewPS-BoldMT", "Courier-Bold" },
		{ "CourierNewPS-ItalicMT", "Courier-Oblique" },
		{ "CourierNewPSMT", "Courier" },
		{ "Helvetica,Bold", "Helvetica-Bold" },
		{ "Helvetica,BoldItalic", "Helvetica-BoldOblique" },
		{ "Helvetica,Italic", "Helvetica-Oblique" },
		{ "Helvetica-BoldItalic", "Helvetica-BoldOblique" },
		{ "Helvetica-Italic", "Helvetica-Oblique" },
		{ "Symbol,Bold", "Symbol" },
		{ "Symbol,BoldItalic", "Symbol" },
		{ "Symbol,Italic", "Symbol" },
		{ "Times", "Times-Roman" },
		{ "Times,Bold", "Times-Bold" },
		{ "Times,BoldItalic", "Times-BoldItalic" },
		{ "Times,Italic", "Times-Italic" },
		{ "TimesNewRoman", "Times-Roman" },
		{ "TimesNewRoman,Bold", "Times-Bold" },
		{ "TimesNewRoman,BoldItalic", "Times-BoldItalic" },
		{ "TimesNewRoman,Italic", "Times-Italic" },
		{ "TimesNewRoman-Bold", "Times-Bold" },
		{ "TimesNewRoman-BoldItalic", "Times-BoldItalic" },
		{ "TimesNewRoman-Italic", "Times-Italic" },
		{ "TimesNewRomanPS", "Times-Roman" },
		{ "TimesNewRomanPS-Bold", "Times-Bold" },
		{ "TimesNewRomanPS-BoldItalic", "Times-BoldItalic" },
		{ "TimesNewRomanPS-BoldItalicMT", "Times-BoldItalic" },
		{ "TimesNewRomanPS-BoldMT", "Times-Bold" },
		{ "TimesNewRomanPS-Italic", "Times-Italic" },
		{ "TimesNewRomanPS-ItalicMT", "Times-Italic" },
		{ "TimesNewRomanPSMT", "Times-Roman" },
	};

	private static Hashtable<String, String> base14Subst;

	private XRef xref;
	private String enc[] = new String[256];
	private boolean hasEncoding;
	private boolean usesMacRomanEnc;
	private boolean hasDifferences;
	private int widths[] = new int[256];
	private BuiltinFont builtinFont;
	private PDFDict charProcs;
	private PDFDict resources;

	/**
	 * xref may be null for a font made from a dictionary of direct objects; such a font reads no
	 * embedded file and draws no Type 3 glyphs.
	 */
	public Gfx8BitFont(XRef xref, PDFRef fontRef, String nameA, int typeA, PDFDict fontDict)
	{
		super(fontRef, nameA);
		String baseEnc[];
		String fontFileEnc[] = null;
		Object obj1, obj2, obj3;
		int toUnicode[] = new int[256];
		int code, i;

		this.xref = xref;
		type = typeA;
		ascent = 950;
		descent = -350;
		fontMat[0] = 0.001F;
		fontMat[1] = 0;
		fontMat[2] = 0;
		fontMat[3] = 0.001F;
		fontMat[4] = 0;
		fontMat[5] = 0;

		// the standard 14 font with this name, through the substitute names
		builtinFont = null;
		if (name != null && type != fontType3)
		{
			builtinFont = findBuiltinFont(normalizeName(name));
			if (builtinFont != null)
			{
				name = builtinFont.name;
				rgxFont = builtinFont.rgxFont;
				flags = builtinFont.flags;
				ascent = builtinFont.ascent;
				descent = builtinFont.descent;
				for (i = 0; i < 4; ++i)
					fontBBox[i] = builtinFont.bbox[i];
			}
		}

		// the font descriptor can overwrite the built-in metrics and change the type
		readFontDescriptor(xref, fontDict);

		// find the substitute font file
		findExtFontFile();

		// Type 3: the font matrix, bbox, glyph procedures and their resources
		if (type == fontType3)
		{
			if ((obj1 = fontDict.lookup("/FontMatrix")) instanceof PDFArray)
			{
				for (i = 0; i < 6 && i < ((PDFArray) obj1).getLength(); ++i)
				{
					if ((obj2 = ((PDFArray) obj1).get(i)) instanceof Number)
						fontMat[i] = ((Number) obj2).floatValue();
				}
			}
			if ((obj1 = fontDict.lookup("/FontBBox")) instanceof PDFArray)
			{
				for (i = 0; i < 4 && i < ((PDFArray) obj1).getLength(); ++i)
				{
					if ((obj2 = ((PDFArray) obj1).get(i)) instanceof Number)
						fontBBox[i] = ((Number) obj2).floatValue();
				}
			}
			if ((obj1 = fontDict.lookup("/CharProcs")) instanceof PDFDict)
				charProcs = (PDFDict) obj1;
			else
				PDFError.error(-1, "Missing or invalid CharProcs dictionary in Type 3 font");
			if ((obj1 = fontDict.lookup("/Resources")) instanceof PDFDict)
				resources = (PDFDict) obj1;
		}

		// Embedded Type 1 and Type 1C files are parsed here, so that GfxFontDict finds fontFile,
		// charToGlyphTable and glyphBoxHeight set; without them it draws a system font.
		if (embFontID != null && xref != null && (type == fontType1 || type == fontType1C))
		{
			Object cached = xref.objCacheGet(embFontID.getNum());
			if (type == fontType1)
			{
				FoFiType1 ff = null;
				if (cached instanceof FoFiType1)
				{
					ff = (FoFiType1) cached;
				}
				else
				{
					byte data[] = readEmbFontFile(xref, type);
					if (data != null)
						ff = FoFiType1.make(data, data.length);
				}
				if (ff != null)
				{
					fontFileEnc = ff.getEncoding();
					if (ff.charToGlyphTable != null && ff.glyphNameTable != null)
					{
						fontFile = ff;
						charToGlyphTable = copyGlyphTable(ff.charToGlyphTable);
						glyphBoxHeight = ff.glyphBoxHeight;
					}
				}
			}
			else
			{
				FoFiType1C ff = null;
				if (cached instanceof FoFiType1C)
				{
					ff = (FoFiType1C) cached;
				}
				else
				{
					byte data[] = readEmbFontFile(xref, type);
					if (data != null)
						ff = FoFiType1C.make(data, data.length);
				}
				if (ff != null && ff.charToGlyphTable != null && ff.glyphNameTable != null)
				{
					fontFile = ff;
					charToGlyphTable = copyGlyphTable(ff.charToGlyphTable);
					glyphBoxHeight = ff.glyphBoxHeight;
					// the built-in encoding of a CFF font: the name of the glyph each code
					// selects
					fontFileEnc = new String[256];
					for (code = 0; code < 256 && code < ff.charToGlyphTable.length; ++code)
					{
						int gid = ff.charToGlyphTable[code];
						if (gid > 0 && gid < ff.glyphNameTable.length)
							fontFileEnc[code] = ff.glyphNameTable[gid];
					}
				}
			}
		}

		// the base encoding: named by /Encoding or /BaseEncoding, else the embedded font's own,
		// else the built-in font's, else the standard encoding
		baseEnc = null;
		hasEncoding = false;
		usesMacRomanEnc = false;
		hasDifferences = false;
		obj1 = fontDict.lookup("/Encoding");
		if (obj1 instanceof PDFDict)
			obj2 = ((PDFDict) obj1).lookup("/BaseEncoding");
		else
			obj2 = obj1;
		if ("/MacRomanEncoding".equals(obj2))
		{
			hasEncoding = true;
			usesMacRomanEnc = true;
			baseEnc = FontEncodingTables.macRomanEncoding;
		}
		else if ("/MacExpertEncoding".equals(obj2))
		{
			hasEncoding = true;
			baseEnc = FontEncodingTables.macExpertEncoding;
		}
		else if ("/WinAnsiEncoding".equals(obj2))
		{
			hasEncoding = true;
			baseEnc = FontEncodingTables.winAnsiEncoding;
		}
		else if ("/StandardEncoding".equals(obj2))
		{
			hasEncoding = true;
			baseEnc = FontEncodingTables.standardEncoding;
		}
		if (baseEnc == null)
		{
			if (fontFileEnc != null)
				baseEnc = fontFileEnc;
			else if (builtinFont != null && builtinFont.defaultBaseEnc != null)
				baseEnc = builtinFont.defaultBaseEnc;
			else
				baseEnc = FontEncodingTables.standardEncoding;
		}
		for (code = 0; code < 256; ++code)
			enc[code] = baseEnc[code];

		// the differences: a code followed by the names of consecutive codes
		if (obj1 instanceof PDFDict && (obj2 = ((PDFDict) obj1).lookup("/Differences")) instanceof PDFArray)
		{
			PDFArray diffs = (PDFArray) obj2;
			hasEncoding = true;
			code = 0;
			for (i = 0; i < diffs.getLength(); ++i)
			{
				obj3 = diffs.get(i);
				if (obj3 instanceof Integer)
				{
					code = ((Integer) obj3).intValue();
				}
				else if ((obj3 instanceof String) && ((String) obj3).startsWith("/"))
				{
					if (code >= 0 && code < 256)
					{
						enc[code] = ((String) obj3).substring(1);
						hasDifferences = true;
					}
					++code;
				}
				else
				{
					PDFError.error(-1, "Wrong type in font encoding resource differences");
				}
			}
		}

		// Unicode from the glyph names, then the ToUnicode CMap merged over it. Numeric names are
		// read as char codes only in non-symbolic fonts: a symbolic font's names, such as
		// ZapfDingbats' a20, are no char codes.
		boolean numericNames = GlobalParams.obj.getMapNumericCharNames() && !isSymbolic();
		for (code = 0; code < 256; ++code)
		{
			toUnicode[code] = 0;
			if (enc[code] != null)
			{
				toUnicode[code] = mapNameToUnicode(enc[code], numericNames);
				if (toUnicode[code] == 0 && GlobalParams.obj.getMapUnknownCharNames())
					toUnicode[code] = code;
			}
		}
		ctu = CharCodeToUnicode.make8BitToUnicode(toUnicode);
		CharCodeToUnicode ctu2 = readToUnicodeCMap(fontDict, 8, ctu);
		if (ctu2 != null)
			ctu = ctu2;

		// The first Unicode value of each code goes through the font's unicodeToUnicode map, as
		// in GfxCIDFont.
		if (name != null)
		{
			CharCodeToUnicode utu = GlobalParams.obj.getUnicodeToUnicode(name);
			if (utu != null)
				ctu.remap(utu);
		}

		// Widths: /Widths, else the built-in font's by glyph name, else the missing width. Type 3
		// widths are in glyph space and go through the font matrix.
		for (code = 0; code < 256; ++code)
			widths[code] = missingWidth;
		float mul = type == fontType3 ? fontMat[0] * 1000 : 1;
		int firstChar = 0;
		int lastChar = 255;
		if ((obj1 = fontDict.lookup("/FirstChar")) instanceof Integer)
			firstChar = ((Integer) obj1).intValue();
		if ((obj1 = fontDict.lookup("/LastChar")) instanceof Integer)
			lastChar = ((Integer) obj1).intValue();
		if ((obj1 = fontDict.lookup("/Widths")) instanceof PDFArray)
		{
			PDFArray a = (PDFArray) obj1;
			for (code = firstChar; code <= lastChar && code - firstChar < a.getLength(); ++code)
			{
				if (code < 0 || code > 255)
					continue;
				if ((obj2 = a.get(code - firstChar)) instanceof Number)
					widths[code] = (int) (((Number) obj2).floatValue() * mul);
			}
		}
		else if (builtinFont != null)
		{
			for (code = 0; code < 256; ++code)
			{
				if (enc[code] != null)
				{
					BuiltinFontWidth w = builtinFont.getWidth(enc[code]);
					if (w != null)
						widths[code] = w.width;
				}
			}
		}
	}

	private static String normalizeName(String fontName)
	{
		StringBuilder buf = new StringBuilder(fontName.length());
		int i = 0;

		// a subset tag is six capital letters and '+'
		if (fontName.length() > 7 && fontName.charAt(6) == '+')
		{
			for (i = 0; i < 6 && fontName.charAt(i) >= 'A' && fontName.charAt(i) <= 'Z'; ++i)
				;
			i = i == 6 ? 7 : 0;
		}
		for (; i < fontName.length(); ++i)
		{
			if (fontName.charAt(i) != ' ')
				buf.append(fontName.charAt(i));
		}
		return buf.toString();
	}

	private static synchronized BuiltinFont findBuiltinFont(String fontName)
	{
		if (base14Subst == null)
		{
			base14Subst = new Hashtable<String, String>();
			for (int i = 0; i < base14SubstNames.length; ++i)
				base14Subst.put(base14SubstNames[i][0], base14SubstNames[i][1]);
		}
		String stdName = base14Subst.get(fontName);
		if (stdName == null)
			stdName = fontName;
		return BuiltinFontTables.getBuiltinFont(stdName);
	}

	/**
	 * A copy with at least 256 entries, as GfxFontDict writes one entry per code into it.
	 */
	private static int[] copyGlyphTable(int table[])
	{
		int copy[] = new int[Math.max(256, table.length)];
		System.arraycopy(table, 0, copy, 0, table.length);
		return copy;
	}

	/**
	 * Unicode of a glyph name: the glyph list, then the uniXXXX and uXXXX[XX] forms, then (if
	 * numeric) names made of up to two letters and a two or three digit decimal number, such as
	 * c65 or G101. A name with a suffix after '.' is looked up without it. Returns 0 when nothing
	 * matches.
	 */
	private static int mapNameToUnicode(String charName, boolean numeric)
	{
		int u, i, n;

		if ((u = GlobalParams.obj.mapNameToUnicode(charName)) != 0)
			return u;
		n = charName.length();
		if (n == 7 && charName.startsWith("uni"))
		{
			if ((u = parseHex(charName, 3, 7)) > 0)
				return u;
		}
		else if (n >= 5 && n <= 7 && charName.charAt(0) == 'u')
		{
			if ((u = parseHex(charName, 1, n)) > 0)
				return u;
		}
		if (numeric)
		{
			for (i = 0; i < 2 && i < n && Character.isLetter(charName.charAt(i)); ++i)
				;
			if (n - i >= 2 && n - i <= 3)
			{
				u = 0;
				for (; i < n && charName.charAt(i) >= '0' && charName.charAt(i) <= '9'; ++i)
					u = u * 10 + (charName.charAt(i) - '0');
				if (i == n && u > 0)
					return u;
			}
		}
		if ((i = charName.indexOf('.')) > 0)
			return mapNameToUnicode(charName.substring(0, i), numeric);
		return 0;
	}

	private static int parseHex(String s, int start, int end)
	{
		int x = 0;
		for (int i = start; i < end; ++i)
		{
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0)
				return 0;
			x = (x << 4) + d;
		}
		return x;
	}

	@Override
	void getNextChar(GfxFontChar gfc, String s, int pos, int len)
	{
		int code = s.charAt(pos) & 0xff;

		gfc.n = 1;
		gfc.code = code;
		gfc.uLen = ctu.mapToUnicode(code, gfc.u);
		gfc.dx = widths[code];
		gfc.dy = 0;
		gfc.originX = 0;
		gfc.originY = 0;
	}

	/**
	 * Fills dx at the same indices as text, scaled by fontSize/1000: width 500 at size 12 gives
	 * 6.0. Codes above 255 take the missing width.
	 */
	@Override
	public void getGlyphWidths(char[] text, int pos, int len, int fontSize, float dx[])
	{
		for (int i = pos; i < pos + len; ++i)
		{
			int w = text[i] < 256 ? widths[text[i]] : missingWidth;
			dx[i] = (float) w * fontSize / 1000.0F;
		}
	}

	/**
	 * Maps the codes to glyph IDs through the TrueType cmap: the glyph names through a Unicode
	 * (3,1) or Mac Roman (1,0) table when the font has an encoding or is not symbolic, the codes
	 * themselves through a symbol (3,0), Mac Roman or Unicode table otherwise, and last the glyph
	 * names through the post table.
	 */
	public int[] getCodeToGIDMap(FoFiTrueType ff)
	{
		int map[] = new int[256];
		int cmapUnicode = -1;
		int cmapSymbol = -1;
		int cmapMacRoman = -1;
		int i, code, gid, u;

		for (i = 0; i < ff.getNumCmaps(); ++i)
		{
			int platform = ff.getCmapPlatform(i);
			int encoding = ff.getCmapEncoding(i);
			if ((platform == 3 && encoding == 1) || platform == 0)
			{
				if (cmapUnicode < 0)
					cmapUnicode = i;
			}
			else if (platform == 3 && encoding == 0)
			{
				cmapSymbol = i;
			}
			else if (platform == 1 && encoding == 0)
			{
				cmapMacRoman = i;
			}
		}

		boolean useNames = hasEncoding || !isSymbolic();
		for (code = 0; code < 256; ++code)
		{
			String charName = enc[code];
			gid = 0;
			if (useNames && charName != null)
			{
				if (usesMacRomanEnc && !hasDifferences && cmapMacRoman >= 0)
				{
					gid = ff.mapCodeToGID(cmapMacRoman, code);
				}
				else if (cmapUnicode >= 0)
				{
					if ((u = mapNameToUnicode(charName, false)) > 0)
						gid = ff.mapCodeToGID(cmapUnicode, u);
				}
				else if (cmapMacRoman >= 0)
				{
					if ((u = GlobalParams.obj.getMacRomanCharCode(charName)) > 0)
						gid = ff.mapCodeToGID(cmapMacRoman, u);
				}
			}
			if (gid <= 0)
			{
				if (cmapSymbol >= 0)
				{
					if ((gid = ff.mapCodeToGID(cmapSymbol, 0xf000 + code)) <= 0
							&& (gid = ff.mapCodeToGID(cmapSymbol, code)) <= 0
							&& (gid = ff.mapCodeToGID(cmapSymbol, 0xf100 + code)) <= 0)
						gid = ff.mapCodeToGID(cmapSymbol, 0xf200 + code);
				}
				else if (cmapMacRoman >= 0)
				{
					gid = ff.mapCodeToGID(cmapMacRoman, code);
				}
				else if (cmapUnicode >= 0)
				{
					gid = ff.mapCodeToGID(cmapUnicode, code);
				}
			}
			if (gid <= 0 && charName != null)
				gid = ff.mapNameToGID(charName);
			map[code] = gid > 0 ? gid : 0;
		}
		return map;
	}

	/**
	 * The glyph name of each code, null where the encoding has none.
	 */
	public String[] getEncoding()
	{
		return enc;
	}

	/**
	 * True when a /Differences array changed at least one code.
	 */
	public boolean getHasDifferences()
	{
		return hasDifferences;
	}

	/**
	 * The width of each code in thousandths of text space.
	 */
	public int[] getWidthsArray()
	{
		return widths;
	}

	/**
	 * Stores the Unicode of code in u and returns how many values; a code without a mapping
	 * stands for itself, as in Gfx.doShowText.
	 */
	public int getCharUnicode(int code, int u[])
	{
		int n = ctu.mapToUnicode(code, u);
		if (n == 0)
		{
			u[0] = code;
			n = 1;
		}
		return n;
	}

	public int getWidth(int code)
	{
		return widths[code & 0xff];
	}

	/**
	 * The glyph procedure stream of a Type 3 code, found by its glyph name; null when there is
	 * none.
	 */
	public Object getCharProc(int code)
	{
		if (charProcs == null || code < 0 || code > 255 || enc[code] == null)
			return null;
		return charProcs.lookup("/" + enc[code]);
	}

	/**
	 * Runs a Type 3 glyph procedure in glyph space (identity matrix, y up) and returns what
	 * FontObj draws: the first image it paints, else its painted paths as one PathObj, else null.
	 */
	public RenderObj DrawType3Char(Object charProc)
	{
		if (!(charProc instanceof PDFStream) || xref == null)
			return null;

		RenderOutputDev out = new RenderOutputDev(null);
		Gfx gfx = new Gfx(xref, out, resources,
				new PDFRectangle(0, 0, (int) (fontBBox[2] * 100), (int) (fontBBox[3] * 100)), null);
		out.startSubPage(gfx.getState());
		// The sub-page clip box starts at the origin; glyphs reach below the baseline and left of
		// the origin, so the font bbox clips, or nothing when it is empty.
		int x0 = (int) Math.floor(Math.min(fontBBox[0], fontBBox[2]));
		int y0 = (int) Math.floor(Math.min(fontBBox[1], fontBBox[3]));
		int x1 = (int) Math.ceil(Math.max(fontBBox[0], fontBBox[2]));
		int y1 = (int) Math.ceil(Math.max(fontBBox[1], fontBBox[3]));
		if (x1 > x0 && y1 > y0)
			out.setClipBox(new XYRect(x0, y0, x1 - x0, y1 - y0));
		else
			out.setClipBox(new XYRect(-0x1000000, -0x1000000, 0x2000000, 0x2000000));
		gfx.display(charProc, false);
		gfx.done();
		out.endSubPage();

		Vector<RenderObj> objs = out.getObjs();
		Vector<PathObj> paths = new Vector<PathObj>();
		for (int i = 0; i < objs.size(); ++i)
		{
			RenderObj obj = objs.elementAt(i);
			if (obj instanceof ImageObj)
				return obj;
			if (obj instanceof PathObj && ((PathObj) obj).userPath != null)
				paths.addElement((PathObj) obj);
		}
		if (paths.size() == 0)
			return null;
		if (paths.size() == 1)
			return paths.elementAt(0);

		// a glyph painted in several parts becomes one path
		PathObj first = paths.elementAt(0);
		XYRect bbox = new XYRect(first.userBBox);
		Path path = new Path();
		path.setFillType(first.userPath.getFillType());
		int numSegments = 0;
		for (int i = 0; i < paths.size(); ++i)
		{
			PathObj pathObj = paths.elementAt(i);
			bbox.union(pathObj.userBBox);
			path.addPath(pathObj.userPath);
			numSegments += pathObj.numSegments;
		}
		return new PathObj(bbox, first.color, first.userLineWidth, path, first.pathFlags, numSegments,
				null, null, null);
	}
}
