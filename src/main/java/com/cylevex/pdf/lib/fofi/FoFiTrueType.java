/*
 * Reads a TrueType font held in a byte array. The constructor parses the table directory once: it
 * finds head, maxp, loca, glyf and cmap, records the glyph count and the cmap subtable offsets,
 * and sets parsedOk only when the outline tables are found; make returns null otherwise.
 * mapCodeToGID walks one cmap subtable, and mapNameToGID builds a name-to-GID table from post on
 * its first call. loadGlyphPath resets the shared point and contour buffers, lets readGlyph fill
 * them (recursing into composite components), then turns them into a Path with convertToPath and
 * caches it by glyph ID. Because every load reuses those buffers, loads on one instance must not
 * overlap.
 */
package com.cylevex.pdf.lib.fofi;

import android.graphics.Path;

import java.util.Hashtable;

// Class: FoFiTrueType
// TrueType font file reader: glyph outlines from the glyf and loca tables, loaded lazily, and the
// cmap and post lookups that map char codes and glyph names to glyph IDs.

public class FoFiTrueType extends FoFiBase {

    /**
     * Hands back null instead of a half-parsed reader, so callers test the result and never see
     * parsedOk, which is private.
     */
    public static FoFiTrueType make(byte[] fileA, int lenA) {
        FoFiTrueType ff = new FoFiTrueType(fileA, lenA);
        if (!ff.parsedOk) {
            return null;
        }
        return ff;
    }

    FoFiTrueType(byte[] fileA, int lenA) {
        super(fileA, lenA);
        parsedOk = false;
        nCmaps = 0;
        // Null marks the post table as not yet read; mapNameToGID reads it on its first call.
        nameToGID = null;
        parse();
    }

    /**
     * Counts only the subtable records read before any bounds failure, so any index below it is
     * valid for the two getters below and for mapCodeToGID.
     */
    public int getNumCmaps() {
        return nCmaps;
    }

    /**
     * No bounds check: i must be below getNumCmaps(). With no cmap table the arrays stay null, but
     * then no index qualifies.
     */
    public int getCmapPlatform(int i) {
        return cmapPlatforms[i];
    }

    public int getCmapEncoding(int i) {
        return cmapEncodings[i];
    }

