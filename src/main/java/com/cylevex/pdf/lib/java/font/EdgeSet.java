package com.cylevex.pdf.lib.java.font;

/**
 * Glyph curves stored as delta-encoded closed contours in deltaXYs and rendered into a Filler as
 * signed per-pixel coverage.
 */
public class EdgeSet extends WHSet {

	public short[] palIndexes;

	/** the start X loc of each curve */
	public short[] xStarts;

	public int curEdgeByteOffset, curEdgeIndex;

	/** max width and height for rendering in arrays (not links) */
	private static final int WH_RENDERTOARRAY = 20;

	/** an index into deltaXY for the start of each curve */
	public int[] indexes;

	/**
	 * Packed dx, dy bytes. A marker byte is followed by a 16-bit big-endian value whose high byte
	 * is signed. Point deltas use 0 as the marker and contour moves use EXTENSION, so a raw point
	 * delta can never be a literal 0 byte.
	 */
	public byte[] deltaXYs;

	public short[] numberObjects;

	public short[] firstObject;

	public short[] blockIDs;
	
	/** character representing extension value when overflow */
	public final static int EXTENSION = -128;
	
	public EdgeSet() {
		construct();
	}

	public EdgeSet(int res) {
		super(res);
		construct();
	}

	private void construct() {
		curEdgeByteOffset = 0;
		curEdgeIndex = 0;
	}

	/**
	 * Resetting curEdgeByteOffset makes the next chunked setInfo call allocate fresh arrays.
	 */
	@Override
	public void init() {
		xStarts = null;
		indexes = null;
		deltaXYs = null;
		curEdgeByteOffset = 0;
	}

	/**
	 * P is the resolution and H the font size. P=72, H=12 gives 1 over 6 and P=H gives 2 over 2.
	 * P=100, H=12 gives 21, with denominator (2100+11)/12 = 175.
	 */
	public final static int getScaleNum(int P, int H) {
		return (P % H == 0) ? (H == P ? 2 : 1) : H * 180 / P;
	}

	public final static int getScaleDenom(int P, int H) {
		return (P % H == 0) ? (H == P ? 2 : P / H) : (P * (H * 180 / P) + (H - 1)) / H;
	}

	/**
	 * Returns the amount that lifts y*scaleNum to the next multiple of scaleDenom at or above it,
	 * always in 0..scaleDenom-1. With a denominator of 6, y=5 gives 1 and y=-5 gives 5.
	 */
	private int getBaselineAdjustment(int y, int scaleNum, int scaleDenom) {
		int a = y * scaleNum % scaleDenom;
		return a > 0 ? scaleDenom - a : -a;
	}
	
	public void render(int x, int xoff, int y, int sbx, int sby, int w, int h,
			int fontSize, int colorArgb[], int clipTop, Filler oss) {
		// A block under 20 in both directions fits the flat counters array, at most 361 entries.
		// renderedToArray tells the reader which layout counters holds.
		if (w >= WH_RENDERTOARRAY || h >= WH_RENDERTOARRAY) {
			oss.renderedToArray = false;
			renderToLinks(x, xoff, y, sby, w, h, fontSize, oss);
		} else {
			oss.renderedToArray = true;
			renderToArray(x, xoff, y, sby, w, h, fontSize, oss);
		}
	}

