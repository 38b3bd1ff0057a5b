package com.cylevex.pdf.lib.java.font;

// implements the linked list and counters
public class Filler {
	/**
	 * Initial size of all three arrays. The flat-array path uses at most 361 counters.
	 */
	private static final int SIZE_RENDERARRAYS = 4000;

	// coverage for each pixel or node
	public int[] counters = new int[SIZE_RENDERARRAYS];
	
	// row heads and next node of each linked list
	public int[] links;

	public int renderHeight;
	
	// x location of each node
	public short[] xLocs;

	public boolean renderedToArray;

	public Filler() throws OutOfMemoryError {
		links = new int[SIZE_RENDERARRAYS];
		xLocs = new short[SIZE_RENDERARRAYS];
	}

	public void fill(int[] aa, int v, int a, int b) {
	}
	
	public void fill(int[] aa, int v) {
	}

	public void fill(short[] aa, short v, int a, int b) {
	}
	
	public void fill(short[] aa, short v) {
	}

	public void fill(EdgeSet set, Object elt, int x, int xoff, int sbx, int sby, int v, int size, int colorPal, boolean solid) {
	}
	
	// resizes.
	public void growArrays() throws OutOfMemoryError {
		// All three arrays grow together by 1000 and keep their old entries, so existing node
		// indices stay valid.
		int newSize = links.length + 1000;
		int[] arr = new int[newSize];
		System.arraycopy(links, 0, arr, 0, links.length);
		links = arr;
		short[] arr2 = new short[newSize];
		System.arraycopy(xLocs, 0, arr2, 0, xLocs.length);
		xLocs = arr2;
		arr = new int[newSize];
		System.arraycopy(counters, 0, arr, 0, counters.length);
		counters = arr;
	}
}
