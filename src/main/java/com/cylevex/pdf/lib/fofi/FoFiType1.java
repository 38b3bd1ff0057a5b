/*
 * Reads a Type 1 font held as PFA text or PFB segments and turns its glyph programs into
 * android.graphics.Path outlines. parse() scans the cleartext header for the font name, the first
 * FontMatrix value and the encoding. It then decrypts the eexec section and hands it to
 * parseUnencrypted, which fills subrs and charStrings. convertToPaths sizes the glyph tables, and
 * loadGlyphPath later interprets one charstring at a time through cvtGlyphToPath, so parse() must
 * run first. The interpreter keeps its current point, operand stack and nesting depth in instance
 * fields that nested calls share.
 */
package com.cylevex.pdf.lib.fofi;

import android.graphics.Path;

import com.cylevex.pdf.lib.pdf.FontEncodingTables;

public class FoFiType1 extends FoFiBase {

    /**
     * Wraps the first lenA bytes of fileA without reading them; parsing waits until parse(),
     * getName() or getEncoding() runs.
     */
    public static FoFiType1 make(byte[] fileA, int lenA) {
        return new FoFiType1(fileA, lenA);
    }

    /**
     * Returns null when readFile yields null; otherwise the whole file content becomes the font
     * data.
     */
    public static FoFiType1 load(String fileName) {
        byte[] fileA;

        fileA = readFile(fileName);
        if (fileA == null)
            return null;
        return new FoFiType1(fileA, fileA.length);
    }

    /**
     * Leaves every parsed result unset and parsed false, so the first getName/getEncoding call
     * triggers parse().
     */
    FoFiType1(byte[] fileA, int lenA) {
        super(fileA, lenA);
        name = null;
        encoding = null;
        charStrings = null;
        parsed = false;
    }

    /**
     * Converts glyph i on demand. It needs the tables that parse() allocates through
     * convertToPaths. Any exception is swallowed, and in that case glyphPathLoaded[i] is not set.
     */
    @Override
    public void loadGlyphPath(int i) {
    	
    	try {
			// Indexes at or above nGlyphs are ignored and left unmarked.
			if (i < nGlyphs) {
				if (charStrings != null && charStrings[i] != null) {
						Path path = cvtGlyphToPath(charStrings[i],charStrings[i].length, subrs, true, false, null, 0, 0);
						glyphPaths[i] = path;
				}
				// Marked as loaded even when the charstring is missing or decodes to an empty
				// path, so the conversion is not retried.
				glyphPathLoaded[i] = true;
			}
		} catch (Exception e) {	
		}
    }
    
    /**
     * Parses lazily. name stays null if no /FontName line is found in the header lines scanned.
     */
    public String getName() {
        if (!parsed)
            parse();
        return name;
    }

    /**
     * Parses lazily. The result is the shared standard table, a fresh 256-entry array whose
     * unlisted codes are null, or null if no /Encoding line was found.
     */
    public String[] getEncoding() {
        if (!parsed)
            parse();
        return encoding;
    }

