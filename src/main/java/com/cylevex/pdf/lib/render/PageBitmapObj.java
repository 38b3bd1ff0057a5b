/*
 * Keeps one page bitmap (RGB_565) together with its canvas and paint in a RenderComps, sized from
 * the page dimensions and a pixel budget. Call adjustBitmapSize first: it picks the scale and
 * reallocates the bitmap only when needed, then clears it to the color mode's background. The
 * render overloads then draw into it, either a list of render objects or another page's bitmap
 * stretched to fill. In each list render, the scale is passed as a ratio of bitmap width to
 * width*300/scale, so user coordinates are multiplied by scale/300.
 */
package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Vector;

public class PageBitmapObj  {

	private RenderComps renderComps;
	private int width;
	private int height;
	private int pageNum;
	private int scale;
	private ColorMode colorMode = new ColorMode();
	private boolean finished;

	public void adjustBitmapSize( int pageNum, int totalBitmapPixels, 
			int pageWidthTw,int pageHeightTw,
			ColorMode _colorMode ) {

		this.pageNum = pageNum;

		int maxTries = 5;
		boolean repeat = true;

		for( int i=0; ( repeat && i<maxTries ); i++  ) {

			repeat = false;

			try {

				// Scaling is recomputed on every attempt because totalBitmapPixels shrinks after
				// each OutOfMemoryError.
				int parms[] = PageBitmapObj.calculateScaling(pageWidthTw, pageHeightTw, totalBitmapPixels );

				scale = parms[ 0 ];
				int newWidth = Math.max( 1, parms[ 1 ] );
				int newHeight = Math.max( 1, parms[ 2 ] );

				// Reallocate only when there is no bitmap yet or the computed size differs from
				// the current one; otherwise the existing bitmap is reused as is.
				if ( ( renderComps==null || ( renderComps!=null && renderComps.bitmap==null ) )
						|| (newWidth != this.width || newHeight != this.height) ) {

					if ( renderComps != null ) {
						// The old bitmap is recycled before the new one is created, so both are
						// not held at once.
						renderComps.recycleObjs();
					}

					this.width = newWidth;
					this.height = newHeight;

					Bitmap bmp = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );

					Canvas canvas = new Canvas( bmp );
					Paint paint = new Paint();

					renderComps = new RenderComps( canvas, paint, bmp );
				}
			}
			catch( Exception e ) {
			}
			catch( OutOfMemoryError e ) {
				// Shrink the pixel budget by a quarter and try again, up to maxTries attempts; for
				// example, 1000000 becomes 750000.
				totalBitmapPixels = ( int ) (( totalBitmapPixels * 3 ) / 4);
				repeat = true;
			}
		}

		this.colorMode = _colorMode;

