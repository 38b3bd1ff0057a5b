/*
 * Turns a PDF font dictionary into a font object and holds what rendering needs from it. makeFont
 * picks an 8-bit or CID subclass from /Subtype. The protected helpers fill shared state:
 * readFontDescriptor sets flags, metrics and the embedded-file reference, and can correct type to
 * match that file; readToUnicodeCMap builds or merges a code-to-Unicode map; readEmbFontFile and
 * readExtFontFile return raw font bytes. The public fields hold rendering state that GfxFontDict
 * fills after makeFont returns, choosing fontSrc by whether an embedded program could be loaded.
 */
package com.cylevex.pdf.lib.pdf;

import android.graphics.Path;

import com.cylevex.pdf.lib.fofi.FoFiBase;
import com.cylevex.pdf.lib.render.RgxFont;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class GfxFont implements Cloneable
{
	/**
	 * Font type codes kept in type; readFontDescriptor can replace the declared code with the one
	 * matching the embedded file, e.g. a TrueType font whose /FontFile3 has subtype /OpenType
	 * becomes fontTrueTypeOT.
	 */
	public static final int fontUnknownType = 1;
	public static final int fontType1 = 2;
	public static final int fontType1C = 3;
	public static final int fontType1COT = 4;
	public static final int fontType3 = 5;
	public static final int fontTrueType = 6;
	public static final int fontTrueTypeOT = 7;
	public static final int fontCIDType0 = 8;
	public static final int fontCIDType0C = 9;
	public static final int fontCIDType0COT = 10;
	public static final int fontCIDType2 = 11;
	public static final int fontCIDType2OT = 12;

	/**
	 * Values of fontSrc: GfxFontDict starts at FONTSRC_SYSTEM, uses FONTSRC_EMBEDDED when an
	 * embedded program loads, FONTSRC_RGL when the encoding maps onto rgxFont's table, and
	 * FONTSRC_TYPE3 for Type 3 fonts.
	 */
	public static final int FONTSRC_EMBEDDED = 1;
	public static final int FONTSRC_RGL = 2;
	public static final int FONTSRC_TYPE3 = 3;
	public static final int FONTSRC_SYSTEM = 4;

	/**
	 * Masks for the descriptor's /Flags, testing bits 1, 2, 3, 7 and 19 counted from 1; e.g.
	 * /Flags 68 (0x44) makes isSymbolic and isItalic true.
	 */
	public static final int fontFixedWidth = 0x0001;
	public static final int fontSerif = 0x0002;
	public static final int fontSymbolic = 0x0004;
	public static final int fontItalic = 0x0040;
	public static final int fontBold = 0x40000;

	protected PDFRef id;
	protected String name;
	/**
	 * Keeps the name given to the constructor, even if name is reassigned later.
	 */
	protected String origName;
	protected int type;
	protected int fontSrc;
	protected int flags;
	protected CharCodeToUnicode ctu;
	protected String embFontName;
	protected PDFRef embFontID;
	protected String extFontFile;
	protected float fontMat[] = new float[6];
	protected float fontBBox[] = new float[4];
	/**
	 * Read from /MissingWidth; reset to 0 on each readFontDescriptor call, so it is 0 when the
	 * descriptor lacks it.
	 */
	protected int missingWidth;
	protected int ascent;
	protected int descent;

	/**
	 * Resource tag without its leading character, set by makeFont.
	 */
	public String rsrcName;
	/**
	 * GfxFontDict assigns fontFile's own arrays here, not copies, so both objects see the same
	 * glyph state.
	 */
	public Path glyphPaths[];
	public boolean glyphPathLoaded[];
	/**
	 * Maps a character code to a glyph index; for an embedded CIDType2 font GfxFontDict sizes it
	 * to the largest of 256, the glyph count and the CIDToGID length, using identity when there is
	 * no map.
	 */
	public int charToGlyphTable[];
	/**
	 * For Type 3 fonts GfxFontDict uses the bbox height, e.g. bbox [0 -200 1000 800] gives 1000,
	 * and falls back to 1 / fontMat[3] or to 1 when that is not positive.
	 */
	public float glyphBoxHeight;
	public FoFiBase fontFile;
	public RgxFont rgxFont;
	public boolean bHintedFont = false;

	/**
	 * Only the Type0 path can return null, when the CID constructor throws SyntaxException; every
	 * other subtype, including an unknown one, yields a Gfx8BitFont. tagA must hold at least one
	 * character, or substring(1) throws.
	 */
	public static GfxFont makeFont(XRef xref, String tagA, PDFRef fontRef, PDFDict fontDict)
	{
		String nameA = null;
		GfxFont font;
		Object obj1, obj2;

		obj1 = fontDict.lookup("/BaseFont");
		if ((obj1 instanceof String) && (((String) obj1).startsWith("/")))
			nameA = ((String) obj1).substring(1);

		obj2 = fontDict.lookup("/Subtype");
		if ("/Type1".equals(obj2) || "/MMType1".equals(obj2))
		{
			font = new Gfx8BitFont(xref, fontRef, nameA, fontType1, fontDict);
		}
		else if ("/Type1C".equals(obj2))
		{
			font = new Gfx8BitFont(xref, fontRef, nameA, fontType1C, fontDict);
		}
		else if ("/Type3".equals(obj2))
		{
			font = new Gfx8BitFont(xref, fontRef, nameA, fontType3, fontDict);
		}
		else if ("/TrueType".equals(obj2))
		{
			font = new Gfx8BitFont(xref, fontRef, nameA, fontTrueType, fontDict);
		}
		else if ("/Type0".equals(obj2))
		{
			try
			{
				font = new GfxCIDFont(xref, fontRef, nameA, fontDict);
			}
			catch (SyntaxException e)
			{
				PDFError.error(-1, e.getMessage());
				return null;
			}
		}
		else
		{
			PDFError.error(-1, "Unknown font type: '" + ((obj2 instanceof String) ? ((String) obj2) : "???") + "'");
			font = new Gfx8BitFont(xref, fontRef, nameA, fontUnknownType, fontDict);
		}
		font.rsrcName = tagA.substring(1);
		return font;
	}

	protected void readFontDescriptor(XRef xref, PDFDict fontDict)
	{
		Object obj;
		Object obj2;
		PDFDict fontDesc;
		Object obj3;
		int i;
		// Reset first so a missing descriptor or a missing /MissingWidth leaves 0.
		missingWidth = 0;
		obj = fontDict.lookup("/FontDescriptor");
		if (obj instanceof PDFDict)
		{
			fontDesc = (PDFDict) obj;
			obj2 = fontDesc.lookup("/Flags");
			if (obj2 instanceof Integer)
				flags = ((Integer) obj2).intValue();
			obj2 = fontDesc.lookup("/FontName");
			if ((obj2 instanceof String) && (((String) obj2).startsWith("/")))
				embFontName = ((String) obj2).substring(1);
			// Embedded files are tried in order /FontFile, /FontFile2, /FontFile3; the first
			// reference found wins and may override the type from /Subtype.
			obj = fontDesc.lookupNF("/FontFile");
			if (obj instanceof PDFRef)
			{
				embFontID = (PDFRef) obj;
				if (type != fontType1)
				{
					PDFError.error(-1, "Mismatch between font type and embedded font file");
					type = fontType1;
				}
			}
			else
			{
				if (embFontID == null)
				{
					obj = fontDesc.lookupNF("/FontFile2");
					if (obj instanceof PDFRef)
					{
						embFontID = (PDFRef) obj;
						if (type != fontTrueType && type != fontCIDType2)
						{
							PDFError.error(-1, "Mismatch between font type and embedded font file");
							// A CID font declared Type0 becomes CIDType2 when its file is
							// TrueType; any other mismatch becomes plain TrueType.
							type = type == fontCIDType0 ? fontCIDType2 : fontTrueType;
						}
					}
				}
				if (embFontID == null)
				{
					obj = fontDesc.lookupNF("/FontFile3");
					if (obj instanceof PDFRef)
					{
						// Only /FontFile3 needs its stream fetched, because its format is given by
						// the stream's own /Subtype.
						obj3 = xref.fetch((PDFRef) obj);
						if (obj3 instanceof PDFStream)
						{
							obj2 = ((PDFStream) obj3).getDict().lookup("/Subtype");
							if (obj2 == "/Type1")
							{
								embFontID = (PDFRef) obj;
								if (type != fontType1)
								{
									PDFError.error(-1, "Mismatch between font type and embedded font file");
									type = fontType1;
								}
							}
							else if (obj2 == "/Type1C")
							{
								embFontID = (PDFRef) obj;
								if (type != fontType1 && type != fontType1C)
								{
									PDFError.error(-1, "Mismatch between font type and embedded font file");
								}
								// Set even when no mismatch is reported, so a Type1 font with a
								// compact file becomes fontType1C.
								type = fontType1C;
							}
							else if (obj2 == "/TrueType")
							{
								embFontID = (PDFRef) obj;
								if (type != fontTrueType)
								{
									PDFError.error(-1, "Mismatch between font type and embedded font file");
									type = fontTrueType;
								}
							}
							else if (obj2 == "/CIDFontType0C")
							{
								embFontID = (PDFRef) obj;
								if (type != fontCIDType0)
								{
									PDFError.error(-1, "Mismatch between font type and embedded font file");
								}
								type = fontCIDType0C;
							}
							else if (obj2 == "/OpenType")
							{
								embFontID = (PDFRef) obj;
								// OpenType files keep the base font kind and switch to its OT
								// variant; a Type1 font becomes fontType1COT.
								if (type == fontTrueType)
								{
									type = fontTrueTypeOT;
								}
								else if (type == fontType1)
								{
									type = fontType1COT;
								}
								else if (type == fontCIDType0)
								{
									type = fontCIDType0COT;
								}
								else if (type == fontCIDType2)
								{
									type = fontCIDType2OT;
								}
								else
								{
									PDFError.error(-1, "Mismatch between font type and embedded font file");
								}
							}
							else
							{
								PDFError.error(-1, "Unknown embedded font type '" + ((obj2 instanceof String) ? ((String) obj2) : "???") + "'");
							}
						}
					}
				}
			}
			obj2 = fontDesc.lookup("/MissingWidth");
			if (obj2 instanceof Number)
				missingWidth = ((Number) obj2).intValue();
			obj2 = fontDesc.lookup("/Ascent");
			if (obj2 instanceof Number)
			{
				i = ((Number) obj2).intValue();
				// A zero value keeps the previous ascent instead of overwriting it.
				if (i != 0)
					ascent = i;
			}
			obj2 = fontDesc.lookup("/Descent");
			if (obj2 instanceof Number)
			{
				i = ((Number) obj2).intValue();
				if (i != 0)
					descent = i;
				// Descent is kept non-positive: /Descent 200 is stored as -200.
				if (descent > 0)
					descent = -descent;
			}
			obj2 = fontDesc.lookup("/FontBBox");
			if (obj2 instanceof PDFArray)
			{
				// Takes at most four entries; non-numeric entries leave the existing value in that
				// slot.
				for (i = 0; i < 4 && i < ((PDFArray) obj2).getLength(); ++i)
				{
					obj3 = ((PDFArray) obj2).get(i);
					if (obj3 instanceof Number)
						fontBBox[i] = (float) ((Number) obj3).floatValue();
				}
			}
		}
	}

	/**
	 * A non-null ctu gets the CMap merged into it; otherwise a map for an indirect /ToUnicode is
	 * first looked up in the global cache, then parsed and cached. Returns null when /ToUnicode
	 * does not resolve to a stream.
	 */
	protected CharCodeToUnicode readToUnicodeCMap(PDFDict fontDict, int nBits, CharCodeToUnicode ctu)
	{
		PDFRef strRef = null;
		PDFStream str;
		byte buf[];
		byte buf2[];
		int n, len, size, read;
		Object obj = null;

		if (ctu == null && (obj = fontDict.lookupNF("/ToUnicode")) instanceof PDFRef)
		{
			strRef = (PDFRef) obj;
			if ((ctu = GlobalParams.obj.getCIDToUnicode(null, strRef)) != null)
			{
				return ctu;
			}
		}
		// Looked up again with resolution so both direct and indirect streams are read; strRef
		// stays null for a direct one.
		if (!((obj = fontDict.lookup("/ToUnicode")) instanceof PDFStream))
			return null;
		str = (PDFStream) obj;
		str.reset();
		len = 0;
		buf = null;
		try
		{
			// E.g. a 5000-byte stream: 2048 read, buffer grows to 4096; 2048 more, grows to 8192;
			// then 904 of 4096 requested ends the loop with len 5000. An IOException also ends
			// reading and keeps the bytes read so far.
			size = 2048;
			buf = new byte[size];
			n = size;
			// the buffer doubles in size each time it fills up
			for (;;)
			{
				read = str.read(buf, len, n);
				if (read > 0)
				{
					len += read;
				}
				if (read < n)
					break;
				n = size;
				size += n;
				buf2 = new byte[size];
				System.arraycopy(buf, 0, buf2, 0, len);
				buf = buf2;
			}
		}
		catch (IOException e)
		{
		}
		// Trims the buffer to exactly len bytes before parsing.
		buf2 = new byte[len];
		System.arraycopy(buf, 0, buf2, 0, len);
		buf = buf2;

		str.close();
		if (ctu != null)
		{
			ctu.mergeCMap(buf, nBits);
		}
		else
		{
			ctu = CharCodeToUnicode.parseCMap(strRef, buf, nBits);
			GlobalParams.obj.addToCache(ctu);
		}
		return ctu;
	}

	private static final String[] type1Exts = { ".pfa", ".pfb", ".ps", "" };
	private static final String[] ttExts = { ".ttf" };

	/**
	 * Only Type1 and TrueType fonts with a name are searched; for other types extFontFile keeps
	 * its value.
	 */
	protected void findExtFontFile()
	{
		if (name != null)
		{
			if (type == fontType1)
			{
				extFontFile = GlobalParams.obj.findFontFile(name, type1Exts);
			}
			else if (type == fontTrueType)
			{
				extFontFile = GlobalParams.obj.findFontFile(name, ttExts);
			}
		}
	}

	GfxFont(PDFRef fontRef, String nameA)
	{
		id = fontRef;
		name = nameA;
		origName = name;
		embFontName = null;
		embFontID = null;
		extFontFile = null;
		ctu = null;
	}

	public PDFRef getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getOrigName()
	{
		return origName;
	}

	public int getType()
	{
		return type;
	}

	public int getFontSrc()
	{
		return fontSrc;
	}

	public void setFontSrc(int _fontSrc)
	{
		fontSrc = _fontSrc;
	}

	public boolean isCIDFont()
	{
		return false;
	}

	public CharCodeToUnicode getToUnicode()
	{
		return ctu;
	}

	PDFRef getEmbeddedFontID()
	{
		return embFontID;
	}

	String getEmbeddedFontName()
	{
		return embFontName;
	}

	String getExtFontFile()
	{
		return extFontFile;
	}

	public int getFlags()
	{
		return flags;
	}

	public boolean isFixedWidth()
	{
		return (flags & fontFixedWidth) != 0;
	}

	public boolean isSerif()
	{
		return (flags & fontSerif) != 0;
	}

	public boolean isSymbolic()
	{
		return (flags & fontSymbolic) != 0;
	}

	public boolean isItalic()
	{
		return (flags & fontItalic) != 0;
	}

	public boolean isBold()
	{
		return (flags & fontBold) != 0;
	}

	/**
	 * These return the internal arrays, so writes by a caller change the font.
	 */
	public float[] getFontMatrix()
	{
		return fontMat;
	}

	public float[] getFontBBox()
	{
		return fontBBox;
	}

	public int getAscent()
	{
		return ascent;
	}

	public int getDescent()
	{
		return descent;
	}

	public int getWMode()
	{
		return 0;
	}

	/**
	 * fontFile must be set before this is called, or it throws NullPointerException.
	 */
	public void loadGlyphPath(int code)
	{
		fontFile.loadGlyphPath(code);
	}

	/**
	 * Reads the whole external file into memory; returns null, after logging, if the file cannot
	 * be opened or read.
	 */
	byte[] readExtFontFile()
	{
		RandomAccessFile fontObj;
		byte buf[];

		try
		{
			fontObj = new RandomAccessFile(extFontFile, "r");
		}
		catch (FileNotFoundException e)
		{
			PDFError.error(-1, "External font file '" + extFontFile + "' vanished");
			return null;
		}
		try
		{
			buf = new byte[(int) fontObj.length()];
			fontObj.readFully(buf);
			fontObj.close();
		}
		catch (IOException e2)
		{
			try
			{
				fontObj.close();
			}
			catch (IOException e3)
			{
			}
			PDFError.error(-1, "Error reading external font file '" + extFontFile + "'");
			return null;
		}
		return buf;
	}

	byte[] readEmbFontFile(XRef xref, int type)
	{
		PDFStream str;
		Object obj1, obj2;
		byte buf[];
		byte buf2[];
		int size = 30000;
		// A non-stream target clears embFontID, so later checks treat the font as not embedded.
		if (!((obj2 = xref.fetch(embFontID)) instanceof PDFStream))
		{
			PDFError.error(-1, "Embedded font file is not a stream");
			embFontID = null;
			return null;
		}
		str = (PDFStream) obj2;

		// TrueType fast path: with /Length1 between 1 and 30000 it reads exactly that many bytes,
		// and uses them only if the stream ends right there.
		if (type == fontTrueType)
		{
			int len1 = 0;
			if ((obj1 = str.getDict().lookup("/Length1")) instanceof Integer)
			{
				len1 = ((Integer) obj1).intValue();
				if (len1 > 0 && len1 <= size)
				try
				{
					buf = new byte[len1];
					str.reset();
					buf2 = buf;

					if (str.read(buf2, 0, len1) == len1 && str.read(new byte[1], 0, 1) <= 0)
					{
						str.close();
						return buf;
					}
					str.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// General path: starts at 30000 bytes and doubles on each full read; e.g. 50000 bytes
		// fills 30000, grows to 60000, then a short read of 20000 ends with a 50000-byte result.
		int len = 0;
		buf = null;
		try
		{
			buf2 = new byte[size];
			str.reset();
			int n = size;
			// the buffer doubles in size each time it fills up
			for (;;)
			{
				int read = str.read(buf2, len, n);
				if (read > 0)
				{
					len += read;
				}
				if (read < n)
				{
					buf = new byte[len];
					System.arraycopy(buf2, 0, buf, 0, len);
					str.close();
					return buf;
				}
				n = size;
				size += n;
				buf = new byte[size];
				System.arraycopy(buf2, 0, buf, 0, len);
				buf2 = buf;
			}
		}
		catch (IOException e)
		{
			PDFError.error(-1, "Error reading embedded font file");
			str.close();
			buf = null;
		}
		return buf;
	}

	abstract void getNextChar(GfxFontChar fontChar, String s, int pos, int bytes);

	public abstract void getGlyphWidths(char[] text, int pos, int len, int bytes, float dx[]);

	public int getMissingWidth()
	{
		return missingWidth;
	}

	@Override
	public Object clone()
	{
		return null;
	}

	GfxFont()
	{
	}

	/**
	 * Copies descriptor fields into _Fnt, building new strings, refs and arrays so the two fonts
	 * share none of them; ctu, fontSrc and the public rendering fields are not copied. id must be
	 * non-null.
	 */
	protected void clone(GfxFont _Fnt)
	{
		_Fnt.id = new PDFRef(id.getNum(), id.getGen());
		if (name != null)
			_Fnt.name = new String(name);
		if (origName != null)
			_Fnt.origName = new String(origName);
		_Fnt.type = type;
		_Fnt.flags = flags;
		if (embFontName != null)
			_Fnt.embFontName = new String(embFontName);
		if (embFontID != null)
			_Fnt.embFontID = new PDFRef(embFontID.getNum(), embFontID.getGen());
		if (extFontFile != null)
			_Fnt.extFontFile = new String(extFontFile);
		_Fnt.fontMat = (float[]) fontMat.clone();
		_Fnt.fontBBox = (float[]) fontBBox.clone();
		_Fnt.missingWidth = missingWidth;
		_Fnt.ascent = ascent;
		_Fnt.descent = descent;
	}
}
