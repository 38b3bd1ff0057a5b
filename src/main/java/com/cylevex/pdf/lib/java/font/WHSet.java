/*
 * Extends BaseSet with two public short arrays, Ws and Hs, which init resets to null.
 */
package com.cylevex.pdf.lib.java.font;

public class WHSet extends BaseSet {
	public short[] Ws;
	public short[] Hs;

	public WHSet()			{}
	public WHSet(int size)	{super(size);}
	public void init() {Ws = null;Hs = null;}
}
