package com.cylevex.pdf.lib.pdf;

/**
An annotation representing a hyper link inside a page
*/
public class Link {
  private float x1, y1, x2, y2;
  LinkAction action;

  /**
   * Takes the annotation dictionary and throws SyntaxException if /Rect is not an array of four
   * numbers or if no action is present.
   */
  Link(PDFDict dict, String baseURI) throws SyntaxException {
    Object obj1, obj2;

    if (!((obj1 = dict.lookup("/Rect")) instanceof PDFArray)) {
      throw new SyntaxException("Annotation rectangle is wrong type");
    }
    PDFArray array = (PDFArray)obj1;
    if (!((obj2 = array.get(0)) instanceof Number))
      throw new SyntaxException("Bad annotation rectangle");
    x1 = ((Number)obj2).floatValue();
    if (!((obj2 = array.get(1)) instanceof Number))
      throw new SyntaxException("Bad annotation rectangle");
    y1 = ((Number)obj2).floatValue();
    if (!((obj2 = array.get(2)) instanceof Number))
      throw new SyntaxException("Bad annotation rectangle");
    x2 = ((Number)obj2).floatValue();
    if (!((obj2 = array.get(3)) instanceof Number))
      throw new SyntaxException("Bad annotation rectangle");
    y2 = ((Number)obj2).floatValue();
    // Swap the corners so that (x1,y1) is always the lower-left corner. inRect depends on this,
    // whatever order /Rect gives; [100 50 10 5] becomes x 10..100, y 5..50.
    if (x1 > x2) {
      float t = x1; x1 = x2; x2 = t;
    }
    if (y1 > y2) {
      float t = y1; y1 = y2; y2 = t;
    }

    // /Dest is checked first, so /A is ignored whenever both are present.
    if ((obj1 = dict.lookup("/Dest")) != null) {
      action = LinkAction.parseDest(obj1);
    } else if ((obj1 = dict.lookup("/A")) != null) {
      action = LinkAction.parseAction(obj1, baseURI);
    } else {
      throw new SyntaxException("Missing link action");
    }
  }

  /**
   * All four edges are inclusive, so a point on the border counts as inside.
   */
  boolean inRect(float x, float y) {
    return x1 <= x && x <= x2 && y1 <= y && y <= y2;
  }

  /**
  Gets the action of the link
  */
  public LinkAction getAction() { return action; }

  /**
  Gets the x-position of the left edge of the rectangle on the page
  */
  public float getX1() {
    return x1;
  }

  /**
  Gets the y-position of the bottom edge of the rectangle on the page
  */
  public float getY1() {
    return y1;
  }

  /**
  Gets the x-position of the right edge of the rectangle on the page
  */
  public float getX2() {
    return x2;
  }

  /**
  Gets the y-position of the top edge of the rectangle on the page
  */
  public float getY2() {
    return y2;
  }
}
