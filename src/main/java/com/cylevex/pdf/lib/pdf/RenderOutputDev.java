package com.cylevex.pdf.lib.pdf;

import android.graphics.Bitmap;
import android.graphics.Path;

import com.cylevex.pdf.lib.cpdf.PdfAnnotList;
import com.cylevex.pdf.lib.render.EncodedImage;
import com.cylevex.pdf.lib.render.GroupObj;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.PDFObserver;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYDimension;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Enumeration;
import java.util.Vector;

public class RenderOutputDev extends OutputDev {
	
    private Vector<RenderObj> objs;
	private Vector<RenderObj> loadingObjs;
	private TextObj lastTextObj;
	private Vector<ImageObj> smallImageObjs;
    private Vector<RenderObj> annotationObjs;
    private TextObj curTextObj;
    private PDFRef lastFontID;
    private int lastTextA;
    private int lastTextB;
    private int lastTextC;
    private int lastTextD;
    private int lastTextRenderMode;
    private int lastTextBaseline;
    private int lastTextPosition;
    private int maxTextPositionX;
    private int maxTextPositionY;
    private int pageWidth;
    private int pageHeight;
    private RenderTransparencyGroup transparencyGroupStack;
    private RenderOutputState renderOutputState;
    private int numberObjsRendered;
    private int numberObjsSized;
    private int objsSize;
	private int groupType;
	private int groupNum;

	
    private static final int FASTTEXT_TRUE = 0;
    private static final int FASTTEXT_CTM_FLAG = 1;
    private static final int FASTTEXT_FONT_FLAG = 2;
    private static final int FASTTEXT_CHARSPACE_FLAG = 4;
    private static final int FASTTEXT_TEXTMAT_FLAG = 8;
    private static final int FASTTEXT_RENDER_FLAG = 16;
    private static final int FASTTEXT_RISE_FLAG = 32;
    private static final int FASTTEXT_WORDSPACE_FLAG = 64;
    private static final int FASTTEXT_HORIZSCALING_FLAG = 128;
    private static final int FASTTEXT_NONMARKINGFILL_FLAG = 256;
    private static final int FASTTEXT_NONMARKINGSTROKE_FLAG = 512;
	
	public static final int GROUP_NONE = 0;
	public static final int GROUP_ANNOTATION = 1;
	
	private static class RenderTransparencyGroup {
		RenderTransparencyGroup next;
		boolean inTransparency;
		GroupObj groupObj;
		Vector<RenderObj> originalObjs;
		Vector<RenderObj> objs;
		
		RenderTransparencyGroup() {
		}
	}
	
	private static class RenderOutputState {
		private RenderOutputState next;
		// current clip box
		public XYRect clipBox;
		// current clip path
		public GfxPath clipPath;
		// current soft mask list
		public Vector<RenderObj> softMaskObjs;
		// flags of when to use fast text
		private int fastTextFlags;

		RenderOutputState() {
			fastTextFlags = FASTTEXT_TRUE;
		}
		
		Path getClipPathPath() {
			if (clipPath != null) {
				return clipPath.path;
			}
			return null;
		}
	}
	
	RenderOutputDev(CpdfRender aPDFRender) {
        super();
		pdfRender = aPDFRender;
	}

	public void clearObjs() {
		recycleObjs(objs);
		objs = null;
		if (pdfRender != null) {
			pdfRender.cleanImageCache(pdfRender.getLoadingPageNum());
		}
	}
	
	public Vector<RenderObj> getObjs() {
		return objs;
	}
	
	public void setObjs(Vector<RenderObj> objs) {
		this.objs = objs;
	}
	
	public int getNumObjsRendered() {
		return numberObjsRendered;
	}
	
	public int getObjsSize() {
		if (objs == null) {
			objsSize = 0;
		} else if (numberObjsSized != objs.size()) {
			objsSize += calcObjsSize(numberObjsSized, objs.size() - 1);
			numberObjsSized = objs.size();
		}
		return objsSize;
	}
	
	public int calcObjsSize(int start, int end) {
		int size = 0;
		for (int i = start; i <= end; i++) {
			RenderObj obj = objs.elementAt(i);
			size += obj.getObjSize();
		}
		return size;
	}
	
	public void recycleObjs(Vector<RenderObj> someObjs) {
        if (someObjs != null) {
			clearBitmaps(someObjs);
			someObjs.clear();
        }		
	}
	
    public Vector<RenderObj> getAnnotRenderObjs() {
        return annotationObjs;
    }
    
    
    public void setAnnotRenderObjs(Vector<RenderObj> someObjs) {
        annotationObjs = someObjs;
    }   
    
    public void clearBitmaps(Vector<RenderObj> objs) {
        if (objs != null) {
            Enumeration enm = objs.elements();
            while (enm.hasMoreElements()) {
                RenderObj curObj = (RenderObj)enm.nextElement();
                curObj.clearBitmaps();
            }
        }
    }
    
	public void close() {
		lastFontID = null;
		pdfObserver = null;
		pdfRender = null;
	}

	int getPageWidth() {
		return pageWidth;
	}

	int getPageHeight() {
		return pageHeight;
	}

	public int getLoadingPageNum() {
		if (pdfRender != null) {
			return pdfRender.getLoadingPageNum();
		}
		return 0;
	}

	//----- startup and shutdown

	void startPage(int pageNum, GfxState state) {
        super.startPage(pageNum, state);

		// initialize the page
		objs = new Vector<RenderObj>(250, 250);
		setLoadingObjs(objs);
        annotationObjs = new Vector<RenderObj>();
		curTextObj = null;
		lastTextPosition = 0;
		lastTextBaseline = 0;
		pageWidth = state.getPageWidth();
		pageHeight = state.getPageHeight();
		maxTextPositionX = pageWidth / 100;
		maxTextPositionY = pageHeight / 100;

		// initialize render state
		renderOutputState = new RenderOutputState();
		renderOutputState.clipBox = new XYRect(0, 0, maxTextPositionX, maxTextPositionY);
        numberObjsRendered = 0;
        numberObjsSized = 0;
        objsSize = 0;
    }

	void endPage() {
		finalizeLoadingObjs();
	}
	
	void startSubPage(GfxState state) {
		objs = new Vector<RenderObj>(5, 5);
		setLoadingObjs(objs);
		curTextObj = null;
		pageWidth = state.getPageWidth();
		pageHeight = state.getPageHeight();
		maxTextPositionX = pageWidth / 100;
		maxTextPositionY = pageHeight / 100;
		renderOutputState = new RenderOutputState();
		renderOutputState.clipBox = new XYRect(0, 0, pageWidth, pageHeight);
	}

	void endSubPage() {
	}
	
	//---- render the new objects
	
    void dump() {
		if (pdfRender != null && objs != null) {
			int loadingPageNum = pdfRender.getLoadingPageNum();
			boolean drawWithBmp = pdfRender.getDrawWithBitmap(loadingPageNum);
            if (drawWithBmp || (pdfRender.isFocusPage(loadingPageNum) && !pdfRender.isLoadingTextOnly()
                    && pdfRender.getUseBitmapForProgress())) {
			
				if (drawWithBmp) {
					numberObjsRendered = 0;
				}

				// draw the objects
				int numToRender = objs.size();
				pdfRender.getPageBitmapObj().render(objs, numberObjsRendered, numToRender - 1,
						drawWithBmp, pdfObserver);
				numberObjsRendered = numToRender;
			
				// clear the canvas if drawing using bitmaps
				if (drawWithBmp) {
					recycleObjs(objs);
					pdfRender.cleanObjCache();
					pdfRender.cleanImageCache(pdfRender.getLoadingPageNum());
				}
			}
		}
	}

	//----- get info about output device

	boolean needNonText() {
		if (pdfRender != null) {
			return !pdfRender.isLoadingTextOnly();
		}
		return true;
	}
	
	boolean upsideDown() {
		return true;
	}

	//----- image drawing