		// Runs even if every allocation failed, because clearPageBitmap does nothing when no
		// canvas exists.
		clearPageBitmap();
	}

	public static int[] calculateScaling( int pageWidth, int pageHeight, int totalBitmapPixels ) {

		int ar[] = new int[3];

		// The scale is sqrt(pixels per hundred-by-hundred page unit) times 300, capped at 200. For
		// a 60000 by 60000 page and 90000 pixels, that is sqrt(90000/360000)*300 = 150. Width and
		// height are then 60000*150/30000 = 300 each, which matches the budget.
		ar[ 0 ] = Math.min( 200, (int) (Math.sqrt( ( (double) totalBitmapPixels/( (pageWidth/100)*(pageHeight/100))) )* 300));
		ar[ 0 ] = Math.max( 1 , ar[ 0 ] ); // 0 will cause exceptions

		ar[1 ] = (pageWidth * ar[0]) / 30000; // adjust width  from user space
		ar[2] = (pageHeight * ar[0]) / 30000; // adjust height from user space

		return ar;
	}


	public void clearPageBitmap() {
		if ( renderComps != null && renderComps.canvas != null )
			renderComps.canvas.drawColor( colorMode.backColor );
	}


	public Bitmap getPageBitmap() {
		return ( renderComps != null ? renderComps.bitmap : null );
	}


	public int getPageNum() {
		return pageNum;
	}


	public void render(PageBitmapObj pbObj) {

		renderComps.canvas.save();
		renderComps.paint.setFilterBitmap(true);
		renderComps.paint.setAntiAlias(true);

		Bitmap bitmap = pbObj.getPageBitmap();

		// The source bitmap is stretched with FILL, so its aspect ratio is not preserved when it
		// differs from this bitmap's.
		RectF src = new RectF( 0,0,bitmap.getWidth(), bitmap.getHeight());
		RectF dst = new RectF( 0,0, width, height);

		Matrix matrix = new Matrix();
		matrix.setRectToRect( src, dst, Matrix.ScaleToFit.FILL);

		renderComps.canvas.drawBitmap(bitmap, matrix, renderComps.paint);
		renderComps.canvas.restore();
	}


	public void render( Vector<RenderObj> renderObjs ) {
		try {
			XYRect destClip = new XYRect( 0,0, renderComps.bitmap.getWidth(),renderComps.bitmap.getHeight());

			// For example, a width of 300 and a scale of 150 give 600, so setParms scales by
			// 300/600 = 0.5.
			int totalStripHeightTw = (destClip.width * 300 ) / scale;

			renderComps.setParms( destClip.width, totalStripHeightTw , 0, 0, destClip, colorMode );

			int numObjs = renderObjs.size();
			for( int i=0; i<numObjs; i++ )
				( renderObjs.elementAt(i)).render(renderComps);
		}
		catch( Exception e ) {
			;
		}
	}

	public void render( Vector<RenderObj> renderObjs, int startIndex, int endIndex, boolean unloadBitmaps, PDFObserver observer ) {
		try {
			XYRect destClip = new XYRect( 0,0, renderComps.bitmap.getWidth(),renderComps.bitmap.getHeight());

			int totalStripHeightTw = (destClip.width * 300 ) / scale;

			renderComps.setParms( destClip.width, totalStripHeightTw , 0, 0, destClip, colorMode );

			// render
			for ( int i=startIndex; i<=endIndex; i++ ) {
				RenderObj r = renderObjs.elementAt( i );

				if ( ! ( r instanceof ImageObj ) ) {
					r.render(renderComps);
					if (unloadBitmaps) {
						r.clearBitmaps();
					}
				}
				else {

					ImageObj imgObj = (ImageObj) r;

					if ( imgObj.encImgObj == null ) {
						// NOP
					}
					else {

						// When bitmaps are being unloaded, an image without a decoded bitmap is
						// decoded again here, at its user box size. A null result sets
						// IF_FAILEDLOAD on the image.
						if ( imgObj.encImgObj.getBitmap() == null && unloadBitmaps ) {
							try {
								EncodedImage ei = imgObj.encImgObj.makeEncodedImage( observer, imgObj.userBBox.width, imgObj.userBBox.height, 1, 1, 0, 0); 
								imgObj.encImgObj.setEncodedImage( ei );
								if ( ei == null ) {
									// mark the image as not decodable
									imgObj.flags |= ImageObj.IF_FAILEDLOAD;
								}
							}
							catch( Exception e ) {
								;
							}
						}

						// Images are drawn only if a bitmap exists after the decode attempt;
						// images without an encoded object are skipped entirely.
						if ( imgObj.encImgObj.getBitmap() != null ) {
							r.render(renderComps);
							if (unloadBitmaps) {
								r.clearBitmaps();
							}
						}
					}
				}
			}
		}
		catch( Exception e ) {
			;
		}
	}


	public ColorMode getColorMode () {
		return colorMode;
	}

	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}

	public RenderComps getRenderComps() {
		return renderComps;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getScale() {
		return scale;
	}


	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

}
