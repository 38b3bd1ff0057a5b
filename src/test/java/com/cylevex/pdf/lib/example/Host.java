package com.cylevex.pdf.lib.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.app.PDFLib;
import com.cylevex.pdf.lib.app.RenderState;
import com.cylevex.pdf.lib.app.RenderView;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * A host app's part, for the example and the tests: an Activity holding a RenderView, a PDFLib
 * opened into it, and a Callback that records what the library tells its host.
 */
public class Host implements PDFLib.Callback {
	public final Activity activity;
	public final RenderView view;
	public final PDFLib lib = new PDFLib();
	public final Vector<String> events = new Vector<String>();
	public Vector<PDFLib.Annotation> annotations;
	public String selectedText;
	public Bitmap selectedImage;
	public Object penData;
	public int popupButton = -1;

	public static File file(String name) {
		return new File("src/test/resources/" + name);
	}

	public Host() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new RenderView(activity, null);
		activity.setContentView(view);
		ShadowLooper.idleMainLooper();
	}

	/** Opens the file into the view and waits until its first page is loaded. */
	public Host open(String name, String password) throws Exception {
		lib.openDocument(this, Uri.fromFile(file(name)), password, view, view.getWidth(), view.getHeight());
		waitFor(PDFLib.Callback.PAGE_EVENT_LOADED, 1);
		return this;
	}

	/**
	 * Runs the main looper until the page event arrives and the view has finished drawing; false
	 * when the event never does.
	 */
	public boolean waitFor(int event, int pageNum) throws InterruptedException {
		String key = event + ":" + pageNum;
		for (int i = 0; i < 1000 && !events.contains(key); i++) {
			idle();
			Thread.sleep(10);
		}
		RenderState rs = view.getRenderState();
		for (int i = 0; i < 1000 && rs != null && rs.rc != null && rs.rc.isRendering(); i++) {
			idle();
			Thread.sleep(10);
		}
		return events.contains(key);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	public boolean onDoubleTap(MotionEvent e) { return false; }
	public void onPenCompleted(int pageNum, Object data, String penMetaData) { penData = data; }
	public void onImageSelected(int pageNum, Vector<Rect> pathRects, Bitmap bitmap) { selectedImage = bitmap; }
	public void onTextSelected(int pageNum, Vector<Rect> lineRects, String text) { selectedText = text; }
	public void onTextUnselected() { selectedText = null; }
	public void onAnnotationClicked(Vector<PDFLib.Annotation> annotations) { events.add("clicked"); }
	public void onAnnotationLongClicked(Vector<PDFLib.Annotation> annotations) { events.add("longclicked"); }
	public Vector<PDFLib.Annotation> getAnnotations(int pageNum) { return annotations; }
	public boolean onDrawAnnotation(PDFLib.Annotation annotation, Canvas canvas) { events.add("draw"); return false; }
	public boolean onDrawTextDecoration(PDFLib.Annotation annotation, Canvas canvas, Rect viewRect) { events.add("decoration"); return false; }
	public void onPageEvent(int event, int pageNum) { events.add(event + ":" + pageNum); }
	public void onPopupBarButtonClicked(int id) { popupButton = id; }
}
