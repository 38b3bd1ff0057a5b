/*
 * Implements the Standard password security handler. The constructor reads the encryption
 * dictionary and the trailer's /ID into version, revision, key length, owner and user keys,
 * permissions and file ID. It sets ok only for supported layouts, and a matching Identity crypt
 * filter marks the document as unencrypted. authorize passes these values and a password pair to
 * Decrypt.makeFileKey, along with the fileKey array that getFileKey returns. Its result code
 * decides both success and owner-password status.
 */
package com.cylevex.pdf.lib.pdf;

class StandardSecurityHandler extends SecurityHandler
{
  StandardSecurityHandler(PDFDoc docA, Object encryptDict)
  {
    super(docA);
    ok = false;
    fileKey = new byte[16];
    fileID = null;
    ownerKey = null;
    userKey = null;
    Object versionObj = ((PDFDict) encryptDict).lookup("/V");
    Object revisionObj = ((PDFDict) encryptDict).lookup("/R");
    Object lengthObj = ((PDFDict) encryptDict).lookup("/Length");
    Object ownerObj = ((PDFDict) encryptDict).lookup("/O");
    Object userObj = ((PDFDict) encryptDict).lookup("/U");
    Object permObj = ((PDFDict) encryptDict).lookup("/P");
    Object idObj = doc.getXRef().getTrailerDict().lookup("/ID");
    // Versions, revision and permissions must be Integers, and /O and /U must both be 32-character
    // strings; otherwise ok stays false and authorize always fails.
    if(versionObj instanceof Integer && revisionObj instanceof Integer
       && ownerObj instanceof PDFString && ((PDFString) ownerObj).getString().length() == 32
       && userObj instanceof PDFString && ((PDFString) userObj).getString().length() == 32
       && permObj instanceof Integer) {
      encVersion = (Integer) versionObj;
      encRevision = (Integer) revisionObj;
      encAlgorithm = 0;
      // Key length is in bytes: revision 2 or a missing /Length gives 5, while a /Length of 128
      // gives 16.
      if (encRevision == 2 || !( lengthObj instanceof Integer))
        fileKeyLength = 5;
      else
        fileKeyLength = ((Integer) lengthObj).intValue() / 8;
      encryptMetadata = true;
      // For version 4, revision 4, the crypt filter named by both /StmF and /StrF decides the
      // method. /V2 and /AESV2 are handled like version 2, revision 3, and AESV2 also sets
      // encAlgorithm to 1.
      if(encVersion == 4 && encRevision == 4) {
        Object cryptFiltersObj = ((PDFDict) encryptDict).lookup("/CF");
        Object streamFilterObj = ((PDFDict) encryptDict).lookup("/StmF");
        Object stringFilterObj = ((PDFDict) encryptDict).lookup("/StrF");
        if (cryptFiltersObj instanceof PDFDict && streamFilterObj instanceof String && ((String) streamFilterObj).startsWith("/") && stringFilterObj instanceof String && ((String) stringFilterObj).startsWith("/") && streamFilterObj == stringFilterObj) {
          // Setting both values to -1 makes isUnencrypted true and suppresses the
          // unsupported-version error below.
          if (streamFilterObj == "/Identity") {
            encRevision = -1;
            encVersion = -1;
          } else {
            Object cryptFilterObj;
            if ((cryptFilterObj = ((PDFDict) cryptFiltersObj).lookup((String) streamFilterObj)) instanceof PDFDict) {
              Object cfmObj = ((PDFDict) cryptFilterObj).lookup("/CFM");
              if (cfmObj == "/V2") {
                encVersion = 2;
                encRevision = 3;
                // The crypt filter's own /Length replaces fileKeyLength as read; the cap at the
                // end of the constructor keeps it at most 16.
                if ((cryptFilterObj = ((PDFDict) cryptFilterObj).lookup("/Length")) instanceof Integer)
                  fileKeyLength = (Integer) cryptFilterObj;
              } else if (cfmObj == "/AESV2") {
                encVersion = 2;
                encRevision = 3;
                encAlgorithm = 1;
                if ((cryptFilterObj = ((PDFDict) cryptFilterObj).lookup("/Length")) instanceof Integer)
                  fileKeyLength = (Integer) cryptFilterObj;
              }
            }
          }
        }
        if ((cryptFiltersObj = ((PDFDict) encryptDict).lookup("/EncryptMetadata")) instanceof Boolean)
          encryptMetadata = (Boolean) cryptFiltersObj;
      }
      permFlags = (Integer) permObj;
      ownerKey = ((PDFString) ownerObj).getString();
      userKey = ((PDFString) userObj).getString();
      // Only versions 1 to 2 with revisions 2 to 3 set ok. The file ID is the first /ID entry, or
      // an empty string when that entry is absent or not a string.
      if (encVersion >= 1 && encVersion <= 2 && encRevision >= 2 && encRevision <= 3) {
        if (idObj instanceof PDFArray) {
          if ((idObj = ((PDFArray) idObj).get(0)) instanceof PDFString)
            fileID = ((PDFString) idObj).getString();
          else
            fileID = "";
        } else
          fileID = "";
        ok = true;
      } else if (encVersion != -1 || encRevision != -1)
        PDFError.error(-1, "Unsupported version/revision (" + encVersion + "/" + encRevision + ") of Standard security handler");
    } else
      PDFError.error(-1, "Weird encryption info");
    // Keeps the length within the 16-byte fileKey array.
    if (fileKeyLength > 16)
      fileKeyLength = 16;
  }
  
