package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.Vector;

public class PdfInkAnnot extends PdfDrawingAnnot
{
	/**
	 * The minimum distance that an ink point should be from the last ink point
	 * before the point is saved.  Points that do not move at least this far
	 * from the last saved point will be ignored.  This helps reduce the number
	 * and density of points, and thereby the size of the line.
	 * 
	 * The point coords arrived from the device as ints, so only pixel resolution
	 * issues here.
	 */
	private static final float MIN_INK_POINT_DIST = 3f;

	/**
	 * Device coordinates of the lines of ink.
	 * Consecutive pairs of values specify X,Y coordinate pairs.
	 */
	protected Vector<float[]> devInkList;

	/**
	 * PDF user coordinates of the lines of ink.
	 * Consecutive pairs of values specify X,Y coordinate pairs.
	 */
	protected Vector<float[]> userInkList;
	
	/**
	 * Device coordinates of the lines of ink before any move or rescale,
	 * for determining if the object is moving or being rescaled.  
	 */
	protected Vector<float[]> unscaledDevInkList;
	
	/**
	 * The non-scalar device rect, the size of the ink list.  For rescaling.
	 */
	protected XYRect unscaledDevRect;
	
	/**
	 * The unscaled border width. 
	 */
	protected float unscaledBorderWidth;

	protected PdfInkAnnot( int device_page, String device, 
							Vector paths, int display, int halftone, String note, int bgcolor, float border_width, PdfAnnotList annotlist)
	{
		super(device_page, device, paths, display, halftone, note, bgcolor, border_width, annotlist);
		// Built from device input, userInkList stays null until it is first needed.
		devInkList = convertToDevInkList(paths);
	}

	protected PdfInkAnnot( int pageno, PDFDict dict, PDFRef ref, int version, int subtype, PdfAnnotList annotlist)
	throws Exception
	{
		super(pageno, dict, ref, version, subtype, annotlist);
		// Read from the file, devInkList stays null and is derived lazily by getDevInkList.
		userInkList = parseInkList(dict);
	}
	
	public boolean isSupported()
	{ return true; }
	
	protected int getSubtype(int version)
	{ return 15; }

	protected int getType(int version)
	{ return 18; }

	protected String getSubtypeName()
	{ return "Ink"; }

	XYRect getUnscaledDevRect()
	{
		// The rect and border width are snapshotted together on first use and are the baseline for
		// every later rescale.
		if ( unscaledDevRect == null )
		{
			unscaledDevRect = new XYRect( getDevRect() );
			unscaledBorderWidth = borderWidth;
		}
		
		return unscaledDevRect;
	}

	public void setDevRect(XYRect devrect)
	{
		// This sizes and positions the objects as a scalar rect,
		// with borderWidth accounted for.
		devrect = makeScalarRect( devrect );
		
		// Must run before super.setDevRect, so the first getUnscaledDevRect call snapshots the
		// rect from before this change.
		updateInkList( devrect );
		super.setDevRect( devrect );
	}

	protected XYRect calcBoundingRect(Vector paths, float border_width)
	{
		int x1 = Integer.MAX_VALUE;
		int y1 = Integer.MAX_VALUE;
		int x2 = Integer.MIN_VALUE;
		int y2 = Integer.MIN_VALUE;
		for (Iterator i = paths.iterator(); i.hasNext(); )
		{
			Vector path = (Vector)i.next();
			for (Iterator j = path.iterator(); j.hasNext(); )
			{
				XYPoint p = (XYPoint)j.next();
				x1 = Math.min(x1, p.x);
				y1 = Math.min(y1, p.y);
				x2 = Math.max(x2, p.x);
				y2 = Math.max(y2, p.y);
			}
		}
		// Padding is truncated to an int, e.g. border width 1 gives pad 4 and border width 2 gives
		// pad 8. updateInkList uses the untruncated float value.
		int pad = (int)(border_width*PdfUtils.SCALE_USER_TO_DEV);
		x1 -= pad;
		y1 -= pad;
		x2 += pad;
		y2 += pad;
		return new XYRect(x1, y1, x2-x1, y2-y1);
	}

