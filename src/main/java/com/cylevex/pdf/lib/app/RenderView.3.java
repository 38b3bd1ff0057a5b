package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.pdf.BadCatalogException;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.DamagedException;
import com.cylevex.pdf.lib.pdf.EncryptedException;
import com.cylevex.pdf.lib.pdf.OpenFileException;
import com.cylevex.pdf.lib.pdf.PDFError;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.io.RandomAccessFile;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback,
	TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener,
	CpdfRender.UIThreadRunner {

	public PDFLib pdfLib;
	public PDFLib.Callback pdfLibCallback;
	public int pdfLibPageNumEventLoaded;

	private Context ctx;
	private RenderState rs;
	private boolean doubleTapZooming;
	private boolean allowPageSync = true;
	private FindManager findManager;
	private ObjRange findRange;
	/**
	 * -1 means no link is active.
	 */
	private int activeLink = -1;
	private boolean activeLinkPressed;
	private LinkRects linkRects = new LinkRects();
	private PopupBar popupBar;
	private long ignoreTrackballUntilTime;
	private int trackBallDeltaX;
	private int trackBallDeltaY;
	private int touchZoomCurrentLevel;
	private int touchZoomMinLevel;
	private int touchZoomMaxLevel;
	private Point touchZoomCenterPt = new Point();
	private Thread loadDocThread;
    private FlingManager flingManager = new FlingManager(this);

	public void gotoPage(int pageNum, XYPoint scroll, boolean atOrigin,
			boolean keepSearch, boolean fSyncSiblings) {
		boolean zoomOutToInverseFitPage = false;

		int savedZoomLevel = getZoomLevel();
		if (rs.pageNum != pageNum) {
			findRange = null;
			cancelSelection(false);
			cancelSelectedObject(false);
			if (!keepSearch && findManager.inFindMode()) {
				findManager.pause();
			}

			activeLink = -1;
			activeLinkPressed = false;
			linkRects.setRects(null);

			// In fling-to-page mode, a fit-pages layout always resets to zoom 0. Otherwise a
			// zoom-out is flagged only when the old page sat exactly at its own fit-page level and
			// the new page's fit level differs.
			if (inFlingToPageMode() && rs.pageNum != 0) {
				if (rs.rc.isFitPagesLayout()) {
					rs.zoomLevel = 0;
				} else {
					zoomOutToInverseFitPage = (savedZoomLevel == rs.rc
							.calcFitPageZoomLevel(rs.pageNum))
							&& (savedZoomLevel != rs.rc
									.calcFitPageZoomLevel(pageNum));
				}
			}

			rs.pageBlocked = false;
			rs.pageFinished = false;
			rs.pageOptimized = false;
			rs.pageLinkified = false;
			rs.pageLinkRected = false;
			rs.pageNum = pageNum;
			updatePageToast(pageNum);

			if (pdfLibCallback != null) {
				pdfLibPageNumEventLoaded = 0;
				pdfLibCallback.onPageEvent(1, pageNum);
				// The page-event callback may tear down the render state, so stop here if it is
				// gone.
				if (rs == null || rs.rc == null) {
					return;
				}
			}
		}

		if (atOrigin) {
			scroll = new XYPoint(-rs.rc.getPagePadX(),
					-rs.rc.getPagePadY());
		}
		if (pdfLib.isAutoOrientationPageFittingEnabled()
				&& !isOrientationLandscape() && isFitHeightZoomLevel()) {
			XYRect pageRect = rs.rc.getDevRect(pageNum);
			// Portrait at fit-height centres the page horizontally. For example, a page 1200 wide
			// in a client 800 wide scrolls to x = 200.
			scroll = new XYPoint((pageRect.width - getClientWidth()) / 2, 0);
		}

		calcView(rs.readMode,
				rs.readMode ? rs.readingLevel
						: rs.zoomLevel, scroll,
				2);

		if (!rs.pageBlocked) {
			updateProgress(0);
		}

		int locType = rs.location.getType();
		boolean pdfText = rs.readMode
				|| keepSearch
				|| (!keepSearch && rs.pdfRender.isTextOnly(pageNum))
				|| (locType == 2 || locType == 3)
				|| locType == 4;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		rs.pdfRender.loadPdfPage(pageNum, rs.rc.hUserDPI,
				rs.rc.vUserDPI, rs.rc.hDevDPI,
				rs.rc.vDevDPI, metrics.widthPixels,
				metrics.heightPixels, keepSearch, rs.readMode, pdfText);
		postInvalidate();

		// The zoom is posted so it runs after this page load has been issued. It fits the new page
		// when the previous zoom was below that page's fit level.
		if (inFlingToPageMode()
				&& (zoomOutToInverseFitPage || savedZoomLevel < rs.rc
						.calcFitPageZoomLevel(pageNum))) {
			post(new Runnable() {
				public void run() {
					performZoom(rs.rc.getUserRect(pageNum, true));
				}
			});
		}

		if (fSyncSiblings) {
			updateSiblingViews(false);
		}
	}

	public void gotoLocation(int pageNum, int locType, Object loc, int param1,
			boolean saveHistory) {
		if (saveHistory) {
			saveHistory();
		}
		rs.location.set(locType, loc, param1);
		gotoPage(pageNum, null, false, false, true);
		// Page sync is turned off only after the jump and its sibling update have run.
		allowPageSync = false;
	}

	public void gotoURI(String strURI) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strURI));
		ctx.startActivity(i);
	}

	private boolean isPinchZoomSupported() {
		final boolean kEnabled = true;

		return kEnabled && Utils.isMultitouchSupported(ctx);
	}

	public boolean isPopupBarVisible() {
		return popupBar != null;
	}

	public boolean isReadingView() {
		return rs.readMode;
	}

	/**
	 * Returns true while a trackball gesture is still only slight motion
	 * rather than a definite horizontal or vertical scroll gesture.
	 */
	private boolean isTrackBallSlop(int source, int deltaX, int deltaY) {
		// Trackball ticks (source 6) are counted per axis, and a change of direction restarts the
		// count at zero. For example, ticks of +1, +1 give counts 1 and 2 and stay slop; the third
		// tick reaches 3 and ends it. Any non-slop result, or any other source, clears both
		// counters.
		if (source == 6) {
			if (deltaX > 0) {
				if (trackBallDeltaX < 0)
					trackBallDeltaX = 0;
				trackBallDeltaX++;
			} else if (deltaX < 0) {
				if (trackBallDeltaX > 0)
					trackBallDeltaX = 0;
				trackBallDeltaX--;
			}

			if (deltaY > 0) {
				if (trackBallDeltaY < 0)
					trackBallDeltaY = 0;
				trackBallDeltaY++;
			} else if (deltaY < 0) {
				if (trackBallDeltaY > 0)
					trackBallDeltaY = 0;
				trackBallDeltaY--;
			}

			if ((deltaX != 0 && Math.abs(trackBallDeltaX) < 3)
					|| (deltaY != 0 && Math.abs(trackBallDeltaY) < 3)) {
				return true;
			}
		}

		trackBallDeltaX = trackBallDeltaY = 0;

		return false;
	}

	private boolean isTraditionalZoomSupported() {
		final boolean kEnabled = true;

		return kEnabled;
	}

	public void loadDoc(final String pathName, final String password) {
		if (rs.docCancelled)
			return;
		loadDocThread = new Thread() {
			public void run() {
				// A msgID of -1 means no error; any other value is reported from the finally
				// block.
				int msgID = -1;
				rs.docError = false;
				try {
					rs.ph.pdfUpdate(2, 0);
					if (pathName != null) {
						rs.pdfRender.loadFile(pathName, password,
								rs.ph);
					}else{
						msgID = ResourceHelper
								.getStringId("pdflib_err_out_of_memory");
					}
				} catch (BadCatalogException e) {
					msgID = ResourceHelper.getStringId("pdflib_err_bad_catalog");
				} catch (DamagedException e) {
					msgID = ResourceHelper.getStringId("pdflib_err_damaged_file");
				} catch (EncryptedException e) {
					// This flag is static and is cleared once it has been reported, so it affects
					// only one load.
					if (PDFError.nonStandardSecurityHandler) {
						msgID = ResourceHelper
								.getStringId("pdflib_err_non_standard_security_handler");
						PDFError.nonStandardSecurityHandler = false;
					} else {
						if (rs.supportsProtectedDocuments) {
							rs.ph.pdfUpdate(4,
									0);
						} else {
							msgID = ResourceHelper
									.getStringId("pdflib_err_password_not_supported");
						}
					}
				} catch (OpenFileException e) {
					msgID = ResourceHelper.getStringId("pdflib_err_open_file");
				} catch (Exception e) {
					// A generic failure is reported only while the renderer still exists.
					if (rs.pdfRender != null) {
						msgID = ResourceHelper
								.getStringId("pdflib_err_open_unknown");
					}
				} catch (OutOfMemoryError e) {
					msgID = ResourceHelper
							.getStringId("pdflib_err_out_of_memory");
				} finally {
                    loadDocThread = null;
					if (msgID != -1) {
						rs.ph.pdfUpdate(1, msgID);
					}						
				}
			}
		};
		loadDocThread.start();
	}
	
	/*
	 * Opens a document either from a URI or from a preopened RandomAccessFile.
	 */
    public CpdfRender openDocument(Object pdfLib, Object pdfLibCallback, RandomAccessFile raf, Uri uri, String password, 
    		int pageNum, int lastRequestedZoomLevel, int startZoomLevel, Drawable pageFramePaint) throws 
    		BadCatalogException, DamagedException, EncryptedException, OpenFileException, Exception, OutOfMemoryError{
		this.pdfLib = (PDFLib)pdfLib;
    	this.pdfLibCallback=(PDFLib.Callback)pdfLibCallback;
    	
        // Unlike loadDoc, this loads on the calling thread and lets load exceptions propagate. The
        // observer is attached only after loading, so the load itself reports no progress.
        int flags = 65538;
		if (this.pdfLib.isAutoOrientationPageFittingEnabled()){
			flags |= 0x40000;
		}
		if (uri != null) {
			this.initView(uri, uri.getLastPathSegment(), uri.getPath(), password,
					null, lastRequestedZoomLevel, flags, false, false, false, false,
					false, false);
			rs.pageNum = pageNum;

			rs.pdfRender.loadFile(rs.pathName, password, null);
		} else {
			this.initView(null, null, null, password, null,
					lastRequestedZoomLevel, flags, false, false, false, false,
					false, false);
			rs.pageNum = pageNum;

			rs.pdfRender.loadFile(raf, password, null);
		}
		rs.pdfRender.setPdfObserver(rs.ph);
		rs.pdfRender.setUIThreadRunner(this);

		rs.docLoaded = true;
		// The ready update is sent only when the view is shown; otherwise docPending is left as
		// is.
		if (this.isShown()) {
			rs.docPending = false;
			rs.ph.pdfUpdate(3, 0);
		}

		return rs.pdfRender;
    }

	public void waitOnUI(final Runnable runnable) {
		final Object waitObj = new Object();
		
		boolean posted = post(new Runnable() {
			public void run() {
				runnable.run();
				synchronized(waitObj) {
					waitObj.notify();
				}
			}
		});

		// If post() fails, the runnable never runs and the caller returns at once.
		if (posted) {
			try {
				waitObj.wait();
			} catch (InterruptedException e) {
				Log.w("Cylevex", String.format("interrupted wait on waitObj=%s in RenderView.waitOnUI()", waitObj));
			}
		} else {
			Log.w("Cylevex", "did NOT post runnable in RenderView.waitOnUI()");
		}
	}
	
	public void performZoom(XYRect pageRect) {
		if (!rs.readMode) {
			performZoom(getFitZoomLevel(pageRect), new Point(pageRect.x
					+ pageRect.width / 2, pageRect.y + pageRect.height / 2));
		}
	}

	public void performZoom(int zoomLevel) {
		if (syncVisiblePage()) {
			// Level 1 stands for fit-width here.
			if (zoomLevel == 1) {
				zoomLevel = rs.rc.calcFitWidthZoomLevel();
			}
			calcView(rs.readMode, zoomLevel, new XYPoint(
					getClientWidth() / 2, getClientHeight() / 2),
					1);
			invalidate();
		}
	}

	public void performZoom(int zoomLevel, Point pdfPoint) {
		int currentZoomLevel = getZoomLevel();
		long moveStartTime = System.currentTimeMillis();
		final int kXPPTrackLenMS = 375;

		doubleTapZooming = true;
		int origThreadPriority = Thread.currentThread().getPriority();
		// The caller thread and the renderer are both given higher priority only for the length of
		// the animation. Both are restored after the loop.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		int lastPriority = rs.pdfRender.setPriority(1);
		DecelerateInterpolator interp = new DecelerateInterpolator();

		// Each step of the loop recomputes the screen position of pdfPoint, so that point stays
		// anchored while the zoom animates over 375 ms. For example, going from level 100 to 200
		// with an interpolated fraction of 0.5 draws at 150. With the bitmap cache off, the
		// fraction is 1 at once, so the loop makes a single pass.
		while (rs != null && rs.pdfRender != null) {
			long moveCurTime = System.currentTimeMillis();
			float percent = rs.pdfRender.isBitmapCacheEnabled() ? Math
					.min(1.0f, (moveCurTime - moveStartTime) / (float) kXPPTrackLenMS)
					: 1.0f;
			float interpPercent = interp.getInterpolation(percent);

			int intermediateZoomLevel = currentZoomLevel;
			if (zoomLevel > currentZoomLevel) {
				intermediateZoomLevel += (int) ((zoomLevel - currentZoomLevel) * interpPercent);
			} else {
				intermediateZoomLevel -= (int) ((currentZoomLevel - zoomLevel) * interpPercent);
			}
			Point scrPoint = getScreenPoint(rs.pageNum, pdfPoint.x,
					pdfPoint.y);
			calcView(rs.readMode, intermediateZoomLevel, new XYPoint(
					scrPoint.x, scrPoint.y), 1);

			if (interpPercent < 1.0f) {
				invalidate();
			} else {
				break;
			}
		}

		doubleTapZooming = false;

		invalidate();
		checkReshowSelectionPopup();
		Thread.currentThread().setPriority(origThreadPriority);
		rs.pdfRender.setPriority(lastPriority);
	}

	private void pinchZoom(float gestureScaleFactor) {
		// The scale is multiplicative and then clamped. For example, 100 × 1.25 gives 125, capped
		// at touchZoomMaxLevel.
		touchZoomCurrentLevel = Math.round(touchZoomCurrentLevel
				* gestureScaleFactor);
		if (touchZoomCurrentLevel < touchZoomMinLevel)
			touchZoomCurrentLevel = touchZoomMinLevel;
		else if (touchZoomCurrentLevel > touchZoomMaxLevel)
			touchZoomCurrentLevel = touchZoomMaxLevel;

		if (rs.readMode) {
			int readingLevel = rs.readingLevel;
			int minDiff = Integer.MAX_VALUE;
			// Reading mode snaps to the nearest allowed reading level. On a tie the earlier entry
			// in readingLevels wins.
			for (int i = 0; i < rs.readingLevels.length; i++) {
				int diff = Math.abs(rs.readingLevels[i]
						- touchZoomCurrentLevel);
				if (diff < minDiff) {
					readingLevel = rs.readingLevels[i];
					minDiff = diff;
				}
			}
			if (readingLevel != rs.readingLevel) {
				calcView(true, readingLevel, null, 0);
				rs.rc.reset(true);
				rs.rc.drawPages(null, rs.scroll,
						getPageMsg(), true);
			}
		} else {
			if (touchZoomCurrentLevel != rs.zoomLevel) {
				Point scrPoint = getScreenPoint(rs.pageNum,
						touchZoomCenterPt.x, touchZoomCenterPt.y);
				calcView(false, touchZoomCurrentLevel, new XYPoint(scrPoint.x,
						scrPoint.y), 3);
				invalidate();
			}
		}
	}

	private void rotate(int direction) {
		rs.rotation += direction;
		// Keeps rotation in [0, 360). For example, 0 + (-90) becomes 270. This holds for steps
		// smaller than 360.
		if (rs.rotation < 0)
			rs.rotation += 360;
		else if (rs.rotation >= 360)
			rs.rotation -= 360;
		invalidate();
	}

	private void saveRecent() {
		if (rs == null || !rs.supportsRecentDocuments)
			return;

		// Temporary files and documents without a path are never recorded.
		if (!rs.docLoaded || rs.rc == null
				|| rs.pathName == null || rs.tempFile != null)
			return;

		RecentDocuments.RecentDocumentInfo info = new RecentDocuments.RecentDocumentInfo();
		info.pathName = rs.pathName;
		info.pageNum = rs.rc.getMostVisiblePage(rs.scroll);
		info.readMode = rs.readMode;

		if (rs.readMode) {
			info.viewLevel = rs.readingLevel;
		} else {
			// A zoom equal to fit-width is stored as level 1, the same value performZoom(int) maps
			// back to fit-width.
			if (rs.rc != null
					&& rs.zoomLevel == rs.rc
							.calcFitWidthZoomLevel()) {
				info.viewLevel = 1;
			} else {
				info.viewLevel = rs.zoomLevel;
			}
		}
		info.startLineLoc = -1;

		XYRect pageRect = rs.rc.getDevRect(info.pageNum);
		// Scroll is stored relative to the page's device rect. For example, scroll.y 2500 with a
		// page top at 2000 stores 500.
		info.xScroll = rs.scroll.x - pageRect.x;
		info.yScroll = rs.scroll.y - pageRect.y;

		info.rotation = rs.rotation;

		RecentDocuments.add(ctx, info);
	}

	private void saveThumbnail() {
		Object thumbnail = null;
	}

	public void scrollDelta(int deltaX, int deltaY, int source) {
		if (rs == null || rs.rc == null)
			return;

		hidePopupBar();
		// Fling and trackball input is dropped while a fling runs. Trackball input is also dropped
		// for 500 ms after a page or reflow jump.
		if (source == 4
				&& flingManager.isFlinging()) {
			return;
		}
		if (source == 6
				&& (flingManager.isFlinging() || System.currentTimeMillis() < ignoreTrackballUntilTime)) {
			return;
		}

		boolean fromUser = (source == 1
				|| source == 2 || source == 3);

		// In fling-to-read mode, non-user sources other than 5 move between reflow positions. The
		// first calls only test whether a move exists; the slop check runs before the real move is
		// made.
		if (!fromUser
				&& (source != 5)
				&& inFlingToReadMode()) {
			boolean scrolledToNextReflowPos = false;
			boolean scrolledToPrevReflowPos = false;

			// A vertical layout reacts only to mostly-vertical motion. A horizontal layout takes
			// whichever axis dominates.
			if (isVerticalLayout()) {
				if (Math.abs(deltaY) > Math.abs(deltaX)) {
					if (deltaY > 0) {
						scrolledToNextReflowPos = scrollScreenful(true, true);
					} else {
						scrolledToPrevReflowPos = scrollScreenful(false, true);
					}
				}
			} else {
				if (Math.abs(deltaX) > Math.abs(deltaY)) {
					if (deltaX > 0) {
						scrolledToNextReflowPos = scrollScreenful(true, true);
					} else {
						scrolledToPrevReflowPos = scrollScreenful(false, true);
					}
				} else if (Math.abs(deltaY) > Math.abs(deltaX)) {
					if (deltaY > 0) {
						scrolledToNextReflowPos = scrollScreenful(true, true);
					} else {
						scrolledToPrevReflowPos = scrollScreenful(false, true);
					}
				}
			}

			if (scrolledToNextReflowPos || scrolledToPrevReflowPos) {
				if (isTrackBallSlop(source, deltaX, deltaY)) {
					return;
				}
				flingManager.stop();
				scrollScreenful(scrolledToNextReflowPos, false);
				ignoreTrackballUntilTime = System.currentTimeMillis() + 500;
				return;
			}
		}

		XYPoint oldScroll = new XYPoint(rs.scroll);
		rs.scroll.x += deltaX;
		rs.scroll.y += deltaY;
		validateScroll(oldScroll, fromUser || source == 5);

		int testPageNum = -1;
		// Motion that left scroll unchanged on its dominant axis has hit the page edge, so it
		// turns the page instead, within the range 1..getNumPages().
		if (inFlingToPageMode()
				&& (source == 4 || source == 6)) {
			if (oldScroll.x == rs.scroll.x
					&& Math.abs(deltaX) > Math.abs(deltaY)) {
				if (deltaX > 0 && rs.pageNum < getNumPages()) {
					testPageNum = rs.pageNum + 1;
				} else if (deltaX < 0 && rs.pageNum > 1) {
					testPageNum = rs.pageNum - 1;
				}
			}

			if (oldScroll.y == rs.scroll.y
					&& Math.abs(deltaY) > Math.abs(deltaX)) {
				if (deltaY > 0 && rs.pageNum < getNumPages()) {
					testPageNum = rs.pageNum + 1;
				} else if (deltaY < 0 && rs.pageNum > 1) {
					testPageNum = rs.pageNum - 1;
				}
			}

			if (testPageNum != -1) {
				if (isTrackBallSlop(source, deltaX, deltaY)) {
					return;
				}
				flingManager.stop();
				scrollToPage(testPageNum, true);
				ignoreTrackballUntilTime = System.currentTimeMillis() + 500;
				return;
			}
		}

		if (oldScroll.x != rs.scroll.x
				|| oldScroll.y != rs.scroll.y) {
			postInvalidate();
			if (isOverlayingScrollBars()) {
				awakenScrollBars();
			}

			int origVisPageNum = rs.rc
					.getMostVisiblePage(oldScroll);
			int newVisPageNum = rs.rc
					.getMostVisiblePage(rs.scroll);
			if (newVisPageNum != origVisPageNum) {
				updatePageToast(newVisPageNum);
			}
		}

		if (source == 3 || source == 4
				|| source == 6) {
			checkReshowSelectionPopup();
			if (!inFlingToReadMode()) {
				syncVisiblePage();
			}
		}
	}

	public boolean scrollScreenful(boolean scrollToNext, boolean testOnly) {
		boolean result = false;
		XYPoint firstReflowPos = scrollToNext ? rs.rc
				.getNextReflowPos(rs.scroll) : rs.rc
				.getPrevReflowPos(rs.scroll);
		if (firstReflowPos != null) {
			result = true;
			if (testOnly == false) {
				// The fling delta is the current scroll minus the target. For example, scroll.y
				// 500 with a target of 800 passes -300.
				flingManager.start(rs.scroll.x - firstReflowPos.x, rs.scroll.y - firstReflowPos.y, 500);
			}
		} else if (scrollToNext && rs.pageNum < getNumPages()) {
			result = true;
			if (testOnly == false) {
				gotoLocation(rs.pageNum + 1,
						8, null, 0, false);
			}
		} else if (!scrollToNext && rs.pageNum > 1) {
			result = true;
			if (testOnly == false) {
				gotoLocation(rs.pageNum - 1,
						5, null, 0, false);
			}
		}
		if (testOnly == false && result) {
			activeLink = -1;
		}
		return result;
	}

}
