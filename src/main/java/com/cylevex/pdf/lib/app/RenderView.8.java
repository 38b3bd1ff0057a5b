package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.cylevex.pdf.lib.app.PopupBar.PopupBarListener;
import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ImageColl;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback,
    TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener,
    CpdfRender.UIThreadRunner {

    private static final int NO_LINK                    =  -1;

    /* Selection state */
    private static final int SEL_MODE_NONE              = 0;
    private static final int SEL_MODE_ACTIVE            = 1;
    private static final int SEL_MODE_ACTIVE_TEXT_MARKUP = 2;
    private static final int SEL_MODE_TEXT_MANUAL       = 6;
    private static final int SEL_MODE_TEXT_MANUAL_END   = 7;

    /* TTS state */
    private static final int TTS_INACTIVE = 0;
    private static final int TTS_SPEAKING = 2;  /* Text-to-speech is running */

    /**
     * Snapshot of the view state pushed by saveHistory and restored by navigateBack.
     */
    private class HistoryInfo {
        public int     pageNum;
        public boolean readMode;
        public int     viewLevel;
        public XYPoint scroll = new XYPoint();
        public int     activeLink;

        HistoryInfo(int pageNum, boolean readMode, int viewLevel, XYPoint scroll, int activeLink) {
            this.pageNum    = pageNum;
            this.readMode   = readMode;
            this.viewLevel  = viewLevel;
            this.scroll     = scroll;
            this.activeLink = activeLink;
        }
    }

    private Context      ctx;
    private Resources    res;
    public  PDFLib       pdfLib;
    public  PDFLib.Callback pdfLibCallback;

    private RenderState  rs;

    private int          activeLink = NO_LINK;
    private boolean      historyEnabled;
    private Stack<HistoryInfo> history = new Stack<HistoryInfo>();

    private PopupBar     popupBar;

    private int          selectionMode = SEL_MODE_NONE;
    private Point        selectionPt0 = new Point();
    private Point        selectionPt1 = new Point();
    private BlockObj     selectionBlockObj;
    private ObjRange     selectionRange;
    private Bitmap       selectionHandleLeft;
    private Bitmap       selectionHandleRight;

    private TextToSpeech tts;
    private int          ttsState = TTS_INACTIVE;
    private int          ttsOrientation;
    private boolean      ttsOrientationLocked;
    private Toast        ttsToast;

    private ObjectSelector selector;


    private void drawSelectionCursor(Canvas canvas) {
        if (selectionMode == SEL_MODE_TEXT_MANUAL || selectionMode == SEL_MODE_TEXT_MANUAL_END) {
            Bitmap bitmap = BitmapFactory.decodeResource(res,
                ResourceHelper.getDrawableId("pdflib_cur_select_text"));

            Point p = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);

            int width  = bitmap.getWidth();
            int height = bitmap.getHeight();
            int x = p.x - width/2;
            int y = p.y - height/2;
            // For 90 and 270 degrees the cursor is rotated about its own centre, then translated.
            // Its centre still lands on the selection point.
            if (rs.rotation == 0 || rs.rotation == 180) {
                canvas.drawBitmap(bitmap, x, y, null);                                      
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(90, width/2, height/2);
                matrix.postTranslate(x, y);
                canvas.drawBitmap(bitmap, matrix, null);                                      
            }
        }
    }

    private void drawSelectionHandles(Canvas canvas, PageRect pageRect) {
        if (selectionHandleLeft != null) {
            Paint paint = new Paint();
            paint.setStyle(Style.FILL);
            paint.setColor(0xFF2EA9FF);

            // rects must be non-empty; firstElement and lastElement throw on an empty vector. The
            // "- 1" on width and height addresses the last pixel inside the rect.
            XYRect   xyRect = pageRect.rects.firstElement();
            Point p0 = getScreenPoint(rs.pageNum, xyRect.x,           xyRect.y);
            Point p1 = getScreenPoint(rs.pageNum, xyRect.x,           xyRect.y + xyRect.height - 1);
            canvas.drawRect(p0.x - 1.5f, p0.y, p0.x + 1.5f, p1.y, paint);
            // These are fixed pixel offsets for placing the handle bitmaps. They are not scaled by
            // screen DPI, unlike the drawn handles below.
            canvas.drawBitmap(selectionHandleLeft, p0.x - 53, p0.y - 43, paint);

            xyRect = pageRect.rects.lastElement();
            p0 = getScreenPoint(rs.pageNum, xyRect.x + xyRect.width - 1, xyRect.y);
            p1 = getScreenPoint(rs.pageNum, xyRect.x + xyRect.width - 1, xyRect.y + xyRect.height - 1);
            canvas.drawRect(p0.x - 1.5f, p0.y, p0.x + 1.5f, p1.y, paint);
            canvas.drawBitmap(selectionHandleRight, p0.x - 18, p1.y, paint);            
        } else {
            // The handle radius is 1/24 inch on screen, e.g. 240 dpi gives 10 px.
            int radius = getSelectionHandleRadius();
            Paint paint = new Paint();
            paint.setStyle(Style.FILL);
            paint.setColor(0xFFFF9900);

            Point   spi;
            XYRect  xyRect = pageRect.rects.firstElement();
            // Outside read mode, a non-zero wMode draws the start bar along the top edge and puts
            // the knob one radius right of its end. Otherwise the bar runs down the left edge with
            // the knob one radius above it.
            if (!rs.readMode && pageRect.wModes.firstElement().intValue() != 0) {
                Point p0 = getScreenPoint(rs.pageNum, xyRect.x,           xyRect.y);
                Point p1 = getScreenPoint(rs.pageNum, xyRect.x + xyRect.width - 1, xyRect.y);
                canvas.drawRect(p0.x, p0.y - 1.5f, p1.x, p0.y + 1.5f, paint);
                spi = new Point(p1.x + radius, p1.y);
            } else {
                Point p0 = getScreenPoint(rs.pageNum, xyRect.x,           xyRect.y);
                Point p1 = getScreenPoint(rs.pageNum, xyRect.x,           xyRect.y + xyRect.height - 1);
                canvas.drawRect(p0.x - 1.5f, p0.y, p0.x + 1.5f, p1.y, paint);
                spi = new Point(p0.x, p0.y - radius);
            }
            // The gradient centre sits half a radius above the knob centre, so the lighter colour
            // falls on its upper part.
            paint.setShader(new RadialGradient(spi.x, spi.y - radius/2, radius, 0xFFFFCC00, 0xFFFF9900, Shader.TileMode.CLAMP));
            canvas.drawCircle(spi.x, spi.y, radius, paint);
            paint.setShader(null);

            /* Draw outline for selection handle */
            paint.setColor(Color.WHITE);
            paint.setStyle(Style.STROKE);
            /* Add a slight shadow to the outlines */
            paint.setShadowLayer(2, 0, 2, 0xff888888);
            paint.setStrokeWidth(2);
            canvas.drawCircle(spi.x, spi.y, radius, paint);
            paint.clearShadowLayer();

            paint.setStyle(Style.FILL);
            paint.setColor(0xFFFF9900);

            Point   epi;
            xyRect = pageRect.rects.lastElement();
            // Mirror of the start handle. It draws either a bar along the bottom edge with the
            // knob one radius left of it, or a bar down the right edge with the knob one radius
            // below it.
            if (!rs.readMode && pageRect.wModes.lastElement().intValue() != 0) {
                Point p0 = getScreenPoint(rs.pageNum, xyRect.x,           xyRect.y + xyRect.height - 1);
                Point p1 = getScreenPoint(rs.pageNum, xyRect.x + xyRect.width - 1, xyRect.y + xyRect.height - 1);
                canvas.drawRect(p0.x, p0.y - 1.5f, p1.x, p0.y + 1.5f, paint);
                epi = new Point(p0.x - radius, p0.y);
            } else {
                Point p0 =  getScreenPoint(rs.pageNum, xyRect.x + xyRect.width - 1, xyRect.y);
                Point p1 = getScreenPoint(rs.pageNum, xyRect.x + xyRect.width - 1, xyRect.y + xyRect.height - 1);
                canvas.drawRect(p0.x - 1.5f, p0.y, p0.x + 1.5f, p1.y, paint);
                epi = new Point(p1.x, p1.y + radius);
            }
            paint.setShader(new RadialGradient(epi.x, epi.y - radius/2, radius, 0xFFFFCC00, 0xFFFF9900, Shader.TileMode.CLAMP));
            canvas.drawCircle(epi.x, epi.y, radius, paint);
            paint.setShader(null);

            /* Draw outline for selection handle */
            paint.setColor(Color.WHITE);
            paint.setStyle(Style.STROKE);
            /* Add a slight shadow to the outlines */
            paint.setShadowLayer(2, 0, 2, 0xff888888);
            paint.setStrokeWidth(2);
            canvas.drawCircle(epi.x, epi.y, radius, paint);
            paint.clearShadowLayer();

            paint.clearShadowLayer();
        }
    }

    private void finishSelection() {
        if (selectionBlockObj != null) {
            if (pdfLibCallback != null) {
                selectionMode = SEL_MODE_ACTIVE;

                Vector<Rect> rects = new Vector<Rect>();
                // Converts the block's corners from user-DPI pixels to 7200 units per inch, which
                // is hundredths of a point. For example, x = 300 at hUserDPI = 150 gives 14400.
                // Integer division truncates, and the multiply comes first so small values keep
                // their precision.
                rects.add(new Rect(
                    selectionBlockObj.xBegin * 7200 / rs.rc.hUserDPI, selectionBlockObj.yBegin * 7200 / rs.rc.vUserDPI,
                    selectionBlockObj.xEnd * 7200 / rs.rc.hUserDPI,   selectionBlockObj.yEnd * 7200 / rs.rc.vUserDPI));

                /* First object in image collection should be our image */
                Bitmap bitmap = null;
                // objs must be non-empty: firstElement throws NoSuchElementException on an empty
                // vector. Only an ImageColl in first place yields a bitmap; otherwise null is
                // passed on.
                Object obj = selectionBlockObj.objs.firstElement();
                if (obj instanceof ImageColl) {
                    ImageColl collection = (ImageColl)obj;
                    ImageObj image = collection.imageObjs.firstElement();
                    if (image.encImgObj != null) {
                        bitmap = image.encImgObj.getBitmap();
                    }
                }
                pdfLibCallback.onImageSelected(rs.pageNum, rects, bitmap);
            } else {
                selectionMode = SEL_MODE_ACTIVE;
                invalidate();
                showSelectionPopup();
            }
        } else {
            if (selectionRange != null) {
                if (pdfLibCallback != null) {
                Vector<Rect> rects;
                PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, true, false, rs.pageNum);
                // An empty rect list skips the callback entirely, but the popup or copy step below
                // still runs.
                if (pageRect.rects.size() > 0) {
                    rects = new Vector<Rect>(pageRect.rects.size());
                        Enumeration<XYRect> e = pageRect.rects.elements();
                        while (e.hasMoreElements()) {
                            XYRect rect = e.nextElement();
                            // Same 7200-per-inch conversion as for images. The right and bottom
                            // edges are x+width and y+height, so they are exclusive.
                            rects.add(new Rect(rect.x*7200 / rs.rc.hUserDPI, rect.y*7200 / rs.rc.vUserDPI,
                                (rect.x+rect.width)*7200 / rs.rc.hUserDPI, (rect.y+rect.height)*7200 / rs.rc.vUserDPI));
                        }
                        // In pen mode the range is dropped after reporting. Otherwise the
                        // selection stays as a markup selection.
                        if (isPenModeTextActive()) {
                            pdfLibCallback.onPenCompleted(rs.pageNum, rects, pageRect.str);
                            selectionRange = null;
                        } else {
                            pdfLibCallback.onTextSelected(rs.pageNum, rects, pageRect.str);
                            selectionMode = SEL_MODE_ACTIVE_TEXT_MARKUP;
                        }
                    }
                }
                // Manual end mode, or a renderer without resizable selections, copies the text and
                // clears the selection instead of keeping it with a popup.
                if (rs.supportsResizableSelections && selectionMode != SEL_MODE_TEXT_MANUAL_END) {
                    if (!isPenModeTextActive()) {
                        selectionMode = SEL_MODE_ACTIVE_TEXT_MARKUP;
                    }
                    invalidate();
                    showSelectionPopup();
                } else {
                    copySelection();
                    cancelSelection(true);
                }
            }
        }
    }

    private int getSelectionHandleRadius() {
        int screenDPI = getScreenDPI();
        return screenDPI/24;
    }

    private String getSelectedText() {
        String selText = null;
        if (selectionRange != null) {
            PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, true,
                    rs.readMode, rs.pageNum);
            if (pageRect != null) {
                selText = pageRect.str;
            }
        }
        return selText;
    }

    private boolean isPenModeTextActive() {
        // Pen mode 1 means text pen mode. It is false when no PDFLib is attached.
        return (pdfLib != null) ? pdfLib.getPenMode() == 1 : false;
    }

    private boolean isPointInSelection(int x, int y) {
        boolean inside = false;
        if (selectionRange != null) {
            PageRect revRec = rs.pdfRender.getPageRectFromObjRange(selectionRange, false,
                    rs.readMode, rs.pageNum);

            Enumeration e = revRec.rects.elements();
            // The loop stops at the first selection rect that contains the point.
            while (e.hasMoreElements() && !inside) {
                XYRect   xyRect = (XYRect)e.nextElement();
                Rect     rect = getScreenRect(rs.pageNum, xyRect);
                inside = rect.contains(x, y) ? true : false;
            }
        }
        return inside;
    }

    public boolean isTextSelected() {
        return selectionMode == SEL_MODE_ACTIVE_TEXT_MARKUP;
    }

    private void moveSelectionCursor(int xOffset, int yOffset) {
        Point p = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
        p.x += xOffset;
        p.y += yOffset;
        Point pagePt = getPagePoint(rs.pageNum, p.x, p.y);

        // The point is clamped to the page. At 90 and 270 degrees the page's width and height are
        // swapped in view space.
        XYRect pageRect = rs.rc.getUserRect(rs.pageNum, false);
        if (pagePt.x < 0) pagePt.x = 0;
        if (pagePt.y < 0) pagePt.y = 0;

        if (rs.rotation == 0 || rs.rotation == 180) {
            if (pagePt.x > pageRect.width)  pagePt.x = pageRect.width;
            if (pagePt.y > pageRect.height) pagePt.y = pageRect.height;
        } else {
            if (pagePt.x > pageRect.height)  pagePt.x = pageRect.height;
            if (pagePt.y > pageRect.width) pagePt.y = pageRect.width;
        }
        selectionPt1.x = pagePt.x;
        selectionPt1.y = pagePt.y;
        // Only end mode rebuilds the range. In manual start mode, moving only repositions the
        // cursor.
        if (selectionMode == SEL_MODE_TEXT_MANUAL_END) {
            selectionRange = rs.pdfRender.getObjRangeFromPoints(selectionPt0, selectionPt1,
                    false, rs.readMode, isPenModeTextActive(), false, rs.pageNum);
        }

        // The view scrolls by the same offset only when the cursor leaves the client area, so it
        // stays visible. validateScroll then keeps the scroll in range.
        if (p.x < 0 || p.x > getClientWidth()) {
            rs.scroll.x += xOffset;
        }
        if (p.y < 0 || p.y > getClientHeight()) {
            rs.scroll.y += yOffset;
        }
        validateScroll(null, false);
        invalidate();
    }

    public void selectAll() {
        Point p0 = new Point(0, 0);
        // Integer.MAX_VALUE as the far corner makes the range span everything on the page from the
        // origin.
        Point p1 = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        selectionRange = rs.pdfRender.getObjRangeFromPoints(p0, p1, true, 
            rs.readMode, isPenModeTextActive(), false, rs.pageNum);
        if (selectionRange != null) {
            finishSelection();
        } else {
            Utils.showAlertDlg(ctx,
                ResourceHelper.getStringId("pdflib_misc_no_selection"), false);
        }
    }

    void cancelSelectedObject(boolean clearOnly) {
        // A non-empty selector is replaced by a new ObjectSelector, which also drops a
        // FreehandTool set by setDrawMode.
        if (!selector.isEmpty()) {
            selector.cancel(clearOnly);
            selector = new ObjectSelector(this);
        }
        hidePopupBar();
    }

    void showSelectionPopup() {
        if (selectionRange != null && pdfLib.getTextSelectPopupBarButtons() != null) {
            showRangePopup(false);
        }
    }

    /**
     * Show the popup bar for the visible part of the selection.
     */
    private void showRangePopup(boolean isEndMode) {
        Rect clientRect = new Rect(0, 0, getClientWidth(), getClientHeight());
        // topLeft starts at the bottom and bottomRight at the top, so the first visible rect
        // replaces both.
        Point topLeft = new Point(clientRect.centerX(), getClientHeight());
        Point bottomRight = new Point(clientRect.centerX(), 0);
        boolean isOnScreen = false;

        PageRect revRec = rs.pdfRender.getPageRectFromObjRange(selectionRange, false,
                rs.readMode, rs.pageNum);

        Enumeration e = revRec.rects.elements();
        while (e.hasMoreElements()) {
            XYRect   xyRect = (XYRect)e.nextElement();
            Rect     rect = getScreenRect(rs.pageNum, xyRect);

            // Rect.intersect clips rect to the client area in place, so the recorded points are
            // always on screen.
            if (rect.intersect(clientRect)) {
                isOnScreen = true;
                if (rect.top < topLeft.y) {
                    /* Record top most point */
                    topLeft.x = rect.centerX();
                    topLeft.y = rect.top;                                    
                }
                if (rect.bottom > bottomRight.y) {
                    /* Record bottom most point, this will be the end of the selection */
                    bottomRight.x = rect.centerX();
                    bottomRight.y = rect.bottom;
                }
            }
        }

        if (isOnScreen) {
            if (isEndMode) {
                int[]    menuIds    = new int[3];
                String[] menuNames  = new String[3];
                menuIds[0]   = ResourceHelper.getStringId("pdflib_misc_sticky_note");
                menuNames[0] = "sticky";
                menuIds[1]   = ResourceHelper.getStringId("pdflib_misc_underline");
                menuNames[1] = "underline";
                menuIds[2]   = ResourceHelper.getStringId("pdflib_misc_crossout");
                menuNames[2] = "crossout";
            }
            int[] buttons = pdfLib.getTextSelectPopupBarButtons();
            if (buttons != null) {
                popupBar = new PopupBar(this, buttons, null, false, 1, new PopupBarListener() {
                    @Override
                    public void onClick(int resourceId, String symbolicName) {
                        hidePopupBar();
                        if (pdfLibCallback != null) {
                            pdfLibCallback.onPopupBarButtonClicked(resourceId);
                        }
                    }});
            }

            if (popupBar != null) {
                // The field is cleared on dismiss so later code sees no bar showing.
                popupBar.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupBar = null;
                    }
                });
                popupBar.show(topLeft, bottomRight);
            }
        }
    }

    public void setDrawMode(int penMode) {
        selector.cancel(true);
        // Pen modes other than 0 and 2 keep the cancelled selector.
        if (penMode == 0) {
            selector = new ObjectSelector(this);
        } else if (penMode == 2) {
            selector = new FreehandTool(this);
        }
    }

    public void startSelection(int selMode) {
        cancelSelection(true);
        selectionMode = selMode;
        if (selMode == SEL_MODE_TEXT_MANUAL) {
            // A manual selection starts with both points at the page point under the client
            // centre.
            Point p = getPagePoint(rs.pageNum, getClientWidth()/2, getClientHeight()/2);
            selectionPt1.x = selectionPt0.x = p.x;
            selectionPt1.y = selectionPt0.y = p.y;
        }

        activeLink   = NO_LINK;
        invalidate();
    }

    private void saveHistory() {
        if (!historyEnabled) {
            return;
        }

        /* Store offset from top of page */
        XYRect devRect = rs.rc.getDevRect(rs.pageNum);
        // The scroll is stored relative to the page's device rect rather than as an absolute
        // offset.
        XYPoint scroll = new XYPoint(rs.scroll.x - devRect.x, rs.scroll.y - devRect.y);
        history.push(new HistoryInfo(rs.pageNum, rs.readMode,
            rs.readMode ? rs.readingLevel : rs.zoomLevel, scroll, activeLink));
    }

    private void navigateBack() {
        if (!historyEnabled) {
            return;
        }

        // The history must be non-empty: Stack.pop throws EmptyStackException otherwise.
        HistoryInfo hi = history.pop();
        // readMode is restored first because it decides which level field receives viewLevel.
        rs.readMode = hi.readMode;
        if (rs.readMode) {
            rs.readingLevel = hi.viewLevel;
            rs.location.set(6, new XYPoint(hi.scroll), 0);
        } else {
            rs.zoomLevel = hi.viewLevel;
        }
        gotoPage(hi.pageNum, hi.scroll, false, false, true);
        // activeLink is assigned after gotoPage, so the restored value is what remains.
        activeLink = hi.activeLink;

        invalidate();
    }

    /**
     * Cancel TTS if it is running.
     * @return true if status is changed
     */
    public boolean cancelTTS() {
        // Returns true only when TTS was active. The orientation is restored only if onInit locked
        // it.
        if (ttsState != TTS_INACTIVE) {
            ttsState = TTS_INACTIVE;
            if (ttsToast != null) {
                ttsToast.cancel();
            }
            if (tts != null) {
                tts.stop();
            }
            if (ttsOrientationLocked) {
                ((Activity)ctx).setRequestedOrientation(ttsOrientation);
                ttsOrientationLocked = false;
            }
            setKeepScreenOn(false);
            return(true);
        }
        return(false);
    }

    /**
     * Returns true if tts is active.
     */
    public boolean isTTSActive(boolean showToast) {
        if (ttsState != TTS_INACTIVE) {
            if (showToast) {
                // The toast is created once and reused; cancelTTS cancels it.
                if (ttsToast == null) {
                    ttsToast = Toast.makeText(ctx, res.getString(ResourceHelper.getStringId("pdflib_misc_cancel_audio")), Toast.LENGTH_LONG);
                    ttsToast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                ttsToast.show();
            }
            return(true);
        }
        return(false);
    }

    /**
     * Returns the text to speak: the visible or next screen in read mode, else the whole page text.
     */
    private String getTextToSpeak(boolean nextScreen) {
        String str = null;
        if (rs.readMode) {
            Point tl, br;
            int   cWidth  = getWidth();
            int   cHeight = getHeight();
            // "Next screen" is one view height further down in vertical layout, otherwise one view
            // width to the right.
            if (isVerticalLayout()) {
                if (nextScreen) {
                    tl = getPagePoint(rs.pageNum, 0, cHeight);
                    br = getPagePoint(rs.pageNum, cWidth, cHeight*2);
                } else {
                    tl = getPagePoint(rs.pageNum, 0, 0);
                    br = getPagePoint(rs.pageNum, cWidth, cHeight);
                }
            } else {
                if (nextScreen) {
                    tl = getPagePoint(rs.pageNum, cWidth, 0);
                    br = getPagePoint(rs.pageNum, cWidth*2, cHeight);
                } else {
                    tl = getPagePoint(rs.pageNum, 0, 0);
                    br = getPagePoint(rs.pageNum, cWidth, cHeight);
                }
            }
            ObjRange ro = rs.pdfRender.getObjRangeFromPoints( tl, br, true,
                rs.readMode, isPenModeTextActive(), false, rs.pageNum);
            if (ro != null) {
                PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(ro, true,
                        rs.readMode, rs.pageNum);
                str = pageRect.str;
            }
        } else {
            str = rs.pdfRender.getPageText(rs.pageNum);
        }
        // The result is never null: missing or empty text becomes "".
        if (str == null || str.length() == 0) {
            str = "";
        }
        return(str);
    }

    private void speakText(String str) {
        tts.setOnUtteranceCompletedListener(this);
        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
        // An utterance id is required for TextToSpeech to report completion to
        // onUtteranceCompleted.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UID");
        // QUEUE_FLUSH drops anything still queued before speaking this text.
        tts.speak(str, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        ttsState = TTS_SPEAKING;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            speakText(getTextToSpeak(false));
            Activity act = (Activity)ctx;
            // The previously requested orientation is saved so cancelTTS can restore it. The
            // screen is locked to its current orientation while speaking. Any other orientation
            // value leaves it unlocked.
            ttsOrientation = act.getRequestedOrientation();
            int currOrientation = res.getConfiguration().orientation;
            if (currOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                ttsOrientationLocked = true;
            } else if (currOrientation == Configuration.ORIENTATION_PORTRAIT) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ttsOrientationLocked = true;
            }
            // The screen stays on while speaking, until cancelTTS clears it.
            setKeepScreenOn(true);
        }
    }

}