  boolean isUnencrypted()
  {
    return encVersion == -1 && encRevision == -1;
  }
  
  Object makeAuthData(String ownerPassword, String userPassword)
  {
    return new StandardAuthData(ownerPassword, userPassword);
  }
  
  Object getAuthData()
  {
    return null;
  }
  
  void freeAuthData(Object authData)
  {
  }
  
  boolean authorize(Object authData)
  {
    if(!ok)
      return false;
    String ownerPassword;
    String userPassword;
    if(authData != null) {
      ownerPassword = ((StandardAuthData) authData).ownerPassword;
      userPassword = ((StandardAuthData) authData).userPassword;
    } else
      ownerPassword = userPassword = null;
    // A result of 1 marks the owner password as correct; every result except 3 counts as
    // authorized.
    int res = Decrypt.makeFileKey(encVersion, encRevision, fileKeyLength, ownerKey, userKey, permFlags, fileID, ownerPassword, userPassword, fileKey, encryptMetadata);
    ownerPasswordOk = res == 1;
    return res != 3;
  }
  
  int getPermissionFlags()
  {
    return permFlags;
  }
  
  boolean getOwnerPasswordOk()
  {
    return ownerPasswordOk;
  }
  
  byte[] getFileKey()
  {
    return fileKey;
  }
  
  int getFileKeyLength()
  {
    return fileKeyLength;
  }
  
  int getEncVersion()
  {
    return encVersion;
  }
  
  int getEncAlgorithm()
  {
    return encAlgorithm;
  }
  
  private int permFlags;
  private boolean ownerPasswordOk;
  private byte[] fileKey;
  private int fileKeyLength;
  private int encVersion;
  private int encRevision;
  private int encAlgorithm;
  private boolean encryptMetadata;
  private String ownerKey;
  private String userKey;
  private String fileID;
  private boolean ok;
  
  /**
   * Password pair that makeAuthData builds and authorize unpacks; freeAuthData does nothing with
   * it.
   */
  private static class StandardAuthData
  {
    StandardAuthData(String ownerPasswordA, String userPasswordA) {
      ownerPassword = ownerPasswordA;
      userPassword = userPasswordA;
    }
    
    String ownerPassword;
    String userPassword;
  }
}
