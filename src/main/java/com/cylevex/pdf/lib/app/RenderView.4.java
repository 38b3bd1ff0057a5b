package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Surface view that draws the document held in rs and keeps rs.scroll within the bounds set by the
 * current mode, layout and page.
 */
public class RenderView extends SurfaceView
    implements SurfaceHolder.Callback, TextToSpeech.OnInitListener,
    TextToSpeech.OnUtteranceCompletedListener, CpdfRender.UIThreadRunner {

    // The embedded PDFLib and the callback used to notify it of events.
    public PDFLib pdfLib;
    public PDFLib.Callback pdfLibCallback;

    // Most of the interesting objects the view needs to share are accessible
    // through the render state.
    private RenderState rs;

    // Handles to various objects from the Android runtime.
    private Context ctx;
    private Resources res;
    
    // Flinging.
    private FlingManager flingManager = new FlingManager(this);

    // Page sync locking.
    private boolean allowPageSync = true;

    // Page number display and its toast.
    private Toast pageToast;

    // Find color.
    private int findColor = 0xc000;
    private ObjRange findRange;

    // Page number control display and its handler.
    private TextView pageNumCtrl;
    private PageNumControlHandler pnch;

    // Set while a fling toward a specific page is in progress.
    private boolean scrollingToPage;

    // Scroll the view to rs.location, then reset the location.
    public void scrollToLocation() {
        int mode = rs.location.getType();
        int flags = rs.location.getOptions();
        if (mode != 0) {

            XYRect pageRect = rs.rc.getDevRect(rs.pageNum);
            
            if (mode == 1 || 
                mode == 7 ||
                mode == 4 ) {
                XYRect imageRect = rs.location.getRect();
                if (rs.readMode) {
                    // currently only text and image rects are supported
                    //
                    Vector<XYRect> imageRects = new Vector<XYRect>();
                    imageRects.addElement(imageRect);
                    PageRect r = null;
                    if (mode == 4) {
                        r = rs.pdfRender.getPageRectFromTextRects(imageRects, false, rs.readMode, rs.pageNum);
                    }
                    else if (mode == 1) {
                        r = rs.pdfRender.getPageRectFromImageRects(imageRects, rs.readMode, rs.pageNum);
                    }
                    // Only the first rect of the result is used, and only the coordinate along the
                    // layout axis is changed. In read mode, when the mode is 7, r stays null and
                    // the scroll is left as it is.
                    if (r != null && r.rects != null) {
                        Rect sr = getScreenRect(rs.pageNum, r.rects.firstElement());
                        if (isVerticalLayout()) {
                            rs.scroll.y = (int)pageRect.y + sr.top;
                        }
                        else {
                            rs.scroll.x = (int)pageRect.x + sr.left;
                        }
                    }
                }
                else {
                    // The offset keeps the target corner 10 scaled pixels in from the view's
                    // top-left rather than exactly on it.
                    int offset = Utils.calcScaledPixelSize(ctx, 10);
                    Point p = getScreenPoint(rs.pageNum, imageRect.x, imageRect.y);
                    scrollDelta(p.x - offset, p.y - offset, 0);
                }
            }
            else if (mode == 8) {
                if (isVerticalLayout()) {
                    rs.scroll.y = (int)pageRect.y;
                }
                else {
                    rs.scroll.x = (int)pageRect.x;
                }
            }
            else if (mode == 5) {
                if (isVerticalLayout()) {
                    // Aligns the page's far edge with the view's far edge. This can be negative
                    // for a page shorter than the view, and validateScroll clamps it later.
                    rs.scroll.y = (int)(pageRect.y+pageRect.height-getHeight());
                }
                else {
                    rs.scroll.x = (int)(pageRect.x+pageRect.width-getWidth());
                }
            }
            else if (mode == 6) {
                XYPoint pagePoint = rs.location.getPoint();
                // The location point is relative to the page's device origin.
                rs.scroll.x = pageRect.x + pagePoint.x;
                rs.scroll.y = pageRect.y + pagePoint.y;
            }
            else if (mode == 3) {
                ObjRange goTo = rs.location.getRange();
                XYPoint pt = rs.pdfRender.getScrollOffset(goTo, 
                    rs.pageNum, rs.readMode);
                if (rs.readMode) {
                    if (isVerticalLayout()) {
                        rs.scroll.y = (int)pageRect.y + pt.y;
                    }
                    else {
                        rs.scroll.x = (int)pageRect.x + pt.x;
                    }
                }
                else {
                    Point ps = getScreenPoint(rs.pageNum, pt.x, pt.y);
                    scrollDelta(ps.x, ps.y, 0);
                }
            }
            else if (mode == 9) {
                XYPoint pointLoc = rs.location.getPoint();
                XYPoint snap = rs.pdfRender.cvtScaledUserToDev(
                    pointLoc.x, pointLoc.y, rs.pageNum);
                if (rs.readMode) {
                    XYPoint pt = rs.pdfRender.getScrollOffset(snap, rs.pageNum, rs.readMode);
                    if (isVerticalLayout()) {
                        rs.scroll.y = (int)pageRect.y + pt.y;
                        // With flag 1 the point is moved to the middle of the view by backing off
                        // half the view size. In vertical read mode both axes are adjusted,
                        // although only Y was set from the point.
                        if (flags == 1) {
                            rs.scroll.x -= getWidth()/2;
                            rs.scroll.y -= getHeight()/2;
                        }
                    }
                    else {
                        rs.scroll.x = (int)pageRect.x + pt.x;
                    }
                }
                else {
                    Point ps = getScreenPoint(rs.pageNum, snap.x, snap.y);
                    if (flags == 1) {
                        ps.x -= getWidth()/2;
                        ps.y -= getHeight()/2;
                    } 
                    scrollDelta(ps.x, ps.y, 0);
                }
            }
            else if (mode == 2) {

                // The location string is "<match index>:<search text>".
                String search = rs.location.getString();
                // The string must contain ':' with a decimal index before it, or substring or
                // parseInt throws. Example: "2:foo" selects the third match of "foo", because
                // counting starts at 0.
                int matchOffs = search.indexOf(':');
                int num = Integer.parseInt(search.substring(0, matchOffs));
                String target = search.substring(matchOffs+1);
                String text = rs.pdfRender.getPageText(rs.pageNum);
                if (text != null) {
                    // LITERAL makes regex metacharacters in the search text match as plain
                    // characters. Matches are counted without overlap, as find() resumes after
                    // each one.
                    Pattern re = Pattern.compile(target, 
                        Pattern.LITERAL|Pattern.CASE_INSENSITIVE);
                    Matcher m = re.matcher(text);
                    int n = 0;
                    while (m.find()) {
                        if (n == num) {
                            // The end is inclusive, one less than Matcher.end(). If there are
                            // fewer matches than the index, findRange is left unchanged and
                            // nothing scrolls.
                            findRange = new ObjRange(m.start(), m.end()-1);
                            PageRect r = rs.pdfRender.getPageRectFromObjRange(findRange, false, rs.readMode, rs.pageNum);
                            ensureVisible(r, true);
                            break;
                        }
                        n++;
                    }
                }
            }

            // Reset the location so the same target is not applied again, then clamp whatever
            // scroll the branch above produced.
            allowPageSync = true;
            rs.location.reset();
            validateScroll(null, false);
        }
    }

    boolean scrollToPage(int pageNum, boolean showAnimation) {
        int x = 0;
        int y = 0;
        int deltaX = 0;
        int deltaY = 0;
        int pad = 5;

        XYRect pageRect = rs.rc.getDevRect(pageNum);

        if (inFlingToPageMode()) {
            int clientWidth = getClientWidth();
            int clientHeight = getClientHeight();
            if (isHorizontalLayout()) {

                // Flush the left edge of the current page.
                //
                int leftX = rs.scroll.x - (int)pageRect.x + pad;
                
                // Flush the right edge of the current page. 
                //
                int rightX = rs.scroll.x+clientWidth-(int)pageRect.x-(int)pageRect.width-pad;

                if (pageRect.width <= clientWidth) {
                    // The page is small enough to be centered in the screen when zoomed
                    //
                    x = rs.scroll.x - (int)(pageRect.x - (clientWidth-pageRect.width)/2);
                }
                else if (pageNum < rs.pageNum) {
                    // Flush right
                    //
                    x = rightX;
                }
                else if (pageNum > rs.pageNum) {
                    // Flush left
                    //
                    x = leftX;
                }
                else {
                    // Maintain current page and just make sure it's not
                    // scrolled off. We just consider the X direction here.
                    //
                    if (rightX > 0) {
                        // Flush right
                        //
                        x = rightX;
                    }
                    else if (leftX < 0) {
                        // Flush left
                        //
                        x = leftX;
                    }
                    else {
                        // The rs.pageNum is on the screen.  We should not flush
                        // either left or right.
                        //
                    }
                }

                // With auto orientation page fitting, a new page is either flushed
                // left or centered, and the Y scroll is kept.
                if (pdfLib.isAutoOrientationPageFittingEnabled()) {
                    // Setting y to rs.scroll.y makes the subtraction below bring the vertical
                    // scroll to 0, so a new page always ends at the top edge of the scroll range
                    // rather than keeping the current Y.
                    if (pageNum!=rs.pageNum) {
                        if (pageRect.width>=clientWidth && pageRect.height>clientHeight) {
                            // The page does not fit on the screen: flush left
                            //
                            x = leftX;
                        }
                        else {
                            x = rs.scroll.x - (int)(pageRect.x - (clientWidth-pageRect.width)/2);
                        }
                        y = rs.scroll.y;
                    }
                }
            }
            else {

                // Flush the top edge of the current page.
                //
                int topY = rs.scroll.y - (int)pageRect.y + pad;
                int bottomY = rs.scroll.y+clientHeight-(int)pageRect.y-(int)pageRect.height-pad;

                if (pageRect.height <= clientHeight) {
                    // The page is small enough to be centered in the screen when zoomed
                    //
                    y = rs.scroll.y - (int)(pageRect.y - (clientHeight-pageRect.height)/2);
                }
                else if (pageNum < rs.pageNum) {
                    // Flush bottom
                    //
                    y = bottomY;
                }
                else if (pageNum > rs.pageNum) {
                    // Flush top
                    //
                    y = topY;
                }
                else {
                    // Maintain current page and just make sure it's not
                    // scrolled off. We just consider the Y direction here.
                    //
                    if (bottomY > 0) {
                        // Flush bottom
                        //
                        y = bottomY;
                    }
                    else if (topY < 0) {
                        // Flush top
                        //
                        y = topY;
                    }
                    else {
                        // The rs.pageNum is on the screen.  We should not flush
                        // either bottom or top.
                        //
                    }
                }

                // With auto orientation page fitting, a new page is either flushed
                // to the top or centered, and the X scroll is kept.
                if (pdfLib.isAutoOrientationPageFittingEnabled()) {
                    // Setting x to rs.scroll.x makes the subtraction below bring the horizontal
                    // scroll to 0, so a new page always ends at the left edge of the scroll range
                    // rather than keeping the current X.
                    if (pageNum!=rs.pageNum) {
                        if (pageRect.width>=clientWidth && pageRect.height>clientHeight) {
                            // The page does not fit on the screen: flush top
                            //
                            y = topY;
                        }
                        else {
                            y = rs.scroll.y - (int)(pageRect.y - (clientHeight-pageRect.height)/2);
                        }
                        x = rs.scroll.x;
                    }
                }
            }
        }
        else {
            // Outside fling-to-page mode the scroll moves only to a different page, landing at its
            // top-left plus the renderer's page padding.
            if (pageNum != rs.pageNum) {
                x = rs.scroll.x - (int)pageRect.x + rs.rc.getPagePadX();
                y = rs.scroll.y - (int)pageRect.y + rs.rc.getPagePadY();
            }
        }

        // x and y are amounts to subtract from rs.scroll. Example: scroll.x 1000, page at x 1200,
        // width 600, client width 800 gives x = 1000 - (1200 - 100) = -100, so scroll.x becomes
        // 1100 and the page sits centered with 100 px on each side.
        deltaX = x;
        deltaY = y;

        // Returns true only when a move was started or applied. A page that is already in place
        // returns false.
        if (deltaX != 0 || deltaY != 0) {
            if (showAnimation == true) {
                if (pdfLibCallback != null) {
                    // Page events are sent only when the target is adjacent to the currently most
                    // visible page. Jumps over several pages send none.
                    int currentPageNum = rs.rc.getMostVisiblePage(rs.scroll);
                    if (pageNum == currentPageNum-1) {
                        pdfLibCallback.onPageEvent(5, pageNum);
                    } else if (pageNum == currentPageNum+1) {
                        pdfLibCallback.onPageEvent(6, pageNum);
                    }
                }
                flingManager.start(deltaX, deltaY, 500);
                // The flag makes validateScroll skip the page-span limits during this fling.
                scrollingToPage = true;
            } else {
                rs.scroll.x -= deltaX;
                rs.scroll.y -= deltaY;
                invalidate();
            }
            return true;
        } else {
            return false;
        }
    }

    
    public void setFindColor(int color) {
        findColor = color;
    }

    public void setFindRange(ObjRange range) {
        findRange = range;
    }
    
    public void setReadMode(boolean readMode) {
        // Selections are cancelled before the view is recalculated for the new mode.
        cancelSelection(false);
        cancelSelectedObject(false);
        if (readMode == false) {
            // Leaving read mode never drops below the fit-page zoom.
            rs.zoomLevel = Math.max(getZoomLevel(), rs.rc.calcFitPageZoomLevel());
        }
        calcView(readMode, readMode?rs.readingLevel:rs.zoomLevel, null, 0);
        invalidate();
    }

    private void zoomIn() {
        int zoomLevel = getNewViewLevel(-1, true);
        // A result of -1 leaves the zoom unchanged.
        if (zoomLevel != -1) {
            performZoom(zoomLevel);
        }
    }

    private void zoomOut() {
        int zoomLevel = getNewViewLevel(-1, false);
        if (zoomLevel != -1) {
            performZoom(zoomLevel);
        }
    }

    // Ensures that the concept of the currently visible page matches the user's scroll state
    //
    public boolean syncVisiblePage() {
        if (rs != null && 
            rs.rc != null && 
            allowPageSync == true) {
            // Returns false when the current page changed. It also returns true when rs or its
            // renderer is not yet set, or syncing is locked.
            int pageNum = rs.rc.getMostVisiblePage(rs.scroll);
            if (pageNum != rs.pageNum) {
                gotoPage(pageNum, null, false, false, true);
                return false;
            }
        }
        return true;
    }

    public void updateLayout() {

        int layout = 65538;
        if (pdfLib.isAutoOrientationPageFittingEnabled()) {
            layout |= 0x40000;
        }

        // Only acts when the computed layout differs from the renderer's, so repeated calls are
        // cheap.
        if (rs != null &&
            rs.rc != null && layout != rs.rc.getLayout()) {

            // The most visible page is taken before setLayout, so it reflects the old arrangement.
            int pageNum = rs.rc.getMostVisiblePage(null);
            rs.layout = layout;
            rs.rc.setLayout(layout);

            if (rs.readMode) {
                // Read mode restarts at minus the page padding, so the first page's padded origin
                // sits at the view's corner.
                XYPoint p = new XYPoint(-rs.rc.getPagePadX(),
                    -rs.rc.getPagePadY());
                calcView(true, rs.readingLevel, p, 2);
            } else {
                // If the old most visible page differs from rs.pageNum, center rs.pageNum in the
                // view. Example: page at y 2000, height 1000, view height 800 gives scroll.y =
                // 2500 - 400 = 2100.
                if (pageNum != rs.pageNum) {
                    // If layout changes, the most visible page could also change.
                    //
                    XYRect pageRect = rs.rc.getDevRect(rs.pageNum);
                    rs.scroll.x = (int) (pageRect.x + pageRect.width / 2) - getWidth() / 2;
                    rs.scroll.y = (int) (pageRect.y + pageRect.height / 2) - getHeight() / 2;
                }
                validateScroll(null, false);
                rs.rc.updateScroll(rs.scroll);
            }
            invalidate();
        }
    }

    public void updateSiblingViews(boolean force) {
    }

    private void updatePageToast(int visiblePage) {
        // An inline page control, when present, takes precedence over the toast.
        if (pageNumCtrl != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(Integer.toString(visiblePage))
            .append("/").append(Integer.toString(getNumPages()));
            pageNumCtrl.setText(builder.toString());
            pageNumCtrl.setVisibility(View.VISIBLE);
            // Removing pending messages first restarts the 3000 ms hide delay on every update.
            // Example text: "7/20".
            pnch.removeMessages(1);
            pnch.sendEmptyMessageDelayed(1, 3000);
        }
        else if (pageToast != null) {
            String text = null;
            if (text == null) {
                text = Utils.replace(res.getString(
                        ResourceHelper.getStringId("pdflib_misc_page")),
                        "%1", Integer.toString(visiblePage));
                text = Utils.replace(text, "%2", Integer.toString(getNumPages()));
            }
            
            pageToast.setText(text);
            Rect r = new Rect();
            ((Activity)ctx).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            // The Y offset is the view's screen top relative to the visible frame, which places
            // the toast at the view's top. The cast requires ctx to be an Activity.
            pageToast.setGravity(Gravity.TOP|Gravity.LEFT, 0, loc[1] - r.top);
            pageToast.show();
        }
    }

    public void updateProgress(int progress) {
        if (rs != null && ctx != null) {
                Activity activity = (Activity)ctx;
                if (rs.supportsCustomTitle) {
                    if (rs.supportsProgressBar) {
                        ProgressBar p = (ProgressBar)activity.findViewById(ResourceHelper.getViewId("pdflib_progress_horizontal"));
                        // Both -1 and 100 hide the bar. A progress of 0 leaves it untouched.
                        boolean beenHere = progress == -1 || progress == 100;
                        if (beenHere) {
                            p.setVisibility(View.GONE);
                        }
                        else if (progress > 0) {
                            p.setVisibility(View.VISIBLE);
                            p.setProgress(progress*100);
                        }
                    }
                    if (rs.supportsIndeterminateProgress) {
                        ProgressBar p = (ProgressBar)activity.findViewById(ResourceHelper.getViewId("pdflib_progress_circular"));
                        if (progress == 0) {
                            p.setVisibility(View.VISIBLE);
                        }
                        else if (progress == -1 || progress == 100) {
                            p.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    if (rs.supportsProgressBar) {
                        if (progress == -1) {
                            activity.setProgressBarVisibility(false);
                        }
                        else if (progress > 0) {
                            // Activity progress runs from 0 to 10000, so a percentage is scaled by
                            // 100. Example: 50 becomes 5000.
                            activity.setProgress(progress*100);
                        }
                    }
                    if (rs.supportsIndeterminateProgress) {
                        // 0 shows the indeterminate spinner, and -1 or 100 hides it.
                        if (progress == 0) {
                            activity.setProgressBarIndeterminateVisibility(true);
                        }
                        else if (progress == -1 || progress == 100) {
                            activity.setProgressBarIndeterminateVisibility(false);
                        }
                    }
                }
        }
    }

    public void bringToFront() {
        ViewGroup parent = (ViewGroup)getParent();
        // The parent must be a ViewGroup or the cast throws. Focus is requested before the
        // reorder.
        requestFocus();
        parent.bringChildToFront(this);
    }
    
    // Clamps rs.scroll to the range allowed by the current mode and layout.
    private void validateScroll(XYPoint final_scroll, boolean fling) {
        XYPoint scrollRange = rs.rc.getScrollRange();
        int paddingVal = 5;
        int CW = getClientWidth();
        int CH = getClientHeight();
        int s0 = 0;
        int n0 = 0;
        // Default limits are the whole document. Example: scroll range 3000, CW 800 gives s1 =
        // 2200. A range smaller than the view gives 0.
        int s1 = Math.max(s0, (int)scrollRange.x - CW);
        int n1 = Math.max(n0, (int)scrollRange.y - CH);

        // In read mode the limits snap to reflow positions. Without a fling, s0 == s1 (or n0 ==
        // n1) pins the scroll to the last reflow position at or before the current scroll.
        if (inFlingToReadMode()) {
            // In read mode, we pick a pair <s0, n0> and <s1, n1>  delimiting 
            // the possible scroll that we want to scroll to. Roughly speaking, we look for
            // (s0, n0) that are the left-most and top-most upper boundaries for 
            // possible scroll and (s1, n1) that are the right-most and bottom-most
            // lower boundaries for possible scroll.
            //
            final XYPoint firstReflowPos = rs.rc.getFirstReflowPos();
            if (fling) {
                final XYPoint lastReflowPos = rs.rc.getLastReflowPos();
                s0 = firstReflowPos.x;
                n0 = firstReflowPos.y;
                s1 = lastReflowPos.x;
                n1 = lastReflowPos.y;
            } 
            else if (isVerticalLayout()) {
                n0 = firstReflowPos.y;
                n1 = n0;
                // This assumes reflow positions come in increasing order, so the last one passing
                // the test is the closest one not beyond the scroll.
                for (XYPoint reflowPos = rs.rc.getNextReflowPos(firstReflowPos);
                     reflowPos != null;
                     reflowPos = rs.rc.getNextReflowPos(reflowPos)) {
                    if (reflowPos.y <= rs.scroll.y) {
                        n0 = reflowPos.y;
                        n1 = reflowPos.y;
                    }
                }
            } 
            else {
                s0 = firstReflowPos.x;
                s1 = s0;
                for (XYPoint reflowPos = rs.rc.getNextReflowPos(firstReflowPos);
                     reflowPos != null;
                     reflowPos = rs.rc.getNextReflowPos(reflowPos)) {
                    if (reflowPos.x <= rs.scroll.x) {
                        s0 = reflowPos.x;
                        s1 = reflowPos.x;
                    }
                }
            }
        } 
        else if (inFlingToPageMode()) {
            if (fling) {
                // While scrollToPage drives the fling, the defaults of 0 to scrollRange minus
                // client size stay in effect, so the animation is not cut short by page limits.
                if (!scrollingToPage) {

                    // Along the layout direction the scroll may run from the first
                    // to the last page; across it, it stays around the most visible page.
                    //
                    final XYRect currentPageRect = rs.rc.getDevRect(rs.rc.getMostVisiblePage(rs.scroll));
                    final XYRect firstPageRect = rs.rc.getDevRect(1);
                    final XYRect lastPageRect = rs.rc.getDevRect(getNumPages());
                    
                    if (isHorizontalLayout()) {
                        // The corresponding rects might be equal if only one page is present.
                        XYRect leftRect = firstPageRect;
                        XYRect rightRect = lastPageRect;
                        // The margin beyond each end is half the free space, but never under 5 px.
                        // Example: page width 600, CW 800 gives max(100, 5) = 100. A page 1000 px
                        // wide gives max(-100, 5) = 5.
                        s0 = (int)leftRect.x - Math.max((CW-(int)leftRect.width)/2, paddingVal);
                        s1 = Math.max(0, (int)rightRect.x + ((int)rightRect.width) +
                                      Math.max((CW-(int)rightRect.width)/2, paddingVal)-CW);
                        n0 = (int)currentPageRect.y - Math.max((CH-(int)currentPageRect.height)/2, paddingVal);
                        n1 = Math.max(0, (int)currentPageRect.y + (int)currentPageRect.height +
                                      Math.max((CH-(int)currentPageRect.height)/2, paddingVal)-CH);
                    } 
                    else {
                        // The corresponding rects might be equal if only one page is present.
                        XYRect topRect = firstPageRect;
                        XYRect bottomRect = lastPageRect;
                        s0 = (int)currentPageRect.x - Math.max((CW-(int)currentPageRect.width)/2, paddingVal);
                        s1 = Math.max(0, (int)currentPageRect.x + ((int)currentPageRect.width) +
                                      Math.max((CW-(int)currentPageRect.width)/2, paddingVal)-CW);
                        n0 = (int)topRect.y - Math.max((CH-(int)topRect.height)/2, paddingVal);
                        n1 = Math.max(0, (int)bottomRect.y + (int)bottomRect.height +
                                      Math.max((CH-(int)bottomRect.height)/2, paddingVal)-CH);
                    }
                } 
            }
            else {
                // In non-fling case, we keep and render only the page num and
                // therefore scroll only requires that the target page num is on the screen
                // somewhere.
                final XYRect pageRect = rs.rc.getDevRect(rs.pageNum);
                
                if (isHorizontalLayout()) {
                    if (pageRect.width <= CW) {
                        // The page is small enough to be centered in the window.
                        // s0 = s1 forces us to be there.
                        //
                        s0 = (int)pageRect.x - (CW-(int)pageRect.width)/2;
                        s1 = s0;
                    } 
                    else if ((int)pageRect.x-paddingVal>rs.scroll.x) {
                        // Scrolled past the left edge of the page: flush to it. s0 = s1
                        // forces us to be there.
                        //
                        s0 = (int)pageRect.x-paddingVal;
                        s1 = s0;
                    } 
                    else if ((int)pageRect.x+(int)pageRect.width+paddingVal<rs.scroll.x+CW) {
                        // Scrolled past the right edge of the page: flush to it. s0 = s1
                        // forces us to be there.
                        //
                        s0 = (int)pageRect.x+(int)pageRect.width+paddingVal-CW;
                        s1 = s0;
                    }
                    // Example: page at y 1000, height 1200, CH 800 gives n0 = 995 and n1 = 1000 +
                    // 1200 + 5 - 800 = 1405. With height 600 both come to 900, which centers the
                    // page.
                    n0 = (int)pageRect.y-Math.max((CH-(int)pageRect.height)/2, paddingVal);
                    n1 = (int)pageRect.y+(int)pageRect.height+Math.max((CH-(int)pageRect.height)/2, paddingVal)-CH;
                } 
                else {
                    s0 = (int)pageRect.x-Math.max((CW-(int)pageRect.width)/2, paddingVal);
                    s1 = (int)pageRect.x+(int)pageRect.width+Math.max((CW-(int)pageRect.width)/2, paddingVal)-CW;
                    if (pageRect.height <= CH) {
                        // The page is small enough to be centered in the window.
                        // n0 = n1 forces us to be there.
                        //
                        n0 = (int)pageRect.y-(CH-(int)pageRect.height)/2;
                        n1 = n0;
                    } 
                    else if ((int)pageRect.y-paddingVal>rs.scroll.y) {
                        // Scrolled past the top of the page: flush to it. n0 = n1
                        // forces us to be there.
                        //
                        n0 = (int)pageRect.y-paddingVal;
                        n1 = n0;
                    } 
                    else if ((int)pageRect.y+(int)pageRect.height+paddingVal<rs.scroll.y+CH) {
                        // Scrolled past the bottom of the page: flush to it. n0 = n1
                        // forces us to be there.
                        //
                        n0 = (int)pageRect.y+(int)pageRect.height+paddingVal-CH;
                        n1 = n0;
                    }
                }
            }
        }

        // The lower bound is tested first, so when a bound pair is inverted the scroll ends at s0
        // or n0.
        if (rs.scroll.x < s0) {
            rs.scroll.x = s0;
        } 
        else if (rs.scroll.x > s1) {
            rs.scroll.x = s1;
        }

        if (rs.scroll.y < n0) {
            rs.scroll.y = n0;
        } 
        else if (rs.scroll.y > n1) {
            rs.scroll.y = n1;
        }
    }

}
