/*
 * Abstract base for document decryption handlers. make picks a concrete handler from the
 * encryption dictionary's /Filter. checkEncryption tests passwords by driving the subclass's
 * makeAuthData, authorize, getAuthData and freeAuthData. Subclasses then report the key,
 * permissions and algorithm.
 */
package com.cylevex.pdf.lib.pdf;

abstract class SecurityHandler
{
  static SecurityHandler make(PDFDoc docA, Object encryptDict)
  {
    Object filter = ((PDFDict) encryptDict).lookup("/Filter");
    SecurityHandler h = null;
    // Only /Standard yields a handler; any other name, or a missing filter, is reported and null
    // is returned.
    if (filter == "/Standard")
      h = new StandardSecurityHandler(docA, encryptDict);
    else if((filter instanceof String) && ((String) filter).startsWith("/")) {
      PDFError.nonStandardSecurityHandler = true;
      PDFError.error(-1, "Couldn't find the " + filter + " security handler");
    } else
      PDFError.error(-1, "Missing or invalid 'Filter' entry in encryption dictionary");
    return h;
  }
  
  SecurityHandler(PDFDoc docA)
  {
    doc = docA; 
  }
  
  boolean isUnencrypted()
  {
    return false;
  }
  
  abstract Object makeAuthData(String paramString1, String paramString2);
  
  abstract Object getAuthData();
  
  abstract void freeAuthData(Object paramObject);
  
  abstract boolean authorize(Object paramObject);
  
  abstract int getPermissionFlags();
  
  abstract boolean getOwnerPasswordOk();
  
  abstract byte[] getFileKey();
  
  abstract int getFileKeyLength();
  
  abstract int getEncVersion();
  
  abstract int getEncAlgorithm();
  
  boolean checkEncryption(String ownerPassword, String userPassword)
  {
    Object authData;
    // When both passwords are null, authorize receives null authData.
    if (ownerPassword == null && userPassword == null)
      authData = null;
    else
      authData = makeAuthData(ownerPassword, userPassword);
    boolean ok = authorize(authData);
    if (authData != null)
      freeAuthData(authData);
    
    int i = 0;
    // After a failed first attempt, up to three more tries use data from getAuthData, stopping
    // early once it returns null.
    while (!ok && i < 3 && (authData = getAuthData()) != null) {
      ok = authorize(authData);
      if (authData != null)
        freeAuthData(authData);
      
      ++i;
    }
    if (!ok) 
      PDFError.error(-1, "Incorrect password");
    
    return ok;
  }
  
  PDFDoc doc;
}
