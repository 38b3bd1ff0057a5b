/*
 * Turns one glyph's byte-encoded contours into pixel coverage counters held by a Filler. render
 * derives the scaled box, baseline and bearing from the scale fraction, slant and transform.
 * transformAndRender then decodes the glyph's bytes into an int stream of alternating x and y
 * deltas multiplied by scaleNum, optionally slanting or rotating it, and hands it to one of two
 * rasterizers. In that stream scaleDenom units make one pixel, so dividing by the denominator
 * gives a pixel row or column. The scaled* fields are only meaningful after render has run, and
 * the rasterizers read them while writing the Filler's arrays.
 */
package com.cylevex.pdf.lib.java.font;

import java.util.Arrays;

/**
 * Scales one glyph of an {@link EdgeSet} and accumulates its edge coverage into a {@link Filler}.
 * <P>
 * Small glyphs are rendered into a dense array of counters (one per pixel); larger glyphs are
 * rendered into per-row linked lists of counters. Transformed glyphs (italic slant and rotations
 * by 90, 180 and 270 degrees) have their deltas transformed before rendering.
 */
public class EdgeGlyph {
    /**
     * A move byte of this value is an escape: the move's real value is the signed 16-bit number
     * formed by the next two bytes, high byte first.
     */
    public static final int EXTENSION = -128;
    /**
     * Glyphs whose scaled width and height are both below this many pixels are rasterized into the
     * dense per-pixel counter array; any larger glyph uses the per-row linked lists.
     */
    private static final int WH_RENDERTOARRAY = 20;

    /**
     * Receives the result: render sets its renderedToArray flag, and the rasterizers fill its
     * counters, links and xLocs arrays.
     */
    private Filler filler;
    private EdgeSet edgeSet;
    private int index;
    /**
     * Only the signs and zeros of entries 0 to 3 are examined, plus the equality of entries 0 and
     * 3 in render, to choose between the untransformed path and the rotations; magnitudes are
     * otherwise unused.
     */
    private int[] transform;
    /**
     * A y distance d from the baseline moves x by d * italicSlant / transformScale with integer
     * division; only a positive value takes the slanted decoding path.
     */
    private int italicSlant;
    private int transformScale;
    private int unscaledWidth, unscaledHeight;
    private int unscaledBaseline;
    private int unscaledXOffset;
    /**
     * Scale as a fraction: unscaled units times scaleNum divided by scaleDenom give pixels, and
     * scaleDenom is also the number of fixed-point units per pixel in the rasterizers.
     */
    int scaleNum, scaleDenom;
    /**
     * Set by render and swapped or shifted there for rotations; the rasterizers reject rows and
     * columns outside scaledHeight and scaledWidth.
     */
    public int scaledWidth, scaledHeight;
    public int scaledBaseline;
    public int scaledXOffset;

    /**
     * Create the glyph for the given EdgeSet at a given size
     * @param edgeSet the edge set from which the glyph is to be created
     * @param index the index of the glyph in the edge set
     * @param pointSize the size to which the glyph is to be scaled
     * @param transform the transformation matrix of the glyph
     * @param italicSlant the amount (in units of transformScale) by which y units affect x
     *            positions
     * @param transformScale the denominator of the italicSlant
     * @param baseline the baseline of the glyph
     * @param xOffset the left side bearing of the glyph
     * @param filler the filler that will be used to render the glyph
     */
    public EdgeGlyph(EdgeSet edgeSet, int index, int pointSize, int[] transform, int italicSlant,
            int transformScale, int baseline, int xOffset, Filler filler) {
        this.edgeSet = edgeSet;
        this.index = index;
        this.transform = transform;
        this.italicSlant = italicSlant;
        this.transformScale = transformScale;
        unscaledBaseline = baseline;
        unscaledXOffset = xOffset;
        this.filler = filler;
        // Unscaled size is looked up per glyph from the edge set, while the scale fraction depends
        // only on the edge set's resolution and the point size.
        unscaledWidth = this.edgeSet.Ws[this.index];
        unscaledHeight = this.edgeSet.Hs[this.index];
        scaleNum = EdgeSet.getScaleNum(this.edgeSet.resolution, pointSize);
        scaleDenom = EdgeSet.getScaleDenom(this.edgeSet.resolution, pointSize);
    }

    /**
     * Returns the amount to add to baseline * scaleNum so the sum rounds up to a multiple of
     * scaleDenom, which puts the baseline on a pixel row boundary. With scaleNum 3 and scaleDenom
     * 4, baseline 10 gives 30 % 4 = 2 and an adjustment of 2 (32 / 4 = 8); baseline -10 gives -30
     * % 4 = -2 and again 2 (-28 / 4 = -7). Java's % keeps the dividend's sign, hence the two
     * branches.
     */
    private int getBaselineAdjustment(int baseline) {
        int remainder = (baseline * scaleNum) % scaleDenom;
        if (remainder > 0)
            return scaleDenom - remainder;
        else
            return -remainder;
    }

