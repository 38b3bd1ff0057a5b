/*
 * Carries the PDF renderer's updates to the handler's thread: pdfUpdate packs each message type
 * and page number into a Message, and handleMessage then updates the shared RenderState and the
 * RenderView. A type-3 message builds the render context once, restores any saved recent-document
 * position, opens the first page and sets docLoaded. Most page messages are acted on only after
 * that. close detaches both references and drops queued messages, after which pdfUpdate posts
 * nothing and pdfCancelled returns false.
 */
package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.cylevex.pdf.lib.render.PDFObserver;
import com.cylevex.pdf.lib.render.RenderContext;
import com.cylevex.pdf.lib.render.XYPoint;

import java.util.Vector;

public class PDFHandler extends Handler implements PDFObserver
{
	private RenderView rv;
	private RenderState rs;
	private final static int MSG_WHAT = 1;
	/**
	 * Time of the last progress redraw done for a type-6 message; a type-7 message clears it to 0.
	 */
	private long lastUpdateTime;

	public PDFHandler(RenderView rv, RenderState rs)
	{
		this.rv = rv;
		this.rs = rs;
	}

	public void close()
	{
		// Queued messages are dropped here so that handleMessage never runs on them after the
		// fields below are nulled.
		removeMessages(MSG_WHAT);
		rs = null;
		rv = null;
	}

