/*
 * Opens a PDF document and serves its pages through three background worker threads: a loader, a
 * refiner and a blocker. Each worker waits on its own command record. Callers post commands with
 * loadPdfPage, setPdfPageZoom and blockPdfPage. Each setNew*Cmd method starts its thread on first
 * use, raises that thread's cancel flag when the new command replaces running work, fills the
 * record and notifies the thread. The loader walks an ordered list of pages around the focus page,
 * loading render objects, preview bitmaps, blocks and links into the nested PageCache, and fills
 * thumbnails in between. pdfCancelled and pdfUpdate route cancellation and progress according to
 * the calling thread, and close stops all three threads before it releases the document and
 * caches.
 */
package com.cylevex.pdf.lib.pdf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;

import com.cylevex.pdf.lib.blocker.BlockObj;
import com.cylevex.pdf.lib.blocker.Blocker;
import com.cylevex.pdf.lib.blocker.CharObj;
import com.cylevex.pdf.lib.blocker.ObjRange;
import com.cylevex.pdf.lib.blocker.PageRect;
import com.cylevex.pdf.lib.blocker.ReflowBlockObj;
import com.cylevex.pdf.lib.cpdf.PdfAnnotList;
import com.cylevex.pdf.lib.cpdf.PdfForm;
import com.cylevex.pdf.lib.fofi.FoFiBase;
import com.cylevex.pdf.lib.render.ColorMode;
import com.cylevex.pdf.lib.render.EncodedImage;
import com.cylevex.pdf.lib.render.FontObj;
import com.cylevex.pdf.lib.render.GroupObj;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.PDFObserver;
import com.cylevex.pdf.lib.render.PageBitmapObj;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYDimension;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class CpdfRender extends CpdfInfo implements PDFObserver {
	
	/**
	 * Shared render target. loadPageObjs, loadPageText and the loader's thumbnail path lock it
	 * before drawing a page into it. getObjs falls back to its current objects for the page that
	 * is still loading.
	 */
	private RenderOutputDev renderOut;
	/**
	 * Receives the filtered updates and answers cancellation checks for any thread that is not one
	 * of the three workers or the page-text thread. pauseLoading swaps it out and resumeLoading
	 * restores it.
	 */
	private PDFObserver parentPdfObserver;
	
    private PageCache pageCache;
    /**
     * Cancel flag that pdfCancelled reports on the loader thread. setNewLoaderCmd and
     * setLoadPageCancelled raise it, and the loader clears it before each page or thumbnail it
     * starts.
     */
    public boolean bLoadPageCancelled;
    Thread loaderThread;
    /**
     * Command record shared by setNewLoaderCmd and the loader thread. It is also the monitor the
     * thread waits on, and it stays null until the loader first starts.
     */
    private PageLoadInfo pageLoadInfo;
    /**
     * Snapshot taken by pauseLoading and replayed by resumeLoading. While it is set, isPausedPage
     * keeps its page out of both cache-trimming passes.
     */
    private PageLoadInfo savedPageLoadInfo;
	private PdfAnnotList annotList;
	private PdfForm pdfForm;
	private int numPages;
	/**
	 * Page most recently requested by a caller. The loader compares against it to choose thread
	 * priority, to decide which updates pdfUpdate passes on, and to decide which cached page is
	 * never evicted.
	 */
	private int focusPageNum;
	/**
	 * Page the loader is working on, or 0 between pages. addToCache, getObjs and pdfUpdate all key
	 * off this value.
	 */
	private int loadingPageNum;
	/**
	 * Screen size of the current load command. The loader copies it under the command lock, and
	 * PageCache.addToCache reads it when choosing an image scale.
	 */
	private int loadingScreenWidth;
	private int loadingScreenHeight;
	
	public boolean bRefinePageCancelled;
    Thread refinerThread;
    private PageRefineInfo pageRefineInfo;
    private PageRefineInfo savedPageRefineInfo;
	private int refiningPageNum;
	
	public boolean bBlockPageCancelled;
    Thread blockerThread;
    private PageBlockInfo pageBlockInfo;
    private PageBlockInfo savedPageBlockInfo;
	private int blockingPageNum;
	
	/**
	 * Size budget for the page cache. At zero or below, only the requested page is loaded and no
	 * preview images are stored.
	 */
	private int pageCacheSize;
	private int maxPagesToCache;
	private int previewBitmapSize;
	private int pageBitmapSize;
	private boolean bitmapCacheEnabled;
	private PDFObserver savedPdfObserver;
	/**
	 * Font objects keyed by reference number and held weakly, so fonts that nothing else
	 * references can be collected. The table is null after clearFontObjCache.
	 */
	private Hashtable<Integer, WeakReference<FontObj>> fontObjCache;
	/**
	 * Thread currently inside loadPageText. While it is set, pdfCancelled and pdfUpdate send that
	 * thread's calls to loadPageTextPdfObserver instead of the parent observer.
	 */
	private Thread loadPageTextThread;
	private PDFObserver loadPageTextPdfObserver;
	
	/**
	 * One bitmap object reused to render the focus page. Its page number and colour mode tell
	 * getPageBitmap whether it matches the requested page.
	 */
	private PageBitmapObj reusedPageBitmapObj;
	private ColorMode colorMode;
	private UIThreadRunner uiThreadRunner;
	
	/**
	 * Pages that want thumbnails, scanned in order by getNextThumbnail. setLoadPageCancelled
	 * binary-searches this array, so its contents are expected to be in ascending order.
	 */
	private int[] thumbnailArray = new int[0];
	/**
	 * Thumbnail bitmaps keyed by page number. Bitmaps are recycled whenever they are evicted.
	 */
	private Hashtable<Integer, Bitmap> thumbnailCache = new Hashtable<Integer, Bitmap>();
	/**
	 * Pages whose thumbnail load was cancelled through setLoadPageCancelled. getNextThumbnail
	 * skips them from then on.
	 */
	private Vector<Integer> thumbnailIgnoreList = new Vector<Integer>();
	private PageBitmapObj reusedThumbnailBitmapObj;
	private int thumbnailBitmapSize;
	private boolean thumbnailsVisible;
	
	/**
	 * Lets the host run a task on its UI thread and block until it completes. waitOnUIThread falls
	 * back to running the task inline when no runner is set.
	 */
	public interface UIThreadRunner {
		void waitOnUI(Runnable runnable);
		
	}
	/**
	 * A maxPagesToCache outside 1..15 becomes 15, and a non-positive bitmap size takes its
	 * default. The page cache and the document are not created here, so loadFile or loadMem must
	 * run before any page method is called.
	 */
	public CpdfRender(int pageCacheSize, int maxPagesToCache, int previewBitmapSize, int pageBitmapSize,
			boolean bitmapCacheEnabled, ColorMode colorMode) {
		super(null);
		
		this.pageCacheSize = pageCacheSize;
		
		if(maxPagesToCache < 1 || maxPagesToCache > MAX_PAGES_TO_CACHE) {
			this.maxPagesToCache = MAX_PAGES_TO_CACHE;
		}
		else {
			this.maxPagesToCache = maxPagesToCache;
		}
		
		if(previewBitmapSize > 0) {
			this.previewBitmapSize = previewBitmapSize;
		}
		else {
			this.previewBitmapSize = DEF_PREVIEWBITMAPSIZE;
		}
		
		if(pageBitmapSize > 0) {
			this.pageBitmapSize = pageBitmapSize;
		}
		else {
			this.pageBitmapSize = DEF_PAGEBITMAPSIZE;
		}
		
		thumbnailBitmapSize = DEF_THUMBNAILBITMAPSIZE;
		this.bitmapCacheEnabled = bitmapCacheEnabled;
		this.colorMode = colorMode;
		
		fontObjCache = new Hashtable<Integer, WeakReference<FontObj>>();
		reusedPageBitmapObj = new PageBitmapObj();
		reusedThumbnailBitmapObj = new PageBitmapObj();
		renderOut = new RenderOutputDev(this);
		// Progress and cancellation checks made while drawing are routed back through this
		// object's pdfUpdate and pdfCancelled.
		renderOut.pdfObserver = this;
		
		focusPageNum = 0;
		uiThreadRunner = null;
    }
	
	private void addThumbnailToCache(int pageNum, Bitmap bitmap) {
		// Locks the cache itself, which is the same monitor that getThumbnailBitmap and the
		// eviction loops use.
		synchronized(thumbnailCache) {
			thumbnailCache.put(pageNum, bitmap);
		}
	}
	
	/**
	 * Recycles every cached bitmap before dropping the entries, so any bitmap a caller obtained
	 * earlier must not be drawn afterwards.
	 */
	private void clearThumbnailCache() {
		synchronized(thumbnailCache) {
			Enumeration bitmapEnum = thumbnailCache.elements();
			while(bitmapEnum.hasMoreElements()) {
				Bitmap bitmap = (Bitmap)bitmapEnum.nextElement();
				if(bitmap != null) {
					bitmap.recycle();
				}
			}
			thumbnailCache.clear();
		}
	}
	
	/**
	 * Returns the first listed page that has no cached thumbnail, no page error and is not on the
	 * ignore list. It returns 0 when thumbnails are hidden or none are left, and 0 ends the
	 * loader's thumbnail work. Example: for [3,4,5] with 3 cached and 4 ignored, the result is 5.
	 */
	private int getNextThumbnail() {
		int thumbnailPageNum = 0;
		if(thumbnailsVisible) {
			synchronized(thumbnailArray) {
				for(int i = 0; i < thumbnailArray.length; i++) {
					int pageNum = thumbnailArray[i];
					if(!thumbnailCache.containsKey(pageNum) &&
							!pageCache.getPageError(pageNum) &&
							!thumbnailIgnoreList.contains(pageNum)) {
						thumbnailPageNum = pageNum;
						break;
					}
				}
			}
		}
		return thumbnailPageNum;
	}
	
	/**
	 * Returns the cached thumbnail, or else scales the page's stored preview down to the thumbnail
	 * size and caches the result. It returns null when neither exists. The preview bitmap is
	 * locked and checked for recycling because the loader may clear previews at the same time.
	 */
	public Bitmap getThumbnailBitmap(int pageNum) {
		Bitmap pageBitmap = null;
		synchronized(thumbnailCache) {
			pageBitmap = thumbnailCache.get(pageNum);
			if(pageBitmap == null) {
				EncodedImage encImage = pageCache.getPreviewImage(pageNum);
				if(encImage != null) {
					Bitmap previewBitmap = encImage.getBitmap();
					if(previewBitmap != null) {
						synchronized(previewBitmap) {
							if(!previewBitmap.isRecycled()) {
								
								int[] size = PageBitmapObj.calculateScaling(pageCache.getPageWidth(pageNum),
										pageCache.getPageHeight(pageNum), thumbnailBitmapSize);
								// calculateScaling returns the scaled width and height in slots 1
								// and 2, which createScaledBitmap takes as its destination size.
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(previewBitmap, size[1], size[2], true);
								pageBitmap = scaledBitmap;
								addThumbnailToCache(pageNum, scaledBitmap);
							}
						}
					}
				}
			}
		}
		return pageBitmap;
	}
	
	public int getThumbnailArrayCount() {
		return thumbnailArray.length;
	}
	
	/**
	 * A null array becomes an empty one. A thumbnail command is posted every time, even when the
	 * array has not changed.
	 */
	public void setThumbnailArray(int[] newThumbnailArray) {
		synchronized(thumbnailArray) {
			if(newThumbnailArray != null) {
				thumbnailArray = newThumbnailArray;
			}
			else {
				thumbnailArray = new int[0];
			}
		}
		thumbnailStateChanged();
	}
	
	/**
	 * The array is rebuilt only when its length or first page differs. Example: (10,14) against a
	 * current [10..14] does nothing, while (11,15) recycles the thumbnail for page 10 and keeps
	 * those for 11 to 14.
	 */
	public void setThumbnailArray(int startPage, int endPage) {
		boolean bOldArray = false;
		
		synchronized(thumbnailArray) {
			
			// if the thumbnail array has changed, clear the current thumbnail cache and set up a new array
			int newLength = endPage - startPage + 1;
			if(thumbnailArray.length != newLength) {
				bOldArray = true;
			}
			else if(thumbnailArray.length > 0) {
				if(thumbnailArray[0] != startPage) {
					bOldArray = true;
				}
			}
			
			if(bOldArray) {
				
				synchronized(thumbnailCache) {
					Enumeration thumbnails = thumbnailCache.keys();
					
					while(thumbnails.hasMoreElements()) {
						int thumbnailPageNum = (Integer)thumbnails.nextElement();
						// Only thumbnails outside the new range are recycled, so pages that stay
						// visible keep their bitmaps.
						if(thumbnailPageNum < startPage || thumbnailPageNum > endPage) {
							Bitmap bitmap = thumbnailCache.get(thumbnailPageNum);
							if(bitmap != null) {
								bitmap.recycle();
							}
							thumbnailCache.remove(thumbnailPageNum);
						}
					}
				}
				
				thumbnailArray = new int[newLength];
				for(int i = 0; i < newLength; i++) {
					thumbnailArray[i] = startPage + i;
				}
			}
		}
		if(bOldArray) {
			thumbnailStateChanged();
		}
	}
	
	/**
	 * Changing the size invalidates every thumbnail, so all of them are recycled and will be
	 * regenerated.
	 */
	public void setThumbnailBitmapSize(int bitmapSize) {
		if(thumbnailBitmapSize != bitmapSize) {
			thumbnailBitmapSize = bitmapSize;
			
			// clear the current thumbnail cache and generate new thumbnails
			clearThumbnailCache();
			thumbnailStateChanged();
		}
	}
	
	public void setThumbnailVisibility(boolean bVisible) {
		thumbnailsVisible = bVisible;
		thumbnailStateChanged();
	}
	
	/**
	 * Re-posts the last load command as a thumbnail command, which makes the loader finish its
	 * current step and rescan for thumbnails. Before the loader's first start pageLoadInfo is
	 * null, so nothing is posted.
	 */
	private void thumbnailStateChanged() {
		if(pageLoadInfo != null) {
			setNewLoaderCmd(LOADERCMD_THUMBNAILS,
				pageLoadInfo.pageNum,
				pageLoadInfo.hUserDPI,
				pageLoadInfo.vUserDPI,
				pageLoadInfo.hDevDPI,
				pageLoadInfo.vDevDPI,
				pageLoadInfo.screenWidth,
				pageLoadInfo.screenHeight,
				pageLoadInfo.bTextOnly,
				pageLoadInfo.bReadMode,
				pageLoadInfo.bBlockPage);
		}
	}
	
	/**
	 * True only for the page saved by pauseLoading. Both optimizeCache overloads leave that page
	 * alone.
	 */
	private boolean isPausedPage(int pageNum) {
		return (savedPageLoadInfo != null &&
				savedPageLoadInfo.pageNum == pageNum);
	}
	
	/**
	 * Takes a snapshot of each worker's last command and installs a temporary observer; the
	 * workers themselves keep running. The block snapshot copies four fields because PageBlockInfo
	 * has only those. A second pause before resume saves the temporary observer as the one to
	 * restore.
	 */
	public void pauseLoading(PDFObserver pdfObserver) {
		// pause initial loading
		if(pageBlockInfo != null) {
			savedPageBlockInfo = new PageBlockInfo();
			savedPageBlockInfo.command = pageBlockInfo.command;
			savedPageBlockInfo.pageNum = pageBlockInfo.pageNum;
			savedPageBlockInfo.bTextOnly = pageBlockInfo.bTextOnly;
			savedPageBlockInfo.bReadMode = pageBlockInfo.bReadMode;
		}
		if(pageRefineInfo != null) {
			savedPageRefineInfo = new PageRefineInfo();
			savedPageRefineInfo.command = pageRefineInfo.command;
			savedPageRefineInfo.pageNum = pageRefineInfo.pageNum;
			savedPageRefineInfo.hUserDPI = pageRefineInfo.hUserDPI;
			savedPageRefineInfo.vUserDPI = pageRefineInfo.vUserDPI;
			savedPageRefineInfo.hDevDPI = pageRefineInfo.hDevDPI;
			savedPageRefineInfo.vDevDPI = pageRefineInfo.vDevDPI;
			savedPageRefineInfo.screenWidth = pageRefineInfo.screenWidth;
			savedPageRefineInfo.screenHeight = pageRefineInfo.screenHeight;
			savedPageRefineInfo.bTextOnly = pageRefineInfo.bTextOnly;
			savedPageRefineInfo.bReadMode = pageRefineInfo.bReadMode;
		}
		if(pageLoadInfo != null) {
			savedPageLoadInfo = new PageLoadInfo();
			savedPageLoadInfo.command = pageLoadInfo.command;
			savedPageLoadInfo.pageNum = pageLoadInfo.pageNum;
			savedPageLoadInfo.hUserDPI = pageLoadInfo.hUserDPI;
			savedPageLoadInfo.vUserDPI = pageLoadInfo.vUserDPI;
			savedPageLoadInfo.hDevDPI = pageLoadInfo.hDevDPI;
			savedPageLoadInfo.vDevDPI = pageLoadInfo.vDevDPI;
			savedPageLoadInfo.screenWidth = pageLoadInfo.screenWidth;
			savedPageLoadInfo.screenHeight = pageLoadInfo.screenHeight;
			savedPageLoadInfo.bTextOnly = pageLoadInfo.bTextOnly;
			savedPageLoadInfo.bReadMode = pageLoadInfo.bReadMode;
			savedPageLoadInfo.bBlockPage = pageLoadInfo.bBlockPage;
		}
		
		savedPdfObserver = parentPdfObserver;
		parentPdfObserver = pdfObserver;
	}
	
	public void pauseLoading() {
		// Pauses while keeping the current observer in place.
		pauseLoading(parentPdfObserver);
	}
	
	/**
	 * Restores the observer first, then replays the loader, refiner and blocker commands in that
	 * order. Each snapshot is cleared, so a second resume does nothing.
	 */
	public void resumeLoading() {
		parentPdfObserver = savedPdfObserver;
		
		// resume initial loading
		if(savedPageLoadInfo != null) {
			setNewLoaderCmd(savedPageLoadInfo.command,
				savedPageLoadInfo.pageNum,
				savedPageLoadInfo.hUserDPI,
				savedPageLoadInfo.vUserDPI,
				savedPageLoadInfo.hDevDPI,
				savedPageLoadInfo.vDevDPI,
				savedPageLoadInfo.screenWidth,
				savedPageLoadInfo.screenHeight,
				savedPageLoadInfo.bTextOnly,
				savedPageLoadInfo.bReadMode,
				savedPageLoadInfo.bBlockPage);
			savedPageLoadInfo = null;
		}
		if(savedPageRefineInfo != null) {
			setNewRefinerCmd(savedPageRefineInfo.command,
				savedPageRefineInfo.pageNum,
				savedPageRefineInfo.hUserDPI,
				savedPageRefineInfo.vUserDPI,
				savedPageRefineInfo.hDevDPI,
				savedPageRefineInfo.vDevDPI,
				savedPageRefineInfo.screenWidth,
				savedPageRefineInfo.screenHeight,
				savedPageRefineInfo.bTextOnly,
				savedPageRefineInfo.bReadMode);
			savedPageRefineInfo = null;
		}
		if(savedPageBlockInfo != null) {
			setNewBlockerCmd(savedPageBlockInfo.command, savedPageBlockInfo.pageNum,
				savedPageBlockInfo.bTextOnly, savedPageBlockInfo.bReadMode);
			savedPageBlockInfo = null;
		}
	}
	
	/**
	 * Each worker has its own command set, and 1 means stop in every set.
	 */
	private static final int LOADERCMD_STOP = 1;
	private static final int LOADERCMD_LOADPAGE = 2;
	private static final int LOADERCMD_COLORMODE = 3;
	private static final int LOADERCMD_THUMBNAILS = 4;
	
	private static final int REFINERCMD_STOP = 1;
	private static final int REFINERCMD_SETPAGE = 2;
	private static final int REFINERCMD_SETZOOM = 3;
	
	private static final int BLOCKERCMD_STOP = 1;
	private static final int BLOCKERCMD_SETPAGE = 2;
	private static final int BLOCKERCMD_BLOCKPAGE = 3;
	
	/**
	 * Upper bound and fallback value for maxPagesToCache.
	 */
	private static final int MAX_PAGES_TO_CACHE = 15;
	/**
	 * JPEG quality used for stored preview images.
	 */
	private static final int PREVIEW_QUALITY = 80;

	/**
	 * Used when the constructor receives a non-positive size. Thumbnails always start at the
	 * thumbnail default.
	 */
	private static final int DEF_PREVIEWBITMAPSIZE = 500000;
	private static final int DEF_PAGEBITMAPSIZE = 2000000;
	private static final int DEF_THUMBNAILBITMAPSIZE = 2500;
	
	private void startLoaderThread() {
    	pageLoadInfo = new PageLoadInfo();
    	loaderThread = new Thread() {
    		public void run() {
    			try {
    				// Remembers the last focus page so the next command can tell whether the user
    				// is moving forward or backward.
    				int previousPageNum = 0;
	    			while (true) {
	    				int focusPageNum;
	    				int hUserDPI;
	    				int vUserDPI;
	    				int hDevDPI;
	    				boolean bTextOnly;
	    				boolean bBlockPage;
	    				// Copies the command out under the lock so callers can post the next one
	    				// while this one runs. The page loop checks bNewCommand and stops as soon
	    				// as it is set again.
	    				synchronized(pageLoadInfo) {
	    					while (!pageLoadInfo.bNewCommand)
	    						pageLoadInfo.wait();
	    					pageLoadInfo.bNewCommand = false;
	    					if(pageLoadInfo.command == LOADERCMD_STOP)
	    						return;
	    					// A colour-mode command discards previews, thumbnails and glyph caches
	    					// so everything is redrawn in the new mode, then carries on like a
	    					// normal page load.
	    					if(pageLoadInfo.command == LOADERCMD_COLORMODE) {
	    						pageCache.clearPreviewImages();
	    						clearThumbnailCache();
	    						clearGlyphCaches();
	    					}
	    					focusPageNum = pageLoadInfo.pageNum;
	    					hUserDPI = pageLoadInfo.hUserDPI;
	    					vUserDPI = pageLoadInfo.vUserDPI;
	    					hDevDPI = pageLoadInfo.hDevDPI;
	    					bTextOnly = pageLoadInfo.bTextOnly;
	    					bBlockPage = pageLoadInfo.bBlockPage;
	    					loadingScreenWidth = pageLoadInfo.screenWidth;
	    					loadingScreenHeight = pageLoadInfo.screenHeight;
	    				}
	    				try {
		    				// Marks the reused bitmap unfinished only when no newer command has
		    				// already moved the focus to a different page.
		    				if(focusPageNum == CpdfRender.this.focusPageNum) {
		    					reusedPageBitmapObj.setFinished(false);
		    				}
		    				int[] pageVector;
		    				// With caching, the list holds min(maxPagesToCache, numPages) pages
		    				// with the focus page first. That is never more than the document has,
		    				// so the walk below cannot run out of pages.
		    				if(pageCacheSize > 0) {
		    					pageVector = new int[Math.min(maxPagesToCache, numPages)];
		    				}
		    				else {
		    					pageVector = new int[1]; // no page cache, so only the requested page is loaded
		    				}
		    				pageVector[0] = focusPageNum;
		    				int firstPage = focusPageNum;
		    				int lastPage = focusPageNum;
		    				// nextPage walks downward from the page before the focus and prevPage
		    				// walks upward from the page after it. When one direction passes the
		    				// first or last page, the other direction is used.
		    				int nextPage = focusPageNum - 1;
		    				int prevPage = focusPageNum + 1;
		    				boolean bForward = (focusPageNum >= previousPageNum);
		    				previousPageNum = focusPageNum;
		    				int forwardPageCount = 0;
		    				int backwardPageCount = 0;
		    				int i = 1;
		    				// Example going forward, with focus 5 and six slots: 5, 6, 4, 7, 8, 9.
		    				// Example going backward: 5, 4, 6, 3, 7, 2.
		    				while(i < pageVector.length) {
		    					boolean bPrev = false;
		    					if(bForward) {
		    						// Going forward, slot 2 always takes the page below the focus.
		    						// Every other slot takes the page above while forwardPageCount
		    						// is below twice backwardPageCount plus two, which favours
		    						// pages ahead of the reader.
		    						if(i != 2 && forwardPageCount < (backwardPageCount * 2) + 2) {
		    							bPrev = true;
		    						}
		    					}
		    					else if(backwardPageCount > forwardPageCount) {
		    						bPrev = true;
		    					}
		    					if(bPrev) {
		    						forwardPageCount++;
		    						if(prevPage <= numPages) {
		    							pageVector[i] = prevPage;
		    							prevPage++;
		    						}
		    						else {
		    							pageVector[i] = nextPage;
		    							nextPage--;
		    						}
		    					}
		    					else {
		    						backwardPageCount++;
		    						if(nextPage > 0) {
		    							pageVector[i] = nextPage;
		    							nextPage--;
		    						}
		    						else {
		    							pageVector[i] = prevPage;
		    							prevPage++;
		    						}
		    					}
		    					if(pageVector[i] < firstPage) {
		    						firstPage = pageVector[i];
		    					}
		    					if(pageVector[i] > lastPage) {
		    						lastPage = pageVector[i];
		    					}
		    					i++;
		    				}
		    				// Frees every cached page outside firstPage..lastPage, and frees the
		    				// blockers inside that range except the focus page's.
		    				pageCache.optimizeCache(CpdfRender.this.focusPageNum, firstPage, lastPage);
		    				
		    				int pageIndex = 0;
		    				int thumbnailPageNum = 0;
		    				// Thumbnails and pages are interleaved. A thumbnail step loops back
		    				// without advancing pageIndex, and the loop ends once both are
		    				// exhausted or a newer command arrives.
		    				while((pageIndex < pageVector.length || thumbnailPageNum > 0) &&
		    						!pageLoadInfo.bNewCommand) {
	    						
		    					// check to see if a thumbnail is pending
		    					if(thumbnailPageNum > 0 && !bTextOnly) {
		    						setPriority(thumbnailPageNum == CpdfRender.this.focusPageNum ?
		    								Thread.NORM_PRIORITY :
		    									Thread.MIN_PRIORITY);
		    						bLoadPageCancelled = false;
				    				loadingPageNum = thumbnailPageNum;
				    				
			    					if(pageCache.optimizeCache(CpdfRender.this.focusPageNum,
			    							pageCacheSize - 200000)) { // keep 200KB for loading thumbnail data
					    				Vector<RenderObj> pageObjs;
					    				int pageWidth;
					    				int pageHeight;
					    				// A page that has no cached objects and lies outside the
					    				// loading window is drawn straight into renderOut without
					    				// being stored, so far-away thumbnails do not evict the
					    				// window. Pages inside the window are loaded into the
					    				// cache and reused.
					    				if(pageCache.getObjs(thumbnailPageNum, false) == null &&
					    						(thumbnailPageNum < firstPage ||
					    								thumbnailPageNum > lastPage)) {
					    					synchronized(renderOut) {
						    					doc.displayPage(renderOut, thumbnailPageNum, hUserDPI, vUserDPI,
						    							0, false, true, false);
						    					pageObjs = renderOut.getObjs();
						    					pageWidth = renderOut.getPageWidth();
						    					pageHeight = renderOut.getPageHeight();
					    					}
					    				}
					    				else {
					    					pageObjs = pageCache.getObjs(thumbnailPageNum, false);
					    					if(pageObjs == null) {
					    						loadPageObjs(thumbnailPageNum, hUserDPI, vUserDPI, false);
					    						pageObjs = pageCache.getObjs(thumbnailPageNum, false);
					    					}
					    					pageWidth = pageCache.getPageWidth(thumbnailPageNum);
					    					pageHeight = pageCache.getPageHeight(thumbnailPageNum);
					    				}
					    				// A cancelled thumbnail is not cached. getNextThumbnail
					    				// offers it again unless setLoadPageCancelled put it on
					    				// the ignore list.
					    				if(!bLoadPageCancelled) {
						    				reusedThumbnailBitmapObj.adjustBitmapSize(thumbnailPageNum, thumbnailBitmapSize,
						    						pageWidth, pageHeight, colorMode);
						    				reusedThumbnailBitmapObj.render(pageObjs);
						    				Bitmap bitmap = reusedThumbnailBitmapObj.getPageBitmap();
						    				// Copies the bitmap because the reused thumbnail
						    				// bitmap is overwritten by the next render.
						    				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
						    				addThumbnailToCache(thumbnailPageNum, bitmap);
						    				pdfUpdate(19, thumbnailPageNum);
					    				}
					    				thumbnailPageNum = getNextThumbnail();
					    				continue;
		    						}
			    				}
			    				
			    				// check to see if a page load is pending
			    				if(pageIndex >= pageVector.length) {
		    						break;
		    					}
			    				// From here on, the local focusPageNum holds the page being
			    				// loaded, not the caller's focus page.
			    				focusPageNum = pageVector[pageIndex];
			    				setPriority(focusPageNum == CpdfRender.this.focusPageNum ?
			    						Thread.NORM_PRIORITY :
			    							Thread.MIN_PRIORITY);
			    				loadingPageNum = focusPageNum;
			    				// Pages already flagged with an error are skipped. Only the focus
			    				// page reports the failure to the observer.
			    				if(!pageCache.getPageError(focusPageNum)) {
				    				bLoadPageCancelled = false;
				    				// A page other than the focus page loads when more than 500000
				    				// of the budget is free, or in the low-memory case below.
				    				int availableMemory = pageCacheSize - pageCache.getTotalSize();
				    				boolean bLoadPage = false;
									if(focusPageNum == CpdfRender.this.focusPageNum) {
										bLoadPage = true;
									}
									else if(availableMemory > 500000) { // there's more than 500KB available
										bLoadPage = true;
									}
									else {
										// Example: at pageIndex 2 with three pages already cached
										// and this page missing, the page is loaded.
										if(pageCache.getObjs(focusPageNum, bTextOnly) == null &&
											pageCache.getNumPagesInCache() >= pageIndex + 1)
										{
											// if the page is not cached and some other page will be purged to make room,
											// cache this page
											bLoadPage = true;
										}
									}
									if(bLoadPage) {
										
										// The focus page loads even when the cache cannot get
										// under the budget less 200000. Other pages load only when
										// it can.
										if(pageCache.optimizeCache(CpdfRender.this.focusPageNum,
												pageCacheSize - 200000) || // keep 200KB for loading page data
												focusPageNum == CpdfRender.this.focusPageNum) {
											if(pageCache.getObjs(focusPageNum, bTextOnly) == null) {
												loadPageObjs(focusPageNum, hUserDPI, vUserDPI, bTextOnly);
											}
											else if(pageCache.getScreenWidth(focusPageNum) !=
													loadingScreenWidth ||
													pageCache.getScreenHeight(focusPageNum) !=
													loadingScreenHeight) {
												
												// the screen size changed so redraw the images for the new
												// screen size
												loadPageImages(focusPageNum, hUserDPI, hDevDPI,
													loadingScreenWidth, loadingScreenHeight);
											}
											
											// record the screen size the page was loaded for
											pageCache.setScreenWidth(loadingScreenWidth, focusPageNum);
											pageCache.setScreenHeight(loadingScreenHeight, focusPageNum);
											
											pdfUpdate(7, focusPageNum);
											
											// Blocks are built inline only for the focus page and
											// only when the command asked for them.
											if(!bLoadPageCancelled && focusPageNum == CpdfRender.this.focusPageNum &&
													bBlockPage) {
												
												if(loadPageBlocks(focusPageNum, bTextOnly)) {
													pdfUpdate(10, focusPageNum);
												}
											}
										}
										
										if(!bLoadPageCancelled && focusPageNum == CpdfRender.this.focusPageNum) {
											pdfUpdate(15, focusPageNum);
											
											if(!bTextOnly && isBitmapCacheEnabled()) {
												if(!getDrawWithBitmap(focusPageNum) && !getUseBitmapForProgress()) {
													
													reusedPageBitmapObj.adjustBitmapSize(focusPageNum, previewBitmapSize,
															pageCache.getPageWidth(focusPageNum), pageCache.getPageHeight(focusPageNum),
															colorMode);
													reusedPageBitmapObj.render(pageCache.getObjs(focusPageNum, false));
													reusedPageBitmapObj.setFinished(true);
												}
												// Stores the focus page's finished bitmap as its
												// preview when caching is on and the page has no
												// preview yet or has one in another colour mode.
												if(reusedPageBitmapObj.isFinished() &&
													focusPageNum == reusedPageBitmapObj.getPageNum() && pageCacheSize > 0) {
													
													EncodedImage encImage = pageCache.getPreviewImage(focusPageNum);
													if(encImage == null || !encImage.getColorMode().equals(colorMode)) {
														// store final bitmap in page cache
														encImage = new EncodedImage(
																reusedPageBitmapObj.getPageBitmap(),
																Bitmap.CompressFormat.JPEG, PREVIEW_QUALITY,
																reusedPageBitmapObj.getWidth(),
																reusedPageBitmapObj.getHeight(), 1, 1, false);
														pageCache.setPreviewImage(encImage, reusedPageBitmapObj.getColorMode(),
																focusPageNum);
													}
												}
											}
										}
										
										// Gives any page, focused or not, a preview at
										// previewBitmapSize when it has none or has one in a stale
										// colour mode.
										if(!bLoadPageCancelled && !bTextOnly && isBitmapCacheEnabled() && pageCacheSize > 0) {
											EncodedImage encImage = pageCache.getPreviewImage(focusPageNum);
											if(encImage == null || !encImage.getColorMode().equals(colorMode)) {
												reusedPageBitmapObj.adjustBitmapSize(focusPageNum, previewBitmapSize,
														pageCache.getPageWidth(focusPageNum), pageCache.getPageHeight(focusPageNum),
														colorMode);
												reusedPageBitmapObj.render(pageCache.getObjs(focusPageNum, false));
												
												// store initial preview bitmap in page cache
												encImage = new EncodedImage(
														reusedPageBitmapObj.getPageBitmap(),
														Bitmap.CompressFormat.JPEG, PREVIEW_QUALITY,
														reusedPageBitmapObj.getWidth(),
														reusedPageBitmapObj.getHeight(), 1, 1, false);
												pageCache.setPreviewImage(encImage, reusedPageBitmapObj.getColorMode(),
														focusPageNum);
												
												// only send update if not focused page since the focused page
												// update may have already happened
												if(focusPageNum != CpdfRender.this.focusPageNum) {
													pdfUpdate(16, focusPageNum);
												}
											}
										}
										
										// Link spans are built only for the focus page, and only
										// outside text-only mode.
										if(!bLoadPageCancelled && !bTextOnly && focusPageNum == CpdfRender.this.focusPageNum) {
											loadPageLinks(focusPageNum);
										}
									}
			    				}
			    				else {
			    					if(focusPageNum == CpdfRender.this.focusPageNum) {
			    						pdfUpdate(5, 0);
			    					}
			    				}
			    				// Resets the loading page so that addToCache, getObjs and the
			    				// pdfUpdate filter stop attributing work to it.
			    				loadingPageNum = 0;
			    				pageIndex++;
			    				
			    				// fetch the next pending thumbnail, except right after the focus page
			    				// when more pages are still to be loaded
			    				if(pageIndex > 1 || pageIndex == pageVector.length) {
			    					thumbnailPageNum = getNextThumbnail();
			    				}
		    				}
		    			}
	    				catch(java.lang.OutOfMemoryError ome) {
	    					pdfUpdate(14, 0);
	    					pageCache.setPageError(focusPageNum);
	    					loadingPageNum = 0;
	    				}
	    				catch(Exception e) {
	    					pdfUpdate(5, 0);
	    					pageCache.setPageError(focusPageNum);
	    					loadingPageNum = 0;
	    				}
	    				catch(java.lang.Error e) {
	    					pdfUpdate(5, 0);
	    					pageCache.setPageError(focusPageNum);
	    					loadingPageNum = 0;
	    				}
    				}
	    			} catch(Exception e) {
	    				// do nothing - thread cancelled
	    			}
    			}
    		};
	    	// Starts at normal priority. setPriority then lowers it for pages other than the focus
	    	// page.
	    	loaderThread.setPriority(Thread.NORM_PRIORITY);
	    	loaderThread.start();
	    }
    /**
     * Starts the loader on first use and decides whether to cancel the running work. Stop and
     * colour-mode commands always cancel, and thumbnail commands never do. A load command cancels
     * when text-only mode changes, or when a different page is requested and that page's objects
     * are not cached, its needed blocks are missing, or the page being loaded draws with a bitmap.
     * The focus page is updated for every command, and a stop command sets it to 0.
     */
    private synchronized void setNewLoaderCmd(int command, int pageNum, int hUserDPI,
			int vUserDPI, int hDevDPI, int vDevDPI, int screenWidth, int screenHeight,
			boolean bTextOnly, boolean bReadMode, boolean bBlockPage) {
		
		if(loaderThread == null && command != LOADERCMD_STOP) {
			startLoaderThread();
		}
		if(command == LOADERCMD_LOADPAGE) {
			// Compares against the previous command's text-only flag, which is still in the record
			// at this point.
			if(bTextOnly != pageLoadInfo.bTextOnly) {
				bLoadPageCancelled = true;
			}
			else if(pageNum != loadingPageNum) {
				if(pageCache.getObjs(pageNum, bTextOnly) == null) {
					// cancel the page load so that the requested page will be loaded next
					bLoadPageCancelled = true;
				}
				else if(pageCache.getBlocker(pageNum, bTextOnly) == null && bBlockPage) {
					// cancel the page load so that the requested page will be loaded next
					bLoadPageCancelled = true;
				}
				else {
					boolean bLoadingDrawWithBitmap = pageCache.getDrawWithBitmap(loadingPageNum);
					if(bLoadingDrawWithBitmap) {
						bLoadPageCancelled = true;
					}
				}
			}
		}
		else if(command == LOADERCMD_STOP) {
			bLoadPageCancelled = true;
		}
		else if(command == LOADERCMD_COLORMODE) {
			bLoadPageCancelled = true;
		}
		
		// Set before the record is filled, so the loader's focus checks see the new page while it
		// finishes its current step.
		this.focusPageNum = pageNum;
		synchronized(pageLoadInfo) {
			pageLoadInfo.bNewCommand = true;
			pageLoadInfo.command = command;
			pageLoadInfo.pageNum = pageNum;
			pageLoadInfo.hUserDPI = hUserDPI;
			pageLoadInfo.vUserDPI = vUserDPI;
			pageLoadInfo.hDevDPI = hDevDPI;
			pageLoadInfo.vDevDPI = vDevDPI;
			pageLoadInfo.screenWidth = screenWidth;
			pageLoadInfo.screenHeight = screenHeight;
			pageLoadInfo.bTextOnly = bTextOnly;
			pageLoadInfo.bReadMode = bReadMode;
			pageLoadInfo.bBlockPage = bBlockPage;
			// bNewCommand both wakes the waiting thread and ends the loader's inner page loop at
			// its next check.
			pageLoadInfo.notify();
		}
	}
	/**
	 * Posts a stop command and waits for the thread to exit. An interrupted join is ignored, and
	 * the reference is dropped either way.
	 */
	private void stopLoaderThread() {
		if(loaderThread != null) {
			setNewLoaderCmd(LOADERCMD_STOP, 0, 0, 0, 0, 0, 0, 0, false, false, false);
			try {
				loaderThread.join();
			} catch (InterruptedException e) {
				
			}
			loaderThread = null;
		}
    }
	
	/**
	 * Refines an already loaded page for a new zoom by re-decoding its images at the new DPI and
	 * screen size. It only does work for zoom commands on pages whose objects are cached; a
	 * set-page command just records refiningPageNum.
	 */
	private void startRefinerThread() {
    	pageRefineInfo = new PageRefineInfo();
    	refinerThread = new Thread() {
    		public void run() {
    			try {
	    			while (true) {
	    				int command;
	    				int focusPageNum;
	    				int hUserDPI;
	    				int hDevDPI;
	    				int screenWidth;
	    				int screenHeight;
	    				synchronized(pageRefineInfo) {
	    					while (!pageRefineInfo.bNewCommand)
	    						pageRefineInfo.wait();
	    					pageRefineInfo.bNewCommand = false;
	    					if(pageRefineInfo.command == REFINERCMD_STOP)
	    						return;
	    					command = pageRefineInfo.command;
	    					focusPageNum = pageRefineInfo.pageNum;
	    					hUserDPI = pageRefineInfo.hUserDPI;
	    					hDevDPI = pageRefineInfo.hDevDPI;
	    					screenWidth = pageRefineInfo.screenWidth;
	    					screenHeight = pageRefineInfo.screenHeight;
	    				}
	    				try {
	    					refiningPageNum = focusPageNum;
				    				
		    				if(command == REFINERCMD_SETZOOM) {
		    					if(pageCache.getObjs(refiningPageNum, false) != null) {
				    				bRefinePageCancelled = false;
									// The update is sent only when at least one image was actually
									// re-decoded.
									if(loadPageImages(focusPageNum, hUserDPI, hDevDPI, screenWidth, screenHeight)) {
										pdfUpdate(9, focusPageNum);
									}
		    					}
		    				}
	    				}
	    				catch(java.lang.OutOfMemoryError ome) {
	    					pdfUpdate(14, 0);
	    					pageCache.setPageError(focusPageNum);
	    					refiningPageNum = 0;
	    				}
	    				catch(Exception e) {
	    					pdfUpdate(5, 0);
	    					pageCache.setPageError(focusPageNum);
	    					refiningPageNum = 0;
	    				}
	    				catch(java.lang.Error e) {
	    					pdfUpdate(5, 0);
	    					pageCache.setPageError(focusPageNum);
	    					refiningPageNum = 0;
	    				}
	    			}
	    		} catch(Exception e) {
    				// do nothing - thread cancelled
    			}
	    		}
    		};
	    	refinerThread.setPriority(Thread.NORM_PRIORITY);
	    	refinerThread.start();
	    }
    /**
     * Cancels the running refinement on stop, when the page differs from the one being refined, or
     * in text-only mode. refiningPageNum keeps its value after a successful run.
     */
    private synchronized void setNewRefinerCmd(int command, int pageNum, int hUserDPI,
			int vUserDPI, int hDevDPI, int vDevDPI, int screenWidth, int screenHeight,
			boolean bTextOnly, boolean bReadMode) {
		
		if(refinerThread == null && command != REFINERCMD_STOP) {
			startRefinerThread();
		}
		if(command == REFINERCMD_STOP) {
			bRefinePageCancelled = true;
		}
		else if(command == REFINERCMD_SETPAGE) {
			if(pageNum != refiningPageNum) {
				bRefinePageCancelled = true;
			}
		}
		else if(command == REFINERCMD_SETZOOM) {
			if(pageNum != refiningPageNum) {
				bRefinePageCancelled = true;
			}
		}
		if(bTextOnly) {
			bRefinePageCancelled = true;
		}
		
		synchronized(pageRefineInfo) {
			pageRefineInfo.bNewCommand = true;
			pageRefineInfo.command = command;
			pageRefineInfo.pageNum = pageNum;
			pageRefineInfo.hUserDPI = hUserDPI;
			pageRefineInfo.vUserDPI = vUserDPI;
			pageRefineInfo.hDevDPI = hDevDPI;
			pageRefineInfo.vDevDPI = vDevDPI;
			pageRefineInfo.screenWidth = screenWidth;
			pageRefineInfo.screenHeight = screenHeight;
			pageRefineInfo.bTextOnly = bTextOnly;
			pageRefineInfo.bReadMode = bReadMode;
			pageRefineInfo.notify();
		}
	}
	private void stopRefinerThread() {
		if(refinerThread != null) {
			setNewRefinerCmd(REFINERCMD_STOP, 0, 0, 0, 0, 0, 0, 0, false, false);
			try {
				refinerThread.join();
			} catch (InterruptedException e) {
				
			}
			refinerThread = null;
		}
    }
	
	/**
	 * Builds text and layout blocks for a page whose objects are already cached, then builds links
	 * for the focus page unless it is in text-only mode.
	 */
	private void startBlockerThread() {
    	pageBlockInfo = new PageBlockInfo();
    	blockerThread = new Thread() {
    		public void run() {
    			try {
	    			while (true) {
	    				int command;
	    				int focusPageNum;
	    				boolean bTextOnly;
	    				synchronized(pageBlockInfo) {
	    					while (!pageBlockInfo.bNewCommand)
	    						pageBlockInfo.wait();
	    					pageBlockInfo.bNewCommand = false;
	    					if(pageBlockInfo.command == BLOCKERCMD_STOP)
	    						return;
	    					command = pageBlockInfo.command;
	    					focusPageNum = pageBlockInfo.pageNum;
	    					bTextOnly = pageBlockInfo.bTextOnly;
	    				}
	    				try {
	    					blockingPageNum = focusPageNum;
		    				
		    				if(command == BLOCKERCMD_BLOCKPAGE) {
		    					// Without cached objects for the requested mode, the command is
		    					// dropped.
		    					if(pageCache.getObjs(blockingPageNum, bTextOnly) != null) {
				    				bBlockPageCancelled = false;
									if(loadPageBlocks(focusPageNum, bTextOnly)) {
										pdfUpdate(10, focusPageNum);
									}
									if(!bBlockPageCancelled && !bTextOnly && focusPageNum == CpdfRender.this.focusPageNum) {
										loadPageLinks(focusPageNum);
									}
		    					}
		    				}
	    				}
	    				catch(java.lang.OutOfMemoryError ome) {
	    					pdfUpdate(14, 0);
	    					pageCache.setPageError(focusPageNum);
	    					blockingPageNum = 0;
	    				}
	    				catch(Exception e) {
	    					pdfUpdate(5, 0);
	    					pageCache.setPageError(focusPageNum);
	    					blockingPageNum = 0;
	    				}
	    				catch(java.lang.Error e) {
	    					pdfUpdate(5, 0);
	    					pageCache.setPageError(focusPageNum);
	    					blockingPageNum = 0;
	    				}
	    			}
	    		} catch(Exception e) {
    				// do nothing - thread cancelled
    			}
	    		}
    		};
	    	blockerThread.setPriority(Thread.NORM_PRIORITY);
	    	blockerThread.start();
	    }
    /**
     * Cancels the running block build on stop, or when the requested page differs from the one
     * being blocked.
     */
    private synchronized void setNewBlockerCmd(int command, int pageNum, boolean bTextOnly,
    		boolean bReadMode) {
		
		if(blockerThread == null && command != BLOCKERCMD_STOP) {
			startBlockerThread();
		}
		if(command == BLOCKERCMD_STOP) {
			bBlockPageCancelled = true;
		}
		else if(command == BLOCKERCMD_SETPAGE) {
			if(pageNum != blockingPageNum) {
				bBlockPageCancelled = true;
			}
		}
		else if(command == BLOCKERCMD_BLOCKPAGE) {
			if(pageNum != blockingPageNum) {
				bBlockPageCancelled = true;
			}
		}
		
		synchronized(pageBlockInfo) {
			pageBlockInfo.bNewCommand = true;
			pageBlockInfo.command = command;
			pageBlockInfo.pageNum = pageNum;
			pageBlockInfo.bTextOnly = bTextOnly;
			pageBlockInfo.bReadMode = bReadMode;
			pageBlockInfo.notify();
		}
	}
    
    /**
     * Applies the priority to all three workers and returns the loader's previous priority, or
     * normal priority when no loader exists. The loader calls this for each page, so non-focus
     * work runs at minimum priority on every thread.
     */
    public int setPriority(int priority) {
    	int previousPriority = Thread.NORM_PRIORITY;
    	if(loaderThread != null) {
    		previousPriority = loaderThread.getPriority();
    		loaderThread.setPriority(priority);
    	}
    	if(blockerThread != null) {
    		blockerThread.setPriority(priority);
    	}
    	if(refinerThread != null) {
    		refinerThread.setPriority(priority);
    	}
    	return previousPriority;
    }

    private void stopBlockerThread() {
		if(blockerThread != null) {
			setNewBlockerCmd(BLOCKERCMD_STOP, 0, false, false);
			try {
				blockerThread.join();
			} catch (InterruptedException e) {
				
			}
			blockerThread = null;
		}
    }
    
    public void setUIThreadRunner(UIThreadRunner runner) {
    	uiThreadRunner = runner;
    }
    /**
     * Runs the task through the host's runner when one is set, otherwise inline on the calling
     * thread.
     */
    public void waitOnUIThread(Runnable runnable) {
    	if(uiThreadRunner != null) {
    		uiThreadRunner.waitOnUI(runnable);
    	}
    	else {
    		// no runner set, so run on the current thread
    		runnable.run();
    	}
    }
    
    /**
     * Stops the threads first so none of them touches the document or the cache while they are
     * being released. It then closes the superclass, the fonts, the cached pages, the annotations
     * and the render device, in that order.
     */
    public void close() {
		stopLoaderThread();
		stopRefinerThread();
		stopBlockerThread();
		super.close();
		clearFontObjCache();
		
		if(pageCache != null) {
			pageCache.clearPages();
		}
		
		if(annotList != null) {
			annotList.clear();
		}
		if(renderOut != null) {
			renderOut.close();
			renderOut = null;
		}
    	annotList = null;
		colorMode = null;
		pageCache = null;
		pageLoadInfo = null;
		pageBlockInfo = null;
		pageRefineInfo = null;
		reusedPageBitmapObj = null;
    }
    /**
     * Clears the glyph caches of fonts that are still alive, then drops the table. A second call
     * does nothing.
     */
    public void clearFontObjCache() {
    	if(fontObjCache != null) {
    		clearGlyphCaches();
    		fontObjCache.clear();
    		fontObjCache = null;
    	}
    }
    private void clearGlyphCaches() {
		if(fontObjCache != null) {
			Enumeration fontObjcacheEnum = fontObjCache.elements();
			while(fontObjcacheEnum.hasMoreElements()) {
				// Fonts that have already been collected return null and are skipped.
				FontObj fontObj = (FontObj)((WeakReference)fontObjcacheEnum.nextElement()).get();
				if(fontObj != null) {
					fontObj.clearGlyphCache();
				}
			}
		}
    }
    /**
     * Returns null when the reference is absent or its font has been collected.
     */
    public FontObj fontObjCacheGet(int fontRef) {
    	FontObj fontObj = null;
    	WeakReference objWeakRef = fontObjCache.get(fontRef);
    	if(objWeakRef != null) {
    		fontObj = (FontObj)objWeakRef.get();
    	}
    	return fontObj;
    }
    /**
     * Linear scan returning the first live font whose resource name matches. Fonts without a
     * gfxFont never match.
     */
    public FontObj fontObjCacheGet(String fontName) {
    	FontObj fontObj = null;
    	Enumeration eFontObjs = fontObjCache.elements();
    	while(eFontObjs.hasMoreElements()) {
    		WeakReference objWeakRef = (WeakReference)eFontObjs.nextElement();
    		fontObj = (FontObj)objWeakRef.get();
    		if(fontObj != null) {
	    		if(fontObj.gfxFont != null) {
	    			if(fontObj.gfxFont.rsrcName.equals(fontName)) {
	    				return fontObj;
	    			}
	    		}
    		}
    	}
    	return null;
    }
    /**
     * Snapshot of the fonts that are still reachable at the time of the call.
     */
    public Vector<FontObj> fontObjCacheGetAll() {
    	Vector<FontObj> fontList = new Vector<FontObj>();
    	Enumeration eFontObjs = fontObjCache.elements();
    	while(eFontObjs.hasMoreElements()) {
    		WeakReference objWeakRef = (WeakReference)eFontObjs.nextElement();
    		FontObj fontObj = (FontObj)objWeakRef.get();
    		if(fontObj != null) {
    			fontList.add(fontObj);
    		}
    	}
    	return fontList;
    }
    /**
     * The entry is weak, so the font stays cached only while something else holds it. An existing
     * entry for the same reference is replaced.
     */
    public void fontObjCachePut(int fontRef, FontObj fontObj) {
    	WeakReference objWeakRef = new WeakReference<FontObj>(fontObj);
    	fontObjCache.put(fontRef, objWeakRef);
    }
    
    public PdfAnnotList getAnnotList() {
    	return annotList;
    }
	public PdfForm getForm() {
		return this.pdfForm;
	}
	public int getCachedNumPages() {
		return numPages;
	}
	public int getPageCacheSize() {
		return pageCacheSize;
	}
	public boolean isFocusPage(int pageNum) {
		return pageNum == focusPageNum;
	}
	public int getLoadingPageNum() {
		return loadingPageNum;
	}
	/**
	 * Scales the page size by DPI over 72 and divides by 100, then swaps width and height for 90
	 * or 270 degree rotation. Example: a width of 61200 at 300 DPI gives 61200*300/72/100 = 2550,
	 * which matches the 2550x3300 fallback returned on error.
	 */
	public XYDimension getPageDimensions(int pageNum, int hDPI, int vDPI) {
		XYDimension dim = new XYDimension(2550, 3300);
		try {
			// The long cast keeps the product from overflowing int before the divisions.
			dim.width = (int)((long)getPageWidth(pageNum) * hDPI / 72 / 100);
			dim.height = (int)((long)getPageHeight(pageNum) * vDPI / 72 / 100);
			int pageRotation = getPageRotation(pageNum);
			if(pageRotation == 90 || pageRotation == 270) {
				int tempWidth = dim.width;
				dim.width = dim.height;
				dim.height = tempWidth;
			}
		} catch (BadPageNumException e) {
			System.err.println("BadPageNumException");
		} catch (NullPointerException e) {
			System.err.println("NullPointerException");
		}
		return dim;
	}
	
	/**
	 * Tied directly to the bitmap cache flag.
	 */
	public boolean getUseBitmapForProgress() {
		return isBitmapCacheEnabled();
	}
	public boolean getDrawWithBitmap(int pageNum) {
		return pageCache.getDrawWithBitmap(pageNum);
	}
	public void setDrawWithBitmap(int pageNum) {
		pageCache.setDrawWithBitmap(pageNum);
	}
	public int getPreviewBitmapSize() {
		return previewBitmapSize;
	}
	public int getPageBitmapSize() {
		return pageBitmapSize;
	}
	
	/**
	 * Adds a listed thumbnail page to the ignore list so it is not retried, then always raises the
	 * loader's cancel flag. Pages at or below 0 skip the list.
	 */
	public void setLoadPageCancelled(int pageNum) {
		// if the cancelled page is a thumbnail, remove it from the thumbnail page list
		if(pageNum > 0 && Arrays.binarySearch(thumbnailArray, pageNum) >= 0) {
			if(!thumbnailIgnoreList.contains(pageNum)) {
				thumbnailIgnoreList.add(pageNum);
			}
		}
		bLoadPageCancelled = true;
	}
	
	/**
	 * Prefers the decoded preview when it is in the current colour mode. Failing that, it uses the
	 * reused focus bitmap if that belongs to this page and mode. It returns null in every other
	 * case, including before a document is loaded.
	 */
	public Bitmap getPageBitmap(int pageNum) {
		if(pageCache != null) {
			EncodedImage encImage = pageCache.getPreviewImage(pageNum);
			if(encImage != null && !(colorMode.equals(encImage.getColorMode()))) {
				// color mode has changed, return null
				encImage = null;
			}
			if(encImage != null) {
				Bitmap previewBitmap = encImage.getBitmap();
				if(previewBitmap != null) {
					return previewBitmap;
				}
			}
			PageBitmapObj pageBitmapObj = null;
			if(focusPageNum == pageNum && reusedPageBitmapObj.getPageNum() == pageNum &&
					colorMode.equals(this.reusedPageBitmapObj.getColorMode())) {
				pageBitmapObj = reusedPageBitmapObj;
			}
			if(pageBitmapObj != null) {
				return pageBitmapObj.getPageBitmap();
			}
		}
		return null;
	}
	public PageBitmapObj getPageBitmapObj() {
		return reusedPageBitmapObj;
	}
	public ColorMode getColorMode() {
		return colorMode;
	}
	/**
	 * Dereferences pageLoadInfo, so the loader must have run at least once. Re-posts the last load
	 * command as a colour-mode command, which cancels current work and clears previews.
	 */
	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
		
		setNewLoaderCmd(LOADERCMD_COLORMODE,
				pageLoadInfo.pageNum,
				pageLoadInfo.hUserDPI,
				pageLoadInfo.vUserDPI,
				pageLoadInfo.hDevDPI,
				pageLoadInfo.vDevDPI,
				pageLoadInfo.screenWidth,
				pageLoadInfo.screenHeight,
				pageLoadInfo.bTextOnly,
				pageLoadInfo.bReadMode,
				pageLoadInfo.bBlockPage);
	}
	public RenderOutputDev getRenderOutputDev() {
		return renderOut;
	}
	/**
	 * Attributes the image to the page the loader is currently on. Pages that draw with a bitmap
	 * skip image caching.
	 */
	public void addToCache(ImageObj imageObj, PDFObserver pdfObserver) {
		if(!pageCache.getDrawWithBitmap(loadingPageNum)) {
			pageCache.addToCache(imageObj, loadingPageNum, loadingPageNum == this.focusPageNum, pdfObserver);
		}
	}
	/**
	 * While the focus page is loading, every other cached page is evicted and the result is always
	 * true. Otherwise the cache trims to pageCacheSize minus reservedSpace minus 500000 and
	 * reports whether it fits. Example: 4000000 budget and 200000 reserved gives a 3300000 target.
	 */
	boolean optimizeCache(int reservedSpace) {
		boolean bPageCacheSizeOK = true;
		
		if(loadingPageNum == this.focusPageNum) {
			// the focus page is loading, so remove all other objs from cache
			pageCache.optimizeCache(this.focusPageNum, 0);
		}
		else {
			pageCache.optimizeCache(this.focusPageNum, pageCacheSize - reservedSpace - 500000);
			if(pageCache.getTotalSize() > pageCacheSize - reservedSpace - 500000) {
				bPageCacheSizeOK = false;
			}
		}
		return bPageCacheSizeOK;
	}
	public LinkDest findDest(String name) {
		return doc.findDest(name);
	}
	public int findPage(PDFRef pageRef) {
		return doc.findPage(pageRef);
	}
	public Page getPage(int pageNum) {
		return doc.getCatalog().getPage(pageNum);
	}
	public Vector<RenderObj> getObjs(int pageNum, boolean bTextOnly) {
		Vector<RenderObj> objs = pageCache.getObjs(pageNum, bTextOnly);
		// A page still being drawn has no cached objects yet, so the render device's in-progress
		// objects are returned instead.
		if(objs == null && pageNum == loadingPageNum) {
			objs = renderOut.getObjs();
		}
		return objs;
	}
	
	public void recycleObjs() {
		if(pageCache != null) {
			pageCache.clearPages();
		}
	}
	/**
	 * Removes cached stream and colour-space objects from the cross-reference cache and clears its
	 * colour map cache. Entries whose referent is already gone stay in place.
	 */
	public void cleanObjCache() {
		for (Iterator i = doc.getXRef().getObjCache().entrySet().iterator();i.hasNext();) {
			Map.Entry e = (Map.Entry)i.next();
			WeakReference objWeakRef = (WeakReference)e.getValue();
			Object obj = objWeakRef.get();
			if(obj != null) {
				if(obj instanceof PDFStream ||
						obj instanceof GfxColorSpace) {
					i.remove();
				}
			}
		}
		
		doc.getXRef().colorMapCacheClear();
	}
	public Vector<OutlineItem> getOutline() {
		return doc.getOutline().getItems();
	}
	/**
	 * Always uses the current focus page.
	 */
	public Links getLinks() {
		return doc.getLinks(focusPageNum);
	}
	public long getFileSize() {
		return doc.getFileSize();
	}
	/**
	 * A page counts as blank only when a full render stored zero-size objects and the page has no
	 * annotations.
	 */
	public boolean isPageBlank(int pageNum) {
		return pageCache.getPageBlank(pageNum) && !annotList.hasAnnotObjs(pageNum);
	}
	public boolean isPageCached(int pageNum) {
		return pageCache.isPageCached(pageNum);
	}
	public boolean isPageError(int pageNum) {
		return pageCache.getPageError(pageNum);
	}
	/**
	 * The loadPageText thread always counts as text-only. Every other thread gets the current load
	 * command's flag.
	 */
	public boolean isLoadingTextOnly() {
		if(loadPageTextThread != null && loadPageTextThread == Thread.currentThread()) {
			return true;
		}
		else {
			return this.pageLoadInfo.bTextOnly;
		}
	}
	/**
	 * Reports how the cached blocker was built, not the cached objects.
	 */
	public boolean isTextOnly(int pageNum) {
		return pageCache.isTextOnly(pageNum);
	}
	
	public boolean isBitmapCacheEnabled() {
		return this.bitmapCacheEnabled;
	}
	public boolean isEncrypted() {
		return doc.getXRef().isEncrypted();
	}
	/**
	 * An all-zero matrix means setDefCTM has never run for the page, since the stored array starts
	 * zeroed.
	 */
	public boolean hasCTM(int pageNum) {
		boolean bHasCTM = true;
		float[] defaultCTM = pageCache.getDefCTM(pageNum);
		if(defaultCTM[0] == 0 && defaultCTM[1] == 0 && defaultCTM[2] == 0 &&
				defaultCTM[3] == 0 && defaultCTM[4] == 0 && defaultCTM[5] == 0) {
			bHasCTM = false;
		}
		return bHasCTM;
	}
	
	/**
	 * Throws when no document is open and returns false when annotations are disabled globally.
	 * Otherwise the answer is the document's permission to add notes.
	 */
	public boolean allowAnnotationEdits() {
		
		if(doc == null)
		{
			throw new NullPointerException();
		}
		
		if(!PdfAnnotList.isEnabled()){
			return false;
		}
		
		return(doc.okToAddNotes(false));
	}
	
	/**
	 * Also refuses form edits for XFA forms that this platform level cannot handle.
	 */
	public boolean allowFormFieldEdits() {
		
		if(doc == null)
		{
			throw new NullPointerException();
		}
		
		if(!PdfAnnotList.isEnabled()) {
			return false;
		}
		
		if(isUnsupportedXfa()) {
			return false;
		}
		
		return(doc.okToFillForms(false));
	}
	
	public boolean isUnsupportedXfa() {
		
		// XFA forms are treated as unsupported below platform API level 8.
		if(pdfForm != null && pdfForm.hasXfa() && Build.VERSION.SDK_INT < 8) {
			return true;
		}
		
		return false;
	}
	
	public boolean okToAddNotes() {
		
		if(doc == null)
		{
			throw new NullPointerException();
		}
		
		if(!PdfAnnotList.isEnabled()){
			return false;
		}
		
		return doc.okToAddNotes(false);
	}
	
	public void enableLinks(boolean active) {
		Blocker.setLinksEnabled(active);
	}
	
	public void enableAnnotations(boolean active) {
		PdfAnnotList.setEnabled(active);
	}
	
	/**
	 * Looks up a key in the document information dictionary. Strings are decoded to text,
	 * references are returned as they are, and any other type gives null.
	 */
	public Object getInfoStringNF(String key) {
		
		if(doc == null)
		{
			throw new NullPointerException();
		}
		
		Object docInfo = doc.getDocInfo();
		
		if(!(docInfo instanceof PDFDict)) {
			return null;
		}
		
		Object obj = ((PDFDict)docInfo).lookupNF("/" + key);
		
		if(obj instanceof PDFString){
			
			String str = ((PDFString)obj).getString();
			StringBuffer text = new StringBuffer();
			
			// A string starting with the UTF-16BE byte-order mark is read two bytes per character,
			// so an odd final byte is dropped. Any other string is mapped byte by byte through the
			// PDFDocEncoding table.
			if (str.startsWith("\u00fe\u00ff")) {
				
				for (int i = 2; i < str.length() - 1; i += 2) {
					text.append((char)(((str.charAt(i) & 0xff) << 8) |
							(str.charAt(i + 1) & 0xff)));
				}
				
			} else {
				for (int i = 0; i < str.length(); i++) {
					text.append((char)PDFDocEncoding.enc[str.charAt(i) & 0xff]);
				}
			}
			
			return text.toString();
		}
		
		else if(obj instanceof PDFRef) {
			return obj;
		}
		
		return null;
	}
	
	/**
	 * Uses whichever blocker is cached, whether text-only or full, and returns null when the page
	 * has none.
	 */
	public Vector<PageRect> makeSearchRects(String text, boolean bCase,
			boolean bWord, boolean bRegExp, int pageNum) {
		Vector<PageRect> rects = null;
		Blocker blocker = pageCache.getBlocker(pageNum, true);
		if(blocker != null) {
			rects = blocker.makeSearchRects(text, false, bCase, bRegExp);
		}
		return rects;
	}
	/**
	 * Returns only a blocker built from the full page; a text-only blocker gives null.
	 */
	public Blocker getBlocker(int pageNum) {
		Blocker blocker = null;
		blocker = pageCache.getBlocker(pageNum, false);
		return blocker;
	}
	
	/**
	 * Reads the text from any cached blocker. loadPageText is the variant that builds a blocker
	 * when none exists.
	 */
	public String getPageText(int pageNum) {
		String textString = null;
		Blocker blocker = pageCache.getBlocker(pageNum, true);
		if(blocker != null) {
			textString = blocker.makeCharValArray();
		}
		return textString;
	}
	public Vector<ReflowBlockObj> getReflowBlocks(int pageNum) {
		Vector<ReflowBlockObj> blocks = null;
		Blocker blocker = pageCache.getBlocker(pageNum, false);
		if(blocker != null) {
			blocks = blocker.getReflowBlocks();
		}
		return blocks;
	}
	public Vector<ReflowBlockObj> getReflowAnnotationBlocks(int pageNum) {
		Vector<ReflowBlockObj> blocks = null;
		Blocker blocker = pageCache.getBlocker(pageNum, false);
		if(blocker != null) {
			blocks = blocker.getReflowAnnotationBlocks();
		}
		return blocks;
	}
	
	public Vector<PageRect> getLinkRects(boolean aInsideOnly, int pageNum) {
	    Vector<PageRect> linkRects = null;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	linkRects = blocker.getLinkRects(pageNum, aInsideOnly);
	    }
	    return linkRects;
	}
	
	public XYPoint getReflowPoint(int x, int y, int pageNum) {
	    XYPoint point = new XYPoint();
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	point = blocker.getReflowPoint(x, y);
	    }
	    return point;
	}
	/**
	 * The direction argument is used as the page number for the blocker lookup.
	 */
	public XYPoint getScrollOffset(XYPoint objRangeOffset, int direction, boolean aBoundaries) {
	    XYPoint offset = new XYPoint();
	    Blocker blocker = pageCache.getBlocker(direction, false);
	    if(blocker != null) {
	    	offset = blocker.getReflowPoint(objRangeOffset.x, objRangeOffset.y);
	    }
	    return offset;
	}
	public XYPoint getScrollOffset(ObjRange objRange, int direction, boolean aBoundaries) {
	    XYPoint offset = new XYPoint();
	    Blocker blocker = pageCache.getBlocker(direction, false);
	    if(blocker != null) {
	    	offset = blocker.getScrollOffset(objRange, aBoundaries);
	    }
	    return offset;
	}
	public BlockObj getBlockObjFromPoint(Point reflowPoint, boolean aBoundaries, int pageNum) {
	    BlockObj blockObj = null;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	blockObj = blocker.getBlockObjFromPoint(reflowPoint, aBoundaries);
	    }
	    return blockObj;
	}
	public BlockObj getImageBlockObjFromPoint(Point reflowPoint, boolean aBoundaries, int pageNum) {
	    BlockObj blockObj = null;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	blockObj = blocker.getImageBlockObjFromPoint(reflowPoint, aBoundaries);
	    }
	    return blockObj;
	}
	public ObjRange getObjRangeFromPoints(Point reflowPoint1, Point reflowPoint2, boolean bLineBoundaries,
			boolean bReverseLineBoundaries, boolean bSpaceBoundaries, boolean bReverseSpaceBoundaries, int pageNum) {
	    ObjRange objRange = null;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	objRange = blocker.getObjRangeFromPoints(reflowPoint1, reflowPoint2, bLineBoundaries, bReverseLineBoundaries,
					bSpaceBoundaries, bReverseSpaceBoundaries);
	    }
	    return objRange;
	}
	public PageRect getPageRectFromObjRange(ObjRange objRange, boolean bLineBoundaries, boolean bSpaceBoundaries, int pageNum) {
	    PageRect rect = null;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	rect = blocker.getPageRectFromObjRange(objRange, bLineBoundaries, bSpaceBoundaries);
	    }
	    return rect;
	}
	public PageRect getPageRectFromImageRects(Vector<XYRect> rects, boolean bSpaceBoundaries, int pageNum) {
	    PageRect rect = null;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	rect = blocker.getPageRectFromImageRects(rects, bSpaceBoundaries);
	    }
	    return rect;
	}
	public PageRect getPageRectFromTextRects(Vector<XYRect> rects,
			boolean bLineBoundaries, boolean bSpaceBoundaries, int pageNum) {
	    PageRect rect = null;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	rect = blocker.getPageRectFromTextRects(rects, bLineBoundaries, bSpaceBoundaries);
	    }
	    return rect;
	}
	public boolean isTextAtPoint(Point reflowPoint, boolean bLineBoundaries, int pageNum) {
	    boolean isText = false;
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	isText = blocker.isTextAtPoint(reflowPoint, bLineBoundaries);
	    }
	    return isText;
	}
	/**
	 * Applies the page's default matrix [a,b,c,d,e,f] as x' = a*x + c*y + e and y' = b*x + d*y +
	 * f, rounding by adding 0.5 before truncation. The direction argument is used as the page
	 * number. Example: with the identity matrix and e = 10, (5,5) becomes (15,5).
	 */
	public XYPoint cvtUserToDev(float dx, float dy, int direction
			) {
		float[] defaultCTM = pageCache.getDefCTM(direction);
		int x = (int)(defaultCTM[0] * dx + defaultCTM[2] * dy + defaultCTM[4] + 0.5);
		int y = (int)(defaultCTM[1] * dx + defaultCTM[3] * dy + defaultCTM[5] + 0.5);
		return new XYPoint(x, y);
	}
	public PointF cvtUserToDevF(float dx, float dy, int direction
			) {
		float[] defaultCTM = pageCache.getDefCTM(direction);
		float x = (float)(defaultCTM[0] * dx + defaultCTM[2] * dy + defaultCTM[4]);
		float y = (float)(defaultCTM[1] * dx + defaultCTM[3] * dy + defaultCTM[5]);
		return new PointF(x, y);
	}
	public PointF cvtDevToUserF(float dx, float dy, int direction
			) {
		float[] invertedCTM = getInverseCTM(direction);
		float x = invertedCTM[0] * dx + invertedCTM[2] * dy + invertedCTM[4];
		float y = invertedCTM[1] * dx + invertedCTM[3] * dy + invertedCTM[5];
		return new PointF(x, y);
	}
	/**
	 * Inverts the device point and scales the result by 100, truncating. Example: with the
	 * identity matrix, (3,4) becomes (300,400).
	 */
	public XYPoint cvtDevToScaledUser(int x, int y, int direction
			) {
		float[] invertedCTM = getInverseCTM(direction);
		float dx = (float)x;
		float dy = (float)y;
		float fx = invertedCTM[0] * dx + invertedCTM[2] * dy + invertedCTM[4];
		float fy = invertedCTM[1] * dx + invertedCTM[3] * dy + invertedCTM[5];
		return new XYPoint((int)(fx * 100), (int)(fy * 100));
	}
	/**
	 * Divides by 100 to undo the scaling from cvtDevToScaledUser, then rounds like cvtUserToDev.
	 */
	public XYPoint cvtScaledUserToDev(int sx, int sy, int direction
			) {
		float[] defaultCTM = pageCache.getDefCTM(direction);
		float userX = (float)sx / 100;
		float userY = (float)sy / 100;
		float devX = defaultCTM[0] * userX + defaultCTM[2] * userY + defaultCTM[4];
		float devY = defaultCTM[1] * userX + defaultCTM[3] * userY + defaultCTM[5];
		return new XYPoint((int)(devX + 0.5F), (int)(devY + 0.5F));
	}
	/**
	 * Standard inverse of a 2x3 affine matrix. Example: a = 2, d = 2, e = 10 gives a determinant
	 * of 4, so a' = 0.5, d' = 0.5 and e' = -5. A zero determinant, as on a page whose matrix was
	 * never set, yields infinite or NaN entries.
	 */
	private float[] getInverseCTM(int direction) {
		float[] defaultCTM = pageCache.getDefCTM(direction);
		float invDet = 1.0F / (defaultCTM[0] * defaultCTM[3] - defaultCTM[1] * defaultCTM[2]);
		float[] invertedCTM = new float[6];
		invertedCTM[0] = defaultCTM[3] * invDet;
		invertedCTM[1] = -defaultCTM[1] * invDet;
		invertedCTM[2] = -defaultCTM[2] * invDet;
		invertedCTM[3] = defaultCTM[0] * invDet;
		invertedCTM[4] = (defaultCTM[2] * defaultCTM[5] - defaultCTM[3] * defaultCTM[4]) * invDet;
		invertedCTM[5] = (defaultCTM[1] * defaultCTM[4] - defaultCTM[0] * defaultCTM[5]) * invDet;
		return invertedCTM;
	}
	
	/**
	 * The observer is set before the document opens so opening progress and cancellation go
	 * through it. If the open is cancelled, the page cache, annotation list and form are not
	 * created and numPages keeps its old value.
	 */
	public void loadFile(String fileName, String ownerPassword, PDFObserver pdfObserver)
    throws OpenFileException, DamagedException, EncryptedException,
    BadCatalogException {
		
		parentPdfObserver = pdfObserver;
		
    	// drop the current document
        doc = null;
        
    	doc = new PDFDoc(fileName, ownerPassword, ownerPassword, this);
		if(!pdfCancelled()) {
			numPages = doc.getNumPages();
			pageCache = new PageCache(this);
			annotList = new PdfAnnotList(this);
			pdfForm = PdfForm.createInstance(doc.getCatalog().getAcroForm());
			pdfUpdate(3, 0);
		}
	}
	public void loadFile(RandomAccessFile file, String ownerPassword, PDFObserver pdfObserver)
    throws OpenFileException, DamagedException, EncryptedException,
    BadCatalogException {
		
		parentPdfObserver = pdfObserver;
		
    	// drop the current document
        doc = null;
        
    	doc = new PDFDoc(file, ownerPassword, ownerPassword, this);
		if(!pdfCancelled()) {
			numPages = doc.getNumPages();
			pageCache = new PageCache(this);
			annotList = new PdfAnnotList(this);
			pdfForm = PdfForm.createInstance(doc.getCatalog().getAcroForm());
			pdfUpdate(3, 0);
		}
	}
	/**
	 * Unlike loadFile, this does not check for cancellation after opening.
	 */
	public void loadMem(byte[] bytes, String ownerPassword, PDFObserver pdfObserver)
    throws OpenFileException, DamagedException, EncryptedException,
    BadCatalogException {
		
		parentPdfObserver = pdfObserver;
		
    	// drop the current document
        doc = null;

		MemStream str = new MemStream(bytes, 0, bytes.length, null);
    	doc = new PDFDoc(str, ownerPassword, ownerPassword, this);
		numPages = doc.getNumPages();
		pageCache = new PageCache(this);
		annotList = new PdfAnnotList(this);
		pdfForm = PdfForm.createInstance(doc.getCatalog().getAcroForm());
		pdfUpdate(3, 0);
	}
	
    public void setPdfObserver(PDFObserver pdfObserver) {
    	parentPdfObserver = pdfObserver;
    }
	
	/**
	 * Only the loader does work for this command. The refiner and blocker just record the new
	 * page, cancelling work on any other page.
	 */
	public void loadPdfPage(int pageNum, int hUserDPI, int vUserDPI,
	        int hDevDPI, int vDevDPI, int screenWidth, int screenHeight,
	        boolean bTextOnly, boolean bReadMode, boolean bBlockPage) {
		
		setNewLoaderCmd(LOADERCMD_LOADPAGE,
				pageNum,
				hUserDPI, vUserDPI,
				hDevDPI, vDevDPI,
				screenWidth, screenHeight,
				bTextOnly,
				bReadMode,
				bBlockPage);
		setNewRefinerCmd(REFINERCMD_SETPAGE,
				pageNum,
				hUserDPI, vUserDPI,
				hDevDPI, vDevDPI,
				screenWidth, screenHeight,
				bTextOnly,
				bReadMode);
		setNewBlockerCmd(BLOCKERCMD_SETPAGE,
				pageNum, bTextOnly, bReadMode);
	}
	
	/**
	 * Posts only to the refiner, which re-decodes the cached page's images at the new scale.
	 */
	public void setPdfPageZoom(int pageNum, int hUserDPI, int vUserDPI,
	        int hDevDPI, int vDevDPI, int screenWidth, int screenHeight,
	        boolean bTextOnly, boolean bReadMode) {
		
		setNewRefinerCmd(REFINERCMD_SETZOOM,
				pageNum,
				hUserDPI, vUserDPI,
				hDevDPI, vDevDPI,
				screenWidth, screenHeight,
				bTextOnly,
				bReadMode);
	}
	
	public void blockPdfPage(int pageNum, boolean bTextOnly, boolean bReadMode) {
		
		setNewBlockerCmd(BLOCKERCMD_BLOCKPAGE,
				pageNum, bTextOnly, bReadMode);
	}
	
	/**
	 * Draws the page into renderOut under its lock. Unless the load was cancelled, it hands the
	 * objects, matrix and annotations to the cache. It then detaches the objects from renderOut so
	 * the next draw cannot recycle them while they are cached.
	 */
	private void loadPageObjs(int pageNum, int hUserDPI, int vUserDPI, boolean bTextOnly) {
		
		// lock the shared renderOut object in case the renderer is being used by another thread
		// (e.g. Loading page text)
		synchronized(renderOut) {
			doc.displayPage(renderOut, pageNum, hUserDPI, vUserDPI,
					0, false, true, false);
			if(!bLoadPageCancelled) {
				// A page that draws with a bitmap gets a single full-page image built from the
				// reused focus bitmap, instead of its individual objects.
				if(!pageCache.getDrawWithBitmap(pageNum)) {
					pageCache.setObjs(renderOut.getObjs(), renderOut.getObjsSize(),
						renderOut.getPageWidth(), renderOut.getPageHeight(), pageNum, bTextOnly);
				}
				else {
					// recreate the objs vector for the bitmap
					EncodedImage encImage = new EncodedImage(reusedPageBitmapObj.getPageBitmap(),
							Bitmap.CompressFormat.JPEG, PREVIEW_QUALITY,
							reusedPageBitmapObj.getWidth(),
							reusedPageBitmapObj.getHeight(), 1, 1, false);
					GfxDeviceRGBColorSpace colorSpace = new GfxDeviceRGBColorSpace();
                    try {
                        GfxImageColorMap colorMap = new GfxImageColorMap(8, null, colorSpace);
                        EncImageObj encImageObj = new EncImageObj(null,
                        		reusedPageBitmapObj.getWidth(),
                        		reusedPageBitmapObj.getHeight(), colorMap,
        	                     null, false, false, 0, null, 0, 0);
                        encImageObj.setEncodedImage(encImage);
                        // The matrix [w,0,0,-h,0,h] maps the unit image onto the page with y
                        // flipped: (0,0) goes to (0,h) and (1,1) goes to (w,0).
                        int[] ctm = new int[6];
                        ctm[0] = renderOut.getPageWidth();
                        ctm[3] = -(renderOut.getPageHeight());
                        ctm[5] = renderOut.getPageHeight();
                        XYRect bbox = new XYRect(0, 0, renderOut.getPageWidth() / 100, renderOut.getPageHeight() / 100);
                        ImageObj imageObj = new ImageObj(bbox, 0.0f, 0.0f,
                                        encImageObj, ctm, null, null, null);
                        Vector<RenderObj> vector = new Vector<RenderObj>();
                        vector.add(imageObj);
                        // add the full-page bitmap image to the image cache
                        pageCache.addToCache(imageObj, pageNum, pageNum == this.focusPageNum, null);
						// Records a fixed size of 100 for the single-image page.
						pageCache.setObjs(vector, 100,
							renderOut.getPageWidth(), renderOut.getPageHeight(), pageNum, bTextOnly);
					} catch (SyntaxException e) {
						e.printStackTrace();
					}
				}
				pageCache.setDefCTM(renderOut.getDefCTM(), pageNum);
	        	annotList.addPageAnnotObjs(pageNum, pdfForm);
	        	renderOut.setObjs(null);
			}
			else {
				renderOut.setObjs(null);
				renderOut.setAnnotRenderObjs(null);
			}
		}
	}

	/**
	 * Returns cached text when there is any. Otherwise it renders the page text at 300 DPI into
	 * renderOut while tagging the thread, so progress and cancellation go to the given observer.
	 * The blocker built from the result is not stored in the cache.
	 */
	public String loadPageText(int pageNum, PDFObserver pdfObserver) {
		Vector<RenderObj> objs;
		String textString = getPageText(pageNum);
		if(textString == null) {
			synchronized(renderOut) {
				loadPageTextThread = Thread.currentThread();
				loadPageTextPdfObserver = pdfObserver;
				doc.displayPage(renderOut, pageNum, 300, 300,
						0, false, true, false);
				objs = renderOut.getObjs();
				loadPageTextThread = null;
				loadPageTextPdfObserver = null;
			}
			if(objs != null) {
				Blocker blocker = makeBlocks(objs,
					renderOut.getPageWidth() / 100,
					renderOut.getPageHeight() / 100,
					true);
				if(blocker != null) {
					textString = blocker.makeCharValArray();
				}
			}
		}
		return textString;
	}

	/**
	 * Unlike PageCache.clearImageObjs, this empties the list without clearing each image's
	 * bitmaps.
	 */
	public void cleanImageCache(int pageNum) {
    	Vector<ImageObj> imageObjs = pageCache.getImageObjs(pageNum);
    	imageObjs.removeAllElements();
	}
	
	/**
	 * Re-decodes each cached image of the page in turn, giving each one its slice of the progress.
	 * Example: with four images the progress steps are 25, 50, 75 and 100. The loop stops early
	 * when the current thread's cancel flag is raised.
	 */
	private boolean loadPageImages(int pageNum, int hUserDPI, int hDevDPI,
			int screenWidth, int screenHeight) {
		int completedPercent = 0;
		boolean bAtLeastOneEncImageAdjusted = false;
		Vector<ImageObj> imageObjs = pageCache.getImageObjs(pageNum);
		int imageObjsCount = imageObjs.size();
		if(imageObjsCount > 0) {
			Enumeration imagesEnum = imageObjs.elements();
			int imageObjCount = 0;
			int loadingCompletedPercent = 0;
			while(imagesEnum.hasMoreElements()) {
				ImageObj imageObj = (ImageObj)imagesEnum.nextElement();
				completedPercent = (imageObjCount + 1) * 100 / imageObjsCount;
				if(pageCache.loadImage(imageObj, this, pageNum,
						hUserDPI, hDevDPI, screenWidth, screenHeight, loadingCompletedPercent, completedPercent))
				{
					bAtLeastOneEncImageAdjusted = true;
				}
				pdfUpdate(8, completedPercent);
				if(pdfCancelled()) {
					break;
				}
				loadingCompletedPercent = completedPercent;
				imageObjCount++;
			}
		}
		return bAtLeastOneEncImageAdjusted;
	}
	
	/**
	 * Any throwable is swallowed so a failure in link building cannot end the worker thread.
	 */
	private void loadPageLinks(int pageNum) {
		try {
			Blocker blocker = pageCache.getBlocker(pageNum, false);
			if(blocker != null) {
				blocker.getLinkSpans(pageNum, this);
				pdfUpdate(17, pageNum);
			}
		} catch (Throwable t) {
			//do nothing
		}
	}

	/**
	 * Builds a blocker only when none is cached for the mode, and discards it if the loader's
	 * cancel flag is raised, even when called from the blocker thread. It returns true only when a
	 * new blocker was stored.
	 */
	public boolean loadPageBlocks(int pageNum, boolean bTextOnly) {
		boolean bBlocksLoaded = false;
		Vector<RenderObj> objs = pageCache.getObjs(pageNum, bTextOnly);
		if(objs != null) {
			int pageWidth = pageCache.getPageWidth(pageNum) / 100;
			int pageHeight = pageCache.getPageHeight(pageNum) / 100;
			Blocker blocker = pageCache.getBlocker(pageNum, bTextOnly);
			if(blocker == null) {
				blocker = makeBlocks(objs,
					pageWidth,
					pageHeight,
					bTextOnly);
				if(!bLoadPageCancelled) {
					pageCache.setBlocker(blocker, pageNum, bTextOnly);
					bBlocksLoaded = true;
				}
			}
		}
		return bBlocksLoaded;
	}
	
	/**
	 * Text-only mode feeds only text, including text inside groups one level deep. Full mode also
	 * feeds images and paths. Any exception yields null.
	 */
	private Blocker makeBlocks(Vector<RenderObj> objs, int pageWidth, int pageHeight, boolean bTextOnly) {
		Blocker blocker = new Blocker(this, pageWidth, pageHeight);
		try {
			if(bTextOnly) {
				Enumeration objsEnum = objs.elements();
				while(objsEnum.hasMoreElements()) {
					RenderObj obj = (RenderObj)objsEnum.nextElement();
					if(obj instanceof TextObj) {
						blocker.addTextObj((TextObj)obj);
					}
					else if (obj instanceof GroupObj) {
						Enumeration groupObjsEnum = (((GroupObj)obj).objs.elements());
						while(groupObjsEnum.hasMoreElements()) {
							obj = (RenderObj)groupObjsEnum.nextElement();
							if(obj instanceof TextObj) {
								blocker.addTextObj((TextObj)obj);
							}
						}
					}
				}
				blocker.makeBlocks(this);
			}
			else {
				int pathObjCount = 0;
				Enumeration objsEnum = objs.elements();
				while(objsEnum.hasMoreElements()) {
					RenderObj obj = (RenderObj)objsEnum.nextElement();
					if(obj instanceof TextObj) {
						blocker.addTextObj((TextObj)obj);
					}
					else if(obj instanceof PathObj &&
							(pathObjCount < 500 || blocker.pathColls.size() < 500)) {
						blocker.addPath((PathObj)obj);
						pathObjCount++;
					}
					else if(obj instanceof ImageObj) {
						blocker.addImage((ImageObj)obj);
					}
					else if (obj instanceof GroupObj) {
						Enumeration groupObjsEnum = (((GroupObj)obj).objs.elements());
						while(groupObjsEnum.hasMoreElements()) {
							obj = (RenderObj)groupObjsEnum.nextElement();
							if(obj instanceof TextObj) {
								blocker.addTextObj((TextObj)obj);
							}
						}
					}
				}
				blocker.makeBlocks(this);
			}
		} catch(Exception e) {
			blocker = null;
		}
		
		return blocker;
	}
	public Vector<CharObj> makeCharObjArray(int pageNum) {
		Vector<CharObj> charObjArray = null;
		Blocker blocker = pageCache.getBlocker(pageNum, false);
		if(blocker != null) {
			charObjArray = blocker.makeCharObjArray();
		}
		return charObjArray;
	}
	/**
	 * The blocker comes from blockerPageNum while pageNum is passed through to it. It returns 0
	 * when no full blocker is cached.
	 */
	public int makeReflowBlocks(int pageNum, int width, int height, int minColumnWidth, int ignoreSpaceWidth,
			int ignoreCharHeight, int lineOverlap, int blockerPageNum) {
	    int maxIndent = 0;
	    Blocker blocker = pageCache.getBlocker(blockerPageNum, false);
	    if(blocker != null) {
	    	maxIndent = blocker.makeReflowBlocks(pageNum, width, height, minColumnWidth, ignoreSpaceWidth,
	    			ignoreCharHeight, lineOverlap);
	    }
	    return maxIndent;
	}
	public void makeReflowAnnotationBlocks(int pageNum, int readTargetHeight, int readTargetWidth) {
	    Blocker blocker = pageCache.getBlocker(pageNum, false);
	    if(blocker != null) {
	    	blocker.makeReflowAnnotationBlocks(pageNum, readTargetHeight, readTargetWidth);
	    }
	}
	public void reopenAs(String password) throws OpenFileException {
		doc.reopenAs(password);
	}
	
	// PDFObserver interface:
    public boolean pdfCancelled() {
    	boolean bCancelled = false;
    	Thread currentThread = Thread.currentThread();
    	if(currentThread == loaderThread) {
    		bCancelled = bLoadPageCancelled;
    	}
    	else if(currentThread == refinerThread) {
    		bCancelled = bRefinePageCancelled;
    	}
    	else if(currentThread == blockerThread) {
    		bCancelled = bBlockPageCancelled;
    	}
    	else if(currentThread == loadPageTextThread) {
    		if(loadPageTextPdfObserver != null) {
    			bCancelled = loadPageTextPdfObserver.pdfCancelled();
    		}
    	}
    	else if(parentPdfObserver != null) {
    		bCancelled = parentPdfObserver.pdfCancelled();
    	}
    	return bCancelled;
    }
    /**
     * Updates from the page-text thread go to its observer unfiltered. Others reach the parent
     * only when the loading page equals the focus page (both are 0 when idle) or when the code is
     * one of the listed ones.
     */
    public void pdfUpdate(int updateCode, int pageNum) {
    	if(Thread.currentThread() == loadPageTextThread) {
    		if(loadPageTextPdfObserver != null) {
    			loadPageTextPdfObserver.pdfUpdate(updateCode, pageNum);
    		}
    	}
    	else if(parentPdfObserver != null) {
    		
    		// filter out all render messages except those from the focus page, unless the
    		// message is something that can allow a non-rendered page to be redrawn
    		if(loadingPageNum == focusPageNum ||
    				updateCode == 16 ||
    				updateCode == 9 ||
    				updateCode == 15 ||
    				updateCode == 10 ||
    				updateCode == 17 ||
    				updateCode == 19) {
    			parentPdfObserver.pdfUpdate(updateCode, pageNum);
    		}
    	}
    }
    
    /**
     * Posted by setNewLoaderCmd and read by the loader. bNewCommand is set by the poster and
     * cleared by the thread, and the object itself is the wait monitor.
     */
    private class PageLoadInfo {
		boolean bNewCommand = false;
		int command;
		int pageNum;
	    int hUserDPI;
	    int vUserDPI;
	    int hDevDPI;
	    int vDevDPI;
	    int screenWidth;
	    int screenHeight;
	    boolean bTextOnly;
	    boolean bReadMode;
	    boolean bBlockPage;
	}
    
    /**
     * Same handshake as PageLoadInfo, but for the refiner thread.
     */
    private class PageRefineInfo {
		boolean bNewCommand = false;
		int command;
		int pageNum;
	    int hUserDPI;
	    int vUserDPI;
	    int hDevDPI;
	    int vDevDPI;
	    int screenWidth;
	    int screenHeight;
	    boolean bTextOnly;
	    boolean bReadMode;
	}
    
    /**
     * Same handshake for the blocker thread; only page and mode are needed.
     */
    private class PageBlockInfo {
		boolean bNewCommand = false;
		int command;
		int pageNum;
		boolean bTextOnly;
	    boolean bReadMode;
	}
    
    /**
     * Per-page slots indexed by page number, with a running size estimate that the trimming
     * methods compare against the budget. minPageNum..maxPageNum bounds the pages that the
     * clearing and trimming loops scan.
     */
    private static class PageCache {
    	
    	/**
    	 * Holds one page's cached render objects, blocker, images, preview and flags.
    	 */
    	private class PageCacheInfo {
    		// render data:
    		public Vector<RenderObj> objs;
    		public int objsSize;
    		public int width;
    		public int height;
    		public Blocker blocker;
    		private boolean bBlockerTextOnly;
    		private boolean bTextOnly;
    		
    		// other data:
    		private boolean bPageBlank;
    		private boolean bPageError;
    		private boolean bDrawWithBitmap;
    		private int screenWidth;
    		private int screenHeight;
    		private Vector<ImageObj> imageObjs = new Vector<ImageObj>();
    		/**
    		 * Starts as all zeros until setDefCTM copies in the page's matrix.
    		 */
    		private float[] defCTM = new float[6]; // data stored in order: [a, b, c, d, e, f]
    		private EncodedImage previewImage;
    	}
    	
    	private CpdfRender pdfRender;
    	private PageCacheInfo[] pageCacheInfoArray;
    	private int totalSize;
    	private int minPageNum;
    	private int maxPageNum;
    	
    	/**
    	 * The base estimate counts 7 per cross-reference object plus 1200 per page. Example: 1000
    	 * objects and 50 pages give 67000. The window starts empty (min at numPages, max at 0)
    	 * until setObjs widens it.
    	 */
    	PageCache(CpdfRender pdfRender) {
    		this.pdfRender = pdfRender;
    		pageCacheInfoArray = new PageCacheInfo[this.pdfRender.numPages + 1];
    		totalSize = 0;
    		// add in sizes for xref entries
    		totalSize += this.pdfRender.doc.getXRef().getNumObjects() * 7;
    		// add in sizes for array storage of pages
    		totalSize += (this.pdfRender.numPages * 1200);
    		minPageNum = this.pdfRender.numPages;
    		maxPageNum = 0;
    	}
    	
    	/**
    	 * Adds 10240 for each live font, plus the file length of each loaded font file, to the
    	 * running total. The cross-reference cache is rescanned on every call.
    	 */
    	int getTotalSize() {
    		XRef xRef = this.pdfRender.doc.getXRef();
    		// get the total size by checking objcache items that have the possibility of
    		// using non-negligible memory
    		int totalObjCacheSize = this.totalSize;
			Enumeration objCacheEnum = xRef.getObjCache().elements();
	    	while(objCacheEnum.hasMoreElements()) {
		  	   Object obj = ((WeakReference)objCacheEnum.nextElement()).get();
		  	   if(obj != null) {
		  		   if(obj instanceof GfxFont) {
		  			   // use a fixed size estimate for fonts
		  			   final int AVG_FONT_SIZE = 10240;
		  			   totalObjCacheSize += AVG_FONT_SIZE;
		  		   }
		  		   else if (obj instanceof FoFiBase) {
		  			   FoFiBase foFiBase = (FoFiBase)obj;
		  			   if(foFiBase.file != null) {
		  				   totalObjCacheSize += foFiBase.file.length;
		  			   }
		  		   }
		  	   }
	    	}
	    	return totalObjCacheSize;
    	}
    	
    	/**
    	 * Counts the pages in the window whose stored objects have a nonzero size.
    	 */
    	int getNumPagesInCache() {
    		int nPages = 0;
    		for(int i = minPageNum; i <= maxPageNum; i++) {
    			PageCacheInfo pageInfo = getPageCacheInfo(i);
    			if(pageInfo != null && pageInfo.objsSize != 0) {
    				nPages++;
    			}
    		}
    		return nPages;
    	}
    	
    	void clearPages() {
    		for(int i = minPageNum; i <= maxPageNum; i++) {
    			PageCacheInfo pageInfo = getPageCacheInfo(i);
    			if(pageInfo != null) {
    				clearPage(i);
    			}
    		}
    	}
    	
    	void clearPreviewImages() {
    		for(int i = minPageNum; i <= maxPageNum; i++) {
    			PageCacheInfo pageInfo = getPageCacheInfo(i);
    			if(pageInfo != null) {
    				clearPreviewImage(i);
    			}
    		}
    	}
    	
    	/**
    	 * The only accessor here that checks bounds. The others create slots on demand and throw
    	 * for page numbers outside 0..numPages.
    	 */
    	boolean isPageCached(int pageNum) {
    		if(pageNum < 1 || pageNum >= pageCacheInfoArray.length ||
    				pageCacheInfoArray[pageNum] == null) {
    			return false;
    		}
    		return getObjs(pageNum, false) != null;
    	}
    	
    	/**
    	 * Inside the new range it frees blockers except the essential page's; outside it frees
    	 * whole pages. The paused page is left untouched. The window then becomes exactly the new
    	 * range.
    	 */
    	void optimizeCache(int essentialPageNum, int newMinPageNum, int newMaxPageNum) {
			for(int i = minPageNum; i <= maxPageNum; i++) {
				if(!this.pdfRender.isPausedPage(i)) {
					if(i >= newMinPageNum && i <= newMaxPageNum) {
						
						// this page falls within the specified range, so free the blocker in case it's not
						// the page that's being loaded
						if(i != essentialPageNum) { // never free the essential page's blocker
							clearBlocker(i);
						}
					}
					else {
						PageCacheInfo pageInfo = getPageCacheInfo(i);
						if(pageInfo != null) {
							clearPage(i);
						}
					}
				}
			}
			minPageNum = newMinPageNum;
			maxPageNum = newMaxPageNum;
		}
		
		/**
		 * Repeatedly evicts the highest-scoring page until the estimate fits or nothing is left to
		 * evict. Pages after the essential page score their distance from it, the page just before
		 * scores 1, and earlier pages score three times their distance. Example with essential
		 * page 10: page 13 scores 3, page 9 scores 1 and page 8 scores 6, so page 8 goes first.
		 * The essential page scores 0 and is never evicted.
		 */
		boolean optimizeCache(int essentialPageNum, int maxTotalSize) {
			boolean bPageCacheSizeOK = true;
			boolean bDone = false;
			int pageCacheTotalSize = getTotalSize();
			while(pageCacheTotalSize > maxTotalSize && !bDone) {
				bDone = true;
	    		int priority = 0;
	    		int bestPageNumForClearing = 0;
	    		int newMinPageNum = essentialPageNum;
	    		int newMaxPageNum = essentialPageNum;
				for(int i = minPageNum; i <= maxPageNum; i++) {
					if(!this.pdfRender.isPausedPage(i) &&
							pageCacheInfoArray[i] != null && pageCacheInfoArray[i].objsSize > 0) {
						int pagePriority = 0;
						if(i - essentialPageNum >= 0) {
							pagePriority = i - essentialPageNum;
						} // add a higher priority onto previous pages rather than future pages
						else if(essentialPageNum - i == 1) {
							pagePriority = 1;
						}
						else { 
							pagePriority = (essentialPageNum - i) * 3;
						}
						if(pagePriority > priority) {
							priority = pagePriority;
							bestPageNumForClearing = i;
						}
						newMaxPageNum = i;
						if(i < newMinPageNum) {
							newMinPageNum = i;
						}
					}
				}
				// The window shrinks to the pages that still hold objects, starting from the
				// essential page.
				minPageNum = newMinPageNum;
				maxPageNum = newMaxPageNum;
	    		if(bestPageNumForClearing != 0) {
	    			// clear the page from cache
	    			this.clearPage(bestPageNumForClearing);
	    			pageCacheTotalSize = getTotalSize();
	    			bDone = false;
	    		}
			}
			if(pageCacheTotalSize > maxTotalSize) {
				bPageCacheSizeOK = false;
			}
			return bPageCacheSizeOK;
		}
    	
    	int getPageWidth(int pageNum) {
    		return getPageCacheInfo(pageNum).width;
    	}
    	int getPageHeight(int pageNum) {
    		return getPageCacheInfo(pageNum).height;
    	}
    	/**
    	 * Keeps the error, blank and bitmap flags, the recorded screen size and the matrix; only
    	 * objects, blocker and preview are freed.
    	 */
    	void clearPage(int pageNum) {
    		PageCacheInfo pageInfo = getPageCacheInfo(pageNum);
    		if(pageInfo != null) {
    			clearObjs(pageNum);
    			clearBlocker(pageNum);
    			clearPreviewImage(pageNum);
    		}
    	}
    	
    	// render info methods:
    	Vector<RenderObj> getObjs(int pageNum, boolean bTextOnly) {
    		PageCacheInfo pageInfo = getPageCacheInfo(pageNum);
    		if(!bTextOnly && pageInfo.bTextOnly) {
    			return null;
    		}
    		else {
    			return pageInfo.objs;
    		}
    	}
    	/**
    	 * Marks a page blank only for a full render that produced objects of zero size, and widens
    	 * the window to include the page.
    	 */
    	void setObjs(Vector<RenderObj> objs, int objsSize,
    			int width, int height, int pageNum, boolean bTextOnly) {
    		PageCacheInfo pageInfo = getPageCacheInfo(pageNum);
    		pageInfo.objs = objs;
    		pageInfo.objsSize = objsSize;
    		if(!bTextOnly) {
	    		if(objs != null && objsSize == 0) {
	    			pageInfo.bPageBlank = true;
	    		}
    		}
    		pageInfo.width = width;
    		pageInfo.height = height;
    		pageInfo.bTextOnly = bTextOnly;
    		this.totalSize += objsSize;
    		
    		// update the cache bounds
    		if(pageNum < minPageNum) {
    			minPageNum = pageNum;
    		}
    		if(pageNum > maxPageNum) {
    			maxPageNum = pageNum;
    		}
    	}
    	
    	/**
    	 * Clears the images' bitmaps, returns the objects to the render device for recycling and
    	 * subtracts their size from the total.
    	 */
    	void clearObjs(int pageNum) {
    		PageCacheInfo pageInfo = getPageCacheInfo(pageNum);
    		clearImageObjs(pageNum);
    		this.pdfRender.getRenderOutputDev().recycleObjs(pageInfo.objs);
    		totalSize -= pageInfo.objsSize;
    		pageInfo.objs = null;
    		pageInfo.objsSize = 0;
    	}

    	boolean getPageBlank(int pageNum) {
			return getPageCacheInfo(pageNum).bPageBlank;
		}
    	boolean getPageError(int pageNum) {
			return getPageCacheInfo(pageNum).bPageError;
		}
    	/**
    	 * Drops the page's objects and sets an error flag that no method here resets; only a new
    	 * cache built by the next document load starts clean.
    	 */
    	void setPageError(int pageNum) {
    		clearObjs(pageNum);
    		getPageCacheInfo(pageNum).bPageError = true;
    	}
    	public boolean getDrawWithBitmap(int pageNum) {
    		return getPageCacheInfo(pageNum).bDrawWithBitmap;
    	}
		public void setDrawWithBitmap(int pageNum) {
			getPageCacheInfo(pageNum).bDrawWithBitmap = true;
		}
    	public Vector<ImageObj> getImageObjs(int pageNum) {
    		return getPageCacheInfo(pageNum).imageObjs;
    	}
    	public int getScreenWidth(int pageNum) {
			return getPageCacheInfo(pageNum).screenWidth;
		}
		public int getScreenHeight(int pageNum) {
			return getPageCacheInfo(pageNum).screenHeight;
		}
		public void setScreenWidth(int screenWidth, int pageNum) {
			getPageCacheInfo(pageNum).screenWidth = screenWidth;
		}
		public void setScreenHeight(int screenHeight, int pageNum) {
			getPageCacheInfo(pageNum).screenHeight = screenHeight;
		}
		public void clearImageObjs(int pageNum) {
			Vector<ImageObj> imageObjs = getImageObjs(pageNum);
			Enumeration imageEnum = imageObjs.elements();
			while(imageEnum.hasMoreElements()) {
				ImageObj imageObj = (ImageObj)imageEnum.nextElement();
				imageObj.clearBitmaps();
			}
			imageObjs.removeAllElements();
		}
		
		public EncodedImage getPreviewImage(int pageNum) {
			return getPageCacheInfo(pageNum).previewImage;
		}
		/**
		 * Clears the previous preview's bitmap, tags the new image with the colour mode and adds
		 * its size to the total.
		 */
		public void setPreviewImage(EncodedImage encImage, ColorMode colorMode, int pageNum) {
			PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
			if(pageCacheInfo.previewImage != null) {
				pageCacheInfo.previewImage.clearBitmap();
			}
			pageCacheInfo.previewImage = encImage;
			if(encImage != null) {
				encImage.setColorMode(colorMode);
				totalSize += encImage.getSize();
			}
		}
		public void clearPreviewImage(int pageNum) {
			EncodedImage encImage = getPreviewImage(pageNum);
			if(encImage != null) {
				totalSize -= encImage.getSize();
				encImage.clearBitmap();
			}
			setPreviewImage(null, null, pageNum);
		}
		float[] getDefCTM(int pageNum) {
			return getPageCacheInfo(pageNum).defCTM;
		}
		/**
		 * Copies into the existing array, so arrays returned earlier by getDefCTM see the new
		 * values.
		 */
		void setDefCTM(float[] defCTM, int pageNum) {
			float[] tempDefCTM = getPageCacheInfo(pageNum).defCTM;
			for(int i = 0; i < 6; i++) {
				tempDefCTM[i] = defCTM[i];
			}
		}
    	
    	// blocker info methods:
    	Blocker getBlocker(int pageNum, boolean bTextOnly) {
			PageCacheInfo pageInfo = getPageCacheInfo(pageNum);
			if(!bTextOnly && pageInfo.bBlockerTextOnly) {
    			return null;
    		}
    		else {
    			return pageInfo.blocker;
    		}
		}
		void setBlocker(Blocker blocker, int pageNum, boolean bTextOnly) {
			PageCacheInfo pageInfo = getPageCacheInfo(pageNum);
			pageInfo.blocker = blocker;
			pageInfo.bBlockerTextOnly = bTextOnly;
		}
		void clearBlocker(int pageNum) {
			PageCacheInfo pageInfo = getPageCacheInfo(pageNum);
			Blocker blocker = pageInfo.blocker;
    		if(blocker != null) {
    			blocker.recycleObjs();
    			pageInfo.blocker = null;
    		}
		}
    	
    	/**
    	 * Creates an empty slot on first access, so reading a page's flags never returns null.
    	 */
    	private PageCacheInfo getPageCacheInfo(int pageNum) {
    		if(pageCacheInfoArray[pageNum] == null) {
    			pageCacheInfoArray[pageNum] = new PageCacheInfo();
    		}
    		return pageCacheInfoArray[pageNum];
    	}
    	
    	boolean isTextOnly(int pageNum) {
    		return getPageCacheInfo(pageNum).bBlockerTextOnly;
    	}
    	
		/**
		 * Records the image for the page and, when it has no encoded version yet, builds one at a
		 * reduced scale. In read mode the scale is the smaller of image-long-side over
		 * screen-long-side and image-short-side over screen-short-side. Otherwise it is image
		 * width over displayed width.
		 */
		void addToCache(ImageObj imageObj, int pageNum, boolean bRedraw, PDFObserver pdfObserver) {
			getPageCacheInfo(pageNum).imageObjs.addElement(imageObj);
			EncImageObj encImageObj = imageObj.encImgObj;
			if(encImageObj != null) {
				if(encImageObj.getEncodedImage() == null) {
					int loadingScale;
					int viewerScreenWidth;
					int loadingScreenWidth;
					if(this.pdfRender.pageLoadInfo.bReadMode) {
						int loadingReadTargetWidth = Math.max(
								this.pdfRender.loadingScreenWidth,
								this.pdfRender.loadingScreenHeight);
						int loadingReadTargetHeight = Math.min(
								this.pdfRender.loadingScreenWidth,
								this.pdfRender.loadingScreenHeight);
						int viewerReadTargetWidth = Math.max(
								encImageObj.getWidth(),
								encImageObj.getHeight());
						int viewerReadTargetHeight = Math.min(
								encImageObj.getWidth(),
								encImageObj.getHeight());
						int readModeHorIndex = viewerReadTargetWidth / loadingReadTargetWidth;
						int readModeVertIndex = viewerReadTargetHeight / loadingReadTargetHeight;
						loadingScale = Math.min(readModeHorIndex, readModeVertIndex);
					}
					else {
						// Example: a page width of 61200 gives 612 and a screen width of 1224
						// gives factor 2. A box 100 wide then displays at 200, so a 1600-pixel
						// image gets scale 8.
						viewerScreenWidth = Math.max(this.pdfRender.renderOut.getPageWidth() / 100, 100);
						loadingScreenWidth = this.pdfRender.loadingScreenWidth;
						float scaleFactor = (float)loadingScreenWidth / viewerScreenWidth;
						int displayImageWidth = Math.max((int)(imageObj.userBBox.width * scaleFactor), 1);
						loadingScale = encImageObj.getWidth() / displayImageWidth;
					}
					if(loadingScale > 8) {
						loadingScale = 8;
					}
					else if(loadingScale < 1) {
						loadingScale = 1;
					}
					// Raises the scale so the decoded area stays near 2500000 pixels. Example: a
					// 4000x3000 image gives sqrt(4.8), rounded up to a minimum scale of 3.
					int minScale = (int)Math.ceil(Math.sqrt(1 / ((float)2500000 / 
							(encImageObj.getWidth() * encImageObj.getHeight()))));
					if(loadingScale < minScale) {
						loadingScale = minScale;
					}
					try {
						EncodedImage tempEncImage = encImageObj.makeEncodedImage(pdfObserver,
								imageObj.userBBox.width,
								imageObj.userBBox.height,
								minScale,
								loadingScale,
								0,
								0);
						if(tempEncImage != null) {
							imageObj.encImgObj.setEncodedImage(tempEncImage);
						}
						else if(!pdfObserver.pdfCancelled()) {
							// making the preview failed, so mark this image obj
							// to prevent further preview creations
							imageObj.flags |= 1;
						}
					} catch (Exception e) {}
				}
			}
		}
    	
    	/**
    	 * Re-decodes an image for the current zoom when its bitmap is coarser than needed. It
    	 * re-encodes from the source stream when the compressed copy is also too coarse, and
    	 * otherwise re-decodes the existing compressed copy. Example: an image 2000 wide with a
    	 * bitmap 250 wide is at scale 8. At a device-to-user ratio of 2 and a box 250 wide the
    	 * target is floor(2000/500) = 4. A compressed copy 1000 wide is at scale 2, so the bitmap
    	 * is adjusted by 4/2 = 2.
    	 */
    	private boolean loadImage(ImageObj imageObj, PDFObserver pdfObserver,
    			int pageNum, int hUserDPI, int hDevDPI, int screenWidth,
    			int screenHeight, int prevCompletedPercent, int completedPercent) {
			boolean bEncodedImageAdjusted = false;
			EncImageObj encImageObj = imageObj.encImgObj;
			if (encImageObj != null) {
				int fullBitmapScale = encImageObj.getWidth();
				int currentFullBitmapSize = encImageObj.getBitmapWidth();
				int currentBitmapScale = 100;
				if(currentFullBitmapSize > 0) {
					currentBitmapScale = Math.round((float)fullBitmapScale / currentFullBitmapSize);
				}
				float scaleFactor = (float)hDevDPI / hUserDPI;
				int loadingScale;
				// Read mode here follows the refiner's last command, not the loader's.
				if(this.pdfRender.pageRefineInfo.bReadMode) {
					int loadingReadTargetWidth = Math.max(
							screenWidth,
							screenHeight);
					int loadingReadTargetHeight = Math.min(
							screenWidth,
							screenHeight);
					int viewerReadTargetWidth = Math.max(
							encImageObj.getWidth(),
							encImageObj.getHeight());
					int viewerReadTargetHeight = Math.min(
							encImageObj.getWidth(),
							encImageObj.getHeight());
					int readModeHorIndex = viewerReadTargetWidth / loadingReadTargetWidth;
					int readModeVertIndex = viewerReadTargetHeight / loadingReadTargetHeight;
					loadingScale = Math.min(readModeHorIndex, readModeVertIndex);
				}
				else {
					// the displayed width is at least 1
					loadingScale = (int)Math.floor(fullBitmapScale /
						Math.max(scaleFactor * imageObj.userBBox.width, 1.0F));
				}
				if(loadingScale > 8) {
					loadingScale = 8;
				}
				else if(loadingScale < 1) {
					loadingScale = 1;
				}
				int minScale = (int)Math.ceil(Math.sqrt(1 / ((float)2500000 / 
						(encImageObj.getWidth() * encImageObj.getHeight()))));
				loadingScale = Math.max(minScale, loadingScale);
				if(currentBitmapScale > loadingScale) {
					int currentEncImageSize = encImageObj.getSize();
					int currentCmpImageWidth = encImageObj.getCmpImageWidth();
					int currentCompressedScale = 100;
					if(currentCmpImageWidth > 0) {
						currentCompressedScale = Math.round((float)fullBitmapScale / currentCmpImageWidth);
					}
					if(currentCompressedScale > loadingScale &&
							currentCompressedScale > encImageObj.getMinCmpImageScaleFactor()) {
						try {
							if(encImageObj.str != null) {
								EncodedImage encodedImage = encImageObj.makeEncodedImage(pdfObserver,
										imageObj.userBBox.width,
										imageObj.userBBox.height,
										minScale,
										loadingScale,
										prevCompletedPercent,
										completedPercent);
								if(encodedImage != null) {
									imageObj.encImgObj.setEncodedImage(encodedImage);
									bEncodedImageAdjusted = true;
									int newEncImageSize = encodedImage.getSize();
									// Adjusts the running total by the size difference between the
									// new encoded image and the old one.
									totalSize += (newEncImageSize - currentEncImageSize);
								}
								else if(!pdfObserver.pdfCancelled()) {
									// making the preview failed, so mark this image obj
									// to prevent further preview creations
									imageObj.flags |= 1;
								}
							}
						} catch (Exception e) {}
					}
					else if(currentBitmapScale > currentCompressedScale) {
						encImageObj.adjustBitmapSize(loadingScale / currentCompressedScale);
						bEncodedImageAdjusted = true;
					}
				}
			}
			return bEncodedImageAdjusted;
		}
    }
}