    /**
     * Render the glyph
     * @param offsetX the number of pixels horizontally to offset the rendered glyph
     * @param offsetY the number of pixels vertically to offset the rendered glyph
     */
    public void render(int offsetX, int offsetY) {
        // The same adjustment goes into scaledHeight, scaledBaseline and later yEdgeStart, so the
        // outline and its box shift together.
        int baselineAdjustment = getBaselineAdjustment(unscaledBaseline);
        // Width and height round up with the (a + d - 1) / d idiom and never drop below one pixel;
        // width 10 at 3/4 gives (30 + 3) / 4 = 8.
        scaledWidth = Math.max((unscaledWidth * scaleNum + scaleDenom - 1) / scaleDenom, 1);
        scaledHeight =
                Math.max((unscaledHeight * scaleNum + baselineAdjustment + scaleDenom - 1)
                        / scaleDenom, 1);
        // Exact division, because the adjustment made the numerator a multiple of scaleDenom.
        scaledBaseline = (unscaledBaseline * scaleNum + baselineAdjustment) / scaleDenom;
        scaledXOffset = (unscaledXOffset * scaleNum) / scaleDenom;

        // The rasterizer choice is made here, before slant widening or rotation change the scaled
        // size.
        if (scaledWidth < WH_RENDERTOARRAY && scaledHeight < WH_RENDERTOARRAY)
            filler.renderedToArray = true;
        else
            filler.renderedToArray = false;
        // A positive uniform diagonal with zero off-diagonal entries and no slant counts as
        // untransformed, so transformAndRender gets a null transform and zero slant.
        if (transform[0] == transform[3] && transform[0] > 0 && transform[1] == 0
                && transform[2] == 0 && italicSlant == 0)
            transformAndRender(offsetX, offsetY, null, 0);
        else {
            // The box widens by the horizontal extent the slant adds over the full height: predict
            // is the span from y 0 to the baseline rounded up plus one spare pixel, behind the
            // span past the baseline rounded up and clamped at zero. Example: baseline 10, height
            // 14, scale 3/4 and slant 1/4 give predict 9, behind 3 and add (12 + 3) / 4 = 3.
            int predict = Math.max((unscaledBaseline * scaleNum + scaleDenom - 1) / scaleDenom, 1) + 1;
            int behind = (unscaledHeight - unscaledBaseline) * scaleNum + scaleDenom - 1;
            behind /= scaleDenom;
            behind = Math.max(behind, 0);
            int add =
                    (predict + behind) * italicSlant
                            + (transformScale - 1);
            add = add / transformScale;
            scaledWidth += add;
            // Points with y beyond unscaledBaseline shift left for a positive slant, so the
            // bearing moves left by that shift, rounded up, before scaling.
            if (unscaledHeight > unscaledBaseline) {
                add =
                        (unscaledHeight - unscaledBaseline) * italicSlant + (transformScale - 1);
                add = add / transformScale;
                scaledXOffset = (((unscaledXOffset) - add) * scaleNum) / scaleDenom;
            }
            transformAndRender(offsetX, offsetY, transform, italicSlant);
        }
    }

    /**
     * Builds the scaled delta stream, slants or rotates it when asked, sets the fixed-point start
     * from the offsets and baseline adjustment, and hands it to the rasterizer chosen by
     * filler.renderedToArray.
     */
    private void transformAndRender(int offsetX, int offsetY, int[] transform, int italicSlant) {
        TransEdge te;
        // The glyph's bytes run from indexes[index] up to, not including, indexes[index + 1]; xs
        // is the x of the first contour's start, whose y is 0.
        int beg = edgeSet.indexes[index];
        int end = edgeSet.indexes[index + 1];
        int xs = edgeSet.xStarts[index];

        int tempX0 = xs, tempY0 = 0;
        if (transform != null || italicSlant != 0) { // do transform
            // Only a positive slant takes the slanted decoding; otherwise the deltas are decoded
            // unslanted.
            if (italicSlant > 0)
                te =
                        makeItalicMultipliedDeltaXYs(edgeSet.deltaXYs, beg, end, unscaledWidth,
                                unscaledHeight, xs, transform, italicSlant, scaleNum);
            else
                te =
                        makeMultipliedDeltaXYs(edgeSet.deltaXYs, beg, end, unscaledWidth,
                                unscaledHeight, xs, scaleNum);
            // Only the sign patterns below rotate; any other transform leaves the stream and box
            // as decoded.
            if (transform != null) {
                if (transform[0] == 0 && transform[3] == 0) {
                    // Entry 1 positive and entry 2 negative: width and height swap, the old
                    // bearing becomes the baseline, and the bearing becomes the old baseline less
                    // the new width.
                    if (transform[1] > 0 && transform[2] < 0) {
                        int temp;
                        temp = scaledWidth;
                        scaledWidth = scaledHeight;
                        scaledHeight = temp;
                        temp = scaledBaseline;
                        scaledBaseline = scaledXOffset;
                        scaledXOffset = temp - scaledWidth;
                        te = rotate90DeltaXYs(te);
                        // The rotated stream starts at another contour point, so its start is read
                        // back and divided by scaleNum to return to unscaled units.
                        tempX0 = te.xEdgeStart / scaleNum;
                        tempY0 = te.yEdgeStart / scaleNum;
                    } else if (transform[1] < 0 && transform[2] > 0) {
                        int temp;
                        temp = scaledWidth;
                        scaledWidth = scaledHeight;
                        scaledHeight = temp;
                        temp = scaledBaseline;
                        scaledBaseline = scaledHeight;
                        scaledXOffset = -temp;
                        te = rotate270DeltaXYs(te);
                        tempX0 = te.xEdgeStart / scaleNum;
                        tempY0 = te.yEdgeStart / scaleNum;
                    }
                } else if (transform[0] < 0 && transform[3] < 0) { // rotated by 180 degrees
                    // The box is mirrored on both axes: the baseline is measured from the other
                    // side and the bearing becomes the negated right edge.
                    scaledBaseline = scaledHeight - scaledBaseline;
                    scaledXOffset = -(scaledXOffset + scaledWidth);
                    te = rotate180DeltaXYs(te);
                    tempX0 = te.xEdgeStart / scaleNum;
                    tempY0 = te.yEdgeStart / scaleNum;
                }
            }
            // add re-applies the slant shift at the baseline; in the unrotated slanted case this
            // gives the same start x as the slanted decoding. Pixel offsets are subtracted before
            // multiplying into fixed point.
            int baselineAdjustment = getBaselineAdjustment(unscaledBaseline);
            int add =
                    (unscaledBaseline * italicSlant / transformScale);

            te.xEdgeStart = ((tempX0 - offsetX + add) * scaleNum);
            te.yEdgeStart = (tempY0 - offsetY) * scaleNum + baselineAdjustment;
        } else { // no transform
            te = makeMultipliedDeltaXYs(edgeSet.deltaXYs, beg, end, unscaledWidth, unscaledHeight,
                    xs, scaleNum);

            int baselineAdjustment = getBaselineAdjustment(unscaledBaseline);
            // Example: xs 5, offsetX 2 and scaleNum 3 give xEdgeStart 9.
            te.xEdgeStart = ((xs - offsetX) * scaleNum);
            te.yEdgeStart = (-offsetY * scaleNum + baselineAdjustment);
        }
        // Both rasterizers read scaledWidth and scaledHeight, so the rotation swaps above must
        // come first.
        if (filler.renderedToArray)
            makeArrayFromArray(te, scaleDenom);
        else
            makeLinksFromArray(te, scaleDenom);
    }

