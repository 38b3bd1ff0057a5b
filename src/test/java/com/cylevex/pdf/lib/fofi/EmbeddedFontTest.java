package com.cylevex.pdf.lib.fofi;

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
 * Pages whose text uses an embedded font file (src/test/resources/fofi), drawn at four pixels per
 * point. The boxes probed are where the embedded outlines put ink or leave a counter empty; an
 * accent is checked where the font program itself places it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedFontTest {

	private PDFLib lib;
	private RandomAccessFile file;

	private Bitmap render(String name, int widthPt, int heightPt) throws Exception {
		file = new RandomAccessFile(new File(getClass().getResource("/fofi/" + name).toURI()), "r");
		lib = new PDFLib();
		lib.openDocument(file, null);
		Bitmap bm = lib.getBitmap(1, 4 * widthPt, 4 * heightPt);
		assertTrue(bm.getWidth() == 4 * widthPt && bm.getHeight() == 4 * heightPt);
		return bm;
	}

	@After
	public void close() throws Exception {
		if (lib != null)
			lib.closeDocument();
		if (file != null)
			file.close();
	}

	/** Share of dark pixels in the box x0..x1, y0..y1, given in PDF points. */
	private static float darkShare(Bitmap bm, float x0, float y0, float x1, float y1) {
		int dark = 0;
		int all = 0;
		int h = bm.getHeight();
		for (int y = h - (int) (4 * y1); y < h - (int) (4 * y0); ++y) {
			for (int x = (int) (4 * x0); x < (int) (4 * x1); ++x) {
				if (Color.red(bm.getPixel(x, y)) < 128)
					++dark;
				++all;
			}
		}
		return (float) dark / all;
	}

	@Test
	public void trueTypeGlyphsComeFromGlyfWithCompositeAccent() throws Exception {
		// reportlab's DejaVuSans subset, 40 pt at (8, 10): "H" then "Eacute", a composite of E and
		// an acute component moved into place
		Bitmap bm = render("truetype.pdf", 120, 50);
		assertTrue(darkShare(bm, 12.5F, 11, 15.3F, 38) > 0.95F);   // left stem of H
		assertTrue(darkShare(bm, 16.5F, 28, 29.5F, 38) < 0.01F);   // above the bar of H
		assertTrue(darkShare(bm, 52, 44, 53.2F, 45.2F) > 0.8F);    // the acute
		assertTrue(darkShare(bm, 39, 42, 48, 48) < 0.01F);         // left of the acute
	}

	@Test
	public void type1CGlyphsComeFromCharStrings() throws Exception {
		// ghostscript's NimbusSans-Bold subset (CFF), 40 pt at (8, 10): "H" and "Eacute"
		Bitmap bm = render("type1c.pdf", 120, 50);
		assertTrue(darkShare(bm, 11.5F, 11, 15.8F, 38) > 0.95F);
		assertTrue(darkShare(bm, 17.5F, 29, 27.5F, 38) < 0.01F);
		assertTrue(darkShare(bm, 51.5F, 43.5F, 53, 45.5F) > 0.8F);
		assertTrue(darkShare(bm, 37, 42, 46, 48) < 0.01F);
	}

	@Test
	public void cidKeyedCFFGlyphIsDrawn() throws Exception {
		// ghostscript's ArtifexBullet CIDFont (FDArray, FDSelect) at 40 pt, CID 0 at (10, 10): a
		// round bullet about 7 pt across its centre at (19, 23.5)
		Bitmap bm = render("cidtype0c.pdf", 60, 50);
		assertTrue(darkShare(bm, 17, 21, 21.5F, 26) > 0.95F);
		assertTrue(darkShare(bm, 10, 10, 12, 12) < 0.01F);
		assertTrue(darkShare(bm, 27, 30, 29, 32) < 0.01F);
	}
}
