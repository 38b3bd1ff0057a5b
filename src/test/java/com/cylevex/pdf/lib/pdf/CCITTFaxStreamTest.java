package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

/**
 * Both files hold the same 150 x 50 bilevel image, the one black() draws: a ring, dashes,
 * diagonal lines and a long run, with white runs up to the full width.
 */
public class CCITTFaxStreamTest {

	private static final int W = 150;
	private static final int H = 50;

	private static boolean black(int x, int y) {
		int d = (x - 40) * (x - 40) + (y - 25) * (y - 25);
		return (d >= 400 && d <= 520) || (y % 9 == 4 && x % 13 < 7) || (x + 2 * y) % 31 == 0
				|| (y == 3 && x >= 5 && x < 75);
	}

	/**
	 * Decodes the page's image through the filter PDFStream builds from its parameters, once as
	 * packed rows (getChar) and once as run limits (readRunLine, read the way EncImageObj reads
	 * them). With the default Decode array a 0 sample is black, so black pixels are 0 bits, and
	 * the runs EncImageObj marks, from index 0 when BlackIs1 is true and 1 otherwise, are the
	 * black ones.
	 */
	private static void checkImage(String name) throws Exception {
		RandomAccessFile file = new RandomAccessFile(
				new File(CCITTFaxStreamTest.class.getResource("/pdf/" + name).toURI()), "r");
		try {
			PDFDoc doc = new PDFDoc(file, null, null, null);
			PDFDict catalog = (PDFDict) doc.getXRef().getCatalog();
			PDFDict page = (PDFDict) ((PDFArray) ((PDFDict) catalog.lookup("/Pages")).lookup("/Kids")).get(0);
			PDFDict xObjects = (PDFDict) ((PDFDict) page.lookup("/Resources")).lookup("/XObject");
			Object str = xObjects.lookup((String) xObjects.keys().nextElement());
			assertTrue(name, str instanceof CCITTFaxStream);
			CCITTFaxStream fax = (CCITTFaxStream) str;

			fax.reset();
			for (int y = 0; y < H; ++y) {
				for (int i = 0; i < (W + 7) / 8; ++i) {
					int c = fax.getChar();
					for (int x = i * 8; x < i * 8 + 8 && x < W; ++x) {
						assertEquals(name + " " + x + "," + y, black(x, y) ? 0 : 1, (c >> (7 - x % 8)) & 1);
					}
				}
			}
			assertEquals(-1, fax.getChar());

			fax.reset();
			short[] buf = new short[W + 2];
			int startRun = fax.getBlackIs1() ? 0 : 1;
			for (int y = 0; y < H; ++y) {
				int lineEnd = fax.readRunLine(buf);
				assertEquals(0, buf[0]);
				assertEquals(W, buf[lineEnd - 1]);
				boolean[] marked = new boolean[W];
				for (int pos = startRun; pos < lineEnd - 1; pos += 2) {
					for (int x = buf[pos]; x < buf[pos + 1]; ++x) {
						marked[x] = true;
					}
				}
				for (int x = 0; x < W; ++x) {
					assertEquals(name + " " + x + "," + y, black(x, y), marked[x]);
				}
			}
			assertEquals(-1, fax.readRunLine(buf));
			doc.close();
		} finally {
			file.close();
		}
	}

	/**
	 * Group 4 (K -1) with Rows and BlackIs1 true: libtiff coded a min-is-black TIFF, tiff2pdf
	 * put the data in the PDF. It ends with an end-of-block code.
	 */
	@Test
	public void group4Image() throws Exception {
		checkImage("ccitt-g4.pdf");
	}

	/**
	 * Group 3 mixed one- and two-dimensional coding (K 4) with EndOfLine and EncodedByteAlign,
	 * as ghostscript's CCITTFaxEncode writes it: fill bits before each end-of-line code, a tag
	 * bit after it, no Rows, and RTC at the end.
	 */
	@Test
	public void group3Image() throws Exception {
		checkImage("ccitt-g3.pdf");
	}
}
