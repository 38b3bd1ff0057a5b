/*
 * Collects PDF path operators (move, line, curve, close) into an Android Path in user space.
 * Alongside the path it tracks the current point, the subpath start, a segment count, and whether
 * the lines so far can still form an axis-aligned rectangle. A moveTo only records a pending start
 * point; the native moveTo is written lazily by the next lineTo, curveTo or close. finalize
 * transforms the path once by the CTM and caches its bounds, and getBBox and getNativePath both
 * call it. Because of that, segments are expected to be added before either of those is called.
 */
package com.cylevex.pdf.lib.pdf;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.cylevex.pdf.lib.render.XYRect;

class GfxPath implements Cloneable {
    /**
     * Bit flags that setType tests against the type value; PATHMOVETO and PATHCLOSE pick the fill
     * rule.
     */
    static final int PATHMOVETO = 1;
    static final int PATHLINETO = 2;
    static final int PATHCURVETO = 3;
    static final int PATHCLOSE = 4;
    public Path path;
    private RectF rectF;
    private float lastX;
    private float lastY;
    private float firstX;
    private float firstY;
    /**
     * Set true after a segment whose x equals the previous x, and false after one whose y matches;
     * lineTo requires it to flip on every segment for the path to stay a rectangle candidate.
     */
    private boolean bLastLineHor;
    /**
     * Once true, path holds transformed coordinates and rectF holds their bounds; only clear
     * resets it.
     */
    private boolean bFinalized;
    /**
     * lineTo adds one and curveTo adds three; close adds none.
     */
    private int numSegments;
    private boolean bIsRect;
    private boolean bClosed;
    private int type = 0;
    private boolean justMoved;

    // ---------------------------------------------------------------------------
    GfxPath() {
        justMoved = false;
        path = new Path();
        rectF = new RectF();
        firstX = lastX = firstY = lastY = 0;
        bLastLineHor = false;
        bFinalized = false;
        numSegments = 0;
        // Starts true so the first axis-aligned segments can keep it; any segment that breaks the
        // pattern clears it for good.
        bIsRect = true;
        bClosed = true;
        type = 0;
    }

    /**
     * Used for Clone.
     */
    @Override
    public Object clone() {
        GfxPath gfxPath = new GfxPath();

        gfxPath.justMoved = this.justMoved;
        // Path.set copies the segment list, so the clone and the original can be extended
        // separately.
        gfxPath.path.set(this.path);
        gfxPath.rectF.set(this.rectF);
        gfxPath.firstX = this.firstX;
        gfxPath.firstY = this.firstY;
        gfxPath.lastX = this.lastX;
        gfxPath.lastY = this.lastY;
        gfxPath.bLastLineHor = this.bLastLineHor;
        gfxPath.bFinalized = this.bFinalized;
        gfxPath.numSegments = this.numSegments;
        gfxPath.bIsRect = this.bIsRect;
        gfxPath.bClosed = this.bClosed;
        gfxPath.type = this.type;

        return gfxPath;
    }

    // ---------------------------------------------------------------------------
    void clear() {
        justMoved = false;
        // rewind empties the path but keeps its storage; rectF is left alone because finalize
        // recomputes it now that bFinalized is false.
        path.rewind();
        lastX = lastY = firstX = firstY = 0;
        bLastLineHor = false;
        bFinalized = false;
        numSegments = 0;
        bIsRect = true;
        bClosed = true;
        type = 0;
    }

    // ---------------------------------------------------------------------------
    boolean isCurPt() {
        // True right after a moveTo even with no segments yet, because a current point then
        // exists.
        return numSegments > 0 || justMoved;
    }

    boolean isPath() {
        return numSegments > 0;
    }

    // ---------------------------------------------------------------------------
    XYRect getBBox(float ctm[], float lineWidth) {
        finalize(ctm);
        XYRect bbox = new XYRect();

        float thisLineWidth;
        // Only widths above 2 are halved: width 4 pads each side by 2, while width 1.5 pads by the
        // full 1.5.
        if (lineWidth > 2)
            thisLineWidth = lineWidth / 2;
        else
            thisLineWidth = lineWidth;

        bbox.x = (int) (rectF.left - thisLineWidth);
        bbox.y = (int) (rectF.top - thisLineWidth);
        // Adding .9999 before truncation rounds the right edge up; for example, left 10.3, right
        // 20.2 and width 1 give x 9 and width (int)(21.2 + .9999 - 9) = 13.
        bbox.width = (int) (rectF.right + thisLineWidth + .9999f - bbox.x);
        if (bbox.width <= 0)
            bbox.width = 1;
        bbox.height = (int) (rectF.bottom + thisLineWidth + .9999f - bbox.y);
        if (bbox.height <= 0)
            bbox.height = 1;

        return bbox;
    }

