/*
 * Opens a PDF from a file name, an open RandomAccessFile or an existing stream, then builds the
 * document in a fixed order: header check, cross-reference table, encryption check, catalog,
 * outline. Every constructor funnels into setup, and on a damaged, encrypted or bad-catalog
 * failure calls close before rethrowing. Once built, page geometry, rendering, links and
 * destinations go to the catalog, while permissions, document info and the object cache go through
 * the xref table. The three display methods share one lock on the document, and reopenAs swaps the
 * underlying file while keeping the parsed xref.
 */
package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.render.PDFObserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

class PDFDoc {
    private RandomAccessFile file;
    private String fileName;
    private BaseStream str;
	/**
	 * Set by checkHeader; stays 0 when no '%PDF-' marker is found or the version text does not
	 * parse as a number.
	 */
	private double pdfVersion;  // PDF version
    /**
     * Opaque value from the caller; setup uses it as a progress observer only when it is a
     * PDFObserver.
     */
    Object guiData;

    private XRef xref;			// xref table for this file
    private Catalog catalog;		// catalog for this file
    private Outline outline;	// outline for this file

    private static final int headerSearchSize = 1024; // read this many bytes at beginning of file to look for '%PDF-'

    /**
     * Opens the named file read-only and wraps its whole length, cast to int, in a stream.
     */
    PDFDoc(String fileName, String ownerPassword, String userPassword, Object guiData)
      throws OpenFileException, DamagedException, EncryptedException, BadCatalogException
    {
        this.guiData = guiData;

        this.fileName = fileName;
        file = null;
        str = null;
        xref = null;
        catalog = null;
        outline = null;

        // try to open file
        try {
            file = new RandomAccessFile(this.fileName, "r");
        } catch (FileNotFoundException e) {
            throw new OpenFileException("Couldn't open file '" + this.fileName + "'");
        }

        // create stream
        try {
            str = new FileStream(file, 0, false, (int)file.length(), null);
        } catch (IOException e) {
            // The file is closed here rather than through close(), since str is still null and
            // close() starts by closing the stream.
            try { file.close(); } catch (IOException e2) { }
            throw new OpenFileException("Couldn't open file '" + this.fileName + "'");
        }

        // read catalog
        try {
            // Any of the three setup failures closes both the stream and the file opened above
            // before the exception is rethrown.
            setup(ownerPassword, userPassword);
        } catch (DamagedException e) {
            close();
            throw e;
        } catch (EncryptedException e) {
        	close();
        	throw e;
        } catch (BadCatalogException e) {
        	close();
        	throw e;
        }
    }

    /**
     * Reads from a stream supplied by the caller; file stays null, so close() only closes the
     * stream and clears the xref cache.
     */
    PDFDoc(BaseStream str, String ownerPassword, String userPassword, Object guiData)
      throws DamagedException, EncryptedException, BadCatalogException
    {
        this.guiData = guiData;

    	if (str.getFileName() != null) 
    		fileName = str.getFileName();
    	else fileName = null;
        file = null;

        // use the given stream
        this.str = str;

        xref = null;
        catalog = null;
        outline = null;
        
        try {
            setup(ownerPassword, userPassword);
        } catch (DamagedException e) {
            close();
            throw e;
        } catch (EncryptedException e) {
        	close();
        	throw e;
        } catch (BadCatalogException e) {
        	close();
        	throw e;
        }
    }

    /**
     * Reads from a file the caller has already opened.
     */
    PDFDoc(RandomAccessFile file, String ownerPassword, String userPassword, Object guiData)
      throws OpenFileException, DamagedException, EncryptedException, BadCatalogException
    {
        this.file = file;
        this.guiData = guiData;

        xref = null;
        catalog = null;
        outline = null;

        // create stream
        try {
            str = new FileStream(this.file, 0, false, (int)this.file.length(), null);
        } catch (IOException e) {
            // No cleanup here, so the caller's file is left open when its length cannot be read.
            throw new OpenFileException("Couldn't read file length");
        }

        // read catalog
        try {
            setup(ownerPassword, userPassword);
        } catch (DamagedException e) {
        	// Clearing file first makes close() skip it, so the caller's RandomAccessFile is not
        	// closed by a failed open.
        	this.file = null;
            close();
            throw e;
        } catch (EncryptedException e) {
        	this.file = null;
        	close();
        	throw e;
        } catch (BadCatalogException e) {
        	this.file = null;
        	close();
        	throw e;
        }
    }

