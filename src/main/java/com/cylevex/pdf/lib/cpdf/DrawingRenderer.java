/*
 * Each annotation is drawn twice from the same properties: renderToObjects builds fill and stroke
 * PathObj entries for on-screen rendering, and renderAppearanceStream writes matching PDF
 * operators, with getShape choosing the outline for both. Both pull the outline inward from the
 * annotation's rect so a stroke of the border width stays within it. Opacity below 100 becomes a
 * fill opacity on each object, or a graphics state operator in the stream. The renderBorderStyle
 * hooks do nothing here; the stream one runs between fill and stroke, the object one after both.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;

import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Draws type 12 and text boxes as a rectangle and type 13 as an oval, both on screen and as a PDF
 * appearance stream.
 */
public class DrawingRenderer extends AnnotRenderer {

	private static final int SHAPE_NONE = 0;
	private static final int SHAPE_RECT = 1;
	private static final int SHAPE_OVAL = 2;

	DrawingRenderer(PdfAnnot annot) {
		super(annot);
	}

	public Vector<RenderObj> renderToObjects(XYRect rect, int forPageNum, boolean doRotate) {
		Vector<RenderObj> objects = new Vector<RenderObj>();

		PathObj pathObj = null;
		Path path = null;

		XYRect bBoxRect = rect;
		float borderWidth = annot.getBorderWidth();

		if (annot.getFillColor().isValid()) {
			// Passing twice the border width insets the fill by a full width, since renderPath
			// pads by half, so the fill stays inside the stroke's band.
			path = renderPath(rect, (borderWidth * 2));
			pathObj = new PathObj(bBoxRect, annot.getFillColor().intValue(), 0f, path, PathObj.PATHFLAG_STYLE_FILL, getPathSegmentCount(), null, null, null);
			renderOpacity(pathObj);
			objects.addElement(pathObj);
		}

		// Stroke only with a valid colour, border style other than underline, and nonzero width. The
		// half-width inset keeps it inside: x=0, width=100, border 4 strokes from 2 to 97.
		if (annot.getForeColor().isValid() && (annot.getBorderStyle() != PdfAnnot.BS_UNDERLINE) && (borderWidth != 0)) {
			path = renderPath(rect, borderWidth);
			pathObj = new PathObj(bBoxRect, annot.getForeColor().intValue(), borderWidth, path, PathObj.PATHFLAG_STYLE_STROKE, getPathSegmentCount(), null, null, null);
			renderOpacity(pathObj);
			objects.addElement(pathObj);
		}

		// Anything a subclass adds is appended after the fill and stroke objects.
		renderBorderStyle(rect, bBoxRect, objects);

		return objects;
	}

	protected void renderOpacity(RenderObj renderObj) {

		// A percentage, so 75 gives 0.75; at 100 no opacity or blend mode is set.
		if (annot.getOpacity() != 100) {
			renderObj.setFillOpacity(annot.getOpacity() / 100.0);
			renderObj.setBlendMode(0);
		}
	}

	protected int getShape() {

		int type = annot.getType();

		// Any text box counts as a rectangle whatever its type; other types give SHAPE_NONE, so an
		// empty path and no stream operators.
		if (type == PdfAnnot.RECTANGLE || annot instanceof PdfTextBoxAnnot) {
			return SHAPE_RECT;
		}
		if (type == PdfAnnot.OVAL) {
			return SHAPE_OVAL;
		}
		return SHAPE_NONE;
	}

	protected int getPathSegmentCount() {
		int type = annot.getType();

		if (type == PdfAnnot.RECTANGLE) {
			return 4;
		}
		if (type == PdfAnnot.OVAL) {
			return 12;
		}
		return 0;
	}

	protected Path renderPath(XYRect rect, float borderWidth) {
		float ll = 0, ur = 0, lr = 0, ul = 0, pi = 0;
		// Edges are inclusive rows, so the far edge is x+width-1; half the given width comes off
		// every side so a stroke of that width lands on or inside the rect.
		float pad = borderWidth / 2;
		ll = rect.x + pad;
		ur = rect.x + rect.width - 1 - pad;
		ul = rect.y + pad;
		lr = rect.y + rect.height - 1 - pad;
		Path path = new Path();
		int shapeType = getShape();

		if (shapeType == SHAPE_RECT) {
			path.addRect(ll, ul, ur, lr, Path.Direction.CW);
			path.close();
		} else if (shapeType == SHAPE_OVAL) {

			float midX = (ll + ur) / 2; // center point of rect
			float midY = (ul + lr) / 2; // center point of rect

			// Control points sit 0.27 of the full width or height from each side midpoint, about
			// 0.54 of the radius, near the 0.552 used to approximate a quarter circle, giving a
			// near-elliptical curve.
			pi = 0.27f; // bezier control point offset factor

			float w = rect.width * pi;
			float h = rect.height * pi;

			// Starts at the top middle and runs through the right, bottom and left midpoints back
			// to the start, one cubic per quarter.
			path.moveTo(midX, ul);
			path.cubicTo(midX + w, ul, ur, midY - h, ur, midY); // top right
			path.cubicTo(ur, midY + h, midX + w, lr, midX, lr); // bottom right
			path.cubicTo(midX - w, lr, ll, midY + h, ll, midY); // bottom left
			path.cubicTo(ll, midY - h, midX - w, ul, midX, ul); // top left
			path.close();
		}

		return path;
	}

