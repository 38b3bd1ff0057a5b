package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import com.cylevex.pdf.lib.cpdf.PdfUtils;
import com.cylevex.pdf.lib.render.PNGWriter;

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

	/** TIFF Predictor 2 with 1-bit samples: each bit is its difference XOR the decoded bit to its left. */
	@Test
	public void tiffPredictorUndoesOneBitRows() throws Exception {
		// rows 11110000 00001111 and 00000000 11111111, stored as differences from the left pixel
		byte[] data = PdfUtils.deflate(new byte[] { (byte) 0x88, 0x08, 0x00, (byte) 0x80 });
		FlateStream str = new FlateStream(new MemStream(data, 0, data.length, null), 2, 16, 1, 1);
		str.reset();
		assertEquals(0xf0, str.getChar());
		assertEquals(0x0f, str.getChar());
		assertEquals(0x00, str.getChar());
		assertEquals(0xff, str.getChar());
		assertEquals(-1, str.getChar());
		str.close();
	}

	/** A flate stream cut short (its checksum missing) gives its bytes and then ends, without hanging. */
	@Test(timeout = 10000)
	public void fastFlateStreamCutShortEnds() throws Exception {
		byte[] text = "Hello, world".getBytes("ISO-8859-1");
		byte[] data = PdfUtils.deflate(text);
		FastFlateStream str = new FastFlateStream(new MemStream(data, 0, data.length - 4, null), 1, 1, 1, 8);
		str.reset();
		for (byte b : text) {
			assertEquals(b & 0xff, str.getChar());
		}
		assertEquals(-1, str.lookChar());
		assertEquals(-1, str.getChar());
		str.close();
	}

	/** A PNG whose packed row is over 32000 bytes still gets one row per stored block. */
	@Test
	public void pngWriterWritesRowsOver32000Bytes() throws Exception {
		int w = 11000, h = 3;
		byte[] rgb = new byte[w * 3 * h];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = (byte) (i * 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PNGWriter(w, h, 8, 3).writePNG(new DataOutputStream(out), rgb, rgb.length, false, null, null, false, false);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(w, img.getWidth());
		assertEquals(h, img.getHeight());
		int o = (2 * w + 10500) * 3;
		assertEquals(((rgb[o] & 0xff) << 16) | ((rgb[o + 1] & 0xff) << 8) | (rgb[o + 2] & 0xff),
				img.getRGB(10500, 2) & 0xffffff);
	}
}
