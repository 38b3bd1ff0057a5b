/*
 * Wraps a PDF engine (CpdfRender) and, optionally, an on-screen RenderView behind one API for
 * opening documents, rendering pages to bitmaps, pulling out characters, images and text,
 * searching, reading bookmarks and mapping annotations. The public API measures pages in
 * centipoints (7200 per inch), while the engine works at 300 DPI, so coordinates are multiplied or
 * divided by 24 on the way in and out. The view-less openDocument overloads set only the engine,
 * so many view-guarded methods fall back to null, 0, -1 or no-op. The overloads that take a view
 * let it open the file and hand back the engine. Property setters store their value and push it
 * into the view's RenderState once that has a render context. Synchronous page loads block in
 * loadPage until pdfUpdate, the PDFObserver callback, clears a shared flag under this object's
 * monitor.
 */
package com.cylevex.pdf.lib.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.Blocker;
import com.cylevex.pdf.lib.blocker.CharObj;
import com.cylevex.pdf.lib.blocker.ImageColl;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.blocker.TextLineObj;
import com.cylevex.pdf.lib.blocker.WordObj;
import com.cylevex.pdf.lib.pdf.BadCatalogException;
import com.cylevex.pdf.lib.pdf.BadPageNumException;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.DamagedException;
import com.cylevex.pdf.lib.pdf.EncryptedException;
import com.cylevex.pdf.lib.pdf.LinkAction;
import com.cylevex.pdf.lib.pdf.LinkGoTo;
import com.cylevex.pdf.lib.pdf.LinkURI;
import com.cylevex.pdf.lib.pdf.OpenFileException;
import com.cylevex.pdf.lib.pdf.OutlineItem;
import com.cylevex.pdf.lib.render.ColorMode;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.PDFObserver;
import com.cylevex.pdf.lib.render.RenderComps;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYDimension;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.RandomAccessFile;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own PDFObserver, so the engine's load notifications arrive in pdfUpdate, which ends
 * the wait in loadPage.
 */
public class PDFLib implements PDFObserver {

	// page coordinates are in centipoints, render coordinates are at USER_DPI
	private static final int USER_DPI = 300;
	/**
	 * Passed as the resolution when asking for page dimensions, so sizes come back in centipoints.
	 * Engine-to-page conversion is value * 7200 / 300, so 300 engine units (one inch) become 7200
	 * centipoints. Multiplying before dividing keeps integer precision.
	 */
	private static final int CENTIPOINT = 7200;

	// RenderView reference used to send commands  
	private RenderView renderView;

	// initialized in openDocument()
	private CpdfRender pdfRender;

	// internal flags used to manage page loading and search
	private boolean loadingPage;
	/**
	 * Volatile so that a cancelSearch call on one thread is seen by the pdfCancelled polling that
	 * runs while search loads page text.
	 */
	private volatile boolean searchCancelled;
	
	// property variables
	private boolean animatedPageTurningEnabled = false;
	private boolean autoOrientationPageFittingEnabled = false;
	/**
	 * Holds a private copy made by setTextSelectPopupBarButtons, or null.
	 */
	private int[] textSelectPopupBarButtons;
	private int doubleTapZoomLevel = 100;
	/**
	 * Landscape and portrait levels take either a VIEW_LEVEL_FIT_* constant or a percentage
	 * clamped by validateZoomLevel.
	 */
	private int landscapeZoomLevel = VIEW_LEVEL_FIT_PAGE;
	private int portraitZoomLevel = VIEW_LEVEL_FIT_PAGE;
	/**
	 * The default of 1 has the same value as VIEW_LEVEL_FIT_PAGE, so validateZoomLevel passes it
	 * through without clamping it to 25.
	 */
	private int minZoomLevel = 1;
	private int maxZoomLevel = 400;
	private int backgroundColor;
	private Drawable backgroundDrawable;
	/**
	 * 0 means no filter. A non-zero value is painted over rendered bitmaps with drawColor and
	 * handed to the view's render context.
	 */
	private int colorFilter;
	private int penColor;
	private int penWidth;
	private int penMode;

	// reference to Callback set on openDocument()
	private Callback callback;
	
	/**
	 * Implemented by the host and stored by the view-bound openDocument overloads, which also pass
	 * it to the RenderView. The PAGE_EVENT_* values are the event codes given to onPageEvent.
	 */
	public interface Callback
	{
		public static final int PAGE_EVENT_LOADING = 1;
		public static final int PAGE_EVENT_LOADED = 2;
		public static final int PAGE_EVENT_FLING_START = 3;
		public static final int PAGE_EVENT_FLING_END = 4;
		public static final int PAGE_EVENT_FLING_PREV = 5;
		public static final int PAGE_EVENT_FLING_NEXT = 6;
		public static final int PAGE_EVENT_FLING_CURRENT = 7;

		public boolean onDoubleTap(MotionEvent e);
		public void onPenCompleted(int pageNum, Object data, String penMetaData);
		public void onImageSelected(int pageNum, Vector<Rect> pathRects, Bitmap bitmap);
		public void onTextSelected(int pageNum, Vector<Rect> lineRects, String text);
		public void onTextUnselected();
		public void onAnnotationClicked(Vector<Annotation> annotations);
		public void onAnnotationLongClicked(Vector<Annotation> annotations);
		public Vector<Annotation> getAnnotations(int pageNum);
		public boolean onDrawAnnotation(Annotation annotation, Canvas canvas);
		public boolean onDrawTextDecoration(Annotation annotation, Canvas canvas, Rect viewRect);
		public void onPageEvent(int event, int pageNum);
		public void onPopupBarButtonClicked(int id);
	}

