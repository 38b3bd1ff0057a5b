/*
 * Runs text search over the pages of a RenderView, stepping through match rectangles on the
 * current page and then moving page by page in the chosen direction. findNext and findPrev compute
 * the hits for a page on first use (hitIndex -1), move the index and scroll the hit into view.
 * When a page is used up or has no hits, switchPages marks it reviewed, moves to the neighbouring
 * page with wrap-around and shows a cancelable progress dialog. Once every page is reviewed it
 * reports a result and resets. pause, resume and stop manage the shared state between sessions.
 */
package com.cylevex.pdf.lib.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.cylevex.pdf.lib.blocker.PageRect;

import java.util.Vector;

public class FindManager
{
  private RenderView rv;

  private String curText;
  private int curPageNum;

  private int startPageNum;
  /**
   * -1 means hits for the current page are not computed yet; otherwise an index into hitRects.
   */
  private int hitIndex;
  private Vector hitRects;

  private boolean findMode;
  private int findDir = FIND_NONE;
  private boolean matchCase;
  private boolean matchWord;

  /**
   * One flag per page, indexed by page number minus one; reallocated whenever the search text
   * changes.
   */
  private boolean[] pagesReviewed;
  /**
   * Adds up hits across pages so the final toast can tell "no matches" from "complete".
   */
  private int totalHits;

  private Handler handler;
  private ProgressDialog progress;

  /**
   * Set when the progress dialog is cancelled; the next findNext or findPrev then calls stop
   * instead of searching.
   */
  private boolean cancelled;
  private boolean paused;

  public static final int FIND_NONE = 0;
  public static final int FIND_NEXT = 1;
  public static final int FIND_PREV = 2;

  public FindManager(RenderView _rv)
  {
    rv = _rv;

    clearHits();
  }

  /**
   * Records the text and page, then asks the renderer for the match rectangles using the matchCase
   * and matchWord flags. Returns 0 for null or empty text or a null result.
   */
  public int calcHitRects(String findStr)
  {
    if (findStr != null && findStr.length() > 0)
    {
      RenderState renderState = rv.getRenderState();
      curText = findStr;
      curPageNum = renderState.pageNum;
      hitRects = renderState.pdfRender.makeSearchRects(findStr, matchCase, matchWord, renderState.readMode, renderState.pageNum);

      if (hitRects != null)
        return hitRects.size();
    }

    return 0;
  }

  public void findNext(String findStr)
  {
    if (!preFind(findStr))
      return;

    // First call on a page: with 3 hits, hitIndex becomes 0 and totalHits grows by 3. Later calls
    // step to 1 and 2, and the call after that switches pages.
    if (hitIndex == -1)
    {
      int numHits = calcHitRects(findStr);
      if (numHits > 0)
      {
        hitIndex = 0;
        totalHits += numHits;
        rv.ensureVisible(getHitRect(hitIndex), true);
        // Dismisses any progress dialog left from the page switch that led here.
        showProgress(null, false);
      }
      else
        switchPages(findStr, FIND_NEXT);
    }
    else if (hitIndex < hitRects.size()-1)
    {
      hitIndex++;
      rv.ensureVisible(getHitRect(hitIndex), true);
    }
    else
      switchPages(findStr, FIND_NEXT);
  }

  public void findPrev(String findStr)
  {
    if (!preFind(findStr))
      return;

    if (hitIndex == -1)
    {
      int numHits = calcHitRects(findStr);
      if (numHits > 0)
      {
        // Backwards search starts at the last hit. With 3 hits it visits 2, 1 and 0, then switches
        // pages.
        hitIndex = numHits-1;
        totalHits += numHits;
        rv.ensureVisible(getHitRect(hitIndex), true);
        showProgress(null, false);
      }
      else
        switchPages(findStr, FIND_PREV);
    }
    else if (hitIndex > 0)
    {
      hitIndex--;
      rv.ensureVisible(getHitRect(hitIndex), true);
    }
    else
      switchPages(findStr, FIND_PREV);
  }

  public int getCurPageNum()
  {
    return curPageNum;
  }

  public String getCurText()
  {
    return curText;
  }

  public int getFindDir()
  {
    return findDir;
  }

  public int getHitIndex()
  {
    return hitIndex;
  }

  public PageRect getHitRect(int hitIndex)
  {
    // Out-of-range indexes, including -1, yield null.
    if (hitIndex >= 0 && (hitIndex < hitRects.size()))
      return (PageRect)hitRects.elementAt(hitIndex);

    return null;
  }

  public int getNumHits()
  {
    return (hitRects != null) ? hitRects.size() : 0;
  }

  public boolean inFindMode()
  {
    return findMode;
  }

  /**
   * True only while the progress dialog exists, which is between a page switch and the next hit or
   * cancel.
   */
  public boolean isFinding()
  {
    return progress != null;
  }

