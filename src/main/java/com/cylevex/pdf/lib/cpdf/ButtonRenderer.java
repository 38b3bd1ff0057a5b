/*
 * Builds render objects for button widgets, drawing marks with ZapfDingbats text through
 * TextRenderer. A round radio button (flag 32768, caption absent or "l") gets filled and stroked
 * circles, optional two-tone arcs, and a center dot when the field value names the widget's on
 * state. A cross mark (caption "8", flag 65536 clear) renders its text through TextRenderer and
 * then adds two diagonal strokes when checked. Any other button is rendered by TextRenderer alone.
 * renderToStream returns null, so no appearance stream comes from this class.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;
import android.graphics.RectF;

import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Vector;

class ButtonRenderer extends TextRenderer {

	ButtonRenderer(PdfWidgetAnnot widget) {
		super(widget);
		align = 17;
	}

	private boolean isRoundRadioButton() {
		return widget.field.flagIsSet(32768) && (widget.caption == null || widget.caption.equals("l"));
	}

	private boolean isCrossMark() {
		return widget.caption != null && widget.caption.equals("8") && widget.field.flagIsClear(65536);
	}

	PdfFont createFont(String name, float fontSize, int color) {
		// The requested name and color are ignored: buttons always use ZapfDingbats in opaque
		// black.
		return super.createFont("ZapfDingbats", fontSize, 0xFF000000);
	}

	public XYRect getCharObjRect(int offset) {
		return widget.getDevRect();
	}

	protected float calcAutoFontSize() {
		float fontSize;
		XYRect rect = widget.getUserRect();
		int heightFactor = widget.getBorderStyle() == 1 ? 4 : 6;
		// Size is the rectangle height over 100, less 4 border widths for style 1 or 6 otherwise,
		// with a floor of 4: height 2000 with width 1 and style 1 gives 16.
		fontSize = (rect.height / 100f) - (heightFactor * widget.getUserBorderWidth());
		if (fontSize < 4) {
			fontSize = 4;
		}
		return fontSize;
	}

	public Vector<RenderObj> renderToObjects(XYRect clip, int resolution, boolean antiAliasText) {
		Vector<RenderObj> objects = null;
		float borderWidth = widget.getBorderWidth();
		float halfBorderWidth = borderWidth / 2;

		float xMax = clip.x + clip.width - 1;
		float yMax = clip.y + clip.height - 1;
		float cx = (xMax + clip.x) / 2;
		float cy = (yMax + clip.y) / 2;
		float inset = borderWidth / 2;

		// The clip box is the widget area inset by half the border width.
		XYRect clipBox = PdfUtils.createClipBox(clip.x, clip.y, xMax, yMax, inset);

		if (isRoundRadioButton()) {
			objects = new Vector<RenderObj>();
			// The radius leaves half a border width inside the smaller side: a 100x80 clip with
			// border 4 gives 38.
			float radius = (Math.min(clip.width, clip.height) / 2f) - halfBorderWidth;
			PdfColor fillColor = widget.getFillColor();
			PdfColor foreColor = widget.getForeColor();

			// bkgnd
			if (fillColor.intValue() != 0) {
				Path fillPath = new Path();
				fillPath.addCircle(cx, cy, radius, Path.Direction.CW);
				fillPath.close();
				objects.addElement(new PathObj(clipBox, fillColor.intValue(), 0, fillPath, 1, 1, null, null, null));
			}

			// fg
			if (foreColor.intValue() != 0) {
				Path strokePath = new Path();
				strokePath.addCircle(cx, cy, radius, Path.Direction.CW);
				strokePath.close();
				objects.addElement(new PathObj(clipBox, foreColor.intValue(), borderWidth, strokePath, 2, 1, null, null, null));
			}

			// render border style
			renderBorderStyle(clipBox, clip, objects);

			// onState is not just 1 state, but is an array, so we check for a match with user field value
			PdfField.FieldValue value = widget.field.getValue();
			if (value != null && value.isName() && value.getName().equals(this.widget.onState.getName())) {
				Path path = new Path();
				path.addCircle(cx, cy, radius / 2, Path.Direction.CW);
				path.close();
				// When checked, a solid black dot of half the radius is drawn last, so it sits on
				// top of the circles and arcs.
				objects.addElement(new PathObj(clipBox, 0xFF000000, 0, path, 1, 1, null, null, null));
			}
		} else if (isCrossMark()) {
			// Text is rendered first, and the cross strokes are appended after it.
			objects = super.renderToObjects(clip, resolution, antiAliasText);
			PdfField.FieldValue value = widget.field.getValue();
			if (value != null && value.isName() && value.getName().equals(this.widget.onState.getName())) {
				// Inset is one border width, or two for styles 3 and 4, plus a 6.25 margin: 100x80
				// with border 4 and style 3 gives w 77, h 57, b 28.5.
				float inset2 = borderWidth;
				switch (this.widget.getBorderStyle()) {
				case 4:
				case 3:
					inset2 += borderWidth;
					break;
				}
				int w = (int) (clip.width - (2 * inset2) - 6.25f);
				int h = (int) (clip.height - (2 * inset2) - 6.25f);
				float b = Math.min(w, h) / 2f;
				Path path = new Path();
				path.moveTo(cx - b, cy - b);
				path.lineTo(cx + b, cy + b);
				path.moveTo(cx - b, cy + b);
				path.lineTo(cx + b, cy - b);
				objects.addElement(new PathObj(clipBox, this.widget.getTextColor().intValue(), PdfUtils.SCALE_USER_TO_DEV, path, 2,
						2, null, null, null));
			}
		} else {
			objects = super.renderToObjects(clip, resolution, antiAliasText);
		}

		return objects;
	}

	public byte[] renderToStream(XYRect clip) {
		return null;
	}

	protected void renderBorderStyle(XYRect clipBox, XYRect clip, Vector<RenderObj> objects) {
		if (isRoundRadioButton()) {
			int borderStyle = widget.getBorderStyle();
			if (borderStyle == 4 || borderStyle == 3) {
				float lineWidth = widget.getBorderWidth();
				float xMax = clip.x + clip.width - 1;
				float yMax = clip.y + clip.height - 1;
				float cx = (xMax + clip.x) / 2;
				float cy = (yMax + clip.y) / 2;
				// The arcs sit one and a half border widths in from the edge, one border width
				// inside the fill circle.
				float radius = (Math.min(clip.width, clip.height) / 2f) - (lineWidth * 3) / 2;
				int foreColor, backColor;
				RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

				if (borderStyle == 4) {
					foreColor = 0xFF808080;
					backColor = 0xFFc8c8c8;
				} else {
					foreColor = 0xFFffffff;
					backColor = 0xFFbf0000;
				}

				Path arcTopRight = new Path();
				// Two 180-degree arcs starting at 135 and 315 degrees split the ring along a
				// diagonal, each in one color of the pair chosen above.
				arcTopRight.addArc(oval, 135, 180);
				objects.addElement(new PathObj(clipBox, foreColor, lineWidth, arcTopRight, 2, 1, null, null, null));
				Path arcBottomLeft = new Path();
				arcBottomLeft.addArc(oval, 315, 180);
				objects.addElement(new PathObj(clipBox, backColor, lineWidth, arcBottomLeft, 2, 1, null, null, null));
			}
		} else {
			super.renderBorderStyle(clipBox, clip, objects);
		}
	}

	@Override
	protected void adjustVertAlignment(Vector<TextObj> breakLines, XYRect clip, float fontSize) {
		int baseline;
		int offset;
		TextObj textObj = breakLines.elementAt(0);
		XYRect rect = font.getGlyphRect(textObj.text[0]);
		// Centers the first glyph of the first line vertically (breakLines must not be empty):
		// clip height 100 and glyph height 40 give a baseline 70 below the clip top. Every char
		// object is then shifted by the same offset.
		baseline = rect.height + (clip.height - rect.height) / 2;
		offset = clip.y + baseline - (int) textObj.xyUserPts[1];
		textObj.xyUserPts[1] = clip.y + baseline;
		translateCharObjs(0, offset);
	}

}