	ImageObj drawImageMask(GfxState state, Object ref, PDFStream str,
			int width, int height, boolean invert, boolean inlineImg, boolean getImage) {

		ImageObj obj = null;
		EncImageObj encObj = null;
		
		int[] ctm = state.getCTM();
		ImageInfo info = getImageInfo(ctm);
		if (info == null) {
			super.drawImageMask(state, ref, str, width, height, invert, inlineImg, getImage);
			return null;
		}
				
		XYRect clipBox = getClipBox(info.bbox);
		byte[] fillBytes = new byte[3];
		GfxRGB rgb = state.getFillRGB();
		fillBytes[0] = (byte)(GfxColor.colToByte(rgb.r) & 255);
		fillBytes[1] = (byte)(GfxColor.colToByte(rgb.g) & 255);
		fillBytes[2] = (byte)(GfxColor.colToByte(rgb.b) & 255);
		int[] decodeFill = new int[3];
		decodeFill[0] = fillBytes[0] & 255;
		decodeFill[1] = fillBytes[1] & 255;
		decodeFill[2] = fillBytes[2] & 255;
		

		// create or resubmit image
		if (isSmallTransform(state) && loadingObjs != null && loadingObjs.size() > 0) {
			RenderObj topObj = loadingObjs.lastElement();
			if (topObj instanceof ImageObj) {
				ImageObj topImageObj = (ImageObj)topObj;
				boolean isAdjacent = false;
				XYDimension tileSize = topImageObj.getTileSize();
				if (topImageObj.encImgObj != null) {
					if (tileSize == null && topImageObj.userBBox.width == width &&
							topImageObj.userBBox.height == height) {
						isAdjacent = true;
					} else if (tileSize != null && tileSize.equals(width, height)) {
						isAdjacent = true;
					}
				}
				if (!isAdjacent || 
						!topImageObj.userBBox.adjoins(info.bbox) ||
						!topImageObj.encImgObj.equals(str, width, height, 
								null, decodeFill, // fill color
								true, invert, info.rotationMirror,
								null, 0, 0) ||
						topImageObj.getUserClipPath() != renderOutputState.getClipPathPath()) {
					isAdjacent = false;
				}
				if (isAdjacent) {
					if (clipBox != null) {
						XYRect objClipBox = topImageObj.getUserClipBox();
						if (objClipBox != null) {
							objClipBox.union(clipBox);
						}
					}
					topImageObj.userBBox.union(info.bbox);
					topImageObj.flags |= 6;
					if (tileSize == null) {
						topImageObj.setTileSize(width, height);
						if (topImageObj.encImgObj.getBitmap() == null) {
							// lazy creation of Bitmap
							try {
								EncodedImage eimg = topImageObj.encImgObj.makeEncodedImage(
										pdfObserver, width, height,
										1, 1,
										0, 0);
								topImageObj.encImgObj.setEncodedImage(eimg);
								if (eimg == null) {
									topImageObj.flags |= 1;
								}
							} catch (Exception e) {
							}

						}
					}
					return null;
				}
			}
		}

		// make the new image
		if (encObj == null) {
			encObj = new EncImageObj(str, width, height, 
					null, decodeFill, // fill color
					true, invert, info.rotationMirror,
					null, 0, 0);
		}
		obj = new ImageObj(info.bbox, info.ulx, info.uly, encObj, ctm, 
				clipBox,
				renderOutputState.getClipPathPath(),
				null);
		if (pdfRender != null && getImage) {
			pdfRender.addToCache(obj, pdfObserver);
		}
		obj.setFillOpacity(state.getFillOpacity());
		obj.setBlendMode(state.getBlendMode());
		if (state.getFillColorSpace().isNonMarking()) {
			obj.setFlag('\u0004');
		}
		
		if (getImage) {
			addLoadingObj(obj);
		}
		return obj;
	}

	ImageObj drawImage(GfxState state, Object ref, PDFStream str,
			int width, int height, GfxImageColorMap colorMap,
			int[] maskColors, boolean inlineImg, boolean getImage) {

		ImageObj obj = null;
		EncImageObj encObj = null;

		int[] ctm = state.getCTM();

		ImageInfo info = getImageInfo(ctm);
		if (info == null) {
			super.drawImage(state, ref, str, width, height, colorMap, maskColors, inlineImg, getImage);
			return null;
		}

		XYRect clipBox = getClipBox(info.bbox);

		if (clipBox == null || (clipBox.width > 0 && clipBox.height > 0)) {

			// make a new image
			encObj = new EncImageObj(str, width, height, colorMap, maskColors,
					false, false, info.rotationMirror,
					null, 0, 0);
			
			obj = new ImageObj(info.bbox, info.ulx, info.uly, encObj, ctm, 
					clipBox,
							renderOutputState.getClipPathPath(),
					null);

			obj.setFillOpacity(state.getFillOpacity());
			obj.setBlendMode(state.getBlendMode());
			if (getImage) {
				// collect one pixel high images so they can be merged into one image
				if (height <= 1 && obj.userBBox.height <= 10) {
					if (smallImageObjs == null) {
						smallImageObjs = new Vector<ImageObj>();
					}
					smallImageObjs.addElement(obj);
					if (smallImageObjs.size() >= 250) {
						addSmallImages();
						smallImageObjs = null;
					}
				} else {
					if (pdfRender != null) {
						pdfRender.addToCache(obj, pdfObserver);
					}
					addLoadingObj(obj);
				}
			}
		}
		return obj;
	}
	

	ImageObj drawSoftMaskedImage(PDFObserver pdfObserver,
			GfxState state, Object ref,
			PDFStream str, int width, int height, GfxImageColorMap colorMap,
			PDFStream maskStr, int maskWidth, int maskHeight, 
			GfxImageColorMap maskColorMap, boolean getImage) {
		
		ImageObj obj = null;		
		int[] ctm = state.getCTM();
		ImageInfo info = getImageInfo(ctm);
		if (info == null) {
			super.drawImage(state, ref, str, width, height, colorMap, null, false, getImage);
			return null;
		}
		
		XYRect clipBox = getClipBox(info.bbox);
		EncImageObj colorImgObj = new EncImageObj(str, width, height, colorMap, null,
				false, false, info.rotationMirror,
				null, 0, 0);
		// try to directly combine the mask and image into one image
		EncImageObj maskImgObj = new EncImageObj(maskStr, maskWidth, maskHeight,
				maskColorMap, null, false, false, info.rotationMirror,
				null, 0, 0);
		if (colorImgObj != null && maskImgObj != null) {

			// check if the color and mask are the same size and less than 100k pixels
			int w = colorImgObj.getWidth();
			int h = colorImgObj.getHeight();
			if (w * h < 100000 && colorImgObj.getWidth() == maskImgObj.getWidth() &&
					colorImgObj.getHeight() == maskImgObj.getHeight()) {

				EncodedImage img = colorImgObj.makeEncodedImage(pdfObserver, 
						info.bbox.width, info.bbox.height, 1, 1, 0, 0);
				if (img != null) {
					EncodedImage mask = maskImgObj.makeEncodedImage(pdfObserver, 
							info.bbox.width, info.bbox.height, 1, 1, 0, 0);
					if (mask != null) {
						Bitmap imgBitmap = img.getBitmap();
						Bitmap maskBitmap = mask.getBitmap();

						int[] origColors = new int[w];
						int[] dstColors = new int[w];
						
						// make an image with transparency to ARGB_8888
						Bitmap bitmap8 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						
						int j, k, alpha;
						for (j = 0; j < h; ++j) {
							// get the mask into an array of 32 bit colors
							maskBitmap.getPixels(dstColors, 0, w, 0, j, w, 1);
							// get the row of image pixels into an array of 32 bit colors
							imgBitmap.getPixels(origColors, 0, w, 0, j, w, 1);
							
							for (k = 0; k < w; ++k) {
								alpha = dstColors[k] & 0x0000FF00;
								if (alpha != 0x0000FF00) {
									origColors[k] = (origColors[k] & 0x00FFFFFF) | ((alpha << 16) & 0xFF000000);	
								}
							}
							bitmap8.setPixels(origColors, 0, w, 0, j, w, 1);
						}
						
						colorImgObj.setEncodedImage(new EncodedImage(bitmap8,	Bitmap.CompressFormat.PNG,
								100, w, h, 1, 1, true));
						obj = new ImageObj(info.bbox, info.ulx, info.uly, colorImgObj, ctm,
								clipBox, renderOutputState.getClipPathPath(), null);
						// free the mask calculations
						maskImgObj.clearEncodedImage();
					}
				}
			} else {
				// the image/mask sizes don't match or are large, so keep the mask
				// as a separate soft mask ImageObj
				ImageObj myMask = new ImageObj(info.bbox, info.ulx, info.uly, maskImgObj, ctm, null, null, null);
				if (pdfRender != null && getImage) {
					pdfRender.addToCache(myMask, pdfObserver);
				}
				
				// create the image ImageObj with soft mask
				Vector<RenderObj> masks = new Vector<RenderObj>();
				masks.add(myMask);
				obj = new ImageObj(info.bbox, info.ulx, info.uly, colorImgObj, ctm, 
						clipBox, renderOutputState.getClipPathPath(), masks);		
				if (pdfRender != null && getImage) {
					pdfRender.addToCache(obj, pdfObserver);
				}
			}
		}
		if (obj == null) {
			// something is missing, make a place holder
			obj = new ImageObj(info.bbox, info.ulx, info.uly, null, ctm, null, null, null);
			
			if (pdfRender != null && getImage) {
				pdfRender.addToCache(obj, pdfObserver);
			}
			
			// and draw the color image ignoring the mask
			super.drawImage(state, ref, str, width, height, colorMap, null, false, getImage);
		}
		obj.setFillOpacity(state.getFillOpacity());
		obj.setBlendMode(state.getBlendMode());
		if (getImage) {
			addLoadingObj(obj);
		}
		return obj;
	}

