package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.cylevex.pdf.lib.pdf.EncImageObj;

import java.util.Vector;

public class ImageObj extends RenderObj
{
	// rotationMirror values
	public static final int RM_NONE = 0;   // always 0, normal rendering
	public static final int RM_ROT90 = 1;   
	public static final int RM_ROT270 = 2;    
	public static final int RM_MIRVERT = 3;   
	public static final int RM_MIRHOR = 4;   
	public static final int RM_OTHER = 5;   // any other transform, rendered with the exact matrix

	static public final int IF_FAILEDLOAD = 0x01; 
	static public final int IF_TILED = 0x02; 
	static public final int IF_UPDATED = 0x04; 

	public byte flags;

	public float ulx;  // image anchor in user coordinates
	public float uly;

	public EncImageObj encImgObj;

	public float[] transform = new float[6];  // of image

	//=========================================================================
	// ImageObj ********************************************************

	public ImageObj( XYRect userBBox, float ulx, float uly, EncImageObj encImgObj, int[] transform, XYRect userClipBox, Path userClipPath, Vector<RenderObj> softMaskObjs )
	{

		super( userBBox, 0xffff0000, userClipBox, userClipPath, softMaskObjs);

		this.ulx = ulx;
		this.uly = uly;
		this.encImgObj = encImgObj;

		this.transform[0] = transform[0];
		this.transform[1] = transform[1];
		this.transform[2] = -transform[2];  // adjust for difference in coordinate systems of DIB
		this.transform[3] = -transform[3];
		this.transform[4] = transform[4];
		this.transform[5] = transform[5];

	}	

	//=========================================================================
	// getObjSize ********************************************************

	public int getObjSize()
	{
		int size = super.getObjSize();

		size += 89;   // plus size of members other than bitmap

		size += 5000;  // smallest possible Bitmap 

		if (encImgObj != null) {
			size += encImgObj.getSize();
		}

		return( size );
	}

	//=========================================================================
	// clearBitmaps ********************************************************

	public void clearBitmaps()
	{
		super.clearBitmaps();

		if (encImgObj != null) {
			encImgObj.clearEncodedImage();
			encImgObj.setEncodedImage(null);
		}
	}

