/*
 * Stores a PDF array's elements in order and resolves indirect references lazily: get fetches a
 * PDFRef element through the xref table, while getNF returns the element as stored.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A class to represent a PDF array.
 */
public class PDFArray
{
	private XRef xref;
	private Vector<Object> v;

	public PDFArray(XRef xref)
	{
		this.xref = xref;
		v = new Vector<Object>(4);
	}
	public int getLength()
	{
		return(v.size());
	}

	public void add(Object o) { v.addElement(o); }

	public Object get(int i)
	{
		// Indexes outside 0..length-1 yield null instead of throwing; for example, get(3) on a
		// three-element array returns null.
		if(i < 0 || i >= v.size()) return(null);

		Object obj = v.elementAt(i);
		if(obj instanceof PDFRef)
		{
			obj = xref.fetch((PDFRef)obj);
		}
		return(obj);
	}

	public Object getNF(int i)
	{
		if(i < 0 || i >= v.size()) return(null);
		return(v.elementAt(i));
	}

	/** 
	 * Fast accessor 
	 *  no bounds check
	 *  no dereferencing
	 */
	Object getFast(int i)
	{
		return v.elementAt(i);
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append('[');
		boolean asp = true;
		for(Enumeration e = v.elements(); e.hasMoreElements();)
		{
			String o = e.nextElement().toString();
			// No space is written before the first element or before text starting with "/" or
			// "<"; for example, elements printing as 1, /A, 2 give "[1/A 2]".
			if(!asp && !o.startsWith("/") && !o.startsWith("<")) buf.append(' ');
			asp = false;
			buf.append(o);
		}
		buf.append(']');
		return(buf.toString());
	}

} // PDFArray
