/*
 * Groups path objects into one collection whose bounds, size, area and filled state all come from
 * the first path, along with horizontal and vertical line flags and a layer. append adds more
 * paths but leaves those derived fields as they were. bInBlock starts false and records whether
 * the collection has been placed in a graphic block.
 */
package com.cylevex.pdf.lib.blocker;

import com.cylevex.pdf.lib.render.PathObj;

import java.util.Vector;

public class PathColl
{
	public Vector <PathObj>  pathObjs;
	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	public int width;
	public int area;
	public int height;
	public int layer;
	boolean bHorLine;
	boolean bVertLine;
	boolean bFilled;
	boolean bInBlock; //has this been added to a GRAPHIC BlockObj yet?
	
	public PathColl(PathObj pathObj1, boolean bHorLine1, boolean bVertLine1, int layer1)
	{
		pathObjs = new Vector <PathObj> (25, 15);
		pathObjs.addElement(pathObj1);
		xBegin = pathObj1.userBBox.x;
		yBegin = pathObj1.userBBox.y;
		xEnd = pathObj1.userBBox.x + pathObj1.userBBox.width;
		yEnd = pathObj1.userBBox.y + pathObj1.userBBox.height;
		bHorLine = bHorLine1;
		bVertLine = bVertLine1;
		layer = layer1;
		// Width and height are raised to at least 1, so a zero-thickness stroke such as a 100-by-0
		// line still gets area 100.
		width = (xEnd - xBegin);
		if(width <= 0)
			width = 1;
		height = (yEnd - yBegin);
		if(height <= 0)
			height = 1;
		area = width*height;
		//flag 0x1 set: filled, unless flag 0x4 is set and the path has more than 5 segments
		if ((pathObj1.pathFlags & 1) != 0)
		{
			if ((pathObj1.pathFlags & 4) != 0)
			{
				if (pathObj1.numSegments <= 5)
				{
					bFilled = true;
				}
			}
			else
			{
				bFilled = true;
			}
		}
		bInBlock = false;
	}
	
	/**
	 * The caller's vector becomes the list and its first element is read, so an empty vector
	 * throws here.
	 */
	public PathColl(Vector <PathObj>  pathObjs, boolean bHorLine1, boolean bVertLine1, int layer1)
	{
		this.pathObjs = pathObjs;
		PathObj pathObj1 = this.pathObjs.elementAt(0);
		xBegin = pathObj1.userBBox.x;
		yBegin = pathObj1.userBBox.y;
		xEnd = pathObj1.userBBox.x + pathObj1.userBBox.width;
		yEnd = pathObj1.userBBox.y + pathObj1.userBBox.height;
		bHorLine = bHorLine1;
		bVertLine = bVertLine1;
		layer = layer1;
		width = (xEnd - xBegin);
		if(width <= 0)
			width = 1;
		height = (yEnd - yBegin);
		if(height <= 0)
			height = 1;
		area = width*height;
		if ((pathObj1.pathFlags & 1) != 0)
		{
			if ((pathObj1.pathFlags & 4) != 0)
			{
				if (pathObj1.numSegments <= 5)
				{
					bFilled = true;
				}
			}
			else
			{
				bFilled = true;
			}
		}
		bInBlock = false;
	}
	
	public void append(Vector<PathObj> newPathObjs)
	{
		pathObjs.addAll(newPathObjs);
	}
}