	protected void renderBorderStyle(XYRect rect, XYRect bBoxRect, Vector<RenderObj> objects) {
		// override in subclass if border style is supported
	}

	protected void renderAppearanceStream(DataOutputStream streamToWriteTo) throws Exception {

		float borderWidth = annot.getUserBorderWidth();
		PdfColor fillColor = annot.getFillColor();
		if (fillColor.isValid()) {
			streamToWriteTo.writeBytes(PdfUtils.renderColorOp(fillColor, false));
			streamToWriteTo.write((int) '\n');
		}

		PdfColor foreColor = annot.getForeColor();
		if (foreColor.isValid()) {
			streamToWriteTo.writeBytes(PdfUtils.renderColorOp(foreColor, true));
			streamToWriteTo.write((int) '\n');
		}

		// 1 is the PDF default line width, so the w operator is written only for other widths.
		if (borderWidth != 1.0f) {
			streamToWriteTo.writeBytes(PdfUtils.fltToNumberStr(borderWidth, 2));
			streamToWriteTo.writeBytes((String) " w" + "\n");
		}

		renderOpacity(streamToWriteTo);

		// User rect values are in hundredths of a unit (renderShape divides them by 100), so the
		// width is scaled the same way: 2 becomes 200, and a rect at x 1000, width 5000 is inset
		// to x 1100, width 4800.
		int border = (int) (borderWidth * 100);
		int halfBorder = border / 2;
		XYRect bBoxRect = annot.getUserRect();

		bBoxRect.x += halfBorder;
		bBoxRect.y += halfBorder;
		bBoxRect.width -= border;
		bBoxRect.height -= border;

		if (fillColor.isValid()) {
			renderShape(streamToWriteTo, bBoxRect);
			streamToWriteTo.writeBytes((String) "f" + "\n");
		}

		// Runs after the fill and before the stroke, so border-style output sits between them.
		renderBorderStyle(streamToWriteTo, bBoxRect);

		// A width below 0.01 truncates border to 0, so no stroke is written even with a valid
		// color.
		if (foreColor.isValid() && (border != 0)) {
			renderShape(streamToWriteTo, bBoxRect);
			streamToWriteTo.writeBytes((String) "S" + "\n");
		}
	}

	protected void renderShape(DataOutputStream streamToWriteTo, XYRect bBoxRect) throws Exception {

		int shapeType = getShape();

		if (shapeType == SHAPE_RECT) {
			streamToWriteTo.writeBytes(PdfUtils.intToNumberStr(bBoxRect.x, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.intToNumberStr(bBoxRect.y, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.intToNumberStr(bBoxRect.width, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.intToNumberStr(bBoxRect.height, 4, 100));
			streamToWriteTo.writeBytes((String) " re" + "\n");
		} else if (shapeType == SHAPE_OVAL) {

			float tmpUnit = 100;
			float strokeWidth = annot.getUserBorderWidth();

			// Converted to units, then inset by another half stroke width on each side beyond the
			// caller's half-border inset, while the rectangle branch uses the rect as given.
			float ll = bBoxRect.x / tmpUnit + (strokeWidth / 2);
			float ur = (bBoxRect.x + bBoxRect.width - 1) / tmpUnit - (strokeWidth / 2);
			float lr = (bBoxRect.y + bBoxRect.height - 1) / tmpUnit - (strokeWidth / 2);
			float ul = bBoxRect.y / tmpUnit + (strokeWidth / 2);
			float w = bBoxRect.width / tmpUnit;
			float h = bBoxRect.height / tmpUnit;

			float midX = (ll + ur) / 2; // center point of rect
			float midY = (ul + lr) / 2; // center point of rect

			float pi = 0.27f; // bezier control point offset factor

			w = w * pi;
			h = h * pi;
			// Writes the same four quarter curves as renderPath, as one m and four c operators
			// starting at the top midpoint.
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midX, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ul, 4));
			streamToWriteTo.writeBytes((String) " m" + "\n");
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midX + w, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ul, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ur, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midY - h, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ur, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midY, 4));
			streamToWriteTo.writeBytes((String) " c" + "\n");
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ur, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midY + h, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midX + w, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(lr, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midX, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(lr, 4));
			streamToWriteTo.writeBytes((String) " c" + "\n");
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midX - w, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(lr, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ll, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midY + h, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ll, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midY, 4));
			streamToWriteTo.writeBytes((String) " c" + "\n");
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ll, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midY - h, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midX - w, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ul, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(midX, 4));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfUtils.fltToFloatStr(ul, 4));
			streamToWriteTo.writeBytes((String) " c" + "\n");
			// h closes the subpath back to the start point.
			streamToWriteTo.writeBytes((String) "h" + "\n");
		}
	}

	protected void renderOpacity(DataOutputStream streamToWriteTo) throws Exception {

		if (annot.getOpacity() != 100) {
			// gs looks R0 up in the stream's ExtGState resources, so those resources must define
			// R0 for the opacity to take effect.
			streamToWriteTo.writeBytes((String) "/R0 gs" + "\n");
		}
	}

	protected void renderBorderStyle(DataOutputStream streamToWriteTo, XYRect rect) throws Exception {
		// override in subclass if border style is supported
	}

}
