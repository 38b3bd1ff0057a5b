/*
 * RenderContext paints PDF pages into one offscreen RGB_565 bitmap, either as laid-out pages at a
 * device DPI derived from a zoom level or, in read mode, as reflowed blocks of text and images.
 * drawPages is the entry point: it pauses the worker thread, shifts the still-valid pixels by the
 * scroll delta, records the newly exposed screen strips in clipAreas, repaints background, paper
 * and borders, and copies the bitmap to the caller's canvas. It then wakes the worker, whose run
 * loop calls render to fill those strips with page objects. Page geometry comes from userRects,
 * page sizes in user DPI laid end to end along the layout axis. getDevRect scales them to device
 * pixels, and the scroll range and visible-page queries all walk those rects. clipAreas, validRect
 * and lastNumObjs are shared with the worker; callers change them only after pause, which uses the
 * cancelled flag to stop a running pass early.
 */
package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import com.cylevex.pdf.lib.app.Utils;
import com.cylevex.pdf.lib.blocker.CharObj;
import com.cylevex.pdf.lib.blocker.ImageColl;
import com.cylevex.pdf.lib.blocker.PathColl;
import com.cylevex.pdf.lib.blocker.ReflowBlockObj;
import com.cylevex.pdf.lib.blocker.ReflowTextLineObj;
import com.cylevex.pdf.lib.blocker.TextLineObj;
import com.cylevex.pdf.lib.blocker.WordObj;
import com.cylevex.pdf.lib.pdf.CpdfRender;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The RenderContext class performs all the rendering, using an offscreen
 * bitmap to improve performance. When the document scrolls, the existing
 * offscreen bitmap is copied from one place to another, leaving only the
 * newly viewed rectangles to be rendered. Rendering of those rectangles
 * continues on a background thread.
 */
public class RenderContext implements Runnable {

	//-- thread states --------------------
	private static final int STATE_PAUSED = 0;
	/**
	 * Set by drawPages to wake the worker; run renders once per wake-up and then drops back to
	 * STATE_PAUSED.
	 */
	private static final int STATE_RUNNING = 1;
	/**
	 * Set only by stop; run returns as soon as it sees this state after waking or after a render
	 * pass.
	 */
	private static final int STATE_STOPPED = 2;

	//-- zoom parameters ------------------
	public static final int ZOOMSCALE = 100;
	
	//-- alignment parameters -------------
	public static final int ALIGN_LEFT = 1;
	/**
	 * Alignment values are compared by equality in getDevRect, so only one applies at a time; any
	 * value other than left or hcenter takes the right-aligned branch.
	 */
	public static final int ALIGN_HCENTER = 2;
	public static final int ALIGN_RIGHT = 4;

	//-- layout parameters ----------------
	public static final int LAYOUT_CONTINUOUS = 1;
	/**
	 * Layout values are bit flags combined in one int, and each is...Layout test checks only its
	 * own bit, so a page mode can be combined with a direction and with fit pages.
	 */
	public static final int LAYOUT_SINGLEPAGE = 2;
	public static final int LAYOUT_HORIZONTAL = 65536;	//0x10000;
	public static final int LAYOUT_VERTICAL = 131072;	//0x20000;
	/**
	 * With fit pages, pages other than the current one are sized at the default fit-page DPI and
	 * centred vertically, while the current page keeps the zoomed DPI.
	 */
	public static final int LAYOUT_FITPAGES = 262144;	//0x40000;

	//-- internal constants ---------------
	private static final int MARGIN = 5;
	/**
	 * Base gap in device pixels between pages; single page layout pads by at least eight times
	 * this.
	 */
	public static final int MINPAGEPAD = 5;
	/**
	 * Height in reflow pixels of the strips an image block is cut into for continuous vertical
	 * reflow.
	 */
	private static final int IMAGESCROLLAMOUNT = 20;

	//-- instance variables ---------------
	public int hUserDPI, vUserDPI;
	/**
	 * Device DPI, the zoomed resolution of on-screen pixels. Page sizes held at the user DPI (300
	 * from the constructor) convert as size * devDPI / userDPI, so at 150 device DPI a page 2550
	 * user units wide becomes 1275 pixels.
	 */
	public int hDevDPI, vDevDPI;
	/**
	 * Scroll offset in device layout coordinates; every device rect is shifted by minus this
	 * before it is drawn into the bitmap.
	 */
	private XYPoint scroll = new XYPoint();
	/**
	 * Cached scrollable extent; zero in both coordinates marks it stale, so getScrollRange
	 * recomputes only after invalidateScrollRange.
	 */
	private XYPoint scrollRange = new XYPoint();
	/**
	 * Area of the offscreen bitmap, in screen pixels, whose contents still match the current
	 * scroll; when empty, scroll cannot reuse any pixels.
	 */
	private XYRect validRect = new XYRect();
	/**
	 * Screen rectangles still waiting to be painted; render fills each one, and the list is
	 * cleared only by a pass that was not cancelled.
	 */
	private Vector<XYRect> clipAreas = new Vector<XYRect>();
	private int numPages;
	private int curPageNum;
	/**
	 * The DPI and current page seen by the previous drawPages; a change in either forces
	 * background and paper to be repainted.
	 */
	private int lastDevDPI;
	private int lastPageNum;
	/**
	 * Number of current-page objects already drawn into the bitmap, so the next pass resumes from
	 * that index; zero means draw from the first object.
	 */
	private int lastNumObjs;
	/**
	 * Length along the layout axis of the current page's reflow in read mode, in device pixels;
	 * zero means no reflow blocks were made.
	 */
	private int curPageReflowSize;
	/**
	 * Per-page rects in user DPI units, indexed by page number from 1, so slot 0 stays null. Width
	 * and height are the page size after rotation, and y or x is the page's offset along the
	 * layout axis.
	 */
	private XYRect[] userRects;
	/**
	 * Size of page 1, assumed for any page whose real dimensions have not been loaded yet.
	 */
	private int defPageWidth, defPageHeight;
	/**
	 * Extremes over the pages measured so far. The maxima drive the fit zoom levels and the
	 * cross-axis scroll range, and they widen as getUserRect loads more pages.
	 */
	private int minPageWidth, maxPageWidth;
	private int minPageHeight, maxPageHeight;
	private int alignment = ALIGN_HCENTER;
	private int backColor = 0xff888888;
	private int margin = MARGIN;
	private int layout;
	private int orientation = 0;
	private int rotation;
	/**
	 * Padding in device pixels, from calcPagePadding. getDevRect adds pageNum times this along the
	 * layout axis, so pages sit one padding apart.
	 */
	private int pagePadX;
	private int pagePadY;
	private int displayWidth;
	private int displayHeight;
	/**
	 * Visible area size, set only through setScreenSize; clip areas, validRect and the fit zoom
	 * levels all use it.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Pixels reserved for a scroll bar; the fit calculations reserve it twice when the other axis
	 * also overflows.
	 */
	private int scrollBarWH;
	/**
	 * Reference resolution for zoom levels: device DPI = zoom * screenRes / 10000, so a zoom of
	 * 10000 gives a DPI equal to screenRes.
	 */
	private int screenRes;
	private int state;
	private int colorFilter;
	/**
	 * Volatile because pause and stop write it on the caller's thread while render's loops read it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * True after calcReflow and false after calcPage; selects the reflow geometry in getDevRect
	 * and reflow drawing in render.
	 */
	public boolean readMode;
	private Paint paint;
	private Canvas canvas;
	private PDFObserver pdfObserver;
	private CpdfRender pdfRender;
	private Drawable backDrawable;
	private Thread thread;

	/**
	 * Square offscreen bitmap as large as the larger display dimension, so it covers the screen in
	 * either orientation.
	 */
	public Bitmap bm;
	/**
	 * Reflow line positions for the current page, in order; each text line is one entry, and each
	 * image block is one entry or several 20-pixel strips.
	 */
	public Vector<LineLocation> lineLocs;

	/**
	 * The user DPI is fixed at 300 before initUserRects, so page sizes are requested at that
	 * resolution. A zero backColor keeps the default grey, and the worker thread starts paused.
	 */
	public RenderContext(PDFObserver pdfObserver, CpdfRender renderLib,
			int displayWidth, int displayHeight, int screenRes, int scrollBarWH, int rotation,
			int layout, int alignment, int backColor, Drawable backDrawable, int colorFilter) {
		this.pdfObserver = pdfObserver;
		this.pdfRender = renderLib;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.screenRes = screenRes;
		this.scrollBarWH = scrollBarWH;
		this.rotation = rotation;
		this.layout = layout;
		this.alignment = alignment;
		this.vUserDPI = this.hUserDPI = 300;

		reset(true);

		//-- create a new offscreen bitmap -----------------
		int res = Math.max(this.displayWidth, this.displayHeight);
		bm = Bitmap.createBitmap(res, res, Bitmap.Config.RGB_565);
		canvas = new Canvas(bm);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// The page count must be known before initUserRects sizes the userRects array.
		numPages = pdfRender.getCachedNumPages();
		initUserRects();
		calcPagePadding();
		if (backColor != 0)
			setBackColor(backColor);
		if (backDrawable != null)
			setBackDrawable(backDrawable);
		setColorFilter(colorFilter);
		start();
	}
	
