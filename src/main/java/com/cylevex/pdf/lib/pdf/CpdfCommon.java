package com.cylevex.pdf.lib.pdf;

/**
 * The base class provides access to a PDF document and provides
 * common services such as document loading/closing and
 * getting page information.
 * 
 * <p> Note: The default character encoding used by the PDF viewer
 * depends on many platform dependent factors. To override this behavior
 * and allow for consistent extraction across machines of differing architectures,
 * the text encoding can be set at any time during the lifespan of the
 * CpdfCommon instance. The text
 * encoding is specified using a {@link String} containing the 
 * <a href=http://www.iana.org/assignments/character-sets>IANA name</a> for the desired
 * character set (Such as {@code UTF-8}).
 * 
 * <p> Documents which are encrypted with a non-empty user password require a
 * password to be passed. These methods have a form like
 * <strong>{@code xxxxxxWithPassword(.. ,String password)}</strong>.
 * 
 * <p> Note: Users of this API provide their own threads of execution (i.e. there is no
 * internal threading done by the API). Due to this, it is not safe to use this API
 * in a multi-threaded environment where synchronized access to this API is not provided. 
 */
public class CpdfCommon {

    /**
     * This is the main PDF document instance.
     */
    protected PDFDoc doc;

    /**
	 * Constructs a new CpdfCommon object. Performs the necessary
	 *  initializations (global parameters, builtin font tables)
	 */
	public CpdfCommon(String JPDCMapHome) {
		GlobalParams.init(JPDCMapHome);
		BuiltinFontTables.init();
	}

    /**
     * Parses one line of global config parameters.
     */
    void pdfSetConfig(String gParams) {
		GlobalParams.obj.parseLine(gParams, "(none)", 1);
    }


    /**
     * Loads the document specified by the argument passed.
     * @param name
     * 			full pathname to PDF file.
     * @throws OpenFileException
     * 			PDF file was not found or could not be opened
     * @throws DamagedException
     * 			PDF file was damaged and couldn't be repaired
     * @throws EncryptedException
     * 			Error decrypting PDF file
     * @throws BadCatalogException
     * 			PDF catalog could not be opened or loaded
     */
    public void loadFile(String name) throws OpenFileException, DamagedException, EncryptedException,
            BadCatalogException
    {
		loadFileWithPassword(name, null);
    }

    /**
     * Loads the document specified by the argument passed.
     * @param name
     * 			full pathname to PDF file.
     * @param userPassword {@code String}
     * 			used as the owner and user password.
     * @throws OpenFileException
     * 			PDF file was not found or could not be opened
     * @throws DamagedException
     * 			PDF file was damaged and couldn't be repaired
     * @throws EncryptedException
     * 			Error decrypting PDF file
     * @throws BadCatalogException
     * 			PDF catalog could not be opened or loaded
     */
    public void loadFileWithPassword(String name, String userPassword) throws OpenFileException,
            DamagedException, EncryptedException, BadCatalogException
    {
        // not close(): a subclass's close() also drops what its constructor set up
        if (doc != null) {
            doc.close();
        }
        doc = null;
        doc = new PDFDoc(name, userPassword, userPassword, null);
    }

    /**
     * Loads the document specified by the argument passed.
     * @param memBuffer
     * 			buffer containing the PDF Document.
     * @throws OpenFileException
     * 			PDF file was not found or could not be opened
     * @throws DamagedException
     * 			PDF file was damaged and couldn't be repaired
     * @throws EncryptedException
     * 			Error decrypting PDF file
     * @throws BadCatalogException
     * 			PDF catalog could not be opened or loaded
     */
    public void loadMem(byte[] memBuffer, int offset, int len) throws OpenFileException,
            DamagedException, EncryptedException, BadCatalogException
    {
        loadMemWithPassword(memBuffer, offset, len, null);
    }

    /**
     * Loads the document specified by the argument passed.
     * @param memBuffer
     * 			buffer containing the PDF Document.
     * @param userPassword {@code String}
     * 			used as the owner and user password.
     * @throws OpenFileException
     * 			PDF file was not found or could not be opened
     * @throws DamagedException
     * 			PDF file was damaged and couldn't be repaired
     * @throws EncryptedException
     * 			Error decrypting PDF file
     * @throws BadCatalogException
     * 			PDF catalog could not be opened or loaded
     */
    public void loadMemWithPassword(byte[] memBuffer, int offset, int len, String userPassword)
            throws OpenFileException, DamagedException, EncryptedException, BadCatalogException
    {
        // not close(): a subclass's close() also drops what its constructor set up
        if (doc != null) {
            doc.close();
        }
        doc = null;
        MemStream str = new MemStream(memBuffer, offset, len, null);
        doc = new PDFDoc(str, userPassword, userPassword, null);
    }
 
