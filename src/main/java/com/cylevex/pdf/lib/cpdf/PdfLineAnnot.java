package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;
import android.graphics.RectF;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * This extends PdfDrawingAnnot to provide annotation-specific
 * data for line annotations. Arrows are treated as lines
 * that have line endings.
 */
class PdfLineAnnot extends PdfDrawingAnnot
{
    protected static final int LINE_ENDING_NONE   = 0;
    protected static final int LINE_ENDING_ARROW  = 1;
    protected static final int LINE_ENDING_CLOSED_ARROW = 2;
    private static final int START_POINT = 1;
    private static final int END_POINT = 2;

    protected int[] lineEndings;

    private XYPoint devStartPt;
    private XYPoint devEndPt;
    private XYRect  userLineRect;

// Construction -----------------------------------------------------------

    protected PdfLineAnnot(int thePageNum, String theSubtypeName,
                        Vector<XYRect> theDevRects, int theFlagVal,
                        int theBorderLwdth, String theContents,
                        int theCVal, float theLineWidth, 
                        PdfAnnotList theAnnotList)
    {
        super(thePageNum, theSubtypeName, theDevRects, theFlagVal, theBorderLwdth,
              theContents, theCVal,  theLineWidth, theAnnotList);
        // Type 11 is the arrow type from getType. Arrows get an open arrow at the start point and
        // none at the end. setLineEndings also sets intent to 5, which turns on arrow margins and
        // the /IT and /LE output.
        if (type == 11) // arrow
        {
            // lazy initialization of 2 point linereference points...
            // full in for devStartPt/devEndPt when getDevPt() invoked.
            setLineEndings(LINE_ENDING_ARROW, LINE_ENDING_NONE);
        }
    }

    protected PdfLineAnnot(int thePageNum, PDFDict theDict, PDFRef theRef,
                        int theFlags, int theBorder, PdfAnnotList theAnnotList)
        throws Exception
    {
        super(thePageNum, theDict, theRef, theFlags, theBorder, theAnnotList);

        // lazy initialization of 2 point line reference vars...
        // fold in values for these vars when getDevPt() or getUserPt() invoked.
    	parseLinePoints(theDict);
        // A present /LE array sets intent to 5, replacing any earlier value. A missing one leaves
        // lineEndings null.
        lineEndings = parseLineEndings(theDict);
    }
    public boolean isSupported() 
    {
        return true;
    }

// Virtual methods ---------------------------------------------------------

    /**
     * get the type of annotation node that this is.
     * @return annotation type ID.
     */
    protected int getType(int thePageNum)
    {
        // 11 = arrow, 10 = line
        return  (intent == 5) ? 11 : 10;
    }

    /**
     * get the subtype of annotation link that this is.
     * @return annotation subtype.
     */
    protected int getSubtype(int thePageNum)
    {
        return 4;
    }

    /**
     * get the subtype of annotation link that this is.
     * @return annotation subtype.
     */
    protected String getSubtypeName()
    {
        return "Line";
    }

    /**
     * find if device point is close to the line of the annotation
     * @param theX : device x coord to check
     * @param theY : device y coord to check.
     * @param parentExcluded true if parent excluded hit test.
     * @return true if point is close to the line.
     */
    public boolean contains(int theX, int theY, boolean parentExcluded)
    {
        if (parentExcluded) return(false);
        // The stored rect from the superclass, which setDevRect pads with margins, serves as a
        // quick filter before the exact segment test.
        boolean contains = super.getDevRect().contains(theX, theY);

        if (contains)
        {
            // With borderWidth 2 the tolerance is (int)((1 + 9) * 4.1666665) = 41 device units.
            float fudge = borderWidth / 2 + 9.0F;
            int distance = (int) (fudge * 4.1666665F);

            XYPoint pt1 = getDevPoint(START_POINT);
            XYPoint pt2 = getDevPoint(END_POINT);

            contains = closeToLine(pt1.x, pt1.y, pt2.x, pt2.y, theX, theY,
                                   distance);
        }
        return (contains);
    }

