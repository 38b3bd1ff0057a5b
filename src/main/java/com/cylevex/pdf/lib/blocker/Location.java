/*
 * Tagged holder pairing a TYPE_ constant and an OPT_ value with one payload object, which is read
 * back through typed getters.
 */
package com.cylevex.pdf.lib.blocker;

import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

public class Location {
	public static final int TYPE_NONE        = 0;
	public static final int TYPE_IMAGE_RECT  = 1;
	public static final int TYPE_TEXT_FIND   = 2;
	public static final int TYPE_TEXT_RANGE  = 3;
	public static final int TYPE_TEXT_RECT   = 4;
	public static final int TYPE_PAGE_BOTTOM = 5;
	public static final int TYPE_PAGE_OFFSET = 6;
	public static final int TYPE_PAGE_RECT   = 7;
	public static final int TYPE_PAGE_TOP    = 8;
	public static final int TYPE_PDF_POINT   = 9;
	
	public static final int OPT_NONE       = 0;
	public static final int OPT_CENTER     = 1;
	
	private int type;
	private Object object;
	private int opt;
	
	public Location(){
		reset();
	}
	
	public int getType(){
		return type;
	}
	
	public int getOptions(){
		return opt;
	}
	
	/**
	 * Each getter casts the payload without checking the type, so the getter that does not match
	 * the stored object throws ClassCastException, and after reset every getter returns null.
	 */
	public XYPoint getPoint(){
		return (XYPoint)object;
	}
	
	public ObjRange getRange(){
		return (ObjRange)object;
	}
	
	public XYRect getRect(){
		return (XYRect)object;
	}
	
	public String getString(){
		return (String)object;
	}
	
	/**
	 * Clears the type and payload but leaves opt as it was.
	 */
	public void reset(){
		this.type = TYPE_NONE;
		this.object = null;
	}
	
	public void set(int type, Object object, int opt){
		this.type = type;
		this.object = object;
		this.opt = opt;
	}
}
