/*
 * Holds everything one drawing pass needs: canvas, paint, target bitmap, a reusable matrix and
 * path, and the user-to-device transform with its clip rectangles. setParms must run before
 * objects render, because it derives the user-space clip that objects test against.
 */
package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class RenderComps {
	public static final int NO_CLIP = 10000;
	public Canvas canvas;
	public Paint paint;
	public Bitmap bitmap;
	public Matrix matrix;

	// Transform:
	public int scaleNumerator;
	public int scaleDenominator;
	public int translateX;
	public int translateY;

	public XYRect devClip;  // Clip rectangle in device space
	public XYRect userClip;	// Clip rectangle in user space
	public ColorMode colorMode;

	// Reusable Path for path operations
	public Path path;

	public RenderContext rc;

	public RenderComps(){
	}

	public RenderComps(Canvas canvas, Paint paint, Bitmap bitmap) {
		this.canvas = canvas;
		this.paint = paint;
		this.bitmap = bitmap;
		matrix = new Matrix();
		path = new Path();
	}
	public RenderComps(Canvas canvas, Paint paint, Bitmap bitmap, RenderContext rc) {
		this.canvas = canvas;
		this.paint = paint;
		this.bitmap = bitmap;
		matrix = new Matrix();
		path = new Path();
		this.rc = rc;
	}

	// Set up for rendering
	public void setParms(int scaleNumerator, int scaleDenominator,int translateX, int translateY, XYRect deviceClipRect, ColorMode colormode) {
		this.scaleNumerator = scaleNumerator;
		this.scaleDenominator = scaleDenominator;
		this.translateX = translateX;
		this.translateY = translateY;

		// Fill in clip rectangle
		this.devClip = new XYRect(deviceClipRect.x,deviceClipRect.y,deviceClipRect.width, deviceClipRect.height);
		// Maps the device clip back into user space with the inverse transform. For example,
		// device width 300 with numerator 300 and denominator 600 gives a user width of 600. A
		// zero numerator makes this integer division throw.
		this.userClip = new XYRect(((deviceClipRect.x - translateX) * scaleDenominator)/scaleNumerator,
				((deviceClipRect.y - translateY) * scaleDenominator)/scaleNumerator,
				(deviceClipRect.width * scaleDenominator)/scaleNumerator,
				(deviceClipRect.height * scaleDenominator)/scaleNumerator
				);
		this.colorMode = colormode;
	}
	
	/**
	 * The matrix and path are kept; only the bitmap is recycled and the canvas and paint
	 * references are dropped.
	 */
	public void recycleObjs() {
		if ( bitmap != null ) {
			bitmap.recycle();
			bitmap = null;
		}
		canvas = null;
		paint = null;
	}
}
