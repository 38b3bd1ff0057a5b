package com.cylevex.pdf.lib.app;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

/**
 * This view draws the loaded document and routes key and touch input to scrolling, links,
 * selection and pinch zoom. selectionMode 3 selects images, 4 selects a range between two points,
 * 5 selects at a single point, and 6 and 7 move a keyboard cursor.
 */
public class RenderView extends SurfaceView implements SurfaceHolder.Callback, TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener, CpdfRender.UIThreadRunner {
	public PDFLib pdfLib;
	private RenderState rs;
	private Resources res;
	
	private FlingManager flingManager = new FlingManager(this);
	private ObjectSelector selector;
	
	private GestureDetector gestureDetector;
	private boolean doubleTapZooming; // disables progressive rendering while set
	
	private ToolBar toolBar;
	private PopupBar popupBar;
	private FindManager findManager; // used for onSaveInstanceState() to cancel find mode
	
	private Toast pageToast;
	
	private int activeLink = -1;
	private boolean activeLinkPressed;
	
	private long initialTouchDownTime; // used to check the tap timeout before reshowing the selection popup
	private XYPoint initialTouchDownScrollPos = new XYPoint(); // scroll position at touch-down
	private boolean longPressActive; // set active once long-press has been detected
	
	private int touchZoomMode = 0; // set during pinch-zoom gesture
		// 0=Idle
		// 1=Pinching
		
		private int touchZoomCurrentDist; // set by pinch-start
		private int touchZoomCurrentLevel;
		private int touchZoomMinLevel;
		private int touchZoomMaxLevel;
		private Point touchZoomCenterPt = new Point();
	
	// page-turn animation support
	private boolean pageTurnActive; // true while a page-turn is shown
		private boolean pageTurnTouch = false;
	
	private boolean allowPageSync = true; // cleared while a touch is down
	
	private boolean animatePageSnapBack = true;
	
	private ObjRange selectionRange;
	private Bitmap selectionHandleLeft;
	
	private int selectionMode = 0;
	private Point selectionPt0 = new Point();
	private Point selectionPt1 = new Point();
	private Point selectionPtOffset = new Point();
	private Point selectionPtEvent = new Point();
	private boolean selectionTouching;
	private BlockObj selectionBlockObj;
	
	private boolean ttsTracking;
	
	/**
	 * This draws a black screen until a document and render context exist. On size, orientation or
	 * rotation changes it rebuilds the layout before drawing pages and overlays.
	 */
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// There is nothing to draw until the view has a size.
		if (w <= 0 || h <= 0) {
			return;
		}
		
		if (rs == null || !rs.docLoaded || rs.rc == null) {
			Paint paint = new Paint();
			paint.setColor(0xff000000);
			Rect rect = new Rect(0, 0, w, h);
			canvas.drawRect(rect, paint);
			
			if (rs != null) {
				// The flag is cleared first so the pending load or update is started by one draw
				// only.
				if (rs.docPending) {
					rs.docPending = false;
					if (rs.docLoaded)
						rs.ph.pdfUpdate(3, 0);
					else
						loadDoc(rs.pathName, rs.password);
					return;
				}
			
				if (rs.docError) {
					String title = res.getString(ResourceHelper.getStringId("pdflib_msg_err_loading_file"));
					Utils.drawMsg(canvas, rect, title);
					return;
				}
			}
			return;
		}
		
		// An orientation of 0 means none has been recorded yet, so the first draw does not count
		// as an orientation change.
		boolean orientationChange = rs.rc.getOrientation() != 0 && rs.rc.getOrientation() != res.getConfiguration().orientation;
		
		// update values in render context to current orientation
		rs.rc.setOrientation(res.getConfiguration().orientation);
		
		int prevScreenWidth = rs.rc.getScreenWidth();
		int prevScreenHeight = rs.rc.getScreenHeight();
		boolean screenResized = (w != prevScreenWidth || h != prevScreenHeight);
		boolean rotateChange = (rs.rotation != rs.rc.getRotation());
		
