package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * pdf/filters.pdf holds one 16 x 8 DeviceRGB image XObject per filter, each the same grid:
 * pixel (x, y) is (23 y, 17 x, x y + 2 (x + y)). The encodings were written by hand in Python
 * (LZW, ASCII85, ASCIIHex, RunLength) or by zlib and PIL (Flate, DCT); poppler's pdfimages gives
 * the grid back from each of them.
 */
public class FilterStreamsTest {

	private static final int W = 16;
	private static final int H = 8;

	private RandomAccessFile file;
	private PDFDoc doc;
	private PDFDict xObjects;

	@Before
	public void open() throws Exception {
		file = new RandomAccessFile(new File(FilterStreamsTest.class.getResource("/pdf/filters.pdf").toURI()), "r");
		doc = new PDFDoc(file, null, null, null);
		PDFDict catalog = (PDFDict) doc.getXRef().getCatalog();
		PDFDict page = (PDFDict) ((PDFArray) ((PDFDict) catalog.lookup("/Pages")).lookup("/Kids")).get(0);
		xObjects = (PDFDict) ((PDFDict) page.lookup("/Resources")).lookup("/XObject");
	}

	@After
	public void close() throws Exception {
		doc.close();
		file.close();
	}

	private static int grid(int i) {
		int x = (i / 3) % W;
		int y = i / 3 / W;
		switch (i % 3) {
		case 0:
			return 23 * y;
		case 1:
			return 17 * x;
		default:
			return x * y + 2 * (x + y);
		}
	}

	private PDFStream stream(String name) {
		return (PDFStream) xObjects.lookup(name);
	}

	/** Reads the image's samples a byte at a time; lookChar must show each byte getChar gives. */
	private void assertDecodes(String name, int tolerance) {
		PDFStream str = stream(name);
		str.reset();
		for (int i = 0; i < W * H * 3; ++i) {
			int c = str.lookChar();
			assertEquals(name + " byte " + i, c, str.getChar());
			assertTrue(name + " byte " + i + ": " + c + " for " + grid(i), Math.abs(c - grid(i)) <= tolerance);
		}
		assertEquals(name + " at its end", -1, str.getChar());
		str.close();
	}

	/**
	 * Both images pass 512 table entries, where the codes grow to 10 bits: one code sooner
	 * with the default EarlyChange 1 than with EarlyChange 0. The data has codes of sequences
	 * already in the table and a code that is the entry being made (the four zero bytes).
	 */
	@Test
	public void lzwWidensItsCodesWhereEarlyChangeSays() {
		assertTrue(stream("/LZW") instanceof LZWStream);
		assertDecodes("/LZW", 0);
		assertDecodes("/LZW0", 0);
	}

	/**
	 * ASCII85 with line breaks, a 'z' group (the first four bytes are zero) and no short last
	 * group; ASCIIHex in mixed case over several lines; RunLength with a repeat run and literal
	 * runs of up to 128 bytes.
	 */
	@Test
	public void asciiAndRunLengthFiltersDecode() {
		assertDecodes("/A85", 0);
		assertDecodes("/AHx", 0);
		assertDecodes("/RL", 0);
	}

	/**
	 * /Filter [/ASCII85Decode /FlateDecode] with /DecodeParms [null << /Predictor 12 ... >>]:
	 * the second filter gets the second parameter dict, so PNG Up rows are undone.
	 */
	@Test
	public void filterChainTakesItsParametersByIndex() {
		PDFStream str = stream("/A85Fl");
		assertTrue(str instanceof FlateStream);
		assertTrue(str.getNextStream() instanceof ASCII85Stream);
		assertDecodes("/A85Fl", 0);
	}

	/**
	 * Baseline JPEG with 2 x 2 subsampled chroma (one partial MCU row), read byte by byte and
	 * by readLine's row path; and a progressive JPEG (spectral selection and successive
	 * approximation scans) without subsampling. JPEG is lossy: PIL's own decoder is within 14
	 * of the grid for the subsampled image and within 3 for the other.
	 */
	@Test
	public void dctBaselineAndProgressiveDecode() {
		assertTrue(stream("/DCT") instanceof DCTStream);
		assertDecodes("/DCT", 18);
		assertDecodes("/DCTP", 6);

		DCTStream dct = (DCTStream) stream("/DCT");
		dct.reset();
		int[] line = new int[W];
		for (int y = 0; y < H; ++y) {
			dct.readLine(line, false, 1);
			for (int x = 0; x < W; ++x) {
				for (int k = 0; k < 3; ++k) {
					int i = (y * W + x) * 3 + k;
					int c = (line[x] >> (16 - 8 * k)) & 0xff;
					assertTrue("readLine " + x + "," + y + ": " + c + " for " + grid(i), Math.abs(c - grid(i)) <= 18);
				}
			}
		}
		dct.close();
	}

	@Test(timeout = 10000)
	public void xrefWhosePrevPointsAtItselfStillOpens() throws Exception {
		String head = "%PDF-1.4\n";
		String o1 = "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n";
		String o2 = "2 0 obj\n<< /Type /Pages /Kids [] /Count 0 >>\nendobj\n";
		int x = head.length() + o1.length() + o2.length();
		String pdf = head + o1 + o2 + "xref\n0 3\n0000000000 65535 f \n"
				+ String.format("%010d 00000 n \n%010d 00000 n \n", head.length(), head.length() + o1.length())
				+ "trailer\n<< /Size 3 /Root 1 0 R /Prev " + x + " >>\nstartxref\n" + x + "\n%%EOF\n";
		byte[] b = pdf.getBytes("ISO-8859-1");
		XRef xref = new XRef(new MemStream(b, 0, b.length, null), null);
		assertEquals(1, xref.getRoot().getNum());
	}

	/** AC codes 00 = ZRL (0xf0), 01 = (0, 5), 10 = EOB: the coefficient lands at zig-zag 17, (3, 2). */
	@Test
	public void dctProgressiveZeroRunSymbol() {
		// an 8 x 8 grey progressive JPEG: all quantizers 8, DC 0, one AC coefficient of 20
		byte[] jpeg = java.util.HexFormat.of().parseHex("ffd8ffdb004300" + "08".repeat(64)
				+ "ffc2000b080008000801011100"
				+ "ffc400140001" + "00".repeat(15) + "00"
				+ "ffc40016100003" + "00".repeat(14) + "f00500"
				+ "ffda0008010100000000" + "7f"
				+ "ffda0008010100013f00" + "1a5f" + "ffd9");
		DCTStream dct = new DCTStream(new MemStream(jpeg, 0, jpeg.length, null), -1);
		dct.reset();
		for (int y = 0; y < 8; ++y) {
			for (int x = 0; x < 8; ++x) {
				double f = 128 + 40 * Math.cos((2 * x + 1) * 3 * Math.PI / 16) * Math.cos((2 * y + 1) * 2 * Math.PI / 16);
				assertEquals(x + "," + y, f, dct.getChar(), 1.0);
			}
		}
		dct.close();
	}
}
