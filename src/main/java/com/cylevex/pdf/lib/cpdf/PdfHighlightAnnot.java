/*
 * Represents a highlight text-markup annotation, drawn as filled shapes whose ends bulge outward
 * by a quarter of the line thickness and saved to PDF as a chain of three appearance objects.
 * Screen drawing goes through getDevRect, which caches the device-space union of the quad points,
 * and createRenderObjs, which builds one curved path per highlighted rect. For saving,
 * writeSubObject dispatches on the object number to the outer form, the inner transparency-group
 * form, or the content stream from createAppearanceStream. The outer form draws the inner form,
 * and the inner form draws that stream. setDirty drops the form references before the superclass
 * dirty handling runs.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;

import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Vector;

class PdfHighlightAnnot extends PdfTextMarkupAnnot {

	/**
	 * Inner form content: draws the XObject named /Form, which writeAppearanceRRForm maps to the
	 * appearance stream reference.
	 */
	protected static String HIGHLIGHT_APPEARANCE_RRFORM = "/Form Do\n";
	
	/**
	 * Outer form content: applies ExtGState /R0 (Multiply blend, declared in writeAppearanceForm),
	 * then draws /RRForm.
	 */
	protected static String HIGHLIGHT_APPEARANCE_FORM = 
	"/R0 gs\n" +			// set graphic state
	"/RRForm Do\n";

	// ---------------------------------------------------------------
	protected PdfHighlightAnnot(int page, String text,
			Vector quadPoints, Vector<Integer> wModes, int id, int flags,
  			String name, int value, float pdfVersion,
  			PdfAnnotList annotList) {
    super(page, text, quadPoints, wModes, id, flags, name, value,
    			pdfVersion, annotList);
	}

	// ---------------------------------------------------------------
  protected PdfHighlightAnnot(
      int page, PDFDict dict, PDFRef ref, int id, int flags,
      PdfAnnotList annotList) throws Exception {
    super(page, dict, ref, id, flags, annotList);
    // Stores the same value that getType reports, for annotations read from an existing
    // dictionary.
    type = 2;
  }
  
	// ---------------------------------------------------------------
  public void setDirty(boolean complete) {
  	// Drops the form object references before the superclass dirty handling runs.
  	appearanceRefs.removeFormObjectRefs();
    super.setDirty(complete);
  }

  protected int getType(int subType) { return 2; }
  protected int getSubtype(int type) { return 9; }
  protected String getSubtypeName() { return "Highlight"; }

	/**
	 * Computes the inclusive bounding box of all quad points in user space, converts it to device
	 * space and caches it through assignDevRect; the superclass getter then returns the cached
	 * rect. Example: quads (10,20,30,5) and (12,26,28,5) give left 10, top 20, right 40 and bottom
	 * 31, so the user rect is (10,20,31,12).
	 */
	public XYRect getDevRect() {
		if (!hasDevRect()) {
			// Without a page transform nothing can be converted, so an empty rect is returned and
			// nothing is cached, letting a later call try again.
			if (!annotList.getPdfRender().hasCTM(pageNum)) return new XYRect();
			int left = Integer.MAX_VALUE;
			int top = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			int bottom = Integer.MIN_VALUE;
			Vector quadPoints = getQuadPoints();
			int n = quadPoints.size();
			for (int i = 0; i < n; i++) {
				XYRect rect = (XYRect) quadPoints.elementAt(i);
				if (left > rect.x) left = rect.x;
				if (top > rect.y) top = rect.y;
				if (right < rect.x + rect.width) right = rect.x + rect.width;
				if (bottom < rect.y + rect.height) bottom = rect.y + rect.height;
				}
			// The +1 makes the right and bottom edges inclusive.
			XYRect userRect = new XYRect(left, top, right - left + 1, bottom - top + 1);
			XYRect devRect = userToDevRect(userRect);
			assignDevRect(devRect);
			}
		return super.getDevRect();
		}

	// Expands the full device rect by the curved highlight margins
	// prior to conversion to the user rect.
	protected XYRect devToUserRect(XYRect devRect) {
		// Only the full annotation rect gets the extra curve margin; any other device rect
		// converts unchanged.
		if (devRect.equals(getDevRect())) {
			XYRect expanded = expandDevRect(devRect);
			return super.devToUserRect(expanded);
		  }
		return super.devToUserRect(devRect);
	  }
	
  /**
   * Grows the rect by a quarter of the thickest line, matching where the curved ends bulge.
   * Horizontal lines (any mode other than 1) widen it on the left and right by the largest height
   * / 4. Vertical lines (mode 1) extend it on the top and bottom by the largest width / 4.
   * Example: horizontal rects 20 and 12 high give dx 5, so the width grows by 10.
   */
  protected XYRect expandDevRect(XYRect devRect) {
	  Vector devRects = getDevRects();
	  int n = devRects.size();
	  int minWidth = Integer.MIN_VALUE;
	  int minHeight = Integer.MIN_VALUE;
	  int w, h, dx, dy;
	  w = h = 0;
	  int expandFlags = 0;
	  for (int i = 0; i < n; i++) {
		  XYRect rect = (XYRect) devRects.elementAt(i);
		  // Without a mode list, every rect counts as horizontal.
		  int wMode = (wModes == null ? 0 : 
		  	  ((Integer) wModes.elementAt(i)).intValue());
		  if (wMode == 1) {
			  w = rect.width;
			  expandFlags |= 2;
		  }
		  else {
			  h = rect.height;
			  expandFlags |= 1;
		  }
		  // These track the largest width and height seen so far.
		  if (minWidth < w) { minWidth = w; }
		  if (minHeight < h) { minHeight = h; }
	  }
	  dx = 0;
	  dy = 0;
	  // Each expansion applies only if a line of that orientation exists.
	  if ((expandFlags & 1) != 0) { dx = minHeight / 4; }
	  if ((expandFlags & 2) != 0) { dy = minWidth / 4; }
	  XYRect expanded = new XYRect(
		  devRect.x - dx, devRect.y - dy, 
		  devRect.width + 2*dx, devRect.height + 2*dy);
    return expanded;
  }

  /**
   * Builds one filled path for the highlight rect clipToRect, with hiID selecting its writing mode
   * from wModes. Print output always uses the horizontal shape.
   */
  public Vector<RenderObj> createRenderObjs(
      XYRect clipToRect, int hiID, boolean forPrint) {
    Vector renderObjs = new Vector();
    XYRect r1 = clipToRect;
    
    float left = r1.x; 
    float top = r1.y; 
    // Right and bottom are the last covered unit, hence the -1.
    float right = r1.x + r1.width - 1; 
    float bottom = r1.y + r1.height - 1;
    Path path = new Path();
    
    int w = 1;
  	boolean horizontal = true;
  	if (!forPrint && wModes != null) {
  	  Integer wMode = (Integer) wModes.elementAt(hiID);
  		horizontal = (wMode.intValue() == 0);
  	  }
  	
  	XYRect clipBox;
  	if (horizontal || forPrint) {
  		// Example: a rect 20 high gives expandBy 5, so the left and right ends bulge 5 units
  		// outward and the clip box is enlarged to contain them.
  		int expandBy = r1.height/4;
  		int expandBy_2 = r1.height/4;
  		clipBox = createClipBox(
  				r1.x - expandBy, r1.y - expandBy_2, 
  				r1.x + r1.width + 2*expandBy, r1.y + r1.height + 2*expandBy_2,
  				w/2f);

      // The top and bottom edges are straight; each side is a cubic whose control points sit
      // expandBy outside that edge.
      path.moveTo(left, top);           // 4 corners
      path.lineTo(right, top);
      path.cubicTo(right + expandBy, top + expandBy_2, 
    		  right + expandBy, bottom - expandBy_2, right, bottom);
      path.lineTo(left, bottom);
      path.cubicTo(left - expandBy, bottom - expandBy_2, 
    		  left - expandBy, top + expandBy_2, left, top);
  		}
  	else {
  		int expandBy = r1.width/4;
  		int expandBy_2 = r1.width/4;
  		clipBox = createClipBox(
  				r1.x - expandBy, r1.y - expandBy_2, 
  				r1.x + r1.width + 2*expandBy, r1.y + r1.height + 2*expandBy_2,
  				w/2f);

      // The left and right edges are straight; the top and bottom are cubics whose control points
      // sit expandBy_2 outside that edge.
      path.moveTo(left, top);           // 4 corners
      path.cubicTo(left+expandBy, top-expandBy_2, 
    		  right - expandBy, top-expandBy_2, right, top);
      path.lineTo(right, bottom);
      path.cubicTo(right-expandBy, bottom+expandBy_2, 
    	  left+expandBy, bottom+expandBy_2, left, bottom);
      path.lineTo(left, top);          // and back to start 
  		}
    path.close();
    PathObj renderObj = new PathObj(clipBox, color.intValue(), w, path, 
      1, 8, null, null, null);
    
    // Full opacity keeps blend mode 1. Any other opacity sets a fractional fill opacity and
    // switches to blend mode 0; for example, 40 becomes 0.4.
    renderObj.setBlendMode(1);
    if (opacity != 100) {
      renderObj.setFillOpacity((double) opacity / 100);
      renderObj.setBlendMode(0);
    	}
    
    renderObjs.addElement(renderObj);
    DebugPathObj.addClipBox(renderObjs, clipBox);
    return renderObjs;
  }

	// ---------------------------------------------------------------
  public byte[] writeSubObject(int objNum) throws Exception {
		// Object numbers map as follows: the stream reference gives the drawing content, 0 gives
		// the outer form and 1 gives the inner form. Forms are written only while bit 1 of state
		// is set; every other case yields an empty array.
		if (appearanceRefs.isStreamRef(objNum)) {
	    return writeAppearanceStream(getUserRect());
			}
		if ((state & 1) != 0) {
			if (objNum == 0) return writeAppearanceForm().getBytes();
			else if (objNum == 1) return writeAppearanceRRForm().getBytes();
	    }
		return new byte[0];
		}

  /**
   * Writes the outer form object. Its /R0 graphics state uses Multiply blending with /AIS false,
   * and its content draws the inner form through that state.
   */
  public String writeAppearanceForm() {
    StringBuffer apForm = new StringBuffer();
    PDFRef ref = appearanceRefs.getRootRef();
  	apForm.append(ref.getNum());
  	apForm.append(' ');
  	apForm.append(ref.getGen());
  	apForm.append(" obj\n");
  	apForm.append("<<");
  	apForm.append("/Type/XObject");
  	apForm.append("/Subtype/Form");
  	apForm.append("/FormType 1");
  	apForm.append("/Matrix[1.0 0.0 0.0 1.0 0.0 0.0]");	
  	apForm.append("/Resources");
  	  apForm.append("<<");
  	  apForm.append("/XObject");
  	    apForm.append("<<");
  	    apForm.append("/RRForm "); apForm.append(appearanceRefs.getRRFormRef()); 
  	    apForm.append(">>");
  	  apForm.append("/ProcSet[/PDF]");
  	  apForm.append("/ExtGState");
  	    apForm.append("<<");
  	    apForm.append("/R0");
			    apForm.append("<<");
			    apForm.append("/BM/Multiply");
			    apForm.append("/AIS false");
			    apForm.append("/Type/ExtGState");
			  apForm.append(">>");
  	    apForm.append(">>");
  	apForm.append(">>");
  	XYRect userRect = getUserRect();
    userRect.x = 0; userRect.y = 0;	// form has local coords
    writeRect(apForm, "/BBox", userRect);
  	apForm.append("/Length ");
    // The length leaves out the content's trailing newline, which serves as the end-of-line before
    // endstream.
    apForm.append(HIGHLIGHT_APPEARANCE_FORM.length() - 1);
    apForm.append(">>");
    apForm.append("stream\n");
    apForm.append(HIGHLIGHT_APPEARANCE_FORM);
    apForm.append("endstream\n");
    apForm.append("endobj\n");
    return apForm.toString();
  }
  
  /**
   * Writes the inner form, a transparency group whose only content draws the appearance stream.
   * Because it is a group, the stream's shapes are composited together before the outer form's
   * Multiply blend applies.
   */
  public String writeAppearanceRRForm() {
    StringBuffer apRRForm = new StringBuffer();
    PDFRef ref = appearanceRefs.getRRFormRef();
  	apRRForm.append(ref.getNum());
  	apRRForm.append(' ');
  	apRRForm.append(ref.getGen());
  	apRRForm.append(" obj\n");
  	apRRForm.append("<<");
  	apRRForm.append("/Type/XObject");
  	apRRForm.append("/Subtype/Form");
  	apRRForm.append("/FormType 1");
  	apRRForm.append("/Matrix[1.0 0.0 0.0 1.0 0.0 0.0]");	
  	apRRForm.append("/Group");
  	  apRRForm.append("<<");
  	  apRRForm.append("/S/Transparency");
  	  apRRForm.append(">>");
  	apRRForm.append("/Resources");
  	  apRRForm.append("<<");
  	  apRRForm.append("/XObject");
  	    apRRForm.append("<<");
  	    apRRForm.append("/Form "); apRRForm.append(appearanceRefs.getStreamRef()); 
  	    apRRForm.append(">>");
  	  apRRForm.append("/ProcSet[/PDF]");
  	apRRForm.append(">>");
  	XYRect userRect = getUserRect();
    userRect.x = 0; userRect.y = 0;	// RRForm has local coords
    writeRect(apRRForm, "/BBox", userRect);
  	apRRForm.append("/Length ");
    // The same length rule applies as for the outer form.
    apRRForm.append(HIGHLIGHT_APPEARANCE_RRFORM.length() - 1);
    apRRForm.append(">>");
    apRRForm.append("stream\n");
    apRRForm.append(HIGHLIGHT_APPEARANCE_RRFORM);
    apRRForm.append("endstream\n");
    apRRForm.append("endobj\n");
    return apRRForm.toString();
  }

	/**
	 * Emits the content stream: the fill colour if it is valid, a line width, then one filled
	 * shape per quad point whose ends bulge by a quarter of the line thickness.
	 */
	protected String createAppearanceStream() {
		StringBuffer buf = new StringBuffer();
		// True when no mode list exists; every quad then starts from mode 0 before getTextBaseline
		// maps it.
		boolean multipleModes = wModes == null;
		Vector quadPoints = getQuadPoints();
		int n = quadPoints.size();
		if (color.isValid()) {
			buf.append(color.toString()); buf.append(" rg\n");			
			}
		buf.append("0.9568");	buf.append(" w\n");
		for (int i = 0; i < n; i++) {
			XYRect quadUserRect = (XYRect) quadPoints.elementAt(i);
			int wMode = (multipleModes ? 0 : ((Integer) wModes.elementAt(i)).intValue());
		  wMode = getTextBaseline(wMode);
			int left = quadUserRect.x;
			int top = quadUserRect.y;
			int right = quadUserRect.x + quadUserRect.width;
			int bottom = quadUserRect.y + quadUserRect.height;
			int dx, dy;
			// Modes 2 and 3 are treated as vertical and bulge by width / 4; all other modes bulge
			// by height / 4. Example: a horizontal quad 40 high gives dx = dy = 10.
			if (wMode == 2 || wMode == 3)
				dx = dy = quadUserRect.width/4;
			else
				dx = dy = quadUserRect.height/4;
			String left_=intToFloatString(left,4,100);
			String top_=intToFloatString(top,4,100);
			String right_=intToFloatString(right,4,100);
			String bottom_=intToFloatString(bottom,4,100);
			// For modes 0 and 1, the path runs as a left curve from top to bottom bulging dx
			// outward, a straight bottom edge, then a right curve back up. The fill operator
			// closes the straight top edge.
			if (wMode == 0 || wMode == 1) {
			  buf.append(left_);	buf.append(' ');
			  buf.append(top_); buf.append(" m\n");		// curve1
			  buf.append(intToFloatString(left-dx, 4, 100));	buf.append(' ');
			  buf.append(intToFloatString(top+dy, 4, 100)); buf.append(' ');
			  buf.append(intToFloatString(left-dx, 4, 100));	buf.append(' ');
			  buf.append(intToFloatString(bottom-dy, 4, 100));	buf.append(' ');
			  buf.append(left_);	buf.append(' ');
			  buf.append(bottom_); buf.append(" c\n");
			  buf.append(right_);	buf.append(' ');					// bottom stroke
			  buf.append(bottom_); buf.append(" l\n");
			  buf.append(intToFloatString(right+dx, 4, 100));	buf.append(' ');		// curve2
			  buf.append(intToFloatString(bottom-dy, 4, 100)); buf.append(' ');
			  buf.append(intToFloatString(right+dx, 4, 100));	buf.append(' ');
			  buf.append(intToFloatString(top+dy, 4, 100)); buf.append(' ');
			  buf.append(right_);	buf.append(' ');
			  buf.append(top_); buf.append(" c\n");
			  }
			else {
			  // Otherwise the top and bottom edges curve dy away from the box, the left edge is
			  // straight, and the fill closes the right edge.
			  buf.append(right_); buf.append(' ');					
			  buf.append(top_); buf.append(" m\n");							// curve1
			  buf.append(intToFloatString(right-dx, 4, 100));	buf.append(' ');
			  buf.append(intToFloatString(top-dy, 4, 100)); buf.append(' ');
			  buf.append(intToFloatString(left+dx, 4, 100));	buf.append(' ');
			  buf.append(intToFloatString(top-dy, 4, 100)); buf.append(' ');
			  buf.append(left_); buf.append(' ');
			  buf.append(top_); buf.append(" c\n");
			  buf.append(left_); buf.append(' ');
			  buf.append(bottom_); buf.append(" l\n");						// left stroke
			  buf.append(intToFloatString(left+dx, 4, 100)); buf.append(' ');
			  buf.append(intToFloatString(bottom+dy, 4, 100));	buf.append(' ');
			  buf.append(intToFloatString(right-dx, 4, 100));	buf.append(' ');
			  buf.append(intToFloatString(bottom+dy, 4, 100));	buf.append(' ');
			  buf.append(right_); buf.append(' ');
			  buf.append(bottom_); buf.append(" c\n");							// curve2
			  }
		  buf.append("f\n");
			}
		return buf.toString();
	}
	
	}