		if (orientationChange || screenResized || rotateChange) {
			XYRect pageRect = rs.rc.getDevRect(rs.pageNum);
			XYPoint posInPage = new XYPoint(rs.scroll.x - pageRect.x, rs.scroll.y - pageRect.y);
			
			boolean zoomFitPage = false;
			boolean zoomFitWidth = false;
			boolean zoomFitHeight = false;
			boolean zoomFitPortrait = false;
			int zoomLevel = rs.zoomLevel;
			
			if (screenResized) {
				// The fit checks run before setScreenSize. A fit mode that was active at the old
				// size then carries over as level codes 0-3 instead of becoming a fixed level.
				zoomFitPage = isFitPageZoomLevel();
				zoomFitWidth = isFitWidthZoomLevel();
				zoomFitHeight = isFitHeightZoomLevel();
				zoomFitPortrait = isFitPortraitZoomLevel();
			}
			
			if (rotateChange)
				rs.rc.setRotation(rs.rotation);
				
			rs.rc.setScreenSize(w, h);
			rs.rc.setBackDrawable(getBackgroundDrawable());
			
			int newZoomLevel;
			if (rs.readMode) {
				newZoomLevel = rs.readingLevel;
			} else if (!orientationChange && !rotateChange) {
				if (zoomFitPage)
					newZoomLevel = 0;
				else if (zoomFitWidth)
					newZoomLevel = 1;
				else if (zoomFitHeight)
					newZoomLevel = 2;
				else if (zoomFitPortrait)
					newZoomLevel = 3;
				else
					newZoomLevel = Math.max(zoomLevel, rs.rc.calcFitPageZoomLevel());
			} else {
				newZoomLevel = getOrientationZoomLevel();
				if (inFlingToPageMode())
					newZoomLevel = Math.max(newZoomLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
			}
			
			calcView(rs.readMode, newZoomLevel, null, 0); // new layout complete
			
			// The scroll is left alone while the current page stays the most visible page, except
			// in read mode after a resize. Otherwise the view is centred on the current page.
			if (rs.rc.getMostVisiblePage(null) == rs.pageNum && !zoomFitHeight) {
				if (rs.readMode && screenResized) {
					// restore relative page position
	                XYRect newPageRect = rs.rc.getDevRect(rs.pageNum);
	                if (isHorizontalLayout()) {
	                    // The product is taken in long so that a large page width times the offset
	                    // cannot overflow int. For example, an offset of 250 on a 1000-wide page
	                    // becomes 200 on an 800-wide page.
	                    rs.scroll.x = newPageRect.x + (int)((long)newPageRect.width * posInPage.x / pageRect.width);
	                    rs.scroll.y = 0;
	                } else {
                        rs.scroll.x = 0;
                        rs.scroll.y = newPageRect.y + (int)((long)newPageRect.height * posInPage.y / pageRect.height);
	                }
				}
			} else {
				// center on the current page
				XYRect newPageRect = rs.rc.getDevRect(rs.pageNum);
				rs.scroll.x = newPageRect.x + newPageRect.width/2 - getClientWidth()/2;
				rs.scroll.y = newPageRect.y + newPageRect.height/2 - getClientHeight()/2;
			}
			
			validateScroll(null, false);
		}

		// Full resolution is skipped during double-tap zooming. It is also skipped when a progress
		// bitmap stands in for an unfinished, uncached page.
		boolean useFullRes = (!doubleTapZooming && (rs.readMode || rs.pageFinished ||
				rs.pdfRender.isPageCached(rs.pageNum) || !rs.pdfRender.getUseBitmapForProgress()));
		
		// While a page turn is shown, only read mode draws at full resolution.
		if (pageTurnActive)
			useFullRes = rs.readMode;
		
		rs.rc.drawPages(canvas, rs.scroll, getPageMsg(), useFullRes);
		
		drawAnnotations(canvas);
		
		selector.draw(canvas);
		drawFindResults(canvas);
		drawLink(canvas, activeLink, activeLinkPressed);
		drawSelection(canvas);
		drawSelectionCursor(canvas);
		drawMagnifier(canvas);
		if (pageTurnActive) {
			drawPageTurn(canvas);
		}
	}
	
