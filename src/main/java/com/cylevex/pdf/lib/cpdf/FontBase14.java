/*
 * Represents the fourteen standard PDF Type 1 fonts, which need no embedded font data. A font is
 * identified by its base name or its short resource name, and the index the two parallel name
 * tables share links the two forms. Text fonts get a custom Encoding dictionary built from
 * StandardEncoding plus a fixed Differences list, written as the second indirect object. Symbol
 * and ZapfDingbats keep their built-in encoding and need only the font dictionary.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFObject;
import com.cylevex.pdf.lib.render.FontObj;
import com.cylevex.pdf.lib.render.RgxFont;
import com.cylevex.pdf.lib.render.XYRect;

class FontBase14 extends FontType1
{
	private static String[] fontNames = {
		"Courier"		   , "Courier-Bold"	  , "Courier-Oblique",
		"Courier-BoldOblique", "Helvetica"	   , "Helvetica-Bold",
		"Helvetica-Oblique"  , "Helvetica-BoldOblique" , "Times-Roman",
		"Times-Bold"		   , "Times-Italic"	 , "Times-BoldItalic",
		"Symbol"			, "ZapfDingbats"};

	/**
	 * Resource names are indexed in step with fontNames, so both tables must keep the same order
	 * and the same length of fourteen.
	 */
	public static String[] rsrcNames = {
		"Cour" , "CoBl" , "CoOb",
		"CoBO" , "Helv" , "HeBl",
		"HeOb" , "HeBO" , "Times",
		"TiBl" , "TiIt" , "TiBI",
		"Symb" , "ZaDb" };

	/**
	 * A Differences run works as follows: each numeric entry sets a code, and the names after it
	 * take consecutive codes. So 24 maps breve to 24 and caron to 25, and so on up to tilde at 31;
	 * then 39 restarts the run at quotesingle.
	 */
	private static String[] differences = {
		"24" , "/breve" , "/caron" , "/circumflex" , "/dotaccent" ,
		"/hungarumlaut" , "/ogonek" , "/ring" , "/tilde" ,
		"39" , "/quotesingle" ,
		"96" , "/grave" ,
		"128" , "/bullet" , "/dagger" , "/daggerdbl" , "/ellipsis" ,
		"/emdash" , "/endash" , "/florin" , "/fraction" ,
		"/guilsinglleft" , "/guilsinglright" , "/minus" ,
		"/perthousand" , "/quotedblbase" , "/quotedblleft" ,
		"/quotedblright" , "/quoteleft" , "/quoteright" ,
		"/quotesinglbase" , "/trademark" , "/fi" , "/fl" , "/Lslash" ,
		"/OE" , "/Scaron" , "/Ydieresis" , "/Zcaron" , "/dotlessi" ,
		"/lslash" , "/oe" , "/scaron" , "/zcaron" ,
		"160" , "/Euro" ,
		"164" , "/currency" ,
		"166" , "/brokenbar" ,
		"168" , "/dieresis" , "/copyright" , "/ordfeminine" ,
		"172" , "/logicalnot" , "/.notdef" , "/registered" , "/macron" ,
		"/degree" , "/plusminus" , "/twosuperior" , "/threesuperior" ,
		"/acute" , "/mu" ,
		"183" , "/periodcentered" , "/cedilla" , "/onesuperior" ,
		"/ordmasculine" ,
		"188" , "/onequarter" , "/onehalf" , "/threequarters" ,
		"192" , "/Agrave" , "/Aacute" , "/Acircumflex" , "/Atilde" ,
		"/Adieresis" , "/Aring" , "/AE" , "/Ccedilla" , "/Egrave" ,
		"/Eacute" , "/Ecircumflex" , "/Edieresis" , "/Igrave" ,
		"/Iacute" , "/Icircumflex" , "/Idieresis" , "/Eth" , "/Ntilde" ,
		"/Ograve" , "/Oacute" , "/Ocircumflex" , "/Otilde" ,
		"/Odieresis" , "/multiply" , "/Oslash" , "/Ugrave" , "/Uacute" ,
		"/Ucircumflex" , "/Udieresis" , "/Yacute" , "/Thorn" ,
		"/germandbls" , "/agrave" , "/aacute" , "/acircumflex" ,
		"/atilde" , "/adieresis" , "/aring" , "/ae" , "/ccedilla" ,
		"/egrave" , "/eacute" , "/ecircumflex" , "/edieresis" ,
		"/igrave" , "/iacute" , "/icircumflex" , "/idieresis" , "/eth" ,
		"/ntilde" , "/ograve" , "/oacute" , "/ocircumflex" , "/otilde" ,
		"/odieresis" , "/divide" , "/oslash" , "/ugrave" , "/uacute" ,
		"/ucircumflex" , "/udieresis" , "/yacute" , "/thorn" ,
		"/ydieresis"
	};

	FontBase14( String rsrcOrBaseName , float size ,
			int color , String encoding , CpdfRender render )
	{
		super(rsrcOrBaseName,size,color,null,render);
	}

	FontBase14( FontObj fontObj , CpdfRender render )
	{
		super(fontObj,render);
	}

	static boolean isBase14Font( String name )
	{
		return base14Index(name) != -1;
	}

	/**
	 * Matches either name form and returns its position, 0 to 13, or -1. getBaseFontName and
	 * getRsrcName index the tables with the result, so a name that is not base-14 throws
	 * ArrayIndexOutOfBoundsException there.
	 */
	private static int base14Index( String name )
	{
		for( int i = 0 ; i < 14 ; i++ )
			if( name.equals(fontNames[i]) || name.equals(rsrcNames[i]) )
				return i;
		return -1;
	}

	/**
	 * One reference for the font dictionary, plus one for the encoding dictionary except for the
	 * two symbolic fonts.
	 */
	@Override
	public int getNumRefs()
	{
		if( name.equals("Symbol") || name.equals("ZapfDingbats"))
			return 1;
		return 2;
	}

	@Override
	String getBaseFontName()
	{
		return fontNames[base14Index(name)];
	}

	@Override
	String getRsrcName()
	{
		return rsrcNames[base14Index(name)];
	}

	/**
	 * Scales the stored glyph metrics by font size over 250, so a width entry of 500 at size 10
	 * gives 20. c indexes the Ws and Hs arrays directly, so it must lie within them.
	 */
	XYRect getGlyphRect( char c )
	{
		XYRect rect = new XYRect();
		RgxFont font = fontObj.gfxFont.rgxFont;

		rect.width = (font.edgeSet.Ws[c]*fontObj.fontSize)/250;
		rect.height = (font.edgeSet.Hs[c]*fontObj.fontSize)/250;
		return rect;
	}

	@Override
	PDFDict getAssociatedDict()
	{
		return makeEncodingDict();
	}

	/**
	 * With idx 1 the encoding dictionary is embedded inline. Any other value points at the
	 * indirect object refs.get(1), which is the object renderToStream writes for id 1.
	 */
	@Override
	protected Object getEncodingObject( int idx )
	{
		if( name.equals("Symbol") || name.equals("ZapfDingbats"))
			return null;
		return idx == 1 ? makeEncodingDict() : refs.get(1);
	}

	@Override
	protected String getBaseEncoding()
	{
		return "StandardEncoding";
	}

	protected PDFDict makeEncodingDict()
	{
		PDFArray array = getDifferencesArray();
		if( array == null )
			return null;
		PDFDict dict = new PDFDict(null);
		PDFObject tmp = new PDFObject();

		tmp.obj = "/Encoding";
		dict.add("/Type",tmp);

		tmp.type = 7;
		tmp.obj = array;
		dict.add("/Differences",tmp);

		tmp.type = 8;
		return dict;
	}

	/**
	 * Entries that start with a digit become Integer codes and the rest stay as name strings.
	 * Returns null for the symbolic fonts, and makeEncodingDict passes that null on.
	 */
	PDFArray getDifferencesArray()
	{
		if( name.equals("Symbol") || name.equals("ZapfDingbats"))
			return null;

		PDFArray array = new PDFArray(null);
		for( String diff : differences )
			if( Character.isDigit(diff.charAt(0)) )
				array.add( new Integer(diff) );
			else 
				array.add(diff);
		return array;
	}

}
