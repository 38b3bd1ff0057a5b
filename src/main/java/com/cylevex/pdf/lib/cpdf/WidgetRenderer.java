/*
 * Builds the look of a form widget annotation from its fill color, foreground color, border width
 * and border style, along two paths. renderToObjects makes on-screen PathObj drawing objects in
 * the screen rect's own coordinates. renderBorders writes the matching PDF content-stream
 * operators to a DataOutputStream, with the box at the origin and its sizes divided by 100. Both
 * paths hand off to a renderBorderStyle overload. Style 5 draws only a bottom line and suppresses
 * the full frame, and styles 3 and 4 draw a bevel as two filled polygons. The remaining hooks
 * return fixed defaults here.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;

import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Every drawing decision reads the widget's current state, so the output changes when the widget's
 * colors or border settings change.
 */
public class WidgetRenderer
{

    /**
     * Opaque ARGB colors: DARK_GRAY fills the first bevel polygon for style 4, and LIGHT_GRAY
     * fills the shadow polygon for styles 3 and 4.
     */
    protected static final int DARK_GRAY = 0xff808080;
    protected static final int LIGHT_GRAY = 0xffC8C8C8;
    protected static final int DARK_RED = 0xffBF0000;

    /**
     * Set once by the constructor and read on every render call.
     */
    PdfWidgetAnnot widget;

    WidgetRenderer(PdfWidgetAnnot widget)
    {
        this.widget = widget;
    }

    //--------------------------------------------------------------
    // methods
    //--------------------------------------------------------------

    boolean allowTextInput()
    {
        // Default answer is to allow text input.
        return true;
    }

    protected float calcAutoFontSize()
    {
        // Default returns 0.0f with no calculation.
        return 0.0f;
    }

    String getFontRsrcName()
    {
        // Default returns no font resource name.
        return null;
    }

    public Vector<RenderObj> renderToObjects(XYRect urect, int pageBottom, boolean isForPrint)
    {
        // Objects are appended in a fixed order: background, then frame, then the style-specific
        // shapes.
        Vector objs = new Vector();

        // The same rect is passed below as both the outer and the inner rect of renderBorderStyle.
        XYRect rect = urect;

        // fill the background if applicable
        PdfColor backColor = widget.getFillColor();
        // An invalid fill color means no background object is added.
        if (backColor.isValid())
        {
            Path path = new Path();
            // Right and bottom edges are inclusive, so a rect at x 0 with width 10 covers x 0 to
            // 9.
            path.addRect(rect.x, rect.y, rect.x + rect.width - 1, rect.y + rect.height - 1, Path.Direction.CW);
            path.close();
            objs.addElement(new PathObj(rect, backColor.intValue(), 0, path, 1, 4, null, null, null));
        }

        // draw the rectangles frame if applicable (not for border style 5, which draws its own line)
        if (widget.getForeColor().isValid() && widget.getBorderStyle() != 5)
        {
            // Insetting by half the border width keeps a centered stroke inside the rect. For x 0,
            // width 100 and bw 2, the path runs from x 1 to 98, so the stroke spans 0 to 99.
            float bw = widget.getBorderWidth();
            float x1 = rect.x + bw / 2.0f;
            float y1 = rect.y + bw / 2.0f;
            float x2 = rect.x + rect.width - 1 - bw / 2.0f;
            float y2 = rect.y + rect.height - 1 - bw / 2.0f;

            Path path = new Path();
            path.addRect(x1, y1, x2, y2, Path.Direction.CW);
            path.close();
            objs.addElement(new PathObj(rect, widget.getForeColor().intValue(), bw, path, 2, 4, null, null, null));
        }

        // Runs after the frame, so the style shapes are added last.
        renderBorderStyle(rect, urect, objs);

        return objs;
    }

    public byte[] renderToStream(XYRect rect)
    {
        // Default produces no stream bytes.
        return null;
    }

    //--------------------------------------------------------------
    // helpers
    //--------------------------------------------------------------

