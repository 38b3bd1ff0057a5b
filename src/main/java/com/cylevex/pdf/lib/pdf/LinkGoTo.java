package com.cylevex.pdf.lib.pdf;

/**
An internal-document link action
*/
public class LinkGoTo extends LinkAction {
  private LinkDest dest = null;
  private String namedDest = null;

  /**
   * d is either a name (stored without its slash), a string (stored as the name), or an explicit
   * destination array. Anything else throws.
   */
  LinkGoTo(Object d) throws SyntaxException {
    if (d instanceof String && ((String)d).startsWith("/")) {
      namedDest = ((String)d).substring(1);
    } else if (d instanceof PDFString) {
      namedDest = ((PDFString)d).getString();
    } else if (d instanceof PDFArray) {
      dest = new LinkDest((PDFArray)d);
    } else {
      throw new SyntaxException("Illegal annotation destination");
    }
  }

  public int getKind() { return LinkAction.actionGoTo; }

  /**
  Returns the immediate destination of the action, if any.  If
  the action specifies the destination by name, returns null.
  */
  public LinkDest getDest() { return dest; }

  /**
  If a named destination was specified, returns the name of the
  destination.  If an explicit destination was specified, returns
  null.
  */
  public String getNamedDest() { return namedDest; }
}
