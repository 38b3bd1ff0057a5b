package com.cylevex.pdf.lib.pdf;

/**
 * {@code DamagedException} is thrown when a PDF document cannot be fully decoded.
 */
public class DamagedException extends PDFException
{
	private static final long serialVersionUID = 1L;

	DamagedException()
    {
        super("PDF file is damaged and couldn't be repaired");
    }
}