	/**
	 * Holds an annotation's geometry in two forms: page rectangles and paths, each path being a
	 * flat array of x,y pairs. The constructor and setPaths derive one form from the other.
	 * Coordinates are in page centipoints, the same units mapRectsToView and goToAnnotation
	 * convert from.
	 */
	public class Annotation {
		public static final int TYPE_TEXT = 1;
		public static final int TYPE_IMAGE = 2;
		public static final int TYPE_PAGE = 3;
		public static final int STYLE_CROSSOUT = 1;
		public static final int STYLE_HIGHLIGHT = 2;
		public static final int STYLE_UNDERLINE = 3;
		public static final int STYLE_BRUSH = 4;
		public static final int STYLE_PEN = 5;
		public static final int STYLE_PENCIL = 6;
		private int pageNum;
		private Vector<Rect> pageRects;
		private Vector<int[]> paths;
		private long time;
		private int type;
		private int style;
		private int color;
		private int thickness;
		private String text;
		/**
		 * The first element's class decides how the whole vector is read, so elements must all be
		 * Rect or all be int[]. An empty vector leaves both pageRects and paths null. Vector.clone
		 * is shallow, so the Rect or int[] objects themselves stay shared with the caller.
		 */
		public Annotation(int pageNum, Vector<?> vector, long time, int type, int style, int color, int strokeWidth, String text) {
			this.pageNum = pageNum;
			if(vector.size() > 0) {
				Object obj = vector.firstElement();
				if(obj instanceof Rect) {
					this.pageRects = (Vector<Rect>)vector.clone();
					this.paths = calculatePaths(this.pageRects);
				}
				else if(obj instanceof int[]) {
					this.paths = (Vector<int[]>)vector.clone();
					this.pageRects = calculatePageRects(this.paths);
				}
			}
			this.time = time;
			this.type = type;
			this.style = style;
			this.color = color;
			this.thickness = strokeWidth;
			this.text = text;
		}
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
		public int getPageNum() {
			return this.pageNum;
		}
		/**
		 * Only the rectangles are replaced: the copy is shallow and paths are left as they were.
		 */
		public void setPageRects(Vector<Rect> pageRects) {
			this.pageRects = (Vector<Rect>)pageRects.clone();
		}
		public Vector<Rect> getPageRects() {
			return this.pageRects;
		}
		public Vector<int[]> getPaths() {
			return this.paths;
		}
		/**
		 * Stores the given vector itself, not a copy, and rebuilds pageRects from it. The argument
		 * must not be null, since calculatePageRects calls isEmpty on it.
		 */
		public void setPaths(Vector<int[]> paths) {
			this.paths = paths;
			this.pageRects = calculatePageRects(paths);
		}
		public long getTime() {
			return this.time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getType() {
			return this.type;
		}
		public int getStrokeWidth() {
			return this.thickness;
		}
		public void setStyle(int style) {
			this.style = style;
		}
		public int getStyle() {
			return this.style;
		}
		public void setColor(int color) {
			this.color = color;
		}
		public int getColor() {
			return this.color;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getText() {
			return this.text;
		}
		/**
		 * Turns each rectangle into a four-corner path going left-top, right-top, right-bottom,
		 * left-bottom. For example, Rect(0,0,10,5) becomes {0,0, 10,0, 10,5, 0,5}. An empty input
		 * gives an empty vector.
		 */
		private Vector<int[]> calculatePaths(Vector<Rect> pageRects) {
			Vector<int[]> paths = new Vector<int[]>();
			if(!pageRects.isEmpty()) {
				for(Rect r : pageRects) {
					int[] a = new int[8];
					a[0] = r.left;
					a[1] = r.top;
					a[2] = r.right;
					a[3] = r.top;
					a[4] = r.right;
					a[5] = r.bottom;
					a[6] = r.left;
					a[7] = r.bottom;
					paths.addElement(a);
				}
			}
			return paths;
		}
		/**
		 * Returns one bounding rectangle per path, in the same order as the paths. A zero-length
		 * path keeps the start values and yields Rect(MAX_VALUE, MAX_VALUE, MIN_VALUE, MIN_VALUE).
		 */
		private Vector<Rect> calculatePageRects(Vector<int[]> paths) {
			Vector<Rect> pageRects = new Vector<Rect>();
			if(!paths.isEmpty()) {
				// The bounds are reset for each path, so each added rect covers only that path.
				// Paths {0,0,10,10} and {20,20,30,30} give (0,0,10,10) and then (20,20,30,30).
				for(int[] a : paths) {
					int l = Integer.MAX_VALUE;
					int t = Integer.MAX_VALUE;
					int r = Integer.MIN_VALUE;
					int b = Integer.MIN_VALUE;
					// Reads coordinates in x,y pairs, so every path array must have even length or
					// a[i+1] goes out of bounds.
					for(int i=0; i<a.length; i=i+2) {
						int x = a[i];
						int y = a[i+1];
						if(l > x) l = x;
						if(t > y) t = y;
						if(r < x) r = x;
						if(b < y) b = y;
					}
					pageRects.addElement(new Rect(l, t, r, b));
				}
			}
			return pageRects;
		}
	}

	/**
	 * Keys for getPropString and getPropDate, which pass them on to the engine's document info
	 * lookup.
	 */
	public static final String PROP_AUTHOR = "Author";
	public static final String PROP_CREATOR = "Creator";
	public static final String PROP_CREATIONDATE = "CreationDate";
	public static final String PROP_MODDATE = "ModDate";
	public static final String PROP_KEYWORDS = "Keywords";
	public static final String PROP_PRODUCER = "Producer";
	public static final String PROP_SUBJECT = "Subject";
	public static final String PROP_TITLE = "Title";

	/**
	 * In canGoToReflow and goToReflow, only REFLOW_NEXT means forward. Any other value scrolls
	 * backward.
	 */
	public static final int REFLOW_NEXT = 1;
	public static final int REFLOW_PREV = 2;

	/**
	 * Returned by getSelectType and accepted by select.
	 */
	public static final int SELECT_NONE = 0;
	public static final int SELECT_IMAGE = 1;
	public static final int SELECT_TEXT = 2;

	/**
	 * Read by setPenMode. PEN_MODE_NONE only clears the current draw mode and selection.
	 */
	public static final int PEN_MODE_NONE = 0;
	public static final int PEN_MODE_TEXT = 1;
	public static final int PEN_MODE_DRAW = 2;
	public static final int PEN_MODE_ERASE = 3;
	
	/**
	 * setView maps VIEW_ALIGN_LEFT to 1 and VIEW_ALIGN_HCENTER to 2, and any other value,
	 * including VIEW_ALIGN_RIGHT, to 4.
	 */
	public static final int VIEW_ALIGN_LEFT = 1;
	public static final int VIEW_ALIGN_HCENTER = 2;
	public static final int VIEW_ALIGN_RIGHT = 4;

	public static final int VIEW_MODE_PAGE = 1;
	public static final int VIEW_MODE_REFLOW = 2;

	/**
	 * These values 1 to 4 overlap zoom percentages, so validateZoomLevel never clamps them. A zoom
	 * of 1 to 4 percent is therefore read as a fit mode.
	 */
	public static final int VIEW_LEVEL_FIT_PAGE = 1;
	public static final int VIEW_LEVEL_FIT_WIDTH = 2;
	public static final int VIEW_LEVEL_FIT_HEIGHT = 3;
	public static final int VIEW_LEVEL_FIT_PORTRAIT = 4;
	
	/**
	 * Only sets the flag. search resets it at its own start, so this only has an effect while
	 * search is loading page text. A call made before a search begins is overwritten.
	 */
	public void cancelSearch() {
		this.searchCancelled = true;
	}

	/**
	 * Asks the view to scroll one screenful in reflow, passing true as the second argument where
	 * goToReflow passes false. Returns false when no view is attached.
	 */
	public boolean canGoToReflow(int direction) {
		boolean hasNext = false;
		if(this.renderView != null) {
			hasNext = this.renderView.scrollScreenful(direction == REFLOW_NEXT, true);
		}
		return hasNext;
	}
	
	/**
	 * Clears both the highlighted find range and any interactive find mode. The view is redrawn
	 * once, and only if either of them was active.
	 */
	public void clearSearch() {
		if(this.renderView != null) { // cancel find
			boolean refresh = false;
			if(this.renderView.getFindRange() != null) {
				this.renderView.setFindRange(null);
				refresh = true;
			}
			FindManager findManager = this.renderView.getFindManager();
			if(findManager.inFindMode()) {
				findManager.stop();
				refresh = true;
			}
			if(refresh) {
				this.renderView.invalidate();
			}
		}
	}

	/**
	 * With a view attached, closing goes through the view. Otherwise the engine is closed
	 * directly. Both references are then nulled, so methods guarded by these null checks fall back
	 * to their defaults.
	 */
	public void closeDocument() {
		if(this.renderView != null) {
			this.renderView.closeDoc(false);
		}
		else if(this.pdfRender != null) {
			this.pdfRender.close();
		}
		this.pdfRender = null;
		this.renderView = null;
	}

	/**
	 * Returns page rectangles in centipoints for objects srcIndex to dstIndex inclusive. It
	 * returns null when no view is attached, when srcIndex is negative or greater than dstIndex,
	 * or when the type is neither TEXT nor IMAGE. For text, the engine gives rects at 300 DPI that
	 * are scaled by 24: an XYRect with x=100 and width=50 becomes left 2400, right 3600.
	 */
	public Vector<Rect> createPageRects(int pageNum, int srcIndex, int dstIndex, int type) {
		Vector<Rect> pageRects = null;
		if(this.renderView != null && srcIndex >= 0 && srcIndex <= dstIndex) {
			if(type == Annotation.TYPE_TEXT) {
				boolean wordWrap = false;
				boolean inclusive = false;
				ObjRange objRange = new ObjRange(srcIndex, dstIndex);
				PageRect pageRect = pdfRender.getPageRectFromObjRange(objRange, wordWrap, inclusive, pageNum);
				// map page rects from DPI to centipoint and populate return vector
				pageRects = new Vector<Rect>(pageRect.rects.size());
				for(Enumeration r = pageRect.rects.elements(); r.hasMoreElements(); ) {
					XYRect xyRect = (XYRect)r.nextElement();
					Rect pageRectXYR = new Rect();
					pageRectXYR.left = xyRect.x * CENTIPOINT / USER_DPI;
					pageRectXYR.top= xyRect.y * CENTIPOINT / USER_DPI;
					pageRectXYR.right= (xyRect.x + xyRect.width) * CENTIPOINT / USER_DPI;
					pageRectXYR.bottom= (xyRect.y + xyRect.height) * CENTIPOINT / USER_DPI;
					pageRects.add(pageRectXYR);
				}
			}
			else if(type == Annotation.TYPE_IMAGE) {
				// Image indices count only image blocks, in block order, matching the numbering in
				// getImages and Image.getBitmap. If the blocker is null the result stays null. If
				// no image block falls in the range, an empty vector is returned.
				Blocker blocker = pdfRender.getBlocker(pageNum);
				if(blocker != null) {
					int index = 0;
					XYRect xyRect = new XYRect();
					pageRects = new Vector<Rect>();
					for(Enumeration eblks = blocker.getBlocks().elements(); eblks.hasMoreElements(); ) {
						BlockObj b = (BlockObj)eblks.nextElement();
						if(b.type == 2) { // image block
							if(index >= srcIndex) {
								if(index <= dstIndex) {
									Rect pageRectXYR = new Rect();
									pageRectXYR.left = b.xBegin * CENTIPOINT / USER_DPI;
									pageRectXYR.top= b.yBegin * CENTIPOINT / USER_DPI;
									pageRectXYR.right= b.xEnd * CENTIPOINT / USER_DPI;
									pageRectXYR.bottom= b.yEnd * CENTIPOINT / USER_DPI;
									pageRects.add(pageRectXYR);
								}
								else {
									// Blocks come in index order, so once the count passes
									// dstIndex no later block can match.
									break;
								}
							}
							++index;
						}
					}
				}
			}
		}
		return pageRects;
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	public Drawable getBackgroundDrawable() {
		return this.backgroundDrawable;
	}

	/**
	 * Snapshot of what the view shows: a bitmap the size of the view, holding the current render
	 * bitmap with annotations drawn on top. Returns null with no view or before the render context
	 * exists.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			if(renderState != null && renderState.rc != null) {
				bitmap = Bitmap.createBitmap(renderView.getWidth(), renderView.getHeight(), renderState.rc.bm.getConfig());
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(renderState.rc.bm, 0, 0, null);
				renderView.drawAnnotations(canvas);
			}
		}
		return bitmap;
	}

	/**
	 * Renders a whole page. Asking for dimensions at CENTIPOINT resolution gives the page size in
	 * centipoints, which becomes the source rect. The engine must be open, since there is no null
	 * check here.
	 */
	public Bitmap getBitmap(int pageNum, int width, int height) {
		XYDimension d = pdfRender.getPageDimensions(pageNum, CENTIPOINT, CENTIPOINT);
		return getBitmap(pageNum, width, height, new Rect(0, 0, d.width, d.height));
	}

	/**
	 * Renders the given centipoint region of a page into a new RGB_565 bitmap that fits inside
	 * width by height with its aspect ratio kept. It returns null with no engine or with an empty
	 * region. zoomLevel is the smaller of the two pixels-per-inch fits. For a 61200x79200 region
	 * into 600x800: min(600*7200/61200=70, 800*7200/79200=72) = 70, giving a 595x770 bitmap, which
	 * can be smaller than requested.
	 */
	public Bitmap getBitmap(int pageNum, int width, int height, Rect pageRect) {
	    Bitmap bitmap = null;
	    if(this.pdfRender != null)
	    {
			if(pageRect.width() > 0 && pageRect.height() > 0) {
				// The synchronous load and render happen between pauseLoading and resumeLoading on
				// the engine.
				this.pdfRender.pauseLoading(this);
				Vector p = loadPage(pageNum, width, height, false, false);
				int zoomLevel = Math.min((width * CENTIPOINT) / pageRect.width(), (height * CENTIPOINT) / pageRect.height());
				// x and y are the region's offset in output pixels at the chosen zoom. Translating
				// the canvas by their negation puts the region's corner at the bitmap's origin.
				int x = (pageRect.left * zoomLevel) / CENTIPOINT;
				int y = (pageRect.top * zoomLevel) / CENTIPOINT;
				int width_ = (pageRect.width() * zoomLevel) / CENTIPOINT;
				int height_ = (pageRect.height() * zoomLevel) / CENTIPOINT;
				// create a bitmap backed canvas to draw into 
				bitmap = Bitmap.createBitmap(width_, height_, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				boolean filterBitmap = true;
				boolean antiAlias = true;
				Paint paint = new Paint();
				paint.setAntiAlias(antiAlias);
				paint.setFilterBitmap(filterBitmap);
				RenderComps renderComp = new RenderComps(canvas, paint, bitmap);
				// fill with the backcolor
				ColorMode colorMode = this.pdfRender.getColorMode();
				canvas.drawColor(colorMode.backColor);
				// Any Error or Exception thrown while rendering objects is swallowed. The caller
				// still gets the bitmap, possibly only partly drawn, and loading is still resumed.
				try
				{
					// translate so that the image is drawn in the proper region within the canvas (remember it is offscreen)
					canvas.translate(-x, -y);
					renderComp.setParms(zoomLevel, USER_DPI, 0, 0, new XYRect(x, y, width_, height_), colorMode);
					for (int i = 0, n = p.size(); i < n; ++i)
					{
						RenderObj ro = (RenderObj) p.elementAt(i);
						ro.render(renderComp);
					}
				}
				catch (Error fatalError) {}
				catch (Exception e) {}
				// apply color filter
				if(colorFilter != 0) {
					canvas.drawColor(colorFilter);
				}
				this.pdfRender.resumeLoading();
			}
	    }
		return bitmap;
	}

	/**
	 * A null parent gives the top-level outline. Otherwise the parent's item is opened, its kids
	 * are wrapped, and the item is closed again. With no engine or no outline the result is an
	 * empty vector.
	 */
	public Vector<Bookmark> getBookmarks(Bookmark parent) {
		Vector<Bookmark> bookmarks = new Vector<Bookmark>();
		if(this.pdfRender != null) {
			if(parent == null) {
				Vector outline = this.pdfRender.getOutline();
				if(outline != null) {
					for(Enumeration e = outline.elements(); e.hasMoreElements(); ) {
						OutlineItem oi = (OutlineItem)e.nextElement();
						bookmarks.add(new Bookmark(oi));
					}
				}
			}
			else if(parent.oi != null) {
				parent.oi.open();
				for(Enumeration e = parent.oi.getKids().elements(); e.hasMoreElements(); ) {
					OutlineItem oi = (OutlineItem)e.nextElement();
					bookmarks.add(new Bookmark(oi));
				}
				parent.oi.close();
			}
		}
		return bookmarks;
	}

	/**
	 * Flattens every text line of every block on the page into characters with a running index,
	 * using reflow positions in reading view and page positions otherwise. Each character's view
	 * rect comes from getScreenRect and is copied by Character. Returns null when no view is
	 * attached or the page has no blocker.
	 */
	public Vector<Character> getCharacters(int pageNum) {
		Vector<Character> chars = null;
		if(this.renderView != null) {
			Blocker blocker = this.pdfRender.getBlocker(pageNum);
			if(blocker != null) {
				boolean readMode = this.renderView.isReadingView();
				int index = 0;
				chars = new Vector<Character>();
				XYRect unitRect = new XYRect();
				Rect viewRect = null;
				for(Enumeration eblks = blocker.getBlocks().elements(); eblks.hasMoreElements(); ) {
					BlockObj b = (BlockObj)eblks.nextElement();
					Vector objs = b.objs;
					for(int i = 0, n = objs.size(); i < n; i++) {
						Object obj = objs.elementAt(i);
						if(obj instanceof TextLineObj) {
							for(WordObj word = ((TextLineObj)obj).firstWord; word != null; word = word.nextWord) {
								for(CharObj ch = word.firstChar; ch != null; ch = ch.nextChar) {
									viewRect = null;
									if(readMode) {
										// characters with this flag have no reflow position
										if((ch.flags & 0x40) == 0) {
											unitRect.x = ch.reflowXBegin;
											unitRect.y = ch.reflowYBegin;
											unitRect.width = ch.reflowXEnd - ch.reflowXBegin;
											unitRect.height = ch.reflowYEnd - ch.reflowYBegin;
											viewRect = this.renderView.getScreenRect(pageNum, unitRect);
										}
									}
									else {
										unitRect.x = ch.xBegin;
										unitRect.y = ch.yBegin;
										unitRect.width = ch.xEnd - ch.xBegin;
										unitRect.height = ch.yEnd - ch.yBegin;
										viewRect = this.renderView.getScreenRect(pageNum, unitRect);
									}
									chars.add(new Character(pageNum, index++, ch.unicodeValue, viewRect));
								}
								// After each word a separator with a null rect is added: a space
								// if more words follow on the line or more objects follow in the
								// block, else a newline. A block holding the lines "ab cd" and
								// "ef" yields a,b,' ',c,d,' ',e,f,'\n' with indices 0 to 8.
								if(word.nextWord != null || i < n - 1) {
									chars.add(new Character(pageNum, index++, ' ', null));
								}
								else {
									chars.add(new Character(pageNum, index++, '\n', null));
								}
							}
						}
					}
				}
			}
		}
		return chars;
	}

	public int getColorFilter() {
		return this.colorFilter;
	}

	/**
	 * Returns 0 when no view is attached.
	 */
	public int getCurPage() {
		int pageNum = 0;
		if(this.renderView != null) {
			pageNum = this.renderView.getPageNum();
		}
		return pageNum;
	}

	public int getDoubleTapZoomLevel() {
		return this.doubleTapZoomLevel;
	}

	/**
	 * Lists the page's image blocks with view rects, using reflow coordinates in reading view. The
	 * index assigned here is the same ordinal that createPageRects and Image.getBitmap count, so
	 * it names the same block in all three. Returns null with no view or no blocker.
	 */
	public Vector<Image> getImages(int pageNum) {
		Vector<Image> images = null;
		if(this.renderView != null) {
			Blocker blocker = pdfRender.getBlocker(pageNum);
			if(blocker != null) {
				boolean readMode = this.renderView.isReadingView();
				int index = 0;
				images = new Vector<Image>();
				XYRect unitRect = new XYRect();
				for(Enumeration e = blocker.getBlocks().elements(); e.hasMoreElements(); ) {
					BlockObj b = (BlockObj)e.nextElement();
					if(b.type == 2) { // image block
						if(readMode) {
							unitRect.x = b.reflowXBegin;
							unitRect.y = b.reflowYBegin;
							unitRect.width = b.reflowXEnd - b.reflowXBegin;
							unitRect.height = b.reflowYEnd - b.reflowYBegin;
						}
						else {
							unitRect.x = b.xBegin;
							unitRect.y = b.yBegin;
							unitRect.width = b.xEnd - b.xBegin;
							unitRect.height = b.yEnd - b.yBegin;
						}
						Rect viewRect = this.renderView.getScreenRect(pageNum, unitRect);
						images.add(new Image(pageNum, index++, viewRect));
					}
				}
			}
		}
		return images;
	}

	public int getLandscapeZoomLevel() {
		return this.landscapeZoomLevel;
	}

	public int getMaxZoomLevel() {
		return this.maxZoomLevel;
	}

	public int getMinZoomLevel() {
		return this.minZoomLevel;
	}

	/**
	 * Height in centipoints, truncated to int, and 0 with no engine open. A NullPointerException
	 * from the dimension lookup is reported as BadPageNumException.
	 */
	public int getPageHeight(int pageNum) throws BadPageNumException {
		int height = 0;
		if(this.pdfRender != null)
		{
			try {
				double height_ = this.pdfRender.getPageDimensions(pageNum, CENTIPOINT, CENTIPOINT).height;
				height = (int) height_;
			} catch (NullPointerException npe) {
				throw new BadPageNumException ();
			}
		}
		return height;
	}

	/**
	 * Same as getPageHeight, but for the width.
	 */
	public int getPageWidth(int pageNum) throws BadPageNumException {
		int width = 0;
		if(this.pdfRender != null)
		{
			try {
				double width_ = this.pdfRender.getPageDimensions(pageNum, CENTIPOINT, CENTIPOINT).width;
				width = (int) width_;
			} catch (NullPointerException npe) {
				throw new BadPageNumException ();
			}
		}
		return width;
	}

	public int getPenColor() {
		return this.penColor;
	}

	public int getPenMode() {
		return this.penMode;
	}

	public int getPenWidth() {
		return this.penWidth;
	}

	public int getPortraitZoomLevel() {
		return this.portraitZoomLevel;
	}

	/**
	 * Expects one of the PROP_* keys. Returns null when no document is open.
	 */
	public GregorianCalendar getPropDate(String name) {
		return this.pdfRender != null ? this.pdfRender.getInfoDate(name) : null;
	}

	public String getPropString(String name) {
		return this.pdfRender != null ? this.pdfRender.getInfoString(name) : null;
	}

	/**
	 * Maps view coordinates to a page point, then tests for an image first and text second, so an
	 * image under the point wins over text.
	 */
	public int getSelectType(int pageNum, int x, int y) {
		int selectType = PDFLib.SELECT_NONE;
		if(this.renderView != null) {
			boolean readMode = this.renderView.isReadingView();
			Point p = this.renderView.getPagePoint(pageNum, x, y);
			if(this.pdfRender.getImageBlockObjFromPoint(p, readMode, pageNum) != null) {
				selectType = PDFLib.SELECT_IMAGE;
			}
			else {
				if(this.pdfRender.isTextAtPoint(p, readMode, pageNum)) {
					selectType = PDFLib.SELECT_TEXT;
				}
			}
		}
		return selectType;
	}

	/**
	 * Passes no observer, so unlike search this text load cannot be cancelled or timed out.
	 */
	public String getText(int pageNum) {
		String text = null;
		if(this.pdfRender != null) {
			text = this.pdfRender.loadPageText(pageNum, null);
		}
		return text;
	}

	/**
	 * Package-private: the popup bar buttons are read by code in this package only.
	 */
	int[] getTextSelectPopupBarButtons() {
		return this.textSelectPopupBarButtons;
	}

	public int getTotalPages() {
		return this.pdfRender != null ? this.pdfRender.getNumPages() : 0;
	}

	/**
	 * Returns the view level as a percentage, or -1 when no view or render context exists. Levels
	 * are stored times 100, so a stored 15000 yields 150. Page-mode codes 0 to 3 are the fit modes
	 * and are resolved to their actual zoom first. These internal codes differ from the public
	 * VIEW_LEVEL_* constants 1 to 4.
	 */
	public int getViewLevel() {
		int viewLevel = -1;
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			if(renderState != null && renderState.rc != null) {
				if(this.renderView.isReadingView()) {
					viewLevel = renderState.readingLevel / 100;
				}
				else {
					int zoomLevel = renderState.zoomLevel;
					if(zoomLevel == 0) { // fit page
						zoomLevel = renderState.rc.calcFitPageZoomLevel();
					}
					else if(zoomLevel == 1) { // fit width
						zoomLevel = renderState.rc.calcFitWidthZoomLevel();
					}
					else if(zoomLevel == 2) { // fit height
						zoomLevel = renderState.rc.calcFitHeightZoomLevel();
					}
					else if(zoomLevel == 3) { // fit portrait
						zoomLevel = renderState.rc.calcFitPortraitZoomLevel();
					}
					viewLevel = zoomLevel / 100;
				}
			}
		}
		return viewLevel;
	}

	/**
	 * Returns -1 when no view is attached.
	 */
	public int getViewMode() {
		int viewMode = -1;
		if(this.renderView != null) {
			viewMode = this.renderView.isReadingView() ? VIEW_MODE_REFLOW : VIEW_MODE_PAGE;
		}
		return viewMode;
	}

	/**
	 * Scrolls the view to the annotation's first page rect only. Centipoints are divided by 24, so
	 * left 2400 becomes 100. The annotation must have at least one page rect: one built from an
	 * empty vector has null pageRects.
	 */
	public void goToAnnotation(Annotation annotation) {
		if(this.renderView != null) {
			int pageNum = annotation.getPageNum();
			Rect r = annotation.getPageRects().firstElement(); // we only handle the first rect for now
			XYRect xyRect = new XYRect(	r.left * USER_DPI / CENTIPOINT,
										r.top * USER_DPI / CENTIPOINT,
										r.width() * USER_DPI / CENTIPOINT,
										r.height() * USER_DPI / CENTIPOINT);
			int locationType = 7;
			if(annotation.getType() == Annotation.TYPE_TEXT) {
				locationType = 4;
			}
			else if(annotation.getType() == Annotation.TYPE_IMAGE) {
				locationType = 1;
			}
			this.renderView.gotoLocation(pageNum, locationType, xyRect, 0, true); 
		}
	}

	/**
	 * Kind 4 is handled as a URI, and a LinkGoTo action as a go-to; other or missing actions do
	 * nothing. A page number of 0 or less means nothing happens.
	 */
	public void goToBookmark(Bookmark bookmark) {
		if(this.renderView != null) {
			LinkAction action = bookmark.oi.getAction();
			if (action != null && action.getKind() == LinkAction.actionURI) // URI link
			{
				String uri = ((LinkURI)action).getURI();
				// A null return from verifyURIScheme means the URI is not opened.
				uri = Utils.verifyURIScheme(uri);
				if (uri != null)
					this.renderView.gotoURI(uri);
			}
			else if (action instanceof LinkGoTo) {
				LinkGoTo linkGoTo = (LinkGoTo) action;
				LinkTarget target = new LinkTarget(linkGoTo, this.pdfRender);
				if(target.isValid()) {
					int pageNum = target.getPageNum();
					if(pageNum > 0) {
						XYPoint scrollPoint = target.getScrollPoint();
						this.renderView.gotoLocation(pageNum, 9, scrollPoint, 0, true);
					}
				}
			}
		}
	}

	/**
	 * Takes x and y in page centipoints, sets them as the view's location, then scrolls and
	 * redraws. The render state must already exist, since it is not null-checked.
	 */
	public void goToLocation(int x, int y) {
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			XYPoint scrollPoint = new XYPoint(x * USER_DPI / CENTIPOINT, y * USER_DPI / CENTIPOINT);
			renderState.location.set(6, scrollPoint, 0);
			this.renderView.scrollToLocation();
			this.renderView.invalidate();
		}
	}

	/**
	 * While the document is still pending, only the page number is recorded in the render state
	 * for later use. Otherwise the view navigates at once.
	 */
	public void goToPage(int pageNum) {
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			if(renderState.docPending) {
				renderState.pageNum = pageNum;
			}
			else {
				this.renderView.gotoPage(pageNum, null, true, false, true);
			}
		}
	}

