package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import org.junit.Test;

public class JArithmeticDecoderTest {

	/**
	 * opj_compress coded a 40 x 30 grey image losslessly in two quality layers, and img2pdf put
	 * it in the PDF. JPXStream decodes the code blocks with the MQ decoder, going on with each
	 * block in the second layer where the first layer's data ran out (restart), so every pixel
	 * must come back as it was.
	 */
	@Test
	public void jpxImageInTwoLayersDecodesLosslessly() throws Exception {
		int[][] pixels = decodeJPX("/pdf/jpx-two-layers.pdf", 40, 30);
		for (int y = 0; y < 30; ++y) {
			for (int x = 0; x < 40; ++x) {
				int v = (x * 5 + y * 3 + ((x * y) % 7) * 20 + ((x ^ y) & 8) * 9) & 0xff;
				assertEquals(x + "," + y, v, pixels[y][x]);
			}
		}
	}

	/**
	 * A JPXDecode stream that is a raw codestream (no JP2 boxes), as PDFs mostly hold them: the
	 * image size comes from the codestream's SIZ marker alone.
	 */
	@Test
	public void rawCodestreamDecodesLosslessly() throws Exception {
		int[][] pixels = decodeJPX("/pdf/jpx-raw-codestream.pdf", 20, 15);
		for (int y = 0; y < 15; ++y) {
			for (int x = 0; x < 20; ++x) {
				assertEquals(x + "," + y, (x * 12 + y * 7) % 256, pixels[y][x]);
			}
		}
	}

	/** Decodes the one image of the PDF's first page, a row at a time. */
	private int[][] decodeJPX(String resource, int w, int h) throws Exception {
		RandomAccessFile file = new RandomAccessFile(new File(
				JArithmeticDecoderTest.class.getResource(resource).toURI()), "r");
		try {
			PDFDoc doc = new PDFDoc(file, null, null, null);
			PDFDict catalog = (PDFDict) doc.getXRef().getCatalog();
			PDFDict page = (PDFDict) ((PDFArray) ((PDFDict) catalog.lookup("/Pages")).lookup("/Kids")).get(0);
			PDFDict xObjects = (PDFDict) ((PDFDict) page.lookup("/Resources")).lookup("/XObject");
			Object str = xObjects.lookup((String) xObjects.keys().nextElement());
			assertTrue(str instanceof JPXStream);
			JPXStream jpx = (JPXStream) str;

			jpx.reset(1, false, null);
			int[][] pixels = new int[h][w];
			for (int y = 0; y < h; ++y) {
				assertTrue(jpx.readLine(pixels[y], null));
			}
			jpx.close();
			doc.close();
			return pixels;
		} finally {
			file.close();
		}
	}

	/**
	 * For templates 0 and 2 with the nominal AT pixels JBIG2Stream decodes a generic region
	 * with decodeFastRuns and rasterizeRunLine; that must give the bitmap that its pixel by
	 * pixel decoding gives from the same data. Any bytes are valid arithmetic-coded data.
	 */
	@Test
	public void jbig2FastRunsMatchPixelDecoding() {
		Random random = new Random(7);
		JBIG2Stream jbig2 = new JBIG2Stream(new MemStream(new byte[0], 0, 0, null), null);
		jbig2.reset();
		for (int templ = 0; templ <= 2; templ += 2) {
			int[] atx = templ == 0 ? new int[] { 3, -3, 2, -2 } : new int[] { 2, 0, 0, 0 };
			int[] aty = templ == 0 ? new int[] { -1, -1, -2, -2 } : new int[] { -1, 0, 0, 0 };
			assertTrue(jbig2.isFastDecode(false, templ, false, false, atx, aty));
			for (int w = 1; w < 90; w += 11) {
				byte[] data = new byte[600];
				random.nextBytes(data);
				// runs of zero bytes give long runs of one colour
				for (int i = 0; i < data.length; i += 1 + random.nextInt(3)) {
					data[i] = 0;
				}
				int h = 1 + random.nextInt(30);

				jbig2.arithDecoder.setStream(new MemStream(data, 0, data.length, null));
				jbig2.resetGenericStats(templ, null);
				jbig2.arithDecoder.start();
				JBIG2Stream.JBIG2Bitmap slow =
						jbig2.readGenericBitmap(false, w, h, templ, false, false, null, atx, aty, 0, null);

				jbig2.arithDecoder.setStream(new MemStream(data, 0, data.length, null));
				jbig2.resetGenericStats(templ, null);
				jbig2.arithDecoder.start();
				JBIG2Stream.JBIG2Bitmap fast = jbig2.new JBIG2Bitmap(0, w, h, true, 0);
				jbig2.readGenericBitmapFast(fast, templ, null);

				assertArrayEquals("template " + templ + ", " + w + " x " + h, slow.data, fast.data);
			}
		}
	}
}