	/**
	 * <p>
	 * Rendering of edges using arrays (Filler.counters)
	 * 
	 * @param x
	 *            index of the glyph in the set
	 * @param xoff
	 *            x coordinate of glyph to block origin
	 * @param y
	 *            y offset subtracted from the glyph's start
	 * @param sby
	 *            y coordinate used for the baseline adjustment
	 * @param w
	 *            width of block
	 * @param h
	 *            height of block
	 * @param size
	 *            font size
	 * @param oss
	 *            the filler
	 * 
	 * <pre>
	 * Each edge is walked in bands one scale unit high. Whenever the walk
	 * leaves a pixel column or a band row, the coverage gathered so far is
	 * added to the counter of the pixel that was left.
	 * </pre>
	 */
	public void renderToArray(int x, int xoff, int y, int sby, int w, int h, int size,
			Filler oss) {
		// clear all counters to zero
		oss.fill(oss.counters, 0, 0, w * h);

		// Subpixel units per pixel. mx, my, dx and dy are all in these units.
		int scale = getScaleDenom(resolution, size);

		int g = indexes[x];
		// Glyph x ends at indexes[x + 1]. The end test runs only when a contour closes, so the
		// data must end exactly there.
		int lastI = indexes[x + 1];

		byte[] deltaXYs = this.deltaXYs;
		int d0 = scale;
		// Full-column weight. x1 is this value minus the position's remainder inside its column.
		int d1 = scale << 16;
		int mx = xStarts[x] - xoff;
		int my = -y + getBaselineAdjustment(sby, 1, scale);

		// start of the current contour
		int sx = mx, sy = my;
		// coverage gathered for the pixel being accumulated
		int d2 = 0;
		// x pixel being accumulated
		int x2 = mx < 0 ? 0 : mx / d0;

		// y pixel in y2, band bounds in y0 and y1
		int y2;
		if (my < 0) {
			// Java division truncates toward zero, so this floors instead. With my = -1 and d0 = 6
			// it gives -1, not 0.
			y2 = (my - d0 + 1) / d0;
		} else {
			y2 = my / d0;
		}
		// y pixel being accumulated
		int lastY2 = y2;
		int y0 = y2 * d0;
		int y1 = y0 + d0;

		boolean didInterval = false;

		while (true) {
			int x0, x1, dx, dy, dy2;
			// next point to go to
			dx = deltaXYs[g++];
			// Bytes 0, 01, 2C give 300. Bytes 0, FF, 38 give -200, because the high byte is
			// signed.
			if (dx == 0/* 16 bit extension */) {
				dx = deltaXYs[g++];
				dx = (dx << 8) | (deltaXYs[g++] & 0xff);
			}
			dy = deltaXYs[g++];
			if (dy == 0/* 16 bit extension */) {
				dy = deltaXYs[g++];
				dy = (dy << 8) | (deltaXYs[g++] & 0xff);
			}
			mx += dx;
			// Points left of the block fall into column 0 with full weight d1.
			if (mx >= 0) {
				x0 = mx / d0;
				x1 = d1 - (mx % d0);
				if (x0 != x2)
					didInterval = true;
			} else {
				x0 = 0;
				x1 = d1;
				if (x2 != 0)
					didInterval = true;
			}

			if (dy > 0) {
				dy2 = y1 - my;
				if (dy2 > dy)
					dy2 = dy;
			} else {
				dy2 = y0 - my;
				// If my sits exactly on the band bottom, step a whole band down. A horizontal step
				// (dy == 0) ends with dy2 == 0 and adds no coverage; it can only change the
				// column.
				if (dy2 == 0)
					dy2 = -d0;
				if (dy2 < dy)
					dy2 = dy;
				// Downward steps advance my here, before the inner loop. Upward steps advance it
				// inside the loop.
				my += dy2;

				if (my < y0) {
					y2--;
					y1 = y0;
					y0 -= d0;
					didInterval = true;
				}
			}

			while (true) {
				// Stores the pending sum at its own row and column before switching. Pixels
				// outside the block are dropped.
				if (didInterval) {
					// store the coverage of the pixel that was left
					if (lastY2 >= 0 && lastY2 < h && x2 < w)
						oss.counters[lastY2 * w + x2] += d2;
					d2 = 0;
					x2 = x0;
					didInterval = false;
				}
				// dy2 carries the step's sign, so rising and falling crossings of the same pixel
				// cancel.
				d2 -= x1 * dy2;
				lastY2 = y2;
				if (dy > 0) {
					my += dy2;
					if (my < y1)
						break;
					y2++;
					y0 = y1;
					y1 += d0;
					didInterval = true;
					dy -= dy2;
					if (dy > 0) {
						// The remaining rise is taken at most one band at a time.
						dy2 = dy < d0 ? dy : d0;
						continue;
					}
					break;
				}
				dy -= dy2;
				if (dy < 0) {
					dy2 = dy > -d0 ? dy : -d0;
					my += dy2;
					if (my < y0) {
						y2--;
						y1 = y0;
						y0 -= d0;
						didInterval = true;
					}
					continue;
				}
				// This close test is reached only after a step with dy <= 0. A rising step leaves
				// the loop earlier.
				if (my == sy && mx == sx) {
					// contour closed; the glyph ends at its last index
					if (g == lastI) {
						// The last pixel has no later interval to store it, so it is stored here.
						if (d2 != 0 && lastY2 >= 0 && lastY2 < h && x2 < w)
							oss.counters[lastY2 * w + x2] += d2;
						return;
					}
					// move to the start of the next contour
					dx = deltaXYs[g++];
					// Contour moves keep EXTENSION as their marker. Only point markers were
					// rewritten to 0.
					if (dx == EXTENSION/* 16 bit extension */) {
						dx = deltaXYs[g++];
						dx = (dx << 8) | (deltaXYs[g++] & 0xff);
					}
					dy = deltaXYs[g++];
					if (dy == EXTENSION/* 16 bit extension */) {
						dy = deltaXYs[g++];
						dy = (dy << 8) | (deltaXYs[g++] & 0xff);
					}
					mx += dx;
					my += dy;
					sx = mx;
					sy = my;
					// y pixel in y2, band bounds in y0 and y1
					if (my < 0) {
						y2 = (my - d0 + 1) / d0;
					} else {
						y2 = my / d0;
					}
					y0 = y2 * d0;
					y1 = y0 + d0;
					// Forces the pending pixel to be stored before the new contour starts adding
					// coverage.
					didInterval = true;
				}
				break;
			}
		}
	}
	
