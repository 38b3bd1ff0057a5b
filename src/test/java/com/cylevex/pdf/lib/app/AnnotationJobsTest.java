package com.cylevex.pdf.lib.app;

import static com.cylevex.pdf.lib.app.SelectionPenJobsTest.ch;
import static com.cylevex.pdf.lib.app.SelectionPenJobsTest.idle;
import static com.cylevex.pdf.lib.app.SelectionPenJobsTest.opened;
import static com.cylevex.pdf.lib.app.SelectionPenJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.example.Host;

import java.time.Duration;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Jobs 12 (the host's annotations) and 14 (read aloud) on sample.pdf in a RenderView.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationJobsTest {

	/** Draws annotations whose text is "own" itself (by drawing nothing). */
	static class OwnDrawingHost extends Host {
		@Override
		public boolean onDrawAnnotation(PDFLib.Annotation annotation, Canvas canvas) {
			super.onDrawAnnotation(annotation, canvas);
			return "own".equals(annotation.getText());
		}
	}

	private static Vector<Rect> rects(Rect r) {
		Vector<Rect> v = new Vector<Rect>();
		v.add(r);
		return v;
	}

	/** Centipoint rect of page 1's text line whose baseline is at y pt from the bottom. */
	private static Rect line(int y) {
		return new Rect(7200, (792 - y - 14) * 100, 40000, (792 - y + 4) * 100);
	}

	private static int count(Bitmap bm, Rect r, int rgb) {
		int n = 0;
		for (int y = r.top; y < r.bottom; y++)
			for (int x = r.left; x < r.right; x++)
				if ((bm.getPixel(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	@Test
	public void hostAnnotationsAreDrawnOverThePage() throws Exception {
		Host host = opened(new OwnDrawingHost());
		PDFLib lib = host.lib;
		Vector<int[]> stroke = new Vector<int[]>();
		stroke.add(new int[] { 7200, 36000, 36000, 36000 }); // 1 to 5 inches across, 5 inches down
		host.annotations = new Vector<PDFLib.Annotation>();
		host.annotations.add(lib.new Annotation(1, rects(line(700)), 0, PDFLib.Annotation.TYPE_TEXT, PDFLib.Annotation.STYLE_HIGHLIGHT, 0xFFFFFF00, 0, null));
		host.annotations.add(lib.new Annotation(1, stroke, 0, PDFLib.Annotation.TYPE_PAGE, PDFLib.Annotation.STYLE_PEN, 0xFF0000FF, 720, null));
		host.annotations.add(lib.new Annotation(1, rects(line(660)), 0, PDFLib.Annotation.TYPE_TEXT, PDFLib.Annotation.STYLE_HIGHLIGHT, 0xFFFF0000, 0, "own"));
		host.annotations.add(lib.new Annotation(1, rects(line(620)), 0, PDFLib.Annotation.TYPE_TEXT, PDFLib.Annotation.STYLE_HIGHLIGHT, 0x0000FF00, 0, null));

		Bitmap shown = lib.getBitmap();
		// the highlight is fitted to its line's text and multiplied onto the page
		Rect first = lib.mapRectsToView(1, rects(line(700)), PDFLib.Annotation.TYPE_TEXT).get(0);
		assertTrue(count(shown, first, 0xFFFF00) > first.width() * first.height() / 2);
		assertTrue(host.events.contains("decoration"));
		// the pen stroke along its path
		Rect path = lib.mapRectsToView(1, rects(new Rect(7200, 35000, 36000, 37000)), PDFLib.Annotation.TYPE_PAGE).get(0);
		assertTrue(count(shown, path, 0x0000FF) >= path.width());
		// one the host drew itself and one with no alpha leave the page as it was
		Rect second = lib.mapRectsToView(1, rects(line(660)), PDFLib.Annotation.TYPE_TEXT).get(0);
		Rect third = lib.mapRectsToView(1, rects(line(620)), PDFLib.Annotation.TYPE_TEXT).get(0);
		assertEquals(0, count(shown, second, 0xFF0000));
		assertEquals(0, count(shown, third, 0x00FF00));
		assertTrue(count(shown, third, 0xFFFFFF) > 0);
	}

	@Test
	public void tapAndLongPressOnAnAnnotationReachTheHost() throws Exception {
		Host host = opened(new Host());
		host.annotations = new Vector<PDFLib.Annotation>();
		host.annotations.add(host.lib.new Annotation(1, rects(line(700)), 0, PDFLib.Annotation.TYPE_TEXT, PDFLib.Annotation.STYLE_UNDERLINE, 0xFF0000FF, 0, null));
		Rect q = ch(host, 4);
		touch(host.view, MotionEvent.ACTION_DOWN, q.centerX(), q.centerY());
		touch(host.view, MotionEvent.ACTION_UP, q.centerX(), q.centerY());
		idle(400); // the double-tap timeout confirms the single tap
		assertTrue(host.events.contains("clicked"));

		// a long press on it goes to the host instead of selecting the word under it
		touch(host.view, MotionEvent.ACTION_DOWN, q.centerX(), q.centerY());
		idle(200);
		idle(700);
		touch(host.view, MotionEvent.ACTION_UP, q.centerX(), q.centerY());
		assertTrue(host.events.contains("longclicked"));
		assertNull(host.selectedText);
		assertFalse(host.lib.isTextSelected());

		// an annotation with no alpha is not hit
		host.events.clear();
		host.annotations.firstElement().setColor(0x000000FF);
		idle(500);
		touch(host.view, MotionEvent.ACTION_DOWN, q.centerX(), q.centerY());
		touch(host.view, MotionEvent.ACTION_UP, q.centerX(), q.centerY());
		idle(400);
		assertFalse(host.events.contains("clicked"));
	}

	/**
	 * Runs the main looper a frame at a time. The page-turn scroll reposts itself with no delay, so
	 * idling the looper for a span would run it at one instant for ever.
	 */
	private static void frames(int n) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (int i = 0; i < n; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int k = 0; k < 20 && !looper.isIdle(); k++)
				looper.runOneTask();
		}
	}

	@Test
	public void readAloudSpeaksPageByPageAndCancels() throws Exception {
		Host host = opened(new Host());
		RenderView view = host.view;
		int requested = host.activity.getRequestedOrientation();
		view.startTTS();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech engine = shadowOf(tts);
		assertFalse(view.isTTSActive(false));
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		assertTrue(view.isTTSActive(false));
		assertTrue(engine.getLastSpokenText().startsWith("The quick brown fox"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());

		// each finished page turns to the next, whose text is spoken; after the last it stops
		for (int i = 0; i < 1500 && view.isTTSActive(false); i++) {
			frames(1);
			Thread.sleep(2);
		}
		assertEquals(3, engine.getSpokenTextList().size());
		assertTrue(engine.getSpokenTextList().get(1).startsWith("Page two holds"));
		assertEquals(3, host.lib.getCurPage());
		assertFalse(view.isTTSActive(false));
		assertEquals(requested, host.activity.getRequestedOrientation());

		// started again with the engine at hand, it speaks at once and is cancelled
		view.startTTS();
		assertTrue(view.isTTSActive(false));
		assertTrue(engine.getLastSpokenText().startsWith("Third page"));
		assertTrue(view.cancelTTS());
		assertFalse(view.isTTSActive(false));
		assertTrue(engine.isStopped());
		assertFalse(view.cancelTTS());
	}

	@Test
	public void eachPathOfAPenAnnotationGetsItsOwnRect() {
		Vector<int[]> strokes = new Vector<int[]>();
		strokes.add(new int[] { 0, 0, 10, 10 });
		strokes.add(new int[] { 20, 20, 30, 30 });
		PDFLib.Annotation a = new PDFLib().new Annotation(1, strokes, 0, PDFLib.Annotation.TYPE_PAGE,
				PDFLib.Annotation.STYLE_PEN, 0xFF0000FF, 100, null);
		assertEquals(new Rect(0, 0, 10, 10), a.getPageRects().get(0));
		assertEquals(new Rect(20, 20, 30, 30), a.getPageRects().get(1));
	}
}
