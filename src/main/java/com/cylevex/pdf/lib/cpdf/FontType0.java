/*
 * Describes a CJK composite font as four PDF objects: a Type0 font dictionary, its single
 * descendant CIDFontType0 dictionary, a font descriptor and a W widths array. renderToStream
 * writes one of them per id. The indirect flag decides whether nested parts are embedded inline
 * (1) or replaced by references from refs. The encoding name selects everything language-specific:
 * UniJIS-UCS2-H gives the Japan1 ordering and the Japanese width table, and any other encoding
 * gives Korea1 and the Korean table.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFObject;
import com.cylevex.pdf.lib.pdf.PDFString;
import com.cylevex.pdf.lib.render.FontObj;

import java.io.DataOutputStream;

class FontType0 extends BaseFont
{
	/**
	 * Widths are in PDF W array form: a starting CID followed by a bracketed run of widths for
	 * consecutive CIDs. So 139[851 332] gives CID 139 width 851 and CID 140 width 332. CIDs not
	 * listed fall back to the /DW of 1000.
	 */
	private static String DroidSansFallbackJWidths =
	  "1[261 269 402 644 550 824 703 226 300 300 550 550 250 320 269 375"
	+" 550 550 550 550 550 550 550 550 550 550 269 269 550 550 550 425 "
	+"867 609 621 601 683 527 492 691 703 339 269 578 492 871 730 742 "
	+"578 742 589 519 519 699 566 882 546 527 539 304]"
	+" 62[304 531 410 578 531 585 464 585 535 328 519 589 257 257 496 257 "
	+"894 589 578 585 585 398 453 339 589 480 746 500 488 441 355 550 "
	+"355 550]"
	+" 97[375]"
	+" 101[269]"
	+" 107[550]"
	+" 117[269]"
	+" 126[425]"
	+" 129[410]"
	+" 134[207]"
	+" 139[851 332]"
	+" 142[742]"
	+" 144[351 832]"
	+" 148[578]"
	+" 150[601 320]"
	+" 154[832]"
	+" 157[332 332]"
	+" 160[332 738 738 738]"
	+" 179[683]"
	+" 192[578 531 531]"
	+" 200[535 535 535]"
	+" 204[257 257]"
	+" 208[578]"
	+" 210[578 578]"
	+" 216[589 589]"
	+" 219[589]"
	+" 221[585]"
	+" 645[578]"
	+" 647[578]"
	+" 694[550 550 550]"
	+" 707[429]"
	+" 720[484]"
	+" 778[656]";

	private static String DroidSansFallbackKWidths =
	  "1[261 269 402 644 550 824 703 226 300 300 550 550 250 320 269 375 "
	+"550 550 550 550 550 550 550 550 550 550 269 269 550 550 550 425 "
	+"867 609 621 601 683 527 492 691 703 339 269 578 492 871 730 742 "
	+"578 742 589 519 519 699 566 882 546 527 539 304 375 304 531 410 "
	+"578 531 585 464 585 535 328 519 589 257 257 496 257 894 589 578 "
	+"585 585 398 453 339 589 480 746 500 488 441 355 550 355 550]"
	+" 107[578]"
	+" 130[550 550 550]"
	+" 138[429]"
	+" 155[484]"
	+" 199[578]"
	+" 206[207]"
	+" 208[269 425]"
	+" 214[550]"
	+" 244[656]"
	+" 666[851 683 332]"
	+" 673[742]"
	+" 675[351 578]"
	+" 748[738]"
	+" 751[738 738]"
	+" 757[832]"
	+" 759[578]"
	+" 766[578]"
	+" 768[601 585]"
	+" 842[332 332 332]";

	FontType0( String name , float size , int color , String encoding , CpdfRender renderer )
	{
		super(name,size,color,encoding,renderer);
	}

	FontType0( FontObj fontObj , CpdfRender renderer )
	{
		super(fontObj,renderer);
	}

	@Override
	protected String getSubtype()
	{
		return "Type0";
	}

	@Override
	public int getNumRefs()
	{
		return 4;
	}

	/**
	 * Includes the encoding, so each encoding of the same font gets its own resource name and
	 * FontCache can tell them apart.
	 */
	@Override
	String getRsrcName()
	{
		return name + "-" + encoding;
	}

	@Override
	int getLineSpacing( int inset )
	{
		return getFontHeight();
	}

	/**
	 * id selects the object: 0 is the font, 1 the descendant, 2 the descriptor and 3 the widths.
	 * All are built with references rather than inline children, and each is framed as num gen obj
	 * ... endobj using the matching ref.
	 */
	@Override
	protected void renderToStream( int id , DataOutputStream stream ) throws Exception
	{
		Object obj = null;

		if( id == 0 )
			obj = makeFontDict(2);
		else if( id == 1 )
			obj = makeDescendantDict(2);
		else if( id == 2 )
			obj = makeDescriptorDict();
		else if( id == 3 )
			obj = makeWidthsArray();
		stream.writeBytes(Integer.toString(refs.get(id).getNum()));
		stream.write(' ');
		stream.writeBytes(Integer.toString(refs.get(id).getGen()));
		stream.writeBytes(" obj\n");
		stream.writeBytes(obj.toString());
		stream.writeBytes("\nendobj\n");
	}

	@Override
	protected PDFDict makeFontDict( int indirect )
	{
		PDFDict dict = new PDFDict(null);
		PDFObject obj = new PDFObject();

		obj.type = 5;
		obj.obj = "/Font";
		dict.add("/Type",obj);

		obj.obj = "/Type0";
		dict.add("/Subtype",obj);

		obj.obj = "/DroidSansFallback";
		dict.add("/BaseFont",obj);

		obj.obj = "/" + encoding;
		dict.add("/Encoding",obj);

		appendToDict(dict,"/DescendantFonts",makeDescendantArray(indirect));
		return dict;
	}

	/**
	 * The descendant array holds exactly one entry: either the embedded CIDFont dictionary or the
	 * reference to object 1.
	 */
	private PDFArray makeDescendantArray( int indirect )
	{
		PDFArray array = new PDFArray(null);
		Object obj = null;

		obj = indirect == 1 ? makeDescendantDict(1) : refs.get(1);
		array.add(obj);
		return array;
	}

	private PDFDict makeDescendantDict( int indirect )
	{
		PDFDict dict = new PDFDict(null);
		PDFObject obj = new PDFObject();
		Object subobj;

		obj.type = 5;
		obj.obj = "/Font";
		dict.add("/Type",obj);

		obj.obj = "/CIDFontType0";
		dict.add("/Subtype",obj);

		obj.obj = "/DroidSansFallback";
		dict.add("/BaseFont",obj);

		obj.type = 1;
		obj.intNum = 1000;
		dict.add("/DW",obj);

		// The ordering chosen here must match the widths table chosen in makeWidthsArray, since
		// both key on the same encoding test.
		PDFDict csi = new PDFDict(null);
		obj.intNum = 4;
		csi.add("/Supplement",obj);

		obj.type = 6;
		if( encoding.equals("UniJIS-UCS2-H"))
			obj.obj = new PDFString("Japan1");
		else 
			obj.obj = new PDFString("Korea1");
		csi.add("/Ordering",obj);

		obj.obj = new PDFString("Adobe");
		csi.add("/Registry",obj);

		obj.type = 8;
		obj.obj = csi;
		dict.add("/CIDSystemInfo",obj);

		subobj = indirect == 1 ? makeDescriptorDict() : refs.get(2);
		appendToDict(dict,"/FontDescriptor",subobj);

		subobj = indirect == 1 ? makeWidthsArray() : refs.get(3);
		appendToDict(dict,"/W",subobj);

		return dict;
	}

	/**
	 * These are fixed metrics in glyph units. The bounding box's lower and upper edges equal the
	 * Descent of -265 and the Ascent of 1042.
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

	/**
	 * Rebuilds the widths string as nested PDFArrays. Numbers outside brackets go straight into
	 * the top-level array, '[' opens a fresh inner array, and ']' appends that array whole to the
	 * top level. Only one bracket level works, since ']' always returns to the top level. For
	 * 97[375] the result gains 97 followed by the array [375].
	 */
	private PDFArray makeWidthsArray()
	{
		PDFArray toplevel = new PDFArray(null);
		PDFArray active = toplevel;
		String widths = encoding.equals("UniJIS-UCS2-H") ?
				DroidSansFallbackJWidths : DroidSansFallbackKWidths;

		for( int i = 0 , next = 0 ; i < widths.length() ; )
		{
			char c = widths.charAt(i);

			if( c == '[' )
			{
				active = new PDFArray(null);
				i++;
				continue;
			}
			else if( c == ']' )
			{
				toplevel.add(active);
				active = toplevel;
				i++;
				continue;
			}
			else if( c == ' ' )
			{
				i++;
				continue;
			}

			/// else, c is a digit
			next = widths.indexOf(' ',i);
			if( next == -1 )
				next = widths.length();
			int tmp = widths.indexOf('[',i);
			if( tmp == -1 )
				tmp = widths.length();
			next = Math.min(next,tmp);
			tmp = widths.indexOf(']',i);
			if( tmp == -1 )
				tmp = widths.length();
			next = Math.min(next,tmp);

			int value = Integer.parseInt(widths.substring(i,next));
			active.add(value);
			i = next;
		}
		return toplevel;
	}

}
