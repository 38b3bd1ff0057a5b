package com.cylevex.pdf.lib.render;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.Vector;

public abstract class RenderObj
{
	/**
	 * Holds fields that only a few objects need. It is created on first use, so a null extraParms
	 * means every field has its default.
	 */
	protected class ExtraParms
	{
		public char   flags;					// combination of the RO_ flags below
		public char   blendMode = 0;
		public float []pathEffectArray;			// path effect alternating dash length, gap length, dash length, .....(null no effect)
		public float  pathEffectStart;			// starting position of first length in path
		public int    groupNum;					// for transparency group, group number of this obj
		protected char   fillOpacity;			// fill opacity, 255 = opaque
		protected Vector<RenderObj> softMaskObjs;
		public XYDimension tileSize;			// null if not used

    	public ExtraParms()
    	{
    		fillOpacity = (char)255;		// all fields 0, except for opacity = 255 (opaque)
    	}
	}

	// base class for all render objects: color, bounding box and clip information

	public static final char RO_NOANTIALIAS = 1;		// draw without anti-aliasing
	public static final char RO_CLIPSIMAGE = 2;

	// non marking flags
	public static final char RO_NONMARKINGFILL = 4;			// fill operation that draws no marks
	public static final char RO_NONMARKINGSTROKE = 8;			// stroke operation that draws no marks

	// line cap flags (neither set == butt cap)
	public static final char RO_LINECAPROUND = 16;
	public static final char RO_LINECAPSQUARE = 32;

	public XYRect userBBox;				// user space RenderObj bounding box
	public int color;						// RGB color of RenderObj
	public XYRect userClipBox;				// last clip rectangle used
	public Path userClipPath;				// clip path, if any
	
	protected ExtraParms extraParms;		// information that only few objects need, created on demand

	public RectF calcDevBBox(XYRect userBBox, RenderComps rc)
	{
		// Casting before the divide keeps the fraction. For example, 3/2 gives 1.5, so x=10 with
		// translateX=5 maps to 20.
		float fScaleFactor = (float)rc.scaleNumerator/rc.scaleDenominator;
		RectF devBBox = new RectF(
				       (userBBox.x                      * fScaleFactor + rc.translateX),
				       (userBBox.y                      * fScaleFactor + rc.translateY),
				       ((userBBox.x+userBBox.width)     * fScaleFactor + rc.translateX),
					   ((userBBox.y+userBBox.height)    * fScaleFactor + rc.translateY));
		return devBBox;
	}

	// rough estimate of the memory used by this object
	public int getObjSize()
	{
		int objSize = 16;
		objSize += 4;
		if (userBBox != null)
		{
			objSize += 24;	// bounding box
		}
		if (userClipBox != null)
		{
			objSize += 24;	// clip box
		}
		if (extraParms != null)
		{
			objSize += 10;		// bytes in the object
			if (extraParms.pathEffectArray != null)
			{	objSize += (16) + (4 * extraParms.pathEffectArray.length);	}
			if (extraParms.softMaskObjs != null)
			{	objSize += 16;	}
			if (extraParms.tileSize != null)
			{	objSize += 24;	}
		}
		return objSize;
	}


	public RenderObj (XYRect _userBBox, int _color, XYRect _userClipBox, Path _userClipPath, Vector<RenderObj>softMask)
	{
		userBBox = _userBBox;
		color = _color;
		userClipBox = _userClipBox;
		userClipPath = _userClipPath;
		// A null soft mask is not stored, so no ExtraParms is created for it.
		if (softMask != null) setSoftMaskObjs(softMask);
	};

	public void setUserClipBox(XYRect _clipBox)
	{
		userClipBox = _clipBox;
	}

	public XYRect getUserClipBox()
	{ 
		return userClipBox;
	};
	public Path getUserClipPath()
	{ 
		return userClipPath;
	};