  public boolean isPaused()
  {
    return paused;
  }

  /**
   * Keeps curText and the hits, so resume can check them. If a find runs instead, preFind clears
   * the hits so the page is recomputed.
   */
  public void pause()
  {
    showProgress(null, false);

    findMode = false;
    cancelled = false;
    paused = true;
  }

  private boolean preFind(String findStr)
  {
    if (cancelled)
    {
      stop();
      return false;
    }

    if (paused)
    {
      clearHits();
      paused = false;
    }

    findMode = true;

    // New text, compared ignoring case, restarts the search bookkeeping. Repeating the same text
    // keeps the reviewed pages and the running total.
    if (curText == null || !curText.equalsIgnoreCase(findStr))
    {
      hitIndex = -1;
      startPageNum = rv.getPageNum();
      pagesReviewed = new boolean[rv.getNumPages()];
      totalHits = 0;
    }

    return true;
  }

  /**
   * Recomputes the hits for curText on the current page and continues only if the count is
   * unchanged and the saved index is still in range. Otherwise stop resets everything.
   */
  public void resume()
  {
    boolean resume = false;
    
    if (curText != null && curText.length() > 0)
    {
      if (hitRects != null && hitIndex >= 0)
      {
        int numHits1 = hitRects.size();
        int numHits2 = calcHitRects(curText);
        if (numHits1 == numHits2 && hitIndex < numHits2)
        {
          findMode = true;
          paused = false;
          resume = true;
        }
      }
    }

    if (!resume)
      stop();
  }

  /**
   * With yes, it creates the dismissing Handler on the calling thread's looper and shows one
   * indeterminate, cancelable dialog. With no, it posts a message so that Handler dismisses the
   * dialog, then drops the Handler; if no Handler exists, nothing is dismissed.
   */
  private void showProgress(String findStr, boolean yes)
  {
    if (yes)
    {
      if (handler == null)
      {
        handler = new Handler()
        {
          public void handleMessage(Message msg)
          {
            if (progress != null)
            {
              progress.dismiss();
              progress = null;
            }
          }
        };
      }

      if (progress == null)
      {
        Context ctx = rv.getContext();
        progress = ProgressDialog.show(ctx,
                                       null,
                                       Utils.replace(ctx, "pdflib_searching", "%1", findStr),
                                       true,
                                       true,
                                       new DialogInterface.OnCancelListener()
                                       {
                                         public void onCancel(DialogInterface dialog)
                                         {
                                           cancelled = true;
                                           progress = null;
                                           // Reloads the current page so the view leaves the
                                           // searching state.
                                           rv.gotoPage(rv.getPageNum(), null, false, false, true);
                                         }
                                       });
      }
    }
    else
    {
      if (handler != null)
      {
        handler.sendEmptyMessage(0);
        handler = null;
      }
    }
  }

  private void switchPages(String findStr, int findDir)
  {
    this.findDir = findDir;

    int curPage = rv.getPageNum();
    // Page numbers from the view are 1-based, hence the -1.
    pagesReviewed[curPage-1] = true;

    boolean allReviewed = true;
    for (int i = pagesReviewed.length-1; i >= 0 ; i--)
    {
      if (!pagesReviewed[i])
      {
        allReviewed = false;
        break;
      }
    }

    // With every page reviewed the search is over. curText is set to null so the next find starts
    // fresh through preFind.
    if (allReviewed)
    {
      // went through all the pages
      int msgId;
      if (totalHits == 0)
        msgId = ResourceHelper.getStringId("pdflib_search_no_matches");
      else
        msgId = ResourceHelper.getStringId("pdflib_search_complete");

      Toast toast = Toast.makeText(rv.getContext(),
                                   msgId,
                                   Toast.LENGTH_SHORT);

      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      clearHits();
      curText = null;
      showProgress(null, false);
      rv.gotoPage(curPage, null, false, false, true);
    }
    else
    {
      // advance to the next page in the search direction, wrapping around
      int numPages = rv.getNumPages();
      // Wraps at the ends. With 5 pages, next from page 5 goes to 1, and previous from page 1 goes
      // to 5.
      if (this.findDir == FIND_NEXT)
      {
        if (curPage < numPages)
          curPage++;
        else
          curPage = 1;
      }
      else
      {
        if (curPage > 1)
          curPage--;
        else
          curPage = numPages;
      }
      // hitIndex returns to -1 so the next find recomputes the hits on the new page.
      clearHits();
      rv.gotoPage(curPage, null, true, true, false);
      showProgress(findStr, true);
    }
  }

  public void stop()
  {
    showProgress(null, false);
    curText = null;
    findMode = false;
    cancelled = false;
    paused = false;
    clearHits();
  }

  private void clearHits()
  {
    hitIndex = -1;
    hitRects = null;
  }
}