	private void setColorMatrix(Paint p, float[] cmArray)
	{
		if (cmArray != null) {
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cmArray);
			p.setColorFilter(f);
		}
		else {
			p.setColorFilter(null);
		}


	}

	//=========================================================================
	// render ********************************************************

	public void render( RenderComps rc )
	{
		if (!XYRect.intersects(userBBox, rc.userClip)) {
			return;
		}

		RectF devRectF = calcDevBBox(userBBox, rc);

		Canvas canvas = rc.canvas;

		Paint paint = rc.paint;

		paint.setXfermode(null);  // clear any blendmode

		paint.setPathEffect(null);

		paint.setAlpha(255);
		paint.setAntiAlias(true);

		if ( extraParms != null ) {
			setPaintExtraParms(paint, rc);

			if (getFlag('\u0004')) {
				return;
			}
		}

		canvas.save();

		try {

			if (encImgObj != null && encImgObj.getBitmap() != null) {
				// map bitmap to output device bitmap according to transform

				float pixelsPerPoint = (float)rc.scaleNumerator / rc.scaleDenominator;

				RectF userClipRectF = null;

				// clip regions
				// need to calculate the correct clip region, by taking into account translations and scale
				if (userClipBox != null) {
					userClipRectF = userClipBox.getRectF();
					userClipRectF.left = (userClipRectF.left * pixelsPerPoint) + rc.translateX;
					userClipRectF.top = (userClipRectF.top * pixelsPerPoint) + rc.translateY;
					userClipRectF.right = (userClipRectF.right * pixelsPerPoint) + rc.translateX;
					userClipRectF.bottom = (userClipRectF.bottom * pixelsPerPoint) + rc.translateY;
				}

				Path devClipPath = null;		

				if (userClipPath != null) {
					devClipPath = new Path();
					Matrix mClip = new Matrix();

					mClip.setScale(pixelsPerPoint, pixelsPerPoint);
					mClip.postTranslate(rc.translateX, rc.translateY);
					userClipPath.transform(mClip, devClipPath);
				}

				ImageObj soImgObj = getSoftMaskImageObj();

				if (soImgObj != null && soImgObj.encImgObj != null && soImgObj.encImgObj != null && soImgObj.encImgObj.getBitmap() != null) {
					// custom renderer with direct access to pixel array for both source and target bitmaps

					renderSoftMask( rc, devRectF, userClipRectF, devClipPath, soImgObj); 
				}
				else {
					// standard Android device renderer

					Matrix m = new Matrix();

					calcMatrix(encImgObj, devRectF, transform, rc, m);

					if (devClipPath != null) {
						canvas.clipPath(devClipPath);
					}

					if (userClipRectF != null) {
						canvas.clipRect(userClipRectF);
					}

					if ((flags & ImageObj.IF_TILED) == ImageObj.IF_TILED) {
						Bitmap tempScaledImage = Bitmap.createBitmap(encImgObj.getBitmap(), 0, 0,
							encImgObj.getBitmapWidth(), encImgObj.getBitmapHeight(), m, true);

						BitmapShader tileShader = new BitmapShader(tempScaledImage, 
							Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

						paint.setStyle(Paint.Style.FILL);
						paint.setShader(tileShader);  // use the tiled image

						canvas.drawRect(devRectF,paint);

						paint.setShader(null);

						tempScaledImage.recycle();
					}
					else {
						if (encImgObj.getColorMatrixArray() != null) {
							// setup before
							setColorMatrix(paint, encImgObj.getColorMatrixArray());

							canvas.drawBitmap(encImgObj.getBitmap(), m, paint); 

							// clear for next time
							setColorMatrix(paint, null);

						}
						else {

							canvas.drawBitmap(encImgObj.getBitmap(), m, paint); 

						}

					}
				}

			}
			else {

				if ((flags & ImageObj.IF_FAILEDLOAD) == 0) //NOT flag set
				{
					paint.setColor(Color.LTGRAY);
					paint.setStyle(Paint.Style.FILL);

					canvas.drawRect(devRectF, paint);	

				}
				else {

					paint.setColor(Color.WHITE);

					paint.setStyle(Paint.Style.FILL);

					canvas.drawRect(devRectF, paint);	

					paint.setColor(Color.GRAY);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1);

					canvas.drawRect(devRectF, paint);	

					paint.setColor(Color.RED);

					// diagonal lines like "big-X" to mark it off
					canvas.drawLine(devRectF.left+1, devRectF.top+1, devRectF.right-1, devRectF.bottom-1, paint);
					canvas.drawLine(devRectF.left+1, devRectF.bottom-1, devRectF.right-1, devRectF.top+1, paint);
				}

			}

		}
		catch (Exception error) {
			// ignore and restore saved canvas
		}

		canvas.restore();		
	}

	// use custom bitmap bit-shifting to render softmask bitmap to target bitmap
	private void renderSoftMask( RenderComps rc, RectF devRectF, RectF userClipRectF, Path devPath, ImageObj imgObjSoft)
	{
		EncImageObj encImgObjSoft = imgObjSoft.encImgObj;

		// create matrix once, before looping
		Matrix m = new Matrix();
		calcMatrix(encImgObj, devRectF, transform, rc, m);

		Matrix ms = new Matrix();
		calcMatrix(encImgObjSoft, devRectF, transform, rc, ms);

		RectF drawRectF = new RectF(devRectF);
		drawRectF.intersect(rc.devClip.getRectF());

		if (devPath != null) {
			rc.canvas.clipPath(devPath);
		}

		if (userClipRectF != null) {
			if (!drawRectF.intersect(userClipRectF)) {
				return;
			}
		}

		Rect devRect = new Rect();
		drawRectF.roundOut(devRect);

		if (devRect.right > devRect.left && devRect.bottom > devRect.top) {

			// avoid copying the whole bitmap and then blitting it back on top ...
			// so use memory efficient method of rendering portions of the image until all rendered
			int width = devRect.right - devRect.left;
			int height = devRect.bottom - devRect.top;
			int stripHeight = 8;

			// create target for compositing
			Bitmap stripBitmapSrc = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the soft mask
			Canvas stripCanvasSrc = new Canvas(stripBitmapSrc);
			stripCanvasSrc.translate(-devRect.left, -devRect.top);

			Paint stripPaintSrc = new Paint();

			if (imgObjSoft.encImgObj.getColorMatrixArray() != null) {
				setColorMatrix(stripPaintSrc, imgObjSoft.encImgObj.getColorMatrixArray());
			}

			// second bitmap for the main image
			Bitmap stripBitmap = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the main image
			Canvas stripCanvas = new Canvas(stripBitmap);
			stripCanvas.translate(-devRect.left, -devRect.top);

			Paint stripPaint = new Paint();
			if (encImgObj.getColorMatrixArray() != null) {
				setColorMatrix(stripPaint, encImgObj.getColorMatrixArray());
			}

			int pixelsCopied = 0;

			Rect fileRect = new Rect();
			fileRect.left = devRect.left;
			fileRect.right = devRect.right;

			while (pixelsCopied < height) {

				int copyHeight = Math.min(stripHeight, height - pixelsCopied);
				fileRect.top = devRect.top + pixelsCopied;
				fileRect.bottom = fileRect.top + copyHeight;

				// last strip special height adjustments
				if (stripHeight != copyHeight)
				{
					stripHeight = copyHeight;

					stripBitmapSrc.recycle();
					stripBitmapSrc = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the soft mask
					stripCanvasSrc.setBitmap(stripBitmapSrc);
					stripCanvasSrc.setMatrix(null);
					stripCanvasSrc.translate(-devRect.left, -fileRect.top);

					stripBitmap.recycle();
					stripBitmap = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888); // for drawing the main image
					stripCanvas.setBitmap(stripBitmap);
					stripCanvas.setMatrix(null);
					stripCanvas.translate(-devRect.left, -fileRect.top);
				}

				// make unopaque
				stripBitmapSrc.eraseColor(0); 

				stripCanvasSrc.drawBitmap( encImgObjSoft.getBitmap(), ms, stripPaintSrc);
				stripCanvas.drawBitmap( encImgObj.getBitmap(), m, stripPaint);

				// apply
				int[] maskPixels = new int[width];
				int[] pixels = new int[width];

				for (int y = 0; y < copyHeight; y++) {
					stripBitmapSrc.getPixels(maskPixels, 0, width, 0, y, width, 1);
					stripBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
					for (int x = 0; x < width; x++) {
						// green channel from PDF mask -> alpha channel for intersecting
						int aMask = maskPixels[x] & 0x00ff00;
						if (aMask != 0x00ff00) {
							// replace alpha of the pixel with the mask's green channel
							pixels[x] = (pixels[x] & 0x00ffffff) | (aMask << 16);
						}
					}
					stripBitmap.setPixels(pixels, 0, width, 0, y, width, 1);
				}
				rc.canvas.drawBitmap(stripBitmap, null, fileRect, rc.paint);

				// repeat with new strip by moving origin
				stripCanvasSrc.translate(0, -copyHeight);
				stripCanvas.translate(0, -copyHeight);

				pixelsCopied += copyHeight;
			}

			stripBitmapSrc.recycle();
			stripBitmapSrc = null;
			stripBitmap.recycle();
			stripBitmap = null;
		}


	}

	// calc transform matrix, from either pre-calculated, or exact CTM
	private void calcMatrix(EncImageObj encImgObj, RectF devRectF, float[] transform, RenderComps rc, Matrix m)
	{
		float pixelsPerPoint = (float)rc.scaleNumerator / rc.scaleDenominator;

		if (encImgObj.rotationMirror == ImageObj.RM_OTHER) {
			float[] r = new float[9];

			// scale and translate to get orthogonal coordinates in user space, then scale so same as bitmap
			r[Matrix.MSCALE_X] = ((transform[0] / 100.0f) / encImgObj.getBitmapWidth()) * pixelsPerPoint;  
			r[Matrix.MSKEW_Y] = (transform[1] / 100.0f) / encImgObj.getBitmapWidth() * pixelsPerPoint;
			r[Matrix.MSKEW_X] = (transform[2] / 100.0f) / encImgObj.getBitmapHeight() * pixelsPerPoint;
			r[Matrix.MSCALE_Y] = (transform[3] / 100.0f) / encImgObj.getBitmapHeight() * pixelsPerPoint;

			r[Matrix.MTRANS_X] = rc.translateX + pixelsPerPoint * (ulx); 
			r[Matrix.MTRANS_Y] = rc.translateY + pixelsPerPoint * (uly);

			// bottom row
			r[Matrix.MPERSP_0] = 0.0f;
			r[Matrix.MPERSP_1] = 0.0f;
			r[Matrix.MPERSP_2] = 1.0f;

			m.setValues(r);

		}
		else {

			Matrix trans = new Matrix();

			// rotate or mirror the image according to rotationMirror
			if (encImgObj.rotationMirror == ImageObj.RM_ROT90) {
				trans.setRotate(90);
			} 
			else if (encImgObj.rotationMirror == ImageObj.RM_ROT270) {
				trans.setRotate(270); 
			}
			else if (encImgObj.rotationMirror == ImageObj.RM_MIRVERT) {
				trans.setScale(1, -1); // y will switch
			}
			else if (encImgObj.rotationMirror == ImageObj.RM_MIRHOR) {
				trans.setScale(-1, 1);  // x will switch
			}

			// apply transform to source rectangle
			RectF rf = new RectF(0, 0, encImgObj.getBitmapWidth(), encImgObj.getBitmapHeight());

			trans.mapRect(rf);

			// want to scale to final bounding box rect, so setRectToRect
			XYDimension tSize = getTileSize();
			if (tSize != null) {
				// tiling: scale to a single tile
				m.setRectToRect(rf, new RectF(0, 0, tSize.width * pixelsPerPoint, tSize.height * pixelsPerPoint), Matrix.ScaleToFit.FILL);	
			}
			else {

				m.setRectToRect(rf, devRectF, Matrix.ScaleToFit.FILL);	

			}

			// after the scale, rotate by the amount needed to flip the image
			m.preConcat(trans);

		}
	}



}