	public void goToReflow(int direction) {
		if(this.renderView != null) {
			this.renderView.scrollScreenful(direction == REFLOW_NEXT, false);
		}
	}

	/**
	 * Encodes the result as "index:keyword", for example index 3 with keyword "pdf" gives "3:pdf".
	 * The index is the match ordinal that search assigned on that page. The highlight colour is
	 * set before navigating.
	 */
	public void goToSearchResult(SearchResult result, int highlightColor) {
		if(this.renderView != null) {
			this.renderView.setFindColor(highlightColor);
			String txtLctnItem = Integer.toString(result.getIndex()) + ":" + result.getKeyword();
			this.renderView.gotoLocation(result.getPageNum(), 2, txtLctnItem, 0, false);
		}
	}

	public boolean isAnimatedPageTurningEnabled() {
		return this.animatedPageTurningEnabled;
	}

	public boolean isAutoOrientationPageFittingEnabled() {
		return this.autoOrientationPageFittingEnabled;
	}

	/**
	 * Returns false when no engine is open.
	 */
	public boolean isPageCached(int pageNum) {
		boolean cached = false;
		if(this.pdfRender != null) {
			cached = this.pdfRender.isPageCached(pageNum);
		}
		return cached;
	}

	public boolean isPopupBarVisible() {
		boolean popupBarVisible = false;
		if(this.renderView != null) {
			popupBarVisible = this.renderView.isPopupBarVisible();
		}
		return popupBarVisible;
	}

