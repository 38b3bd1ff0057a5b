/*
 * Abstract source of characters that decoders and readers pull from one at a time. Subclasses
 * supply getChar, lookChar, positioning and reset; read and getLine are built only on getChar and
 * lookChar, so they work for any subclass. addFilters reads a stream dictionary's filter and
 * parameter entries and wraps this stream in a chain of decoding streams, each reading from the
 * one before it. Most remaining methods return neutral defaults that subclasses may override.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.IOException;

public abstract class PDFStream {

    /** end of data, as getChar and lookChar return it */
    static final int EOF = -1;

    abstract void reset();

    /**
     * The default does nothing, so calling close on a stream with nothing to release is harmless.
     */
    void close() {
    }

    //
    // basic operations
    //
    abstract int getChar();

    abstract int lookChar();

    /**
     * Copies up to vLen characters into buf from index vOff and returns how many were copied. It
     * returns -1 only when the very first getChar is EOF; a short tail returns the partial count.
     * Example: vLen 4 with 2 characters left returns 2, and the next call returns -1. A vLen of 0
     * returns 0 without reading.
     */
    public int read(byte[] buf, int vOff, int vLen) throws IOException {
        int count;
        int i;
        int c;
        count = 0;
        i = vOff;
        while (count < vLen) {
            c = getChar();
            if (c != -1) {
                buf[i++] = (byte) c;
                ++count;
            } else if (count == 0) {
                return -1;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Only streams that support raw reads override this; the default fails with InternalException.
     */
    int getRawChar() {
        throw new InternalException("called getRawChar() on non-predictor stream");
    }

    /**
     * Reads one line, treating LF, CR or CR LF as the end; the terminator is consumed but not
     * stored. Characters beyond buf.length are still consumed and dropped, and the stored count is
     * returned. Example: "abcdef\r\n" into a 4-char buf stores "abcd", consumes both CR and LF,
     * and returns 4. It returns -1 only when the stream is already at EOF.
     */
    int getLine(char[] buf) {
        if (lookChar() == -1) {
            return -1;
        }
        int tmp;
        int n = 0;
        int buflen = buf.length;
        while ((tmp = getChar()) != -1) {
            if (tmp == 10) {
                break;
            } else if (tmp == 13) {
                // Peeking means a lone CR leaves the next line's first character unread, while CR
                // LF is consumed as one terminator.
                if ((tmp = lookChar()) == 10) {
                    getChar();
                }
                break;
            } else {
                if (n < buflen) {
                    buf[n] = (char) tmp;
                }
                n++;
            }
        }
        return (n < buflen) ? n : buflen; // prevent buf overrun
    }

    //
    // position operations
    //
    abstract int getPos();

    abstract void setPos(int pos, int dir);

    /**
     * Shorthand that passes 0 as the second argument.
     */
    void setPos(int pos) {
        setPos(pos, 0);
    }

    //
    // other stream information
    //
    int getLength() {
        return 0;
    }

    String getPSFilter(int psLevel, String indent) {
        return "";
    }

    /**
     * Delegates with last set to true.
     */
    boolean isBinary() {
        return isBinary(true);
    }

    abstract boolean isBinary(boolean last);

    //
    // getters
    //
    abstract BaseStream getBaseStream();

    abstract PDFStream getUndecodedStream();

    public abstract PDFDict getDict();

    /**
     * Both fields default to 0, so a fresh instance has no bit depth and csMode equal to csNone;
     * getImageParams returns such an instance unless overridden.
     */
    static class ImageParams {
        int bits;
        int csMode;

        static final int csNone = 0;
        static final int csDeviceGray = 1;
        static final int csDeviceRGB = 2;
        static final int csDeviceCMYK = 3;

        ImageParams() {
            bits = 0;
            csMode = 0;
        }
    }

    boolean isEncoder() {
        return false;
    }

    ImageParams getImageParams() {
        return new ImageParams();
    }

    PDFStream getNextStream() { return null; }

    //
    // Wraps this stream in the decoding streams named by /Filter (or /F),
    // using /DecodeParms (or /DP) as their parameters
    //
    PDFStream addFilters(PDFDict dict) {
        // Starting from this means a dictionary without a filter entry yields this stream
        // unchanged.
        PDFStream str = this;
        Object filt;
        Object params;

        // The abbreviated key is consulted only when the full key is absent; the same holds for
        // the parameters below.
        if ((filt = dict.lookup("/Filter")) == null) {
            filt = dict.lookup("/F");
        }

        if ((params = dict.lookup("/DecodeParms")) == null) {
            params = dict.lookup("/DP");
        }

        // A single filter name gives a single wrapping stream.
        if (filt instanceof String && ((String) filt).startsWith("/")) {
            str = makeFilter((String) filt, str, params);
        } else if (filt instanceof PDFArray) {
            PDFArray arr = (PDFArray)filt;
            // Filters are applied in array order, each new stream reading from the previous one,
            // so the first listed decoder is applied first.
            for (int i = 0; i < arr.getLength(); ++i) {
                Object filtItem = arr.get(i);
                Object paramsItem;
                // Parameters pair with filters by index only when they are also an array; a single
                // parameter dictionary is ignored for an array of filters.
                if (params instanceof PDFArray) {
                    paramsItem = ((PDFArray)params).get(i);
                } else {
                    paramsItem = null;
                }

                if(filtItem instanceof String && ((String)filtItem).startsWith("/")) {
                    str = makeFilter((String)filtItem, str, paramsItem);
                } else {
                    // A bad entry reports an error and replaces the chain built so far with an
                    // EOFStream around it; the loop continues, so later filters wrap that stream.
                    PDFError.error(getPos(), "Bad filter name");
                    str = new EOFStream(str);
                }
            }
        } else if (filt != null) {
            // Any other non-null value reports an error and returns the stream without filters.
            PDFError.error(getPos(), "Bad 'Filter' attribute in stream");
        }

        return str;
    }

    //
    // Builds the decoding stream for a single filter name.
    //
    private PDFStream makeFilter(String name, PDFStream str, Object params) {
        // Returns a new stream that decodes str according to the filter name, which may be given
        // in full or in its short form; parameter entries override the local defaults only when
        // they have the expected type, and wrongly typed entries are ignored.
        PDFStream filtered;
        if (name == "/ASCIIHexDecode" || name == "/AHx") {
            filtered = new ASCIIHexStream(str);
        } else if (name == "/ASCII85Decode" || name == "/A85") {
            filtered = new ASCII85Stream(str);
        } else if (name == "/LZWDecode" || name == "/LZW") {
            int early = 1;

            int predictor = 1;
            int columns = 1;
            int colors = 1;
            int bits = 8;

            if(params instanceof PDFDict) {
                PDFDict dict = (PDFDict) params;

                Object tmp;

                if((tmp = dict.lookup("/Predictor")) instanceof Integer) {
                    predictor = (Integer) tmp;
                }

                if((tmp = dict.lookup("/Columns")) instanceof Integer) {
                    columns = (Integer) tmp;
                }

                if((tmp = dict.lookup("/Colors")) instanceof Integer) {
                    colors = (Integer) tmp;
                }

                if((tmp = dict.lookup("/BitsPerComponent")) instanceof Integer) {
                    bits = (Integer) tmp;
                }

                if((tmp = dict.lookup("/EarlyChange")) instanceof Integer) {
                    early = (Integer) tmp;
                }
            }

            filtered = new LZWStream(str, predictor, columns, colors, bits, early);
         } else if (name == "/RunLengthDecode" || name == "/RL") {
           filtered = new RunLengthStream(str);
         } else if (name == "/CCITTFaxDecode" || name == "/CCF") {
            int encoding = 0;
            boolean endOfLine = false;
            boolean byteAlign = false;
            int columns = 1728;
            int rows = 0;
            boolean endOfBlock = true;
            boolean blackIs1 = false;

            if(params instanceof PDFDict) {
                PDFDict dict = (PDFDict) params;
                Object tmp;

                if((tmp = dict.lookup("/K")) instanceof Integer) {
                    encoding = (Integer) tmp;
                }

                if((tmp = dict.lookup("/EndOfLine")) instanceof Boolean) {
                    endOfLine = (Boolean) tmp;
                }

                if((tmp = dict.lookup("/EncodedByteAlign")) instanceof Boolean) {
                    byteAlign = (Boolean) tmp;
                }

                if((tmp = dict.lookup("/Columns")) instanceof Integer) {
                    columns = (Integer) tmp;
                }

                if((tmp = dict.lookup("/Rows")) instanceof Integer) {
                    rows = (Integer) tmp;
                }

                if((tmp = dict.lookup("/EndOfBlock")) instanceof Boolean) {
                    endOfBlock = (Boolean) tmp;
                }

                if((tmp = dict.lookup("/BlackIs1")) instanceof Boolean) {
                    blackIs1 = (Boolean) tmp;
                }
            }

            filtered = new CCITTFaxStream(str, encoding, endOfLine, byteAlign,
                                       columns, rows, endOfBlock, blackIs1);
         } else if (name == "/DCTDecode" || name == "/DCT") {
             int colorTransform = -1;
             if (params instanceof PDFDict) {
                 Object tmp = ((PDFDict) params).lookup("/ColorTransform");
                 if (tmp instanceof Integer) {
                     colorTransform = (Integer) tmp;
                 }
             }
             filtered = new DCTStream(str, colorTransform);
         } else if (name == "/FlateDecode" || name == "/Fl") {
            int predictor = 1;
            int columns = 1;
            int colors = 1;
            int bits = 8;

            if(params instanceof PDFDict) {
                PDFDict dict = (PDFDict) params;

                Object tmp;

                if((tmp = dict.lookup("/Predictor")) instanceof Integer) {
                    predictor = (Integer) tmp;
                }

                if((tmp = dict.lookup("/Columns")) instanceof Integer) {
                    columns = (Integer) tmp;
                }

                if((tmp = dict.lookup("/Colors")) instanceof Integer) {
                    colors = (Integer) tmp;
                }

                if((tmp = dict.lookup("/BitsPerComponent")) instanceof Integer) {
                    // The full key wins over /BPC when both are present.
                    bits = (Integer) tmp;
                } else if((tmp = dict.lookup("/BPC")) instanceof Integer) {
                    bits = (Integer) tmp;
                }
            }

            // FlateStream is used when the predictor is neither 1 nor 2 and there are not 4
            // colors; otherwise FastFlateStream. Example: predictor 12 with 3 colors takes
            // FlateStream, predictor 12 with 4 colors takes FastFlateStream.
            if (predictor != 1 && predictor != 2 && colors != 4) {
                filtered = new FlateStream(str, predictor, columns, colors, bits);
            } else {
                filtered = new FastFlateStream(str, predictor, columns, colors, bits);
            }
         } else if (name == "/JBIG2Decode") {
            Object globals = null;
            if (params instanceof PDFDict) {
                PDFDict dict = (PDFDict) params;
                // The globals value is passed as found, so it may be null or of any type.
                globals = dict.lookup("/JBIG2Globals");
            }
            filtered = new JBIG2Stream(str, globals);
        } else if (name == "/JPXDecode") {
            filtered = new JPXStream(str);
        } else {
            // An unknown filter is reported and decoded as an EOFStream around str.
            PDFError.error(getPos(), "Unknown filter '" + name + "'");
            filtered = new EOFStream(str);
         }

         return filtered;
    }

    @Override
    public String toString() {
        return "<stream>";
    }
}
