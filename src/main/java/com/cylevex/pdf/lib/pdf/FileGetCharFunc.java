/*
 * Supplies characters one at a time from a RandomAccessFile, returning its read result directly
 * and rethrowing any IOException as a PDFIOException with the same message.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;

//------------------------------------------------------------------------
// FileGetCharFunc
//------------------------------------------------------------------------

class FileGetCharFunc extends GetCharFunc {

	FileGetCharFunc(RandomAccessFile fA) {
		f = fA;
	}

	@Override
	int getChar() {
		try {
			return f.read();
		} catch (IOException e) {
			throw new PDFIOException(e.getMessage());
		}
	}

	private RandomAccessFile f;
}