    // render the border style
    protected void renderBorderStyle(XYRect outerRect, XYRect innerRect , Vector<RenderObj> objs)
    {
        // shortcut
        int borderStyle = widget.getBorderStyle();

        // different drawing depending on type of line to draw
        if (borderStyle == 5 && widget.getForeColor().isValid())
        {
            // Style 5 strokes only the bottom edge, which replaces the frame skipped above.
            float bw = widget.getBorderWidth();

            float x1 = innerRect.x;
            // Raised by half the width so the stroke stays inside: for y 0, height 20 and bw 2, y1
            // is 18 and the stroke covers 17 to 19.
            float y1 = innerRect.y + innerRect.height - 1 - bw / 2;
            float y2 = y1;
            float x2 = x1 + innerRect.width - 1;

            Path path  = new Path();
            path.moveTo(x1,y1);
            path.lineTo(x2,y2);
            // The outer rect is given as the object's bounds, while the coordinates come from the
            // inner rect.
            objs.addElement(new PathObj(outerRect, widget.getForeColor().intValue(), bw, path, 2, 1, null, null, null));
        }
        else
        if (borderStyle == 4 || borderStyle == 3)
        {
            // draw bevel effect

            float bw = widget.getBorderWidth();

            // draw outer border
            float x1 = innerRect.x + bw;
            // The bevel sits one full border width inside the frame.
            float y1 = innerRect.y + bw;
            float x2 = innerRect.x + innerRect.width - 1 - bw;
            float y2 =  innerRect.y + innerRect.height - 1 - bw;

            Path path = new Path();
            // L-shaped band along the left and top edges. For rect 0..99 and bw 2 the points are
            // (2,97), (2,2), (97,2), (95,4), (4,4), (4,95).
            path.moveTo(x1,y2);
            path.lineTo(x1,y1);
            path.lineTo(x2,y1);
            path.lineTo(x2 - bw,y1+bw);
            path.lineTo(x1+bw,y1+bw);
            path.lineTo(x1+bw,y2 - bw);
            path.close();

            // Style 4 darkens the upper-left band and style 3 whitens it.
            int bkColor = (borderStyle == 4) ? DARK_GRAY : 0xffffffff;
            objs.addElement(new PathObj(outerRect, bkColor, bw, path, 1, 6, null, null, null));

            // draw shadow
            Path path2 = new Path();
            // Mirror band along the bottom and right edges, sharing the outer corners with the
            // first band.
            path2.moveTo(x1,y2);
            path2.lineTo(x2,y2);
            path2.lineTo(x2,y1);
            path2.lineTo(x2 - bw,y1+bw);
            path2.lineTo(x2 - bw,y2 - bw);
            path2.lineTo(x1+bw,y2 - bw);
            path2.close();

            bkColor = LIGHT_GRAY;
            objs.addElement(new PathObj(outerRect, bkColor, bw, path2, 1, 6, null, null, null));
        }
    }

    // rendering needed for the appearance stream
    protected RenderAppearanceResult renderAppearanceStream(DataOutputStream bos) throws Exception
    {
        // Default returns no result.
        return null;
    }

