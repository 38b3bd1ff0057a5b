package com.cylevex.pdf.lib.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * An image in Bitmap format is too LARGE until many of Bitmap be used up,
 * maybe it can cause OutOFMemony error. So We use Bitmap only when needed.
 */
public class EncodedImage {
	/**
	 * Decoded from cmpImage and replaced or recycled on each re-decode; may be null even while
	 * cmpImage is set.
	 */
	Bitmap				bitmap;
	int					bitmapWidth, bitmapHeight;
	/** Compress the Bitmap to a Image in binary format, maybe PNG/JPEG format */
	byte[]				cmpImage;
	int					cmpImageWidth, cmpImageHeight;

	// color mode, this attribute is around only when the encoded image is related to imageobj
	private ColorMode	colorMode	= new ColorMode();

	/**
	 * Constructor from a Bitmap
	 * 
	 * @param bitmap
	 *            , Bitmap source
	 * @param cmpFormat
	 *            , the compressed image format, PNG or JPG
	 * @param quality
	 *            , JPG compressed quality, ranged between 0 and 100
	 * @param cmpWidth
	 *            , The actual width of bitmap
	 * @param cmpHeight
	 *            , The actual height of bitmap
	 * @param bitmapWidth
	 *            , horizontal sample factor for the decoded bitmap
	 * @param bitmapHeight
	 *            , vertical sample factor for the decoded bitmap
	 * @param bCanRecycle
	 *            , whether to recycle the source Bitmap once it is compressed
	 */
	public EncodedImage(Bitmap bitmap, Bitmap.CompressFormat cmpFormat, int quality, int cmpWidth, int cmpHeight, int bitmapWidth,
	        int bitmapHeight, boolean bCanRecycle)
	{
		// A null source leaves the object empty: no compressed data, no bitmap, and getSize
		// returns 0.
		if (bitmap != null) {
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			if (bitmap.compress(cmpFormat, quality, boas)) {
				// The source is recycled only after compression succeeds. If compression fails,
				// the source stays intact and nothing is kept.
				if (bCanRecycle)
					bitmap.recycle();
				cmpImage = boas.toByteArray();
				this.cmpImageWidth = cmpWidth;
				this.cmpImageHeight = cmpHeight;
				// decode the Bitmap from the compressed data
				makePurgeableBitmap(bitmapWidth, bitmapHeight);
			}
		}
	}