    /**
     * Accumulates the coverage of the glyph into the per-row linked lists of counters of the
     * Filler. The first scaledHeight entries of the links are the row heads; the list entries
     * follow them, sorted by column.
     * @param te the translated edge from which the coverage is computed
     * @param denominator the denominator for this rendering of this glyph at this pixel size
     */
    private void makeLinksFromArray(TransEdge te, int denominator) {
        // Walks the stream once: x deltas only move x, while each y delta is cut at row boundaries
        // and adds coverage * step to the cell of its row and column, which is flushed when the
        // edge changes column or row.
        int[] deltaXYs = te.deltaXYArray;

        // Tells the Filler how many row heads at the start of links are in use.
        filler.renderHeight = scaledHeight;

        // A zero in links means both an empty row and the end of a list; entries are allocated
        // from index scaledHeight, at least 1, upward, so no entry has index 0.
        filler.fill(filler.links, 0);
        filler.fill(filler.counters, 0);
        filler.fill(filler.xLocs, (short) 0);

        // _deltaIndex_ allows us to walk down the deltaXYs array until we have no more
        int deltaIndex = 0;

        int nDelta = te.numberDeltas;

        // full coverage of a pixel column, in fixed point
        int X2 = denominator << 16;

        int startX, startY;
        int x, y;
        // startX and startY hold the current contour's start so that its closing edge can be
        // recognised.
        startX = x = te.xEdgeStart;
        startY = y = te.yEdgeStart;

        // next free list entry
        int nc = scaledHeight;
        // count gathers the coverage of the cell (countRow, col) until it is flushed; nc is the
        // next free list entry.
        int count = 0;
        int col;
        // Edges left of x 0 are clamped into column 0.
        if (x >= 0)
            col = x / denominator;
        else
            col = 0;
        int row;
        // Floor division: for negative y, (y - d + 1) / d rounds toward negative infinity, so with
        // d 4, y -1 gives row -1 and y -5 gives row -2.
        if (y >= 0)
            row = y / denominator;
        else
            row = (y - denominator + 1) / denominator;
        int countRow = row;
        // rowBottom lies inside row and rowTop is the first y of the next row.
        int rowBottom = row * denominator;
        int rowTop = rowBottom + denominator;
        // nextX asks the inner loop to flush count before anything more is added to it.
        boolean nextX = false;
        while (true) {
            // Each pair is an x delta followed by a y delta; the loop ends only when the last
            // contour closes with numberDeltas consumed.
            int deltaX = deltaXYs[deltaIndex++];
            int deltaY = deltaXYs[deltaIndex++];
            x += deltaX;
            int xNext;
            int coverage;
            // coverage is the full-column value X2 minus the edge's offset inside its column; with
            // d 4 and x 10 the column is 2 and coverage is (4 << 16) - 2. An edge at negative x
            // gets column 0 and the full value.
            if (x >= 0) {
                xNext = x / denominator;
                coverage = X2 - x % denominator;
                if (xNext != col)
                    nextX = true;
            } else {
                xNext = 0;
                coverage = X2;
                if (col != 0)
                    nextX = true;
            }
            int step;
            // For a positive delta the first step runs to rowTop or to the end of the delta,
            // whichever is nearer.
            if (deltaY > 0) {
                step = rowTop - y;
                if (step > deltaY)
                    step = deltaY;
            } else {
                // For a zero or negative delta y moves before counting: the step runs to
                // rowBottom, or a whole row when y already sits on it, and then the span lies in
                // the row below, so row drops first. A zero delta ends with step 0, so it only
                // moves x and may flush.
                step = rowBottom - y;
                if (step == 0)
                    step = -denominator;
                if (step < deltaY)
                    step = deltaY;
                y += step;
                if (y < rowBottom) {
                    row--;
                    rowTop = rowBottom;
                    rowBottom -= denominator;
                    nextX = true;
                }
            }
            boolean done;
            do {
                if (nextX) // logic is to process count before moving to next col
                {
                    if (count != 0) {
                        // Cells outside the box are dropped: rows below 0 or from scaledHeight up,
                        // and columns from scaledWidth up; col is never negative.
                        if (countRow >= 0 && countRow < scaledHeight && col < scaledWidth) {
                            // Each row's list stays sorted by column: walk to the first entry
                            // whose column is at least col, then add to it or insert a new entry
                            // before it. If the walk runs off the end, fc is 0 and fxloc is the
                            // last column, smaller than col, so the new entry is appended with a 0
                            // link.
                            int fc = filler.links[countRow];
                            if (fc != 0) {
                                int preFC = countRow;
                                short fxloc;
                                do {
                                    fxloc = filler.xLocs[fc];
                                    if (fxloc >= col)
                                        break;
                                    preFC = fc;
                                    fc = filler.links[fc];
                                } while (fc != 0);
                                if (fxloc == col) {
                                    filler.counters[fc] += count;
                                } else {
                                    // Growing before the writes keeps nc a valid index.
                                    if (nc >= filler.links.length) {
                                        filler.growArrays();
                                    }
                                    filler.links[nc] = fc;
                                    filler.links[preFC] = nc;
                                    filler.counters[nc] = count;
                                    filler.xLocs[nc] = (short) col;
                                    nc++;
                                }
                            } else {
                                if (nc >= filler.links.length) {
                                    filler.growArrays();
                                }
                                filler.links[countRow] = nc;
                                filler.counters[nc] = count;
                                filler.xLocs[nc] = (short) col;
                                nc++;
                            }
                        }
                        // The count is cleared even when its cell lay outside the box.
                        count = 0;
                    }
                    col = xNext;
                    nextX = false;
                }
                // Positive steps subtract and negative ones add, so an edge's direction sets the
                // sign of its share; coverage (4 << 16) - 2 over a step of 3 subtracts 786426.
                count -= coverage * step;
                // The flush writes to countRow, the row this span was counted in, even after row
                // has moved on.
                countRow = row;
                done = false;
                if (deltaY > 0) {
                    y += step;
                    // Otherwise the edge entered the next row: a flush is requested and the rest
                    // of the delta is taken at most one row (d) at a time.
                    if (y < rowTop) {
                        done = true;
                    } else {
                        row++;
                        rowBottom = rowTop;
                        rowTop += denominator;
                        nextX = true;
                        deltaY -= step;
                        if (deltaY > 0) {
                            if (deltaY < denominator)
                                step = deltaY;
                            else
                                step = denominator;
                        } else
                            done = true;
                    }
                } else {
                    // y was already moved for a negative delta; the rest is consumed at most d at
                    // a time, moving y first and dropping row when y falls below rowBottom.
                    deltaY -= step;
                    if (deltaY < 0) {
                        if (deltaY > -denominator)
                            step = deltaY;
                        else
                            step = -denominator;
                        y += step;
                        if (y < rowBottom) {
                            row--;
                            rowTop = rowBottom;
                            rowBottom -= denominator;
                            nextX = true;
                        }
                    } else
                        done = true;
                }
            } while (!done);
            // A contour closes when a pair brings x and y back to its start.
            if ((y == startY) && (x == startX)) {
                // After the last pair the pending count is flushed with the same sorted insert; a
                // zero count is skipped so no empty entry is made.
                if (deltaIndex == nDelta) {
                    if ((count != 0) && (countRow >= 0) && (countRow < scaledHeight) && (col < scaledWidth)) {
                        int fc = filler.links[countRow];
                        if (fc != 0) {
                            int preFC = countRow;
                            short fxloc;
                            do {
                                fxloc = filler.xLocs[fc];
                                if (fxloc >= col)
                                    break;
                                preFC = fc;
                                fc = filler.links[fc];
                            } while (fc != 0);
                            if (fxloc == col) {
                                filler.counters[fc] += count;
                            } else {
                                if (nc >= filler.links.length) {
                                    filler.growArrays();
                                }
                                filler.links[nc] = fc;
                                filler.links[preFC] = nc;
                                filler.counters[nc] = count;
                                filler.xLocs[nc] = (short) col;
                                nc++;
                            }
                        } else {
                            if (nc >= filler.links.length) {
                                filler.growArrays();
                            }
                            filler.links[countRow] = nc;
                            filler.counters[nc] = count;
                            filler.xLocs[nc] = (short) col;
                            nc++;
                        }
                    }
                    return;
                }
                // move to the start of the next contour
                int moveX = deltaXYs[deltaIndex++];
                // The move to the next contour is a pair of its own, not an edge; the row bounds
                // are recomputed, and nextX makes the old contour's pending count flush to its own
                // cell before the next edge counts.
                int moveY = deltaXYs[deltaIndex++];
                x += moveX;
                y += moveY;
                startX = x;
                startY = y;
                if (y >= 0)
                    row = y / denominator;
                else
                    row = (y - denominator + 1) / denominator;
                rowBottom = row * denominator;
                rowTop = rowBottom + denominator;
                nextX = true;
            }
        }
    }