	protected void updateInkList( XYRect devrect )
	{
		// Nothing to move or rescale when there are no ink points.
		Vector unscaled_list = getUnscaledDevInkList();
		if ( unscaled_list.isEmpty() )
		{
			userInkList = null;
			return;
		}
		
		// The unscaled baseline was deep-copied from devInkList above, before this clear, so the
		// original points survive it.
		devInkList.removeAllElements();
		XYRect unscaled_rect = getUnscaledDevRect();
		float border_pad = borderWidth*PdfUtils.SCALE_USER_TO_DEV*2;  // 2:  one for each edge
		float unscaled_bw_pad = unscaledBorderWidth*PdfUtils.SCALE_USER_TO_DEV*2;
		
		// Apply an offset, with no scaling, if the new rect size is the same as the unscaled rect size. 
		// That is, the annot is being moved, but not resized.
		float dx = (devrect.x+border_pad/2) - (unscaled_rect.x+unscaled_bw_pad/2);
		float dy = (devrect.y+border_pad/2) - (unscaled_rect.y+unscaled_bw_pad/2);
		// dx,dy shift between the inner origins, each being the rect origin plus one border pad.
		// Every call rebuilds from the unscaled baseline, so repeated moves and resizes don't
		// compound.
		if ( devrect.width == unscaled_rect.width && devrect.height==unscaled_rect.height )
		{
			for (Iterator it = unscaled_list.iterator(); it.hasNext();)
			{
				float[] unscaled_pts = (float[]) it.next();
				int length = unscaled_pts.length;
				float[] pts = new float[length];
				for (int j=0; j < length; j += 2)
				{
					pts[j] = unscaled_pts[j] + dx;
					pts[j+1] = unscaled_pts[j+1] + dy; 
				}
				devInkList.addElement( pts );
			}
		}
		// Otherwise scale in x and y as needed, from the inner origin of the original rect.
		else
		{
			// scaling, by the old size param
			float unscaled_w = unscaled_rect.width - unscaled_bw_pad;
			if ( unscaled_w == 0 ) unscaled_w = 1f;  // make sure scaling divisor is valid
			float unscaled_h = unscaled_rect.height - unscaled_bw_pad;
			if ( unscaled_h == 0 ) unscaled_h = 1f;
			// by the ratio of the new size
			float new_w = devrect.width - border_pad;
			float new_h = devrect.height - border_pad;
			// For example, with border width 0, an unscaled rect (0,0,100,50) and a new rect
			// (10,0,200,50): xscale=2 and dx=10, so x=30 maps to 0+30*2+10=70.
			float xscale = new_w/unscaled_w;
			float yscale = new_h/unscaled_h;
			// Despite the name, this is the inner top-left of the original rect, and points scale
			// away from it.
			float center_x = unscaled_rect.x + unscaled_bw_pad/2;
			float center_y = unscaled_rect.y + unscaled_bw_pad/2;
			for (Iterator it = unscaled_list.iterator(); it.hasNext();)
			{
				float[] unscaled_pts = (float[]) it.next();
				int length = unscaled_pts.length;
				float[] pts = new float[length];
				for (int i=0; i < length; i += 2)
				{
					pts[i] = center_x + ((unscaled_pts[i]-center_x)*xscale) + dx; 
					pts[i+1] = center_y + ((unscaled_pts[i+1]-center_y)*yscale) + dy; 
				}
				devInkList.addElement( pts );
			}
		}
		// invalidate the user ink list
		userInkList = null;
	}

	public Vector<RenderObj> createRenderObjs( XYRect devrect, int rotation, boolean for_print)
	{
		Vector<RenderObj> objs = new Vector<RenderObj>();
		float param = borderWidth*PdfUtils.SCALE_USER_TO_DEV;
		Vector<float[]> beziers = createBezierFromInkList( getDevInkList() );
		for (int n=0, size=beziers.size(); n < size; n++)
		{
			float[] pts = beziers.elementAt(n);
			
			int npts = pts.length;
			
			// at least 8 values (M plus one C), and 
			// (npts-2)%6 == 0 indicates proper bezier structure
			if (npts < 8 || (npts-2)%6 != 0)
				continue;
			
			// convert the points for this object
			PointF[] ept = convertPoints( pts );
			// npts is now the point count, 3n+1, so each step of 3 below reads i, i+1 and i+2
			// within range.
			npts = ept.length;

			// now create the path
			Path path = new Path();
			path.moveTo(ept[0].x, ept[0].y);
			for (int i=1; i<npts; i+=3)
				path.cubicTo(ept[i].x, ept[i].y, ept[i+1].x, ept[i+1].y, ept[i+2].x, ept[i+2].y);

			// instantiate the pdf object
			RectF rctf = new RectF();
			path.computeBounds(rctf, true);
			XYRect clip_box = createClipBox(rctf.left, rctf.top, rctf.right, rctf.bottom, 0.0f);
			PathObj path_obj = new PathObj(
					clip_box, color.intValue(), 
					param, 
					path,
					10, 
					npts, null, null, null);
			
			// Opacity is a percentage. 100 means opaque, so no fill opacity or blend mode is set.
			if ( opacity != 100 )
			{
				path_obj.setFillOpacity( opacity/100.0D );
				path_obj.setBlendMode(0);
			}

			objs.addElement(path_obj);
			DebugPathObj.addClipBox(objs, clip_box);
		}
		DebugPathObj.addObjectRect( objs, this);
		return objs;
	}
	
