/*
 * Represents one page: it keeps the page's cross-reference table, number, inherited attributes and
 * the raw /Annots and /Contents entries. Box, rotation and resource getters delegate to the
 * attributes object. displaySlice computes the visible box with makeBox, draws the content stream
 * through a Gfx instance and then, when a renderer is attached, builds and draws the annotation
 * list. References in the stored entries are resolved through xref only when requested.
 */
package com.cylevex.pdf.lib.pdf;

public class Page {
    private XRef xref;
    private int num;
    private PageAttrs attrs;
    private Object annots; // PDFRef or PDFArray
    private Object contents; // PDFRef or PDFArray
    private Annots annotList;
    private PDFRef ref;
    
    static final int PAGEOBJSIZE = 1200;

    /**
     * Either entry may be absent (null), but a present value that is neither a reference nor an
     * array throws SyntaxException.
     */
    Page(XRef xref, int num, PDFRef ref, PDFDict dict, PageAttrs attrs) throws SyntaxException {
        this.xref = xref;
        this.num = num;
        this.ref = ref;
        this.attrs = attrs;

        annots = dict.lookupNF("/Annots");

        if (!(annots instanceof PDFRef) && !(annots instanceof PDFArray) && (annots != null)) {
            throw new SyntaxException("Page annotations object (page " + num + ") is wrong type");
        }

        contents = dict.lookupNF("/Contents");
        if (!(contents instanceof PDFRef) && !(contents instanceof PDFArray) && (contents != null)) {
            throw new SyntaxException("Page contents object (page " + num + ") is wrong type");
        }
    }

    public int getNum() {
        return num;
    }

    PDFRectangle getMediaBox() {
        return attrs.getMediaBox();
    }

    PDFRectangle getCropBox() {
        return attrs.getCropBox();
    }

    boolean isCropped() {
        return attrs.isCropped();
    }

    /**
     * Integer difference of the box edges; a media box from 0 to 612 in x gives 612.
     */
    int getMediaWidth() {
        return (attrs.getMediaBox().x2 - attrs.getMediaBox().x1);
    }

    int getMediaHeight() {
        return (attrs.getMediaBox().y2 - attrs.getMediaBox().y1);
    }

    int getCropWidth() {
        return (attrs.getCropBox().x2 - attrs.getCropBox().x1);
    }

    int getCropHeight() {
        return (attrs.getCropBox().y2 - attrs.getCropBox().y1);
    }

    PDFRectangle getBleedBox() {
        return attrs.getBleedBox();
    }

    PDFRectangle getTrimBox() {
        return attrs.getTrimBox();
    }

    PDFRectangle getArtBox() {
        return attrs.getArtBox();
    }

    public int getRotate() {
        return attrs.getRotate();
    }

    String getLastModified() {
        return attrs.getLastModified();
    }

    PDFDict getBoxColorInfo() {
        return attrs.getBoxColorInfo();
    }

    PDFDict getGroup() {
        return attrs.getGroup();
    }

    PDFStream getMetadata() {
        return attrs.getMetadata();
    }

    PDFDict getPieceInfo() {
        return attrs.getPieceInfo();
    }

    PDFDict getSeparationInfo() {
        return attrs.getSeparationInfo();
    }

    public PDFDict getResourceDict() {
        return attrs.getResourceDict();
    }

    PDFRef getResourceRef() {
        return attrs.resourceRef;
    }

    boolean inheritedResources() {
        return attrs.inheritedResources;
    }

    PDFRef getRef() { return ref; }

    PDFRef getParentRef() {
        return attrs.parentRef;
    }

    /**
     * A structParents value of -1 marks absence.
     */
    boolean hasStructParents() {
        return attrs.structParents != -1;
    }

    int getStructParents() {
        return attrs.structParents;
    }

    public String getTabs() { return attrs.tabs; }

    /**
     * A stored reference is fetched from xref on each call; an array or null is returned as is.
     */
    public Object getAnnots() {
        return ((annots instanceof PDFRef) ? xref.fetch((PDFRef)annots) : annots);
    }

    Object getAnnotsNF() {
        return annots;
    }

    /**
     * Later calls to getAnnots fetch through this reference instead of the previous value.
     */
    void setAnnotsRef(PDFRef rf) {
        annots = rf;
    }

    /**
     * Set only by displaySlice, so it is null before any display and after clearAnnotsList.
     */
    public Annots getAnnotsList() {
        return annotList;
    }