    /**
     * Decodes the glyph's bytes into alternating x and y deltas multiplied by scale, with a move
     * pair after each closed contour except the last. A delta byte of 0 escapes a signed 16-bit
     * value in the next two bytes, high byte first; moves use EXTENSION as their escape.
     */
    private TransEdge makeMultipliedDeltaXYs(byte[] deltaXYs, int beg, int end, int width, int height,
            int xStart, int scale) {
        // Each value, one byte or three, yields one int, so end - beg entries are enough.
        int[] deltas = new int[end - beg];
        int deltaIndex = 0;
        int xTranslation = xStart;
        int startX = xTranslation, startY = 0, x2 = xTranslation, y2 = 0, moveX, moveY;
        int deltaX, deltaY;
        for (int i = beg; i < end;) {
            deltaX = deltaXYs[i++];
            if (deltaX == 0) {
                // The high byte keeps its sign and the low byte is masked to 0..255; bytes -1 and
                // 0x38 give -200.
                deltaX = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
            }
            deltas[deltaIndex++] = deltaX * scale;
            deltaY = deltaXYs[i++];
            if (deltaY == 0) {
                deltaY = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
            }
            deltas[deltaIndex++] = deltaY * scale;

            // Move pairs are not added to x2 and y2, so returning to startX, startY marks the end
            // of whichever contour is being read.
            x2 += deltaX;
            y2 += deltaY;

            // a closed contour is followed by the move to the next one
            if ((x2 == startX) && (y2 == startY) && (i < end)) {
                moveX = deltaXYs[i++];
                if (moveX == EXTENSION) {
                    moveX = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
                }
                deltas[deltaIndex++] = moveX * scale;
                moveY = deltaXYs[i++];
                if (moveY == EXTENSION) {
                    moveY = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
                }
                deltas[deltaIndex++] = moveY * scale;
            }
        }
        // Width, height and start x are in the same scaled units as the deltas; the start y is 0.
        return new TransEdge(deltas, deltaIndex, width * scale, height * scale, xTranslation * scale, 0);
    }

