/*
 * Parses the first font of a CFF font set (its header, INDEX structures and DICTs) and fills
 * FoFiBase's glyph-name and character-to-glyph tables. Glyph outlines come from Type 2
 * charstrings, interpreted into Android Path objects only when a glyph is requested. make runs
 * parse once, and any FoFiBoundsException thrown while parsing makes make return null. Each parse
 * step relies on arrays sized or filled by an earlier step. loadGlyphPath runs drawGlyph and
 * runCharString, which build the shared path field through lineTo, curveTo and the contour
 * helpers; getIndexItem and readDictEntry report through shared fields (itemEnd, dictOp, dictOps,
 * nDictOps), so callers read those before the next such call.
 */
package com.cylevex.pdf.lib.fofi;

import android.graphics.Path;

import java.util.Hashtable;

// Class: FoFiType1C
// CFF (Type 1C) font file reader: simple and CID-keyed fonts, with the Type 2 charstrings turned
// into glyph paths when a glyph is first used.

public class FoFiType1C extends FoFiBase {

    /**
     * Returns null whenever parse returns false, including when a bounds exception stopped it.
     */
    public static FoFiType1C make(byte[] fileA, int lenA) {
        FoFiType1C ff = new FoFiType1C(fileA, lenA);
        if (!ff.parse()) {
            return null;
        }
        return ff;
    }

    FoFiType1C(byte[] fileA, int lenA) {
        super(fileA, lenA);
    }

    @Override
    public void loadGlyphPath(int gid) {
        // Out-of-range GIDs are ignored and leave glyphPathLoaded untouched. A glyph whose
        // charstring is malformed, or that never draws a segment, stores a null path, but it is
        // still marked loaded.
        if (gid < 0 || gid >= nGlyphs) {
            return;
        }
        path = null;
        try {
            // subrDepth bounds seac nesting across drawGlyph calls, so it starts at zero for each
            // requested glyph.
            subrDepth = 0;
            drawGlyph(gid, 0, 0);
        } catch (FoFiBoundsException e) {
            path = null;
        }
        glyphPaths[gid] = path;
        // Clearing path keeps the next glyph from appending to this glyph's Path object, because
        // openContour reuses any non-null path.
        path = null;
        glyphPathLoaded[gid] = true;
    }

    //------------------------------------------------------------------------
    // font structure
    //------------------------------------------------------------------------

    private boolean parse() {
        Index nameIdx, topDictIdx, fdArrayIdx;
        int i, pos;

        try {
            // CFF version 1 header
            if (getU8(0) != 1) {
                return false;
            }
            // Byte 2 of the header is the header size, so the Name INDEX starts there. The Top
            // DICT, String and Global Subr INDEXes follow back to back, each at the previous one's
            // endPos.
            nameIdx = getIndex(getU8(2));
            topDictIdx = getIndex(nameIdx.endPos);
            stringIdx = getIndex(topDictIdx.endPos);
            gsubrIdx = getIndex(stringIdx.endPos);
            if (topDictIdx.count < 1) {
                return false;
            }

            // the first font of the font set
            pos = getIndexItem(topDictIdx, 0);
            // itemEnd must be read right after getIndexItem, since the next item lookup overwrites
            // it.
            readTopDict(pos, itemEnd);
            // Only Type 2 charstrings are interpreted, and a font without a CharStrings offset has
            // nothing to draw.
            if (charstringType != 2 || charStringsOffset <= 0) {
                return false;
            }
            charStringsIdx = getIndex(charStringsOffset);
            // The CharStrings count fixes nGlyphs, which sizes fdSelect, charset and the path
            // arrays, so it is read before all of them.
            nGlyphs = charStringsIdx.count;
            if (nGlyphs == 0) {
                return false;
            }

            // the Private DICTs with their local subrs: one per FD in a CID-keyed font
            if (isCID) {
                if (fdArrayOffset <= 0) {
                    return false;
                }
                fdArrayIdx = getIndex(fdArrayOffset);
                if (fdArrayIdx.count < 1) {
                    return false;
                }
                // Entry i of localSubrs belongs to font DICT i; an entry is null when that DICT's
                // Private DICT has no Subrs.
                localSubrs = new Index[fdArrayIdx.count];
                for (i = 0; i < fdArrayIdx.count; ++i) {
                    pos = getIndexItem(fdArrayIdx, i);
                    localSubrs[i] = readFDDict(pos, itemEnd, i == 0);
                }
                // localSubrs is filled first because readFDSelect clamps each FD number to its
                // length.
                readFDSelect();
            } else {
                localSubrs = new Index[1];
                // A simple font has one Private DICT, located by the Top DICT; a size of zero
                // gives null local subrs.
                localSubrs[0] = readPrivateDict(privateOffset, privateSize);
            }

            // readCharset runs before readEncoding because the encoding resolves glyph names
            // through the nameToGID table the charset builds.
            readCharset();
            if (isCID) {
                buildCIDMap();
            } else {
                readEncoding();
            }

            // the glyph box height from the FontMatrix, as for Type 1 fonts
            if (fontMatrix[0] > 0) {
                // Example: the default scale 0.001 gives a glyph box height of 1000 units. A zero
                // or negative scale falls back to 1000.
                glyphBoxHeight = (float) (1.0 / fontMatrix[0]);
            } else {
                glyphBoxHeight = 1000;
            }

            // The path cache starts empty; loadGlyphPath fills one slot per glyph.
            glyphPaths = new Path[nGlyphs];
            glyphPathLoaded = new boolean[nGlyphs];
            return true;
        } catch (FoFiBoundsException e) {
            return false;
        }
    }

