/*
 * Turns the destination or action entry of a link annotation into one concrete LinkAction
 * subclass, and each subclass reports its kind through getKind using the constants declared here.
 * parseDest always yields a LinkGoTo, while parseAction chooses a subclass from the /S name of an
 * action dictionary. getFileSpecName resolves a file specification into a file name that the
 * remote-go-to and launch actions share.
 */
package com.cylevex.pdf.lib.pdf;

/**
An action to be triggered by a link.
*/
public abstract class LinkAction {
  public static final int actionGoTo = 1;
  public static final int actionGoToR = 2;
  public static final int actionLaunch = 3;
  public static final int actionURI = 4;
  public static final int actionNamed = 5;
  public static final int actionMovie = 6;
  public static final int actionUnknown = 7;

  public abstract int getKind();

  static LinkAction parseDest(Object dest) throws SyntaxException {
    return new LinkGoTo(dest);
  }

  static LinkAction parseAction(Object act, String baseURI)
       throws SyntaxException {
    LinkAction action = null;
    Object obj1, obj2;

    if (!(act instanceof PDFDict))
      throw new SyntaxException("Bad annotation action");
    PDFDict dict = (PDFDict)act;
    // Names are matched with == against the string literals, so this compares references rather
    // than string contents.
    if ((obj1 = dict.lookup("/S")) == "/GoTo") {
      obj2 = dict.lookup("/D");
      try {
        // A bad /D entry is swallowed here, so parseAction returns null instead of throwing for a
        // go-to action whose destination is malformed.
        action = new LinkGoTo(obj2);
      } catch (SyntaxException e) {}
    } else if (obj1 == "/GoToR") {
      Object fileSpec = dict.lookup("/F");
      obj2 = dict.lookup("/D");
      action = new LinkGoToR(fileSpec, obj2);
    } else if (obj1 == "/Launch") {
      action = new LinkLaunch(dict);
    } else if (obj1 == "/URI") {
      obj2 = dict.lookup("/URI");
      action = new LinkURI(obj2, baseURI);
    } else if (obj1 == "/Named") {
      obj2 = dict.lookup("/N");
      action = new LinkNamed(obj2);
    } else if (obj1 == "/Movie") {
      Object ref = dict.lookup("/Annot");
      Object title = dict.lookup("/T");
      action = new LinkMovie(ref, title);
    } else if (obj1 instanceof String && ((String)obj1).startsWith("/")) {
      //~ this sort of link is not in the PDF spec
      action = new LinkUnknown(((String)obj1).substring(1));
    } else {
      throw new SyntaxException("Bad annotation action");
    }
    return action;
  }

  static String getFileSpecName(Object fileSpec) throws SyntaxException {
    boolean isWindows = false;
    String sysName = System.getProperty("os.name");
    // Only an os.name beginning with "Windows" selects the /DOS key and the path rewriting further
    // down; every other system uses /Unix and leaves the name unchanged.
    if (sysName != null && sysName.startsWith("Windows")) isWindows = true;
    StringBuffer buf = null;
    Object obj;

    if (fileSpec instanceof PDFString) {
      buf = new StringBuffer(((PDFString)fileSpec).getString());
    } else if (fileSpec instanceof PDFDict) {
      PDFDict dict = (PDFDict)fileSpec;
      if (isWindows) {
        obj = dict.lookup("/DOS");
      } else {
        obj = dict.lookup("/Unix");
      }
      // The /F key is the fallback, read only when the platform-specific key is missing or is not
      // a PDFString.
      if (obj instanceof PDFString ||
          (obj = dict.lookup("/F")) instanceof PDFString) {
        buf = new StringBuffer(((PDFString)obj).getString());
      }
    }
    if (buf == null) {
      throw new SyntaxException("Illegal file spec in link");
    }

    // hack to convert PDF filenames into something resembling what
    // will be used on whatever system we're running on
    if (isWindows) {
      int start = 0;
      int i;
      if (buf.charAt(0) == '/') {
        if (buf.length() >= 2 && buf.charAt(1) == '/') {
          // convert //* to /*
          buf.deleteCharAt(0);
          start = 0;
        } else if (buf.length() >= 2 &&
                   ((buf.charAt(1) >= 'a' && buf.charAt(1) <= 'z') ||
                    (buf.charAt(1) >= 'A' && buf.charAt(1) <= 'Z')) &&
                   (buf.length() == 2 || buf.charAt(2) == '/')) {
          // convert /C/* to C:/*
          buf.setCharAt(0, buf.charAt(1));
          buf.setCharAt(1, ':');
          start = 2;
        } else {
          // convert /server/* to \\server/* (only if there's a second slash)
          for (i = 2; i < buf.length() &&
                      (buf.charAt(i-1) == '\\' || buf.charAt(i) != '/');
               ++i) ;
          // A prefix is added only when a second unescaped slash exists. "/server/share" becomes
          // "\\server\share", while "/server" gets no prefix and ends up as "\server".
          if (i < buf.length()) {
            buf.setCharAt(0, '\\');
            buf.insert(0, '\\');
            start = 2;
          }
        }
      }
      // now: replace / with \, and replace \/ with /
      for (i = start; i < buf.length(); ++i) {
        if (buf.charAt(i) == '/') {
          buf.setCharAt(i, '\\');
        } else if (buf.charAt(i) == '\\' && i+1 < buf.length() &&
                   buf.charAt(i+1) == '/') {
          // Deleting the backslash moves the "/" to index i, and the loop's ++i then steps past
          // it, so "\/" survives as a literal "/".
          buf.deleteCharAt(i);
        }
      }
    }
    return buf.toString();
  }
}
