package com.cylevex.pdf.lib.pdf;

import java.util.Vector;

/**
 * Represents one item from the PDF outline.
 */
public class OutlineItem
{
	private XRef xref;		// the xref table for this PDF file
	private String title;		// the item's title
	private LinkAction action;	// the item's action
	private Object firstRef;	// first child
	private Object lastRef;		// last child
	private Object nextRef;		// next item at this level
	private boolean startsOpen;	// whether the item is initially open
	private Vector<OutlineItem> kids;	// list of child items from previous call to open

	/**
	 * Reads the item's title, action, tree links and open state from its outline dictionary. A
	 * missing or non-string /Title becomes "", never null.
	 */
	OutlineItem(PDFDict pdfDict, XRef xref) throws SyntaxException
	{
		Object obj;

		//-- get the title string
		this.xref = xref;
		title = null;
		action = null;
		kids = null;

		obj = pdfDict.lookup("/Title");
		if(obj instanceof PDFString)
		{
			String str = ((PDFString) obj).getString();

			StringBuffer buf = new StringBuffer();
			// A leading 0xFE 0xFF pair marks a big-endian UCS2 title. Each following byte pair
			// becomes one char, high byte first. An odd trailing byte is dropped: a 5-char string
			// gives n = 2.
			if(str.startsWith("\u00fe\u00ff"))
			{
				//-- UCS2 encoding
				int n = (str.length() - 2) / 2;
				for(int i = 0; i < n; ++i) buf.append((char) (
							((str.charAt(2 + 2 * i) & 0xff) << 8) |
							(str.charAt(3 + 2 * i) & 0xff)));
			}
			else
			{
				//-- PDFDocEncoding
				int len = str.length();
				// Each byte is mapped through the PDFDocEncoding table. The 0xff mask keeps the
				// index in 0..255.
				for(int i = 0; i < len; ++i) buf.append((char) PDFDocEncoding.enc[str.charAt(i)&0xff]);
			}
			title = buf.toString();
		}
		else title = "";

		//-- get the link action
		if((obj = pdfDict.lookup("/Dest")) != null) action = LinkAction.parseDest(obj);
		else if((obj = pdfDict.lookup("/A")) != null) action = LinkAction.parseAction(obj, null);

		//-- get the tree links
		firstRef = pdfDict.lookupNF("/First");
		lastRef = pdfDict.lookupNF("/Last");
		nextRef = pdfDict.lookupNF("/Next");
		startsOpen = false;

		obj = pdfDict.lookup("/Count");
		// Only a positive integer /Count opens the item. Zero, negative, real or missing counts
		// leave it closed.
		if(obj instanceof Integer && ((Integer) obj).intValue() > 0) startsOpen = true;
	}

	/**
	 * Follows /Next links from firstRef and returns the items in order. It stops at lastRef, at a
	 * non-reference, at a non-dictionary, at a repeated reference (this guards against loops), or
	 * at the first syntax error. Items read before the stop are kept.
	 */
	static Vector<OutlineItem> readItemList(Object firstRef, Object lastRef, XRef xref)
	{
		Vector<OutlineItem> v = new Vector<OutlineItem>();
		Vector<PDFRef> visited = new Vector<PDFRef>();
		Object ref = firstRef;

		for(;;)
		{
			if(!(ref instanceof PDFRef)) break;

			// stop if this item has already been read at this level
			if(visited.contains(ref)) break;
			visited.add((PDFRef) ref);

			Object obj = xref.fetch((PDFRef)ref);
			if(!(obj instanceof PDFDict)) break;

			try
			{
				OutlineItem item = new OutlineItem((PDFDict) obj, xref);
				v.add(item);
				// Reaching lastRef ends the list even if that item has a /Next.
				if(((PDFRef) ref).equals((PDFRef) lastRef)) break;
				ref = item.nextRef;
			}
			catch (SyntaxException e)
			{
				// report the error and stop reading this level
				PDFError.error(-1, e.getMessage());
				break;
			}
		}
		return(v);
	}

	/**
	 * Get the child items of this OutlineItem.
	 */
	public void open()
	{
		// Children are parsed only once until close() clears them.
		if(kids == null) kids = readItemList(firstRef, lastRef, xref);
	}

	/**
	 * Close the child items of this OutlineItem.  This allows
	 * the child items (and any decendents) to be garbage collected
	 * when no longer needed.
	 */
	public void close()
	{
		kids = null;
	}

	/**
	 * Returns the title of this outline item.
	 */
	public String getTitle() { return(title); }

	/**
	 * Returns the action that should be performed when this
	 * outline item is selected, or null if none.
	 */
	public LinkAction getAction() { return(action); }

	/**
	 * Returns true if this outline item's kids should be
	 * initially open.
	 */
	boolean isOpen() { return(startsOpen); }

	/**
	 * Returns true if this outline item has child items.
	 */
	public boolean hasKids() { return(firstRef instanceof PDFRef); }

	/**
	 * Returns the child items of this outline item.  The first
	 * invocation of this function for a given OutlineItem
	 * will return null.  Call OutlineItem.open() to parse the
	 * list of an OutlineItem's child items from the PDF document.
	 */
	public Vector<OutlineItem> getKids() { return(kids); }
}
