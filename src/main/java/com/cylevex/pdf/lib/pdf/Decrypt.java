/*
 * Checks a password against the encryption entries and fills in the file key. makeFileKey first
 * tries userPassword as the owner password, unwrapping the owner key into a candidate user
 * password that it passes to makeFileKey2, then tries userPassword2 as the user password.
 * makeFileKey2 hashes the padded password, owner key, permissions and file ID into fileKey, and
 * accepts the key only if unwrapping the user key gives the expected bytes.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// Decrypt
//------------------------------------------------------------------------

class Decrypt {

	/**
	 * fileKey is written on every attempt, so after incorrectPassword it holds no usable key.
	 */
	static int makeFileKey(int encVersion, int encRevision, int keyLength,
			String ownerKey, String userKey, int permissions, String fileID,
			String userPassword, String userPassword2, byte[] fileKey, boolean encryptMetadata) {
		byte[] test = new byte[32];
		byte[] state = new byte[16];
		int len, i, j;

		if (userPassword != null) {
			len = userPassword.length();
			// Short passwords are filled out from the start of passwordPad, so a 5-char password
			// takes pad bytes 0..26 into slots 5..31. Longer passwords are cut at 32.
			if (len < 32) {
				for (i = 0; i < len; ++i) {
					test[i] = (byte) userPassword.charAt(i);
				}
				for (i = len; i < 32; ++i) {
					test[i] = passwordPad[i - len];
				}
			} else {
				for (i = 0; i < 32; ++i) {
					test[i] = (byte) userPassword.charAt(i);
				}
			}
			DecryptStream.md5(test, 32, test);
			// Revision 3 adds 50 rehashes of the first 16 bytes.
			if (encRevision == 3) {
				for (i = 0; i < 50; ++i) {
					DecryptStream.md5(test, 16, test);
				}
			}
			DecryptStream.DecryptRC4State rc4 = new DecryptStream.DecryptRC4State();
			StringBuffer test2 = new StringBuffer( 32 );
			if (encRevision == 2) {
				DecryptStream.rc4InitKey(test, keyLength, rc4);
				for (i = 0; i < 32; ++i) {
					test2.append( (char) (DecryptStream.rc4DecryptByte(rc4,
							(byte) ownerKey.charAt(i)) & 0xff));
				}
			} else {
				// Revision 3 runs 20 RC4 passes, each keyed by test XOR i for i from 19 down to 0.
				// state holds 16 bytes, so keyLength must not exceed 16.
				for (i = 0; i < 32; ++i)
					test2.append(ownerKey.charAt(i));
				for (i = 19; i >= 0; --i) {
					for (j = 0; j < keyLength; ++j) {
						state[j] = (byte) (test[j] ^ i);
					}
					DecryptStream.rc4InitKey(state, keyLength, rc4);
					for (j = 0; j < 32; ++j) {
						test2.setCharAt(
								j,
								(char) (DecryptStream.rc4DecryptByte(rc4,
										(byte) test2.charAt(j)) & 0xff));
					}
				}
			}
			if (makeFileKey2(encVersion, encRevision, keyLength, ownerKey,
					userKey, permissions, fileID, test2.toString(), fileKey, encryptMetadata)) {
				return correctOwnerPassword;
			}
		}

		// Reached when userPassword is null or fails as the owner password.
		if (makeFileKey2(encVersion, encRevision, keyLength, ownerKey,
				userKey, permissions, fileID, userPassword2, fileKey, encryptMetadata)) {
			return correctUserPassword;
		}
		return incorrectPassword;
	}

	/**
	 * Derives the file key from the given password and checks it against the
	 * user key; returns true if the check succeeds.
	 */
	static boolean makeFileKey2(int encVersion, int encRevision, int keyLength, String ownerKey, String userKey, int permissions,
			String fileID, String userPassword, byte[] fileKey, boolean encryptMetadata) {
		byte[] test = new byte[32];
		byte[] state = new byte[16];
		int len, i, j;
		// The buffer holds 32 password bytes, 32 owner-key bytes, 4 permission bytes, the file ID
		// and 4 spare bytes, so a 16-char ID gives 88 bytes.
		byte[] buf = new byte[72 + fileID.length()];
		if (userPassword != null) {
			len = userPassword.length();
			if (len < 32) {
				for (i = 0; i < len; ++i) {
					buf[i] = (byte) userPassword.charAt(i);
				}
				for (i = len; i < 32; ++i) {
					buf[i] = passwordPad[i - len];
				}
			} else {
				for (i = 0; i < 32; ++i) {
					buf[i] = (byte) userPassword.charAt(i);
				}
			}
		} else {
			for (i = 0; i < 32; ++i) {
				buf[i] = passwordPad[i];
			}
		}
		for (i = 0; i < 32; ++i) {
			buf[32 + i] = (byte) ownerKey.charAt(i);
		}
		// The permissions go in little-endian order, so -4 gives the bytes FC FF FF FF.
		buf[64] = (byte) (permissions & 0xff);
		buf[65] = (byte) ((permissions >> 8) & 0xff);
		buf[66] = (byte) ((permissions >> 16) & 0xff);
		buf[67] = (byte) ((permissions >> 24) & 0xff);
		for (i = 0; i < fileID.length(); ++i) {
			buf[68 + i] = (byte) fileID.charAt(i);
		}
		len = 68 + fileID.length();
		
		// With unencrypted metadata, four 0xff bytes are hashed as well, which gives a different
		// key.
		if( !encryptMetadata ) {
			buf[len++] = (byte) 0xff;
			buf[len++] = (byte) 0xff;
			buf[len++] = (byte) 0xff;
			buf[len++] = (byte) 0xff;
		}

		DecryptStream.md5(buf, len, fileKey);
		if (encRevision == 3) {
			for (i = 0; i < 50; ++i) {
				DecryptStream.md5(fileKey, keyLength, fileKey);
			}
		}

		DecryptStream.DecryptRC4State rc4 = new DecryptStream.DecryptRC4State();
		// Revision 2: the decrypted user key must equal the whole 32-byte pad.
		if (encRevision == 2) {
			DecryptStream.rc4InitKey(fileKey, keyLength, rc4);
			for (i = 0; i < 32; ++i) {
				test[i] = DecryptStream.rc4DecryptByte(rc4, (byte) userKey
						.charAt(i));
			}
			for (i = 0; i < 32; ++i) {
				if (test[i] != passwordPad[i]) {
					return false;
				}
			}
		} else if (encRevision == 3) {
			// Revision 3: after 20 passes keyed by fileKey XOR i, the first 16 bytes must match
			// the hash of the pad plus the file ID, which is computed in the reused buf.
			for (i = 0; i < 32; ++i) {
				test[i] = (byte) userKey.charAt(i);
			}
			for (i = 19; i >= 0; --i) {
				for (j = 0; j < keyLength; ++j) {
					state[j] = (byte) (fileKey[j] ^ i);
				}
				DecryptStream.rc4InitKey(state, keyLength, rc4);
				for (j = 0; j < 32; ++j) {
					test[j] = DecryptStream.rc4DecryptByte(rc4, test[j]);
				}
			}
			for (i = 0; i < 32; ++i) {
				buf[i] = passwordPad[i];
			}
			for (i = 0; i < fileID.length(); ++i) {
				buf[32 + i] = (byte) fileID.charAt(i);
			}
			DecryptStream.md5(buf, 32 + fileID.length(), buf);
			for (i = 0; i < 16; ++i) {
				if (test[i] != buf[i]) {
					return false;
				}
			}
		} else {
			// Other revisions are rejected.
			return false;
		}		
		return true;
	}

	//~ constants
	static private final byte[] passwordPad = { 0x28, (byte) 0xbf, 0x4e, 0x5e,
			0x4e, 0x75, (byte) 0x8a, 0x41, 0x64, 0x00, 0x4e, 0x56, (byte) 0xff,
			(byte) 0xfa, 0x01, 0x08, 0x2e, 0x2e, 0x00, (byte) 0xb6, (byte) 0xd0,
			0x68, 0x3e, (byte) 0x80, 0x2f, 0x0c, (byte) 0xa9, (byte) 0xfe, 0x64,
			0x53, 0x69, 0x7a, };

	public static final int correctOwnerPassword = 1;
	public static final int correctUserPassword = 2;
	public static final int incorrectPassword = 3;
}