	/**
	 * Handles d-pad and enter keys for scrolling, link activation and the
	 * selection cursor once a document is loaded.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (rs == null || !rs.docLoaded) {
			return super.onKeyDown(keyCode, event);
		}
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (selectionMode == 6 || selectionMode == 7) {
					// The cursor moves at least 3 units per key press, and further as the key
					// repeats.
					moveSelectionCursor(0, -Math.max(event.getRepeatCount(), 3));
					return true;
				}
				if (!activateLinkOnNonTouchEvent(0, -1))
					scrollDelta(0, -getClientHeight() / 10, 4);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (selectionMode == 6 || selectionMode == 7) {
					moveSelectionCursor(0, Math.max(event.getRepeatCount(), 3));
					return true;
				}
				if (!activateLinkOnNonTouchEvent(0, 1))
					scrollDelta(0, getClientHeight() / 10, 4);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (selectionMode == 6 || selectionMode == 7) {
					moveSelectionCursor(-Math.max(event.getRepeatCount(), 3), 0);
					return true;
				}
				if (!activateLinkOnNonTouchEvent(-1, 0))
					scrollDelta(-getClientWidth() / 10, 0, 4);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (selectionMode == 6 || selectionMode == 7) {
					moveSelectionCursor(Math.max(event.getRepeatCount(), 3), 0);
					return true;
				}
				if (!activateLinkOnNonTouchEvent(1, 0))
					scrollDelta(getClientWidth() / 10, 0, 4);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (selectionMode == 6 || selectionMode == 7) {
					clickSelectionCursor();
					return true;
				}
				// Enter only marks the link as pressed. Navigation happens on key up.
				if (activeLink != -1) {
					activeLinkPressed = true;
					invalidate();
					return true;
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Key up activates the pressed link, or deselects objects on Back.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (rs == null) {
			return super.onKeyUp(keyCode, event);
		}
		
		// Volume up stops TTS tracking.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			ttsTracking = false;
		} else if (activeLink != -1) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER: {
				activeLinkPressed = false;
				invalidate();
				goToLink(activeLink);
				break;
			}
			default:
				return super.onKeyUp(keyCode, event);
			}
		} else if (!selector.isEmpty()) {
			// back key de-selects selected objects
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				cancelSelectedObject(true);
				return true;
			default:
				return super.onKeyUp(keyCode, event);
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// A running find is stopped and the view returns to the current page before state is
		// saved.
		if (findManager.inFindMode() && findManager.isFinding()) {
			findManager.stop();
			gotoPage(rs.pageNum, null, false, false, true);
		}
		
		if (pageToast != null) {
			pageToast.cancel();
		}
		
		saveRecent();
		
		return super.onSaveInstanceState();
	}
	
	/**
	 * The order matters here: the long-press swallow, then the popup bar, then the object
	 * selector, then the selection modes, and the gesture detector last.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (rs == null || rs.rc == null || !rs.docLoaded) {
			return false;
		}
				
		// While a page turn animates without touch control, touches are consumed and ignored.
		if ((pageTurnActive) && !pageTurnTouch) {
			return true;
		}
		
		if (isTTSActive(true)) {
			return true;
		}

        int x = (int)event.getX(), y = (int)event.getY();
        
        selectionPtEvent.set(x, y);
        
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
        	selectionTouching = false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	// Page syncing stays off while a finger is down and resumes on ACTION_UP.
        	allowPageSync = false;
        	initialTouchDownTime = System.currentTimeMillis();
        	initialTouchDownScrollPos.x = rs.scroll.x;
        	initialTouchDownScrollPos.y = rs.scroll.y;
        	selectionTouching = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        	allowPageSync = true;
        	selectionTouching = false;
        }
        
        // Once a long press fires, every event up to and including ACTION_UP is swallowed.
        if (longPressActive) {
        	if (event.getAction() == MotionEvent.ACTION_UP)
        		longPressActive = false;
        	return true;
        }
        
        // A down, an up or an active pinch drops any pending long-press message.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP ||
        		touchZoomMode != 0) {
        	longPressHandler.removeMessages(0);
        }
		
        if (popupBar != null) {
        	int[] location = new int[2];
        	popupBar.getContentView().getLocationOnScreen(location);
			
			// Create a MotionEvent for the popup bar to handle.  The original event still needs to
			// get passed to the GestureDetector so we can't pass it to the popup bar directly.
			MotionEvent popupEvent = MotionEvent.obtain(event);
			
			// Set the location for the new event relative to the popup bar's content view
			popupEvent.setLocation(event.getRawX() - location[0], event.getRawY() - location[1]);
			
			// Try sending the event to the popup bar
			if (popupBar.getContentView().onTouchEvent(popupEvent))
				// The popup bar has consumed the event so we can return
            	return true;
        }

        if (selector.onTouchEvent(event))
        	return true;
        
        if (selector.isCancelled()) {
        	cancelSelectedObject(false);
        }
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	// Touching the screen in cursor modes 6 or 7 switches to two-point range selection
        	// (mode 4).
        	if (selectionMode == 6 || selectionMode == 7) {
        		selectionMode = 4;
        		cancelSelectedObject(false);
        		hidePopupBar();
        		invalidate();
        	} else if (selectionMode == 2 && rs.supportsResizableSelections) {
				// With a handle bitmap the hit radius is a fixed 13.
				int selectionHandleRadius = selectionHandleLeft != null ? 13 : getSelectionHandleRadius();
	            
	            Point pt0, pt1;
	            PageRect rangePageRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, false, rs.readMode, rs.pageNum);

            	if (rangePageRect.rects.size() > 0) {
	            	XYRect rect, rect2;
	            	boolean vertical, vertical2;
	            	
	                // hit-test the selection handles at both ends of the range
	                rect = rangePageRect.rects.firstElement();
	                // Text with writing mode 0, or any text in read mode, puts the start handle
	                // above the top-left corner. Other text puts it to the right of the top-right
	                // corner.
	                vertical = (rs.readMode || rangePageRect.wModes.firstElement().intValue() == 0);
	                if (vertical) {
	                    pt0 = getScreenPoint(rs.pageNum, rect.x, rect.y);
	                    pt0.y -= selectionHandleRadius;
	                } else {
	                    pt0 = getScreenPoint(rs.pageNum, rect.x + rect.width, rect.y);
	                    pt0.x += selectionHandleRadius;
	                }

	                rect2 = rangePageRect.rects.lastElement();
	                vertical2 = (rs.readMode || rangePageRect.wModes.lastElement().intValue() == 0);
	                if (vertical2) {
	                    pt1 = getScreenPoint(rs.pageNum, rect2.x + rect2.width, rect2.y + rect2.height);
	                    pt1.y += selectionHandleRadius;
	                } else {
	                    pt1 = getScreenPoint(rs.pageNum, rect2.x, rect2.y + rect2.height);
	                    pt1.x -= selectionHandleRadius;
	                }
	                
	                double dist0 = Math.sqrt((x - pt0.x) * (x - pt0.x) + (y - pt0.y) * (y - pt0.y));
	                double dist1 = Math.sqrt((x - pt1.x) * (x - pt1.x) + (y - pt1.y) * (y - pt1.y));
	                
	                // A touch within four handle radii of either end picks up that handle.
	                // Otherwise the touch falls through to the selection mode handling below.
	                if (dist0 <= 4 * selectionHandleRadius) {
	    				if (vertical) {
	    					// Dragging the start handle makes the far end the fixed anchor
	    					// (selectionPt0) and the start the moving point (selectionPt1), so the
	    					// move code only ever updates selectionPt1.
	    					selectionPt0.x = rect2.x + rect2.width;
	    					selectionPt0.y = rect2.y + rect2.height / 2;
	    					selectionPt1.x = rect.x;
	    					selectionPt1.y = rect.y + rect.height / 2;
	    				} else {
	    					selectionPt0.x = rect2.x + rect2.width / 2;
	    					selectionPt0.y = rect2.y + rect2.height;
	    					selectionPt1.x = rect.x + rect.width / 2;
	    					selectionPt1.y = rect.y;
	    				}
	    				// The offset between the finger and the moving point's screen position is
	    				// kept and added back on each move. This keeps the point from jumping
	    				// under the finger.
	    				pt0 = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
	    				selectionPtOffset.x = pt0.x - x;
	    				selectionPtOffset.y = pt0.y - y;
	    				selectionMode = 4;
        				hidePopupBar();
	    				return true;
	    			} else if (dist1 <= 4 * selectionHandleRadius) {
	    				// This mirrors the start-handle case: the start stays anchored while the
	    				// end follows the finger.
	    				if (vertical2) {
	    					selectionPt0.x = rect.x;
	    					selectionPt0.y = rect.y + rect.height / 2;
	    					selectionPt1.x = rect2.x + rect2.width;
	    					selectionPt1.y = rect2.y + rect2.height / 2;
	    				} else {
	    					selectionPt0.x = rect.x + rect.width / 2;
	    					selectionPt0.y = rect.y;
	    					selectionPt1.x = rect2.x + rect2.width / 2;
	    					selectionPt1.y = rect2.y + rect2.height;
	    				}
	    				pt0 = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
	    				selectionPtOffset.x = pt0.x - x;
	    				selectionPtOffset.y = pt0.y - y;
	    				selectionMode = 4;
        				hidePopupBar();
	    				return true;
	    			}
	            }
        	}
        }

		if (selectionMode == 3) { // image selection
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Point pt = getPagePoint(rs.pageNum, event);
				selectionBlockObj = rs.pdfRender.getImageBlockObjFromPoint(pt, rs.readMode, rs.pageNum);
				if (selectionBlockObj != null) {
					invalidate();
				}
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            	if (selectionBlockObj != null) {
	            	Point pt = getPagePoint(rs.pageNum, event);
	            	// The image selection is dropped as soon as the finger leaves the image it
	            	// started on.
	            	if (selectionBlockObj != rs.pdfRender.getImageBlockObjFromPoint(pt, rs.readMode, rs.pageNum)) {
	            		selectionBlockObj = null;
	        			invalidate();
	            	}
            	}
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
				finishSelection();
            }
			return true;
		} else if (selectionMode == 4) { // range selection between two points
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Point pt = getPagePoint(rs.pageNum, event);
				selectionPt1.x = pt.x;
				selectionPt1.y = pt.y;
				// ACTION_DOWN anchors both points at the touch, so the range starts empty.
				selectionPt0.x = selectionPt1.x;
				selectionPt0.y = selectionPt1.y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            	Point pt = getPagePoint(rs.pageNum, x + selectionPtOffset.x,
            			y + selectionPtOffset.y);
				selectionPt1.x = pt.x;
				selectionPt1.y = pt.y;
				selectionRange = rs.pdfRender.getObjRangeFromPoints(
						selectionPt0, selectionPt1, false, rs.readMode, isPenModeTextActive(),
						false, rs.pageNum);
        		invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	if (selectionRange != null) {
                    finishSelection();
            	} else if (!isPenModeTextActive()) {
            		selectionMode = 0;
            		postInvalidate();
            	}
            }
			return true;
		} else if (selectionMode == 5) { // selection at a single point
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
            	Point pt = getPagePoint(rs.pageNum, event);
				selectionRange = rs.pdfRender.getObjRangeFromPoints(
						pt, pt, false, rs.readMode, isPenModeTextActive(), true,
						rs.pageNum);
				invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	if (selectionRange != null) {
            		finishSelection();
            	} else {
            		selectionMode = 0;
            		postInvalidate();
            	}
            }
			return true;
		}

        // Gestures are not fed to the detector while pinching, so a pinch does not also scroll or
        // fling.
        if (touchZoomMode == 0) // don't handle gestures while pinch-zooming
        	gestureDetector.onTouchEvent(event);
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			// The toolbar is reshown on release unless a pinch or an animation is in progress.
			if (toolBar != null && touchZoomMode == 0 && getAnimation() == null) {
				toolBar.show(true);
			}
            if (touchZoomMode != 0) {
            	touchZoomMode = 0;
            	invalidate();
            }
            if (inFlingToPageMode()) {
                if (!flingManager.isFlinging()) {
	                int gotoPageNum;
	                
	                // snap to the page that is most visible
	                gotoPageNum = rs.rc.getMostVisiblePage(rs.scroll);
	            	// After a drag in fling-to-page mode, the view snaps to the most visible page.
	            	// If no scroll is started and the page differs, the current page is only
	            	// synced.
	            	if (!scrollToPage(gotoPageNum, animatePageSnapBack)) {
		                if (rs.pageNum != gotoPageNum) {
		                	syncVisiblePage();
		                }
	            	}
                }
            } else {
                syncVisiblePage();
            }
            
            // The selection popup is reshown only after touches longer than a tap.
            if (System.currentTimeMillis() - initialTouchDownTime > ViewConfiguration.getTapTimeout())
            	checkReshowSelectionPopup();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    if (isPinchZoomSupported() && event.getPointerCount() > 1) {
		        int x0 = (int) event.getX(0);
		        int y0 = (int) event.getY(0);
		        int x1 = (int) event.getX(1);
		        int y1 = (int) event.getY(1);
		        int dist = (int) Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2));
		        
		        if (touchZoomMode == 0) { // initialize zoom
		        	XYPoint pt = new XYPoint(((x0 + x1)/2), ((y0 + y1)/2));
		            
		        	// move to the page under the pinch center
		            int gotoPageNum = rs.rc.getPageFromPoint(pt);
					if (gotoPageNum != rs.pageNum) {
						// The view switches to the page under the pinch centre before converting
						// the centre. getPagePoint is relative to rs.pageNum.
						gotoPage(gotoPageNum, null, false, false, true);
					}
					
		            touchZoomCenterPt = getPagePoint(rs.pageNum, pt.x, pt.y);
		        	touchZoomCurrentDist = dist;

		        	if (rs.readMode) {
			        	// The first and last reading levels are taken as the pinch limits.
			        	touchZoomMinLevel = rs.readingLevels[0];
			        	touchZoomMaxLevel = rs.readingLevels[rs.readingLevels.length - 1];
						touchZoomCurrentLevel = rs.readingLevel;
		        	} else {
			        	touchZoomMinLevel = rs.rc.calcFitPageZoomLevel();
		        		touchZoomMaxLevel = rs.zoomLevels[rs.zoomLevels.length - 1];
		        		int displayMinZoom = pdfLib.getMinZoomLevel();
		        		if (displayMinZoom == 1) { // fit page
		        			touchZoomMinLevel = rs.rc.calcFitPageZoomLevel();
		        		} else if (displayMinZoom == 2) { // fit width
		        			touchZoomMinLevel = rs.rc.calcFitWidthZoomLevel();
		        		} else if (displayMinZoom == 3) { // fit height
		        			touchZoomMinLevel = rs.rc.calcFitHeightZoomLevel();
		        		} else if (displayMinZoom == 4) { // fit portrait
		        			touchZoomMinLevel = rs.rc.calcFitPortraitZoomLevel();
		        		} else {
		        			// Values other than 1-4 are treated as a multiplier of 100, so 3 gives
		        			// 300.
		        			touchZoomMinLevel = displayMinZoom * 100;
		        		}
		        		int displayMaxZoom = pdfLib.getMaxZoomLevel();
		        		if (displayMaxZoom == 1) { // fit page
		        			touchZoomMaxLevel = rs.rc.calcFitPageZoomLevel();
		        		} else if (displayMaxZoom == 2) { // fit width
		        			touchZoomMaxLevel = rs.rc.calcFitWidthZoomLevel();
		        		} else if (displayMaxZoom == 3) { // fit height
		        			touchZoomMaxLevel = rs.rc.calcFitHeightZoomLevel();
		        		} else if (displayMaxZoom == 4) { // fit portrait
		        			touchZoomMaxLevel = rs.rc.calcFitPortraitZoomLevel();
		        		} else {
		        			touchZoomMaxLevel = displayMaxZoom * 100;
		        		}
		        		if (inFlingToPageMode())
		        			touchZoomMinLevel = Math.max(touchZoomMinLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
		        		touchZoomCurrentLevel = getZoomLevel();
		        	}
		        	
		        	touchZoomMode = 1;
		        	
		        	if (toolBar != null)
		        		toolBar.show(false);
		        } else if (touchZoomMode == 1) { // pinching
		            	// The scale is relative to the previous move. For example, a spread
		            	// growing from 200 to 250 gives 1.25, and the base distance is then
		            	// updated.
		            	float mul = (float) dist / touchZoomCurrentDist;
		            	pinchZoom(mul);
		            
		            touchZoomCurrentDist = dist;
		        }
		    }
		}
		
		return true;
	}
}
