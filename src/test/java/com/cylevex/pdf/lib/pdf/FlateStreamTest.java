package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FlateStreamTest {

	private static byte[] resource(String name) throws Exception {
		InputStream in = FlateStreamTest.class.getResourceAsStream("/pdf/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * A PNG's IDAT data is a Flate stream with PNG predictors (this one, written by libpng, uses
	 * Sub, Up, Average and Paeth rows); decoded with Predictor 15 it gives the pixels that the
	 * JDK's own PNG reader gives.
	 */
	@Test
	public void pngPredictorRowsAreUndone() throws Exception {
		byte[] png = resource("png-predictors.png");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		int w = img.getWidth();
		int h = img.getHeight();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		for (int p = 8; p < png.length;) {
			int len = ((png[p] & 0xff) << 24) | ((png[p + 1] & 0xff) << 16) | ((png[p + 2] & 0xff) << 8)
					| (png[p + 3] & 0xff);
			if (new String(png, p + 4, 4, "ISO-8859-1").equals("IDAT")) {
				idat.write(png, p + 8, len);
			}
			p += 12 + len;
		}
		byte[] data = idat.toByteArray();
		FlateStream str = new FlateStream(new MemStream(data, 0, data.length, null), 15, w, 3, 8);

		str.reset();
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				int rgb = img.getRGB(x, y);
				assertEquals((rgb >> 16) & 0xff, str.lookChar());
				assertEquals((rgb >> 16) & 0xff, str.getChar());
				assertEquals((rgb >> 8) & 0xff, str.getChar());
				assertEquals(rgb & 0xff, str.getChar());
			}
		}
		assertEquals(-1, str.getChar());

		// read gives the inflated rows as they are, each with its predictor byte first
		str.reset();
		byte[] raw = new byte[h * (1 + 3 * w) + 10];
		assertEquals(h * (1 + 3 * w), str.read(raw, 0, raw.length));
		TreeSet<Integer> types = new TreeSet<Integer>();
		for (int y = 0; y < h; ++y) {
			types.add((int) raw[y * (1 + 3 * w)]);
		}
		assertEquals("[1, 2, 3, 4]", types.toString());
		assertEquals(-1, str.read(raw, 0, 1));
		str.close();
	}

	/**
	 * qpdf writes the cross-reference stream with Predictor 12; XRef reads it through
	 * FlateStream's pred and read. Most objects sit in an object stream, so they are only found
	 * through the xref stream's entries.
	 */
	@Test
	public void xrefStreamIsReadThroughIt() throws Exception {
		File f = new File(FlateStreamTest.class.getResource("/pdf/xref-stream.pdf").toURI());
		RandomAccessFile file = new RandomAccessFile(f, "r");
		try {
			XRef xref = new XRef(new FileStream(file, 0, false, (int) file.length(), null), null);
			assertTrue(xref.isXRefStream());
			PDFDict catalog = (PDFDict) xref.getCatalog();
			assertSame("/Catalog", catalog.lookup("/Type"));
			PDFDict info = (PDFDict) xref.getDocInfo();
			assertEquals("Secret title", ((PDFString) info.lookup("/Title")).getString());
			PDFDict pages = (PDFDict) catalog.lookup("/Pages");
			PDFDict page = (PDFDict) ((PDFArray) pages.lookup("/Kids")).get(0);
			assertSame("/Page", page.lookup("/Type"));
		} finally {
			file.close();
		}
	}
}
