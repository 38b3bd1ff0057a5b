package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cylevex.pdf.lib.app.PDFLib;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Simple fonts through real PDFs (src/test/resources/fonts). The pages are 612 x 792 points and
 * are drawn at one pixel per point; the expected text is what pdftotext gives for the same files.
 */
@RunWith(RobolectricTestRunner.class)
public class Gfx8BitFontTest {

	private PDFLib lib;
	private RandomAccessFile file;

	private PDFLib open(String name) throws Exception {
		file = new RandomAccessFile(new File(getClass().getResource("/simplefonts/" + name).toURI()), "r");
		lib = new PDFLib();
		lib.openDocument(file, null);
		return lib;
	}

	@After
	public void close() throws Exception {
		if (lib != null)
			lib.closeDocument();
		if (file != null)
			file.close();
	}

	/** Share of dark pixels in the page rectangle x0..x1, y0..y1 given in PDF points. */
	private static float darkShare(Bitmap bm, int x0, int y0, int x1, int y1) {
		int dark = 0;
		int all = 0;
		for (int y = 792 - y1; y < 792 - y0; ++y) {
			for (int x = x0; x < x1; ++x) {
				if (Color.red(bm.getPixel(x, y)) < 128)
					++dark;
				++all;
			}
		}
		return (float) dark / all;
	}

	@Test
	public void standardFontTakesWinAnsiWithDifferences() throws Exception {
		// Helvetica, not embedded: \351 is eacute and \200 Euro in WinAnsi; the differences turn
		// A into Euro and B into eacute
		assertEquals("Café €€é", open("std14-winansi-differences.pdf").getText(1).trim());
	}

	@Test
	public void toUnicodeCMapIsMergedOverTheGlyphNames() throws Exception {
		// x keeps its WinAnsi name; codes 1 to 5 have no name and come from bfchar and bfrange
		assertEquals("xΩßABC", open("tounicode.pdf").getText(1).trim());
	}

	@Test
	public void embeddedType1FontDrawsItsGlyphsThroughItsOwnEncoding() throws Exception {
		// code '1' selects glyph A, a 600 x 700 box, through the font program's encoding
		PDFLib pdf = open("type1-embedded.pdf");
		assertEquals("A", pdf.getText(1).trim());
		Bitmap bm = pdf.getBitmap(1, 612, 792);
		assertEquals(612, bm.getWidth());
		// at size 200 the box covers x 100..220, y 500..640
		assertTrue(darkShare(bm, 106, 506, 214, 634) > 0.95F);
		assertTrue(darkShare(bm, 226, 500, 330, 640) < 0.01F);
	}

	@Test
	public void type3PathAndImageGlyphsAreDrawn() throws Exception {
		// glyph A fills a path, glyph B paints an 8 x 8 image mask, both over 600 x 700 units
		Bitmap bm = open("type3.pdf").getBitmap(1, 612, 792);
		assertTrue(darkShare(bm, 106, 506, 214, 634) > 0.95F);
		assertTrue(darkShare(bm, 406, 506, 514, 634) > 0.95F);
		assertTrue(darkShare(bm, 226, 500, 394, 640) < 0.01F);
	}

	@Test
	public void symbolFontUsesItsBuiltInEncoding() throws Exception {
		assertEquals("αβγ", open("symbol.pdf").getText(1).trim());
	}
}
