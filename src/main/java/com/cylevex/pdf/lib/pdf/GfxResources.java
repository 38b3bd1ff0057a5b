/*
 * Wraps one level of a PDF resource dictionary and links to the enclosing level through next. Each
 * lookup walks from this level outward and returns the first match. The constructor extracts the
 * font, XObject, colour space, pattern, shading and ExtGState entries, building a GfxFontDict for
 * fonts, and leaves any missing or non-dictionary entry null. Indirect XObjects and ExtGStates are
 * fetched through xref and kept in its object cache by object number, and indirect colour spaces
 * are cached after parsing. Device gray, RGB and CMYK spaces parsed by name are shared within each
 * instance.
 */
package com.cylevex.pdf.lib.pdf;

class GfxResources {
    private XRef xref; // xref table for current document
    private GfxFontDict fonts; // font dictionary
    private PDFDict xObjDict; // XObject dictionary
    private PDFDict colorSpaceDict; // color space dictionary
    private PDFDict patternDict; // pattern dictionary
    private PDFDict shadingDict; // shading dictionary
    private PDFDict gStateDict; // extended graphics state dictionary
    private GfxResources next; // next resources in stack
    private GfxDeviceGrayColorSpace deviceGrayColorSpace; // single DeviceGray Cached instance
    private GfxDeviceRGBColorSpace deviceRGBColorSpace; // single DeviceRGB Cached instance
    private GfxDeviceCMYKColorSpace deviceCMYKColorSpace; // single DeviceCMYK Cached instance
    /**
     * Set when this level's own XObject dictionary has 50 or more entries; the levels in next are
     * not counted.
     */
    private boolean bNoImages;

    GfxResources(XRef xrefA, PDFDict resDict, GfxResources nextA,
                 OutputDev out, int progress, int maxProgress) {
        xref = xrefA;
        fonts = null;
        xObjDict = null;
        colorSpaceDict = null;
        patternDict = null;
        shadingDict = null;
        gStateDict = null;
        bNoImages = false;

        if (resDict != null) {
            // Nothing is reported when there is no output device or maxProgress is not positive.
            if (out != null && maxProgress > 0)
                out.updateProgress(6, progress + 3);

            // lookupNF keeps the reference so GfxFontDict receives the font dictionary's PDFRef; a
            // direct dictionary passes null instead. The progress handed on is capped, so progress
            // 9 with maximum 10 gives 10.
            Object fontEntryValue = resDict.lookupNF("/Font");
            if (fontEntryValue instanceof PDFRef) {
                Object fontDictEntryValue = xref.fetch((PDFRef) fontEntryValue);
                if (fontDictEntryValue instanceof PDFDict) {
                    fonts = new GfxFontDict(xref, (PDFRef) fontEntryValue, (PDFDict) fontDictEntryValue,
                            out, Math.min(progress + 3, maxProgress), maxProgress);
                }
            }
            else if (fontEntryValue instanceof PDFDict) {
                fonts = new GfxFontDict(xref, null, (PDFDict) fontEntryValue,
                        out, Math.min(progress + 3, maxProgress), maxProgress);
            }

            Object xObjEntryValue;

            // These entries use lookup, which resolves references; only dictionary values are
            // kept.
            xObjEntryValue = resDict.lookup("/XObject");
            if (xObjEntryValue instanceof PDFDict) {
                xObjDict = (PDFDict) xObjEntryValue;

                if (xObjDict.size() >= 50)
                    bNoImages = true;
            }

            xObjEntryValue = resDict.lookup("/ColorSpace");
            if (xObjEntryValue instanceof PDFDict)
                colorSpaceDict = (PDFDict) xObjEntryValue;

            xObjEntryValue = resDict.lookup("/Pattern");
            if (xObjEntryValue instanceof PDFDict)
                patternDict = (PDFDict) xObjEntryValue;

            xObjEntryValue = resDict.lookup("/Shading");
            if (xObjEntryValue instanceof PDFDict)
                shadingDict = (PDFDict) xObjEntryValue;

            xObjEntryValue = resDict.lookup("/ExtGState");
            if (xObjEntryValue instanceof PDFDict)
                gStateDict = (PDFDict) xObjEntryValue;
        }

        next = nextA;
    }

