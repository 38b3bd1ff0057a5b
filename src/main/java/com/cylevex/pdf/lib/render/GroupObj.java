package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cylevex.pdf.lib.pdf.EncImageObj;

import java.util.Vector;

public class GroupObj extends RenderObj
{

	public static final boolean SVGAVAILABLE = false;

	public static final short PATHFLAG_NONE          = 0x0000;
	public static final short PATHFLAG_STYLE_FILL    = 0x0001;
	public static final short PATHFLAG_STYLE_STROKE  = 0x0002;
	public static final short PATHFLAG_FILLTYPE_EOFILL      = 0x0004;
	public static final short PATHFLAG_STROKE_ROUNDED       = 0x0008;

	boolean isolated;
	boolean knockout;

	public Vector<RenderObj> objs;

	//=========================================================================
	// GroupObj ********************************************************

	public GroupObj( XYRect userBBox, int color, boolean isolated, boolean knockout, 
		XYRect userClipBox, Path userClipPath, Vector<RenderObj> softMaskObjs )
	{

		super( userBBox, color, userClipBox, userClipPath, softMaskObjs);

		this.isolated = isolated;
		this.knockout = knockout;

	}


	//=========================================================================
	// getObjSize ********************************************************

	public int getObjSize()
	{
		int size = 0;

		if (objs != null)
		{
			int oLen = objs.size();
			for (int i = 0; i < oLen; i++)
			{
				RenderObj ro = objs.elementAt(i);
				size += ro.getObjSize();
			}
		}

		return( size );
	}

	//=========================================================================
	// setObjs ********************************************************

	public void setObjs( Vector<RenderObj> objs )
	{
		this.objs = objs;
	}

	//=========================================================================
	// render ********************************************************

