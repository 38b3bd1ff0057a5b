package com.cylevex.pdf.lib.pdf;

/**
 * Thrown when a needed permission is not met. 
 */
public class PermissionException extends PDFException
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Package-private, so only code in this package can throw it.
     */
    PermissionException(String message)
    {
        super(message);
    }
}
