package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Vector;

public class RenderView extends SurfaceView implements 
	SurfaceHolder.Callback, 
	TextToSpeech.OnInitListener,
	TextToSpeech.OnUtteranceCompletedListener,
	CpdfRender.UIThreadRunner {
	
	private Context ctx;
	private SurfaceHolder holder;
	private boolean surfaceValid;
	public PDFLib pdfLib;
	public PDFLib.Callback pdfLibCallback;
	private RenderState rs;
	private FlingManager flingManager = new FlingManager(this);
	private boolean animatePageSnapBack = true;
	private int activeLink = -1;
	private boolean activeLinkPressed;
	private TextView pageNumCtrl;
	private XYPoint initialTouchDownScrollPos = new XYPoint();
	private boolean scrollingToPage;
	private PopupBar popupBar;
	private int selectionMode = 0;
	private TextToSpeech tts;
	private int ttsState = 0;
	private ObjectSelector selector;
	
	// This method is automatically executed when the TTS utterance is
	// complete. Use it to start the next line or page.

	public void onUtteranceCompleted(String utteranceId) {

		// TTS callbacks can arrive off the UI thread, so the continuation is posted there because
		// it scrolls and redraws the view. A ttsState of 0 means speech was stopped, and then
		// nothing follows.
		if (ttsState != 0)
			((Activity) ctx).runOnUiThread(new Runnable() {
				public void run() {
						if(rs.readMode){
							// In read mode, more reflowed text on this page means advancing one
							// screenful and speaking on. At the page end, the view moves on with
							// ttsState 3, and speech for the new page is not started here.
							if (rs.rc.getNextReflowPos(rs.scroll) != null) {
								scrollScreenful(true, false);
								String newText = getTextToSpeak(true);
								speakText(newText);
								return;
							} else if ((rs.pageNum) < getNumPages()) {
								scrollScreenful(true, false);
								ttsState = 3;
							} else {
								cancelTTS();
								return;
							}
						}else{
							if ((rs.pageNum) < getNumPages()) {
								ttsState = 3;
								scrollToPage(rs.pageNum + 1, true);
							} else {
								cancelTTS();
							}	
						}
				}
			});
	}

	public void startTTS() {
		
		// The first call creates the engine, which calls onInit once it is ready. Later calls
		// reuse the engine and run onInit directly.
		if (tts == null)
			tts = new TextToSpeech(ctx, this);
		else
			onInit(TextToSpeech.SUCCESS);
	}
	
	/**
	 * Draws synchronously into the surface instead of scheduling a redraw. It is a no-op while the
	 * surface is destroyed. lockCanvas may return null, and only a locked canvas is unlocked and
	 * posted.
	 */
	@Override
	public void invalidate() {
		
		if(surfaceValid) {
			Canvas canvas = null;
			
			try {
				canvas = holder.lockCanvas();
				if(canvas != null) {
					synchronized (holder) {
						onDraw(canvas);
					}
				}
			} catch(Exception ie) {
			} finally {
				if(canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Redirected so that it draws at once on the calling thread rather than posting.
	 */
	@Override
	public void postInvalidate() {
		invalidate();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceValid = true;
		invalidate();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceValid = false;
	}
	
	private class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		private boolean singleTapUpHandledEvent;

		public SimpleOnGestureListener() {
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (rs == null)
				return false;
			if (pdfLibCallback.onDoubleTap(e))
				return true;
			if (!rs.readMode) {
				// Zoom codes 1 to 4 pick fit page, fit width, fit height and fit portrait. Any
				// other code n means n*100. Zooming in goes to that level. Otherwise the view
				// returns to the orientation zoom, which in fling-to-page mode is raised to at
				// least fit-page.
				int oldViewLevel = getZoomLevel();
				int newViewLevel = -1;
				int pageNum = rs.rc.getPageFromPoint(new XYPoint(
						(int) e.getX(), (int) e.getY()));
				Point pt = getPagePoint(pageNum, e);

				int zoomLevel = getOrientationZoomLevel();

				Math.min(zoomLevel * 2, rs.zoomLevels[rs.zoomLevels.length - 1]);

				int zoom = pdfLib.getDoubleTapZoomLevel();

				if (zoom == 1) {
					newViewLevel = rs.rc.calcFitPageZoomLevel();
				} else if (zoom == 2) {
					newViewLevel = rs.rc.calcFitWidthZoomLevel();
				} else if (zoom == 3) {
					newViewLevel = rs.rc.calcFitHeightZoomLevel();
				} else if (zoom == 4) {
					newViewLevel = rs.rc.calcFitPortraitZoomLevel();
				} else {
					newViewLevel = zoom * 100;
				}

				if (inFlingToPageMode())
					zoomLevel = Math.max(zoomLevel, rs.rc
							.calcFitPageZoomLevel(rs.pageNum));

				if (newViewLevel != -1) {

					// first, make sure we changed to the correct page
					if (pageNum != rs.pageNum)
						gotoPage(pageNum, null, false, false, true);

					boolean up = oldViewLevel < newViewLevel;
					newViewLevel = up ? newViewLevel : zoomLevel;
					performZoom(newViewLevel, pt);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {

			if (!inFlingToReadMode()) {
				flingManager.stop();
				scrollingToPage = false;
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			if (rs == null || !rs.docLoaded) {
				return false;
			}
			int minX = Integer.MIN_VALUE;
			int maxX = Integer.MAX_VALUE;
			int minY = Integer.MIN_VALUE;
			int maxY = Integer.MAX_VALUE;

			// Animated page turns take the whole fling. A leftward velocity turns forward.
			if (isPageTurnAnimated(rs.pageNum)) {
				animatePageTurn(velocityX < 0);
				return true;
			}

			// In read mode, only a fling along the layout axis counts, and it moves exactly one
			// screenful.
			if (inFlingToReadMode()) {
				if (isVerticalLayout()
						&& Math.abs(velocityY) > Math.abs(velocityX)) {
					scrollScreenful(velocityY < 0, false);
				} else if (isHorizontalLayout()
						&& Math.abs(velocityX) > Math.abs(velocityY)) {
					scrollScreenful(velocityX < 0, false);
				}
				return true;
			} else if (inFlingToPageMode()) {
				int flipToPage = rs.rc
						.getMostVisiblePage(rs.scroll);
				int pageNum = rs.rc
						.getMostVisiblePage(initialTouchDownScrollPos);
				// When the drag has already made another page the most visible one, that page is
				// chosen whatever the velocity.
				if( flipToPage != pageNum ) {
					scrollToPage(flipToPage, true);
					return true ;
				}

				int margin = 5;

				XYRect r = rs.rc.getDevRect(pageNum);
				if (isHorizontalLayout()) {
					int pageWidth = getClientWidth();
					// maxX <= 0 means the page's left edge is at least margin pixels inside the
					// view. minX >= 0 means the same for the right edge.
					minX = rs.scroll.x + pageWidth - r.x - r.width
							- margin;
					maxX = rs.scroll.x - r.x + margin;
					// This is true when the gesture began with the page's left edge in view, so a
					// right fling may go back a page.
					boolean firstPage = initialTouchDownScrollPos.x - r.x <= 0;
					boolean lastPage = initialTouchDownScrollPos.x + pageWidth
							- r.x - r.width >= 0;
					if (Math.abs(velocityX) > Math.abs(velocityY)) {
						// Flings under 500 px/s never change page.
						if (Math.abs(velocityX) >= 500) {
							if (pdfLibCallback != null) { 
								if(firstPage && velocityX > 0 && maxX <= 0 && flipToPage == 1) { 
									pdfLibCallback.onPageEvent(3, 1);
								} else if(lastPage && velocityX < 0 && minX >= 0 && flipToPage == getNumPages()) { 
									pdfLibCallback.onPageEvent(4, getNumPages()); 
								}
							}
							if (pdfLib.isAutoOrientationPageFittingEnabled() && 
									!isOrientationLandscape() &&
									isFitHeightZoomLevel()) {
								if (velocityX < 0 && pageNum < getNumPages()) {
									scrollToPage(pageNum + 1, true);
									return true;
								} else if (velocityX > 0 && pageNum > 1) {
									scrollToPage(pageNum - 1, true);
									return true;
								}
							}
							if (firstPage && velocityX > 0 && maxX <= 0
									&& pageNum > 1) {
								scrollToPage(pageNum - 1, true);
								return true;
							} else if (lastPage && velocityX < 0 && minX >= 0
									&& pageNum < getNumPages()) {
								scrollToPage(pageNum + 1, true);
								return true;
							}
						}
					}
					if (r.width < pageWidth) {
						// A page narrower than the view snaps to centre. For example, width 1080
						// and r.width 800 give an offset of 140. With r.x 500 and scroll.x 400,
						// maxX is 400-(500-140) = 40.
						maxX = rs.scroll.x
								- ((r.x - ((pageWidth - r.width) / 2)));
						if (maxX < 0) {
							minX = maxX;
							maxX = Integer.MAX_VALUE;
							// The speed toward the bound is 5 times the distance, but at least
							// 500. A distance of -40 gives -500, and -200 gives -1000. The fling
							// then stops at that bound.
							velocityX = Math.min(-500, minX * 5);
						} else if (maxX > 0) {
							minX = Integer.MIN_VALUE;
							velocityX = Math.max(500, maxX * 5);
						} else {
							minX = 0;
							maxX = 0;
						}
					} else if (minX >= 0) {
						maxX = minX;
						minX = Integer.MIN_VALUE;
						velocityX = Math.max(500, maxX * 5);
					} else if (maxX <= 0) {
						minX = maxX;
						maxX = Integer.MAX_VALUE;
						velocityX = Math.min(-500, minX * 5);
					}
					// With snap-back animation off, the page is placed directly and the range is
					// zeroed so the fling does not move it.
					if (!animatePageSnapBack
							&& (minX == Integer.MIN_VALUE || maxX == Integer.MAX_VALUE)) {
						scrollToPage(pageNum, false);
						minX = 0;
						maxX = 0;
					}
				} else {
					int pageHeight = getClientHeight();
					minY = rs.scroll.y + pageHeight - r.y - r.height
							- margin;
					maxY = rs.scroll.y - r.y + margin;
					boolean firstPage = initialTouchDownScrollPos.y - r.y <= 0;
					boolean lastPage = initialTouchDownScrollPos.y
							+ pageHeight - r.y - r.height >= 0;
					if (Math.abs(velocityY) > Math.abs(velocityX)) {
						if (Math.abs(velocityY) >= 500) {
							if (pdfLibCallback != null) { 
								if(firstPage && velocityY > 0 && maxY <= 0 && pageNum > 1) {
									pdfLibCallback.onPageEvent(3, 1); 
								} else if(lastPage && velocityY < 0 && minY >= 0  && pageNum < getNumPages()) {
									pdfLibCallback.onPageEvent(4, getNumPages()); 
								}
							}
							if (pdfLib.isAutoOrientationPageFittingEnabled() && 
									!isOrientationLandscape() &&
									isFitHeightZoomLevel()) {
								if (velocityY < 0 && pageNum < getNumPages()) {
									scrollToPage(pageNum + 1, true);
									return true;
								} else if (velocityY > 0 && pageNum > 1) {
									scrollToPage(pageNum - 1, true);
									return true;
								}
							}
							if (firstPage && velocityY > 0 && maxY <= 0
									&& pageNum > 1) {
								scrollToPage(pageNum - 1, true);
								return true;
							} else if (lastPage && velocityY < 0 && minY >= 0
									&& pageNum < getNumPages()) {
								scrollToPage(pageNum + 1, true);
								return true;
							}
						}
					}
					if (r.height < pageHeight) {
						maxY = rs.scroll.y
								- ((r.y - ((pageHeight - r.height) / 2)));
						if (maxY < 0) {
							minY = maxY;
							maxY = Integer.MAX_VALUE;
							velocityY = Math.min(-500, minY * 5);
						} else if (maxY > 0) {
							minY = Integer.MIN_VALUE;
							velocityY = Math.max(500, maxY * 5);
						} else {
							minY = 0;
							maxY = 0;
						}
					} else if (minY >= 0) {
						maxY = minY;
						minY = Integer.MIN_VALUE;
						velocityY = Math.max(500, maxY * 5);
					} else if (maxY <= 0) {
						minY = maxY;
						maxY = Integer.MAX_VALUE;
						velocityY = Math.min(-500, minY * 5);
					}
					if (!animatePageSnapBack
							&& (minY == Integer.MIN_VALUE || maxY == Integer.MAX_VALUE)) {
						scrollToPage(pageNum, false);
						minY = 0;
						maxY = 0;
					}
				}
			}
			
			if(pdfLibCallback != null) {
				// Event 7 is reported before every fling that reaches here.
				pdfLibCallback.onPageEvent(7, rs.pageNum);
			}
			
			flingManager.start((int) velocityX, (int) velocityY, minX, maxX,
					minY, maxY);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
			// Scrolling cancels any pending long-press check.
			longPressHandler.removeMessages(0);
			if (rs == null || inFlingToReadMode()) {
				return false;
			}

			// Dragging drops the link highlight so a release does not follow the link.
			if (activeLink != -1) {
				activeLink = -1;
				activeLinkPressed = false;
				invalidate();
			}

			if( isPageTurnAnimated( rs.pageNum ) ) {
				return true ;
			}

			if (rs.docLoaded) {
				scrollDelta((int) distanceX, (int) distanceY, 5);
			}
			
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

			boolean invalidate = false;
			int link = getLinkFromEvent(e);

			if (link != activeLink) {
				activeLink = link;
				invalidate = true;
			}

			if (activeLink != -1) {
				activeLinkPressed = true;
				invalidate = true;
			} else {
				// schedule a long press check for touches outside any link
				Message message = Message.obtain();
				message.what = 0;
				// The event is copied because the framework recycles the one it passes in after
				// dispatch. The copy travels with the delayed message.
				message.obj = MotionEvent.obtain(e);
				longPressHandler.sendMessageDelayed(message,
						ViewConfiguration.getLongPressTimeout());

			}

			if (invalidate) {
				invalidate();
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			if (rs == null || rs.rc == null) {
				return false;
			}

			// the tap was already consumed by onSingleTapUp (link activation)
			if (singleTapUpHandledEvent) {
				singleTapUpHandledEvent = false;
				return true;
			}

			boolean eventOutside = true;
			boolean selectorIsEmpty = selector.isEmpty();
			// When nothing is selected but a popup bar or selection mode is active, a tap only
			// dismisses that state.
			if (rs.supportsResizableSelections && selectorIsEmpty) {
				if (popupBar != null || selectionMode != 0) {
					cancelSelection(true);
					return true;
				}
			}
			
			int x = (int) e.getX();
			int y = (int) e.getY();
			
			Vector<PDFLib.Annotation> annotations = getAnnotationsFromPoint(x,y);
			if (annotations.size() > 0) {
				pdfLibCallback.onAnnotationClicked(annotations);
				
				return true;
			}

			if (eventOutside && !selector.isEmpty()) {
				cancelSelectedObject(true);
				return true;
			}

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (activeLinkPressed && activeLink != -1
					&& activeLink == getLinkFromEvent(e)) {
				activeLinkPressed = false;
				singleTapUpHandledEvent = true;
				invalidate();
				goToLink(activeLink);
				return true;
			}
			return super.onSingleTapUp(e);
		}
	}
	
	/**
	 * This is a snapshot of position and zoom. The constructor keeps the passed scroll point
	 * itself rather than a copy, so the caller must not change it afterwards.
	 */
	private class HistoryInfo {
		public int pageNum;
		public XYPoint scroll = new XYPoint();
		public boolean readMode;
		public int viewLevel;
		public int activeLink;

		HistoryInfo(int _pageNum, boolean _readMode, int _viewLevel,
				XYPoint _scroll, int _activeLink) {

			pageNum = _pageNum;
			readMode = _readMode;
			viewLevel = _viewLevel;
			scroll = _scroll;
			activeLink = _activeLink;
		}
	}
	
	/**
	 * Any message hides the page number control.
	 */
	private class PageNumControlHandler extends Handler {
		public void handleMessage(Message msg) {		
			if (pageNumCtrl != null)
				pageNumCtrl.setVisibility(View.GONE);
		}
	}

	/**
	 * All access is synchronized. A null vector means no links.
	 */
	private class LinkRects {
		private Vector<PageRect> rects;

		LinkRects() {
		}

		synchronized int size() {
			if (rects == null) {
				return 0;
			}
			return rects.size();
		}

		synchronized boolean haveLinks() {
			if (rects == null) {
				return false;
			}

			return ! rects.isEmpty() ;
		}

		/**
		 * This never returns null. With no vector, it builds a PageRect from one zero-size rect.
		 * An index past the end is clamped to the last link.
		 */
		synchronized PageRect getRect(int link) {
			if (rects == null) {
				XYRect rect = new XYRect(0, 0, 0, 0);
				Vector rv = new Vector();
				rv.addElement(rect);
				return new PageRect(rv, 0);
			}

			if (link >= rects.size()) {
				link = rects.size() - 1;
			}

			return rects.elementAt(link);
		}

		/**
		 * The previous vector is cleared in place, so any other holder of it sees it empty.
		 * Passing the current vector again therefore leaves an empty list.
		 */
		synchronized void setRects(Vector<PageRect> rv) {
			if (rects != null) {
				rects.clear();
				rects = null;
			}
			rects = rv;
		}
	}
	
}