	/**
	 * get the bounding rectangle of the line annotation area in device
	 * coords.
	 * @return the bounding-box of the annotation.
	 */
	public XYRect getDevRect()
	{
	    XYPoint pt1 = getDevPoint(START_POINT);
	    XYPoint pt2 = getDevPoint(END_POINT);

	    // The rect is anchored at the start point, with size equal to end minus start plus one. A
	    // line from (10,20) to (40,60) gives 31 by 41. The size is positive only when the end lies
	    // right of and below the start.
	    int x = pt1.x;
	    int y = pt1.y;
	    int width = pt2.x - x + 1;
	    int height = pt2.y - y + 1;

	    return (new XYRect(x, y, width, height));
	}
	/**
	 * get the bounding rectangle of the line annotation area in device
	 * coords.
	 * @return the bounding-box of the annotation.
	 */
	public Vector<XYRect> getDevRects()
	{
		// A line has a single rect, built from its endpoints rather than from the stored padded
		// rect.
		Vector<XYRect> rects = new Vector<XYRect>(1);
	    rects.addElement(getDevRect());
	    return rects;
	}
    /**
     * set the bounding rectangle of the line annotation area in device
     * coords. Just expand the supplied rect
     * to include area needed for the arrow head.
     * @param theRect : the new bounding-box in device coords.
     */
    public void setDevRect(XYRect theRect)
    {
        // Adjust line ending points to match new rect.
        XYPoint pt1 = setDevPoint(START_POINT, theRect.x, theRect.y);
        // The rect's (x, y) corner becomes the start point and its opposite corner the end point,
        // so the line always follows that diagonal. The rect is then widened for arrow heads and
        // stroke width.
        XYPoint pt2 = setDevPoint(END_POINT, theRect.x + theRect.width - 1,
                                  theRect.y + theRect.height - 1);

        XYRect tempRect = new XYRect (makeScalarRect(theRect));

        //if it's an arrow, allow some margin for the arrow head.
        if (intent == 5 && lineEndings != null)
        {
            // Widths below 1 are treated as 1 when sizing the arrow margin.
            float factor = Math.max(borderWidth, 1) * 4.1666665F;
            int dx = pt2.x - pt1.x + 1;
            int dy = pt2.y - pt1.y + 1;
            XYRect rect;

            if (lineEndings[0] != LINE_ENDING_NONE) //Is there an arrow tail?
            {
                rect = getArrowRect(calcArrow(pt1.x, pt1.y, dx, dy, factor, false));
                tempRect.union(rect);
            }

            if (lineEndings[1] != LINE_ENDING_NONE) //Is there an arrow head?
            {
                rect = getArrowRect(calcArrow(pt2.x, pt2.y, dx, dy, factor, true));
                tempRect.union(rect);
            }
        }

        // Padding is 5 plus half the scaled stroke width. borderWidth 2 gives tol (int)8.33 = 8
        // and fudge 9, so the rect grows by 9 on every side and by 18 in width and height.
        int fudge = 2 + 3;
        int tol = (int) (borderWidth * 4.1666665F);
        fudge += tol / 2;
        tempRect.x-= fudge;
        tempRect.y-= fudge;
        tempRect.width += 2 * fudge;
        tempRect.height += 2 * fudge;

        super.setDevRect(tempRect);
    }

    /**
     * calculate the bounding rectangle of the line annotation area in device
     * coords, based on the supplied set of rects.
     * @param theRects : set of rects to use in calculation.
     * @param theBorder : border - larger points area around line.
     * @return the bounding-box of the annotation.
     */
    protected XYRect calcBoundingRect(Vector<XYRect> theRects, float theBorder)
    {
        // Only the first rect is used. It sets the start and end points the same way setDevRect
        // does.
        XYRect rect = (XYRect) theRects.elementAt(0);
        XYPoint pt1 = setDevPoint(START_POINT, rect.x, rect.y);
        XYPoint pt2 = setDevPoint(END_POINT, rect.x + rect.width,
                                  rect.y + rect.height);
        XYRect boundingRect = makeScalarRect (rect);

        //if it's an arrow, allow some margin for the arrow head.
        if (type == 11)
        {
            // Only the arrow at the start point is measured here, whatever lineEndings holds.
            float factor = Math.max(borderWidth, 1) * 4.1666665F;
            int dx = pt2.x - pt1.x + 1;
            int dy = pt2.y - pt1.y + 1;
            float[] coords = calcArrow(pt1.x, pt1.y, dx, dy, factor, false);
            XYRect arrowRect = getArrowRect(coords);
            boundingRect.union(arrowRect);
        }

        int fudge = 2 + 3;
        int tol = (int) (theBorder * 4.1666665F);
        fudge += tol / 2;
        boundingRect.x-= fudge;
        boundingRect.y-= fudge;
        boundingRect.width += 2 * fudge;
        boundingRect.height += 2 * fudge;
        return (boundingRect);
    }