    /**
     * Resets every Top DICT field to its default, then walks the DICT entry by entry. An operator
     * given too few operands leaves its field at the default, and a repeated operator overwrites
     * the earlier value.
     */
    private void readTopDict(int pos, int end) throws FoFiBoundsException {
        boolean hasMatrix;

        isCID = false;
        charsetOffset = 0;
        encodingOffset = 0;
        charStringsOffset = 0;
        privateSize = 0;
        privateOffset = 0;
        fdArrayOffset = 0;
        fdSelectOffset = 0;
        charstringType = 2;
        hasMatrix = false;
        fontMatrix = new double[] { 0.001, 0, 0, 0.001, 0, 0 };
        while (pos < end) {
            pos = readDictEntry(pos, end);
            // Escaped operators arrive as 0x0c00 plus their second byte, so the bytes 12 7 match
            // 0x0c07.
            switch (dictOp) {
                case 0x0f: // charset
                    if (nDictOps >= 1) {
                        charsetOffset = (int) dictOps[0];
                    }
                    break;
                case 0x10: // Encoding
                    if (nDictOps >= 1) {
                        encodingOffset = (int) dictOps[0];
                    }
                    break;
                case 0x11: // CharStrings
                    if (nDictOps >= 1) {
                        charStringsOffset = (int) dictOps[0];
                    }
                    break;
                case 0x12: // Private
                    if (nDictOps >= 2) {
                        privateSize = (int) dictOps[0];
                        privateOffset = (int) dictOps[1];
                    }
                    break;
                case 0x0c06: // CharstringType
                    if (nDictOps >= 1) {
                        charstringType = (int) dictOps[0];
                    }
                    break;
                case 0x0c07: // FontMatrix
                    if (nDictOps >= 6) {
                        System.arraycopy(dictOps, 0, fontMatrix, 0, 6);
                        hasMatrix = true;
                    }
                    break;
                case 0x0c1e: // ROS
                    // The ROS operands are not needed; the operator's presence alone marks the
                    // font CID-keyed.
                    isCID = true;
                    break;
                case 0x0c24: // FDArray
                    if (nDictOps >= 1) {
                        fdArrayOffset = (int) dictOps[0];
                    }
                    break;
                case 0x0c25: // FDSelect
                    if (nDictOps >= 1) {
                        fdSelectOffset = (int) dictOps[0];
                    }
                    break;
                default:
                    break;
            }
        }
        // a CID-keyed font may leave the matrix to its font DICTs
        topMatrixSet = hasMatrix;
    }

    // Reads one font DICT of the FDArray and returns the local subrs of its Private DICT. The
    // FontMatrix of the first one is combined with the Top DICT's.
    private Index readFDDict(int pos, int end, boolean first) throws FoFiBoundsException {
        int pSize, pOffset;
        double[] m;

        pSize = 0;
        pOffset = 0;
        while (pos < end) {
            pos = readDictEntry(pos, end);
            // Every font DICT contributes its Private entry (the last one wins), but the
            // FontMatrix is taken from the first font DICT only.
            if (dictOp == 0x12 && nDictOps >= 2) { // Private
                pSize = (int) dictOps[0];
                pOffset = (int) dictOps[1];
            } else if (dictOp == 0x0c07 && nDictOps >= 6 && first) { // FontMatrix
                m = fontMatrix;
                // With both matrices present, the result applies the font DICT matrix first and
                // then the Top DICT's, as a product of 2x3 affine matrices in a b c d e f order.
                // Example: an FD scale of 1000 combined with a Top scale of 0.001 gives scale 1.
                if (topMatrixSet) {
                    fontMatrix = new double[] {
                        dictOps[0] * m[0] + dictOps[1] * m[2],
                        dictOps[0] * m[1] + dictOps[1] * m[3],
                        dictOps[2] * m[0] + dictOps[3] * m[2],
                        dictOps[2] * m[1] + dictOps[3] * m[3],
                        dictOps[4] * m[0] + dictOps[5] * m[2] + m[4],
                        dictOps[4] * m[1] + dictOps[5] * m[3] + m[5]
                    };
                } else {
                    // Without a Top DICT matrix, the font DICT's matrix replaces the default one.
                    fontMatrix = new double[6];
                    System.arraycopy(dictOps, 0, fontMatrix, 0, 6);
                }
            }
        }
        return readPrivateDict(pOffset, pSize);
    }

    // Returns the local subrs of the Private DICT, or null when it has none.
    private Index readPrivateDict(int offset, int size) throws FoFiBoundsException {
        int pos, end;
        Index subrs;

        // A zero or negative size means the font has no Private DICT.
        if (size <= 0) {
            return null;
        }
        checkRegion(offset, size);
        subrs = null;
        pos = offset;
        end = offset + size;
        while (pos < end) {
            pos = readDictEntry(pos, end);
            if (dictOp == 0x13 && nDictOps >= 1) { // Subrs, relative to the Private DICT
                // The Subrs offset counts from the Private DICT's start. Example: a Private DICT
                // at 500 with Subrs operand 40 has its INDEX at 540.
                subrs = getIndex(offset + (int) dictOps[0]);
            }
        }
        return subrs;
    }