    /**
     * Walks the header line by line and stops scanning once name, scale, encoding and charstrings
     * are all known. When it reaches the eexec line, the rest of the file is decrypted and parsed,
     * and the glyph tables are built at the end.
     */
    public void parse() {
        int i, j, k;
        int n, m;
        String tok;
        String tok1, tok2;
        boolean pfb;
        byte[] buf;
        int eexecKey;

        // Zero means "not yet found". It is replaced by 1000 after the scan if no usable
        // FontMatrix appears.
        glyphBoxHeight = 0f;

        // check for PFB and PFA headers
        i = 0;
        try {
            // A PFB file opens with 0x80 followed by a segment header; skipping 6 bytes lands on
            // the first text byte. An empty buffer makes getChar throw, and parse() then returns
            // without setting parsed.
            if (getChar(i) == (char) 0x80) {
                pfb = true;
                i += 6;
            } else {
                pfb = false;
            }
        } catch (FoFiBoundsException e) {
            return;
        }

        // parse up to 100 lines at the head of the font
        for (j = 1; j <= 100 && i < len; ++j) {
            // Once all four results are set, the scan ends early with break.
            if (name == null || glyphBoxHeight == 0f || encoding == null
                    || charStrings == null) {

                // get the font name
                if (name == null && cmpBytes(i, "/FontName")) {
                    // Skips to the '/' that starts the value (9 is the length of "/FontName"),
                    // then takes the characters up to the next space, tab or line end. For
                    // "/FontName /Times-Roman def" the result is "Times-Roman". Running off the
                    // end leaves name null.
                    try {
                        for (k = i + 9; getChar(k) != '/'; ++k)
                            ;
                        ++k;
                        m = k;
                        while (true) {
                            char c = getChar(m);
                            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                                break;
                            }
                            ++m;
                        }
                        name = getString(k, m - k);
                    } catch (FoFiBoundsException e) {
                        name = null;
                    }
                    i = getNextLine(i);
                }

                // get the font matrix
                else if (glyphBoxHeight == 0f && cmpBytes(i, "/FontMatrix")) {
                    // m marks the end of this line, so getToken cannot read past it into the next
                    // line.
                    m = getNextLine(i);
                    try {
                        // Starts just after the 11-character "/FontMatrix". getToken drops the
                        // '[', so "[0.001 0 0 0.001 0 0]" yields "0.001".
                        tokPtr = i + 11;
                        tokEnd = m;
                        String tmp = getToken();
                        double SX = Double.parseDouble(tmp);
                        
                        // Stores the reciprocal of the x scale. For 0.001 that gives 1000. A zero,
                        // negative or unparsable value leaves 0, which later becomes 1000.
                        if (SX > 0)
                            glyphBoxHeight = (float) (1.0 / SX);

                        
                    } catch (Exception e) {
                    }
                    i = m;
                }

                // get the encoding
                else if (encoding == null
                        && cmpBytes(i, "/Encoding StandardEncoding def")) {
                    encoding = FoFiEncodings.type1StandardEncoding;
                } else if (encoding == null && cmpBytes(i, "/Encoding 256 array")) {
                    // Codes that no "dup" line assigns stay null.
                    encoding = new String[256];
                    for (k = 0; k < 256; ++k) {
                        encoding[k] = null;
                    }
                    // Reads at most 300 lines after the array line. Each line's bounds go into
                    // tokPtr/tokEnd for getToken, and i is advanced to the next line start, so the
                    // outer loop resumes after the last line read.
                    for (k = 0, i = getNextLine(i); 
							 k < 300 &&
                             i < len &&
                             (m = getNextLine(i)) < len; 
							++k, i = m) {
                            tokPtr = i;
                            tokEnd = m;
                            try {

                                // the encoding data uses "dup" entries ...
                                if ((tok = getToken()) != null && tok.equals("dup")) {
                                        // Radix notation "8#" is read as octal, so "8#101" becomes
                                        // 65; any other token is read as decimal. A malformed
                                        // number is caught and only that line is skipped.
                                        tok1 = getToken();
                                        if (tok1.length() > 2
                                                && tok1.charAt(0) == '8'
                                                && tok1.charAt(1) == '#') {
                                            n = Integer.parseInt(tok1.substring(2), 8);
                                        } else {
                                            n = Integer.parseInt(tok1);
                                        }
                                        // Codes of 256 or more are dropped. A leading '/' is
                                        // stripped, so "dup 65 /A put" stores "A" at index 65.
                                        if (n < 256)
                                        {
                                            tok2 = getToken();
                                            if (tok2 != null && tok2.startsWith("/")) {                                            
                                                encoding[n] = tok2.substring(1);
                                            }
                                        }

                                    // ... and ends with "def"
                                } else if ((tok1 = getToken()) != null && tok1.equals("def")) {
                                    // This second getToken reads the token after the first one on
                                    // a line that does not start with "dup", so "readonly def"
                                    // also ends the table.
                                    break;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                } else if (cmpBytes(i, "currentfile eexec")) {

                    // eexec section -- decode and parse it
                    i += pfb ? 24 : 18;
                    // Everything to the end of the buffer is treated as ciphertext.
                    n = len - i;
                    buf = new byte[n];
                    // Initial key for eexec decryption, as required by the Type 1 format.
                    eexecKey = 55665;
                    for (k = 0; k < n; ++k) {
                        try {
                        char c = getChar(i);
                        // The key is never masked, but the byte cast keeps only bits 8–15 of
                        // key>>8's source. int wraparound keeps the low 16 bits equal to 16-bit
                        // arithmetic, so the plaintext is unaffected.
                        buf[k] = (byte) (c ^ (eexecKey >> 8));
                        eexecKey = (c + eexecKey) * keyMultiplier + keyIncrement;
                        ++i;
                        } catch (FoFiBoundsException e) {
                            buf = new byte[0];
                            n = 0;
                            break;
                        }
                    }
                    // Hitting the end of the data empties the buffer so that nothing is parsed.
                    if (n > 0)
                        parseUnencrypted(buf, n);
                }

                else {
                    i = getNextLine(i);
                }
            } else {
                break;
            }
        }
        // 1000 is the fallback used when the header has no positive FontMatrix x scale.
        if (glyphBoxHeight == 0f) {
            glyphBoxHeight = 1000;
        }
        
       
        // Without a CharStrings dictionary the glyph tables are never allocated. parsed is still
        // set, so later loadGlyphPath calls have no tables to use.
        if(charStrings != null) 
        	convertToPaths();

        parsed = true;
    }

    /**
     * Returns the offset just past the next line break, relative to start. It accepts "\r", "\n"
     * or "\r\n" and consumes a single break. It returns len when no break follows.
     */
    int getNextLine(int i) {
        int j;

        for (j = i; j < len && file[start+j] != '\n' && file[start+j] != '\r'; ++j)
            ;
        // A "\r" followed by "\n" counts as one break, so "\r\n" is not read as a line break plus
        // an empty line.
        if (j < len && file[start+j] == '\r')
            ++j;
        if (j < len && file[start+j] == '\n')
            ++j;
        return j;
    }

    /**
     * Returns the next whitespace-delimited token between tokPtr and tokEnd and advances tokPtr
     * past it. It returns null when only blanks remain or a bounds error occurs.
     */
    String getToken() {
        StringBuffer tokenBuf =  new StringBuffer();
        
        
        try {
            // Only spaces and tabs are skipped here; a line end stops the token, which is empty if
            // nothing precedes it.
            while (tokPtr < tokEnd && (getChar(tokPtr) == ' ' || getChar(tokPtr) == '\t')) {
                ++tokPtr;
            }
            if (tokPtr >= tokEnd) {
                return null;
            }
            int startPtr = tokPtr;

            // brackets are skipped; a '/' only belongs to the token at its start
            while (tokPtr < tokEnd && getChar(tokPtr) != ' ' && getChar(tokPtr) != '\t'
            && getChar(tokPtr) != '\r' && getChar(tokPtr) != '\n') {
                char c = getChar(tokPtr);
                // "[0.001" yields "0.001". "/A/B" yields "/A" and leaves tokPtr on the second '/',
                // so the next call starts there.
                if (c != '[' && c != ']' && (c != '/' || tokPtr == startPtr)) {
                    tokenBuf.append(c);
                } else if (c == '/') {
                    break;
                }
                ++tokPtr;
            }
        } catch (FoFiBoundsException e) {
            return null;
        }

        return tokenBuf.toString();
    }

    /**
     * Reports a mismatch instead of throwing when the literal would run past the end of the data.
     */
    boolean cmpBytes(int i, String value) {
        int j;

        try {
            for (j = 0; j < value.length(); ++j) {
                if (getChar(i + j) != value.charAt(j))
                    return false;
            }
            return true;
        } catch (FoFiBoundsException e) {
            return false;
        }
    }

    /**
     * Scans the decrypted private data line by line for /lenIV, /Subrs and /CharStrings.
     * Subroutines are decrypted into subrs and glyph programs into charStrings, with names in
     * glyphNameTable. Parsing stops after the CharStrings dictionary or at "end".
     */
    void parseUnencrypted(byte[] buf, int len) {
        int lenIV;
        int tok1Len, tok2Start, tok2Len, tok3Start;
        int dataStart, dataLen;
        int i, j;
        int n, n2;
        boolean done, ok;

        // Default count of leading random bytes in each charstring; a /lenIV entry can override it
        // with a value from 0 to 4.
        lenIV = 4;
        done = false;

        // The first four decrypted bytes are random padding from eexec encryption and are skipped.
        i = 4;


        while (true) {

            // Comment lines starting with '%' are passed over without inspecting their tokens.
            if (buf[i] != '%') {
                  
                // A line starting with "end" stops parsing only once charstrings have been read.
                if (charStrings != null && buf[i] == 'e' && buf[i + 1] == 'n' && buf[i + 2] == 'd') {
                    done = true;
                } else {

                ok = false;
                // Tries each token on the line until one of the three keys is handled. ok set by a
                // handled key stops the loop, and so does done.
                while ((tok1Len = findTokenLength(buf, i, len)) > 0 && !ok && !done) {
                    if (buf[i] == '/') {
                        // /lenIV
                        if (buf[i + 1] == 'l' && buf[i+2] == 'e' && buf[i+3] == 'n' &&
                            buf[i+4] == 'I' && buf[i+5] == 'V') {
                            // Reads the integer after "/lenIV". A non-numeric or out-of-range
                            // value ends parsing rather than keeping a bad skip count.
                            i = findNextTokenStart(buf, i + (tok1Len + 1),len);
                            tok1Len = findTokenLength(buf, i, len);
                            if (tok1Len > 0) {
                                    n = getIntTokenValue(buf, i, tok1Len);
                                    if (n == invalidInt || n < 0 || n > 4) {
                                        done = true;
                                    } else {
                                        lenIV = n;
                                    }
                                }
                                ok = true;
                        // /Subrs
                        } else if (buf[i+1] == 'S' && buf[i+2] == 'u' && buf[i+3] == 'b' &&
                               buf[i+4] == 'r' && buf[i+5] == 's') {
                        // Reads the count after "/Subrs" and allocates that many slots. A count
                        // larger than the buffer length is rejected as implausible.
                        i = findNextTokenStart(buf, i + (tok1Len + 1), len);
                        tok1Len = findTokenLength(buf, i, len);
                        if (tok1Len > 0) {
                            n = getIntTokenValue(buf, i, tok1Len);
                            if (n != invalidInt && n >= 0 && n <= len) {
                                subrs = new byte[n][];
                                // Each subroutine then appears on its own line as "dup <index>
                                // <length> RD <binary>".
                                i = findNextLineStart(buf, i, len);
                                for (j = 0, ok = true; j < n && ok; ++j) {
                                    tok1Len = findTokenLength(buf, i, len);
                                    // The first line that does not begin with "dup" ends the
                                    // subroutine list; ok is cleared, so the for loop exits.
                                    if (tok1Len == 3 && buf[i] == 'd' &&
                                        buf[i+1] == 'u' && buf[i+2] == 'p') {
                                        i += 3;

                                        // subroutine index
                                        tok2Start = findNextTokenStart(buf,i,len);
                                        tok2Len = findTokenLength(buf, tok2Start,len);
                                        n2 =  getIntTokenValue(buf, tok2Start,tok2Len);

                                        // subroutine length
                                        i = findNextTokenStart(buf,tok2Start + tok2Len,len);
                                        tok1Len = findTokenLength(buf, i,len);
                                        dataLen =  getIntTokenValue(buf, i,tok1Len);

                                        // For "dup 5 23 RD " followed by 23 bytes, the data starts
                                        // one byte after "RD", and subrs[5] gets those bytes
                                        // decrypted minus lenIV.
                                        if (dataLen != invalidInt && dataLen >= 0) {
                                            // the data starts one byte after the RD token
                                            tok3Start = findNextTokenStart(buf,i + tok1Len,len);
                                            dataStart = tok3Start + findTokenLength(buf,tok3Start,len);
                                            ++dataStart;
                                            // An index outside 0..n-1 is skipped, but its data is
                                            // still stepped over.
                                            if (n2 >= 0 && n2 < n) {
                                                subrs[n2] = UnencryptBuffer(buf, dataStart, dataLen, lenIV);
                                            }
                                            // Binary data may contain line-end bytes, so the next
                                            // line is located from the end of the data, not by
                                            // scanning from the token.
                                            i = findNextLineStart(buf,dataStart + dataLen, len);
                                            if (i == len) {
                                                ok = false;
                                                done = true;
                                            }
                                        } else {
                                            done = true;
                                        }
                                    } else {
                                        ok = false;
                                    }
                                }
                            } else {
                                     done = true;
                            }
                        }
                        // The Subrs entry counts as handled even when its count was invalid.
                        ok = true;
                         }
                     // /CharStrings
                     else if (buf[i + 1] == 'C' && buf[i + 2] == 'h' &&
                                buf[i + 3] == 'a' && buf[i + 4] == 'r' &&
                                buf[i + 5] == 'S' && buf[i + 6] == 't' &&
                                buf[i + 7] == 'r' && buf[i + 8] == 'i' &&
                                buf[i + 9] == 'n' && buf[i + 10] == 'g' &&
                                buf[i + 11] == 's') {

                        // Reads the entry count after "/CharStrings"; counts above 1000 are
                        // rejected.
                        i = findNextTokenStart(buf,i + (tok1Len + 1),len);
                        tok1Len = findTokenLength(buf,i,len);
                        n = getIntTokenValue(buf,i,tok1Len);

                        if (n != invalidInt && n >= 0 && n <= 1000) {

                        charStrings =  new byte[n][];
                        glyphNameTable =  new String[n];

                        // Each entry is expected as "/<name> <length> RD <binary>" on its own
                        // line. A line not starting with '/' ends the loop.
                        i = findNextLineStart(buf,i,len);
                        if (i == len)
                            done = true;

                        for (j = 0; j < n && !done; ++j) {
                            if (buf[i] == '/') {

                                ++i;
                                tok2Len = findTokenLength(buf,i,len);

                                // The glyph name is recorded at the same index as its charstring,
                                // which is what findCharStringIndex searches.
                                glyphNameTable[j] = makeString(buf,i, tok2Len);

                                i = findNextTokenStart(buf,i + tok2Len,len);
                                tok1Len = findTokenLength(buf,i,len);

                                dataLen =  getIntTokenValue(buf, i,tok1Len);
                                if (dataLen != invalidInt && dataLen >= 0) {

                                    // the data starts one byte after the RD token
                                    tok3Start = findNextTokenStart(buf,i + tok1Len,len);
                                    dataStart = tok3Start + findTokenLength(buf,tok3Start,len);
                                    ++dataStart;

                                    // A null result means the length was not more than lenIV or
                                    // ran past the buffer; the slot stays empty.
                                    charStrings[j] = UnencryptBuffer(buf, dataStart, dataLen, lenIV);

                                    i = findNextLineStart(buf,dataStart + dataLen, len);

                                    if (i == len)
                                        done = true;
                                } else {
                                    done = true;
                                }
                            } else {
                                done = true;
                            }
                        }
                        }
                        // Whatever happened inside, reaching /CharStrings ends parsing of the
                        // private data.
                        done = true;
                    } else {
                        ok = true;
                    }
                    }

                    // An unrecognised token moves i to the next token on the same line.
                    if (!ok) {
                        i = findNextTokenStart(buf,i + tok1Len,len);
                    }
                }
                }
            }

            // Also skips blank lines, because findNextLineStart consumes every consecutive
            // line-end byte.
            i = findNextLineStart(buf,i,len);

            if (done || i == len)
                break;
        }
    }

    /**
     * Returns the index of the first byte after the current line and any following run of
     * '\r'/'\n' bytes, or len.
     */
    int findNextLineStart(byte[] buf, int i, int len) {
        int j;

        for (j = i;j < len && buf[j] != '\r' && buf[j] != '\n'; ++j)
                ;
        for (; j < len && (buf[j] == '\r' || buf[j] == '\n'); ++j)
                ;
        return j;
    }

    /**
     * Skips spaces and tabs only; a line end is not skipped.
     */
    int findNextTokenStart(byte[] buf, int i, int len) {
        int j;

        for (j = i;j < len && (buf[j] == ' ' || buf[j] == '\t'); ++j)
                ;
        return j;
    }

    /**
     * Counts bytes up to the next space, tab or line end; it is 0 when i already sits on one of
     * them or at len.
     */
    int findTokenLength(byte[] buf, int i, int len) {
        int j;

        for (j = i;j < len && buf[j] != ' ' && buf[j] != '\t' && buf[j] != '\r' && buf[j] != '\n'; ++j)
                ;
        return j - i;
    }

    /**
     * Parses unsigned decimal digits. Any other byte, including '-', returns invalidInt. An empty
     * token returns 0. For "123" the value goes 1, 12, 123.
     */
    int getIntTokenValue(byte[] buf, int start, int len) {
        int i;
        int value;
        value = 0;

        for (i = start;i < start+len; i++) {
            if (buf[i] < '0' || buf[i] > '9')
                return invalidInt;

            value = (value * 10) + (buf[i] - '0');
        }

        return value;
    }


    /**
     * Returns a new array of len - lenIV bytes, or null when len is not more than lenIV or the
     * range start..start+len falls outside buf.
     */
    byte[] UnencryptBuffer(byte buf[], int start, int len, int lenIV) {
        
        // decrypts a charstring and drops its first lenIV bytes
        byte[] obuf;
        int eln;
        int key, c;
        int i;
        int olen;
        
        if (len > lenIV && start >= 0 && start <= buf.length - len)
        {
            olen = (len - lenIV);
            obuf =  new byte[olen];

            key = 4330;
            // eln counts up from -lenIV, so the first lenIV plaintext bytes are computed but not
            // stored. With len 10 and lenIV 4, bytes 4–9 fill obuf[0..5].
            eln = -lenIV;

            for(i=0;i<len;i++)
            {
                // The key advances from the ciphertext byte c, not the plaintext, so skipped bytes
                // must still be run through the key update.
                c = (buf[start+i] & 0xff);
                if (eln >=0 ) {
                    obuf[eln] = (byte) (c ^ (key>>8));
                }
                eln += 1;
                // Masking keeps the key within 16 bits; key>>8 then supplies the high byte used
                // for XOR.
                key = ((c + key) * keyMultiplier + keyIncrement) & 0xffff;
            }
            return obuf;
        }
        return null;
    }
    /**
     * Interpreter state shared by cvtGlyphToPath and its nested calls: openPath marks an
     * unfinished subpath, xLoc/yLoc the current point, and xLocStart/yLocStart where the subpath
     * began.
     */
    private boolean openPath;
    private int xLoc;
    private int yLoc;
    private int xLocStart;
    private int yLocStart;
    /**
     * While true, moveto operators only move the current point and do not start a subpath.
     * othersubr sets and clears it around flex.
     */
    private boolean bInFlex;
    
    /**
     * Decrypted subroutines indexed by number; callsubr runs them inside the current glyph.
     */
    private byte[][] subrs;

        /**
         * One decoded charstring item: a number when isNum is set, otherwise an operator code.
         * Escaped operators are stored as 0xc00 plus the second byte.
         */
        private static class Type1Op {
        boolean isNum;
        int num;
        int op;
        }
        
        /**
         * Multiplier and increment of the decryption key update, used for both eexec and
         * charstring decryption.
         */
        private static final int keyMultiplier = 52845;
        private static final int keyIncrement = 22719;
        /**
         * Sentinel returned by getIntTokenValue for non-numeric tokens. It is negative, and the
         * callers also reject negative values.
         */
        private static final int invalidInt = -32001;
        private String name;
        private String[] encoding;
    private byte[][] charStrings;
    private boolean parsed;
    /**
     * Bounds of the line that getToken is reading; tokPtr advances and tokEnd is exclusive.
     */
    private int tokPtr;
    private int tokEnd;
    /**
     * Operands past this count are decoded but not stored.
     */
    private static final int maxStackSize = 7;
    // Type 1 charstrings may nest subroutine calls at most 10 deep
    private static final int maxSubrDepth = 10;
    /**
     * Counts active nested callsubr and seac invocations; it is incremented before each nested
     * call and decremented in finally.
     */
    private int subrDepth;

    /**
     * The slots hold references to Type1Op objects; getOp stores a new object on each push.
     */
    private Type1Op[] ops =  new Type1Op[maxStackSize];
    private int nOps;
    
    /**
     * Decodes one number or operator starting at pos and pushes it onto ops. It returns the
     * position after the item.
     */
    private int getOp(byte[] s, int pos, int len) throws FoFiBoundsException {
        int i;
        int b;
        Type1Op op = new Type1Op();

        i = pos;
        b = s[i++] & 0xff;
        op.isNum = true;
        // One-byte numbers: 139 means 0, 32 means -107, 246 means 107.
        if (b >= 32 && b <= 246)
        {
            op.num = b - 139;
        } else if (b >= 247 && b <= 250) {
            // Two-byte positive numbers: bytes 247 and 0 give 108, and bytes 250 and 255 give
            // 1131.
            op.num = ((b - 247) << 8) + (s[i++] & 0xff) + 108;
        } else if (b >= 251 && b <= 254) {
            // Two-byte negative numbers mirror the positive range: bytes 251 and 0 give -108.
            op.num = -((b - 251) << 8) - (s[i++] & 0xff) - 108;
        } else if (b == 255) {
            // 255 is followed by a 32-bit big-endian two's-complement integer.
            op.num = (((((s[i++] & 0xff) << 8) | (s[i++] & 0xff)) << 8
                    | (s[i++] & 0xff)) << 8)
                    | (s[i++] & 0xff);
        } else if (b == 12) {
            // Escape byte 12 combines with the next byte. For example, 12 6 gives 0xc06, which is
            // 3078 (seac).
            op.isNum = false;
            op.op = 0xc00 + (s[i++] & 0xff);
        } else {
            op.isNum = false;
            op.op = b;
        }
        // A full stack keeps its contents and the new item is dropped, but the read position still
        // advances.
        if (nOps < maxStackSize) {
            ops[nOps++] = op;
        }
        return i;
    }

    /**
     * Maps each byte to the char with the same value 0–255, so names survive without charset
     * decoding.
     */
    String makeString(byte[] s, int start, int len) {
        StringBuffer buffer = new StringBuffer(len);

        for (int i = 0; i < len; i++) {
            // The 0xff mask stops bytes above 127 from becoming negative chars.
            buffer.append((char) (s[start + i] & 0xff));
        }
        return buffer.toString();

    }

    /**
     * Sets up the glyph tables after parsing. Paths are created later, one glyph at a time, by
     * loadGlyphPath.
     */
    public void convertToPaths() {
        nGlyphs = charStrings.length;
        // The code table has at least 256 entries. The first nGlyphs codes map to the glyph with
        // the same index; any remaining entries keep the default 0.
        int len = nGlyphs > 256 ? nGlyphs : 256;
        charToGlyphTable =  new int[len];
        glyphPaths =  new Path[nGlyphs];
        glyphPathLoaded =  new boolean[nGlyphs];
        for (int j = 0; j < nGlyphs; ++j) {
                charToGlyphTable[j] = j;
        }
    }

	/**
	 * Interprets one charstring into a Path. top starts a fresh glyph at the origin. flex=true
	 * runs a subroutine that continues the caller's path and state. top=false with flex=false
	 * draws a seac component into g with its origin reset to (ax, ay). It returns null for a
	 * top-level glyph that drew nothing.
	 */
	private Path cvtGlyphToPath(byte[] code, int codeLen, byte[][] subrs, boolean top, boolean flex, Path g, int ax, int ay) {

		Path glyph;

		int c;

		int codePos;
		int x1, y1, x2, y2;
		int dx, dy;
		int val;
		int charStringsIdx1, charStringsIdx2;
		
		if (top) {
			glyph =  new Path();
			nOps = 0;
			openPath = false;
			xLoc = 0;
			yLoc = 0;
			xLocStart = xLoc;
			yLocStart = yLoc;
			bInFlex = false;
		} else {
			// Nested calls draw into the caller's Path, so seac components and subroutine output
			// end up in one outline.
			glyph = g;
			if (! flex) {
				nOps = 0;
				openPath = false;
				xLoc = ax;
				yLoc = ay;
				xLocStart = xLoc;
				yLocStart = yLoc;
				bInFlex = false;
			}
		}

		// Numbers accumulate on ops until an operator consumes them. Each operator handler below
		// reads its operands from ops[0] upward.
		codePos = 0;
		while (codePos < codeLen) {
			try {
			codePos = getOp(code, codePos,codeLen);
			} catch (FoFiBoundsException e) {
				break;
			}
			// The operator just pushed is popped off before its operands are used; getOp always
			// stores at least this item because handlers clear the stack.
			if (! ops[nOps -1].isNum) {
				c = ops[--nOps].op;
				switch (c) {
					// Hint operators only discard their operands; hinting is not applied to the
					// outline.
					case 1: //hstem
					case 3: //vstem
						nOps = 0;
						break;

					// A move first closes any open subpath back to its start, then records the new
					// point as the next subpath's start.
					case 4: //vmoveto
						if (openPath && ! bInFlex) {
							// A closing line is added only when the subpath does not already end
							// at its start point.
							if (xLoc != xLocStart || yLoc != yLocStart) {
								glyph.lineTo((float)xLocStart, (float)yLocStart);
							}
							openPath = false;
						}
						if (! (nOps == 1)) {
						}
						// Subroutine calls continue with the caller's current point, so moves
						// inside subroutines build on it.
						yLoc += ops[0].num;
						if (! bInFlex) {
							xLocStart = xLoc;
							yLocStart = yLoc;
						}
						nOps = 0;
						break;
					case 5: //rlineto
						if (! (nOps == 2)) {
						}
						// Drawing operators start the subpath lazily at the current point, so a
						// moveto that is never followed by drawing adds nothing.
						if (! openPath) {
							glyph.moveTo((float)xLoc,(float)yLoc);
							openPath = true;
						}
						// Both coordinates are relative. From (100, 50), operands 20 and -10 draw
						// to (120, 40).
						xLoc += ops[0].num;
						yLoc += ops[1].num;
						glyph.lineTo((float)xLoc,(float)yLoc);
						nOps  =0;
						break;
					case 6: //hlineto
						if (! (nOps == 1)) {
						}
						if (! openPath) {
						glyph.moveTo((float)xLoc,(float)yLoc);
						openPath = true;
						}
						val = ops[0].num;
						if (val != 0) {
							xLoc += val;
							glyph.lineTo((float)xLoc, (float)yLoc);
						}
						nOps = 0;
						break;
					case 7: //vlineto
						if (! (nOps == 1)) {
						}
						if (! openPath) {
							glyph.moveTo((float)xLoc,(float)yLoc);
							openPath = true;
						}
						val = ops[0].num;
						if (val != 0) {
							yLoc += val;
							glyph.lineTo((float)xLoc,(float)yLoc);
						}
						nOps = 0;
						break;
					// Each control point is relative to the previous one. From (0,0) with operands
					// 10,0, 10,10, 0,10 the points are (10,0), (20,10) and (20,20).
					case 8: //rrcurveto
						if (!(nOps == 6)) {
						}
						if (! openPath) {
							glyph.moveTo((float)xLoc,(float)yLoc);
							openPath = true;
						}
						// The Type 1 relative curve: each of the three points adds its delta to
						// the point before it.
						xLoc += ops[0].num;
						yLoc += ops[1].num;
						x1 = xLoc;
						y1 = yLoc;
						xLoc += ops[2].num;
						yLoc += ops[3].num;
						x2 = xLoc;
						y2 = yLoc;
						xLoc += ops[4].num;
						yLoc += ops[5].num;
						glyph.cubicTo((float)x1,(float)y1,(float)x2,(float)y2,(float)xLoc,(float)yLoc);
						nOps = 0;
						break;
					// closepath and endchar both draw back to the subpath start if needed and
					// leave the path closed.
					case 9: //closepath
						if (openPath) {
							if (xLoc != xLocStart || yLoc != yLocStart) {
								glyph.lineTo((float)xLocStart,(float)yLocStart);
							}
							openPath = false;
						}
						nOps = 0;
						break;
					// The subroutine number is the top operand. The call runs with flex=true so it
					// shares the current point, stack and subpath. Bad numbers, missing entries or
					// excess nesting skip the call.
					case 10: //callsubr
						if (nOps >= 1) {
						val = ops[nOps-1].num;
						--nOps;
						if (subrs != null && val >= 0 && val < subrs.length
								&& subrs[val] != null && subrDepth < maxSubrDepth) {
							++subrDepth;
							try {
								cvtGlyphToPath(
								subrs[val], subrs[val].length,
								subrs, false, true, glyph, 0,0);
							} finally {
								--subrDepth;
							}
						}
						}
						break;
					case 11: // return
						break;
					// Only the left sidebearing moves the start point; the advance width operand
					// is ignored.
					case 13: //hsbw
						xLoc += ops[0].num;
						nOps = 0;
						break;
					case 14: //endchar
						if (openPath) {
							if (xLoc != xLocStart || yLoc != yLocStart) {
								glyph.lineTo((float)xLocStart,(float)yLocStart);
							}
							openPath = false;
						}
						nOps = 0;
						break;
					// During flex the point moves without ending the subpath or resetting its
					// start, so the flex points only accumulate into the final position.
					case 21: //rmoveto
						if (openPath && ! bInFlex) {
							if (xLoc != xLocStart || yLoc != yLocStart) {
								glyph.lineTo((float)xLocStart, (float)yLocStart);
							}
							openPath = false;
						}
						if (! (nOps == 2)) {
						}
						xLoc += ops[0].num;
						yLoc += ops[1].num;
						// Outside flex the new point becomes the start of the next subpath.
						if (! bInFlex)
						{
							xLocStart = xLoc;
							yLocStart = yLoc;
						}
						nOps = 0;
						break;
					case 22: //hmoveto
						if (openPath && ! bInFlex) {
							if (xLoc != xLocStart || yLoc != yLocStart) {
								glyph.lineTo((float)xLocStart, (float)yLocStart);
							}
							openPath = false;
						}
						if (! (nOps == 1)) {
						}
						xLoc += ops[0].num;
						if (! bInFlex)
						{
							xLocStart = xLoc;
							yLocStart = yLoc;
						}
						nOps = 0;
						break;
					// Starts vertically and ends horizontally: the first point adds only dy, and
					// the endpoint adds only dx.
					case 30: //vhcurveto
						if (! (nOps == 4)) {
						}
						if (! openPath) {
							glyph.moveTo((float)xLoc,(float)yLoc);
							openPath = true;
						}
						yLoc += ops[0].num;
						x1 = xLoc;
						y1 = yLoc;
						xLoc += ops[1].num;
						yLoc += ops[2].num;
						x2 = xLoc;
						y2 = yLoc;
						xLoc += ops[3].num;
						glyph.cubicTo((float)x1,(float)y1,(float)x2,(float)y2,(float)xLoc,(float)yLoc);
						nOps = 0;
						break;
					// Starts horizontally and ends vertically: the first point adds only dx, and
					// the endpoint adds only dy.
					case 31: //hvcurveto
						if (! (nOps == 4)) {
						}
						if (! openPath) {
							glyph.moveTo((float)xLoc,(float)yLoc);
							openPath = true;
						}
						xLoc += ops[0].num;
						x1 = xLoc;
						y1 = yLoc;
						xLoc += ops[1].num;
						yLoc += ops[2].num;
						x2 = xLoc;
						y2 = yLoc;
						yLoc += ops[3].num;
						glyph.cubicTo((float)x1,(float)y1,(float)x2,(float)y2,(float)xLoc,(float)yLoc);
						nOps = 0;
						break;
					case 3072: //dotsection - ignore
						nOps = 0;
						break;
					case 3073: //vstem3 - ignore
						nOps = 0;
						break;
					case 3074: //hstem3 - ignore
						nOps = 0;
						break;
					// Builds an accented character from two standard-encoded glyphs. The operands
					// are read from the top of the stack as asb, adx, ady, base code and accent
					// code.
					case 3078: // seac
						if (! (nOps == 5)) {
						}
						// accent origin: current x - sbx + adx, ady
						dx = xLoc;
						// The accent origin is the current x minus asb plus adx. With xLoc 50
						// after hsbw, asb 50 and adx 200, the accent is drawn from x = 200 at y =
						// ady.
						val = ops[nOps-5].num;
						dx -= val;
						val = ops[nOps-4].num;
						dx += val;
						dy = ops[nOps-3].num;
						charStringsIdx1 = ops[nOps-2].num;
						charStringsIdx2 = ops[nOps-1].num;
						
						// Both component glyphs share one depth slot, and at maximum depth both
						// are skipped.
						if (subrDepth < maxSubrDepth) {
							++subrDepth;
							try {
								charStringsIdx1 = findCharStringIndex(charStringsIdx1);
								if (charStringsIdx1 >= 0 && charStrings[charStringsIdx1] != null) {
									cvtGlyphToPath(
									charStrings[charStringsIdx1], charStrings[charStringsIdx1].length,
									subrs, false, false, glyph, 0, 0);
								}
								
								// The base glyph is drawn from (0,0) and the accent from (dx,dy).
								// Each starts from its own origin because flex=false resets the
								// state.
								charStringsIdx2 = findCharStringIndex(charStringsIdx2);
								if (charStringsIdx2 >= 0 && charStrings[charStringsIdx2] != null) {
									cvtGlyphToPath(
									charStrings[charStringsIdx2], charStrings[charStringsIdx2].length,
									subrs, false, false, glyph, dx, dy);
								}
							} finally {
								--subrDepth;
							}
						}
						
						nOps = 0;
						break;
					// Both sidebearing values shift the start point; the width values are ignored.
					case 3079: //sbw
						xLoc += ops[0].num;
						yLoc += ops[1].num;
						
						nOps = 0;
						break;
					// Stack on entry ends with the argument count and the othersubr number. Number
					// 0 ends flex, numbers 1 and 2 begin or continue it, and others just drop
					// those two values.
					case 3088: // othersubr
						if (nOps >= 5 && ops[nOps-1].num == 0)
						{//flex
							// For "fh x y 3 0", dropping the 0 leaves four values. The current
							// point is written into the slots that the following pops and
							// setcurrentpoint read back, so the end point stays where flex left
							// it.
							--nOps;
							
							// The flex curves are drawn as a single straight line to the
							// accumulated end point.
							ops[nOps-4].num = xLoc;
							ops[nOps-3].num = yLoc;
							glyph.lineTo((float)xLoc,(float)yLoc);
							bInFlex = false;
						}
						else if (nOps >= 2 && ops[nOps-1].num < 3){ //begin flex
							// Removes the argument count and othersubr number, and puts moveto
							// operators into flex mode.
							nOps -= 2;
							bInFlex = true;
						}
						else
						{
							// Any other othersubr is ignored beyond removing its count and number.
							nOps -= 2;
						}
						break;
					// Each pop exposes one value left by othersubr, ready for setcurrentpoint.
					case 3089: // pop
						--nOps;
						break;
					// Absolute, unlike the other moves. After a flex it receives the coordinates
					// that othersubr stored.
					case 3105: //setcurrentpoint
						
						xLoc = ops[0].num;
						yLoc = ops[1].num;
						nOps = 0;
						break;
					default:
						nOps = 0;
						break;
				}
			}
		}
		
		// Nested calls always return the shared Path, even when it is empty.
		if (top && glyph.isEmpty()) {
			glyph = null;
		}
		
		return glyph;
	}
	

	/**
	 * Maps a standard-encoding code to the charStrings index whose glyph name matches, by linear
	 * search. It returns -1 when the code has no standard name or the font lacks that glyph.
	 */
	public int findCharStringIndex(int charCode) {

		// The code indexes the standard table directly, so seac codes must be valid indexes into
		// it.
		String glyph = FontEncodingTables.standardEncoding[charCode];
		if (glyph != null) {
			for (int g = 0; g < glyphNameTable.length; g++) {
				if (glyph.compareTo(glyphNameTable[g]) == 0) {
					return g;
				}
			}
		}

		return -1;
	}
}