	/*	The links algorithm works as follows.
	 *  
	 *	a list of linked lists are created, one linked list for each
	 *	horizontal pixel row in the block. Each node holds a separate x location
	 *	for that row, kept in increasing order, along with the coverage
	 *	gathered for that pixel.
	 */
	/**
	 * 
	 * @param x
	 *            index of the glyph in the set
	 * @param xoff
	 *            x coordinate of offset to block origin
	 * @param y
	 *            y offset subtracted from the glyph's start
	 * @param sby
	 *            y coordinate used for the baseline adjustment
	 * @param w
	 *            width of block
	 * @param h
	 *            height of block
	 * @param size
	 *            font size
	 * @param oss
	 *            the filler
	 */
	public void renderToLinks(int x, int xoff, int y, int sby, int w, int h,
			int size, Filler oss) {
		// renderToLinks stores h here, and indices below it are row heads.
		oss.renderHeight = h;
		// clear all counters to zero, no initial nodes in link lists
		oss.fill(oss.links, 0);
		oss.fill(oss.counters, 0);
		oss.fill(oss.xLocs, (short) 0);
		int scale = getScaleDenom(resolution, size);

		int g = indexes[x];
		int lastI = indexes[x + 1];

		byte[] deltaXYs = this.deltaXYs;
		int d0 = scale;
		int d1 = scale << 16;
		int mx = xStarts[x] - xoff;
		int my = -y + getBaselineAdjustment(sby, 1, scale);

		// start of the current contour
		int sx = mx, sy = my;
		// coverage gathered for the pixel being accumulated
		int d2 = 0;
		// x pixel being accumulated
		int x2 = mx < 0 ? 0 : mx / d0;

		// next free node; the first h entries are the row heads
		int oldNumAdded = h;

		// y pixel in y2, band bounds in y0 and y1
		int y2;
		if (my < 0) {
			y2 = (my - d0 + 1) / d0;
		} else {
			y2 = my / d0;
		}
		// y pixel being accumulated
		int lastY2 = y2;
		int y0 = y2 * d0;
		int y1 = y0 + d0;

		boolean didInterval = false;

		while (true) {
			int x0, x1, dx, dy, dy2;
			// next point to go to
			dx = deltaXYs[g++];
			if (dx == 0/* 16 bit extension */) {
				dx = deltaXYs[g++];
				dx = (dx << 8) | (deltaXYs[g++] & 0xff);
			}
			dy = deltaXYs[g++];
			if (dy == 0/* 16 bit extension */) {
				dy = deltaXYs[g++];
				dy = (dy << 8) | (deltaXYs[g++] & 0xff);
			}
			mx += dx;
			if (mx >= 0) {
				x0 = mx / d0;
				x1 = d1 - (mx % d0);
				if (x0 != x2)
					didInterval = true;
			} else {
				x0 = 0;
				x1 = d1;
				if (x2 != 0)
					didInterval = true;
			}

			if (dy > 0) {
				dy2 = y1 - my;
				if (dy2 > dy)
					dy2 = dy;
			} else {
				dy2 = y0 - my;
				if (dy2 == 0)
					dy2 = -d0;
				if (dy2 < dy)
					dy2 = dy;
				my += dy2;

				if (my < y0) {
					y2--;
					y1 = y0;
					y0 -= d0;
					didInterval = true;
				}
			}

			while (true) {
				if (didInterval) {
					// Zero sums are not stored, so the lists hold only nonzero pixels.
					if (d2 != 0) {
						if (lastY2 >= 0 && lastY2 < h && x2 < w) {
							// do linked list thing
							int linkInd = oss.links[lastY2];
							// Nodes start at index h, so a link of 0 means an empty row or the end
							// of a list, as long as h > 0.
							if (linkInd != 0) {
								// lastNonZero is the predecessor. It starts at the row head, so
								// inserting before the first node rewrites the head.
								int lastNonZero = lastY2;
								short nextv;
								do {
									nextv = oss.xLocs[linkInd];
									// Each row list is kept sorted by x. The walk stops at the
									// first node at or past x2.
									if (nextv >= x2)
										break;
									lastNonZero = linkInd;
									linkInd = oss.links[linkInd];
								} while (linkInd != 0);
								// If the walk ran off the end, nextv is below x2 and the new node
								// is appended with link 0.
								if (nextv == x2) {
									oss.counters[linkInd] += d2;
								} else {
									// growArrays replaces the arrays, so every access goes through
									// the oss fields and not through cached locals.
									if (oldNumAdded >= oss.links.length)
										oss.growArrays();
									oss.links[oldNumAdded] = linkInd;
									oss.links[lastNonZero] = oldNumAdded;
									oss.counters[oldNumAdded] = d2;
									oss.xLocs[oldNumAdded] = (short) x2;
									oldNumAdded++;
								}
							} else {
								if (oldNumAdded >= oss.links.length)
									oss.growArrays();
								oss.links[lastY2] = oldNumAdded;
								oss.counters[oldNumAdded] = d2;
								oss.xLocs[oldNumAdded] = (short) x2;
								oldNumAdded++;
							}
						}
						d2 = 0;
					}
					x2 = x0;
					didInterval = false;
				}
				d2 -= x1 * dy2;
				lastY2 = y2;
				if (dy > 0) {
					my += dy2;
					if (my < y1)
						break;
					y2++;
					y0 = y1;
					y1 += d0;
					didInterval = true;
					dy -= dy2;
					if (dy > 0) {
						dy2 = dy < d0 ? dy : d0;
						continue;
					}
					break;
				}
				dy -= dy2;
				if (dy < 0) {
					dy2 = dy > -d0 ? dy : -d0;
					my += dy2;
					if (my < y0) {
						y2--;
						y1 = y0;
						y0 -= d0;
						didInterval = true;
					}
					continue;
				}
				if (my == sy && mx == sx) {
					// contour closed; the glyph ends at its last index
					if (g == lastI) {
						if (d2 != 0 && lastY2 >= 0 && lastY2 < h && x2 < w) {
							// do linked list thing
							int linkInd = oss.links[lastY2];
							if (linkInd != 0) {
								int lastNonZero = lastY2;
								short nextv;
								do {
									nextv = oss.xLocs[linkInd];
									if (nextv >= x2)
										break;
									lastNonZero = linkInd;
									linkInd = oss.links[linkInd];
								} while (linkInd != 0);
								if (nextv == x2) {
									oss.counters[linkInd] += d2;
									return;
								}
								if (oldNumAdded >= oss.links.length)
									oss.growArrays();
								oss.links[oldNumAdded] = linkInd;
								oss.links[lastNonZero] = oldNumAdded;
								oss.counters[oldNumAdded] = d2;
								oss.xLocs[oldNumAdded] = (short) x2;
								oldNumAdded++;
								return;
							}
							if (oldNumAdded >= oss.links.length)
								oss.growArrays();
							oss.links[lastY2] = oldNumAdded;
							oss.counters[oldNumAdded] = d2;
							oss.xLocs[oldNumAdded] = (short) x2;
							oldNumAdded++;
						}
						return;
					}
					// move to the start of the next contour
					dx = deltaXYs[g++];
					if (dx == EXTENSION/* 16 bit extension */) {
						dx = deltaXYs[g++];
						dx = (dx << 8) | (deltaXYs[g++] & 0xff);
					}
					dy = deltaXYs[g++];
					if (dy == EXTENSION/* 16 bit extension */) {
						dy = deltaXYs[g++];
						dy = (dy << 8) | (deltaXYs[g++] & 0xff);
					}
					mx += dx;
					my += dy;
					sx = mx;
					sy = my;
					// y pixel in y2, band bounds in y0 and y1
					if (my < 0) {
						y2 = (my - d0 + 1) / d0;
					} else {
						y2 = my / d0;
					}
					y0 = y2 * d0;
					y1 = y0 + d0;
					didInterval = true;
				}
				break;
			}
		}
	}