    private void readFDSelect() throws FoFiBoundsException {
        int fmt, pos, nRanges, i, gid, first, next, fd;

        // The array starts zero-filled, so every glyph uses FD 0 when there is no FDSelect.
        fdSelect = new int[nGlyphs];
        if (fdSelectOffset <= 0) {
            return;
        }
        fmt = getU8(fdSelectOffset);
        pos = fdSelectOffset + 1;
        if (fmt == 0) {
            // Format 0 holds one FD byte per glyph, in GID order.
            for (gid = 0; gid < nGlyphs; ++gid) {
                fdSelect[gid] = getU8(pos + gid);
            }
        } else if (fmt == 3) {
            // Format 3 holds 3-byte range records: a 16-bit first GID and an FD byte. Each range
            // ends where the next record's first GID starts, so next is read 3 bytes on while pos
            // advances only 3. Example: records (0, 1) then (10, ...) put GIDs 0 to 9 in FD 1.
            nRanges = getU16BE(pos);
            pos += 2;
            for (i = 0; i < nRanges; ++i) {
                first = getU16BE(pos);
                fd = getU8(pos + 2);
                next = getU16BE(pos + 3);
                // GIDs at or past nGlyphs are not stored.
                for (gid = first; gid < next && gid < nGlyphs; ++gid) {
                    fdSelect[gid] = fd;
                }
                pos += 3;
            }
        } else {
            throw new FoFiBoundsException();
        }
        // FD numbers with no matching font DICT fall back to FD 0, so drawGlyph can index
        // localSubrs without a check.
        for (gid = 0; gid < nGlyphs; ++gid) {
            if (fdSelect[gid] >= localSubrs.length) {
                fdSelect[gid] = 0;
            }
        }
    }

    // Reads the charset: the SID of each glyph in a simple font, the CID of each glyph in a
    // CID-keyed font. Simple fonts get their glyphNameTable from it.
    private void readCharset() throws FoFiBoundsException {
        String[] predef;
        int fmt, pos, gid, first, nLeft, i;

        // charset[0] stays 0, since GID 0 is .notdef and the charset data starts at GID 1.
        charset = new int[nGlyphs];
        predef = null;
        // Offsets 0, 1 and 2 name predefined charsets in a simple font. A CID-keyed font always
        // reads charset data at the offset.
        if (!isCID && charsetOffset == 0) {
            predef = FoFiEncodings.type1CISOAdobeCharset;
        } else if (!isCID && charsetOffset == 1) {
            predef = FoFiEncodings.type1CExpertCharset;
        } else if (!isCID && charsetOffset == 2) {
            predef = FoFiEncodings.type1CExpertSubsetCharset;
        } else {
            fmt = getU8(charsetOffset);
            pos = charsetOffset + 1;
            gid = 1;
            if (fmt == 0) {
                // Format 0 gives one 16-bit SID or CID per glyph.
                for (; gid < nGlyphs; ++gid) {
                    charset[gid] = getU16BE(pos);
                    pos += 2;
                }
            } else if (fmt == 1 || fmt == 2) {
                // Formats 1 and 2 give ranges: a first value and a count of further values, 8 bits
                // in format 1 and 16 in format 2. Example: first 100 with nLeft 2 assigns 100, 101
                // and 102 to the next three GIDs.
                while (gid < nGlyphs) {
                    first = getU16BE(pos);
                    if (fmt == 1) {
                        nLeft = getU8(pos + 2);
                        pos += 3;
                    } else {
                        nLeft = getU16BE(pos + 2);
                        pos += 4;
                    }
                    for (i = 0; i <= nLeft && gid < nGlyphs; ++i) {
                        charset[gid++] = first + i;
                    }
                }
            } else {
                throw new FoFiBoundsException();
            }
        }

        if (!isCID) {
            glyphNameTable = new String[nGlyphs];
            nameToGID = new Hashtable<String, Integer>();
            for (gid = nGlyphs - 1; gid >= 0; --gid) {
                if (predef != null) {
                    // A predefined charset is indexed by GID directly, and GIDs past its end get
                    // no name.
                    glyphNameTable[gid] = gid < predef.length ? predef[gid] : null;
                } else {
                    glyphNameTable[gid] = getSIDString(charset[gid]);
                }
                // a name used twice keeps its first glyph
                if (glyphNameTable[gid] != null) {
                    nameToGID.put(glyphNameTable[gid], Integer.valueOf(gid));
                }
            }
        }
    }

    /**
     * SIDs below the standard string count name standard strings. Higher SIDs index the font's
     * String INDEX after that count is subtracted, and SIDs past both give null.
     */
    private String getSIDString(int sid) throws FoFiBoundsException {
        int pos;

        if (sid < FoFiEncodings.type1CStdStrings.length) {
            return FoFiEncodings.type1CStdStrings[sid];
        }
        sid -= FoFiEncodings.type1CStdStrings.length;
        if (sid >= stringIdx.count) {
            return null;
        }
        pos = getIndexItem(stringIdx, sid);
        return getString(pos, itemEnd - pos);
    }