    /**
     * Reports progress as 10, 50, 85 and 100 through pdfUpdate. If the observer reports
     * cancellation after the xref or catalog step, setup returns without an exception, leaving
     * catalog and possibly outline null.
     */
    private void setup(String ownerPassword, String userPassword)
      throws DamagedException, EncryptedException, BadCatalogException
    {
        // Rewinds so checkHeader scans from the first byte of the stream.
        str.reset();
        PDFObserver observer = guiData instanceof PDFObserver? (PDFObserver)guiData: null;
        if (!checkHeader()) {
        }

        if (observer != null) observer.pdfUpdate(2, 10);
        // The xref must be built before checkEncryption, which reads the trailer dictionary from
        // it.
        xref = new XRef(str, observer);		// read xref
        if (observer != null && observer.pdfCancelled()) return;

        // check for encryption
        if (!checkEncryption(ownerPassword, userPassword)) {
            throw new EncryptedException();
        }

        // read catalog
        if (observer != null) observer.pdfUpdate(2, 50);
        // Catalog syntax errors are rethrown as BadCatalogException, so constructors clean up the
        // same way as for other setup failures.
        try {
            catalog = new Catalog(xref);
        } catch (SyntaxException e) {
        	throw new BadCatalogException(e.getMessage());
        }
        if (observer != null && observer.pdfCancelled()) return;

        // read outline
        if (observer != null) observer.pdfUpdate(2, 85);
        outline = new Outline(catalog.getOutline(), xref);
        if (observer != null) observer.pdfUpdate(2, 100);
    }

    // Get the PDF file version.
    boolean checkHeader() {
    	// Scans at most headerSearchSize characters for the '%PDF-' marker, stopping early at end
    	// of stream (-1).
    	pdfVersion = 0;
    	StringBuffer buffer = new StringBuffer(headerSearchSize);
    	for(int i = 0; i < headerSearchSize; i++) {
    		int ch = str.getChar();
    		if (ch == -1) break;
    		buffer.append((char)ch);
    	}
    	String header = buffer.toString();
    	int hx = header.indexOf("%PDF-");
    	if (hx < 0) {
    		PDFError.error(-1, "May not be a PDF file (continuing anyway)");
    		return false;
    	} 
    	// Makes the marker position the stream's start, so bytes before the header are skipped;
    	// isLinearized later parses from this start.
    	str.moveStart(hx);
    	// The version string runs up to the next whitespace
    	int index = hx + 5;
    	// The version is the text after '%PDF-' up to whitespace or the end of the scanned buffer;
    	// '%PDF-1.4\n' gives '1.4' and pdfVersion 1.4.
    	while (index < header.length() && !Lexer.isSpace(header.charAt(index))) {
    		index++;
    	}
    	String version = header.substring(hx + 5, index);
    	try {
    		pdfVersion = Double.parseDouble(version);
    		// The small margin above 1.7 keeps a parsed 1.7 from warning; '2.0' prints the warning
    		// but loading goes on.
    		if (pdfVersion > 1.7001) {
    			PDFError.error(-1, "PDF version " + version + 
    					" -- supports version " + "1.7" + " (continuing anyway)");  // This is the highest we know how to process
    		}
    	} catch (NumberFormatException e) {
    		// pdfVersion keeps the 0 set at the top of the method.
    		PDFError.error(-1, "Weird PDF version string '" + version + " '(continuing anyway)");
    	}
    	return true;
    }
    