	public boolean getFlag(char flag)
	{
		if (extraParms == null)
			return false;
		return ((extraParms.flags & flag) != 0);
	}
	public void setFlag(char flag)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();
		extraParms.flags |= flag;
	}
	public void clearFlag(char flag)
	{
		// Clearing a flag still creates ExtraParms when it is missing.
		if (extraParms == null)
			extraParms = new ExtraParms();
		extraParms.flags &= ~flag;
	}

	public boolean hasTransparency()
	{
		if (extraParms == null)
			return false;
		// Only fill opacity counts here. A blend mode alone does not make the object transparent.
		return (extraParms.fillOpacity < 0xFF);
	}

	public void setFillOpacity(double fillOpacity)
	{
		// Only an exact 1 skips the allocation.
		if ((fillOpacity == 1) && (extraParms == null))		// nothing to do if opaque and no extraParms yet
			return;
		if (extraParms == null)
			extraParms = new ExtraParms();
		// The value is expected in 0 to 1 and is truncated, so 0.5 gives 127, not 128.
		extraParms.fillOpacity = (char)(fillOpacity * 255);				// range from 0 to 1
	}

	public int getBlendMode()
	{
		if (extraParms == null)
			return 0;
		return extraParms.blendMode;
	}
	public void setBlendMode(int blendMode)
	{
		if ((blendMode == 0) && (extraParms == null))		// nothing to do if equals 0, and no extraParms non-0 fields
			return;
		if (extraParms == null)
			extraParms = new ExtraParms();
		extraParms.blendMode = (char)blendMode;
	}
	public void setNoAntialiasMode(boolean bAntialias)
	{
		// A true argument sets RO_NOANTIALIAS, which turns anti-aliasing off in
		// setPaintExtraParms.
		if ((bAntialias == false) && (extraParms == null))		// nothing to do if false, and no extraParms non-0 fields
			return;
		if (bAntialias)		setFlag(RO_NOANTIALIAS);
		else				clearFlag(RO_NOANTIALIAS);
	}


	// array of alternating dash and gap lengths in user units
	public void setPathEffect(float []pathEffectArray, float patternOffset)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();
		// The pattern is copied, so later changes to the caller's array do not affect this object.
		// A null array throws after ExtraParms has been created.
		final int count = pathEffectArray.length;

		extraParms.pathEffectArray = new float[count];
		System.arraycopy(pathEffectArray,0,extraParms.pathEffectArray, 0,count);
		extraParms.pathEffectStart = patternOffset;
	}
	
	public void setSoftMaskObjs(Vector<RenderObj> softMaskObjs)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();
		// The list is kept by reference and shared with the caller.
		extraParms.softMaskObjs = softMaskObjs;
	}
	
	public Vector<RenderObj>getSoftMaskObjs()
	{	
		if (extraParms == null)
			return null;
		return extraParms.softMaskObjs;
	}

	// checks first soft mask RenderObj for being an ImageObj, and returns it, or else null
	public ImageObj getSoftMaskImageObj()
	{
		if (extraParms == null)		// check for simple no defined case
			return null;
		if (extraParms.softMaskObjs == null)
			return null;
		// Only the first entry is checked, and an empty list throws.
		if (extraParms.softMaskObjs.elementAt(0) instanceof com.cylevex.pdf.lib.render.ImageObj)
			return (ImageObj)extraParms.softMaskObjs.elementAt(0);
		return null;
	}

	public void setLineCap(int lineCap) 
	{ 
		if (extraParms == null)
			extraParms = new ExtraParms();
		// Values other than 0, 1 and 2 leave both cap flags unchanged.
		if (lineCap == 0)			// default value being set
		{
			clearFlag(RO_LINECAPROUND);
			clearFlag(RO_LINECAPSQUARE);
		}
		else if (lineCap == 1)		// round value set
		{
			setFlag(RO_LINECAPROUND);
			clearFlag(RO_LINECAPSQUARE);
		}
		else if (lineCap == 2)		// square value set
		{
			clearFlag(RO_LINECAPROUND);
			setFlag(RO_LINECAPSQUARE);
		}
	}
	public XYDimension getTileSize() 
	{ 
		if (extraParms == null)
			return null;
		return extraParms.tileSize;
	}
	public void setTileSize(int width, int height)
	{ 
		if (extraParms == null)
			extraParms = new ExtraParms();
		extraParms.tileSize = new XYDimension(width,height);
	}

	/**
	 * Only ImageObj entries in the soft mask have their encoded image data released. Other entries
	 * are left alone.
	 */
	public void clearBitmaps()
	{
		if ((extraParms == null) || (extraParms.softMaskObjs == null))
			return;
		int imgCount = extraParms.softMaskObjs.size();
		for (int j = 0; j < imgCount; j++)
		{
			RenderObj softMaskObj = extraParms.softMaskObjs.elementAt(j);
			if (softMaskObj instanceof com.cylevex.pdf.lib.render.ImageObj)
			{
				ImageObj imageObj = (ImageObj) softMaskObj;
				if (imageObj.encImgObj != null)
				{
					imageObj.encImgObj.clearEncodedImage();
					imageObj.encImgObj.setEncodedImage(null);
				}
			}
		}
	}

	public int getGroupNum() 
	{ 
		if (extraParms == null)
			return 0;
		return extraParms.groupNum;
	}
	public void setGroupNum(int groupNum)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();
		extraParms.groupNum = groupNum;
	}
	

	/**
	 * The default draws nothing.
	 */
	public void render(RenderComps rc)
	{
	}

	/**
	 * The alpha byte is dropped. For example, 0x336699 becomes 0xCC9966.
	 */
	private int invertColor(int hex){
		int r = (hex >> 16) & 0xFF;
		int g = (hex >> 8) & 0xFF;
		int b = (hex >> 0) & 0xFF;

		// Inverted values
		r = 255 - r;
		g = 255 - g;
		b = 255 - b;

		//OR inverted values
		hex = (r << 16) | (g << 8) | (b << 0);
		return hex;

	}
	// applies the extra parms (anti-alias, line cap, blend mode, opacity, dash effect) to the paint
	protected void setPaintExtraParms(Paint paint, RenderComps rc)
	{
		// The caller must ensure extraParms is non-null, because it is dereferenced directly.
		if (  (extraParms.flags & RO_NOANTIALIAS) != 0 )
			paint.setAntiAlias(false);
		// With neither cap flag set, the paint's current cap is left as it is.
		if (  (extraParms.flags & (RO_LINECAPROUND | RO_LINECAPSQUARE)) != 0 )
		{
			if (getFlag(RO_LINECAPROUND))
				paint.setStrokeCap(Paint.Cap.ROUND);
			else if (getFlag(RO_LINECAPSQUARE))
				paint.setStrokeCap(Paint.Cap.SQUARE);
		}
		// The blend mode is applied only at full opacity. With any fill opacity below 255, no
		// xfermode is set.
		if ((extraParms.blendMode != 0) && (extraParms.fillOpacity == 255))
		{
			// Non-zero modes not listed below fall back to DST, which leaves the destination
			// unchanged.
			PorterDuff.Mode savedMode = PorterDuff.Mode.DST;
			if (extraParms.blendMode == 1) savedMode = PorterDuff.Mode.MULTIPLY;
			else if (extraParms.blendMode == 2) savedMode = PorterDuff.Mode.SCREEN;
			else if (extraParms.blendMode == 4) savedMode = PorterDuff.Mode.DARKEN;
			else if (extraParms.blendMode == 5) savedMode = PorterDuff.Mode.LIGHTEN;
			else if (extraParms.blendMode == 10) savedMode = PorterDuff.Mode.SRC_OVER;
			// blend mode 10 is approximated by drawing the inverted color
			if (extraParms.blendMode == 10)
				paint.setColor(invertColor(color) | 0xFF000000);
			paint.setXfermode(new PorterDuffXfermode(savedMode));
		}
		if (extraParms.fillOpacity != 255)
			paint.setAlpha(extraParms.fillOpacity);
		if (extraParms.pathEffectArray != null)
		{
			int count = extraParms.pathEffectArray.length;
			// DashPathEffect needs at least two intervals, so a single length is used for both
			// dash and gap. For example, [3] at scale 2 becomes [6, 6].
			float []intervals = new float[Math.max(count,2)];	// single element arrays are repeated to form a dash and gap
			
			float scaleFactor = (float)rc.scaleNumerator/(float)rc.scaleDenominator;
			for (int n = 0; n < count; n++)		// scale effects from user units to display units
				intervals[n] = extraParms.pathEffectArray[n] * scaleFactor;
			if (count == 1)
				intervals[1] = intervals[0];
			// The phase is scaled by the same factor as the intervals, so it stays aligned with
			// the pattern.
			paint.setPathEffect(new DashPathEffect(intervals, (extraParms.pathEffectStart * scaleFactor)));
		}
	}


}
