package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertTrue;

import com.cylevex.pdf.lib.app.PDFLib;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CIDFontTextTest {

	/**
	 * A non-embedded Adobe-Japan1 font with the UniJIS-UCS2-H encoding and no /ToUnicode: the
	 * text comes through the CMap and the collection's CID-to-Unicode table.
	 */
	@Test
	public void japan1FontWithoutToUnicodeGivesItsText() throws Exception {
		File file = new File(getClass().getResource("/cjk/heisei-min-unijis.pdf").toURI());
		PDFLib lib = new PDFLib();
		lib.openDocument(new RandomAccessFile(file, "r"), null);
		try {
			String text = lib.getText(1);
			assertTrue(text, text.contains("\u65e5\u672c\u8a9e\u306e\u30c6\u30ad\u30b9\u30c8"));
		} finally {
			lib.closeDocument();
		}
	}
}
