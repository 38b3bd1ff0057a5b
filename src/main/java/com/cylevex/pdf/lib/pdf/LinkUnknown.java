package com.cylevex.pdf.lib.pdf;

/**
An unknown (and probably illegal) link action
*/
public class LinkUnknown extends LinkAction {
  private String action;

  /**
   * The name arrives without its leading slash, as stripped by parseAction.
   */
  LinkUnknown(String action) {
    this.action = action;
  }

  public int getKind() { return LinkAction.actionUnknown; }

  /**
  Returns the name of the unknown action.
  */
  public String getAction() { return action; }
}
