/*
 * Turns the stored parameters of one PDF image into an EncodedImage that can be drawn from an
 * Android Bitmap. makeEncodedImage picks a builder from the stencil flag, the soft mask stream and
 * the concrete class of the source stream. Some builders hand compressed PNG or JPEG bytes through
 * unchanged. Most others decode the image row by row, subsample it by an integer factor, write
 * ARGB rows into a Bitmap, and wrap that Bitmap with a compression format and a reduced "cmp"
 * size. Builders report progress through updateProgress and check for cancellation every 8 rows;
 * cancellation and caught failures give null, and some builders also set minCmpImageScaleFactor or
 * colorMatrixArray as side effects.
 */
package com.cylevex.pdf.lib.pdf;

import android.graphics.Bitmap;

import com.cylevex.pdf.lib.render.EncodedImage;
import com.cylevex.pdf.lib.render.PDFObserver;
import com.cylevex.pdf.lib.render.PNGWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Encoded Image Object.
 *
 * Stores parameters required to construct or make an encoded image.
 * Image cache entries contain one of these objects.
 */
public class EncImageObj {

    /**
     * Source image stream. Its concrete subclass decides the decoding path in makeEncodedImage and
     * makeEncodedImageMask, and the builders reset, read and close it themselves.
     */
    PDFStream  str;
    /**
     * Image size in samples as given by the caller. Every builder derives its row byte counts and
     * subsampled bitmap sizes from these two values.
     */
    private int w, h;
    /**
     * Supplies bits per component, component count, decode ranges and sample-to-RGB lookups. The
     * CCITT and JBIG2 paths test it for null before using it; the other paths use it directly.
     */
    GfxImageColorMap colorMap;
    /**
     * For a stencil mask, the first three entries are the red, green and blue of the fill color.
     * For a color key mask, they are min/max pairs per component, read in pairs by the Flate
     * builders.
     */
    int[] maskColors;
    /**
     * When set, makeEncodedImage sends the image to makeEncodedImageMask before any stream-type
     * check.
     */
    private boolean bImageMask;
    /**
     * Reverses the meaning of a set bit in stencil mask data and in the soft mask applied by
     * makeEncodedMaskedImage.
     */
    private boolean bInvert;
    // Color matrix (Android ColorMatrix layout) applied when painting the image.
    // For Bitmap: red = arr[0] * color.red + arr[4]
    private float[] colorMatrixArray;
    /**
     * Stored from the constructor and compared in equals; no decoding step in this class reads it.
     */
    public int rotationMirror;

    /**
     * Separate 1-bit mask stream. When it is non-null, makeEncodedImage routes to
     * makeEncodedMaskedImage, which clears it for the duration of its inner decode.
     */
    PDFStream  maskStr;
    public int maskWidth;
    public int maskHeight;

    /**
     * Ratio of the original width to the decoded bitmap width, rounded up. The constructor starts
     * it at 1, and the CCITT, JBIG2, JPX and 1-bit builders overwrite it.
     */
    public int minCmpImageScaleFactor;

    /**
     * Reference resolution used to turn the image width into a display width for picking scale
     * factors. For example, w = 1200 on a 600 dpi canvas gives 1200 * 300 / 600 = 600.
     */
    private static final int RESOLUTION = 300;
    /**
     * Compression quality passed to every EncodedImage built from a Bitmap, except the soft-masked
     * PNG, which uses 100.
     */
    private static final int CMP_QUALITY = 80;

    /**
     * Encoded Image object.
     *
     * Store the image parameters for later conversion or access.
     * @param stream input stream.
     */
    public EncImageObj(PDFStream stream, int width, int height, GfxImageColorMap cm,
                       int[] maskColors, boolean imgMask, boolean invert, int rotationMirror,
                       PDFStream maskStream, int maskWidth, int maskHeight) {

        // Streams and the color map are kept as references and shared with the caller. Only
        // maskColors is copied, so later changes to the caller's array do not alter this object.
        this.str        = stream;
        w               = width;
        h               = height;
        this.colorMap   = cm;
        if (maskColors != null) {
            // A null maskColors stays null. The Flate builders use that to choose an opaque bitmap
            // without color key testing.
            this.maskColors = maskColors.clone();
        }
        bImageMask      = imgMask;
        bInvert         = invert;
        this.rotationMirror = rotationMirror;

        maskStr         = maskStream;
        this.maskWidth  = maskWidth;
        this.maskHeight = maskHeight;

        // A factor of 1 means no subsampling has been recorded yet for this image.
        minCmpImageScaleFactor = 1;
    }
    
    public int getWidth() { return w; }
    public int getHeight() { return h; }
    public float[] getColorMatrixArray() {return colorMatrixArray;}
    
     /**
      * Last encoded result, set from outside through setEncodedImage. While it is unset, the
      * getters below return 0 or null rather than failing.
      */
     private EncodedImage encImg;
     
     public int getBitmapWidth() { return (encImg == null) ? 0 : encImg.getBitmapWidth();}

     public int getBitmapHeight() { return (encImg == null) ? 0 : encImg.getBitmapHeight();}

     public int getCmpImageWidth() { return (encImg == null) ? 0 : encImg.getCmpImageWidth();}

     public int getCmpImageHeight() { return (encImg == null) ? 0 : encImg.getCmpImageHeight();}

     public int getMinCmpImageScaleFactor() {return minCmpImageScaleFactor;}

     public int getSize() { return (encImg == null) ? 0 : encImg.getSize();}

     
     public Bitmap getBitmap() { return (encImg == null) ? null : encImg.getBitmap();}
     
     /**
      * Calls clearBitmap on the current encoded image but keeps the reference, so the size getters
      * keep answering from it.
      */
     public void clearEncodedImage() {if (encImg != null) {encImg.clearBitmap();}}
     
     public EncodedImage getEncodedImage() { return encImg;}
     
     /**
      * Calls clearBitmap on the image being replaced before storing the new one, so the old
      * image's Bitmap is not kept alive through this object.
      */
     public void setEncodedImage(EncodedImage bm) {
         if (encImg != null) {encImg.clearBitmap();}
         encImg = bm;
     }
     
     /**
      * Delegates straight to the encoded image. Calling it before setEncodedImage throws a
      * NullPointerException.
      */
     public void adjustBitmapSize(int maxBitmapSize) { encImg.adjustBitmapSize(maxBitmapSize);}

    /**
     * Test if imgObj == this.
     *
     * Compares essential image parameters
     * @param str input stream.
     * @param width image original width in pixels.
     * @param height  image original height in pixels.
     * @param cm color space and decode map.
     * @param maskColors color key mask ranges.
     * @param imgMask true if image is stencil mask.
     * @param invert whether to invert 1-bit image.
     * @param maskStr alternate image mask as another ImageStream.
     * @param maskW mask width.
     * @param maskH mask height.
     */
    public boolean equals(PDFStream str, int width, int height, GfxImageColorMap cm,
                          int[] maskColors, boolean imgMask, boolean invert, int rotationMirror,
                          PDFStream maskStr, int maskW, int maskH) {
      
        // Compares size, color key array (element by element, with two nulls equal), stencil and
        // invert flags, rotation and mask size. The stream and color map arguments take no part in
        // the comparison.
        return this.w == width && this.h == height
            && Arrays.equals(this.maskColors, maskColors)
            && this.bImageMask == imgMask && this.bInvert == invert
            && this.rotationMirror == rotationMirror
            && this.maskWidth == maskW && this.maskHeight == maskH;
    }
    
