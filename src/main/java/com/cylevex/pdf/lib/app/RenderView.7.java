package com.cylevex.pdf.lib.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYRect;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Surface view that draws the page, the text selection with its magnifier, and the page-turn
 * animation.
 */
public class RenderView extends SurfaceView implements SurfaceHolder.Callback, TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener, CpdfRender.UIThreadRunner
{
    private Context ctx;
    public PDFLib.Callback pdfLibCallback;
    private RenderState rs;

    private FlingManager flingManager = new FlingManager(this);


    private PopupBar popupBar;


    private Point pageTurnCurPt = new Point();
    private Point pageTurnStartPt = new Point();
    private Bitmap pageTurnBackBitmap;
    private Bitmap pageTurnForeBitmap;
    private RectF pageTurnForeRect;

    private static final int SELECTION_MODE_NONE                  = 0;
    private static final int SELECTION_MODE_FINISHED              = 2;
    private static final int SELECTION_MODE_DRAG0_IN_PROGRESS     = 4;
    private static final int SELECTION_MODE_DRAG1_IN_PROGRESS     = 5;
    private static final int SELECTION_MODE_DRAG0_READY           = 6;
    private static final int SELECTION_MODE_DRAG0_READY_CONTEXT   = 7;
    private int selectionMode = SELECTION_MODE_NONE;
    private Point selectionPt0 = new Point();
    private Point selectionPt1 = new Point();
    private Point selectionPtEvent = new Point();
    private Point selectionPtOffset = new Point();
    private BlockObj selectionBlockObj;
    private ObjRange selectionRange;
    private boolean selectionTouching;


    /**
     * Builds a PageRect for the current page and mode from an annotation's rects. Returns null for
     * other types, and for type 3 in read mode.
     */
    private PageRect getAnnotationPageRect(PDFLib.Annotation annot)
    {
        Vector imageRectXYRects;
        Vector xyrects = annot.getPageRects();

        // Annotation rectangles are in 1/100 point units; convert them to user DPI.
        imageRectXYRects = new Vector(xyrects.size());
        for(Enumeration e=xyrects.elements();e.hasMoreElements();)
        {
            Rect r = (Rect)e.nextElement();
            // For example, left 7200 at 96 DPI gives 96. Multiplying before dividing keeps the
            // integer result exact to the pixel.
            imageRectXYRects.add(new XYRect( r.left * rs.rc.hUserDPI / 7200,
                                             r.top  * rs.rc.vUserDPI / 7200,
                                             r.width()  * rs.rc.hUserDPI / 7200,
                                             r.height() * rs.rc.vUserDPI / 7200));
        }

        PageRect pageRect = null;
        if(annot.getType() == 2)
            pageRect = rs.pdfRender.getPageRectFromImageRects(imageRectXYRects, rs.readMode, rs.pageNum);
        else
        if(annot.getType() == 1)
            pageRect = rs.pdfRender.getPageRectFromTextRects(imageRectXYRects, false, rs.readMode, rs.pageNum);
        else
        if(annot.getType() == 3 && !rs.readMode)
            pageRect = new PageRect(imageRectXYRects, 1);

        return pageRect;
    }


    /**
     * onTextUnselected fires only for a finished selection. The popup bar is hidden even when no
     * selection was active.
     */
    public void cancelSelection(boolean invalidate)
    {
        if(selectionMode != SELECTION_MODE_NONE)
        {
            if(selectionMode == SELECTION_MODE_FINISHED && pdfLibCallback != null)
                pdfLibCallback.onTextUnselected();

            selectionMode = SELECTION_MODE_NONE;
            selectionBlockObj = null;
            selectionRange = null;

            if(invalidate)
                this.postInvalidate();
        }

        hidePopupBar();
    }

    void checkReshowSelectionPopup()
    {
        // Only reshow the popup once no fling animation is running.
        post(new Runnable() {
            @Override
            public void run() {
                // The state is checked when the runnable runs, since the selection or fling may
                // change after posting. An already visible popup is not shown again.
                if(selectionMode == SELECTION_MODE_FINISHED && popupBar == null &&
                   !flingManager.isFlinging())
                {
                    showSelectionPopup();
                }
            }
        });
    }