	protected PointF[] convertPoints(float[] pts)
	{
		annotList.getPdfRender();
		// pts must have an even length, e.g. 20 floats give 10 points.
		int npts = pts.length/2;  // 2: two entries in pts_array for each x-y point coordinate pair
		PointF[] ept = new PointF[npts];
		for (int i=0, j=0; i < npts; i++)
			ept[i] = new PointF((float)pts[j++], (float)pts[j++]);
		
		return ept;
	}

	protected Vector<float[]> parseInkList(PDFDict dict) throws Exception
	{
		Object inklist;
		Vector<float[]> list;
		PDFArray list_array;
		PDFArray ink_array;
		int list_count;
		int array_length;
		
		// Any malformed part rejects the whole annotation, and no partial ink list is returned.
		// Empty inner arrays are accepted, and a trailing unpaired value is dropped.
		if (!((inklist = dict.lookup("/InkList")) instanceof PDFArray))
		{
			throw new Exception( "Malformed ink list array");
		}

		list = new Vector<float[]>();
		list_array = (PDFArray)inklist;
		list_count = list_array.getLength();

		for (int i=0; i < list_count; i++)
		{
			Object nth_ink_obj;
			if ( !((nth_ink_obj = list_array.get( i)) instanceof PDFArray) )
				throw new Exception( "Malformed ink list array");

			ink_array = (PDFArray)nth_ink_obj;
			array_length = ink_array.getLength() & ~1;
			float[] points = new float[array_length];
			for (int j=0; j < array_length; j++)
			{
				Object coord_obj;
				if ( ( (coord_obj = ink_array.get(j)) instanceof Number) )
					points[j] =((Number)coord_obj).floatValue();
				else
					throw new Exception( "Malformed ink list array");
			}
			
			// this ink path is good, add it to the ink list
			list.addElement(points);
		}
		
		// all checks out
		return list;
	}
	
	protected void writeDictEntries(DataOutputStream dost) throws Exception
	{
		super.writeDictEntries(dost);
		// Write the border width when it isn't the default
		if ( borderWidth != 1.0f )
		{
			dost.writeBytes("/BS<<");						// open subdict
			dost.writeBytes("/W ");
			dost.writeBytes(fltToNumberString(borderWidth, 3));
			dost.writeBytes(">>");							// close subdict
		}
		// Write the inklist entries
		writeInkList( dost );
	}

