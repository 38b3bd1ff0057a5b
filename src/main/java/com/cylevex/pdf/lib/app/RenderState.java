/*
 * Holds the mutable state of one opened document in public fields: the renderer objects, feature
 * flags fixed at construction, zoom and reading-mode settings, load status, and flags for the
 * current page. Other code reads and writes the fields directly. The only derived value is the
 * page count, which is taken from the renderer's cached count.
 */
package com.cylevex.pdf.lib.app;

import android.net.Uri;

import com.cylevex.pdf.lib.blocker.Location;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.RenderContext;
import com.cylevex.pdf.lib.render.XYPoint;

import java.io.File;

public class RenderState {

	// rendering
	public PDFHandler ph;
	public RenderContext rc;
	/**
	 * getNumPages reads this renderer's cached page count and reports 0 while the renderer is
	 * null.
	 */
	public CpdfRender pdfRender;

	// layout properties
	public int layout;
	public boolean supportsCustomTitle;
	public boolean supportsIndeterminateProgress;
	/**
	 * The constructor sets this flag and the next one to true for every instance; unlike the flags
	 * above, they are not constructor arguments.
	 */
	public boolean supportsLongPressSelections;
	public boolean supportsResizableSelections;
	public boolean supportsProgressBar;
	public boolean supportsProtectedDocuments;
	/**
	 * The constructor does not set this flag, so it stays false until it is assigned.
	 */
	public boolean supportsTTS;
	public boolean supportsRecentDocuments;
	public boolean supportsEditing;

	// document properties
	public int zoomLevel;
	/**
	 * Holds one more entry than readingLevels: a leading 0, followed by the same values.
	 */
	public int[] zoomLevels;
	public boolean horzScroll;
	public boolean vertScroll;

	// reading mode properties
	public boolean readMode;
	public XYPoint scroll;							// current scrolling offset
	public int rotation;							// current page rotation
	public int alignment;							// current alignment mode
	public int readingLevel;						// current reading level
	public int[] readingLevels;

	// go-to support
	public Location location;						// current location in document

	// document state
	public boolean docPending;
	public boolean docLoaded;
	public boolean docCancelled;
	public boolean docError;
	public String pathName;
	public String password;
	public File tempFile;
	public Uri uri;
	public String docTitle;

	// page state
	public int pageNum;
	public boolean pageFinished;
	public boolean pageBlocked;
	public boolean pageOptimized;
	public boolean pageLinkified;
	public boolean pageLinkRected;

	public int getNumPages() {
		return pdfRender != null ? pdfRender.getCachedNumPages() : 0;
	}

	/**
	 * Constructor
	 */
	public RenderState(int layout, boolean supportsCustomTitle , boolean supportsIndeterminateProgress, boolean supportsProgressBar, boolean supportsProtectedDocuments, boolean supportsRecentDocs, boolean supportsEditing) {
		this.layout = layout;
		this.supportsCustomTitle = supportsCustomTitle;
		this.supportsIndeterminateProgress = supportsIndeterminateProgress;
		this.supportsProgressBar = supportsProgressBar;
		this.supportsProtectedDocuments = supportsProtectedDocuments;
		this.supportsRecentDocuments = supportsRecentDocs;
		this.supportsEditing = supportsEditing;
		this.supportsLongPressSelections = true;
		this.supportsResizableSelections = true;
		this.zoomLevel = 0;
		this.readMode = false;
		this.scroll = new XYPoint();
		this.rotation = 0;
		this.alignment = 2;
		this.readingLevels = new int[]{2500,3300,4000,5000,6600,7500,9000,10000,12500,15000,20000,30000,40000};
		this.zoomLevels = new int[]{0,2500,3300,4000,5000,6600,7500,9000,10000,12500,15000,20000,30000,40000};
		// (13 + 1) / 2 = 7, so the starting reading level is readingLevels[7], which is 10000.
		this.readingLevel = this.readingLevels[(this.readingLevels.length+1)/2];
		this.location = new Location();
	}
}
