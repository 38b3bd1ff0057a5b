package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Enumeration;
import java.util.Vector;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback, TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener, CpdfRender.UIThreadRunner {
	
	private Context ctx;
	private Resources res;
	public PDFLib pdfLib;
	private RenderState rs;
	private FlingManager flingManager = new FlingManager(this);
	
	private FindManager findManager;
	private int findColor = 49152;
	private ObjRange findRange;
	
	private Toast pageToast;
	
	private Thread loadDocThread;
	private Thread calcLinksThread;
	
	private PopupBar popupBar;
	
	private int ttsState = 0;

	/**
	 * Recomputes the layout after a change of mode or zoom and restores the scroll so the reader
	 * keeps their place. Any exception is only printed, and the popup bar, zoom controls and
	 * speech are still refreshed afterwards.
	 */
	public void calcView(boolean readMode, int zoomLevel, XYPoint pt, int anchor) {
		boolean changed = false;

		XYRect origRect = null;
		Integer offset_x = null;
		Integer offset_pt = null;
		PointF origPt = null;
		int origTop = 0;
		int origBottom = 0;
				
		try {
			boolean oldReadMode = rs.readMode;

			origRect = null;
			offset_pt = null;
			
			rs.readMode = readMode;
			if (oldReadMode != rs.readMode) {
				changed = true;
			}
			
			if (rs.readMode) {
				
				rs.readingLevel = zoomLevel;
				
			}
			else {
				
				if (zoomLevel != rs.zoomLevel) {
					changed = true;
				}
				rs.zoomLevel = zoomLevel;
				
			}
			
			rs.rc.reset(true);
			
			// read mode: remember where the page sits in the view
			if (rs.readMode && oldReadMode && pt == null) {
				
				origRect = rs.rc.getDevRect(rs.pageNum);
				
				if (inFlingToReadMode()) {
					if (isHorizontalLayout()) {
						offset_x = origRect.x - rs.scroll.x;
					}
					else {
						offset_pt = origRect.y - rs.scroll.y;
					}
				}
				else {
					
					// Keeps the page's offset from whichever edge is on screen. A visible top
					// stores a positive offset. A visible bottom stores a negative one. For
					// example, with clientHeight 800 and origBottom 600, the stored offset is
					// -200.
					origTop = origRect.y - rs.scroll.y;
					origBottom = (origRect.y + origRect.height) - rs.scroll.y;
					int clientHeight = getClientHeight();
					
					if (origTop >= 0 && origTop < clientHeight) {
						offset_pt = new Integer(origTop);
					}
					else if (origBottom >= 0 && origBottom < clientHeight) {
						offset_pt = new Integer(-(clientHeight - origBottom));
					}
					
				}
				
			}
			
			// page mode: remember the point's position as a fraction of the page
			else if (!rs.readMode && !oldReadMode && rs.rc.hDevDPI != 0 && pt != null) {
				
				origRect = rs.rc.getDevRect(rs.pageNum);
				
				origPt = new PointF(
					((float) (pt.x + rs.scroll.x - origRect.x)) / origRect.width,
					((float) (pt.y + rs.scroll.y - origRect.y)) / origRect.height
				);
				
			}
			
			rs.rc.setScreenSize(this.getWidth(), this.getHeight());
			
			if (rs.readMode) {
				int width = this.getWidth();
				int height = this.getHeight();
				if (!isOverlayingScrollBars()) {
					if (isHorizontalLayout()) {
						height -= getHorizontalScrollbarHeight();
					}
					if (isVerticalLayout()) {
						width -=  getVerticalScrollbarWidth();
					}
				}
				rs.rc.calcReflow(rs.readingLevel, rs.pageNum, width, height, rs.pageBlocked);
			}
			else {
				rs.rc.calcPage(rs.zoomLevel, rs.pageNum);
			}
			
			// The renderer is told about the new zoom only when the mode or the page zoom level
			// changed. A change of readingLevel alone does not set changed.
			if (changed) {
				DisplayMetrics dispMetrics = new DisplayMetrics();
				((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);
				
				rs.pdfRender.setPdfPageZoom(
					rs.pageNum,
					rs.rc.hUserDPI, rs.rc.vUserDPI,
					rs.rc.hDevDPI, rs.rc.vDevDPI,
					dispMetrics.widthPixels, dispMetrics.heightPixels,
					rs.pdfRender.isTextOnly(rs.pageNum), rs.readMode);
			}
			
			XYPoint scrollRange = rs.rc.getScrollRange();
			int viewHeight = this.getHeight();
			int viewWidth = this.getWidth();
			rs.horzScroll = scrollRange.x > viewWidth;
			rs.vertScroll = scrollRange.y > viewHeight;
			// When only one direction scrolls, its scrollbar takes space from the other direction.
			// For example, with a view height of 800, a scrollbar of 10 and scrollRange.y of 795,
			// vertical scrolling is also turned on.
			if (rs.horzScroll != rs.vertScroll) {
				if (rs.horzScroll && (scrollRange.y > (viewHeight - getScrollbarWH()))) {
					rs.vertScroll = true;
				}
				else if (rs.vertScroll && (scrollRange.x > (viewWidth - getScrollbarWH()))) {
					rs.horzScroll = true;
				}
			}
			
			XYRect devRect = rs.rc.getDevRect(rs.pageNum);
			// Anchor 2 treats pt as an offset inside the page, not as a view point.
			if (pt != null && anchor == 2) {
				
				rs.scroll.x = devRect.x + pt.x;
				rs.scroll.y = devRect.y + pt.y;
				
			}
			else if (rs.readMode) {
				
				if (rs.location.getType() != 0 && rs.pageBlocked) {
					scrollToLocation();
				}
				else if (offset_x != null) {
					
					rs.scroll.x = devRect.x - offset_x;
					
				}
				else if (offset_pt != null) {
					
					int offset = offset_pt;
					if (offset >= 0) {
						rs.scroll.y = devRect.y - offset_pt;
					}
					else {
						// Puts the page bottom back the same distance above the client bottom.
						// Continuing the example, a page at y 1000 with height 500 gives scroll.y
						// 900, so the bottom lands at 600 again.
						rs.scroll.y = devRect.y + devRect.height - offset_pt - getClientHeight();
					}
					
				}
				else if (!oldReadMode) {
					
					rs.scroll.x = devRect.x - rs.rc.getPagePadX();
					rs.scroll.y = devRect.y - rs.rc.getPagePadY();
					
				}
				
			}
			else {
				
				if (rs.location.getType() != 0 && rs.pageBlocked) {
					scrollToLocation();
				}
				else if (origPt != null) {
					// Anchor 1 centres the remembered point in the client area. Anchor 3 keeps it
					// under pt.
					if (anchor == 1) {
						rs.scroll.x = (int) (devRect.x + origPt.x * devRect.width - getClientWidth() / 2);
						rs.scroll.y = (int) (devRect.y + origPt.y * devRect.height - getClientHeight() / 2);
					}
					else if (anchor == 3) {
						rs.scroll.x = (int) (devRect.x + origPt.x * devRect.width - pt.x);
						rs.scroll.y = (int) (devRect.y + origPt.y * devRect.height - pt.y);
					}
				}
				else if (oldReadMode) {
					
					rs.scroll.x = devRect.x - rs.rc.getPagePadX();
					rs.scroll.y = devRect.y - rs.rc.getPagePadY();
					
				}
				
			}
			
			// re-show temp hilite
			if (findManager.inFindMode() && findManager.getNumHits() > 0) {
				if (rs.readMode || oldReadMode != rs.readMode) {
					String text = findManager.getCurText();
					if (text != null && text.length() > 0) {
						findManager.calcHitRects(text);
						ensureVisible(findManager.getHitRect(findManager.getHitIndex()), false);
					}
				}
			}
			
			// re-show links
			if (rs.pageLinkRected && (rs.readMode || oldReadMode != rs.readMode)) {
				rs.pageLinkRected = false;
			}
			calcLinks();
			
			// The scroll is clamped before it is handed to rs.rc.
			validateScroll(null, false);
			rs.rc.updateScroll(rs.scroll);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		hidePopupBar();
		updateZoomControls();
		
		continueTTS();
		
	}
	
	public boolean closeDocWithSave(boolean restartableIfEncrypted, Runnable docCallback) {
		saveThumbnail();
		closeDoc(restartableIfEncrypted);
		return true;
	}
	
	public void closeDoc(boolean restartableIfEncrypted) {
		flingManager.stop();
		
		if (popupBar != null) {
			popupBar.dismiss();
			popupBar = null;
		}
		
		// docCancelled is set before join so the loading thread can stop. Both worker threads are
		// waited on before the renderer and temp file below are released, and an interrupt is
		// ignored.
		if (loadDocThread != null) {
			rs.docCancelled = true;
			try {
				loadDocThread.join();
			}
			catch (InterruptedException e) {
			}
			catch (NullPointerException e) {
			}
		}
		
		if (calcLinksThread != null) {
			try {
				calcLinksThread.join();
			}
			catch (InterruptedException e) {
			}
			catch (NullPointerException e) {
			}
		}
		
		if (pageToast != null) {
			pageToast.cancel();
		}
		
		saveRecent();
		
		if (rs != null) {
			if (rs.rc != null) { 
				rs.rc.stop();
			}
			if (rs.pdfRender != null)  {
				rs.pdfRender.close();
				rs.pdfRender = null;
			}

			if (rs.tempFile != null) {
				try {
					rs.tempFile.delete();
					rs.tempFile = null;
				}
				catch (SecurityException e) {
				}
			}
			
			if (rs.ph != null) {
				rs.ph.close();
				rs.ph = null;
			}
			rs.docLoaded = false;
		}

		boolean doSystemExit = false;
		
		if (restartableIfEncrypted) {

			Activity activity = (Activity) ctx;
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}

		if (doSystemExit) {		
			System.exit(0);
		}
		
	}
	
	public void continueTTS() {
		if (ttsState == 3 && rs.pageBlocked) {
			speakText(getTextToSpeak(false));
		}
	}
		
	private void drawFindResults(Canvas canvas) {
		
		if (findManager.inFindMode()) {
			int curIndex = findManager.getHitIndex();
			int numHits = findManager.getNumHits();
			for (int i = 0; i < numHits; i++) {
				drawPageRect(canvas, findManager.getHitRect(i), findColor, i == curIndex);
			}
		}
		else if (findRange != null) {
			PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(findRange, false, rs.readMode, rs.pageNum);
			if (pageRect != null) {
				drawPageRect(canvas, pageRect, findColor, true);
			}
		}
		
	}
	
	private void drawPageRect(Canvas canvas, PageRect pageRect, int color, boolean fill) {
		
		Region region = new Region();
		
		Rect lastRect = null;
		for (Enumeration e = pageRect.rects.elements(); e.hasMoreElements();) {
			XYRect xyRect = (XYRect) e.nextElement();
			Rect rect = getScreenRect(rs.pageNum, xyRect);
			Rect newRect = rect;
			// A rect that overlaps the previous one horizontally is stretched over the vertical
			// gap between them, so one outline surrounds consecutive lines. lastRect keeps the
			// unstretched rect.
			if (lastRect != null) {
				if (rect.right >= lastRect.left && rect.left <= lastRect.right) {
					newRect = new Rect(rect.left, Math.min(rect.top, lastRect.bottom), rect.right, Math.max(rect.bottom, lastRect.top));
				}
			}
			region.union(newRect);
			lastRect = rect;
		}
		
		Paint paint = new Paint();
		// The outline is multiplied onto the page. The optional fill is then drawn normally at
		// half alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		paint.setColor(color);
		paint.setAlpha(255);
		
		int borderWd = Utils.calcScaledPixelSize(ctx, 3);
		
		paint.setPathEffect(new CornerPathEffect(borderWd));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWd);
		paint.setAntiAlias(true);
		
		Path path = region.getBoundaryPath();
		canvas.drawPath(path, paint);
		
		if (fill) {
			paint.setXfermode(null);
			paint.setAlpha(128);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
		}
		
	}
		
	public void ensureVisible(PageRect pageRect, boolean textOnly) {
		boolean needInval = false;
		
		flingManager.stop();
		
		if (pageRect != null) {
			// Only the first rect of the range is brought into view.
			XYRect xyRect = (XYRect) pageRect.rects.elementAt(0);
			Rect rect = getScreenRect(rs.pageNum, xyRect);
			
			XYPoint old_scroll = new XYPoint(rs.scroll);
			
			if (inFlingToReadMode()) {
				// During a fling to read mode, the rect's top-left corner is moved to the view
				// origin.
				rs.scroll.x += rect.left;
				rs.scroll.y += rect.top;
				
				validateScroll(null, false);
				
				needInval = old_scroll.x != rs.scroll.x || old_scroll.y != rs.scroll.y;
				
			}
			else {
				int viewWd = getClientWidth();
				int viewHt = getClientHeight();
				
				// Centres the rect. For example, with viewWd 800 and centerX 600, xInc is -200 and
				// scroll.x grows by 200.
				int xInc = viewWd / 2 - rect.centerX();
				int yInc = viewHt / 2 - rect.centerY();
				
				// Along the layout axis, the page may not be pulled away from a view edge. A page
				// that fits in the view does not move at all on that axis.
				if (inFlingToPageMode()) {
					
					XYRect devRect = rs.rc.getDevRect(rs.pageNum);
					
					if (isHorizontalLayout()) {
						if (devRect.width <= viewWd) {
							xInc = 0;
						}
						else if (devRect.x + xInc - rs.scroll.x > 0) {
							xInc = rs.scroll.x - devRect.x;
						}
						else if (devRect.x + devRect.width + xInc - rs.scroll.x < viewWd) {
							xInc = viewWd - (devRect.x + devRect.width - rs.scroll.x);
						}
					}
					else {
						if (devRect.height <= viewHt) {
							yInc = 0;
						}
						else if (devRect.y + yInc - rs.scroll.y > 0) {
							yInc = rs.scroll.y - devRect.y;
						}
						else if (devRect.y + devRect.height + yInc - rs.scroll.y < viewHt) {
							yInc = viewHt - (devRect.y + devRect.height - rs.scroll.y);
						}
					}
					
				}
				
				rs.scroll.x -= xInc;
				rs.scroll.y -= yInc;
				
				validateScroll(null, false);
				
				needInval = old_scroll.x != rs.scroll.x || old_scroll.y != rs.scroll.y;

			}
			
			// A text-only page is laid out again through gotoPage instead of just being repainted.
			if (textOnly && rs.pdfRender.isTextOnly(rs.pageNum)) {
				gotoPage(rs.pageNum, null, false, false, true);				
			}
			else if (needInval) {
				postInvalidate();
			}
			
		}
		
	}
	
	public int getBackgroundColor() {
		return pdfLib.getBackgroundColor();
	}
	
	public Drawable getBackgroundDrawable() {
		return pdfLib.getBackgroundDrawable();
	}
	
	/**
	 * The horizontal scrollbar height is subtracted only when scrollbars take up space and
	 * horizontal scrolling is on. With rs null, the full height is returned.
	 */
	int getClientHeight() {
		int viewHt = getHeight();
		if (!isOverlayingScrollBars() && rs != null && rs.horzScroll) {
			viewHt -= getHorizontalScrollbarHeight();
		}
		return viewHt;
	}
	
	int getClientWidth() {
		int viewWd = getWidth();
		if (!isOverlayingScrollBars() && rs != null && rs.vertScroll) {
			viewWd -= getVerticalScrollbarWidth();
		}
		return viewWd;
	}
	
	int getColorFilter() {
		return pdfLib.getColorFilter();
	}
	
	int getVisibleTop() {
		Rect visRect = new Rect();
		getWindowVisibleDisplayFrame(visRect);
		return visRect.top;
	}
	
	int getVisibleBottom() {
		Rect visRect = new Rect();
		getWindowVisibleDisplayFrame(visRect);
		return visRect.bottom;
	}
	
	/**
	 * Preference codes 1 to 4 select fit modes and are offset by one from the codes in
	 * getZoomLevel. Any other value is used as a level but never below fit-page.
	 */
	public int getOrientationZoomLevel() {
		int level = isOrientationLandscape() ? pdfLib.getLandscapeZoomLevel() : pdfLib.getPortraitZoomLevel();
		if (level == 1) {
			return rs.rc.calcFitPageZoomLevel();
		}
		else if (level == 2) {
			return rs.rc.calcFitWidthZoomLevel();
		}
		else if (level == 3) {
			return rs.rc.calcFitHeightZoomLevel();
		}
		else if (level == 4) {
			return rs.rc.calcFitPortraitZoomLevel();
		}
		return Math.max(level, rs.rc.calcFitPageZoomLevel());
	}
	
	public ObjRange getFindRange() {
		return findRange;
	}
	
	/**
	 * In read mode, the reflowed page needs only a translation. In page mode, user units are
	 * scaled to device pixels and rotated about the origin. The translation then moves the rotated
	 * page's corner to its device rect. For example, at 90 degrees the page lies left of the
	 * origin, so xyRect.width is added.
	 */
	private Matrix getMatrix(int pageNum) {
		
		XYRect xyRect = rs.rc.getDevRect(pageNum);
		Matrix matrix = new Matrix();
		
		if (rs.readMode) {
			
			matrix.postTranslate(xyRect.x - rs.scroll.x,
				xyRect.y - rs.scroll.y);
			
		}
		else {
			
			float xScale = (float) rs.rc.hDevDPI / rs.rc.hUserDPI;
			float yScale = (float) rs.rc.vDevDPI / rs.rc.vUserDPI;
			matrix.postScale(xScale, yScale);
			
			matrix.postRotate(rs.rotation);
			if (rs.rotation == 0) {
				matrix.postTranslate(xyRect.x - rs.scroll.x,
					xyRect.y - rs.scroll.y);
			}
			else if (rs.rotation == 90) {
				matrix.postTranslate(
					xyRect.x + xyRect.width - rs.scroll.x,
					xyRect.y - rs.scroll.y);
			}
			else if (rs.rotation == 180) {
				matrix.postTranslate(
					xyRect.x + xyRect.width - rs.scroll.x,
					xyRect.y + xyRect.height - rs.scroll.y);
			}
			else if (rs.rotation == 270) {
				matrix.postTranslate(
					xyRect.x - rs.scroll.x,
					xyRect.y + xyRect.height - rs.scroll.y);
			}
		}
		
		return matrix;
		
	}
	
	/**
	 * A level of -1 means the current level. Zooming in never returns the first entry and zooming
	 * out never returns the last entry. If no level qualifies, -1 is returned.
	 */
	private int getNewViewLevel(int level, boolean zoomIn) {
		
		int newZoomLevel = -1;
		int[] zoomLevels = null;
		
		if (rs.readMode) {
			
			zoomLevels = rs.readingLevels;
			
			if (level == -1) {
				level = rs.readingLevel;
			}
			
		}
		else {
			
			zoomLevels = getSortedZoomPercents();
			
			if (level == -1) {
				level = rs.zoomLevel;
			}
			
		}
		
		if (zoomIn) {
			
			for (int i = 1; i < zoomLevels.length; i++) {
				if (zoomLevels[i] > level) {
					newZoomLevel = zoomLevels[i];
					break;
				}
			}
			
		}
		else {
			
			for (int i = zoomLevels.length - 2; i >= 0; i--) {
				if (zoomLevels[i] < level) {
					newZoomLevel = zoomLevels[i];
					
					// In page mode, reaching the first entry returns code 0, not that entry's
					// percent.
					if (!rs.readMode && i == 0) {
						// back to PAGE zoom
						newZoomLevel = 0;
					}
					break;
					
				}
			}
			
		}
		
		return newZoomLevel;
		
	}
	
	public int getNumPages() {
		return rs.getNumPages();
	}
	
	public String getPageMsg() {
		int msgId = -1;
		if (rs.docLoaded) {
			if (rs.pdfRender.isPageBlank(rs.pageNum))
				msgId = ResourceHelper.getStringId("pdflib_msg_blank_page");
			else if (rs.pdfRender.isPageError(rs.pageNum))
				msgId = ResourceHelper.getStringId("pdflib_msg_err_loading_page");
			else if (rs.readMode && rs.pdfRender.getDrawWithBitmap(rs.pageNum))
				msgId = ResourceHelper.getStringId("pdflib_msg_no_read_mode");
		}
		return msgId != -1 ? res.getString(msgId) : null;
	}
	
	public int getPageNum() {
		return rs.pageNum;
	}
	
	Point getPagePoint(int pageNum, MotionEvent e) {
		
		return getPagePoint(pageNum, e.getX(), e.getY());
		
	}
	
	/**
	 * If the matrix cannot be inverted, invMatrix stays the identity and the point comes back only
	 * rounded.
	 */
	public Point getPagePoint(int pageNum, float x, float y) {
		
		float[] curFloat = new float[] { x, y };
		
		Matrix matrix = getMatrix(pageNum);
		Matrix invMatrix = new Matrix();
		matrix.invert(invMatrix);
		invMatrix.mapPoints(curFloat);
		Point curPt = new Point(Math.round(curFloat[0]), Math.round(curFloat[1]));
		
		return curPt;
		
	}
	
	public Rect getPageRect(int pageNum, XYRect xyRect) {
		
		Matrix matrix = getMatrix(pageNum);
		Matrix invMatrix = new Matrix();
		matrix.invert(invMatrix);
		
		RectF rect = xyRect.getRectF();
		invMatrix.mapRect(rect);
		
		Rect newRect = new Rect();
		rect.round(newRect);
		
		return newRect;
		
	}
	
	public int getScreenDPI() {
		DisplayMetrics dispMetrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);
		// For example, a density of 2.0 gives 320.
		return Math.round(dispMetrics.density * 160f);
	}
	
	Point getScreenPoint(int pageNum, float x, float y) {
		
		float[] curFloat = new float[] { x, y };
		
		Matrix matrix = getMatrix(pageNum);
		matrix.mapPoints(curFloat);
		Point curPt = new Point(Math.round(curFloat[0]), Math.round(curFloat[1]));
		
		return curPt;
		
	}
	
	public Rect getScreenRect(int pageNum, XYRect xyRect) {
		
		Matrix matrix = getMatrix(pageNum);
		
		RectF rect = xyRect.getRectF();
		matrix.mapRect(rect);
		
		Rect newRect = new Rect();
		rect.round(newRect);
		
		return newRect;
		
	}
	
	public int getScrollbarWH() {
		return !isOverlayingScrollBars() ? this.getVerticalScrollbarWidth() : 0;
	}
	
	/**
	 * The list starts with fit-page. Fit-width is added only when it exceeds fit-page by more than
	 * 200. Presets from index 1 must exceed fit-width plus 200, so for fit-width 1200 only presets
	 * above 1400 are kept.
	 */
	private int[] getSortedZoomPercents() {
		
		Vector<Integer> zoomVect = new Vector<Integer>();
		
		int fitPageZoom = rs.rc.calcFitPageZoomLevel();
		int fitWidthZoom = rs.rc.calcFitWidthZoomLevel();
		
		zoomVect.addElement(fitPageZoom);
		if (fitWidthZoom > fitPageZoom + 200) {
			zoomVect.addElement(fitWidthZoom);
		}
		
		fitWidthZoom += 200;
		
		for (int i = 1; i < rs.zoomLevels.length; i++) {
			if (rs.zoomLevels[i] > fitWidthZoom) {
				zoomVect.addElement(rs.zoomLevels[i]);
			}
		}
		
		int[] zoomLevels = new int[zoomVect.size()];
		for (int i = 0; i < zoomLevels.length; i++) {
			zoomLevels[i] = zoomVect.elementAt(i);
		}
		
		return zoomLevels;
		
	}
	
	private int getFitZoomLevel(XYRect rect) {
		// The fitted level is capped at the last preset.
		return Math.min(rs.rc.calcFitZoomLevel(rect.width, rect.height), rs.zoomLevels[rs.zoomLevels.length - 1]);
	}
	
	/**
	 * Codes 0 to 3 are resolved to the matching fit level. Any other value is already a level.
	 */
	private int getZoomLevel() {
		int zoomLevel = 0;
		if (rs.zoomLevel == 0) {
			zoomLevel = rs.rc.calcFitPageZoomLevel();
		}
		else if (rs.zoomLevel == 1) {
			zoomLevel = rs.rc.calcFitWidthZoomLevel();
		}
		else if (rs.zoomLevel == 2) {
			zoomLevel = rs.rc.calcFitHeightZoomLevel();
		}
		else if (rs.zoomLevel == 3) {
			zoomLevel = rs.rc.calcFitPortraitZoomLevel();
		}
		else {
			zoomLevel = rs.zoomLevel;
		}
		return zoomLevel;
	}
}