    // render the border lines, based on type of line
    protected void renderBorders(DataOutputStream bos) throws Exception
    {
        // shortcut
        float lwidth = widget.getUserBorderWidth();

        // set the fill color if applicable
        PdfColor backColor = widget.getFillColor();
        // Color operators are written before any path, so the later fill and stroke use them.
        if (backColor.isValid())
        {
            bos.writeBytes(PdfUtils.renderColorOp(backColor, false));
            bos.write('\n');
        }

        PdfColor foreColor = widget.getForeColor();
        if (foreColor.isValid())
        {
            bos.writeBytes(PdfUtils.renderColorOp(foreColor, true));
            bos.write('\n');
        }

        // define line width
        if (lwidth  != 1.0f)
        {
            // Written only when not 1, since 1.0 is the PDF default line width.
            bos.writeBytes(PdfUtils.fltToNumberStr(lwidth, 2));
            bos.writeBytes(" w\n");
        }

        // Its width and height are divided by 100 when written below.
        XYRect rect = widget.getUserRect();
        // For these rotations the box is written with width and height swapped.
        boolean swapped = widget.rotate == 90 || widget.rotate == 270 || widget.rotate == -90;

        // fill the background if applicable
        if (backColor.isValid())
        {
            // The box sits at the origin, with width and height taken from the rect, swapped for
            // 90 and 270 degrees.
            bos.writeBytes("0 0 ");
            bos.writeBytes(PdfUtils.intToFloatStr(swapped ? rect.height : rect.width,4,100));
            bos.write(' ');
            bos.writeBytes(PdfUtils.intToFloatStr(swapped ? rect.width : rect.height,4,100));
            bos.writeBytes(" re\n");
            // Fills with the fill color set at the top of this method.
            bos.writeBytes("f\n");
        }

        // draw the different types of borders, with width and height swapped as for the fill and frame
        renderBorderStyle(bos, swapped ? new XYRect(rect.x, rect.y, rect.height, rect.width) : rect);

        // draw border if necessary
        if (foreColor.isValid() && lwidth != 0 && widget.getBorderStyle() != 5)
        {
            // Half-width inset and full-width shrink keep the stroke inside. Width 10000 and
            // lwidth 2 give "1 1 98 …", and the stroke spans 0 to 100.
            float x = lwidth / 2;
            bos.writeBytes(PdfUtils.fltToNumberStr(x, 4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToNumberStr(x, 4));
            bos.write(' ');
            if (swapped)
            {
                bos.writeBytes(PdfUtils.fltToNumberStr(rect.height / 100.0f - lwidth, 4));
                bos.write(' ');
                bos.writeBytes(PdfUtils.fltToNumberStr(rect.width / 100.0f - lwidth, 4));
            }
            else
            {
                bos.writeBytes(PdfUtils.fltToNumberStr(rect.width / 100.0f - lwidth, 4));
                bos.write(' ');
                bos.writeBytes(PdfUtils.fltToNumberStr(rect.height / 100.0f - lwidth, 4));
            }

            bos.writeBytes(" re\n");
            // Strokes the rectangle with the foreground color and line width set earlier.
            bos.writeBytes("S\n");
        }
    }

    // render the border style
    protected void renderBorderStyle(DataOutputStream bos, XYRect rect)  throws Exception
    {
        // shortcut
        int borderStyle = widget.getBorderStyle();

        // different drawing depending on type of line to draw
        if (borderStyle == 5 && widget.getForeColor().isValid())
        {
            // The bottom line is stroked here; the full frame is not drawn for this style.
            float bw = widget.getUserBorderWidth();

            // In PDF's upward y axis, the line at y bw/2 runs across the full width just above the
            // box's lower edge.
            float x1 = 0.0f;
            float y1 = bw / 2;
            float x2 = rect.width / 100.0f;

            // The foreground color is emitted again here, because this method can run without the
            // earlier color ops.
            bos.writeBytes(PdfUtils.renderColorOp(widget.getForeColor(), false));
            bos.write('\n');
            bos.writeBytes(PdfUtils.fltToFloatStr(x1,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1,4));
            bos.writeBytes(" m\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x2,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1,4));
            bos.writeBytes(" l\n");
            bos.writeBytes("S\n");
        }
        else
        if (borderStyle == 4 || borderStyle == 3)
        {
            // draw bevel effect

            float bw = widget.getUserBorderWidth();

            // draw outer border
            float x1 = bw;
            // Unlike the screen version, coordinates here are relative to the origin and inset by
            // the full border width from each edge.
            float y1 = bw;
            float x2 = rect.width / 100.0f - bw;
            float y2 = rect.height / 100.0f - bw;

            // Same color choice as the screen bevel: dark gray for style 4, white for style 3.
            int bkColor = (borderStyle == 4) ? DARK_GRAY : 0xffffffff;

            bos.writeBytes(PdfUtils.renderColorOp(new PdfColor(bkColor), false));
            bos.write('\n');
            bos.writeBytes(PdfUtils.fltToFloatStr(x1,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1,4));
            // With y upward, y2 is the top, so this band traces the left and top edges. The "f"
            // operator closes the polygon implicitly.
            bos.writeBytes(" m\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x1,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y2,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x2,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y2,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x2 - bw,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y2 - bw,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x1+bw,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y2 - bw,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x1+bw,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1+bw,4));
            bos.writeBytes(" l\n");
            bos.writeBytes("f\n");

            // draw shadow
            bkColor = LIGHT_GRAY;

            // The shadow uses LIGHT_GRAY for both bevel styles.
            bos.writeBytes(PdfUtils.renderColorOp(new PdfColor(bkColor), false));
            bos.write('\n');
            bos.writeBytes(PdfUtils.fltToFloatStr(x1,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1,4));
            // Band along the bottom and right edges: from (x1,y1) to (x2,y1), up to (x2,y2), then
            // back inward by bw.
            bos.writeBytes(" m\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x2,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x2,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y2,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x2 - bw,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y2 - bw,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x2 - bw,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1+bw,4));
            bos.writeBytes(" l\n");
            bos.writeBytes(PdfUtils.fltToFloatStr(x1+bw,4));
            bos.write(' ');
            bos.writeBytes(PdfUtils.fltToFloatStr(y1+bw,4));
            bos.writeBytes(" l\n");
            bos.writeBytes("f\n");
        }
    }

    /**
     * Value holder returned by renderAppearanceStream.
     */
    class RenderAppearanceResult
    {
        /**
         * Font name recorded during appearance rendering.
         */
        String fontName;

    }
}
