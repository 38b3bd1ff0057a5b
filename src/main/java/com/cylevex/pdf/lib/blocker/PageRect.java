/*
 * Describes a highlight or link region on a page as a list of rectangles tagged with one of the
 * NONE to URL kinds, with an optional string, link target, baselines and writing modes.
 */
package com.cylevex.pdf.lib.blocker;

import com.cylevex.pdf.lib.pdf.LinkGoTo;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Vector;

public class PageRect 
{
	public static final int NONE       = 0;
	public static final int SELECTION  = 1;
	public static final int SEARCH     = 2;
	public static final int GOTO       = 3;
	public static final int URL        = 4;
	
	public Vector<XYRect> rects;
	public Vector<Integer> baselines;
	public Vector<Integer> wModes;
	public String str;
	public LinkGoTo link;
	public int type;
	
	/**
	 * Only this constructor allocates rects itself; the others store the caller's vector, and any
	 * field they do not take stays null.
	 */
	public PageRect(){
		this.rects = new Vector<XYRect>();
		type = PageRect.NONE;
	}
	
	public PageRect(Vector<XYRect> rects, int type){
	
		this.rects = rects;
		this.type = type;
	}
	
	public PageRect(Vector<XYRect> rects, LinkGoTo link, int type){
		this.rects = rects;
		this.link = link;
		this.type = type;
	}
	
	public PageRect(Vector<XYRect> rects, String str, int type){
		this.rects = rects;
		this.str = str;
		this.type = type;
	}
	
	public PageRect(Vector<XYRect> rects,Vector<Integer> baselines, Vector<Integer> wModes, String str, int type){
		this.rects = rects;
		this.baselines = baselines;
		this.wModes = wModes;
		this.str = str;
		this.type = type;
	}
	
}