    /**
     * Make an encoded image from an image stream.
     *
     * The original PDF image is represented by one of these objects.
     * At some time later we want to get the image as an encoded image.
     * @return encoded image.
     */
    public EncodedImage makeEncodedImage(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        EncodedImage img = null;

        // Branch order matters. The stencil flag wins over a soft mask, and a soft mask wins over
        // the stream type. A FlateStream that fails the PNG predictor test falls through to the
        // generic byte reader at the end.
        try {
            // mask images
            if (bImageMask) {
                img = makeEncodedImageMask(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
            }

            // image masked by another image
            else if (maskStr != null) {
                // Soft-masked images are decoded through a second pass into this method, with
                // maskStr cleared so the inner call takes the plain stream-type branches.
                img = makeEncodedMaskedImage(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
            }

            // CCITT stream
            else if (str instanceof CCITTFaxStream) {
                // The false argument marks the image as not a stencil mask, so the CCITT builder
                // takes its inversion from the color map lookup.
                img = makeEncodedImageFromCCITT(observer, canvasHres, canvasVres, false, dstWidth, dstHeight, progressBase, progressFactor);
            }

            // DCT stream
            else if (str instanceof DCTStream) {
                // DCT images may come back as passed-through JPEG bytes or as a decoded bitmap,
                // depending on the component count.
                img = makeEncodedImageFromDCT(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
            }

            // Flate stream with PNG Predictor
            else if (str instanceof FlateStream
                     && ((FlateStream)str).pred != null
                     && ((FlateStream)str).pred.getPredictorValue() >= 10
                     && colorMap.getNumPixelComps() <= 3
                     && colorMap.getBits() == ((FlateStream)str).pred.getBits()) {

                // Taken for PNG predictors (value 10 or more) with up to three components, where
                // the color map bit depth equals the predictor's bit depth. This lets the Flate
                // data be wrapped into a PNG without decoding it.
                img = makeEncodedImageFromFlateWithPred(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
            }

            else if (str instanceof FastFlateStream) {
                // FastFlateStream images are decoded and subsampled into a bitmap rather than
                // passed through.
                img = makeEncodedImageFromFlate(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
            }

            // JBIG2 stream
            else if (str instanceof JBIG2Stream) {
                // JBIG2 decoding here treats the image as gray content, not as a stencil.
                img = makeEncodedImageFromJBIG2(observer, canvasHres, canvasVres, false, dstWidth, dstHeight, progressBase, progressFactor);
            }

            // JPX stream
            else if (str instanceof JPXStream) {
                // JPX decoding can ask the decoder for a reduced resolution, except for indexed
                // images.
                img = makeEncodedImageFromJPX(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
            }

            // EOF stream
            else if (str instanceof EOFStream) {
                // no content
            }

            // memory or file stream
            else {
                // Reached for memory, file and other streams, including a FlateStream without a
                // usable predictor. The EOFStream branch above leaves img null.
                img = makeEncodedImageFromStream(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
            }
        }
        catch (Exception | Error e) {
        }

        // Any Exception or Error thrown by a builder, including OutOfMemoryError, was swallowed
        // above, so the caller sees null for both "no content" and failure.
        return img;
    }

    /**
     * Make an encoded image from a stencil mask stream.
     *
     * @return An encoded PNG image.
     */
    public EncodedImage makeEncodedImageMask(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Builds a 1-bit PNG whose single palette color is the mask fill color. CCITT and JBIG2
        // sources are routed to their gray builders with the stencil flag set.
        EncodedImage eimg = null;
        byte[] rgbData = null;

        try {
            // MaskStream with CCITTFaxDecode filter
            if (str instanceof CCITTFaxStream) {

                eimg = makeEncodedImageFromCCITT(observer, canvasHres, canvasVres, true, dstWidth, dstHeight, progressBase, progressFactor);
            }
            // MaskStream with JBIG2Decode
            else if (str instanceof JBIG2Stream) {

                eimg = makeEncodedImageFromJBIG2(observer, canvasHres, canvasVres, true, dstWidth, dstHeight, progressBase, progressFactor);
            }
            // EOF
            else if (str instanceof EOFStream) {
                // no content;
            }

            // other stream
            else {
                // Size of the packed 1-bit mask in bytes: rows are padded to whole bytes. For w =
                // 10 and h = 5 that is 2 * 5 = 10 bytes.
                int invData = ((w + 7) / 8) * h;

                // Inversion starts from the field and is flipped below for JBIG2 data, so
                // PNGWriter gets the polarity that matches the bytes it receives.
                boolean bInverseData = bInvert;
                int dataW = w;
                int dataH = h;

                byte[] data = null;

                // FlateStream
                if (str instanceof FlateStream) {

                    FlateStream fStream = (FlateStream) str;
                    // The stream is reset before reading so decoding starts at the first row even
                    // if it was read before. It is closed right after the single bulk read.
                    fStream.reset();

                    data = new byte[invData];

                    fStream.read(data, 0, invData);
                    fStream.close();
                }

                // JBIG2Stream
                else if (str instanceof JBIG2Stream) {
                    // inverted for PNG
                    bInverseData  = ! bInverseData;

                    ((JBIG2Stream)str).reset(observer);
                    // Exactly invData bytes are requested; a shorter stream leaves the rest of the
                    // array zero.
                    data = new byte[invData];

                    str.read(data, 0, invData);
                    str.close();
                }

                // file stream: could contain any data.
                else if (str instanceof FileStream) {

                    FileStream fStream = (FileStream) str;
                    fStream.reset();
                    // A file stream is read whole because its content might not be raw mask bits.
                    data = fStream.readFully();
                    fStream.close();

                    // Data shorter than one full packed mask is dropped. This leaves rgbData null
                    // and the method returns null.
                    if (data.length < invData) {
                        // doesn't look like raw data
                        data = null;
                    }
                }

                // memory stream or unknown
                else {
                    // init the stream
                    str.reset();

                    // Each row takes invData / h bytes, which equals (w + 7) / 8. The nested loops
                    // therefore fill the array exactly.
                    data = new byte[invData];

                    // fill a buffer
                    int i = 0;
                    for (int y = 0; y < h; ++y) {
                        // Each byte is taken with getChar and narrowed to a byte, so an
                        // end-of-stream value of -1 is stored as 0xFF.
                        for (int x = 0; x < invData / h; ++x) {
                            int c = str.getChar();
                            data[i++] = (byte)c;
                        }
                    }

                    str.close();
                }

                // convert data
                if (data != null) {
                    // One bit per pixel and one component; the three-byte colors array below
                    // becomes the palette.
                    PNGWriter writer = new PNGWriter(dataW, dataH, 1, 1);

                    ByteArrayOutputStream bytesWriter = new ByteArrayOutputStream(1024);
                    DataOutputStream out = new DataOutputStream(bytesWriter);

                    // Requires maskColors to hold at least three entries. An
                    // ArrayIndexOutOfBoundsException is not caught here and reaches the caller,
                    // which is makeEncodedImage's catch-all when called through it.
                    byte[] colors = {(byte)maskColors[0], (byte)maskColors[1], (byte)maskColors[2]};
                    writer.writePNG(out, data, invData, false, colors, null, true, bInverseData);

                    rgbData = bytesWriter.toByteArray();
                }

                if (rgbData != null) {
                    // The last argument false marks these PNG bytes as built here, unlike the
                    // passthrough case in the Flate predictor builder.
                    eimg = new EncodedImage(rgbData, dataW, dataH, dstWidth, dstHeight, false);
                }
            }
        }
        catch (IllegalArgumentException | IOException | OutOfMemoryError e) {
        }

        return eimg;
    }

    /**
     * Make an encoded image from a stream.
     *
     * Called if the mask is another image stream.
     * @return An encoded PNG image.
     */
    public EncodedImage makeEncodedMaskedImage(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // save and clear the field maskStr
        PDFStream saveMask = maskStr;
        // Clearing the field makes the recursive makeEncodedImage below choose a plain stream-type
        // branch instead of re-entering this method. The saved value is put back right after.
        maskStr = null;

        // make the image to be masked
        EncodedImage maskedImg = makeEncodedImage(observer, canvasHres, canvasVres, 1, 1, progressBase, progressBase);

        // reset the field maskStr
        maskStr = saveMask;

        // check validity of mask and masked image
        if (maskedImg.getBitmapWidth() != w || maskWidth != w || maskHeight != h) {
            // The mask is applied only when the decoded bitmap width and the mask size both match
            // the image size. Otherwise the unmasked image is returned as is.
            return maskedImg;
        }

        try {
            Bitmap imgBmp = maskedImg.getBitmap();
            // ARGB_8888 keeps a full 8-bit alpha channel, which the masked pixels need to become
            // fully transparent.
            Bitmap maskBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // boolean stencil mask: a set bit (cleared bit if inverted) makes the pixel transparent
            int maskDataBitWidth = (maskWidth + 7) / 8;
            // Bytes in one packed mask row; for example, maskWidth 10 needs 2 bytes.
            byte[] maskData = new byte[maskDataBitWidth];

            maskStr.reset();
            // Seven spare entries let the 8-pixel unrolled loops write past w on the last byte
            // without an index error. For w = 10, the second byte touches x = 8..15, and the array
            // holds 17 entries.
            int[] line = new int[maskWidth + 7];

            for (int y = 0; y < h; ++y) {
                // get one line of image and mask data
                imgBmp.getPixels(line, 0, w, 0, y, w, 1);
                maskStr.read(maskData, 0, maskDataBitWidth);

                int i = 0;
                int x = 0;
                // Without inversion, a set mask bit clears the alpha byte of the matching pixel. A
                // zero byte skips all 8 pixels at once.
                if (! bInvert) {
                    for (; x < w; x += 8) {
                        // i counts mask bytes, so it advances once per group of 8 pixels while x
                        // advances by 8.
                        byte mask = maskData[i++];

                        if (mask == 0) {
                            // nothing to mask
                        }
                        else {
                            // mask single pixels
                            if ((mask & 0x80) != 0) { line[x] &= 0x00FFFFFF; }
                            if ((mask & 0x40) != 0) { line[x+1] &= 0x00FFFFFF; }
                            if ((mask & 0x20) != 0) { line[x+2] &= 0x00FFFFFF; }
                            if ((mask & 0x10) != 0) { line[x+3] &= 0x00FFFFFF; }
                            if ((mask & 0x08) != 0) { line[x+4] &= 0x00FFFFFF; }
                            if ((mask & 0x04) != 0) { line[x+5] &= 0x00FFFFFF; }
                            if ((mask & 0x02) != 0) { line[x+6] &= 0x00FFFFFF; }
                            if ((mask & 0x01) != 0) { line[x+7] &= 0x00FFFFFF; }
                        }
                    }
                }
                // inverted case
                else {
                    for (; x < w; x += 8) {
                        byte mask = maskData[i++];

                        // In the inverted case, a clear bit masks the pixel, so an all-ones byte
                        // (-1) means none of its 8 pixels change.
                        if (mask == (byte)-1) {
                            // nothing to mask
                        }
                        else {
                            // mask single pixels
                            if ((mask & 0x80) == 0) { line[x] &= 0x00FFFFFF; }
                            if ((mask & 0x40) == 0) { line[x+1] &= 0x00FFFFFF; }
                            if ((mask & 0x20) == 0) { line[x+2] &= 0x00FFFFFF; }
                            if ((mask & 0x10) == 0) { line[x+3] &= 0x00FFFFFF; }
                            if ((mask & 0x08) == 0) { line[x+4] &= 0x00FFFFFF; }
                            if ((mask & 0x04) == 0) { line[x+5] &= 0x00FFFFFF; }
                            if ((mask & 0x02) == 0) { line[x+6] &= 0x00FFFFFF; }
                            if ((mask & 0x01) == 0) { line[x+7] &= 0x00FFFFFF; }
                        }
                    }
                }

                // put one line of data
                maskBmp.setPixels(line, 0, w, 0, y, w, 1);
            }

            // The mask stream is closed here, after the last row. The exceptions caught below skip
            // this close.
            maskStr.close();

            // discard the unmasked image
            maskedImg.clearBitmap();
            maskedImg = null;

            // The masked bitmap is stored as PNG at quality 100 with the original size. Catching
            // Error here means an out-of-memory failure returns the unmasked image instead.
            maskedImg = new EncodedImage(maskBmp, Bitmap.CompressFormat.PNG, 100, w, h, dstWidth, dstHeight, true);
        }
        catch (IllegalArgumentException | IOException | Error ex) {
        } 

        return maskedImg;
    }

    /**
     * Make an encoded image from a CCITT filter stream.
     *
     * These streams are bi-tonal, but we will make them grayscale.
     * @return An encoded PNG image.
     */
    public EncodedImage makeEncodedImageFromCCITT(PDFObserver observer, int canvasHres, int canvasVres, boolean bMask, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Builds an ARGB_4444 bitmap from a bi-tonal CCITT stream by summing subsampled blocks
        // into gray levels. For stencil masks, the sums become alpha over the mask color.
        EncodedImage eimg = null;
        Bitmap imgBmp = null;

        boolean inv = bInvert;
        if (! bMask && colorMap != null) {
            // For ordinary images, inversion comes from the color map: if sample 0 maps to a
            // nonzero first lookup entry, the runs are painted inverted.
            inv = (colorMap.getLookup()[0][0] != 0);
        }

        CCITTFaxStream ccittStr = (CCITTFaxStream)str;

        try {
            ccittStr.reset();
            // The encoder picks its own scale factors from the size and the canvas resolution, and
            // reports the resulting gray size.
            CCITTGrayEncoder gray = new CCITTGrayEncoder(ccittStr, w, h, canvasHres, canvasVres, inv);

            // measure the actual size of the gray image
            int imgW = gray.getGrayWidth();
            int imgH = gray.getGrayHeight();

            // Rounded-up ratio of the source width to the gray width. For example, w = 2551 with a
            // gray width of 851 gives 2 remainder 849, so the factor becomes 3.
            int scaleFactor = w / imgW;
            if (w % imgW > 0) {scaleFactor += 1;}
            minCmpImageScaleFactor = scaleFactor;

            int maskColor = 0;
            if (bMask) {
                // Packs the mask color as 0x00RRGGBB. Alpha starts at 0, so uncovered pixels stay
                // transparent and the gray sums are shifted into the alpha byte below.
                maskColor = (maskColors[0] << 16) + (maskColors[1] << 8) + maskColors[2];
            }

            int[] line = new int[imgW];
            int[] maskLine = new int[imgW];
            int[] emptyLine = new int[imgW];
            int[] savedLine = new int[imgW];
            if (bMask) {
                // Background row for empty lines: a transparent mask color for stencils, or opaque
                // white for images.
                Arrays.fill(savedLine, maskColor);
            }
            else {
                // copy white ARGB
                Arrays.fill(savedLine, 0xFFFFFFFF);
            }

            // The bitmap is created at the reduced gray size, not at the source size.
            imgBmp = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_4444);

            int lastProgress = 0;

            for (int y = 0; y < imgH; ++y) {

                // copy empty line
                System.arraycopy(emptyLine, 0, line, 0, imgW);

                // line is cleared to zeros just before this call because getNextLine adds into it.
                // A true return means no run touched the block, so the background row is painted
                // instead.
                if (! gray.getNextLine(line, 0)) {
                    // copy saved line
                    System.arraycopy(savedLine, 0, maskLine, 0, imgW);

                    if (bMask) {
                        for (int x = 0; x < imgW; x++) {
                            if (line[x] != 0) {
                                // The block sum becomes the alpha of the mask color. For example,
                                // four covered source pixels at factor 2 give 4 * 63 = 252, so
                                // alpha 252.
                                maskLine[x] |= line[x] << 24;
                            }
                        }
                    }
                    // grayscale encoding
                    else {
                        for (int x = 0; x < imgW; x++) {
                            if (line[x] != 0) {
                                // Multiplying by 0x010101 copies the sum into all three channels,
                                // and the bitwise NOT gives alpha 0xFF with 255 minus the sum per
                                // channel. A sum of 252 becomes 0xFF030303, nearly black.
                                maskLine[x] = ~ (line[x] * 0x00010101);
                            }
                        }
                    }

                    imgBmp.setPixels(maskLine, 0, imgW, 0, y, imgW, 1);
                }
                // empty line: paint the background
                else {
                    imgBmp.setPixels(savedLine, 0, imgW, 0, y, imgW, 1);
                }

                // only report progress every 8 lines
                if (y % 8 == 0) {
                    // Progress is checked every 8 gray rows. On cancellation the bitmap is
                    // recycled and set to null, so the method returns null.
                    lastProgress = updateProgress(observer, y, imgH, lastProgress, progressBase, progressFactor);

                    if (observer != null && observer.pdfCancelled()) {
                        imgBmp.recycle();
                        imgBmp = null;
                        break;
                    }
                }
            }

            if (imgBmp != null) {
                // The cmp width is rounded up and the height is rounded down with a floor of 1.
                // For example, dstWidth 5 and factor 2 give 3, and dstHeight 1 gives max(0, 1) =
                // 1.
                int cmpImageWidth = (int) Math.ceil((float) dstWidth / scaleFactor);
                int cmpImageHeight = Math.max(dstHeight / scaleFactor, 1);

                eimg = new EncodedImage(imgBmp, Bitmap.CompressFormat.PNG, CMP_QUALITY, imgW, imgH, cmpImageWidth, cmpImageHeight, true);
            }
        }
        catch (IllegalArgumentException | OutOfMemoryError e) {
        }
        finally {
            // The CCITT stream is closed even when bitmap creation or encoding throws.
            ccittStr.close();
        }

        return eimg;
    }


    /**
     * Upper limit, in bytes of raw sample data, above which makeEncodedImageFromStream returns
     * null instead of allocating a buffer.
     */
    private static final int k24bit = 6291456;

    /**
     * Make an encoded image from a DCT stream.
     *
     * @return An encoded JPEG image.
     */
    public EncodedImage makeEncodedImageFromDCT(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Reads the JPEG bytes beneath the DCT filter. Gray and RGB data are passed through, while
        // CMYK and Lab data are decoded into an RGB_565 bitmap. For one-component images,
        // inversion or tinting is expressed as a color matrix so the JPEG bytes stay unchanged.
        EncodedImage eimg = null;
        int lastProgress = 0;
        int usedProgressBase = progressBase;
        int usedProgressFactor = progressFactor;

        int nComps = colorMap.getNumPixelComps();

        byte[] data = null;
        boolean abortThreshold = false;
        int dataW = w;
        int dataH = h;
        // an inverted decode array means the data has to be inverted
        boolean bInvert = colorMap.decodeRange[0] < 0;
        GfxColorSpace cs = colorMap.getColorSpace();

        // Special case for One-channel(1 comp) DCT images
        // that should be inverted:
        // Inverted smask channel or 1-comp image with Separation color space.
        // Create a color matrix to invert the image when painting,
        // and don't invert the data.
        if ((nComps == 1) && (bInvert || cs instanceof GfxSeparationColorSpace
                                || cs instanceof GfxDeviceNColorSpace)) {
            // In this branch the JPEG keeps its raw gray values. colorMatrixArray is allocated
            // fresh, as 20 floats in row-major 4x5 order, and describes how to color them at paint
            // time.
            boolean inverseBW = false;
            colorMatrixArray = new float[20];

            // inverted B&W image
            if (cs instanceof GfxSeparationColorSpace) {
                if (! bInvert && ((GfxSeparationColorSpace)cs).getName().equals("Black")) {
                    inverseBW = true;
                }
            }
            else if (cs instanceof GfxDeviceNColorSpace) {
                if (! bInvert && ((GfxDeviceNColorSpace)cs).getColorantName(0).equals("Black")) {
                    inverseBW = true;
                }
            }
            else if (bInvert) {
                inverseBW = true;
            }

            if (inverseBW) {
                // Inversion matrix: indices 0, 6 and 12 scale red, green and blue by -1, indices
                // 4, 9 and 14 add 255, and index 18 keeps alpha. A gray value of 40 paints as 215.
                colorMatrixArray[0] = -1.0f;
                colorMatrixArray[4] = 255.0f;
                colorMatrixArray[6] = -1.0f;
                colorMatrixArray[9] = 255.0f;
                colorMatrixArray[12] = -1.0f;
                colorMatrixArray[14] = 255.0f;
                colorMatrixArray[18] = 1.0f;
            }
            // color index range: { 0, -1 }
            else {

                // Without inversion, samples 0 and 255 are looked up in the color map, and each
                // channel is mapped linearly between those two colors.
                byte[] c = new byte[1];
                c[0] = 0;
                GfxRGB fromMap = colorMap.getRGB(c);
                int minR = GfxColor.colToByte(fromMap.r) & 0xFF;
                int minG = GfxColor.colToByte(fromMap.g) & 0xFF;
                int minB = GfxColor.colToByte(fromMap.b) & 0xFF;
                c[0] = (byte) 0xFF;
                fromMap = colorMap.getRGB(c);
                int maxR = GfxColor.colToByte(fromMap.r) & 0xFF;
                int maxG = GfxColor.colToByte(fromMap.g) & 0xFF;
                int maxB = GfxColor.colToByte(fromMap.b) & 0xFF;

                // Scale and offset per channel. For example, minR 0 and maxR 128 give a scale of
                // 128 / 255, so a sample of 255 paints as red 128.
                colorMatrixArray[0] = (maxR - minR) / 255.0f;
                colorMatrixArray[4] = minR;
                colorMatrixArray[6] = (maxG - minG) / 255.0f;
                colorMatrixArray[9] = minG;
                colorMatrixArray[12] = (maxB - minB) / 255.0f;
                colorMatrixArray[14] = minB;
                colorMatrixArray[18] = 1.0f;
            }

            // The matrix now handles any inversion, so the CMYK decoding below must not invert the
            // data again.
            bInvert = false;
        }

        // Always true here, so any fallback EncodedImage built at the end of this method uses the
        // passthrough form.
        boolean canPassThroughData = true;

        try {
            // The stream beneath the DCT filter yields the still-compressed JPEG bytes. A file
            // stream or memory stream is read whole; a filter stream is read byte by byte.
            PDFStream s = str.getNextStream();

            if (s instanceof FileStream) {
                FileStream fStream = (FileStream) s;
                fStream.reset();
                data = fStream.readFully();
                fStream.close();
            }
            else if (s instanceof FilterStream) {
                // reading the data covers the first half of the progress range
                int halfProgressFactor = (progressBase + progressFactor) / 2;
                usedProgressBase = halfProgressFactor;

                FilterStream fStream = (FilterStream) s;
                fStream.reset();
                ByteArrayOutputStream dataWriter = new ByteArrayOutputStream(1024);
                int dataRead = 0;
                int passedByte = 0;

                int streamLength = fStream.getBaseStream().getLength();
                int readByte;
                while ((readByte = fStream.getChar()) != -1) {
                    dataWriter.write((byte)readByte);

                    ++dataRead;
                    ++passedByte;

                    // Progress and cancellation are checked about every 3000 bytes, measured
                    // against the length of the filter's base stream.
                    if (passedByte > 3000) {
                        lastProgress = updateProgress(observer, dataRead, streamLength, lastProgress, progressBase, halfProgressFactor);

                        if (observer != null && observer.pdfCancelled()) {
                            data = null;
                            abortThreshold = true;
                            break;
                        }

                        passedByte = 0;
                    }
                }

                fStream.close();
                // After a cancellation the partial bytes are discarded, which makes abortThreshold
                // skip all decoding below.
                if (!abortThreshold) {data = dataWriter.toByteArray();}
            } else if (s instanceof MemStream) {
                MemStream stream = (MemStream)s;
                data = stream.readFully();
            }

            if (!abortThreshold) {
                // The collected bytes are wrapped in a fresh memory stream for the DCT decoder;
                // the -1 argument is passed to DCTStream unchanged.
                DCTStream dct = new DCTStream(new MemStream(data, 0, data.length, null), -1);
                int readReduction = dstHeight;

                // gray or RGB JPEG: the compressed data is passed through
                if (nComps <= 3 && (nComps != 3 || !(cs instanceof GfxLabColorSpace))) {
                    // Gray and non-Lab RGB JPEGs are not decoded here. Progress jumps to the end
                    // value, and the bytes are wrapped by the fallback at the end of this method.
                    if (observer != null && usedProgressFactor > 0) {
                        observer.pdfUpdate(8, usedProgressFactor);
                    }
                }
                // CMYK JPEG: decode at reduced resolution
                else if (nComps == 4) {
                    // The decode reduction follows dstHeight: 8 or more gives 8, 4..7 gives 4, and
                    // 2..3 gives 2. Smaller values leave readReduction equal to dstHeight.
                    if (dstHeight >= 8) {
                        readReduction = 8;
                    } else if (dstHeight >= 4) {
                        readReduction = 4;
                    } else if (dstHeight >= 2) {
                        readReduction = 2;
                    }

                    // Reduced size, rounded down. For example, w = 1000 at reduction 8 gives 125
                    // columns.
                    dataW = w / readReduction;
                    dataH = h / readReduction;

                    // One spare entry beyond the reduced width is passed to readLine together with
                    // the reduction factor.
                    int[] line = new int[dataW+1];

                    Bitmap jpegBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);
                    dct.reset();

                    for (int y = 0; y < dataH; ++y) {

                        // The decoder returns one reduced row as pixels, applying the local
                        // inversion flag, which is already false after the matrix branch above.
                        dct.readLine(line, bInvert, readReduction);
                        jpegBmp.setPixels(line, 0, dataW, 0, y, dataW, 1);

                        if (y % 8 == 0) {
                            lastProgress = updateProgress(observer, y, dataH, lastProgress, usedProgressBase, usedProgressFactor);
                            if (observer != null && observer.pdfCancelled()) {
                                jpegBmp.recycle();
                                jpegBmp = null;
                                data = null;
                                break;
                            }
                        }
                    }

                    dct.close();

                    if (jpegBmp != null) {
                        // The cmp width is rounded up from dstWidth / readReduction, and the cmp
                        // height is fixed at 1.
                        int cmpImageWidth = (int) Math.ceil((float) dstWidth / readReduction);
                        eimg = new EncodedImage(jpegBmp, Bitmap.CompressFormat.JPEG, CMP_QUALITY, dataW, dataH, cmpImageWidth, 1, true);
                    }
                }
                // Lab JPEG or other component counts: decode at full resolution
                else {
                    int[] line = new int[dataW+1];

                    // This bitmap is kept at full size; RGB_565 drops alpha, which is not needed
                    // for JPEG output.
                    Bitmap jpegBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);
                    dct.reset();

                    if (nComps == 3) {
                        if (cs instanceof GfxLabColorSpace) {
                            GfxColor from = new GfxColor();
                            // For Lab, each raw byte is first mapped through its component's
                            // lookup table, then the color space converts the triple to RGB, one
                            // getChar per component in order.
                            int[][] toMap = colorMap.getLookup();

                            // convert image using lookup table
                            for (int y = 0; y < dataH; ++y) {
                                for (int x = 0; x < dataW; ++x) {
                                    from.c[0] = toMap[0][dct.getChar()];
                                    from.c[1] = toMap[1][dct.getChar()];
                                    from.c[2] = toMap[2][dct.getChar()];

                                    GfxRGB rgb = cs.getRGB(from);
                                    int r = GfxColor.colToByte(rgb.r) & 0xFF;
                                    int g = GfxColor.colToByte(rgb.g) & 0xFF;
                                    int b = GfxColor.colToByte(rgb.b) & 0xFF;

                                    // Pixels are made opaque with 0xFF in the alpha byte before
                                    // the row is written.
                                    line[x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                                }
                                jpegBmp.setPixels(line, 0, dataW, 0, y, dataW, 1);
                                if (y%8 == 0) {
                                    lastProgress = updateProgress(observer, y, h, lastProgress, usedProgressBase, usedProgressFactor);
                                    if (observer != null && observer.pdfCancelled()) {
                                        jpegBmp = null;
                                        data = null;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // color JPEG with 3 linear components and no color map
                            for (int y = 0; y < dataH; ++y) {
                                for (int x = 0; x < dataW; ++x) {
                                    line[x] = 0xFF000000 | ((dct.getChar() & 0xFF) << 16) | ((dct.getChar() & 0xFF) << 8) | (dct.getChar() & 0xFF);
                                }
                                jpegBmp.setPixels(line, 0, dataW, 0, y, dataW, 1);
                                if (y%8 == 0) {
                                    lastProgress = updateProgress(observer, y, h, lastProgress, usedProgressBase, usedProgressFactor);
                                    if (observer != null && observer.pdfCancelled()) {
                                        jpegBmp = null;
                                        data = null;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // For other component counts, data is cleared so the passthrough fallback
                        // below is not taken.
                        data = null;
                    }

                    dct.close();

                    if (jpegBmp != null) {
                        // Decoded bitmaps in this branch keep the full size, with a cmp size of 1
                        // by 1.
                        eimg = new EncodedImage(jpegBmp, Bitmap.CompressFormat.JPEG, CMP_QUALITY, dataW, dataH, 1, 1, true);
                    }
                }

                // Reached when no bitmap was built, mainly for the gray and RGB passthrough case.
                // After a cancellation, data is null and the method returns null.
                if (eimg == null && data != null) {
                    eimg = new EncodedImage(data, dataW, dataH, dstWidth, dstHeight, canPassThroughData);
                }
            }
        }
        catch (OutOfMemoryError e) {
        }

        return eimg;
    }

    /**
     * Make an encoded image from a Flate stream with PNG predictor.
     *
     * @param canvasHres horizontal print resolution in dpi.
     * @param canvasVres vertical print resolution in dpi.
     */
    public EncodedImage makeEncodedImageFromFlateWithPred(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Wraps the still-compressed Flate bytes into a PNG without decoding them.
        // makeEncodedImage allows this only when the stream's PNG predictor bit depth matches the
        // color map, so the data can serve as PNG image data as is.
        EncodedImage eimg = null;
        byte[] rgbData = null;

        int bpp = colorMap.getBits();
        int nComps = colorMap.getNumPixelComps();

        // The stream beneath the Flate filter yields the compressed bytes. File streams and memory
        // streams are read whole; any other stream is copied byte by byte.
        PDFStream s = str.getNextStream();
        ByteArrayOutputStream bytesWriter = null;

        try {
            byte[] data = null;
            if (s instanceof FileStream) {
                FileStream fStream = (FileStream) s;
                fStream.reset();
                data = fStream.readFully();
                fStream.close();
            }
            else if (s instanceof MemStream) {
                data = ((MemStream) s).readFully();
            }
            else {
                bytesWriter = new ByteArrayOutputStream();
                s.reset();
                int readByte;
                while ((readByte = s.getChar()) != -1) {
                    bytesWriter.write((byte)readByte);
                }
                s.close();
                data = bytesWriter.toByteArray();
            }

            byte[] pal = null;
            // One-component images get an RGB palette: 2 entries for 1 bit, 16 for 4 bits, and 256
            // otherwise.
            if (nComps == 1) {

                int paletteSize;
                if (bpp == 1) {
                    paletteSize = 2;
                }
                else if (bpp == 4) {
                    paletteSize = 16;
                }
                else {
                    paletteSize = 256;
                }

                // additional check for indexed color space with large palette
                GfxColorSpace cs = colorMap.getColorSpace();
                if (cs instanceof GfxIndexedColorSpace) {
                    // For indexed color spaces, the palette size comes from the decode range. A
                    // range of 15 gives 16 entries.
                    paletteSize = Math.abs((int)colorMap.decodeRange[0]) + 1;
                }

                // Three bytes per entry, in red, green, blue order, from the color map's RGB for
                // each index.
                pal = new byte[3*paletteSize];
                int j = 0;
                byte[] color = new byte[1];
                for (int i = 0; i < paletteSize; i++) {
                    color[0] = (byte) i;
                    GfxRGB rgb = colorMap.getRGB(color);
                    pal[j++] = (byte) (GfxColor.colToByte(rgb.r) & 0xFF);
                    pal[j++] = (byte) (GfxColor.colToByte(rgb.g) & 0xFF);
                    pal[j++] = (byte) (GfxColor.colToByte(rgb.b) & 0xFF);
                }
            }
            PNGWriter writer = new PNGWriter(w, h, bpp, nComps);
            // The output buffer starts at the input size plus room for the PNG headers and chunk
            // overhead.
            bytesWriter = new ByteArrayOutputStream(data.length + 1024);

            writer.writePNG(new DataOutputStream(bytesWriter), data, data.length, true, pal, null, false, false);
            rgbData = bytesWriter.toByteArray();

            if (rgbData != null) {
                // Passthrough encoding of PNG image
                eimg = new EncodedImage(rgbData, w, h, dstWidth, dstHeight, true);
            }
        }
        catch (IOException | OutOfMemoryError e) {
        }

        return eimg;
    }

    /**
     * Make an encoded image from a Flate stream.
     *
     * @return An encoded PNG image.
     */
    public EncodedImage makeEncodedImageFromFlate(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Handles FastFlateStream images. One-bit gray goes to the binary builder and four
        // components go to the CMYK builder. Palette images at 2, 4 and 8 bits and 8-bit RGB are
        // subsampled here by keeping every scaleFactor-th row and column.
        EncodedImage eimg = null;
        int minRed = 0, maxRed = 0, minGreen = 0, maxGreen = 0, minBlue = 0, maxBlue = 0;
        int lastProgress = 0;

        int bitsPerComp = colorMap.getBits();
        int numPixelComps = colorMap.getNumPixelComps();

        // One-bit single-component data is downsampled to gray levels by the shared binary
        // routine.
        if (bitsPerComp == 1 && numPixelComps == 1) {
            eimg = makeBinaryEncodedImageFromStream(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
        }
        // CMYK flate stream
        else if (numPixelComps == 4) {
            // Four-component data needs its own CMYK to RGB conversion and predictor handling.
            eimg = makeEncodedImageFromCMYKFlate(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
        }
        // other flate stream
        else {

            // bytes per scanline
            int dataLineWidth = ((w * numPixelComps*bitsPerComp + 7) / 8);

            // dataW and dataH start at the full size and are replaced by the subsampled size in
            // the branches that build a bitmap.
            int dataW = w;
            int dataH = h;

            try {
                FastFlateStream s = (FastFlateStream) str;
                s.reset();

                Bitmap flateBmp = null;
                // The larger of the two destination values becomes the subsampling step. For
                // example, dstWidth 2 and dstHeight 1 keep every second row and column.
                int scaleFactor = Math.max(dstWidth, dstHeight);

                // single component image
                if (numPixelComps == 1) {
                    // default encoding mapped colors
                    int paletteSize = 1 << bitsPerComp;

                    // additional check for indexed color space with large palette
                    GfxColorSpace cs = colorMap.getColorSpace();
                    if (cs instanceof GfxIndexedColorSpace) {
                        paletteSize = Math.abs((int)colorMap.decodeRange[0]) + 1;
                    }

                    int palette[] = new int[paletteSize];
                    byte[] color = new byte[1];
                    for (int i = 0; i < paletteSize; ++i) {
                        color[0] = (byte) i;
                        GfxRGB rgb = colorMap.getRGB(color);

                        int pixRed = GfxColor.colToByte(rgb.r) & 0xFF;
                        int pixGreen = GfxColor.colToByte(rgb.g) & 0xFF;
                        int pixBlue = GfxColor.colToByte(rgb.b) & 0xFF;
                        palette[i] = (pixRed << 16) | (pixGreen << 8) | pixBlue;
                    }
                    // Palettes are padded to 2^bits entries, so any sample value indexes a valid
                    // entry. With an indexed hival of 9 at 4 bits, entries 10..15 repeat entry 9.
                    palette = padPalette(palette, 1 << bitsPerComp);

                    // here we make the gray or palette image
                    if (bitsPerComp == 8 || bitsPerComp == 4 || bitsPerComp == 2) {
                        // Rounded-up output size. For example, w = 101 with a step of 2 gives 51
                        // columns.
                        dataW = (w + scaleFactor - 1) / scaleFactor;
                        dataH = (h + scaleFactor - 1) / scaleFactor;
                        int[] line = new int[dataW];

                        flateBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);

                        int lineNo = 0;
                        byte[] dataBuff = new byte[dataLineWidth+1];
                        // Number of source samples passed over after each kept one.
                        int skip = scaleFactor - 1;

                        for (int y = 0; y < h; ++y) {

                            // Every source row is read, kept or not, so the stream stays aligned
                            // on row boundaries.
                            s.read(dataBuff, 0, dataLineWidth);

                            if (y % scaleFactor == 0) {
                                int xOut = 0;
                                int idx = 0;

                                if (bitsPerComp == 8) {
                                    // Without the TIFF predictor, each byte is a palette index.
                                    // The kept sample is read, then skip bytes are passed over.
                                    if (s.predictor != 2) {
                                        for (int x = 0; x < dataW; ++x) {
                                            line[xOut++] = palette[dataBuff[idx++] & 0xFF] + 0xFF000000;
                                            idx += skip;
                                        }
                                    }
                                    // TIFF predictor: accumulate the skipped samples
                                    else {
                                        // With TIFF predictor 2, each byte is a difference from
                                        // the previous sample, so skipped bytes still have to be
                                        // summed. For bytes 10, 5, 3 at a step of 2, pixel 0 is 10
                                        // and pixel 1 is 10 + 5 + 3 = 18.
                                        int acc = dataBuff[idx++];
                                        line[xOut++] = palette[acc & 0xFF] + 0xFF000000;
                                        int limit = idx + skip;
                                        for (int x = 1; x < dataW; ++x) {
                                            while (idx <= limit) {
                                                acc += dataBuff[idx++];
                                            }
                                            line[xOut++] = palette[acc & 0xFF] + 0xFF000000;
                                            limit = idx + skip;
                                        }
                                    }
                                }
                                else if (bitsPerComp == 4) {
                                    // Two samples per byte, high nibble first. The skip loop moves
                                    // the nibble position and loads a new byte whenever it reaches
                                    // a high nibble. At a step of 2, the high nibbles of
                                    // successive bytes are kept.
                                    byte b = 0;
                                    boolean highNibble = true;
                                    for (int x = 0; x < dataW; ++x) {
                                        if (highNibble) {
                                            b = dataBuff[idx++];
                                            line[xOut++] = palette[b >>> 4 & 0xF] + 0xFF000000;
                                            highNibble = false;
                                        }
                                        else {
                                            line[xOut++] = palette[b & 0xF] + 0xFF000000;
                                            highNibble = true;
                                        }

                                        // skip pixels
                                        for (int u = skip; u > 0; --u) {
                                            if (highNibble) {
                                                b = dataBuff[idx++];
                                            }
                                            highNibble = !highNibble;
                                        }
                                    }
                                }
                                else if (bitsPerComp == 2) {
                                    byte b = 0;
                                    // phase counts which 2-bit field of the current byte comes
                                    // next, from the top bits down. A new byte is loaded when
                                    // phase returns to 0, both when painting and while skipping.
                                    int phase = 0;
                                    for (int x = 0; x < dataW; ++x) {
                                        switch (phase) {
                                            case 0:
                                                b = dataBuff[idx++];
                                                line[xOut++] = palette[b >>> 6 & 3] + 0xFF000000;
                                                phase++;
                                                break;
                                            case 1:
                                                line[xOut++] = palette[b >>> 4 & 3] + 0xFF000000;
                                                phase++;
                                                break;
                                            case 2:
                                                line[xOut++] = palette[b >>> 2 & 3] + 0xFF000000;
                                                phase++;
                                                break;
                                            default:
                                                line[xOut++] = palette[b & 3] + 0xFF000000;
                                                phase = 0;
                                                break;
                                        }

                                        // skip pixels
                                        for (int u = skip; u > 0; --u) {
                                            if (phase == 0) {
                                                b = dataBuff[idx++];
                                            }
                                            phase = (phase + 1) & 3;
                                        }
                                    }
                                }

                                // here we paint one scaled line for 8, 4 or 2 bit
                                flateBmp.setPixels(line, 0, dataW, 0, lineNo, dataW, 1);
                                // lineNo counts output rows, advancing only on kept source rows.
                                ++lineNo;
                            }

                            // report progress every 8 lines
                            if (y % 8 == 0) {
                                // Checked every 8 source rows. On cancellation the bitmap is
                                // recycled, and the null bitmap makes the method return null.
                                lastProgress = updateProgress(observer, y, h, lastProgress, progressBase, progressFactor);
                                if (observer != null && observer.pdfCancelled()) {
                                    flateBmp.recycle();
                                    flateBmp = null;
                                    break;
                                }
                            }
                        }
                    }
                } // end single component image processing
                // three-component image
                else if (numPixelComps == 3 && bitsPerComp == 8) {

                    // Eight-bit RGB is subsampled with the same step as the palette case.
                    dataW = (w + scaleFactor - 1) / scaleFactor;
                    dataH = (h + scaleFactor - 1) / scaleFactor;
                    int[] line = new int[dataW];

                    // Without a color key, an opaque RGB_565 bitmap is used. With one, ARGB_4444
                    // keeps alpha, and the six entries are read as min/max pairs for red, green
                    // and blue.
                    if (maskColors == null) {
                        flateBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);
                    }
                    // track which colors to make transparent
                    else {
                        flateBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.ARGB_4444);

                        minRed   = maskColors[0];
                        maxRed   = maskColors[1];
                        minGreen = maskColors[2];
                        maxGreen = maskColors[3];
                        minBlue  = maskColors[4];
                        maxBlue  = maskColors[5];
                    }

                    // DeviceN with CMYK alternate needs inverted colors
                    GfxColorSpace cs = colorMap.getColorSpace();
                    // For DeviceN with a CMYK alternate, the RGB bits are flipped with XOR. For
                    // example, 0xFF102030 becomes 0xFFEFDFCF.
                    boolean bInvert = cs instanceof GfxDeviceNColorSpace
                                    && ((GfxDeviceNColorSpace)cs).getAlt() instanceof GfxDeviceCMYKColorSpace;

                    byte[] saveLine = new byte[dataLineWidth];
                    int lineNo = 0;
                    // Bytes to pass over after each kept pixel; at a step of 2 that is 3 bytes.
                    int skipBytes = numPixelComps * (scaleFactor-1);

                    for (int y = 0; y < h; ++y) {
                        int xOut = 0;
                        Arrays.fill(line, 0);
                        // The row is read every time, even when it will not be painted, so the
                        // stream stays in step.
                        s.read(saveLine, 0, dataLineWidth);

                        if (y % scaleFactor == 0) {
                            int pos = 0;

                            // no color mask
                            if (maskColors == null) {
                                // Predictor values below 2 mean plain samples, so each kept pixel
                                // is read from three bytes directly.
                                if (s.predictor < 2) {
                                    for (int x = 0; x < dataW; ++x) {

                                        int pixRed   =  saveLine[pos++] & 0xFF;
                                        int pixGreen =  saveLine[pos++] & 0xFF;
                                        int pixBlue  =  saveLine[pos++] & 0xFF;

                                        int ic = 0xFF000000 | (pixRed << 16) & 0xFF0000
                                                            | (pixGreen << 8) & 0xFF00
                                                            | pixBlue & 0xFF;

                                        if (bInvert) {ic ^= 0x00FFFFFF;}
                                        line[xOut++] = ic;

                                        pos += skipBytes;
                                    }
                                }
                                // TIFF predictor for 24 bit image
                                else if (s.predictor == 2) {
                                    // accumulate values
                                    int a1  = 0, a2 = 0, a3 = 0;
                                    // The sums a1..a3 carry across the row, and limit marks the
                                    // last byte position to add before the next kept pixel.
                                    int limit = 0;

                                    for (int x = 0; x < dataW; ++x) {

                                        // At a step of 2, the first pixel adds bytes 0..2. limit
                                        // then becomes 6, so bytes 3..8 are added, covering the
                                        // skipped pixel and the kept pixel.
                                        while (pos <= limit) {
                                            a1 += saveLine[pos++];
                                            a2 += saveLine[pos++];
                                            a3 += saveLine[pos++];
                                        }

                                        int ic = 0xFF000000 | (a1 << 16) & 0xFF0000
                                                            | (a2 << 8) & 0xFF00
                                                            | a3 & 0xFF;

                                        if (bInvert) {ic ^= 0x00FFFFFF;}
                                        line[xOut++] = ic;

                                        limit = pos + skipBytes;
                                    }
                                }
                            }

                            // color key mask
                            else if (s.predictor < 2) {
                                for (int x = 0; x < dataW; ++x) {
                                    int pixRed    = saveLine[pos++] & 0xFF;
                                    int pixGreen  = saveLine[pos++] & 0xFF;
                                    int pixBlue   = saveLine[pos++] & 0xFF;

                                    int ic = 0xFF000000 | (pixRed << 16) & 0xFF0000
                                                        | (pixGreen << 8) & 0xFF00
                                                        | pixBlue & 0xFF;

                                    // check for color mask
                                    if (pixRed >= minRed && pixRed <= maxRed
                                    && pixGreen >= minGreen && pixGreen <= maxGreen
                                    && pixBlue >= minBlue && pixBlue <= maxBlue) {
                                        // A pixel whose three components all fall inside their key
                                        // ranges loses its alpha and becomes transparent.
                                        ic &= 0x00FFFFFF;
                                    }
                                    line[xOut++] = ic;

                                    pos += skipBytes;
                                }
                            }
                            // TIFF predictor for 24 bit image
                            else if (s.predictor == 2) {
                                // accumulate values
                                int a1  = 0, a2 = 0, a3 = 0;
                                int limit = 0;

                                for (int x = 0; x < dataW; ++x) {

                                    while (pos <= limit) {
                                        a1 += saveLine[pos++];
                                        a2 += saveLine[pos++];
                                        a3 += saveLine[pos++];
                                    }

                                    int ic = 0xFF000000 | (a1 << 16) & 0xFF0000
                                                        | (a2 << 8) & 0xFF00
                                                        | a3 & 0xFF;

                                    // check for color mask
                                    if ((a1 & 0xFF) >= minRed && (a1 & 0xFF) <= maxRed
                                            && (a2 & 0xFF) >= minGreen && (a2 & 0xFF) <= maxGreen
                                            && (a3 & 0xFF) >= minBlue && (a3 & 0xFF) <= maxBlue) {
                                        ic &= 0x00FFFFFF;
                                    }
                                    line[xOut++] = ic;

                                    limit = pos + skipBytes;
                                }
                            }
                        }

                        // n-th line is enough to paint
                        if (y % scaleFactor == 0) {
                            // Only every scaleFactor-th source row is written, at the next output
                            // row.
                            flateBmp.setPixels(line, 0, dataW, 0, lineNo, dataW, 1);
                            ++lineNo;
                        }

                        // report progress every 8 lines
                        if (y % 8 == 0) {
                            lastProgress = updateProgress(observer, y, h, lastProgress, progressBase, progressFactor);

                            if (observer != null && observer.pdfCancelled()) {
                                flateBmp.recycle();
                                flateBmp = null;
                                break;
                            }
                        }
                    }
                    // end 24-bit image section
                }

                // The stream is closed after the loop, including after a cancellation.
                s.close();

                if (flateBmp != null) {
                    // The cmp size uses the same rounding as the CCITT builder: width rounded up,
                    // height rounded down with a floor of 1.
                    int cmpImageWidth = (int) Math.ceil((float) dstWidth / scaleFactor);
                    int cmpImageHeight = Math.max(dstHeight / scaleFactor, 1);

                    eimg = new EncodedImage(flateBmp, Bitmap.CompressFormat.PNG, CMP_QUALITY, dataW, dataH, cmpImageWidth, cmpImageHeight, true);
                }
            }
            catch (IllegalArgumentException
                 | OutOfMemoryError
                 | IOException e) {
            }
        }

        return eimg;
    }


    /**
     * Make an encoded image from a CMYK Flate stream.
     *
     * @return An encoded PNG image.
     */
    public EncodedImage makeEncodedImageFromCMYKFlate(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Converts four-component Flate data to RGB. Each channel is 255 minus the component minus
        // black, clamped at 0. Handles plain data, TIFF predictor 2, and PNG predictors at 8, 4
        // and 1 bits per component, with optional color key masks, and subsamples by max(dstWidth,
        // dstHeight).
        EncodedImage eimg = null;
        // running sums for 1 bit per component PNG data with an odd number of columns
        int accC = 0, accM = 0, accY = 0, accK = 0;
        // Color key ranges for C, M, Y and K, read in pairs from maskColors when it is non-null.
        int minC = 0, maxC = 0, minM = 0, maxM = 0, minY = 0, maxY = 0, minK = 0, maxK = 0;
        int lastProgress = 0;

        int bpp = colorMap.getBits();
        int nComps = colorMap.getNumPixelComps();

        FastFlateStream s = (FastFlateStream) str;

        // Plain and TIFF data is handled as 8 bits per component. With PNG predictors, the
        // stream's own bitsPerComponent decides how the bytes are grouped.
        int bpc = 8;
        int columns = s.columns;

        // bytes per scan line
        int dataLineWidth = ((w * nComps*bpp + 7) / 8);

        try {
            // Only predictor values of 10 or more switch to the stream's bit depth.
            if (s.predictor >= 10) {bpc = s.bitsPerComponent;}

            // Bytes of one predictor row: columns * 4 components * bpc / 8, rounded. For example,
            // 10 columns at 4 bits give 20 bytes.
            int rowDataLen = (columns * bpc + 1) / 2;
            // A packed 1-bit row is one tag byte plus half a byte per column, rounded up; 7
            // columns give 5 bytes.
            int packedRowLen = 1 + (columns + 1) / 2;
            // Starting at the row end forces the first access in the odd-column branch to read a
            // fresh packed row.
            int packedPos = packedRowLen;

            s.reset();

            // The same subsampling step is used for columns and rows.
            int scaleFactor = Math.max(dstWidth, dstHeight);
            int dataW = (w + scaleFactor - 1) / scaleFactor;
            int dataH = (h + scaleFactor - 1) / scaleFactor;
            int[] line = new int[dataW];

            Bitmap flateBmp;
            if (maskColors == null) {
                flateBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);
            }
            // track which colors to make transparent
            else {
                flateBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.ARGB_4444);

                minC = maskColors[0];
                maxC = maskColors[1];
                minM = maskColors[2];
                maxM = maskColors[3];
                minY = maskColors[4];
                maxY = maskColors[5];
                minK = maskColors[6];
                maxK = maskColors[7];
            }

            // Sixteen spare bytes beyond the row width allow the reads of readLen bytes below,
            // which can exceed dataLineWidth.
            byte[] dataBuff = new byte[dataLineWidth + 16];
            int lineNo = 0;
            // Bytes passed over after each kept pixel, four per skipped pixel.
            int skipBytes = nComps * (scaleFactor - 1);

            for (int y = 0; y < h; ++y) {
                int xOut = 0;
                Arrays.fill(line, 0);

                if (maskColors == null) {
                    if (s.predictor < 2) {
                        // Each source row is read whether or not it is painted.
                        s.read(dataBuff, 0, dataLineWidth);
                        if (y % scaleFactor == 0) {
                            int pos = 0;
                            for (int x = 0; x < dataW; ++x) {
                                int c  = dataBuff[pos++] & 0xFF;
                                int m  = dataBuff[pos++] & 0xFF;
                                int yl = dataBuff[pos++] & 0xFF;
                                int k  = dataBuff[pos++] & 0xFF;

                                int pix = 0xFF000000;
                                int r;
                                // Red is 255 - C - K and is added only when positive, which clamps
                                // it at 0. C 100 with K 50 gives 105; C 200 with K 100 gives 0.
                                if ((r = 255 - c - k) > 0) {
                                    pix += r << 16;
                                }
                                int g;
                                if ((g = 255 - m - k) > 0) {
                                    pix += g << 8;
                                }
                                int b;
                                if ((b = 255 - yl - k) > 0) {
                                    pix += b;
                                }
                                line[xOut++] = pix;
                                pos += skipBytes;
                            }
                        }
                    }
                    // TIFF predictor
                    else if (s.predictor == 2) {
                        // Same difference summing as the RGB TIFF path, with four running sums per
                        // pixel.
                        s.read(dataBuff, 0, dataLineWidth);
                        if (y % scaleFactor == 0) {
                            int pos = 0;
                            int a1 = 0, a2 = 0, a3 = 0, a4 = 0;
                            int limit = 0;
                            for (int x = 0; x < dataW; ++x) {
                                while (pos <= limit) {
                                    a1 += dataBuff[pos++];
                                    a2 += dataBuff[pos++];
                                    a3 += dataBuff[pos++];
                                    a4 += dataBuff[pos++];
                                }
                                int c  = a1 & 0xFF;
                                int m  = a2 & 0xFF;
                                int yl = a3 & 0xFF;
                                int k  = a4 & 0xFF;

                                int pix = 0xFF000000;
                                int r;
                                if ((r = 255 - c - k) > 0) {
                                    pix += r << 16;
                                }
                                int g;
                                if ((g = 255 - m - k) > 0) {
                                    pix += g << 8;
                                }
                                int b;
                                if ((b = 255 - yl - k) > 0) {
                                    pix += b;
                                }
                                line[xOut++] = pix;
                                limit = pos + skipBytes;
                            }
                        }
                    }
                    // PNG predictors
                    else {
                        // A PNG predictor row is the data plus one tag byte. Four-bit data reads
                        // one more byte, and 1-bit data reads eight packed rows at once; for
                        // example, 10 columns give (1 + 5) * 8 = 48 bytes.
                        int readLen = dataLineWidth + 1;
                        if (bpc == 4) {
                            readLen = dataLineWidth + 2;
                        } else if (bpc == 1) {
                            // Eight packed rows are read together for 1-bit data with an even
                            // column count.
                            readLen = (1 + (columns * 4 + 7) / 8) * 8;
                        }

                        // With 1 bit per component and an odd column count, packed rows do not
                        // line up with image rows. Rows are read on demand, and packedPos and the
                        // four sums carry over between image rows.
                        if (bpc == 1 && columns % 2 == 1) {
                            // Rows that will not be painted still run the loop so the stream
                            // position and sums stay correct.
                            boolean paint = y % scaleFactor == 0;
                            int limit = packedPos;
                            for (int x = 0; x < dataW; ++x) {
                                while (packedPos <= limit) {
                                    // When the position reaches the end of a packed row, the next
                                    // row is read. Its first data byte starts the sum fresh, and
                                    // later bytes add to the previous component's sum.
                                    if (packedPos == packedRowLen) {
                                        s.read(dataBuff, 0, packedRowLen);
                                        // packedPos jumps back from packedRowLen to 1, so limit
                                        // moves back by the same amount to keep the same distance
                                        // still to consume.
                                        limit -= packedRowLen - 1;
                                        packedPos = 1;
                                        accC = dataBuff[packedPos++];
                                    } else {
                                        // Each byte is a difference from the byte before it, so
                                        // cyan adds to the previous pixel's black value.
                                        accC = accK + dataBuff[packedPos++];
                                    }
                                    if (packedPos == packedRowLen) {
                                        s.read(dataBuff, 0, packedRowLen);
                                        limit -= packedRowLen - 1;
                                        packedPos = 1;
                                        accM = dataBuff[packedPos++];
                                    } else {
                                        accM = accC + dataBuff[packedPos++];
                                    }
                                    if (packedPos == packedRowLen) {
                                        s.read(dataBuff, 0, packedRowLen);
                                        limit -= packedRowLen - 1;
                                        packedPos = 1;
                                        accY = dataBuff[packedPos++];
                                    } else {
                                        accY = accM + dataBuff[packedPos++];
                                    }
                                    if (packedPos == packedRowLen) {
                                        s.read(dataBuff, 0, packedRowLen);
                                        limit -= packedRowLen - 1;
                                        packedPos = 1;
                                        accK = dataBuff[packedPos++];
                                        continue;
                                    }
                                    accK = accY + dataBuff[packedPos++];
                                }
                                if (paint) {
                                    int c  = accC & 0xFF;
                                    int m  = accM & 0xFF;
                                    int yl = accY & 0xFF;
                                    int k  = accK & 0xFF;

                                    int pix = 0xFF000000;
                                    int r;
                                    if ((r = 255 - c - k) > 0) {
                                        pix += r << 16;
                                    }
                                    int g;
                                    if ((g = 255 - m - k) > 0) {
                                        pix += g << 8;
                                    }
                                    int b;
                                    if ((b = 255 - yl - k) > 0) {
                                        pix += b;
                                    }
                                    line[xOut++] = pix;
                                }
                                // limit marks how far to consume before the next kept pixel, four
                                // components per skipped pixel.
                                limit = packedPos + skipBytes;
                            }
                        } else {
                            // One fixed-length block per image row; its first byte is a predictor
                            // tag that the loop below skips.
                            s.read(dataBuff, 0, readLen);
                            if (y % scaleFactor == 0) {
                                // skip the predictor tag byte
                                int pos = 1;
                                // End of the current predictor row inside dataBuff. When reached,
                                // the tag byte of the next row is skipped.
                                int rowEnd = pos + rowDataLen;
                                int a1 = 0, a2 = 0, a3 = 0, a4 = 0;
                                int limit = pos;
                                for (int x = 0; x < dataW; ++x) {
                                    // At 8 bits, each byte is a difference from the byte four
                                    // positions earlier, which is the same component of the
                                    // previous pixel.
                                    if (bpc == 8) {
                                        while (pos <= limit) {
                                            a1 += dataBuff[pos++];
                                            a2 += dataBuff[pos++];
                                            a3 += dataBuff[pos++];
                                            a4 += dataBuff[pos++];
                                        }
                                    } else if (bpc == 4) {
                                        // At 4 bits, each pixel takes two bytes and each byte
                                        // differs from the byte two positions earlier. At a row
                                        // end, the tag byte is skipped and the sums restart from
                                        // raw bytes.
                                        while (pos <= limit) {
                                            // Entering a new predictor row here zeroes a3 and a4,
                                            // so the next two bytes are taken as raw values.
                                            if (pos == rowEnd) {
                                                pos++;
                                                rowEnd = pos + rowDataLen;
                                                a4 = 0;
                                                a3 = 0;
                                            }
                                            a1 = a3 + dataBuff[pos++];
                                            a2 = a4 + dataBuff[pos++];
                                            if (pos == rowEnd) {
                                                pos++;
                                                rowEnd = pos + rowDataLen;
                                                a3 = dataBuff[pos++];
                                                a4 = dataBuff[pos++];
                                                continue;
                                            }
                                            a3 = a1 + dataBuff[pos++];
                                            a4 = a2 + dataBuff[pos++];
                                        }
                                    } else {
                                        // At 1 bit, each byte is a difference from the byte just
                                        // before it, chained through C, M, Y and K. A new
                                        // predictor row restarts from the raw byte.
                                        while (pos <= limit) {
                                            if (pos == rowEnd) {
                                                pos++;
                                                rowEnd = pos + rowDataLen;
                                                a1 = dataBuff[pos++];
                                            } else {
                                                a1 = a4 + dataBuff[pos++];
                                            }
                                            if (pos == rowEnd) {
                                                pos++;
                                                rowEnd = pos + rowDataLen;
                                                a2 = dataBuff[pos++];
                                            } else {
                                                a2 = a1 + dataBuff[pos++];
                                            }
                                            if (pos == rowEnd) {
                                                pos++;
                                                rowEnd = pos + rowDataLen;
                                                a3 = dataBuff[pos++];
                                            } else {
                                                a3 = a2 + dataBuff[pos++];
                                            }
                                            if (pos == rowEnd) {
                                                pos++;
                                                rowEnd = pos + rowDataLen;
                                                a4 = dataBuff[pos++];
                                                continue;
                                            }
                                            a4 = a3 + dataBuff[pos++];
                                        }
                                    }
                                    // Only the low byte of each sum is used, since PNG differences
                                    // wrap modulo 256.
                                    int c  = a1 & 0xFF;
                                    int m  = a2 & 0xFF;
                                    int yl = a3 & 0xFF;
                                    int k  = a4 & 0xFF;

                                    int pix = 0xFF000000;
                                    int r;
                                    if ((r = 255 - c - k) > 0) {
                                        pix += r << 16;
                                    }
                                    int g;
                                    if ((g = 255 - m - k) > 0) {
                                        pix += g << 8;
                                    }
                                    int b;
                                    if ((b = 255 - yl - k) > 0) {
                                        pix += b;
                                    }
                                    line[xOut++] = pix;
                                    limit = pos + skipBytes;
                                }
                            }
                        }
                    }
                }
                // color key mask
                else if (s.predictor < 2) {
                    // Color key test with plain samples; the ranges are checked against the raw
                    // CMYK values, not the converted RGB.
                    s.read(dataBuff, 0, dataLineWidth);
                    if (y % scaleFactor == 0) {
                        int pos = 0;
                        for (int x = 0; x < dataW; ++x) {
                            int c  = dataBuff[pos++] & 0xFF;
                            int m  = dataBuff[pos++] & 0xFF;
                            int yl = dataBuff[pos++] & 0xFF;
                            int k  = dataBuff[pos++] & 0xFF;

                            int pix = 0xFF000000;
                            int r;
                            if ((r = 255 - c - k) > 0) {
                                pix += r << 16;
                            }
                            int g;
                            if ((g = 255 - m - k) > 0) {
                                pix += g << 8;
                            }
                            int b;
                            if ((b = 255 - yl - k) > 0) {
                                pix += b;
                            }
                            // All four components must fall inside their ranges for the pixel to
                            // become transparent.
                            if (c >= minC && c <= maxC && m >= minM && m <= maxM && yl >= minY && yl <= maxY
                                    && k >= minK && k <= maxK) {
                                pix &= 0x00FFFFFF;
                            }
                            line[xOut++] = pix;
                            pos += skipBytes;
                        }
                    }
                }
                // color key mask with TIFF predictor
                else if (s.predictor == 2) {
                    s.read(dataBuff, 0, dataLineWidth);
                    if (y % scaleFactor == 0) {
                        int pos = 0;
                        int a1 = 0, a2 = 0, a3 = 0, a4 = 0;
                        int limit = 0;
                        for (int x = 0; x < dataW; ++x) {
                            while (pos <= limit) {
                                a1 += dataBuff[pos++];
                                a2 += dataBuff[pos++];
                                a3 += dataBuff[pos++];
                                a4 += dataBuff[pos++];
                            }
                            int c  = a1 & 0xFF;
                            int m  = a2 & 0xFF;
                            int yl = a3 & 0xFF;
                            int k  = a4 & 0xFF;

                            int pix = 0xFF000000;
                            int r;
                            if ((r = 255 - c - k) > 0) {
                                pix += r << 16;
                            }
                            int g;
                            if ((g = 255 - m - k) > 0) {
                                pix += g << 8;
                            }
                            int b;
                            if ((b = 255 - yl - k) > 0) {
                                pix += b;
                            }
                            if (c >= minC && c <= maxC && m >= minM && m <= maxM && yl >= minY && yl <= maxY
                                    && k >= minK && k <= maxK) {
                                pix &= 0x00FFFFFF;
                            }
                            line[xOut++] = pix;
                            limit = pos + skipBytes;
                        }
                    }
                }

                // Kept rows are written in order to the output bitmap.
                if (y % scaleFactor == 0) {
                    flateBmp.setPixels(line, 0, dataW, 0, lineNo, dataW, 1);
                    lineNo++;
                }

                // report progress every 8 lines
                if (y % 8 == 0) {
                    // On cancellation the bitmap is recycled and the method returns null.
                    lastProgress = updateProgress(observer, y, h, lastProgress, progressBase, progressFactor);
                    if (observer != null && observer.pdfCancelled()) {
                        flateBmp.recycle();
                        flateBmp = null;
                        break;
                    }
                }
            }

            s.close();

            if (flateBmp != null) {
                // Width rounded up and height rounded down with a floor of 1, both divided by the
                // subsampling step.
                int cmpImageWidth = (int) Math.ceil((float) dstWidth / scaleFactor);
                int cmpImageHeight = Math.max(dstHeight / scaleFactor, 1);
                eimg = new EncodedImage(flateBmp, Bitmap.CompressFormat.PNG, CMP_QUALITY, dataW, dataH, cmpImageWidth, cmpImageHeight, true);
            }
        }
        catch (IllegalArgumentException | OutOfMemoryError | IOException e) {
        }

        return eimg;
    }


    /**
     * Make an encoded image from a JBIG2 stream.
     *
     * @return An encoded PNG image.
     */
    public EncodedImage makeEncodedImageFromJBIG2(PDFObserver observer, int canvasHres, int canvasVres, boolean bMask, int dstWidth, int dstHeight, int progressBase, int progressFactor) {
        // Pixel budget for the downsampled JBIG2 image. The factor grows until the image fits or
        // reaches 4.
        final int maxPixels = 2_500_000;

        EncodedImage eimg = null;
        byte jbig2Data[] = null;
        Bitmap imgBmp = null;
        int jbig2Width = 0;
        int jbig2Height = 0;
        
        int lastProgress = 0;

        JBIG2Stream jbStr = (JBIG2Stream)str;

        try {
            // calculate a scale factor for encoded image: 2, 3 or 4
            int scaleFactor;
            // Display width at the reference resolution picks the first factor: above 320 gives 4,
            // above 210 gives 3, otherwise 2. For example, w = 600 on a 720 dpi canvas gives 250,
            // so factor 3.
            final int imgWidth = w * RESOLUTION / canvasHres;

            if (imgWidth > 320) { scaleFactor = 4; }

            else if (imgWidth > 210) { scaleFactor = 3; }

            else { scaleFactor = 2; }
            
            
            boolean done = false;
            // For example, 4000 by 3000 at factor 2 is 2000 * 1500 = 3,000,000 pixels, above the
            // budget, so factor 3 gives 1334 * 1000 and the loop stops.
            while (!done) {
                jbig2Width = (w+scaleFactor-1) / scaleFactor;
                jbig2Height = (h+scaleFactor-1) / scaleFactor;
                final int imageSize = jbig2Width * jbig2Height;
                if (scaleFactor < 4 && imageSize > maxPixels) {
                    scaleFactor++;
                } else {
                    done = true;
                }
            }
            // The stored factor is computed from the widths and rounded up. For 4000 over 1334 it
            // is (4000 + 1333) / 1334 = 3.
            minCmpImageScaleFactor = (w + jbig2Width - 1) / jbig2Width;

            int maskColor = 0;
            if (bMask) {
                maskColor = (maskColors[0] << 16) + (maskColors[1] << 8) + maskColors[2];
            }

            boolean bMyInvert = false;

            if (! bMask) {
                GfxColorSpace cs = colorMap == null ? null : colorMap.getColorSpace();

                // Zero counts as white only for indexed or gray spaces whose sample 0 maps to a
                // nonzero lookup value. With a null color map, cs is null and the test is false
                // without reading the map.
                boolean isZeroWhite = (cs instanceof GfxIndexedColorSpace
                        || cs instanceof GfxDeviceGrayColorSpace)
                        && colorMap.getLookup()[0][0] != 0;

                // The gray values are inverted unless sample 0 is white.
                bMyInvert = ! isZeroWhite;
            }

            byte[] line = new byte[jbig2Width];
            int[] buf = new int[jbig2Width];
            int[] jbig2Line = new int[jbig2Width];

            // Background per mode: the transparent mask color for stencils, opaque white for
            // inverted gray, and opaque black otherwise.
            if (bMask) {
                Arrays.fill(jbig2Line, maskColor);
            }
            else if (bMyInvert) {
                // copy white ARGB
                Arrays.fill(jbig2Line, 0xFFFFFFFF);
            }
            else {
                // copy black ARGB
                Arrays.fill(jbig2Line, 0xFF000000);
            }

            // One byte per output pixel plus 8 spare bytes. readImage fills it with downsampled
            // coverage values at the chosen factor.
            jbig2Data = new byte[jbig2Height*jbig2Width+8];
            // A result of -1 drops the buffer, so no bitmap is built and the method returns null.
            if ((jbStr.readImage(jbig2Data, 0, w, h, scaleFactor, observer, progressBase, progressFactor)) == -1) {
                jbig2Data = null;
            }

            if (jbig2Data != null) {
                // here we make the JBIG2 image
                imgBmp = Bitmap.createBitmap(jbig2Width, jbig2Height, Bitmap.Config.ARGB_4444);

                for (int y = 0; y < jbig2Height; ++y) {
                    // Each output row is copied out, and the background is copied into buf before
                    // the covered pixels are overwritten.
                    System.arraycopy(jbig2Data, y*jbig2Width, line, 0, jbig2Width);
                    System.arraycopy(jbig2Line, 0, buf, 0, jbig2Width);
                    if (bMask) {
                        for (int x = 0; x < jbig2Width; ++x) {
                            if (line[x] != 0) {
                                // The coverage value becomes the alpha over the mask color.
                                // Because line holds bytes, values of 128 or more sign-extend
                                // before the shift, but the shift by 24 keeps only the low byte in
                                // the alpha position.
                                buf[x] |= line[x] << 24;
                            }
                        }
                    }
                    // grayscale encoding
                    else if (bMyInvert) {
                        // A full coverage of 255 gives ~0x00FFFFFF = 0xFF000000, black. A coverage
                        // of 0x80 gives 0xFF7F7F7F, mid gray.
                        for (int x = 0; x < jbig2Width; x++) {
                            if (line[x] != 0) {
                                // copy 0x00RRGGBB
                                buf[x] = ~ ((line[x] & 0xFF) * 0x00010101);
                            }
                        }
                    }
                    // reverse Gray Image for inverted JBIG2
                    else {
                        // Here coverage maps directly to brightness, so covered areas are light on
                        // a black background.
                        for (int x = 0; x < jbig2Width; x++) {
                            if (line[x] != 0) {
                                // copy 0xFFRRGGBB
                                buf[x] = 0xFF000000 | ((line[x] & 0xFF) * 0x00010101);
                            }
                        }
                    }

                    imgBmp.setPixels(buf, 0, jbig2Width, 0, y, jbig2Width, 1);

                    // report progress every 8 lines
                    if (y%8 == 0) {
                        // Progress is measured against the output height. On cancellation the
                        // bitmap is recycled and null is returned.
                        lastProgress = updateProgress(observer, y, jbig2Height, lastProgress, progressBase, progressFactor);
                        if (observer != null && observer.pdfCancelled()) {
                            imgBmp.recycle();
                            imgBmp = null;
                            break;
                        }
                    }
                }

                if (imgBmp != null) {
                    // The cmp size uses the stored factor, which can differ from scaleFactor
                    // because of rounding.
                    int cmpImageWidth = (int) Math.ceil((float) dstWidth / minCmpImageScaleFactor);
                    int cmpImageHeight = Math.max(dstHeight / minCmpImageScaleFactor, 1);

                    eimg = new EncodedImage(imgBmp, Bitmap.CompressFormat.PNG, CMP_QUALITY, jbig2Width, jbig2Height, cmpImageWidth, cmpImageHeight, true);
                }
            }
        }
        catch (IllegalArgumentException e) {
        }

        return eimg;
    }

    /**
     * Make an encoded image from a JPX stream.
     *
     * The scale factor is requested from the JPX decoder, except for
     * indexed images, which are decoded at full size and subsampled here.
     * @return An encoded JPEG image.
     */
    public EncodedImage makeEncodedImageFromJPX(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Decodes a JPX stream into an RGB_565 bitmap encoded as JPEG. One-component images go
        // through a palette. Indexed images are decoded at full size and subsampled here with
        // dstWidth as the step.
        EncodedImage eimg = null;
        int palette[] = null;
        int lastProgress = 0;

        // reduction factor requested from the decoder
        int reduction = dstHeight;
        // Requested reduction follows dstHeight: 8 or more gives 8, 4..7 gives 4, and 2..3 gives
        // 2. Smaller values are passed as they are.
        if (reduction >= 8) {
            reduction = 8;
        } else if (reduction >= 4) {
            reduction = 4;
        } else if (reduction >= 2) {
            reduction = 2;
        }

        JPXStream jpxStr = (JPXStream)str;

        try {
            int bpp = colorMap.getBits();
            int nComps = colorMap.getNumPixelComps();
            // Set only for one-component indexed images; it forces a full-size decode and
            // subsampling in this method.
            boolean bSimpleColorSpace = false;

            // single component image
            if (nComps == 1) {
                // default encoding mapped colors
                int paletteSize = 1 << bpp;

                // additional check for indexed color space with large palette
                GfxColorSpace cs = colorMap.getColorSpace();
                if (cs instanceof GfxIndexedColorSpace) {
                    bSimpleColorSpace = true;
                    // The indexed palette size comes from the decode range plus one.
                    paletteSize = Math.abs((int)colorMap.decodeRange[0]) + 1;
                }

                palette = new int[paletteSize];
                byte[] tempColor = new byte[1];
                for (int i = 0; i < paletteSize; ++i) {
                    tempColor[0] = (byte) i;
                    GfxRGB jpxRGB = colorMap.getRGB(tempColor);

                    int pixRed = GfxColor.colToByte(jpxRGB.r) & 0xFF;
                    int pixGreen = GfxColor.colToByte(jpxRGB.g) & 0xFF;
                    int pixBlue = GfxColor.colToByte(jpxRGB.b) & 0xFF;
                    palette[i] = (pixRed << 16) | (pixGreen << 8) | pixBlue;
                }
                // Padding to 256 lets any 8-bit sample from the decoder index the palette.
                palette = padPalette(palette, 256);
            }

            if (bSimpleColorSpace) {
                // Indexed data is requested at full size because the color indices cannot be
                // averaged.
                reduction = 1;
            }

            // reset returns the reduction the decoder will apply; dataW and dataH below are
            // divided by it.
            int layer = jpxStr.reset(reduction, bSimpleColorSpace, observer);

            if (bSimpleColorSpace) {
                // For indexed images, dstWidth replaces the decoder reduction as the subsampling
                // step for both rows and columns.
                layer = dstWidth;
            }

            // The decoder reports its own minimum scale factor, which is stored for the cmp size
            // logic.
            minCmpImageScaleFactor = jpxStr.getMinScaleFactor();
            int dataW = (w + layer-1) / layer;
            int dataH = (h + layer-1) / layer;

            // Sized to the full width so a full-size indexed row fits before it is subsampled in
            // place.
            int[] line = new int[w];
            Bitmap jpxBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);

            int invalidLines = 0;

            for (int y = 0; y < dataH; ++y) {

                // A failed row read drops the whole bitmap, so the method returns null.
                if (! jpxStr.readLine(line, observer)) {
                    invalidLines++;

                    jpxBmp.recycle();
                    jpxBmp = null;
                    break;
                }

                // Color Image
                if (jpxStr.nComps >= 3) {
                    // Color rows are written as the decoder returns them, without palette mapping.
                    jpxBmp.setPixels(line, 0, dataW, 0, y, dataW, 1);
                }
                // single component image
                else if (jpxStr.nComps == 1) {

                    // For indexed images with a step above 1, every layer-th sample of the row is
                    // kept and the next layer - 1 rows are read and discarded.
                    if (bSimpleColorSpace && layer != 1) {

                        int n = 0;
                        for (int x=0; x < dataW; ++x) {
                            // Writing in place is possible because the read index n = x * layer
                            // never falls behind the write index x.
                            line[x] = palette[line[n] & 0xFF] + 0xFF000000;
                            n += layer;
                        }
                        jpxBmp.setPixels(line, 0, dataW, 0, y, dataW, 1);

                        // discard the subsampled lines
                        for (int u = 0; u < layer-1 && invalidLines < h; ++u) {

                            // A failure while discarding rows also drops the bitmap. invalidLines
                            // stops the discard loop once it reaches h.
                            if (! jpxStr.readLine(line, observer)) {
                                invalidLines++;

                                jpxBmp.recycle();
                                jpxBmp = null;
                                break;
                            }
                        }
                    }
                    // paint a Gray image
                    else {
                        for (int x=0; x < dataW; ++x) {
                            // One-component rows without subsampling map each sample through the
                            // padded palette and add opaque alpha.
                            line[x] = palette[line[x] & 0xFF] + 0xFF000000;
                        }
                        jpxBmp.setPixels(line, 0, dataW, 0, y, dataW, 1);
                    }
                }

                // report progress every 8 lines
                if (y % 8 == 0) {
                    // Checked every 8 output rows; on cancellation the bitmap is recycled.
                    lastProgress = updateProgress(observer, y, dataH, lastProgress, progressBase, progressFactor);
                    if (observer != null && observer.pdfCancelled()) {
                        jpxBmp.recycle();
                        jpxBmp = null;
                        break;
                    }
                }
            }

            jpxStr.close();
            // Clearing the local after closing keeps the finally block from closing the stream a
            // second time.
            jpxStr = null;

            if (jpxBmp != null) {
                // The cmp width is rounded up from dstWidth / layer, and the cmp height is fixed
                // at 1.
                int cmpImageWidth = (int) Math.ceil((float) dstWidth / layer);
                int cmpImageHeight = 1;

                eimg = new EncodedImage(jpxBmp, Bitmap.CompressFormat.JPEG, CMP_QUALITY, dataW, dataH, cmpImageWidth, cmpImageHeight, true);
            }
        }
        catch (Exception e) {
        }
        // OutOfMemoryError is an Error
        catch (Error e)
        {}
        finally {
            if (jpxStr != null) {jpxStr.close();}
        }

        return eimg;
    }


    /**
     * Make an encoded image from a stream.
     *
     * Special handling for binary streams.
     * @return An encoded PNG image.
     */
    public EncodedImage makeEncodedImageFromStream(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Reads raw samples from any other stream type and wraps them in a PNG built with
        // PNGWriter. A palette is added for one-component data, and 1-bit gray is handed to the
        // binary downsampler.
        EncodedImage eimg = null;
        int lastProgress = 0;

        int bpp = colorMap.getBits();
        int nComps = colorMap.getNumPixelComps();

        // One-bit single-component data is downsampled to gray rather than written as a full-size
        // PNG.
        if (bpp == 1 && nComps == 1) {
            eimg = makeBinaryEncodedImageFromStream(observer, canvasHres, canvasVres, dstWidth, dstHeight, progressBase, progressFactor);
        }
        else {
            // get scan line encoded buffer size
            int dataW = ((w * nComps*bpp + 7) / 8);
            // Row width in bytes, padded to whole bytes, times the full height gives the raw
            // buffer size.
            int dataH = h;
            int totalSize = dataW * dataH;

            // Images above the k24bit limit are refused before any allocation.
            if (totalSize > k24bit) {
                return null;
            }

            byte[] data = null;

            try {
                data = new byte[totalSize];
                str.reset();

                int i = 0;
                // The loop reads dataW bytes for each of the dataH rows, filling the whole buffer.
                for (int y = 0; y < dataH; ++y) {
                    for (int x = 0; x < dataW; ++x) {
                        // getChar returns an int; narrowing to byte turns an end-of-stream value
                        // of -1 into 0xFF.
                        int c = str.getChar();
                        data[i++] = (byte)c;
                    }

                    // report progress every 8 lines
                    if (y%8 == 0) {
                        lastProgress = updateProgress(observer, y, dataH, lastProgress, progressBase, progressFactor);

                        // Cancellation discards the data, so no PNG is written and null is
                        // returned.
                        if (observer != null && observer.pdfCancelled()) {
                            data = null;
                            break;
                        }
                    }
                }

                str.close();
            }
            catch (OutOfMemoryError | IllegalArgumentException e) {
                // A failed allocation or read leaves data null, which skips the PNG step.
                data = null;
            }

            if (data != null) {
                try {
                    // PNGWriter receives the full size, the bit depth and the component count, and
                    // writes the rows without subsampling.
                    PNGWriter writer = new PNGWriter(w, h, bpp, nComps);

                    ByteArrayOutputStream bytesWriter = new ByteArrayOutputStream(1024);
                    DataOutputStream out = new DataOutputStream(bytesWriter);

                    byte[] pal = null;
                    // The palette is built as in the Flate predictor path: 16 entries for 4 bits,
                    // 2 for 1 bit, 256 otherwise, or hival plus one for indexed spaces.
                    if (nComps == 1) {

                        int paletteSize;
                        if (bpp == 4) {
                            paletteSize = 16;
                        }
                        else if (bpp == 1) {
                            paletteSize = 2;
                        }
                        else {
                            paletteSize = 256;
                        }

                        // additional check for indexed color space with large palette
                        GfxColorSpace cs = colorMap.getColorSpace();
                        if (cs instanceof GfxIndexedColorSpace) {
                            paletteSize = Math.abs((int)colorMap.decodeRange[0]) + 1;
                        }

                        pal = new byte[3*paletteSize];
                        int j = 0;
                        byte[] c = new byte[1];
                        for (int i = 0; i < paletteSize; ++i) {
                            c[0] = (byte) i;
                            GfxRGB rgb = colorMap.getRGB(c);
                            pal[j++] = (byte) (GfxColor.colToByte(rgb.r) & 0xFF);
                            pal[j++] = (byte) (GfxColor.colToByte(rgb.g) & 0xFF);
                            pal[j++] = (byte) (GfxColor.colToByte(rgb.b) & 0xFF);
                        }
                    }
                    // The false flags mark the data as raw rows, with no inversion.
                    writer.writePNG(out, data, data.length, false, pal, null, false, false);

                    byte[] rgbData = bytesWriter.toByteArray();

                    // Built PNG bytes are marked false, so they are not treated as passthrough
                    // data.
                    eimg = new EncodedImage(rgbData, w, h, dstWidth, dstHeight, false);
                }
                catch (IllegalArgumentException | IOException | OutOfMemoryError e) {
                    eimg = null;
                }
            }
        }

        return eimg;
    }

    /**
     * Make a B&W encoded image from a 1 bit per pixel stream.
     *
     * The image is downsampled to gray levels.
     * @return An encoded PNG image.
     */
    public EncodedImage makeBinaryEncodedImageFromStream(PDFObserver observer, int canvasHres, int canvasVres, int dstWidth, int dstHeight, int progressBase, int progressFactor) {

        // Downsamples 1-bit data into an RGB_565 gray bitmap. Each block of scaleFactorX by
        // scaleFactorY source pixels is summed into one cell, and the sum is mapped through a
        // 256-entry color table running from the light to the dark color of the image.
        EncodedImage eimg = null;
        int lastProgress = 0;

        // bytes per input line
        int inpW = (w + 7) / 8;

        try {
            // JBIG2 streams need the observer at reset; the other streams use the plain reset.
            if (str instanceof JBIG2Stream) {
                ((JBIG2Stream)str).reset(observer);
            }
            else {
                str.reset();
            }

            // calculate the ratio between physical and display resolution for encoded image
            int dispW = (w*RESOLUTION) / canvasHres;
            // dispH is the height in hundredths of an inch at the canvas resolution.
            int dispH = (100*h) / canvasVres;
            // and its aspect ratio
            int ratio;
            // ratio is about 100 times width over height. For w = 2000, h = 500 and 200 dpi both
            // ways, dispH is 250 and ratio is 100 * 1000 / 250 = 400, which counts as a wide
            // image.
            if (dispH > 0) {
                ratio = (100*(100 * w / canvasHres)) / dispH;
            }
            else {
                ratio = 100;
            }

            int scaleFactorX = 2;
            int scaleFactorY = 2;

            // The display width picks the factor: above 320 gives 4, above 210 gives 3, otherwise
            // 2.
            if (dispW > 320) {
                scaleFactorX = 4;
                scaleFactorY = 4;
            }
            else if (dispW > 210) {
                scaleFactorX = 3;
                scaleFactorY = 3;
            }

            // keep vertical resolution for wide images
            if (scaleFactorX == 2 && ratio > 150) {
                // Wide images at factor 2 keep every row, so the gray sums cover single rows.
                scaleFactorY = 1;
            }

            // Both factors are capped at dstHeight. A dstHeight of 1 sets both to 1, which selects
            // the full-resolution black and white path below.
            if (scaleFactorX > dstHeight) {scaleFactorX = dstHeight;}
            if (scaleFactorY > dstHeight) {
                scaleFactorY = dstHeight;
            }

            // Output size rounded up. For example, w = 101 at factor 2 gives 51 columns.
            int dataW = (w+scaleFactorX - 1) / scaleFactorX;
            int dataH = (h+scaleFactorY - 1) / scaleFactorY;
            // Stored as the rounded-up ratio of the source width to the output width.
            minCmpImageScaleFactor = (w + dataW - 1) / dataW;

            // gray level sums of the current output line
            int[] grayLine = new int[dataW + 7];
            // Bit mask of the valid pixels in the last input byte. For w = 10, w & 7 is 2, giving
            // 0xC0; when w is a multiple of 8 the mask is all ones.
            byte inputLastBytes = (byte)(0xFF << ((w & 7) == 0 ? 0 : 8 - (w & 7)));

            int[] line = new int[dataW + 7];
            Bitmap flateBmp = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);

            // A nonzero low decode value means set bits are dark.
            boolean inverse = colorMap.decodeLow[0] != 0;
            int minRed = 0, maxRed = 0xFF, minGreen = 0, maxGreen = 0xFF, minBlue = 0, maxBlue = 0xFF;

            GfxColorSpace cs = colorMap.getColorSpace();
            // For indexed spaces, the colors of indices 0 and 1 bound the gray ramp. If index 1 is
            // darker in any channel, the bit meaning is flipped.
            if (cs instanceof GfxIndexedColorSpace) {

                byte[] c = new byte[1];
                c[0] = 0;
                GfxRGB rgb = colorMap.getRGB(c);
                minRed = GfxColor.colToByte(rgb.r) & 0xFF;
                minGreen = GfxColor.colToByte(rgb.g) & 0xFF;
                minBlue = GfxColor.colToByte(rgb.b) & 0xFF;

                c[0]=1;
                rgb = colorMap.getRGB(c);
                maxRed = GfxColor.colToByte(rgb.r) & 0xFF;
                maxGreen = GfxColor.colToByte(rgb.g) & 0xFF;
                maxBlue = GfxColor.colToByte(rgb.b) & 0xFF;

                // This flip affects inverse; the swap below then orders min and max per channel.
                if (maxRed < minRed || maxGreen < minGreen || maxBlue < minBlue) {
                    inverse = !inverse;
                }
            }

            // After the swap, each min is at most its max, so dR, dG and dB are not negative.
            if (maxRed < minRed || maxGreen < minGreen || maxBlue < minBlue) {
                int tmp = maxRed; maxRed = minRed; minRed = tmp;
                tmp = maxGreen; maxGreen = minGreen; minGreen = tmp;
                tmp = maxBlue; maxBlue = minBlue; minBlue = tmp;
            }

            // Per-channel spans of the ramp between the dark and light colors.
            int dR = maxRed - minRed;
            int dG = maxGreen - minGreen;
            int dB = maxBlue - minBlue;

            // map gray level sums to RGB
            int pixCol[] = new int[256];
            // gray image
            if (scaleFactorY != 1) {
                // A full 2x2, 3x3 or 4x4 block sums to 254 or 252. The ramp runs from the max
                // color at sum 0 to the min color near 255, so a sum of 0 gives maxRed.
                for (int v = 0; v < 252; ++v) {
                    pixCol[v] = 0xFF000000 + ((minRed+(dR*(255-v))/255) << 16)
                               + ((minGreen+(dG*(255-v))/255) << 8) + (minBlue+(dB*(255-v))/255);
                }
                // Sums of 252..255 all map to the min color, so a fully covered block is painted
                // exactly at the dark end.
                pixCol[255] = pixCol[254] = pixCol[253] = pixCol[252] = 0xFF000000 + (minRed << 16)
                                                                                   + (minGreen << 8) + minBlue;
            }
            // single line sums
            else {
                // When rows are not combined, a pair of pixels sums to at most 127. This table
                // spreads 0..127 over the full ramp by doubling, and 127 gives the min color.
                pixCol[0] = 0xFF000000 + (maxRed << 16) + (maxGreen << 8) + maxBlue;
                for (int v = 1; v < 128; ++v) {
                    pixCol[v] = 0xFF000000 + ((minRed+(dR*((127-v)*2))/255) << 16)
                               + ((minGreen+(dG*((127-v)*2))/255) << 8) + (minBlue+(dB*((127-v)*2))/255);
                }
            }

            if (str instanceof JBIG2Stream) {
                // JBIG2 bits have the opposite polarity from the other sources, so the flag is
                // flipped once more.
                inverse = !inverse;
            }

            byte[] buf = new byte[inpW];

            // pad to a whole number of output lines
            int totalInput = h;
            // The input is padded to whole blocks of rows. For h = 10 and factor 3 it becomes 12,
            // and the padding rows reuse the last row read, since buf is not refilled.
            if (h % scaleFactorY != 0) {
                totalInput += scaleFactorY - h % scaleFactorY;
            }

            int lineNo = 0;
            for (int j = 0; j < totalInput; ++j) {

                // Only real rows are read from the stream; padding rows keep the previous buf
                // contents.
                if (j < h) {
                    str.read(buf, 0, inpW);

                    // apply bit mask to last input byte to eliminate gap pixels
                    if (inputLastBytes != 0) {
                        // If the valid bits of the last byte are all clear, the gap bits are
                        // cleared; if all set, the gap bits are set. Mixed bytes are left as they
                        // are.
                        if ((buf[inpW-1] & inputLastBytes) == 0) {buf[inpW-1] &= inputLastBytes;}
                        else if ((buf[inpW-1] & inputLastBytes) == inputLastBytes) {buf[inpW-1] |= ~inputLastBytes;}
                    }
                }

                int idx = 0;
                // At factor 1, each bit becomes a black or white pixel and every row is painted.
                // The array's 7 spare entries absorb writes past the width.
                if (scaleFactorX == 1) {

                    Arrays.fill(line, 0xFFFFFFFF);
                    // When inverse is set, set bits are black; otherwise clear bits are black. A
                    // zero byte, or an all-ones byte in the other case, leaves its 8 white pixels
                    // untouched.
                    if (inverse) {
                        for (int k = 0; k < inpW; ++k) {
                            byte datt = buf[k];

                            if (datt != 0) {
                                if ((datt & 0x80) != 0) { line[idx] = 0xFF000000;}
                                if ((datt & 0x40) != 0) { line[idx+1] = 0xFF000000;}
                                if ((datt & 0x20) != 0) { line[idx+2] = 0xFF000000;}
                                if ((datt & 0x10) != 0) { line[idx+3] = 0xFF000000;}
                                if ((datt & 0x08) != 0) { line[idx+4] = 0xFF000000;}
                                if ((datt & 0x04) != 0) { line[idx+5] = 0xFF000000;}
                                if ((datt & 0x02) != 0) { line[idx+6] = 0xFF000000;}
                                if ((datt & 0x01) != 0) { line[idx+7] = 0xFF000000;}
                            }

                            idx += 8;
                        }
                    }
                    else {
                        // The non-inverted loop tests for an all-ones byte, -1, which has no black
                        // pixels.
                        for (int k = 0; k < inpW; ++k) {
                            byte datt = buf[k];

                            if (datt != -1) {
                                if ((datt & 0x80) == 0) { line[idx] = 0xFF000000;}
                                if ((datt & 0x40) == 0) { line[idx+1] = 0xFF000000;}
                                if ((datt & 0x20) == 0) { line[idx+2] = 0xFF000000;}
                                if ((datt & 0x10) == 0) { line[idx+3] = 0xFF000000;}
                                if ((datt & 0x08) == 0) { line[idx+4] = 0xFF000000;}
                                if ((datt & 0x04) == 0) { line[idx+5] = 0xFF000000;}
                                if ((datt & 0x02) == 0) { line[idx+6] = 0xFF000000;}
                                if ((datt & 0x01) == 0) { line[idx+7] = 0xFF000000;}
                            }

                            idx += 8;
                        }
                    }

                    flateBmp.setPixels(line, 0, dataW, 0, lineNo, dataW, 1);
                    lineNo++;
                }
                else {
                    if (scaleFactorX == 2) {
                        // At factor 2, each pair of bits adds 64 and 63 to one cell, so a full
                        // pair over two rows sums to 2 * 127 = 254.
                        if (inverse) {
                            for (int k = 0; k < inpW; ++k) {
                                byte datt = buf[k];

                                if (datt != 0) {
                                    // An empty byte still advances idx by 4 cells so the following
                                    // bytes land in the right place.
                                    if ((datt & 0x80) != 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x40) != 0) { grayLine[idx] += 63; }
                                    idx++;
                                    if ((datt & 0x20) != 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x10) != 0) { grayLine[idx] += 63; }
                                    idx++;
                                    if ((datt & 0x08) != 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x04) != 0) { grayLine[idx] += 63; }
                                    idx++;
                                    if ((datt & 0x02) != 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x01) != 0) { grayLine[idx] += 63; }
                                    idx++;
                                }
                                else {
                                    idx += 4;
                                }
                            }
                        }
                        else {
                            for (int k = 0; k < inpW; ++k) {
                                byte datt = buf[k];

                                if (datt != -1) {
                                    if ((datt & 0x80) == 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x40) == 0) { grayLine[idx] += 63; }
                                    idx++;
                                    if ((datt & 0x20) == 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x10) == 0) { grayLine[idx] += 63; }
                                    idx++;
                                    if ((datt & 0x08) == 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x04) == 0) { grayLine[idx] += 63; }
                                    idx++;
                                    if ((datt & 0x02) == 0) { grayLine[idx] += 64; }
                                    if ((datt & 0x01) == 0) { grayLine[idx] += 63; }
                                    idx++;
                                }
                                else {
                                    idx += 4;
                                }
                            }
                        }
                    }
                    else if (scaleFactorX == 3) {
                        // At factor 3, 3 bytes cover 8 cells, and mod gives the byte's position in
                        // that cycle. A byte at mod 0 fills cells 0 and 1 and starts cell 2; the
                        // next completes cell 2 and fills cells 3 and 4 and starts 5; the third
                        // completes 5 and fills 6 and 7.
                        int mod = 0;

                        if (inverse) {
                            for (int k = 0; k < inpW; ++k) {
                                byte datt = buf[k];

                                if (datt != 0) {
                                    if ((datt & 0x80) != 0) { grayLine[idx] += 28; }
                                    // idx moves after the bits that end a 3-pixel cell. Which bits
                                    // those are depends on mod, and an empty byte advances by 2 or
                                    // 3 cells to match.
                                    if (mod == 1) { idx++; }
                                    if ((datt & 0x40) != 0) { grayLine[idx] += 28; }
                                    if (mod == 2) { idx++; }
                                    if ((datt & 0x20) != 0) { grayLine[idx] += 28; }
                                    if (mod == 0) { idx++; }
                                    if ((datt & 0x10) != 0) { grayLine[idx] += 28; }
                                    if (mod == 1) { idx++; }
                                    if ((datt & 0x08) != 0) { grayLine[idx] += 28; }
                                    if (mod == 2) { idx++; }
                                    if ((datt & 0x04) != 0) { grayLine[idx] += 28; }
                                    if (mod == 0) { idx++; }
                                    if ((datt & 0x02) != 0) { grayLine[idx] += 28; }
                                    if (mod == 1) { idx++; }
                                    if ((datt & 0x01) != 0) { grayLine[idx] += 28; }
                                    if (mod == 2) { idx++; }
                                }
                                else if (mod == 0) {
                                    // A byte at mod 0 ends two cells and leaves the third open, so
                                    // it advances by 2. Bytes at mod 1 and 2 end three cells each.
                                    idx += 2;
                                }
                                else {
                                    idx += 3;
                                }

                                mod++;
                                if (mod == 3) { mod = 0; }
                            }
                        }
                        else {
                            for (int k = 0; k < inpW; ++k) {
                                byte datt = buf[k];

                                if (datt != -1) {
                                    if ((datt & 0x80) == 0) { grayLine[idx] += 28; }
                                    if (mod == 1) { idx++; }
                                    if ((datt & 0x40) == 0) { grayLine[idx] += 28; }
                                    if (mod == 2) { idx++; }
                                    if ((datt & 0x20) == 0) { grayLine[idx] += 28; }
                                    if (mod == 0) { idx++; }
                                    if ((datt & 0x10) == 0) { grayLine[idx] += 28; }
                                    if (mod == 1) { idx++; }
                                    if ((datt & 0x08) == 0) { grayLine[idx] += 28; }
                                    if (mod == 2) { idx++; }
                                    if ((datt & 0x04) == 0) { grayLine[idx] += 28; }
                                    if (mod == 0) { idx++; }
                                    if ((datt & 0x02) == 0) { grayLine[idx] += 28; }
                                    if (mod == 1) { idx++; }
                                    if ((datt & 0x01) == 0) { grayLine[idx] += 28; }
                                    if (mod == 2) { idx++; }
                                }
                                else if (mod == 0) {
                                    idx += 2;
                                }
                                else {
                                    idx += 3;
                                }

                                mod++;
                                if (mod == 3) { mod = 0; }
                            }
                        }
                    }
                    else if (scaleFactorX == 4) {
                        // At factor 4, each nibble feeds one cell with weights 16, 16, 16 and 15,
                        // so four full rows sum to 4 * 63 = 252.
                        if (inverse) {
                            for (int k = 0; k < inpW; ++k) {
                                byte datt = buf[k];

                                if (datt != 0) {
                                    if ((datt & 0x80) != 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x40) != 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x20) != 0) { grayLine[idx] += 16; }
                                    // The weight 15 brings each nibble to 63, which keeps a full
                                    // block within the 252 entries of the table.
                                    if ((datt & 0x10) != 0) { grayLine[idx] += 15; }
                                    idx++;
                                    if ((datt & 0x08) != 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x04) != 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x02) != 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x01) != 0) { grayLine[idx] += 15; }
                                    idx++;
                                }
                                else {
                                    idx += 2;
                                }
                            }
                        }
                        else {
                            for (int k = 0; k < inpW; ++k) {
                                byte datt = buf[k];

                                if (datt != -1) {
                                    if ((datt & 0x80) == 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x40) == 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x20) == 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x10) == 0) { grayLine[idx] += 15; }
                                    idx++;
                                    if ((datt & 0x08) == 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x04) == 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x02) == 0) { grayLine[idx] += 16; }
                                    if ((datt & 0x01) == 0) { grayLine[idx] += 15; }
                                    idx++;
                                }
                                else {
                                    idx += 2;
                                }
                            }
                        }
                    }

                    // After the last row of a block, the sums are converted to colors, written as
                    // one output row, and cleared for the next block.
                    if (j % scaleFactorY == scaleFactorY-1) {

                        // convert one line of gray data to RGB
                        for (int x=0; x < dataW; ++x) {
                            // Sums stay within the table: at most 254 for factor 2 on two rows,
                            // and 252 for factors 3 and 4.
                            line[x] = pixCol[grayLine[x]];
                        }

                        flateBmp.setPixels(line, 0, dataW, 0, lineNo, dataW, 1);
                        lineNo++;

                        // clear line cache after RGB bitmap has been made
                        Arrays.fill(grayLine, 0);
                    }
                }

                // report progress every 8 lines
                if (j%8 == 0) {
                    // Progress is measured against the source height h. On cancellation the bitmap
                    // is recycled and null is returned.
                    lastProgress = updateProgress(observer, j, h, lastProgress, progressBase, progressFactor);

                    if (observer != null && observer.pdfCancelled()) {
                        flateBmp.recycle();
                        flateBmp = null;
                        break;
                    }
                }
            }

            str.close();

            if (flateBmp != null) {
                // Both cmp values are divided by scaleFactorX; the width is rounded up and the
                // height is rounded down with a floor of 1.
                int cmpW = (int) Math.ceil((float) dstWidth / scaleFactorX);
                int cmpH = Math.max(dstHeight / scaleFactorX, 1);
                eimg = new EncodedImage(flateBmp, Bitmap.CompressFormat.PNG, CMP_QUALITY, dataW, dataH, cmpW, cmpH, true);
            }
        }
        catch (IllegalArgumentException | IOException | OutOfMemoryError e) {
        }

        return eimg;
    }

    /**
     * Adds the gray weights of one packed 1-bit row into graySmall starting at destOffset, using
     * the same per-factor bit grouping as makeEncodedImageFromStream's binary path. Sums above 127
     * are stored as negative bytes, so readers must mask them with 0xFF.
     */
    public static void downsampleBinaryLineToGray(final byte[] lineBuffer, final int offset, final int lineWidth, final byte[] graySmall, final int destOffset, final int factor, final boolean inverted) {
        // Bytes in the packed row. For lineWidth 10 that is 2, so up to 16 bits are added,
        // including padding bits.
        final int packedLineWidth = (lineWidth + 7) / 8; // bytes required for binary line
        byte datt;
        int y = destOffset;

        // Factors other than 2, 3 and 4 leave graySmall unchanged.
        if (factor == 2) {
            if (inverted) {
                for (int k = 0; k < packedLineWidth; k++) {
                    datt = lineBuffer[k+offset];

                    if (datt != 0) {
                        if ((datt&0x80) != 0) {graySmall[y] += 64;}
                        if ((datt&0x40) != 0) {graySmall[y] += 63;}
                        y++;
                        if ((datt&0x20) != 0) {graySmall[y] += 64;}
                        if ((datt&0x10) != 0) {graySmall[y] += 63;}
                        y++;
                        if ((datt&0x08) != 0) {graySmall[y] += 64;}
                        if ((datt&0x04) != 0) {graySmall[y] += 63;}
                        y++;
                        if ((datt&0x02) != 0) {graySmall[y] += 64;}
                        if ((datt&0x01) != 0) {graySmall[y] += 63;}
                        y++;
                    }
                    else {
                        y += 4;
                    }
                }
            }
            else {
                for (int k = 0; k < packedLineWidth; k++) {
                    datt = lineBuffer[k+offset];

                    if (datt != -1) {
                        if ((datt&0x80) == 0) {graySmall[y] += 64;}
                        if ((datt&0x40) == 0) {graySmall[y] += 63;}
                        y++;
                        if ((datt&0x20) == 0) {graySmall[y] += 64;}
                        if ((datt&0x10) == 0) {graySmall[y] += 63;}
                        y++;
                        if ((datt&0x08) == 0) {graySmall[y] += 64;}
                        if ((datt&0x04) == 0) {graySmall[y] += 63;}
                        y++;
                        if ((datt&0x02) == 0) {graySmall[y] += 64;}
                        if ((datt&0x01) == 0) {graySmall[y] += 63;}
                        y++;
                    }
                    else {
                        y += 4;
                    }
                }
            }
        }
        else if (factor == 3) {
            // mod follows the same three-byte cycle as the factor 3 path of the binary builder,
            // restarting at 0 for each call.
            int mod = 0;

            if (inverted) {
                for (int k = 0; k < packedLineWidth; k++) {
                    datt = lineBuffer[k+offset];

                    if (datt != 0) {
                        if ((datt&0x80) != 0) {graySmall[y] += 28;}
                        if (mod == 1) {y++;}
                        if ((datt&0x40) != 0) {graySmall[y] += 28;}
                        if (mod == 2) {y++;}
                        if ((datt&0x20) != 0) {graySmall[y] += 28;}
                        if (mod == 0) {y++;}
                        if ((datt&0x10) != 0) {graySmall[y] += 28;}
                        if (mod == 1) {y++;}
                        if ((datt&0x08) != 0) {graySmall[y] += 28;}
                        if (mod == 2) {y++;}
                        if ((datt&0x04) != 0) {graySmall[y] += 28;}
                        if (mod == 0) {y++;}
                        if ((datt&0x02) != 0) {graySmall[y] += 28;}
                        if (mod == 1) {y++;}
                        if ((datt&0x01) != 0) {graySmall[y] += 28;}
                        if (mod == 2) {y++;}
                    }
                    else if (mod == 0) {
                        y+=2;
                    }
                    else {
                        y+=3;
                    }

                    mod++;
                    if (mod == 3) {mod = 0;}
                }
            }
            else {
                for (int k = 0; k < packedLineWidth; k++) {
                    datt = lineBuffer[k+offset];

                    if (datt != -1) {
                        if ((datt&0x80) == 0) {graySmall[y] += 28;}
                        if (mod == 1) {y++;}
                        if ((datt&0x40) == 0) {graySmall[y] += 28;}
                        if (mod == 2) {y++;}
                        if ((datt&0x20) == 0) {graySmall[y] += 28;}
                        if (mod == 0) {y++;}
                        if ((datt&0x10) == 0) {graySmall[y] += 28;}
                        if (mod == 1) {y++;}
                        if ((datt&0x08) == 0) {graySmall[y] += 28;}
                        if (mod == 2) {y++;}
                        if ((datt&0x04) == 0) {graySmall[y] += 28;}
                        if (mod == 0) {y++;}
                        if ((datt&0x02) == 0) {graySmall[y] += 28;}
                        if (mod == 1) {y++;}
                        if ((datt&0x01) == 0) {graySmall[y] += 28;}
                        if (mod == 2) {y++;}
                    }
                    else if (mod == 0) {
                        y+=2;
                    }
                    else {
                        y+=3;
                    }

                    mod++;
                    if (mod == 3) {mod = 0;}
                }
            }
        }
        else if (factor == 4) {
            // At factor 4, each nibble adds up to 63 to one cell.
            if (inverted) {
                for (int k = 0; k < packedLineWidth; k++) {
                    datt = lineBuffer[k+offset];

                    if (datt != 0) {
                        if ((datt&0x80) != 0) {graySmall[y] += 16;}
                        if ((datt&0x40) != 0) {graySmall[y] += 16;}
                        if ((datt&0x20) != 0) {graySmall[y] += 16;}
                        if ((datt&0x10) != 0) {graySmall[y] += 15;}
                        y++;
                        if ((datt&0x08) != 0) {graySmall[y] += 16;}
                        if ((datt&0x04) != 0) {graySmall[y] += 16;}
                        if ((datt&0x02) != 0) {graySmall[y] += 16;}
                        if ((datt&0x01) != 0) {graySmall[y] += 15;}
                        y++;
                    }
                    else {
                        y+=2;
                    }
                }
            }
            else {
                for (int k = 0; k < packedLineWidth; k++) {
                    datt = lineBuffer[k+offset];

                    if (datt != -1) {
                        if ((datt&0x80) == 0) {graySmall[y] += 16;}
                        if ((datt&0x40) == 0) {graySmall[y] += 16;}
                        if ((datt&0x20) == 0) {graySmall[y] += 16;}
                        if ((datt&0x10) == 0) {graySmall[y] += 15;}
                        y++;
                        if ((datt&0x08) == 0) {graySmall[y] += 16;}
                        if ((datt&0x04) == 0) {graySmall[y] += 16;}
                        if ((datt&0x02) == 0) {graySmall[y] += 16;}
                        if ((datt&0x01) == 0) {graySmall[y] += 15;}
                        y++;
                    }
                    else {
                        y+=2;
                    }
                }
            }
        }
    }

    // extend a palette to cover every sample value, repeating its last entry
    private static int[] padPalette(int[] palette, int size) {
        // An empty palette, or one already at least size entries long, is returned as the same
        // array.
        if (palette.length == 0 || palette.length >= size) {
            return palette;
        }
        // For a 10-entry palette and size 16, entries 10 to 15 are filled with entry 9.
        int[] padded = Arrays.copyOf(palette, size);
        Arrays.fill(padded, palette.length, size, palette[palette.length - 1]);
        return padded;
    }

    // report progress relative to the range startValue..endValue
   public static int updateProgress(PDFObserver observer, int actTask, int finalTask, int prevValue, int startValue, int endValue) {

       // Nothing is reported without an observer or when endValue is 0 or less. In that case the
       // previous value comes back unchanged.
       if (observer != null && endValue > 0) {
           // Progress is scaled into the start-to-end span. For step 40 of 100 with start 20 and
           // end 60, it gives 40 * 40 / 100 = 16, reported as 36. finalTask must not be 0 here.
           int percent = actTask * (endValue - startValue) / finalTask;
            if (percent != prevValue) {
                prevValue = percent;
                observer.pdfUpdate(8, startValue + prevValue);
            }
       }

       return prevValue;
    }

    /**
     * Makes a grayscale image from a CCITT filter stream.
     *
     * These streams are bi-tonal, but we will make them grayscale.
     * @return true if cancelled.
     */
    public boolean makeGrayImageFromCCITT(CCITTFaxStream ccittStr, int imgWidth, int imgHeight, int scaleFactorX, int scaleFactorY, byte[] imgBuf, int imgLineOffs, boolean bInvert, PDFObserver observer, int progressBase, int progressFactor) {

        // Accumulates CCITT run spans into a byte gray buffer at imgLineOffs, moving to the next
        // output row after each block of scaleFactorY source rows. It returns true when the
        // observer cancels.
        boolean bCancelled = false;
        int lastProgress = 0;
        int lineEnd = 0;

        ccittStr.reset();

        // The run buffer alternates colors. Starting at index 0 or 1 selects which runs are
        // painted, based on the stream's BlackIs1 setting, and bInvert flips that choice.
        int startRun = (ccittStr.getBlackIs1()) ? 0 : 1;

        if (bInvert) {startRun = (startRun == 0) ? 1 : 0;}

        short[] buf = new short[imgWidth + 2];
        int pos;
        // Bytes per output row, rounded up; imgLineOffs advances by this amount.
        int lineLen = (imgWidth + scaleFactorX - 1) / scaleFactorX;

        // pad to a whole number of output lines
        int totalInput = imgHeight;
        // The rows are padded to a whole block. Padding rows reuse the lineEnd of the last row
        // read, and buf still holds that row.
        if (imgHeight % scaleFactorY != 0) {
            totalInput += scaleFactorY - imgHeight % scaleFactorY;
        }

        for (int y = 0; y < totalInput; ++y) {

            if (y < imgHeight) {
                // readRunLine fills buf with run boundaries and returns their count. Pairs from
                // startRun are the start and end columns of painted spans.
                lineEnd = ccittStr.readRunLine(buf);
            }

            pos = startRun;

            if (scaleFactorX == 2) {
                // Each painted source pixel adds 63 to its 2-wide cell.
                while (pos < lineEnd-1) {
                    int i1 = buf[pos++];
                    int i2 = buf[pos++];
                    for (int x = i1; x < i2; ++x) {
                        // The weights 63, 28 and 15 keep full blocks near 255: 4 * 63 = 252, 9 *
                        // 28 = 252 and 16 * 15 = 240.
                        imgBuf[imgLineOffs + (x / 2)] += 63;
                    }
                }
            }
            else if (scaleFactorX == 3) {
                while (pos < lineEnd-1) {
                    int i1 = buf[pos++];
                    int i2 = buf[pos++];
                    for (int x = i1; x < i2; ++x) {
                        imgBuf[imgLineOffs + (x / 3)] += 28;
                    }
                }
            }
            else if (scaleFactorX == 4) {
                while (pos < lineEnd-1) {
                    int i1 = buf[pos++];
                    int i2 = buf[pos++];
                    for (int x = i1; x < i2; ++x) {
                        imgBuf[imgLineOffs + (x / 4)] += 15;
                    }
                }
            }

            // next destination line
            if (y % scaleFactorY == scaleFactorY-1) {
                // The offset moves on only after the last row of each block, so all rows of the
                // block add into the same output row.
                imgLineOffs += lineLen;
            }

            // report progress every 8 lines
            if (y%8 == 0) {
                lastProgress = updateProgress(observer, y, imgHeight, lastProgress, progressBase, progressFactor);

                if (observer != null && observer.pdfCancelled()) {
                    bCancelled = true;
                    break;
                }
            }
        }

        str.close();

        // The returned flag lets the caller drop a partial gray image after a cancellation.
        return bCancelled;
    }

    /**
     * Grayscale image builder for CCITT filters
     */
    private static final class CCITTGrayEncoder {

        /**
         * Stream, source size, chosen scale factors and the running source row. getNextLine reads
         * the stream forward, so each instance covers one pass over the image.
         */
        CCITTFaxStream ccittStr;
        int imgWidth, imgHeight, dstWidth, dstHeight;
        int startRun;
        /**
         * Both factors default to 2. The constructor can raise them to 3, 4 or 8, or lower them to
         * 1.
         */
        int scaleFactorX = 2;
        int scaleFactorY = 2;
        short buf[];
        /**
         * Next source row to read. It carries over between getNextLine calls, so output rows must
         * be requested in order from the top.
         */
        int y = 0;

        /**
         * Reads the stream's BlackIs1 setting and picks scale factors from the image size and the
         * canvas resolution. The gray size follows from those factors.
         */
        public CCITTGrayEncoder(CCITTFaxStream ccittStr, int imgWidth, int imgHeight, int canvasHres, int canvasVres, boolean bInvert) {

            this.ccittStr = ccittStr;
            this.imgWidth = imgWidth;
            this.imgHeight = imgHeight;

            // The run buffer holds up to imgWidth + 2 boundaries.
            buf = new short[this.imgWidth + 2];

            // Selects whether the runs starting at index 0 or at index 1 are painted; the
            // inversion flag swaps them.
            startRun = (this.ccittStr.getBlackIs1()) ? 0 : 1;
            if (bInvert) {startRun = (startRun == 0) ? 1 : 0;}

            // calculate a scale factor for encoded image from the print resolution
            int dispW = (this.imgWidth * RESOLUTION) / canvasHres;
            // dispH is the height in hundredths of an inch at the canvas resolution.
            int dispH = (100 * this.imgHeight) / canvasVres;

            int ratioW;
            // About 100 times width over height; values above 150 count as wide.
            if (dispH > 0) {
                ratioW = (100 * (100 * this.imgWidth / canvasHres)) / dispH;
            }
            else {
                ratioW = 100;
            }

            // Source pixel count divided by 16. For example, 10000 by 8000 gives 5,000,000, above
            // the limit, so factor 8 is chosen.
            int area = (this.imgWidth * this.imgHeight) / (4*4);

            // Checks run from largest to smallest. A very large area wins, then a display width
            // above 440 gives 4 and above 320 gives 3; otherwise both factors stay at 2.
            if (area > 4_000_000) {
                scaleFactorX = 8;
                scaleFactorY = 8;
            }
            else if (dispW > 440) {
                scaleFactorX = 4;
                scaleFactorY = 4;
            }
            else if (dispW > 320) {
                scaleFactorX = 3;
                scaleFactorY = 3;
            }

            // keep vertical resolution for wide images
            if (scaleFactorX == 2 && ratioW > 150) {
                // Wide images at factor 2 keep every row; getNextLine then uses the weight 127 per
                // pixel.
                scaleFactorY = 1;
            }

            // no scaling for low resolutions
            if (canvasHres < 100 && canvasVres < 100 && dispW < 600) {
                // Below 100 dpi both ways, with a display width under 600, the image is kept at
                // full size. This overrides every choice above.
                scaleFactorX = scaleFactorY = 1;
            }

            // The gray size is rounded up. For example, imgWidth 2551 at factor 3 gives 851.
            dstWidth = (this.imgWidth + scaleFactorX - 1) / scaleFactorX;
            dstHeight = (this.imgHeight + scaleFactorY - 1) / scaleFactorY;
        }

        public int getGrayWidth() {
            return dstWidth;
        }

        public int getGrayHeight() {
            return dstHeight;
        }

        /**
         * Get the next line of the grayscale image.
         * @return true if the line is empty.
         */
        public boolean getNextLine(int[] imgBuf, int imgLineOffs) {

            // Combines scaleFactorY source rows into one gray row, adding weights into imgBuf. The
            // caller must zero the row first, because values are added, not assigned.
            boolean bEmptyLine = true;
            int lineEnd = 0;

           // y advances with lineScale, so each call consumes one block of source rows.
           for (int lineScale = 0; lineScale < scaleFactorY; ++lineScale, ++y) {
                int pos;

                // Rows past the image end are not read, and the previous lineEnd and buf are
                // reused, repeating the last row.
                if (y < imgHeight) {
                    lineEnd = ccittStr.readRunLine(buf);

                    // Any painted span in any row of the block marks the output row as not empty.
                    if (startRun < lineEnd-1) {bEmptyLine = false;}
                }

                // Spans are taken as pairs from startRun onward; a lineEnd at or below startRun +
                // 1 paints nothing.
                pos = startRun;

                if (scaleFactorX == 1) {
                    while (pos < lineEnd-1) {
                        int i1 = buf[pos++];
                        int i2 = buf[pos++];

                        for (int i = i1; i < i2; ++i) {
                            // At full size, painted pixels are set to 255 rather than summed.
                            imgBuf[imgLineOffs + i] = 255;
                        }
                    }
                }
                else if (scaleFactorX == 2) {
                    if (scaleFactorY == 1) {
                        while (pos < lineEnd-1) {
                            int i1 = buf[pos++];
                            int i2 = buf[pos++];
                            for (int x = i1; x < i2; ++x) {
                                // With single rows at factor 2, each pixel adds 127, so a full
                                // pair gives 254.
                                imgBuf[imgLineOffs + (x/2)] += 127;
                            }
                        }
                    }
                    else {
                        while (pos < lineEnd-1) {
                            int i1 = buf[pos++];
                            int i2 = buf[pos++];
                            for (int x = i1; x < i2; ++x) {
                                // With 2 by 2 blocks, each pixel adds 63, so a full block gives
                                // 252.
                                imgBuf[imgLineOffs + (x/2)] += 63;
                            }
                        }
                    }
                }
                else if (scaleFactorX == 3) {
                    while (pos < lineEnd-1) {
                        int i1 = buf[pos++];
                        int i2 = buf[pos++];
                        for (int x = i1; x < i2; ++x) {
                            imgBuf[imgLineOffs + (x / 3)] += 28;
                        }
                    }
                }
                else if (scaleFactorX == 4) {
                    while (pos < lineEnd-1) {
                        int i1 = buf[pos++];
                        int i2 = buf[pos++];
                        for (int x = i1; x < i2; ++x) {
                            // At factor 4, a full 4 by 4 block gives 16 * 15 = 240.
                            imgBuf[imgLineOffs + (x / 4)] += 15;
                        }
                    }
                }
                else if (scaleFactorX == 8) {
                    while (pos < lineEnd-1) {
                        int i1 = buf[pos++];
                        int i2 = buf[pos++];

                        // At factor 8, the first seven rows add 4 per pixel and the last adds 3,
                        // so a full block gives 7 * 8 * 4 + 8 * 3 = 248.
                        if (lineScale < 7) {
                            for (int x = i1; x < i2; ++x) {
                                imgBuf[imgLineOffs + (x / 8)] += 4;
                            }
                        }
                        else {
                            for (int x = i1; x < i2; ++x) {
                                imgBuf[imgLineOffs + (x / 8)] += 3;
                            }
                        }
                    }
                }
            }

            // A true result tells makeEncodedImageFromCCITT to paint the background row instead of
            // the gray sums.
            return bEmptyLine;
        }
    }
}