    /**
     * Decodes the same bytes but maps each point (x, y) to x + (unscaledBaseline - y) * slant /
     * transformScale. Horizontal edges stay horizontal; each vertical edge becomes slanted and,
     * because the rasterizers follow only alternating x and y deltas, is emitted as a staircase of
     * vertical runs and one-unit x steps. x0 and lastUniformY track the slanted point the output
     * has reached.
     */
    private TransEdge makeItalicMultipliedDeltaXYs(byte[] deltaXYs, int beg, int end, int width,
            int height, int xStart, int[] tl, int slant, int scale) {

        // The output length is not known beforehand, so growDeltas enlarges the array before each
        // write that could overflow it.
        int[] deltas = new int[2500];
        int deltaIndex = 0;

        int xTranslation = xStart;

        int startX = xTranslation, startY = 0, x2 = xTranslation, y2 = 0;
        int deltaX, deltaY, deltaDiffX, moveX, moveY;
        int x, y;
        int lastUniformY;
        int startEdgeX;
        int x0;

        // slanted start point
        x0 = xTranslation + (unscaledBaseline - 0) * slant / transformScale;
        // startEdgeX is the slanted first start point in scaled units.
        lastUniformY = y2;
        startEdgeX = x0 * scale;
        for (int i = beg; i < end;) {
            deltaX = deltaXYs[i++];
            if (deltaX == 0) {
                deltaX = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
            }
            x2 += deltaX;
            // x is the slanted end of the horizontal edge at the old y, and deltaDiffX the x delta
            // still to emit from x0; it differs from deltaX when an earlier staircase left x0
            // short of its target.
            x = x2 + (unscaledBaseline - y2) * slant / transformScale;
            deltaDiffX = x - x0;
            x0 = x;
            deltaY = deltaXYs[i++];
            if (deltaY == 0) {
                deltaY = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
            }
            y2 += deltaY;

            y = y2;
            // Recomputed at the new y: the slanted target of the vertical edge.
            x = x2 + (unscaledBaseline - y2) * slant / transformScale;

            // handle deltas
            deltas = growDeltas(deltas, deltaIndex + 1);
            boolean done = false;
            // An x delta must come first to keep pairs aligned. A zero one either extends the
            // previous y delta, when it runs the same way and the edge has no slant shift, or
            // becomes a one-unit step: toward the target, or else positive only when deltaX is
            // positive.
            if (deltaDiffX != 0) {
                deltas[deltaIndex++] = deltaDiffX * scale;
            } else if (deltaIndex > 0 && (deltas[deltaIndex - 1] * (y - lastUniformY)) > 0) {
                if (x == x0) {
                    deltas[deltaIndex - 1] += (y - lastUniformY) * scale;
                    lastUniformY = y;
                    done = true;
                } else {
                    if (x > x0) {
                        deltas[deltaIndex] = 1 * scale;
                        x0++;
                    } else {
                        deltas[deltaIndex] = -1 * scale;
                        x0--;
                    }
                    deltaIndex++;
                }
            } else {
                if (deltaX > 0) {
                    deltas[deltaIndex] = 1 * scale;
                    x0++;
                } else {
                    deltas[deltaIndex] = -1 * scale;
                    x0--;
                }
                deltaIndex++;
            }

            // handle remaining: step the slanted vertical as a staircase
            while (!done) {
                deltas = growDeltas(deltas, deltaIndex + 2);
                int temp;
                // The remaining span y - lastUniformY is split into |x - x0| + 1 runs, each
                // followed by a one-unit x step. Example: x - x0 = 3 and a span of 8 give runs of
                // 2, 2 and 2 with steps of +1 and a last run of 2.
                if (x != x0) {
                    temp = x - x0;
                    if (temp < 0)
                        temp = -temp;
                    temp = (y - lastUniformY) / (temp + 1);
                    // When the span left is shorter than the steps still needed the run rounds to
                    // 0; the rest of the span then goes out at once, and on a contour's closing
                    // edge the missing x is folded into the last x delta so the contour closes.
                    if (temp != 0) {
                        deltas[deltaIndex++] = temp * scale;
                        lastUniformY += temp;
                        temp = ((x - x0) > 0) ? 1 : -1;
                        deltas[deltaIndex++] = temp * scale;
                        x0 += temp;
                    } else {
                        // just finish it...
                        if ((x2 == startX) && (y2 == startY)) {
                            deltas[deltaIndex - 1] += (x - x0) * scale;
                        }
                        deltas[deltaIndex++] = (y - lastUniformY) * scale;
                        lastUniformY = y;
                        done = true;
                    }
                } else {
                    // No x offset remains, so the rest of the span finishes the edge.
                    deltas[deltaIndex++] = (y - lastUniformY) * scale;
                    x0 = x;
                    lastUniformY = y;
                    done = true;
                }
            }
            // The move is emitted in slanted coordinates, from the point reached to the slanted
            // next start, and unlike the plain decoding x2, y2 and the contour start follow the
            // move.
            if ((x2 == startX) && (y2 == startY) && (i < end)) {
                moveX = deltaXYs[i++];
                if (moveX == EXTENSION) {
                    moveX = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
                }
                moveY = deltaXYs[i++];
                if (moveY == EXTENSION) {
                    moveY = (deltaXYs[i++] << 8) | (deltaXYs[i++] & 0xff);
                }
                x2 += moveX;
                y2 += moveY;
                startX = x2;
                startY = y2;
                x = x2 + (unscaledBaseline - y2) * slant / transformScale;
                y = y2;
                deltas = growDeltas(deltas, deltaIndex + 2);
                deltas[deltaIndex++] = (x - x0) * scale;
                deltas[deltaIndex++] = (y - lastUniformY) * scale;
                x0 = x;
                lastUniformY = y;
            }
        }
        // numberDeltas may be less than the array length; width and height are the unslanted
        // scaled size.
        return new TransEdge(deltas, deltaIndex, width * scale, height * scale, startEdgeX, 0);
    }

