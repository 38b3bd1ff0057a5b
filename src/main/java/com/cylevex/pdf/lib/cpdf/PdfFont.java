/*
 * Wraps a GfxFont at a given point size and color for drawing text through CpdfRender, and gives
 * width, ascent and line-spacing metrics for it. The static factories return the CPdfBase14
 * subclass when the name matches one of the fourteen standard font names, and the base class
 * otherwise. Both constructors end in createFontObj, which converts the point size to a rendering
 * size and reuses a FontObj from the renderer's cache keyed by makeFontHashCode, so equal font,
 * size, color and differences share one object. When built from a bare name, a synthetic Type1
 * font dictionary is made and run through mapBuiltInFont before caching; for most standard fonts
 * it carries an Encoding Differences array.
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
import com.cylevex.pdf.lib.render.RgxFont;
import com.cylevex.pdf.lib.render.XYRect;

public class PdfFont {
    /**
     * Set by createFontObj and possibly shared through the renderer cache with other PdfFont
     * instances, so changes to it are seen by all of them.
     */
    public FontObj fontObj;
    public float size;
    public int color;
    protected String name;
    protected String shortName;
    /**
     * Cached width for characters with no glyph; zero means not yet known.
     */
    protected float missingWidth;
    protected CpdfRender pdfRender;

    /**
     * Only the document font's resource name is tested; a match keeps the document's GfxFont but
     * takes the CPdfBase14 overrides for differences and long names.
     */
    static PdfFont createInstance(GfxFont font,float size,int color,CpdfRender render) {
        int base14Id = CPdfBase14.getBase14Id(font.rsrcName);
        if (base14Id != -1)
            return new CPdfBase14(font,size,color,render);
        return new PdfFont(font,size,color,render);
    }
    /**
     * A match on either a short or a long standard name is normalized to the short name, so "Helv"
     * and "Helvetica" build the same synthetic dictionary and hash.
     */
    static PdfFont createInstance(String shortName,float size,int color,CpdfRender render) {
        int base14Id = CPdfBase14.getBase14Id(shortName);
        if (base14Id != -1)
            return new CPdfBase14(CPdfBase14.shortNames[base14Id],size,color,render);
        return new PdfFont(shortName,size,color,render);
    }
    /////////////////////////
    // Constructors for PdfFont
    /////////////////////////
    PdfFont(String shortName, float size,int color,CpdfRender render) {
        this.shortName = shortName;
        this.size = size;
        this.color = color;
        this.pdfRender = render;
        // Called last because createFontObj reads shortName, size, color and pdfRender, and also
        // the subclass overrides of getLongName and getDifferences.
        createFontObj();
    }

    PdfFont(GfxFont font, float size,int color,CpdfRender render) {
        name = font.getOrigName();
        shortName = font.rsrcName;
        missingWidth = font.getMissingWidth() / 1000;
        this.size = size;
        this.color = color;
        this.pdfRender = render;
        createFontObj(font);
    }

    String getShortName ()       { return shortName; }
    String getLongName () 	     { return shortName; }
    FontObj getFontObj ()                { return fontObj; }

    /**
     * Returns null when the reference does not resolve to a dictionary; otherwise the font is
     * parsed with a slash prefixed to its name and its built-in glyph mapping is set up.
     */
    static GfxFont makeGfxFont(XRef xRef,PDFRef ref,String name) {
        GfxFont font = null;
        Object obj = xRef.fetch(ref);
        if (obj instanceof PDFDict) {
            font = GfxFont.makeFont(xRef,"/"+name,ref,(PDFDict) obj);
            PdfFont.mapBuiltInFont(font);
        }
        return font;
    }
    /////////////////////////
    // Metrics methods
    /////////////////////////
    int getFontHeight () {
        return fontObj.fontSize;
    }

    /**
     * Uses the ascent in thousandths of the em, falling back to the bounding box top and then to
     * 1000, and scales it by the rendering size with rounding: 718 at fontSize 50 gives (35900 +
     * 500) / 1000 = 36.
     */
    int getAscent () {
        int ascent = fontObj.gfxFont.getAscent ();
        if (ascent == 0) {
            ascent = (int) fontObj.gfxFont.getFontBBox () [3];
            if (ascent == 0)
                ascent = 1000;
        }
        ascent *=  fontObj.fontSize;
        return (ascent + 500)/1000;
    }
    /**
     * A nonzero spacing is converted with the same 100/24 factor used for font sizes, then divided
     * by 100 with rounding, so 24 gives (100 + 50) / 100 = 1; zero means 1.2 times the rendering
     * font height, so 50 gives 60.
     */
    int getLineSpacing( int lineSpacing ) {
        if (lineSpacing != 0) {
            lineSpacing = (int) ((lineSpacing * (100f/24f) + 50f) / 100f);
        } else {
            int fontHeight = getFontHeight ();
            lineSpacing = 12 * fontHeight / 10;
        }
        return lineSpacing;
    }
    /**
     * Widths come from the GfxFont already scaled for the rendering size, one entry per glyph
     * starting at off.
     */
    float[] getGlyphWidths (char [] gids, int off, int nGids) {
        float[] widths = new float[nGids];
        fontObj.gfxFont.getGlyphWidths(gids,off,nGids,fontObj.fontSize,widths);
        return widths;
    }
    /**
     * The result is cached in missingWidth. When the font gives no missing width, the result is
     * the mean of the average and the largest given width, so {10, 20, 30} gives (20 + 30) / 2 =
     * 25; if that is zero, three fifths of the rendering size is used, 30 for size 50.
     */
    float getMissingCharWidth  (float[] widths) {
        if (missingWidth != 0x0)
            return missingWidth;
        missingWidth = fontObj.gfxFont.getMissingWidth () / 1000;
        if (missingWidth == 0) {
            float avg = 0f;
            float bgst = 0f;
            int length = widths.length;
            for (int i = 0; i < length; i++) {
                avg += widths[i];
                if (bgst < widths[i])
                    bgst = widths[i];
            }
            missingWidth = (avg / length + bgst) / 2f;
            if (missingWidth == 0)
                missingWidth = fontObj.fontSize * 3 / 5;
        }
        return missingWidth;
    }
    /**
     * Characters are first mapped to char codes, with unmapped ones turned into code 0, and then
     * their scaled widths are summed.
     */
    float getTextWidth (String text) {
        char[] gids = mapToCharCode(text,true);
        float[] widths = getGlyphWidths (gids, 0, gids.length);
        float width = 0f;
        for (float width2 : widths) {
            final float width1 = width;
            width = width1 + width2;
        }
        return width;
    }
    /**
     * Width and height come from the RgxFont edge set entries for the glyph, scaled by fontSize /
     * 250, so the font's rgxFont must be present.
     */
    XYRect getGlyphRect(char gid) {
        XYRect r  = new XYRect();
        RgxFont rgxFont = fontObj.gfxFont.rgxFont;
        r.width = rgxFont.edgeSet.Ws[gid] * fontObj.fontSize / 250;
        r.height = rgxFont.edgeSet.Hs[gid] * fontObj.fontSize / 250;
        return r;
    }
    /////////////////////////
    // Utility methods
    /////////////////////////
    char [] mapToCharCode(String text,boolean convertUnmapped) {
        char[] gids = text.toCharArray();
        int len = text.length();
        CharCodeToUnicode toUnicode = fontObj.gfxFont.getToUnicode();
        for (int i = 0; i < len; i++) {
            if (gids[i] > 0xFF) {
                int ch = toUnicode.mapToCharCode(gids[i]);
                if ((ch == 0)&&(!convertUnmapped))
                    gids[i] = 0xA4; // currency sign
                else
                    gids[i] = (char) ch;
            }
        }
        return gids;
    }
    /**
     * Unlike the array form, this reverse-maps every char and makes no substitution for an
     * unmapped one.
     */
    char mapToCharCode(char gid) {
        return (char) fontObj.gfxFont.getToUnicode().mapToCharCode(gid);
    }
    /////////////////////////
    // Private Methods
    /////////////////////////
    private void createFontObj() {
        // The font is built from a synthetic Type1 dictionary instead of a document object, so no
        // XRef or reference is passed.
        GfxFont font = GfxFont.makeFont(null,"/"+getShortName(),null,createType1Dict());
        PdfFont.mapBuiltInFont(font);
        createFontObj(font);
    }
    private void createFontObj(GfxFont font) {

        int xDpi = 100;
        int yDpi = 100;
        int type3DpiAdj = 1;

        // The point size is converted to the rendering size by 100/24 with rounding, so 12 pt
        // gives 50 and 10 pt gives 42.
        int size2 = (int) (size * (100f / 24f) + 0.5f);

        // Any earlier PdfFont with the same hash gets this same FontObj from the renderer cache
        // instead of a new one.
        int hash = makeFontHashCode (font, size2, color);
        fontObj = pdfRender.fontObjCacheGet(hash);
        if (fontObj == null) {
            fontObj = new FontObj (size2,color,
                    true,false,
                    0,0,
                    xDpi,0,
                    0,yDpi*type3DpiAdj,0,
                    font,hash);
            pdfRender.fontObjCachePut(hash,fontObj);
        }
    }

    /**
     * Builds /Type /Font, /Subtype /Type1, /BaseFont from getLongName and /Name from getShortName,
     * rewriting one PDFObject before each add. When getDifferences gives a string, an /Encoding
     * dictionary holding the parsed /Differences array is added.
     */
    private PDFDict createType1Dict() {
        PDFDict dict = new PDFDict (null);
        PDFObject obj = new PDFObject ();
        obj.type=5;
        obj.obj = "/Font";
        dict.add ("/Type", obj);
        obj.obj = "/Type1";
        dict.add ("/Subtype", obj);

        obj.obj = "/"+getLongName ();
        dict.add ("/BaseFont", obj);

        obj.obj = "/"+getShortName();
        dict.add ("/Name", obj);

        String diffs = getDifferences ();
        if (diffs != null) {
            PDFDict eDict = new PDFDict (null);
            obj.obj = "/Encoding";
            eDict.add ("/Type", obj);
            obj.type = 7;
            obj.obj = createDiffsArray (diffs);
            eDict.add ("/Differences", obj);
            obj.type = 8;
            obj.obj = eDict;
            dict.add ("/Encoding", obj);
        }
        return dict;
    }

    /**
     * Marks the font with source 4. When an RgxFont is attached, it builds charToGlyphTable by
     * finding each code's glyph name in PDFDocEncoding, or for Symbol and ZapfDingbats in their
     * own tables; codes with no name, or with a name not found in a plain encoding, keep 0.
     */
    private static void mapBuiltInFont (GfxFont font) {

        font.setFontSrc( 4);

        if (font.rgxFont != null) {

            font.charToGlyphTable = new int [256];

            String [] glyphForIndex = FontEncodingTables.PDFDocEncoding;
            if (font.getOrigName().equals("Symbol")) {
                glyphForIndex = FontEncodingTables.symbolEncoding;
            } else if (font.getOrigName().equals("ZapfDingbats")) {
                glyphForIndex = FontEncodingTables.zapfDingbatsEncoding;
            }

            String [] cname = ((Gfx8BitFont) font).getEncoding();
            boolean dif = ((Gfx8BitFont) font).getHasDifferences();

            boolean ok = true;

            MapGlyphs:
                for (int ii = 0; ii < 256; ii++) {
                    String cn = cname[ii];
                    if (cn == null) continue;

                    boolean found = false;

                    for (int jj = 0; jj < 256; jj++) {
                        String gn = glyphForIndex[jj];
                        if (((gn != null) && cn.equals(gn))) {
                            found = true;
                            font.charToGlyphTable[ii] = jj;
                            break;
                        }
                    }

                    // With a Differences array, one glyph name missing from the table stops the
                    // search and drops both the table and the RgxFont, leaving source 4.
                    if (!found && dif) {
                        ok = false;
                        break MapGlyphs;
                    }
                }

            if (ok) {
                font.setFontSrc( 2);
            } else {
                font.charToGlyphTable = null;
                font.rgxFont = null;
            }
        }

        // Fonts of type 5 get source 3 and a glyph box height from the bounding box. A
        // non-positive height falls back to the inverse of the font matrix's vertical scale, or to
        // 1, so a matrix[3] of 0.001 gives 1000.
        if (font.getType () == 5) {

            font.setFontSrc( 3);

            float [] matrix = font.getFontMatrix ();
            float [] bbox = font.getFontBBox ();

            font.glyphBoxHeight = bbox [3] - bbox [1];

            if (font.glyphBoxHeight <= 0) {
                if (matrix [3] > 0) {
                    font.glyphBoxHeight = 1f / matrix[3];
                } else {
                    font.glyphBoxHeight = 1;
                }
            }
        }
    }

    /**
     * Combines resource name, font name, type, source, flags, rendering size, color and the
     * differences string with the usual 31 multiplier. In the name-only path mapBuiltInFont runs
     * first, so the source value it sets is part of the key.
     */
    private int makeFontHashCode (GfxFont font, int size2, int color) {

        int h = 17;

        h = 31 * h + font.rsrcName.hashCode();
        h = 31 * h + font.getName().hashCode();
        h = 31 * h + font.getType();
        h = 31 * h + font.getFontSrc();
        h = 31 * h + font.getFlags();
        h = 31 * h + size2;
        h = 31 * h + color;

        String diffs = getDifferences ();
        if (diffs != null) {
            h = 31 * h + diffs.hashCode ();
        }

        return h;
    }

    /**
     * Returns null, so the base class adds no encoding and contributes no differences to the hash.
     */
    String getDifferences() { 
    	return null;
    }

    /**
     * Parses runs of a code number followed by slash-separated glyph names, each run ended by a
     * space, into numbers and names: "24/breve/caron 39/quotesingle" gives 24, "/breve", "/caron",
     * 39, "/quotesingle". The string must start with a number followed by a slash.
     */
    PDFArray createDiffsArray(String diffs) {
        PDFArray diffsArray = new PDFArray(null);
        int slash1 = diffs.indexOf('/');
        int slash2 = diffs.indexOf('/', slash1 + 1);
        // i is the current slash or the end of a number, j the space that ends the current run and
        // k its copy; i below k means a name is due, otherwise the digits between the last space
        // and i are parsed.
        for (int i = slash1, j = -1, k = -1; i < diffs.length (); ) {
            if (i < k) {
                if (slash2 < k) {
                    diffsArray.add (diffs.substring (i, slash2));
                } else {
                    diffsArray.add (diffs.substring (i, k));
                }
                i = slash2;
                if ((slash2 = diffs.indexOf ('/', i + 1)) == -1)
                    slash2 = diffs.length ();
            } else {
                diffsArray.add (Integer.parseInt (diffs.substring (j + 1, i)));
                j = diffs.indexOf (' ', i);
                // With no later space the last run extends to the end of the string, so each
                // remaining name is cut at the next slash or at the string's end.
                if (j == -1)
                    j = -1 >>> 1;
                k = j;
            }
        }
        return diffsArray;
    }

    /**
     * Standard fonts matched by short or long name; all but Symb and ZaDb get the fixed
     * Differences string below.
     */
    static class CPdfBase14 extends PdfFont {
        private static String differences = "24/breve/caron/circumflex/dotaccent/hungarumlaut/ogonek/ring/tilde 39/quotesingle 96/grave 128/bullet/dagger/daggerdbl/ellipsis/emdash/endash/florin/fraction/guilsinglleft/guilsinglright/minus/perthousand/quotedblbase/quotedblleft/quotedblright/quoteleft/quoteright/quotesinglbase/trademark/fi/fl/Lslash/OE/Scaron/Ydieresis/Zcaron/dotlessi/lslash/oe/scaron/zcaron 160/Euro 164/currency 166/brokenbar 168/dieresis/copyright/ordfeminine 172/logicalnot/.notdef/registered/macron/degree/plusminus/twosuperior/threesuperior/acute/mu 183/periodcentered/cedilla/onesuperior/ordmasculine 188/onequarter/onehalf/threequarters 192/Agrave/Aacute/Acircumflex/Atilde/Adieresis/Aring/AE/Ccedilla/Egrave/Eacute/Ecircumflex/Edieresis/Igrave/Iacute/Icircumflex/Idieresis/Eth/Ntilde/Ograve/Oacute/Ocircumflex/Otilde/Odieresis/multiply/Oslash/Ugrave/Uacute/Ucircumflex/Udieresis/Yacute/Thorn/germandbls/agrave/aacute/acircumflex/atilde/adieresis/aring/ae/ccedilla/egrave/eacute/ecircumflex/edieresis/igrave/iacute/icircumflex/idieresis/eth/ntilde/ograve/oacute/ocircumflex/otilde/odieresis/divide/oslash/ugrave/uacute/ucircumflex/udieresis/yacute/thorn/ydieresis";

        /**
         * Index i here pairs with the same index in shortNames; getBase14Id returns that shared
         * index.
         */
        private static String [] longNames = {
            "Courier",
            "Courier-Bold",
            "Courier-Oblique",
            "Courier-BoldOblique",
            "Helvetica",
            "Helvetica-Bold",
            "Helvetica-Oblique",
            "Helvetica-BoldOblique",
            "Times",
            "Times-Bold",
            "Times-Italic",
            "Times-BoldItalic",
            "Symbol",
            "ZapfDingbats"
        };

        public static String [] shortNames = {
            "Cour",
            "CoBl",
            "CoOb",
            "CoBO",
            "Helv",
            "HeBl",
            "HeOb",
            "HeBO",
            "Times",
            "TiBl",
            "TiIt",
            "TiBI",
            "Symb",
            "ZaDb"
        };

        /**
         * Short names are tried before long names and the first match wins; "Times" is in both
         * lists at index 8. Returns -1 when nothing matches, including for null.
         */
        static int getBase14Id (String name) {
            int i = 0;
            for (String shortName : shortNames) {
                if (shortName.equals (name)) {
                    return i;
                }
                i++;
            }

            i = 0;
            for (String longName : longNames) {
                if (longName.equals (name)) {
                    return i;
                }
                i++;
            }

            return -1;
        }

        CPdfBase14(String name,float size,int color,CpdfRender render) {
            super(name,size,color,render);
        }

        CPdfBase14 (GfxFont font,float size,int color,CpdfRender render) {
            super(font,size,color,render);
        }

        /**
         * Maps the short name back through the paired arrays; a name that is not a short name,
         * such as a long name kept from a document font, falls back to Helvetica.
         */
        String getLongName () {
            int i = 0;
            for (String shortName : shortNames) {
                if (shortName.equals (this.shortName)) {
                    return longNames [i];
                }
                i++;
            }
            return longNames [4]; // Helvetica
        }
        /**
         * Symb and ZaDb get no Differences, so their synthetic dictionary has no /Encoding and
         * their hash leaves out the string.
         */
        String getDifferences () {
            return shortName.equals ("Symb") || shortName.equals ("ZaDb") ? null : differences;
        }
    }

}
