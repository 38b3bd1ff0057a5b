/*
 * Drives a RenderView that shows the three-page sample with synthetic touch, key and trackball
 * input, then checks scrolling, page turns, zoom levels and the page events the host records. The
 * helpers build MotionEvents that share one down time and carry event times offset from it, and
 * hand them to the host's view as the framework would. After input, tests advance the main looper
 * with frames or until from ViewJobsTest, so animations and page loads finish before the
 * assertions run. Each test opens a fresh Host; only the static helpers are shared.
 */
package com.cylevex.pdf.lib.app;

import static com.cylevex.pdf.lib.app.ViewJobsTest.ev;
import static com.cylevex.pdf.lib.app.ViewJobsTest.frames;
import static com.cylevex.pdf.lib.app.ViewJobsTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.example.Host;
import com.cylevex.pdf.lib.render.XYRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13 of JOBS.md: touch gestures, keys and trackball on a RenderView showing
 * sample/sample.pdf (3 pages), fed through the view as the framework feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureJobsTest {

	/**
	 * Used with until to wait for a given page's load event.
	 */
	static final int LOADED = PDFLib.Callback.PAGE_EVENT_LOADED;

	static Host open() throws Exception {
		return new Host().open("sample/sample.pdf", null);
	}

	/**
	 * The event time is down + at, so calls that pass the same down form one gesture; the event is
	 * recycled after dispatch because obtain takes it from a pool.
	 */
	static void touch(Host h, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, down + at, action, x, y, 0);
		h.view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A quick horizontal swipe across the middle of the view, dx pixels in 30 ms. */
	static void swipe(Host h, int dx) {
		// The current uptime becomes the down time, so gesture detection sees timestamps that
		// match the clock.
		long t = SystemClock.uptimeMillis();
		// Four points 10 ms apart across dx; for dx = -100 the x values are 210, 176, 144 and 110
		// (integer division), a leftward swipe of about 3.3 px per ms.
		touch(h, t, 0, MotionEvent.ACTION_DOWN, 160 - dx / 2, 200);
		touch(h, t, 10, MotionEvent.ACTION_MOVE, 160 - dx / 6, 200);
		touch(h, t, 20, MotionEvent.ACTION_MOVE, 160 + dx / 6, 200);
		touch(h, t, 30, MotionEvent.ACTION_UP, 160 + dx / 2, 200);
	}

	/**
	 * Down and up 50 ms apart at one spot; the tests make two of these with down times 150 ms
	 * apart to form a double tap.
	 */
	static void tap(Host h, long down, float x, float y) {
		touch(h, down, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(h, down, 50, MotionEvent.ACTION_UP, x, y);
	}

	/** Two fingers on a horizontal line through (160, 200), spread from dist0 to dist1. */
	static void pinch(Host h, int dist0, int dist1, Runnable beforeRelease) {
		// Order: first finger down, second finger down, a move at the starting spread, a move to
		// the final spread, the optional check, then the second and first fingers lift.
		long t = SystemClock.uptimeMillis();
		h.view.dispatchTouchEvent(fingers(t, 0, MotionEvent.ACTION_DOWN, 1, dist0));
		// The pointer index is packed into the action with ACTION_POINTER_INDEX_SHIFT, so the view
		// sees pointer 1 going down rather than pointer 0.
		h.view.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, dist0));
		h.view.dispatchTouchEvent(fingers(t, 20, MotionEvent.ACTION_MOVE, 2, dist0));
		h.view.dispatchTouchEvent(fingers(t, 30, MotionEvent.ACTION_MOVE, 2, dist1));
		// Runs while both fingers are still down, so the caller can observe the zoom mid-gesture,
		// before release.
		if (beforeRelease != null)
			beforeRelease.run();
		h.view.dispatchTouchEvent(fingers(t, 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, dist1));
		h.view.dispatchTouchEvent(fingers(t, 50, MotionEvent.ACTION_UP, 1, dist1));
	}

	/**
	 * Places count pointers on y = 200, with pointer 0 left of 160 and pointer 1 right of it, dist
	 * apart; for dist 100 they sit at 110 and 210, and with count 1 only the left finger exists.
	 */
	static MotionEvent fingers(long down, long at, int action, int count, int dist) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? 160 - dist / 2 : 160 + dist / 2;
			coords[i].y = 200;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The trailing arguments set meta and button state to 0, x and y precision to 1, and
		// device id, edge flags, source and flags to 0.
		return MotionEvent.obtain(down, down + at, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Calls onKeyDown directly instead of dispatching, so only the view's own key handling runs.
	 */
	static void key(Host h, int keyCode) {
		h.view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	static void trackball(Host h, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		// A single ACTION_MOVE whose x and y carry the relative trackball motion, passed straight
		// to onTrackballEvent.
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, dx, dy, 0);
		h.view.onTrackballEvent(e);
		e.recycle();
	}

	/**
	 * At level 200 the page is larger than the view, so a 100 px upward drag should scroll by
	 * exactly 100 px and stay on page 1.
	 */
	@Test
	public void dragScrollsTheZoomedPage() throws Exception {
		Host h = open();
		h.lib.setView(PDFLib.VIEW_MODE_PAGE, 200, PDFLib.VIEW_ALIGN_HCENTER);
		RenderState rs = h.view.getRenderState();
		int x0 = rs.scroll.x;
		int y0 = rs.scroll.y;
		long t = SystemClock.uptimeMillis();
		touch(h, t, 0, MotionEvent.ACTION_DOWN, 200, 300);
		touch(h, t, 100, MotionEvent.ACTION_MOVE, 200, 250);
		touch(h, t, 200, MotionEvent.ACTION_MOVE, 200, 200);
		// Repeats the last point 800 ms later so the finger is still when it lifts, and no fling
		// follows the drag.
		touch(h, t, 1000, MotionEvent.ACTION_MOVE, 200, 200);
		touch(h, t, 1000, MotionEvent.ACTION_UP, 200, 200);
		// Lets any pending scroll animation settle before the scroll is read.
		frames(600);
		assertEquals(y0 + 100, rs.scroll.y);
		assertEquals(x0, rs.scroll.x);
		assertEquals(1, h.lib.getCurPage());
	}

	/**
	 * At the opening fit-page level, a leftward swipe turns to page 2 and a rightward one turns
	 * back to page 1.
	 */
	@Test
	public void flingTurnsToTheNextAndPreviousPage() throws Exception {
		Host h = open();
		RenderState rs = h.view.getRenderState();
		swipe(h, -100);
		assertTrue(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_NEXT, 2)));
		assertTrue(until(h, LOADED, 2));
		assertEquals(2, h.lib.getCurPage());
		XYRect page2 = rs.rc.getDevRect(2);
		// The turned-to page is centred horizontally: for a page at device x 1000 and width 280 in
		// a 320 px view, scroll.x is 1000 - 20 = 980.
		assertEquals(page2.x - (h.view.getWidth() - page2.width) / 2, rs.scroll.x);

		// Clearing the events removes the LOADED event for page 1 from opening, so until below can
		// only match the reload after the backward fling.
		h.events.clear();
		swipe(h, 100);
		assertTrue(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_PREV, 1)));
		assertTrue(until(h, LOADED, 1));
		assertEquals(1, h.lib.getCurPage());
	}

	/**
	 * Swiping right on page 1 reports FLING_START, and swiping left on page 3 reports FLING_END;
	 * both leave the current page unchanged.
	 */
	@Test
	public void flingPastEitherEndStaysAndReportsIt() throws Exception {
		Host h = open();
		swipe(h, 100);
		frames(600);
		assertTrue(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_START, 1)));
		assertEquals(1, h.lib.getCurPage());

		h.lib.goToPage(3);
		assertTrue(until(h, LOADED, 3));
		swipe(h, -100);
		frames(600);
		assertTrue(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_END, 3)));
		assertEquals(3, h.lib.getCurPage());
	}

	/**
	 * With animated turning on, the test expects the page number to change before swipe returns,
	 * and no FLING_NEXT event to be recorded.
	 */
	@Test
	public void animatedFlingTurnsThePageAtOnce() throws Exception {
		Host h = open();
		h.lib.setAnimatedPageTurningEnabled(true);
		swipe(h, -100);
		// the curl has played out by the time the fling returns
		assertEquals(2, h.lib.getCurPage());
		assertFalse(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_NEXT, 2)));
		assertTrue(until(h, LOADED, 2));
		swipe(h, 100);
		assertEquals(1, h.lib.getCurPage());
	}

	@Test
	public void doubleTapZoomsInOnThePointAndBackOut() throws Exception {
		Host h = open();
		PDFLib lib = h.lib;
		int fitPage = lib.getViewLevel();
		// The page point under the tap, taken before zooming, so its position can be compared
		// after the zoom.
		Point tapped = lib.mapViewToPoint(1, 160, 100);
		long t = SystemClock.uptimeMillis();
		tap(h, t, 160, 100);
		tap(h, t + 150, 160, 100);
		assertEquals(100, lib.getViewLevel());
		// the tapped point is now in the middle of the view
		Point centre = lib.mapViewToPoint(1, h.view.getWidth() / 2, h.view.getHeight() / 2);
		assertEquals(tapped.x, centre.x, 4);
		assertEquals(tapped.y, centre.y, 4);
		// Lets the zoom settle, so the next pair of taps is read as a new double tap.
		frames(600);

		// A second double tap at level 100 returns to the opening fit-page level.
		t = SystemClock.uptimeMillis();
		tap(h, t, 160, 200);
		tap(h, t + 150, 160, 200);
		assertEquals(fitPage, lib.getViewLevel());
	}

	@Test
	public void doubleTapZoomsInWithoutACallback() throws Exception {
		Host h = new Host();
		// Opens through openDocument with a null first argument instead of Host.open, then checks
		// that double tap still zooms to 100.
		h.lib.openDocument(null, Uri.fromFile(Host.file("sample/sample.pdf")), null, h.view, h.view.getWidth(), h.view.getHeight());
		// Lets the document load before the taps arrive.
		frames(600);
		long t = SystemClock.uptimeMillis();
		tap(h, t, 160, 100);
		tap(h, t + 150, 160, 100);
		assertEquals(100, h.lib.getViewLevel());
	}

	@Test
	public void pinchZoomsAroundTheFingersWithinMinAndMax() throws Exception {
		Host h = open();
		// Multitouch is declared on the shadow package manager before pinching.
		shadowOf(h.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		final PDFLib lib = h.lib;
		int fitPage = lib.getViewLevel();
		// The page point under the pinch centre (160, 200); it should stay under that spot within
		// 4 units while zooming.
		final Point under = lib.mapViewToPoint(1, 160, 200);
		final int fitZoom = h.view.getRenderState().rc.calcFitPageZoomLevel();
		pinch(h, 100, 200, new Runnable() {
			public void run() {
				// Doubling the finger spread doubles the zoom; calcFitPageZoomLevel is 100 times
				// the reported level, so a fitZoom of 4500 gives 90.
				assertEquals(fitZoom * 2 / 100, lib.getViewLevel());
				Point p = lib.mapViewToPoint(1, 160, 200);
				assertEquals(under.x, p.x, 4);
				assertEquals(under.y, p.y, 4);
			}
		});
		frames(600);

		// With the maximum at 50, a fivefold spread stops at 50; shrinking the spread to a tenth
		// is expected to land on the fit-page level.
		lib.setMaxZoomLevel(50);
		pinch(h, 50, 250, null);
		assertEquals(50, lib.getViewLevel());
		frames(600);
		pinch(h, 250, 25, null);
		assertEquals(fitPage, lib.getViewLevel());
	}

	/**
	 * At the fit level, DPAD_RIGHT turns to page 2 like a fling; at level 200, DPAD_DOWN scrolls a
	 * tenth of the view height, for example 48 px in a 480 px view, and DPAD_UP undoes it.
	 */
	@Test
	public void dpadScrollsTheZoomedPageAndTurnsAFittedOne() throws Exception {
		Host h = open();
		RenderState rs = h.view.getRenderState();
		key(h, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_NEXT, 2)));
		assertTrue(until(h, LOADED, 2));
		assertEquals(2, h.lib.getCurPage());

		h.lib.setView(PDFLib.VIEW_MODE_PAGE, 200, PDFLib.VIEW_ALIGN_HCENTER);
		int y0 = rs.scroll.y;
		key(h, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(y0 + h.view.getHeight() / 10, rs.scroll.y);
		key(h, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(y0, rs.scroll.y);
		assertEquals(2, h.lib.getCurPage());
	}

	/**
	 * At level 200 one tick scrolls by a twentieth of the view's shorter side, for example 16 px
	 * for a 320 by 480 view.
	 */
	@Test
	public void trackballScrollsAndTurnsThePageOnlyAfterThreeTicks() throws Exception {
		Host h = open();
		RenderState rs = h.view.getRenderState();
		h.lib.setView(PDFLib.VIEW_MODE_PAGE, 200, PDFLib.VIEW_ALIGN_HCENTER);
		int y0 = rs.scroll.y;
		trackball(h, 0, 1);
		assertEquals(y0 + Math.min(h.view.getWidth(), h.view.getHeight()) / 20, rs.scroll.y);

		// a fitted page cannot scroll: the third tick towards its edge turns it
		h.lib.setView(PDFLib.VIEW_MODE_PAGE, PDFLib.VIEW_LEVEL_FIT_PAGE, PDFLib.VIEW_ALIGN_HCENTER);
		// Two ticks at the fitted level record no FLING_NEXT, and the third one does.
		trackball(h, 0, 1);
		trackball(h, 0, 1);
		assertFalse(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_NEXT, 2)));
		trackball(h, 0, 1);
		assertTrue(h.events.contains(ev(PDFLib.Callback.PAGE_EVENT_FLING_NEXT, 2)));
		assertTrue(until(h, LOADED, 2));
		assertEquals(2, h.lib.getCurPage());
	}
}
