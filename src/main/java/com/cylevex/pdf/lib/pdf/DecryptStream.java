package com.cylevex.pdf.lib.pdf;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

//------------------------------------------------------------------------
// DecryptStream
//------------------------------------------------------------------------

/**
 * Decrypts (or, with setEncrypting(true), encrypts) one string or stream of an encrypted PDF with
 * its object key: the MD5 of the file key, the low three bytes of the object number and the low
 * two of the generation, followed by "sAlT" for AES. Algorithm 0 is RC4, 1 is AES-128 in CBC mode
 * with the 16-byte IV in front of the data and PKCS#5 padding at its end.
 */
public class DecryptStream extends FilterStream {

	DecryptStream(PDFStream strA, byte[] fileKey, int encAlgorithmA, int keyLength, int objNum, int objGen) {
		super(strA);
		int i;
		byte[] buf = new byte[keyLength + 9];

		encAlgorithm = encAlgorithmA;
		encrypting = false;
		for (i = 0; i < keyLength; ++i) {
			buf[i] = fileKey[i];
		}
		buf[i++] = (byte) (objNum & 0xff);
		buf[i++] = (byte) ((objNum >> 8) & 0xff);
		buf[i++] = (byte) ((objNum >> 16) & 0xff);
		buf[i++] = (byte) (objGen & 0xff);
		buf[i++] = (byte) ((objGen >> 8) & 0xff);
		if (encAlgorithm == 1) {
			buf[i++] = 's';
			buf[i++] = 'A';
			buf[i++] = 'l';
			buf[i++] = 'T';
		}
		md5(buf, i, objKey);
		// The key is keyLength + 5 bytes of the digest, at most 16.
		if ((objKeyLength = keyLength + 5) > 16) {
			objKeyLength = 16;
		}
		bufPtr = bufEnd = 0;
	}

	/**
	 * With true the stream encrypts what it reads instead; AES then puts a random IV first and
	 * pads the end. Takes effect at the next reset.
	 */
	void setEncrypting(boolean encryptingA) {
		encrypting = encryptingA;
	}

