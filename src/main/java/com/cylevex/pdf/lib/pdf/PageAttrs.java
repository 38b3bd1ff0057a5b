/*
 * Collects one page-tree node's page attributes, starting from the parent node's inheritable
 * values (media box, crop box, rotation, resources) or fixed defaults, then overriding them with
 * entries found in the node's own dictionary. Box arrays go through readBox, which scales
 * coordinates by 100 into integers and orders the corners. Missing bleed, trim and art boxes fall
 * back to the crop box, and every box is then clipped to the media box. Results are read back
 * through the package-private getters.
 */
package com.cylevex.pdf.lib.pdf;

/**
 * Represents the attributes from the page dictionary.
 */
class PageAttrs
{
    private PDFRectangle        mediaBox;
    private PDFRectangle        cropBox;
    /**
     * True only when a /CropBox came from this node or an inherited attrs object; when false,
     * cropBox ends up being the media box object itself.
     */
    private boolean             haveCropBox;
    private PDFRectangle        bleedBox;
    private PDFRectangle        trimBox;
    private PDFRectangle        artBox;
    private int                 rotate;
    private String              lastModified;
    private PDFDict             boxColorInfo;
    private PDFDict             group;
    private PDFStream           metadata;			
    private PDFDict             pieceInfo;
    private PDFDict             separationInfo;
    private PDFDict             resources;

    /**
     * Set only when the /Parent entry is stored as an indirect reference.
     */
    public PDFRef               parentRef;			 
    public String               tabs;  					
    public PDFRef               resourceRef;		 
    public boolean              inheritedResources;  
    /**
     * Starts at -1 for nodes built with a parent and at 0 otherwise, and changes only when
     * /StructParents is an Integer.
     */
    public int                  structParents;

    //----------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------
    PageAttrs(PageAttrs attrs, PDFDict dict)
    {
        PDFRectangle mbox,  cbox,  bbox,  tbox,  abox;
        Object  obj;

        // get attributes from parent page node
        if (attrs != null) {
            mediaBox = attrs.mediaBox;
            cropBox = attrs.cropBox;
            haveCropBox = attrs.haveCropBox;
            rotate = attrs.rotate;
            resources = attrs.resources;
            structParents = -1;
            // Resources taken from the parent count as inherited until this node supplies its own
            // /Resources dictionary.
            inheritedResources = true;
        } else {
            // set default attributes
            mediaBox = new PDFRectangle(0, 0, 61200, 79200);
            cropBox = new PDFRectangle();
            haveCropBox = false;
            rotate = 0;
            resources =  null;
        }

        // get attributes from this page node
        if ((mbox = readBox(dict, "/MediaBox"))!= null) {
            mediaBox = mbox;
        }
        if ((cbox = readBox(dict,"/CropBox")) != null) {
            cropBox = cbox;
            haveCropBox = true;
        } else if (haveCropBox) {
            // an inherited crop box is shared with the parent node, so clip a copy of it
            cropBox = new PDFRectangle(cropBox.x1, cropBox.y1, cropBox.x2, cropBox.y2);
        }
        // if there is no CropBox, set it to be the same as the MediaBox
        if (!haveCropBox) {
            // After this line cropBox and mediaBox are the same object.
            cropBox = mediaBox;
        }
        if ((bbox = readBox(dict, "/BleedBox")) != null) {
            bleedBox = bbox;
        } else {
            bleedBox = cropBox;
        }
        if ((tbox = readBox(dict,"/TrimBox")) != null) {
            trimBox = tbox;
        } else {
            trimBox = cropBox;
        }
        if ((abox = readBox(dict, "/ArtBox")) != null) {
            artBox = abox;
        } else {
            artBox = cropBox;
        }
        // Runs after all fallbacks are chosen, so every box, including inherited or shared ones,
        // is clipped against the final media box.
        cropBox.clipTo (mediaBox);
        bleedBox.clipTo(mediaBox);
        trimBox.clipTo (mediaBox);
        artBox.clipTo  (mediaBox);

        if ((obj = dict.lookup("/Rotate")) instanceof Integer) {
            rotate = ((Integer)obj).intValue();
        }
        // Normalizes by whole turns into 0..359: -90 becomes 270, and 450 becomes 90.
        while (rotate < 0) {
            rotate += 360;
        }
        while (rotate >= 360) {
            rotate -= 360;
        }
        if ((obj = dict.lookup("/LastModified")) instanceof String) {
            lastModified = (String)obj;
        }
        if ((obj = dict.lookup("/BoxColorInfo")) instanceof PDFDict) {
            boxColorInfo = (PDFDict)obj;
        }
        if ((obj = dict.lookup("/Group")) instanceof PDFDict) {
            group = (PDFDict)obj;
        }
        if ((obj = dict.lookup("/Metadata")) instanceof PDFStream) {
            metadata = (PDFStream)obj;
        }
        if ((obj = dict.lookup("/PieceInfo")) instanceof PDFDict) {
            pieceInfo = (PDFDict)obj;
        }
        if ((obj = dict.lookup("/SeparationInfo")) instanceof PDFDict) {
            separationInfo = (PDFDict)obj;
        }
        if ((obj = dict.lookup("/Resources")) instanceof PDFDict) {
            resources = (PDFDict)obj;
            inheritedResources = false;
            // Re-reads the entry with lookupNF; resourceRef is set only when that raw entry is a
            // PDFRef, so a directly embedded dictionary leaves it null.
            obj = dict.lookupNF("/Resources");
            if (obj instanceof PDFRef) {
                resourceRef = (PDFRef)obj;
            }
        }

        if ((obj = dict.lookupNF("/Parent")) instanceof PDFRef) {
            parentRef = (PDFRef)obj;
        }
        if ((obj = dict.lookup("/StructParents")) instanceof Integer) {
            structParents = ((Integer)obj).intValue();
        }
        // Only values beginning with a slash are kept; anything else leaves tabs null.
        if ((obj = dict.lookup("/Tabs")) instanceof String
                && ((String)obj).startsWith("/")) {     	   
            tabs = (String)obj;
        }
    }