	/**
	 * DPI for the fit-page zoom; getDevRect uses it for non-current pages in fit pages layout.
	 */
	private int calcDefaultDPI() {
		return calcDPI(calcDefaultZoomLevel());
	}

	public int calcDefaultZoomLevel() {
		return calcFitPageZoomLevel();
	}

	/**
	 * Codes 0 to 3 select a fit mode computed from the current sizes, and any other value is taken
	 * as a zoom level. For example, with screenRes 160 a zoom of 15000 gives 15000 * 160 / 10000 =
	 * 240 DPI.
	 */
	private int calcDPI(int zoomLevel) {
		int zoom = zoomLevel;
		// 0 = fit page, 1 = fit width, 2 = fit height, 3 = fit portrait
		if (zoom == 0)
			zoom = calcFitPageZoomLevel();
		else if (zoom == 1)
			zoom = calcFitWidthZoomLevel();
		else if (zoom == 2)
			zoom = calcFitHeightZoomLevel();
		else if (zoom == 3)
			zoom = calcFitPortraitZoomLevel();
		return zoom * screenRes / 10000;
	}
	
	/**
	 * Fits maxPageHeight into the screen height less 10 pixels and the scroll bar. If the
	 * resulting page width then overflows the screen, it also reserves room for a horizontal bar.
	 * heightRatio is DPI * 100, and the result is in zoom units, DPI * 10000 / screenRes.
	 */
	public int calcFitHeightZoomLevel() {
		int heightRatio = (screenHeight - 10 - scrollBarWH) * vUserDPI * 100 / maxPageHeight;
		if (maxPageWidth * heightRatio / (vUserDPI * 100) > screenWidth) {
			heightRatio = (screenHeight - 10 - scrollBarWH - scrollBarWH) * vUserDPI * 100 / maxPageHeight;
		}
		return heightRatio * 100 / screenRes;
	}

	/**
	 * Takes the smaller of the width and height fits. For example, a 600x800 screen, scroll bar
	 * 10, page 2550x3300, screenRes 160: the width fit is 580*30000/2550 = 6823 and the height fit
	 * is 7090, so the zoom is 6823*100/160 = 4264, which calcDPI turns into 68 DPI.
	 */
	public int calcFitPageZoomLevel() {
		int widthRatio = (screenWidth - 10 - scrollBarWH) * hUserDPI * 100 / maxPageWidth;
		int heightRatio = (screenHeight - 10 - scrollBarWH) * vUserDPI * 100 / maxPageHeight;
		return Math.min(widthRatio, heightRatio) * 100 / screenRes;
	}
	
	/**
	 * Same as calcFitPageZoomLevel but for one page's own size; calling it loads and caches that
	 * page's dimensions.
	 */
	public int calcFitPageZoomLevel(int pageNum) {
		XYRect userRect = getUserRect(pageNum, true);
		int widthRatio = (screenWidth - 10 - scrollBarWH) * hUserDPI * 100 / userRect.width;
		int heightRatio = (screenHeight - 10 - scrollBarWH) * vUserDPI * 100 / userRect.height;
		return Math.min(widthRatio, heightRatio) * 100 / screenRes;
	}
	
	/**
	 * Uses the display's shorter side as width and longer side as height, so the result does not
	 * depend on the current orientation.
	 */
	public int calcFitPortraitZoomLevel() {
		int w = Math.min(displayWidth, displayHeight);
		int h = Math.max(displayWidth, displayHeight);
		int widthRatio = (w - 10 - scrollBarWH) * hUserDPI * 100 / maxPageWidth;
		int heightRatio = (h - 10 - scrollBarWH) * vUserDPI * 100 / maxPageHeight;
		return Math.min(widthRatio, heightRatio) * 100 / screenRes;
	}

	public int calcFitWidthZoomLevel() {
		int widthRatio = (screenWidth - 10 - scrollBarWH) * hUserDPI * 100 / maxPageWidth;
		if (maxPageHeight * widthRatio / (hUserDPI * 100) > screenHeight) {
			widthRatio = (screenWidth - 10 - scrollBarWH - scrollBarWH) * hUserDPI * 100 / maxPageWidth;
		}
		return widthRatio * 100 / screenRes;
	}
	
	/**
	 * Fits a given page size in each direction, each with the scroll-bar reservation when the
	 * other axis overflows, and returns the smaller so the whole page fits.
	 */
	public int calcFitZoomLevel(int pageWidth, int pageHeight) {
		int widthRatio = (screenWidth - 10 - scrollBarWH) * hUserDPI * 100 / pageWidth;
		if (pageHeight * widthRatio / (hUserDPI * 100) > screenHeight) {
			widthRatio = (screenWidth - 10 - scrollBarWH - scrollBarWH) * hUserDPI * 100 / pageWidth;
		}
		int heightRatio = (screenHeight - 10 - scrollBarWH) * vUserDPI * 100 / pageHeight;
		if (pageWidth * heightRatio / (vUserDPI * 100) > screenWidth) {
			heightRatio = (screenHeight - 10 - scrollBarWH - scrollBarWH) * vUserDPI * 100 / pageHeight;
		}
		widthRatio = widthRatio * 100 / screenRes;
		heightRatio = heightRatio * 100 / screenRes;
		int ratio = Math.min(widthRatio, heightRatio);
		return ratio;
	}

	/**
	 * Padding depends on readMode, so it is recomputed after the flag is cleared. The cached
	 * scroll range is dropped because device sizes change with the DPI.
	 */
	public void calcPage(int zoomLevel, int pageNum) {
		readMode = false;
		curPageNum = pageNum;
		hDevDPI = vDevDPI = calcDPI(zoomLevel);
		calcPagePadding();
		invalidateScrollRange();
	}
	
	/**
	 * Single page layout pads the layout axis so that the smallest page at fit-page DPI is
	 * centred, with at least 40 pixels. For example, a 578-pixel page on a 600-pixel screen gives
	 * (600-578)/2 = 11, which is raised to 40.
	 */
	private void calcPagePadding() {
		if (readMode) {
			pagePadX = 0;
			pagePadY = isSinglePageLayout() ? 0 : MINPAGEPAD;
		} else if (isSinglePageLayout()) {
			int dpi = calcDPI(0);
			if (isHorizontalLayout()) {
				int pageWidth = minPageWidth * dpi / hUserDPI;
				pagePadX = (screenWidth - pageWidth) / 2;
				pagePadX = Math.max(pagePadX,  MINPAGEPAD * 8);
				pagePadY = MINPAGEPAD;
			} else {
				int pageHeight = minPageHeight * dpi / vUserDPI;
				pagePadY = (screenHeight - pageHeight) / 2 + 4;
				pagePadY = Math.max(pagePadY, MINPAGEPAD * 8);
				pagePadX = MINPAGEPAD;
			}
		} else {
			pagePadY = MINPAGEPAD;
			pagePadX = MINPAGEPAD;
		}
		// With neither a background colour nor a drawable, the vertical gap is removed, so
		// isPagePadded then depends on pagePadX alone.
		if (backColor == 0 && backDrawable == null)
			pagePadY = 0;
	}

	/**
	 * Enters read mode. The renderer lays the page out as reflow blocks, each text line and image
	 * block is indexed in lineLocs, and curPageReflowSize is set to the page's length along the
	 * layout axis. Unlike calcPage, zoomLevel is converted directly, with no fit-mode codes.
	 */
	public void calcReflow(int zoomLevel, int pageNum, int reflowWidth, int reflowHeight,
			boolean makeBlocks) {
		readMode = true;
		curPageNum = pageNum;
		hDevDPI = vDevDPI = screenRes * zoomLevel / 10000;
		calcPagePadding();

		// Without blocks, lineLocs stays null and the size starts at zero, so the steps below fall
		// back to about one screen length.
		if (!makeBlocks) {
			curPageReflowSize = 0;
			lineLocs = null;
		} else {
			curPageReflowSize = pdfRender.makeReflowBlocks(reflowWidth,
					reflowHeight, margin, hDevDPI, hUserDPI, screenRes, layout, pageNum);
			pdfRender.makeReflowAnnotationBlocks(pageNum, hDevDPI, hUserDPI);
			lineLocs = null;
		}

		boolean continuousLayout = isContinuousLayout();
		boolean verticalLayout = isVerticalLayout();
		if (curPageReflowSize > 0) {
			Vector reflowBlocks = pdfRender.getReflowBlocks(pageNum);
			lineLocs = new Vector<LineLocation>(100, 50);
			int blkno = 0;
			ReflowBlockObj rfw;
			for (Enumeration e = reflowBlocks.elements(); e.hasMoreElements(); blkno++) {
				rfw = (ReflowBlockObj) e.nextElement();
				// Type 1 blocks hold text. Each ReflowTextLineObj becomes a type 0 LineLocation
				// carrying the block index and a counter of text lines, which render uses to fetch
				// the line again.
				if (rfw.type == 1) {
					int lno = 0;
					for (Enumeration e2 = rfw.objs.elements(); e2
							.hasMoreElements();) {
						Object obj = e2.nextElement();
						if (obj instanceof ReflowTextLineObj) {
							ReflowTextLineObj rfwLine = (ReflowTextLineObj) obj;
							LineLocation lineLoc = new LineLocation(
									rfwLine.xBegin, rfwLine.yBegin,
									rfwLine.xEnd, rfwLine.yEnd,
									0, blkno, lno);
							lineLocs.addElement(lineLoc);
							lno++;
						}
					}
				} else if (rfw.type == 2 || rfw.type == 3) {
					if (continuousLayout && verticalLayout) {
						// Cutting the image into strips gives line-by-line paging positions inside
						// it. For example, a 45-pixel block gives (45+19)/20 = 3 strips, the last
						// reaching 15 pixels past the block.
						final int scrollAmt = IMAGESCROLLAMOUNT;
						int height = rfw.yEnd - rfw.yBegin;
						int y = rfw.yBegin;
						int numLines = (height + scrollAmt - 1) / scrollAmt;
						for (int lno = 0; lno < numLines; lno++) {
							LineLocation lineLoc = new LineLocation(
									rfw.xBegin, y, rfw.xEnd, y + scrollAmt,
									1, blkno, lno);
							lineLocs.addElement(lineLoc);
							y += scrollAmt;
						}
					} else {
						LineLocation lineLoc = new LineLocation(
								rfw.xBegin, rfw.yBegin, rfw.xEnd, rfw.yEnd,
								1, blkno, 0);
						lineLocs.addElement(lineLoc);
					}
				}
			}
		}
		// Continuous vertical reflow is at least one screen less both paddings. Horizontal reflow
		// is rounded up to whole columns, e.g. size 1300 with width 600 gives 3 columns, or 1800.
		if (continuousLayout) {
			if (verticalLayout)
				curPageReflowSize = Math.max(curPageReflowSize, reflowHeight - pagePadY * 2);
			else {
				int numCols = (curPageReflowSize + reflowWidth - 1) / reflowWidth;
				numCols = Math.max(1, numCols); 
				curPageReflowSize = numCols * reflowWidth; 
			}
		} else {
			// Paged reflow spans from the first page-step position to the last one plus a full
			// screen, so the last step still fills the view.
			XYPoint firstPos = getFirstReflowPos();
			XYPoint lastPos = getLastReflowPos();
			if (verticalLayout)
				curPageReflowSize = lastPos.y - firstPos.y + reflowHeight;
			else
				curPageReflowSize = lastPos.x - firstPos.x + reflowWidth;
		}
		invalidateScrollRange();
	}
	