	/**
	 * Receives curve bytes in pieces, and oChunks gives the contour count of each curve. The first
	 * call after construction or init allocates everything. Returns true once exactly oElemSize
	 * bytes have arrived and parseEdges has run; pieces past that size make arraycopy throw.
	 */
	public boolean setInfo(byte[] oElems, short[] oChunks, int oElemSize,
			int nChunks) throws OutOfMemoryError {
		boolean done = false;

		if (curEdgeByteOffset == 0) {
			deltaXYs = new byte[oElemSize];
			xStarts = new short[oChunks.length];
			indexes = new int[oChunks.length + 1];
			// End sentinel, because the renderers read indexes[x + 1].
			indexes[oChunks.length] = oElemSize;
			Ws = new short[oChunks.length];
			Hs = new short[oChunks.length];
		}
		System.arraycopy(oElems, 0, deltaXYs, curEdgeByteOffset,
				oElems.length);
		curEdgeByteOffset += oElems.length;
		if (curEdgeByteOffset == deltaXYs.length) {
			parseEdges(oChunks);
			done = true;
		}
		return done;
	}

	/**
	 * Walks each curve from (0, 0) to record where it starts, its x shift and its size. Point
	 * markers are rewritten from EXTENSION to 0 in place, so this must run only once per filled
	 * buffer.
	 */
	public void parseEdges(short[] edgeLengths) {
		int g = 0;
		int numcurves = edgeLengths.length;
		// build starting points
		for (int nc = 0; nc < numcurves; nc++) {
			int currentX = 0;
			int currentY = 0;
			// maxx and maxy start at 0, so the origin is always inside the measured width and
			// height. No minimum y is kept.
			int minx = Integer.MAX_VALUE;
			int maxx = 0;
			int maxy = 0;
			int gStart = g;
			// number of contours
			int elCount = edgeLengths[nc];

			int dx, dy;
			int sx, sy;
			for (int k = 0; k < elCount; k++) {
				// move to the start of the next contour
				if (k > 0) {
					dx = deltaXYs[g++];
					if (dx == EXTENSION/* 16 bit extension */) {
						dx = deltaXYs[g++];
						dx = (dx << 8) | (deltaXYs[g++] & 0xff);
					}
					dy = deltaXYs[g++];
					if (dy == EXTENSION/* 16 bit extension */) {
						dy = deltaXYs[g++];
						dy = (dy << 8) | (deltaXYs[g++] & 0xff);
					}
					currentX += dx;
					currentY += dy;
				}
				sx = currentX;
				sy = currentY;
				do {
					// edge markers become 0, the marker the renderers look for
					dx = deltaXYs[g++];
					if (dx == EXTENSION/* 16 bit extension */) {
						// The renderers test point deltas against 0, so the marker is rewritten
						// here.
						deltaXYs[g - 1] = (byte) 0;
						dx = deltaXYs[g++];
						dx = (dx << 8) | (deltaXYs[g++] & 0xff);
					}
					dy = deltaXYs[g++];
					if (dy == EXTENSION/* 16 bit extension */) {
						deltaXYs[g - 1] = (byte) 0;
						dy = deltaXYs[g++];
						dy = (dy << 8) | (deltaXYs[g++] & 0xff);
					}
					currentX += dx;
					currentY += dy;
					if (currentX < minx)
						minx = currentX;
					if (currentX > maxx)
						maxx = currentX;
					if (currentY > maxy)
						maxy = currentY;
				} while (currentX != sx || currentY != sy);
			}
			// Shifts the curve so its leftmost point lands at x = 0 before xoff is subtracted.
			xStarts[nc] = (short) -minx;
			indexes[nc] = gStart;
			Ws[nc] = (short) (maxx - minx);
			Hs[nc] = (short) maxy;
		}
	}