    /**
     * Update the bounding-box of the annotation in device coords.
     * @param theXScale  x axis scale factor.
     * @param theYScale y axis scale factor.
     */
    protected void updateBoundingRect(float theXScale, float theYScale)
    {
        // This starts from the endpoint rect, not the stored padded one, so repeated calls do not
        // keep growing the margins.
        XYRect tempRect = makeScalarRect(getDevRect());

        //if it's an arrow, allow some margin for the arrow head.
        if (type == 11 && lineEndings != null)
        {
            // theYScale stands in for the stroke width, both here and in tol below.
            float factor = Math.max(theYScale, 1) * 4.1666665F;
            XYPoint pt1 = getDevPoint(START_POINT);
            XYPoint pt2 = getDevPoint(END_POINT);
            int dx = pt2.x - pt1.x + 1;
            int dy = pt2.y - pt1.y + 1;
            XYRect rect;

            //Is there a left/lower arrow head?
            if (lineEndings[0] != LINE_ENDING_NONE)
            {
                rect = getArrowRect(calcArrow(pt1.x, pt1.y, dx, dy, factor, false));
                tempRect.union(rect);
            }

            if (lineEndings[1] != LINE_ENDING_NONE) //Is there a right/upper arrow head?
            {
                rect = getArrowRect(calcArrow(pt2.x, pt2.y, dx, dy, factor, true));
                tempRect.union(rect);
            }
        }

        int fudge = 2 + 3;
        int tol = (int) (theYScale * 4.1666665F);
        fudge += tol / 2;
        tempRect.x-= fudge;
        tempRect.y-= fudge;
        tempRect.width += 2 * fudge;
        tempRect.height += 2 * fudge;
        super.setDevRect(tempRect);
    }

    /**
     * returns the device points for the line point
     * based on the supplied point index.
     *
     * @param thePointIndex : the point from the line
     * @return the xy device points.
     */
    private XYPoint getDevPoint(int thePointIndex)
    {
        // Every call site in this class sets both points together, so checking devStartPt alone is
        // enough. Without a CTM a fresh (0, 0) point is returned and nothing is stored, so a later
        // call tries the conversion again.
        if (devStartPt == null)
        {
            if (annotList.getPdfRender().hasCTM(pageNum)  == false)
            {
                return (new XYPoint(0, 0) );
            }
            
            //the line hasn't been set up yet, so
            //set up its points now.
            // devStartPt, devEndPt are NULL
            CpdfRender pdfRender = annotList.getPdfRender();
            // userLineRect is assigned only in parseLinePoints. A line built with the first
            // constructor must therefore get its points from setDevRect or calcBoundingRect before
            // this branch runs.
            XYPoint pt1 = pdfRender.cvtScaledUserToDev (
                (int) userLineRect.x,
                (int) userLineRect.y,
                pageNum);
            XYPoint pt2 = pdfRender.cvtScaledUserToDev (
                (int) (userLineRect.x + userLineRect.width),
                (int) (userLineRect.y + userLineRect.height),
                pageNum);
            setDevPoint(START_POINT, pt1.x, pt1.y);
            setDevPoint(END_POINT, pt2.x, pt2.y);
        }
    	
    	// The stored point object itself is returned, so a caller that changes its fields moves
    	// the line.
    	return (thePointIndex == START_POINT) ?  
    		devStartPt : devEndPt;
    }

    /**
     * returns the 72-dpi based user points for the line point
     * based on the supplied point index.
     *
     * @param thePointIndex : the point from the line
     * @return the xy user points.
    */
    private XYPoint getUserPoint(int thePointIndex)
    {
        // Going through the device point makes edits made with setDevRect show up in the user
        // coordinates.
        if (annotList.getPdfRender().hasCTM(pageNum))
        {
            XYPoint pt = getDevPoint(thePointIndex);
            return annotList.getPdfRender().cvtDevToScaledUser
                (pt.x, pt.y, pageNum);
        }
    	
        // When we don't have a CTM just return the unscaled user point
    	return (thePointIndex == START_POINT) ?  
    		new XYPoint((int)userLineRect.x, (int)userLineRect.y) :
    		new XYPoint((int)(userLineRect.x + userLineRect.width),
    					(int)(userLineRect.y + userLineRect.height));
    }