    /**
     * Looks code up in cmap subtable cmapIndex (formats 0, 4, 6 and 12). Returns 0 when the code is
     * not mapped or the glyph ID is not below nGlyphs.
     */
    public int mapCodeToGID(int cmapIndex, int code) {
        int pos, fmt, gid;
        int segCnt, endPos, startPos, deltaPos, rangePos;
        int a, b, m, segStart, segEnd, rangeOffset;
        int first, count, nGroups;

        // Negative codes and indices outside the read subtables give 0, the same value that means
        // "not mapped".
        if (cmapIndex < 0 || cmapIndex >= nCmaps || code < 0) {
            return 0;
        }
        // cmapOffsets holds absolute offsets (cmap start plus subtable offset), so every subtable
        // field is read relative to pos.
        pos = cmapOffsets[cmapIndex];
        gid = 0;
        // Any failing read inside the subtable lands in the catch below and yields 0.
        try {
            fmt = getU16BE(pos);
            switch (fmt) {
                case 0: // byte encoding table
                    if (code > 255) {
                        return 0;
                    }
                    // The 256-byte glyph array begins 6 bytes in, after the format, length and
                    // language fields.
                    gid = getU8(pos + 6 + code);
                    break;
                case 4: // segment mapping to delta values
                    // segCountX2 is halved. The endCode array starts at 14 and is followed by a
                    // 2-byte pad, so startCode sits at endPos + 2*segCnt + 2, with idDelta and
                    // idRangeOffset after it. Example, segCnt 3: ends at pos+14, starts at pos+22,
                    // deltas at pos+28, range offsets at pos+34.
                    segCnt = getU16BE(pos + 6) / 2;
                    endPos = pos + 14;
                    startPos = endPos + 2 * segCnt + 2;
                    deltaPos = startPos + 2 * segCnt;
                    rangePos = deltaPos + 2 * segCnt;
                    // the segments are sorted by end code: find the first one ending at or after code
                    a = 0;
                    b = segCnt;
                    // Lower-bound binary search: it stops at the first segment whose end is at
                    // least code, or at segCnt when none is.
                    while (a < b) {
                        m = (a + b) / 2;
                        if (getU16BE(endPos + 2 * m) < code) {
                            a = m + 1;
                        } else {
                            b = m;
                        }
                    }
                    if (a >= segCnt) {
                        return 0;
                    }
                    segEnd = getU16BE(endPos + 2 * a);
                    segStart = getU16BE(startPos + 2 * a);
                    // The segment found may start after code, which means code falls in a gap
                    // between segments.
                    if (code < segStart || code > segEnd) {
                        return 0;
                    }
                    rangeOffset = getU16BE(rangePos + 2 * a);
                    // With no range offset the glyph is code plus idDelta, mod 65536. Example:
                    // code 65 with delta 65507 gives (65 + 65507) & 0xffff = 36.
                    if (rangeOffset == 0) {
                        gid = (code + getU16BE(deltaPos + 2 * a)) & 0xffff;
                    } else {
                        // A nonzero offset is counted from this idRangeOffset entry itself and
                        // points into the glyph array at index code - segStart. A 0 read there
                        // stays 0; any other value gets idDelta added.
                        gid = getU16BE(rangePos + 2 * a + rangeOffset + 2 * (code - segStart));
                        if (gid != 0) {
                            gid = (gid + getU16BE(deltaPos + 2 * a)) & 0xffff;
                        }
                    }
                    break;
                case 6: // trimmed table mapping
                    // Format 6 keeps firstCode at 6, entryCount at 8 and the glyph array at 10.
                    // Example: first 32 and count 95 accept codes 32 to 126.
                    first = getU16BE(pos + 6);
                    count = getU16BE(pos + 8);
                    if (code < first || code >= first + count) {
                        return 0;
                    }
                    gid = getU16BE(pos + 10 + 2 * (code - first));
                    break;
                case 12: // segmented coverage
                    // numGroups is at 12, and 12-byte groups (startCharCode, endCharCode,
                    // startGlyphID) begin at 16. A negative count skips the search and returns 0.
                    nGroups = getS32BE(pos + 12);
                    a = 0;
                    b = nGroups;
                    while (a < b) {
                        // The unsigned shift keeps the midpoint nonnegative even if a + b
                        // overflows int.
                        m = (a + b) >>> 1;
                        if (getU32BE(pos + 16 + 12 * m + 4) < code) {
                            a = m + 1;
                        } else {
                            b = m;
                        }
                    }
                    // Rejects a code that comes before the start of the first group ending at or
                    // after it.
                    if (a >= nGroups || code < getU32BE(pos + 16 + 12 * a)) {
                        return 0;
                    }
                    // Example: a group from 0x4E00 to 0x4E0F starting at glyph 500 maps code
                    // 0x4E05 to 505.
                    gid = getU32BE(pos + 16 + 12 * a + 8) + (code - getU32BE(pos + 16 + 12 * a));
                    break;
                default:
                    return 0;
            }
        } catch (FoFiBoundsException e) {
            return 0;
        }
        // This range check covers every format, so a glyph ID at or beyond the maxp count becomes
        // 0.
        if (gid < 0 || gid >= nGlyphs) {
            return 0;
        }
        return gid;
    }

    /**
     * Looks a glyph name up in the post table (formats 1 and 2). Returns 0 when the font has no
     * glyph of that name.
     */
    public int mapNameToGID(String name) {
        Integer gid;

        if (name == null) {
            return 0;
        }
        // readPostTable always leaves the map non-null, even when post is missing, so the table is
        // read at most once.
        if (nameToGID == null) {
            readPostTable();
        }
        if ((gid = nameToGID.get(name)) == null) {
            return 0;
        }
        return gid.intValue();
    }