	public boolean isTextSelected() {
		boolean textSelected = false;
		if(this.renderView != null) {
			textSelected = this.renderView.isTextSelected();
		}
		return textSelected;
	}

	/**
	 * Converts centipoint rects to 300 DPI, lets the engine adjust them for text or image in the
	 * current view mode, then maps them to screen rects. Other types use the rects unchanged. The
	 * result is empty with no view or when the engine returns nothing.
	 */
	public Vector<Rect> mapRectsToView(int pageNum, Vector<Rect> pageRects, int type) {
		Vector<Rect> viewRects = new Vector<Rect>();
		if(this.renderView != null) {
			// map page rects from centipoint to DPI
			Vector<XYRect> xyRects = new Vector<XYRect>(pageRects.size());
			for(Enumeration e = pageRects.elements(); e.hasMoreElements(); ) {
				Rect r = (Rect)e.nextElement();
				XYRect xyRect = new XYRect(	r.left * USER_DPI / CENTIPOINT,
											r.top * USER_DPI / CENTIPOINT,
											r.width() * USER_DPI / CENTIPOINT,
											r.height() * USER_DPI / CENTIPOINT);
				xyRects.add(xyRect);
			}
			// get page rects
			PageRect pageRect;
			if(type == Annotation.TYPE_TEXT) {
				boolean textWASelect = false;
				boolean readMode = this.renderView.isReadingView();
				pageRect = this.pdfRender.getPageRectFromTextRects(xyRects, textWASelect, readMode, pageNum);
			}
			else if(type == Annotation.TYPE_IMAGE) {
				boolean readMode = this.renderView.isReadingView();
				pageRect = this.pdfRender.getPageRectFromImageRects(xyRects, readMode, pageNum);
			}
			else {
				pageRect = new PageRect(xyRects, 1);
			}
			// populate selections array with view selection
			if(pageRect != null && pageRect.rects != null) {
				for(Enumeration e = pageRect.rects.elements(); e.hasMoreElements(); ) {
					XYRect xyRect = (XYRect)e.nextElement();
					Rect viewRect = this.renderView.getScreenRect(pageNum, xyRect);
					viewRects.add(viewRect);
				}
			}
		}
		return viewRects;
	}