	/**
	 * Moves area's pixels by (x, y) inside the same bitmap. For moves right or down, a single copy
	 * would overwrite source pixels before they are read, so it copies strips no wider than the
	 * shift, starting from the far edge; for example, width 100 and x 30 copies strips of 30, 30,
	 * 30 and 10. Left and up moves copy in one call.
	 */
	private boolean copyArea(XYRect area, int x, int y) {
		Rect srcRect = area.getRect();
		Rect dstRect = new Rect(srcRect);
		dstRect.offset(x, y);
		if (y >= 0 && (y != 0 || x >= 0)) {
			if (y == 0 && x >= 0) {	// shift right - copy in strips from the right edge
				srcRect.left = srcRect.right;
				dstRect.left = dstRect.right;
				do {
					int xamt = Math.min(x, srcRect.left - area.x);
					srcRect.left -= xamt;
					dstRect.left -= xamt;
					canvas.drawBitmap(bm, srcRect, dstRect, null);
					srcRect.right = srcRect.left;
					dstRect.right = dstRect.left;
				} while (srcRect.left > area.x);
			} else { // shift down - copy in strips from the bottom edge
				srcRect.top = srcRect.bottom;
				dstRect.top = dstRect.bottom;
				do {
					int yamt = Math.min(y, srcRect.top - area.y);
					srcRect.top -= yamt;
					dstRect.top -= yamt;
					canvas.drawBitmap(bm, srcRect, dstRect, null);
					srcRect.bottom = srcRect.top;
					dstRect.bottom = dstRect.top;
				} while (srcRect.top > area.y);
			}
		} else {
			canvas.drawBitmap(bm, srcRect, dstRect, null);
		}
		return true;
	}
	
	/**
	 * Fills everything outside the given pages' rects with the drawable or the colour, using a
	 * DIFFERENCE clip so page pixels already in the bitmap are kept. Each rect grows by one pixel
	 * on the right and bottom, and nothing is drawn when pages are unpadded.
	 */
	private void drawBackground(Canvas canvas, int firstPageNum, int lastPageNum) {
		if (isPagePadded()) {
			Path path = new Path();
			for (int pno = firstPageNum; pno <= lastPageNum; pno++) {
				XYRect devRect = getDevRect(pno);
				RectF rect = devRect.getRectF();
				rect.right += 1;
				rect.bottom += 1;
				path.addRect(rect, Path.Direction.CW);
			}		
			canvas.save();
			// The path is built in layout coordinates and shifted by the scroll into bitmap
			// coordinates.
			path.offset(-scroll.x, -scroll.y);
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			if (backDrawable != null)
				backDrawable.draw(canvas);
			else
				canvas.drawColor(backColor);
			canvas.restore();
		}
	}

	/**
	 * Draws a one-pixel outline, black when selected and dark grey otherwise, then a
	 * half-transparent shadow on the left, the right and two rows below. It is skipped when pages
	 * have no padding.
	 */
	private void drawBorder(Canvas canvas, XYRect devRect, boolean selected) {
		if (isPagePadded()) {
			Paint paint = new Paint();
			canvas.save();
			canvas.translate(-scroll.x, -scroll.y);
			paint.setColor(selected ? 0xff000000 : 0xff444444);
			int rx = devRect.x + devRect.width;
			int by = devRect.y + devRect.height;
			canvas.drawLine(devRect.x, devRect.y, rx, devRect.y, paint);
			canvas.drawLine(rx, devRect.y, rx, by + 1, paint);
			canvas.drawLine(devRect.x, by, rx, by, paint);
			canvas.drawLine(devRect.x, devRect.y, devRect.x, by + 1, paint);
			paint.setColor(0xff000000);
			paint.setAlpha(128);
			int lx = devRect.x - 1;
			int ty = devRect.y + 3;
			rx++;
			by++;
			canvas.drawLine(lx, ty, lx, by + 1, paint);
			canvas.drawLine(rx, ty, rx, by + 1, paint);
			canvas.drawLine(lx, by, rx + 1, by, paint);
			canvas.drawLine(lx + 1, by + 1, rx, by + 1, paint);
			canvas.drawLine(lx + 2, by + 2, rx - 1, by + 2, paint);
			paint.setAlpha(255);
			canvas.restore();
		}
	}

