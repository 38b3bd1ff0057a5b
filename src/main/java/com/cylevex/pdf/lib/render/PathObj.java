package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cylevex.pdf.lib.pdf.EncImageObj;

import java.util.Vector;

public class PathObj extends RenderObj {
	public static final boolean SVGAVAILABLE = false;

	public static final short PATHFLAG_NONE = 0;
	public static final short PATHFLAG_STYLE_FILL = 1;
	public static final short PATHFLAG_STYLE_STROKE = 2;
	public static final short PATHFLAG_FILLTYPE_EOFILL = 4;
	public static final short PATHFLAG_STROKE_ROUNDED = 8;

	public Path userPath;	// Path in user coordinates
	public float userLineWidth;
	public short pathFlags;
	public short numSegments;

	public PathObj( XYRect userBBox, int color, float userLineWidth, Path userPath, int pathFlags, int numSegments, XYRect userClipBox, Path userClipPath, Vector<RenderObj> softMaskObjs ) {
		super(userBBox, color, userClipBox, userClipPath, softMaskObjs);
		this.userPath = userPath;
		this.pathFlags = (short) pathFlags;
		this.userLineWidth = userLineWidth;
		this.numSegments = (short) numSegments;
	}

	@Override
	public int getObjSize() {
		int size = super.getObjSize() + 8;	// Extra comps
		if(userPath != null){
			size += 16 + numSegments * 4;
		}
		return size;
	}