    /**
     * sets the device points for the line point based on the supplied
     * point index.
     *
     * @param thePointIndex : the point from the line
     * @param theX : the new x coord.
     * @param theY : the new y coord.
     * @return the xy device points.
     */
    private XYPoint setDevPoint(int thePointIndex, int theX, int theY)
    {
        if (thePointIndex == START_POINT)
        {
            if (devStartPt == null)
            {
                devStartPt = new XYPoint(theX, theY);
            }
            else
            {
                devStartPt.x = theX;
                devStartPt.y = theY;
            }
           return (devStartPt);
        }
        else
        {
            if (devEndPt == null)
            {
                devEndPt = new XYPoint(theX, theY);
            }
            else
            {
                devEndPt.x = theX;
                devEndPt.y = theY;
            }
           return (devEndPt);
        }
    }

    /**
     * This uses the unscaled conversion, unlike the line points, which go through
     * cvtScaledUserToDev.
     */
    protected XYPoint userToDevPoint(int theX, int theY)
    {
      return annotList.getPdfRender().cvtUserToDev(theX, theY, pageNum);
    }

    /**
     * Set the line endings on this annotation.
     * @param theBeginEnding - the beginning line end style.
     * @param theEndEnding - the ending line end style.
     */
    public void setLineEndings(int theBeginEnding, int theEndEnding)
    {
        // The array is allocated once and reused. Intent follows the endings: 0 when both are
        // NONE, 5 otherwise.
        if (lineEndings == null)
        {
            lineEndings = new int[2];
        }
        lineEndings [0] = theBeginEnding;
        lineEndings [1] = theEndEnding;
        // intent 0 = normal, 5 = line arrow
        intent = ((theBeginEnding == LINE_ENDING_NONE) &&
                  (theEndEnding == LINE_ENDING_NONE)) ? 
                      0 : 5;
    }

    /**
     * Create the render object list for the line annotation.
     * @param theClipBox : the clipbox
     * @param theDisplayMode layout values.
     * @return the vector of renderobjects
     */
    public Vector<RenderObj> createRenderObjs(XYRect theClipBox, int theDisplayMode,
         boolean isVert)
    {
        Vector<RenderObj> renderObjs = new Vector<RenderObj>();
        float width = borderWidth * 4.1666665F;

        XYRect lineClipRect = new XYRect(theClipBox);
        float x0 = lineClipRect.x;
        float y0 = lineClipRect.y;
        // The minus one makes the far corner inclusive: a clip box at x 10 with width 31 ends at
        // x1 40. The line always runs from the box's (x, y) to that corner.
        float x1 = lineClipRect.x + lineClipRect.width - 1;
        float y1 = lineClipRect.y + lineClipRect.height - 1;

        Path linePath = new Path();
        linePath.moveTo(x0, y0);
        linePath.lineTo(x1, y1);
        linePath.close();

        XYRect clipBox = createClipBox(x0, y0, x1, y1, width / 2);
        PathObj pathObj = new PathObj(clipBox, color.intValue(), width,
                                      linePath, 2,
                                      1, null, null, null);

        // opacity is a percentage. 100 leaves the defaults, and 50 gives a fill opacity of 0.5.
        if (opacity != 100)
        {
        	pathObj.setFillOpacity((double)opacity / 100);
        	pathObj.setBlendMode(0);
        }
        
        renderObjs.addElement(pathObj);
        DebugPathObj.addClipBox(renderObjs, clipBox);

        // lineEndings is null for a parsed line without /LE, so this check must come before
        // indexing.
        if (lineEndings != null)
        {
            if (lineEndings[0] != LINE_ENDING_NONE) //Is there an arrow tail?
            {
                // The clip box's width and height set the direction, so the tail points along the
                // drawn diagonal.
                float[] coords = calcArrow(x0, y0, lineClipRect.width, 
                                           lineClipRect.height, width, false);
                Path arrowPath = new Path();
                arrowPath.moveTo(coords[0], coords[1]);
                arrowPath.lineTo(coords[2], coords[3]);
                arrowPath.lineTo(coords[4], coords[5]);

                int drawOp = 2;

                // Closed arrows close the path back to the first barb and raise drawOp from 2 to
                // 3. Open arrows stay an unclosed V with drawOp 2.
                if (lineEndings[0] == LINE_ENDING_CLOSED_ARROW)
                {
                    arrowPath.close();
                    drawOp++;
                }

                int lineStyle = 2;
                RectF rectF = new RectF();
                arrowPath.computeBounds(rectF, true);

                clipBox = createClipBox(rectF.left, rectF.top,
                                        rectF.right, rectF.bottom, width / 2);

                pathObj = new PathObj(clipBox, color.intValue(),
                                      width, arrowPath, lineStyle,
                                      drawOp, null, null, null);

                if (opacity != 100)
                {
                	pathObj.setFillOpacity((double)opacity / 100);
                	pathObj.setBlendMode(0);
                }
                renderObjs.addElement(pathObj);
                DebugPathObj.addClipBox(renderObjs, clipBox);
            }

            if (lineEndings[1] != LINE_ENDING_NONE) //Is there an arrow head?
            {
                float[] coords = calcArrow(x1, y1, lineClipRect.width,
                                           lineClipRect.height, width, true);
                Path arrowPath = new Path();
                arrowPath.moveTo(coords[0], coords[1]);
                arrowPath.lineTo(coords[2], coords[3]);
                arrowPath.lineTo(coords[4], coords[5]);

                int drawOp = 2;

                if (lineEndings[1] == LINE_ENDING_CLOSED_ARROW)
                {
                    arrowPath.close();
                    drawOp++;
                }

                int lineStyle = 2;
                RectF rectF = new RectF();
                arrowPath.computeBounds(rectF, true);
                clipBox = createClipBox(rectF.left, rectF.top, rectF.right,
                                        rectF.bottom, width / 2);

                pathObj = new PathObj(clipBox, color.intValue(),
                                      width, arrowPath, lineStyle,
                                      drawOp, null, null, null);

                if (opacity != 100)
                {
                	pathObj.setFillOpacity((double)opacity / 100);
                	pathObj.setBlendMode(0);
                }

                renderObjs.addElement(pathObj);
                DebugPathObj.addClipBox(renderObjs, clipBox);
            }
        }
        return (renderObjs);
    }