	protected void writeInkList(DataOutputStream dost) throws Exception
	{
		// Coordinates are written in user space, each line as [x0 y0 x1 y1 ...]. Nothing is
		// written when there are no lines.
		Vector list = getUserInkList();
		if ( list.isEmpty() )
			return;
		
		dost.writeBytes("/InkList[");  // open InkList
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			float[] points = (float[]) it.next();
			dost.writeBytes("[");  // open ink point list
			int len = points.length;
			for (int i=0; i < len; i+=2)  // +2 points=2 coords per ink vertex point
			{
				if (i!=0) // output a space separator after the first coord pair 
					dost.write(' ');
				dost.writeBytes(fltToFloatString(points[i], 3)); // print x value 
				dost.write(' '); // space
				dost.writeBytes(fltToFloatString(points[i+1], 3)); // print y value
			}
			dost.writeBytes("]");  // close ink point list
		}
		dost.writeBytes("]");  // close InkList
	}
	
	/**
	 * Create the bezier approximation stream
	 * using the current set of user ink points.
	 */
	protected String createAppearanceStream()
	{
		StringBuffer stream = new StringBuffer();
		
		// Color
		if ( this.color.isValid() )
		{
			stream.append( this.color.toString() );
			stream.append(" RG\n");
		}
		
		// Line width
		stream.append( this.borderWidth );
		stream.append(" w\n");
		
		// Opaque
		if ( this.opacity != 100 )
			stream.append("/R0 gs\n");
		
		// Each bezier array is one m followed by a c for every 6 floats, then S. This relies on
		// the 6n+2 layout.
		Vector<float[]> bezier_list = createBezierFromInkList(getUserInkList());
		for ( Iterator i = bezier_list.iterator(); i.hasNext();)
		{
			float[] points = (float[]) i.next();
			int length = points.length;
			int off = 0;
			stream.append( this.fltToFloatString(points[off++], 4) ); //x0
			stream.append(' ');
			stream.append(this.fltToFloatString(points[off++], 4) ); //y0
			stream.append(" m\n");
			
			//draw bezier curves
			while ( off < length )
			{
				//for each point: control1, control2, and end
				stream.append(this.fltToFloatString(points[off++], 4) ); // cp1x
				stream.append(' '); 
				stream.append(this.fltToFloatString(points[off++], 4) ); // cp1y
				stream.append(' '); 

				stream.append(this.fltToFloatString(points[off++], 4) ); // cp2x
				stream.append(' '); 
				stream.append(this.fltToFloatString(points[off++], 4) ); // cp2y
				stream.append(' '); 
				
				stream.append(this.fltToFloatString(points[off++], 4) ); // x
				stream.append(' '); 
				stream.append(this.fltToFloatString(points[off++], 4) ); // y
				stream.append(" c\n"); //end a curve segment
			}
			stream.append("S\n"); //end path
		}
		
		return stream.toString();
	}
	
	protected Vector<float[]> getUserInkList()
	{
		// This cache stays until updateInkList clears it after a move or resize.
		if ( userInkList == null)
		{
			userInkList = new Vector<float[]>(devInkList.size());
			if ( devInkList.isEmpty() )
				return userInkList;

			PointF coord;
			for (Iterator it = devInkList.iterator(); it.hasNext();)
			{
				float[] dev_pts = (float[]) it.next();
				float[] user_pts = new float[dev_pts.length];
				int nfloats = user_pts.length;
				for (int i=0; i < nfloats; i += 2)
				{
					coord =  annotList.getPdfRender().cvtDevToUserF(dev_pts[i], dev_pts[i+1], pageNum);
					user_pts[i] = coord.x;
					user_pts[i+1] = coord.y;
				}
				userInkList.addElement(user_pts);
			}
		}
		return userInkList;
	}
	
	protected Vector<float[]> getDevInkList()
	{
		if ( devInkList == null )
		{
			// The user list is cleared only after a conversion. From then on the device list is
			// the only source, and the user list is rebuilt from it on demand.
			// Convert, and invalidate the user ink list,
			// only if the page ctm is available.
			if ( !annotList.getPdfRender().hasCTM(pageNum) )
				return new Vector<float[]>(userInkList.size());
			devInkList = new Vector<float[]>(userInkList.size());

			PointF coord;
			for (Iterator it = userInkList.iterator(); it.hasNext();)
			{
				float[] user_pts = (float[]) it.next();
				float[] dev_pts = new float[user_pts.length];
				int nfloats = dev_pts.length;
				for (int i=0; i < nfloats; i += 2)
				{
					coord =  annotList.getPdfRender().cvtUserToDevF(user_pts[i], user_pts[i+1], pageNum);
					dev_pts[i] = coord.x;
					dev_pts[i+1] = coord.y;
				}
				devInkList.addElement(dev_pts);
			}
			userInkList = null; 
		}
		return devInkList;
	}
	
	protected Vector<float[]> getUnscaledDevInkList()
	{
		// Copied point by point so that rebuilding devInkList in updateInkList never alters this
		// baseline.
		if ( unscaledDevInkList == null )
		{
			Vector list = getDevInkList();
			unscaledDevInkList = new Vector<float[]>( list.size() );

			for (Iterator it=list.iterator(); it.hasNext();)
			{
				float[] frmts = (float[]) it.next();
				int nfloats = frmts.length;
				float[] copy = new float[nfloats];
				for (int i=0; i < nfloats; i+= 2) // 2 coords per point
				{
					copy[i] = frmts[i];
					copy[i+1] = frmts[i+1];
				}
				unscaledDevInkList.addElement( copy );
			}				
		}
		return unscaledDevInkList;
	}
	
	private Vector<float[]> convertToDevInkList(Vector paths)
	{
		// Each input path is a vector of XYPoints.
		// Convert each path to an array of floats.
		Vector result = new Vector();
		for (Iterator i = paths.iterator(); i.hasNext(); )
		{
			Vector path = (Vector)i.next();
			float[] coords = new float[2*Math.max(2, path.size())];
			
			// Add the first point always, then small subsequent jumps are ignored,
			// while larger jumps are saved.
			int coordsIndex = 0;
			// Each path must hold at least one point.
			XYPoint p0 = (XYPoint)path.elementAt(0);
			coords[coordsIndex++] = p0.x;
			coords[coordsIndex++] = p0.y;
			for (int j = 1, m = path.size(); j < m; j++)
			{
				XYPoint p1 = (XYPoint)path.elementAt(j);
				// Points are compared with the last kept point, not the previous raw one, so a
				// slow drag still adds points once it has moved far enough. The test is strictly
				// greater: from (10,10), (13,12) is dropped and (14,10) is kept.
				int xdiff = Math.abs(p1.x - p0.x);
				int ydiff = Math.abs(p1.y - p0.y);
				if ( xdiff > MIN_INK_POINT_DIST || ydiff > MIN_INK_POINT_DIST )
				{
					coords[coordsIndex++] = p1.x;
					coords[coordsIndex++] = p1.y;
					p0 = p1;
				}
			}
			
			// If a one point ink path, add another point, so it can still be rendered.
			if ( coordsIndex == 2 )
			{
				coords[coordsIndex++] = p0.x;
				coords[coordsIndex++] = p0.y;
			}
			
			// trim the list to the number of coords found
			if ( coordsIndex < coords.length )
			{
				float[] tmp_coords = new float[coordsIndex];
				System.arraycopy( coords, 0, tmp_coords, 0, coordsIndex );
				coords = tmp_coords;
			}
				
			result.addElement(coords);
		}
		return result;
	}
	
	/**
	 * Convert a Vector of float array, where entries come in
	 * pairs of x,y values.  The Vector represent lines of
	 * data (lines of ink).
	 * 
	 * The output of this is used for rendering and for the
	 * appearance stream.
	 * 
	 * @param inkPointList - input
	 * @return one array per line: a start point followed by
	 *         cp1, cp2 and end point for each curve
	 */
	private Vector<float[]> createBezierFromInkList( Vector<float[]> inkPointList )
	{
		Vector<float[]> result = new Vector<float[]>();
		
	 	for ( Iterator i = inkPointList.iterator(); i.hasNext();)
	 	{
	 		float[] points = (float[]) i.next();
	 		int length = points.length;
			if ( length < 2 )
				continue;
			// For n ink points (2n floats) this holds the start point plus n curves of 6 floats,
			// so 6n+2 floats. For example, 3 points give (3*3+1)*2 = 20. Every result therefore
			// passes the (npts-2)%6 check in createRenderObjs.
			float[] curve_pts = new float[ (length/2*3 + 1)*2 ]; // start point plus 3 points per curve
			// Each curve runs between the midpoints of consecutive ink segments,
			// with the shared ink point used to derive both control points.
			int off = 0;
			int off_cnu = 0;
			// Empty ink arrays were skipped above, and parsed arrays hold an even number of floats.
			float x0 = points[off++];  // start of the current curve
			float y0 = points[off++];
			float x1 = x0;  // last ink point
			float y1 = y0;
			float cp1x, cp1y, cp2x, cp2y;
			float x2 = x0;  // end of the current curve
			float y2 = y0;

			curve_pts[off_cnu++] = x1;
			curve_pts[off_cnu++] = y1;
			
			// first accounted for, process remaining in array of 2 for each point
			while ( off < length )
			{
				float px = points[off++];
				float py = points[off++];
				
				// the curve ends at the midpoint between the last and the new ink point
				x2 = (px+x1)/2;
				y2 = (py+y1)/2;
				cp1x = (x0+x1)/2;
				cp1y = (y0+y1)/2;
				cp2x = (x2+x1)/2;
				cp2y = (y2+y1)/2;
				
				curve_pts[off_cnu++] = cp1x;
				curve_pts[off_cnu++] = cp1y;
				curve_pts[off_cnu++] = cp2x;
				curve_pts[off_cnu++] = cp2y;
				curve_pts[off_cnu++] = x2;
				curve_pts[off_cnu++] = y2;
				
				// prepare for next 
				x0 = x2;
				y0 = y2;
				x1 = px;
				y1 = py;
			}
			
			// last curve ends at the last ink point
			curve_pts[off_cnu++] = (x0+x1)/2;
			curve_pts[off_cnu++] = (y0+y1)/2;
			curve_pts[off_cnu++] = (x2+x1)/2;
			curve_pts[off_cnu++] = (y2+y1)/2;
			// After the loop x0 equals x2, so both control points of this last curve are the same
			// point. A one-point line gives a zero-length curve of 8 floats.
			curve_pts[off_cnu++] = x1;
			curve_pts[off_cnu] = y1;
			
			result.addElement( curve_pts );
	 	}
	 	
	 	return result;
	}
	
}
