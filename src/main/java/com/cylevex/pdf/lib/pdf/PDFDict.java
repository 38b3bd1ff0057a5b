/*
 * Maps PDF name keys to values, storing parsed numbers as boxed Float or Integer; lookup follows a
 * PDFRef value through the xref table, while lookupNF returns the value as stored.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class to represent a PDF dictionary.
 */
public class PDFDict extends Hashtable
{
	private static final long serialVersionUID = 1L;
	private XRef xref;

	public PDFDict(XRef xref)
	{
		super(8);
		this.xref = xref;
	}

	// object types: 14 is end of file, 2 is a real, 1 is an integer
	public void add(String key, PDFObject val)
	{
		// A null key or a type-14 value is dropped; for example, a real value is stored as
		// Float.valueOf(floatNum), and any other type stores val.obj.
		if(key == null || val.type == 14) return;

		if(val.type == 2) put(key, Float.valueOf(val.floatNum));
		else if(val.type == 1) put(key, Integer.valueOf(val.intNum));
		else put(key, val.obj);
	}

	void add(String key, Object obj)
	{
		// Either null is skipped because Hashtable.put throws NullPointerException on a null key
		// or value.
		if(key == null || obj == null) return;
		put(key, obj);
	}

	boolean is(String type) { return(this.get("/Type") == type); }

	public Object lookup(String key)
	{
		Object obj = this.get(key);
		if(obj instanceof PDFRef) obj = xref.fetch((PDFRef)obj);
		return(obj);
	}

	public Object lookupNF(String key)
	{
		return(this.get(key));
	}

	void setXRef(XRef xref) { this.xref = xref; }

	public XRef getXRef() { return(xref); }

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<<");
		for(Enumeration e = keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			// Pairs print as "key value" with unresolved values and no separator between pairs, in
			// Hashtable's unspecified key order.
			buf.append(key).append(' ').append(lookupNF(key));
		}
		buf.append(">>");
		return(buf.toString());
	}

} // PDFDict
