/*
 * Markup annot for drawn shapes. It maps PDF annotation types 5 to 8 to internal types. For
 * subtypes 5 and 6, written as Square and Circle, it keeps per-side insets in rectDiffs. Loading
 * reads /RD and shrinks the stored user rect by those insets. Writing adds them back to /Rect and
 * emits them again as /RD, so a saved rect round-trips. For new annots, and whenever the width
 * changes, the insets are half the border weight in hundredths. Render objects and the appearance
 * stream come from the inherited renderer.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

public class PdfDrawingAnnot extends PdfMarkupAnnot
{
	/**
	 * Order is left, bottom, right, top, as parseDrawingEntries and writeRect index them.
	 */
	private int[] rectDiffs;	// used only for Square, Circle

	protected PdfDrawingAnnot(int type, String str, Vector<XYRect> coords, int pageNum, int rotation,
			                  String title, int fillColor, float borderWeight, PdfAnnotList annotList)
	{
		super(type, str, coords, pageNum, rotation, title, fillColor, borderWeight, annotList);

		rectDiffs = new int[4];
		if (subtype == 5 || subtype == 6)
		{
			// Half the border weight scaled by 100, truncated, on each side. A weight of 2.0 gives
			// 100 per side, and 1.5 gives 75.
			rectDiffs[0] = rectDiffs[1] = rectDiffs[2] = rectDiffs[3] = (int) ((borderWeight * 100) / 2);
		}
	}

	protected PdfDrawingAnnot(int type, PDFDict dict, PDFRef ref, int pageNum, int rotation,
			                  PdfAnnotList annotList) throws Exception
  	{
		super(type, dict, ref, pageNum, rotation, annotList);
		// Replaces rectDiffs with the values read from /RD.
		parseDrawingEntries(dict);
  	}

	public boolean isSupported()
	{
		return (subtype == 5 || subtype == 6);
	}

	public boolean isDrawing()
	{
		return (true);
	}

	protected int getType(int pdfAnnotType)
	{
		if (pdfAnnotType == 5)
		{
			return (12);
		}
		else if (pdfAnnotType == 6)
		{
			return (13);
		}
		else if (pdfAnnotType == 7)
  	    {
  		    // Type 7 splits on intent: intent 7 yields 14, any other intent yields 15.
  		    return (intent == 7 ? 14 : 15);
  	    }
		else if (pdfAnnotType == 8)
		{
			return (16);
		}
		return (0);
	}

	/**
	 * Only 12 and 13 map back; every other type gives 0.
	 */
	protected int getSubtype(int annotType)
  	{
  		if (annotType == 12)
  		{
  			return (5);
  		}
  		else if (annotType == 13)
  		{
  			return (6);
  		}
		return (0);
  	}

	protected String getSubtypeName()
	{
		if (subtype == 5)
		{
			return ("Square");
		}
		else if (subtype == 6)
		{
			return ("Circle");
		}
		else if (subtype == 7)
		{
			return ("Polygon");
		}
		else if (subtype == 8)
		{
			return ("PolyLine");
		}
		return (super.getSubtypeName());
	}

	public XYRect getDevRect()
	{
		return (makeScalarRect(super.getDevRect()));
	}

	protected void updateBoundingRect(float oldBorderWeight, float newBorderWeight)
	{
		// Square and circle insets depend only on the new weight; other subtypes let the
		// superclass adjust the rect.
		if (subtype == 5 || subtype == 6)
		{
			rectDiffs[0] = rectDiffs[1] = rectDiffs[2] = rectDiffs[3] = (int) ((newBorderWeight * 100) / 2);
		}
		else
		{
			super.updateBoundingRect(oldBorderWeight, newBorderWeight);
		}
	}

	public void setBorderWidth(float borderWeight)
  	{
		// Must run before borderWidth changes, since it is passed the old width.
		updateBoundingRect(borderWidth, borderWeight);
		borderWidth = borderWeight;
		createRenderObjs();
		setDirty(true);
  	}

	public Vector<RenderObj> createRenderObjs(XYRect adj, int visibleHeight, boolean adjust)
	{
		return (renderer.renderToObjects(adj, visibleHeight, adjust));
	}

	protected void parseDrawingEntries(PDFDict dict) throws Exception
  	{
		rectDiffs = new int[4];
		if (subtype == 5 || subtype == 6)
		{
			// Any exception skips the rest. If parseNumericArray itself throws, rectDiffs stays
			// all zero and the rect is left as read.
			try
			{
				rectDiffs = parseNumericArray(dict, "/RD");

				// Example: x 1000 and width 5000 with insets of 100 left and right become x 1100
				// and width 4800. writeRect later turns them back into 1000 and 6000.
				userRect.x += rectDiffs[0];		// left
				userRect.y += rectDiffs[3];		// top
				userRect.width -= (rectDiffs[0] + rectDiffs[2]);	// left + right
				userRect.height -= (rectDiffs[1] + rectDiffs[3]);	// bottom + top

				// Set the device rect in the scalar domain
				assignDevRect(makeScalarRect(userToDevRect(userRect)));

			} catch (Exception e) { }
		}
  	}

	protected void writeRect(StringBuffer sb, String rectKey, XYRect rect)
  	{
		sb.append(rectKey);
		sb.append('[');
  	  	// Top and bottom insets undo the parse step, which added rectDiffs[3] to y and subtracted
  	  	// both vertical insets from height.
  	  	sb.append(intToFloatString(rect.x - rectDiffs[0], 4, 100));    // left
  	  	sb.append(' ');
  	  	sb.append(intToFloatString(rect.y - rectDiffs[3], 4, 100));    // top (bottom for now)
  	  	sb.append(' ');
  	  	sb.append(intToFloatString(rect.x + rect.width + rectDiffs[2], 4, 100));	// right
  	  	sb.append(' ');
  	  	sb.append(intToFloatString(rect.y + rect.height + rectDiffs[1], 4, 100));   // bottom (top for now)
		sb.append(']');
  	}

	protected void writeRect(DataOutputStream dos, String rectKey, XYRect rect) throws Exception
  	{
		dos.writeBytes(rectKey);
		dos.write('[');
		// Same values as the StringBuffer version, written as bytes.
		dos.writeBytes(intToFloatString(rect.x - rectDiffs[0], 4, 100));    // left
		dos.write(' ');
		dos.writeBytes(intToFloatString(rect.y - rectDiffs[3], 4, 100));    // top (bottom for now)
		dos.write(' ');
		dos.writeBytes(intToFloatString(rect.x + rect.width + rectDiffs[2], 4, 100));	// right
		dos.write(' ');
		dos.writeBytes(intToFloatString(rect.y + rect.height + rectDiffs[1], 4, 100));   // bottom (top for now)
		dos.write(']');
  	}

	protected void writeDictEntries(DataOutputStream dos) throws Exception
  	{
		super.writeDictEntries(dos);

		// /BS is written only when the width is not exactly 1.0.
		if (borderWidth != 1.0f)
  		{
			dos.writeBytes("/BS<<");
			dos.writeBytes("/W ");
			dos.writeBytes(fltToNumberString(borderWidth, 3));
			dos.writeBytes(">>");
  		}

		// The insets are written from rectDiffs, the same values writeRect uses to widen the rect.
		if (subtype == 5 || subtype == 6)
		{
			dos.writeBytes("/RD" + "[");
			dos.writeBytes(intToFloatString(rectDiffs[0], 4, 100));
			dos.write(' ');
			dos.writeBytes(intToFloatString(rectDiffs[1], 4, 100));
			dos.write(' ');
			dos.writeBytes(intToFloatString(rectDiffs[2], 4, 100));
			dos.write(' ');
			dos.writeBytes(intToFloatString(rectDiffs[3], 4, 100));
			dos.writeBytes("]");
		}
  	}

  	protected String createAppearanceStream()
  	{
  		byte[] barr = renderer.renderToStream(getUserRect());
  		// The renderer's bytes are decoded with the platform default charset.
  		return (new String(barr));
  	}
}