    /**
     * Builds the outline of gid and caches it in glyphPaths, setting glyphPathLoaded even on
     * failure so a damaged glyph is not read again. Out-of-range IDs leave both arrays unchanged.
     */
    @Override
    public void loadGlyphPath(int gid) {
        if (gid < 0 || gid >= nGlyphs) {
            return;
        }
        try {
            // readGlyph appends at nPts and nContours, so both are zeroed to start from empty
            // buffers.
            nPts = 0;
            nContours = 0;
            readGlyph(gid, 0);
            glyphPaths[gid] = convertToPath();
        } catch (FoFiBoundsException e) {
            // A bounds failure anywhere, a composite component included, stores null instead of a
            // partial path.
            glyphPaths[gid] = null;
        }
        glyphPathLoaded[gid] = true;
    }

    /**
     * Fills the table directory and the fields the lookups need. parsedOk becomes true only at the
     * end, so any early return or bounds failure leaves the reader unusable and make returns null.
     */
    private void parse() {
        int i, pos;
        int headPos, maxpPos, cmapPos, nSub;

        try {
            // numTables is at offset 4, and 16-byte directory entries begin at 12; the whole
            // directory is checked before the arrays are sized. Example: 10 tables span bytes 12
            // to 171.
            nTables = getU16BE(4);
            checkRegion(12, 16 * nTables);
            tableTags = new int[nTables];
            tableOffsets = new int[nTables];
            tableLengths = new int[nTables];
            for (i = 0; i < nTables; ++i) {
                pos = 12 + 16 * i;
                // Each entry holds the tag at 0, the offset at 8 and the length at 12; the
                // checksum at 4 is not read.
                tableTags[i] = getU32BE(pos);
                tableOffsets[i] = getU32BE(pos + 8);
                tableLengths[i] = getU32BE(pos + 12);
            }

            // the tables needed for outlines must be present and lie within the data
            headPos = getTable("head", 54);
            maxpPos = getTable("maxp", 6);
            locaPos = getTable("loca", 0);
            glyfPos = getTable("glyf", 0);
            // Without any one of the outline tables the font is rejected; head must be at least 54
            // bytes because indexToLocFormat is at 50.
            if (headPos < 0 || maxpPos < 0 || locaPos < 0 || glyfPos < 0) {
                return;
            }
            // These lengths bound the loca and glyf reads in readGlyph. seekTable cannot return -1
            // here, since getTable found both tables.
            locaLen = tableLengths[seekTable("loca")];
            glyfLen = tableLengths[seekTable("glyf")];

            // unitsPerEm is at head offset 18; a zero value is replaced by 1000.
            glyphBoxHeight = getU16BE(headPos + 18);
            if (glyphBoxHeight == 0f) {
                glyphBoxHeight = 1000;
            }
            // the low 32 bits of the 64-bit created date
            creationDate = getS32BE(headPos + 24);
            // indexToLocFormat: 0 selects short loca entries stored halved, and any other value
            // selects 32-bit entries (see readGlyph).
            locaFmt = getS16BE(headPos + 50);

            // numGlyphs is at maxp offset 4; a font with none is rejected.
            nGlyphs = getU16BE(maxpPos + 4);
            if (nGlyphs == 0) {
                return;
            }

            // the cmap subtables; a damaged cmap only leaves them out
            cmapPos = getTable("cmap", 4);
            if (cmapPos >= 0) {
                // The number of subtables is at cmap offset 2; 8-byte encoding records begin at 4,
                // each holding platformID, encodingID and a 32-bit offset from the cmap start.
                nSub = getU16BE(cmapPos + 2);
                cmapPlatforms = new int[nSub];
                cmapEncodings = new int[nSub];
                cmapOffsets = new int[nSub];
                try {
                    for (i = 0; i < nSub; ++i) {
                        pos = cmapPos + 4 + 8 * i;
                        cmapPlatforms[i] = getU16BE(pos);
                        cmapEncodings[i] = getU16BE(pos + 2);
                        cmapOffsets[i] = cmapPos + getU32BE(pos + 4);
                        // nCmaps advances only after a whole record is stored, so a bounds failure
                        // partway through keeps the earlier records and hides the rest.
                        nCmaps = i + 1;
                    }
                } catch (FoFiBoundsException e) {
                }
            }

            // One cache slot per glyph for loadGlyphPath, allocated before parsedOk is set.
            glyphPaths = new Path[nGlyphs];
            glyphPathLoaded = new boolean[nGlyphs];
            parsedOk = true;
        } catch (FoFiBoundsException e) {
            parsedOk = false;
        }
    }

