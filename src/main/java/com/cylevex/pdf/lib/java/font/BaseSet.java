/*
 * Holds a resolution value, set by the one-argument constructor, otherwise 0.
 */
package com.cylevex.pdf.lib.java.font;

class BaseSet {
	public int resolution;
	
	public BaseSet() {
	}
	
	public BaseSet(int res) {
		this.resolution = res;
	}
}
