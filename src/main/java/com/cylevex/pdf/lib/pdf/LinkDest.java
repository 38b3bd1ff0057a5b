package com.cylevex.pdf.lib.pdf;

/**
An opened PDF link destination
*/
public class LinkDest {
  private int kind;
  private PDFRef pageRef = null;
  private int pageNum = 0;
  private float left, bottom, right, top, zoom = 0.0f;
  private boolean changeLeft, changeTop, changeZoom;

  final static int destXYZ = 1;
  final static int destFit = 2;
  final static int destFitH = 3;
  final static int destFitV = 4;
  final static int destFitR = 5;
  final static int destFitB = 6;
  final static int destFitBH = 7;
  final static int destFitBV = 8;

  /**
   * Parses an explicit destination array of the form [page kind args...]. Fields that are not set
   * stay 0.
   */
  LinkDest(PDFArray a) throws SyntaxException {
    Object obj1, obj2;

    top = bottom = left = right = 0;
    if (a.getLength() < 2) {
      throw new SyntaxException("Annotation destination array is too short");
    }
    // Read without resolving, so that an indirect page reference stays a PDFRef.
    obj1 = a.getNF(0);
    if (obj1 instanceof Integer) {
      // An integer page is stored one-based: 0 becomes page 1. A reference is stored as pageRef,
      // and pageNum stays 0.
      pageNum = ((Integer)obj1).intValue() + 1;
    } else if (obj1 instanceof PDFRef) {
      pageRef = (PDFRef)obj1;
    } else {
      throw new SyntaxException("Bad annotation destination");
    }
    // /XYZ takes three optional operands: left, top and zoom. A missing or null operand clears its
    // change flag, which means the current view value is kept. Any other non-number throws.
    if ((obj1 = a.get(1)) == "/XYZ") {
      kind = destXYZ;
      if (a.getLength() < 3) {
        changeLeft = false;
      } else if ((obj2 = a.get(2)) == null) {
        changeLeft = false;
      } else if (obj2 instanceof Number) {
        changeLeft = true;
        left = ((Number)obj2).floatValue();
      } else {
        throw new SyntaxException("Bad annotation destination position");
      }
      if (a.getLength() < 4) {
        changeTop = false;
      } else if ((obj2 = a.get(3)) == null) {
        changeTop = false;
      } else if (obj2 instanceof Number) {
        changeTop = true;
        top = ((Number)obj2).floatValue();
      } else {
        throw new SyntaxException("Bad annotation destination position");
      }
      if (a.getLength() < 5) {
        changeZoom = false;
      } else if ((obj2 = a.get(4)) == null) {
        changeZoom = false;
      } else if (obj2 instanceof Number) {
        changeZoom = true;
        zoom = ((Number)obj2).floatValue();
      } else {
        throw new SyntaxException("Bad annotation destination position");
      }
    } else if (obj1 == "/Fit") {
      if (a.getLength() < 2) {
        throw new SyntaxException("Annotation destination array is too short");
      }
      kind = destFit;
    } else if (obj1 == "/FitH") {
      // Position errors are reported through PDFError and parsing continues instead of throwing.
      if (a.getLength() < 3) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      }
      kind = destFitH;
      if (!((obj1 = a.get(2)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        top = ((Number)obj1).floatValue();
      }
    } else if (obj1 == "/FitV") {
      if (a.getLength() < 3) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      }
      kind = destFitV;
      if (!((obj1 = a.get(2)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        left = ((Number)obj1).floatValue();
      }
    } else if (obj1 == "/FitR") {
      // /FitR needs four numbers in the order left, bottom, right, top, at indices 2 to 5.
      if (a.getLength() < 6) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      }
      kind = destFitR;
      if (!((obj1 = a.get(2)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        left = ((Number)obj1).floatValue();
      }
      if (!((obj1 = a.get(3)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        bottom = ((Number)obj1).floatValue();
      }
      if (!((obj1 = a.get(4)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        right = ((Number)obj1).floatValue();
      }
      if (!((obj1 = a.get(5)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        top = ((Number)obj1).floatValue();
      }
    } else if (obj1 == "/FitB") {
      if (a.getLength() < 2) {
        throw new SyntaxException("Annotation destination array is too short");
      }
      kind = destFitB;
    } else if (obj1 == "/FitBH") {
      if (a.getLength() < 3) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      }
      kind = destFitBH;
      if (!((obj1 = a.get(2)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        top = ((Number)obj1).floatValue();
      }
    } else if (obj1 == "/FitBV") {
      if (a.getLength() < 3) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      }
      kind = destFitBV;
      if (!((obj1 = a.get(2)) instanceof Number)) {
        PDFError.error(-1, "Bad annotation destination position");
        kind = destFit;
      } else {
        left = ((Number)obj1).floatValue();
      }
    } else {
      // An unrecognised kind name makes the whole destination fail.
      throw new SyntaxException("Unknown annotation destination type");
    }
  }

  /**
  Gets the kind of LinkDest.
  */
  int getKind() { return kind; }

  /**
  Returns true if the destination is defined by page reference.
  */
  public boolean isPageRef() { return pageRef != null; }

  /**
  Gets the destination page number.
  */
  public int getPageNum() { return pageNum; }

  /**
  Gets the destination page reference.
  */
  public PDFRef getPageRef() { return pageRef; }

  /**
  Gets the x-position of the left edge of the destination window.  The
  units are points (1/72 inch).  If this field is un-changed, the
  current value should be used.
  */
  public float getLeft() { return left; }
  
  /**
  Gets the y-position of the bottom edge of the destination window.
  The units are points (1/72 inch).  If this field is un-changed, the
  current value should be used.
  */
  float getBottom() { return bottom; }

  /**
  Gets the x-position of the right edge of the destination window.
  The units are points (1/72 inch).  If this field is un-changed, the
  current value should be used.
  */
  float getRight() { return right; }

  /**
  Gets the y-position of the top edge of the destination window.  The
  units are points (1/72 inch).  If this field is un-changed, the
  current value should be used.
  */
  public float getTop() { return top; }

  /**
  Gets the zoom factor requested by the destination.  A value of zero
  means that the current zoom factor should be retained.
  */
  float getZoom() { return zoom; }

  /**
  Returns true if the left coordinate field has a valid value.
  <code>false</code> means the current left position should be
  retained.
  */
  boolean getChangeLeft() { return changeLeft; }

  /**
  Returns true if the top coordinate field has a valid value.
  <code>false</code> means the current top position should be
  retained.
  */
  public boolean getChangeTop() { return changeTop; }

  /**
  Returns true if the zoom factor field has a valid value.
  <code>false</code> means the current zoom factor should be
  retained.
  */
  boolean getChangeZoom() { return changeZoom; }
}
