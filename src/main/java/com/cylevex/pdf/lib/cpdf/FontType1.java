/*
 * Writes a Type 1 font as a font dictionary plus one associated object, each as its own indirect
 * object. The associated object is a font descriptor here and an encoding dictionary in
 * FontBase14. makeFontDict names the font by getBaseFontName and getRsrcName and asks
 * getEncodingObject for the encoding, which subclasses override; the default is the
 * WinAnsiEncoding name.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFObject;
import com.cylevex.pdf.lib.render.FontObj;

import java.io.DataOutputStream;

class FontType1 extends BaseFont
{
	FontType1( String name , float fontSize , int color ,
			String encoding , CpdfRender renderer )
	{
		super(name,fontSize,color,encoding,renderer);
	}

	FontType1( FontObj fobj , CpdfRender renderer )
	{
		super(fobj,renderer);
	}

	@Override
	public int getNumRefs()
	{
		return 3;
	}

	/**
	 * id 0 writes the font dictionary with indirect set to 2, so any encoding it refers to points
	 * at refs.get(1). id 1 writes getAssociatedDict in the same num gen obj frame.
	 */
	@Override
	protected void renderToStream( int id , DataOutputStream stream ) throws Exception
	{
		PDFDict dict = null;

		if( id == 0 )
			dict = makeFontDict(2);
		else if( id == 1 )
			dict = getAssociatedDict();
		stream.writeBytes(Integer.toString(refs.get(id).getNum()));
		stream.write(' ');
		stream.writeBytes(Integer.toString(refs.get(id).getGen()));
		stream.writeBytes(" obj\n");
		stream.writeBytes(dict.toString());
		stream.writeBytes("\nendobj\n");
	}

	PDFDict getAssociatedDict()
	{
		return makeDescriptorDict();
	}

	@Override
	protected PDFDict makeFontDict( int indirect )
	{
		PDFDict dict = new PDFDict(null);
		PDFObject obj = new PDFObject();

		obj.type = 5;
		obj.obj = "/Font";
		dict.add("/Type",obj);

		obj.obj = "/Type1";
		dict.add("/Subtype",obj);

		obj.obj = "/" + getBaseFontName();
		dict.add("/BaseFont",obj);

		obj.obj = "/" + getRsrcName();
		dict.add("/Name",obj);

		// A null encoding, as FontBase14 returns for Symbol and ZapfDingbats, leaves /Encoding out
		// so that the font's built-in encoding applies.
		Object encObj = getEncodingObject(indirect);
		if( encObj != null )
			appendToDict(dict,"/Encoding",encObj);
		return dict;
	}

	protected Object getEncodingObject( int indirect )
	{
		return "/WinAnsiEncoding";
	}

	/**
	 * Uses the same fixed metrics as the FontType0 descriptor, with the bounding box spanning
	 * Descent -265 to Ascent 1042.
	 */
	private PDFDict makeDescriptorDict()
	{
		PDFDict dict = new PDFDict(null);
		PDFObject obj = new PDFObject();

		obj.type = 5;
		obj.obj = "/FontDescriptor";
		dict.add("/Type",obj);

		obj.obj = "/" + getBaseFontName();
		dict.add("/FontName",obj);

		obj.obj = "/Normal";
		dict.add("/FontStretch",obj);

		obj.type = 6;
		obj.obj = "(Droid Sans Fallback)";
		dict.add("/FontFamily",obj);

		obj.type = 1;
		obj.intNum = 60;
		dict.add("/StemV",obj);

		obj.intNum = 400;
		dict.add("/FontWeight",obj);

		obj.intNum = 32;
		dict.add("/Flags",obj);

		obj.intNum = -265;
		dict.add("/Descent",obj);

		obj.intNum = 1042;
		dict.add("/Ascent",obj);

		obj.intNum = 535;
		dict.add("/XHeight",obj);

		obj.intNum = 714;
		dict.add("/CapHeight",obj);

		obj.intNum = 0;
		dict.add("/ItalicAngle",obj);

		PDFArray array = new PDFArray(null);
		array.add(-207);
		array.add(-265);
		array.add(1218);
		array.add(1042);
		obj.type = 7;
		obj.obj = array;
		dict.add("/FontBBox",obj);

		return dict;
	}

}