    /**
     * calculate a line arrow, given the tip of the arrow head,
     * plus the direction the arrow is sticking out of.
     *
     * @param x : arrow head x coord.
     * @param y : arrow head y coord.
     * @param deltaX : arrow head horizontal stick-out amount.
     * @param deltaY : arrow head vertical stick-out amount.
     * @param theWidth : line width in device coords.
     * @param flipDir : flip-direction of arrowhead.
     * @return the arrow path.
     */
    private float[] calcArrow(float x, float y, float deltaX, float deltaY,
                              float theWidth, boolean flipDir)
    {
        // Each barb lies 7.7942 widths along the line and 4.5 widths across it. That makes it 9
        // widths long (7.7942² + 4.5² = 81) and 30 degrees off the line, since 4.5 / 7.7942 is tan
        // 30°. With width 1 and direction (10, 0) from (x, y), the points are (x+7.79, y+4.5),
        // (x+1, y) and (x+7.79, y-4.5).
        float arrowX1 = 7.7942f * theWidth; //Magnitude of major axis
        float arrowY1 = 4.5f * theWidth;    //Magnitude of minor axis

        // Flipping negates both the barb length and the tip offset. The arrow at the end point
        // then opens back toward the start, while the one at the start point opens toward the end.
        if (flipDir == true)  //If flipping the direction
        {
            arrowX1 = -arrowX1;
            theWidth = -theWidth;
        }

        float arrowX2 = arrowX1;
        float arrowY2 = -arrowY1;

        // Only the direction of deltaX and deltaY matters, so scaling both by the same factor
        // leaves the arrow unchanged. When both are zero, atan2 gives 0 and the arrow points along
        // +x.
        float angle = (float) Math.atan2(deltaY, deltaX); //Calculate angle of direction
        float sinAngle = (float) Math.sin(angle);           //Calculate sine and cosine
        float cosAngle = (float) Math.cos(angle);

        float xx1 = (cosAngle * arrowX1) + (-sinAngle * arrowY1) + x;
        float yy1 = (sinAngle * arrowX1) + (cosAngle * arrowY1) + y;
        float xx2 = (cosAngle * arrowX2) + (-sinAngle * arrowY2) + x;
        float yy2 = (sinAngle * arrowX2) + (cosAngle * arrowY2) + y;

        float xx3 = (cosAngle * theWidth) + x;
        float yy3 = (sinAngle * theWidth) + y;
        float[] coords = new float[6];
        // The order is barb, tip, barb, so moveTo, lineTo, lineTo over these pairs draws the V
        // with the tip in the middle.
        coords[0] = xx1;
        coords[1] = yy1;
        coords[2] = xx3;
        coords[3] = yy3;
        coords[4] = xx2;
        coords[5] = yy2;
        return (coords);
    }
    /**
     * Parse the PDF Line points.
     * @param theDict the PDF annotation dictionary
     */
    public void parseLinePoints(PDFDict theDict)
    throws Exception
    {
        // /L is read as a rect whose (x, y) is the start point and whose far corner is the end
        // point. Device points are filled in now only when the page has a CTM; otherwise
        // getDevPoint fills them in later.
        userLineRect = parseRect(theDict, "/L");

        if (annotList.getPdfRender().hasCTM(pageNum))
        {
            CpdfRender pdfRender = annotList.getPdfRender();
            XYPoint pt1 = pdfRender.cvtScaledUserToDev (
                (int) userLineRect.x,
                (int) userLineRect.y,
                pageNum);
            XYPoint pt2 = pdfRender.cvtScaledUserToDev (
                (int) (userLineRect.x + userLineRect.width),
                (int) (userLineRect.y + userLineRect.height),
                pageNum);
            setDevPoint(START_POINT, pt1.x, pt1.y);
            setDevPoint(END_POINT, pt2.x, pt2.y);
        }
    }

