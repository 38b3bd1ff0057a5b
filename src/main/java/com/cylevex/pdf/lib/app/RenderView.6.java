package com.cylevex.pdf.lib.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Enumeration;
import java.util.Vector;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback,
TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener,
CpdfRender.UIThreadRunner {

	private Resources res;

	private RenderState rs;

	public PDFLib pdfLib;

	public PDFLib.Callback pdfLibCallback;

	private boolean linksEnabled;

	private int activeLink = -1;
	private boolean activeLinkPressed;

	private LinkRects linkRects = new LinkRects();

	private Thread calcLinksThread;

	private ToolBar toolBar;
	private PopupBar popupBar;
	private FindBar findBar;

	private boolean pageTurnEnabled = false;
	private int selectionMode = 0;

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (isTTSActive(true)) {
			return true;
		}
		if (rs != null && rs.docLoaded) {
			// Trackball MOVE deltas are small; scale them up so the trackball
			// is useful for scrolling, link navigation and selection.
			int dx = (int) (event.getX() * event.getXPrecision());
			int dy = (int) (event.getY() * event.getYPrecision());
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// In selection modes 6 and 7 the trackball moves the selection cursor instead of
				// scrolling or following links.
				if (selectionMode == 6 || selectionMode == 7) {
					moveSelectionCursor(dx, dy);
					return true;
				} else {
					if (!activateLinkOnNonTouchEvent(event.getX(), event.getY())) {
						int scrdx, scrdy;
						// Ignore aspect ratio, just use shortest screen
						// dimension
						scrdx = scrdy = Math.min(getClientWidth(),
								getClientHeight()) / 20;
						dx *= scrdx;
						dy *= scrdy;
						scrollDelta(dx, dy, 6);
					}
					return true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN
					&& (selectionMode == 6 || selectionMode == 7)) {
				clickSelectionCursor();
				return true;
			}
		}
		return super.onTrackballEvent(event);
	}

	protected int computeHorizontalScrollExtent() {
		return getClientWidth();
	}

	protected int computeHorizontalScrollOffset() {
		if (rs != null) {
			return rs.scroll.x;
		} else {
			return 0;
		}
	}

	protected int computeHorizontalScrollRange() {
		// Report no range until a document and render context exist.
		if (rs == null || !rs.docLoaded
				|| rs.rc == null) {
			return 0;
		}
		return rs.rc.getScrollRange().x;
	}
 
	protected int computeVerticalScrollExtent() {
		return getClientHeight();
	}

	protected int computeVerticalScrollOffset() {
		if (rs != null) {
			return rs.scroll.y;
		} else {
			return 0;
		}
	}

	protected int computeVerticalScrollRange() {
		if (rs == null || !rs.docLoaded
				|| rs.rc == null) {
			return 0;
		}
		return rs.rc.getScrollRange().y;
	}

	private boolean isOverlayingScrollBars() {
		return true;
	}

	private void setPageNumControl(TextView edit) {
		if (edit != null) {
			edit.setVisibility(View.GONE);
		}
	}

	private FindBar getFindBar() {
		return findBar;
	}

	private void setFindBar(FindBar control) {
		if (control != null) {
			findBar = control;
			findBar.init(this);
		}
	}

	private ToolBar getToolBar() {
		return toolBar;
	}

	private void setToolBar(ToolBar control) {
		toolBar = control;
		toolBar.zoomControls
				.setOnZoomInClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toolBar.show(true);
						zoomIn();
					}
				});
		toolBar.zoomControls
				.setOnZoomOutClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toolBar.show(true);
						zoomOut();
					}
				});
	}

	private void updateZoomControls() {
		if (toolBar != null) {
			// A result of -1 from getNewViewLevel means there is no further level, so that button
			// is disabled.
			toolBar.zoomControls.setIsZoomInEnabled(getNewViewLevel(-1, true) != -1);
			toolBar.zoomControls.setIsZoomOutEnabled(getNewViewLevel(-1, false) != -1);
		}
	}

	private boolean activateLinkOnNonTouchEvent(float x, float y) {
		if (linkRects.haveLinks()) {
			if (!rs.readMode) {
				// landscape arrow keys translate to portrait x,y
				if (rs.rotation == 90) {
					float tmp = y;
					y = -x;
					x = tmp;
				} else if (rs.rotation == 180) {
					x = -x;
					y = -y;
				} else if (rs.rotation == 270) {
					float tmp = x;
					x = -y;
					y = tmp;
				}
			}
			// 1 = left, 2 = up, 3 = right, 4 = down
			int direction;
			// A tie (|x| == |y|) is treated as vertical.
			if (Math.abs(x) > Math.abs(y)) {
				direction = x < 0 ? 1 : 3;
			} else {
				direction = y < 0 ? 2 : 4;
			}
			// select link closest to current position
			int link = getNextVisibleLink(activeLink, direction);
			if (link != -1) {
				activeLink = link;
				activeLinkPressed = false;
				invalidate();
				return true;
			}
		}
		return false;
	}

	public void calcLinks() {
		// The running thread clears calcLinksThread in finally, so a later call can start again.
		// If getLinkRects throws, pageLinkRected stays false and the next call retries.
		boolean doCalcLinks = linksEnabled && rs.pageLinkified
				&& !rs.pageLinkRected;
		if (doCalcLinks && calcLinksThread == null) {
			// Old rects are dropped before the thread starts, so the previous page's links are
			// never hit-tested against the new page.
			linkRects.setRects(null);
			calcLinksThread = new Thread() {
				public void run() {
					try {
						Vector<PageRect> linkRects = rs.pdfRender
								.getLinkRects(rs.readMode,
										rs.pageNum);
						RenderView.this.linkRects.setRects(linkRects);
						if (RenderView.this.linkRects.haveLinks()
								&& activeLink != -1) {
							rs.ph.pdfUpdate(18, rs.pageNum);
						}
						rs.pageLinkRected = true;
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
					} finally {
						calcLinksThread = null;
					}
				}
			};
			calcLinksThread.start();
		}
	}

	private void drawLink(Canvas canvas, int linkIndex, boolean isActive) {
		if (linkRects.haveLinks() && linkIndex != -1) {
			PageRect rect = linkRects.getRect(linkIndex);
			drawPageRect(canvas, rect, 15169825, isActive);
		}
	}

	private int getFirstVisibleLink() {
		if (linkRects.haveLinks()) {
			int n = linkRects.size();
			for (int i = 0; i < n; i++) {
				if (isLinkVisible(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	private int getLinkFromEvent(MotionEvent event) {
		if (rs.rc != null) {
			float x = event.getX();
			float y = event.getY();
			Matrix matrix = getMatrix(rs.pageNum);
			RectF rectF = new RectF();
			// Overlapping links resolve to the lowest index.
			for (int i = getFirstVisibleLink(); i != -1; i = getNextVisibleLink(i)) {
				PageRect pageRect = linkRects.getRect(i);
				Enumeration<XYRect> enm = pageRect.rects.elements();
				while (enm.hasMoreElements()) {
					XYRect pageRect1 = (XYRect) enm.nextElement();
					matrix.mapRect(rectF, pageRect1.getRectF());
					if (rectF.contains(x, y)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	private int getNextVisibleLink(int linkIndex) {
		if (linkRects.haveLinks() && linkIndex != -1) {
			int n = linkRects.size();
			for (int i = linkIndex + 1; i < n; i++) {
				if (isLinkVisible(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Directions are 1 left, 2 up, 3 right, 4 down. A link on the same row or column as the source
	 * always wins over a nearby off-row link (altLink), however close the off-row one is.
	 */
	private int getNextVisibleLink(int linkIndex, int direction) {
		if (!linkRects.haveLinks()) {
			return -1;
		}
		int n = linkRects.size();
		if (n == 0) {
			return -1;
		}
		// best link lined up with the source, and the best link elsewhere
		int destLink = -1;
		int altLink = -1;
		int destDist = Integer.MAX_VALUE;
		int altDist = Integer.MAX_VALUE;
		int srcTly, srcTlx, srcBrx, srcBry;
		// With no source link, moving right or down measures from the origin so that every link
		// lies ahead. Moving left or up measures from Integer.MAX_VALUE so that every link lies
		// behind.
		if (linkIndex == -1) { // starting from current view position
			if (direction == 3 || direction == 4) {
				srcTlx = srcTly = srcBrx = srcBry = 0;
			} else {
				srcTlx = srcTly = srcBrx = srcBry = Integer.MAX_VALUE;
			}
		} else {
			Vector<XYRect> rects = getVisibleRects(linkRects
					.getRect(linkIndex));
			if (rects.size() == 0) {
				if (direction == 3 || direction == 4) {
					srcTlx = srcTly = srcBrx = srcBry = 0;
				} else {
					srcTlx = srcTly = srcBrx = srcBry = Integer.MAX_VALUE;
				}
			} else {
				XYRect rect = (XYRect) rects.elementAt(0);
				srcTlx = rect.x;
				srcBrx = rect.x + rect.width;
				srcTly = rect.y;
				srcBry = rect.y + rect.height;
			}
		}
		if (direction == 1 || direction == 3) {
			int threshold = 450;
			for (int i = 0; i < n; i++) {
				if (!isLinkVisible(i)) {
					continue;
				}
				XYRect rect = (XYRect) linkRects.getRect(i).rects
						.elementAt(0);
				int dist;
				if (direction == 3) {
					// Only links strictly beyond the source edge count, so dist <= 0 rejects
					// overlapping links and links behind the source. The distance is taken from
					// each link's first rect.
					dist = rect.x - srcBrx;
				} else {
					dist = srcTlx - (rect.x + rect.width);
				}
				if (dist <= 0) {
					continue;
				}
				if (rect.y < srcBry && srcTly < rect.y + rect.height) {
					// link on the same row
					if (dist < destDist) {
						destDist = dist;
						destLink = i;
					}
					continue;
				}
				// allow jump to nearby links one row higher or lower
				int delta = Math.abs(rect.y - srcTly);
				if (delta < dist / 2 && delta < threshold) {
					dist += delta * 2;
					if (dist < altDist) {
						altDist = dist;
						altLink = i;
					}
				}
			}
		} else {
			for (int i = 0; i < n; i++) {
				Vector<XYRect> rects = getVisibleRects(linkRects.getRect(i));
				int m = rects.size();
				if (m <= 0) {
					continue;
				}
				XYRect rect = null;
				int tly = 0;
				int bry = 0;
				int j = 0;
				// Take the first visible rect of the link that lies ahead in the chosen direction.
				// In read mode the distance is measured from that rect's bottom edge (down) or top
				// edge (up) rather than from its top.
				while (j < m) {
					rect = (XYRect) rects.elementAt(j);
					bry = rect.y + rect.height;
					if (direction == 4) {
						if (rs.readMode) {
							tly =  bry - srcTly;
						} else {
							tly = rect.y - srcTly;
						}
					} else {
						if (rs.readMode) {
							tly = srcBry - rect.y;
						} else {
							tly = srcTly - rect.y;
						}
					}
					if (tly > 0) {
						break;
					}
					j++;
				}
				if (tly <= 0) {
					continue;
				}
				// In read mode, a link that starts above the source's bottom edge and at or left
				// of its left edge is skipped when moving down. The mirror case is skipped when
				// moving up.
				if (rs.readMode) {
					if (direction == 4) {
						if (srcBry > rect.y && srcTlx >= rect.x) {
							continue;
						}
					} else {
						if (srcTly < bry && srcTlx <= rect.x) {
							continue;
						}
					}
				}
				// Links that do not overlap the source horizontally only compete as alternates.
				if (rect.x >= srcBrx || rect.x + rect.width <= srcTlx) {
					if (tly < altDist) {
						altDist = tly;
						altLink = i;
					}
				} else if (tly < destDist){
					destDist = tly;
					destLink = i;
				}
			}
		}
		return destLink != -1 ? destLink : altLink;
	}

	private void goToLink(int linkIndex) {
		PageRect pageRect = linkRects.getRect(linkIndex);
		// Type 3 jumps to an in-document target if it resolves. Type 4 opens the URI. Other types
		// do nothing.
		if (pageRect.type == 3) {
			LinkTarget target = new LinkTarget(pageRect.link,	rs.pdfRender);
			if (target.isValid()) {
				gotoLocation(target.getPageNum(), 9,
						target.getScrollPoint(), 0, true);
			}
		} else if (pageRect.type == 4) {
			gotoURI(pageRect.str);
		}
	}

	/**
	 * Returns the page-space rects, not the mapped screen rects, filtered with the same 2-pixel
	 * rule as isLinkVisible.
	 */
	private Vector<XYRect> getVisibleRects(PageRect pageRect) {
		Vector<XYRect> visibleRects = new Vector<XYRect>();
		if (rs.rc != null) {
			RectF clientArea = new RectF(0, 0, getClientWidth(), getClientHeight());
			Matrix matrix = getMatrix(rs.pageNum);
			RectF rectF = new RectF();
			Vector<XYRect> rects = pageRect.rects;
			int n = rects.size();
			for (int j = 0; j < n; j++) {
				XYRect rect = (XYRect) rects.elementAt(j);
				matrix.mapRect(rectF, rect.getRectF());
				RectF visibleArea = new RectF(clientArea);
				if (visibleArea.intersect(rectF)) {
					if (visibleArea.width() > 2.0F && visibleArea.height() > 2.0F) {
						visibleRects.addElement(rect);
					}
				}
			}
		}
		return visibleRects;
	}

	public void hidePopupBar() {
		if (popupBar != null) {
			popupBar.dismiss();
		}
	}

	private boolean inFlingToPageMode() {
		return rs != null && !rs.readMode
				&& rs.rc != null && rs.rc.isSinglePageLayout();
	}

	private boolean inFlingToReadMode() {
		return rs != null && rs.readMode && rs.rc != null
				&& rs.rc.isSinglePageLayout();
	}

	private boolean isFitHeightZoomLevel() {
		// Codes 0 to 3 match only their own fit check. A numeric level matches when it equals the
		// computed fit level.
		return !rs.readMode
				&& rs.zoomLevel != 0
				&& rs.zoomLevel != 1
				&& rs.zoomLevel != 3
				&& (rs.zoomLevel == 2 || rs.zoomLevel == rs.rc
						.calcFitHeightZoomLevel());
	}

	private boolean isFitPageZoomLevel() {
		return !rs.readMode
				&& rs.zoomLevel != 1
				&& rs.zoomLevel != 2
				&& rs.zoomLevel != 3
				&& (rs.zoomLevel == 0 || rs.zoomLevel == rs.rc
						.calcFitPageZoomLevel());
	}

	private boolean isFitPortraitZoomLevel() {
		return !rs.readMode
				&& rs.zoomLevel != 0
				&& rs.zoomLevel != 1
				&& rs.zoomLevel != 2
				&& (rs.zoomLevel == 3 || rs.zoomLevel == rs.rc
						.calcFitPortraitZoomLevel());
	}

	private boolean isFitWidthZoomLevel() {
		return !rs.readMode
				&& rs.zoomLevel != 0
				&& rs.zoomLevel != 2
				&& rs.zoomLevel != 3
				&& (rs.zoomLevel == 1 || rs.zoomLevel == rs.rc
						.calcFitWidthZoomLevel());
	}

	private boolean isHorizontalLayout() {
		return rs != null && rs.rc != null
				&& rs.rc.isHorizontalLayout();
	}

	private boolean isLinkVisible(int linkIndex) {
		// A link counts as visible only if one of its rects overlaps the client area by more than
		// 2 pixels in both width and height. This rules out edge slivers.
		if (rs.rc != null && linkRects.haveLinks() && linkIndex != -1) {
			RectF clientArea = new RectF(0, 0, getClientWidth(), getClientHeight());
			Matrix matrix = getMatrix(rs.pageNum);
			RectF rectF = new RectF();
			Enumeration<XYRect> en = linkRects.getRect(linkIndex).rects.elements();
			while (en.hasMoreElements()) {
				XYRect rect = (XYRect) en.nextElement();
				matrix.mapRect(rectF, rect.getRectF());
				RectF visibleArea = new RectF(clientArea);
				if (visibleArea.intersect(rectF)) {
					if (visibleArea.width() > 2.0F && visibleArea.height() > 2.0F) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isOrientationLandscape() {
		return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private boolean isPageTurnAnimated(int delta) {
		if (pdfLib.isAnimatedPageTurningEnabled()) {
			if (rs.readMode) {
				return true;
			}
			// Outside read mode the turn is animated only when the target page fits entirely
			// inside the view.
			XYRect targetSize = rs.rc.getDevRect(delta);
			return targetSize.width <= getWidth()
					&& targetSize.height <= getHeight();
		}
		return false;
	}

	private boolean isVerticalLayout() {
		return rs != null && rs.rc != null
				&& rs.rc.isVerticalLayout();
	}

	public boolean areAnnotationsVisible(int page) {
		if (pdfLibCallback != null) {
			Vector<PDFLib.Annotation> aVec = pdfLibCallback
					.getAnnotations(page);
			if (aVec != null && aVec.size() > 0) {
				return true;
			}
		}
		return false;
	}

	int getFreehandColor() {
		return pdfLib.getPenColor();
	}

	float getFreehandWidth() {
		// The pen width is converted by 300/7200, e.g. 720 becomes 30.
		return pdfLib.getPenWidth() * 300 / 7200;
	}

	public void onDrawingPath(FreehandTool freehandTool) {
		if (pdfLibCallback != null) {
			Vector<XYPoint> path = (Vector<XYPoint>) freehandTool.getDrawingPaths().elementAt(0);
			int[] points = new int[path.size() * 2];
			int i = 0;
			for (XYPoint p : path) { // scale points by 7200/300
				// Multiply before dividing to keep integer precision, e.g. x=10 becomes 240. This
				// is the inverse of the 300/7200 scaling used when drawing.
				points[i++] = (p.x * 7200) / 300;
				points[i++] = (p.y * 7200) / 300;
			}
			pdfLibCallback.onPenCompleted(rs.pageNum, points,
					null);
			freehandTool.cancel(false);
		}
	}

	public void drawAnnotations(Canvas canvas) {
		if (pdfLibCallback != null && rs.pageBlocked) {
			Vector<PDFLib.Annotation> anArr = pdfLibCallback
					.getAnnotations(rs.pageNum);
			if (anArr != null) {
				Paint paint = new Paint();
				Enumeration<PDFLib.Annotation> anEn = anArr.elements();
				while (anEn.hasMoreElements()) {
					PDFLib.Annotation an = (PDFLib.Annotation) anEn
							.nextElement();
					// A callback returning true has drawn the annotation itself, so the default
					// drawing is skipped.
					if (pdfLibCallback.onDrawAnnotation(an, canvas)) {
						continue;
					}
					// Style and xfermode differ per annotation, so the shared Paint is reset each
					// time.
					paint.reset();
					int color = an.getColor();
					// Annotations with zero alpha are never drawn.
					if ((color & 0xFF000000) == 0) {
						continue;
					}
					paint.setColor(an.getColor());
					if (an.getType() == 3) {
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeJoin(Paint.Join.ROUND);
						paint.setStrokeCap(Paint.Cap.ROUND);
						// scale the stroke width to screen resolution
						paint.setStrokeWidth(an.getStrokeWidth() * 300 / 7200
								* rs.rc.hDevDPI / rs.rc.hUserDPI);
						for (int[] pathPoints : an.getPaths()) {
							Path path = new Path();
							for (int i = 0; i < pathPoints.length; i += 2) {
								float x = (pathPoints[i] * 300.0f) / 7200.0f;
								float y = (pathPoints[i + 1] * 300.0f) / 7200.0f;
								Point p = getScreenPoint(rs.pageNum,
										x, y);
								// Each point list starts a new subpath at its first point.
								if (i == 0) {
									path.moveTo(p.x, p.y);
								} else {
									path.lineTo(p.x, p.y);
								}
							}
							canvas.drawPath(path, paint);
						}
					} else {
						// fully opaque colors are multiplied onto the page
						if ((color & 0xFF000000) == 0xFF000000) {
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
						} else {
							paint.setXfermode(null);
						}
						boolean bUseBaseline = (an
								.getStyle() == 3) ? true : false;
						paint.setStyle(Paint.Style.FILL);
						PageRect anRect = getAnnotationPageRect(an);
						if (anRect != null && anRect.rects != null) {
							int n = anRect.rects.size();
							for (int i = 0; i < n; i++) {
								XYRect r = (XYRect) anRect.rects
										.elementAt(i);
								Rect rect = getScreenRect(
										rs.pageNum, r);
								if (bUseBaseline) {
									// reduce the rect to a thin line at the baseline
									if (anRect.baselines != null) {
										// This mutates the rect taken from anRect in place. The
										// rect becomes 3 units high at the baseline, or at its old
										// bottom edge when no baselines are given.
										r.y = anRect.baselines.elementAt(i).intValue();
									} else {
										r.y += r.height;
									}
									r.height = 3;
									rect = getScreenRect(rs.pageNum, r);
								}
								// One extra pixel makes the bottom edge row part of the filled
								// rect.
								rect.bottom++;
								if (canvas.quickReject(rect.left, rect.top,
										rect.right, rect.bottom,
										Canvas.EdgeType.AA)) {
									continue;
								}
								boolean drawn = pdfLibCallback
										.onDrawTextDecoration(an, canvas, rect);
								if (drawn) {
									continue;
								}
								canvas.drawRect(rect, paint);
							}
						}
					}
				}
			}
		}
	}

	// Return all annotations present at the given screen coords
	private Vector<PDFLib.Annotation> getAnnotationsFromPoint(int x, int y) {
		Vector<PDFLib.Annotation> list = new Vector<PDFLib.Annotation>();
		if (pdfLibCallback != null && rs.pageBlocked) {
			Vector<PDFLib.Annotation> anArr = pdfLibCallback
					.getAnnotations(rs.pageNum);
			if (anArr != null) {
				Enumeration<PDFLib.Annotation> anEn = anArr.elements();
				while (anEn.hasMoreElements()) {
					PDFLib.Annotation an = (PDFLib.Annotation) anEn
							.nextElement();
					int color = an.getColor();
					// Annotations with zero alpha are not hit-testable, matching drawAnnotations.
					if ((color & 0xFF000000) == 0) {
						continue;
					}
					PageRect anRect = getAnnotationPageRect(an);
					if (anRect != null && anRect.rects != null) {
						Enumeration<XYRect> anRectEn = anRect.rects
								.elements();
						while (anRectEn.hasMoreElements()) {
							XYRect r = (XYRect) anRectEn
									.nextElement();
							Rect screenRect = getScreenRect(
									rs.pageNum, r);
							if (screenRect.contains(x, y)) {
								// An annotation is added once for each of its rects that contains
								// the point, so the list can hold duplicates.
								list.add(an);
							}
						}
					}
				}
			}
		}
		return list;
	}

}
