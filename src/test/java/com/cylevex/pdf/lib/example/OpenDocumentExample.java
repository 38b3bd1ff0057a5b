package com.cylevex.pdf.lib.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.cylevex.pdf.lib.app.PDFLib;
import com.cylevex.pdf.lib.app.RenderView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start: does a host app's part, under Robolectric, which stands in for the device.
 * An Activity holds a RenderView; the PDF named by -Dpdf (password -Dpassword) is opened into it,
 * the first page is loaded and drawn, and what the view shows is written to -Dpng. Prints the page
 * count, the title and the first page's text.
 *
 *   mvn -q test -Dtest=OpenDocumentExample -Dpdf=/path/to/file.pdf [-Dpassword=secret] [-Dpng=out.png]
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDocumentExample {

	@Test
	public void openShowAndPrint() throws Exception {
		File pdf = new File(System.getProperty("pdf", "src/test/resources/sample/sample.pdf"));
		String password = System.getProperty("password");
		File png = new File(System.getProperty("png", "target/example.png"));

		Host host = new Host();
		PDFLib lib = host.lib;
		RenderView view = host.view;
		lib.openDocument(host, Uri.fromFile(pdf), password, view, view.getWidth(), view.getHeight());
		host.waitFor(PDFLib.Callback.PAGE_EVENT_LOADED, 1);
		Bitmap shown = lib.getBitmap();
		assertNotNull(shown);
		FileOutputStream out = new FileOutputStream(png);
		shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("events: " + host.events);
		System.out.println("pages: " + lib.getTotalPages());
		System.out.println("title: " + lib.getPropString(PDFLib.PROP_TITLE));
		System.out.println("text of page 1:\n" + lib.getText(1));
		System.out.println("picture: " + png.getPath());
		assertTrue(host.events.contains(PDFLib.Callback.PAGE_EVENT_LOADED + ":1"));
	}
}