    /**
     * Releases loaded document and any cached data.
     */
    public void close() {
    	if (doc != null) {
    		doc.close();
    		doc = null;
    	}
    }

    /**
     * Returns the number of loaded document pages.
     */
    public int getNumPages() {
        if (doc == null) {
            throw new NullPointerException();
        }
        return doc.getNumPages();
    }

    /**
     * 
     * @param pageNum page number
     * @param boxName one of {"Media", "Crop", "Bleed", "Trim", "Art"}, case-insensitive
     * @return the page box, or {@code null} for an unknown box name
     */
    
    PDFRectangle getPageBox(int pageNum, String boxName)
	{
		if(boxName.equalsIgnoreCase("media"))
			return doc.getCatalog().getPage(pageNum).getMediaBox();
		else if(boxName.equalsIgnoreCase("crop"))
			return doc.getCatalog().getPage(pageNum).getCropBox();
		else if(boxName.equalsIgnoreCase("bleed"))
			return doc.getCatalog().getPage(pageNum).getBleedBox();
		else if(boxName.equalsIgnoreCase("trim"))
			return doc.getCatalog().getPage(pageNum).getTrimBox();
		else if(boxName.equalsIgnoreCase("art"))
			return doc.getCatalog().getPage(pageNum).getArtBox();
		else return null;
	}
     
    /**
     * Returns the X minimum coordinate of the page.
     * @param page
     * 			PDF page number.
     * @param box
     * 			page box to peruse
     */
    public int getPageBoxXMin(int page, String box) throws BadPageNumException
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }

        if ((page < 1) || (page > doc.getNumPages()))
            throw new BadPageNumException();
        else
        {
        	PDFRectangle b = null;
        	b = getPageBox(page, box);
        	if(b == null) return 0;
        	return b.x1;
        }
    }

    /**
     * Returns the Y minimum coordinate of the page.
     * @param page
     * 			PDF page number.
     * @param box
     * 			page box to peruse
     */
    public int getPageBoxYMin(int page, String box) throws BadPageNumException
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }
        if ((page < 1) || (page > doc.getNumPages()))
            throw new BadPageNumException();
        else
        {
        	PDFRectangle b = null;
        	b = getPageBox(page, box);
        	if(b == null) return 0;
        	return b.y1;
        }
    }

    /**
     * Returns the X maximum coordinate of the page.
     * @param page
     * 			PDF page number.
     * @param box
     * 			page box to peruse
     */
    public int getPageBoxXMax(int page, String box) throws BadPageNumException
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }

        if ((page < 1) || (page > doc.getNumPages()))
            throw new BadPageNumException();
        else
        {
	    	PDFRectangle b = null;
	    	b = getPageBox(page, box);
	    	if(b == null) return 0;
	    	return b.x2;
        }
    }

    /**
     * Returns the Y maximum coordinate of the page.
     * @param page
     * 			PDF page number.
     * @param box
     * 			page box to peruse
     */
    public int getPageBoxYMax(int page, String box) throws BadPageNumException
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }

        if ((page < 1) || (page > doc.getNumPages()))
            throw new BadPageNumException();
        else
        {
	    	PDFRectangle b = null;
	    	b = getPageBox(page, box);
	    	if(b == null) return 0;
	    	return b.y2;
        }
    }

    /**
     * Returns the width of the page.
     * @param page
     * 			PDF page number.
     */
    public int getPageWidth(int page) throws BadPageNumException
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }
        if ((page < 1) || (page > doc.getNumPages()))
            throw new BadPageNumException();
        else
            return doc.getPageCropWidth(page);
    }

    /**
     * Returns the height of the page.
     * @param page
     * 			PDF page number.
     */
    public int getPageHeight(int page) throws BadPageNumException
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }
        if ((page < 1) || (page > doc.getNumPages()))
            throw new BadPageNumException();
        else
            return doc.getPageCropHeight(page);
    }

    /**
     * Returns the page rotation.
     * @param page
     * 			PDF page number.
     */
    public int getPageRotation(int page) throws BadPageNumException
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }
        if ((page < 1) || (page > doc.getNumPages()))
            throw new BadPageNumException();
        else
            return doc.getPageRotate(page);
    }

    /**
     * Checks the document permissions and returns whether this document can
     * extract text.
     */
    public boolean okToExtractText()
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }

        return doc.okToCopy(false);
    }

    /**
     * Checks the document permissions and returns whether this document can
     * print.
     */
    public boolean okToPrint()
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }
        return doc.okToPrint(false);
    }


    /**
     * sets the text encoding. 
     * The supplied string parameter must be the <a href=http://www.iana.org/assignments/character-sets>IANA name</a> 
     * of the encoding ("UTF-8", "IBM850", etc.).
     */ 
    public void setTextEncoding(String encodingName)
    {
        GlobalParams.obj.setTextEncoding(encodingName);
    }
	
}