	/**
	 * Paints colorFilter as a solid overlay on the pages within two of the most visible one. It
	 * draws onto the caller's canvas after the bitmap is copied, so the tint never enters the
	 * offscreen bitmap; zero disables it.
	 */
	private void drawColorFilter(Canvas canvas) {
		final int DELTA = 2;
		if (colorFilter != 0) {
			int curPageNum = getMostVisiblePage(null);
			int firstPageNum = Math.max(1, curPageNum - DELTA);
			int lastPageNum = Math.min(numPages, curPageNum + DELTA);
			Path path = new Path();
			for (int pno = firstPageNum; pno <= lastPageNum; pno++) {
				XYRect devRect = getDevRect(pno);
				RectF rect = devRect.getRectF();
				rect.right += 1;
				rect.bottom += 1;
				path.addRect(rect, Path.Direction.CW);
			}		
			path.offset(-scroll.x, -scroll.y);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colorFilter);
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Brings the bitmap up to date for the caller's scroll, copies it out and schedules the
	 * remaining work. It does nothing until calcPage or calcReflow has set a page. The canvas
	 * parameter is the caller's, distinct from the offscreen this.canvas.
	 */
	public void drawPages(Canvas canvas, XYPoint scroll, String msg, boolean async) {
		if (curPageNum == 0)
			return;
		// When pause returns, the worker is not inside render, so the scroll copy and clip list
		// can change without racing it.
		pause();
		synchronized(clipAreas) {
			int dx = this.scroll.x - scroll.x;
			int dy = this.scroll.y - scroll.y;
			// Shifts the reusable pixels by the scroll delta; scroll also rewrites clipAreas to
			// the newly exposed strips.
			scroll(dx, dy);
			this.scroll.x = scroll.x;
			this.scroll.y = scroll.y;
			//-- adjust the scroll position ----------------------------------
			int adjx = 0;
			int adjy = 0;
			// Measuring nearby pages can change their sizes and move later pages. The shift of the
			// most visible page becomes a scroll adjustment; when that page is smaller than the
			// screen, its centre is kept. For example, y going from 1000 to 1040 with height going
			// from 700 to 760 gives 40 + 30 = 70.
			int curPageNum = getMostVisiblePage(null);
			XYRect prevRect = getDevRect(curPageNum);
			final int DELTA = 2;
			int firstPageNum = Math.max(1, curPageNum - DELTA);
			int lastPageNum = Math.min(numPages, curPageNum + DELTA);
			// load the real sizes of the pages around the visible one
			for (int pno = firstPageNum; pno <= lastPageNum; pno++) {
				getDevRect(pno, true);
			}
			XYRect newRect = getDevRect(curPageNum);
			if (isVerticalLayout()) {
				adjy = newRect.y - prevRect.y;
				if (prevRect.height != newRect.height && prevRect.height < screenHeight)
					adjy -= (prevRect.height - newRect.height) / 2;
			} else {
				adjx = newRect.x - prevRect.x;
				if (prevRect.width != newRect.width && prevRect.width < screenWidth)
					adjx -= (prevRect.width - newRect.width) / 2;
			}
			// The adjustment is applied to both the stored and the caller's scroll, so the caller
			// sees the new position, and reset repaints everything.
			if (adjx != 0 || adjy != 0) {
				this.scroll.x += adjx;
				this.scroll.y += adjy;
				scroll.x += adjx;
				scroll.y += adjy;
				reset(true);
			}
			if (clipAreas.size() > 0) {
				// Background, paper and borders are repainted only if the scroll, DPI or current
				// page changed, or no objects have been drawn yet.
				if (dx != 0 || dy != 0 || hDevDPI != lastDevDPI
						|| this.curPageNum != this.lastPageNum || lastNumObjs == 0 || adjx != 0 || adjy != 0) {
					// Fresh paper covers earlier content, so render must draw the page's objects
					// from the first one again.
					lastNumObjs = 0;
					firstPageNum = getFirstVisiblePage(null);
					lastPageNum = getLastVisiblePage(firstPageNum, null); 
					drawBackground(this.canvas, firstPageNum, lastPageNum);
					for (int pno = firstPageNum; pno <= lastPageNum; pno++) {
						boolean isCurrent = pno == this.curPageNum;
						XYRect devRect = getDevRect(pno);
						drawPaper(this.canvas, devRect, pno, isCurrent, msg);
						drawBorder(this.canvas, devRect, isCurrent);
					}
				}
			}
		}

		lastDevDPI = hDevDPI;
		lastPageNum = curPageNum;
		
		// Single page reflow is rendered here, on this thread, while the worker is paused, so the
		// page is complete before it is copied out.
		if (readMode && isSinglePageLayout() && clipAreas.size() > 0) {
			cancelled = false;
			render();	//-- since thread is paused -----
		}

		// render visible parts of page
		if (canvas != null) {
			canvas.drawBitmap(bm, 0f, 0f, null);
			drawColorFilter(canvas);
		}

		// continue rendering, if necessary
		if (clipAreas.size() > 0) {
			// With async, the worker fills the remaining clip areas. Otherwise they are dropped
			// and the whole screen counts as valid without being rendered.
			if (async) {
				synchronized (this) {
					cancelled = false;
					state = STATE_RUNNING;
					notify();
				}
			} else {
				clipAreas.removeAllElements();
				validRect.set(0, 0, screenWidth, screenHeight);
			}
		}
	}

	/**
	 * Draws the page's cached bitmap scaled and rotated into devRect, or a plain fill when there
	 * is no bitmap or the page is blank or failed. With singleClip true it repeats once per clip
	 * area, clipped to that area. With false the loop condition still admits one pass, which runs
	 * unclipped and ends at the break.
	 */
	private void drawPaper(Canvas canvas, XYRect devRect, int pageNum,
			boolean singleClip, String msg) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		Rect rect = devRect.getRect();
		// Read mode never uses the page image, so it always takes the fill branch.
		Bitmap image = readMode ? null : pdfRender.getPageBitmap(pageNum);
		boolean blankPage = pdfRender.isPageBlank(pageNum);
		boolean errPage = pdfRender.isPageError(pageNum);
		boolean bitmapOnly = readMode && pdfRender.getDrawWithBitmap(pageNum);

		for (Enumeration e = clipAreas.elements(); e.hasMoreElements() || !singleClip;) {
			canvas.save();
			if (singleClip)
				canvas.clipRect(((XYRect) e.nextElement()).getRect());
			if (image != null && !blankPage && !errPage) {
				RectF r = null;
				// For each rotation, the origin moves to the corner of devRect where the image's
				// top-left lands, and the target rect swaps width and height for 90 and 270.
				if (rotation == 0) {
					r = new RectF(0, 0, devRect.width, devRect.height);
					canvas.translate(devRect.x - scroll.x, devRect.y - scroll.y);
				} else if (rotation == 90) {
					r = new RectF(0, 0, devRect.height, devRect.width);
					canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y - scroll.y);
					canvas.rotate(90);
				} else if (rotation == 180) {
					r = new RectF(0, 0, devRect.width, devRect.height);
					canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y
							+ devRect.height - scroll.y);
					canvas.rotate(180);
				} else if (rotation == 270) {
					r = new RectF(0, 0, devRect.height, devRect.width);
					canvas.translate(devRect.x - scroll.x, devRect.y + devRect.height - scroll.y);
					canvas.rotate(270);
				}
				RectF s = new RectF(0, 0, image.getWidth(), image.getHeight());
				Matrix matrix = new Matrix();
				matrix.setRectToRect(s, r, Matrix.ScaleToFit.FILL);
				Paint imagePaint = new Paint();
				// isRecycled is checked while holding the image's lock, and a recycled bitmap is
				// skipped.
				synchronized (image) {
					if (!image.isRecycled()) {
						canvas.drawBitmap(image, matrix, imagePaint);
					}
				}
			} else {
				// The fill uses the colour-mode background for single page layout, the current
				// page and any blank, failed or bitmap-only page, and light grey otherwise; only
				// the latter three get msg drawn on them.
				if (isSinglePageLayout())
					paint.setColor(pdfRender.getColorMode().backColor);
				else if (singleClip || blankPage || errPage || bitmapOnly)
					paint.setColor(pdfRender.getColorMode().backColor);
				else
					paint.setColor(0xffcccccc);
				canvas.translate(-scroll.x, -scroll.y);
				canvas.drawRect(rect, paint);
				if (msg != null && (blankPage || errPage || bitmapOnly))
					Utils.drawMsg(canvas, rect, msg);
			}
			canvas.restore();
			if (!singleClip)
				break;
		}
	}
	
	/**
	 * Draws the annotation blocks made by calcReflow over the reflowed page, each with its own
	 * scale and translation and a default ColorMode. Consecutive characters sharing a TextObj
	 * cause only one render call.
	 */
	private void drawReflowAnnotations(XYRect displayRect, XYRect devRect) {
		Vector reflowAnnotationBlocks = pdfRender
				.getReflowAnnotationBlocks(curPageNum);
		if (reflowAnnotationBlocks.size() > 0) {
			RenderComps comps = new RenderComps(canvas, paint, bm);
			int numBlocks = reflowAnnotationBlocks.size();
			for (int blkno = 0; blkno < numBlocks; blkno++) {
				ReflowBlockObj reflowBlock = (ReflowBlockObj) reflowAnnotationBlocks
						.elementAt(blkno);
				comps.setParms(reflowBlock.scaleNumerator,
						reflowBlock.scaleDenominator, reflowBlock.translateX,
						reflowBlock.translateY, displayRect, new ColorMode()); //-- no color filtering --
				for (Enumeration e2 = reflowBlock.objs.elements(); e2
				.hasMoreElements();) {
					Object obj = e2.nextElement();
					if (obj instanceof TextLineObj) {
						TextLineObj line = (TextLineObj) obj;
						TextObj lastTextObj = null;
						for (WordObj word = line.firstWord; word != null; word = word.nextWord) {
							for (CharObj c = word.firstChar; c != null; c = c.nextChar) {
								if (c.textObj != lastTextObj) {
									TextObj textObj = c.textObj;
									textObj.render(comps);
									lastTextObj = textObj;
								}
							}
						}
					} else if (obj instanceof PathColl) {
						PathColl pathColl = (PathColl) obj;
						for (Enumeration e3 = pathColl.pathObjs.elements(); e3
								.hasMoreElements();) {
							PathObj pathObj = (PathObj) e3.nextElement();
							pathObj.render(comps);
						}
					} else if (obj instanceof ImageColl) {
						ImageColl imageColl = (ImageColl) obj;
						for (Enumeration e3 = imageColl.imageObjs.elements(); e3
								.hasMoreElements();) {
							ImageObj imageObj = (ImageObj) e3.nextElement();
							imageObj.render(comps);
						}
					}
				}
			}
		}
	}

	public int getBackColor() {
		return backColor;
	}

	/**
	 * Page rect in device pixels in layout coordinates, before the scroll is subtracted.
	 */
	public XYRect getDevRect(int pageNum) {
		return getDevRect(pageNum, false);
	}
	
	/**
	 * With setRanges true, getUserRect fetches and caches the real page size. With false, it uses
	 * the cached or default size without loading anything.
	 */
	public XYRect getDevRect(int pageNum, boolean setRanges) {
		XYRect newRect = new XYRect();
		// In read mode every page is one screen long except the current page, which is
		// curPageReflowSize long, and later pages are pushed on by the extra length. For example,
		// vertical layout, screenHeight 800, pad 5, current page 2 of size 2000: page 3 has y = 5
		// + 805*2 + 1200 = 2815.
		if (readMode) {
			if (isVerticalLayout()) {
				newRect.width = screenWidth;
				int reflowHeight = curPageReflowSize > 0 ? curPageReflowSize : screenHeight;
				if (pageNum == curPageNum)
					newRect.height = reflowHeight;
				else
					newRect.height = screenHeight;
				newRect.x = 0;
				int y0 = getPagePadY();
				newRect.y = y0 + (screenHeight + y0) * (pageNum - 1);
				if (pageNum > curPageNum)
					newRect.y += reflowHeight - screenHeight;
			} else {
				newRect.height = screenHeight;
				int reflowWidth = curPageReflowSize > 0 ? curPageReflowSize : screenWidth;
				if (pageNum == curPageNum)
					newRect.width = reflowWidth;
				else
					newRect.width = screenWidth;
				int x0 = getPagePadX();
				newRect.x = x0 + (screenWidth + x0) * (pageNum - 1);
				newRect.y = 0;
				if (pageNum > curPageNum)
					newRect.x += reflowWidth - screenWidth;
			}
		} else {

			XYRect userRect = getUserRect(pageNum, setRanges);
			int pageDPI = hDevDPI;
			int pageDPI2 = vDevDPI;
			// In fit pages layout, non-current pages use the fit-page DPI while the current page
			// keeps the zoomed DPI.
			if (isFitPagesLayout()) {
				pageDPI = pageDPI2 = calcDefaultDPI();
			}
			if (pageNum == curPageNum) {
				newRect.width = userRect.width * hDevDPI / hUserDPI;
				newRect.height = userRect.height * vDevDPI / vUserDPI;
			} else {
				newRect.width = userRect.width * pageDPI / hUserDPI;
				newRect.height = userRect.height * pageDPI2 / vUserDPI;
			}

			// A centred page sits at the larger of two positions: centred within the widest page
			// plus padding, or centred on the screen less the scroll bar.
			if (isVerticalLayout()) {
				if (alignment == ALIGN_LEFT)
					newRect.x = pagePadX;
				else if (alignment == ALIGN_HCENTER)
					newRect.x = Math.max(((maxPageWidth - userRect.width) / 2) * pageDPI / hUserDPI + pagePadX,
							(screenWidth - scrollBarWH - newRect.width) / 2);
				else
					newRect.x = Math.max(pagePadX, screenWidth - scrollBarWH - newRect.width - pagePadX);

				// The offset is the user y scaled to device pixels plus one pagePadY per page
				// number, so page n has n gaps before it. The multiply is done in long so large
				// offsets times DPI cannot overflow int.
				newRect.y = (int) ((long) userRect.y * pageDPI / hUserDPI)
						+ pageNum * pagePadY;
				// A page shown alone and shorter than the screen is centred vertically; a one-page
				// document is also centred horizontally when narrow and hcenter-aligned.
				if ((isSinglePageLayout() || numPages == 1) && newRect.height + pagePadY * 2 < screenHeight) {
					newRect.y += (screenHeight - (newRect.height + pagePadY * 2)) / 2;
					if (numPages == 1 && newRect.width + pagePadX * 2 < screenWidth) {
						if (alignment == ALIGN_HCENTER)
							newRect.x = (screenWidth - newRect.width) / 2;
					}
				}
			} else {
				newRect.x = (int) ((long) userRect.x * pageDPI / hUserDPI)
						+ pageNum * pagePadX;
				if (isFitPagesLayout())
					newRect.y = Math.max(pagePadY, (screenHeight - scrollBarWH - newRect.height) / 2);
				else
					newRect.y = Math.max(((maxPageHeight - userRect.height) / 2) * pageDPI2 / vUserDPI + pagePadY,
							(screenHeight - scrollBarWH - newRect.height) / 2);
				// In fit pages layout, pages after the current one move right by the width the
				// zoomed current page adds. Other pages are offset by scroll.y, so they stay at
				// the same screen height while the view scrolls.
				if (isFitPagesLayout() && curPageNum > 0) {
					if (pageNum > curPageNum) {
						XYRect curRect = getUserRect(curPageNum, setRanges);
						newRect.x += curRect.width * hDevDPI / hUserDPI - curRect.width * pageDPI / hUserDPI;
					}
					if (pageNum != curPageNum)
						newRect.y += scroll.y;
				}
			}
		}
		return newRect;
	}

	/**
	 * Reflow paging starts at the current page's top-left corner.
	 */
	public XYPoint getFirstReflowPos() {
		XYRect rect = getDevRect(curPageNum);
		return new XYPoint(rect.x, rect.y);
	}
	
	/**
	 * Walks back from the most visible page to one that ends at or before the scroll edge, then
	 * forward to the first page extending past that edge. It returns 1 if no page does.
	 */
	public int getFirstVisiblePage(XYPoint scroll) {
		int curPageNum = getMostVisiblePage(null);
		int firstPageNum = 1;
		if (isVerticalLayout()) {
			int y = scroll == null ? this.scroll.y : scroll.y;
			for (int pno = curPageNum; pno >= 1; pno--) {
				XYRect r = getDevRect(pno);
				if (r.y + r.height <= y) {
					firstPageNum = pno;
					break;
				}
			}
			for (int pno = firstPageNum; pno <= numPages; pno++) {
				XYRect r = getDevRect(pno);
				if (r.y + r.height > y)
					return pno;
			}
		} else {
			int x = scroll == null ? this.scroll.x : scroll.x;
			for (int pno = curPageNum; pno >= 1; pno--) {
				XYRect r = getDevRect(pno);
				if (r.x + r.width <= x) {
					firstPageNum = pno;
					break;
				}
			}
			for (int pno = firstPageNum; pno <= numPages; pno++) {
				XYRect r = getDevRect(pno);
				if (r.x + r.width > x)
					return pno;
			}
		}
		return 1;
	}
	
	public int getLastNumObjs() {
		return lastNumObjs;
	}
	
	/**
	 * Steps through getNextReflowPos until it returns null, so the cost grows with the number of
	 * screens in the reflow.
	 */
	public XYPoint getLastReflowPos() {
		XYPoint pos = getFirstReflowPos();
		for (;;) {
			XYPoint pos2 = getNextReflowPos(pos);
			if (pos2 != null)
				pos = pos2;
			else
				return pos;
		}
	}

	/**
	 * Extends from firstPageNum while each following page starts before the far screen edge; the
	 * result is never less than firstPageNum.
	 */
	public int getLastVisiblePage(int firstPageNum, XYPoint scroll) {
		int lastPageNum = firstPageNum;
		if (isVerticalLayout()) {
			int y = scroll == null ? this.scroll.y : scroll.y;
			y += screenHeight;
			for (int pno = firstPageNum + 1; pno <= numPages; pno++) {
				XYRect r = getDevRect(pno);
				if (r.y >= y)
					break;
				lastPageNum = pno;
			}
		} else {
			int x = scroll == null ? this.scroll.x : scroll.x;
			x += screenWidth;
			for (int pno = firstPageNum + 1; pno <= numPages; pno++) {
				XYRect r = getDevRect(pno);
				if (r.x >= x)
					break;
				lastPageNum = pno;
			}
		}
		return lastPageNum;
	}
	
	public int getLayout() {
		return layout;
	}

	/**
	 * Returns the page containing the screen's centre, each page widened by half the padding so a
	 * centre in a gap still matches. It returns 1 at the start and the last page within one screen
	 * plus padding of the end.
	 */
	public int getMostVisiblePage(XYPoint scroll) {
		if (isVerticalLayout()) {
			int y = scroll == null ? this.scroll.y : scroll.y;
			if (y <= pagePadY)
				return 1;
			if (y >= getScrollRange().y - screenHeight - pagePadY)
				return numPages;
			int cy = y + screenHeight / 2;
			int d = pagePadY / 2;
			int firstPageNum = 1;
			for (int pno = curPageNum; pno >= 1; pno--) {
				XYRect r = getDevRect(pno);
				if (r.y + r.height + d <= y) {
					firstPageNum = pno;
					break;
				}
			}
			for (int pno = firstPageNum; pno <= numPages; pno++) {
				XYRect r = getDevRect(pno);
				if (cy >= r.y - d && cy <= r.y + r.height + d)
					return pno;
			}
		} else {
			int x = scroll == null ? this.scroll.x : scroll.x;
			if (x <= pagePadX)
				return 1;
			if (x >= getScrollRange().x - screenWidth - pagePadX)
				return numPages;
			int cx = x + screenWidth / 2;
			int d = pagePadX / 2;
			int firstPageNum = 1;
			for (int pno = curPageNum; pno >= 1; pno--) {
				XYRect r = getDevRect(pno);
				if (r.x + r.width + d <= x) {
					firstPageNum = pno;
					break;
				}
			}
			for (int pno = firstPageNum; pno <= numPages; pno++) {
				XYRect r = getDevRect(pno);
				if (cx >= r.x - d && cx <= r.x + r.width + d)
					return pno;
			}
		}
		return 1;
	}

	/**
	 * The next page step is the first line ending past the bottom of the current screen, placed
	 * two margins above that line's top. Horizontally it is the first line starting past the right
	 * edge, one margin before it. It returns null when no line qualifies; positions are in layout
	 * coordinates.
	 */
	public XYPoint getNextReflowPos(XYPoint pos) {
		if (lineLocs == null || lineLocs.size() <= 0)
			return null;
		XYRect devRect = getDevRect(curPageNum);
		if (isVerticalLayout()) {
			int ny = pos.y + screenHeight;
			int numLocs = lineLocs.size();
			for (int lineno = 0; lineno < numLocs; lineno++) {
				LineLocation line = lineLocs.elementAt(lineno);
				if (line.yEnd + devRect.y > ny)
					return new XYPoint(devRect.x, line.yBegin + devRect.y - margin * 2);
			}
		} else {
			int nx = pos.x + screenWidth;
			int numLocs = lineLocs.size();
			for (int lineno = 0; lineno < numLocs; lineno++) {
				LineLocation line = lineLocs.elementAt(lineno);
				if (line.xBegin + devRect.x > nx)
					return new XYPoint(line.xBegin + devRect.x - margin, devRect.y);
			}
		}
		return null;
	}

	/**
	 * pt is in screen coordinates and is converted by adding the scroll. A point in a page's
	 * padding counts as that page, and 1 is returned when nothing matches.
	 */
	public int getPageFromPoint(XYPoint pt) {
		int firstPageNum = getFirstVisiblePage(null);
		if (isVerticalLayout()) {
			int y = pt.y + scroll.y;
			for (int pno = firstPageNum; pno <= numPages; pno++) {
				XYRect devRect = getDevRect(pno);
				if (y >= devRect.y - pagePadY && y <= devRect.y + devRect.height + pagePadY)
					return pno;
			}
		} else {
			int x = pt.x + scroll.x;
			for (int pno = firstPageNum; pno <= numPages; pno++) {
				XYRect devRect = getDevRect(pno);
				if (x >= devRect.x - pagePadX && x <= devRect.x + devRect.width + pagePadX)
					return pno;
			}
		}
		return 1;
	}

	public int getPagePadX() {
		return pagePadX;
	}
	
	public int getPagePadY() {
		return pagePadY;
	}

	/**
	 * Recomputes step positions from the first one forward and returns the last that lies before
	 * pos, or null when pos is at or before the first.
	 */
	public XYPoint getPrevReflowPos(XYPoint pos) {
		XYPoint prevPos = null;
		if (lineLocs == null || lineLocs.size() <= 0)
			return null;
		XYPoint firstPos = getFirstReflowPos();
		if (isVerticalLayout()) {
			while (firstPos != null && firstPos.y < pos.y) {
				prevPos = firstPos; 
				firstPos = getNextReflowPos(firstPos);
			}
		} else {
			while (firstPos != null && firstPos.x < pos.x) {
				prevPos = firstPos; 
				firstPos = getNextReflowPos(firstPos);
			}
		}
		return prevPos;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getRotation() {
		return rotation;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Along the layout axis the range runs to the end of the last page plus padding. Across it,
	 * the range is zero in read mode; otherwise it is the widest or tallest page at the current
	 * DPI plus padding on both sides, and in fit pages mode the current page's height is used
	 * instead.
	 */
	public XYPoint getScrollRange() {
		if (!isScrollRangeValid()) {
			XYRect ldr = getDevRect(numPages);
			if (isVerticalLayout()) {
				if (readMode)
					scrollRange.x = 0;
				else
					scrollRange.x = maxPageWidth * hDevDPI / hUserDPI
							+ getPagePadX() * 2;
				scrollRange.y = ldr.y + ldr.height + getPagePadY();
			} else {
				if (readMode)
					scrollRange.y = 0;
				else 
					if (isFitPagesLayout()) {
						XYRect ur = getUserRect(curPageNum, true);
						scrollRange.y = ur.height * hDevDPI / hUserDPI + getPagePadY() * 2;
					} else	
						scrollRange.y = maxPageHeight * hDevDPI / hUserDPI + getPagePadY() * 2;
				scrollRange.x = ldr.x + ldr.width + getPagePadX();
			}
		}
		return scrollRange;
	}
	
	/**
	 * Returns the cached rect or builds one; only setRanges true queries the renderer and caches
	 * the result. The offset comes from the previous page's cached rect, or else from summing
	 * earlier pages with the default size for unmeasured ones. pageNum must be at least 1, since
	 * slot pageNum-1 is read.
	 */
	public XYRect getUserRect(int pageNum, boolean setRanges) {
		XYRect newRect;
		if (userRects[pageNum] != null)
			newRect = userRects[pageNum];
		else {
			newRect = new XYRect();
			if (setRanges) {
				XYDimension dim = pdfRender.getPageDimensions(pageNum, hUserDPI, vUserDPI);
				newRect.width = dim.width;
				newRect.height = dim.height;
				// At 90 or 270 degrees width and height are swapped, so the layout uses the
				// on-screen shape.
				if (rotation == 90 || rotation == 270) {
					int tmpWidth = newRect.width;
					newRect.width = newRect.height;
					newRect.height = tmpWidth;
				}
				userRects[pageNum] = newRect;
			} else {
				newRect.width = defPageWidth;
				newRect.height = defPageHeight;
			}
			int y = 0;
			if (isVerticalLayout()) {
				if (userRects[pageNum - 1] != null) {
					XYRect rect2 = userRects[pageNum - 1];
					y = rect2.y + rect2.height;
				} else {
					// Each cached rect resets the running offset to its own end, while uncached
					// pages add the default size.
					for (int pno = 1; pno < pageNum; pno++) {
						XYRect rect2 = userRects[pno];
						if (rect2 != null)
							y = rect2.y + rect2.height;
						else
							y += defPageHeight;
					}
				}
				newRect.y = y;
				if (newRect.height != defPageHeight) {
					// A page whose size differs from the default shifts every cached page after
					// it. For example, with default 3300 and page 2 measured as 4000 at y 3300, a
					// cached page 3 moves to 7300.
					for (int pno = pageNum + 1, y2 = y + newRect.height; pno < userRects.length; pno++) {
						XYRect rect2 = userRects[pno];
						if (rect2 != null) {
							rect2.y = y2;
							y2 += rect2.height;
						} else
							y2 += defPageHeight;
					}
				}
			} else {
				if (userRects[pageNum - 1] != null) {
					XYRect rect2 = userRects[pageNum - 1];
					y = rect2.x + rect2.width;
				} else {
					for (int pno = 1; pno < pageNum; pno++) {
						XYRect rect2 = userRects[pno];
						if (rect2 != null)
							y = rect2.x + rect2.width;
						else
							y += defPageWidth;
					}
				}
				newRect.x = y;
				if (newRect.width != defPageWidth) {
					for (int pno = pageNum + 1, x2 = y + newRect.width; pno < userRects.length; pno++) {
						XYRect rect2 = userRects[pno];
						if (rect2 != null) {
							rect2.x = x2;
							x2 += rect2.width;
						} else
							x2 += defPageWidth;
					}
				}
			}
			// A size differing from the default, or outside the known range, drops the cached
			// scroll range. A new minimum width also reruns calcPagePadding, which reads the
			// minimum page size.
			if (newRect.width != defPageWidth || newRect.height != defPageHeight
					|| newRect.width < minPageWidth
					|| newRect.width > maxPageWidth
					|| newRect.height < minPageHeight
					|| newRect.height > maxPageHeight) {
				invalidateScrollRange();
				if (newRect.width < minPageWidth) {
					minPageWidth = newRect.width;
					calcPagePadding();
				} else if (newRect.width > maxPageWidth)
					maxPageWidth = newRect.width;
				if (newRect.height < minPageHeight)
					minPageHeight = newRect.height;
				else if (newRect.height > maxPageHeight)
					maxPageHeight = newRect.height;
			}
		}
		return newRect;
	}
	
	/**
	 * Rebuilds the cache from scratch, as setLayout and setRotation require. Page 1 sets the
	 * default, minimum and maximum sizes, then up to the first ten pages are measured.
	 */
	private void initUserRects() {
		userRects = new XYRect[numPages + 1];
		XYRect userRect = getUserRect(1, true);
		minPageWidth = maxPageWidth = defPageWidth = userRect.width;
		minPageHeight = maxPageHeight = defPageHeight = userRect.height;
		int np = Math.min(10, numPages);
		for (int pno = 2; pno <= np; pno++) {
			getUserRect(pno, true);
		}
	}

	/**
	 * Zero in both coordinates is the stale marker that isScrollRangeValid reads.
	 */
	private void invalidateScrollRange() {
		scrollRange.x = scrollRange.y = 0;
	}

	public boolean isContinuousLayout() {
		return (layout & LAYOUT_CONTINUOUS) == LAYOUT_CONTINUOUS;
	}

	public boolean isFitPagesLayout() {
		return (layout & LAYOUT_FITPAGES) == LAYOUT_FITPAGES;
	}

	public boolean isHorizontalLayout() {
		return (layout & LAYOUT_HORIZONTAL) == LAYOUT_HORIZONTAL;
	}

	private boolean isPagePadded() {
		return getPagePadX() > 0 || getPagePadY() > 0;
	}

	/**
	 * The current page always counts as visible. Other pages are tested only along the layout
	 * axis, and touching edges count as visible.
	 */
	public boolean isPageVisible(int pageNum) {
		if (pageNum == curPageNum)
			return true;
		XYRect scrollRect = new XYRect(scroll.x, scroll.y, screenWidth, screenHeight);
		XYRect devRect = getDevRect(pageNum);
		if (isVerticalLayout()) {
			if (devRect.y > (scrollRect.y + scrollRect.height))
				return false;
			if ((devRect.y + devRect.height) < scrollRect.y)
				return false;
		} else {
			if (devRect.x > (scrollRect.x + scrollRect.width))
				return false;
			if ((devRect.x + devRect.width) < scrollRect.x)
				return false;
		}
		return true;
	}

	public boolean isRendering() {
		return state == STATE_RUNNING;
	}

	private boolean isScrollRangeValid() {
		return scrollRange.x != 0 || scrollRange.y != 0;
	}

	public boolean isSinglePageLayout() {
		return (layout & LAYOUT_SINGLEPAGE) == LAYOUT_SINGLEPAGE;
	}

	public boolean isVerticalLayout() {
		return (layout & LAYOUT_VERTICAL) == LAYOUT_VERTICAL;
	}
	
	/**
	 * cancelled is set before taking the lock because run holds this monitor for the whole of
	 * render. The flag makes a running pass stop early, and the state change then waits for it.
	 */
	private void pause() {
		cancelled = true;
		synchronized (this) {
			state = STATE_PAUSED;
			notify();
		}
	}

	/**
	 * Paints the current page into each pending clip area. The canvas is clipped to the area and
	 * the page, then transformed for the rotation, and busyRect is mapped into the same page
	 * coordinates so drawing code can skip what lies outside it. A pass that finishes without
	 * cancellation clears clipAreas, marks the screen valid and notifies the observer.
	 */
	private void render() {
		int numObjs = 0;
		XYRect devRect = getDevRect(curPageNum);
		Rect rect = devRect.getRect();
		// Inset by one so page content stays inside the border that drawBorder draws.
		if (isPagePadded())
			rect.inset(1, 1);
		rect.offset(-scroll.x, -scroll.y);
		RenderComps comps = new RenderComps(canvas, paint, bm, this);
		for (Enumeration e = clipAreas.elements(); e.hasMoreElements()
				&& !cancelled;) {
			// The save count is restored in finally, so an exception mid-draw cannot leave clips
			// or transforms on the shared canvas.
			int saveCount = canvas.getSaveCount();
			try {
				canvas.save();
				XYRect busyRect = new XYRect((XYRect)e.nextElement());
				canvas.clipRect(busyRect.getRect());
				canvas.clipRect(rect);
				// Read mode is always drawn unrotated.
				if (rotation == 0 || readMode) {
					int dx = devRect.x - scroll.x;
					int dy = devRect.y - scroll.y;
					canvas.translate(dx, dy);
					busyRect.translate(- dx, - dy);
				} else if (rotation == 90) {
					canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y
							- scroll.y);
					canvas.rotate(90);
					int tx = busyRect.x;
					busyRect.x = busyRect.y - devRect.y + scroll.y;
					busyRect.y = devRect.x + devRect.width - scroll.x - tx
							- busyRect.width;
					int tmpWidth = busyRect.width;
					busyRect.width = busyRect.height;
					busyRect.height = tmpWidth;
				} else if (rotation == 180) {
					canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y
							+ devRect.height - scroll.y);
					canvas.rotate(180);
					busyRect.x = devRect.x - scroll.x + devRect.width
							- busyRect.x - busyRect.width;
					busyRect.y = devRect.y - scroll.y + devRect.height
							- busyRect.y - busyRect.height;
				} else if (rotation == 270) {
					canvas
							.translate(devRect.x - scroll.x, devRect.y
									+ devRect.height - scroll.y);
					canvas.rotate(270);
					int tx = busyRect.x;
					busyRect.x = devRect.y + devRect.height - scroll.y
							- busyRect.y - busyRect.height;
					busyRect.y = tx - devRect.x + scroll.x;
					int tmpWidth = busyRect.width;
					busyRect.width = busyRect.height;
					busyRect.height = tmpWidth;
				}

				// Walks every reflow line. Lines fully outside busyRect are skipped only after the
				// background step, so block backgrounds are still painted.
				if (readMode) {
					int lastBgBlockNum = -1;
					int lastBlockNum = -1;
					int maxx = busyRect.x + busyRect.width;
					int maxy = busyRect.y + busyRect.height;
					Vector reflowBlocks = pdfRender.getReflowBlocks(curPageNum);
					if (reflowBlocks != null) {
						int numLines = lineLocs.size();
						for (int lineno = 0; lineno < numLines && !cancelled; lineno++) {
							LineLocation line = lineLocs.elementAt(lineno);
							ReflowBlockObj reflowBlock = (ReflowBlockObj) reflowBlocks
									.elementAt(line.blockNumber);
							
							//-- paint the background for ReflowBlockObj --
							if (pdfRender.getColorMode().backColor == 0xffffffff
									&& line.blockNumber > lastBgBlockNum) {
								lastBgBlockNum = line.blockNumber;
								// Backgrounds whose RGB part is white are skipped, and the alpha
								// byte is forced opaque. Each fill extends over later blocks of
								// the same colour and starts a new rect whenever the lines' left
								// edge changes.
								if ((reflowBlock.backgroundColor & 16777215) != 16777215) {
									Paint paint = new Paint();
									paint.setColor(0xff000000 | reflowBlock.backgroundColor);
									paint.setStyle(Paint.Style.FILL);
									int x = line.xBegin;
									int y = line.yBegin;
									int h = line.yEnd;
									// extend over following blocks with the same background color
									for (int lineno2 = lineno + 1; lineno2 < numLines; lineno2++) {
										LineLocation line2 = lineLocs.elementAt(lineno2);
										if (line2.blockNumber != lastBgBlockNum) {
											ReflowBlockObj reflowBlock2 = (ReflowBlockObj) reflowBlocks.elementAt(line2.blockNumber);
											if (reflowBlock2.backgroundColor != reflowBlock.backgroundColor)
												break;
											lastBgBlockNum = line2.blockNumber;
										}
										if (line2.xBegin == x)
											h = line2.yEnd;
										else {
											canvas.drawRect(x - margin, y, x - margin + screenWidth, h, paint);
											x = line2.xBegin;
											y = line2.yBegin;
											h = line2.yEnd;
										}
									}
									canvas.drawRect(x - margin, y, x - margin + screenWidth, h, paint);
								}
							}
							
							if (line.xEnd < busyRect.x || line.yEnd < busyRect.y
									|| line.xBegin > maxx
									|| line.yBegin > maxy)
								continue;
							// Reflow text lines are already in reflow coordinates, hence scale 1/1
							// and no translation. Underlines use the first text object's colour.
							if (line.type == 0) {
								comps.setParms(1, 1, 0, 0, busyRect, pdfRender.getColorMode());
								ReflowTextLineObj rline = (ReflowTextLineObj) reflowBlock.objs
										.elementAt(line.lineNumber);
								for (Enumeration e2 = rline.textObjs.elements(); e2
										.hasMoreElements();) {
									TextObj textObj = (TextObj) e2
											.nextElement();
									textObj.render(comps);
								}
								if (rline.underlines != null) {
									TextObj textObj2 = (TextObj) rline.textObjs
											.firstElement();
									paint.setColor(0xff000000 | textObj2.color);
									for (Enumeration e2 = rline.underlines.elements(); e2
											.hasMoreElements();) {
										XYRect line2 = (XYRect) e2
												.nextElement();
										canvas
												.drawRect(line2.x, line2.y,
														line2.x + line2.width,
														line2.y + line2.height,	paint);
									}
								}
							} else if (line.type == 1) {
								// An image block may have several strip entries; lastBlockNum
								// makes it render only at the first strip that meets busyRect.
								if (line.blockNumber > lastBlockNum) {
									lastBlockNum = line.blockNumber;

									comps.setParms(
											reflowBlock.scaleNumerator,
											reflowBlock.scaleDenominator,
											reflowBlock.translateX,
											reflowBlock.translateY, busyRect, pdfRender.getColorMode());
									for (Enumeration e2 = reflowBlock.objs.elements(); e2
											.hasMoreElements();) {
										Object obj = e2.nextElement();
										if (obj instanceof TextLineObj) {
											TextLineObj line2 = (TextLineObj) obj;
											TextObj prevTextObj = null;
											for (WordObj word = line2.firstWord; word != null; word = word.nextWord) {
												for (CharObj c = word.firstChar; c != null; c = c.nextChar) {
													if (c.textObj != prevTextObj) {
														TextObj textObj = c.textObj;
														textObj.render(comps);
														prevTextObj = textObj;
													}
												}
											}
										} else if (obj instanceof PathColl) {
											PathColl pathColl = (PathColl) obj;
											for (Enumeration e3 = pathColl.pathObjs
													.elements(); e3
													.hasMoreElements();) {
												PathObj pathObj = (PathObj) e3
														.nextElement();
												pathObj.render(comps);
											}
										} else if (obj instanceof ImageColl) {
											ImageColl imageColl = (ImageColl) obj;
											for (Enumeration e3 = imageColl.imageObjs
													.elements(); e3
													.hasMoreElements();) {
												ImageObj imageObj = (ImageObj) e3
														.nextElement();
												imageObj.render(comps);
											}
										}
									}
								}
							}
						}
						
						drawReflowAnnotations(busyRect, devRect);
					}
				} else {
					// When the renderer says the page draws with a bitmap, no objects are drawn
					// here.
					boolean useBitmap = pdfRender.getDrawWithBitmap(curPageNum);
					if (!useBitmap) {
						// The scale hDevDPI/hUserDPI maps the page objects' user coordinates to
						// device pixels.
						comps.setParms(hDevDPI, hUserDPI, 0, 0, busyRect, pdfRender.getColorMode());
						Vector objs = pdfRender.getObjs(curPageNum, false);
						if (objs != null && objs.size() > 0) {
							// On a fresh pass over a page that has a cached bitmap, the area is
							// first cleared to the colour-mode background.
							if (lastNumObjs == 0) {
								Bitmap bitmap = pdfRender.getPageBitmap(curPageNum);
								if (bitmap != null)
									canvas.drawColor(pdfRender.getColorMode().backColor);
							}
							numObjs = objs.size();
							if (numObjs > 0) {
								RenderObj obj = (RenderObj) objs.lastElement();
								if (obj instanceof ImageObj) {
									ImageObj imageObj = (ImageObj) obj;
									// a trailing image flagged with 4 is skipped this pass
									if ((imageObj.flags & ImageObj.IF_UPDATED) == ImageObj.IF_UPDATED) {
										imageObj.flags &= ~4;
										// Lowering numObjs makes lastNumObjs stop before this
										// image, so the following pass, with its flag now cleared,
										// draws it.
										numObjs--;
									}
								}
							}
							// Resumes at lastNumObjs and draws only objects added since the last
							// finished pass.
							for (int objno = lastNumObjs; objno < numObjs && !cancelled; objno++) {
								RenderObj obj = (RenderObj) objs.elementAt(objno);
								obj.render(comps);
							}
						}
					}
				}
			} catch (Exception ex) {
				System.out.println("RenderContext: Rendering Exception");
			} catch (Error err) {
				System.out.println("RenderContext: Rendering Error");
			} finally {
				canvas.restoreToCount(saveCount);
			}
		}

		// A cancelled pass keeps clipAreas and resets lastNumObjs to zero, so the next pass
		// redraws every object.
		if (!cancelled) {
			lastNumObjs = numObjs;
			clipAreas.removeAllElements();
			validRect.set(0, 0, screenWidth, screenHeight);
			if (pdfObserver != null)
				pdfObserver.pdfUpdate(12, curPageNum);
		} else
			lastNumObjs = 0;
	}

	/**
	 * Pauses the worker and marks the whole screen for painting with an empty validRect, so the
	 * next scroll reuses no pixels. resetLastObjs also makes objects redraw from the first.
	 */
	public void reset(boolean resetLastObjs) {
		pause();
		synchronized(clipAreas) {
			if (resetLastObjs)
				lastNumObjs = 0;
			clipAreas.removeAllElements();
			clipAreas.addElement(new XYRect(0, 0, screenWidth, screenHeight));
			validRect.set(0, 0, 0, 0);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Worker loop: waits while paused, renders once when running, then returns to paused. stop
	 * wakes it with STATE_STOPPED so it returns.
	 */
	@Override
	public void run() {
		for (;;) {
			synchronized (this) {
				try {
					while (state == STATE_PAUSED)
						wait();
					if (state == STATE_RUNNING)
						render();
				} catch (InterruptedException e) {
					// An interrupt returns the worker to the paused state unless it is stopping.
					if (state == STATE_STOPPED)
						return;
					state = STATE_PAUSED;
					continue;
				} catch (Throwable t) {
					// Any other throwable sets the state to paused and is rethrown, which ends the
					// thread; when stopping, it returns quietly instead.
					if (state == STATE_STOPPED)
						return;
					state = STATE_PAUSED;
					throw t;
				}
				if (state == STATE_STOPPED)
					return;
				state = STATE_PAUSED;
			}
		}
	}

	/**
	 * Shifts validRect's pixels by (x, y) and rebuilds clipAreas as the strips the moved area
	 * leaves uncovered. The first four branches handle a valid area anchored at a screen corner.
	 * For example, a fully valid 600x800 screen moved by y -100 becomes (0,0,600,700) and adds the
	 * strip (0,700,600,100). Otherwise existing areas move too, and strips for the exposed edges
	 * are appended.
	 */
	private void scroll(int x, int y) {
		if ((x == 0 && y == 0) || validRect.width == 0 || validRect.height == 0)
			return;
		XYRect winRect = new XYRect(0, 0, screenWidth, screenHeight);
		if (validRect.width != 0 && validRect.height != 0) {
			copyArea(validRect, x, y);
			validRect.translate(x, y);
			validRect.intersect(winRect);
		}
		if (validRect.x == 0 && validRect.y == 0) {
			clipAreas.removeAllElements();
			if (validRect.width < screenWidth)
				clipAreas.addElement(new XYRect(validRect.width, 0, screenWidth
						- validRect.width, validRect.height));
			if (validRect.height < screenHeight)
				clipAreas.addElement(new XYRect(0, validRect.height,
						screenWidth, screenHeight - validRect.height));
		} else if (validRect.x > 0 && validRect.y == 0
				&& validRect.x + validRect.width == screenWidth) {
			clipAreas.removeAllElements();
			if (validRect.width < screenWidth)
				clipAreas.addElement(new XYRect(0, 0, screenWidth
						- validRect.width, validRect.height));
			if (validRect.height < screenHeight)
				clipAreas.addElement(new XYRect(0, validRect.height,
						screenWidth, screenHeight - validRect.height));
		} else if (validRect.x > 0 && validRect.y > 0
				&& validRect.x + validRect.width == screenWidth
				&& validRect.y + validRect.height == screenHeight) {
			clipAreas.removeAllElements();
			if (validRect.width < screenWidth)
				clipAreas.addElement(new XYRect(0, validRect.y, screenWidth
						- validRect.width, validRect.height));
			if (validRect.height < screenHeight)
				clipAreas.addElement(new XYRect(0, 0, screenWidth, screenHeight
						- validRect.height));
		} else if (validRect.x == 0 && validRect.y > 0
				&& validRect.y + validRect.height == screenHeight) {
			clipAreas.removeAllElements();
			if (validRect.width < screenWidth)
				clipAreas.addElement(new XYRect(validRect.width, validRect.y,
						screenWidth - validRect.width, validRect.height));
			if (validRect.height < screenHeight)
				clipAreas.addElement(new XYRect(0, 0, screenWidth, screenHeight
						- validRect.height));
		} else {
			// Areas that are not anchored at a corner move with the content and are clipped to the
			// window, then the edges exposed by x and y are added.
			for (Enumeration e = clipAreas.elements(); e.hasMoreElements();) {
				XYRect clipRect = (XYRect) e.nextElement();
				clipRect.translate(x, y);
				clipRect.intersect(winRect);
			}
			if (x < 0)
				clipAreas.addElement(new XYRect(screenWidth + x, 0, -x,
						screenHeight));
			else if (x > 0)
				clipAreas.addElement(new XYRect(0, 0, x, screenHeight));
			if (y < 0)
				clipAreas.addElement(new XYRect(0, screenHeight + y,
						screenWidth, -y));
			else if (y > 0)
				clipAreas.addElement(new XYRect(0, 0, screenWidth, y));
		}
	}

	/**
	 * Reset runs before the change, so the worker is paused while the alignment changes.
	 */
	public void setAlignment(int alignment) {
		reset(true);
		this.alignment = alignment;
	}

	/**
	 * Padding depends on whether a colour or drawable is set, so it is recomputed.
	 */
	public void setBackColor(int backColor) {
		this.backColor = backColor;
		calcPagePadding();
	}

	public void setBackDrawable(Drawable backDrawable) {
		this.backDrawable = backDrawable;
		calcPagePadding();
	}
	
	public void setColorFilter(int colorFilter) {
		this.colorFilter = colorFilter;
	}

	/**
	 * Cached user rects hold offsets along the old layout axis, so a layout change rebuilds them,
	 * then the padding and the scroll range.
	 */
	public void setLayout(int layout) {
		if (this.layout != layout) {
			reset(true);
			this.layout = layout;
			initUserRects();
			calcPagePadding();
			invalidateScrollRange();
		}
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Rotation swaps cached widths and heights, so the cache is rebuilt in the same way.
	 */
	public void setRotation(int rotation) {
		if (this.rotation != rotation) {
			reset(true);
			this.rotation = rotation;
			initUserRects();
			calcPagePadding();
			invalidateScrollRange();
		}
	}

	/**
	 * Only stores the size; clipAreas and validRect still describe the old size until reset runs.
	 */
	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * The worker starts paused and waits for drawPages to set it running; priority 5 is
	 * Thread.NORM_PRIORITY.
	 */
	private void start() {
		state = STATE_PAUSED;
		thread = new Thread(this);
		thread.setPriority(5);
		thread.start();
	}

	/**
	 * Cancels any pass, wakes the worker with STATE_STOPPED and joins it before recycling the
	 * bitmap, so render cannot be drawing into it.
	 */
	public void stop() {
		cancelled = true;
		synchronized (this) {
			state = STATE_STOPPED;
			notify();
		}
		try {
			thread.join();
		} catch (InterruptedException ex) {
		}
		thread = null;
		if (bm != null) {
			bm.recycle();
			bm = null;
		}
		canvas = null;
		pdfRender = null;
		pdfObserver = null;
	}

	/**
	 * Only grows the bitmap: when the larger dimension exceeds it, reset pauses the worker first,
	 * then a new square bitmap replaces the old one on the same canvas.
	 */
	public void updateDisplaySize(int width, int height) {
		int res = Math.max(width, height);
		if (bm != null
				&& (bm.getWidth() < res || bm.getHeight() < res)) {
			reset(true);
			bm.recycle();
			bm = Bitmap.createBitmap(res, res, Bitmap.Config.RGB_565);
			canvas.setBitmap(bm);
		}
	}

	/**
	 * Sets the scroll without moving pixels or changing clipAreas, unlike drawPages, which copies
	 * by the delta.
	 */
	public void updateScroll(XYPoint scroll) {
		this.scroll.x = scroll.x;
		this.scroll.y = scroll.y;
	}
}