	public void handleMessage(Message msg)
	{
		// arg1 holds the message type and arg2 the page number, as packed by pdfUpdate.
		int msgType = msg.arg1;
		int pageNum = msg.arg2;

		// Page-specific messages are ignored unless they refer to the current page.
		if (msgType == 10 ||
		    msgType == 15 ||
		    msgType == 7 ||
		    msgType == 9 ||
		    msgType == 12 ||
		    msgType == 17 ||
		    msgType == 18)
        {
			// Type 16 is not in this list because its branch checks page visibility itself.
			if (pageNum != rs.pageNum)
				return;
        }

		try
		{
			// Here arg2 goes to the alert in the slot that other branches fill with a string
			// resource id.
			if (msgType == 1)
			{
				rs.docError = true;
				rv.updateProgress(-1);

				// Trigger the display of the error.
				Utils.showAlertDlg(rv.getContext(), pageNum, true);

				rv.invalidate();
			}
			else if (msgType == 4)
			{
				PasswordDialog dlg = new PasswordDialog(rv.getContext(), rv);
				dlg.show();
			}
			else if (msgType == 5)
			{
				rs.rc.reset(true);
				rv.updateProgress(-1);

				// Trigger the display of the "error loading page" error.
				Utils.showAlertDlg(rv.getContext(), ResourceHelper.getStringId("pdflib_err_loading_page"), false);

				rv.invalidate();
			}
			else if (msgType == 14)
			{
				rs.rc.reset(true);
				rv.updateProgress(-1);

				// Trigger the display of the "out of memory" error.
				Utils.showAlertDlg(rv.getContext(), ResourceHelper.getStringId("pdflib_err_out_of_memory"), false);

				rv.invalidate();
			}
			else if (msgType == 2)
			{
				if (pageNum == 0)
					rv.updateProgress(0);
			}
			else if (msgType == 6)
			{
				rv.updateProgress(pageNum);
				if (!rs.readMode && !rv.getFindManager().inFindMode() && !rs.rc.isRendering())
				{
					// Progress redraws are limited to one per 500 ms and are skipped in read mode,
					// during a find and while rendering. After a redraw at 0, updates arriving at
					// 1000, 1300 and 1600 ms redraw only at 1000 and 1600.
					long currentTime = System.currentTimeMillis();
					if ((currentTime - lastUpdateTime) > 500L)
					{
						lastUpdateTime = currentTime;
						rs.rc.reset(false);
						if (rs.pdfRender.getUseBitmapForProgress())
							rv.invalidate();
						else
							rs.rc.drawPages(null, rs.scroll, null, true);
					}
				}
			}
			else if (msgType == 7)
			{
				// Clearing the timestamp lets the first progress message after this one redraw at
				// once.
				lastUpdateTime = 0;
				if (!rs.readMode && rs.pdfRender.getUseBitmapForProgress())
				{
					rs.rc.reset(false);
					rv.invalidate();
				}
			}
			else if (msgType == 3)
			{
				// Setup the render context here before we lock or unlock the page.
				RecentDocuments.RecentDocumentInfo rdi = null;
				if (rs.supportsRecentDocuments && rs.pathName != null)
				{
					rdi = RecentDocuments.find(rv.getContext(), rs.pathName);
					if (rdi != null)
					{
						// A saved entry is used only if its page still exists in this document.
						// Its rotation is set before the render context is built, because the
						// constructor reads rs.rotation.
						if (rdi.pageNum <= rs.getNumPages())
							rs.rotation = rdi.rotation;
						else
							rdi = null;
					}
				}
				// The render context is built only once, from the display metrics, and is then
				// given the view's own size.
				if (rs.rc == null)
				{
					DisplayMetrics metrics = new DisplayMetrics();
					((Activity)rv.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
					// A reported height of 1232 pixels is treated as 1280.
					if (metrics.heightPixels == 1232)
						metrics.heightPixels = 1280;

					rs.rc = new RenderContext(this, rs.pdfRender, metrics.widthPixels, metrics.heightPixels, rv.getScreenDPI(), rv.getScrollbarWH(), rs.rotation, rs.layout, rs.alignment, rv.getBackgroundColor(), rv.getBackgroundDrawable(), rv.getColorFilter());
					rs.rc.setScreenSize(rv.getWidth(), rv.getHeight());
				}

				rs.docLoaded = true;

				// Without a saved entry the current page is kept; page 1 is used when pageNum is 0
				// or less.
				int gotoPageNum = rs.pageNum > 0 ? rs.pageNum : 1;
				XYPoint gotoLoc = null;
				boolean doCalcFitPage = true;

				if (rdi != null)
				{
					gotoPageNum = rdi.pageNum;
					if (rdi.readMode)
					{
						rs.readMode = true;
						rs.readingLevel = rdi.viewLevel;
						rs.location.set(6, new XYPoint(rdi.xScroll, rdi.yScroll), 0);
						// No gotoLoc since we'll use the stored location when reading mode is synthesized.
					}
					else
					{
						rs.readMode = false;
						// View levels 0 to 2 are copied as they are. Any other level is raised to
						// at least the fit-page zoom, so a saved 150 with a fit-page level of 200
						// opens at 200.
						if (rdi.viewLevel == 0)
							rs.zoomLevel = 0;
						else if (rdi.viewLevel == 1)
							rs.zoomLevel = 1;
						else if (rdi.viewLevel == 2)
							rs.zoomLevel = 2;
						else
							rs.zoomLevel = Math.max(rdi.viewLevel, rs.rc.calcFitPageZoomLevel());

						// A restored scroll position replaces the fit-page calculation.
						gotoLoc = new XYPoint(rdi.xScroll, rdi.yScroll);
						doCalcFitPage = false;
					}
				}
				else
				{
					rs.zoomLevel = rv.getOrientationZoomLevel();
				}

				rv.gotoPage(gotoPageNum, gotoLoc, doCalcFitPage, false, true);
			}
			else if (rs.docLoaded)
			{
				// The branches below run only once a type-3 message has set docLoaded; before
				// that, these messages are dropped.
				if (msgType == 10)
				{
					// Once set, this flag stops the type 15 and 9 branch from blocking the page
					// again.
					rs.pageBlocked = true;
					if (rs.readMode)
					{
						rv.calcView(true, rs.readingLevel, null, 0);
						rs.rc.reset(true);
						rs.rc.drawPages(null, rs.scroll, rv.getPageMsg(), true);
					}
					else
					{
						rv.scrollToLocation();
						rv.continueTTS();
						rv.calcLinks();
						rv.invalidate();
					}
	
					// Continue the currently paused find operation.
					FindManager fm = rv.getFindManager();
					// A paused find resumes on its own page; otherwise a find still aimed at
					// another page is run again in its last direction.
					if (fm.isPaused() && fm.getCurPageNum() == rs.pageNum)
						fm.resume();

					// If still in find mode, perform a new seach.
					else if (fm.inFindMode() && fm.getCurPageNum() != rs.pageNum)
					{
						String searchText = fm.getCurText();
						if (searchText != null)
						{
							if (fm.getFindDir() == 1)
								fm.findNext(searchText);
							else if (fm.getFindDir() == 2)
								fm.findPrev(searchText);
						}
					}

					if (rv.pdfLibCallback != null)
					{
						// The page event is sent once per page number, so repeated messages for
						// the same page notify the callback only once.
						if (rv.pdfLibPageNumEventLoaded != pageNum)
						{
							rv.pdfLibPageNumEventLoaded = pageNum;
							rv.pdfLibCallback.onPageEvent(2, pageNum);
						}
					}
				}
				else if (msgType == 15 || msgType == 9)
				{
					if (msgType == 15)
						rs.pageFinished = true;
					if (msgType == 9)
						rs.pageOptimized = true;

					// Run this here to ensure that the progress bar goes away once the PDF has
					// finished rendering.
					rv.updateProgress(100);

					// Ensure that the drawn objects are up to date.
					Vector objs = rs.pdfRender.getObjs(rs.pageNum, false);
					int numObjs = (objs == null) ? 0 : objs.size();
					// A full reset is used when a find is active, or when the page is blank, drawn
					// with a bitmap or optimized. Otherwise the page is redrawn with a partial
					// reset only if there are more objects than were last drawn, or if annotations
					// are visible.
					boolean finalDraw = rv.getFindManager().inFindMode() || rs.pdfRender.isPageBlank(rs.pageNum) || 
							            rs.pdfRender.getDrawWithBitmap(rs.pageNum) || rs.pageOptimized;

					// The annotation graphics have been drawn to the bitmap or the additional objs were converted to bitmap.
					if (finalDraw || numObjs > rs.rc.getLastNumObjs() || rv.areAnnotationsVisible(rs.pageNum))
					{
						rs.rc.reset(finalDraw);
						rs.rc.drawPages(null, rs.scroll, rv.getPageMsg(), true);
					}	

					if (msgType == 15)
					{
						// Update the page size and aspect ratios.
						DisplayMetrics metrics = new DisplayMetrics();
						((Activity)rv.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// Page zoom is recomputed from the context's user and device DPI and the
						// display size once the page is finished.
						rs.pdfRender.setPdfPageZoom(rs.pageNum, rs.rc.hUserDPI, rs.rc.vUserDPI, rs.rc.hDevDPI, rs.rc.vDevDPI,
										  metrics.widthPixels, metrics.heightPixels, 
										  rs.pdfRender.isTextOnly(rs.pageNum), rs.readMode);
					}

					// Block the PDF page if it has not been blocked yet.
					if (!rs.pageBlocked)
						rs.pdfRender.blockPdfPage(rs.pageNum, false, rs.readMode);
				}
				else if (msgType == 16)
				{
					// In read mode, or for a page that is not visible, only the sibling views are
					// updated.
					if (!rs.readMode && rs.rc.isPageVisible(pageNum))
					{
						rs.rc.reset(true);
						rv.postInvalidate();
					}
					
					rv.updateSiblingViews(true);
				}
				else if (msgType == 12)
				{
					rv.invalidate();
				}
				else if (msgType == 17)
				{
					rs.pageLinkified = true;
					rv.calcLinks();
				}
				else if (msgType == 18)
				{
					rv.invalidate();
				}
				else if (msgType == 19)
				{
					rv.updateSiblingViews(true);
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// An OutOfMemoryError raised anywhere above marks the document as failed and shows the
			// out-of-memory alert instead of propagating.
			rs.docError = true;
			rv.updateProgress(-1);

			// Trigger the display of the "out of memory" error.
			Utils.showAlertDlg(rv.getContext(), ResourceHelper.getStringId("pdflib_err_out_of_memory"), false);

			rv.invalidate();
		}
	}

	public boolean pdfCancelled()
	{
		// Returns the document's cancel flag, or false once close has cleared the state.
		boolean cancelled = false;
		if (rs != null)
			cancelled = rs.docCancelled;
		return cancelled;
	}

	public void pdfUpdate(int msgType, int pageNum)
	{
		// Queues the update on this handler so handleMessage does the view work; nothing is queued
		// after close.
		if (rv != null)
		{
			Message msg = new Message();
			msg.what = MSG_WHAT;
			msg.arg1 = msgType;
			msg.arg2 = pageNum;
			sendMessage(msg);
		}
	}
};