	/**
	 * Returns null when no view is attached.
	 */
	public Point mapViewToPoint(int pageNum, int viewX, int viewY) {
		Point p = null;
		if(this.renderView != null) {
			p = this.renderView.getPagePoint(pageNum, viewX, viewY);
		}
		return p;
	}

	/**
	 * Opens without a view: the engine is created with zero sizes and renderView stays null.
	 * Methods guarded only by the engine check work, while view-dependent ones return their
	 * defaults.
	 */
	public void openDocument(RandomAccessFile randomAccessFile, String password)
		throws BadCatalogException, DamagedException, EncryptedException, OpenFileException, Exception, OutOfMemoryError {
		// minimal functionality for direct retrieval of document properties (no view must be associated with instance)
		final ColorMode colorMode = new ColorMode();
		this.pdfRender = new CpdfRender(0, 0, 0, 0, false, colorMode);
		this.pdfRender.loadFile(randomAccessFile, password, null);
	}
	
	public void openDocument(Uri uri, String password)
		throws BadCatalogException, DamagedException, EncryptedException, OpenFileException, Exception, OutOfMemoryError {
		// minimal functionality for direct retrieval of document properties (no view must be associated with instance)
		final ColorMode colorMode = new ColorMode();
		this.pdfRender = new CpdfRender(0, 0, 0, 0, false, colorMode);
		// Only the URI's path is given to the engine, so the URI must point to a local file path.
		this.pdfRender.loadFile(uri.getPath(), password, null);
	}