   /**
    * parse string identifying intent of PDF annotation from
    * PDF IT entry.
    * @param theStr the PDF string defining intent.
    * @return the intent of the annotation.
    */
    protected int parseIntent(String theStr)
    {
        // 5 = line arrow, 6 = line dimension
        if (theStr.equals("/LineArrow"))
        {
            return(5);
        }
        else if (theStr.equals("/LineDimension"))
        {
            return(6);
        }
        else
        {
            // Any intent other than /LineArrow, including an unrecognized one, yields 6.
            return(6);
        }
    }

    /**
     * Parse the PDF style entries for line endings
     * @param theDict the PDF annotation dictionary
     */
    protected int[] parseLineEndings(PDFDict theDict)
    throws Exception
    {
        Object obj = theDict.lookup("/LE");

        if (obj instanceof PDFArray)
        {
            PDFArray endingArray = ((PDFArray)obj);

            // Exactly two entries are required. A shorter or longer /LE array aborts parsing with
            // an exception.
            if (endingArray.getLength() != 2)
            {
                throw new Exception("Bad line ending array for annotation");
            }

            int[] lineEndings =  new int[2];
            String endingName;

            obj = endingArray.get(0);
            if (obj instanceof String)
            {
                endingName = (String) obj;

                // Names other than /OpenArrow and /ClosedArrow map to LINE_ENDING_NONE, so they
                // are written back as /None.
                if (endingName.equals("/OpenArrow"))
                {
                    lineEndings[0] = LINE_ENDING_ARROW;
                }
                else if (endingName.equals("/ClosedArrow"))
                {
                    lineEndings[0] = LINE_ENDING_CLOSED_ARROW;
                }
                else
                {
                    lineEndings[0] = LINE_ENDING_NONE;
                }
            }
            else
            {
                throw new Exception("Bad line ending for annotation");
            }

            obj = endingArray.get(1);
            if (obj instanceof String)
            {
                endingName = (String) obj;
                if (endingName.equals("/OpenArrow"))
                {
                    lineEndings[1] = LINE_ENDING_ARROW;
                }
                else if (endingName.equals("/ClosedArrow"))
                {
                    lineEndings[1] = LINE_ENDING_CLOSED_ARROW;
                }
                else
                {
                    lineEndings[1] = LINE_ENDING_NONE;
                }
            }
            else
            {
                throw new Exception("Bad line ending for annotation");
            }
            // A present /LE array forces intent 5 even when both endings are none. setLineEndings
            // would give 0 for the same endings.
            intent = 5;
            return (lineEndings);
        }
        return (null);
    }

