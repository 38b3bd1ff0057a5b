package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cylevex.pdf.lib.app.PDFLib;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * pdf/annots.pdf, one 200 x 200 pt page with empty contents, so all ink comes from its
 * annotations: check boxes "on" (/AS /Yes) at (20,150)-(40,170) and "off" (/AS /Off) at
 * (60,150)-(80,170) sharing the normal appearance /Yes (a black square 3 pt inside the box) and
 * /Off (empty); a square annotation at (110,140)-(170,180) with /F 2 (hidden) whose appearance
 * fills it black; and, under an AcroForm with /NeedAppearances true, a text field "name" at
 * (20,60)-(180,90) with /V (Hello) and /DA (/Helv 14 Tf 0 g) and a check box "gen" at
 * (20,20)-(40,40) with /AS /Yes, neither with /AP. Rendered at two pixels per point.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotTest {

	private RandomAccessFile file;
	private PDFLib lib;
	private Bitmap page;

	@Before
	public void render() throws Exception {
		file = new RandomAccessFile(new File(AnnotTest.class.getResource("/pdf/annots.pdf").toURI()), "r");
		lib = new PDFLib();
		lib.openDocument(file, null);
		page = lib.getBitmap(1, 400, 400);
		assertEquals(400, page.getWidth());
		assertEquals(400, page.getHeight());
	}

	@After
	public void close() throws Exception {
		lib.closeDocument();
		file.close();
	}

	/** Dark pixels in the box x0..x1, y0..y1, given in PDF points (y up). */
	private int dark(float x0, float y0, float x1, float y1) {
		int n = 0;
		for (int y = 400 - (int) (2 * y1); y < 400 - (int) (2 * y0); ++y) {
			for (int x = (int) (2 * x0); x < (int) (2 * x1); ++x) {
				if (Color.red(page.getPixel(x, y)) < 128) {
					++n;
				}
			}
		}
		return n;
	}

	/**
	 * The two check boxes share one two-state /AP /N: "on" shows the /Yes stream (a black square
	 * 3 pt inside its box, every pixel of it), "off" the empty /Off one. /NeedAppearances leaves
	 * these buttons their own appearance.
	 */
	@Test
	public void checkBoxShowsTheAppearanceNamedByAS() {
		assertEquals(24 * 24, dark(24, 154, 36, 166));
		assertEquals(28 * 28, dark(20, 150, 40, 170));
		assertEquals(0, dark(60, 150, 80, 170));
	}

	/** The square's appearance would fill its rect; its /F 2 keeps it off the page. */
	@Test
	public void hiddenAnnotationIsNotDrawn() {
		assertEquals(0, dark(100, 130, 180, 190));
	}

	/**
	 * Without /AP the text field and the check box are drawn from appearances made for
	 * /NeedAppearances. Like pdftoppm -r 144, whose "Hello" spans x 23 to 52.5 pt and y 69.5 to
	 * 79.5 pt, the value is inked at the field's left end and inside its height, with nothing
	 * after it; the checked box gets its mark.
	 */
	@Test
	public void needAppearancesDrawsFieldValueAndCheckMark() {
		int value = dark(20, 60, 56, 90);
		assertTrue("value " + value, value > 150);
		assertEquals(value, dark(0, 50, 200, 100));
		int mark = dark(20, 20, 40, 40);
		assertTrue("mark " + mark, mark > 50);
	}
}
