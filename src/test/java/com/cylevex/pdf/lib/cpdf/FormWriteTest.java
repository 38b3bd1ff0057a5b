package com.cylevex.pdf.lib.cpdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.cylevex.pdf.lib.app.PDFLib;
import com.cylevex.pdf.lib.example.Host;
import com.cylevex.pdf.lib.pdf.AnnotObjWriter;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.ColorMode;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * form.pdf (300 by 300 pt): text field "name" = "Alice" at (70,250)-(220,270), a checked checkbox
 * "agree" at (20,200)-(40,220), both drawn by their own appearance streams, and a link.
 */
@RunWith(RobolectricTestRunner.class)
public class FormWriteTest {

	@After
	public void annotationsOff() {
		PdfAnnotList.setEnabled(false);
	}

	private static int dark(Bitmap bm, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (Color.red(bm.getPixel(x, y)) < 100)
					n++;
		return n;
	}

	/** Writes the renderer's changes as an update and returns the original with the update appended. */
	public static File saveUpdate(CpdfRender render, byte[] original) throws Exception {
		File update = File.createTempFile("update", ".pdf");
		update.deleteOnExit();
		new AnnotObjWriter(render, "1").writePDF(update, false);
		File saved = File.createTempFile("saved", ".pdf");
		saved.deleteOnExit();
		FileOutputStream out = new FileOutputStream(saved);
		out.write(original);
		out.write(Files.readAllBytes(update.toPath()));
		out.close();
		return saved;
	}

	/** Job 18: the page's own widgets are drawn with it, at one pixel per point. */
	@Test
	public void fieldValueAndCheckMarkAreInkedOnThePage() throws Exception {
		PDFLib lib = new PDFLib();
		lib.openDocument(Uri.fromFile(Host.file("sample/form.pdf")), null);
		Bitmap bm = lib.getBitmap(1, 300, 300);
		assertEquals(300, bm.getWidth());
		// the field's light blue background, its value "Alice" at its left end and nothing after it
		int bg = bm.getPixel(200, 40);
		assertTrue(Integer.toHexString(bg), Color.blue(bg) > 240 && Color.red(bg) < 230);
		assertTrue(dark(bm, 72, 33, 110, 48) > 20);
		assertEquals(0, dark(bm, 130, 33, 215, 48));
		// the check mark inside the checkbox's frame
		assertTrue(dark(bm, 23, 83, 38, 98) > 20);
		lib.closeDocument();
	}

	/**
	 * Job 19: with annotations enabled, loading the page in a view fills CpdfRender's PdfAnnotList
	 * and registers the widgets with its PdfForm. A new field value and an added note are written
	 * by AnnotObjWriter as an update appended to the file, and read back from it.
	 */
	@Test
	public void fieldValueAndAddedNoteAreWrittenAndReadBack() throws Exception {
		PdfAnnotList.setEnabled(true);
		Host host = new Host().open("sample/form.pdf", null);
		CpdfRender render = host.view.getRenderState().pdfRender;
		PdfAnnotList list = render.getAnnotList();
		assertEquals(3, list.getAnnotObjs(1, false).size());

		PdfWidgetAnnot widget = list.pageIter(1).iterator().next();
		PdfField field = widget.getField();
		assertEquals("name", field.fullyQualifiedName());
		assertEquals("Alice", field.getValue().getString());
		field.setStringValue("Bob");
		widget.createRenderObjs();
		widget.setDirty(true);

		Vector<XYRect> rect = new Vector<XYRect>();
		rect.add(new XYRect(100, 100, 60, 60));
		list.addUserAnnotObj(PdfAnnot.createInstance(PdfAnnot.STICKY_NOTE, "hello", "Ann", rect, null, 1, 0xFFFF0000, 0, 1, list));

		File saved = saveUpdate(render, Files.readAllBytes(Host.file("sample/form.pdf").toPath()));
		host.lib.closeDocument();

		CpdfRender reread = new CpdfRender(0, 0, 0, 0, false, new ColorMode());
		reread.loadFile(saved.getPath(), null, null);
		PdfField name = reread.getForm().depthIterator(null).iterator().next();
		assertEquals("Bob", name.getValue().getString());
		Vector<PdfAnnot> annots = reread.getAnnotList().getAnnotObjs(1, false);
		assertEquals(4, annots.size());
		PdfAnnot note = annots.lastElement();
		assertTrue(note instanceof PdfTextAnnot);
		assertEquals("Ann", note.getAuthor());
		reread.close();

		// The rewritten appearance shows the new value; the page's text takes in its widgets' text
		// while annotations stay disabled, as the view has them.
		PdfAnnotList.setEnabled(false);
		PDFLib lib = new PDFLib();
		lib.openDocument(Uri.fromFile(saved), null);
		assertEquals("Name:\nBob\nForm page\n", lib.getText(1));
		lib.closeDocument();
	}