    /**
     * Packs the four characters of tag big-endian into an int to match the stored tags, so "head"
     * becomes 0x68656164. Tags need exactly four characters, and the first matching entry wins.
     */
    private int seekTable(String tag) {
        int t, i;

        t = (tag.charAt(0) << 24) | (tag.charAt(1) << 16) | (tag.charAt(2) << 8) | tag.charAt(3);
        for (i = 0; i < nTables; ++i) {
            if (tableTags[i] == t) {
                return i;
            }
        }
        return -1;
    }

    // Returns the offset of the table, or -1 when it is missing, shorter than minLen or does not lie
    // within the data.
    private int getTable(String tag, int minLen) {
        int i;

        // The length check comes before the region check; a minLen of 0 only requires the table to
        // exist.
        if ((i = seekTable(tag)) < 0 || tableLengths[i] < minLen) {
            return -1;
        }
        try {
            checkRegion(tableOffsets[i], tableLengths[i]);
        } catch (FoFiBoundsException e) {
            return -1;
        }
        return tableOffsets[i];
    }

    /**
     * Fills nameToGID from post. The map is created first, so it is non-null on every return: a
     * missing table, one under the 32-byte header size, or a bounds failure that keeps the names
     * already added.
     */
    private void readPostTable() {
        int postPos, postEnd, fmt, n, i, j, k, pos;
        String[] names;
        int nNames;

        nameToGID = new Hashtable<String, Integer>();
        if ((postPos = getTable("post", 32)) < 0) {
            return;
        }
        postEnd = postPos + tableLengths[seekTable("post")];
        try {
            fmt = getU32BE(postPos);
            // The version is 16.16 fixed point: 0x00010000 is 1.0 and 0x00020000 is 2.0.
            if (fmt == 0x00010000) {
                // the glyphs are in the standard Macintosh order
                for (i = 0; i < 258 && i < nGlyphs; ++i) {
                    nameToGID.put(macGlyphNames[i], Integer.valueOf(i));
                }
            } else if (fmt == 0x00020000) {
                // numGlyphs is at offset 32, followed by that many 16-bit name indices and then
                // the length-prefixed strings.
                n = getU16BE(postPos + 32);
                // the Pascal strings follow the name index array
                names = new String[16];
                nNames = 0;
                pos = postPos + 34 + 2 * n;
                while (pos < postEnd) {
                    k = getU8(pos);
                    // A string running past the table end stops the scan; the strings before it
                    // are kept.
                    if (pos + 1 + k > postEnd) {
                        break;
                    }
                    if (nNames == names.length) {
                        String[] names2 = new String[2 * nNames];
                        System.arraycopy(names, 0, names2, 0, nNames);
                        names = names2;
                    }
                    names[nNames++] = getString(pos + 1, k);
                    pos += 1 + k;
                }
                for (i = 0; i < n && i < nGlyphs; ++i) {
                    j = getU16BE(postPos + 34 + 2 * i);
                    String name = null;
                    // Indices below 258 pick a standard name, and higher ones index the custom
                    // strings in order, so 260 is the third string. An index past the strings read
                    // gives no name.
                    if (j < 258) {
                        name = macGlyphNames[j];
                    } else if (j - 258 < nNames) {
                        name = names[j - 258];
                    }
                    // a name used twice keeps its first glyph
                    if (name != null && !nameToGID.containsKey(name)) {
                        nameToGID.put(name, Integer.valueOf(i));
                    }
                }
            }
            // format 3 has no glyph names
        } catch (FoFiBoundsException e) {
        }
    }

