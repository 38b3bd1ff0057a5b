/*
 * Resolves a font name, point size and color to a FontObj for annotation text, preferring fonts
 * already used by the document. getInstance searches the renderer's FontObj cache, then the page
 * /Font resources, and finally builds a FontBase14 or FontType0 by name; results are added to the
 * shared static FontCache. Each instance tracks the PDF references it owns, whether its font came
 * from the file or was built (source), and a dirty flag. Subclasses supply the font dictionary and
 * the stream output. Point sizes are scaled by 250/60 into FontObj pixel sizes, and getSize scales
 * back by 0.24.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.CharCodeToUnicode;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.FontEncodingTables;
import com.cylevex.pdf.lib.pdf.Gfx8BitFont;
import com.cylevex.pdf.lib.pdf.GfxFont;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFObject;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.XRef;
import com.cylevex.pdf.lib.render.FontObj;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public abstract class BaseFont {
	protected static final int FONT_UNITS = 1000;
	protected static final int USE_DIRECT_OBJS = 1;
	protected static final int USE_INDIRECT_OBJS = 2;
	protected static final int SOURCE_NONE = 0;
	protected static final int SOURCE_FILE = 1;
	protected static final int SOURCE_USER = 2;
	/**
	 * Shared by every instance; the getInstance overloads both consult it and add to it.
	 */
	protected static FontCache fontCache = new FontCache();

	protected CpdfRender pdfRender;
	/**
	 * PDF references owned by this font; the first is the main one returned by getRef().
	 */
	protected ArrayList<PDFRef> refs = new ArrayList<PDFRef>();
	protected FontObj fontObj;
	protected String name;
	protected String encoding;
	/**
	 * Computed lazily by getMissingWidth; zero means not computed yet.
	 */
	protected float missingWidth;
	/**
	 * SOURCE_FILE when the FontObj came from the document, SOURCE_USER when one had to be built
	 * here.
	 */
	protected int source;
	protected boolean dirty;

	static BaseFont getInstance(String name, float size, int color, int pageNo, CpdfRender pdfRender) {
		BaseFont result = null;
		// Alpha bits are dropped so fonts match on RGB only, e.g. 0xFF112233 becomes 0x112233.
		int c = color & 0xFFFFFF;
		Object obj = findFont(name, size, c, pageNo, pdfRender);
		if (obj instanceof FontObj) {
			result = getInstance((FontObj) obj, pdfRender);
		} else if (obj instanceof PDFRef) {
			// A resource reference returns at once, since that overload adds its result to
			// fontCache itself.
			return getInstance((PDFRef) obj, name, size, c, pageNo, pdfRender);
		} else {
			// Nothing in the document matched, so a font is built by name with no encoding.
			result = getInstance(name, size, c, null, pdfRender);
		}
		fontCache.add(result);
		return result;
	}

	// Created for a built-in font that was originally defined in the PDF file.
	static BaseFont getInstance(PDFRef fontRef, String name, float size, int color, int pageNo, CpdfRender pdfRender) {
		BaseFont result = null;

		// The font dictionary is resolved through the page's xref so GfxFont can read it.
		XRef xref = pdfRender.getPage(pageNo).getResourceDict().getXRef();
		FontObj fontObj = makeFontObj(xref, fontRef, name, size, (color & 0xFFFFFF));
		result = getInstance(fontObj, pdfRender);
		fontCache.add(result);
		return result;
	}

	static BaseFont getInstance(String name, float size, int color, String encoding, CpdfRender pdfRender) {
		BaseFont result = null;
		int c = color & 0xFFFFFF;
		// Cache lookup keys on name, size, RGB color and encoding.
		if ((result = fontCache.find(name, size, c, encoding)) != null) {
			return result; // cache hit
		}
		if (FontBase14.isBase14Font(name)) {
			result = new FontBase14(name, size, c, encoding, pdfRender);
		} else {
			result = new FontType0(name, size, c, encoding, pdfRender);
		}
		fontCache.add(result);
		return result;
	}

	static BaseFont getInstance(FontObj fontObj, CpdfRender pdfRender) {
		BaseFont result = null;
		if ((result = fontCache.find(fontObj)) != null) {
			return result; // cache hit
		}
		// Standard 14 names become FontBase14, CID fonts FontType0, and all others FontType1.
		if (FontBase14.isBase14Font(fontObj.gfxFont.rsrcName)) {
			result = new FontBase14(fontObj, pdfRender);
		} else if (fontObj.gfxFont.isCIDFont()) {
			result = new FontType0(fontObj, pdfRender);
		} else {
			result = new FontType1(fontObj, pdfRender);
		}
		fontCache.add(result);
		return result;
	}

	BaseFont(String name, float size, int color, String encoding, CpdfRender pdfRender) {
		this.name = name;
		this.pdfRender = pdfRender;
		this.encoding = encoding;
		// makeFontObj also sets source and dirty as a side effect, so it must run before anything
		// reads them.
		this.fontObj = makeFontObj(size, color);
		if (fontObj.gfxFont.getID() != null) {
			refs.add(fontObj.gfxFont.getID()); // direct obj refs are not saved
		}
	}

	BaseFont(FontObj fontObj, CpdfRender pdfRender) {
		name = fontObj.gfxFont.getOrigName();
		refs.add(fontObj.gfxFont.getID());
		this.pdfRender = pdfRender;
		this.fontObj = fontObj;
		this.source = SOURCE_FILE;
	}

	abstract public int getNumRefs();

	PDFRef getRef() {
		if (refs.isEmpty())
			return null;
		else
			return refs.get(0);
	}

	public PDFRef getRef(int n) {
		if (n < refs.size()) {
			return refs.get(n);
		}
		return null;
	}

	void addRef(PDFRef ref) {
		refs.add(ref);
	}

	void clearRefs() {
		refs.clear();
	}

	FontObj getFontObj() {
		return fontObj;
	}

	protected String getSubtype() {
		return "Type1";
	}

	String getBaseFontName() {
		return name;
	}

	String getRsrcName() {
		return name;
	}

	int getSource() {
		return source;
	}

	void setSource(int s) {
		source = s;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	float getSize() {
		// Inverse of the 250/60 scale applied when the FontObj was created: fontSize 50 gives
		// 12.0.
		return fontObj.fontSize * 0.24f;
	}

	// size in pixels
	int getFontHeight() {
		return fontObj.fontSize;
	}

	int getAscent() {
		float[] bbox = fontObj.gfxFont.getFontBBox();
		// Em height is the bounding-box height truncated to an integer, with 1000 units when the
		// box is flat.
		float unitsPerEm = (int) (bbox[3] - bbox[1]);
		if (unitsPerEm == 0) {
			unitsPerEm = FONT_UNITS;
		}
		// Ascent is the box top, else the font's ascent, else a full em; e.g. top 800, box height
		// 1000 and fontSize 50 give 800*50/1000 = 40.
		float py = bbox[3];
		if (py == 0) {
			py = fontObj.gfxFont.getAscent();
			if (py == 0) {
				py = FONT_UNITS;
			}
		}
		return (int) ((py * fontObj.fontSize) / unitsPerEm);
	}

	int getLineSpacing(int lineSpacing) {
		if (lineSpacing != 0) {
			// An explicit spacing is scaled by 250/60 and divided by 100 with rounding: 1200 gives
			// (5000+50)/100 = 50.
			return (int) ((((lineSpacing * (250f / 60)) + 50) / 100));
		} else { // auto
			// Auto spacing is 120% of the pixel height in integer math: height 50 gives 60.
			return (getFontHeight() * 12) / 10; // set 120%
		}

	}

	float[] getGlyphWidths(char[] s, int start, int numChars) {
		float width[] = new float[numChars];
		fontObj.gfxFont.getGlyphWidths(s, start, numChars, fontObj.fontSize, width);
		return width;
	}

	float getMissingWidth(float[] widths) {
		// Computed once and kept; the font's missing width is in 1/1000 units, so it is divided by
		// 1000.
		if (missingWidth == 0) {
			missingWidth = (fontObj.gfxFont.getMissingWidth() / 1000);
			if (missingWidth == 0 && widths != null) {
				float ave = 0;
				float max = 0;
				for (int i = 0, len = widths.length; i < len; i++) {
					ave += widths[i];
					if (max < widths[i]) {
						max = widths[i];
					}
				}
				// With no font value, the midpoint of the average and the maximum width is used:
				// widths {20,40,60} give (40+60)/2 = 50.
				missingWidth = ((ave / widths.length) + max) / 2;
			}
		}
		if (missingWidth == 0) {
			// Final fallback is 60% of the pixel size in integer math: fontSize 50 gives 30.
			missingWidth = (fontObj.fontSize * 3) / 5;
		}
		return missingWidth;
	}

	protected String getBaseEncoding() {
		return encoding;
	}

	char[] mapToCharCode(String str, boolean isType3) {
		CharCodeToUnicode toUni = fontObj.gfxFont.getToUnicode();
		char[] charCodes = str.toCharArray();
		int numChars = str.length();
		for (int i = 0; i < numChars; i++) {
			// Only characters above 0xFF go through the ToUnicode table; codes 0 to 0xFF pass
			// unchanged.
			if (charCodes[i] > 0xFF) {
				int mapped = toUni.mapToCharCode(charCodes[i]);
				// A character that maps to 0 becomes 0xA4, except in Type 3 fonts, where it stays
				// 0.
				if (mapped == 0 && !isType3) {
					charCodes[i] = 0xA4; // tmp solution for now
				} else {
					charCodes[i] = (char) mapped;
				}
			}
		}
		return charCodes;
	}

	char mapToCharCode(char c) {
		return (char) fontObj.gfxFont.getToUnicode().mapToCharCode(c);
	}

	private static Object findFont(String baseFontRsrc, float size, int hexColor, int pageNo, CpdfRender pdfRender) {
		int c = hexColor & 0xFFFFFF;
		// Same pixel scaling as makeFontObj: 12 points gives (int)(50.0 + 0.5) = 50.
		int fontSize = (int) (size * (250f / 60) + 0.5f);

		// A cached FontObj matches on exact RGB color, a size within 2 pixels, and either its
		// original or its resource name.
		for (FontObj fontObj : pdfRender.fontObjCacheGetAll()) {
			if (fontObj.color != c) {
				continue;
			}
			if (Math.abs(fontObj.getFontSize() - fontSize) > 2) {
				continue;
			}
			GfxFont gfxFont = fontObj.gfxFont;
			if (gfxFont == null) {
				continue;
			}
			if (gfxFont.getOrigName().equals(baseFontRsrc) || gfxFont.rsrcName.equals(baseFontRsrc)) {
				return fontObj;
			}
		}

		// Otherwise the page /Font dictionary is searched by resource name and the reference is
		// returned unresolved; anything else gives null.
		Object obj = pdfRender.getPage(pageNo).getResourceDict().lookup("/Font");
		if (obj instanceof PDFDict) { // match resource name with baseFont name
			obj = ((PDFDict) obj).lookupNF("/" + baseFontRsrc); // PDFDict font
			if (obj instanceof PDFRef) {
				return (PDFRef) obj;
			}
		}
		return null;
	}

	protected static FontObj makeFontObj(XRef xref, PDFRef fontRef, String name, float size, int color) {
		PDFDict fontDict = (PDFDict) xref.fetch(fontRef);
		GfxFont fontClass = GfxFont.makeFont(xref, ("/" + name), fontRef, fontDict);
		mapBuiltInFont(fontClass);
		int fontSize = (int) (size * (250f / 60) + 0.5f);
		// The hash and the FontObj take identical arguments; changing one list without the other
		// would make them disagree.
		int hashCode = FontObj.makeHashCode(fontSize, color, true, false, 0, 0, 100, 0, 0, 100, 0, fontClass);
		return new FontObj(fontSize, color, true, false, 0, 0, 100, 0, 0, 100, 0, fontClass, hashCode);
	}

	protected FontObj makeFontObj(float size, int color) {
		int fontSize = (int) (size * (250f / 60) + 0.5f);
		// The renderer's cached FontObj for this resource name is reused if matches() accepts it,
		// and the font then counts as from the file and not dirty.
		FontObj fontObj = pdfRender.fontObjCacheGet(getRsrcName());
		if (matches(fontObj, fontSize, color)) {
			this.source = SOURCE_FILE;
			this.dirty = false;
		} else {
			this.source = SOURCE_USER;
			this.dirty = true;
			// Otherwise a GfxFont is built from the subclass's direct font dictionary with no xref
			// or reference, and the font is marked user-supplied and dirty.
			GfxFont fontClass = GfxFont.makeFont(null, ("/" + getRsrcName()), null, makeFontDict(USE_DIRECT_OBJS));
			mapBuiltInFont(fontClass);
			int hashCode = FontObj.makeHashCode(fontSize, color, true, false, 0, 0, 100, 0, 0, 100, 0, fontClass);
			fontObj = new FontObj(fontSize, color, true, false, 0, 0, 100, 0, 0, 100, 0, fontClass, hashCode);
		}
		return fontObj;
	}

	// check if in cache
	boolean matches(FontObj fontObj, int fontSize, int color) {
		if (fontObj == null) {
			return false; // not in cache
		}
		// Sizes within 2 pixels count as equal: 48 matches 50, but 47 does not.
		if (Math.abs(fontObj.fontSize - fontSize) > 2) {
			return false;
		}
		if (fontObj.color == color) {
			if (!getRsrcName().equals(fontObj.gfxFont.rsrcName)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	protected abstract PDFDict makeFontDict(int objKind);

	/**
	 * Never returns null. If rendering throws, the exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	public byte[] renderToBytes(int objKind) {
		byte[] content;
		ByteArrayOutputStream baos = null;
		DataOutputStream dataOutput = new DataOutputStream(baos = new ByteArrayOutputStream());
		try {
			// The subclass writes the font objects for objKind into the in-memory buffer.
			renderToStream(objKind, dataOutput);
			dataOutput.flush();
			dataOutput.close();
			dataOutput = null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		content = baos.toByteArray();
		return content;
	}

	protected abstract void renderToStream(int objKind, DataOutputStream output) throws Exception;

	protected void appendToDict(PDFDict dict, String key, Object obj) {
		// The PDFObject type is set from the Java class of obj; any other class leaves type at its
		// default.
		PDFObject pdfObj = new PDFObject();
		pdfObj.obj = obj;
		if (obj instanceof PDFRef) {
			pdfObj.type = 10;
		} else if (obj instanceof PDFDict) {
			pdfObj.type = 8;
		} else if (obj instanceof PDFArray) {
			pdfObj.type = 7;
		} else if (obj instanceof String) {
			pdfObj.type = 5;
		}
		dict.add(key, pdfObj);
	}

	private static void mapBuiltInFont(GfxFont fontClass) {
		// Source is first set to 4 and changes to 2 only if the encoding mapping below succeeds.
		fontClass.setFontSrc(4); // was not embedded
		// check if font uses a custom encoding
		if (fontClass.rgxFont != null) {
			// Maps each code in the font dictionary's encoding to the slot with the same glyph
			// name in the built-in encoding (Symbol and ZapfDingbats use their own tables).
			fontClass.charToGlyphTable = new int[256];
			String[] fontEncoding = FontEncodingTables.PDFDocEncoding;
			if (fontClass.getOrigName().equals("Symbol")) {
				fontEncoding = FontEncodingTables.symbolEncoding;
			} else if (fontClass.getOrigName().equals("ZapfDingbats")) {
				fontEncoding = FontEncodingTables.zapfDingbatsEncoding;
			}
			String[] fontDictEncoding = ((Gfx8BitFont) fontClass).getEncoding();
			boolean isDifferences = ((Gfx8BitFont) fontClass).getHasDifferences();
			boolean success = true;
			for (int i = 0; i < 256; i++) {
				String fontDictName = fontDictEncoding[i];
				if (fontDictName == null)
					continue;
				boolean found = false;
				for (int j = 0; j < 256; j++) {
					String fontName = fontEncoding[j];
					if (fontName != null && fontDictName.equals(fontName)) {
						fontClass.charToGlyphTable[i] = j;
						found = true;
						break;
					}
				}
				// A name with no built-in slot aborts the mapping only when the font has
				// Differences; otherwise that code keeps slot 0.
				if (!found && isDifferences) {
					success = false;
					break;
				}
			}
			if (success) {
				fontClass.setFontSrc(2); // was not embedded, but encoding mapped
			} else {
				// On failure both the table and rgxFont are dropped.
				fontClass.charToGlyphTable = null; // map to default encoding
				fontClass.rgxFont = null;
			}
		}
		// type3 fonts are not embedded as base14 fonts
		if (fontClass.getType() == 5) {
			// Type 5 fonts get source 3, overriding any value set above.
			fontClass.setFontSrc(3);
			float[] fontMatrix = fontClass.getFontMatrix();
			float[] fontBBox = fontClass.getFontBBox();
			// Glyph box height comes from the bbox, else the inverse of the matrix's vertical
			// scale, else 1: a scale of 0.001 gives 1000.
			fontClass.glyphBoxHeight = fontBBox[3] - fontBBox[1];
			if (fontClass.glyphBoxHeight <= 0) {
				if (fontMatrix[3] > 0) {
					fontClass.glyphBoxHeight = 1.0f / fontMatrix[3];
				} else {
					fontClass.glyphBoxHeight = 1;
				}
			}
		}
	}

}