    /**
     * writes PDF Annot dict entries to dataStream
     * @param theDataStream stream to write content to.
     * @exception Exception error trying to write the annotation.
     */
    protected  void writeDictEntries(DataOutputStream theDataStream)
    throws Exception
    {
        super.writeDictEntries(theDataStream);

        // A width of exactly 1 is left out, since 1 is the PDF default border width.
        if (borderWidth != 1.0f)
        {
            theDataStream.writeBytes("/BS<<");
            theDataStream.writeBytes("/W ");
            theDataStream.writeBytes ( fltToNumberString (borderWidth, 3));
            theDataStream.writeBytes(">>");
        }

        int scalar = 100;
        int overFlow = 4;
        // The /L numbers come from getUserPoint, so device-space edits are saved when the page has
        // a CTM.
        XYPoint startPt = getUserPoint(PdfLineAnnot.START_POINT);
        XYPoint endPt = getUserPoint(PdfLineAnnot.END_POINT);
        int startX = (int) startPt.x;
        int startY = (int) startPt.y;
        int endX = (int) endPt.x;
        int endY = (int) endPt.y;
        theDataStream.writeBytes("/L[");
        theDataStream.writeBytes (intToFloatString (startX, overFlow, scalar));
        theDataStream.writeByte (' ');
        theDataStream.writeBytes (intToFloatString (startY, overFlow, scalar));
        theDataStream.writeByte (' ');
        theDataStream.writeBytes (intToFloatString (endX, overFlow, scalar));
        theDataStream.writeByte (' ');
        theDataStream.writeBytes (intToFloatString (endY, overFlow, scalar));
        theDataStream.writeByte(']');

        // /IT and /LE are written only for intent 5, and /LE only when lineEndings is non-null.
        // The start ending is written first.
        if (intent == 5)
        {
            theDataStream.writeBytes("/IT/LineArrow");

            if (lineEndings != null)
            {
            theDataStream.writeBytes("/LE[");
            for (int i = 0; i < 2; i++)
            {
                if (lineEndings[i] == LINE_ENDING_ARROW)
                {
                    theDataStream.writeBytes("/OpenArrow");
                }
                else if (lineEndings[i] == LINE_ENDING_CLOSED_ARROW)
                {
                    theDataStream.writeBytes("/ClosedArrow");
                }
                else
                {
                    // Any value other than the two arrow constants is written as /None.
                    theDataStream.writeBytes("/None");
                }
            }
            theDataStream.writeByte(']');
            }
        }
    }