	ImageObj drawMaskedImage(GfxState state, Object ref,
			PDFStream str, int width, int height,
			GfxImageColorMap colorMap, PDFStream maskStr,
			int maskWidth, int maskHeight, boolean maskInvert, boolean getImage) {

		ImageObj obj = null;  
		EncImageObj encObj = null;

		int[] ctm = state.getCTM();

		ImageInfo info = getImageInfo(ctm);
		if (info == null) {
			return null;
		}

		XYRect clipBox = getClipBox(info.bbox);
		encObj = new EncImageObj(str, width, height, colorMap, null,
				false, maskInvert, info.rotationMirror,
				maskStr, maskWidth, maskHeight);
		obj = new ImageObj(info.bbox, info.ulx, info.uly, encObj, ctm, 
				clipBox, renderOutputState.getClipPathPath(), null);
		if (pdfRender != null && getImage) {
			pdfRender.addToCache(obj, pdfObserver);
		}
		obj.setFillOpacity(state.getFillOpacity());
		obj.setBlendMode(state.getBlendMode());
		if (getImage) {
			addLoadingObj(obj);
		}
		
		return obj;
	}

	private ImageInfo getImageInfo(int[] ctm) {
		if (Math.abs(ctm[0] * ctm[3] - ctm[1] * ctm[2]) == 0) {
			PDFError.error(-1, "Singular CTM in drawImage");
			return null;
		}
		
		// compute height and width of unit square transformed by the image CTM
        boolean vertSkewed = Math.abs(ctm[1]) > Math.abs(ctm[0]);
        float imgW;
        float imgH;
        float yScaleW;
        float xScaleW;
        if (vertSkewed) {
            imgW = -ctm[1];
            imgH = -ctm[2] + (int)((long)ctm[0] * ctm[3] / ctm[1]);
            yScaleW = ctm[3] * 100 / imgH;
            xScaleW = -ctm[0] * 100 / ctm[1];
        } else {
            imgW = ctm[0];
            imgH = -ctm[3] + (int)((long)ctm[1] * ctm[2] / ctm[0]);
            yScaleW = -ctm[2] * 100 / imgH;
            xScaleW = ctm[1] * 100 / ctm[0];
        }

        // origin of the image
        float orgX = (ctm[2] + ctm[4]) / 100.0F;
        float orgY = (ctm[3] + ctm[5]) / 100.0F;

        float wReps = (Math.abs(imgW) + 100.0F - 1.0F) / 100.0F;
        float xStepSign = imgW < 0.0F ? -1.0F : 1.0F;

        float hReps = (Math.abs(imgH) + 100.0F - 1.0F) / 100.0F;
        float yStepSign = imgH < 0.0F ? -1.0F : 1.0F;

        // offsets of the four corners from the origin
        float offW0 = 0.0F;
        float offD0 = 0.0F;
        float offW1 = xStepSign * (wReps - 1.0F);
        float offD1 = xScaleW * offW1 / 100.0F;
        float offW2 = yScaleW * yStepSign * (hReps - 1.0F) / 100.0F;
        float offD2 = yStepSign * (hReps - 1.0F) + xScaleW * offW2 / 100.0F;
        float offW3 = xStepSign * (wReps - 1.0F) + yScaleW * yStepSign * (hReps - 1.0F) / 100.0F;
        float offD3 = yStepSign * (hReps - 1.0F) + xScaleW * offW3 / 100.0F;

        float ulx;
        float uly;
        float urx;
        float ury;
        float llx;
        float lly;
        float lrx;
        float lry;

        if (vertSkewed) {
            ulx = orgX + offD0;
            uly = orgY - offW0;
            urx = orgX + offD1;
            ury = orgY - offW1;
            llx = orgX + offD2;
            lly = orgY - offW2;
            lrx = orgX + offD3;
            lry = orgY - offW3;
        } else {
            ulx = orgX + offW0;
            uly = orgY + offD0;
            urx = orgX + offW1;
            ury = orgY + offD1;
            llx = orgX + offW2;
            lly = orgY + offD2;
            lrx = orgX + offW3;
            lry = orgY + offD3;
        }

		// compute the integer bounding box
		
		float x0 = ulx < urx ? ulx < llx ? ulx < lrx ? ulx : lrx : llx < lrx ? llx : lrx
						   : urx < llx ? urx < lrx ? urx : lrx : llx < lrx ? llx : lrx;

		float x1 = ulx > urx ? ulx > llx ? ulx > lrx ? ulx : lrx : llx > lrx ? llx : lrx
						   : urx > llx ? urx > lrx ? urx : lrx : llx > lrx ? llx : lrx;

		float y0 = uly < ury ? uly < lly ? uly < lry ? uly : lry : lly < lry ? lly : lry
						   : ury < lly ? ury < lry ? ury : lry : lly < lry ? lly : lry;

		float y1 = uly > ury ? uly > lly ? uly > lry ? uly : lry : lly > lry ? lly : lry
						   : ury > lly ? ury > lry ? ury : lry : lly > lry ? lly : lry;

		int userImgLeft = (int) Math.ceil(x0);
		int userImgTop = (int) Math.ceil(y0);
		int userImgRight = (int) Math.floor(x1);
		int userImgBottom = (int) Math.floor(y1);
		// Note: the scaled width/height is guaranteed to be >= 1x1
		float userImgWidth = userImgRight - userImgLeft + 1;
		if (userImgWidth < 1) {
			userImgWidth = 1;
		}
		float userImgHeight = userImgBottom - userImgTop + 1;
		if (userImgHeight < 1) {
			userImgHeight = 1;
		}

		if (wReps <= 0 || hReps <= 0) {
			return null;
		}
				
		// encode the image rotation/mirror, 5 when there is no simple rotation or mirror
		int rotationMirror;
		if (ctm[0] == 0 && ctm[3] == 0) {
			if (ctm[1] > 0 && ctm[2] > 0) {
				rotationMirror = 1;
			} else if (ctm[1] < 0 && ctm[2] < 0) {
				rotationMirror = 2;
			} else {
				rotationMirror = 5;
			}	
		} else if (ctm[1] == 0 && ctm[2] == 0) {
			if (ctm[0] > 0 && ctm[3] > 0) {
				rotationMirror = 3;
			} else if (ctm[0] < 0 && ctm[3] < 0) {
				rotationMirror = 4;
			} else {
				rotationMirror = 5;
			}								
		} else {
			rotationMirror = 5;
		}
		
		return new ImageInfo(userImgLeft, userImgTop, (int)userImgWidth, (int)userImgHeight, 
				ulx, uly, rotationMirror);
	}
	
	//----- path painting

