/*
 * Robolectric tests of opening, querying, rendering and closing PDF documents through PDFLib, both
 * on its own and inside a view held by a Host, plus lower-level checks on CpdfRender. Page sizes
 * and page rects are in centipoints, so a 612 pt width reads 61200. Damaged or edited copies of
 * the sample files are written into a per-test temporary folder. One test turns annotations on
 * through the static PdfAnnotList switch, so the switch is turned off after every test.
 */
package com.cylevex.pdf.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.cylevex.pdf.lib.cpdf.FormWriteTest;
import com.cylevex.pdf.lib.cpdf.PdfAnnot;
import com.cylevex.pdf.lib.cpdf.PdfAnnotList;
import com.cylevex.pdf.lib.example.Host;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.DamagedException;
import com.cylevex.pdf.lib.pdf.EncryptedException;
import com.cylevex.pdf.lib.pdf.OpenFileException;
import com.cylevex.pdf.lib.render.ColorMode;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 2, 3, 4, 15 and 17 of ../shared/JOBS.md on sample/sample.pdf (3 pages of 612 x 792 pt; on
 * page 1 three text lines, a red square at 72..172 x 392..492 pt from the top and a 16 x 16
 * checkerboard image at 300..420 x 372..492 pt) and on pdf/enc-*.pdf (qpdf, user password
 * "user", owner password "owner").
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

	/**
	 * JUnit makes a fresh folder for each test and removes it afterwards, so the written cut,
	 * moved, nested and direct files never collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * PdfAnnotList.setEnabled is static state. Turning it off after every test keeps one test's
	 * setting from leaking into later tests, even when a test fails before turning it off itself.
	 */
	@After
	public void annotationsOff() {
		PdfAnnotList.setEnabled(false);
	}

	/**
	 * Loose thresholds accept scaled, anti-aliased red rather than an exact pure red.
	 */
	private static boolean isRed(int c) {
		return Color.red(c) > 150 && Color.green(c) < 80 && Color.blue(c) < 80;
	}

	private static boolean isWhite(int c) {
		return Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240;
	}

	/**
	 * Counts pixels whose green channel is below half. Both black text and the red square count;
	 * white background does not.
	 */
	private static int darkPixels(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.green(b.getPixel(x, y)) < 128) n++;
		return n;
	}

	@Test
	public void openedWithoutViewAnswersQueriesUntilClosed() throws Exception {
		PDFLib lib = new PDFLib();
		lib.openDocument(Uri.fromFile(Host.file("sample/sample.pdf")), null);
		assertEquals(3, lib.getTotalPages());
		// 612 x 792 pt comes back as 61200 x 79200 centipoints.
		assertEquals(61200, lib.getPageWidth(2));
		assertEquals(79200, lib.getPageHeight(2));

		assertEquals("Sample Document", lib.getPropString(PDFLib.PROP_TITLE));
		assertEquals("Jane Writer", lib.getPropString(PDFLib.PROP_AUTHOR));
		assertEquals("Library sample", lib.getPropString(PDFLib.PROP_SUBJECT));
		assertEquals("sample, test", lib.getPropString(PDFLib.PROP_KEYWORDS));
		assertEquals("reportlab script", lib.getPropString(PDFLib.PROP_CREATOR));
		assertEquals("ReportLab", lib.getPropString(PDFLib.PROP_PRODUCER));
		// GregorianCalendar months are zero-based, so 0 is January.
		GregorianCalendar date = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
		assertEquals(date, lib.getPropDate(PDFLib.PROP_CREATIONDATE));
		assertEquals(date, lib.getPropDate(PDFLib.PROP_MODDATE));
		// Asking for a date from a non-date entry gives null.
		assertNull(lib.getPropDate(PDFLib.PROP_TITLE));

		// the file's outline: "Chapter 1" (page 1, one kid "Section 1.1"), "Chapter 2", "Chapter 3"
		Vector<PDFLib.Bookmark> top = lib.getBookmarks(null);
		assertEquals(3, top.size());
		String[] titles = { "Chapter 1", "Chapter 2", "Chapter 3" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], top.get(i).getTitle());
			assertEquals(i + 1, top.get(i).getPageNum());
		}
		assertTrue(top.get(0).hasKids(null));
		assertFalse(top.get(1).hasKids(null));
		Vector<PDFLib.Bookmark> kids = lib.getBookmarks(top.get(0));
		assertEquals(1, kids.size());
		assertEquals("Section 1.1", kids.get(0).getTitle());
		assertEquals(1, kids.get(0).getPageNum());
		assertTrue(lib.getBookmarks(top.get(1)).isEmpty());

		// Once the document is closed, every query falls back to an empty answer: 0 pages, a null
		// string and an empty bookmark list.
		lib.closeDocument();
		assertEquals(0, lib.getTotalPages());
		assertNull(lib.getPropString(PDFLib.PROP_TITLE));
		assertTrue(lib.getBookmarks(null).isEmpty());
	}

	@Test
	public void missingDamagedAndRepairableFiles() throws Exception {
		try {
			new PDFLib().openDocument(Uri.fromFile(Host.file("sample/missing.pdf")), null);
			fail("opened a missing file");
		} catch (OpenFileException e) {
		}
		byte[] pdf = Files.readAllBytes(Host.file("sample/sample.pdf").toPath());
		// without its trailer the file can't be repaired
		File cut = tmp.newFile("cut.pdf");
		// Cutting the last 40 bytes removes the trailer region, which the opener reports as
		// DamagedException instead of repairing.
		Files.write(cut.toPath(), Arrays.copyOf(pdf, pdf.length - 40));
		try {
			new PDFLib().openDocument(Uri.fromFile(cut), null);
			fail("opened a file without its trailer");
		} catch (DamagedException e) {
		}
		// a wrong startxref offset: the xref is rebuilt from the objects
		int at = new String(pdf, "ISO-8859-1").lastIndexOf("startxref") + 10;
		// Swapping the digit to 8 when it is 9 and to 9 otherwise always changes it. For example
		// '1' becomes '9'. The offset then points to the wrong place while the file length stays
		// the same.
		pdf[at] = (byte) (pdf[at] == '9' ? '8' : '9');
		File moved = tmp.newFile("moved.pdf");
		Files.write(moved.toPath(), pdf);
		PDFLib lib = new PDFLib();
		// Opens through a RandomAccessFile rather than a Uri, so the second entry point is
		// exercised.
		lib.openDocument(new RandomAccessFile(moved, "r"), null);
		assertEquals(3, lib.getTotalPages());
		assertEquals("Sample Document", lib.getPropString(PDFLib.PROP_TITLE));
	}

	@Test
	public void encryptedOpenOnlyWithAPassword() throws Exception {
		// Each cipher variant must open with either the user or the owner password, and must throw
		// EncryptedException for a null or wrong one.
		String[] files = { "pdf/enc-rc4-40.pdf", "pdf/enc-rc4-128.pdf", "pdf/enc-aes-128.pdf" };
		for (String name : files) {
			for (String password : new String[] { "user", "owner" }) {
				PDFLib lib = new PDFLib();
				lib.openDocument(new RandomAccessFile(Host.file(name), "r"), password);
				// The file name is the assertion message, so a failure says which variant broke.
				assertEquals(name, "Secret title", lib.getPropString(PDFLib.PROP_TITLE));
				assertTrue(name, lib.getText(1).contains("Hello encrypted world"));
				lib.closeDocument();
			}
			for (String password : new String[] { null, "wrong" }) {
				try {
					new PDFLib().openDocument(Uri.fromFile(Host.file(name)), password);
					fail(name + " opened with " + password);
				} catch (EncryptedException e) {
				}
			}
		}
		// into a view: the host gets the exception, or the page with the password
		Host host = new Host();
		// Opening into the view passes the EncryptedException on to the caller. With the right
		// password, the host receives page 1's loaded event, formatted as the event constant, a
		// colon and the page number.
		try {
			host.open("pdf/enc-aes-128.pdf", "wrong");
			fail("opened into the view with a wrong password");
		} catch (EncryptedException e) {
		}
		host = new Host().open("pdf/enc-rc4-128.pdf", "user");
		assertTrue(host.events.contains(PDFLib.Callback.PAGE_EVENT_LOADED + ":1"));
		assertTrue(host.lib.getText(1).contains("Hello encrypted world"));
	}

	@Test
	public void pageToBitmap() throws Exception {
		PDFLib lib = new PDFLib();
		lib.openDocument(Uri.fromFile(Host.file("sample/sample.pdf")), null);
		// half scale: 36 dpi
		Bitmap page = lib.getBitmap(1, 306, 400);
		assertEquals(306, page.getWidth());
		assertEquals(396, page.getHeight());
		// At half scale the square spans 36..86 x 196..246 px, so (61, 221) is inside it and (61,
		// 150) is above it.
		assertTrue(isRed(page.getPixel(61, 221)));
		assertTrue(isWhite(page.getPixel(61, 150)));
		// This 200 x 40 strip covers the band where page 1's text lines are drawn.
		assertTrue(darkPixels(Bitmap.createBitmap(page, 30, 40, 200, 40)) > 100);

		// the red square alone, at 72 dpi
		Bitmap square = lib.getBitmap(1, 100, 120, new Rect(7200, 39200, 17200, 49200));
		assertEquals(100, square.getWidth());
		assertEquals(100, square.getHeight());
		assertTrue(isRed(square.getPixel(2, 2)) && isRed(square.getPixel(97, 97)));
		// A clip of zero width (left equal to right) yields null rather than a bitmap.
		assertNull(lib.getBitmap(1, 20, 20, new Rect(100, 100, 100, 500)));

		// what the view shows
		Host host = new Host().open("sample/sample.pdf", null);
		Rect image = host.lib.getImages(1).get(0).getViewRect();
		Bitmap shown = null;
		// The view renders asynchronously. The loop idles the looper up to 100 times until the
		// image centre is no longer white, so the asserts don't race the renderer.
		for (int i = 0; i < 100 && (shown == null || isWhite(shown.getPixel(image.centerX(), image.centerY()))); i++) {
			Host.idle();
			shown = host.lib.getBitmap();
		}
		assertEquals(host.view.getWidth(), shown.getWidth());
		assertEquals(host.view.getHeight(), shown.getHeight());
		assertFalse(isWhite(shown.getPixel(image.centerX(), image.centerY())));
		assertTrue(isWhite(shown.getPixel(image.centerX(), image.bottom + 20)));
		assertTrue(darkPixels(shown) > 100);
	}

	@Test
	public void pageContent() throws Exception {
		Host host = new Host().open("sample/sample.pdf", null);
		PDFLib lib = host.lib;
		String text = lib.getText(1);
		assertTrue(text, text.startsWith("The quick brown fox jumps over the lazy dog.\nSearching finds"));

		// the characters spell the page text, words and lines with a separator of no rect
		Vector<PDFLib.Character> chars = lib.getCharacters(1);
		StringBuilder spelt = new StringBuilder();
		for (int i = 0; i < chars.size(); i++) {
			PDFLib.Character c = chars.get(i);
			assertEquals(i, c.getIndex());
			assertEquals(c.getValue() == ' ' || c.getValue() == '\n', c.getViewRect() == null);
			spelt.append(c.getValue());
		}
		assertEquals(text, spelt.toString());

		Vector<PDFLib.Image> images = lib.getImages(1);
		assertEquals(1, images.size());
		Bitmap checker = images.get(0).getBitmap();
		assertEquals(16, checker.getWidth());
		int corner = checker.getPixel(0, 0);
		// The checkerboard's corner cell is yellow: high red and green, low blue.
		assertTrue(Color.red(corner) > 200 && Color.green(corner) > 200 && Color.blue(corner) < 80);

		// "The" (objects 0..2) and the image, in centipoints
		Vector<Rect> the = lib.createPageRects(1, 0, 2, PDFLib.Annotation.TYPE_TEXT);
		assertEquals(1, the.size());
		assertEquals(7200, the.get(0).left);
		// A range whose start lies after its end returns null.
		assertNull(lib.createPageRects(1, 2, 0, PDFLib.Annotation.TYPE_TEXT));
		Vector<Rect> image = lib.createPageRects(1, 0, 0, PDFLib.Annotation.TYPE_IMAGE);
		// For TYPE_IMAGE the index picks the image. Its rect is 300..420 x 372..492 pt, in
		// centipoints.
		assertEquals(Arrays.asList(new Rect(30000, 37200, 42000, 49200)), image);

		// Mapping the page rect to the view must equal the union of the first and third
		// characters' view rects.
		Rect theInView = new Rect(chars.get(0).getViewRect());
		theInView.union(chars.get(2).getViewRect());
		assertEquals(Arrays.asList(theInView), lib.mapRectsToView(1, the, PDFLib.Annotation.TYPE_TEXT));
		assertEquals(Arrays.asList(images.get(0).getViewRect()), lib.mapRectsToView(1, image, PDFLib.Annotation.TYPE_IMAGE));

		// view points map to 300 dpi page points (24 centipoints each)
		Rect t = chars.get(0).getViewRect();
		// The returned point is in 300 dpi units. 7200 centipoints per inch / 300 = 24, so
		// multiplying by 24 converts it for the containment check.
		Point p = lib.mapViewToPoint(1, t.centerX(), t.centerY());
		assertTrue(p.toString(), the.get(0).contains(p.x * 24, p.y * 24));

		assertEquals(PDFLib.SELECT_TEXT, lib.getSelectType(1, t.centerX(), t.centerY()));
		Rect i = images.get(0).getViewRect();
		assertEquals(PDFLib.SELECT_IMAGE, lib.getSelectType(1, i.centerX(), i.centerY()));
		// Twenty pixels below the image there is nothing to select.
		assertEquals(PDFLib.SELECT_NONE, lib.getSelectType(1, i.centerX(), i.bottom + 20));

		// Pages are numbered from 1. Pages 0 and 4 fall outside the 3-page document; page 1 is
		// shown and so cached.
		assertTrue(lib.isPageCached(1));
		assertFalse(lib.isPageCached(0));
		assertFalse(lib.isPageCached(4));
	}

	@Test
	public void closeThroughTheLibraryOrTheView() throws Exception {
		Host host = new Host().open("sample/sample.pdf", null);
		RenderState rs = host.view.getRenderState();
		// Closing through the library clears the view's render state and every query, but leaves
		// the activity running.
		host.lib.closeDocument();
		assertNull(rs.pdfRender);
		assertFalse(rs.docLoaded);
		assertEquals(0, host.lib.getTotalPages());
		assertNull(host.lib.getBitmap());
		assertNull(host.lib.getCharacters(1));
		assertFalse(host.activity.isFinishing());

		host = new Host().open("sample/sample.pdf", null);
		// closeDoc(true) clears the render state and also finishes the activity.
		host.view.closeDoc(true);
		assertNull(host.view.getRenderState().pdfRender);
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void pageTakesMediaBoxFromIntermediatePagesNode() throws Exception {
		// no xref: the table is rebuilt from the objects
		String pdf = "%PDF-1.4\n"
				+ "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
				+ "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 2 >>\nendobj\n"
				+ "3 0 obj\n<< /Type /Pages /Parent 2 0 R /MediaBox [0 0 300 400] /Kids [4 0 R 5 0 R] /Count 2 >>\nendobj\n"
				+ "4 0 obj\n<< /Type /Page /Parent 3 0 R >>\nendobj\n"
				+ "5 0 obj\n<< /Type /Page /Parent 3 0 R >>\nendobj\n"
				+ "trailer\n<< /Root 1 0 R /Size 6 >>\n%%EOF\n";
		File f = tmp.newFile("nested.pdf");
		Files.write(f.toPath(), pdf.getBytes("ISO-8859-1"));
		PDFLib lib = new PDFLib();
		lib.openDocument(Uri.fromFile(f), null);
		assertEquals(30000, lib.getPageWidth(1));
		assertEquals(40000, lib.getPageHeight(1));
		lib.closeDocument();
	}

	/** Jobs 15 and 19: an update saved to a file whose trailer holds /Encrypt directly stays encrypted. */
	@Test
	public void updateToFileWithDirectEncryptDictStaysEncrypted() throws Exception {
		// The trailer's reference to object 8 is replaced with the text between that object's
		// first << and first >>. The trailer then holds the encryption dictionary itself.
		String pdf = new String(Files.readAllBytes(Host.file("pdf/enc-rc4-128.pdf").toPath()), "ISO-8859-1");
		int obj = pdf.indexOf("8 0 obj");
		String encrypt = pdf.substring(pdf.indexOf("<<", obj), pdf.indexOf(">>", obj) + 2);
		int trailer = pdf.lastIndexOf("trailer");
		// Only the text from the last trailer keyword on is edited, so earlier occurrences stay
		// untouched.
		pdf = pdf.substring(0, trailer) + pdf.substring(trailer).replace("/Encrypt 8 0 R", "/Encrypt " + encrypt);
		File direct = tmp.newFile("direct.pdf");
		Files.write(direct.toPath(), pdf.getBytes("ISO-8859-1"));

		// Annotations are switched on before loading so the render's annotation list accepts the
		// new sticky note, giving the update something to save.
		PdfAnnotList.setEnabled(true);
		CpdfRender render = new CpdfRender(0, 0, 0, 0, false, new ColorMode());
		render.loadFile(direct.getPath(), "user", null);
		Vector<XYRect> rect = new Vector<XYRect>();
		rect.add(new XYRect(100, 100, 60, 60));
		PdfAnnotList list = render.getAnnotList();
		list.addUserAnnotObj(PdfAnnot.createInstance(PdfAnnot.STICKY_NOTE, "hello", "Ann", rect, null, 1, 0xFFFF0000, 0, 1, list));
		File saved = FormWriteTest.saveUpdate(render, pdf.getBytes("ISO-8859-1"));
		render.close();

		// Switched off before reopening. Opening only with the user password, and reading the
		// secret title and text back, shows the saved update kept the encryption.
		PdfAnnotList.setEnabled(false);
		PDFLib lib = new PDFLib();
		lib.openDocument(new RandomAccessFile(saved, "r"), "user");
		assertEquals("Secret title", lib.getPropString(PDFLib.PROP_TITLE));
		assertTrue(lib.getText(1).contains("Hello encrypted world"));
		lib.closeDocument();
	}

	/** Job 1: a renderer thread hands work to the view's UI thread and waits until it has run. */
	@Test
	public void rendererThreadWaitsForItsWorkOnTheUIThread() throws Exception {
		Host host = new Host().open("sample/sample.pdf", null);
		final CpdfRender render = host.view.getRenderState().pdfRender;
		// Single-element arrays let the anonymous thread hand back its result and any Throwable,
		// because an assertion thrown on the worker thread would not fail the test.
		final boolean[] ran = new boolean[1];
		final Throwable[] failed = new Throwable[1];
		Thread worker = new Thread() {
			public void run() {
				try {
					// waitOnUIThread blocks the worker until the runnable has run on the main
					// thread.
					render.waitOnUIThread(new Runnable() {
						public void run() {
							ran[0] = true;
						}
					});
				} catch (Throwable t) {
					failed[0] = t;
				}
			}
		};
		worker.start();
		// The test thread pumps the main looper so the posted work can run. It stops after 100
		// rounds of 20 frames, so a stuck worker fails the test instead of hanging it.
		for (int i = 0; i < 100 && worker.isAlive(); i++)
			ViewJobsTest.frames(20);
		// join(1000) waits for the worker's return, which the later isAlive check confirms.
		worker.join(1000);
		assertNull(failed[0]);
		assertTrue(ran[0]);
		assertFalse(worker.isAlive());
	}

	/** Job 2: reopening on a file that can't be opened throws and leaves the document readable. */
	@Test
	public void reopenOnMissingFileKeepsTheDocument() throws Exception {
		CpdfRender render = new CpdfRender(0, 0, 0, 0, false, new ColorMode());
		render.loadFile(Host.file("sample/sample.pdf").getPath(), null, null);
		try {
			// A reopen on a path that can't be opened must throw OpenFileException. It must keep
			// the loaded document, so page 2's text still loads afterwards.
			render.reopenAs(Host.file("sample/missing.pdf").getPath());
			fail("reopened on a missing file");
		} catch (OpenFileException e) {
		}
		assertTrue(render.loadPageText(2, null).length() > 0);
		render.close();
	}
}
