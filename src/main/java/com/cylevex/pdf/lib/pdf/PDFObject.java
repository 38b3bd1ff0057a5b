/*
 * Holds one parsed PDF value whose type field selects the meaningful field: intNum for integers,
 * floatNum for reals, obj for the rest.
 */
package com.cylevex.pdf.lib.pdf;

/**
 * Barebones PDF object
 *
 */
public class PDFObject {
	public static final int PDFOBJ_INTEGER = 1;
	public static final int PDFOBJ_FLOAT = 2;
	public static final int PDFOBJ_COMMAND = 3;
	public static final int PDFOBJ_NAME = 4;
	public static final int PDFOBJ_STRING = 5;
	public static final int PDFOBJ_PDFSTRING = 6;
	public static final int PDFOBJ_ARRAY = 7;
	public static final int PDFOBJ_DICT = 8;
	public static final int PDFOBJ_STREAM = 9;
	public static final int PDFOBJ_REFERENCE = 10;
	public static final int PDFOBJ_BOOLEAN = 11;
	public static final int PDFOBJ_EOF = 12;
	public static final int PDFOBJ_ERROR = 13;
	public static final int PDFOBJ_NULL = 14;
	
	/**
	 * One of the PDFOBJ_ codes above; the numeric accessors treat every type except INTEGER as a
	 * float.
	 */
	public int type;
	public int intNum = 0;
	public float floatNum = 0.0f;
	public Object obj;
	
	boolean isNumber() {
		if (type == PDFOBJ_INTEGER || type == PDFOBJ_FLOAT) return true;
		return false;
	}
	
	int intValue() {
		if (type == PDFOBJ_INTEGER) return intNum;
		// Truncates toward zero, so 2.9f gives 2 and -2.9f gives -2.
		return (int)floatNum;
	}
	
	float floatValue() {
		if (type == PDFOBJ_INTEGER) return (float)intNum;
		return floatNum;
	}
	
	double doubleValue() {
		if (type == PDFOBJ_INTEGER) return (double)intNum;
		return (double)floatNum;
	}
}
