package com.cylevex.pdf.lib.pdf;

class LinkNamed extends LinkAction {
  private String name;

  /**
   * Only a name beginning with "/" is accepted, and the slash is removed before storing:
   * "/NextPage" is kept as "NextPage".
   */
  LinkNamed(Object obj) throws SyntaxException {
    if (obj instanceof String && ((String)obj).startsWith("/")) {
      name = ((String)obj).substring(1);
    } else {
      throw new SyntaxException("Illegal named-type link");
    }
  }

  public int getKind() { return LinkAction.actionNamed; }

  String getName() { return name; }
}
