package com.cylevex.pdf.lib.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Vector;

//
// Freehand tool:
// + User draws path using free hand.
// + Press UP --> add drawing path to the finished paths
// + Press DOWN --> start a new path.
  public class FreehandTool extends ObjectSelector
  {  
    // If drawing path's bounding box is this small, draw a
    // circle point at the center of the bbox.
    private static final int MIN_FREEHAND_SIZE = 9;
    
    // points of the path being drawn
    private Vector<XYPoint> drawingPoints;
        
    // finished drawing paths
    private Vector<Vector<XYPoint>> drawingPaths;  
    
    FreehandTool(RenderView rv)
    {
      super(rv); 
      drawingPaths = new Vector<Vector<XYPoint>>(); 
    }
    
    @Override
    public int type()
    {
      return 3;
    }
    
    Vector<XYPoint> getDrawingPoints()
    {
      return drawingPoints;
    }
    
    Vector<Vector<XYPoint>> getDrawingPaths()
    {
      return drawingPaths;
    }
    
    // Test if a 'commit' or 'cancel' operation should do anything
    @Override
    public boolean isEmpty()
    {
      return drawingPoints == null && drawingPaths.isEmpty();
    }

    @Override
    public void cancel(boolean docMarked)
    {
      drawingPaths.clear();
      drawingPoints = null;
      super.cancel(docMarked);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      // Each DOWN starts a new stroke; completed strokes stay in drawingPaths.
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        // Initialize the polygon
        drawingPoints = new Vector<XYPoint>();
        state = 1;
      }
      
      // Null between UP and the next DOWN, so events after UP are ignored.
      if (drawingPoints != null)
      {
        RenderState rs = rv.getRenderState();
        // Points are stored in page coordinates and converted back to screen coordinates in draw.
        Point screenEvent = rv.getPagePoint(rs.pageNum, event);
        XYPoint pageEvent = new XYPoint(screenEvent.x, screenEvent.y);
        drawingPoints.addElement(pageEvent);          
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
          state = 1;
          XYRect bbox = getDrawingPointsBBox();
          if (bbox != null)
          {
            // Draw a small point for single touches that don't move far
            if (bbox.width < MIN_FREEHAND_SIZE && bbox.height < MIN_FREEHAND_SIZE)
            {
              drawingPoints.clear();
              // The dot is centred in the bbox: a bbox at (100,200) sized 4x6 gives (102,203).
              // With r = 3 the trace covers a 6x6 square twice, then steps inward using r/2 = 1.
              int x = bbox.x + bbox.width/2;
              int y = bbox.y + bbox.height/2;
              int r = 3;  // radius
              
              // trace a small dot around the center
              drawingPoints.addElement(new XYPoint(x, y + r));
              drawingPoints.addElement(new XYPoint(x + r, y + r));
              drawingPoints.addElement(new XYPoint(x + r, y));
              drawingPoints.addElement(new XYPoint(x + r, y - r));
              drawingPoints.addElement(new XYPoint(x, y - r));
              drawingPoints.addElement(new XYPoint(x - r, y - r));
              drawingPoints.addElement(new XYPoint(x - r, y));
              drawingPoints.addElement(new XYPoint(x - r, y + r));
              drawingPoints.addElement(new XYPoint(x, y + r));
              drawingPoints.addElement(new XYPoint(x + r, y + r));
              drawingPoints.addElement(new XYPoint(x + r, y));
              drawingPoints.addElement(new XYPoint(x + r, y - r));
              drawingPoints.addElement(new XYPoint(x, y - r));
              drawingPoints.addElement(new XYPoint(x - r/2, y - r/2));
              drawingPoints.addElement(new XYPoint(x - r/2, y));
              drawingPoints.addElement(new XYPoint(x, y));
            }
            // The finished stroke is handed over, and drawingPoints stays null until the next
            // DOWN.
            drawingPaths.addElement(drawingPoints);
            drawingPoints = null;
            rv.onDrawingPath(this);
          }
        }
        rv.invalidate();
      }  
      
      return true;
    }
    
    @Override
    public void draw(Canvas canvas)
    {
      // Only the stroke in progress is drawn here; paths already in drawingPaths are not drawn by
      // this method.
      if (!drawingPaths.isEmpty() || drawingPoints != null)
      {
        RenderState rs = rv.getRenderState();
        Path drawPath = new Path();
        Paint drawPaint = new Paint();
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setColor(rv.getFreehandColor());      
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        // scale the stroke width by the ratio of device DPI to user DPI
        drawPaint.setStrokeWidth(rv.getFreehandWidth() * rs.rc.hDevDPI / rs.rc.hUserDPI);
        if (drawingPoints != null)
        {          
          // Draw the path under construction
          boolean firstPoint = true;
          for (XYPoint pagePoint : drawingPoints)
          {
            Point screenPoint = rv.getScreenPoint(rs.pageNum, pagePoint.x, pagePoint.y);
            if (firstPoint)
            {
              firstPoint = false;
              drawPath.moveTo(screenPoint.x, screenPoint.y);
            }
            else
              drawPath.lineTo(screenPoint.x, screenPoint.y);
          }
          canvas.drawPath(drawPath, drawPaint);
        }
      }
    }
    
    // Get the smallest axis-aligned bbox that contains all
    // points in the current drawing path.  This does not
    // include path segments that have already been stored in
    // drawingPaths.  Points are in PAGE coordinates.
    XYRect getDrawingPointsBBox()
    {
      // drawingPoints must be non-null. An empty stroke returns null, and a single point gives a
      // 0x0 box.
      if (!drawingPoints.isEmpty())
      {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Find the min & max values for each dimension 
        for (XYPoint pt : drawingPoints)
        {
          if (minX > pt.x)
            minX = pt.x;
          if (minY > pt.y)
            minY = pt.y;
          if (maxX < pt.x)
            maxX = pt.x;
          if (maxY < pt.y)
            maxY = pt.y;
        }
        return new XYRect(minX, minY, maxX - minX, maxY - minY);
      }
      return null;
    }
  }
