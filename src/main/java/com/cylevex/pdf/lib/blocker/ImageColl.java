/*
 * Groups image objects into one collection whose bounds, size and area are taken from the first
 * image's user-space box.
 */
package com.cylevex.pdf.lib.blocker;

import com.cylevex.pdf.lib.render.ImageObj;

import java.util.Vector;

public class ImageColl
{
	public Vector<ImageObj> imageObjs;
	public int xBegin;
	public int yBegin;
	public int xEnd;
	public int yEnd;
	public int width;
	public int height;
	public int area;
	public int layer;
	public ImageColl(ImageObj imageObj1, int layer1)
	{
		imageObjs = new Vector<ImageObj> (1, 10);
		imageObjs.addElement(imageObj1);
		xBegin = imageObj1.userBBox.x;
		yBegin = imageObj1.userBBox.y;
		xEnd = imageObj1.userBBox.x + imageObj1.userBBox.width;
		yEnd = imageObj1.userBBox.y + imageObj1.userBBox.height;
		layer = layer1;
		// Width and height are raised to at least 1 so that a flat box still has an area: a 0-by-4
		// box gives 1 times 4 = 4.
		width = (xEnd - xBegin);
		if(width <= 0)
			width = 1;
		height = (yEnd - yBegin);
		if(height <= 0)
			height = 1;
		area = width*height;
	}
	
}
