/*
 * Integer rectangle stored as a top-left corner plus width and height, in public mutable fields.
 * It converts to Android Rect and RectF as left/top/right/bottom, and offers containment,
 * adjacency and overlap tests plus in-place clipping, growing and moving. Edges are compared
 * inclusively, so x + width itself counts as inside.
 */
package com.cylevex.pdf.lib.render;

import android.graphics.Rect;
import android.graphics.RectF;

public class XYRect {
	public int x, y, width, height;

	public XYRect() {
	}

	public XYRect(int xx, int yy, int ww, int hh) {
		x = xx;
		y = yy;
		width = ww;
		height = hh;
	}

	public XYRect(XYRect rect) {
		x = rect.x;
		y = rect.y;
		width = rect.width;
		height = rect.height;
	}

	public Rect getRect() {
		Rect rect = new Rect();

		rect.left = x;
		rect.top = y;
		rect.right = x + width;
		rect.bottom = y + height;

		return rect;
	}
	
	public RectF getRectF()
	{
		RectF rect = new RectF();
		
		rect.left = x;
		rect.top = y;
		rect.right = x + width;
		rect.bottom = y + height;
		
		return rect;
	}

	/**
	 * Takes an XYRect, so it overloads rather than overrides Object.equals.
	 */
	public boolean equals(XYRect r) {
		return  r.x == x && 
				r.width == width &&
				r.y == y &&
				r.height == height;
	}
	
	/**
	 * True when r shares this row (same y and height) or column (same x and width) and spans the
	 * coordinate just past this far edge; e.g. x=0, width=10 gives right=11, so r.x=11 adjoins.
	 */
	public boolean adjoins(XYRect r)
	{
		if (r.y == y && r.height == height) {
			int right = x + width + 1;
			return r.x <= right && r.x + r.width >= right;
		}
		if (r.x == x && r.width == width) {
			int bottom = y + height + 1;
			return r.y <= bottom && r.y + r.height >= bottom;
		}
		return false;
	}
	
	public boolean contains(int xx, int yy) {

		if (xx < x)
			return false;
		if (xx > x + width)
			return false;
		if (yy < y)
			return false;
		if (yy > y + height)
			return false;

		return true;
	}

	public boolean contains(XYRect r) {

		if (r.x < x)
			return false;
		if (r.y < y)
			return false;
		if (r.x + r.width > x + width)
			return false;
		if (r.y + r.height > y + height)
			return false;

		return true;
	}

	/**
	 * Clips in place to r: the near edge moves in to r's start, capped at the far edge, then the
	 * size shrinks to r's far edge, never below zero; e.g. (0,0,10,10) with r (5,0,10,10) becomes
	 * x=5, width=5.
	 */
	public void intersect(XYRect r) {
		if (r.x >= x) {
			int right = x + width;
			x = Math.min(r.x, x + width);
			width = right - x;
		}
		if (r.y >= y) {
			int bottom = y + height;
			y = Math.min(r.y, y + height);
			height = bottom - y;
		}
		if (r.x + r.width <= x + width)
			width = Math.max(0, r.x + r.width - x);
		if (r.y + r.height <= y + height)
			height = Math.max(0, r.y + r.height - y);
	}

	/**
	 * Rectangles that only touch at an edge count as intersecting.
	 */
	public static boolean intersects(XYRect me, XYRect r) {

		if (r.x > me.x + me.width)
			return false;
		if (r.y > me.y + me.height)
			return false;
		if (r.x + r.width < me.x)
			return false;
		if (r.y + r.height < me.y)
			return false;

		return true;
	}

	public void set(int xx, int yy, int ww, int hh) {
		x = xx;
		y = yy;
		width = ww;
		height = hh;
	}

	public void translate(int xx, int yy) {
		x += xx;
		y += yy;
	}

	/**
	 * Far edges are computed before x and y change, so the result is the bounding box of both.
	 */
	public void union(XYRect r) {
		int xx = Math.min(x, r.x);
		int yy = Math.min(y, r.y);
		int ww = Math.max(x + width, r.x + r.width);
		int hh = Math.max(y + height, r.y + r.height);

		x = xx;
		y = yy;
		width = ww - xx;
		height = hh - yy;
	}

	public void union(int xx, int yy, int ww, int hh) {
		int lx = Math.min(x, xx);
		int ly = Math.min(y, yy);
		int rx = Math.max(x + width, xx + ww);
		int ry = Math.max(y + height, yy + hh);

		x = lx;
		y = ly;
		width = rx - lx;
		height = ry - ly;
	}
}
