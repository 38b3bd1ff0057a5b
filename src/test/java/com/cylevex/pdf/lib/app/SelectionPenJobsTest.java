package com.cylevex.pdf.lib.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.example.Host;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 10 (selection) and 11 (pen) on sample.pdf, driven by touches on the RenderView as a device
 * delivers them. Page 1 begins "The quick brown fox"; its image is the 16 by 16 checkerboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionPenJobsTest {

	/** Also keeps the pen's meta data, which Host drops. */
	static class Recorder extends Host {
		String penMetaData;
		@Override
		public void onPenCompleted(int pageNum, Object data, String penMetaData) {
			super.onPenCompleted(pageNum, data, penMetaData);
			this.penMetaData = penMetaData;
		}
	}

	private static long downTime;

	/** A touch at view coordinates; its raw coordinates are on the screen, as on a device. */
	static void touch(RenderView view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x + loc[0], y + loc[1], 0);
		e.offsetLocation(-loc[0], -loc[1]);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	static void drag(RenderView view, Rect from, Rect to) {
		touch(view, MotionEvent.ACTION_DOWN, from.left + 1, from.centerY());
		touch(view, MotionEvent.ACTION_MOVE, to.right - 1, to.centerY());
		touch(view, MotionEvent.ACTION_UP, to.right - 1, to.centerY());
	}

	static void idle(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Opens sample.pdf and waits until page 1 is blocked into text. */
	static <H extends Host> H opened(H host) throws Exception {
		host.open("sample/sample.pdf", null);
		for (int i = 0; i < 1000 && host.lib.getCharacters(1) == null; i++) {
			Host.idle();
			Thread.sleep(10);
		}
		return host;
	}

	/** View rect of the character at index i of page 1 (0 'T', 4 'q', 8 'k', 12 'o', 13 'w'). */
	static Rect ch(Host host, int i) {
		return host.lib.getCharacters(1).get(i).getViewRect();
	}

	@Test
	public void draggedTextIsSelectedAndItsPopupButtonReachesTheHost() throws Exception {
		Host host = opened(new Host());
		int underline = ResourceHelper.getStringId("pdflib_misc_underline");
		host.lib.setTextSelectPopupBarButtons(new int[] { underline });
		host.lib.select(PDFLib.SELECT_TEXT);
		drag(host.view, ch(host, 4), ch(host, 12));
		assertEquals("quick bro", host.selectedText);
		assertTrue(host.lib.isTextSelected());
		assertTrue(host.lib.isPopupBarVisible());

		// The bar takes no touches itself; the view hands them on. Its single button spans
		// (padding, padding [+ textSize]) by (2 textSize + label) x 3 textSize.
		PopupBar bar = (PopupBar) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		int[] barLoc = new int[2], viewLoc = new int[2];
		bar.getContentView().getLocationOnScreen(barLoc);
		host.view.getLocationOnScreen(viewLoc);
		int textSize = (int) Utils.calcScaledPixelSize(host.activity, 14);
		int x = barLoc[0] - viewLoc[0] + bar.getPadding() + textSize;
		int y = barLoc[1] - viewLoc[1] + bar.getPadding() + 2 * textSize;
		touch(host.view, MotionEvent.ACTION_DOWN, x, y);
		touch(host.view, MotionEvent.ACTION_UP, x, y);
		assertEquals(underline, host.popupButton);
		assertFalse(host.lib.isPopupBarVisible());

		host.lib.select(PDFLib.SELECT_NONE);
		assertNull(host.selectedText); // onTextUnselected
		assertFalse(host.lib.isTextSelected());
	}

	@Test
	public void longPressSelectsAWordAndItsEndHandleExtendsIt() throws Exception {
		Host host = opened(new Host());
		Rect q = ch(host, 4), k = ch(host, 8), w = ch(host, 13);
		touch(host.view, MotionEvent.ACTION_DOWN, q.centerX(), q.centerY());
		idle(200); // show press
		idle(700); // long press
		touch(host.view, MotionEvent.ACTION_UP, q.centerX(), q.centerY());
		assertEquals("quick", host.selectedText);
		assertTrue(host.lib.isTextSelected());

		// the end handle hangs below the last character; dragging it moves the selection's end
		idle(500); // the next touch comes well after the double-tap timeout
		touch(host.view, MotionEvent.ACTION_DOWN, k.right, k.bottom + 4);
		touch(host.view, MotionEvent.ACTION_MOVE, w.right, w.bottom + 4);
		touch(host.view, MotionEvent.ACTION_UP, w.right, w.bottom + 4);
		assertEquals("quick brow", host.selectedText);

		// the handles are drawn (orange knobs, as the library has no handle drawables) above the
		// start and below the end
		Bitmap shown = Bitmap.createBitmap(host.view.getWidth(), host.view.getHeight(), Bitmap.Config.ARGB_8888);
		host.view.draw(new Canvas(shown));
		int radius = host.view.getScreenDPI() / 24;
		assertTrue(orange(shown.getPixel(q.left, q.top - radius)));
		assertTrue(orange(shown.getPixel(w.right, w.bottom + radius)));
	}

	private static boolean orange(int pixel) {
		return Color.red(pixel) > 0xE0 && Color.blue(pixel) < 0x40;
	}

	@Test
	public void touchedImageIsSelectedWithItsBitmap() throws Exception {
		Host host = opened(new Host());
		Rect image = host.lib.getImages(1).get(0).getViewRect();
		host.lib.select(PDFLib.SELECT_IMAGE);
		touch(host.view, MotionEvent.ACTION_DOWN, image.centerX(), image.centerY());
		touch(host.view, MotionEvent.ACTION_UP, image.centerX(), image.centerY());
		assertNotNull(host.selectedImage);
		assertEquals(16, host.selectedImage.getWidth());
	}

	@Test
	public void withoutResizableSelectionsTheTextGoesToTheClipboard() throws Exception {
		Host host = opened(new Host());
		host.view.getRenderState().supportsResizableSelections = false;
		host.lib.setTextSelectPopupBarButtons(new int[] { ResourceHelper.getStringId("pdflib_misc_underline") });
		host.lib.select(PDFLib.SELECT_TEXT);
		host.selectedText = "none yet";
		drag(host.view, ch(host, 4), ch(host, 12));
		ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("quick bro", clipboard.getText().toString());
		// selected, copied, then unselected at once, with no popup
		assertNull(host.selectedText);
		assertFalse(host.lib.isTextSelected());
		assertFalse(host.lib.isPopupBarVisible());
	}

	@Test
	public void drawPenStrokeIsInkedInPenColourAndReachesTheHostInCentipoints() throws Exception {
		Host host = opened(new Host());
		host.lib.setPenColor(0xFFFF0000);
		host.lib.setPenWidth(720); // centipoints: 0.1 inch, 30 px at 300 dpi
		host.lib.setPenMode(PDFLib.PEN_MODE_DRAW);
		touch(host.view, MotionEvent.ACTION_DOWN, 100, 150);
		touch(host.view, MotionEvent.ACTION_MOVE, 200, 150);

		// the stroke in progress, as the view draws it: red, 0.1 inch thick at the view's scale
		Bitmap shown = Bitmap.createBitmap(host.view.getWidth(), host.view.getHeight(), Bitmap.Config.ARGB_8888);
		host.view.draw(new Canvas(shown));
		float inch = host.view.getRenderState().rc.hDevDPI;
		int thick = 0;
		for (int y = 130; y < 170; y++)
			if (Color.red(shown.getPixel(150, y)) > 0xC0 && Color.green(shown.getPixel(150, y)) < 0x60)
				thick++;
		assertEquals(inch / 10, thick, 1.5f);

		touch(host.view, MotionEvent.ACTION_UP, 200, 150);
		Point p0 = host.lib.mapViewToPoint(1, 100, 150), p1 = host.lib.mapViewToPoint(1, 200, 150);
		// page points at 300 dpi become centipoints: times 7200 / 300
		assertArrayEquals(new int[] { p0.x * 24, p0.y * 24, p1.x * 24, p1.y * 24, p1.x * 24, p1.y * 24 }, (int[]) host.penData);
	}

	@Test
	public void eraseStrokeAndTextPenReachTheHostAsPenData() throws Exception {
		Recorder host = opened(new Recorder());
		host.lib.setPenMode(PDFLib.PEN_MODE_ERASE);
		touch(host.view, MotionEvent.ACTION_DOWN, 100, 150);
		touch(host.view, MotionEvent.ACTION_UP, 160, 150);
		assertEquals(4, ((int[]) host.penData).length);

		host.lib.setPenMode(PDFLib.PEN_MODE_TEXT);
		drag(host.view, ch(host, 4), ch(host, 12));
		assertEquals("quick bro", host.penMetaData);
		Vector<Rect> rects = (Vector<Rect>) host.penData;
		assertEquals(1, rects.size());
		// in centipoints: "quick" begins 108 pt in (the 72 pt margin and "The " at 18 pt)
		assertEquals(10800, rects.get(0).left, 200);
		assertNull(host.selectedText); // the text pen does not select
		assertFalse(host.lib.isTextSelected());
	}
}