	@Override
	void reset() {
		str.reset();
		bufPtr = bufEnd = 0;
		inputDone = false;
		if (encAlgorithm == 1) {
			try {
				cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
						new SecretKeySpec(objKey, 0, 16, "AES"));
			} catch (GeneralSecurityException e) {
				throw new InternalException("AES unavailable: " + e.getMessage());
			}
			if (encrypting) {
				// the IV comes out first
				new SecureRandom().nextBytes(cbc);
				System.arraycopy(cbc, 0, buf, 0, 16);
				bufEnd = 16;
			} else {
				// the IV is read first, then the first block is read ahead
				if (readBlock(cbc) < 16) {
					inputDone = true;
				} else {
					inLen = readBlock(inBlock);
				}
			}
		} else {
			rc4InitKey(objKey, objKeyLength, rc4);
		}
	}

	@Override
	int getChar() {
		if (bufPtr >= bufEnd && !fillBuf()) {
			return EOF;
		}
		return buf[bufPtr++] & 0xff;
	}

	@Override
	int lookChar() {
		if (bufPtr >= bufEnd && !fillBuf()) {
			return EOF;
		}
		return buf[bufPtr] & 0xff;
	}

	/**
	 * All the bytes from the current position to the end.
	 */
	byte[] readFully() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

		while (bufPtr < bufEnd || fillBuf()) {
			out.write(buf, bufPtr, bufEnd - bufPtr);
			bufPtr = bufEnd;
		}
		return out.toByteArray();
	}

	/**
	 * Puts the next bytes into buf. RC4 works a byte at a time, AES a block at a time.
	 */
	private boolean fillBuf() {
		int c, i, j;

		bufPtr = bufEnd = 0;
		if (encAlgorithm != 1) {
			if ((c = str.getChar()) == EOF) {
				return false;
			}
			buf[0] = rc4DecryptByte(rc4, (byte) c);
			bufEnd = 1;
			return true;
		}
		if (inputDone) {
			return false;
		}
		try {
			if (encrypting) {
				// a short last block is filled up with bytes of its pad length; data of whole
				// blocks gets a block of padding alone
				if ((i = readBlock(inBlock)) < 16) {
					for (j = i; j < 16; ++j) {
						inBlock[j] = (byte) (16 - i);
					}
					inputDone = true;
				}
				for (i = 0; i < 16; ++i) {
					inBlock[i] ^= cbc[i];
				}
				cipher.doFinal(inBlock, 0, 16, buf, 0);
				System.arraycopy(buf, 0, cbc, 0, 16);
				bufEnd = 16;
			} else {
				// a partial block at the end is dropped
				if (inLen < 16) {
					inputDone = true;
					return false;
				}
				cipher.doFinal(inBlock, 0, 16, buf, 0);
				for (i = 0; i < 16; ++i) {
					buf[i] ^= cbc[i];
				}
				System.arraycopy(inBlock, 0, cbc, 0, 16);
				bufEnd = 16;
				// the last whole block ends with the padding
				if ((inLen = readBlock(inBlock)) < 16) {
					c = buf[15] & 0xff;
					if (c >= 1 && c <= 16) {
						bufEnd = 16 - c;
					}
					inputDone = true;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new InternalException("AES failed: " + e.getMessage());
		}
		return bufEnd > 0 || fillBuf();
	}

	/**
	 * Reads up to 16 bytes from str into block; returns how many.
	 */
	private int readBlock(byte[] block) {
		int n, c;

		for (n = 0; n < 16 && (c = str.getChar()) != EOF; ++n) {
			block[n] = (byte) c;
		}
		return n;
	}

	@Override
	boolean isBinary(boolean last) {
		return str.isBinary(last);
	}

	//------------------------------------------------------------------------
	// MD5 and RC4, also used by Decrypt to check passwords
	//------------------------------------------------------------------------

	/**
	 * Puts the MD5 digest of msg[0..len) into digest[0..16); digest may be msg.
	 */
	static void md5(byte[] msg, int len, byte[] digest) {
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (GeneralSecurityException e) {
			throw new InternalException("MD5 unavailable: " + e.getMessage());
		}
		md.update(msg, 0, len);
		System.arraycopy(md.digest(), 0, digest, 0, 16);
	}

	/**
	 * RC4 state: the 256-byte permutation and its two indices.
	 */
	static class DecryptRC4State {
		byte[] state = new byte[256];
		int x;
		int y;

		DecryptRC4State() {
		}
	}

	/**
	 * Sets up s from the first keyLen bytes of key.
	 */
	static void rc4InitKey(byte[] key, int keyLen, DecryptRC4State s) {
		int i, j;
		byte t;

		for (i = 0; i < 256; ++i) {
			s.state[i] = (byte) i;
		}
		for (i = 0, j = 0; i < 256; ++i) {
			j = (j + (s.state[i] & 0xff) + (key[i % keyLen] & 0xff)) & 0xff;
			t = s.state[i];
			s.state[i] = s.state[j];
			s.state[j] = t;
		}
		s.x = 0;
		s.y = 0;
	}

	/**
	 * Decrypts (or encrypts, the same thing for RC4) one byte and steps the state.
	 */
	static byte rc4DecryptByte(DecryptRC4State s, byte c) {
		int tx, ty;

		s.x = (s.x + 1) & 0xff;
		tx = s.state[s.x] & 0xff;
		s.y = (s.y + tx) & 0xff;
		ty = s.state[s.y] & 0xff;
		s.state[s.x] = (byte) ty;
		s.state[s.y] = (byte) tx;
		return (byte) (c ^ s.state[(tx + ty) & 0xff]);
	}

	//------------------------------------------------------------------------

	private int encAlgorithm; // 0 RC4, 1 AES-128
	private boolean encrypting; // encrypt instead of decrypt
	private byte[] objKey = new byte[16]; // object key (the MD5 digest)
	private int objKeyLength; // bytes of objKey that RC4 uses
	private DecryptRC4State rc4 = new DecryptRC4State();
	private Cipher cipher; // AES, one block at a time; CBC is done here
	private byte[] cbc = new byte[16]; // IV, then the previous cipher block
	private byte[] inBlock = new byte[16]; // input block (read ahead when decrypting)
	private int inLen; // bytes in inBlock
	private boolean inputDone; // no more output after buf
	private byte[] buf = new byte[16]; // output bytes
	private int bufPtr; // next byte in buf
	private int bufEnd; // end of the bytes in buf
}