    // Appends the points and contours of glyph gid, in font units, to the current outline.
    // Composite glyphs read their components recursively, up to maxCompositeDepth levels.
    private void readGlyph(int gid, int depth) throws FoFiBoundsException {
        int off, nextOff, pos, n, i, j, k;
        int flag, repeat, ptsBase, contoursBase;
        int compFlags, compGID, arg1, arg2;
        float a, b, c, d, dx, dy, x, y;

        // The depth limit stops recursion through composites that refer to themselves or form a
        // cycle.
        if (gid < 0 || gid >= nGlyphs || depth > maxCompositeDepth) {
            return;
        }
        // Each glyph needs entries gid and gid+1, hence the +4 and +8 length checks. Short entries
        // hold half the offset, so an entry of 0x0100 means byte 512.
        if (locaFmt == 0) {
            if (2 * gid + 4 > locaLen) {
                return;
            }
            off = 2 * getU16BE(locaPos + 2 * gid);
            nextOff = 2 * getU16BE(locaPos + 2 * gid + 2);
        } else {
            if (4 * gid + 8 > locaLen) {
                return;
            }
            off = getS32BE(locaPos + 4 * gid);
            nextOff = getS32BE(locaPos + 4 * gid + 4);
        }
        // an empty glyph has no outline
        if (off < 0 || nextOff <= off || off >= glyfLen) {
            return;
        }
        pos = glyfPos + off;
        // The 10-byte glyph header holds the contour count and bounding box: a count of 0 or more
        // means a simple glyph, a negative one a composite.
        n = getS16BE(pos);

        if (n >= 0) {
            // simple glyph
            if (n == 0) {
                return;
            }
            // Composites call this repeatedly into the same buffers, so this glyph's points and
            // contours go after whatever is already there.
            ptsBase = nPts;
            contoursBase = nContours;
            int[] ends = new int[n];
            for (i = 0; i < n; ++i) {
                ends[i] = getU16BE(pos + 10 + 2 * i);
                // End indices that decrease throw, so the glyph is dropped instead of getting
                // contours that run backwards.
                if (i > 0 && ends[i] < ends[i - 1]) {
                    throw new FoFiBoundsException();
                }
            }
            // The last end index plus one is the point count; ends {3, 9} give 10 points in two
            // contours.
            int count = ends[n - 1] + 1;
            pos += 10 + 2 * n;
            // Skips instructionLength and the instruction bytes.
            pos += 2 + getU16BE(pos);

            // The buffers are grown before writing because growPoints and growContours copy only
            // the existing nPts and nContours entries.
            growPoints(nPts + count);
            growContours(nContours + n);
            byte[] flags = new byte[count];
            for (i = 0; i < count; ) {
                // Flag bit 0x08 means the next byte is a repeat count; it is cut off at count so
                // the flags never overrun the array.
                flag = getU8(pos++);
                flags[i++] = (byte) flag;
                if ((flag & 0x08) != 0) {
                    repeat = getU8(pos++);
                    for (j = 0; j < repeat && i < count; ++j) {
                        flags[i++] = (byte) flag;
                    }
                }
            }
            k = 0;
            for (i = 0; i < count; ++i) {
                flag = flags[i];
                // X values are deltas added up in k. With 0x02 set, one byte follows and 0x10 set
                // makes it positive. Without 0x02, 0x10 means the delta is 0, and otherwise a
                // signed 16-bit delta follows. Example: flags 0x12 then 0x02 with bytes 5 and 3
                // give x = 5, then 2.
                if ((flag & 0x02) != 0) {
                    if ((flag & 0x10) != 0) {
                        k += getU8(pos++);
                    } else {
                        k -= getU8(pos++);
                    }
                } else if ((flag & 0x10) == 0) {
                    k += getS16BE(pos);
                    pos += 2;
                }
                ptsX[ptsBase + i] = k;
            }
            k = 0;
            for (i = 0; i < count; ++i) {
                flag = flags[i];
                // Y deltas follow all the x data and use 0x04 and 0x20 the same way; bit 0x01
                // marks an on-curve point.
                if ((flag & 0x04) != 0) {
                    if ((flag & 0x20) != 0) {
                        k += getU8(pos++);
                    } else {
                        k -= getU8(pos++);
                    }
                } else if ((flag & 0x20) == 0) {
                    k += getS16BE(pos);
                    pos += 2;
                }
                ptsY[ptsBase + i] = k;
                ptsOn[ptsBase + i] = (flag & 0x01) != 0;
            }
            for (i = 0; i < n; ++i) {
                // End indices are made absolute by adding ptsBase, since convertToPath walks the
                // whole buffer.
                contourEnds[contoursBase + i] = ptsBase + ends[i];
            }
            nPts += count;
            nContours += n;
            return;
        }

        // composite glyph: each component's points are transformed and moved into place
        ptsBase = nPts;
        // Skips the 10-byte header; each component record starts with its flags and glyph index.
        pos += 10;
        do {
            compFlags = getU16BE(pos);
            compGID = getU16BE(pos + 2);
            pos += 4;
            // 0x0001 selects 16-bit arguments instead of bytes. 0x0002 makes them signed x/y
            // offsets; without it they are unsigned point numbers.
            if ((compFlags & 0x0001) != 0) { // ARG_1_AND_2_ARE_WORDS
                if ((compFlags & 0x0002) != 0) {
                    arg1 = getS16BE(pos);
                    arg2 = getS16BE(pos + 2);
                } else {
                    arg1 = getU16BE(pos);
                    arg2 = getU16BE(pos + 2);
                }
                pos += 4;
            } else {
                if ((compFlags & 0x0002) != 0) {
                    arg1 = getS8(pos);
                    arg2 = getS8(pos + 1);
                } else {
                    arg1 = getU8(pos);
                    arg2 = getU8(pos + 1);
                }
                pos += 2;
            }
            // The matrix is the identity unless a scale flag supplies F2Dot14 values, which are
            // divided by 16384: 16384 is 1.0, -16384 is -1.0 and 8192 is 0.5.
            a = d = 1;
            b = c = 0;
            if ((compFlags & 0x0008) != 0) { // WE_HAVE_A_SCALE
                a = d = getS16BE(pos) / 16384f;
                pos += 2;
            } else if ((compFlags & 0x0040) != 0) { // WE_HAVE_AN_X_AND_Y_SCALE
                a = getS16BE(pos) / 16384f;
                d = getS16BE(pos + 2) / 16384f;
                pos += 4;
            } else if ((compFlags & 0x0080) != 0) { // WE_HAVE_A_TWO_BY_TWO
                a = getS16BE(pos) / 16384f;
                b = getS16BE(pos + 2) / 16384f;
                c = getS16BE(pos + 4) / 16384f;
                d = getS16BE(pos + 6) / 16384f;
                pos += 8;
            }

            int compBase = nPts;
            // The component's points are appended from compBase, and only they are transformed
            // below.
            readGlyph(compGID, depth + 1);
            for (i = compBase; i < nPts; ++i) {
                x = ptsX[i];
                y = ptsY[i];
                // Maps (x, y) to (a*x + c*y, b*x + d*y), where b and c are the second and third
                // values of the two-by-two form.
                ptsX[i] = a * x + c * y;
                ptsY[i] = b * x + d * y;
            }
            if ((compFlags & 0x0002) != 0) { // ARGS_ARE_XY_VALUES
                dx = arg1;
                dy = arg2;
                // SCALED_COMPONENT_OFFSET without UNSCALED_COMPONENT_OFFSET: the offset is transformed too
                if ((compFlags & 0x0800) != 0 && (compFlags & 0x1000) == 0) {
                    x = dx;
                    y = dy;
                    dx = a * x + c * y;
                    dy = b * x + d * y;
                }
            } else {
                // point arg2 of the component is placed on point arg1 of the glyph so far
                if (ptsBase + arg1 >= compBase || compBase + arg2 >= nPts) {
                    // A point number outside its range fails the whole glyph.
                    throw new FoFiBoundsException();
                }
                dx = ptsX[ptsBase + arg1] - ptsX[compBase + arg2];
                dy = ptsY[ptsBase + arg1] - ptsY[compBase + arg2];
            }
            // The offset moves only this component's points; earlier components stay in place.
            for (i = compBase; i < nPts; ++i) {
                ptsX[i] += dx;
                ptsY[i] += dy;
            }
        } while ((compFlags & 0x0020) != 0); // MORE_COMPONENTS
    }