    /**
     * Returns the same array when needed fits, otherwise a copy at least twice as long; callers
     * must keep the returned array.
     */
    private static int[] growDeltas(int[] deltas, int needed) {
        if (needed <= deltas.length)
            return deltas;
        return Arrays.copyOf(deltas, Math.max(needed, deltas.length * 2));
    }

    /**
     * Accumulates the coverage of the glyph into the counters of the Filler, one counter per
     * pixel (scaledWidth * scaledHeight counters, row by row).
     */
    private void makeArrayFromArray(TransEdge te, int denominator) {
        int[] deltaXYs = te.deltaXYArray;

        // Only the first scaledWidth * scaledHeight counters are cleared and used, row by row.
        int sTow = scaledWidth * scaledHeight;

        filler.fill(filler.counters, 0, 0, sTow);

        // _deltaIndex_ allows us to walk down the deltaXYs array until we have no more
        int deltaIndex = 0;

        int nDelta = te.numberDeltas;

        // full coverage of a pixel column, in fixed point
        int X2 = denominator << 16;

        int startX, startY;
        int x, y;
        startX = x = te.xEdgeStart;
        startY = y = te.yEdgeStart;

        int count = 0;
        int col;
        if (x >= 0)
            col = x / denominator;
        else
            col = 0;
        int row;
        if (y >= 0)
            row = y / denominator;
        else
            row = (y - denominator + 1) / denominator;
        int countRow = row;
        int rowBottom = row * denominator;
        int rowTop = rowBottom + denominator;
        boolean nextX = false;
        // The edge walk matches makeLinksFromArray step for step; only the flush differs.
        while (true) {
            int deltaX = deltaXYs[deltaIndex++];
            int deltaY = deltaXYs[deltaIndex++];
            x += deltaX;
            int xNext;
            int coverage;
            if (x >= 0) {
                xNext = x / denominator;
                coverage = X2 - x % denominator;
                if (xNext != col)
                    nextX = true;
            } else {
                xNext = 0;
                coverage = X2;
                if (col != 0)
                    nextX = true;
            }
            int step;
            if (deltaY > 0) {
                step = rowTop - y;
                if (step > deltaY)
                    step = deltaY;
            } else {
                step = rowBottom - y;
                if (step == 0)
                    step = -denominator;
                if (step < deltaY)
                    step = deltaY;
                y += step;
                if (y < rowBottom) {
                    row--;
                    rowTop = rowBottom;
                    rowBottom -= denominator;
                    nextX = true;
                }
            }
            boolean done;
            do {
                if (nextX) // logic is to process count before moving to next col
                {
                    // The flush adds count straight to cell countRow * scaledWidth + col, even
                    // when count is 0, with the same out-of-box rejection.
                    if ((countRow >= 0) && (countRow < scaledHeight) && (col < scaledWidth)) {
                        filler.counters[countRow * scaledWidth + col] += count;
                    }
                    count = 0;
                    col = xNext;
                    nextX = false;
                }
                count -= coverage * step;
                countRow = row;
                done = false;
                if (deltaY > 0) {
                    y += step;
                    if (y < rowTop) {
                        done = true;
                    } else {
                        row++;
                        rowBottom = rowTop;
                        rowTop += denominator;
                        nextX = true;
                        deltaY -= step;
                        if (deltaY > 0) {
                            if (deltaY < denominator)
                                step = deltaY;
                            else
                                step = denominator;
                        } else
                            done = true;
                    }
                } else {
                    deltaY -= step;
                    if (deltaY < 0) {
                        if (deltaY > -denominator)
                            step = deltaY;
                        else
                            step = -denominator;
                        y += step;
                        if (y < rowBottom) {
                            row--;
                            rowTop = rowBottom;
                            rowBottom -= denominator;
                            nextX = true;
                        }
                    } else
                        done = true;
                }
            } while (!done);

            if ((y == startY) && (x == startX)) {
                if (deltaIndex == nDelta) {
                    // The last pending count is flushed before returning.
                    if ((count != 0) && (countRow >= 0) && (countRow < scaledHeight) && (col < scaledWidth))
                        filler.counters[countRow * scaledWidth + col] += count;
                    return;
                }
                // move to the start of the next contour
                int moveX = deltaXYs[deltaIndex++];
                int moveY = deltaXYs[deltaIndex++];
                x += moveX;
                y += moveY;
                startX = x;
                startY = y;
                if (y >= 0)
                    row = y / denominator;
                else
                    row = (y - denominator + 1) / denominator;
                rowBottom = row * denominator;
                rowTop = rowBottom + denominator;
                nextX = true;
            }
        }
    }