    /**
     * Create a PDF appearance stream for an annotation that includes the PDF
     * graphics operators for objects represented by the annotation.
     * @return String containing PDF output for appearance stream's content
     */
    protected String createAppearanceStream()
    {
        StringBuffer contBuf = new StringBuffer();

        //Set up colors.
        if (color.isValid())
        {
            contBuf.append(color.toString());
            contBuf.append(" RG\n");
        }

        contBuf.append(borderWidth);
        contBuf.append(" w\n");

        //Set up alpha for appearance stream.
        if (opacity != 100)
        {
            // gs looks up /R0 among the appearance's ExtGState resources, so whatever builds those
            // resources must use that name.
            contBuf.append("/R0 gs\n");
        }

        //Set up line by moving to 1st point then creating line to 2nd point.
        XYPoint pt1 = getUserPoint(START_POINT);
        XYPoint pt2 = getUserPoint(END_POINT);
        contBuf.append(intToFloatString(pt1.x, 4, 100)); //TODO: consolidate scaling
        contBuf.append(' ');
        contBuf.append(intToFloatString(pt1.y, 4, 100));
        contBuf.append(" m\n");
        contBuf.append(intToFloatString(pt2.x, 4, 100));
        contBuf.append(' ');
        contBuf.append(intToFloatString(pt2.y, 4, 100));
        contBuf.append(" l\n");
        contBuf.append("S\n"); //Stroke


        //Add appearance stream for arrow head if it's an arrow.
        if (intent == 5 && lineEndings != null)
        {
            // The minimum of 1 applies only to the arrow size. The stroke itself keeps
            // borderWidth.
            float width = Math.max(borderWidth, 1);

            float yFactor = 100; //Yes, 100.

            // Points are divided by the same 100 passed as the scalar to intToFloatString above.
            // This keeps the arrow coordinates in the same units as the line's m and l operands.
            float deltaX = (pt2.x - pt1.x) / yFactor;
            float deltaY = (pt2.y - pt1.y) / yFactor;

            float[] coords;

            // Open and closed endings are both written as the same unclosed three-point stroke.
            if (lineEndings[0] != LINE_ENDING_NONE) //Is there an arrow tail?
            {
                coords = calcArrow(pt1.x / yFactor, pt1.y / yFactor,
                               deltaX, deltaY, width, false); //Draw tail up and down line.

                contBuf.append(fltToFloatString(coords[0], 4));
                contBuf.append(' ');
                contBuf.append(fltToFloatString(coords[1], 4));
                contBuf.append(" m\n");

                for (int i = 2; i < coords.length; i += 2)
                {
                    contBuf.append(fltToFloatString(coords[i], 4));
                    contBuf.append(' ');
                    contBuf.append(fltToFloatString(coords[i + 1], 4));
                    contBuf.append(" l\n");
                }
                contBuf.append("S\n");
            }

            if (lineEndings[1] != LINE_ENDING_NONE) //Is there an arrow head?
            {
                coords = calcArrow(pt2.x / yFactor, pt2.y / yFactor,
                               deltaX, deltaY, width, true); //Draw head up and down line.

                contBuf.append(fltToFloatString(coords[0], 4));
                contBuf.append(' ');
                contBuf.append(fltToFloatString(coords[1], 4));
                contBuf.append(" m\n");

                for (int i = 2; i < coords.length; i += 2)
                {
                    contBuf.append(fltToFloatString(coords[i], 4));
                    contBuf.append(' ');
                    contBuf.append(fltToFloatString(coords[i + 1], 4));
                    contBuf.append(" l\n");
                }
                contBuf.append("S\n");
            }
        }
        //Available for logging.
        String res = contBuf.toString();

        return res;
    }

    /**
     * get supplied array of polygon coords to a bounding rect. Since
     * we can't tell what order points were supplied in, compare all
     * the x,y coords to find the actual bounding box.
     * @param coords : the arrow coords in device coords.
     * @return the xy bounding rect.
     */
    private XYRect getArrowRect(float[] coords)
    {
        // Seeding at the int extremes makes the first point always replace them. Coordinates are
        // truncated toward zero: x values 10.7, 18.5 and 3.2 give minX 3, maxX 18 and width 16.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int i = 0;
        // Exactly three points are read, matching the six values calcArrow returns.
        while (i < 6)
        {
            int x = (int) coords[i++];
            int y = (int) coords[i++];
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        return (new XYRect(minX, minY, maxX - minX + 1, maxY - minY + 1));
    }

	/**
	 * check if point is close to a line
	 * @param startX x coord for element's start coord.
	 * @param startY y coord for element's start coord.
	 * @param endX x coord for element's end coord.
	 * @param endY y coord for element's end coord.
	 * @param testX : the device x coord to test.
	 * @param testY : the device y coord to test.
	 * @param distance : max distance between line and test point to be valid.
	 * @return true if the test point is within distance of the line.
	 */
	private boolean closeToLine(float startX, float startY, float endX, float endY,
							 float testX, float testY, float distance)
	{
		float dx, dy;
		float x, y;
		dx = endX - startX;
		dy = endY - startY;
		// A zero-length line would divide by zero below, so the start point is used as the nearest
		// point instead.
		if (dx == 0 && dy == 0) 
		{
			x = startX;
			y = startY;
		} 
		else 
		{
			// t is the projection of the test point onto the line, as a fraction of its length.
			// Clamping it to 0..1 measures the distance to the segment, not to the infinite line.
			float t = ((testX - startX) * dx + (testY - startY) * dy) / (dx * dx + dy * 	dy);
            if (t < 0) 
            {
                x = startX;
                y = startY;
            } 
            else if (t > 1) 
            {
                x = endX;
                y = endY;
            } 
            else
            {
                x = startX + t * dx;
                y = startY + t * dy;
            }
		}
		// Squared distances are compared to avoid a square root, and the test is strict. Line
		// (0,0) to (10,0) with test point (5,3) gives t = 0.5, nearest point (5,0) and lengthSq 9.
		float lengthSq = (x - testX) * (x - testX) + (y - testY) * (y - testY);
		return lengthSq < distance * distance;
	}
}
