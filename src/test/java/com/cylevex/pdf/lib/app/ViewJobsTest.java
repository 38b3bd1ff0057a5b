/*
 * Tests navigation, view modes and zoom, reflow stepping and appearance through PDFLib and
 * RenderView on the sample, and holds the helpers other test classes import. ev formats a recorded
 * page event as "event:page", frames advances the main looper clock in 10 ms steps and runs the
 * tasks then due, and until repeats frames until an event shows up. Each test opens its own Host,
 * and checks that depend on a page load come only after until has seen that page's LOADED event.
 */
package com.cylevex.pdf.lib.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.cylevex.pdf.lib.example.Host;

import java.time.Duration;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs 6 to 9 of JOBS.md (navigation, views and zoom, reading-mode stepping, appearance), each
 * through PDFLib and RenderView as a host joins them, on sample/sample.pdf (3 pages).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {

	static final int LOADING = PDFLib.Callback.PAGE_EVENT_LOADING;
	static final int LOADED = PDFLib.Callback.PAGE_EVENT_LOADED;

	/**
	 * For example, ev(LOADED, 2) is LOADED's value followed by ":2", the form in which the tests
	 * find events in Host.events.
	 */
	static String ev(int event, int page) {
		return event + ":" + page;
	}

	/**
	 * Runs the main looper the way a device does: the clock moves on in 10 ms frames and each frame
	 * runs the tasks then due. (Host.idle would spin forever on FlingManager, which reposts itself
	 * at the current time while Robolectric's clock stands still.)
	 */
	static void frames(int ms) throws InterruptedException {
		ShadowLooper looper = ShadowLooper.shadowMainLooper();
		for (int t = 0; t < ms; t += 10) {
			// Only this advance moves the clock; tasks posted for later stay queued until a later
			// frame reaches their time.
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			long now = SystemClock.uptimeMillis();
			// No more than 50 due tasks run per frame, so a task that reposts itself at the
			// current time cannot stall the loop.
			for (int k = 0; k < 50; k++) {
				long next = looper.getNextScheduledTaskTime().toMillis();
				// A time of 0 means nothing is queued, and a later time waits for a later frame.
				if (next == 0 || next > now)
					break;
				looper.runOneTask();
			}
			// Yields real time so work off the main thread can move forward between frames.
			Thread.sleep(2);
		}
	}

	/** Runs frames until the page event has arrived. */
	static boolean until(Host h, int event, int page) throws InterruptedException {
		// Up to 1000 rounds of 20 ms of simulated time (20 s); the caller asserts on the result.
		for (int i = 0; i < 1000 && !h.events.contains(ev(event, page)); i++)
			frames(20);
		return h.events.contains(ev(event, page));
	}

	static Host open() throws Exception {
		return new Host().open("sample/sample.pdf", null);
	}

	/** Puts a ToolBar in the host's window and hands it to the view. */
	static ToolBar addToolBar(Host h) {
		ToolBar toolBar = new ToolBar(h.activity, null);
		((FrameLayout) h.activity.findViewById(android.R.id.content)).addView(toolBar);
		h.view.setToolBar(toolBar);
		return toolBar;
	}

	// job 6: navigation

	@Test
	public void goToPageAndBookmarkLoadTheirPage() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		assertEquals(1, lib.getCurPage());

		// The current page changes at once, while its load is reported later.
		lib.goToPage(3);
		assertEquals(3, lib.getCurPage());
		assertTrue(until(h, LOADED, 3));
		assertTrue(h.events.contains(ev(LOADING, 3)));

		PDFLib.Bookmark chapter2 = null;
		// If no bookmark has that title, chapter2 stays null.
		for (PDFLib.Bookmark b : lib.getBookmarks(null))
			if ("Chapter 2".equals(b.getTitle()))
				chapter2 = b;
		lib.goToBookmark(chapter2);
		assertEquals(2, lib.getCurPage());
		assertTrue(until(h, LOADED, 2));
	}

	@Test
	public void goToAnnotationAndLocationScrollThePage() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		lib.setView(PDFLib.VIEW_MODE_PAGE, 200, PDFLib.VIEW_ALIGN_HCENTER);
		// one inch square, 3 inches in and 5 down, on page 3
		Rect inch = new Rect(3 * 7200, 5 * 7200, 4 * 7200, 6 * 7200);
		Vector<Rect> rects = new Vector<Rect>();
		rects.add(inch);
		// Rects are in 1/7200 inch, so this is the one-inch square on page 3, with the page-type
		// annotation mapping.
		PDFLib.Annotation a = lib.new Annotation(3, rects, 0, PDFLib.Annotation.TYPE_PAGE, 0, 0, 1, null);
		lib.goToAnnotation(a);
		assertTrue(until(h, LOADED, 3));
		assertEquals(3, lib.getCurPage());
		assertEquals(200, lib.getViewLevel());
		Rect shown = lib.mapRectsToView(3, rects, PDFLib.Annotation.TYPE_PAGE).firstElement();
		// After the jump, the annotation's top-left corner sits 10 scaled pixels in from the
		// view's top-left corner, within 1 px.
		int offset = Utils.calcScaledPixelSize(h.activity, 10);
		assertEquals(offset, shown.left, 1);
		assertEquals(offset, shown.top, 1);

		// goToLocation scrolls within the page shown: 5 inches down, then back to its top
		lib.goToLocation(0, 5 * 7200);
		assertEquals(3, lib.getCurPage());
		// After moving 5 inches down, the page point at the view's origin lies more than 1000
		// units down the page.
		assertTrue(lib.mapViewToPoint(3, 0, 0).y > 1000);
		lib.goToLocation(0, 0);
		assertEquals(0, lib.mapViewToPoint(3, 0, 0).y, 1);
	}

	@Test
	public void backClosesTheFindBarThenTheDocument() throws Exception {
		Host h = open();
		FindBar findBar = new FindBar(h.activity, null);
		((FrameLayout) h.activity.findViewById(android.R.id.content)).addView(findBar);
		h.view.setFindBar(findBar);
		findBar.show(true);
		assertTrue(findBar.isShown());

		// true while there is a find bar to close; false once back closes the document and
		// finishes the activity.
		assertTrue(h.view.backPressed());
		assertFalse(findBar.isShown());
		assertFalse(h.activity.isFinishing());

		// nothing left to undo: the document is closed and the activity finished
		assertFalse(h.view.backPressed());
		assertTrue(h.activity.isFinishing());
		assertFalse(h.view.getRenderState().docLoaded);
		assertNull(h.view.getRenderState().pdfRender);
	}

	// job 7: views and zoom

	@Test
	public void setViewSwitchesModeAndLevel() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		RenderState rs = h.view.getRenderState();
		assertEquals(PDFLib.VIEW_MODE_PAGE, lib.getViewMode());
		int fitPage = lib.getViewLevel();
		// calcFitPageZoomLevel is 100 times the reported level, so 4500 reports as 45.
		assertEquals(rs.rc.calcFitPageZoomLevel() / 100, fitPage);

		lib.setView(PDFLib.VIEW_MODE_PAGE, 150, PDFLib.VIEW_ALIGN_LEFT);
		assertEquals(150, lib.getViewLevel());
		lib.setView(PDFLib.VIEW_MODE_PAGE, PDFLib.VIEW_LEVEL_FIT_WIDTH, PDFLib.VIEW_ALIGN_HCENTER);
		assertEquals(rs.rc.calcFitWidthZoomLevel() / 100, lib.getViewLevel());
		lib.setView(PDFLib.VIEW_MODE_PAGE, PDFLib.VIEW_LEVEL_FIT_PAGE, PDFLib.VIEW_ALIGN_HCENTER);
		assertEquals(fitPage, lib.getViewLevel());

		lib.setView(PDFLib.VIEW_MODE_REFLOW, 150, PDFLib.VIEW_ALIGN_HCENTER);
		assertEquals(PDFLib.VIEW_MODE_REFLOW, lib.getViewMode());
		assertEquals(150, lib.getViewLevel());
		lib.setView(PDFLib.VIEW_MODE_PAGE, 200, PDFLib.VIEW_ALIGN_HCENTER);
		assertEquals(PDFLib.VIEW_MODE_PAGE, lib.getViewMode());
		assertEquals(200, lib.getViewLevel());

		// percentages are clamped to 25..400; the setters clamp alike and let the fit codes through
		lib.setView(PDFLib.VIEW_MODE_PAGE, 1000, PDFLib.VIEW_ALIGN_HCENTER);
		assertEquals(400, lib.getViewLevel());
		lib.setView(PDFLib.VIEW_MODE_PAGE, 10, PDFLib.VIEW_ALIGN_HCENTER);
		assertEquals(25, lib.getViewLevel());
		// 500 is clamped to 400 and 10 to 25, while the fit-width code is stored unchanged.
		lib.setMaxZoomLevel(500);
		lib.setMinZoomLevel(10);
		lib.setDoubleTapZoomLevel(PDFLib.VIEW_LEVEL_FIT_WIDTH);
		assertEquals(400, lib.getMaxZoomLevel());
		assertEquals(25, lib.getMinZoomLevel());
		assertEquals(PDFLib.VIEW_LEVEL_FIT_WIDTH, lib.getDoubleTapZoomLevel());
	}

	@Test
	public void zoomToARectCentresIt() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		int fitPage = lib.getViewLevel();
		Rect inch = new Rect(3 * 7200, 5 * 7200, 4 * 7200, 6 * 7200);
		// Zooms to the one-inch square 3 inches in and 5 inches down on page 1; the test expects
		// it centred within 2 px.
		lib.zoom(inch);
		assertTrue(lib.getViewLevel() > fitPage);
		Vector<Rect> rects = new Vector<Rect>();
		rects.add(inch);
		Rect shown = lib.mapRectsToView(1, rects, PDFLib.Annotation.TYPE_PAGE).firstElement();
		assertEquals(h.view.getWidth() / 2, shown.centerX(), 2);
		assertEquals(h.view.getHeight() / 2, shown.centerY(), 2);
		// the rect fills the view's width or height
		assertTrue(shown.width() > h.view.getWidth() - 40 || shown.height() > h.view.getHeight() - 40);
	}

	@Test
	public void toolBarZoomButtonsStepThroughTheLevels() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		ToolBar toolBar = addToolBar(h);
		View zoomOut = toolBar.zoomControls.getChildAt(0);
		View zoomIn = toolBar.zoomControls.getChildAt(1);
		int fitPage = lib.getViewLevel();

		// From fit page, zoom-in steps to 25 and then to 33; two zoom-outs return to fit page,
		// where zoom-out is disabled.
		zoomIn.performClick();
		assertEquals(25, lib.getViewLevel());
		assertTrue(zoomOut.isEnabled());
		zoomIn.performClick();
		assertEquals(33, lib.getViewLevel());
		zoomOut.performClick();
		zoomOut.performClick();
		assertEquals(fitPage, lib.getViewLevel());
		assertFalse(zoomOut.isEnabled());
		assertTrue(zoomIn.isEnabled());
	}

	/** On a landscape screen fit width, a fit code and not a level, lies above fit page. */
	@Test
	@Config(qualifiers = "land")
	public void zoomButtonsStepFromFitWidth() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		int fitPage = lib.getViewLevel();
		ToolBar toolBar = addToolBar(h);
		View zoomOut = toolBar.zoomControls.getChildAt(0);
		View zoomIn = toolBar.zoomControls.getChildAt(1);
		lib.setView(PDFLib.VIEW_MODE_PAGE, PDFLib.VIEW_LEVEL_FIT_WIDTH, PDFLib.VIEW_ALIGN_HCENTER);
		int fitWidth = lib.getViewLevel();
		// In landscape, fit width is more than 2 levels above fit page; zoom-in from there goes
		// higher, and zoom-out from there returns to fit page.
		assertTrue(fitWidth > fitPage + 2);
		zoomIn.performClick();
		assertTrue(lib.getViewLevel() > fitWidth);
		lib.setView(PDFLib.VIEW_MODE_PAGE, PDFLib.VIEW_LEVEL_FIT_WIDTH, PDFLib.VIEW_ALIGN_HCENTER);
		assertTrue(zoomOut.isEnabled());
		zoomOut.performClick();
		assertEquals(fitPage, lib.getViewLevel());
	}

	@Test
	public void autoOrientationPageFittingFitsEachNewPage() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		int fitPage = lib.getViewLevel();
		lib.setView(PDFLib.VIEW_MODE_PAGE, 200, PDFLib.VIEW_ALIGN_HCENTER);
		lib.goToPage(2);
		assertTrue(until(h, LOADED, 2));
		assertEquals(200, lib.getViewLevel());

		// Once auto-orientation fitting is on, a newly loaded page opens at the fit level instead
		// of keeping 200.
		lib.setAutoOrientationPageFittingEnabled(true);
		assertTrue(h.view.getRenderState().rc.isFitPagesLayout());
		lib.goToPage(3);
		assertTrue(until(h, LOADED, 3));
		assertEquals(fitPage, lib.getViewLevel());
	}

	@Test
	public void portraitZoomLevelIsTheOpeningLevel() throws Exception {
		Host h = new Host();
		// Set before open, so it is the level the document opens at.
		h.lib.setPortraitZoomLevel(150);
		h.open("sample/sample.pdf", null);
		assertEquals(150, h.lib.getViewLevel());
	}

	// job 8: reading (reflow) mode stepping

	@Test
	public void goToReflowStepsThroughScreensThenPages() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		RenderState rs = h.view.getRenderState();
		// At level 400 in reflow mode, a NEXT step first scrolls sideways within page 1, and PREV
		// returns scroll.x to its start.
		lib.setView(PDFLib.VIEW_MODE_REFLOW, 400, PDFLib.VIEW_ALIGN_HCENTER);
		assertFalse(lib.canGoToReflow(PDFLib.REFLOW_PREV));
		assertTrue(lib.canGoToReflow(PDFLib.REFLOW_NEXT));

		int x0 = rs.scroll.x;
		lib.goToReflow(PDFLib.REFLOW_NEXT);
		frames(700);
		assertEquals(1, lib.getCurPage());
		assertTrue(rs.scroll.x > x0);
		assertTrue(lib.canGoToReflow(PDFLib.REFLOW_PREV));

		lib.goToReflow(PDFLib.REFLOW_PREV);
		frames(700);
		assertEquals(x0, rs.scroll.x);

		// Up to 30 NEXT steps, each given 700 ms to animate, until the page changes to 2.
		for (int i = 0; i < 30 && lib.getCurPage() == 1; i++) {
			lib.goToReflow(PDFLib.REFLOW_NEXT);
			frames(700);
		}
		assertEquals(2, lib.getCurPage());
		assertTrue(until(h, LOADED, 2));
		assertEquals(PDFLib.VIEW_MODE_REFLOW, lib.getViewMode());
	}

	@Test
	public void reflowStepsStopAtTheDocumentsEnds() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		// At page 1, PREV is refused and changes nothing; at page 3, NEXT is refused, while PREV
		// moves to page 2.
		assertFalse(lib.canGoToReflow(PDFLib.REFLOW_PREV));
		lib.goToReflow(PDFLib.REFLOW_PREV);
		assertEquals(1, lib.getCurPage());

		lib.goToPage(3);
		assertTrue(until(h, LOADED, 3));
		assertFalse(lib.canGoToReflow(PDFLib.REFLOW_NEXT));
		lib.goToReflow(PDFLib.REFLOW_NEXT);
		assertEquals(3, lib.getCurPage());
		assertTrue(lib.canGoToReflow(PDFLib.REFLOW_PREV));
		lib.goToReflow(PDFLib.REFLOW_PREV);
		assertEquals(2, lib.getCurPage());
	}

	// job 9: appearance

	@Test
	public void backgroundColourAndDrawableShowAroundThePage() throws Exception {
		Host h = new Host();
		// Set before open; the corner pixel shows the background while the paper near the top
		// middle stays white.
		h.lib.setBackgroundColor(Color.RED);
		h.open("sample/sample.pdf", null);
		assertTrue(until(h, LOADED, 1));
		frames(200);
		Bitmap shown = h.lib.getBitmap();
		assertEquals(Color.RED, shown.getPixel(1, 1));
		// the page itself stays white
		assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, 20));

		// the library draws the drawable within the bounds its host gives it
		ColorDrawable blue = new ColorDrawable(Color.BLUE);
		// The bounds cover 2000 by 2000 px, which includes the corner pixel that is checked.
		blue.setBounds(0, 0, 2000, 2000);
		h.lib.setBackgroundDrawable(blue);
		h.lib.goToPage(2);
		assertTrue(until(h, LOADED, 2));
		frames(200);
		assertEquals(Color.BLUE, h.lib.getBitmap().getPixel(1, 1));
	}

	@Test
	public void colourFilterTintsThePage() throws Exception {
		Host h = open();
		frames(200);
		// Page 1 rendered at 100 by 100 px; pixel (50, 2) is blank white paper.
		int plain = h.lib.getBitmap(1, 100, 100).getPixel(50, 2);
		assertEquals(Color.WHITE, plain);
		// Red at half alpha over white gives roughly (255, 127, 127), which meets red above 200
		// and green and blue below 160.
		h.lib.setColorFilter(0x80ff0000);
		int tinted = h.lib.getBitmap(1, 100, 100).getPixel(50, 2);
		assertTrue(Color.red(tinted) > 200 && Color.green(tinted) < 160 && Color.blue(tinted) < 160);

		// what the view draws carries the tint over the page (Robolectric's SurfaceHolder hands out
		// no canvas, so the view's own onDraw is given one, as the surface would be)
		Bitmap drawn = Bitmap.createBitmap(h.view.getWidth(), h.view.getHeight(), Bitmap.Config.ARGB_8888);
		h.view.onDraw(new Canvas(drawn));
		int px = drawn.getPixel(h.view.getWidth() / 2, 20);
		assertTrue(Color.red(px) > 200 && Color.green(px) < 160 && Color.blue(px) < 160);
	}
}
