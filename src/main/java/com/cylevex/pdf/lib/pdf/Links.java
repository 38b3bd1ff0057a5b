package com.cylevex.pdf.lib.pdf;

import java.util.Vector;

/**
A container for all the links (hyper links) present on an opened PDF page.
*/
public class Links {
  private Vector links = new Vector();

  /**
   * Keeps only dictionaries whose /Subtype is /Link. If annots is not an array, the list is left
   * empty.
   */
  Links(Object annots, String baseURI) {
    PDFDict dict;
    PDFArray a;
    Object obj1, obj2;

    if (annots instanceof PDFArray) {
      a = (PDFArray)annots;
      for (int i = 0; i < a.getLength(); ++i) {
	if ((obj1 = a.get(i)) instanceof PDFDict) {
	  dict = (PDFDict)obj1;
	  if ((obj2 = dict.lookup("/Subtype")) == "/Link") {
	    try {
	      links.addElement(new Link(dict, baseURI));
	    } catch (SyntaxException e) {
	      // A malformed link is reported and dropped, so the remaining links still load.
	      PDFError.error(-1, e.getMessage());
	    }
	  }
	}
      }
    }
  }

  /**
  Returns the number of links present on an opened PDF page.
  */
  public int getNumLinks() {
    return links.size();
  }
  
  /**
  Returns an individual link.
  */
  public Link getLink(int i) {
    return (Link) (links.elementAt(i));
  }

  /**
   * Returns the action of the first matching link in annotation order, so the earliest link wins
   * where rectangles overlap. Returns null when no link matches.
   */
  LinkAction find(int x, int y) {
    for (int i = 0; i < links.size(); ++i) {
      Link link = (Link)links.elementAt(i);
      if (link.inRect(x, y)) {
	return link.getAction();
      }
    }
    return null;
  }

  boolean onLink(int x, int y) {
    for (int i = 0; i < links.size(); ++i) {
      if (((Link)links.elementAt(i)).inRect(x, y)) {
	return true;
      }
    }
    return false;
  }
  
}