    // CID-keyed fonts: charToGlyphTable maps each CID of the charset to its glyph.
    private void buildCIDMap() {
        int gid, maxCID;

        // The table covers the largest CID used and at least 256 codes. CIDs not in the charset
        // map to GID 0.
        maxCID = 0;
        for (gid = 0; gid < nGlyphs; ++gid) {
            if (charset[gid] > maxCID) {
                maxCID = charset[gid];
            }
        }
        charToGlyphTable = new int[Math.max(256, maxCID + 1)];
        // Walking GIDs downward lets the lowest GID win when two glyphs carry the same CID.
        for (gid = nGlyphs - 1; gid >= 0; --gid) {
            charToGlyphTable[charset[gid]] = gid;
        }
    }

    // Simple fonts: charToGlyphTable maps each code of the font's built-in encoding to its glyph;
    // codes it leaves out map to glyph 0.
    private void readEncoding() throws FoFiBoundsException {
        String[] names;
        int fmt, pos, n, i, j, code, first, nLeft, gid, sid;
        String name;
        Integer g;

        charToGlyphTable = new int[256];
        names = null;
        // Offsets 0 and 1 name the predefined standard and expert encodings, resolved by glyph
        // name through nameToGID. Codes whose name the font lacks stay at GID 0.
        if (encodingOffset == 0) {
            names = FoFiEncodings.type1StandardEncoding;
        } else if (encodingOffset == 1) {
            names = FoFiEncodings.type1ExpertEncoding;
        }
        if (names != null) {
            for (code = 0; code < 256; ++code) {
                if (names[code] != null && (g = nameToGID.get(names[code])) != null) {
                    charToGlyphTable[code] = g.intValue();
                }
            }
            return;
        }

        fmt = getU8(encodingOffset);
        pos = encodingOffset + 1;
        // The low 7 bits give the format; the top bit flags supplements after the main data.
        if ((fmt & 0x7f) == 0) {
            // Format 0 lists one code per glyph starting at GID 1, so the i-th code byte maps to
            // GID i.
            n = getU8(pos++);
            for (i = 1; i <= n && i < nGlyphs; ++i) {
                charToGlyphTable[getU8(pos + i - 1)] = i;
            }
            pos += n;
        } else if ((fmt & 0x7f) == 1) {
            n = getU8(pos++);
            gid = 1;
            // Format 1 lists ranges of consecutive codes assigned to consecutive GIDs from 1.
            // Example: first 65 with nLeft 2 maps codes 65, 66 and 67 to GIDs 1, 2 and 3. Codes
            // past 255 still use up a GID.
            for (i = 0; i < n; ++i) {
                first = getU8(pos);
                nLeft = getU8(pos + 1);
                pos += 2;
                for (j = 0; j <= nLeft && gid < nGlyphs; ++j) {
                    if (first + j < 256) {
                        charToGlyphTable[first + j] = gid;
                    }
                    ++gid;
                }
            }
        } else {
            throw new FoFiBoundsException();
        }
        // supplements: more codes for glyphs given by SID
        if ((fmt & 0x80) != 0) {
            // Each supplement is a code byte and a 16-bit SID; it adds a code for the glyph with
            // that SID's name and is skipped when the name is unknown.
            n = getU8(pos++);
            for (i = 0; i < n; ++i) {
                code = getU8(pos);
                sid = getU16BE(pos + 1);
                pos += 3;
                name = getSIDString(sid);
                if (name != null && (g = nameToGID.get(name)) != null) {
                    charToGlyphTable[code] = g.intValue();
                }
            }
        }
    }

    //------------------------------------------------------------------------
    // INDEX and DICT data
    //------------------------------------------------------------------------

    private static class Index {
        int pos;        // position of the INDEX
        int count;      // number of items
        int offSize;    // size of the offsets
        int startPos;   // the item offsets count from the byte before this position
        int endPos;     // position after the INDEX
    }

    private Index getIndex(int pos) throws FoFiBoundsException {
        Index idx = new Index();

        idx.pos = pos;
        idx.count = getU16BE(pos);
        // An empty INDEX is just its 2-byte count, so both item bounds sit right after it.
        if (idx.count == 0) {
            idx.offSize = 0;
            idx.startPos = idx.endPos = pos + 2;
            return idx;
        }
        idx.offSize = getU8(pos + 2);
        if (idx.offSize < 1 || idx.offSize > 4) {
            throw new FoFiBoundsException();
        }
        // Offsets are 1-based and count from the byte before the data, which follows the count+1
        // offsets. Example: count 2 and offSize 1 at position 100 put the offsets at 103 to 105
        // and startPos at 105, so the first item (offset 1) begins at 106; a last offset of 11
        // gives endPos 116.
        idx.startPos = pos + 3 + (idx.count + 1) * idx.offSize - 1;
        idx.endPos = idx.startPos + getUVarBE(pos + 3 + idx.count * idx.offSize, idx.offSize);
        // A last offset that points backward or past the file rejects the whole INDEX.
        if (idx.endPos < idx.startPos || idx.endPos > len) {
            throw new FoFiBoundsException();
        }
        return idx;
    }

