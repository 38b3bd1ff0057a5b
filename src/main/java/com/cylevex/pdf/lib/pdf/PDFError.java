/*
 * Prints error messages to standard error unless the global parameters ask for quiet errors.
 */
package com.cylevex.pdf.lib.pdf;

public class PDFError {

    // Report an error.
	static void error(int pos, String message) {
        if (GlobalParams.obj != null && GlobalParams.obj.getErrQuiet()) {
         return;
        }
        // A non-negative position is shown in the prefix; PDFDoc passes -1 when it has no
        // position.
        if (pos >= 0) {
        	System.err.print("Error (" + pos + "): ");
        } else {
        	System.err.print("Error: ");
        }
        System.err.println(message);
    }
    
	public static boolean nonStandardSecurityHandler = false;
}
