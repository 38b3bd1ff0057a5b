/*
 * Table mapping glyph names to integer character codes.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Hashtable;

class NameToCharCode {
  private Hashtable tab;

  NameToCharCode() {
    tab = new Hashtable();
  }

  void add(String name, int code) {
    // Adding a name that already exists replaces its previous code.
    tab.put(name, new Integer(code));
  }

  int lookup(String name) {
    Integer i;

    if ((i = (Integer)tab.get(name)) == null) {
      // A missing name yields 0, so a stored code of 0 cannot be told apart from an absent one.
      return 0;
    }
    return i.intValue();
  }
}