    // Returns the position of item i and leaves its end in itemEnd.
    private int getIndexItem(Index idx, int i) throws FoFiBoundsException {
        int pos0, pos1;

        // Item i spans from offset i to offset i+1. i is not checked against count here, so every
        // caller keeps it below count.
        pos0 = idx.startPos + getUVarBE(idx.pos + 3 + i * idx.offSize, idx.offSize);
        pos1 = idx.startPos + getUVarBE(idx.pos + 3 + (i + 1) * idx.offSize, idx.offSize);
        // An offset of 0 or less, a negative-length item, or an item past endPos throws.
        if (pos0 <= idx.startPos || pos0 > pos1 || pos1 > idx.endPos) {
            throw new FoFiBoundsException();
        }
        itemEnd = pos1;
        return pos0;
    }

    // Reads the operands of one DICT entry into dictOps and its operator into dictOp (-1 when the
    // data ends first). Returns the position after the entry.
    private int readDictEntry(int pos, int end) throws FoFiBoundsException {
        int b0, b, nib;
        double x;
        StringBuffer buf;

        // Operands accumulate until an operator byte (0 to 21) ends the entry; byte 12 is an
        // escape whose next byte forms a two-byte operator.
        nDictOps = 0;
        while (pos < end) {
            b0 = getU8(pos);
            if (b0 <= 21) {
                if (b0 == 12) {
                    dictOp = 0x0c00 + getU8(pos + 1);
                    return pos + 2;
                }
                dictOp = b0;
                return pos + 1;
            }
            if (b0 == 28) {
                // Bytes 28 and 29 carry 16-bit and 32-bit signed integers.
                x = getS16BE(pos + 1);
                pos += 3;
            } else if (b0 == 29) {
                x = getS32BE(pos + 1);
                pos += 5;
            } else if (b0 == 30) {
                // real number: one nibble per character, 0xf ends it
                buf = new StringBuffer();
                // Example: the bytes 1e a2 5f give the nibbles a, 2, 5 and then f, which read as
                // ".25", or 0.25. The reserved nibble d adds nothing.
                ++pos;
                nib = 0;
                while (nib != 0x0f) {
                    b = getU8(pos++);
                    for (int k = 0; k < 2; ++k) {
                        nib = k == 0 ? (b >> 4) : (b & 0x0f);
                        if (nib == 0x0f) {
                            break;
                        }
                        if (nib <= 9) {
                            buf.append((char) ('0' + nib));
                        } else if (nib == 0x0a) {
                            buf.append('.');
                        } else if (nib == 0x0b) {
                            buf.append('E');
                        } else if (nib == 0x0c) {
                            buf.append("E-");
                        } else if (nib == 0x0e) {
                            buf.append('-');
                        }
                    }
                }
                // A malformed digit string reads as 0 rather than failing the font.
                try {
                    x = Double.parseDouble(buf.toString());
                } catch (NumberFormatException e) {
                    x = 0;
                }
            } else if (b0 >= 32 && b0 <= 246) {
                // One-byte integers: bytes 32 to 246 cover -107 to 107, so byte 139 is 0.
                x = b0 - 139;
                ++pos;
            } else if (b0 >= 247 && b0 <= 250) {
                // Two-byte integers: bytes 247 to 250 cover 108 to 1131 (247 followed by 0 is
                // 108), and bytes 251 to 254 are their negatives.
                x = ((b0 - 247) << 8) + getU8(pos + 1) + 108;
                pos += 2;
            } else if (b0 >= 251 && b0 <= 254) {
                x = -((b0 - 251) << 8) - getU8(pos + 1) - 108;
                pos += 2;
            } else {
                // reserved byte
                throw new FoFiBoundsException();
            }
            // Operands beyond the 48 slots are dropped so they cannot overflow dictOps.
            if (nDictOps < dictOps.length) {
                dictOps[nDictOps++] = x;
            }
        }
        // Reaching end with no operator leaves dictOp at -1, which matches no case, so trailing
        // operands are ignored.
        dictOp = -1;
        return pos;
    }

    //------------------------------------------------------------------------
    // Type 2 charstrings
    //------------------------------------------------------------------------

    // Draws glyph gid into path with its origin at (x, y).
    private void drawGlyph(int gid, float x, float y) throws FoFiBoundsException {
        int pos;
        Index subrs;

        pos = getIndexItem(charStringsIdx, gid);
        // A CID-keyed glyph uses the local subrs of its FD. A null entry makes callsubr a no-op.
        subrs = localSubrs[isCID ? fdSelect[gid] : 0];
        // All interpreter state is reset here, so a nested seac call starts fresh. path is not
        // reset, so the base and accent glyphs share one Path.
        nStack = 0;
        nHints = 0;
        widthDone = false;
        pathOpen = false;
        curX = x;
        curY = y;
        runCharString(pos, itemEnd, subrs, 0);
        // An unterminated last contour is closed here.
        closeContour();
    }

    private static int subrBias(Index subrs) {
        // Subroutine numbers are stored with a bias that depends on the INDEX size. Example: with
        // 500 subrs the bias is 107, so operand -107 calls subr 0.
        if (subrs.count < 1240) {
            return 107;
        } else if (subrs.count < 33900) {
            return 1131;
        }
        return 32768;
    }