	/**
	 * The callback and view are stored before the view opens the file, and the engine comes back
	 * from the view. The background colour and drawable set beforehand are passed in for first
	 * use.
	 */
	public void openDocument(Callback callback, RandomAccessFile randomAccessFile, String password, RenderView renderView, int width, int height) 
			throws BadCatalogException, DamagedException, EncryptedException, OpenFileException, Exception, OutOfMemoryError {
		this.callback = callback;
		this.renderView = renderView;
		this.pdfRender =  this.renderView.openDocument(this, callback, randomAccessFile, null, password, width, height, this.backgroundColor, this.backgroundDrawable);
	}

	public void openDocument(Callback callback, Uri uri, String password, RenderView renderView, int width, int height)
		throws BadCatalogException, DamagedException, EncryptedException, OpenFileException, Exception, OutOfMemoryError {
		this.callback = callback;
		this.renderView = renderView;
		// Exactly one source is given to the view: a null file here, and a null URI in the other
		// overload.
		this.pdfRender =  this.renderView.openDocument(this, callback, null, uri, password, width, height, this.backgroundColor, this.backgroundDrawable);
	}
	
	/**
	 * Drives the view's interactive find forward or backward. A null keyword only updates the
	 * highlight colour.
	 */
	public void search(String keyword, boolean forward, int highlightColor) {
		if(this.renderView != null) {
			this.renderView.setFindColor(highlightColor);
			FindManager findManager = this.renderView.getFindManager();
			if(keyword != null) {
				if(forward) {
					findManager.findNext(keyword);
				}
				else {
					findManager.findPrev(keyword);
				}
			}
		}
	}

	/**
	 * Finds every case-insensitive literal match of keyword in one page's text and gives each its
	 * surrounding sentence as context. A timeout in milliseconds of 0 or less means no time limit.
	 */
	public Vector<SearchResult> search(final String keyword, int pageNum, final int timeout) {
		final long startTime = System.currentTimeMillis();
		final Vector<SearchResult> results = new Vector<SearchResult>();
		if(this.pdfRender != null && keyword != null) {
			this.searchCancelled = false;
			String pageText = this.pdfRender.loadPageText(pageNum, new PDFObserver() {
				@SuppressWarnings("synthetic-access")
				public boolean pdfCancelled() {
					boolean cancelled = false;
					if(PDFLib.this.searchCancelled) {
						cancelled = true;
					}
					else if(timeout > 0) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						if(elapsedTime >= timeout) {
							cancelled = true;
						}
					}
					// When cancelled by cancelSearch or by the timeout, any results collected so
					// far are cleared.
					if(cancelled) {
						results.removeAllElements();
					}
					return cancelled;
				}
				public void pdfUpdate(int code, int value) {
				}
			});
			if(pageText != null) {
				BreakIterator boundary = BreakIterator.getSentenceInstance();
				boundary.setText(pageText);
				// LITERAL makes regex characters in the keyword match as plain text.
				int flags = Pattern.CASE_INSENSITIVE | Pattern.LITERAL;
				Matcher matcher = Pattern.compile(keyword, flags).matcher(pageText);
				int i = 0;
				while(matcher.find()) {
					int start, end;
					// Shrinking the match by one character at each end keeps a sentence boundary
					// that sits right at the match from pulling in a neighbouring sentence. In
					// "Hello world. Pdf is here." the match "Pdf" is at 13 to 16. preceding(14)
					// gives 13 and following(15) gives 25, so the context is "Pdf is here.",
					// whereas preceding(13) would have returned 0.
					if(keyword.length() >= 3) { // scan a sub-word for context
						start = matcher.start() + 1;
						end = matcher.end() - 1;
					}
					else { // scan the whole word for context
						start = matcher.start();
						end = matcher.end();
					}
					int previous = boundary.preceding(start);
					if(previous == BreakIterator.DONE) {
						previous = 0;
					}
					int next = boundary.following(end);
					if(next == BreakIterator.DONE) {
						next = pageText.length();
					}
					// offset is where the match starts inside the context. Each leading character
					// removed by trim lowers it by one, so "  Pdf is" with offset 2 becomes "Pdf
					// is" with offset 0. Trimming only at the end leaves offset unchanged.
					int offset = matcher.start() - previous;
					String result = pageText.substring(previous, next);
					String trimResult = result.trim();
					if(trimResult.length() < result.length()) {
						char ch = trimResult.charAt(0);
						int j = 0;
						while(ch != result.charAt(j)) {
							offset--;
							j++;
						}
					}
					results.add(new SearchResult(keyword, pageNum, i++, trimResult, offset));
				}
			}
		}
		return results;
	}