    /**
     * Returns true when the trailer has no /Encrypt dictionary, when the handler reports no
     * encryption, or when a password is accepted. Returns false when no handler can be made or the
     * passwords fail, and setup turns false into EncryptedException.
     */
    boolean checkEncryption(String ownerPassword, String userPassword) {
        // check for encryption
        Object obj = xref.getTrailerDict().lookup("/Encrypt");
        if (obj instanceof PDFDict) {
            SecurityHandler secHdlr;
            if ((secHdlr = SecurityHandler.make(this, obj)) != null) {
                if (secHdlr.isUnencrypted()) {
                    // no encryption
                    return true;
                }
                if (secHdlr.checkEncryption(ownerPassword, userPassword)) {
                    // The accepted handler's permission flags, file key and algorithm are handed
                    // to the xref table, which the isEncrypted and okTo methods below query.
                    xref.setEncryption(secHdlr.getPermissionFlags(),
                               secHdlr.getOwnerPasswordOk(),
                               secHdlr.getFileKey(),
                               secHdlr.getFileKeyLength(),
                               secHdlr.getEncVersion(),
                               secHdlr.getEncAlgorithm());
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        
        return true;
    }

    // Closes the stream and file and clears the object cache of the xref table.
    void close() {
        // Needs str to be set. The file is closed only when this object holds one, and the xref is
        // set to null after its cache is cleared.
        str.close();
        if (file != null) {
            try { file.close(); } catch (IOException e) { }
        }
        if (xref != null) {
        	xref.objCacheClear();
        	xref = null;
        }
    }

    String getFileName() {
        return fileName;
    }

    long getFileSize() {
        try {
            // Prefers the file's length, then the stream's length, and reports 0 when there is
            // neither or the length cannot be read.
            return file != null? file.length(): str == null? 0: str.getLength();
        } catch (IOException e) {
            return 0;
        }
    }

    XRef getXRef() {
        return xref;
    }

    Catalog getCatalog() {
        return catalog;
    }

    BaseStream getBaseStream() {
        return str;
    }

    /**
     * Each geometry getter fetches the page from the catalog again on every call.
     */
    int getPageMediaWidth(int pageNum) {
        return catalog.getPage(pageNum).getMediaWidth();
    }

    int getPageMediaHeight(int pageNum) {
        return catalog.getPage(pageNum).getMediaHeight();
    }

    int getPageCropWidth(int pageNum) {
        return catalog.getPage(pageNum).getCropWidth();
    }

    int getPageCropHeight(int pageNum) {
        return catalog.getPage(pageNum).getCropHeight();
    }

    int getPageRotate(int pageNum) {
        return catalog.getPage(pageNum).getRotate();
    }

    int getNumPages() {
        return catalog.getNumPages();
    }

    // Return the document's Metadata stream
    String readMetadata() {
    	return catalog.readMetadata();
    }

    // Return tagging information
    Object getStructTreeRoot() {
	   return catalog.getStructTreeRoot();
    }

    /**
     * Synchronized so that only one page or slice render runs at a time on this document; all
     * three display methods share this lock.
     */
    synchronized void displayPage(OutputDev out, int page, int hDPI, int vDPI,
    		int rotate, boolean useMediaBox, boolean crop,
    		boolean printing) {		
    		// Render the current page, given the desired DPI,
    		// rotation, and box to use.
    		catalog.getPage(page).display(out, hDPI, vDPI, rotate,
    					      useMediaBox, crop,
    					      printing, catalog);
    }

    synchronized void displayPages(OutputDev out, int firstPage, int lastPage,
			  int hDPI, int vDPI, int rotate,
			  boolean useMediaBox, boolean crop, boolean printing) {
    	// Both bounds are inclusive, and a firstPage greater than lastPage renders nothing.
    	for (int pg = firstPage; pg <= lastPage; ++pg) {
    		displayPage(out, pg, hDPI, vDPI, rotate,
    				useMediaBox, crop,  printing);
    	}
    }

    synchronized void displayPageSlice(OutputDev out, int page, int hDPI, int vDPI,
    		       int rotate, boolean useMediaBox, boolean crop,
    		       boolean printing, int sliceX, int sliceY,
    		       int sliceW, int sliceH) {
    	catalog.getPage(page).displaySlice(out, hDPI, vDPI, rotate,
    				       useMediaBox, crop,
    				       sliceX, sliceY, sliceW, sliceH,
    				       printing, catalog);
    }

    int findPage(PDFRef ref) {
        return catalog.findPage(ref);
    }

    Links getLinks(int page) {
        return catalog.getPage(page).getLinks(catalog);
    }

    LinkDest findDest(String name) {
        return catalog.findDest(name);
    }

    void processLinks(OutputDev out, int page) {
        catalog.getPage(page).processLinks(out, catalog);
    }

    Outline getOutline() {
        return outline;
    }
    
    boolean isEncrypted() {
        return xref.isEncrypted();
    }
    
    boolean okToPrint(boolean ignoreOwnerPW) {
        return xref.okToPrint(ignoreOwnerPW);
    }

    boolean okToChange(boolean ignoreOwnerPW) {
        return xref.okToChange(ignoreOwnerPW);
    }

    boolean okToCopy(boolean ignoreOwnerPW) {
        return xref.okToCopy(ignoreOwnerPW);
    }

    boolean okToAddNotes(boolean ignoreOwnerPW) {
        return xref.okToAddNotes(ignoreOwnerPW);
    }

    boolean okToFillForms(boolean ignoreOwnerPW) {
        return xref.okToFillForms(ignoreOwnerPW);
    }

    boolean isLinearized() {
    	PDFObject obj1 = new PDFObject();
    	PDFObject obj2 = new PDFObject();
    	PDFObject obj3 = new PDFObject();
    	PDFObject obj4 = new PDFObject();
    	boolean ret;
    	Parser parser;

    	ret = false;
    	// Parses from the header start set by checkHeader and expects the first object to look
    	// like '1 0 obj << /Linearized 1 ... >>': two integers, the obj keyword, then a
    	// dictionary.
    	parser = new Parser(xref,
    			    new Lexer(xref,
    				      str.makeSubStream(str.getStart(), false,
    							0, null)),
    			    true);
    	parser.getObj(obj1);
    	parser.getObj(obj2);
    	parser.getObj(obj3);
    	parser.getObj(obj4);
    	if (obj1.type == PDFObject.PDFOBJ_INTEGER && obj2.type == PDFObject.PDFOBJ_INTEGER &&
    	    obj3.type == PDFObject.PDFOBJ_STRING && obj3.obj == "obj" &&
    	    obj4.type == PDFObject.PDFOBJ_DICT) {
    	  Object obj = ((PDFDict)obj4.obj).lookup("/Linearized");
  	    // Any positive /Linearized number counts; a missing key or a value of 0 gives false.
  	    if (obj instanceof Number && ((Number)obj).doubleValue() > 0) {
  	    	ret = true;
  	    }
    	}

	return ret;
}

    Object getDocInfo() {
        return xref.getDocInfo();
    }

    Object getDocInfoNF() {
        return xref.getDocInfoNF();
    }

    double getPDFVersion() {
        return pdfVersion;
    }
    
    // Reopen the document from another file
    void reopenAs(String thisFileName) throws OpenFileException {
    	try {
    		// The new file is opened before the old one is closed, so a missing file leaves the
    		// current file in place.
    		RandomAccessFile newFile = new RandomAccessFile(thisFileName, "r");
    		if (file != null) {
    			file.close();
    		}
    		file = newFile;
    		fileName = thisFileName;
    		str = new FileStream(file, 0, false, (int)file.length(), null);
    		// The existing xref is kept and only pointed at the new stream, so object offsets are
    		// taken to be the same in the new file.
    		xref.setBaseStream(str);
    	
    		// Remove any cached streams so they are read from the new file
    		Iterator it = xref.getObjCache().entrySet().iterator();
    		// Cached streams are dropped so they are read again from the new file; other cached
    		// objects and cleared weak references stay in the cache.
    		while(it.hasNext()) {
    			Map.Entry e = (Map.Entry) it.next();
    			Object o = ((WeakReference) e.getValue()).get();
    			if (o != null) {
    				if (o instanceof PDFStream)
    					it.remove();
    			}	
    		}
    	} catch (Exception e) { 
    		// Any failure, whether IOException or a runtime error, becomes OpenFileException
    		// naming the new file.
    		throw new OpenFileException("Couldn't reopen as '" + thisFileName + "'");
    	}
    }
    
    Object getGUIData() {
    	return guiData;
    }

    
} // end class PDFDoc