    // Interprets a charstring or subroutine. Returns true once endchar has ended the glyph.
    private boolean runCharString(int pos, int end, Index subrs, int depth) throws FoFiBoundsException {
        // Operands go onto stack until an operator consumes them, and each case clears the stack
        // afterward. depth counts subroutine nesting; returning true tells every enclosing level
        // to stop once endchar has run.
        int b0, op, i, k, n;
        float dx1, dy1, dx3, dy3, dx, dy;
        Index callIdx;
        boolean horiz;

        while (pos < end) {
            b0 = getU8(pos);
            // operands
            if (b0 == 28) {
                push(getS16BE(pos + 1));
                pos += 3;
                continue;
            } else if (b0 >= 32 && b0 <= 246) {
                push(b0 - 139);
                ++pos;
                continue;
            } else if (b0 >= 247 && b0 <= 250) {
                push(((b0 - 247) << 8) + getU8(pos + 1) + 108);
                pos += 2;
                continue;
            } else if (b0 >= 251 && b0 <= 254) {
                push(-((b0 - 251) << 8) - getU8(pos + 1) - 108);
                pos += 2;
                continue;
            } else if (b0 == 255) {
                // Byte 255 carries a 16.16 fixed-point number; for example 0x00018000 is 1.5.
                push(getS32BE(pos + 1) / 65536f);
                pos += 5;
                continue;
            }

            // operators
            if (b0 == 12) {
                op = 0x0c00 + getU8(pos + 1);
                pos += 2;
            } else {
                op = b0;
                ++pos;
            }
            switch (op) {
                case 1:  // hstem
                case 3:  // vstem
                case 18: // hstemhm
                case 23: // vstemhm
                    // An odd operand count means the first operand is the width; each remaining
                    // pair is one stem hint.
                    dropWidth(nStack % 2 == 1);
                    nHints += nStack / 2;
                    nStack = 0;
                    break;
                case 19: // hintmask
                case 20: // cntrmask
                    // operands here are vstem hints given without the vstemhm operator
                    dropWidth(nStack % 2 == 1);
                    nHints += nStack / 2;
                    nStack = 0;
                    // The mask has one bit per stem hint, rounded up to whole bytes: 9 hints take
                    // 2 bytes.
                    pos += (nHints + 7) >> 3;
                    break;
                case 21: // rmoveto
                    // rmoveto takes 2 operands, so a third leading one is the width; hmoveto and
                    // vmoveto take 1.
                    dropWidth(nStack > 2);
                    // A move closes the current contour. The next contour opens at the first line
                    // or curve, so a move with no drawing after it adds nothing.
                    closeContour();
                    curX += arg(0);
                    curY += arg(1);
                    nStack = 0;
                    break;
                case 22: // hmoveto
                    dropWidth(nStack > 1);
                    closeContour();
                    curX += arg(0);
                    nStack = 0;
                    break;
                case 4:  // vmoveto
                    dropWidth(nStack > 1);
                    closeContour();
                    curY += arg(0);
                    nStack = 0;
                    break;
                case 5:  // rlineto
                    // Each pair is a relative line; a trailing odd operand is ignored.
                    for (i = 0; i + 1 < nStack; i += 2) {
                        lineTo(curX + stack[i], curY + stack[i + 1]);
                    }
                    nStack = 0;
                    break;
                case 6:  // hlineto
                case 7:  // vlineto
                    horiz = op == 6;
                    // Lines alternate axes, hlineto starting horizontal and vlineto vertical.
                    // Example: hlineto 10 20 goes 10 right, then 20 up.
                    for (i = 0; i < nStack; ++i) {
                        if (horiz) {
                            lineTo(curX + stack[i], curY);
                        } else {
                            lineTo(curX, curY + stack[i]);
                        }
                        horiz = !horiz;
                    }
                    nStack = 0;
                    break;
                case 8:  // rrcurveto
                    for (i = 0; i + 5 < nStack; i += 6) {
                        curveTo(stack[i], stack[i + 1], stack[i + 2], stack[i + 3], stack[i + 4], stack[i + 5]);
                    }
                    nStack = 0;
                    break;
                case 24: // rcurveline
                    // Groups of 6 operands form curves until 2 are left, and those 2 form the
                    // final line.
                    for (i = 0; i + 5 < nStack - 2; i += 6) {
                        curveTo(stack[i], stack[i + 1], stack[i + 2], stack[i + 3], stack[i + 4], stack[i + 5]);
                    }
                    if (i + 1 < nStack) {
                        lineTo(curX + stack[i], curY + stack[i + 1]);
                    }
                    nStack = 0;
                    break;
                case 25: // rlinecurve
                    // Pairs form lines until 6 operands remain, and those 6 form the closing
                    // curve.
                    for (i = 0; i + 1 < nStack - 6; i += 2) {
                        lineTo(curX + stack[i], curY + stack[i + 1]);
                    }
                    if (i + 5 < nStack) {
                        curveTo(stack[i], stack[i + 1], stack[i + 2], stack[i + 3], stack[i + 4], stack[i + 5]);
                    }
                    nStack = 0;
                    break;
                case 26: // vvcurveto
                    i = 0;
                    dx1 = 0;
                    // An operand count of 4n+1 puts an extra leading dx on the first curve only;
                    // each curve otherwise starts and ends vertically.
                    if (nStack % 4 == 1) {
                        dx1 = stack[0];
                        i = 1;
                    }
                    for (; i + 3 < nStack; i += 4) {
                        curveTo(dx1, stack[i], stack[i + 1], stack[i + 2], 0, stack[i + 3]);
                        dx1 = 0;
                    }
                    nStack = 0;
                    break;
                case 27: // hhcurveto
                    i = 0;
                    dy1 = 0;
                    // An operand count of 4n+1 puts an extra leading dy on the first curve only;
                    // each curve otherwise starts and ends horizontally.
                    if (nStack % 4 == 1) {
                        dy1 = stack[0];
                        i = 1;
                    }
                    for (; i + 3 < nStack; i += 4) {
                        curveTo(stack[i], dy1, stack[i + 1], stack[i + 2], stack[i + 3], 0);
                        dy1 = 0;
                    }
                    nStack = 0;
                    break;
                case 30: // vhcurveto
                case 31: // hvcurveto
                    // the curves alternate between starting horizontal and vertical; the last one
                    // may take a fifth operand for its other end coordinate
                    horiz = op == 31;
                    for (i = 0; i + 3 < nStack; i += 4) {
                        // k marks the last curve when exactly 5 operands remain.
                        k = (nStack - i == 5) ? 1 : 0;
                        if (horiz) {
                            curveTo(stack[i], 0, stack[i + 1], stack[i + 2], k == 1 ? stack[i + 4] : 0, stack[i + 3]);
                        } else {
                            curveTo(0, stack[i], stack[i + 1], stack[i + 2], stack[i + 3], k == 1 ? stack[i + 4] : 0);
                        }
                        horiz = !horiz;
                    }
                    nStack = 0;
                    break;
                case 0x0c23: // flex
                    if (nStack >= 12) {
                        curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
                        curveTo(stack[6], stack[7], stack[8], stack[9], stack[10], stack[11]);
                    }
                    nStack = 0;
                    break;
                case 0x0c22: // hflex
                    if (nStack >= 7) {
                        // The second curve's dy2 is minus the first's, so hflex ends at its
                        // starting height.
                        curveTo(stack[0], 0, stack[1], stack[2], stack[3], 0);
                        curveTo(stack[4], 0, stack[5], -stack[2], stack[6], 0);
                    }
                    nStack = 0;
                    break;
                case 0x0c24: // hflex1
                    if (nStack >= 9) {
                        curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], 0);
                        // The final dy cancels the other vertical steps, so hflex1 ends at its
                        // starting height.
                        curveTo(stack[5], 0, stack[6], stack[7], stack[8], -(stack[1] + stack[3] + stack[7]));
                    }
                    nStack = 0;
                    break;
                case 0x0c25: // flex1
                    if (nStack >= 11) {
                        // Example: steps summing to dx 50 and dy 3 make the last operand a dx, and
                        // dy3 of -3 brings y back to its start.
                        dx = stack[0] + stack[2] + stack[4] + stack[6] + stack[8];
                        dy = stack[1] + stack[3] + stack[5] + stack[7] + stack[9];
                        // the last point moves along the longer direction only
                        if (Math.abs(dx) > Math.abs(dy)) {
                            dx3 = stack[10];
                            dy3 = -dy;
                        } else {
                            dx3 = -dx;
                            dy3 = stack[10];
                        }
                        curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
                        curveTo(stack[6], stack[7], stack[8], stack[9], dx3, dy3);
                    }
                    nStack = 0;
                    break;
                case 10: // callsubr
                case 29: // callgsubr
                    callIdx = op == 10 ? subrs : gsubrIdx;
                    if (nStack < 1) {
                        break;
                    }
                    // The subr number is popped even when the call is then skipped for a null
                    // INDEX, the depth limit or an out-of-range number.
                    n = (int) stack[--nStack];
                    if (callIdx == null || depth >= maxSubrDepth) {
                        break;
                    }
                    n += subrBias(callIdx);
                    if (n < 0 || n >= callIdx.count) {
                        break;
                    }
                    k = getIndexItem(callIdx, n);
                    // The local subrs pass down unchanged, and the callee runs to its own end, so
                    // this level's end is unaffected. A true result from endchar inside the
                    // subroutine ends this level too.
                    if (runCharString(k, itemEnd, subrs, depth + 1)) {
                        return true;
                    }
                    break;
                case 11: // return
                    // return ends the subroutine, and the caller resumes after its call operator.
                    return false;
                case 14: // endchar
                    // endchar takes 0 or 4 operands, so a count of 1 or 5 includes the width.
                    dropWidth(nStack == 1 || nStack == 5);
                    closeContour();
                    if (nStack >= 4) {
                        // accented character: the base and the accent glyph by standard encoding
                        seac(stack[0], stack[1], (int) stack[2], (int) stack[3]);
                    }
                    nStack = 0;
                    return true;
                default:
                    // hint, arithmetic and reserved operators draw nothing
                    nStack = 0;
                    break;
            }
            // Call operators leave the stack for the subroutine, so the width may still come in an
            // operator there. Any other operator ends the chance of a width.
            if (op != 10 && op != 29) {
                widthDone = true;
            }
        }
        // Running off the end without endchar returns false, so the caller continues after its
        // call.
        return false;
    }

    private void seac(float adx, float ady, int bchar, int achar) throws FoFiBoundsException {
        Integer bGID, aGID;

        // The codes name the base and accent through the standard encoding and nameToGID.
        // CID-keyed fonts, codes outside 0 to 255 and codes with no name are skipped, and a name
        // with no glyph draws nothing. Both glyphs draw into the same path, the accent offset by
        // (adx, ady), and subrDepth caps nesting when a component uses seac itself.
        if (isCID || bchar < 0 || bchar > 255 || achar < 0 || achar > 255 || subrDepth >= maxSubrDepth
                || FoFiEncodings.type1StandardEncoding[bchar] == null
                || FoFiEncodings.type1StandardEncoding[achar] == null) {
            return;
        }
        bGID = nameToGID.get(FoFiEncodings.type1StandardEncoding[bchar]);
        aGID = nameToGID.get(FoFiEncodings.type1StandardEncoding[achar]);
        ++subrDepth;
        try {
            if (bGID != null) {
                drawGlyph(bGID.intValue(), 0, 0);
            }
            if (aGID != null) {
                drawGlyph(aGID.intValue(), adx, ady);
            }
        } finally {
            --subrDepth;
        }
    }

    private void push(float x) {
        // Operands past the 48 slots are dropped.
        if (nStack < stack.length) {
            stack[nStack++] = x;
        }
    }

    private float arg(int i) {
        // A missing operand reads as 0.
        return i < nStack ? stack[i] : 0;
    }

    // The first stack-clearing operator may carry the advance width as an extra first operand.
    private void dropWidth(boolean hasWidth) {
        // Only the first stack-clearing operator can drop the width. Example: hstem with 3
        // operands drops the first and keeps one hint pair.
        if (!widthDone && hasWidth && nStack > 0) {
            System.arraycopy(stack, 1, stack, 0, nStack - 1);
            --nStack;
        }
        widthDone = true;
    }

    private void openContour() {
        // The Path is created by the first drawing operator, so a glyph with no segments leaves
        // path null.
        if (path == null) {
            path = new Path();
        }
        if (!pathOpen) {
            // Each contour starts with a moveTo to the current point.
            path.moveTo(curX, curY);
            pathOpen = true;
        }
    }

    private void closeContour() {
        if (pathOpen) {
            // close joins the last point back to the contour's start.
            path.close();
            pathOpen = false;
        }
    }

    private void lineTo(float x, float y) {
        openContour();
        curX = x;
        curY = y;
        path.lineTo(curX, curY);
    }

    // A Bezier curve given by three relative steps.
    private void curveTo(float dx1, float dy1, float dx2, float dy2, float dx3, float dy3) {
        float x1, y1, x2, y2;

        openContour();
        // Each point is relative to the previous one. Example: from (0, 0), the steps (10, 0), (5,
        // 5) and (0, 10) give control points (10, 0) and (15, 5) and end at (15, 15).
        x1 = curX + dx1;
        y1 = curY + dy1;
        x2 = x1 + dx2;
        y2 = y1 + dy2;
        curX = x2 + dx3;
        curY = y2 + dy3;
        path.cubicTo(x1, y1, x2, y2, curX, curY);
    }

    // Type 2 charstrings nest subroutine calls at most 10 deep
    private static final int maxSubrDepth = 10;

    /**
     * Set when the Top DICT has an ROS operator. It selects FDSelect and the CID map and turns off
     * seac.
     */
    private boolean isCID;
    private int charsetOffset;
    private int encodingOffset;
    private int charStringsOffset;
    private int privateSize;
    private int privateOffset;
    private int fdArrayOffset;
    private int fdSelectOffset;
    /**
     * parse accepts only the value 2.
     */
    private int charstringType;
    private double[] fontMatrix;
    /**
     * Whether the Top DICT supplied a FontMatrix, so readFDDict knows whether to combine its
     * matrix with the Top DICT's or replace it.
     */
    private boolean topMatrixSet;

    private Index stringIdx;
    private Index gsubrIdx;
    private Index charStringsIdx;
    private Index[] localSubrs;   // by FD; one entry in a simple font
    private int[] fdSelect;       // FD by GID, CID-keyed fonts only
    private int[] charset;        // SID, or CID in a CID-keyed font, by GID
    private Hashtable<String, Integer> nameToGID;
    /**
     * End of the item last found by getIndexItem; read it before the next lookup.
     */
    private int itemEnd;

    /**
     * Operands of the DICT entry last read, capped at 48.
     */
    private double[] dictOps = new double[48];
    private int nDictOps;
    /**
     * Operator of that entry: 0x0c00 plus the second byte for escaped operators, or -1 when the
     * data ended first.
     */
    private int dictOp;

    // charstring interpreter state
    private float[] stack = new float[48];
    private int nStack;
    /**
     * Stem hints seen so far; this count sizes the hintmask and cntrmask bytes.
     */
    private int nHints;
    /**
     * Set after the first operator other than a subroutine call; no width is removed after that.
     */
    private boolean widthDone;
    private Path path;
    /**
     * True once a contour has been started and until it is closed.
     */
    private boolean pathOpen;
    private float curX;
    private float curY;
    /**
     * seac nesting depth, bounded by maxSubrDepth.
     */
    private int subrDepth;
}
