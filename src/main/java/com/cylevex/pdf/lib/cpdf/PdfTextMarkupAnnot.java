/*
 * Handles underline, squiggly and strike-out markup annotations, keeping one axis-aligned
 * rectangle per marked run of text in two forms: device rectangles (devRects) and user-space quad
 * points (quadPoints). A new annotation starts from device rectangles, and an opened one starts
 * from the parsed /QuadPoints array. The missing form is derived later from the page CTM by
 * getDevRects or getQuadPoints and then cached. The same rectangles, the per-rectangle writing
 * modes and the page rotation drive three outputs: on-screen PathObj lines, the appearance stream
 * and the written /QuadPoints entry.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;

import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

//
// PdfTextMarkupAnnot -- Text markup annotation
//
public class PdfTextMarkupAnnot extends PdfMarkupAnnot {
	/**
	 * The edge of a rectangle that the text sits on, as chosen by getTextBaseline; the markup line
	 * is offset inward from that edge.
	 */
	protected static final int TEXT_BASELINE_BOTTOM = 0;
	protected static final int TEXT_BASELINE_TOP = 1;
	protected static final int TEXT_BASELINE_RIGHT = 2;
	protected static final int TEXT_BASELINE_LEFT = 3;

	/**
	 * Each list holds one rectangle per marked run, and the lists are matched by index; wModes
	 * also indexes quadPoints when the appearance and /QuadPoints are written.
	 */
	public Vector<XYRect> quadPoints;
	public Vector<XYRect> devRects;
	public Vector<Integer> wModes;
	
	
	// Constructor used for creating a new annotation
	protected PdfTextMarkupAnnot(int pageNum, 
								String id,
								Vector rects,		// device points
								Vector<Integer> wModes,			// writing mode (0 or 1)
								int rotate,
								int objRef,
								String noteText,
								int opacity,
								float borderWidth,
								PdfAnnotList annotList) {

		super(pageNum, id, rects, rotate, objRef, noteText, opacity, borderWidth, annotList);
		// Only devRects is filled here; quadPoints stays null until getQuadPoints converts these
		// rectangles through the CTM.
		this.devRects = makeScalarRects(rects);
		this.wModes = wModes;
	}
	// Constructor used for opening the document
	protected PdfTextMarkupAnnot(int pageNum, PDFDict pdfDict, PDFRef ref, 
								int rotate,
								int objRef, 
								PdfAnnotList annotList) throws Exception {

		super(pageNum, pdfDict, ref, rotate, objRef, annotList);
		// Only quadPoints is filled here; devRects and wModes are not set, so the code below
		// treats a null wModes as writing mode 0.
		this.quadPoints = parseQuadPoints(pdfDict);
	}
	@Override
	public boolean isSupported() {
		return true;	// text markup annotations are currently supported
	}
	@Override
	public boolean isTextMarkup() {
		return true;
	}
	@Override
	protected int getType(int subtype) {
		// The check reads the field subtype, not the parameter; both 10 and 11 give type 3, while
		// getSubtype maps 3 back to 10.
		if (this.subtype == 10)
			return 3;
		if (this.subtype == 11)
			return 3;
		if (this.subtype == 12)
			return 4;
		return 0;
	}
	@Override
	protected int getSubtype(int type) {
		if (type == 3)
			return 10;
		if (type == 4)
			return 12;
		return 0;
	}
	@Override
	protected String getSubtypeName() {
		if (subtype == 10)
			return "Underline";
		if (subtype == 11)
			return "Squiggly";
		if (subtype == 12)
			return "StrikeOut";
		return super.getSubtypeName();
	}
	@Override
	public boolean contains(int x, int y, boolean useTheseTextWords) {
		// Returns on the first rectangle that holds the point, so an empty list gives false.
		Vector<XYRect> rects = useTheseTextWords ? getReflowRects() : getDevRects();

		int len = rects.size();
		for (int i=0; i<len; i++) {
			XYRect r = rects.elementAt(i);
			if (r.contains(x, y))
				return true;
		}
		return false;
	}
	@Override
	public Vector<XYRect> getDevRects() {
		// Without a CTM an empty vector is returned and devRects stays null, so a later call tries
		// the conversion again.
		if (devRects == null) {
			// Can't create device rectangles without a CTM
			if (!annotList.getPdfRender().hasCTM(pageNum))
				return new Vector<XYRect>();

			Vector rects = getQuadPoints();
			int len = rects.size();
			this.devRects = new Vector<XYRect>(len);
			for (int i=0; i<len; i++) {
				XYRect qp = (XYRect)rects.elementAt(i);
				XYRect r = userToDevRect(qp);
				devRects.addElement(r);
			}
		}
		return devRects;
	}
	@Override
	public XYRect getUserRect() {
		if (userRect != null)
			return userRect;

		// If not there, get the bounding rectangle of devRect
		XYRect devRect = getDevRect();
		return devToUserRect(devRect);
	}
	public Vector<XYRect> getQuadPoints() {
		if (quadPoints == null) {
			// The empty vector is stored before the checks, so when there is no CTM or no
			// devRects, that empty list stays cached and is returned on later calls.
			quadPoints = new Vector<XYRect>();

			// Don't create quad points without a CTM
			if (devRects == null || !annotList.getPdfRender().hasCTM(pageNum))
				return quadPoints;

			int len = devRects.size();
			for (int i=0; i<len; i++) {
				XYRect qp = super.devToUserRect((XYRect)devRects.elementAt(i));
				quadPoints.addElement(qp);
			}
		}
		return quadPoints;
	}
	@Override
	protected XYRect calcBoundingRect(Vector<XYRect> rects, float borderWidth) {
		// borderWidth is not used; each rectangle is rounded first, e.g. (0,0,10,5) and (20,3,4,4)
		// give (0,0,24,7).
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		int len = rects.size();
		for (int i=0; i<len; i++) {
			XYRect r = (XYRect)rects.elementAt(i);
			r = makeScalarRect(r);	// round to scalar PDF units

			minX = Math.min(minX, r.x);
			minY = Math.min(minY, r.y);
			maxX = Math.max(maxX, r.x + r.width);
			maxY = Math.max(maxY, r.y + r.height);
		}
		XYRect boundingRect = new XYRect(minX, minY, maxX - minX, maxY - minY);
		return boundingRect;
	}
	protected Vector<XYRect> makeScalarRects(Vector<XYRect> rects) {
		int len = rects.size();
		Vector<XYRect> newRects = new Vector<XYRect>(len);

		for (int i=0; i<len; i++) {
			XYRect r = (XYRect)rects.elementAt(i);
			r = makeScalarRect(r);
			newRects.addElement(r);
		}
		return newRects;
	}
	@Override
	public Vector<RenderObj> createRenderObjs(XYRect boundingRect, int clipNum, boolean datumIsRect) {
		Vector<RenderObj> objs = new Vector<RenderObj>();
		
		float rectLeft = boundingRect.x;
		float rectTop = boundingRect.y;
		// Right and bottom are the last pixel inside the box, so the line ends within it.
		float rectRight = boundingRect.x + boundingRect.width - 1;
		float rectBottom = boundingRect.y + boundingRect.height - 1;

		Path p = new Path();

		float lineWidth = PdfUtils.SCALE_USER_TO_DEV;
		int lineCap = 2;
		int wMode = 0;
		// A per-run writing mode applies only when drawing one text run (clipNum indexes wModes);
		// a whole-rect datum is always drawn horizontally.
		if (!datumIsRect && wModes != null)
			wMode = wModes.elementAt(clipNum).intValue();

		// Create a clip box
		XYRect clipBox = createClipBox(
			boundingRect.x,
			boundingRect.y,
			boundingRect.x + boundingRect.width,
			boundingRect.y + boundingRect.height,
			lineWidth/2);

		int colorInt = this.color.intValue();

		// The line sits this percentage of the box's extent in from its bottom (or right) edge,
		// using integer division, e.g. a height of 20 gives 20*13/100 = 2 for underline and
		// 20*43/100 = 8 for strike-out.
		int pctDown = 13;
		if (this.subtype == 12)
			pctDown = 43;

		if (wMode == 0 || datumIsRect) {
			int down = boundingRect.height * pctDown / 100;
			p.moveTo(rectLeft, rectBottom - down);
			p.lineTo(rectRight, rectBottom - down);
		}
		else {
			int left = boundingRect.width * pctDown / 100;
			p.moveTo(rectRight - left, rectTop);
			p.lineTo(rectRight - left, rectBottom);
		}
		// The path has only two points, so closing it just draws back over the same segment.
		p.close();

		PathObj pathObj1 = new PathObj(
			clipBox, 
			colorInt, 
			lineWidth, 
			p, 
			lineCap,		// linecap 
			1,				// linejoin: 0-miter, 1-round, 2-bevel
			null,				
			null,				
			null);
		// opacity is a percentage, so 50 becomes 0.5.
		if (opacity != 100) {
			pathObj1.setFillOpacity(opacity / 100.0);
			pathObj1.setBlendMode(0);
		}
		objs.addElement(pathObj1);

		// Create a clip box visualization, for debugging purposes
		DebugPathObj.addClipBox(objs, clipBox);
		return objs;
	}
	protected Vector<XYRect> parseQuadPoints(PDFDict pdfDict) throws Exception {
		int i;
		int dx, dy;

		Vector<XYRect> rects = new Vector<XYRect>();
		Object obj;
		if ((obj = pdfDict.lookup("/QuadPoints")) instanceof PDFArray) {
			// Check if the number of points is divisible by 8
			PDFArray pdfArray = (PDFArray)obj;
			// Each quad is four x,y pairs, which is eight numbers.
			if (pdfArray.getLength() % 8 != 0)
				throw new Exception("Bad quadpoints for annotation");

			for (i=0; i<pdfArray.getLength(); ) {

				// Each quad becomes its bounding box, with coordinates multiplied by 100 and
				// truncated, e.g. 72.345 becomes 7234.
				int x1 = Integer.MAX_VALUE;
				int y1 = Integer.MAX_VALUE;
				int x2 = Integer.MIN_VALUE;
				int y2 = Integer.MIN_VALUE;
				// A non-numeric coordinate keeps the previous point's value
				dx = dy = 0;
				for (int j=0; j<4; j++) {
					Object elt;
					if ((elt = pdfArray.get(i++)) instanceof Number)
						dx = (int)(((Number)elt).doubleValue() * 100.0);
					if ((elt = pdfArray.get(i++)) instanceof Number)
						dy = (int)(((Number)elt).doubleValue() * 100.0);

					if (dx < x1)
						x1 = dx;
					if (dx > x2)
						x2 = dx;
					if (dy < y1)
						y1 = dy;
					if (dy > y2)
						y2 = dy;
				}
				// Example: (10,20),(50,20),(10,30),(50,30) gives XYRect(1000, 2000, 4000, 1000).
				rects.addElement(new XYRect(x1, y1, x2-x1, y2-y1));
			}
		}
		return rects;
	}
	@Override
	public byte[] writeSubObject(int objNum) throws Exception {
		// Only the appearance stream object gets content; any other object number yields an empty
		// array.
		if (appearanceRefs.isStreamRef(objNum)) {
			XYRect rect = getUserRect();
			return writeAppearanceStream(rect);
		}
		return new byte[0];
	}
	@Override
	protected void writeDictEntries(DataOutputStream stream) throws Exception {
		super.writeDictEntries(stream);
		writeQuadPoints(stream);
	}
	@Override
	protected String createAppearanceStream() {
		StringBuffer sb = new StringBuffer();

		int i, len;

		Vector<XYRect> quadPoints = getQuadPoints();
		len = quadPoints.size();

		// The stroke colour is written only when it is valid, and borderWidth sets the line width.
		if (this.color.isValid()) {
			sb.append(this.color.toString());
			sb.append(" RG\n");
		}
		sb.append(borderWidth);
		sb.append(" w\n");

		// The gs operator names an ExtGState /R0, which must be present in the appearance stream's
		// resources for the opacity to take effect.
		if (opacity != 100)		
			sb.append("/R0 gs\n");

		// Each rectangle becomes one stroked segment, a moveto then a lineto, with coordinates
		// scaled back from hundredths.
		for (i=0; i<len; i++) {

			XYRect r = getTextMarkupLine((XYRect)quadPoints.elementAt(i), 
				wModes == null ? 0 : wModes.elementAt(i).intValue());

			sb.append(intToFloatString(r.x, 4, 100));
			sb.append(' ');
			sb.append(intToFloatString(r.y, 4, 100));
			sb.append(" m\n");

			sb.append(intToFloatString(r.x + r.width, 4, 100));
			sb.append(' ');
			sb.append(intToFloatString(r.y + r.height, 4, 100));
			sb.append(" l\n");

			sb.append("S\n");
		}
		return sb.toString();
	}
	protected void writeQuadPoints(DataOutputStream stream) throws Exception {
		int i, len;

		Vector<XYRect> quadPoints = getQuadPoints();
		if (quadPoints == null)
			return;

		stream.writeBytes("/QuadPoints");
		stream.write('[');

		annotList.getPdfRender();

		len = quadPoints.size();
		for (i=0; i<len; i++) {

			XYRect r = (XYRect)quadPoints.elementAt(i);
			// (x0,y0) is the upper-left corner in user space and (x1,y1) the lower-right.
			int x0 = r.x;
			int y0 = r.y + r.height;
			int x1 = r.x + r.width;
			int y1 = r.y;
			int baseline = getTextBaseline(wModes == null ? 0 : wModes.elementAt(i).intValue());
			if (i > 0)
				stream.write(' ');

			// Always start from the left-most point of the markup line
			stream.writeBytes(intToFloatString(x0, 4, 100));
			stream.write(' ');
			stream.writeBytes(intToFloatString(y0, 4, 100));
			stream.write(' ');

			// Rotate the basis of the quad points based on text baseline
			if (baseline == TEXT_BASELINE_RIGHT || baseline == TEXT_BASELINE_LEFT) {
				stream.writeBytes(intToFloatString(x0, 4, 100));
				stream.write(' ');
				stream.writeBytes(intToFloatString(y1, 4, 100));
				stream.write(' ');
				stream.writeBytes(intToFloatString(x1, 4, 100));
				stream.write(' ');
				stream.writeBytes(intToFloatString(y0, 4, 100));
			}
			else {
				stream.writeBytes(intToFloatString(x1, 4, 100));
				stream.write(' ');
				stream.writeBytes(intToFloatString(y0, 4, 100));
				stream.write(' ');
				stream.writeBytes(intToFloatString(x0, 4, 100));
				stream.write(' ');
				stream.writeBytes(intToFloatString(y1, 4, 100));
			}

			stream.write(' ');
			stream.writeBytes(intToFloatString(x1, 4, 100));
			stream.write(' ');
			stream.writeBytes(intToFloatString(y1, 4, 100));
		}
		stream.write(']');
	}
	//--------------------------------------------------------------------------
	//	util functions
	//--------------------------------------------------------------------------
	private XYRect getTextMarkupLine(XYRect scalarRect, int wMode) {
		// Returns a degenerate rectangle: x,y is the line's start, and width/height is the step to
		// its end, one of which is zero.
		int tmLeft = 0;
		int tmRight = 0;
		int tmTop = 0;
		int tmBottom = 0;
		int dx, dy, delta = 0;

		int baseline = getTextBaseline(wMode);
		// delta is the rectangle's extent measured away from the baseline edge, negative when the
		// line must move toward smaller coordinates.
		if (baseline == TEXT_BASELINE_BOTTOM) {
			tmLeft = scalarRect.x;
			tmRight = tmLeft + scalarRect.width;
			tmTop = tmBottom = scalarRect.y;
			delta = scalarRect.height;
		}
		else if (baseline == TEXT_BASELINE_TOP) {
			tmLeft = scalarRect.x;
			tmRight = tmLeft + scalarRect.width;
			tmTop = tmBottom = scalarRect.y + scalarRect.height;
			delta = -scalarRect.height;
		}
		else if (baseline == TEXT_BASELINE_RIGHT) {
			tmLeft = tmRight = scalarRect.x + scalarRect.width;
			tmTop = scalarRect.y;
			tmBottom = tmTop + scalarRect.height;
			delta = -scalarRect.width;
		}
		else if (baseline == TEXT_BASELINE_LEFT) {
			tmLeft = tmRight = scalarRect.x;
			tmTop = scalarRect.y;
			tmBottom = tmTop + scalarRect.height;
			delta = scalarRect.width;
		}
		// Find the offset of the line; strikeout sits higher than underline
		if (subtype == 12)
			delta = delta * 43 / 100;
		else
			delta = delta * 13 / 100;

		// Adjust the four corners of the text markup
		if (baseline == TEXT_BASELINE_RIGHT || baseline == TEXT_BASELINE_LEFT) {
			dx = delta;
			dy = 0;
		}
		else {
			dx = 0;
			dy = delta;
		}
		XYRect xyRect = new XYRect(tmLeft + dx, tmTop + dy, tmRight - tmLeft, tmBottom - tmTop);
		return xyRect;
	}
	protected int getTextBaseline(int wMode) {
		// The writing mode and page rotation together pick the baseline; for example, vertical
		// text on an unrotated page has its baseline on the right. Any other combination, such as
		// a rotation that is not a multiple of 90, falls back to bottom.
		int baseline = TEXT_BASELINE_BOTTOM;
		if ((wMode == 0 && rotate == 0) || (wMode == 1 && rotate == 270))
			baseline = TEXT_BASELINE_BOTTOM;
		else if ((wMode == 0 && rotate == 180) || (wMode == 1 && rotate == 90))
			baseline = TEXT_BASELINE_TOP;
		else if ((wMode == 0 && rotate == 90) || (wMode == 1 && rotate == 0))
			baseline = TEXT_BASELINE_RIGHT;
		else if ((wMode == 0 && rotate == 270) || (wMode == 1 && rotate == 180))
			baseline = TEXT_BASELINE_LEFT;
		return baseline;
	}
}
