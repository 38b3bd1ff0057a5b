package com.cylevex.pdf.lib.pdf;

import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Provides access to the fields of a PDF document's Info dictionary
 * and to its metadata stream.
 * 
 * <p>See {@link CpdfCommon} for additional details.
 */
public class CpdfInfo extends CpdfCommon {

	/**
	 * Constructs a new CpdfInfo object. Performs the necessary
	 *  initializations (global parameters, builtin font tables)
	 */
	public CpdfInfo(String JPDCMapHome)
	{
		super(JPDCMapHome);
	}
		
    /**
     * Returns the contents of the Info dict string field (e.g.
     * Title, Author, etc.), converted to Unicode; or {@code null} if
     * the field doesn't exist or has a wrong type.
     */
    public String getInfoString(String type)
    {
    	Object obj, obj2;
    	String s;

    	int i;

        if (doc == null)
        {
            throw new NullPointerException();
        }
        obj = doc.getDocInfo();
    	if (obj instanceof PDFDict && (obj2 = ((PDFDict)obj).lookup("/"+type)) instanceof PDFString)
    	{	s = ((PDFString)obj2).getString();
    		StringBuffer sbuf = new StringBuffer();
   		
	        if (s.startsWith("\u00fe\u00ff"))	// UTF-16BE byte order mark
	        {
	            for (i = 2; i < s.length()-1; i += 2)
	                sbuf.append((char)((int)(s.charAt(i)& 0xff)<<8 | (int)(s.charAt(i+1) & 0xff)));
	        }
	        else
	        {
	        for (i = 0; i < s.length(); ++i)
	                sbuf.append((char)PDFDocEncoding.enc[(int)s.charAt(i) & 0xff]);
	        }
	        return(sbuf.toString());
    	}
    	else return(null);
    }

    /**
     * Returns the document's title.
     */
    public String getTitle()
    {
        return getInfoString("Title");
    }

    /**
     * Returns the document's subject.
     */
    public String getSubject()
    {
        return getInfoString("Subject");
    }

    /**
     * Returns the document's keywords.
     */
    public String getKeywords()
    {
        return getInfoString("Keywords");
    }

    /**
     * Returns the document's author.
     */
    public String getAuthor()
    {
        return getInfoString("Author");
    }

    /**
     * Returns the document's creator.
     */
    public String getCreator()
    {
        return getInfoString("Creator");
    }

    /**
     * Returns the document's producer.
     */
    public String getProducer()
    {
        return getInfoString("Producer");
    }

    /**
     * Returns the Date field for fields convertible to Date.
     * 
     * @param type
     * 		field type Creation/Mod
     */
    public GregorianCalendar getInfoDate(String type) 
    {
    	Object obj, obj2;
    	
    	String s;
    	int year, day, month, second, minute, hour;

    	int i;

        if (doc == null)
        {
            throw new NullPointerException();
        }

         obj = doc.getDocInfo();
    	 if (obj instanceof PDFDict && (obj2 = ((PDFDict)obj).lookup("/"+type)) instanceof PDFString)
    	 {	s = ((PDFString)obj2).getString();
    	 	i = s.startsWith("D:")?2:0;	// skip optional D: prefix
    	 	if(i + 4 > s.length()) return(null);
    	 	try {
    	 		year = Integer.parseInt(s.substring(i, i+4)); i+=4; day = 1; month=1; hour = 0; minute = 0; second = 0;
    	 		do {
    	 			if(i + 2 > s.length()) break;
    	 			month = Integer.parseInt(s.substring(i, i+2)); i += 2;
    	 			if(i + 2 > s.length()) break;
    	 			day = Integer.parseInt(s.substring(i, i+2)); i += 2;
    	 			if(i + 2 > s.length()) break;
    	 			hour = Integer.parseInt(s.substring(i, i+2)); i += 2;
    	 			if(i + 2 > s.length()) break;
    	 			minute = Integer.parseInt(s.substring(i, i+2)); i += 2;
    	 			if(i + 2 > s.length()) break;
    	 			second = Integer.parseInt(s.substring(i, i+2)); i += 2;
    	 			// ignore any fractional seconds
    	 		} while(false);
    	 		return(new GregorianCalendar(year, month-1, day, hour, minute, second));	// month-1 since Calender package uses 0 as the first month
    	 	} catch (NumberFormatException nfe) 
    	 	{return(null);}
    	 }
    	 else return(null);
    }

    /**
     * Returns the document's creation date.
     */
    public GregorianCalendar getCreationDate() 
    {
        return getInfoDate("CreationDate");
    }
    
    /**
     * Returns the document's modification date.
     */
    public GregorianCalendar getModDate()
    {
        return getInfoDate("ModDate");
    }

    /**
     * Returns a vector of strings representing the field names available in the info field.
     * This function is provided to support extracting values for fields which aren't
     * one of Title, Subject, Author etc (e.g. "AAPL:Keywords"), which are treated
     * as special cases. The PDF specification states that an arbitrary number of fields
     * can be contained in the info dict so we cannot hard code them all.
     */
	public Vector<String> getInfoFieldNames()
	{
		Vector<String> v = new Vector<String>();
		String str; 
	
        if (doc == null)
        {
            throw new NullPointerException();
        }
        Object infoObj = doc.getDocInfo();
        if(!(infoObj instanceof PDFDict)) return(v);
        Enumeration keys = ((PDFDict) infoObj).keys();

        while(keys.hasMoreElements())
		{
			 str = (String)keys.nextElement();
			 v.add(str.substring(1));	// strip off leading "/"
		}
		return(v);
	}
	
    /**
     * Returns the document's metadata stream or null if no metadata
     */
    public String getMetadata()
    {
        if (doc == null)
        {
            throw new NullPointerException();
        }
        return doc.readMetadata();
    }

}