	void eoFill(GfxState state, boolean convertToUser) {
		float[] ctm = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path path = gfxPath.getNativePath(ctm);
		
		if (path != null) {
			path.setFillType(Path.FillType.EVEN_ODD);
			XYRect bbox = gfxPath.getBBox(ctm, 0);
			XYRect clipBox = getClipBox(bbox);
			if (clipBox == null || (clipBox.width > 0 && clipBox.height > 0)) {
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), 1, 
						path, 5, gfxPath.getNumSegments(), clipBox,
						renderOutputState.getClipPathPath(), 
						renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				if (!convertToUser) {
					pathObj.setNoAntialiasMode(true);
				}
				if (state.getFillColorSpace().isNonMarking()) {
					pathObj.setFlag('\u0004');
				}
				addLoadingObj(pathObj);
			}
		}
	}

	void fill(GfxState state, boolean convertToUser) {
		float[] ctm = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path path = gfxPath.getNativePath(ctm);
		
		if (path != null) {
			path.setFillType(Path.FillType.WINDING);
			XYRect bbox = gfxPath.getBBox(ctm, 0);
			XYRect clipBox = getClipBox(bbox);
			if (clipBox == null || (clipBox.width > 0 && clipBox.height > 0)) {
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), 1, 
						path, 1, gfxPath.getNumSegments(), clipBox,
						renderOutputState.getClipPathPath(),
						renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				if (!convertToUser) {
					pathObj.setNoAntialiasMode(true);
				}
				if (state.getFillColorSpace().isNonMarking()) {
					pathObj.setFlag('\u0004');
				}
				addLoadingObj(pathObj);
			}
		}
	}

	void stroke(GfxState state) {
		stroke(state, state.getStrokeRGB());
	}
	
	void stroke(GfxState state, GfxRGB rgb) {
		float[] ctm = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path path = gfxPath.getNativePath(ctm);
		float strokeWidth;
		
		if (path != null) {
			strokeWidth = state.getTransformedLineWidth();
			XYRect bbox = gfxPath.getBBox(ctm, strokeWidth);
			XYRect clipBox = getClipBox(bbox);
			if (clipBox == null || (clipBox.width > 0 && clipBox.height > 0)) {
				PathObj pathObj = new PathObj(bbox, makeColor(rgb), strokeWidth, 
						path, 2, gfxPath.getNumSegments(), clipBox,
						renderOutputState.getClipPathPath(), null);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setBlendMode(state.getBlendMode());

				if (state.getLineDash() != null) {
					float[] lineDash = state.getLineDash();
					float[] adjustedLineDash = new float[lineDash.length];
					for (int i = 0; i < lineDash.length; ++i) {
						adjustedLineDash[i] = state.transformWidth(lineDash[i]);
					}
					pathObj.setPathEffect(adjustedLineDash, state.transformWidth(state.getLineDashStart()));
				}
				if (state.getLineCap() != 0) {
					pathObj.setLineCap(state.getLineCap());
				}
				if (state.getStrokeColorSpace().isNonMarking()) {
					pathObj.setFlag('\b');
				}
				
				addLoadingObj(pathObj);
			}
		}
	}

	void fillStroke(GfxState state, boolean convertToUser) {
		float[] ctm = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path path = gfxPath.getNativePath(ctm);
		float strokeWidth;
		
		if (path != null) {
			path.setFillType(Path.FillType.WINDING);
			strokeWidth = state.getTransformedLineWidth();
			XYRect bbox = gfxPath.getBBox(ctm, strokeWidth);
			XYRect clipBox = getClipBox(bbox);
			if (clipBox == null || (clipBox.width > 0 && clipBox.height > 0)) {
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), strokeWidth, 
						path, 3, gfxPath.getNumSegments(), clipBox,
						renderOutputState.getClipPathPath(),
						renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				if (!convertToUser) {
					pathObj.setNoAntialiasMode(true);
				}

				if (state.getLineDash() != null) {
					float[] lineDash = state.getLineDash();
					float[] adjustedLineDash = new float[lineDash.length];
					for (int i = 0; i < lineDash.length; ++i) {
						adjustedLineDash[i] = state.transformWidth(lineDash[i]);
					}
					pathObj.setPathEffect(adjustedLineDash, state.transformWidth(state.getLineDashStart()));
				}
				if (state.getLineCap() != 0) {
					pathObj.setLineCap(state.getLineCap());
				}
				if (state.getFillColorSpace().isNonMarking()) {
					pathObj.setFlag('\u0004');
				}
				if (state.getStrokeColorSpace().isNonMarking()) {
					pathObj.setFlag('\b');
				}
				
				addLoadingObj(pathObj);
			}
		}
	}

	void eoFillStroke(GfxState state, boolean convertToUser) {
		float[] ctm = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path path = gfxPath.getNativePath(ctm);
		float strokeWidth;
		
		if (path != null) {
			path.setFillType(Path.FillType.EVEN_ODD);
			strokeWidth = state.getTransformedLineWidth();
			XYRect bbox = gfxPath.getBBox(ctm, strokeWidth);
			XYRect clipBox = getClipBox(bbox);
			if (clipBox == null || (clipBox.width > 0 && clipBox.height > 0)) {
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), strokeWidth, 
						path, 7, gfxPath.getNumSegments(), clipBox, 
						renderOutputState.getClipPathPath(),
						renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				if (!convertToUser) {
					pathObj.setNoAntialiasMode(true);
				}

				if (state.getLineDash() != null) {
					float[] lineDash = state.getLineDash();
					float[] adjustedLineDash = new float[lineDash.length];
					for (int i = 0; i < lineDash.length; ++i) {
						adjustedLineDash[i] = state.transformWidth(lineDash[i]);
					}
					pathObj.setPathEffect(adjustedLineDash, state.transformWidth(state.getLineDashStart()));
				}
				if (state.getLineCap() != 0) {
					pathObj.setLineCap(state.getLineCap());
				}

				addLoadingObj(pathObj);
			}
		}
	}

	void tilingPatternFill(GfxState state, Object gfxPattern, int paintType,
			PDFDict resDict, float[] mat, float[] bbox,
			int x0, int y0, int x1, int y1, double xStep, double yStep) {
		
		float[] ctm = state.getfloatCTM();
		GfxPath gfxPath = renderOutputState.clipPath;

		if (gfxPath != null) {
			Path path = gfxPath.getNativePath(ctm);
			// set the bounding area to cover the user clip path area
			XYRect bboxFull = gfxPath.getBBox(state.getfloatCTM(), 0);
			// render a dim gray tiled area 
			if (bboxFull.width > 0 && bboxFull.height > 0) {
				PathObj pathObj = new PathObj(bboxFull, makeColor(new GfxRGB(32000,32000,32000)),
						1, path, gfxPath.getType(), gfxPath.getNumSegments(), bboxFull, null, null);
				addLoadingObj(pathObj);
			}
		} else {
			XYRect bboxFull = renderOutputState.clipBox;
			// only render when there is a non zero clipbox valid area
			if (bboxFull.width > 0 && bboxFull.height > 0) {
				Path path = new Path();
				// render a dim gray tiled area
				path.addRect(bboxFull.x, bboxFull.y, bboxFull.x + bboxFull.width,
						bboxFull.y + bboxFull.height, Path.Direction.CW);
				path.setFillType(Path.FillType.WINDING);
				PathObj pathObj = new PathObj(bboxFull, makeColor(new GfxRGB(32000,32000,32000)),
						1, path, 1, 4, bboxFull, null, null);
				addLoadingObj(pathObj);
			}
		}
	}

	//----- path clipping

	void clip(GfxState state) {
		GfxPath startPath = state.getPath();
		startPath.finalize(state.getfloatCTM());
		GfxPath path = (GfxPath)startPath.clone();
		path.setType(1);
		if (path.isRect()) {
			// simple rect clip - find new bbox;
			XYRect pathBBox = path.getBBox(state.getfloatCTM(), 0);
			renderOutputState.clipBox.intersect(pathBBox);
		} else if (path.isClosed()) {
			// make one path the current clip object
			// note renderOutputState.clipPath.path is potentially shared with others in the objs array
			if (renderOutputState.clipPath != null &&
					renderOutputState.clipPath.getNumSegments() > path.getNumSegments()) {
				// check if the containing bbox is the same
				XYRect curClip = renderOutputState.clipPath.getBBox(state.getfloatCTM(), 0);
				XYRect newClip = path.getBBox(state.getfloatCTM(), 0);
				if (curClip.x >= newClip.x && curClip.y >= newClip.y &&
						curClip.width <= newClip.width && curClip.height < newClip.height) {
					// the new path contains the current clip, so keep the current clip
					path = renderOutputState.clipPath;
				} 
			}
			renderOutputState.clipPath = path;
		}
	}

	void eoClip(GfxState state) {
		GfxPath startPath = state.getPath();
		startPath.finalize(state.getfloatCTM());
		GfxPath path = (GfxPath)startPath.clone();
		path.setType(5);
		if (path.isRect()) {
			// simple rect clip - find new bbox;
			XYRect pathBBox = path.getBBox(state.getfloatCTM(), 0);
			renderOutputState.clipBox.intersect(pathBBox);
		} else {
			// make one path the current clip object
			if (renderOutputState.clipPath != null &&
					renderOutputState.clipPath.getNumSegments() > path.getNumSegments()) {
				// check if the containing bbox is the same
				XYRect curClip = renderOutputState.clipPath.getBBox(state.getfloatCTM(), 0);
				XYRect newClip = path.getBBox(state.getfloatCTM(), 0);
				if (curClip.x >= newClip.x && curClip.y >= newClip.y &&
						curClip.width <= newClip.width && curClip.height < newClip.height) {
					// the new path contains the current clip, so keep the current clip
					path = renderOutputState.clipPath;
				} else if (path.getNumSegments() <= 4) {
					final int seg_start = 191;
					final int seg_end = 196;
					final int seg_start1 = 1180;
					final int seg_end1 = 1190;
					// keep the current clip path for these segment counts
		
					int segs = renderOutputState.clipPath.getNumSegments();
					if (((segs >= seg_start && segs <= seg_end) || 
							(segs >= seg_start1 && segs <= seg_end1)) 
							&& path.getNumSegments() != 0) {
						path = renderOutputState.clipPath;
					}
				}
			}
			renderOutputState.clipPath = path;
		}
	}

	void clipToStrokePath(GfxState state) {
		GfxPath startPath = state.getPath();
		startPath.finalize(state.getfloatCTM());
		renderOutputState.clipPath = (GfxPath)startPath.clone();
		renderOutputState.clipPath.setType(2);		
	}

	//----- text drawing

	void beginString(GfxState state, String s) {
		curTextObj = null;
	}

	void endString(GfxState state) {
		// finish the text bounding box
		if (curTextObj != null) {
			float ctm[] = state.getfloatCTM();
			float curX = state.getCurX();
			float curY = state.getCurY();			

			int x = (int)(ctm[0] * curX + ctm[2] * curY + ctm[4]);
			int y = (int)(ctm[1] * curX + ctm[3] * curY + ctm[5]);
			curTextObj.finish(x, y);
			XYRect userClipBox = getClipBox(curTextObj.userBBox);
			if (userClipBox != null) {
				if (userClipBox.width == 0 || userClipBox.height == 0) {
					// text is completely out of the logical clip box (hidden)
					removeLastTextObj();
				} else {
					userClipBox = getClipBox();
					curTextObj.setUserClipBox(userClipBox);
				}
			}
			
			curTextObj = null;
		}
	}
	
	void drawChar(GfxState state, float x, float y, float dx, float dy,
			float originX, float originY, char code, int nBytes, char u) {
		
		int render = state.getRender();
		
		x -= originX;
		y -= originY;
		float[] ctm = state.getfloatCTM();
		int adjX = (int)(ctm[0] * x + ctm[2] * y + ctm[4]);
		int adjY = (int)(ctm[1] * x + ctm[3] * y + ctm[5]);
		
		int deltaX = (int)(ctm[0] * dx + ctm[2] * dy);
		int deltaY = (int)(ctm[1] * dx + ctm[3] * dy);
		
		// check if new text starts a new line
		if (curTextObj == null) {
			// starting a new text block
			int color = makeColor(state.getFillRGB());
			GfxFont font = state.getFont();
			float fontSize = state.getFontSize();
			int trueTextSizePixels = state.getTransformedFontSize();
			if (trueTextSizePixels < 1) {
				trueTextSizePixels = 1;
			}
			int[] mat = state.getFontTransMat(); 
			int a = 100 * mat[0] / trueTextSizePixels;
			int b = 100 * mat[1] / trueTextSizePixels;
			int c = -100 * mat[2] / trueTextSizePixels;
			int d = -100 * mat[3] / trueTextSizePixels;
			
			int rotation = getRotation(a, b, c, d);
			char direction = (char)0;

			if (deltaX > 0) {
				if (deltaY == 0) {
					direction = (char)0;
				} else if (deltaY > 0) {
					direction = (char)315;
				} else {
					direction = (char)45;
				}
			} else if (deltaX == 0) {
				if (deltaY > 0) {
					direction = (char)90;
				} else if (deltaY < 0) {
					direction = (char)270;
				}
			} else {
				if (deltaY == 0) {
					direction = (char)180;
				} else if (deltaY > 0) {
					direction = (char)225;
				} else {
					direction = (char)135;
				}
			}
			// see if a text word rectangle can be added to an existing word or if a new word is needed
			TextObj lastObj = getLastTextObj();
			boolean newWord = true;
			
			if (lastObj != null && font.getID().equals(lastFontID) &&
					trueTextSizePixels == lastObj.getFontSize() 
					&& rotation == lastObj.fontObj.rotation
					&& direction == lastObj.direction
					&& a == lastTextA && b == lastTextB &&
					c == lastTextC && d == lastTextD && render == lastTextRenderMode &&
					color == lastObj.getColor() && lastObj.getUserClipBox() == null) {
				if (direction >= 90 && direction <= 270) {
					// vertical text
					if (direction == 90) {
						if (adjY > lastTextPosition && adjX == lastTextBaseline) {
							if (renderOutputState.clipBox == null ||
									renderOutputState.clipBox.contains(lastObj.userBBox)) {
								newWord = false;
								curTextObj = lastObj;
								lastTextPosition = adjY;																	
							}
						}
					} else if (direction == 270) {
						if (adjY < lastTextPosition && adjX == lastTextBaseline) {
							if (renderOutputState.clipBox == null ||
									renderOutputState.clipBox.contains(lastObj.userBBox)) {
								newWord = false;
								curTextObj = lastObj;
								lastTextPosition = adjY;																	
							}
						}
					} else {
						if (adjX < lastTextPosition && adjY == lastTextBaseline) {
							if (renderOutputState.clipBox == null ||
									renderOutputState.clipBox.contains(lastObj.userBBox)) {
								newWord = false;
								curTextObj = lastObj;
								lastTextPosition = adjX;																	
							}
						}
					}
				} else {
					// forward text
					if (adjX > lastTextPosition && adjY == lastTextBaseline) {
						if (renderOutputState.clipBox == null ||
								renderOutputState.clipBox.contains(lastObj.userBBox)) {
							newWord = false;
							curTextObj = lastObj;
							lastTextPosition = adjX;
						}
					}
				}
			} else if (direction == 90 && lastObj != null && lastObj.wMode == 1 && u == 160) {
				// skip a no-break space in vertical text
				return;
			}
			if (newWord) {
				// if not possible to extend a previous word then need to create a new Word object
				int lineHeight = (int)Math.max(font.getAscent(), font.fontBBox[3]);
				int descent = (int)Math.min(font.getDescent(), font.fontBBox[1]);
					
				if (lineHeight < 500 && font.glyphBoxHeight < 500 &&
						font.glyphBoxHeight > 100) {
					// some fonts are not reasonable
					lineHeight = (int)(1000 * lineHeight / font.glyphBoxHeight);
					descent = (int)(1000 * descent / font.glyphBoxHeight);
				}
				
				float[] textMat = state.getTextMat();   // text space to device space
				float lineAdj = lineHeight * fontSize / 1000.0F;
				float textlineAdjX = textMat[2]*lineAdj;
				float textlineAdjY = textMat[3]*lineAdj;
				float descentAdj = descent * fontSize / 1000.0F;
				float textdescentAdjX = textMat[2]*descentAdj;
				float textdescentAdjY = textMat[3]*descentAdj;
				int minX = (int)(ctm[0] * (x + textlineAdjX) + ctm[2] * (y + textlineAdjY) + ctm[4]);
				int minY = (int)(ctm[1] * (x + textlineAdjX) + ctm[3] * (y + textlineAdjY) + ctm[5]);
				int maxX = (int)(ctm[0] * (x + textdescentAdjX) + ctm[2] * (y + textdescentAdjY) + ctm[4]);
				int maxY = (int)(ctm[1] * (x + textdescentAdjX) + ctm[3] * (y + textdescentAdjY) + ctm[5]);
								
				// create a new TextObj rect, doesn't include strokeWidth
				XYRect word = new XYRect(Math.min(minX, maxX), Math.min(minY, maxY), 
						Math.abs(minX - maxX), Math.abs(minY - maxY));
				if (render == 0) {
					curTextObj = new TextObj(word, color, true,
							false, 0, 0f,
							trueTextSizePixels, a, b, c, d, rotation, direction, 
							font, pdfRender);
					if (state.getFillColorSpace().isNonMarking()) {
						curTextObj.setFlag('\u0004');
					}
					if (state.getFillOpacity() < 1) {
						curTextObj.setFillOpacity(state.getFillOpacity());
					}
				} else {
					int textRenderMode = render & 3;
					boolean fillTextMode = textRenderMode == 0 
						|| textRenderMode == 2;
					boolean strokeTextMode = textRenderMode == 1 
						|| textRenderMode == 2;
					int fillColor = color;
					int strokeColor = makeColor(state.getStrokeRGB());
					if ((render & 4) != 0) {
						fillTextMode = true;
						fillColor = 0x7F7F7F;
						strokeColor = 0x7F7F7F;
					}
					
					curTextObj = new TextObj(word,
							fillColor, fillTextMode,
							strokeTextMode, strokeColor, 
							state.getTransformedLineWidth(),
							trueTextSizePixels, a, b, c, d, rotation, direction,
							font, pdfRender);
					if ((render & 4) != 0) {
						curTextObj.setFlag('\u0002');
					}
					if (state.getFillColorSpace().isNonMarking()) {
						curTextObj.setFlag('\u0004');
					}
					if (state.getStrokeColorSpace().isNonMarking()) {
						curTextObj.setFlag('\b');
					}
					
					if (state.getFillOpacity() < 1) {
						curTextObj.setFillOpacity(state.getFillOpacity());	
					}
				}

				addLoadingObj(curTextObj);
				lastFontID = font.getID();
				lastTextA = a;
				lastTextB = b;
				lastTextC = c;
				lastTextD = d;
				lastTextRenderMode = render;
				if (rotation == 0 || rotation == 180) {
					lastTextBaseline = adjY;
					lastTextPosition = adjX;
				} else {
					lastTextBaseline = adjX;
					lastTextPosition = adjY;
				}
			}
		}
		curTextObj.addChar(u, code, adjX, adjY);
	}
	
	void drawCharType3(GfxState state, float x, float y, float dx, float dy,
			float originX, float originY, char code, int nBytes, char u,
			float[] mat) {
		// skip invisible text
		if (state.getRender() == 3) {
			return;
		}
		IPoint pt = state.transform(x, y);
		IPoint delta = state.transformDelta(dx, dy);
		
		if (curTextObj == null) {
			// starting a new text block
			int color;
			if ((state.getRender() & 3) == 1) {
				color = makeColor(state.getStrokeRGB());
			} else {
				color = makeColor(state.getFillRGB());
			}
			GfxFont font = state.getFont();
			
			float type3Leading = font.fontBBox[3] - font.fontBBox[1];
			if (type3Leading == 0 && font.fontMat[3] > 0) {
				type3Leading = 1 / font.fontMat[3];
			}
			
			// test if the matrix is rotated 90 degrees
			int trueTextSizePixels;
			int a;
			int b;
			int c;
			int d;

			if (Math.abs(mat[3]) > Math.abs(mat[2])) {
				trueTextSizePixels = (int)Math.abs(mat[3] * type3Leading);
				a = 100;
				b = 0;				
				c = 0;
				d = mat[3] < 0 ? 100 : -100;
			} else {
				trueTextSizePixels = (int)Math.abs(mat[2] * type3Leading);
				a = 0;
				b = mat[2] > 0 ? 100 : -100;
				c = mat[2] < 0 ? 100 : -100;
				d = 0;
			}
				
			int rotation = getRotation(a, b, c, d);
			char direction;

			if (delta.x > 0) {
				if (delta.y == 0) {
					direction = (char)0;
				} else if (delta.y > 0) {
					direction = (char)315;
				} else {
					direction = (char)45;
				}
			} else if (delta.x == 0) {
				if (delta.y > 0) {
					direction = (char)90;
				} else if (delta.y < 0) {
					direction = (char)270;
				} else {
					direction = (char)0;
				}
			} else {
				if (delta.y == 0) {
					direction = (char)180;
				} else if (delta.y > 0) {
					direction = (char)225;
				} else {
					direction = (char)135;
				}
			}
			// see if a text word rectangle can be added to an existing word or if a new word is needed
			TextObj lastObj = getLastTextObj();
			if (lastObj != null && font.getID().equals(lastFontID)
					&& trueTextSizePixels == lastObj.getFontSize() 
					&& color == lastObj.getColor()) {
				// merge with the last word when on the same baseline and further along
				if (pt.x > lastTextPosition && pt.y == lastTextBaseline) {
					curTextObj = lastObj;
					lastTextPosition = pt.x;
				}
			}
			if (curTextObj == null) {
				int lineHeight = trueTextSizePixels;
				XYRect word = new XYRect(pt.x - lineHeight, pt.y - lineHeight, 
						lineHeight * 2, lineHeight * 2);
				curTextObj = new TextObj(word, color, true,
						false, 0, 0f,
						trueTextSizePixels, a, b, c, d, rotation, direction, 
						font, pdfRender);

				addLoadingObj(curTextObj);
				lastFontID = font.getID();
				lastTextA = a;
				lastTextB = b;
				lastTextC = c;
				lastTextD = d;
				lastTextBaseline = pt.y;
				lastTextPosition = pt.x;
			}
		}
		curTextObj.addChar(u, code, pt.x, pt.y);
	}
	
	void drawCharFast(GfxState state, float x, float y, float lineAdvance,
			char u, char code) {
		drawChar(state, x, y, lineAdvance, 0, 0, 0, code, 1, u);
	}
	
	void drawStringFast(GfxState state, char[] u, char[] code, float[] x, float y, int offset) {
		// starting a new text block
		IPoint pt = state.transform(x[0], y);
		int color;
		if ((state.getRender() & 3) == 1) {
			color = makeColor(state.getStrokeRGB());
		} else {
			color = makeColor(state.getFillRGB());
		}
		GfxFont font = state.getFont();
		float fontSize = state.getFontSize();
		int trueTextSizePixels = state.getTransformedFontSize();
		if (trueTextSizePixels < 1) {
			trueTextSizePixels = 1;
		}
		int[] mat = state.getFontTransMat(); 
		int a = 100 * mat[0] / trueTextSizePixels;
		int b = 100 * mat[1] / trueTextSizePixels;
		int c = -100 * mat[2] / trueTextSizePixels;
		int d = -100 * mat[3] / trueTextSizePixels;
		
		int rotation = getRotation(a, b, c, d);

		// create destination rectangle with bounding box
		float lineHeight = font.getAscent();
		float descent = font.getDescent();
			
		if (lineHeight < 500 && font.glyphBoxHeight < 500 &&
				font.glyphBoxHeight > 100) {
			// some fonts are not reasonable
			lineHeight = 1000 * lineHeight / font.glyphBoxHeight;
			descent = 1000 * descent / font.glyphBoxHeight;
		}

		// descent and ascent do not have to be integers
		float lineAdvanceDelta = lineHeight * fontSize / 1000.0F;
		float textlineAdj = state.textTransformDeltaY(lineAdvanceDelta);
		float descentAdj = state.textTransformDeltaY(descent * fontSize / 1000.0F);
		IPoint min;
		IPoint max;
		if (rotation == 0) {
			min = state.transform(x[0], y + textlineAdj);
			max = state.transform(x[offset], y + descentAdj);
		} else {
			min = state.transform(x[offset], y + descentAdj);
			max = state.transform(x[0], y + textlineAdj);
		}
		
		if (min.x >= max.x) {
			// find the range of x coordinates for non downward text
			float minTextX = x[0];
			float maxTextX = x[0];
			int j;
			for (j = 1; j <= offset; ++j) {
				if (x[j] < minTextX) {
					minTextX = x[j];
				}
				if (x[j] > maxTextX) {
					maxTextX = x[j];
				}
			}
			// need to add the font pixel size to include the full maxX range
			min.x = state.transform(minTextX, y).x;

			max.x = state.transform(maxTextX + trueTextSizePixels, y).x;
		}

		XYRect word = new XYRect(min.x, min.y, max.x - min.x + 1, max.y - min.y + 1);
			
		curTextObj = new TextObj(word, color, true,
				false, 0, 0f,
				trueTextSizePixels, a, b, c, d, rotation, (char)0, 
				font, pdfRender);

		addLoadingObj(curTextObj);
		int[] locs = new int[offset * 2];
		
		int yLoc = state.transformYLocRot0(y);
		int j = 0;
		for (int i = 0; i < offset; ++i) {
			locs[j++] = state.transformXLocRot0(x[i]);
			locs[j++] = yLoc;
			
		}
		curTextObj.addStringFast(u, code, locs, offset);
		
		lastFontID = font.getID();
		lastTextA = a;
		lastTextB = b;
		lastTextC = c;
		lastTextD = d;
		lastTextBaseline = pt.y;
		lastTextPosition = max.x;
	}
		
	int getRotation(int a, int b, int c, int d) {
		int rotation = -1;
		if (b == 0 && c == 0) {	
			if (a > 0 && d > 0) {	
				rotation = 0;
			} else if (a < 0 && d < 0) {
				rotation = 180;
			}
		} else if (a == 0 && d == 0) {
			if (b > 0 && c < 0) {
				rotation = 90;
			} else if (b < 0 && c > 0) {
				rotation = 270;
			}
		}
		if (rotation == -1) {
			rotation = 45;	// treat 45 degrees as fitting on the grid
		}
		return rotation;
	}

	boolean interpretType3Chars() {
		return false;
	}

	boolean useDrawChar() {
		return true;
	}

	//----- special access
	int makeColor(GfxRGB rgb) {
		return ((GfxColor.colToByte(rgb.r) & 0x0FF) << 16) | ((GfxColor.colToByte(rgb.g) & 0x0FF) << 8) | 
			(GfxColor.colToByte(rgb.b) & 0x0FF);
	}

	XYRect getClipBox() {
		return new XYRect(renderOutputState.clipBox);
	}
	
	XYRect getClipBox(XYRect pathBox) {
		XYRect clipBox = null;
		if (renderOutputState.clipBox == null || renderOutputState.clipBox.contains(pathBox)) {
			// no clipping needed
		} else {
			clipBox = new XYRect(pathBox);
			clipBox.intersect(renderOutputState.clipBox);
		}
		return clipBox;
	}
	
	void setClipBox(XYRect clip) {
		renderOutputState.clipBox = clip;
	}
	
	GfxPath getClipPath() {
		return renderOutputState.clipPath;
	}
	
	void setClipPath(GfxPath path) {
		renderOutputState.clipPath = path;
	}

	//----- transparency groups and soft masks
	
	void beginTransparencyGroup(GfxState state, float[] bbox,
			GfxColorSpace blendingColorSpace, boolean isolated, boolean knockout,
			boolean forSoftMask) {
			  
		// save the current objs and create a new list to load the group into

		RenderTransparencyGroup rtg = new RenderTransparencyGroup();
		
		rtg.originalObjs = getLoadingObjs();
		rtg.objs = new Vector<RenderObj>(5);
		setLoadingObjs(rtg.objs);
		rtg.next = transparencyGroupStack;
		transparencyGroupStack = rtg;
		rtg.inTransparency = true;
		
		XYRect clipBox = getClipBox();
		if (!forSoftMask) {
			rtg.groupObj = new GroupObj(clipBox, 0, isolated, knockout, 
					clipBox, renderOutputState.getClipPathPath(), null);
		}

		// XXX: this ignores blendingColorSpace
	}
	
	void endTransparencyGroup(GfxState state) {
		finalizeLoadingObjs();
		setLoadingObjs(transparencyGroupStack.originalObjs);
		transparencyGroupStack.inTransparency = false;
	}
	
	void paintTransparencyGroup(GfxState state, float[] bbox) {
		RenderTransparencyGroup rtg = transparencyGroupStack;
		if (rtg.objs.size() > 0) {
			GroupObj groupObj = rtg.groupObj;
			groupObj.setSoftMaskObjs(renderOutputState.softMaskObjs);
			groupObj.setFillOpacity(state.getFillOpacity());
			groupObj.setBlendMode(state.getBlendMode());
			if (groupObj.hasTransparency() && groupObj.getGroupNum() != 0 &&
					PdfAnnotList.isEnabled()) {
				groupObj.setBlendMode(0);
			}
			groupObj.setObjs(rtg.objs);
			addLoadingObj(groupObj);
		}
		transparencyGroupStack = transparencyGroupStack.next;
	}
	
	void setSoftMask(GfxState state, float[] bbox, boolean alpha,
			Function transferFunc, GfxColor
			backdropColor) {
		if (transparencyGroupStack.objs.size() > 0) {
			renderOutputState.softMaskObjs = transparencyGroupStack.objs;
		}
		transparencyGroupStack = transparencyGroupStack.next;			  
	}
	
	void clearSoftMask(GfxState state) {
		renderOutputState.softMaskObjs = null;
	}

	//----- state
	
	void saveState(GfxState state) {
		RenderOutputState rs = new RenderOutputState();
		
		rs.clipBox = new XYRect(renderOutputState.clipBox);
		rs.clipPath = renderOutputState.clipPath;
		rs.softMaskObjs = renderOutputState.softMaskObjs;
		rs.fastTextFlags = renderOutputState.fastTextFlags;
		
		rs.next = renderOutputState;
		renderOutputState = rs;
	}
	
	void restoreState(GfxState state) {
		RenderOutputState rs = renderOutputState;
		renderOutputState = renderOutputState.next;
		rs.next = null;
		rs.clipBox = null;
		rs.clipPath = null;
		rs.softMaskObjs = null;
	}
	
	boolean fastText() {	
		return renderOutputState.fastTextFlags == FASTTEXT_TRUE;
	}
	
	void updateCTM(GfxState state, float m11, float m12,
			float m21, float m22, float m31,
			float m32) {
		int[] ctm = state.getCTM();
		if (ctm[1] != 0 || ctm[2] != 0 || state.getRotate() != 0) {
			renderOutputState.fastTextFlags |= FASTTEXT_CTM_FLAG;
		} else {
			renderOutputState.fastTextFlags &= ~FASTTEXT_CTM_FLAG;
		}
	}

	void updateFillColorSpace(GfxState state) {
		if (state.getFillColorSpace().isNonMarking()) {
			renderOutputState.fastTextFlags |= FASTTEXT_NONMARKINGFILL_FLAG;
		} else {
			renderOutputState.fastTextFlags &= ~FASTTEXT_NONMARKINGFILL_FLAG;
		}
	}

	void updateStrokeColorSpace(GfxState state) {
		if (state.getStrokeColorSpace().isNonMarking()) {
			renderOutputState.fastTextFlags |= FASTTEXT_NONMARKINGSTROKE_FLAG;
		} else {
			renderOutputState.fastTextFlags &= ~FASTTEXT_NONMARKINGSTROKE_FLAG;
		}
	}

	  void updateFont(GfxState state) {
		  GfxFont font = state.getFont();
		  if (font instanceof Gfx8BitFont && font.fontSrc != 3) {
			  renderOutputState.fastTextFlags &= ~FASTTEXT_FONT_FLAG;
		  } else {
			  renderOutputState.fastTextFlags |= FASTTEXT_FONT_FLAG;
		  }
	  }

	  void updateTextMat(GfxState state) {
		  float[] textMat = state.getTextMat();
		  if ((textMat[1] != 0 || textMat[2] != 0) || textMat[0] < 0 || textMat[3] < 0) {
			  renderOutputState.fastTextFlags |= FASTTEXT_TEXTMAT_FLAG;
			} else {
				renderOutputState.fastTextFlags &= ~FASTTEXT_TEXTMAT_FLAG;
			}
	  }

	  void updateCharSpace(GfxState state) {
		  if (state.getCharSpace() != 0) {
			  renderOutputState.fastTextFlags |= FASTTEXT_CHARSPACE_FLAG;
			} else {
				renderOutputState.fastTextFlags &= ~FASTTEXT_CHARSPACE_FLAG;
			}
	  }

	  void updateRender(GfxState state) {
		  if (state.getRender() != 0) {
			  renderOutputState.fastTextFlags |= FASTTEXT_RENDER_FLAG;
			} else {
				renderOutputState.fastTextFlags &= ~FASTTEXT_RENDER_FLAG;
			}
	  }

	  void updateRise(GfxState state) {
		  if (state.getRise() != 0) {
			  renderOutputState.fastTextFlags |= FASTTEXT_RISE_FLAG;
			} else {
				renderOutputState.fastTextFlags &= ~FASTTEXT_RISE_FLAG;
			}
	  }

	  void updateWordSpace(GfxState state) {
		  if (state.getWordSpace() != 0) {
			  renderOutputState.fastTextFlags |= FASTTEXT_WORDSPACE_FLAG;
			} else {
				renderOutputState.fastTextFlags &= ~FASTTEXT_WORDSPACE_FLAG;
			}
	  }

	  void updateHorizScaling(GfxState state) {
		  if (state.getHorizScaling() != 1) {
			  renderOutputState.fastTextFlags |= FASTTEXT_HORIZSCALING_FLAG;
			} else {
				renderOutputState.fastTextFlags &= ~FASTTEXT_HORIZSCALING_FLAG;
			}
	  }
	
	
	/**
	 * Called to mark the beginning of a rendering group.
	 */
	void beginRenderGroup(int aGroupType, int aGroupNum) {
		if (!PdfAnnotList.isEnabled()) {
			return;
		}
		finalizeLoadingObjs();
		groupType = aGroupType;
		groupNum = aGroupNum;
	}
	
	/**
	 * Called to mark the end of a rendering group.
	 */
	void endRenderGroup() {
		if (!PdfAnnotList.isEnabled()) {
			return;
		}
	    // finalize
		finalizeLoadingObjs();
		groupType = GROUP_NONE;
	}

	/**
	 * Get the objs array objects are loaded into.
	 */
	public Vector<RenderObj> getLoadingObjs() {
		return loadingObjs;
	}

	/**
	 * Set the objs array to load objects into
	 */
	public void setLoadingObjs(Vector<RenderObj> aLoadingObjs) {
		lastTextObj = null;
		smallImageObjs = null;
		loadingObjs = aLoadingObjs;
	}
	
	/**
	 * Add a new rendering object to the page.  These go to the main list or annotation list
	 * based on the group type.
	 */
	public void addLoadingObj(RenderObj obj) {
		Vector<RenderObj> curLoadingObjs = loadingObjs;
		if (groupType == GROUP_ANNOTATION && PdfAnnotList.isEnabled()) {
			obj.setGroupNum(groupNum);
			if (transparencyGroupStack != null && transparencyGroupStack.inTransparency) {
				// objects inside a transparency group stay in the current loading list
			} else {
				curLoadingObjs = annotationObjs;
			}
		}
		if (lastTextObj != null) {
			curLoadingObjs.addElement(lastTextObj);			
		}
		if (smallImageObjs != null) {
			addSmallImages();
		}
		if (obj instanceof TextObj) {
			lastTextObj = (TextObj)obj;
		} else {
			lastTextObj = null;
			curLoadingObjs.addElement(obj);
		}
	}
	
	private TextObj getLastTextObj() {
		return lastTextObj;
	}
		
	private void removeLastTextObj() {
		lastTextObj = null;
	}
	
	void finalizeLoadingObjs() {
		if (lastTextObj != null) {
			boolean inTransparencyGroup = transparencyGroupStack != null && transparencyGroupStack.inTransparency;
			if (groupType == GROUP_ANNOTATION && !inTransparencyGroup && PdfAnnotList.isEnabled()) {
				annotationObjs.addElement(lastTextObj);		
			} else {
				loadingObjs.addElement(lastTextObj);
			}
			lastTextObj = null;
		}
		if (smallImageObjs != null) {
			addSmallImages();
		}
	}

	void addSmallImages() {
		int size = smallImageObjs.size();
		int i = 0;
		try {
			while (i < size) {
				int start = i;
				int end = start;
				ImageObj startObj = smallImageObjs.get(i);
				XYRect clipBox = startObj.userClipBox;
				Path clipPath = startObj.userClipPath;
				float scale = startObj.encImgObj.getWidth() / (float)startObj.userBBox.width;
			
				XYRect bbox = new XYRect(startObj.userBBox);
				ImageObj lastObj = startObj;
				boolean adjacent = true;
				int lastDir = 0;
				while (adjacent && end < size - 1) {
					ImageObj curObj = smallImageObjs.get(end + 1);
					int curDir;
					if (curObj.userBBox.y > lastObj.userBBox.y) {
						curDir = 1;
					} else if (curObj.userBBox.y < lastObj.userBBox.y) {
						curDir = -1;
					} else {
						curDir = 0;
					}
					
					if (clipBox == curObj.userClipBox && clipPath == curObj.userClipPath) {
						if (curObj.userBBox.y > lastObj.userBBox.y + bbox.height) {
							//new line too low
							adjacent = false;
						} else if (curObj.userBBox.y + curObj.userBBox.height < lastObj.userBBox.y) {
							//new line too high
							adjacent = false;
						} else if (curDir != lastDir && lastDir != 0 && curDir != 0) {
							//new line is reversing direction
							adjacent = false;
						}
					} else {
						adjacent = false;
					}
					
					if (adjacent) {
						scale = Math.min(scale, curObj.encImgObj.getWidth() / (float)curObj.userBBox.width);
						bbox.union(curObj.userBBox);
						++end;
						lastObj = curObj;
						if (curDir != 0) {
							lastDir = curDir;
						}
					}
				}	
				if (end != start) {
					int[] line = new int[end - start + 1];
					int lineNum = 1;
					ImageObj lastLineObj = smallImageObjs.get(start);
					
					for (int j = start + 1; j <= end; ++j) {
						ImageObj itemObj = smallImageObjs.get(j);
						if (lastDir >= 0) {
							if (itemObj.userBBox.y > lastLineObj.userBBox.y) {
								++lineNum;
							}
							line[j - start] = lineNum - 1;
						} else {
							if (itemObj.userBBox.y < lastLineObj.userBBox.y) {
								++lineNum;
							}
							line[j - start] = lineNum - 1;
						}
						lastLineObj = itemObj;
					}
					if (lastDir == -1) {
						for (int j = start; j <= end; ++j) {
							line[j - start] = lineNum - line[j - start] - 1;
						}
					}
					
					int w = (int)(bbox.width * scale + 0.5f);
					int h = lineNum;
					int[] rowPixels = new int[w];
					Bitmap imageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					imageBitmap.eraseColor(0);
					for (int j = start; j <= end; ++j) {
						ImageObj tmpObj = smallImageObjs.get(j);
						EncImageObj tmpEncObj = tmpObj.encImgObj;
						if (tmpEncObj != null && tmpEncObj.getEncodedImage() == null) {
							tmpEncObj.setEncodedImage(tmpEncObj.makeEncodedImage(pdfObserver, tmpObj.userBBox.width, 
									tmpObj.userBBox.height, 1, 1, 0, 0));
							Bitmap bitmap = tmpEncObj.getBitmap();
							if (bitmap != null) {
								int tmpWidth = tmpEncObj.getWidth();
								int x1 = (int)((tmpObj.userBBox.x - bbox.x) * scale + 0.5f);
								int y1 = line[j - start];
								int tmpAdjWidth = (int)(tmpObj.userBBox.width * scale + 0.5f);
								if (tmpAdjWidth < 1) {
									tmpAdjWidth = 1;
								}
								if (tmpWidth == tmpAdjWidth) {
									if (x1 + tmpWidth > w) {
										tmpWidth = w - x1;
									}
									bitmap.getPixels(rowPixels, 0, tmpWidth, 0, 0, tmpWidth, 1);
								} else {	
									tmpWidth = tmpAdjWidth;
									if (x1 + tmpWidth > w) {
										tmpWidth = w - x1;
									}
									Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, tmpWidth, 1, false);
									scaledBitmap.getPixels(rowPixels, 0, tmpWidth, 0, 0, tmpWidth, 1);
								}

								imageBitmap.setPixels(rowPixels, 0, w, x1, y1, tmpWidth, 1);
							}
						}
					}
					
					EncodedImage eimg = new EncodedImage(imageBitmap, Bitmap.CompressFormat.PNG,
							100, imageBitmap.getWidth(), imageBitmap.getHeight(),
							1, 1, true);
					GfxDeviceRGBColorSpace rgbColorSpace = new GfxDeviceRGBColorSpace();
					int[] ctm = new int[6];
					// need the combined scale and translation
					ctm[0] = bbox.width;
					ctm[3] = bbox.height;
					ctm[4] = bbox.x;
					ctm[5] = bbox.y;
					GfxImageColorMap gfxImageColorMap = new GfxImageColorMap(8, 
							null, rgbColorSpace);	
					EncImageObj encObj = new EncImageObj(null, bbox.width, bbox.height,
								gfxImageColorMap, 
								null, false, false, 0,
								null, 0, 0);
					encObj.setEncodedImage(eimg);
					ImageObj obj = new ImageObj(bbox, bbox.x, bbox.y, encObj, ctm,
							clipBox, clipPath, null);
					if (pdfRender != null) {
						pdfRender.addToCache(obj, pdfObserver);
					}
					loadingObjs.addElement(obj);
									
					for (int j = start; j <= end; ++j) {
						ImageObj tmpObj = smallImageObjs.get(j);
						EncImageObj tmpEncObj = tmpObj.encImgObj;
						if (tmpEncObj != null) {
							tmpEncObj.clearEncodedImage();
							tmpObj.encImgObj = null;
						}
					}															
				} else {
				    ImageObj obj = smallImageObjs.get(start);
					if (pdfRender != null) {
						pdfRender.addToCache(obj, pdfObserver);
					}
					loadingObjs.addElement(obj);
				}
				i = end;
				++i;
			} 
		} catch (Exception e) {
			for (; i < size; ++i) {
				ImageObj obj = smallImageObjs.get(i);
				if (pdfRender != null) {
					pdfRender.addToCache(obj, pdfObserver);
				}
				loadingObjs.addElement(obj);
			}
			smallImageObjs = null;
		}
		smallImageObjs = null;
	}
		
	
	
	private static class ImageInfo {
		public XYRect bbox;
		public float ulx;
		public float uly;
		public int rotationMirror;
		
		ImageInfo(int x, int y, int width, int height, float ulx, float uly, int rotationMirror) {
			this.bbox = new XYRect(x, y, width, height);
			this.ulx = ulx;
			this.uly = uly;
			this.rotationMirror = rotationMirror;
		}
	}
}