	/** Job 19: an array value set and then cleared leaves the field changed. */
	@Test
	public void clearingAnArrayValueMarksItDirty() throws Exception {
		CpdfRender render = new CpdfRender(0, 0, 0, 0, false, new ColorMode());
		render.loadFile(Host.file("sample/form.pdf").getPath(), null, null);
		PdfField field = render.getForm().depthIterator(null).iterator().next();
		field.setArrayValue(new String[] { "A" });
		field.setArrayValue(null);
		assertTrue(field.getValue().isDirty());
		render.close();
	}

	/**
	 * Job 19: a rewritten appearance whose /Resources is a reference gets the form's font, and an
	 * underlined field (/BS /S /U) is drawn with its bottom line alone, without a frame.
	 */
	@Test
	public void rewrittenUnderlinedFieldWithReferencedResourcesShowsValue() throws Exception {
		String pdf = new String(Files.readAllBytes(Host.file("sample/form.pdf").toPath()), "ISO-8859-1");
		String res = "/Resources << /ProcSet [/PDF /Text] /Font <</Helv 4 0 R>> >>";
		pdf = pdf.replace(res, String.format("%-" + res.length() + "s", "/Resources 1 0 R"));
		pdf = pdf.replaceFirst("/S /S /W 1", "/S /U /W 1");
		File original = File.createTempFile("underline", ".pdf");
		original.deleteOnExit();
		Files.write(original.toPath(), pdf.getBytes("ISO-8859-1"));

		PdfAnnotList.setEnabled(true);
		Host host = new Host();
		host.lib.openDocument(host, Uri.fromFile(original), null, host.view, host.view.getWidth(), host.view.getHeight());
		host.waitFor(PDFLib.Callback.PAGE_EVENT_LOADED, 1);
		CpdfRender render = host.view.getRenderState().pdfRender;
		PdfWidgetAnnot widget = render.getAnnotList().pageIter(1).iterator().next();
		widget.getField().setStringValue("Bob");
		widget.createRenderObjs();
		widget.setDirty(true);
		File saved = saveUpdate(render, pdf.getBytes("ISO-8859-1"));
		host.lib.closeDocument();

		PdfAnnotList.setEnabled(false);
		PDFLib lib = new PDFLib();
		lib.openDocument(Uri.fromFile(saved), null);
		assertEquals("Name:\nBob\nForm page\n", lib.getText(1));
		Bitmap bm = lib.getBitmap(1, 300, 300);
		lib.closeDocument();
		// the underline along the field's bottom edge, and no frame line along its top
		assertTrue(dark(bm, 80, 48, 210, 51) > 100);
		assertEquals(0, dark(bm, 80, 29, 210, 32));
	}

	/** Job 19: text outside Latin-1 is written as the text itself, UTF-16BE with its BOM. */
	@Test
	public void textBeyondLatin1IsWrittenAsUtf16() throws Exception {
		CpdfRender render = new CpdfRender(0, 0, 0, 0, false, new ColorMode());
		render.loadFile(Host.file("sample/form.pdf").getPath(), null, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PdfUtils.writeEncodedText("\u20ac", null, render.getForm().getAcroFormDict().getXRef(), 1, 0, new DataOutputStream(bytes));
		render.close();
		assertArrayEquals(new byte[] { '(', (byte)0xFE, (byte)0xFF, 0x20, (byte)0xAC, ')' }, bytes.toByteArray());
	}
}