    /**
     * Maps each point (x, y) to (height - y, x): a y delta dy becomes the x delta -dy and an x
     * delta dx becomes the y delta dx. Pairs must still start with an x delta, so each contour
     * starts from the end of its first horizontal edge, and that edge is emitted last. Width and
     * height swap in the result.
     */
    private TransEdge rotate90DeltaXYs(TransEdge te) {
        int[] deltaXYs = te.deltaXYArray;
        int end = te.numberDeltas;
        int startX = te.xEdgeStart, startY = te.yEdgeStart;
        int y2 = startY;
        int[] deltas = new int[te.numberDeltas];
        TransEdge temp;
        // rotated start point of the current contour
        int yb = te.height - startY;
        // The rotated start uses the point after the contour's first x delta.
        int ya = startX + deltaXYs[0];
        temp = new TransEdge(deltas, te.numberDeltas, te.height, te.width, yb, ya);
        int deltaIndex = 0;
        int i = 0;

        // the leading horizontal delta of a contour is emitted after its last vertical one
        int oldXEnd = deltaXYs[deltaIndex++];
        // x2 is the position after each x delta; a contour closes after a y delta that returns to
        // startX, startY.
        int x2 = startX + oldXEnd;
        while (deltaIndex < end) {
            // handle vertical...
            int deltaY = deltaXYs[deltaIndex++];
            y2 += deltaY;
            deltas[i++] = -deltaY;

            if ((x2 == startX) && (y2 == startY)) {
                // The deferred first x delta closes the rotated contour as its last y delta.
                deltas[i++] = oldXEnd;
                if (deltaIndex < end) {
                    int moveX = deltaXYs[deltaIndex++];
                    int moveY = deltaXYs[deltaIndex++];
                    int nextX = x2 + moveX;
                    y2 += moveY;
                    startX = nextX;
                    startY = y2;

                    // record the move relative to the previous rotated start point
                    int nextYb = te.height - startY;
                    // The move is re-expressed between rotated start points, peeking at the next
                    // contour's first x delta, which is consumed just below.
                    int nextYa = startX + deltaXYs[deltaIndex];
                    deltas[i++] = nextYb - yb;
                    deltas[i++] = nextYa - ya;
                    yb = nextYb;
                    ya = nextYa;

                    oldXEnd = deltaXYs[deltaIndex++];
                    x2 = nextX + oldXEnd;
                }
                continue;
            }
            // handle horizontal
            int deltaX = deltaXYs[deltaIndex++];
            x2 += deltaX;
            deltas[i++] = deltaX;
        }
        return temp;
    }

