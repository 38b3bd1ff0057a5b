package com.cylevex.pdf.lib.pdf;

/**
An external-document (typically a Web document) link action
*/
public class LinkURI extends LinkAction {
  private String uri;

  LinkURI(Object uriObj, String baseURI) throws SyntaxException {
    if (!(uriObj instanceof PDFString)) {
      throw new SyntaxException("Illegal URI-type link");
    }
    String u = ((PDFString)uriObj).getString();
    // resolve relative URIs
    //~ doesn't handle the case of paths with ".." in them
    if (baseURI != null && baseURI.length() > 0) {
      int n;
      // The URI counts as relative when no ':' comes before the first '/', meaning it has no
      // scheme.
      for (n = 0; n < u.length() &&
  	              u.charAt(n) != ':' && u.charAt(n) != '/'; ++n) ;
      if (n == u.length() || u.charAt(n) == '/') {
        if (baseURI.endsWith("/") || baseURI.endsWith("?")) {
	        if (u.startsWith("/")) {
  	        u = baseURI + u.substring(1);
  	      } else {
  	        u = baseURI + u;
 	        }
        } else {
	        if (u.startsWith("/")) {
	          u = baseURI + u;
	        } else {
	          u = baseURI + "/" + u;
 	        }
        }
      }
    }
    uri = u;
  }

  public int getKind() { return LinkAction.actionURI; }

  /**
  Returns the URI of the link.
  */
  public String getURI() {
    return uri;
  }
}
