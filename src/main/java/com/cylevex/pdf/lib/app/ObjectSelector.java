/*
 * Base behaviour for an object a RenderView lets the user select: a type code, a state kept as bit
 * flags, and touch and draw hooks that do nothing here. The view passed in is kept for redraws and
 * for reading the render state. Subclasses also get a drag-threshold test, a pinch check and the
 * page's largest pixel coordinate.
 */
package com.cylevex.pdf.lib.app;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.XYDimension;

public class ObjectSelector
{
	public static final int TYPE_OBJECT   = 0;
	public static final int TYPE_POINT    = 1;
	public static final int TYPE_RECT     = 2;
	public static final int TYPE_FREEHAND = 3;
	public static final int TYPE_ANNOT    = 4;
	public static final int TYPE_FORM     = 5;

	/**
	 * State values are bit flags tested with &, so SELECTED and FOCUS can be set together;
	 * INITIALIZED is the empty set.
	 */
	public static final int INITIALIZED = 0;
	public static final int SELECTED    = 1;
	public static final int FOCUS       = 2;
	public static final int CANCELLED   = 4;

	protected static final int DEFAULT_MOVE_THRESHOLD = 5;

	protected RenderView rv;
	protected int state;
	protected int moveThreshold;

	ObjectSelector(RenderView rv)
	{
		this.rv = rv;

		state = INITIALIZED;
		this.moveThreshold = DEFAULT_MOVE_THRESHOLD;
	}

	public int type()
	{
		return TYPE_OBJECT;
	}

	public boolean isEmpty()
	{
		return true;
	}

	public boolean isSelected()
	{
		return (state & SELECTED) != 0;
	}
	
	public boolean isEditing()
	{
		return false;
	}
	
	public boolean hasFocus()
	{
		return (state & FOCUS) != 0;
	}
	
	public boolean allowLongPressEvents()
	{
		return true;
	}

	public boolean isCancelled()
	{
		return (state & CANCELLED) != 0;
	}

	/**
	 * Overwrites every flag with CANCELLED, so isSelected and hasFocus return false afterwards;
	 * postInvalidate lets the redraw be requested from any thread.
	 */
	public void cancel(boolean redraw)
	{
		state = CANCELLED;
		if (redraw)
			rv.postInvalidate();
	}

	public void refresh()
	{
	}

	public int getSoftKeyboardSize()
	{
		return 0;
	}

	protected void onConfigurationChanged(Configuration newConfig)
	{
	}

	// Return true if the input event has been processed.
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	// Draw the object.
	public void draw(Canvas canvas)
	{
	}

	public void drawHandles(Canvas canvas)
	{
	}
	
	/**
	 * A point counts as moved only when a coordinate changes by more than moveThreshold: with 5,
	 * going from (10,10) to (15,12) is not new, but going to (16,10) is.
	 */
	protected boolean isNewPoint(float x0, float y0, float x1, float y1)
	{
		return Math.abs(x1 - x0) > moveThreshold || Math.abs(y1 - y0) > moveThreshold;
	}
	
	/**
	 * The page size comes from the renderer at the context's user DPI, and subtracting one gives
	 * the last valid pixel, so a 612 by 792 page yields (611, 791).
	 */
	protected Point calcMaxPoint()
	{
		CpdfRender pdfRender = rv.getRenderState().pdfRender;
		RenderState rs = rv.getRenderState();
		XYDimension pageDimension = pdfRender.getPageDimensions(rs.pageNum, rs.rc.hUserDPI, rs.rc.vUserDPI);
		Point maxPoint = new Point(pageDimension.width - 1, pageDimension.height - 1);
		return maxPoint;
	}
	
	// Is this a pinch zoom event?
	protected boolean isPinchZoomEvent(MotionEvent event)
	{
		return event.getPointerCount() > 1;
	}
}
