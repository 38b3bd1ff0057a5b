/*
 * Decodes run-length data from the wrapped stream one run at a time into buf, serving getChar and
 * lookChar from it. A length byte below 128 copies the next c + 1 bytes, one above 128 repeats the
 * next byte 257 - c times, and 128 or end of input ends the data.
 */
package com.cylevex.pdf.lib.pdf;

//------------------------------------------------------------------------
// RunLengthStream
//------------------------------------------------------------------------

class RunLengthStream extends FilterStream {
    /**
     * Enough for any run: a literal run holds at most 128 bytes and a repeat run at most 128
     * copies.
     */
    private static final int bufSize = 256;

    private byte[] buf; // buffer
    private int bufPtr; // next char to read
    private int bufEnd; // end of buffer
    private boolean eof;

    RunLengthStream(PDFStream str) {
        super(str);
        buf = new byte[bufSize];
        bufPtr = bufEnd = 0;
        eof = false;
    }

    void reset() {
        str.reset();
        bufPtr = bufEnd = 0;
        eof = false;
    }

    int getChar() {
        if (bufPtr >= bufEnd) {
            if (!fillBuf()) {
                return -1;
            }
        }
        // Masking gives 0 to 255, so a data byte is never confused with the -1 end marker.
        return buf[bufPtr++] & 0xff;
    }

    int lookChar() {
        if (bufPtr >= bufEnd) {
            if (!fillBuf()) {
                return -1;
            }
        }
        return buf[bufPtr] & 0xff;
    }

    /**
     * Bytes 02 'a' 'b' 'c' yield abc; FE 'x' yields xxx since 257 - 254 = 3. Once eof is set it
     * stays set until reset.
     */
    private boolean fillBuf() {
        int c;
        int n,i;

        // already at eof?
        if (eof) {
            return false;
        }

        // grab the next byte
        c = str.getChar();

        // EOD marker
        if (c == 0x80 || c == -1) {
            eof = true;
            return false;
        }

        if (c < 128) {
            n = c + 1;
            for (i = 0; i < n; ++i) {
                buf[i] = (byte)str.getChar();
            }
        } else {
            n = 257 - c;
            c = str.getChar();
            for (i = 0; i < n; ++i) {
                buf[i] = (byte)c;
            }
        }
        bufPtr = 0;
        bufEnd = n;
        return true;
    }

    String getPSFilter(int psLevel, String indent) {
        String s;

        if (psLevel < 2) {
            return null;
        }
        if ((s = str.getPSFilter(psLevel, indent)) == null) {
            return null;
        }
        return s + indent + "/RunLengthDecode filter\n";
    }

    boolean isBinary(boolean last) {
        return str.isBinary(true);
    }
}
