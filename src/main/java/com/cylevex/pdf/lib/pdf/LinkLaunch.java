/*
 * Launch action that holds a file name and, when one is given, a parameter string.
 */
package com.cylevex.pdf.lib.pdf;

class LinkLaunch extends LinkAction {
  private String fileName;
  private String params = null;

  LinkLaunch(PDFDict dict) throws SyntaxException {
    Object obj, params;

    // A top-level /F entry wins and never carries parameters. The /Unix dictionary is consulted
    // only when /F is absent.
    if ((obj = dict.lookup("/F")) != null) {
      this.fileName = getFileSpecName(obj);
      this.params = null;
    } else if ((obj = dict.lookup("/Unix")) instanceof PDFDict) {
      PDFDict d2 = (PDFDict)obj;
      this.fileName = getFileSpecName(d2.lookup("/F"));
      // The local params shadows the field, which is why the field is written through this.params.
      if ((params = d2.lookup("/P")) instanceof PDFString) {
        this.params = ((PDFString)params).getString();
      } else {
        this.params = null;
      }
    } else {
      throw new SyntaxException("Bad launch-type link action");
    }
  }

  public int getKind() { return LinkAction.actionLaunch; }

  String getFileName() { return fileName; }

  String getParams() { return params; }
}
