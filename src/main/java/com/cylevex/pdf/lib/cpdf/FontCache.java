/*
 * Keeps every font created so far in insertion order and finds reuse candidates by a linear scan,
 * returning the first match.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.render.FontObj;

import java.util.ArrayList;

class FontCache
{
	protected ArrayList<BaseFont> cache;

	FontCache()
	{
		cache = new ArrayList<BaseFont>();
	}

	BaseFont find( String name , float size , int color , String encoding )
	{
		for( BaseFont base : cache )
		{
			FontObj obj = base.getFontObj();
			if( base.getSize() == size && obj.color == color &&
					(name.equals(base.getBaseFontName()) ||
					 name.equals(base.getRsrcName())) )
			{
				// CID fonts share a base name across encodings, so the encoding must also appear
				// in the resource name, which FontType0 builds as name-encoding.
				if( obj.gfxFont.isCIDFont())
				{
					if (base.getRsrcName().contains(encoding))
						return base;
				}
				else return base;
			}
		}
		return null;
	}

	BaseFont find( FontObj fontObj )
	{
		for( BaseFont base : cache )
			if( base.fontObj.hashCode == fontObj.hashCode )
				return base;
		return null;
	}

	void add( BaseFont font )
	{
		cache.add(font);
	}
}