    public void clearAnnotsList() {
        annotList = null;
    }

    /**
     * Builds a new Links object on every call from the resolved annotations and the catalog's base
     * URI.
     */
    Links getLinks(Catalog docCat) {
        return new Links(getAnnots(), docCat.getBaseURI());
    }

    Object getContents() {
        return (contents instanceof PDFRef) ? xref.fetch((PDFRef) contents) : contents;
    }

    Object getContentsNF() {
        return contents;
    }

    void display(OutputDev out, int dpi, int vdpi, int rotate, boolean useMediaBox,
                 boolean crop, boolean printing, Catalog docCat) {
        // Slice values of -1 make makeBox use the whole page box.
        displaySlice(out, dpi, vdpi, rotate, useMediaBox, crop, -1, -1, -1, -1, printing, docCat);
    }

    void displaySlice(OutputDev out, int dpi, int vdpi, int rotate,
                      boolean useMediaBox, boolean crop,
                      int sliceX, int sliceY, int sliceW, int sliceH, 
                      boolean printing, Catalog docCat) {
        // The output device may decline the page, in which case nothing is drawn.
        if (!out.checkPageSlice(this, dpi, vdpi, rotate, useMediaBox, crop,
                                sliceX, sliceY, sliceW, sliceH,
                                printing, docCat)) {
            return;
        }

        // Adds the page's own rotation and folds a sum between -360 and 719 into 0..359; for
        // example 270 plus 180 gives 450, which becomes 90.
        int rot = rotate + getRotate();
        if (rot >= 360) {
            rot -= 360;
        } else if (rot < 0) {
            rot += 360;
        }

        PDFRectangle box = new PDFRectangle();
        boolean needCrop = makeBox(dpi, vdpi, rot, useMediaBox, out.upsideDown(),
                                   sliceX, sliceY, sliceW, sliceH, 
                                   box, crop);

        PDFRectangle cropBox = getCropBox();
        // The crop box is passed only when makeBox reports that cropping is still needed.
        Gfx gfx = new Gfx(xref, out, num, attrs.getResourceDict(),
                          dpi, vdpi, box, needCrop ? cropBox : null, rot);
        // Checked after setup so a cancelled render skips content and annotations.
        if (out.cancelled()) {
            return;
        }

        Object obj = contents;
        if (obj instanceof PDFRef) {
            obj = xref.fetch((PDFRef) obj);
        }
        if (obj != null) {
            // Saving and restoring around the content keeps its graphics state changes from
            // affecting annotation drawing.
            gfx.saveState();
            gfx.display(obj);
            gfx.restoreState();
        }

        // The annotation list is rebuilt on every display, and only when a renderer is attached
        // and page loading was not cancelled.
        if ((out.pdfRender != null) && !out.pdfRender.bLoadPageCancelled) {
            // draw annotations
            annotList = new Annots(xref, docCat, getAnnots());

            PDFDict acroForm = (docCat.getAcroForm() instanceof PDFDict) ? docCat.getAcroForm() : null;
            if(acroForm != null) {
                Object obj1 = acroForm.lookup("/NeedAppearances");
                if(obj1 instanceof Boolean) {
                    // Appearances are generated only when the form's /NeedAppearances entry is the
                    // boolean true, and before any annotation is drawn.
                    if((Boolean) obj1) {
                        annotList.generateAppearances(acroForm);
                    }
                }
            }

            if (annotList.getNumAnnots() > 0) {
                for (int i = 0; i < annotList.getNumAnnots(); i++) {
                    annotList.getAnnot(i).draw(gfx, printing);
                }

                // The output is dumped only when at least one annotation was drawn.
                out.dump();
            }
        }

        gfx.done();
    }

