/*
 * Robolectric tests of the two dialog helpers in Utils. The properties dialog is built from a
 * document opened into a Host's view, and its text fields must match the file's info entries. The
 * alert dialog must close on its positive button and finish the activity only when its last
 * argument is true. Each test reads the dialog that Robolectric last showed, and runs the main
 * looper after a click so the dismissal takes effect before the asserts.
 */
package com.cylevex.pdf.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.cylevex.pdf.lib.example.Host;

import java.text.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Job 16 of ../shared/JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

	/**
	 * Resolves the view id from its resource name through ResourceHelper and reads that TextView's
	 * current text as a string.
	 */
	private static String field(AlertDialog dialog, String id) {
		return ((TextView) dialog.findViewById(ResourceHelper.getViewId(id))).getText().toString();
	}

	@Test
	public void propertiesDialogShowsTheDocumentsInfo() throws Exception {
		Host host = new Host().open("sample/sample.pdf", null);
		Utils.showPropertiesDlg(host.activity, host.view.getRenderState());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Document Properties", shadowOf(dialog).getTitle().toString());
		assertEquals("Sample Document", field(dialog, "pdflib_prop_title"));
		assertEquals("Jane Writer", field(dialog, "pdflib_prop_author"));
		assertEquals("Library sample", field(dialog, "pdflib_prop_subject"));
		assertEquals("sample, test", field(dialog, "pdflib_prop_keywords"));
		// The expected text is built from the library's modification date with short date and
		// medium time styles in the default locale, so the test holds whatever locale it runs in.
		String modified = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
				.format(host.lib.getPropDate(PDFLib.PROP_MODDATE).getTime());
		assertEquals(modified, field(dialog, "pdflib_prop_modified"));
	}

	@Test
	public void alertDialogClosesOnOkAndFinishesWhenAsked() throws Exception {
		Host host = new Host();
		// This call passes a string resource id and false: after OK the dialog goes away but the
		// activity keeps running.
		Utils.showAlertDlg(host.activity, ResourceHelper.getStringId("pdflib_search_complete"), false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("PDF Viewer", shadowOf(alert).getTitle().toString());
		assertEquals("Search complete.", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper work so the dismissal caused by the click has happened
		// before isShowing is checked.
		Host.idle();
		assertFalse(alert.isShowing());
		assertFalse(host.activity.isFinishing());

		// This overload passes a plain message and true, so OK must also finish the activity.
		Utils.showAlertDlg(host.activity, "Disk full", true);
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Disk full", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(alert.isShowing());
		assertTrue(host.activity.isFinishing());
	}
}
