/*
 * Movie action that identifies its target either by an annotation reference or by a title.
 */
package com.cylevex.pdf.lib.pdf;

class LinkMovie extends LinkAction {
  private PDFRef annotRef = null;
  private String title = null;

  LinkMovie(Object ref, Object titleObj) throws SyntaxException {
    // The reference takes precedence, and the title is read only when no reference is present, so
    // at most one of the two fields is set.
    if (ref instanceof PDFRef) {
      annotRef = (PDFRef)ref;
    } else if (titleObj instanceof PDFString) {
      title = ((PDFString)titleObj).getString();
    } else {
      throw new SyntaxException("Movie action is missing both the "+
				  "Annot and T keys");
    }
  }

  public int getKind() { return LinkAction.actionMovie; }

  boolean hasAnnotRef() { return annotRef != null; }

  PDFRef getAnnotRef() { return annotRef; }

  String getTitle() { return title; }
}
