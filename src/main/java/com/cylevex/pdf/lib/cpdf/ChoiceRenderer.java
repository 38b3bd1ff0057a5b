/*
 * Renders a list-style choice field: it takes the lines TextRenderer lays out, scrolls them so
 * lines whose text starts with a field value fall inside the text area, and marks each visible
 * matching line with a filled highlight band while turning its text white. The highlight is built
 * twice with the same geometry, as PathObj entries for the screen and as PDF fill operators for
 * the appearance stream, where renderTextColor switches between white and the text color per line.
 * Drop-down fields and fields without values are left as plain text.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

class ChoiceRenderer extends TextRenderer {

	ChoiceRenderer(PdfWidgetAnnot widget) {
		super(widget);
		align = 0;
	}

	public XYRect getCharObjRect(int charIdx) {
		return widget.getDevRect();
	}

	public Vector<RenderObj> renderToObjects(XYRect rect, int forPageNum, boolean doRotate) {

		// Other render objects can sit among the TextObj lines, so every loop below skips non-text
		// entries.
		Vector<RenderObj> objects = super.renderToObjects(rect, forPageNum, doRotate);

		if (widget.getField().hasDropDown()) {
			return objects;
		}

		String[] fieldValues = PdfUtils.getFieldValues(widget.getField());

		if (fieldValues == null) {
			return objects;
		}

		// Indexed like objects; non-text slots stay 0 and are still scanned by the scroll search.
		int[] yPositions = new int[objects.size()];
		// min is the top of the first matching line and max the bottom of the last; min 0 means
		// not yet set.
		int min = 0;
		int max = 0;
		int i = 0;

		for (i = 0; i < objects.size(); i++) {

			RenderObj obj = objects.elementAt(i);

			if ((obj instanceof TextObj) == false) {
				continue;
			}

			TextObj textObj = (TextObj) obj;

			yPositions[i] = textObj.userBBox.y;

			String objStr = new String(textObj.text);

			for (String fieldValue : fieldValues) {
				if (objStr.startsWith(fieldValue) == false) {
					continue;
				}
				if (min == 0) {
					min = textObj.userBBox.y;
				}
				max = textObj.userBBox.y + textObj.userBBox.height;
				break;
			}
		}

		XYRect textRect = getTextRect();

		int textBottom = textRect.y + textRect.height;
		// Scroll only when the last match ends below the text area. Example: area y 10, height 40
		// (bottom 50), one match at y 60, height 12, so min 60 and max 72.
		if (max > textBottom) {

			int yOffset = 0;

			// If the matched span fits, use the first line whose top plus the area height reaches
			// max: lines at 10, 22, 34, 46, 60 pick 34, so yOffset is -24 and the match moves to
			// 36..48.
			if ((max - min) <= textRect.height) {
				for (int yPos : yPositions) {
					if ((yPos + textRect.height) >= max) {
						yOffset = textRect.y - yPos;
						break;
					}
				}
			} else {
				yOffset = textRect.y - min;
			}

			if (yOffset != 0) {
				TextObj textObj = null;
				for (RenderObj obj : objects) {
					if ((obj instanceof TextObj) == false) {
						continue;
					}
					textObj = (TextObj) obj;
					textObj.userBBox.y = textObj.userBBox.y + yOffset;
					int points_size = textObj.getUserPtsSize();
					// xyUserPts holds x,y pairs, so only odd indexes, the y values, move with the
					// box.
					for (int k = 1; k < points_size; k = k + 2) {
						textObj.xyUserPts[k] = textObj.xyUserPts[k] + yOffset;
					}
				}
			}
		}

		// Each text object is checked once its successor is known, so the highlight can reach halfway to it
		TextObj textObj = null;
		int lastIdx = 0;
		TextObj lastObj = null;

		for (i = 0; i < objects.size(); i++) {

			RenderObj obj = objects.elementAt(i);

			if ((obj instanceof TextObj) == false) {
				continue;
			}

			TextObj nextObj = (TextObj) obj;

			// Only lines overlapping the text area vertically get a highlight.
			if ((textObj != null) && (textObj.userBBox.y < textBottom) && ((textObj.userBBox.y + textObj.userBBox.height) > textRect.y)) {

				String objStr = new String(textObj.text);

				for (String fieldValue : fieldValues) {
					if (objStr.startsWith(fieldValue) == false) {
						continue;
					}
					// reset the color to white when we render the highlight this way
					textObj.color = 0xFFFFFFFF;
					// Inserting at the previous line's index puts its highlight before its text,
					// so the text draws over it; i++ keeps i on nextObj, which the insert pushed
					// forward.
					objects.insertElementAt(renderHighlightObjects(textObj, lastObj, nextObj), lastIdx);
					i++;
					break;
				}
			}

			lastObj = textObj;
			textObj = nextObj;
			lastIdx = i;
		}

		// The final line has no successor, so its band stops at its own bottom.
		if ((textObj != null) && (textObj.userBBox.y < textBottom) && ((textObj.userBBox.y + textObj.userBBox.height) > textRect.y)) {

			String objStr = new String(textObj.text);

			for (String fieldValue : fieldValues) {
				if (objStr.startsWith(fieldValue) == false) {
					continue;
				}
				textObj.color = 0xFFFFFFFF;
				objects.insertElementAt(renderHighlightObjects(textObj, lastObj, null), lastIdx);
				break;
			}
		}
		return objects;
	}

	public int getLineSpacing() {
		return (int) (font.getFontObj().fontSize * getLeading());
	}

	protected float getLeading() {
		return 1.156f;
	}

	/**
	 * Styles 3 and 4 get a wider inset: border width 2 gives 6 instead of 4 here, and 4 instead of
	 * 2 in getVertTextPad.
	 */
	protected int getHorzTextPad() {
		if ((widget.getBorderStyle() == 4) || (widget.getBorderStyle() == 3)) {
			return widget.getBorderWidth() * 3;
		}
		return widget.getBorderWidth() * 2;
	}

	protected int getVertTextPad() {
		if ((widget.getBorderStyle() == 4) || (widget.getBorderStyle() == 3)) {
			return widget.getBorderWidth() * 2;
		}
		return widget.getBorderWidth();
	}

	protected void renderHighlightsStream(DataOutputStream streamToWriteTo) throws Exception {

		if (widget.getField().hasDropDown()) {
			return;
		}

		String[] fieldValues = PdfUtils.getFieldValues(widget.getField());

		if (fieldValues == null) {
			return;
		}

		// Uses the widget's stored render objects instead of laying the text out again.
		Vector<RenderObj> objects = widget.getRenderObjs();
		XYRect textRect = getTextRect();
		boolean isFirst = true;
		TextObj textObj = null, lastObj = null;
		int top = textRect.y;
		// Last row inclusive, unlike textBottom in renderToObjects, so a line must start one unit
		// higher to count as visible.
		int bottom = textRect.y + (textRect.height - 1);

		for (RenderObj obj : objects) {

			if ((obj instanceof TextObj) == false) {
				continue;
			}

			TextObj nextObj = (TextObj) obj;

			if ((textObj != null) && (textObj.userBBox.y < bottom) && ((textObj.userBBox.y + textObj.userBBox.height) > top) && isSelectedItem(textObj, fieldValues)) {
				if (isFirst) {
					// Written once, before the first band; 0.2 0.6 1 is the 0x3399FF blue of the
					// on-screen highlight.
					streamToWriteTo.writeBytes("0.2 0.6 1 rg" + "\n");
					isFirst = false;
				}
				appendHighlightStream(textObj, lastObj, nextObj, streamToWriteTo);
			}

			lastObj = textObj;
			textObj = nextObj;
		}

		if ((textObj != null) && isSelectedItem(textObj, fieldValues) && (textObj.userBBox.y < bottom) && ((textObj.userBBox.y + textObj.userBBox.height) > top)) {
			if (isFirst) {
				streamToWriteTo.writeBytes("0.2 0.6 1 rg" + "\n");
				isFirst = false;
			}
			appendHighlightStream(textObj, lastObj, null, streamToWriteTo);
		}
	}

	/**
	 * Writes one filled rectangle (re, f) in user space, with the same band rules as
	 * renderHighlightObjects: halfway to neighbouring lines, clamped to the text area, widened by
	 * the border width.
	 */
	private void appendHighlightStream(TextObj textObj, TextObj lastObj, TextObj nextObj, DataOutputStream streamToWriteTo) throws Exception {

		CpdfRender pdfRender = widget.annotList.getPdfRender();

		XYRect textRect = getTextRect();
		int top = 0, bottom = 0;

		top = textObj.userBBox.y + textObj.userBBox.height;
		if (nextObj != null) {
			top = (top + nextObj.userBBox.y) / 2;
		}
		top = Math.min(top, textRect.y + (textRect.height - 1));
		XYPoint ur = pdfRender.cvtDevToScaledUser(textRect.x - widget.getBorderWidth(), top, widget.getPageNum());

		bottom = textObj.userBBox.y - (getLineSpacing() - getFontHeight());
		if (lastObj != null) {
			bottom = (bottom + (lastObj.userBBox.y + (lastObj.userBBox.height - 1))) / 2;
		}
		bottom = Math.max(bottom, textRect.y);
		XYPoint ll = pdfRender.cvtDevToScaledUser(textRect.x + (textRect.width - 1) + widget.getBorderWidth(), bottom, widget.getPageNum());

		// Positions are written relative to the widget's user rect origin; the +1 counts both
		// inclusive end rows in the size.
		XYRect userRect = widget.getUserRect();

		// At 90 and 270 (or -90) degrees the axes swap: the x offset comes from user y and the
		// width from the y difference.
		if (widget.rotate == 90) {
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ur.y - userRect.y, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString((userRect.x + userRect.width) - ur.x, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ll.y - ur.y + 1, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ur.x - ll.x + 1, 4, 100));
		} else if ((widget.rotate == -90) || (widget.rotate == 270)) {
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString((userRect.y + userRect.height) - ur.y, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ur.x - userRect.x, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ll.y - ur.y + 1, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ur.x - ll.x + 1, 4, 100));
		} else {
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ur.x - userRect.x, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ur.y - userRect.y, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ll.x - ur.x + 1, 4, 100));
			streamToWriteTo.write((int) ' ');
			streamToWriteTo.writeBytes(PdfWidgetAnnot.intToNumberString(ll.y - ur.y + 1, 4, 100));
		}

		streamToWriteTo.writeBytes((String) " re" + "\n");
		streamToWriteTo.writeBytes((String) "f" + "\n");
	}

	protected int renderTextColor(TextObj textObj, int currentColor, DataOutputStream streamToWriteTo) throws Exception {

		if (widget.getField().hasDropDown()) {
			return currentColor;
		}

		String[] fieldValues = PdfUtils.getFieldValues(widget.getField());

		if (fieldValues == null) {
			return currentColor;
		}

		int textColor = widget.getTextColor().intValue();

		// If this is a selected item then set its color to white
		if (isSelectedItem(textObj, fieldValues)) {
			// The returned color is the caller's state for the next line, so an operator is
			// written only when the color changes.
			if (currentColor != 0xFFFFFFFF) {
				streamToWriteTo.writeBytes((String) "1 g" + "\n");
				currentColor = 0xFFFFFFFF;
			}
		}
		// Else, set its color to the text color
		else if (currentColor != textColor) {
			streamToWriteTo.writeBytes((String) PdfUtils.renderColorOp(new PdfColor(textColor), false));
			streamToWriteTo.write((int) '\n');
			currentColor = textColor;
		}

		return currentColor;
	}

	/**
	 * A prefix match: a value Red also matches an item Red wine.
	 */
	private boolean isSelectedItem(TextObj textObj, String[] fieldValues) {
		String objStr = new String(textObj.text);
		for (String fieldValue : fieldValues) {
			if (objStr.startsWith(fieldValue) == true) {
				return true;
			}
		}
		return false;
	}

	private PathObj renderHighlightObjects(TextObj textObj, TextObj lastObj, TextObj nextObj) {

		XYRect textRect = getTextRect();
		XYRect txtObjUserRect = textObj.userBBox;
		int left = 0, right = 0, top = 0, bottom = 0;

		left = textRect.x - widget.getBorderWidth();
		right = textRect.x + (textRect.width - 1) + widget.getBorderWidth();

		// Without a previous line the band begins above the text by the extra leading; with one it
		// begins midway, rounded up: y 30 after a line ending on row 29 gives 30.
		top = txtObjUserRect.y - (getLineSpacing() - getFontHeight());
		if (lastObj != null) {
			top = (txtObjUserRect.y + (lastObj.userBBox.y + lastObj.userBBox.height - 1) + 1) / 2;
		}
		top = Math.max(top, textRect.y);

		bottom = txtObjUserRect.y + txtObjUserRect.height;
		if (nextObj != null) {
			// Midway to the next line, rounded up: bottom 40 and next top 44 give 42.
			bottom = (bottom + nextObj.userBBox.y + 1) / 2;
		}
		bottom = Math.min(bottom, textRect.y + (textRect.height - 1));

		Path path = new Path();
		path.moveTo(left, top);
		path.lineTo(left, bottom);
		path.lineTo(right, bottom);
		path.lineTo(right, top);
		path.lineTo(left, top);
		path.close();

		XYRect bBoxRect = PdfUtils.createClipBox(left, top, right, bottom, 0f);
		PathObj pathObj = new PathObj(bBoxRect, 0xFF3399FF, 0f, path, 1, 4, null, null, null);

		if (widget.getOpacity() != 100) {
			// A percentage: 50 becomes 0.5.
			pathObj.setFillOpacity(widget.getOpacity() / 100.0);
			pathObj.setBlendMode(0);
		}

		return pathObj;
	}

}