    // Builds the path of the current outline: quadratic B-splines, where two off-curve points in a
    // row imply the on-curve point midway between them. Returns null for an outline with no points.
    private Path convertToPath() {
        Path path;
        int i, j, k, first, last, cnt;
        float startX, startY, ctrlX, ctrlY, x, y;
        boolean hasCtrl;

        // Also the result when every glyph read along the way was empty.
        if (nPts == 0) {
            return null;
        }
        path = new Path();
        first = 0;
        for (i = 0; i < nContours; ++i) {
            last = contourEnds[i];
            // An empty contour, whose end equals the previous end, is skipped.
            if (last < first) {
                continue;
            }
            cnt = last - first + 1;
            // start on an on-curve point: the first, else the last, else the midpoint of the two
            if (ptsOn[first]) {
                startX = ptsX[first];
                startY = ptsY[first];
                j = first + 1;
                k = cnt - 1;
            } else if (ptsOn[last]) {
                startX = ptsX[last];
                startY = ptsY[last];
                j = first;
                k = cnt - 1;
            } else {
                startX = (ptsX[first] + ptsX[last]) / 2;
                startY = (ptsY[first] + ptsY[last]) / 2;
                j = first;
                k = cnt;
            }
            path.moveTo(startX, startY);
            hasCtrl = false;
            ctrlX = ctrlY = 0;
            // An off-curve point that follows another emits a curve to the midpoint of the two,
            // the implied on-curve point.
            for (; k > 0; --k, ++j) {
                x = ptsX[j];
                y = ptsY[j];
                if (ptsOn[j]) {
                    if (hasCtrl) {
                        path.quadTo(ctrlX, ctrlY, x, y);
                        hasCtrl = false;
                    } else {
                        path.lineTo(x, y);
                    }
                } else {
                    if (hasCtrl) {
                        path.quadTo(ctrlX, ctrlY, (ctrlX + x) / 2, (ctrlY + y) / 2);
                    }
                    ctrlX = x;
                    ctrlY = y;
                    hasCtrl = true;
                }
            }
            // A control point still pending closes the contour with a curve back to the start.
            if (hasCtrl) {
                path.quadTo(ctrlX, ctrlY, startX, startY);
            }
            path.close();
            // End indices are absolute buffer positions, so the next contour begins right after
            // this end.
            first = last + 1;
        }
        return path;
    }