    // ---------------------------------------------------------------------------
    Path getNativePath(float ctm[]) {
        finalize(ctm);

        // Returns a copy so the caller can alter it without touching this path.
        return new Path(path);
    }

    float getLastX() {
        return lastX;
    }

    float getLastY() {
        return lastY;
    }

    // ---------------------------------------------------------------------------
    public int getNumSegments() {
        return numSegments;
    }

    // ---------------------------------------------------------------------------
    public boolean isRect() {
        return bIsRect;
    }

    // ---------------------------------------------------------------------------
    public boolean isClosed() {
        return bClosed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;

        // The fill rule changes only when the PATHMOVETO bit is set: with PATHCLOSE it becomes
        // even-odd, otherwise winding.
        if ((this.type & PATHMOVETO) != 0) {
            if ((this.type & PATHCLOSE) != 0)
                path.setFillType(Path.FillType.EVEN_ODD);
            else
                path.setFillType(Path.FillType.WINDING);
        }
    }

    // ---------------------------------------------------------------------------
    void moveTo(float xx, float yy) {
        // Nothing is written to the native path yet; a second moveTo simply replaces the pending
        // start.
        justMoved = true;
        firstX = lastX = xx;
        firstY = lastY = yy;
    }

    void lineTo(float xx, float yy) {
        // Writes the deferred start so the segment begins at the last moveTo point.
        if (justMoved)
            path.moveTo(firstX, firstY);

        path.lineTo(xx, yy);
        // A rectangle needs at most four alternating axis-aligned lines, with the fourth ending at
        // the start. For example, moveTo(0,0) then lineTo (0,5), (5,5), (5,0), (0,0) passes every
        // check. A fifth lineTo, a diagonal, or two same-direction lines clear the flag.
        if (bIsRect) {
            if (numSegments < 4) {
                if (xx == lastX) {
                    if (numSegments > 0) {
                        if (bLastLineHor)
                            bIsRect = false;
                        else if (numSegments == 3 && (xx != firstX || yy != firstY))
                            bIsRect = false;
                    }
                    bLastLineHor = true;
                }
                else if (yy == lastY) {
                    if (numSegments > 0) {
                        if (!bLastLineHor)
                            bIsRect = false;
                        else if (numSegments == 3 && (xx != firstX || yy != firstY))
                            bIsRect = false;
                    }
                    bLastLineHor = false;
                }
                else
                    bIsRect = false;
            }
            else
                bIsRect = false;
        }

        numSegments++;
        justMoved = false;

        lastX = xx;
        lastY = yy;
    }

    void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (justMoved)
            path.moveTo(firstX, firstY);

        path.cubicTo(x1, y1, x2, y2, x3, y3);
        bIsRect = false;
        numSegments += 3;
        justMoved = false;
        lastX = x3;
        lastY = y3;
    }

    void close() {
        // Close straight after a move with no segments still needs the start point written before
        // Path.close.
        if (justMoved && numSegments == 0)
            path.moveTo(firstX, firstY);

        path.close();

        // Fewer than three lines cannot enclose a rectangle even when closed; closing also moves
        // the current point back to the subpath start.
        if (numSegments < 3)
            bIsRect = false;
        justMoved = false;
        lastX = firstX;
        lastY = firstY;
    }

    // ---------------------------------------------------------------------------
    public void finalize(float[] ctm) {
        if (!bFinalized) {
            // Floats 6 xo-x5 of ctm --> matrix entries 0,1,2,3,4,5,6,7,8
            // xo x2 x4
            // x1 x3 x5
            // 0 0 1

            // fill in the matrix array
            float mv[] = new float[9];
            // The six CTM values a b c d e f fill the row-major Android matrix as [a c e; b d f; 0
            // 0 1].
            mv[0] = ctm[0];
            mv[3] = ctm[1];
            mv[1] = ctm[2];
            mv[4] = ctm[3];
            mv[2] = ctm[4];
            mv[5] = ctm[5];
            mv[8] = 1;

            Matrix matrix = new Matrix();
            matrix.setValues(mv);
            path.transform(matrix);

            // Bounds are taken after the transform, so rectF is in device space; the swaps below
            // keep left <= right and top <= bottom for getBBox.
            path.computeBounds(rectF, false);

            // swap edges that are out of order
            if (rectF.bottom < rectF.top) {
                float tmp = rectF.bottom;
                rectF.bottom = rectF.top;
                rectF.top = tmp;
            }

            if (rectF.right < rectF.left) {
                float tmp = rectF.right;
                rectF.right = rectF.left;
                rectF.left = tmp;
            }
            bFinalized = true;
        }
    }
}