	@Override
	public void render(RenderComps rComps) {
		if (!XYRect.intersects(userBBox, rComps.userClip)) {
			// Object does not intersect clip rectangle. No need to render.
			return;
		}
		RectF cRect = null;
		Canvas canvas = rComps.canvas;
		Paint paint = rComps.paint;
		paint.setXfermode(null);		// clear any transfer mode
		paint.setPathEffect(null);
		paint.setAntiAlias(true);
		paint.setColor(color | 0xff000000);	// Opaque paint
		paint.setStrokeCap(Paint.Cap.BUTT);
		boolean style_fill = (pathFlags & PATHFLAG_STYLE_FILL)!=0;
		boolean style_stroke = (pathFlags & PATHFLAG_STYLE_STROKE)!=0;
		if ((pathFlags & PATHFLAG_STROKE_ROUNDED) != 0) {
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}
		else {
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStrokeCap(Paint.Cap.BUTT);
		}
		if (extraParms != null) {
			// Nothing to draw when each requested style is flagged in the extra parms
			setPaintExtraParms(paint, rComps);
			if ((!style_fill || getFlag('\u0004')) &&
					(!style_stroke || getFlag('\b'))) {
				return;
			}
		}
		canvas.save();
		// Set up Path adjusting for scaling and clipping
		float scale = rComps.scaleNumerator/(float)rComps.scaleDenominator;
		Path path = rComps.path;
		path.rewind();
		Matrix matrix = rComps.matrix;
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(rComps.translateX, rComps.translateY);
		userPath.transform(matrix, path);
		//Adjust path clip areas for scaling and translation
		if (userClipBox != null) {
			cRect = userClipBox.getRectF();
			cRect.left = cRect.left * scale + rComps.translateX;
			cRect.top = cRect.top * scale + rComps.translateY;
			cRect.right = cRect.right * scale + rComps.translateX;
			cRect.bottom = cRect.bottom * scale + rComps.translateY;
			canvas.clipRect(cRect);
		}
		if (userClipPath != null) {
			Path clipPath = new Path();
			userClipPath.transform(matrix, clipPath);
			canvas.clipPath(clipPath);
		}
		try {
			Vector<RenderObj> softLayerObjs = getSoftMaskObjs();
			if (softLayerObjs != null) {
				renderSoftMask(rComps, path, cRect, style_fill, style_stroke, softLayerObjs);
			}
			else {
				if (rComps.colorMode.backColor != Color.WHITE && color == 0xFFFFFF) {
					paint.setColor(rComps.colorMode.backColor);
				}
				if (!style_stroke) {
					paint.setStyle(Paint.Style.FILL);
				} else {
					float scaledLineWidth = userLineWidth * scale;
					if (scaledLineWidth < 1.0f) {
						scaledLineWidth = 1.0f;
					}
					paint.setStrokeWidth(scaledLineWidth);
					if (!style_fill) {
						paint.setStyle(Paint.Style.STROKE);
					} else {
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
				}
				canvas.drawPath(path, paint);
			}
		}
		catch (Error e) {
			System.err.println("Error rendering path");
		}
		catch (Exception e) {
			System.err.println("Exception rendering path");
		}
		canvas.restore();
	}

	private void renderSoftMask(RenderComps rComps, Path path, RectF cRect, boolean style_fill, boolean style_stroke, Vector<RenderObj> softLayerObjs) {
		RectF devPathBBox = calcDevBBox(userBBox, rComps);
		RectF pathBox = new RectF(devPathBBox);
		RectF devBox = rComps.devClip.getRectF();
		pathBox.intersect(devBox);
		if (cRect != null) {
			pathBox.intersect(cRect);
		}
		// ROUNDOUT pathBox : reduce left and top, increase right and bottom to cover full pixels
		Rect refBox = new Rect();
		pathBox.roundOut(refBox);
		if (refBox.right <= refBox.left || refBox.bottom <= refBox.top) {
			// EMPTY Rectangle, no need to render.
			return;
		}
		int width = refBox.right - refBox.left;
		int height = refBox.bottom - refBox.top;

		// Create a bitmap to render the mask layer
		Bitmap sbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas scanvas = new Canvas(sbitmap);
		Paint spaint = new Paint();
		RenderComps softComps = new RenderComps(scanvas, spaint, sbitmap);
		softComps.setParms(rComps.scaleNumerator, rComps.scaleDenominator, 0, 0, rComps.devClip, rComps.colorMode);
		scanvas.translate(-refBox.left, -refBox.top);
		int numLayerObjs = softLayerObjs.size();
		for (int index = 0; index < numLayerObjs; index++) {
			RenderObj softObj = softLayerObjs.elementAt(index);
			if (softObj instanceof ImageObj) {
				ImageObj imgObj = (ImageObj) softObj;
				EncImageObj encImgObj = imgObj.encImgObj;
				if (encImgObj != null && encImgObj.getBitmap() != null) {
					RectF devImgBBox = calcDevBBox(imgObj.userBBox, rComps);
					RectF src = new RectF(0, 0, encImgObj.getBitmapWidth(),encImgObj.getBitmapHeight());  
					Matrix matrix = new Matrix();
					matrix.setRectToRect(src, devImgBBox, Matrix.ScaleToFit.FILL);  
					scanvas.drawBitmap(encImgObj.getBitmap(), matrix, spaint);
				}
			}
			else if (softObj instanceof PathObj) {
				PathObj pathObj = (PathObj) softObj;
				pathObj.render(softComps);
			}
		}
		// Create a bitmap to render the path with alpha
		Bitmap pbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas pcanvas = new Canvas(pbitmap);
		Paint ppaint = new Paint();
		pcanvas.translate(-refBox.left, -refBox.top);	
		ppaint.setColor(color | 0xff000000);	// Opaque paint
		if (!style_stroke) {
			ppaint.setStyle(Paint.Style.FILL);
		}
		else {
			float scale = rComps.scaleNumerator/(float)rComps.scaleDenominator;
			float scaledLineWidth = userLineWidth * scale;
			if (scaledLineWidth < 1.0f) {
				scaledLineWidth = 1.0f;
			}
			ppaint.setStrokeWidth(scaledLineWidth);
			if (!style_fill) {
				ppaint.setStyle(Paint.Style.STROKE);
			}
			else {
				ppaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
		}
		pcanvas.drawPath(path, ppaint);
		// Now merge the alpha with the bitmap data
		int[] sdots = new int[width];
		int[] pdots = new int[width];
		for (int y=0; y<height; y++) {
			sbitmap.getPixels(sdots,0,width, 0,y,width,1);
			pbitmap.getPixels(pdots,0,width, 0,y,width,1);
			// Loop through the pixels and use the mask's green value as alpha in the path bitmap
			for (int i=0; i<width; i++) {
				int bChannel = sdots[i] & 0x0000ff00;
				if (bChannel != 0x0000ff00) {
					int alpha = pdots[i] & 0xff000000;
					if (alpha != 0) {
						// There is something to render
						pdots[i] = (pdots[i] & 0x00ffffff) | (bChannel<<16);
					}
				}
			}
			pbitmap.setPixels(pdots,0,width, 0,y,width,1);
		}
		// Now draw the path with alpha onto the scaled bitmap
		rComps.canvas.drawBitmap(pbitmap, null, refBox, rComps.paint);
		sbitmap.recycle();
		sbitmap = null;
		pbitmap.recycle();
		pbitmap = null;
	}
}