    /**
     * Ensures room for size points, doubling from 64, and copies the nPts points already stored.
     */
    private void growPoints(int size) {
        if (ptsX == null || size > ptsX.length) {
            int newSize = Math.max(size, ptsX == null ? 64 : 2 * ptsX.length);
            float[] x2 = new float[newSize];
            float[] y2 = new float[newSize];
            boolean[] on2 = new boolean[newSize];
            if (ptsX != null) {
                System.arraycopy(ptsX, 0, x2, 0, nPts);
                System.arraycopy(ptsY, 0, y2, 0, nPts);
                System.arraycopy(ptsOn, 0, on2, 0, nPts);
            }
            ptsX = x2;
            ptsY = y2;
            ptsOn = on2;
        }
    }

    /**
     * Same growth rule as growPoints, starting from 8 and copying nContours ends.
     */
    private void growContours(int size) {
        if (contourEnds == null || size > contourEnds.length) {
            int[] ends2 = new int[Math.max(size, contourEnds == null ? 8 : 2 * contourEnds.length)];
            if (contourEnds != null) {
                System.arraycopy(contourEnds, 0, ends2, 0, nContours);
            }
            contourEnds = ends2;
        }
    }

    /**
     * Deepest component nesting readGlyph follows; any deeper component is skipped.
     */
    private static final int maxCompositeDepth = 16;

