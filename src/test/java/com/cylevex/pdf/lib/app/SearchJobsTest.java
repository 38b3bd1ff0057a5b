/*
 * Tests search on the three-page sample through a Host in three forms: single-page searches that
 * return SearchResult hits, interactive forward and backward steps kept by FindManager, and the
 * FindBar's field and buttons. A step that moves to another page loads that page asynchronously,
 * so awaitPage clears the recorded events and waits for that page's LOADED event before the find
 * state is checked.
 */
package com.cylevex.pdf.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.example.Host;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5 of ../shared/JOBS.md on sample/sample.pdf, whose word "needle" is once on page 1, once on
 * page 2 and not on page 3.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/** Runs the looper until the page is loaded again. */
	private static void awaitPage(Host host, int pageNum) throws Exception {
		// Clearing first ensures waitFor only matches a load that happens after this call.
		host.events.clear();
		// The wait is skipped only when pageNum is already current and its text is blocked; in
		// every other case a LOADED event must arrive. Host.idle then drains the remaining tasks.
		if (host.lib.getCurPage() != pageNum || !host.view.getRenderState().pageBlocked) {
			assertTrue("page " + pageNum, host.waitFor(PDFLib.Callback.PAGE_EVENT_LOADED, pageNum));
		}
		Host.idle();
	}

	@Test
	public void pageSearchHitsAndGoToResult() throws Exception {
		Host host = new Host().open("sample/sample.pdf", null);
		PDFLib lib = host.lib;
		// The search ignores case; the hit text is the sentence around the word, and offset 25 is
		// where "needle" starts in it (after "Searching finds the word ").
		Vector<PDFLib.SearchResult> hits = lib.search("NEEDLE", 1, 0);
		assertEquals(1, hits.size());
		PDFLib.SearchResult hit = hits.get(0);
		assertEquals(1, hit.getPageNum());
		assertEquals(0, hit.getIndex());
		assertEquals("Searching finds the word needle here.", hit.getText());
		assertEquals(25, hit.getOffset());
		// No hit on page 3 and a null text both return an empty vector, not null.
		assertTrue(lib.search("needle", 3, 0).isEmpty());
		assertTrue(lib.search(null, 1, 0).isEmpty());

		// a cancel before a search starts is lost
		lib.cancelSearch();
		hits = lib.search("needle", 2, 0);
		assertEquals(1, hits.size());

		host.events.clear();
		// The find range runs from at to at + 5, so end is the index of the last letter of the
		// six-letter word, inclusive.
		lib.goToSearchResult(hits.get(0), Color.RED);
		awaitPage(host, 2);
		assertEquals(2, lib.getCurPage());
		ObjRange found = host.view.getFindRange();
		int at = lib.getText(2).indexOf("needle");
		assertEquals(at, found.start);
		assertEquals(at + 5, found.end);
		lib.clearSearch();
		assertNull(host.view.getFindRange());
	}

	@Test
	public void interactiveSearchMovesFromPageToPage() throws Exception {
		Host host = new Host().open("sample/sample.pdf", null);
		PDFLib lib = host.lib;
		FindManager find = host.view.getFindManager();
		// search(text, forward, colour) steps from hit to hit; the first call lands on hit 0 of
		// page 1.
		lib.search("needle", true, Color.YELLOW);
		assertTrue(find.inFindMode());
		assertEquals(1, find.getCurPageNum());
		assertEquals(0, find.getHitIndex());

		// page 1 has no second hit: on to page 2
		lib.search("needle", true, Color.YELLOW);
		awaitPage(host, 2);
		assertEquals(2, find.getCurPageNum());
		assertEquals(0, find.getHitIndex());

		// Stepping backward from page 2 returns to page 1, which has a single hit.
		lib.search("needle", false, Color.YELLOW);
		awaitPage(host, 1);
		assertEquals(1, find.getCurPageNum());
		assertEquals(1, find.getNumHits());

		lib.clearSearch();
		assertFalse(find.inFindMode());
	}

	@Test
	public void findBarThroughFindManager() throws Exception {
		Host host = new Host().open("sample/sample.pdf", null);
		FindManager find = host.view.getFindManager();
		// The bar is added to the view's parent to put it in the window, then linked to the view
		// with setFindBar.
		FindBar bar = new FindBar(host.activity, null);
		((ViewGroup) host.view.getParent()).addView(bar);
		host.view.setFindBar(bar);
		bar.show(true);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Next stays disabled while the field is empty.
		assertFalse(bar.getNextControl().isEnabled());

		EditText field = (EditText) bar.findViewById(ResourceHelper.getViewId("pdflib_find_control"));
		KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		// an empty search does nothing
		field.dispatchKeyEvent(enter);
		assertFalse(find.inFindMode());

		field.setText("needle");
		assertTrue(bar.getNextControl().isEnabled() && bar.getPrevControl().isEnabled());
		field.dispatchKeyEvent(enter);
		assertTrue(find.inFindMode());
		assertEquals("needle", find.getCurText());
		assertEquals(1, find.getCurPageNum());
		assertEquals(0, find.getHitIndex());

		// back from page 1 wraps to page 3 (no hit) and goes on to page 2
		bar.getPrevControl().performClick();
		// Polls for up to 1000 rounds of 10 ms, because the step passes through page 3 before it
		// stops on page 2.
		for (int i = 0; i < 1000 && find.getCurPageNum() != 2; i++) {
			Host.idle();
			Thread.sleep(10);
		}
		// Recorded events are strings of the form "event:page".
		assertTrue(host.events.contains(PDFLib.Callback.PAGE_EVENT_LOADING + ":3"));
		assertEquals(2, find.getCurPageNum());
		// the host hears of each page that loaded, not of the page the find moved on to
		assertTrue(host.waitFor(PDFLib.Callback.PAGE_EVENT_LOADED, 2));
		assertTrue(host.events.contains(PDFLib.Callback.PAGE_EVENT_LOADED + ":3"));
		assertEquals(0, find.getHitIndex());

		// Close hides the bar and leaves find mode; emptying the field afterwards disables Next
		// again.
		bar.getCloseControl().performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(find.inFindMode());
		field.setText("");
		assertFalse(bar.getNextControl().isEnabled());
	}
}