    /**
     * A first click turns the ready cursor into the context state with both points at
     * selectionPt1. A second click in that state finishes the selection.
     */
    private void clickSelectionCursor()
    {
        if(selectionMode == SELECTION_MODE_DRAG0_READY)
        {
            selectionMode = SELECTION_MODE_DRAG0_READY_CONTEXT;
            selectionPt0.x = selectionPt1.x;
            selectionPt0.y = selectionPt1.y;
            invalidate();
        }
        else if(selectionMode == SELECTION_MODE_DRAG0_READY_CONTEXT)
        {
            finishSelection();
        }
    }

    private void copySelection()
    {
        boolean showToast = true;
        String str = getSelectedText();

        // With no selected text nothing is copied and no toast is shown.
        if(str != null)
        {
            ClipboardManager clipboardManager = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboardManager != null)
            {
                clipboardManager.setText(str);
                if(showToast)
                {
                    Toast toast = Toast.makeText(ctx, ResourceHelper.getStringId("pdflib_text_copied"), Toast.LENGTH_SHORT);
                    // The toast is centred, then shifted down by a quarter of the client height.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, getClientHeight() / 4);
                    toast.show();
                }
            }
        }
    }

    private void drawMagnifier(Canvas canvas)
    {
        boolean simpleMagnifier = false;

        // The magnifier is shown only while a finger is dragging one end of the selection.
        if(!simpleMagnifier && selectionTouching)
        {
            final int MAG_WIDTH = 190;
            final int MAG_HEIGHT = 90;
            final int BUBBLE_ARROW_WIDTH = 30;
            final int BUBBLE_ARROW_HEIGHT = 20;
            final int BUBBLE_CORNER_RADIUS = 5;

            switch(selectionMode)
            {
            case SELECTION_MODE_DRAG0_IN_PROGRESS:
            case SELECTION_MODE_DRAG1_IN_PROGRESS:

                int zoomPercent;
                if(rs.readMode)
                    zoomPercent = rs.readingLevel;
                else
                    zoomPercent = getZoomLevel();
                // After this division a level of 50 gives magnification 2, and at 100 or above the
                // loupe copies at 1:1.
                zoomPercent /= 100;

                float magnification;
                if(zoomPercent < 100)
                    magnification = (float)100 / (float)zoomPercent;
                else
                    magnification = 1.0f;

                Point magSrc = new Point(selectionPtEvent.x + selectionPtOffset.x,
                                         selectionPtEvent.y + selectionPtOffset.y);

                float fSrcWidth  = (float)MAG_WIDTH  / magnification;
                float fSrcHeight = (float)MAG_HEIGHT / magnification;

                // Computes the half-extents of the source area. At magnification 2, 190 / 2 = 95,
                // whose half 47.5 rounds to 48, so the source is 96 x 46. The inset below widens
                // the target back to 190 x 90.
                int srcWidth  = Math.round(fSrcWidth  / 2.0f);
                int srcHeight = Math.round(fSrcHeight / 2.0f);

                Rect srcRect = new Rect(magSrc.x - srcWidth,
                                        magSrc.y - srcHeight,
                                        magSrc.x + srcWidth,
                                        magSrc.y + srcHeight);

                // Place the magnified area above the touch point.
                RectF dstRect = new RectF(srcRect);
                // Moves the target up by 115 px (90 + 5 + 20) so the bubble and its arrow sit
                // above the finger. The inset then grows it around its centre.
                dstRect.offset(0, -(MAG_HEIGHT + BUBBLE_CORNER_RADIUS + BUBBLE_ARROW_HEIGHT));
                dstRect.inset(-(MAG_WIDTH - srcRect.width()) / 2,
                              -(MAG_HEIGHT - srcRect.height()) / 2);

                // Keep the bubble on screen.
                if(dstRect.top - BUBBLE_CORNER_RADIUS < 0)
                    dstRect.offset(0, -(dstRect.top - BUBBLE_CORNER_RADIUS));

                // Keep the source area inside the bitmap.
                if(srcRect.top < 0)
                    srcRect.offset(0, -srcRect.top);
                else
                if(srcRect.bottom > rs.rc.bm.getHeight())
                    srcRect.offset(0, rs.rc.bm.getHeight() - srcRect.bottom);

                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                canvas.drawBitmap(rs.rc.bm, srcRect, dstRect, paint);

                // Redraws annotations and selection with the same source-to-target mapping so they
                // line up in the loupe. The clip keeps them inside it, and restore drops the
                // matrix.
                canvas.save();
                canvas.clipRect(dstRect);
                Matrix m = new Matrix();
                m.setRectToRect(new RectF(srcRect), dstRect, Matrix.ScaleToFit.FILL);
                canvas.setMatrix(m);
                drawAnnotations(canvas);
                drawSelection(canvas);
                canvas.restore();

                paint.setAntiAlias(true);

                // Bubble frame with an arrow pointing at the touch point.
                Path bubblePath = new Path();
                bubblePath.setFillType(Path.FillType.EVEN_ODD);
                // Traces the frame around the target widened by the corner radius. The target is
                // then shrunk back so the round rect below cuts the hole.
                dstRect.inset(-BUBBLE_CORNER_RADIUS, -BUBBLE_CORNER_RADIUS);
                bubblePath.moveTo(dstRect.centerX(), dstRect.bottom + BUBBLE_ARROW_HEIGHT);
                bubblePath.lineTo(dstRect.centerX() - BUBBLE_ARROW_WIDTH / 2, dstRect.bottom);
                bubblePath.lineTo(dstRect.left + BUBBLE_CORNER_RADIUS, dstRect.bottom);
                bubblePath.quadTo(dstRect.left, dstRect.bottom, dstRect.left, dstRect.bottom - BUBBLE_CORNER_RADIUS);
                bubblePath.lineTo(dstRect.left, dstRect.top + BUBBLE_CORNER_RADIUS);
                bubblePath.quadTo(dstRect.left, dstRect.top, dstRect.left + BUBBLE_CORNER_RADIUS, dstRect.top);
                bubblePath.lineTo(dstRect.right - BUBBLE_CORNER_RADIUS, dstRect.top);
                bubblePath.quadTo(dstRect.right, dstRect.top, dstRect.right, dstRect.top + BUBBLE_CORNER_RADIUS);
                bubblePath.lineTo(dstRect.right, dstRect.bottom - BUBBLE_CORNER_RADIUS);
                bubblePath.quadTo(dstRect.right, dstRect.bottom, dstRect.right - BUBBLE_CORNER_RADIUS, dstRect.bottom);
                bubblePath.lineTo(dstRect.centerX() + BUBBLE_ARROW_WIDTH / 2, dstRect.bottom);
                bubblePath.close();
                dstRect.inset(BUBBLE_CORNER_RADIUS, BUBBLE_CORNER_RADIUS);

                // Cut out the magnified area (even-odd fill).
                bubblePath.addRoundRect(dstRect, BUBBLE_CORNER_RADIUS, BUBBLE_CORNER_RADIUS, Path.Direction.CW);

                // The white fill covers only the ring between the outer outline and the hole, and
                // the stroke then outlines both edges.
                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(bubblePath, paint);

                paint.setColor(0xFF000000);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(bubblePath, paint);
                break;
            }
        }
    }

    private void drawPageTurn(Canvas canvas)
    {
        Paint paint;

        // Keeps the touch point strictly left of the right edge and within the page's vertical
        // span. This keeps cornerDx negative and the fold on the page.
        if(pageTurnCurPt.x >= pageTurnForeRect.right)
            pageTurnCurPt.x = (int)pageTurnForeRect.right - 1;
        if(pageTurnCurPt.y < pageTurnForeRect.top)
            pageTurnCurPt.y = (int)pageTurnForeRect.top;
        else
        if(pageTurnCurPt.y > pageTurnForeRect.bottom)
            pageTurnCurPt.y = (int)pageTurnForeRect.bottom;

        paint = new Paint();
        paint.setAntiAlias(true);

        // The fold line is the perpendicular bisector of the corner-to-touch segment.
        PointF cornerP = new PointF(pageTurnForeRect.right, pageTurnStartPt.y);
        PointF midP = new PointF((cornerP.x + pageTurnCurPt.x) / 2, (cornerP.y + pageTurnCurPt.y) / 2);
        float cornerDy = cornerP.y - pageTurnCurPt.y;
        if(cornerDy == 0)
            cornerDy = .001f;
        float cornerDx = pageTurnCurPt.x - cornerP.x;
        if(cornerDx == 0)
            cornerDx = .001f;
        // The fold runs perpendicular to the corner-to-touch direction through midP, so its slope
        // is the negative reciprocal. A zero dx or dy is nudged to .001 first so neither division
        // is by zero.
        float cornerSlope = -1 / (cornerDy / cornerDx);

        PointF topP = null;
        // Finds where the fold line meets each page edge. A point stays null when the crossing
        // falls outside that edge, so only the edges the fold cuts end up non-null.
        float topX = midP.x + (midP.y - pageTurnForeRect.top) / cornerSlope;
        if(topX >= pageTurnForeRect.left && topX <= pageTurnForeRect.right)
            topP = new PointF(topX, pageTurnForeRect.top);

        PointF bottomP = null;
        float bottomX = midP.x + (midP.y - pageTurnForeRect.bottom) / cornerSlope;
        if(bottomX >= pageTurnForeRect.left && bottomX <= pageTurnForeRect.right)
            bottomP = new PointF(bottomX, pageTurnForeRect.bottom);

        PointF leftP = null;
        float leftY = midP.y + cornerSlope * (midP.x - pageTurnForeRect.left);
        if(leftY >= pageTurnForeRect.top && leftY <= pageTurnForeRect.bottom)
            leftP = new PointF(pageTurnForeRect.left, leftY);

        PointF rightP = null;
        float rightY = midP.y + cornerSlope * (midP.x - pageTurnForeRect.right);
        if(rightY >= pageTurnForeRect.top && rightY <= pageTurnForeRect.bottom)
            rightP = new PointF(pageTurnForeRect.right, rightY);

        // Page corners mirrored across the fold line.
        PointF topLeftCount = null;
        PointF topRightCount = null;
        PointF bottomLeftCount = null;
        PointF bottomRightCount = null;
        boolean showTopLeft = false;
        boolean showTopRight = false;
        boolean showBottomRight = false;
        PointF p;

        // Each corner is projected onto the fold line and then mirrored through that foot point.
        // The line passes through midP and the fold's crossing with the corner's edge.
        p = closestPoint(midP.x, midP.y,
                         pageTurnForeRect.left, leftY, // line
                         pageTurnForeRect.left, pageTurnForeRect.top); // off page
        // Reflects the corner across the fold. p is the corner's foot on the fold line, so the
        // mirror is 2p minus the corner. For example, left 0, top 0 and p (10, 20) give (20, 40).
        topLeftCount = new PointF(p.x - (pageTurnForeRect.left - p.x), p.y + (p.y - pageTurnForeRect.top));

        p = closestPoint(midP.x, midP.y,
                         topX, pageTurnForeRect.top, // line
                         pageTurnForeRect.right, pageTurnForeRect.top); // off screen
        topRightCount = new PointF(p.x - (pageTurnForeRect.right - p.x), p.y + (p.y - pageTurnForeRect.top));

        p = closestPoint(midP.x, midP.y,
                         bottomX, pageTurnForeRect.bottom, // line
                         pageTurnForeRect.right, pageTurnForeRect.bottom); // off screen
        bottomRightCount = new PointF(p.x - (pageTurnForeRect.right - p.x), p.y + (p.y - pageTurnForeRect.bottom));

        p = closestPoint(midP.x, midP.y,
                         bottomX, pageTurnForeRect.bottom, // line
                         pageTurnForeRect.left, pageTurnForeRect.bottom); // off page
        bottomLeftCount = new PointF(p.x - (pageTurnForeRect.left - p.x), p.y + (p.y - pageTurnForeRect.bottom));

        // A corner joins the flap outline only if the fold cuts the left or the relevant
        // horizontal edge and the corner's mirror stays left of the right edge.
        if((leftP == null && topP == null) || topRightCount.x > pageTurnForeRect.right)
            showTopRight = false;
        else
            showTopRight = true;

        if((leftP == null && bottomP == null) || bottomRightCount.x > pageTurnForeRect.right)
            showBottomRight = false;
        else
            showBottomRight = true;

        boolean showLeftFirst = false;
        // A fold through the left edge with a positive slope folds the bottom-left corner. With
        // slope zero or below, the top-left corner is folded instead.
        if(leftP == null)
            ;
        else
        if(cornerSlope <= 0)
            showTopLeft = true;
        else
            showLeftFirst = true;

        Path foreMask = null;
        Path shadowMask = null;
        PointF shadowBegin = null;
        PointF shadowEnd = null;

        // The first matching pair of cut edges wins. foreMask is the flat, unfolded part of the
        // page, and shadowMask starts along the fold. If no pair matches, nothing is drawn, not
        // even the back page.
        if(topP != null && bottomP != null)
        {
            foreMask = new Path();
            foreMask.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            foreMask.lineTo(topP.x, pageTurnForeRect.top);
            foreMask.lineTo(bottomP.x, pageTurnForeRect.bottom);
            foreMask.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);

            shadowMask = new Path();
            shadowMask.moveTo(topP.x, topP.y);
            shadowMask.lineTo(bottomP.x, bottomP.y);

            shadowBegin = topP;
            shadowEnd = bottomP;
        }
        else
        if(topP != null && rightP != null)
        {
            foreMask = new Path();
            foreMask.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            foreMask.lineTo(topP.x, pageTurnForeRect.top);
            foreMask.lineTo(pageTurnForeRect.right, rightP.y);
            foreMask.lineTo(pageTurnForeRect.right, pageTurnForeRect.bottom);
            foreMask.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);

            shadowMask = new Path();
            shadowMask.moveTo(topP.x, topP.y);
            shadowMask.lineTo(rightP.x, rightP.y);

            shadowBegin = topP;
            shadowEnd = rightP;
        }
        else
        if(topP != null && leftP != null)
        {
            foreMask = new Path();
            foreMask.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            foreMask.lineTo(topP.x, pageTurnForeRect.top);
            foreMask.lineTo(pageTurnForeRect.left, leftP.y);

            shadowMask = new Path();
            shadowMask.moveTo(topP.x, topP.y);
            shadowMask.lineTo(leftP.x, leftP.y);

            shadowBegin = topP;
            shadowEnd = leftP;
        }
        else
        if(rightP != null && bottomP != null)
        {
            foreMask = new Path();
            foreMask.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
            foreMask.lineTo(pageTurnForeRect.right, pageTurnForeRect.top);
            foreMask.lineTo(pageTurnForeRect.right, rightP.y);
            foreMask.lineTo(bottomP.x, pageTurnForeRect.bottom);
            foreMask.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);

            shadowMask = new Path();
            shadowMask.moveTo(rightP.x, rightP.y);
            shadowMask.lineTo(bottomP.x, bottomP.y);

            shadowBegin = rightP;
            shadowEnd = bottomP;
        }
        else
        if(leftP != null && rightP != null)
        {
            foreMask = new Path();
            shadowMask = new Path();

            if(showLeftFirst)
            {
                foreMask.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
                foreMask.lineTo(pageTurnForeRect.right, pageTurnForeRect.top);
                foreMask.lineTo(pageTurnForeRect.right, rightP.y);
                foreMask.lineTo(pageTurnForeRect.left, leftP.y);

                shadowMask.moveTo(rightP.x, rightP.y);
                shadowMask.lineTo(leftP.x, leftP.y);
            }
            else
            {
                foreMask.moveTo(pageTurnForeRect.left, leftP.y);
                foreMask.lineTo(pageTurnForeRect.right, rightP.y);
                foreMask.lineTo(pageTurnForeRect.right, pageTurnForeRect.bottom);
                foreMask.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);

                shadowMask.moveTo(leftP.x, leftP.y);
                shadowMask.lineTo(rightP.x, rightP.y);
            }

            shadowBegin = leftP;
            shadowEnd = rightP;
        }
        else
        if(leftP != null && bottomP != null)
        {
            foreMask = new Path();
            foreMask.moveTo(pageTurnForeRect.left, leftP.y);
            foreMask.lineTo(bottomP.x, pageTurnForeRect.bottom);
            foreMask.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);

            shadowMask = new Path();
            shadowMask.moveTo(leftP.x, leftP.y);
            shadowMask.lineTo(bottomP.x, bottomP.y);

            shadowBegin = leftP;
            shadowEnd = bottomP;
        }

        if(foreMask != null && shadowMask != null)
        {
            foreMask.close();
            if(showLeftFirst)
                shadowMask.lineTo(bottomLeftCount.x, bottomLeftCount.y);
            if(showBottomRight)
                shadowMask.lineTo(bottomRightCount.x, bottomRightCount.y);
            if(showTopRight)
                shadowMask.lineTo(topRightCount.x, topRightCount.y);
            if(showTopLeft)
                shadowMask.lineTo(topLeftCount.x, topLeftCount.y);
            shadowMask.close();

            // Draws in a fixed order: the back page in full, then the current page clipped to its
            // flat part, then the flap on top.
            canvas.drawBitmap(pageTurnBackBitmap, 0, 0, paint);

            canvas.save();
            canvas.clipPath(foreMask);
            canvas.drawBitmap(pageTurnForeBitmap, 0, 0, paint);
            canvas.restore();

            // Map the page onto the folded-over flap.
            Matrix mtx = new Matrix();
            // Maps each page corner to its mirror, which flips the current page onto the flap. It
            // is drawn at alpha 48 of 255 over white, so it shows through faintly.
            float[] src = new float[] {
                pageTurnForeRect.right, pageTurnForeRect.top,
                pageTurnForeRect.left, pageTurnForeRect.top,
                pageTurnForeRect.left, pageTurnForeRect.bottom,
                pageTurnForeRect.right, pageTurnForeRect.bottom };
            float[] dst = new float[] {
                topRightCount.x, topRightCount.y,
                topLeftCount.x, topLeftCount.y,
                bottomLeftCount.x, bottomLeftCount.y,
                bottomRightCount.x, bottomRightCount.y };
            mtx.setPolyToPoly(src, 0, dst, 0, 4);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(shadowMask, paint);

            paint.setAlpha(48);
            canvas.save();
            canvas.clipPath(shadowMask);
            canvas.drawBitmap(pageTurnForeBitmap, mtx, paint);
            paint.setAlpha(255);
            canvas.restore();

            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(shadowMask, paint);

            final float SHADOW_SIZE = 16;

            // Shadow band along the fold line.
            Path shadowPath = new Path();
            double angle;
            if(shadowBegin.x == shadowEnd.x)
            {
                angle = Math.PI;
            }
            else
            {
                // Finds the normal to the fold: atan gives the fold's angle and adding pi/2 turns
                // it perpendicular. A vertical fold takes pi, so the offset is purely horizontal.
                // dx and dy give 8 px on each side of the 16 px band.
                angle = Math.atan((shadowEnd.y - shadowBegin.y) / (shadowEnd.x - shadowBegin.x)) + Math.PI / 2;
            }
            float dx = SHADOW_SIZE / 2 * (float)Math.cos(angle);
            float dy = SHADOW_SIZE / 2 * (float)Math.sin(angle);
            shadowPath.moveTo(shadowBegin.x - dx, shadowBegin.y - dy);
            shadowPath.lineTo(shadowEnd.x - dx, shadowEnd.y - dy);
            shadowPath.lineTo(shadowEnd.x + dx, shadowEnd.y + dy);
            shadowPath.lineTo(shadowBegin.x + dx, shadowBegin.y + dy);
            shadowPath.close();

            // Limits the shadow to the page outside the flat part, plus the flap. It falls on the
            // revealed page and the flap but never on the flat part.
            canvas.save();
            canvas.clipRect(pageTurnForeRect);
            canvas.clipPath(foreMask, Region.Op.DIFFERENCE);
            canvas.clipPath(shadowMask, Region.Op.UNION);
            paint.setColor(0xFF888888);
            paint.setMaskFilter(new BlurMaskFilter(SHADOW_SIZE / 2, BlurMaskFilter.Blur.NORMAL));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(shadowPath, paint);
            canvas.restore();
        }
    }

    // Projection of point (psx, psy) onto the line through (p0x, p0y) and (p1x, p1y).
    private PointF closestPoint(float p0x, float p0y,
                                float p1x, float p1y,
                                float psx, float psy)
    {
        float deltaSegX = p1x - p0x;
        float deltaSegY = p1y - p0y;
        float deltaPtX = psx - p0x;
        float deltaPtY = psy - p0y;
        // d is not clamped, so the result can lie beyond either point. The two line points must
        // differ, since equal points make the denominator zero and d NaN.
        float d = ((deltaPtX * deltaSegX) + (deltaPtY * deltaSegY)) /
                  ((deltaSegX * deltaSegX) + (deltaSegY * deltaSegY));
        return new PointF(p0x + d * deltaSegX, p0y + d * deltaSegY);
    }

    private void drawSelection(Canvas canvas)
    {
        // A block object takes precedence over a range.
        if(this.selectionBlockObj != null)
        {
            Paint paint = new Paint();
            // Multiply blending tints the page, so text under the highlight stays visible.
            paint.setColor(0xFFA8CDF1);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

            XYRect pdfRect;

            // Read mode uses the block's reflowed coordinates.
            if(rs.readMode)
                pdfRect = new XYRect(this.selectionBlockObj.reflowXBegin, this.selectionBlockObj.reflowYBegin,
                                     this.selectionBlockObj.reflowXEnd - this.selectionBlockObj.reflowXBegin,
                                     this.selectionBlockObj.reflowYEnd - this.selectionBlockObj.reflowYBegin);
            else
                pdfRect = new XYRect(this.selectionBlockObj.xBegin,       this.selectionBlockObj.yBegin,
                                     this.selectionBlockObj.xEnd - this.selectionBlockObj.xBegin,
                                     this.selectionBlockObj.yEnd - this.selectionBlockObj.yBegin);

            Rect screenRect = getScreenRect(rs.pageNum, pdfRect);
            canvas.drawRect(screenRect, paint);
        }
        else
        if(this.selectionRange != null)
        {
            PageRect pageRect = this.rs.pdfRender.getPageRectFromObjRange(this.selectionRange, false, this.rs.readMode, this.rs.pageNum);

            // Only page rects of type 1 are drawn. The union merges adjacent line rects into one
            // outline, built in page space and mapped to the screen by getMatrix.
            if(pageRect != null && pageRect.type == 1)
            {
                Region region = new Region();

                for(Enumeration e=pageRect.rects.elements();e.hasMoreElements();)
                {
                    XYRect rect = (XYRect)e.nextElement();
                    region.union(new Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height));
                }

                Paint paint = new Paint();
                paint.setColor(0xFFA8CDF1);
                paint.setStyle(Paint.Style.FILL);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

                Path path = region.getBoundaryPath();
                path.transform(this.getMatrix(rs.pageNum));
                canvas.drawPath(path, paint);

                // A second pass without the blend mode draws the outline in the solid colour.
                paint.setStyle(Paint.Style.STROKE);
                paint.setXfermode(null);
                canvas.drawPath(path, paint);

                // Handles are hidden while end 1 is dragged, in the context state and in pen text
                // mode.
                if(rs.supportsResizableSelections && !isPenModeTextActive()
                && selectionMode != SELECTION_MODE_DRAG1_IN_PROGRESS
                && selectionMode != SELECTION_MODE_DRAG0_READY_CONTEXT)
                {
                    drawSelectionHandles(canvas, pageRect);
                }
            }
        }
    }

}