	/**
	 * Uses oElems directly with no copy. Here oChunks gives each curve's byte length, point
	 * markers must already be 0, and moves use EXTENSION.
	 */
	public void setInfo(byte[] oElems, short[] oChunks, int nchunks)
			throws OutOfMemoryError {
		deltaXYs = oElems;

		// the indexes array gets one extra entry for the end of the last curve
		indexes = new int[nchunks + 1];
		xStarts = new short[nchunks];
		Ws = new short[nchunks];
		Hs = new short[nchunks];

		int g = 0;
		int numcurves = nchunks;
		// build starting points
		for (int nc = 0; nc < numcurves; nc++) {
			// assign for location of start.
			indexes[nc] = g;

			int currentX = 0;
			int currentY = 0;

			// bounds of the curve
			int minx = Integer.MAX_VALUE;
			int maxx = 0;
			int maxy = 0;

			// index into deltaXYs where the curve ends
			int end = g + oChunks[nc];
			int k = 0;
			int dx, dy;
			int sx, sy;
			// do all contours
			while (g < end) {
				// move to the start of the next contour
				if (k > 0) {
					dx = deltaXYs[g++];
					if (dx == EXTENSION/* 16 bit extension */) {
						dx = deltaXYs[g++];
						dx = (dx << 8) | (deltaXYs[g++] & 0xff);
					}
					dy = deltaXYs[g++];
					if (dy == EXTENSION/* 16 bit extension */) {
						dy = deltaXYs[g++];
						dy = (dy << 8) | (deltaXYs[g++] & 0xff);
					}
					currentX += dx;
					currentY += dy;
				}
				// k counts contours. Only contours after the first begin with a move.
				k++;
				// store for checking start and end
				sx = currentX;
				sy = currentY;
				// start at initial point
				do {
					dx = deltaXYs[g++];
					if (dx == 0/* 16 bit extension */) {
						dx = deltaXYs[g++];
						dx = (dx << 8) | (deltaXYs[g++] & 0xff);
					}
					dy = deltaXYs[g++];
					if (dy == 0/* 16 bit extension */) {
						dy = deltaXYs[g++];
						dy = (dy << 8) | (deltaXYs[g++] & 0xff);
					}
					currentX += dx;
					currentY += dy;
					if (currentX < minx)
						minx = currentX;
					if (currentX > maxx)
						maxx = currentX;
					if (currentY > maxy)
						maxy = currentY;
				} while (currentX != sx || currentY != sy);
			}
			xStarts[nc] = (short) -minx;
			Ws[nc] = (short) (maxx - minx);
			Hs[nc] = (short) maxy;
		}
		// sentinel index
		indexes[nchunks] = g;
	}
}