    /**
     * Maps (x, y) to (width - x, height - y): each delta is negated and pairs keep their order, so
     * contours start at their own rotated starts; moves are recomputed between rotated starts.
     */
    private TransEdge rotate180DeltaXYs(TransEdge te) {
        int[] deltaXYs = te.deltaXYArray;
        int end = te.numberDeltas;
        int startX = te.xEdgeStart, startY = te.yEdgeStart;
        int x2 = startX, y2 = startY;
        int[] deltas = new int[te.numberDeltas];
        TransEdge temp;
        // rotated start point of the current contour
        int xb = te.width - startX;
        int xa = te.height - startY;
        temp = new TransEdge(deltas, te.numberDeltas, te.width, te.height, xb, xa);
        int deltaIndex = 0;
        int i = 0;

        while (deltaIndex < end) {
            // x component
            int deltaX = deltaXYs[deltaIndex++];
            x2 += deltaX;
            deltas[i++] = -deltaX;

            // y component
            int deltaY = deltaXYs[deltaIndex++];
            y2 += deltaY;
            deltas[i++] = -deltaY;

            // Move pairs follow only closed contours that are not the last.
            if ((x2 == startX) && (y2 == startY) && (deltaIndex < end)) {
                int moveX = deltaXYs[deltaIndex++];
                int moveY = deltaXYs[deltaIndex++];
                x2 += moveX;
                y2 += moveY;
                startX = x2;
                startY = y2;

                // record the move relative to the previous rotated start point
                int nextXb = te.width - startX;
                int nextXa = te.height - startY;
                deltas[i++] = nextXb - xb;
                deltas[i++] = nextXa - xa;
                xb = nextXb;
                xa = nextXa;
            }
        }
        return temp;
    }

    /**
     * Maps (x, y) to (y, width - x): a y delta dy becomes the x delta dy and an x delta dx the y
     * delta -dx, with each contour's first x delta deferred to its end as in rotate90DeltaXYs.
     */
    private TransEdge rotate270DeltaXYs(TransEdge te) {
        int[] deltaXYs = te.deltaXYArray;
        int end = te.numberDeltas;
        int startX = te.xEdgeStart, startY = te.yEdgeStart;
        int y2 = startY;
        int[] deltas = new int[te.numberDeltas];
        TransEdge temp;
        // rotated start point of the current contour
        int yb = startY;
        // The rotated start again uses the point after the first x delta.
        int ya = te.width - (startX + deltaXYs[0]);
        temp = new TransEdge(deltas, te.numberDeltas, te.height, te.width, yb, ya);
        int deltaIndex = 0;
        int i = 0;

        // the leading horizontal delta of a contour is emitted after its last vertical one
        int oldXEnd = deltaXYs[deltaIndex++];
        int x2 = startX + oldXEnd;
        while (deltaIndex < end) {
            // handle vertical...
            int deltaY = deltaXYs[deltaIndex++];
            y2 += deltaY;
            deltas[i++] = deltaY;

            if ((x2 == startX) && (y2 == startY)) {
                deltas[i++] = -oldXEnd;
                if (deltaIndex < end) {
                    int moveX = deltaXYs[deltaIndex++];
                    int moveY = deltaXYs[deltaIndex++];
                    int nextX = x2 + moveX;
                    y2 += moveY;
                    startX = nextX;
                    startY = y2;

                    // record the move relative to the previous rotated start point
                    int nextYb = startY;
                    int nextYa = te.width - (startX + deltaXYs[deltaIndex]);
                    deltas[i++] = nextYb - yb;
                    deltas[i++] = nextYa - ya;
                    yb = nextYb;
                    ya = nextYa;

                    oldXEnd = deltaXYs[deltaIndex++];
                    x2 = nextX + oldXEnd;
                }
                continue;
            }
            // handle horizontal
            int deltaX = deltaXYs[deltaIndex++];
            x2 += deltaX;
            deltas[i++] = -deltaX;
        }
        return temp;
    }

    /**
     * Carries a delta stream between decoding, rotation and rasterizing; transformAndRender
     * replaces the start point with the fixed-point start before rasterizing.
     */
    private static class TransEdge {
        int[] deltaXYArray;
        /**
         * Number of valid entries in deltaXYArray, which may be longer.
         */
        int numberDeltas;
        /**
         * Outline size in the same units as the deltas; the rotations use it to mirror
         * coordinates.
         */
        int width, height;
        /**
         * Start of the first contour, in the same units as the deltas.
         */
        int xEdgeStart, yEdgeStart;

        TransEdge(int[] deltaXYArray, int numberDeltas, int width, int height, int xEdgeStart,
                int yEdgeStart) {
            this.deltaXYArray = deltaXYArray;
            this.numberDeltas = numberDeltas;
            this.width = width;
            this.height = height;
            this.xEdgeStart = xEdgeStart;
            this.yEdgeStart = yEdgeStart;
        }
    }
}
