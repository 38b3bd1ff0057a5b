package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The files were encrypted by qpdf (user password "user", owner password "owner") from one
 * Flate-compressed page: RC4 40-bit (V1 R2), RC4 128-bit (V2 R3) and AES-128 (V4 R4, AESV2).
 */
public class DecryptStreamTest {

	private static final String[] FILES = { "enc-rc4-40.pdf", "enc-rc4-128.pdf", "enc-aes-128.pdf" };

	private static RandomAccessFile open(String name) throws Exception {
		return new RandomAccessFile(new File(DecryptStreamTest.class.getResource("/pdf/" + name).toURI()), "r");
	}

	@Test
	public void decryptsStringsAndStreams() throws Exception {
		for (String name : FILES) {
			for (String[] pw : new String[][] { { null, "user" }, { "owner", null } }) {
				RandomAccessFile file = open(name);
				try {
					PDFDoc doc = new PDFDoc(file, pw[0], pw[1], null);
					XRef xref = doc.getXRef();
					assertTrue(xref.isEncrypted());

					PDFDict info = (PDFDict) xref.getDocInfo();
					assertEquals(name, "Secret title", ((PDFString) info.lookup("/Title")).getString());

					PDFDict catalog = (PDFDict) xref.getCatalog();
					PDFDict page = (PDFDict) ((PDFArray) ((PDFDict) catalog.lookup("/Pages")).lookup("/Kids")).get(0);
					PDFStream contents = (PDFStream) page.lookup("/Contents");
					StringBuilder text = new StringBuilder();
					contents.reset();
					for (int c; (c = contents.getChar()) != -1;) {
						text.append((char) c);
					}
					assertTrue(name + ": " + text, text.indexOf("(Hello encrypted world) Tj") >= 0);
					doc.close();
				} finally {
					file.close();
				}
			}
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		for (String name : FILES) {
			RandomAccessFile file = open(name);
			try {
				new PDFDoc(file, "wrong", "wrong", null);
				fail(name + " opened with a wrong password");
			} catch (EncryptedException e) {
				// refused
			} finally {
				file.close();
			}
		}
	}

	/**
	 * What the writer encrypts (XRef.encryptData) decrypts back; AES puts a 16-byte IV first and
	 * pads to whole blocks, a full block of padding after data of whole blocks.
	 */
	@Test
	public void encryptsForTheWriter() {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
		for (int alg = 0; alg <= 1; ++alg) {
			for (String s : new String[] { "", "short", "exactly sixteen!", "a message of some forty bytes or so." }) {
				byte[] data = s.getBytes(StandardCharsets.ISO_8859_1);
				DecryptStream enc = new DecryptStream(new MemStream(data, 0, data.length, null), key, alg, 16, 12, 0);
				enc.setEncrypting(true);
				enc.reset();
				byte[] encrypted = enc.readFully();
				assertEquals(alg == 0 ? data.length : 16 + (data.length / 16 + 1) * 16, encrypted.length);

				DecryptStream dec = new DecryptStream(new MemStream(encrypted, 0, encrypted.length, null), key, alg, 16, 12, 0);
				dec.reset();
				assertArrayEquals(data, dec.readFully());
			}
		}
	}
}