    //----------------------------------------------------------------------
    // Read a 4-number array from <dict>, returning null if it is not
    // valid. Coordinates are scaled by 100 and normalized.
    //----------------------------------------------------------------------
    PDFRectangle readBox(PDFDict dict, String box_type)
    {
        Object   obj1,  obj2;
        PDFArray array;
        PDFRectangle rect = null;
        int       x1, y1, x2, y2, t;

        if(!((obj1 = dict.lookup(box_type)) instanceof PDFArray))
            return null;
        
        array = (PDFArray)obj1;
        // A length other than four, or any non-numeric element below, rejects the whole box, so
        // the caller keeps its inherited or fallback value.
        if(array.getLength() != 4)
            return null;
        
        if(!((obj2 = array.get(0)) instanceof Number))
            return null;
        // Scales by 100 and truncates toward zero through the int cast: 612.5 gives 61250, and
        // 0.005 gives 0.
        x1 = (int)(100.0*((Number)obj2).doubleValue());
        
        if(!((obj2 = array.get(1)) instanceof Number))
            return null;
        y1 = (int)(100.0*((Number)obj2).doubleValue());
        
        if(!((obj2 = array.get(2)) instanceof Number))
            return null;
        x2 = (int)(100.0*((Number)obj2).doubleValue());
        
        if(!((obj2 = array.get(3)) instanceof Number))
            return null;
        y2 = (int)(100.0*((Number)obj2).doubleValue());

        // Swaps corners so that x1 <= x2 and y1 <= y2: [100 200 0 0] yields (0, 0, 10000, 20000).
        if(x1 > x2) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if(y1 > y2) {
            t = y1;
            y1 = y2;
            y2 = t;
        }
        rect = new PDFRectangle(x1, y1, x2, y2);
        return rect;
    }

    //---Getter methods---
    //----------------------------------------------------------------------
    PDFRectangle getMediaBox() { return mediaBox; }
    /**
     * When no crop box was given, this returns the media box object itself, already clipped.
     */
    PDFRectangle getCropBox() { return cropBox; }
    /**
     * Reports whether a crop box was specified, not whether it differs from the media box.
     */
    boolean isCropped() { return haveCropBox; }
    PDFRectangle getBleedBox() { return bleedBox; } 
    PDFRectangle getTrimBox()  { return trimBox; }
    PDFRectangle getArtBox() { return artBox; }
    int getRotate() { return rotate; }
    String getLastModified() { return lastModified; } 
    PDFDict getBoxColorInfo() { return boxColorInfo; }
    PDFDict getGroup() { return group; }			
    PDFStream getMetadata() { return metadata; }	
    PDFDict getPieceInfo() { return pieceInfo; }
    PDFDict getSeparationInfo() { return separationInfo; }
    /**
     * May be the parent's dictionary; inheritedResources tells the two cases apart.
     */
    PDFDict getResourceDict() { return resources; }
}
