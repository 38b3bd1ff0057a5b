/*
 * Parses free-form (type 4) and lattice-form triangle mesh shadings from a packed bit stream into
 * a vertex list and three parallel index vectors, one per triangle corner. parse reads the bit
 * widths and /Decode ranges and any optional functions, then reads vertices through
 * GfxShadingBitBuf until the data runs out. Type 4 builds triangles from edge flags as vertices
 * arrive; type 5 builds them from the grid afterwards. The getters resolve triangle i, corner j
 * through triangles[j].get(i) into vertices, and getTriangleColor maps the stored color through
 * the functions when there are any.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Vector;

class GfxGouraudTriangleShading extends GfxShading {
	private Vector<GfxGouraudVertex> vertices; // [nVertices]
	/**
	 * triangles[j].get(i) is the index into vertices of corner j of triangle i; all three vectors
	 * always grow together, so they keep equal sizes.
	 */
	private Vector<Integer>[] triangles; // [3][nTriangles]
	private Function[] funcs;
	private int nFuncs;

	static GfxGouraudTriangleShading parse(int typeA, PDFDict dict, PDFStream str) {
		Function[] funcs = new Function[32];
		int nComps = 1;
		int nFuncs;
		float x0 = 0, x1 = 0, y0 = 0, y1 = 0;
		float Dx = 0, Dy = 0;
		float[] c0 = new float[32];
		float[] c1 = new float[32];
		float[] dc = new float[32];
		int flag = 0;
		Vector[] tris = new Vector[3];
		// get decode parameters
		int bitsPerCoord = 0;
		int bitsPerComp = 0;
		int bitsPerFlag = 0;
		int verticesPerRow = 0;
		Object obj1 = 0;
		if ((obj1 = dict.lookup("/BitsPerCoordinate")) instanceof Integer) {
			bitsPerCoord = (Integer) obj1;
		} else {
			PDFError
					.error(-1,
							"Missing or invalid BitsPerCoordinate in shading dictionary");
			return null;
		}
		if ((obj1 = dict.lookup("/BitsPerComponent")) instanceof Integer) {
			bitsPerComp = (Integer) obj1;
		} else {
			PDFError.error(-1,
					"Missing or invalid BitsPerComponent in shading dictionary");
			return null;
		}
		// Only type 4 carries a per-vertex edge flag; any other type is read as a lattice and
		// needs VerticesPerRow instead.
		if (typeA == 4) {
			if ((obj1 = dict.lookup("/BitsPerFlag")) instanceof Integer) {
				bitsPerFlag = (Integer) obj1;
			} else {
				PDFError.error(-1,
						"Missing or invalid BitsPerFlag in shading dictionary");
				return null;
			}
		} else {
			if ((obj1 = dict.lookup("/VerticesPerRow")) instanceof Integer) {
				verticesPerRow = (Integer) obj1;
			} else {
				PDFError
						.error(-1,
								"Missing or invalid VerticesPerRow in shading dictionary");
				return null;
			}
		}
		if ((obj1 = dict.lookup("/Decode")) instanceof PDFArray
				&& ((PDFArray) obj1).getLength() >= 6) {
			x0 = ((Number) ((PDFArray) obj1).get(0)).floatValue();
			x1 = ((Number) ((PDFArray) obj1).get(1)).floatValue();
			// Dx scales a raw coordinate onto [x0, x1]: with bitsPerCoord 8 and x range 0..510, Dx
			// = 510 / 255 = 2, so a raw value of 100 gives x = 200.
			Dx = (float) ((x1 - x0) / (Math.pow(2.0, bitsPerCoord) - 1));
			y0 = ((Number) ((PDFArray) obj1).get(2)).floatValue();
			y1 = ((Number) ((PDFArray) obj1).get(3)).floatValue();
			Dy = (float) ((y1 - y0) / (Math.pow(2.0, bitsPerCoord) - 1));
			int i;
			// The remaining Decode pairs give one range per color component, and their count
			// (capped at 32) becomes nComps. For example, a length of 8 gives pairs at 4/5 and
			// 6/7, so nComps is 2.
			for (i = 0; 5 + 2 * i < ((PDFArray) obj1).getLength()
					&& i < 32; i++) {
				c0[i] = ((Number) ((PDFArray) obj1).get(4 + 2 * i))
						.floatValue();
				c1[i] = ((Number) ((PDFArray) obj1).get(5 + 2 * i))
						.floatValue();
				dc[i] = (c1[i] - c0[i])
						/ ((1 << bitsPerComp) - 1);
			}
			nComps = i;
		} else {
			PDFError.error(-1,
					"Missing or invalid Decode array in shading dictionary");
			return null;
		}
		// get the function(s)
		if ((obj1 = dict.lookup("/Function")) != null) {
			if (obj1 instanceof PDFArray) {
				nFuncs = ((PDFArray) obj1).getLength();
				if (nFuncs > 32) {
					PDFError.error(-1,
							"Invalid Function array in shading dictionary");
					return null;
				}
				for (int i = 0; i < nFuncs; i++) {
					if ((funcs[i] = Function.parse(((PDFArray) obj1).get(i))) == null) {
						return null;
					}
				}
			} else {
				nFuncs = 1;
				if ((funcs[0] = Function.parse(obj1)) == null) {
					return null;
				}
			}
		} else {
			nFuncs = 0;
		}
		Vector vertices = new Vector();
		tris[0] = new Vector();
		tris[1] = new Vector();
		tris[2] = new Vector();
		Long c;
		int state = 0;
		flag = 0;
		int[] ci = new int[32];
		GfxShadingBitBuf bitBuf = new GfxShadingBitBuf(str);
		// Reading stops as soon as any field of a vertex cannot be read, and a partly read vertex
		// is dropped.
		for (;;) {
			// read the edge flag
			if (typeA == 4) {
				if ((c = bitBuf.getBits(bitsPerFlag)) == null) {
					break;
				}
				flag = c.intValue();
			}
			// read the vertex
			Long cr = null;
			Long cr2 = null;
			if ((cr = bitBuf.getBits(bitsPerCoord)) == null
					|| (cr2 = bitBuf.getBits(bitsPerCoord)) == null) {
				break;
			}
			int i = 0;
			while (i < nComps && (c = bitBuf.getBits(bitsPerComp)) != null) {
				ci[i] = c.intValue();
				++i;
			}
			if (i < nComps) {
				break;
			}
			GfxGouraudVertex vertex = new GfxGouraudVertex();
			vertex.x = x0 + Dx * (cr).floatValue();
			vertex.y = y0 + Dy * (cr2).floatValue();
			vertex.color = new GfxColor();
			for (int j = 0; j < nComps; j++) {
				vertex.color.c[j] = GfxColor.dblToCol(c0[j] + (double) dc[j]
						* ci[j]);
			}
			vertices.add(vertex);
			bitBuf.flushBits();
			// add a triangle
			if (typeA == 4) {
				// state counts the vertices of the opening triangle. States 0 and 1 only collect
				// vertices, and state 2 forms a triangle from the last three vertices, then moves
				// on.
				if (state == 0 || state == 1) {
					++state;
					continue;
				}
				// Once a triangle exists, a nonzero flag extends the strip with the new vertex.
				// Flag 1 reuses corners 1 and 2 of the previous triangle; any other nonzero flag
				// reuses corners 0 and 2. tris[2].size() - 1 is the index of that previous
				// triangle.
				if (state == 2 || 0 < flag) {
					if (state == 2) {
						tris[0].add(vertices.size() - 3);
						tris[1].add(vertices.size() - 2);
						tris[2].add(vertices.size() - 1);
						++state;
						continue;
					}
					if (flag == 1) {
						tris[0].add(tris[1]
								.get(tris[2].size() - 1));
						tris[1].add(tris[2]
								.get(tris[2].size() - 1));
						tris[2].add(vertices.size() - 1);
					} else {
						tris[0].add(tris[0]
								.get(tris[2].size() - 1));
						tris[1].add(tris[2]
								.get(tris[2].size() - 1));
						tris[2].add(vertices.size() - 1);
					}
				} else {
					// a zero flag starts a new triangle with this vertex
					state = 1;
				}
			}
		}
		bitBuf.close();
		// Integer division drops a trailing partial row. Each grid cell yields two triangles: with
		// 3 vertices per row, cell (0,0) gives (0,1,3) and (1,3,4).
		if (typeA == 5) {
			int nRows = vertices.size() / verticesPerRow;
			for (int row = 0; row < nRows - 1; ++row) {
				for (int col = 0; col < verticesPerRow - 1; ++col) {
					// split each square into two triangles
					tris[0].add(new Integer(row
							* verticesPerRow + col));
					tris[1].add(new Integer(row
							* verticesPerRow + col + 1));
					tris[2].add(new Integer((row + 1)
							* verticesPerRow + col));
					tris[0].add(new Integer(row
							* verticesPerRow + col + 1));
					tris[1].add(new Integer((row + 1)
							* verticesPerRow + col));
					tris[2].add(new Integer((row + 1)
							* verticesPerRow + col + 1));
				}
			}
		}
		GfxGouraudTriangleShading shading = new GfxGouraudTriangleShading(typeA,
				vertices, tris, funcs, nFuncs);
		if (!shading.init(dict))
			return null;
		return shading;
	}

	GfxGouraudTriangleShading(int typeA, Vector<GfxGouraudVertex> vertices, Vector<Integer>[] triangles,
			Function[] funcs, int nFuncs) {
		super(typeA);
		this.vertices = vertices;
		this.triangles = triangles;
		this.funcs = funcs;
		this.nFuncs = nFuncs;
	}

	int getNTriangles() {
		return triangles[0].size();
	}

	float getTriangleX(int i, int j) {
		// j selects the corner (0 to 2) and i selects the triangle.
		int k = (triangles[j]).get(i);
		return vertices.get(k).x;
	}

	float getTriangleY(int i, int j) {
		int k = (triangles[j]).get(i);
		return vertices.get(k).y;
	}

	GfxColor getTriangleColor(int i, int j) {
		double[] in = new double[1];
		double[] out = new double[32];
		int k = (triangles[j]).get(i);
		GfxColor vertColor;
		GfxColor partColor;
		partColor = vertColor = ((GfxGouraudVertex) vertices.get(k)).color;
		// With functions, the first component of the vertex color is the parametric input t. One
		// function produces all the components, while several functions each produce one from
		// out[0]. Without functions, the vertex's own GfxColor object is returned, not a copy.
		if (nFuncs != 0) {
			if (nFuncs == 1) {
				in[0] = GfxColor
						.colToDbl(vertColor.c[0]);
				funcs[0].transform(in, out);
				partColor = new GfxColor();
				for (int ij = 0; ij < 32; ij++) {
					partColor.c[ij] = GfxColor.dblToCol(out[ij]);
				}
			} else {
				in[0] = GfxColor
						.colToDbl(vertColor.c[0]);
				partColor = new GfxColor();
				for (int i2 = 0; i2 < nFuncs; i2++) {
					funcs[i2].transform(in, out);
					partColor.c[i2] = GfxColor.dblToCol(out[0]);
				}
			}
		}
		return partColor;
	}

	GfxGouraudTriangleShading() {
	}

	@Override
	public Object clone() {
		GfxGouraudTriangleShading shading2 = new GfxGouraudTriangleShading();
		super.clone(shading2);
		// The new vertex vector holds the same vertex objects, while the index vectors get new
		// Integer entries and each non-null function slot is cloned.
		shading2.vertices = new Vector(vertices.capacity());
		int i = 0;
		int imax = vertices.size();
		while (i < imax) {
			shading2.vertices.add(vertices.get(i));
			++i;
		}
		shading2.triangles = new Vector[triangles.length];
		i = 0;
		while (i < triangles.length) {
			Vector array = triangles[i];
			Vector arrayClone = new Vector(array
					.capacity());
			int j = 0;
			int jmax = array.size();
			while (j < jmax) {
				Integer value = (Integer) (array.elementAt(j));
				arrayClone.add(new Integer(value.intValue()));
				++j;
			}
			shading2.triangles[i] = arrayClone;
			++i;
		}
		shading2.funcs = new Function[funcs.length];
		for (i = funcs.length - 1; i >= 0; --i) {
			Function func = funcs[i];
			if (func == null) {
				continue;
			}
			shading2.funcs[i] = (Function) func.clone();
		}
		shading2.nFuncs = nFuncs;
		return shading2;
	}

	public static class GfxGouraudVertex {
		float x;
		float y;
		GfxColor color;
	}
}