    /**
     * Fills box with the page region to render in points and returns whether cropping is still
     * needed. With a slice, pixel offsets become points by multiplying by 72 and dividing by the
     * DPI, measured from the edge that the rotation and upsideDown select. Example: rotation 0,
     * base x1 0, sliceX 100, sliceW 200 at 144 DPI gives x1 50 and x2 150.
     */
    boolean makeBox(int hDPI, int vDPI, int rotate, boolean useMediaBox,
                    boolean upsideDown,
                    int sliceX, int sliceY, int sliceW, int sliceH,
                    PDFRectangle box, boolean crop) {
        PDFRectangle mediaBox = getMediaBox();
        PDFRectangle cropBox = getCropBox();
        if (sliceW >= 0 && sliceH >= 0) {
            PDFRectangle baseBox = useMediaBox ? mediaBox : cropBox;
            // For 90 and 270 degrees the axes swap: the slice's vertical values set x with vDPI
            // and its horizontal values set y with hDPI.
            if (rotate == 90) {
                if (upsideDown) {
                    box.x1 = baseBox.x1 + (sliceY * 72 / vDPI);
                    box.x2 = baseBox.x1 + ((sliceY + sliceH) * 72 / vDPI);
                } else {
                    box.x1 = baseBox.x2 - ((sliceY + sliceH) * 72 / vDPI);
                    box.x2 = baseBox.x2 - (sliceY * 72 / vDPI);
                }
                box.y1 = baseBox.y1 + (sliceX * 72 / hDPI);
                box.y2 = baseBox.y1 + ((sliceX + sliceW) * 72 / hDPI);
            } else if (rotate == 180) {
                box.x1 = baseBox.x2 - ((sliceX + sliceW) * 72 / hDPI);
                box.x2 = baseBox.x2 - (sliceX * 72 / hDPI);
                if (upsideDown) {
                    box.y1 = baseBox.y1 + (sliceY * 72 / vDPI);
                    box.y2 = baseBox.y1 + ((sliceY + sliceH) * 72 / vDPI);
                } else {
                    box.y1 = baseBox.y2 - ((sliceY + sliceH) * 72 / vDPI);
                    box.y2 = baseBox.y2 - (sliceY * 72 / vDPI);
                }
            } else if (rotate == 270) {
                if (upsideDown) {
                    box.x1 = baseBox.x2 - ((sliceY + sliceH) * 72 / vDPI);
                    box.x2 = baseBox.x2 - (sliceY * 72 / vDPI);
                } else {
                    box.x1 = baseBox.x1 + (sliceY * 72 / vDPI);
                    box.x2 = baseBox.x1 + ((sliceY + sliceH) * 72 / vDPI);
                }
                box.y1 = baseBox.y2 - ((sliceX + sliceW) * 72 / hDPI);
                box.y2 = baseBox.y2 - (sliceX * 72 / hDPI);
            } else {
                box.x1 = baseBox.x1 + (sliceX * 72 / hDPI);
                box.x2 = baseBox.x1 + ((sliceX + sliceW) * 72 / hDPI);
                if (upsideDown) {
                    box.y1 = baseBox.y2 - ((sliceY + sliceH) * 72 / vDPI);
                    box.y2 = baseBox.y2 - (sliceY * 72 / vDPI);
                } else {
                    box.y1 = baseBox.y1 + (sliceY * 72 / vDPI);
                    box.y2 = baseBox.y1 + ((sliceY + sliceH) * 72 / vDPI);
                }
            }
        } else {
            // Without a slice the whole chosen box is copied; using the crop box clears crop,
            // since the region already matches it.
            if (useMediaBox) {
                box.x1 = mediaBox.x1;
                box.y1 = mediaBox.y1;
                box.x2 = mediaBox.x2;
                box.y2 = mediaBox.y2;
            } else {
                box.x1 = cropBox.x1;
                box.y1 = cropBox.y1;
                box.x2 = cropBox.x2;
                box.y2 = cropBox.y2;
                crop = false;
            }
        }
        return crop;
    }

    void processLinks(OutputDev out, Catalog catalog) {

        // Each link found in the page's annotations is handed to the output device with the
        // catalog.
        Links links = getLinks(catalog);
        for (int i = 0; i < links.getNumLinks(); i++) {
            out.processLink(links.getLink(i), catalog);
        }
    }

    /**
     * Rotation is normalized as in displaySlice, a GfxState is built for the chosen box, and its
     * six CTM entries are copied into a new array for the caller.
     */
    int[] getDefaultCTM(int hDPI, int vDPI, int rotate, boolean useMediaBox, 
                        boolean upsideDown) {
        int[] ctm = new int[6];
        int rot = rotate + getRotate();
        if (rot >= 360) {
            rot -= 360;
        } else if (rot < 0) {
            rot += 360;
        }
        GfxState state = new GfxState(hDPI, vDPI, useMediaBox ? getMediaBox() : getCropBox(), 
                                      rot, upsideDown);
        for (int k = 0; k < 6; ++k) {
            ctm[k] = state.getCTM()[k];
        }
        return ctm;
    }
}