	public void render( RenderComps rc )
	{
		if (!XYRect.intersects(userBBox, rc.userClip)) {
			return;
		}

		Canvas canvas = rc.canvas;

		Paint paint = rc.paint;
		paint.setXfermode(null);
	    paint.setAntiAlias(true);

	    int fillColorRGB = color & 0xffffff;
	    paint.setColor(fillColorRGB | 0xff000000);

		if ( extraParms != null ) {
			setPaintExtraParms(paint, rc);
		}

		canvas.save();

		float pixelsPerPoint = (float)rc.scaleNumerator / rc.scaleDenominator;

		// setup transform from user coordinates to device coordinates
		Matrix m = rc.matrix;

		m.reset();

		m.setScale(pixelsPerPoint, pixelsPerPoint);

		m.postTranslate(rc.translateX, rc.translateY);

		// calc clip regions in memory device coords, since userClipBox and userClipPath are defined in user coords
		RectF userClipRectF = null;

		// clip regions
		if (userClipBox != null) {
			userClipRectF = userClipBox.getRectF();
			userClipRectF.left = userClipRectF.left * pixelsPerPoint + rc.translateX;
			userClipRectF.top = userClipRectF.top * pixelsPerPoint + rc.translateY;
			userClipRectF.right = userClipRectF.right * pixelsPerPoint + rc.translateX;
			userClipRectF.bottom = userClipRectF.bottom * pixelsPerPoint + rc.translateY;
		}

		if (userClipPath != null) {
			Path devPath = new Path();
			userClipPath.transform(m, devPath);
			canvas.clipPath(devPath);
		}

		try {
			if (objs != null) {

				// calculate devRect intersected with the clip regions
				RectF devRectF = calcDevBBox(userBBox, rc);

				if (!devRectF.intersect(rc.devClip.getRectF())) {
					devRectF.setEmpty();
				}

				if (userClipRectF != null && !devRectF.intersect(userClipRectF)) {
					devRectF.setEmpty();
				}

				Rect devRect = new Rect();
				devRectF.roundOut(devRect);

				// do nothing if the resulting rectangle is empty
				if (devRect.right > devRect.left && devRect.bottom > devRect.top) {

					if (rc.bitmap != null) {
						// render from in memory bitmap representation

						boolean renderAbort = false;

						// avoid copying the whole bitmap and then blitting it back on top ...
						// so use memory efficient method of rendering portions of the image until all rendered
						int width = devRect.right - devRect.left;
						int height = devRect.bottom - devRect.top;

						int minPixels = 250000;
						int maxHeight = minPixels / width;
						int stripHeight = Math.min(maxHeight, height);

						// create target for compositing
						Bitmap stripBitmapSrc = null;
						Canvas stripCanvasSrc = null;
						Paint stripPaintSrc = null;
						RenderComps rcSrc = null;

						Vector<RenderObj> softMaskObjs = getSoftMaskObjs();
						if (softMaskObjs != null) {
							stripBitmapSrc = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the soft mask
							stripCanvasSrc = new Canvas(stripBitmapSrc);
							stripPaintSrc = new Paint();
							rcSrc = new RenderComps(stripCanvasSrc, stripPaintSrc, stripBitmapSrc);
							rcSrc.setParms(rc.scaleNumerator, rc.scaleDenominator, 0, 0, rc.devClip, rc.colorMode);
							stripCanvasSrc.translate(-devRect.left, -devRect.top);
						}

						// create copy in memory, subportion of complete
						Bitmap stripBitmap = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the isolated bitmap
						Canvas stripCanvas = new Canvas(stripBitmap);
						Paint stripPaint = new Paint();
						RenderComps rcStrip = new RenderComps(stripCanvas, stripPaint, stripBitmap, rc.rc);
						rcStrip.setParms(rc.scaleNumerator, rc.scaleDenominator, 0, 0, rc.devClip, rc.colorMode);
						stripCanvas.translate(-devRect.left, -devRect.top);


						int pixelsCopied = 0;

						Rect fileRect = new Rect();
						fileRect.left = devRect.left;
						fileRect.right = devRect.right;

						while (pixelsCopied < height && !renderAbort) {

							int copyHeight = Math.min(stripHeight, height - pixelsCopied);
							fileRect.top = devRect.top + pixelsCopied;
							fileRect.bottom = fileRect.top + copyHeight;

							// last strip special height adjustments
							if (stripHeight != copyHeight)
							{
								stripHeight = copyHeight;

								if (stripBitmapSrc != null) {
									stripBitmapSrc.recycle();
									stripBitmapSrc = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the soft mask
									stripCanvasSrc.setBitmap(stripBitmapSrc);
									stripCanvasSrc.setMatrix(null);
									stripCanvasSrc.translate(-devRect.left, -fileRect.top);
								}

								stripBitmap.recycle();
								stripBitmap = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the isolated bitmap
								stripCanvas.setBitmap(stripBitmap);
								stripCanvas.setMatrix(null);
								stripCanvas.translate(-devRect.left, -fileRect.top);
								rcStrip.bitmap = stripBitmap;
							}

							if (isolated || rc.bitmap == null) {
								// make unopaque
								stripBitmap.eraseColor(0);
							}
							else {
								Matrix m2 = new Matrix();
								rc.canvas.getMatrix().invert(m2);
								rcStrip.canvas.drawBitmap(rc.bitmap, m2, null);
							}

							// render all objects to strip bitmap
							int len = objs.size();
							for (int i = 0; i < len && !renderAbort; i++) {
								RenderObj ro = objs.elementAt(i);
								ro.render(rcStrip);

								if (rc.rc != null) {
									renderAbort = rc.rc.isCancelled();
								}
							}

							if (renderAbort) {
								continue;
							}

							if (softMaskObjs != null) {

								// construct softmask image 
								stripBitmapSrc.eraseColor(0);

								int msoLen = softMaskObjs.size();
								for (int i = 0; i < msoLen; i++) {
									RenderObj ro = (RenderObj)softMaskObjs.elementAt(i);
									if (ro instanceof ImageObj) {
										ImageObj io = (ImageObj)ro;

										if (io.encImgObj != null) {

											EncImageObj encImgObj = io.encImgObj;

											if (encImgObj.getBitmap() != null) {

												RectF devRectImage = calcDevBBox(io.userBBox, rc);

												RectF aRect = new RectF(0, 0, encImgObj.getBitmapWidth(), encImgObj.getBitmapHeight());

												// setup then draw image in Device coordinates
												Matrix m2 = new Matrix();
												m2.setRectToRect(aRect, devRectImage, Matrix.ScaleToFit.FILL);

												stripCanvasSrc.drawBitmap( encImgObj.getBitmap(), m2, stripPaintSrc);

											}	
										}
									}
									else if (ro instanceof PathObj) {
										PathObj po = (PathObj)ro;
										po.render(rcSrc);
									}

								}

								// apply softmask to current strip
								int[] maskPixels = new int[width];
								int[] pixels = new int[width];

								for (int y = 0; y < copyHeight; y++) {
									stripBitmapSrc.getPixels(maskPixels, 0, width, 0, y, width, 1);
									stripBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
									for (int x = 0; x < width; x++) {
										// green channel from PDF mask -> alpha channel for intersecting
										int aMask = maskPixels[x] & 0x00ff00;
										if (aMask != 0x00ff00 && (pixels[x] & 0xff000000) != 0) {
											// replace alpha of the pixel with the mask's green channel
											pixels[x] = (pixels[x] & 0x00ffffff) | (aMask << 16);
										}
									}
									stripBitmap.setPixels(pixels, 0, width, 0, y, width, 1);
								}
							}

							canvas.drawBitmap(stripBitmap, null, fileRect, rc.paint);

							// repeat with new strip by moving origin
							if (stripCanvasSrc != null) {
								stripCanvasSrc.translate(0, -copyHeight);
							}
							stripCanvas.translate(0, -copyHeight);

							pixelsCopied += copyHeight;
						}


						if (stripBitmapSrc != null) {
							stripBitmapSrc.recycle();
							stripBitmapSrc = null;
						}
						stripBitmap.recycle();
						stripBitmap = null;

					}
					else {
						// render directly 
						int len = objs.size();
						for (int i = 0; i < len; i++) {
							RenderObj ro = objs.elementAt(i);

							if (extraParms != null && extraParms.blendMode == '\u0001') {
								ro.setBlendMode(1);
								ro.setFillOpacity(1.0);
							}
							else if (extraParms != null && extraParms.fillOpacity != (char)0xff) {
								ro.setFillOpacity(extraParms.fillOpacity / 255.0);  
							}      

							ro.render(rc);
						}
					}

				}
			}
		}
		catch (Exception e) 
		{
			System.out.println("GroupObj: Rendering Exception");
		}
		catch (Error e) 
		{
			System.out.println("GroupObj: Rendering Error");
		}


		canvas.restore();

	}


}