	/**
	 * Constructor from a byte array, previous method to create encoded
	 * image
	 * 
	 * @param cmpImage
	 * @param bCmpImage
	 *            Whether cmpImage is already in the compressed form to keep;
	 *            otherwise it is decoded and re-compressed as PNG
	 * @param cmpWidth
	 *            valid only as bCmpImage == true
	 * @param cmpHeight
	 *            valid only as bCmpImage == true
	 * @param bitmapWidth
	 *            horizontal sample factor for the decoded bitmap
	 * @param bitmapHeight
	 *            vertical sample factor for the decoded bitmap
	 */
	public EncodedImage(byte[] cmpImage, int cmpWidth, int cmpHeight, int bitmapWidth, int bitmapHeight, boolean bCmpImage)
	{
		// The data is decoded at full size, re-encoded as PNG, and the stored size is taken from
		// that bitmap, so cmpWidth and cmpHeight are ignored. The temporary bitmap is recycled so
		// that only the purgeable decode below remains.
		if (!bCmpImage) {
			makeBitmap(cmpImage, 0, cmpImage.length, 1, 1, false);
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 80, boas)) {
				this.cmpImage = boas.toByteArray();
				this.cmpImageWidth = bitmap.getWidth();
				this.cmpImageHeight = bitmap.getHeight();
				synchronized (bitmap) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
		else {
			this.cmpImage = cmpImage;
			this.cmpImageWidth = cmpWidth;
			this.cmpImageHeight = cmpHeight;
		}
		// decode the Bitmap from the compressed data
		makePurgeableBitmap(bitmapWidth, bitmapHeight);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	/**
	 * Drops the compressed data too, so later re-decodes do nothing and getSize returns 0.
	 */
	public void clearBitmap()
	{
		if (bitmap != null) {
			synchronized (bitmap) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		cmpImage = null;
	}

	public int getBitmapWidth()
	{
		return bitmapWidth;
	}

	public int getBitmapHeight()
	{
		return bitmapHeight;
	}

	public int getCmpImageWidth()
	{
		return cmpImageWidth;
	}

	public int getCmpImageHeight()
	{
		return cmpImageHeight;
	}

	/**
	 * Size in bytes of the compressed data, not of the bitmap.
	 */
	public int getSize()
	{
		return (cmpImage == null ? 0 : cmpImage.length);
	}

	public ColorMode getColorMode()
	{
		return colorMode;
	}

	public void setColorMode(ColorMode colorMode)
	{
		this.colorMode = colorMode;
	}

	/**
	 * Re-decodes the bitmap from the compressed data, using the same
	 * sample factor in both directions.
	 */
	public void adjustBitmapSize(int bitmapWidth)
	{
		makePurgeableBitmap(bitmapWidth, bitmapWidth);
	}

	/**
	 * Make Bitmap purgeable in OS, not always keep them in memory.
	 * 
	 * @param bitmapWidth
	 *            horizontal sample factor for the decoded bitmap
	 * @param bitmapHeight
	 *            vertical sample factor for the decoded bitmap
	 */
	void makePurgeableBitmap(int bitmapWidth, int bitmapHeight)
	{
		if (cmpImage != null) {
			// Keep the old bitmap until the new decode has replaced the field, and only then
			// recycle it.
			Bitmap bmptmp = bitmap;
			makeBitmap(cmpImage, 0, cmpImage.length, bitmapWidth, bitmapHeight, true);
			if (bmptmp != null) {
				synchronized (bmptmp) {
					// the previously created bitmap is recycled
					bmptmp.recycle();
				}
			}
		}
	}

	/**
	 * Try to create Bitmap from the Image data, and control the size of memory
	 * space.
	 */
	public void makeBitmap(byte[] imageData, int offset, int length, int bmpWidth, int bmpHeight, boolean bPurgeable)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Both factors collapse to one sample size, the larger, capped at 24. For example, factors
		// 3 and 5 decode each side at 1/5.
		options.inSampleSize = Math.max(bmpWidth, bmpHeight);
		if (options.inSampleSize >= 25)
			options.inSampleSize = 24;
		int maxPixSize = 2500000;
		boolean bTooLarge = true;
		bitmap = null;
		// Retries only after OutOfMemoryError, halving the pixel budget each time (2500000,
		// 1250000, ...). It stops once the sample size reaches 25.
		for (; bTooLarge && options.inSampleSize < 25;) {
			try {
				bTooLarge = false;
				options.inJustDecodeBounds = true;
				boolean bSizeFind = false;
				while (!bSizeFind) {
					// Bounds-only decode; it allocates no pixels and just reports the size for the
					// current sample size.
					BitmapFactory.decodeByteArray(imageData, offset, length, options);
					// increase the sample size until the decoded pixel count
					// no longer exceeds maxPixSize
					if (options.outWidth * options.outHeight > maxPixSize) {
						options.inSampleSize++;
					}
					else {
						bSizeFind = true;
					}
				}

				if (bPurgeable) {
					// Lets the system drop pixel memory and re-decode later from the shared input
					// array.
					options.inInputShareable = true;
					options.inPurgeable = true;
				}
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(imageData, offset, length, options);
				// Records the decoded size, not the factors that were passed in.
				bitmapWidth = options.outWidth;
				bitmapHeight = options.outHeight;
			}
			catch (Exception e) {
				// Any other exception ends the loop with bitmap still null.
				;
			}
			catch (OutOfMemoryError e) {
				/* re-create bitmap in a smaller size */
				bTooLarge = true;
				maxPixSize /= 2;
			}
		}
	}
}