    GfxFont lookupFont(String name) {
        // The first level whose font dictionary has the name wins; the error is logged only after
        // every level misses.
        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.fonts != null) {
                GfxFont font;
                if ((font = resPtr.fonts.lookup(name)) != null)
                    return font;
            }
        }

        PDFError.error(-1, "Unknown font tag '" + name + '\'');
        return null;
    }

    Object lookupXObject(String name) {
        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.xObjDict != null) {
                // Only indirect references produce a result; a direct value at some level is
                // skipped and the search continues outward. If no level holds a reference, the
                // search ends in the error below.
                Object value = resPtr.xObjDict.lookupNF(name);
                if (value instanceof PDFRef) {
                    Object fetchedObj;
                    Object imageObj;

                    // fetched objects are cached by object number
                    if ((imageObj = xref.objCacheGet(((PDFRef) value).getNum())) != null) {
                        return imageObj;
                    }
                    else {
                        fetchedObj = xref.fetch((PDFRef) value);
                        xref.objCachePut(((PDFRef) value).getNum(), fetchedObj);
                        return fetchedObj;
                    }
                }
            }
        }
        PDFError.error(-1, "XObject '" + name + "' is unknown");
        return null;
    }

    /**
     * Returns the raw entry, whether a reference or a direct value, with no fetch and no caching.
     */
    Object lookupXObjectNF(String name) {
        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.xObjDict != null) {
                Object o;
                if ((o = resPtr.xObjDict.lookupNF(name)) != null)
                    return o;
            }
        }

        PDFError.error(-1, "XObject '" + name + "' is unknown");
        return null;
    }

    /**
     * Unlike the font and XObject lookups, a miss logs nothing; callers must handle null.
     */
    Object lookupColorSpace(String name) {
        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.colorSpaceDict != null) {
                Object obj;
                if ((obj = resPtr.colorSpaceDict.lookup(name)) != null)
                    return obj;
            }
        }

        return null;
    }

    Object lookupColorSpaceNF(String name) {
        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.colorSpaceDict != null) {
                Object obj;
                if ((obj = resPtr.colorSpaceDict.lookupNF(name)) != null)
                    return obj;
            }
        }

        return null;
    }

    /**
     * The cache is consulted only when some level has a colour space dictionary, and the loop
     * stops at the first level where a space is found or parsed. A failed parse is never cached,
     * so each call retries it. When no level has the dictionary, or nothing parsed, the fallback
     * parses directly without caching.
     */
    GfxColorSpace getColorSpaceViaRefCache(PDFRef colorSpaceRef) {
        GfxColorSpace colorSpace = null;

        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.colorSpaceDict != null) {
                // Any object cached under this number is assumed to be a colour space.
                if ((colorSpace = (GfxColorSpace) xref.objCacheGet(colorSpaceRef.getNum())) == null) {
                    colorSpace = GfxColorSpace.parse(xref.fetch(colorSpaceRef));

                    if (colorSpace != null)
                        xref.objCachePut(colorSpaceRef.getNum(), colorSpace);
                }

                if (colorSpace != null)
                    break;
            }
        }

        if (colorSpace == null)
            colorSpace = GfxColorSpace.parse(xref.fetch(colorSpaceRef));

        return colorSpace;
    }

    /**
     * Parses on every call, then swaps in the first device space of the same kind seen by this
     * instance, so repeated device spaces share one object. Other kinds are returned exactly as
     * parsed.
     */
    GfxColorSpace getColorSpaceViaNameCache(Object cachedObj) {
        GfxColorSpace colorSpace = GfxColorSpace.parse(cachedObj);

        if (colorSpace instanceof GfxDeviceGrayColorSpace) {
            if (deviceGrayColorSpace == null) // Check whether to create the instance
                deviceGrayColorSpace = (GfxDeviceGrayColorSpace) colorSpace;
            else // Instance already exists then use it
                colorSpace = deviceGrayColorSpace;
        }
        else if (colorSpace instanceof GfxDeviceRGBColorSpace) {
            if (deviceRGBColorSpace == null) // As above
                deviceRGBColorSpace = (GfxDeviceRGBColorSpace) colorSpace;
            else
                colorSpace = deviceRGBColorSpace;
        }
        else if (colorSpace instanceof GfxDeviceCMYKColorSpace) {
            if (deviceCMYKColorSpace == null) // As above
                deviceCMYKColorSpace = (GfxDeviceCMYKColorSpace) colorSpace;
            else
                colorSpace = deviceCMYKColorSpace;
        }

        return colorSpace;
    }

    GfxPattern lookupPattern(String name) {
        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.patternDict != null) {
                Object obj;
                // The first level containing the name decides the result, even if GfxPattern.parse
                // then returns null; nothing is cached. lookupShading below works the same way.
                if ((obj = resPtr.patternDict.lookup(name)) != null)
                    return GfxPattern.parse(obj);
            }
        }

        PDFError.error(-1, "Unknown pattern '" + name + '\'');
        return null;
    }

    GfxShading lookupShading(String name) {
        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.shadingDict != null) {
                Object obj;
                if ((obj = resPtr.shadingDict.lookup(name)) != null)
                    return GfxShading.parse(obj);
            }
        }

        PDFError.error(-1, "Unknown shading '" + name + '\'');
        return null;
    }

    /**
     * The search returns the entry from the first level whose ExtGState dictionary has the name,
     * and raises an error when no level has it.
     */
    Object lookupGState(String name) {
        Object value;

        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.gStateDict != null) {
                value = resPtr.gStateDict.lookupNF(name);

                // Indirect entries are cached by object number exactly as in lookupXObject.
                if (value instanceof PDFRef) {
                    Object fetchedObj;
                    Object stateObj;

                    // fetched objects are cached by object number
                    if ((stateObj = xref.objCacheGet(((PDFRef) value).getNum())) != null) {
                        return stateObj;
                    }
                    else {
                        fetchedObj = xref.fetch((PDFRef) value);
                        xref.objCachePut(((PDFRef) value).getNum(), fetchedObj);
                        return fetchedObj;
                    }
                }
                // A direct value is returned as stored; a null value lets the search continue at
                // the next level.
                if (value != null)
                    return value;
            }
        }
        PDFError.error(-1, "ExtGState '" + name + "' is unknown");
        return null;
    }

    GfxResources getNext() {
        return next;
    }

    /**
     * Sums the entry counts of every level, so a name defined at several levels is counted once
     * per level.
     */
    int getXObjectDictSize() {
        int totalSize = 0;

        for (GfxResources resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.xObjDict != null)
                totalSize += resPtr.xObjDict.size();
        }

        return totalSize;
    }

    /**
     * Reflects only this level's XObject count, as set in the constructor.
     */
    boolean showImages() {
        return (bNoImages == false);
    }

}