    private boolean parsedOk;
    private int nTables;
    /**
     * Parallel arrays with one entry per table directory entry.
     */
    private int[] tableTags;
    private int[] tableOffsets;
    private int[] tableLengths;
    private int locaPos;
    private int locaLen;
    private int locaFmt;
    private int glyfPos;
    private int glyfLen;
    private int nCmaps;
    /**
     * Sized from the cmap header, but only the first nCmaps entries are filled.
     */
    private int[] cmapPlatforms;
    private int[] cmapEncodings;
    private int[] cmapOffsets;
    /**
     * Null until the first mapNameToGID call; later lookups reuse it.
     */
    private Hashtable<String, Integer> nameToGID;

    // the outline being read by loadGlyphPath
    private float[] ptsX;
    private float[] ptsY;
    private boolean[] ptsOn;
    private int nPts;
    private int[] contourEnds;
    private int nContours;

    // the 258 glyph names of the standard Macintosh order (post table formats 1 and 2)
    private static final String[] macGlyphNames = {
        ".notdef", ".null", "nonmarkingreturn", "space", "exclam", "quotedbl",
        "numbersign", "dollar", "percent", "ampersand", "quotesingle", "parenleft",
        "parenright", "asterisk", "plus", "comma", "hyphen", "period",
        "slash", "zero", "one", "two", "three", "four",
        "five", "six", "seven", "eight", "nine", "colon",
        "semicolon", "less", "equal", "greater", "question", "at",
        "A", "B", "C", "D", "E", "F",
        "G", "H", "I", "J", "K", "L",
        "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X",
        "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum",
        "underscore", "grave", "a", "b", "c", "d",
        "e", "f", "g", "h", "i", "j",
        "k", "l", "m", "n", "o", "p",
        "q", "r", "s", "t", "u", "v",
        "w", "x", "y", "z", "braceleft", "bar",
        "braceright", "asciitilde", "Adieresis", "Aring", "Ccedilla", "Eacute",
        "Ntilde", "Odieresis", "Udieresis", "aacute", "agrave", "acircumflex",
        "adieresis", "atilde", "aring", "ccedilla", "eacute", "egrave",
        "ecircumflex", "edieresis", "iacute", "igrave", "icircumflex", "idieresis",
        "ntilde", "oacute", "ograve", "ocircumflex", "odieresis", "otilde",
        "uacute", "ugrave", "ucircumflex", "udieresis", "dagger", "degree",
        "cent", "sterling", "section", "bullet", "paragraph", "germandbls",
        "registered", "copyright", "trademark", "acute", "dieresis", "notequal",
        "AE", "Oslash", "infinity", "plusminus", "lessequal", "greaterequal",
        "yen", "mu", "partialdiff", "summation", "product", "pi",
        "integral", "ordfeminine", "ordmasculine", "Omega", "ae", "oslash",
        "questiondown", "exclamdown", "logicalnot", "radical", "florin", "approxequal",
        "Delta", "guillemotleft", "guillemotright", "ellipsis", "nonbreakingspace", "Agrave",
        "Atilde", "Otilde", "OE", "oe", "endash", "emdash",
        "quotedblleft", "quotedblright", "quoteleft", "quoteright", "divide", "lozenge",
        "ydieresis", "Ydieresis", "fraction", "currency", "guilsinglleft", "guilsinglright",
        "fi", "fl", "daggerdbl", "periodcentered", "quotesinglbase", "quotedblbase",
        "perthousand", "Acircumflex", "Ecircumflex", "Aacute", "Edieresis", "Egrave",
        "Iacute", "Icircumflex", "Idieresis", "Igrave", "Oacute", "Ocircumflex",
        "apple", "Ograve", "Uacute", "Ucircumflex", "Ugrave", "dotlessi",
        "circumflex", "tilde", "macron", "breve", "dotaccent", "ring",
        "cedilla", "hungarumlaut", "ogonek", "caron", "Lslash", "lslash",
        "Scaron", "scaron", "Zcaron", "zcaron", "brokenbar", "Eth",
        "eth", "Yacute", "yacute", "Thorn", "thorn", "minus",
        "multiply", "onesuperior", "twosuperior", "threesuperior", "onehalf", "onequarter",
        "threequarters", "franc", "Gbreve", "gbreve", "Idotaccent", "Scedilla",
        "scedilla", "Cacute", "cacute", "Ccaron", "ccaron", "dcroat"
    };
}
