/*
 * Remote go-to action that holds a resolved file name together with either an explicit destination
 * or a named destination.
 */
package com.cylevex.pdf.lib.pdf;

class LinkGoToR extends LinkAction {
  private String fileName;
  private LinkDest dest = null;
  private String namedDest = null;

  LinkGoToR(Object fileSpec, Object d) throws SyntaxException {
    // The file spec is resolved first, so a bad file spec throws before the destination is
    // examined.
    fileName = getFileSpecName(fileSpec);
    // Exactly one of dest and namedDest ends up non-null; a name such as "/Chap1" is stored as
    // "Chap1".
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

  public int getKind() { return LinkAction.actionGoToR; }

  String getFileName() { return fileName; }

  LinkDest getDest() { return dest; }

  String getNamedDest() { return namedDest; }

}