	// allowed selectType values are SELECT_NONE, SELECT_IMAGE and SELECT_TEXT
	public void select(int selectType) {
		if(this.renderView != null) {
			if(selectType == SELECT_NONE) {
				this.renderView.cancelSelection(true);
			}
			else if(selectType == SELECT_IMAGE) {
				this.renderView.startSelection(3);
			}
			else if(selectType == SELECT_TEXT) {
				this.renderView.startSelection(4);
			}
		}
	}

	public void setAnimatedPageTurningEnabled(boolean enabled) {
		this.animatedPageTurningEnabled = enabled;
	}
	
	/**
	 * The layout is recomputed only when the value actually changes.
	 */
	public void setAutoOrientationPageFittingEnabled(boolean enabled) {
		if(this.autoOrientationPageFittingEnabled != enabled) {
			this.autoOrientationPageFittingEnabled = enabled;
			if(this.renderView != null) {
				this.renderView.updateLayout();
			}
		}
	}
	
	/**
	 * The value is always stored. It reaches the view only once the render context exists, and
	 * reset(true) plus invalidate make the view redraw with it.
	 */
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			if(renderState != null && renderState.rc != null) { // view is ready to receive background color/drawable
				renderState.rc.setBackColor(this.backgroundColor);
				renderState.rc.reset(true);
				this.renderView.invalidate();
			}
		}
	}

	/**
	 * Follows the same store-then-push rule as setBackgroundColor.
	 */
	public void setBackgroundDrawable(Drawable d) {
		this.backgroundDrawable = d;
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			if(renderState != null && renderState.rc != null) { // view is ready to receive background color/drawable
				renderState.rc.setBackDrawable(this.backgroundDrawable);
				renderState.rc.reset(true);
				this.renderView.invalidate();
			}
		}
	}

	/**
	 * Follows the same store-then-push rule. The stored value is also what getBitmap paints over
	 * its renders.
	 */
	public void setColorFilter(int color) {
		this.colorFilter = color;
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			if(renderState != null && renderState.rc != null) {
				renderState.rc.setColorFilter(this.colorFilter);
				renderState.rc.reset(true);
				this.renderView.invalidate();
			}
		}
	}

	/**
	 * This setter and the zoom setters below clamp percentages through validateZoomLevel and keep
	 * fit constants as they are.
	 */
	public void setDoubleTapZoomLevel(int doubleTapZoomLevel) {
		this.doubleTapZoomLevel = validateZoomLevel(doubleTapZoomLevel);
	}

	public void setLandscapeZoomLevel(int landscapeZoomLevel) {
		this.landscapeZoomLevel = validateZoomLevel(landscapeZoomLevel);
	}

	public void setMaxZoomLevel(int maxZoomLevel) {
		this.maxZoomLevel = validateZoomLevel(maxZoomLevel);
	}

	public void setMinZoomLevel(int minZoomLevel) {
		this.minZoomLevel = validateZoomLevel(minZoomLevel);
	}

	public void setPenColor(int color) {
		this.penColor = color;
	}

	/**
	 * Uses the view without a null check, so it must be called after opening with a view. Draw
	 * mode and selection are cleared first so the previous mode cannot stay active. Erase sets the
	 * same draw mode as draw, even in reading view, where draw does nothing.
	 */
	public void setPenMode(int mode) {
		this.penMode = mode;
        this.renderView.setDrawMode(0); // clear any existing draw pen
        this.renderView.cancelSelection(false); // clear any existing selection
		if(this.penMode == PEN_MODE_TEXT) {
	        this.renderView.startSelection(4);
		}
		else if (this.penMode == PEN_MODE_DRAW) {
			if(!this.renderView.isReadingView()) { // drawing is not allowed in reflow view 
	        	this.renderView.setDrawMode(2);
			}
		}
		else if (this.penMode == PEN_MODE_ERASE) {
        	this.renderView.setDrawMode(2);
		}
	}

	public void setPenWidth(int width) {
		this.penWidth = width;
	}

	public void setPortraitZoomLevel(int portraitZoomLevel) {
		this.portraitZoomLevel = validateZoomLevel(portraitZoomLevel);
	}

	public void setTextSelectPopupBarButtons(int[] buttons) {
		if(buttons != null) {
			// Copies the array so later changes to the caller's array have no effect here.
			this.textSelectPopupBarButtons = buttons.clone();
		}
		else {
			this.textSelectPopupBarButtons = null;
		}
	}

	// viewMode can be VIEW_MODE_PAGE or VIEW_MODE_REFLOW
	// viewLevel can be VIEW_LEVEL_FIT_PAGE, VIEW_LEVEL_FIT_WIDTH, VIEW_LEVEL_FIT_HEIGHT, VIEW_LEVEL_FIT_PORTRAIT, or zoom level
	// viewAlign can be VIEW_ALIGN_LEFT, VIEW_ALIGN_HCENTER, or VIEW_ALIGN_RIGHT
	public void setView(int viewMode, int viewLevel, int viewAlign) {
		if(this.renderView != null) {
			RenderState renderState = this.renderView.getRenderState();
			if(renderState != null) {
				boolean readMode = false;
				int zoomLevel = 0;
				// Any mode other than VIEW_MODE_PAGE is treated as reflow. In reflow the fit
				// constants pass through validation unchanged, so VIEW_LEVEL_FIT_PAGE becomes zoom
				// 100.
				if(viewMode != VIEW_MODE_PAGE) {
					readMode = true;
					zoomLevel = validateZoomLevel(viewLevel) * 100;
				}
				else { // page mode
					if(viewAlign == VIEW_ALIGN_LEFT) {
						viewAlign = 1;
					}
					else if(viewAlign == VIEW_ALIGN_HCENTER) {
						viewAlign = 2;
					}
					else {
						viewAlign = 4;
					}
					// Fit page is stored as code 0. It is replaced by the computed fit-page zoom
					// for the current page when the render context exists and a page is showing.
					// The other fit modes become codes 1 to 3.
					if(viewLevel == VIEW_LEVEL_FIT_PAGE) {
						zoomLevel = 0;
						if(renderState.rc != null && getCurPage() > 0) {
							zoomLevel = renderState.rc.calcFitPageZoomLevel(getCurPage());
						}
					}
					else if(viewLevel == VIEW_LEVEL_FIT_WIDTH) {
						zoomLevel = 1;
					}
					else if(viewLevel == VIEW_LEVEL_FIT_HEIGHT) {
						zoomLevel = 2;
					}
					else if(viewLevel == VIEW_LEVEL_FIT_PORTRAIT) {
						zoomLevel = 3; 
					}
					else {
						zoomLevel = validateZoomLevel(viewLevel) * 100;
					}
				}
				// While the document is pending, the settings are only stored in the render state.
				// Otherwise they are applied right away, and if there is no render context yet,
				// nothing is applied.
				if(renderState.docPending) {
					renderState.alignment = viewAlign;
					renderState.readMode = readMode;
					renderState.zoomLevel = zoomLevel;
				}
				else {
					if(renderState.rc != null) {
						renderState.rc.setAlignment(viewAlign);
						this.renderView.calcView(readMode, zoomLevel, null, 0);
						this.renderView.invalidate();
					}
				}				
			}
		}
	}

	/**
	 * Keeps the four fit constants unchanged and clamps any other value to 25 to 400: 10 becomes
	 * 25, 500 becomes 400, 3 stays 3. The minZoomLevel and maxZoomLevel fields are not used here.
	 */
	private int validateZoomLevel(int viewLevel) {
		if(	viewLevel != VIEW_LEVEL_FIT_PAGE &&
			viewLevel != VIEW_LEVEL_FIT_WIDTH &&
			viewLevel != VIEW_LEVEL_FIT_HEIGHT &&
			viewLevel != VIEW_LEVEL_FIT_PORTRAIT) {
			if(viewLevel < 25) {
				viewLevel = 25;
			}
			else if(viewLevel > 400) {
				viewLevel = 400;
			}
		}
		return viewLevel;
	}

	/**
	 * Converts the centipoint rect to 300 DPI, so 7200 by 7200 becomes 300 by 300, and asks the
	 * view to zoom to it.
	 */
	public void zoom(Rect pageRect) {
		if(this.renderView != null) {
			XYRect xyRect = new XYRect(pageRect.left * USER_DPI / CENTIPOINT,
										pageRect.top * USER_DPI / CENTIPOINT,
										pageRect.width() * USER_DPI / CENTIPOINT,
										pageRect.height() * USER_DPI / CENTIPOINT);
			this.renderView.performZoom(xyRect);
		}
	}

	/**
	 * Requests the page and then waits on this object's monitor. wait releases the monitor so
	 * pdfUpdate can enter, clear loadingPage and notify. The loop goes back to waiting if woken
	 * while the flag is still set. Any exception, including an interrupt, ends the wait silently,
	 * and the page objects are fetched anyway.
	 */
	@SuppressWarnings("rawtypes")
	private Vector loadPage(int pageNum, int width, int height, boolean landscape, boolean enableMemProtect)
	{
		synchronized (this)
		{
			try
			{
				loadingPage = true;
				pdfRender.loadPdfPage(pageNum, USER_DPI, USER_DPI, USER_DPI, USER_DPI, width, height, landscape, false, enableMemProtect);
				// wait until pdfUpdate reports that the page is finished
				while (loadingPage) wait();
			} catch (Exception xe) {
			}
		}
		return pdfRender.getObjs(pageNum, landscape);
	}

	//
	// Implementation for PDFObserver.
	//
	public boolean pdfCancelled() {
		return false;
	}

	/**
	 * Codes other than 15, 5 and 14 are ignored.
	 */
	public void pdfUpdate(int code, int value) {
		// page loading finished, failed or was aborted
		if (code == 15 || code == 5 || code == 14) {
			synchronized(this)
			{
				loadingPage = false;
				this.notify();
			}
		}
	}

	/**
	 * Wraps an outline item. Instances are made only by getBookmarks, so oi comes from the
	 * engine's outline.
	 */
	public class Bookmark {
		private OutlineItem oi;
		private Bookmark(OutlineItem oi) {
			this.oi = oi;
		}
		/**
		 * Returns 0 unless the item has a valid go-to action whose target page is positive.
		 */
		public int getPageNum() {
			int pageNum = 0;
			if(pdfRender != null)
			{
				LinkAction action = this.oi.getAction();
				if (action != null && action.getKind() == LinkAction.actionGoTo) // go-to link
				{
					LinkGoTo linkGoTo = (LinkGoTo) action;
					LinkTarget linkTarget = new LinkTarget(linkGoTo, pdfRender);
					if (linkTarget.isValid())
					{
						int p = linkTarget.getPageNum();
						if (p > 0) pageNum = p;
					}
				}
			}
				
			return pageNum;
		}
		public String getTitle() {
			return this.oi.getTitle();
		}
		public boolean hasKids(Bookmark bookmark) {
			return this.oi.hasKids();
		}
	}

	/**
	 * One entry from getCharacters. viewRect is a copy, and it is null for separators and for
	 * characters with no reflow position in reading view.
	 */
	public class Character {
		private int pageNum;
		private int index;
		private char value;
		private Rect viewRect;
		private Character(int pageNum, int index, char value, Rect viewRect) {
			this.pageNum = pageNum;
			this.index = index;
			this.value = value;
			if(viewRect != null) {
				this.viewRect = new Rect(viewRect);
			}
		}
		public int getPageNum() {
			return this.pageNum;
		}
		public int getIndex() {
			return this.index;
		}
		public char getValue() {
			return this.value;
		}
		public Rect getViewRect() {
			return this.viewRect;
		}
	}

	/**
	 * One image block from getImages, identified by its ordinal among the page's image blocks.
	 */
	public class Image {
		private int pageNum;
		private int index;
		private Rect viewRect;
		private Image(int pageNum, int index, Rect viewRect) {
			this.pageNum = pageNum;
			this.index = index;
			if(viewRect != null) {
				this.viewRect = new Rect(viewRect);
			}
		}
		public int getPageNum() {
			return this.pageNum;
		}
		public int getIndex() {
			return this.index;
		}
		public Rect getViewRect() {
			return this.viewRect;
		}
		/**
		 * Walks the image blocks in the same order getImages used and stops at the one with the
		 * same ordinal. It returns the first image's bitmap when the block starts with an image
		 * collection that has encoded data, and null otherwise.
		 */
		public Bitmap getBitmap() {
			Bitmap bitmap = null;

			Blocker blocker = pdfRender.getBlocker(pageNum);
			if(blocker != null) {
				int index_ = 0;
				for(Enumeration eblks = blocker.getBlocks().elements(); eblks.hasMoreElements(); ) {
					BlockObj b = (BlockObj)eblks.nextElement();
					if((b.type == 2)) { // image block
						if(this.index == index_) {
							Object obj = b.objs.firstElement();
							if(obj instanceof ImageColl) {
								ImageObj imageObj = ((ImageColl)obj).imageObjs.firstElement();
								// this is the image we want
								if(imageObj.encImgObj != null) {
									bitmap = imageObj.encImgObj.getBitmap();	
								}
							}
							break;
						}
						++index_;
					}
				}
			}

			return bitmap;
		}
	}

	/**
	 * One match from search: text is the trimmed sentence context, offset is where the match
	 * starts in it, and index is the match's ordinal on the page, used by goToSearchResult.
	 */
	public class SearchResult {
		private String keyword;
		private int pageNum;
		private int index;
		private String text;
		private int offset;
		private SearchResult(String keyword, int pageNum, int index, String text, int offset) {
			this.keyword = keyword;
			this.pageNum = pageNum;
			this.index = index;
			this.text = text;
			this.offset = offset;
		}
		public String getKeyword() {
			return this.keyword;
		}
		public int getPageNum() {
			return this.pageNum;
		}
		public int getIndex() {
			return this.index;
		}
		public String getText() {
			return this.text;
		}
		public int getOffset() {
			return this.offset;
		}
	}
	
}
