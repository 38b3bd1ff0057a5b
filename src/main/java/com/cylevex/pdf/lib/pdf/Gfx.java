package com.cylevex.pdf.lib.pdf;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Debug;

import com.cylevex.pdf.lib.render.EncodedImage;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderComps;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class Gfx {
	public static final int SCALE = 100;
	private static final int maxArgs = 33;
	private static final int functionMaxDepth = 5;
	private static final int functionColorDelta = GfxColor.dblToCol(0.015625);
	private static final int axialMaxSplits = 256;
	private static final int axialColorDelta = GfxColor.dblToCol(0.015625);
	private static final int radialMaxSplits = 64;
	private static final int radialColorDelta = GfxColor.dblToCol(0.015625);
	private static final int gouraudMaxDepth = 5;
	private static final int gouraudColorDelta = GfxColor.dblToCol(0.015625);
	private static final int patchMaxDepth = 5;
	private static final int patchColorDelta = GfxColor.dblToCol(0.015625);
	private static final int TEXTBUFFERSIZE = 1000;
	private static final int resProgAmount = 15;
	private XRef xref;
	private OutputDev out;
	private boolean subPage;
	private GfxResources res;
	private GfxState state;
	private boolean fontChanged;
	private int clip;
	private static final int clipNone = 0;
	private static final int clipNormal = 1;
	private static final int clipEO = 2;
	private int ignoreUndef;
	private float[] baseMatrix = new float[6];
	private int formDepth;
	private Parser parser;
	private char[] textBuffer = new char[1000];
	private char[] glyphBuffer = new char[1000];
	private float[] xPtsBuffer = new float[1000];
	private GfxFontChar gfxFontChar = new GfxFontChar();

	Gfx(XRef xrefA, OutputDev outA, int pageNum, PDFDict resDict, int hDPI,
			int vDPI, PDFRectangle box, PDFRectangle cropBox, int rotate) {
		xref = xrefA;
		out = outA;
		subPage = false;
		res = new GfxResources(xref, resDict, null, out, 0, resProgAmount);
		state = new GfxState(hDPI, vDPI, box, rotate, out.upsideDown());
		fontChanged = false;
		clip = clipNone;
		ignoreUndef = 0;
		out.startPage(pageNum, state);
		out.setDefaultCTM(state.getfloatCTM());
		int[] ctm = state.getCTM();
		out.updateCTM(state, ctm[0], ctm[1], ctm[2], ctm[3], ctm[4], ctm[5]);
		out.updateAll(state);
		for (int i = 0; i < 6; i++)
			baseMatrix[i] = state.getfloatCTM()[i];
		formDepth = 0;
		if (cropBox != null) {
			state.moveTo(cropBox.x1 / SCALE, cropBox.y1 / SCALE);
			state.lineTo(cropBox.x2 / SCALE, cropBox.y1 / SCALE);
			state.lineTo(cropBox.x2 / SCALE, cropBox.y2 / SCALE);
			state.lineTo(cropBox.x1 / SCALE, cropBox.y2 / SCALE);
			state.closePath();
			state.clip();
			out.clip(state);
			state.clearPath();
		}
	}

	Gfx(XRef xrefA, OutputDev outA, PDFDict resDict, PDFRectangle box,
			PDFRectangle cropBox) {
		xref = xrefA;
		subPage = true;
		res = new GfxResources(xref, resDict, null, null, 0, 0);
		out = outA;
		if (out.cancelled()) {
			return;
		}
		state = new GfxState(72, 72, box, 0, false);
		fontChanged = false;
		clip = clipNone;
		ignoreUndef = 0;
		for (int i = 0; i < 6; i++)
			baseMatrix[i] = state.getfloatCTM()[i];
		formDepth = 0;
		if (cropBox != null) {
			state.moveTo(cropBox.x1 / SCALE, cropBox.y1 / SCALE);
			state.lineTo(cropBox.x2 / SCALE, cropBox.y1 / SCALE);
			state.lineTo(cropBox.x2 / SCALE, cropBox.y2 / SCALE);
			state.lineTo(cropBox.x1 / SCALE, cropBox.y2 / SCALE);
			state.closePath();
			state.clip();
			out.clip(state);
			state.clearPath();
		}
	}

	void display(Object obj) {
		display(obj, true);
	}

	void display(Object obj, boolean topLevel) {
		if (obj instanceof PDFArray) {
			PDFArray arr = (PDFArray) obj;
			for (int i = 0; i < arr.getLength(); ++i) {
				if (!(arr.get(i) instanceof PDFStream)) {
					PDFError.error(-1, "Weird page contents");
					return;
				}
			}
		} else if (!(obj instanceof PDFStream)) {
			PDFError.error(-1, "Weird page contents");
			return;
		}
		parser = new Parser(xref, new Lexer(xref, obj), false);
		go(topLevel);
		parser.close();
		parser = null;
	}

	void done() {
		while (state.hasSaves()) {
			restoreState();
		}
		if (!subPage) {
			out.endPage();
		}
	}

	private void go(boolean topLevel) {
		PDFObject[] args = new PDFObject[maxArgs];
		for (int i = 0; i < maxArgs; ++i)
			args[i] = new PDFObject();
		int numArgs = 0;
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		if (topLevel) {
			Debug.getMemoryInfo(memInfo);
			if (memInfo.dalvikPrivateDirty > 6000)
				System.gc();
		}
		PDFObject obj = args[numArgs];
		parser.getObj(obj);
		RenderOutputDev rOut = (RenderOutputDev) out;
		CpdfRender pdfRender = rOut.pdfRender;
		int pageNum = 0;
		int numPages = 0;
		boolean pageWithBitmap = false;
		boolean bitmapProgress = false;
		if (pdfRender != null) {
			pageNum = pdfRender.getLoadingPageNum();
			numPages = pdfRender.getCachedNumPages();
			pageWithBitmap = pdfRender.getDrawWithBitmap(pageNum);
			bitmapProgress = pdfRender.getUseBitmapForProgress();
		}
		if (topLevel && pdfRender != null) {
			if (!pdfRender.isFocusPage(pageNum) && pageWithBitmap) {
				rOut.clearObjs();
				pdfRender.setLoadPageCancelled(pageNum);
				return;
			}
			if (pdfRender.isFocusPage(pageNum) && !pageWithBitmap
					&& !pdfRender.isBitmapCacheEnabled()) {
				RenderComps renderObj = pdfRender.getPageBitmapObj()
						.getRenderComps();
				if (renderObj != null)
					renderObj.recycleObjs();
			}

			if (pageWithBitmap
					|| (pdfRender.isFocusPage(pageNum)
							&& !pdfRender.isLoadingTextOnly() && bitmapProgress)) {
				pdfRender.getPageBitmapObj().adjustBitmapSize(
						pageNum,
						pageWithBitmap ? pdfRender.getPageBitmapSize()
								: pdfRender.getPreviewBitmapSize(),
						rOut.getPageWidth(), rOut.getPageHeight(),
						pdfRender.getColorMode());
			}
		}
		int opCount = 0;
		int lastProgressAmount = 0;
		int midProgressAmount = resProgAmount;
		while (obj.type != 12) {
			if (obj.type == 5) {
				execOp((String) obj.obj, args, numArgs);
				numArgs = 0;
				opCount++;
				if (opCount % 20 == 0) {
					if (out.cancelled()) {
						return;
					}
					if (topLevel) {
						int scanProgress = parser.getProgress();
						scanProgress = midProgressAmount
								+ (100 - midProgressAmount) * scanProgress
								/ 100;
						if (scanProgress >= lastProgressAmount + 3) {
							lastProgressAmount = scanProgress;
							out.updateProgress(6, Math.min(100, scanProgress));
						}
						// keep the object cache within bounds on large documents
						if (numPages > 1 && opCount > 20000 && opCount % 100 == 0
								&& !pageWithBitmap) {
							int drawCacheSize = rOut.getObjsSize();
							if (drawCacheSize > 2000000 && pdfRender != null) {
								if (!pdfRender.optimizeCache(drawCacheSize)) {
									rOut.clearObjs();
									pdfRender.setLoadPageCancelled(pageNum);
									return;
								}
							}
						}
						if (rOut.getObjs().size()
								- rOut.getNumObjsRendered() > 50)
							out.dump();
					}
				}
			} else if (numArgs < maxArgs - 1) {
				++numArgs;
			} else {
				PDFError.error(getPos(), "Too many args in content stream");
			}
			obj = args[numArgs];
			parser.getObj(obj, null, 0, 0, 0, 0);
		}
		if (numArgs > 0) {
			PDFError.error(getPos(), "Leftover args in content stream");
		}
		rOut.finalizeLoadingObjs();
		out.dump();
		if (pdfRender != null && pdfRender.isFocusPage(pageNum)) {
			if (pageWithBitmap || bitmapProgress)
				pdfRender.getPageBitmapObj().setFinished(true);
		}
	}

	private void execOp(String cmd, PDFObject[] args, int numArgs) {
		switch (cmd.length()) {
		case 1:
			switch (cmd.charAt(0)) {
			case 'S':
				opStroke(args, numArgs);
				break;
			case 's':
				opCloseStroke(args, numArgs);
				break;
			case 'f':
				opFill(args, numArgs);
				break;
			case 'B':
				opFillStroke(args, numArgs);
				break;
			case 'b':
				opCloseFillStroke(args, numArgs);
				break;
			case 'n':
				opEndPath(args, numArgs);
				break;
			case 'W':
				opClip(args, numArgs);
				break;
			case 'g':
				if (numArgs != 1
						|| (args[0].type != 1 && args[0].type != 2)) {
					return;
				}
				opSetFillGray(args, numArgs);
				break;
			case 'G':
				if (numArgs != 1
						|| (args[0].type != 1 && args[0].type != 2)) {
					return;
				}
				opSetStrokeGray(args, numArgs);
				break;
			case 'k':
				opSetFillCMYKColor(args, numArgs);
				break;
			case 'K':
				opSetStrokeCMYKColor(args, numArgs);
				break;
			case 'q':
				opSave(args, numArgs);
				break;
			case 'Q':
				opRestore(args, numArgs);
				break;
			case 'M':
				if (numArgs != 1
						|| (args[0].type != 1 && args[0].type != 2)) {
					return;
				}
				opSetMiterLimit(args, numArgs);
				break;
			case 'w':
				if (numArgs != 1
						|| (args[0].type != 1 && args[0].type != 2)) {
					return;
				}
				opSetLineWidth(args, numArgs);
				break;
			case 'J':
				if (numArgs != 1 || args[0].type != 1) {
					return;
				}
				opSetLineCap(args, numArgs);
				break;
			case 'j':
				if (numArgs != 1
						|| (args[0].type != 1 && args[0].type != 2)) {
					return;
				}
				opSetLineJoin(args, numArgs);
				break;
			case 'd':
				if (numArgs != 2 || args[0].type != 7
						|| (args[1].type != 1 && args[1].type != 2)) {
					return;
				}
				opSetDash(args, numArgs);
				break;
			case 'i':
				if (numArgs != 1
						|| (args[0].type != 1 && args[0].type != 2)) {
					return;
				}
				opSetFlat(args, numArgs);
				break;
			case 'c':
				opCurveTo(args, numArgs);
				break;
			case 'm':
				if (numArgs != 2
						|| (args[0].type != 1 && args[0].type != 2)
						|| (args[1].type != 1 && args[1].type != 2)) {
					return;
				}
				opMoveTo(args, numArgs);
				break;
			case 'l':
				if (numArgs != 2
						|| (args[0].type != 1 && args[0].type != 2)
						|| (args[1].type != 1 && args[1].type != 2)) {
					return;
				}
				opLineTo(args, numArgs);
				break;
			case 'v':
				opCurveTo1(args, numArgs);
				break;
			case 'y':
				opCurveTo2(args, numArgs);
				break;
			case 'h':
				opClosePath(args, numArgs);
				break;
			case '\"':
				opMoveSetShowText(args, numArgs);
				break;
			case '\'':
				if (numArgs != 1 || args[0].type != 6) {
					return;
				}
				opMoveShowText(args, numArgs);
				break;
			}
			return;
		case 2:
			switch (cmd.charAt(0)) {
			case 'B':
				switch (cmd.charAt(1)) {
				case 'I':
					opBeginImage(args, numArgs);
					break;
				case 'X':
					opBeginIgnoreUndef(args, numArgs);
					break;
				case 'T':
					opBeginText(args, numArgs);
					break;
				case '*': // eofillStroke
					opEOFillStroke(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'C':
				switch (cmd.charAt(1)) {
				case 'S':
					if (numArgs != 1 || args[0].type != 4) {
						return;
					}
					opSetStrokeColorSpace(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'D':
				switch (cmd.charAt(1)) {
				case 'o':
					if (numArgs != 1 || args[0].type != 4) {
						return;
					}
					opXObject(args, numArgs);
					break;
				case 'P':
					if (numArgs != 1 || args[0].type != 4) {
						return;
					}
					opMarkPoint(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'E':
				switch (cmd.charAt(1)) {
				case 'I':
					opEndImage(args, numArgs);
					break;
				case 'X':
					opEndIgnoreUndef(args, numArgs);
					break;
				case 'T':
					opEndText(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'I':
				switch (cmd.charAt(1)) {
				case 'D':
					opImageData(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'M':
				switch (cmd.charAt(1)) {
				case 'P':
					opMarkPoint(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'R':
				switch (cmd.charAt(1)) {
				case 'G':
					opSetStrokeRGBColor(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'S':
				switch (cmd.charAt(1)) {
				case 'C':
					opSetStrokeColor(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'T':
				switch (cmd.charAt(1)) {
				case 'L':
					if (numArgs != 1
							|| (args[0].type != 1 && args[0].type != 2)) {
						return;
					}
					opSetTextLeading(args, numArgs);
					break;
				case 'c':
					if (numArgs != 1
							|| (args[0].type != 1 && args[0].type != 2)) {
						return;
					}
					opSetCharSpacing(args, numArgs);
					break;
				case 'w':
					if (numArgs != 1
							|| (args[0].type != 1 && args[0].type != 2)) {
						return;
					}
					opSetWordSpacing(args, numArgs);
					break;
				case 'z':
					if (numArgs != 1
							|| (args[0].type != 1 && args[0].type != 2)) {
						return;
					}
					opSetHorizScaling(args, numArgs);
					break;
				case 'f':
					if (numArgs != 2 || args[0].type != 4
							|| (args[1].type != 1 && args[1].type != 2)) {
						return;
					}
					opSetFont(args, numArgs);
					break;
				case 'd':
					if (numArgs != 2
							|| (args[0].type != 1 && args[0].type != 2)
							|| (args[1].type != 1 && args[1].type != 2)) {
						return;
					}
					opTextMove(args, numArgs);
					break;
				case 'D':
					if (numArgs != 2
							|| (args[0].type != 1 && args[0].type != 2)
							|| (args[1].type != 1 && args[1].type != 2)) {
						return;
					}
					opTextMoveSet(args, numArgs);
					break;
				case 'm':
					opSetTextMatrix(args, numArgs);
					break;
				case '*':
					opTextNextLine(args, numArgs);
					break;
				case 'j':
					if (numArgs != 1 || args[0].type != 6) {
						return;
					}
					opShowText(args, numArgs);
					break;
				case 'J':
					if (numArgs != 1 || args[0].type != 7) {
						return;
					}
					opShowSpaceText(args, numArgs);
					break;
				case 'r':
					if (numArgs != 1 || args[0].type != 1) {
						return;
					}
					opSetTextRender(args, numArgs);
					break;
				case 's':
					if (numArgs != 1
							|| (args[0].type != 1 && args[0].type != 2)) {
						return;
					}
					opSetTextRise(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'W':
				switch (cmd.charAt(1)) {
				case '*':
					opEOClip(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'b':
				switch (cmd.charAt(1)) {
				case '*': // closeEOFillStroke
					opCloseEOFillStroke(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'c':
				switch (cmd.charAt(1)) {
				case 's':
					if (numArgs != 1 || args[0].type != 4) {
						return;
					}
					opSetFillColorSpace(args, numArgs);
					break;
				case 'm':
					opConcat(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'd':
				switch (cmd.charAt(1)) {
				case '1':
					opSetCacheDevice(args, numArgs);
					break;
				case '0':
					if (numArgs != 2
							|| (args[0].type != 1 && args[0].type != 2)
							|| (args[1].type != 1 && args[1].type != 2)) {
						return;
					}
					opSetCharWidth(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'f':
				switch (cmd.charAt(1)) {
				case '*':
					opEOFill(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'g':
				switch (cmd.charAt(1)) {
				case 's':
					if (numArgs != 1 || args[0].type != 4) {
						return;
					}
					opSetExtGState(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 'r':
				switch (cmd.charAt(1)) {
				case 'e':
					opRectangle(args, numArgs);
					break;
				case 'g':
					opSetFillRGBColor(args, numArgs);
					break;
				case 'i':
					if (numArgs != 1 || args[0].type != 4) {
						return;
					}
					opSetRenderingIntent(args, numArgs);
					break;
				default:
					return;
				}
				break;
			case 's':
				switch (cmd.charAt(1)) {
				case 'h':
					if (numArgs != 1 || args[0].type != 4) {
						return;
					}
					opShFill(args, numArgs);
					break;
				case 'c':
					opSetFillColor(args, numArgs);
					break;
				default:
					return;
				}
				break;
			default:
				return;
			}
			break;
		case 3:
			switch (cmd.charAt(0)) {
			case 'B':
				switch (cmd.charAt(1)) {
				case 'D':
					switch (cmd.charAt(2)) {
					case 'C':
						if (numArgs != 1 || args[0].type != 4) {
							return;
						}
						opBeginMarkedContent(args, numArgs);
						break;
					default:
						return;
					}
					break;
				case 'M':
					switch (cmd.charAt(2)) {
					case 'C':
						opBeginMarkedContent(args, numArgs);
						break;
					default:
						return;
					}
					break;
				default:
					return;
				}
				break;
			case 'E':
				switch (cmd.charAt(1)) {
				case 'M':
					switch (cmd.charAt(2)) {
					case 'C':
						opEndMarkedContent(args, numArgs);
						break;
					default:
						return;
					}
					break;
				default:
					return;
				}
				break;
			case 'S':
				switch (cmd.charAt(1)) {
				case 'C':
					switch (cmd.charAt(2)) {
					case 'N':
						opSetStrokeColorN(args, numArgs);
						break;
					default:
						return;
					}
					break;
				default:
					return;
				}
				break;
			case 's':
				switch (cmd.charAt(1)) {
				case 'c':
					switch (cmd.charAt(2)) {
					case 'n':
						opSetFillColorN(args, numArgs);
						break;
					default:
						return;
					}
					break;
				default:
					return;
				}
				break;
			default:
				return;
			}
			break;
		}
	}

	private int getPos() {
		return (parser != null) ? parser.getPos() : -1;
	}

	private void opSave(PDFObject[] args, int numArgs) {
		saveState();
	}

	private void opRestore(PDFObject[] args, int numArgs) {
		restoreState();
	}

	private void opConcat(PDFObject[] args, int numArgs) {
		float m11 = args[0].floatValue();
		float m12 = args[1].floatValue();
		float m21 = args[2].floatValue();
		float m22 = args[3].floatValue();
		float m31 = args[4].floatValue();
		float m32 = args[5].floatValue();
		state.concatCTM(m11, m12, m21, m22, m31, m32);
		out.updateCTM(state, m11, m12, m21, m22, m31, m32);
		fontChanged = true;
	}

	private void opSetDash(PDFObject[] args, int numArgs) {
		PDFArray a = (PDFArray) args[0].obj;
		float[] dash = null;
		int length = a.getLength();
		if (length == 0) {
			dash = null;
		} else {
			dash = new float[length];
			for (int i = 0; i < length; ++i) {
				Object obj;
				if ((obj = a.get(i)) instanceof Number) {
					dash[i] = ((Number) obj).floatValue() * SCALE;
				} else {
					dash[i] = 0;
					PDFError.error(-1, "Bad dash array element");
				}
			}
		}
		state.setLineDash(dash, args[1].floatValue() * SCALE);
		out.updateLineDash(state);
	}

	private void opSetFlat(PDFObject[] args, int numArgs) {
		state.setFlatness(args[0].intValue());
		out.updateFlatness(state);
	}

	private void opSetLineJoin(PDFObject[] args, int numArgs) {
		state.setLineJoin(args[0].intValue());
		out.updateLineJoin(state);
	}

	private void opSetLineCap(PDFObject[] args, int numArgs) {
		state.setLineCap(args[0].intValue());
		out.updateLineCap(state);
	}

	private void opSetMiterLimit(PDFObject[] args, int numArgs) {
		state.setMiterLimit(args[0].floatValue());
		out.updateMiterLimit(state);
	}

	private void opSetLineWidth(PDFObject[] args, int numArgs) {
		state.setLineWidth(args[0].floatNum * SCALE);
		out.updateLineWidth(state);
	}

	private void opSetExtGState(PDFObject[] args, int numArgs) {
		Object obj1, obj2, obj3, obj4;
		Function[] funcs;
		funcs = new Function[4];
		if ((obj1 = res.lookupGState((String) args[0].obj)) == null)
			return;
		if (!(obj1 instanceof PDFDict)) {
			PDFError.error(getPos(),
					"ExtGState '" + (String) args[0].obj + "' is wrong type");
			return;
		}
		PDFDict gState = (PDFDict) obj1;
		if ((obj1 = gState.lookup("/BM")) != null) {
			Integer obj;
			if ((obj = state.parseBlendMode(obj1)) != null) {
				state.setBlendMode(obj.intValue());
				out.updateBlendMode(state);
			} else {
				PDFError.error(getPos(), "Invalid blend mode in ExtGState");
			}
		}

		if ((obj1 = gState.lookup("/ca")) instanceof Number) {
			state.setFillOpacity(((Number) obj1).floatValue());
			out.updateFillOpacity(state);
		}

		if ((obj1 = gState.lookup("/CA")) instanceof Number) {
			state.setStrokeOpacity(((Number) obj1).floatValue());
			out.updateStrokeOpacity(state);
		}

		if ((obj1 = gState.lookup("/SA")) instanceof Boolean) {
			state.setStrokeAdjust(((Boolean) obj1));
			out.updateStrokeAdjust(state);
		}
		boolean opFlag;
		if ((opFlag = (obj1 = gState.lookup("/op")) instanceof Boolean)) {
			state.setFillOverprint((Boolean) obj1);
			out.updateFillOverprint(state);
		}
		if ((obj1 = gState.lookup("/OP")) instanceof Boolean) {
			state.setStrokeOverprint((Boolean) obj1);
			out.updateStrokeOverprint(state);
			if (!opFlag) {
				state.setFillOverprint((Boolean) obj1);
				out.updateFillOverprint(state);
			}
		}

		if ((obj1 = gState.lookup("/TR2")) == null)
			obj1 = gState.lookup("/TR");
		if (obj1 == "/Default" || obj1 == "/Identity") {
			funcs[3] = funcs[2] = funcs[1] = funcs[0] = null;
			state.setTransfer(funcs);
			out.updateTransfer(state);
		} else if (obj1 instanceof PDFArray
				&& ((PDFArray) obj1).getLength() == 4) {
			int i;
			for (i = 0; i < 4; ++i) {
				funcs[i] = Function.parse(((PDFArray) obj1).get(i));
				if (funcs[i] == null)
					break;
			}
			if (i == 4) {
				state.setTransfer(funcs);
				out.updateTransfer(state);
			}
		} else if (((obj1 instanceof String) && ((String) obj1)
				.startsWith("/")) || obj1 instanceof PDFDict
				|| obj1 instanceof PDFStream) {
			if ((funcs[0] = Function.parse(obj1)) != null) {
				funcs[3] = funcs[2] = funcs[1] = null;
				state.setTransfer(funcs);
				out.updateTransfer(state);
			}
		} else if (obj1 != null) {
			PDFError.error(getPos(),
					"Invalid transfer function in ExtGState");
		}

		if ((obj1 = gState.lookup("/SMask")) != null) {
			if (obj1 == "/None") {
				out.clearSoftMask(state);
			} else if (obj1 instanceof PDFDict) {
				boolean alpha;
				if ((obj2 = ((PDFDict) obj1).lookup("/S")) == "/Alpha") {
					alpha = true;
				} else {
					alpha = false; // "/Luminosity"
				}
				funcs[0] = null;
				if ((obj2 = ((PDFDict) obj1).lookup("/TR")) != null) {
					funcs[0] = Function.parse(obj2);
					if (funcs[0] != null && (funcs[0].getInputSize() != 1
							|| funcs[0].getOutputSize() != 1)) {
						PDFError.error(getPos(),
								"Invalid transfer function in soft mask in ExtGState");
						funcs[0] = null;
					}
				}
				GfxColor backdropColor = new GfxColor();
				boolean backdropFlag;
				if ((backdropFlag = (obj2 = ((PDFDict) obj1).lookup("/BC")) instanceof PDFArray)) {
					for (int i = 0; i < 32; ++i) {
						backdropColor.c[i] = 0;
					}
					for (int i = 0; i < ((PDFArray) obj2).getLength()
							&& i < 32; ++i) {
						if ((obj3 = ((PDFArray) obj2).get(i)) instanceof Number) {
							backdropColor.c[i] = GfxColor
									.dblToCol(((Number) obj3)
											.doubleValue());
						}
					}
				}
				if ((obj2 = ((PDFDict) obj1).lookup("/G")) instanceof PDFStream) {
					if ((obj3 = ((PDFStream) obj2).getDict()
							.lookup("/Group")) instanceof PDFDict) {
						boolean isolated = false, knockout = false;
						GfxColorSpace blendingColorSpace = null;
						if ((obj4 = ((PDFDict) obj3).lookup("/CS")) != null) {
							blendingColorSpace = GfxColorSpace
									.parse(obj4);
						}
						if ((obj4 = ((PDFDict) obj3).lookup("/I")) instanceof Boolean) {
							isolated = (Boolean) obj4;
						}
						if ((obj4 = ((PDFDict) obj3).lookup("/K")) instanceof Boolean) {
							knockout = (Boolean) obj4;
						}
						if (!backdropFlag) {
							if (blendingColorSpace != null) {
								backdropColor = blendingColorSpace
										.getDefaultColor();
							} else {
								for (int i = 0; i < 32; ++i) {
									backdropColor.c[i] = 0;
								}
							}
						}
						doSoftMask(obj2, alpha, blendingColorSpace,
								isolated, knockout, funcs[0], backdropColor);
					} else {
						PDFError.error(getPos(),
								"Invalid soft mask in ExtGState - missing group");
					}
				} else {
					PDFError.error(getPos(),
							"Invalid soft mask in ExtGState - missing group");
				}
			} else if (obj1 != null) {
				PDFError.error(getPos(), "Invalid soft mask in ExtGState");
			}
		}
	}

	private void doSoftMask(Object str, boolean alpha,
			GfxColorSpace blendingColorSpace, boolean isolated,
			boolean knockout, Function transferFunc, GfxColor backdropColor) {
		Object obj1;
		float[] matrix;
		float[] bbox;
		matrix = new float[6];
		bbox = new float[4];
		if (formDepth > 20) {
			return;
		}
		PDFDict dict = ((PDFStream) str).getDict();
		if ((obj1 = dict.lookup("/FormType")) != null) {
			if (!(obj1 instanceof Integer) || ((Integer) obj1).intValue() != 1) {
				PDFError.error(getPos(), "Unknown form type");
			}
		}
		if (!((obj1 = dict.lookup("/BBox")) instanceof PDFArray)) {
			PDFError.error(getPos(), "Bad form bounding box");
			return;
		}
		for (int i = 0; i < 4; ++i) {
			Object obj2;
			if ((obj2 = ((PDFArray) obj1).get(i)) instanceof Number) {
				bbox[i] = ((Number) obj2).floatValue();
			}
		}
		if ((obj1 = dict.lookup("/Matrix")) instanceof PDFArray) {
			for (int i = 0; i < 6; ++i) {
				Object obj2;
				if ((obj2 = ((PDFArray) obj1).get(i)) instanceof Number) {
					matrix[i] = ((Number) obj2).floatValue();
				}
			}
		} else {
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 1;
			matrix[4] = 0;
			matrix[5] = 0;
		}
		obj1 = dict.lookup("/Resources");
		PDFDict resDict = obj1 instanceof PDFDict ? (PDFDict) obj1 : null;
		++formDepth;
		doForm1((PDFStream) str, resDict, matrix, bbox, true, true,
				blendingColorSpace, isolated, knockout, alpha, transferFunc,
				backdropColor);
		--formDepth;
	}

	private void opSetRenderingIntent(PDFObject[] args, int numArgs) {
	}

	private void opSetFillGray(PDFObject[] args, int numArgs) {
		state.setFillPattern(null);
		state.setFillColorSpace(new GfxDeviceGrayColorSpace());
		out.updateFillColorSpace(state);
		GfxColor color = new GfxColor();
		color.c[0] = GfxColor.dblToCol(args[0].doubleValue());
		state.setFillColor(color);
		out.updateFillColor(state);
	}

	private void opSetStrokeGray(PDFObject[] args, int numArgs) {
		state.setStrokePattern(null);
		state.setStrokeColorSpace(new GfxDeviceGrayColorSpace());
		out.updateStrokeColorSpace(state);
		GfxColor color = new GfxColor();
		color.c[0] = GfxColor.dblToCol(args[0].doubleValue());
		state.setStrokeColor(color);
		out.updateStrokeColor(state);
	}

	private void opSetFillCMYKColor(PDFObject[] args, int numArgs) {
		int i;
		state.setFillPattern(null);
		state
				.setFillColorSpace(new GfxDeviceCMYKColorSpace());
		out.updateFillColorSpace(state);
		GfxColor color = new GfxColor();
		for (i = 0; i < 4; ++i) {
			color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
		}
		state.setFillColor(color);
		out.updateFillColor(state);
	}

	private void opSetStrokeCMYKColor(PDFObject[] args, int numArgs) {
		int i;
		state.setStrokePattern(null);
		state.setStrokeColorSpace(new GfxDeviceCMYKColorSpace());
		out.updateStrokeColorSpace(state);
		GfxColor color = new GfxColor();
		for (i = 0; i < 4; ++i) {
			color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
		}
		state.setStrokeColor(color);
		out.updateStrokeColor(state);
	}

	private void opSetFillRGBColor(PDFObject[] args, int numArgs) {
		int i;
		state.setFillPattern(null);
		state.setFillColorSpace(new GfxDeviceRGBColorSpace());
		out.updateFillColorSpace(state);
		GfxColor color = new GfxColor();
		for (i = 0; i < 3; ++i) {
			color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
		}
		state.setFillColor(color);
		out.updateFillColor(state);
	}

	private void opSetStrokeRGBColor(PDFObject[] args, int numArgs) {
		int i;
		state.setStrokePattern(null);
		state.setStrokeColorSpace(new GfxDeviceRGBColorSpace());
		out.updateStrokeColorSpace(state);
		GfxColor color = new GfxColor();
		for (i = 0; i < 3; ++i) {
			color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
		}
		state.setStrokeColor(color);
		out.updateStrokeColor(state);
	}

	private void opSetFillColorSpace(PDFObject[] args, int numArgs) {
		state.setFillPattern(null);
		Object obj;
		GfxColorSpace colorSpace;
		if ((obj = res.lookupColorSpaceNF((String) args[0].obj)) == null) {
			colorSpace = res.getColorSpaceViaNameCache(args[0].obj);
		} else if (obj instanceof PDFRef) {
			colorSpace = res.getColorSpaceViaRefCache((PDFRef) obj);
		} else {
			colorSpace = GfxColorSpace.parse(obj);
		}
		if (colorSpace != null) {
			state.setFillColorSpace(colorSpace);
			out.updateFillColorSpace(state);
			GfxColor color = colorSpace.getDefaultColor();
			state.setFillColor(color);
			out.updateFillColor(state);
		} else {
			PDFError.error(getPos(), "Bad color space (fill)");
		}
	}

	private void opSetStrokeColorSpace(PDFObject[] args, int numArgs) {
		state.setStrokePattern(null);
		Object obj;
		GfxColorSpace colorSpace;
		if ((obj = res.lookupColorSpaceNF((String) args[0].obj)) == null) {
			colorSpace = res.getColorSpaceViaNameCache(args[0].obj);
		} else if (obj instanceof PDFRef) {
			colorSpace = res.getColorSpaceViaRefCache((PDFRef) obj);
		} else {
			colorSpace = GfxColorSpace.parse(obj);
		}
		if (colorSpace != null) {
			state.setStrokeColorSpace(colorSpace);
			out.updateStrokeColorSpace(state);
			GfxColor color = colorSpace.getDefaultColor();
			state.setStrokeColor(color);
			out.updateStrokeColor(state);
		} else {
			PDFError.error(getPos(), "Bad color space (fill)");
		}
	}

	private void opSetFillColor(PDFObject[] args, int numArgs) {
		if (numArgs != state.getFillColorSpace().getNComps()) {
			PDFError.error(getPos(),
					"Incorrect number of arguments in 'sc' command");
			return;
		}
		state.setFillPattern(null);
		GfxColor color = new GfxColor();
		for (int i = 0; i < numArgs; ++i) {
			color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
		}
		state.setFillColor(color);
		out.updateFillColor(state);
	}

	private void opSetStrokeColor(PDFObject[] args, int numArgs) {
		if (numArgs != state.getStrokeColorSpace().getNComps()) {
			PDFError.error(getPos(),
					"Incorrect number of arguments in 'SC' command");
			return;
		}
		state.setStrokePattern(null);
		GfxColor color = new GfxColor();
		for (int i = 0; i < numArgs; ++i) {
			color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
		}
		state.setStrokeColor(color);
		out.updateStrokeColor(state);
	}

	private void opSetFillColorN(PDFObject[] args, int numArgs) {
		GfxColor color = new GfxColor();
		GfxPattern pattern;
		if (state.getFillColorSpace().getMode() == GfxColorSpace.csPattern) {
			if (numArgs > 1) {
				if (((GfxPatternColorSpace) state.getFillColorSpace())
						.getUnder() == null
						|| numArgs - 1 != ((GfxPatternColorSpace) state
								.getFillColorSpace()).getUnder().getNComps()) {
					PDFError.error(getPos(),
							"Incorrect number of arguments in 'scn' command");
					return;
				}
				for (int i = 0; i < numArgs - 1 && i < 32; ++i) {
					if (args[i].isNumber()) {
						color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
					}
				}
				state.setFillColor(color);
				out.updateFillColor(state);
			}
			if (args[numArgs - 1].type == 4) {
				if ((pattern = res.lookupPattern((String) args[numArgs - 1].obj)) != null) {
					state.setFillPattern(pattern);
				}
			}
		} else {
			if (numArgs != state.getFillColorSpace().getNComps()) {
				PDFError.error(getPos(),
						"Incorrect number of arguments in 'scn' command");
				return;
			}
			state.setFillPattern(null);
			for (int i = 0; i < numArgs && i < 32; ++i) {
				if (args[i].isNumber()) {
					color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
				}
			}
			state.setFillColor(color);
			out.updateFillColor(state);
		}
	}

	private void opSetStrokeColorN(PDFObject[] args, int numArgs) {
		GfxColor color = new GfxColor();
		if (state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern) {
			if (numArgs > 1) {
				if (((GfxPatternColorSpace) state.getStrokeColorSpace())
						.getUnder() == null
						|| numArgs - 1 != ((GfxPatternColorSpace) state
								.getStrokeColorSpace()).getUnder().getNComps()) {
					PDFError.error(getPos(),
							"Incorrect number of arguments in 'SCN' command");
					return;
				}
				for (int i = 0; i < numArgs - 1 && i < 32; ++i) {
					if (args[i].isNumber()) {
						color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
					}
				}
				state.setStrokeColor(color);
				out.updateStrokeColor(state);
			}
			if (args[numArgs - 1].type == 4) {
				GfxPattern pattern;
				if ((pattern = res.lookupPattern((String) args[numArgs - 1].obj)) != null) {
					state.setStrokePattern(pattern);
				}
			}
		} else {
			if (numArgs != state.getStrokeColorSpace().getNComps()) {
				PDFError.error(getPos(),
						"Incorrect number of arguments in 'SCN' command");
				return;
			}
			state.setStrokePattern(null);
			for (int i = 0; i < numArgs && i < 32; ++i) {
				if (args[i].isNumber()) {
					color.c[i] = GfxColor.dblToCol(args[i].doubleValue());
				}
			}
			state.setStrokeColor(color);
			out.updateStrokeColor(state);
		}
	}

	private void opMoveTo(PDFObject[] args, int numArgs) {
		state.moveTo(args[0].floatNum, args[1].floatNum);
	}

	private void opLineTo(PDFObject[] args, int numArgs) {
		if (!state.isCurPt()) {
			PDFError.error(getPos(), "No current point in lineto");
			return;
		}
		state.lineTo(args[0].floatNum, args[1].floatNum);
	}

	private void opCurveTo(PDFObject[] args, int numArgs) {
		float x1, y1, x2, y2, x3, y3;
		if (!state.isCurPt()) {
			PDFError.error(getPos(), "No current point in curveto");
			return;
		}
		x1 = args[0].floatNum;
		y1 = args[1].floatNum;
		x2 = args[2].floatNum;
		y2 = args[3].floatNum;
		x3 = args[4].floatNum;
		y3 = args[5].floatNum;
		state.curveTo(x1, y1, x2, y2, x3, y3);
	}

	private void opCurveTo1(PDFObject[] args, int numArgs) {
		float x1, y1, x2, y2, x3, y3;
		if (!state.isCurPt()) {
			PDFError.error(getPos(), "No current point in curveto1");
			return;
		}
		x1 = state.getCurX();
		y1 = state.getCurY();
		x2 = args[0].floatNum;
		y2 = args[1].floatNum;
		x3 = args[2].floatNum;
		y3 = args[3].floatNum;
		state.curveTo(x1, y1, x2, y2, x3, y3);
	}

	private void opCurveTo2(PDFObject[] args, int numArgs) {
		float x1, y1, x2, y2, x3, y3;
		if (!state.isCurPt()) {
			PDFError.error(getPos(), "No current point in curveto2");
			return;
		}
		x1 = args[0].floatNum;
		y1 = args[1].floatNum;
		x2 = args[2].floatNum;
		y2 = args[3].floatNum;
		x3 = x2;
		y3 = y2;
		state.curveTo(x1, y1, x2, y2, x3, y3);
	}

	private void opRectangle(PDFObject[] args, int numArgs) {
		float x = args[0].floatValue();
		float y = args[1].floatValue();
		float w = args[2].floatValue();
		float h = args[3].floatValue();
		state.moveTo(x, y);
		state.lineTo(x + w, y);
		state.lineTo(x + w, y + h);
		state.lineTo(x, y + h);
		state.closePath();
	}

	private void opClosePath(PDFObject[] args, int numArgs) {
		if (!state.isPath()) {
			PDFError.error(getPos(), "No current point in closepath");
			return;
		}
		state.closePath();
	}

	private void opEndPath(PDFObject[] args, int numArgs) {
		doEndPath();
	}

	private void opStroke(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			if (state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern) {
				doPatternStroke();
			} else {
				out.stroke(state);
			}
		}
		doEndPath();
	}

	private void opCloseStroke(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			state.closePath();
			if (state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern) {
				doPatternStroke();
			} else {
				out.stroke(state);
			}
		}
		doEndPath();
	}

	private void opFill(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			state.closePath();
			if (state.getFillColorSpace().getMode() == GfxColorSpace.csPattern) {
				doPatternFill(false);
			} else {
				out.fill(state, true);
			}
		}
		doEndPath();
	}

	private void opEOFill(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			state.closePath();
			if (state.getFillColorSpace().getMode() == GfxColorSpace.csPattern) {
				doPatternFill(true);
			} else {
				out.eoFill(state, true);
			}
		}
		doEndPath();
	}

	private void opFillStroke(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			boolean fillPattern = state.getFillColorSpace().getMode() == GfxColorSpace.csPattern;
			boolean strokePattern = state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern;
			GfxRGB fillColor = state.getFillRGB();
			GfxRGB strokeColor = state.getStrokeRGB();
			if (!fillPattern && !strokePattern && fillColor.r == strokeColor.r
					&& fillColor.g == strokeColor.g
					&& fillColor.b == strokeColor.b) {
				out.fillStroke(state, true);
			} else {
				if (fillPattern) {
					doPatternFill(false);
				} else {
					out.fill(state, true);
				}
				if (strokePattern) {
					doPatternStroke();
				} else {
					out.stroke(state);
				}
			}
		}
		doEndPath();
	}

	private void opCloseFillStroke(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			state.closePath();
			boolean fillPattern = state.getFillColorSpace().getMode() == GfxColorSpace.csPattern;
			boolean strokePattern = state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern;
			GfxRGB fillColor = state.getFillRGB();
			GfxRGB strokeColor = state.getStrokeRGB();
			if (!fillPattern && !strokePattern && fillColor.r == strokeColor.r
					&& fillColor.g == strokeColor.g
					&& fillColor.b == strokeColor.b) {
				out.fillStroke(state, true);
			} else {
				if (fillPattern) {
					doPatternFill(false);
				} else {
					out.fill(state, true);
				}
				if (strokePattern) {
					doPatternStroke();
				} else {
					out.stroke(state);
				}
			}
		}
		doEndPath();
	}

	private void opEOFillStroke(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			boolean fillPattern = state.getFillColorSpace().getMode() == GfxColorSpace.csPattern;
			boolean strokePattern = state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern;
			GfxRGB fillRGB = state.getFillRGB();
			GfxRGB strokeRGB = state.getStrokeRGB();
			if (!fillPattern && !strokePattern && fillRGB.r == strokeRGB.r
					&& fillRGB.g == strokeRGB.g && fillRGB.b == strokeRGB.b) {
				out.eoFillStroke(state, true);
			} else {
				if (state.getFillColorSpace().getMode() == GfxColorSpace.csPattern) {
					doPatternFill(true);
				} else {
					out.eoFill(state, true);
				}
				if (state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern) {
					doPatternStroke();
				} else {
					out.stroke(state);
				}
			}
		}
		doEndPath();
	}

	private void opCloseEOFillStroke(PDFObject[] args, int numArgs) {
		if (!state.isCurPt())
			return;
		if (state.isPath()) {
			state.closePath();
			boolean fillPattern = state.getFillColorSpace().getMode() == GfxColorSpace.csPattern;
			boolean strokePattern = state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern;
			GfxRGB fillRGB = state.getFillRGB();
			GfxRGB strokeRGB = state.getStrokeRGB();
			if (!fillPattern && !strokePattern && fillRGB.r == strokeRGB.r
					&& fillRGB.g == strokeRGB.g && fillRGB.b == strokeRGB.b) {
				out.eoFillStroke(state, true);
			} else {
				if (state.getFillColorSpace().getMode() == GfxColorSpace.csPattern) {
					doPatternFill(true);
				} else {
					out.eoFill(state, true);
				}
				if (state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern) {
					doPatternStroke();
				} else {
					out.stroke(state);
				}
			}
		}
		doEndPath();
	}

	private void doPatternFill(boolean eoFill) {
		GfxPattern pattern;
		if (!out.needNonText())
			return;
		if ((pattern = state.getFillPattern()) == null)
			return;
		switch (pattern.getType()) {
		case 1:
			doTilingPatternFill((GfxTilingPattern) pattern, false, eoFill);
			break;
		case 2:
			doShadingPatternFill((GfxShadingPattern) pattern, false, eoFill);
			break;
		default:
			PDFError.error(getPos(), "Unimplemented pattern type ("
					+ pattern.getType() + ") in fill");
			break;
		}
	}

	void doPatternStroke() {
		GfxPattern pattern;
		if (!out.needNonText())
			return;
		if ((pattern = state.getStrokePattern()) == null)
			return;
		switch (pattern.getType()) {
		case 1:
			doTilingPatternFill((GfxTilingPattern) pattern, true, false);
			break;
		case 2:
			doShadingPatternFill((GfxShadingPattern) pattern, true, false);
			break;
		default:
			PDFError.error(getPos(), "Unimplemented pattern type ("
					+ pattern.getType() + ") in stroke");
			break;
		}
	}

	void doTilingPatternFill(GfxTilingPattern tPat, boolean stroke,
			boolean eoClip) {
		GfxPatternColorSpace patternCS;
		GfxColorSpace tilingCS;
		GfxPath savedPath;
		float xMin, yMin, xMax, yMax, x, y;
		int xi0, yi0, xi1, yi1, xa, ya;
		int i;
		float[] m1 = new float[6];
		float[] ictm = new float[6];
		float[] bboxMatrix = new float[6];
		float[] savedMatrix = new float[6];
		float[] ibboxMatrix = new float[6];
		patternCS = (GfxPatternColorSpace) (stroke ? state.getStrokeColorSpace()
				: state.getFillColorSpace());
		float[] ctm = state.getfloatCTM();
		float[] ptm = tPat.getMatrix();
		float det = 1.0f / (ctm[0] * ctm[3] - ctm[1] * ctm[2]);
		ictm[0] = ctm[3] * det;
		ictm[1] = -ctm[1] * det;
		ictm[2] = -ctm[2] * det;
		ictm[3] = ctm[0] * det;
		ictm[4] = (ctm[2] * ctm[5] - ctm[3] * ctm[4]) * det;
		ictm[5] = (ctm[1] * ctm[4] - ctm[0] * ctm[5]) * det;
		bboxMatrix[0] = ptm[0] * baseMatrix[0] + ptm[1] * baseMatrix[2];
		bboxMatrix[1] = ptm[0] * baseMatrix[1] + ptm[1] * baseMatrix[3];
		bboxMatrix[2] = ptm[2] * baseMatrix[0] + ptm[3] * baseMatrix[2];
		bboxMatrix[3] = ptm[2] * baseMatrix[1] + ptm[3] * baseMatrix[3];
		bboxMatrix[4] = ptm[4] * baseMatrix[0] + ptm[5] * baseMatrix[2] + baseMatrix[4];
		bboxMatrix[5] = ptm[4] * baseMatrix[1] + ptm[5] * baseMatrix[3] + baseMatrix[5];
		m1[0] = bboxMatrix[0] * ictm[0] + bboxMatrix[1] * ictm[2];
		m1[1] = bboxMatrix[0] * ictm[1] + bboxMatrix[1] * ictm[3];
		m1[2] = bboxMatrix[2] * ictm[0] + bboxMatrix[3] * ictm[2];
		m1[3] = bboxMatrix[2] * ictm[1] + bboxMatrix[3] * ictm[3];
		m1[4] = bboxMatrix[4] * ictm[0] + bboxMatrix[5] * ictm[2] + ictm[4];
		m1[5] = bboxMatrix[4] * ictm[1] + bboxMatrix[5] * ictm[3] + ictm[5];
		det = 1.0f / (bboxMatrix[0] * bboxMatrix[3] - bboxMatrix[1] * bboxMatrix[2]);
		ibboxMatrix[0] = bboxMatrix[3] * det;
		ibboxMatrix[1] = -bboxMatrix[1] * det;
		ibboxMatrix[2] = -bboxMatrix[2] * det;
		ibboxMatrix[3] = bboxMatrix[0] * det;
		ibboxMatrix[4] = (bboxMatrix[2] * bboxMatrix[5] - bboxMatrix[3]
				* bboxMatrix[4])
				* det;
		ibboxMatrix[5] = (bboxMatrix[1] * bboxMatrix[4] - bboxMatrix[0]
				* bboxMatrix[5])
				* det;
		savedPath = (GfxPath) state.getPath().clone();
		saveState();
		if (tPat.getPaintType() == 2
				&& (tilingCS = patternCS.getUnder()) != null) {
			state.setFillColorSpace(tilingCS);
			out.updateFillColorSpace(state);
			state.setStrokeColorSpace(tilingCS);
			out.updateStrokeColorSpace(state);
			state.setStrokeColor(state.getFillColor());
		} else {
			state.setFillColorSpace(new GfxDeviceGrayColorSpace());
			out.updateFillColorSpace(state);
			state
					.setStrokeColorSpace(new GfxDeviceGrayColorSpace());
			out.updateStrokeColorSpace(state);
		}
		state.setFillPattern(null);
		out.updateFillColor(state);
		state.setStrokePattern(null);
		out.updateStrokeColor(state);
		if (!stroke) {
			state.setLineWidth(0);
			out.updateLineWidth(state);
		}
		if (stroke) {
			state.clipToStrokePath();
			out.clipToStrokePath(state);
		} else {
			state.clip();
			if (eoClip) {
				out.eoClip(state);
			} else {
				out.clip(state);
			}
		}
		state.clearPath();
		GfxBBox clipBBox = state.getClipBBox();
		if (clipBBox.xMin > clipBBox.xMax || clipBBox.yMin > clipBBox.yMax) {
			restoreState();
			state.setPath(savedPath);
			return;
		}
		x = clipBBox.xMin * ibboxMatrix[0] + clipBBox.yMin * ibboxMatrix[2]
				+ ibboxMatrix[4];
		y = clipBBox.xMin * ibboxMatrix[1] + clipBBox.yMin * ibboxMatrix[3]
				+ ibboxMatrix[5];
		xMin = xMax = x;
		yMin = yMax = y;
		x = clipBBox.xMin * ibboxMatrix[0] + clipBBox.yMax * ibboxMatrix[2]
				+ ibboxMatrix[4];
		y = clipBBox.xMin * ibboxMatrix[1] + clipBBox.yMax * ibboxMatrix[3]
				+ ibboxMatrix[5];
		if (x < xMin) {
			xMin = x;
		} else if (x > xMax) {
			xMax = x;
		}
		if (y < yMin) {
			yMin = y;
		} else if (y > yMax) {
			yMax = y;
		}
		x = clipBBox.xMax * ibboxMatrix[0] + clipBBox.yMin * ibboxMatrix[2]
				+ ibboxMatrix[4];
		y = clipBBox.xMax * ibboxMatrix[1] + clipBBox.yMin * ibboxMatrix[3]
				+ ibboxMatrix[5];
		if (x < xMin) {
			xMin = x;
		} else if (x > xMax) {
			xMax = x;
		}
		if (y < yMin) {
			yMin = y;
		} else if (y > yMax) {
			yMax = y;
		}
		x = clipBBox.xMax * ibboxMatrix[0] + clipBBox.yMax * ibboxMatrix[2]
				+ ibboxMatrix[4];
		y = clipBBox.xMax * ibboxMatrix[1] + clipBBox.yMax * ibboxMatrix[3]
				+ ibboxMatrix[5];
		if (x < xMin) {
			xMin = x;
		} else if (x > xMax) {
			xMax = x;
		}
		if (y < yMin) {
			yMin = y;
		} else if (y > yMax) {
			yMax = y;
		}
		float xStep = Math.abs(tPat.getXStep());
		float yStep = Math.abs(tPat.getYStep());
		float xFudge = (float) (xStep * 0.015);
		float yFudge = (float) (yStep * 0.015);
		xi0 = (int) Math.ceil((xMin - tPat.getBBox()[2] + xFudge) / xStep);
		xi1 = (int) Math.floor((xMax - tPat.getBBox()[0] - xFudge) / xStep) + 1;
		yi0 = (int) Math.ceil((yMin - tPat.getBBox()[3] + yFudge) / yStep);
		yi1 = (int) Math.floor((yMax - tPat.getBBox()[1] - yFudge) / yStep) + 1;
		for (i = 0; i < 6; ++i)
			savedMatrix[i] = bboxMatrix[i];
		for (i = 0; i < 4; ++i)
			bboxMatrix[i] = m1[i];
		if ((xi1 - xi0) * (yi1 - yi0) > 25) {
			// render the tile once and replicate its objects for each position
			RenderOutputDev rOut = (RenderOutputDev) out;
			rOut.finalizeLoadingObjs();
			Vector tmpObjs = rOut.getLoadingObjs();
			Vector newVec = new Vector(5);
			rOut.setLoadingObjs(newVec);
			XYRect lastClipBox = new XYRect(-100000, -100000, 200000, 200000);
			XYRect clipBox = rOut.getClipBox(lastClipBox);
			rOut.setClipBox(lastClipBox);
			GfxPath clipPath = rOut.getClipPath();
			rOut.setClipPath(null);
			bboxMatrix[4] = m1[4];
			bboxMatrix[5] = m1[5];
			doForm1(tPat.getContentStream(), tPat.getResDict(), bboxMatrix,
					tPat.getBBox(), false, false, null, false, false, false,
					null, null);
			rOut.finalizeLoadingObjs();
			rOut.setLoadingObjs(tmpObjs);
			rOut.setClipBox(clipBox);
			rOut.setClipPath(clipPath);
			for (int yi = yi0; yi < yi1; ++yi) {
				for (int xi = xi0; xi < xi1; ++xi) {
					x = xi * xStep;
					y = yi * yStep;
					xa = (int) (x * savedMatrix[0] + y * savedMatrix[2]);
					ya = (int) (x * savedMatrix[1] + y * savedMatrix[3]);
					for (Enumeration e = newVec.elements(); e.hasMoreElements();) {
						RenderObj aPageObj = (RenderObj) e.nextElement();
						XYRect userBBox = new XYRect(aPageObj.userBBox);
						userBBox.translate(xa, ya);
						XYRect userClipBox;
						if (aPageObj.userClipBox != null) {
							userClipBox = new XYRect(aPageObj.userClipBox);
							userClipBox.translate(xa, ya);
							userClipBox = rOut.getClipBox(userClipBox);
						} else {
							userClipBox = rOut.getClipBox(userBBox);
						}
						Path userClipPath = null;
						if (aPageObj.userClipPath != null) {
							userClipPath = new Path(aPageObj.userClipPath);
							userClipPath.offset(xa, ya);
						} else if (clipPath != null)
							userClipPath = (Path) clipPath.path;
						if (aPageObj instanceof TextObj) {
							TextObj tObj = (TextObj) aPageObj;
							TextObj newTextObj = new TextObj(userBBox,
									tObj.fontObj);
							newTextObj.userClipBox = userClipBox;
							newTextObj.userClipPath = userClipPath;
							int xyUserPtsSize = (tObj.textArraySize * 2);
							newTextObj.direction = tObj.direction;
							newTextObj.wMode = tObj.wMode;
							newTextObj.text = tObj.text;
							newTextObj.glyphBuf = tObj.glyphBuf;
							newTextObj.xyUserPts = new int[xyUserPtsSize];
							for (int j = 0; j < xyUserPtsSize; j += 2) {
								newTextObj.xyUserPts[j] = tObj.xyUserPts[j]
										+ xa;
								newTextObj.xyUserPts[j + 1] = tObj.xyUserPts[j
										+ 1]
										+ ya;
							}
							newTextObj.textArraySize = tObj.textArraySize;
							newTextObj.glyphArraySize = tObj.glyphArraySize;
							newTextObj.arrayCapacity = tObj.arrayCapacity;
							rOut.addLoadingObj(newTextObj);
						} else if (aPageObj instanceof PathObj) {
							PathObj pObj = (PathObj) aPageObj;
							Path newPath = new Path(pObj.userPath);
							newPath.offset(xa, ya);
							PathObj newPathObj = new PathObj(userBBox,
									pObj.color, pObj.userLineWidth, newPath,
									pObj.pathFlags, pObj.numSegments,
									userClipBox, userClipPath, null);
							rOut.addLoadingObj(newPathObj);
						} else if (aPageObj instanceof ImageObj) {
							ImageObj imgObj = (ImageObj) aPageObj;
							int[] xform = new int[6];
							ImageObj newImgObj = new ImageObj(userBBox, imgObj.ulx + xa,
									imgObj.uly + ya, imgObj.encImgObj, xform,
									userClipBox, userClipPath, imgObj
											.getSoftMaskObjs());
							for (int j = 0; j < 6; ++j) {
								newImgObj.transform[j] = (int) imgObj.transform[j];
							}
							newImgObj.flags = imgObj.flags;
							rOut.addLoadingObj(newImgObj);
						}
					}
				}
			}
		} else {
			for (int yi = yi0; yi < yi1; ++yi) {
				for (int xi = xi0; xi < xi1; ++xi) {
					x = xi * xStep;
					y = yi * yStep;
					bboxMatrix[4] = x * m1[0] + y * m1[2] + m1[4];
					bboxMatrix[5] = x * m1[1] + y * m1[3] + m1[5];
					doForm1(tPat.getContentStream(), tPat.getResDict(),
							bboxMatrix, tPat.getBBox(), false, false, null,
							false, false, false, null, null);
				}
			}
		}
		restoreState();
		state.setPath(savedPath);
	}

	void doShadingPatternFill(GfxShadingPattern sPat, boolean stroke,
			boolean eoClip) {
		GfxShading shading;
		GfxPath savedPath;
		GfxBBox bbox;
		float[] ictm = new float[6];
		float[] m1 = new float[6];
		float[] bboxMatrix = new float[6];
		shading = sPat.getShading();
		savedPath = (GfxPath) state.getPath().clone();
		saveState();
		if (shading.getHasBBox()) {
			bbox = shading.getBBox();
			state.moveTo(bbox.xMin, bbox.yMin);
			state.lineTo(bbox.xMax, bbox.yMin);
			state.lineTo(bbox.xMax, bbox.yMax);
			state.lineTo(bbox.xMin, bbox.yMax);
			state.closePath();
			state.clip();
			out.clip(state);
			state.setPath((GfxPath) savedPath.clone());
		}
		if (stroke) {
			state.clipToStrokePath();
			out.clipToStrokePath(state);
		} else {
			state.clip();
			if (eoClip) {
				out.eoClip(state);
			} else {
				out.clip(state);
			}
		}
		state.setFillColorSpace(shading.getColorSpace());
		out.updateFillColorSpace(state);
		if (shading.getHasBackground()) {
			state.setFillColor(shading.getBackground());
			out.updateFillColor(state);
			out.fill(state, true);
		}
		state.clearPath();
		float[] ctm = state.getfloatCTM();
		float[] ptm = sPat.getMatrix();
		float det = 1.0f / (ctm[0] * ctm[3] - ctm[1] * ctm[2]);
		ictm[0] = ctm[3] * det;
		ictm[1] = -ctm[1] * det;
		ictm[2] = -ctm[2] * det;
		ictm[3] = ctm[0] * det;
		ictm[4] = (ctm[2] * ctm[5] - ctm[3] * ctm[4]) * det;
		ictm[5] = (ctm[1] * ctm[4] - ctm[0] * ctm[5]) * det;
		bboxMatrix[0] = ptm[0] * baseMatrix[0] + ptm[1] * baseMatrix[2];
		bboxMatrix[1] = ptm[0] * baseMatrix[1] + ptm[1] * baseMatrix[3];
		bboxMatrix[2] = ptm[2] * baseMatrix[0] + ptm[3] * baseMatrix[2];
		bboxMatrix[3] = ptm[2] * baseMatrix[1] + ptm[3] * baseMatrix[3];
		bboxMatrix[4] = ptm[4] * baseMatrix[0] + ptm[5] * baseMatrix[2] + baseMatrix[4];
		bboxMatrix[5] = ptm[4] * baseMatrix[1] + ptm[5] * baseMatrix[3] + baseMatrix[5];
		m1[0] = bboxMatrix[0] * ictm[0] + bboxMatrix[1] * ictm[2];
		m1[1] = bboxMatrix[0] * ictm[1] + bboxMatrix[1] * ictm[3];
		m1[2] = bboxMatrix[2] * ictm[0] + bboxMatrix[3] * ictm[2];
		m1[3] = bboxMatrix[2] * ictm[1] + bboxMatrix[3] * ictm[3];
		m1[4] = bboxMatrix[4] * ictm[0] + bboxMatrix[5] * ictm[2] + ictm[4];
		m1[5] = bboxMatrix[4] * ictm[1] + bboxMatrix[5] * ictm[3] + ictm[5];
		state.concatCTM(m1[0], m1[1], m1[2], m1[3], m1[4], m1[5]);
		out.updateCTM(state, m1[0], m1[1], m1[2], m1[3], m1[4], m1[5]);
		switch (shading.getType()) {
		case 1:
			doFunctionShFill((GfxFunctionShading) shading);
			break;
		case 2:
			doAxialShFill((GfxAxialShading) shading);
			break;
		case 3:
			doRadialShFill((GfxRadialShading) shading);
			break;
		case 4:
		case 5:
			doGouraudTriangleShFill((GfxGouraudTriangleShading) shading);
			break;
		case 6:
		case 7:
			doPatchMeshShFill((GfxPatchMeshShading) shading);
			break;
		}
		restoreState();
		state.setPath(savedPath);
	}

	private void opShFill(PDFObject[] args, int numArgs) {
		GfxShading shading;
		if ((shading = res.lookupShading((String) args[0].obj)) == null)
			return;
		GfxPath savedPath = (GfxPath) state.getPath().clone();
		saveState();
		if (shading.getHasBBox()) {
			GfxBBox bbox = shading.getBBox();
			state.moveTo(bbox.xMin, bbox.yMin);
			state.lineTo(bbox.xMax, bbox.yMin);
			state.lineTo(bbox.xMax, bbox.yMax);
			state.lineTo(bbox.xMin, bbox.yMax);
			state.closePath();
			state.clip();
			out.clip(state);
			state.clearPath();
		}
		state.setFillColorSpace(shading.getColorSpace());
		out.updateFillColorSpace(state);
		switch (shading.getType()) {
		case 1:
			doFunctionShFill((GfxFunctionShading) shading);
			break;
		case 2:
			doAxialShFill((GfxAxialShading) shading);
			break;
		case 3:
			doRadialShFill((GfxRadialShading) shading);
			break;
		case 4:
		case 5:
			doGouraudTriangleShFill((GfxGouraudTriangleShading) shading);
			break;
		case 6:
		case 7:
			doPatchMeshShFill((GfxPatchMeshShading) shading);
			break;
		}
		restoreState();
		state.setPath(savedPath);
	}

	private void doFunctionShFill(GfxFunctionShading shading) {
		float x0, y0, x1, y1;
		GfxColor[] colors;
		colors = new GfxColor[4];
		if (out.useShadedFills() && out.functionShadedFill(state, shading)) {
			return;
		}

		x0 = shading.getDomainX0();
		y0 = shading.getDomainY0();
		x1 = shading.getDomainX1();
		y1 = shading.getDomainY1();
		colors[0] = shading.getColor(x0, y0);
		colors[1] = shading.getColor(x0, y1);
		colors[2] = shading.getColor(x1, y0);
		colors[3] = shading.getColor(x1, y1);
		doFunctionShFill1(shading, x0, y0, x1, y1, colors, 0);
	}

	private void doFunctionShFill1(GfxFunctionShading shading, float x0,
			float y0, float x1, float y1, GfxColor[] colors, int depth) {
		GfxColor[] fillColors = new GfxColor[4];
		boolean needFill;
		GfxColor color;
		float xa, ya;
		int nComps = shading.getColorSpace().getNComps();
		float[] matrix = shading.getMatrix();
		// the corner colors are close enough when each differs little from the next
		needFill = true;
		for (int i = 0; i < 4 && needFill; ++i) {
			for (int j = 0; j < nComps; ++j) {
				if (Math.abs(colors[i].c[j] - colors[(i + 1) & 3].c[j]) > functionColorDelta) {
					needFill = false;
					break;
				}
			}
		}
		xa = 0.5f * (x0 + x1);
		ya = 0.5f * (y0 + y1);
		if ((needFill && depth > 0) || depth == functionMaxDepth) {
			color = shading.getColor(xa, ya);
			state.setFillColor(color);
			out.updateFillColor(state);
			state.moveTo(x0 * matrix[0] + y0 * matrix[2] + matrix[4], x0
					* matrix[1] + y0 * matrix[3] + matrix[5]);
			state.lineTo(x1 * matrix[0] + y0 * matrix[2] + matrix[4], x1
					* matrix[1] + y0 * matrix[3] + matrix[5]);
			state.lineTo(x1 * matrix[0] + y1 * matrix[2] + matrix[4], x1
					* matrix[1] + y1 * matrix[3] + matrix[5]);
			state.lineTo(x0 * matrix[0] + y1 * matrix[2] + matrix[4], x0
					* matrix[1] + y1 * matrix[3] + matrix[5]);
			state.closePath();
			out.fill(state, true);
			state.clearPath();
		} else {
			GfxColor color0 = shading.getColor(x0, ya);
			GfxColor color1 = shading.getColor(x1, ya);
			GfxColor color2 = shading.getColor(xa, y0);
			GfxColor color3 = shading.getColor(xa, y1);
			GfxColor color4 = shading.getColor(xa, ya);
			fillColors[0] = colors[0];
			fillColors[1] = color0;
			fillColors[2] = color2;
			fillColors[3] = color4;
			doFunctionShFill1(shading, x0, y0, xa, ya, fillColors, depth + 1);
			fillColors[0] = color0;
			fillColors[1] = colors[1];
			fillColors[2] = color4;
			fillColors[3] = color3;
			doFunctionShFill1(shading, x0, ya, xa, y1, fillColors, depth + 1);
			fillColors[0] = color2;
			fillColors[1] = color4;
			fillColors[2] = colors[2];
			fillColors[3] = color1;
			doFunctionShFill1(shading, xa, y0, x1, ya, fillColors, depth + 1);
			fillColors[0] = color4;
			fillColors[1] = color3;
			fillColors[2] = color1;
			fillColors[3] = colors[3];
			doFunctionShFill1(shading, xa, ya, x1, y1, fillColors, depth + 1);
		}
	}

	private void doAxialShFill(GfxAxialShading shading) {
		float tMin, tMax, t, tmp;
		float x0, y0, x1, y1, dx, dy, mul;
		float tx, ty, sa, sb;
		float xa0, ya0, xb0, yb0, xa1, ya1, xb1, yb1;
		boolean dxZero, dyZero;
		GfxColor color0, color1;
		int i, j, k = 0;
		float[] ta = new float[4];
		float[] ts = new float[axialMaxSplits + 1];
		int[] next = new int[axialMaxSplits + 1];
		if (out.useShadedFills() && out.axialShadedFill(state, shading)) {
			return;
		}
		GfxBBox clipBBox = state.getUserClipBBox();
		x0 = shading.getCoordX0();
		y0 = shading.getCoordY0();
		x1 = shading.getCoordX1();
		y1 = shading.getCoordY1();

		dx = x1 - x0;
		dy = y1 - y0;
		dxZero = Math.abs(dx) < 0.01;
		dyZero = Math.abs(dy) < 0.01;
		if (dxZero && dyZero) {
			tMin = tMax = 0;
		} else {
			mul = 1 / (dx * dx + dy * dy);
			tMin = tMax = ((clipBBox.xMin - x0) * dx + (clipBBox.yMin - y0) * dy)
					* mul;
			t = ((clipBBox.xMin - x0) * dx + (clipBBox.yMax - y0) * dy) * mul;
			if (t < tMin) {
				tMin = t;
			} else if (t > tMax) {
				tMax = t;
			}
			t = ((clipBBox.xMax - x0) * dx + (clipBBox.yMin - y0) * dy) * mul;
			if (t < tMin) {
				tMin = t;
			} else if (t > tMax) {
				tMax = t;
			}
			t = ((clipBBox.xMax - x0) * dx + (clipBBox.yMax - y0) * dy) * mul;
			if (t < tMin) {
				tMin = t;
			} else if (t > tMax) {
				tMax = t;
			}
			if (tMin < 0 && !shading.getExtend0()) {
				tMin = 0;
			}
			if (tMax > 1 && !shading.getExtend1()) {
				tMax = 1;
			}
		}
		float domt0 = shading.getDomain0();
		float domt1 = shading.getDomain1();

		int nComps = shading.getColorSpace().getNComps();

		ts[0] = tMin;
		next[0] = axialMaxSplits / 2;
		ts[axialMaxSplits / 2] = 0.5f * (tMin + tMax);
		next[axialMaxSplits / 2] = axialMaxSplits;
		ts[axialMaxSplits] = tMax;
		if (tMin < 0) {
			t = domt0;
		} else if (tMin > 1) {
			t = domt1;
		} else {
			t = domt0 + (domt1 - domt0) * tMin;
		}
		color0 = shading.getColor(t);
		tx = x0 + tMin * dx;
		ty = y0 + tMin * dy;
		if (dxZero && dyZero) {
			sb = 0;
			sa = 0;
		} else if (dxZero) {
			sa = (clipBBox.xMin - tx) / -dy;
			sb = (clipBBox.xMax - tx) / -dy;
			if (sa > sb) {
				tmp = sa;
				sa = sb;
				sb = tmp;
			}
		} else if (dyZero) {
			sa = (clipBBox.yMin - ty) / dx;
			sb = (clipBBox.yMax - ty) / dx;
			if (sa > sb) {
				tmp = sa;
				sa = sb;
				sb = tmp;
			}
		} else {
			ta[0] = (clipBBox.yMin - ty) / dx;
			ta[1] = (clipBBox.yMax - ty) / dx;
			ta[2] = (clipBBox.xMin - tx) / -dy;
			ta[3] = (clipBBox.xMax - tx) / -dy;
			for (int p = 0; p < 3; ++p) {
				int min = p;
				for (int q = p + 1; q < 4; ++q) {
					if (ta[q] < ta[min]) {
						min = q;
					}
				}
				tmp = ta[p];
				ta[p] = ta[min];
				ta[min] = tmp;
			}
			sa = ta[1];
			sb = ta[2];
		}
		xa0 = tx - sa * dy;
		ya0 = ty + sa * dx;
		xb0 = tx - sb * dy;
		yb0 = ty + sb * dx;

		color1 = null;
		for (i = 0; i < axialMaxSplits; i = next[i]) {
			// split the interval until the end color is close to the start color
			for (j = next[i]; j > i + 1; j = k) {
				if (ts[j] < 0) {
					t = domt0;
				} else if (ts[j] > 1) {
					t = domt1;
				} else {
					t = domt0 + (domt1 - domt0) * ts[j];
				}
				color1 = shading.getColor(t);

				for (k = 0; k < nComps; ++k) {
					if (Math.abs(color1.c[k] - color0.c[k]) > axialColorDelta) {
						break;
					}
				}
				if (k == nComps) {
					break;
				}
				k = (i + j) / 2;
				ts[k] = 0.5f * (ts[i] + ts[j]);
				next[i] = k;
				next[k] = j;
			}
			for (k = 0; k < nComps; ++k) {
				color0.c[k] = (color0.c[k] + color1.c[k]) / 2;
			}
			tx = x0 + ts[j] * dx;
			ty = y0 + ts[j] * dy;
			if (dxZero && dyZero) {
				sb = 0;
				sa = 0;
			} else if (dxZero) {
				sa = (clipBBox.xMin - tx) / -dy;
				sb = (clipBBox.xMax - tx) / -dy;
				if (sa > sb) {
					tmp = sa;
					sa = sb;
					sb = tmp;
				}
			} else if (dyZero) {
				sa = (clipBBox.yMin - ty) / dx;
				sb = (clipBBox.yMax - ty) / dx;
				if (sa > sb) {
					tmp = sa;
					sa = sb;
					sb = tmp;
				}
			} else {
				ta[0] = (clipBBox.yMin - ty) / dx;
				ta[1] = (clipBBox.yMax - ty) / dx;
				ta[2] = (clipBBox.xMin - tx) / -dy;
				ta[3] = (clipBBox.xMax - tx) / -dy;
				for (int p = 0; p < 3; ++p) {
					int min = p;
					for (int q = p + 1; q < 4; ++q) {
						if (ta[q] < ta[min]) {
							min = q;
						}
					}
					tmp = ta[p];
					ta[p] = ta[min];
					ta[min] = tmp;
				}
				sa = ta[1];
				sb = ta[2];
			}
			xa1 = tx - sa * dy;
			ya1 = ty + sa * dx;
			xb1 = tx - sb * dy;
			yb1 = ty + sb * dx;
			state.setFillColor(color0);
			out.updateFillColor(state);
			state.moveTo(xa0, ya0);
			state.lineTo(xb0, yb0);
			state.lineTo(xb1, yb1);
			state.lineTo(xa1, ya1);
			state.closePath();
			out.fill(state, false);
			state.clearPath();
			xa0 = xa1;
			ya0 = ya1;
			xb0 = xb1;
			yb0 = yb1;
			color0 = color1;
		}
	}

	private void doRadialShFill(GfxRadialShading shading) {
		float x0, y0, r0, x1, y1, r1, t0, t1, t, tt;
		float xa, ya, ra, xb, yb, rb, tb;
		float angle0, angleMax, tZero;
		float angle;
		int ia, ib, k;
		GfxColor color0, color1;
		GfxBBox clipBBox;
		boolean degenerate;
		if (out.useShadedFills() && out.radialShadedFill(state, shading)) {
			return;
		}
		x0 = shading.getCoordX0();
		y0 = shading.getCoordY0();
		r0 = shading.getCoordR0();
		x1 = shading.getCoordX1();
		y1 = shading.getCoordY1();
		r1 = shading.getCoordR1();
		float domt0 = shading.getDomain0();
		float domt1 = shading.getDomain1();
		int nComps = shading.getColorSpace().getNComps();
		if (x0 == x1 && y0 == y1) {
			degenerate = true;
			angle0 = 0;
			tZero = 0;
		} else if (r0 == r1) {
			degenerate = false;
			angle0 = 0;
			tZero = 0;
		} else {
			tZero = -r0 / (r1 - r0);
			float tx = x0 + tZero * (x1 - x0);
			float ty = y0 + tZero * (y1 - y0);
			degenerate = (tx - x0) * (tx - x0) + (ty - y0) * (ty - y0) <= r0
					* r0;
			angle0 = (float) Math.asin(r0 / Math.sqrt((x0 - tx)
					* (x0 - tx) + (y0 - ty) * (y0 - ty)));
			if (r0 > r1) {
				angle0 = -angle0;
			}
		}
		if (degenerate) {
			angleMax = 0;
		} else {
			angleMax = (float) Math.atan2(y1 - y0, x1 - x0);
		}
		clipBBox = state.getUserClipBBox();
		if (degenerate) {
			t0 = 0;
			t1 = 1;
		} else {
			t0 = 1;
			t1 = 0;
			if (x1 + r1 - (x0 + r0) != 0) {
				t = (clipBBox.xMin - (x0 + r0)) / (x1 + r1 - (x0 + r0));
				if (t < t0) {
					t0 = t;
				} else if (t > t1) {
					t1 = t;
				}
			}
			if (x1 - r1 - (x0 - r0) != 0) {
				t = (clipBBox.xMax - (x0 - r0)) / (x1 - r1 - (x0 - r0));
				if (t < t0) {
					t0 = t;
				} else if (t > t1) {
					t1 = t;
				}
			}
			if (y1 + r1 - (y0 + r0) != 0) {
				t = (clipBBox.yMin - (y0 + r0)) / (y1 + r1 - (y0 + r0));
				if (t < t0) {
					t0 = t;
				} else if (t > t1) {
					t1 = t;
				}
			}
			if (y1 - r1 - (y0 - r0) != 0) {
				t = (clipBBox.yMax - (y0 - r0)) / (y1 - r1 - (y0 - r0));
				if (t < t0) {
					t0 = t;
				} else if (t > t1) {
					t1 = t;
				}
			}
			if (r0 < r1) {
				if (t0 < tZero) {
					t0 = tZero;
				}
			} else if (r0 > r1) {
				if (t1 > tZero) {
					t1 = tZero;
				}
			}
			if (!shading.getExtend0() && t0 < 0) {
				t0 = 0;
			}
			if (!shading.getExtend1() && t1 > 1) {
				t1 = 1;
			}
		}
		float[] m = state.getfloatCTM();
		float theMax = Math.abs(m[0]);

		if (Math.abs(m[1]) > theMax) {
			theMax = Math.abs(m[1]);
		}

		if (Math.abs(m[2]) > theMax) {
			theMax = Math.abs(m[2]);
		}

		if (Math.abs(m[3]) > theMax) {
			theMax = Math.abs(m[3]);
		}
		float maxRadius;
		if (r0 > r1) {
			maxRadius = theMax * r0;
		} else {
			maxRadius = theMax * r1;
		}

		int arcSegments;

		if (maxRadius < 1) {
			arcSegments = 3;
		} else {
			arcSegments = (int) (Math.PI / Math.acos(1 - 0.1 / maxRadius));
			if (arcSegments < 3) {
				arcSegments = 3;
			} else if (arcSegments > 200) {
				arcSegments = 200;
			}
		}
		ia = 0;
		tt = domt0 + t0 * (domt1 - domt0);
		xa = x0 + t0 * (x1 - x0);
		ya = y0 + t0 * (y1 - y0);
		ra = r0 + t0 * (r1 - r0);
		if (tt < domt0) {
			color0 = shading.getColor(domt0);
		} else if (tt > domt1) {
			color0 = shading.getColor(domt1);
		} else {
			color0 = shading.getColor(tt);
		}
		while (ia < radialMaxSplits) {
			ib = radialMaxSplits;
			tb = t1;
			tt = domt0 + tb * (domt1 - domt0);
			if (tt < domt0) {
				color1 = shading.getColor(domt0);
			} else if (tt > domt1) {
				color1 = shading.getColor(domt1);
			} else {
				color1 = shading.getColor(tt);
			}
			while (ib - ia > 1) {
				for (k = 0; k < nComps; ++k) {
					if (Math.abs(color1.c[k] - color0.c[k]) > radialColorDelta) {
						break;
					}
				}
				if (k == nComps && ib < radialMaxSplits) {
					break;
				}
				ib = (ia + ib) / 2;
				tb = t0 + (float) ib / radialMaxSplits * (t1 - t0);
				tt = domt0 + tb * (domt1 - domt0);
				if (tt < domt0) {
					color1 = shading.getColor(domt0);
				} else if (tt > domt1) {
					color1 = shading.getColor(domt1);
				} else {
					color1 = shading.getColor(tt);
				}
			}
			xb = x0 + tb * (x1 - x0);
			yb = y0 + tb * (y1 - y0);
			rb = r0 + tb * (r1 - r0);

			for (k = 0; k < nComps; ++k) {
				color0.c[k] = (color0.c[k] + color1.c[k]) / 2;
			}
			state.setFillColor(color0);
			out.updateFillColor(state);
			if (degenerate) {
				state.moveTo(xa + ra, ya);
				for (k = 1; k < arcSegments; ++k) {
					angle = (float) ((float) k / arcSegments * 2.0F * Math.PI);
					state.lineTo((float) (xa + ra * Math.cos(angle)),
							(float) (ya + ra * Math.sin(angle)));
				}
				state.closePath();
				state.moveTo(xb + rb, yb);
				for (k = 1; k < arcSegments; ++k) {
					angle = (float) (-((float) k / arcSegments) * 2.0F * Math.PI);
					state.lineTo((float) (xb + rb * Math.cos(angle)),
							(float) (yb + rb * Math.sin(angle)));
				}
				state.closePath();
			} else {
				state.moveTo((float) (xa + ra * Math.cos(angleMax + angle0 + 0.5
						* Math.PI)), (float) (ya + ra * Math.sin(angleMax
						+ angle0 + 0.5 * Math.PI)));
				for (k = 0; k < arcSegments; ++k) {
					angle = (float) (angleMax + angle0 + 0.5 * Math.PI - (float) k
							/ arcSegments
							* (2.0F * angle0 + Math.PI));
					state.lineTo((float) (xb + rb * Math.cos(angle)),
							(float) (yb + rb * Math.sin(angle)));
				}
				for (k = 0; k < arcSegments; ++k) {
					angle = (float) (angleMax - angle0 - 0.5 * Math.PI + (double) k
							/ arcSegments
							* (2.0F * angle0 - Math.PI));
					state.lineTo((float) (xa + ra * Math.cos(angle)),
							(float) (ya + ra * Math.sin(angle)));
				}
				state.closePath();
				state.moveTo((float) (xa + ra * Math.cos(angleMax + angle0 + 0.5
						* Math.PI)), (float) (ya + ra * Math.sin(angleMax
						+ angle0 + 0.5 * Math.PI)));
				for (k = 0; k < arcSegments; ++k) {
					angle = (float) (angleMax + angle0 + 0.5 * Math.PI + (float) k
							/ arcSegments
							* (-2.0F * angle0 + Math.PI));
					state.lineTo((float) (xb + rb * Math.cos(angle)),
							(float) (yb + rb * Math.sin(angle)));
				}
				for (k = 0; k < arcSegments; ++k) {
					angle = (float) (angleMax - angle0 - 0.5 * Math.PI + (double) k
							/ arcSegments
							* (2.0F * angle0 + Math.PI));
					state.lineTo((float) (xa + ra * Math.cos(angle)),
							(float) (ya + ra * Math.sin(angle)));
				}
				state.closePath();
			}
			out.fill(state, false);
			state.clearPath();
			ia = ib;
			xa = xb;
			ya = yb;
			ra = rb;
			color0 = color1;
		}
		if (degenerate) {
			float r, x, y;
			if ((shading.getExtend0() && r0 <= r1)
					|| (shading.getExtend1() && r1 < r0)) {
				if (r0 <= r1) {
					t = domt0;
					r = r0;
					x = x0;
					y = y0;
				} else {
					t = domt1;
					r = r1;
					x = x1;
					y = y1;
				}
				color1 = shading.getColor(t);
				state.setFillColor(color1);
				out.updateFillColor(state);
				state.moveTo(x + r, y);
				for (k = 1; k < arcSegments; ++k) {
					angle = (float) ((float) k / arcSegments * 2.0F * Math.PI);
					state.lineTo((float) (x + r * Math.cos(angle)),
							(float) (y + r * Math.sin(angle)));
				}
				state.closePath();
				out.fill(state, false);
				state.clearPath();
			}
			if ((shading.getExtend0() && r0 > r1)
					|| (shading.getExtend1() && r1 >= r0)) {
				if (r0 > r1) {
					t = domt0;
					r = r0;
					x = x0;
					y = y0;
				} else {
					t = domt1;
					r = r1;
					x = x1;
					y = y1;
				}
				color1 = shading.getColor(t);
				state.setFillColor(color1);
				out.updateFillColor(state);
				state.moveTo(clipBBox.xMin, clipBBox.yMin);
				state.lineTo(clipBBox.xMin, clipBBox.yMax);
				state.lineTo(clipBBox.xMax, clipBBox.yMax);
				state.lineTo(clipBBox.xMax, clipBBox.yMin);
				state.closePath();
				state.moveTo(x + r, y);
				for (k = 1; k < arcSegments; ++k) {
					angle = (float) ((float) k / arcSegments * 2.0F * Math.PI);
					state.lineTo((float) (x + r * Math.cos(angle)),
							(float) (y + r * Math.sin(angle)));
				}
				state.closePath();
				out.fill(state, false);
				state.clearPath();
			}
		}
	}

	void doGouraudTriangleShFill(GfxGouraudTriangleShading shading) {
		for (int i = 0; i < shading.getNTriangles() && !out.cancelled(); ++i) {
			gouraudFillTriangle(shading.getTriangleX(i, 0), shading.getTriangleY(i, 0),
					shading.getTriangleColor(i, 0),
					shading.getTriangleX(i, 1), shading.getTriangleY(i, 1),
					shading.getTriangleColor(i, 1),
					shading.getTriangleX(i, 2), shading.getTriangleY(i, 2),
					shading.getTriangleColor(i, 2),
					shading.getColorSpace().getNComps(), 0);
		}
	}

	void gouraudFillTriangle(float x0, float y0, GfxColor color0, float x1,
			float y1, GfxColor color1, float x2, float y2, GfxColor color2,
			int nComps, int depth) {
		float x01, y01, x12, y12, x20, y20;
		GfxColor color01, color12, color20;
		int i;

		for (i = 0; i < nComps; ++i) {
			if (Math.abs(color0.c[i] - color1.c[i]) > gouraudColorDelta) {
				break;
			}
			if (Math.abs(color1.c[i] - color2.c[i]) > gouraudColorDelta) {
				break;
			}
		}
		if (i == nComps || depth == gouraudMaxDepth) {
			state.setFillColor(color0);
			out.updateFillColor(state);
			state.moveTo(x0, y0);
			state.lineTo(x1, y1);
			state.lineTo(x2, y2);
			state.closePath();
			out.fill(state, false);
			state.clearPath();
		} else {
			x01 = 0.5f * (x0 + x1);
			y01 = 0.5f * (y0 + y1);
			x12 = 0.5f * (x1 + x2);
			y12 = 0.5f * (y1 + y2);
			x20 = 0.5f * (x2 + x0);
			y20 = 0.5f * (y2 + y0);
			color01 = new GfxColor();
			color12 = new GfxColor();
			color20 = new GfxColor();
			for (i = 0; i < nComps; ++i) {
				color01.c[i] = (color0.c[i] + color1.c[i]) / 2;
				color12.c[i] = (color1.c[i] + color2.c[i]) / 2;
				color20.c[i] = (color2.c[i] + color0.c[i]) / 2;
			}
			gouraudFillTriangle(x0, y0, color0, x01, y01, color01, x20, y20,
					color20, nComps, depth + 1);
			gouraudFillTriangle(x01, y01, color01, x1, y1, color1, x12, y12,
					color12, nComps, depth + 1);
			gouraudFillTriangle(x01, y01, color01, x12, y12, color12, x20, y20,
					color20, nComps, depth + 1);
			gouraudFillTriangle(x20, y20, color20, x12, y12, color12, x2, y2,
					color2, nComps, depth + 1);
		}
	}

	void doPatchMeshShFill(GfxPatchMeshShading shading) {
		int startDepth;
		int i;
		// fewer patches allow more subdivision
		if (shading.getNPatches() >= 256) {
			startDepth = 4;
		} else if (shading.getNPatches() >= 64) {
			startDepth = 3;
		} else if (shading.getNPatches() >= 16) {
			startDepth = 2;
		} else if (shading.getNPatches() >= 4) {
			startDepth = 1;
		} else {
			startDepth = 0;
		}
		for (i = 0; i < shading.getNPatches() && !out.cancelled(); ++i) {
			fillPatch(shading.getPatch(i), shading.getColorSpace().getNComps(),
					startDepth);
		}
	}

	void fillPatch(GfxPatchMeshShading.GfxPatch patch, int nComps,
			int depth) {
		GfxPatchMeshShading.GfxPatch patch00, patch01, patch10, patch11;
		float xx[][] = new float[4][8];
		float yy[][] = new float[4][8];
		float xxm, yym;
		int i;

		for (i = 0; i < nComps; ++i) {
			if (Math.abs(patch.color[0][0].c[i] - patch.color[0][1].c[i]) > patchColorDelta) {
				break;
			}
			if (Math.abs(patch.color[0][1].c[i] - patch.color[1][1].c[i]) > patchColorDelta) {
				break;
			}
			if (Math.abs(patch.color[1][1].c[i] - patch.color[1][0].c[i]) > patchColorDelta) {
				break;
			}
			if (Math.abs(patch.color[1][0].c[i] - patch.color[0][0].c[i]) > patchColorDelta) {
				break;
			}
		}
		if (i == nComps || depth == patchMaxDepth) {
			state.setFillColor(patch.color[0][0]);
			out.updateFillColor(state);
			state.moveTo(patch.x[0][0], patch.y[0][0]);
			state.curveTo(patch.x[0][1], patch.y[0][1], patch.x[0][2],
					patch.y[0][2], patch.x[0][3], patch.y[0][3]);
			state.curveTo(patch.x[1][3], patch.y[1][3], patch.x[2][3],
					patch.y[2][3], patch.x[3][3], patch.y[3][3]);
			state.curveTo(patch.x[3][2], patch.y[3][2], patch.x[3][1],
					patch.y[3][1], patch.x[3][0], patch.y[3][0]);
			state.curveTo(patch.x[2][0], patch.y[2][0], patch.x[1][0],
					patch.y[1][0], patch.x[0][0], patch.y[0][0]);
			state.closePath();
			out.fill(state, false);
			state.clearPath();
		} else {
			patch00 = new GfxPatchMeshShading.GfxPatch();
			patch01 = new GfxPatchMeshShading.GfxPatch();
			patch10 = new GfxPatchMeshShading.GfxPatch();
			patch11 = new GfxPatchMeshShading.GfxPatch();
			for (i = 0; i < 4; ++i) {
				xx[i][0] = patch.x[i][0];
				yy[i][0] = patch.y[i][0];
				xx[i][1] = 0.5f * (patch.x[i][0] + patch.x[i][1]);
				yy[i][1] = 0.5f * (patch.y[i][0] + patch.y[i][1]);
				xxm = 0.5f * (patch.x[i][1] + patch.x[i][2]);
				yym = 0.5f * (patch.y[i][1] + patch.y[i][2]);
				xx[i][6] = 0.5f * (patch.x[i][2] + patch.x[i][3]);
				yy[i][6] = 0.5f * (patch.y[i][2] + patch.y[i][3]);
				xx[i][2] = 0.5f * (xx[i][1] + xxm);
				yy[i][2] = 0.5f * (yy[i][1] + yym);
				xx[i][5] = 0.5f * (xxm + xx[i][6]);
				yy[i][5] = 0.5f * (yym + yy[i][6]);
				xx[i][3] = xx[i][4] = 0.5f * (xx[i][2] + xx[i][5]);
				yy[i][3] = yy[i][4] = 0.5f * (yy[i][2] + yy[i][5]);
				xx[i][7] = patch.x[i][3];
				yy[i][7] = patch.y[i][3];
			}
			for (i = 0; i < 4; ++i) {
				patch00.x[0][i] = xx[0][i];
				patch00.y[0][i] = yy[0][i];
				patch00.x[1][i] = 0.5f * (xx[0][i] + xx[1][i]);
				patch00.y[1][i] = 0.5f * (yy[0][i] + yy[1][i]);
				xxm = 0.5f * (xx[1][i] + xx[2][i]);
				yym = 0.5f * (yy[1][i] + yy[2][i]);
				patch10.x[2][i] = 0.5f * (xx[2][i] + xx[3][i]);
				patch10.y[2][i] = 0.5f * (yy[2][i] + yy[3][i]);
				patch00.x[2][i] = 0.5f * (patch00.x[1][i] + xxm);
				patch00.y[2][i] = 0.5f * (patch00.y[1][i] + yym);
				patch10.x[1][i] = 0.5f * (xxm + patch10.x[2][i]);
				patch10.y[1][i] = 0.5f * (yym + patch10.y[2][i]);
				patch00.x[3][i] = 0.5f * (patch00.x[2][i] + patch10.x[1][i]);
				patch00.y[3][i] = 0.5f * (patch00.y[2][i] + patch10.y[1][i]);
				patch10.x[0][i] = patch00.x[3][i];
				patch10.y[0][i] = patch00.y[3][i];
				patch10.x[3][i] = xx[3][i];
				patch10.y[3][i] = yy[3][i];
			}
			for (i = 4; i < 8; ++i) {
				patch01.x[0][i - 4] = xx[0][i];
				patch01.y[0][i - 4] = yy[0][i];
				patch01.x[1][i - 4] = 0.5f * (xx[0][i] + xx[1][i]);
				patch01.y[1][i - 4] = 0.5f * (yy[0][i] + yy[1][i]);
				xxm = 0.5f * (xx[1][i] + xx[2][i]);
				yym = 0.5f * (yy[1][i] + yy[2][i]);
				patch11.x[2][i - 4] = 0.5f * (xx[2][i] + xx[3][i]);
				patch11.y[2][i - 4] = 0.5f * (yy[2][i] + yy[3][i]);
				patch01.x[2][i - 4] = 0.5f * (patch01.x[1][i - 4] + xxm);
				patch01.y[2][i - 4] = 0.5f * (patch01.y[1][i - 4] + yym);
				patch11.x[1][i - 4] = 0.5f * (xxm + patch11.x[2][i - 4]);
				patch11.y[1][i - 4] = 0.5f * (yym + patch11.y[2][i - 4]);
				patch01.x[3][i - 4] = 0.5f * (patch01.x[2][i - 4] + patch11.x[1][i - 4]);
				patch01.y[3][i - 4] = 0.5f * (patch01.y[2][i - 4] + patch11.y[1][i - 4]);
				patch11.x[0][i - 4] = patch01.x[3][i - 4];
				patch11.y[0][i - 4] = patch01.y[3][i - 4];
				patch11.x[3][i - 4] = xx[3][i];
				patch11.y[3][i - 4] = yy[3][i];
			}
			for (i = 0; i < nComps; ++i) {
				patch00.color[0][0].c[i] = patch.color[0][0].c[i];
				patch00.color[0][1].c[i] = (patch.color[0][0].c[i] + patch.color[0][1].c[i]) / 2;
				patch01.color[0][0].c[i] = patch00.color[0][1].c[i];
				patch01.color[0][1].c[i] = patch.color[0][1].c[i];
				patch01.color[1][1].c[i] = (patch.color[0][1].c[i] + patch.color[1][1].c[i]) / 2;
				patch11.color[0][1].c[i] = patch01.color[1][1].c[i];
				patch11.color[1][1].c[i] = patch.color[1][1].c[i];
				patch11.color[1][0].c[i] = (patch.color[1][1].c[i] + patch.color[1][0].c[i]) / 2;
				patch10.color[1][1].c[i] = patch11.color[1][0].c[i];
				patch10.color[1][0].c[i] = patch.color[1][0].c[i];
				patch10.color[0][0].c[i] = (patch.color[1][0].c[i] + patch.color[0][0].c[i]) / 2;
				patch00.color[1][0].c[i] = patch10.color[0][0].c[i];
				patch00.color[1][1].c[i] = (patch00.color[1][0].c[i] + patch01.color[1][1].c[i]) / 2;
				patch01.color[1][0].c[i] = patch00.color[1][1].c[i];
				patch11.color[0][0].c[i] = patch00.color[1][1].c[i];
				patch10.color[0][1].c[i] = patch00.color[1][1].c[i];
			}
			fillPatch(patch00, nComps, depth + 1);
			fillPatch(patch10, nComps, depth + 1);
			fillPatch(patch01, nComps, depth + 1);
			fillPatch(patch11, nComps, depth + 1);
		}
	}

	private void doEndPath() {
		if (state.isCurPt() && clip != clipNone) {
			state.clip();
			if (clip == clipNormal)
				out.clip(state);
			else if (clip == clipEO)
				out.eoClip(state);
		}
		clip = clipNone;
		state.clearPath();
	}

	private void opClip(PDFObject[] args, int numArgs) {
		clip = clipNormal;
	}

	private void opEOClip(PDFObject[] args, int numArgs) {
		clip = clipEO;
	}

	private void opBeginText(PDFObject[] args, int numArgs) {
		state.setTextMat(1, 0, 0, 1, 0, 0);
		state.textMoveTo(0, 0);
		out.updateTextMat(state);
		out.updateTextPos(state);
		fontChanged = true;
	}

	private void opEndText(PDFObject[] args, int numArgs) {
		out.endTextObject(state);
	}

	private void opSetCharSpacing(PDFObject[] args, int numArgs) {
		state.setCharSpace(args[0].floatValue());
		out.updateCharSpace(state);
	}

	private void opSetFont(PDFObject[] args, int numArgs) {
		GfxFont font;
		if ((font = res.lookupFont((String) args[0].obj)) == null) {
			return;
		}
		state.setFont(font, args[1].floatValue());
		fontChanged = true;
	}

	private void opSetTextLeading(PDFObject[] args, int numArgs) {
		state.setLeading(args[0].floatValue());
	}

	private void opSetTextRender(PDFObject[] args, int numArgs) {
		state.setRender(args[0].intValue());
		out.updateRender(state);
	}

	private void opSetTextRise(PDFObject[] args, int numArgs) {
		state.setRise(args[0].floatValue());
		out.updateRise(state);
	}

	private void opSetWordSpacing(PDFObject[] args, int numArgs) {
		state.setWordSpace(args[0].floatValue());
		out.updateWordSpace(state);
	}

	private void opSetHorizScaling(PDFObject[] args, int numArgs) {
		state.setHorizScaling(args[0].floatValue());
		out.updateHorizScaling(state);
		fontChanged = true;
	}

	private void opTextMove(PDFObject[] args, int numArgs) {
		float tx = state.getLineX()
				+ (args[0].floatValue());
		float ty = state.getLineY()
				+ args[1].floatValue();
		state.textMoveTo(tx, ty);
		out.updateTextPos(state);
	}

	private void opTextMoveSet(PDFObject[] args, int numArgs) {
		float tx = state.getLineX()
				+ args[0].floatValue();
		float ty = args[1].floatValue();
		state.setLeading(-ty);
		ty += state.getLineY();
		state.textMoveTo(tx, ty);
		out.updateTextPos(state);
	}

	private void opSetTextMatrix(PDFObject[] args, int numArgs) {
		state.setTextMat(args[0].floatValue(), args[1].floatValue(), args[2]
				.floatValue(), args[3].floatValue(), args[4].floatValue(),
				args[5].floatValue());
		state.textMoveTo(0, 0);
		out.updateTextMat(state);
		out.updateTextPos(state);
		fontChanged = true;
	}

	private void opTextNextLine(PDFObject[] args, int numArgs) {
		float tx = state.getLineX();
		float ty = state.getLineY() - state.getLeading();
		state.textMoveTo(tx, ty);
		out.updateTextPos(state);
	}

	private void opShowText(PDFObject[] args, int numArgs) {
		if (state.getFont() == null) {
			PDFError.error(getPos(), "No font in show");
			return;
		}
		if (fontChanged) {
			out.updateFont(state);
			fontChanged = false;
		}
		out.beginStringOp(state);
		PDFString s = (PDFString) args[0].obj;
		doShowText(s.getString());
		out.endStringOp(state);
	}

	private void opMoveShowText(PDFObject[] args, int numArgs) {
		if (state.getFont() == null) {
			PDFError.error(getPos(), "No font in move/show");
			return;
		}
		if (fontChanged) {
			out.updateFont(state);
			fontChanged = false;
		}
		float tx = state.getLineX();
		float ty = state.getLineY() - state.getLeading();
		state.textMoveTo(tx, ty);
		out.updateTextPos(state);
		out.beginStringOp(state);
		PDFString s = (PDFString) args[0].obj;
		doShowText(s.getString());
		out.endStringOp(state);
	}

	private void opMoveSetShowText(PDFObject[] args, int numArgs) {
		if (state.getFont() == null) {
			PDFError.error(getPos(), "No font in move/set/show");
			return;
		}
		if (fontChanged) {
			out.updateFont(state);
			fontChanged = false;
		}
		state.setWordSpace(args[0].floatValue());
		state.setCharSpace(args[1].floatValue());
		float tx = state.getLineX();
		float ty = state.getLineY() - state.getLeading();
		state.textMoveTo(tx, ty);
		out.updateWordSpace(state);
		out.updateCharSpace(state);
		out.updateTextPos(state);
		out.beginStringOp(state);
		PDFString s = (PDFString) args[2].obj;
		doShowText(s.getString());
		out.endStringOp(state);
	}

	private void opShowSpaceText(PDFObject[] args, int numArgs) {
		Object obj;
		if (state.getFont() == null) {
			PDFError.error(getPos(), "No font in show/space");
			return;
		}
		if (fontChanged) {
			out.updateFont(state);
			fontChanged = false;
		}
		out.beginStringOp(state);
		if (out.fastText()) {
			showSpaceTextStringFast(args, numArgs);
			out.endStringOp(state);
			return;
		}
		int wMode = state.getFont().getWMode();
		float size = Math.abs(state.getFontSize());
		PDFArray a = (PDFArray) args[0].obj;
		int length = a.getLength();
		for (int i = 0; i < length; ++i) {
			obj = a.get(i);
			if (obj instanceof Number) {
				float x = ((Number) obj).floatValue();
				if (wMode != 0) {
					state.textShift((float) 0, -x * size / 1000);
				} else {
					state.textShift((float) (-x * size / 1000), (float) 0);
				}
			} else if (obj instanceof PDFString) {
				doShowText(((PDFString) obj).getString());
			} else {
				PDFError.error(getPos(),
						"Element of show/space array must be number or string");
			}
		}
		out.endStringOp(state);
	}

	private void showSpaceTextStringFast(PDFObject[] args, int numArgs) {
		int[] uBuf = new int[8];
		out.beginString(state, null);
		Gfx8BitFont font = (Gfx8BitFont) state.getFont();
		float size = Math.abs(state.getFontSize());
		PDFArray a = (PDFArray) args[0].obj;
		int length = a.getLength();
		FPoint pos = new FPoint(state.getCurX(), state.getCurY());
		int bufLen = 0;
		float xMax = 0;
		float xSum = 0;
		for (int i = 0; i < length; ++i) {
			Object obj = a.getFast(i);
			if (obj instanceof Number) {
				xSum -= ((Number) obj).intValue() * size;
			} else if (obj instanceof PDFString) {
				String data = ((PDFString) obj).getString();
				int len = data.length();
				ensureTextBufferCapacity(bufLen + len + 1);
				for (int j = 0; j < len; ++j) {
					int code = data.charAt(j) & 0xFF;
					font.getCharUnicode(code, uBuf);
					int cw = (int) (font.getWidth(code) * size);
					textBuffer[bufLen] = (char) uBuf[0];
					glyphBuffer[bufLen] = (char) code;
					xPtsBuffer[bufLen++] = pos.x + state.textTransformDeltaX(xSum / 1000);
					xSum += (float) cw;
					xMax = xSum;
				}
			} else {
				PDFError.error(getPos(), "Element of show/space array must be number or string");
			}
		}
		xPtsBuffer[bufLen] = pos.x + state.textTransformDeltaX(xMax / 1000);
		out.drawStringFast(state, textBuffer, glyphBuffer, xPtsBuffer, pos.y, bufLen);
		state.shift(state.textTransformDeltaX(xSum / 1000), 0);
		out.endString(state);
	}

	private void ensureTextBufferCapacity(int needed) {
		if (needed > textBuffer.length || needed > glyphBuffer.length
				|| needed > xPtsBuffer.length) {
			int newSize = Math.max(needed, textBuffer.length * 2);
			textBuffer = Arrays.copyOf(textBuffer, newSize);
			glyphBuffer = Arrays.copyOf(glyphBuffer, newSize);
			xPtsBuffer = Arrays.copyOf(xPtsBuffer, newSize);
		}
	}

	private void doShowText(String s) {
		GfxFont font = state.getFont();
		float fontSize = state.getFontSize();
		int wMode = font.getWMode();
		if (out.useDrawChar()) {
			out.beginString(state, s);
		}
		if (font.getType() == 5) {
			doShowTextType3(s, font);
		} else if (out.useDrawChar()) {
			float rise = state.getRise();
			int i = 0;
			int len = s.length();
			float curX = state.getCurX();
			float curY = state.getCurY();
			float[] textMat = state.getTextMat();
			float ty = 0;
			float tx = 0;
			for (; len > 0; len -= gfxFontChar.n) {
				font.getNextChar(gfxFontChar, s, i, len);
				if (gfxFontChar.uLen == 0) {
					gfxFontChar.u[0] = gfxFontChar.code;
					gfxFontChar.uLen = 1;
				}
				float dx, dy;
				if (wMode != 0) {
					dx = gfxFontChar.dx * fontSize / 1000;
					dy = gfxFontChar.dy * fontSize / 1000 + state.getCharSpace();
					if (gfxFontChar.n == 1 && s.charAt(i) == ' ') {
						dy += state.getWordSpace();
					}
				} else {
					float w = gfxFontChar.dx * fontSize / 1000 + state.getCharSpace();
					if (gfxFontChar.n == 1 && s.charAt(i) == ' ') {
						w += state.getWordSpace();
					}
					dx = w * state.getHorizScaling();
					dy = gfxFontChar.dy * fontSize / 1000;
				}
				float ddx = textMat[0] * dx + textMat[2] * dy;
				float ddy = textMat[1] * dx + textMat[3] * dy;
				float originX = gfxFontChar.originX * fontSize / 1000;
				float originY = gfxFontChar.originY * fontSize / 1000;
				float tOriginX = textMat[0] * originX + textMat[2] * originY;
				float tOriginY = textMat[1] * originX + textMat[3] * originY;
				float riseX = textMat[0] * tx + textMat[2] * (ty + rise);
				float riseY = textMat[1] * tx + textMat[3] * (ty + rise);
				out.drawChar(state, curX + riseX, curY + riseY, ddx, ddy, tOriginX,
						tOriginY, (char) gfxFontChar.code, gfxFontChar.n, (char) gfxFontChar.u[0]);
				tx += dx;
				ty += dy;
				i += gfxFontChar.n;
			}
			float shiftX = textMat[0] * tx + textMat[2] * ty;
			float shiftY = textMat[1] * tx + textMat[3] * ty;
			state.shift(shiftX, shiftY);
		}
		if (out.useDrawChar()) {
			out.endString(state);
		}
	}

	private void doShowTextType3(String s, GfxFont font) {
		float[] ctm = new float[6];
		float[] mat = new float[6];
		float size = state.getFontSize();
		float[] m3 = state.getfloatCTM();
		for (int k = 0; k < 6; k++)
			ctm[k] = m3[k];
		// combine the text matrix with the CTM
		float[] textMat = state.getTextMat();
		mat[0] = textMat[0] * ctm[0] + textMat[1] * ctm[2];
		mat[1] = textMat[0] * ctm[1] + textMat[1] * ctm[3];
		mat[2] = textMat[2] * ctm[0] + textMat[3] * ctm[2];
		mat[3] = textMat[2] * ctm[1] + textMat[3] * ctm[3];
		mat[0] *= size;
		mat[1] *= size;
		mat[2] *= size;
		mat[3] *= size;
		mat[0] *= state.getHorizScaling();
		mat[2] *= state.getHorizScaling();
		// apply the font matrix
		float[] fontMat = font.getFontMatrix();
		float m0 = mat[0];
		float m1 = mat[1];
		mat[0] = fontMat[0] * m0 + fontMat[1] * mat[2];
		mat[1] = fontMat[0] * m1 + fontMat[1] * mat[3];
		mat[2] = fontMat[2] * m0 + fontMat[3] * mat[2];
		mat[3] = fontMat[2] * m1 + fontMat[3] * mat[3];

		out.beginString(state, s);
		float curX = state.getCurX();
		float curY = state.getCurY();
		float lineX = state.getLineX();
		float lineY = state.getLineY();
		int i = 0;
		for (int len = s.length(); len > 0; len -= gfxFontChar.n) {
			font.getNextChar(gfxFontChar, s, i, len);
			float dx = gfxFontChar.dx * state.getFontSize() / 1000 + state.getCharSpace();
			if (gfxFontChar.n == 1 && s.charAt(i) == ' ') {
				dx += state.getWordSpace();
			}
			dx *= state.getHorizScaling();
			float dy = gfxFontChar.dy * state.getFontSize() / 1000;
			FPoint pos1 = state.textTransformDelta(dx, dy);
			out.drawCharType3(state, curX, curY, pos1.x, pos1.y, 0, 0, (char) gfxFontChar.code,
					gfxFontChar.n, (char) gfxFontChar.u[0], mat);
			curX += pos1.x;
			curY += pos1.y;
			state.moveTo(curX, curY);
			state.textSetPos(lineX, lineY);
			i += gfxFontChar.n;
		}
		out.endString(state);
	}

	private void opXObject(PDFObject[] args, int numArgs) {
		boolean its = out.isSmallTransform(state);
		String name = (String) args[0].obj;
		Object obj1, obj2;
		if ((obj1 = res.lookupXObject(name)) == null) {
			return;
		}
		if (!(obj1 instanceof PDFStream)) {
			PDFError.error(getPos(), "XObject '" + name + "' is wrong type");
			return;
		}
		PDFStream str = (PDFStream) obj1;
		Object subtype = str.getDict().lookup("/Subtype");
		if (subtype == "/Image") {
			if (out.needNonText()) {
				if (its) {
					out.incNumSmallImages();
				}
				obj2 = res.lookupXObjectNF(name);
				if (state.getRender() < 4) {
					doImage(obj2, str, false, true);
				} else {
					ImageObj aPageObj = doImage(obj2, str, false, false);
					if (aPageObj != null) {
						// recolor flagged objects with the image color found at the center of their area
						RenderOutputDev rOut = (RenderOutputDev) out;
						rOut.finalizeLoadingObjs();
						Vector pageObjs = rOut.getObjs();
						XYRect bBox = null;
						for (Enumeration e = pageObjs.elements(); e.hasMoreElements();) {
							RenderObj aObj = (RenderObj) e.nextElement();
							if (aObj.getFlag('\u0002')) {
								if (bBox == null)
									bBox = new XYRect(aObj.userBBox);
								else
									bBox.union(aObj.userBBox);
							}
						}
						if (bBox != null && aPageObj.encImgObj != null
								&& aPageObj.encImgObj.getBitmap() == null) {
							try {
								int imgWidth = aPageObj.userBBox.width;
								int imgHeight = aPageObj.userBBox.height;
								EncodedImage encImg = aPageObj.encImgObj.makeEncodedImage(null, imgWidth, imgHeight, 8,
										8, 0, 0);
								aPageObj.encImgObj.setEncodedImage(encImg);
								// center of the flagged area
								int mx = bBox.x + bBox.width / 2;
								int my = bBox.y + bBox.height / 2;
								// relative position within the image
								float fx = (((float) mx - aPageObj.userBBox.x) / aPageObj.userBBox.width);
								float fy = (((float) my - aPageObj.userBBox.y) / aPageObj.userBBox.height);
								if (fx >= 0 && fx < 1 && fy >= 0 && fy < 1) {
									Bitmap imgBmp = aPageObj.encImgObj.getBitmap();
									if (imgBmp != null) {
										int clr = imgBmp.getPixel((int) (imgBmp.getWidth() * fx),
												(int) (imgBmp.getHeight() * fy));
										clr &= 0xFFFFFF;
										for (Enumeration e = pageObjs.elements(); e.hasMoreElements();) {
											RenderObj aObj = (RenderObj) e.nextElement();
											if (aObj.getFlag('\u0002')) {
												aObj.clearFlag('\u0002');
												aObj.color = clr;
											}
										}
									}
								}
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		} else if (subtype == "/Form") {// form
			obj2 = res.lookupXObjectNF(name);
			if (out.useDrawForm() && obj2 instanceof PDFRef) {
				out.drawForm((PDFRef) obj2);
			} else {
				doForm(str);
			}
		} else if (subtype == "/PS") {// PostScript XObject
			obj2 = str.getDict().lookup("/Level1");
			out.psXObject(str, (obj2 instanceof PDFStream) ? (PDFStream) obj2
					: (PDFStream) null);
		} else if (subtype instanceof String
				&& ((String) subtype).startsWith("/")) {
			PDFError.error(getPos(), "Unknown XObject subtype '"
					+ (String) subtype + "'");
		} else {
			PDFError.error(getPos(),
					"XObject subtype is missing or wrong type");
		}
	}

	private ImageObj doImage(Object ref, PDFStream str, boolean inlineImg,
			boolean createEncImg) {
		Object obj1, obj2, obj3;
		int width, height;
		boolean mask;
		GfxColorSpace colorSpace;
		GfxColorSpace maskColorSpace;
		GfxImageColorMap colorMap;
		GfxImageColorMap maskColorMap = null;
		boolean maskInvert;
		PDFStream maskStr = null;
		int maskWidth = 0, maskHeight = 0;
		int[] maskColors = new int[64];
		boolean haveColorKey = false, haveSoftMask = false, haveMask = false;
		int bits, maskBits;
		int i;
		ImageObj retObj;
		int maxColorSize = 1000;

		PDFStream.ImageParams imgParams = str.getImageParams();
		bits = imgParams.bits;
		PDFDict dict = str.getDict();
		if ((obj1 = dict.lookup("/Width")) == null) {
			obj1 = dict.lookup("/W");
		}

		if (!(obj1 instanceof Integer)) {
			PDFError.error(getPos(), "Bad image parameters");
			return null;
		}
		width = ((Integer) obj1).intValue();
		if ((obj1 = dict.lookup("/Height")) == null) {
			obj1 = dict.lookup("/H");
		}

		if (!(obj1 instanceof Integer)) {
			PDFError.error(getPos(), "Bad image parameters");
			return null;
		}
		height = ((Integer) obj1).intValue();
		// img mask
		if ((obj1 = dict.lookup("/ImageMask")) == null) {
			obj1 = dict.lookup("/IM");
		}
		mask = false;
		if (obj1 instanceof Boolean) {
			mask = ((Boolean) obj1).booleanValue();
		} else if (obj1 != null) {
			PDFError.error(getPos(), "Bad image parameters");
			return null;
		}

		if (bits == 0) {
			if ((obj1 = dict.lookup("/BitsPerComponent")) == null) {
				obj1 = dict.lookup("/BPC");
			}

			if (obj1 instanceof Integer) {
				bits = ((Integer) obj1).intValue();
			} else if (mask) {
				bits = 1;
			} else {
				PDFError.error(getPos(), "Bad image parameters");
				return null;
			}
		}

		if (mask) {
			if (bits != 1) {
				PDFError.error(getPos(), "Bad image parameters");
				return null;
			}
			maskInvert = false;

			if ((obj1 = dict.lookup("/Decode")) == null) {
				obj1 = dict.lookup("/D");
			}

			if (obj1 instanceof PDFArray) {
				obj1 = ((PDFArray) obj1).get(0);
				if (obj1 instanceof Integer && ((Integer) obj1).intValue() == 1) {
					maskInvert = true;
				}
			} else if (obj1 != null) {
				PDFError.error(getPos(), "Bad image parameters");
				return null;
			}
			retObj = out.drawImageMask(state, ref, str, width, height, maskInvert, inlineImg, createEncImg);
		} else {
			// get color space
			obj1 = dict.lookupNF("/ColorSpace");
			if (obj1 == null) obj1 = dict.lookupNF("/CS");
			if (obj1 instanceof String
					&& ((String) obj1).startsWith("/")) {
				Object locObj1 = res.lookupColorSpaceNF((String) obj1);
				if (locObj1 != null) {
					obj1 = locObj1;
				}
			}
			if (obj1 instanceof PDFRef) {
				colorSpace = res.getColorSpaceViaRefCache((PDFRef) obj1);
			} else if (obj1 != null) {
				colorSpace = res.getColorSpaceViaNameCache(obj1);
			} else if (imgParams.csMode == 1) {
				colorSpace = new GfxDeviceGrayColorSpace();
			} else if (imgParams.csMode == 2) {
				colorSpace = new GfxDeviceRGBColorSpace();
			} else if (imgParams.csMode == 3) {
				colorSpace = new GfxDeviceCMYKColorSpace();
			} else {
				colorSpace = null;
			}
			if (colorSpace == null) {
				PDFError.error(getPos(), "Bad image parameters");
				return null;
			}
			obj1 = dict.lookup("/Decode");
			if (obj1 == null) obj1 = dict.lookup("/D");
			try {
				int hCode = GfxImageColorMap.makeHashCode(bits, obj1, colorSpace);
				if ((colorMap = xref.colorMapCacheGet(hCode)) == null) {
					colorMap = new GfxImageColorMap(bits, obj1, colorSpace);
					xref.colorMapCachePut(hCode, colorMap);
				}
			} catch (SyntaxException e) {
				PDFError.error(getPos(), e.getMessage());
				return null;
			}
			maskInvert = false;
			// check for a soft mask or a mask
			obj1 = dict.lookup("/Mask");
			obj2 = dict.lookup("/SMask");
			if (obj2 instanceof PDFStream) {
				if (inlineImg) {
					// soft masks are only allowed with non-inline images
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskStr = (PDFStream) obj2;
				PDFDict maskDict = maskStr.getDict();
				obj3 = maskDict.lookup("/Width");
				if (obj3 == null) obj3 = maskDict.lookup("/W");
				if (!(obj3 instanceof Integer)) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskWidth = ((Integer) obj3).intValue();
				obj3 = maskDict.lookup("/Height");
				if (obj3 == null) obj3 = maskDict.lookup("/H");
				if (!(obj3 instanceof Integer)) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskHeight = ((Integer) obj3).intValue();
				obj3 = maskDict.lookup("/BitsPerComponent");
				if (obj3 == null) obj3 = maskDict.lookup("/BPC");
				if (!(obj3 instanceof Integer)) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskBits = ((Integer) obj3).intValue();
				obj3 = maskDict.lookupNF("/ColorSpace");
				if (obj3 == null) obj3 = maskDict.lookupNF("/CS");

				if (obj3 instanceof String
						&& ((String) obj3).startsWith("/")) {
					Object locObj = res.lookupColorSpaceNF((String) obj3);
					if (locObj != null) {
						obj3 = locObj;
					}
				}
				if (obj3 instanceof PDFRef) {
					maskColorSpace = res.getColorSpaceViaRefCache((PDFRef) obj3);
				} else {
					maskColorSpace = res.getColorSpaceViaNameCache(obj3);
				}
				if (maskColorSpace == null || maskColorSpace.getMode() != 0) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				obj3 = maskDict.lookup("/Decode");
				if (obj3 == null) obj3 = maskDict.lookup("/D");
				try {
					int hCode = GfxImageColorMap.makeHashCode(maskBits, obj3, maskColorSpace);
					if ((maskColorMap = xref.colorMapCacheGet(hCode)) == null) {
						maskColorMap = new GfxImageColorMap(maskBits, obj3, maskColorSpace);
						xref.colorMapCachePut(hCode, maskColorMap);
					}
				} catch (SyntaxException e) {
					PDFError.error(getPos(), e.getMessage());
					return null;
				}
				haveSoftMask = true;
			} else if (obj1 instanceof PDFArray) {
				for (i = 0; i < ((PDFArray) obj1).getLength() && i < 64; ++i) {
					if ((obj2 = ((PDFArray) obj1).get(i)) instanceof Integer) {
						maskColors[i] = ((Integer) obj2).intValue();
					} else {
						maskColors[i] = 0;
					}
				}
				haveColorKey = true;
			} else if (obj1 instanceof PDFStream) {
				if (inlineImg) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskStr = (PDFStream) obj1;
				PDFDict maskDict = maskStr.getDict();
				obj3 = maskDict.lookup("/Width");
				if (obj3 == null) obj3 = maskDict.lookup("/W");
				if (!(obj3 instanceof Integer)) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskWidth = ((Integer) obj3).intValue();
				obj3 = maskDict.lookup("/Height");
				if (obj3 == null) obj3 = maskDict.lookup("/H");
				if (!(obj3 instanceof Integer)) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskHeight = ((Integer) obj3).intValue();
				obj3 = maskDict.lookup("/ImageMask");
				if (obj3 == null) obj3 = maskDict.lookup("/IM");
				if (!(obj3 instanceof Boolean) || !((Boolean) obj3).booleanValue()) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskInvert = false;

				obj3 = maskDict.lookup("/Decode");
				if (obj3 == null) obj3 = maskDict.lookup("/D");

				if (obj3 instanceof PDFArray) {
					obj3 = ((PDFArray) obj3).get(0);
					if (obj3 instanceof Integer && ((Integer) obj3).intValue() == 1) {
						maskInvert = true;
					}
				} else if (obj3 != null) {
					PDFError.error(getPos(), "Bad image parameters");
					return null;
				}
				maskColorSpace = new GfxDeviceGrayColorSpace();

				try {
					maskColorMap = new GfxImageColorMap(1, null, maskColorSpace);
					maskColorMap.decodeLow[0] = 1.0;
					maskColorMap.decodeRange[0] = -1.0;
					maskColorMap.lookup[0][0] = GfxColor.dblToCol(1.0);
					maskColorMap.lookup[0][1] = GfxColor.dblToCol(0.0);
				} catch (SyntaxException ex) {
				}
				haveMask = true;
			}
			// draw it
			if (haveSoftMask) {
				retObj = out.drawSoftMaskedImage(out.pdfObserver, state, ref, str, width, height, colorMap, maskStr,
						maskWidth, maskHeight, maskColorMap, createEncImg);
			} else if (haveMask) {
				if (width == maskWidth && height == maskHeight) {
					retObj = out.drawMaskedImage(state, ref, str, width, height,
							colorMap, maskStr, maskWidth, maskHeight, maskInvert, createEncImg);
				} else {
					retObj = out.drawSoftMaskedImage(out.pdfObserver, state, ref, str, width, height,
							colorMap, maskStr, maskWidth, maskHeight, maskColorMap, createEncImg);
				}
			} else {
				// the color key is not applied with a non-normal blend mode
				if (state.getBlendMode() != 0) {
					haveColorKey = false;
				}
				retObj = out.drawImage(state, ref, str, width, height, colorMap,
						haveColorKey ? maskColors : (int[]) null, inlineImg, createEncImg);
			}
		}
		if ((width * height) > maxColorSize)
			maxColorSize = (width * height);
		return retObj;
	}

	private void doForm(PDFStream str) {
		Object obj1, obj2;
		float[] matrix;
		float[] bbox;
		boolean transpGroup, isolated, knockout;
		GfxColorSpace blendingColorSpace;
		matrix = new float[6];
		bbox = new float[4];
		if (formDepth > 20) {
			return;
		}
		PDFDict dict = str.getDict();
		if ((obj1 = dict.lookup("/FormType")) != null) {
			if (!((obj1 instanceof Number) && ((Number) obj1).floatValue() == 1) &&
					!((obj1 instanceof Integer) && ((Integer) obj1).intValue() == 1)) {
				PDFError.error(getPos(), "Unknown form type");
				return;
			}
		}

		if (!((obj1 = dict.lookup("/BBox")) instanceof PDFArray && ((PDFArray) obj1).getLength() == 4)) {
			PDFError.error(getPos(), "Bad form bounding box");
			return;
		}
		for (int i = 0; i < 4; ++i) {
			if (!((obj2 = ((PDFArray) obj1).get(i)) instanceof Number)) {
				PDFError.error(getPos(), "Bad form bounding box");
				return;
			}
			bbox[i] = ((Number) obj2).floatValue();
		}
		if ((obj1 = dict.lookup("/Matrix")) instanceof PDFArray
				&& ((PDFArray) obj1).getLength() == 6) {
			for (int i = 0; i < 6; ++i) {
				if (!((obj2 = ((PDFArray) obj1).get(i)) instanceof Number)) {
					PDFError.error(getPos(), "Bad form bounding box");
					return;
				}
				matrix[i] = ((Number) obj2).floatValue();
			}
		} else {
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 1;
			matrix[4] = 0;
			matrix[5] = 0;
		}
		PDFDict resDict;
		if ((obj1 = dict.lookup("/Resources")) instanceof PDFDict) {
			resDict = (PDFDict) obj1;
		} else {
			resDict = null;
		}

		transpGroup = false;
		knockout = false;
		isolated = false;
		blendingColorSpace = null;
		if ((obj1 = dict.lookup("/Group")) instanceof PDFDict
				&& ((PDFDict) obj1).lookup("/S") == "/Transparency") {
			transpGroup = true;
			if ((obj2 = ((PDFDict) obj1).lookup("/CS")) != null) {
				blendingColorSpace = GfxColorSpace.parse(obj2);
			}
			if ((obj2 = ((PDFDict) obj1).lookup("/I")) instanceof Boolean) {
				isolated = ((Boolean) obj2).booleanValue();
			}
			if ((obj2 = ((PDFDict) obj1).lookup("/K")) instanceof Boolean) {
				knockout = ((Boolean) obj2).booleanValue();
			}
		}
		++formDepth;
		doForm1(str, resDict, matrix, bbox, transpGroup, false, blendingColorSpace,
				isolated, knockout, false, null, null);
		--formDepth;
	}

	void doForm1(PDFStream str, PDFDict resDict, float[] matrix,
			float[] bbox, boolean transpGroup, boolean softMask,
			GfxColorSpace blendingColorSpace, boolean isolated,
			boolean knockout, boolean alpha, Function transferFunc,
			GfxColor backdropColor) {
		Parser oldParser;
		float baseMatrix[] = new float[6];
		pushResources(resDict);
		saveState();
		state.clearPath();
		// flush pending objects before the form adds its own
		RenderOutputDev renderOut = (RenderOutputDev) out;
		renderOut.finalizeLoadingObjs();
		oldParser = parser;

		// set form transformation matrix
		state.concatCTM(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4],
				matrix[5]);
		out.updateCTM(state, matrix[0], matrix[1], matrix[2], matrix[3],
				matrix[4], matrix[5]);
		// set form bounding box
		state.moveTo(bbox[0], bbox[1]);
		state.lineTo(bbox[2], bbox[1]);
		state.lineTo(bbox[2], bbox[3]);
		state.lineTo(bbox[0], bbox[3]);
		state.closePath();
		state.clip();
		out.clip(state);
		state.clearPath();
		if (softMask || transpGroup) {
			if (state.getBlendMode() != 0) {
				state.setBlendMode(0);
				out.updateBlendMode(state);
			}
			if (state.getFillOpacity() != 1) {
				state.setFillOpacity(1.0);
				out.updateFillOpacity(state);
			}
			if (state.getStrokeOpacity() != 1) {
				state.setStrokeOpacity(1.0);
				out.updateStrokeOpacity(state);
			}
			out.clearSoftMask(state);
			out.beginTransparencyGroup(state, bbox, blendingColorSpace,
					isolated, knockout, softMask);
		}

		// set new base matrix
		for (int i = 0; i < 6; ++i) {
			baseMatrix[i] = this.baseMatrix[i];
			this.baseMatrix[i] = state.getfloatCTM()[i];
		}
		// draw the form
		display(str, false);
		if (softMask || transpGroup) {
			out.endTransparencyGroup(state);
		}
		// restore base matrix
		for (int i = 0; i < 6; ++i) {
			this.baseMatrix[i] = baseMatrix[i];
		}
		// restore parser
		this.parser = oldParser;
		restoreState();
		popResources();
		if (softMask) {
			out.setSoftMask(state, bbox, alpha, transferFunc, backdropColor);
		} else if (transpGroup) {
			out.paintTransparencyGroup(state, bbox);
		}
	}

	private void opBeginImage(PDFObject[] args, int numArgs) {
		PDFStream str;
		if ((str = buildImageStream()) != null) {
			if (out.isSmallTransform(state))
				out.incNumSmallImages();
			doImage(null, str, true, true);
			str.close();
		}
	}

	private PDFStream buildImageStream() {
		int c1 = 0, c2 = 0;
		PDFDict dict = new PDFDict(xref);
		PDFObject obj = new PDFObject();
		parser.getObj(obj);
		while ((obj.type != 5 || obj.obj != "ID") && obj.type != 12) {
			if (obj.type != 4) {
				PDFError.error(getPos(),
						"Inline image dictionary key must be a name object");
			} else {
				String key = (String) obj.obj;
				parser.getObj(obj);
				if (obj.type == 12 || obj.type == 13)
					break;
				dict.add(key, obj);
			}
			parser.getObj(obj);
		}
		if (obj.type == 12) {
			PDFError.error(getPos(), "End of file in inline image");
			return null;
		}
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1024);
		Lexer lexer = parser.getLexer();
		int lastChar = 0;
		c1 = lexer.getRawChar();
		c2 = lexer.getRawChar();
		int dataLen = 0;
		// read up to the "EI" operator that ends the image data
		while (c2 != -1) {
			if (c1 == 'E' && c2 == 'I' && Lexer.isSpace(lexer.lookRawChar())) {
				if (Lexer.isSpace(lastChar)) {
					break;
				}
				c1 = c2;
				c2 = lexer.getRawChar();
				int ch;
				if (Lexer.isSpace(ch = lexer.lookRawChar()) || ch == 'Q') {
					break;
				} else {
					byteOut.write('E');
					dataLen++;
				}
			}
			byteOut.write((byte) c1);
			dataLen++;
			lastChar = c1;
			c1 = c2;
			c2 = lexer.getRawChar();
		}
		byte[] imgData = byteOut.toByteArray();
		return new MemStream(imgData, 0, dataLen - 1, dict).addFilters(dict);
	}

	private void opImageData(PDFObject[] args, int numArgs) {
		PDFError.error(getPos(), "Internal: got 'ID' operator");
	}

	private void opEndImage(PDFObject[] args, int numArgs) {
		PDFError.error(getPos(), "Internal: got 'EI' operator");
	}

	private void opSetCharWidth(PDFObject[] args, int numArgs) {
		out.type3D0(state, args[0].floatValue(), args[1].floatValue());
	}

	private void opSetCacheDevice(PDFObject[] args, int numArgs) {
		out.type3D1(state, args[0].floatValue(), args[1].floatValue(), args[2]
				.floatValue(), args[3].floatValue(), args[4].floatValue(),
				args[5].floatValue());
	}

	private void opBeginIgnoreUndef(PDFObject[] args, int numArgs) {
		++ignoreUndef;
	}

	private void opEndIgnoreUndef(PDFObject[] args, int numArgs) {
		if (ignoreUndef > 0) {
			--ignoreUndef;
		}
	}

	private void opBeginMarkedContent(PDFObject[] args, int numArgs) {
	}

	private void opEndMarkedContent(PDFObject[] args, int numArgs) {
	}

	private void opMarkPoint(PDFObject[] args, int numArgs) {
	}

	void drawAnnot(Object ref, final String type, final AnnotBorderStyle border,
				   float xMin, float yMin, float xMax, float yMax, int width) {
		PDFDict dict;
		Object obj1, obj2, bboxObj, resObj;
		float bbox[] = new float[4];
		float matrix[] = new float[6];
		float formXMin, formYMin, formXMax, formYMax;
		float ictm[] = new float[6];
		float x = 0, y = 0;
		boolean isUnderlineOrSquiggly, isHighlight, isStrikeOut;
		int i;

		((RenderOutputDev) out).beginRenderGroup(1, width);

		float[] ctm = state.getfloatCTM();
		float det = 1.0f / (ctm[0] * ctm[3] - ctm[1] * ctm[2]);
		ictm[0] = ctm[3] * det;
		ictm[1] = -ctm[1] * det;
		ictm[2] = -ctm[2] * det;
		ictm[3] = ctm[0] * det;
		ictm[4] = (ctm[2] * ctm[5] - ctm[3] * ctm[4]) * det;
		ictm[5] = (ctm[1] * ctm[4] - ctm[0] * ctm[5]) * det;
		x = baseMatrix[0] * xMin + baseMatrix[2] * yMin + baseMatrix[4];
		y = baseMatrix[1] * xMin + baseMatrix[3] * yMin + baseMatrix[5];
		xMin = ictm[0] * x + ictm[2] * y + ictm[4];
		yMin = ictm[1] * x + ictm[3] * y + ictm[5];
		x = baseMatrix[0] * xMax + baseMatrix[2] * yMax + baseMatrix[4];
		y = baseMatrix[1] * xMax + baseMatrix[3] * yMax + baseMatrix[5];
		xMax = ictm[0] * x + ictm[2] * y + ictm[4];
		yMax = ictm[1] * x + ictm[3] * y + ictm[5];
		if (xMin > xMax) {
			x = xMin;
			xMin = xMax;
			xMax = x;
		}
		if (yMin > yMax) {
			y = yMin;
			yMin = yMax;
			yMax = y;
		}
		// draw the appearance stream
		if (ref instanceof PDFStream) {
			dict = ((PDFStream) ref).getDict();
			if (!((bboxObj = dict.lookup("/BBox")) instanceof PDFArray)) {
				PDFError.error(getPos(), "Bad form bounding box");
				((RenderOutputDev) out).endRenderGroup();
				return;
			}
			for (i = 0; i < 4; ++i) {
				if ((obj1 = ((PDFArray) bboxObj).get(i)) instanceof Number) {
					bbox[i] = ((Number) obj1).floatValue();
				} else {
					bbox[i] = 0;
				}
			}
			if ((obj1 = dict.lookup("/Matrix")) instanceof PDFArray) {
				for (i = 0; i < 6; ++i) {
					if ((obj2 = ((PDFArray) obj1).get(i)) instanceof Number) {
						matrix[i] = ((Number) obj2).floatValue();
					} else {
						matrix[i] = 0;
					}
				}
			} else {
				matrix[0] = 1;
				matrix[1] = 0;
				matrix[2] = 0;
				matrix[3] = 1;
				matrix[4] = 0;
				matrix[5] = 0;
			}
			formXMin = bbox[0] * matrix[0] + bbox[1] * matrix[2] + matrix[4];
			formYMin = bbox[0] * matrix[1] + bbox[1] * matrix[3] + matrix[5];
			formXMax = bbox[2] * matrix[0] + bbox[3] * matrix[2] + matrix[4];
			formYMax = bbox[2] * matrix[1] + bbox[3] * matrix[3] + matrix[5];
			if (formXMin > formXMax) {
				x = formXMin;
				formXMin = formXMax;
				formXMax = x;
			}
			if (formYMin > formYMax) {
				y = formYMin;
				formYMin = formYMax;
				formYMax = y;
			}

			// scale the form to fit the annotation rectangle
			float sx;
			if (formXMax == formXMin) {
				sx = 1;
			} else {
				sx = (xMax - xMin) / (formXMax - formXMin);
			}
			float sy;
			if (formYMax == formYMin) {
				sy = 1;
			} else {
				sy = (yMax - yMin) / (formYMax - formYMin);
			}
			matrix[0] *= sx;
			matrix[2] *= sx;
			matrix[4] = (matrix[4] - formXMin) * sx + xMin;
			matrix[1] *= sy;
			matrix[3] *= sy;
			matrix[5] = (matrix[5] - formYMin) * sy + yMin;
			resObj = dict.lookup("/Resources");
			PDFDict resDict = resObj instanceof PDFDict ? (PDFDict) resObj : null;

			doForm1((PDFStream) ref, resDict, matrix, bbox, false, false,
					(GfxColorSpace) null, false, false, false,
					(Function) null, (GfxColor) null);
		} else if (ref instanceof Vector) {
			isHighlight = type.equals("/Highlight");
			isUnderlineOrSquiggly = type.equals("/Underline") || type.equals("/Squiggly");
			isStrikeOut = type.equals("/StrikeOut");
			if ((isHighlight || isUnderlineOrSquiggly || isStrikeOut)
					&& border != null && border.getWidth() > 0) {
				if (isHighlight) {
					if (state.getFillColorSpace().getMode() != GfxColorSpace.csDeviceRGB) {
						state.setFillPattern(null);
						state.setFillColorSpace(new GfxDeviceRGBColorSpace());
						out.updateFillColorSpace(state);
					}
				} else {
					if (state.getStrokeColorSpace().getMode() != GfxColorSpace.csDeviceRGB) {
						state.setStrokePattern(null);
						state.setStrokeColorSpace(new GfxDeviceRGBColorSpace());
						out.updateStrokeColorSpace(state);
					}
				}
				GfxColor color = new GfxColor();
				color.c[0] = GfxColor.dblToCol(border.getColorR());
				color.c[1] = GfxColor.dblToCol(border.getColorG());
				color.c[2] = GfxColor.dblToCol(border.getColorB());

				if (isHighlight) {
					state.setFillColor(color);
					out.updateFillColor(state);
					if (state.getFillOpacity() == 1) {
						state.setBlendMode(1);
					}
				} else {
					state.setStrokeColor(color);
					out.updateStrokeColor(state);
				}
				Vector quadPoints = (Vector) ref;
				int quadPointsSize = quadPoints.size();
				for (int pathIndex = 0; pathIndex < quadPointsSize; ++pathIndex) {
					state.clearPath();
					PDFRectangle coords = (PDFRectangle) quadPoints.elementAt(pathIndex);
					float tmpX1 = coords.x1 / 100.0f;
					float tmpY1 = coords.y1 / 100.0f;
					float tmpX2 = coords.x2 / 100.0f;
					float tmpY2 = coords.y2 / 100.0f;
					// transform from default coords to device coords
					float devX = baseMatrix[0] * tmpX1 + baseMatrix[2] * tmpY1 + baseMatrix[4];
					float devY = baseMatrix[1] * tmpX1 + baseMatrix[3] * tmpY1 + baseMatrix[5];
					// then back to user coords with the inverse of the ctm
					tmpX1 = ictm[0] * devX + ictm[2] * devY + ictm[4];
					tmpY1 = ictm[1] * devX + ictm[3] * devY + ictm[5];

					// second point is the same
					devX = baseMatrix[0] * tmpX2 + baseMatrix[2] * tmpY2 + baseMatrix[4];
					devY = baseMatrix[1] * tmpX2 + baseMatrix[3] * tmpY2 + baseMatrix[5];
					tmpX2 = ictm[0] * devX + ictm[2] * devY + ictm[4];
					tmpY2 = ictm[1] * devX + ictm[3] * devY + ictm[5];

					if (tmpX1 > tmpX2) {
						x = tmpX1;
						tmpX1 = tmpX2;
						tmpX2 = x;
					}
					if (tmpY1 > tmpY2) {
						y = tmpY1;
						tmpY1 = tmpY2;
						tmpY2 = y;
					}

					if (out.upsideDown()) {
						y = tmpY1;
						tmpY1 = tmpY2;
						tmpY2 = y;
					}
					if (isHighlight) {
						float indent = (tmpY1 - tmpY2) / 4.0f;
						float extra = indent;
						float xSt = tmpX1 + indent;
						float xEd = tmpX2 - indent;
						state.moveTo(xSt, tmpY1);
						state.lineTo(xEd, tmpY1);
						state.curveTo(xEd + indent, tmpY1 - extra, xEd + indent, tmpY2 + extra, xEd, tmpY2);
						state.lineTo(xSt, tmpY2);
						state.curveTo(xSt - indent, tmpY2 + extra, xSt - indent, tmpY1 - extra, xSt, tmpY1);
						state.closePath();
						out.fill(state, false);
					} else {
						// get height of rect
						float boxHgt = Math.abs(tmpY2 - tmpY1);
						float lineOffset;
						if (isStrikeOut) {
							// position the line approximately in middle of text
							lineOffset = boxHgt * 43.0f / 100.0f;
						} else {
							lineOffset = boxHgt * 13.0f / 100.0f;
						}
						float yLine = tmpY2 + lineOffset;
						state.moveTo(tmpX1, yLine);
						state.lineTo(tmpX2, yLine);
						out.stroke(state);
					}
				}
			}
		}

		if (type.equals("/Link") && border != null && border.getWidth() > 0) {
			if (state.getStrokeColorSpace().getMode() != GfxColorSpace.csDeviceRGB) {
				state.setStrokePattern(null);
				state.setStrokeColorSpace(new GfxDeviceRGBColorSpace());
				out.updateStrokeColorSpace(state);
			}
			GfxColor color = new GfxColor();
			color.c[0] = GfxColor.dblToCol(border.getColorR());
			color.c[1] = GfxColor.dblToCol(border.getColorG());
			color.c[2] = GfxColor.dblToCol(border.getColorB());
			state.setStrokeColor(color);
			out.updateStrokeColor(state);
			// scale factor from default coords to user coords
			float scale = (baseMatrix[0] + baseMatrix[2]) * ictm[0] + (baseMatrix[1] + baseMatrix[3]) * ictm[2];
			y = (baseMatrix[0] + baseMatrix[2]) * ictm[1] + (baseMatrix[1] + baseMatrix[3]) * ictm[3];
			scale = (float) Math.sqrt(0.5 * (scale * scale + y * y));
			state.setLineWidth((float) (scale * border.getWidth() * 100));
			out.updateLineWidth(state);
			double[] dash = border.getDash();
			if (border.getType() == 2 && dash.length > 0) {
				float[] dash2 = new float[dash.length];
				for (int k = 0; k < dash.length; k++) {
					dash2[k] = (float) (scale * dash[k] * 100);
				}
				state.setLineDash(dash2, 0);
				out.updateLineDash(state);
			}
			state.clearPath();
			state.moveTo(xMin, out.upsideDown() ? yMax : yMin);
			state.lineTo(xMax, out.upsideDown() ? yMax : yMin);
			if (border.getType() != 5) {
				state.lineTo(xMax, out.upsideDown() ? yMin : yMax);
				state.lineTo(xMin, out.upsideDown() ? yMin : yMax);
				state.closePath();
			}
			out.stroke(state);
		}
		((RenderOutputDev) out).endRenderGroup();
	}

	void saveState() {
		out.saveState(state);
		state = state.save();
	}

	void restoreState() {
		state = state.restore();
		out.restoreState(state);
	}

	void pushResources(PDFDict resDict) {
		res = new GfxResources(xref, resDict, res, out, 0, 0);
	}

	void popResources() {
		res = res.getNext();
	}

	GfxState getState() {
		return state;
	}
}
