/*
 * Holds a start and end integer pair.
 */
package com.cylevex.pdf.lib.blocker;

public class ObjRange {
	public int start;
	public int end;
	
	public ObjRange(int s, int e){
		start = s;
		end = e;
	}
}
