package com.cylevex.pdf.lib.pdf;

import java.util.Vector;

class Outline {
  private Vector<OutlineItem> items = null;

  Outline(Object outlineObj, XRef xref) {
    if (!(outlineObj instanceof PDFDict)) {
      // When the outline object is not a dictionary, items stays null, and callers of getItems
      // must handle that null.
      return;
    }
    // The /First and /Last entries are passed unresolved, as lookupNF returns them.
    items = OutlineItem.readItemList(
        ((PDFDict)outlineObj).lookupNF("/First"),
        ((PDFDict)outlineObj).lookupNF("/Last"),
        xref);
  }

  Vector<OutlineItem> getItems() { return items; }
}
