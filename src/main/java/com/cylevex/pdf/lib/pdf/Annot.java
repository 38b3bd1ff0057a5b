package com.cylevex.pdf.lib.pdf;

import java.util.Locale;
import java.util.Vector;

/**********************************************************************
 * Annot
 **********************************************************************/

/**
 * One annotation of a page: its rectangle, flags, border and the appearance that Gfx.drawAnnot
 * draws. The appearance is the normal (/N) appearance stream, picked by /AS when /N holds several
 * states; text markup annotations without one hand their quad points to drawAnnot instead, and
 * form fields can get a generated stream through generateFieldAppearance.
 */
public class Annot {

	// annotation flags (/F)
	private static final int flagHidden = 0x0002;
	private static final int flagPrint = 0x0004;
	private static final int flagNoView = 0x0020;

	// field flags (/Ff)
	private static final int fieldMultiline = 0x1000;
	private static final int fieldPassword = 0x2000;
	private static final int fieldRadio = 0x8000;
	private static final int fieldPushbutton = 0x10000;
	private static final int fieldCombo = 0x20000;
	private static final int fieldComb = 0x1000000;

	// line factors of text and choice fields, as the form renderers lay them out
	private static final float textLeading = 1.2f;
	private static final float choiceLeading = 1.156f;

	private XRef xref;
	private PDFDict dict;
	private PDFRef ref;
	private String type;					// subtype name, e.g. "/Link"; "" when missing
	private float xMin, yMin, xMax, yMax;	// rectangle in default user space, min <= max
	private int flags;
	private String appearState;				// /AS, or null
	private boolean hasNormalAppearance;	// /AP holds an /N entry
	private Object appearance;				// PDFStream, Vector of PDFRectangle quads, or null
	private AnnotBorderStyle borderStyle;	// null when the annotation has no colour

	/**
	 * Reads the annotation dictionary. Throws SyntaxException when /Rect is not an array of four
	 * numbers. acroForm is not needed here; generateFieldAppearance receives it again.
	 */
	public Annot(XRef xrefA, PDFDict acroForm, PDFDict dictA, PDFRef refA) throws SyntaxException {
		Object obj1, obj2;

		xref = xrefA;
		dict = dictA;
		ref = refA;

		obj1 = dict.lookup("/Subtype");
		type = (obj1 instanceof String) ? (String) obj1 : "";

		if (!((obj1 = dict.lookup("/Rect")) instanceof PDFArray)) {
			throw new SyntaxException("Annotation rectangle is wrong type");
		}
		PDFArray array = (PDFArray) obj1;
		float[] r = new float[4];
		for (int i = 0; i < 4; ++i) {
			if (!((obj2 = array.get(i)) instanceof Number)) {
				throw new SyntaxException("Bad annotation rectangle");
			}
			r[i] = ((Number) obj2).floatValue();
		}
		// The corners may come in any order; [100 50 10 5] gives x 10..100, y 5..50.
		xMin = Math.min(r[0], r[2]);
		xMax = Math.max(r[0], r[2]);
		yMin = Math.min(r[1], r[3]);
		yMax = Math.max(r[1], r[3]);

		if ((obj1 = dict.lookup("/F")) instanceof Integer) {
			flags = ((Integer) obj1).intValue();
		}

		// appearance stream: /N is a stream, or a dictionary of states chosen by /AS
		if ((obj1 = dict.lookup("/AS")) instanceof String) {
			appearState = (String) obj1;
		}
		if ((obj1 = dict.lookup("/AP")) instanceof PDFDict) {
			obj2 = ((PDFDict) obj1).lookup("/N");
			if (obj2 instanceof PDFStream) {
				hasNormalAppearance = true;
				appearance = obj2;
			} else if (obj2 instanceof PDFDict) {
				hasNormalAppearance = true;
				if (appearState != null && (obj2 = ((PDFDict) obj2).lookup(appearState)) instanceof PDFStream) {
					appearance = obj2;
				}
			}
		}

		borderStyle = readBorderStyle();

		// Text markup without an appearance stream is drawn from its quad points.
		if (appearance == null && (type.equals("/Highlight") || type.equals("/Underline")
				|| type.equals("/Squiggly") || type.equals("/StrikeOut"))) {
			appearance = readQuadPoints();
		}
	}

	/**
	 * Border from /BS (or else /Border) in the colour of /C. Without a colour (no /C, or an empty
	 * one) the annotation has no border style.
	 */
	private AnnotBorderStyle readBorderStyle() {
		Object obj1, obj2;
		double width = 1;
		int style = AnnotBorderStyle.borderSolid;
		double[] dash = null;

		if ((obj1 = dict.lookup("/BS")) instanceof PDFDict) {
			PDFDict bs = (PDFDict) obj1;
			if ((obj2 = bs.lookup("/W")) instanceof Number) {
				width = ((Number) obj2).doubleValue();
			}
			if ((obj2 = bs.lookup("/S")) instanceof String) {
				style = parseBorderStyle((String) obj2);
			}
			if ((obj2 = bs.lookup("/D")) instanceof PDFArray) {
				dash = readNumbers((PDFArray) obj2);
			}
		} else if ((obj1 = dict.lookup("/Border")) instanceof PDFArray) {
			PDFArray border = (PDFArray) obj1;
			if (border.getLength() >= 3) {
				if ((obj2 = border.get(2)) instanceof Number) {
					width = ((Number) obj2).doubleValue();
				}
				if (border.getLength() >= 4 && (obj2 = border.get(3)) instanceof PDFArray) {
					style = AnnotBorderStyle.borderDashed;
					dash = readNumbers((PDFArray) obj2);
				}
			}
		}
		if (dash != null && dash.length == 0) {
			dash = null;
		}

		double[] rgb = readColor(dict.lookup("/C"));
		if (rgb == null) {
			return null;
		}
		return new AnnotBorderStyle(style, width, dash, rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * Each quad becomes its bounding box in hundredths, as drawAnnot reads them: (10.5,20)
	 * (30,20) (10.5,32) (30,32) gives [1050 2000 3000 3200]. Numbers after the last whole quad
	 * are ignored.
	 */
	private Vector<PDFRectangle> readQuadPoints() {
		Object obj1, obj2;

		if (!((obj1 = dict.lookup("/QuadPoints")) instanceof PDFArray)) {
			return null;
		}
		PDFArray array = (PDFArray) obj1;
		Vector<PDFRectangle> quads = new Vector<PDFRectangle>();
		int n = array.getLength() / 8;
		for (int i = 0; i < n; ++i) {
			int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE;
			int x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
			for (int j = 0; j < 8; ++j) {
				int v = 0;
				if ((obj2 = array.get(i * 8 + j)) instanceof Number) {
					v = Math.round(((Number) obj2).floatValue() * 100);
				}
				if ((j & 1) == 0) {
					x1 = Math.min(x1, v);
					x2 = Math.max(x2, v);
				} else {
					y1 = Math.min(y1, v);
					y2 = Math.max(y2, v);
				}
			}
			quads.addElement(new PDFRectangle(x1, y1, x2, y2));
		}
		return quads;
	}

	/**
	 * A placeholder reference (the PDFRef(-1, -1) of a direct object) matches nothing.
	 */
	public boolean match(PDFRef refA) {
		return ref.getNum() >= 0 && ref.equals(refA);
	}

	/**
	 * Draws the annotation unless it is hidden, or is not to be viewed (on screen) or printed
	 * (when printing). The render group is the annotation's object number.
	 */
	public void draw(Gfx gfx, boolean printing) {
		if ((flags & flagHidden) != 0) {
			return;
		}
		if (printing ? (flags & flagPrint) == 0 : (flags & flagNoView) != 0) {
			return;
		}
		gfx.drawAnnot(appearance, type, borderStyle, xMin, yMin, xMax, yMax, ref.getNum());
	}

	public PDFDict getDict() {
		return dict;
	}

	public PDFRef getRef() {
		return ref;
	}

	//------------------------------------------------------------------------
	// form field appearances
	//------------------------------------------------------------------------

	/**
	 * Builds the normal appearance of this widget from its field, for a form whose
	 * /NeedAppearances is set. field is the field dictionary (its inheritable entries are looked
	 * up through /Parent), annot the widget dictionary, acroForm the document's form dictionary
	 * with the default /DA, /Q and /DR. Text and choice fields always get a new appearance;
	 * buttons only when the widget has no normal appearance of its own. The document is not
	 * changed: the stream lives in memory and replaces what draw() uses.
	 */
	public void generateFieldAppearance(PDFDict field, PDFDict annot, PDFDict acroForm) {
		Object obj1;

		if (!type.equals("/Widget")) {
			return;
		}
		String ft = (obj1 = lookupInherited(field, "/FT")) instanceof String ? (String) obj1 : null;
		if (ft == null) {
			return;
		}
		int ff = (obj1 = lookupInherited(field, "/Ff")) instanceof Integer ? ((Integer) obj1).intValue() : 0;
		boolean isButton = ft.equals("/Btn");
		if (!isButton && !ft.equals("/Tx") && !ft.equals("/Ch")) {
			return;
		}
		if (isButton && hasNormalAppearance) {
			return;
		}

		Appearance ap = new Appearance(field, annot, acroForm);
		if (isButton) {
			if ((ff & fieldPushbutton) != 0) {
				ap.drawPushButton();
			} else {
				ap.drawCheckButton(field, (ff & fieldRadio) != 0);
			}
		} else if (ft.equals("/Tx")) {
			ap.drawTextField(field, ff);
		} else if ((ff & fieldCombo) != 0) {
			ap.drawComboBox(field);
		} else {
			ap.drawListBox(field);
		}
		appearance = ap.makeStream();
	}

	/**
	 * The content of one generated appearance stream with its resources. Coordinates are those of
	 * the form: (0,0) to (w,h), with w and h swapped when /MK /R turns the widget by 90 or 270.
	 */
	private class Appearance {
		private StringBuilder buf = new StringBuilder();
		private PDFDict annot;
		private PDFDict resources;			// /DR of the form, or a copy that has the fonts used
		private PDFDict mk;
		private int rotate;
		private float w, h;
		private float bw;					// border width, as /BS /W gives it
		private int bStyle;
		private double[] dash;
		private String borderStroke;		// /MK /BC as a stroke op
		private String backFill;			// /MK /BG as a fill op
		private int quadding;
		private String[] da;				// /DA split into tokens
		private int daTf = -1;				// index of the Tf token in da, or -1
		private String fontTag;				// font resource name from /DA, with the '/'
		private float fontSize;				// from /DA; 0 means auto size
		private GfxFont font;

		Appearance(PDFDict field, PDFDict annotA, PDFDict acroForm) {
			Object obj1, obj2;

			annot = annotA;
			if ((obj1 = annot.lookup("/MK")) instanceof PDFDict) {
				mk = (PDFDict) obj1;
			}
			if (mk != null && (obj1 = mk.lookup("/R")) instanceof Integer) {
				rotate = ((Integer) obj1).intValue() % 360;
				if (rotate < 0) {
					rotate += 360;
				}
			}
			w = xMax - xMin;
			h = yMax - yMin;
			if (rotate == 90 || rotate == 270) {
				float t = w;
				w = h;
				h = t;
			}

			bw = 1;
			bStyle = AnnotBorderStyle.borderSolid;
			if ((obj1 = annot.lookup("/BS")) instanceof PDFDict) {
				if ((obj2 = ((PDFDict) obj1).lookup("/W")) instanceof Number) {
					bw = ((Number) obj2).floatValue();
				}
				if ((obj2 = ((PDFDict) obj1).lookup("/S")) instanceof String) {
					bStyle = parseBorderStyle((String) obj2);
				}
				if ((obj2 = ((PDFDict) obj1).lookup("/D")) instanceof PDFArray) {
					dash = readNumbers((PDFArray) obj2);
				}
			}
			if (bStyle == AnnotBorderStyle.borderDashed && (dash == null || dash.length == 0)) {
				dash = new double[] { 3 };
			}
			if (mk != null) {
				borderStroke = colorOp(mk.lookup("/BC"), true);
				backFill = colorOp(mk.lookup("/BG"), false);
			}

			// /DA and /Q: the widget's own, the field's (inherited), then the form's
			obj1 = annot.lookup("/DA");
			if (!(obj1 instanceof PDFString)) {
				obj1 = lookupInherited(field, "/DA");
			}
			if (!(obj1 instanceof PDFString) && acroForm != null) {
				obj1 = acroForm.lookup("/DA");
			}
			parseDA(obj1 instanceof PDFString ? ((PDFString) obj1).getString() : "/Helv 12 Tf 0 g");

			obj1 = annot.lookup("/Q");
			if (!(obj1 instanceof Integer)) {
				obj1 = lookupInherited(field, "/Q");
			}
			if (!(obj1 instanceof Integer) && acroForm != null) {
				obj1 = acroForm.lookup("/Q");
			}
			if (obj1 instanceof Integer) {
				quadding = ((Integer) obj1).intValue();
			}

			if (acroForm != null && (obj1 = acroForm.lookup("/DR")) instanceof PDFDict) {
				resources = (PDFDict) obj1;
			}
		}

		/**
		 * Splits the default appearance into tokens (a name starts a new token) and finds its Tf.
		 */
		private void parseDA(String s) {
			Vector<String> tokens = new Vector<String>();
			StringBuilder tok = new StringBuilder();
			for (int i = 0; i <= s.length(); ++i) {
				char c = i < s.length() ? s.charAt(i) : ' ';
				if (Lexer.isSpace(c) || c == '/') {
					if (tok.length() > 0) {
						tokens.addElement(tok.toString());
						tok.setLength(0);
					}
					if (c == '/') {
						tok.append(c);
					}
				} else {
					tok.append(c);
				}
			}
			da = tokens.toArray(new String[tokens.size()]);
			for (int i = 2; i < da.length; ++i) {
				if (da[i].equals("Tf") && da[i - 2].startsWith("/")) {
					daTf = i;
					fontTag = da[i - 2];
					try {
						fontSize = Float.parseFloat(da[i - 1]);
					} catch (NumberFormatException e) {
						fontSize = 0;
					}
				}
			}
			if (daTf < 0) {
				fontTag = "/Helv";
				fontSize = 12;
			}
		}

		/**
		 * The /DA operators with the given font size in place of the Tf size, and a Tf of its own
		 * when /DA had none.
		 */
		private void writeDA(float size) {
			for (int i = 0; i < da.length; ++i) {
				buf.append(i == daTf - 1 ? fmt(size) : da[i]);
				buf.append(i == da.length - 1 ? '\n' : ' ');
			}
			if (daTf < 0) {
				buf.append(fontTag).append(' ').append(fmt(size)).append(" Tf\n");
			}
		}

		/**
		 * The last colour operator of /DA (g, rg or k with its operands), as a fill or a stroke
		 * operator; null when /DA sets no colour.
		 */
		private String daColor(boolean stroke) {
			for (int i = da.length - 1; i >= 0; --i) {
				int n = da[i].equals("g") ? 1 : da[i].equals("rg") ? 3 : da[i].equals("k") ? 4 : 0;
				if (n > 0 && i >= n) {
					StringBuilder sb = new StringBuilder();
					for (int j = i - n; j < i; ++j) {
						sb.append(da[j]).append(' ');
					}
					sb.append(stroke ? da[i].toUpperCase(Locale.US) : da[i]);
					return sb.toString();
				}
			}
			return null;
		}

		/**
		 * Makes sure the resources hold the font tag; a missing one is added, in a copy of /DR,
		 * as the standard font baseFont. The measuring font is then looked up.
		 */
		private void useFont(String tag, String baseFont) {
			Object obj1;
			PDFDict fonts = null;

			if (resources != null && (obj1 = resources.lookup("/Font")) instanceof PDFDict) {
				fonts = (PDFDict) obj1;
			}
			if (fonts == null || !(fonts.lookup(tag) instanceof PDFDict)) {
				PDFDict fontDict = new PDFDict(xref);
				fontDict.add("/Type", "/Font");
				fontDict.add("/Subtype", "/Type1");
				fontDict.add("/BaseFont", baseFont);
				if (!baseFont.equals("/ZapfDingbats")) {
					fontDict.add("/Encoding", "/WinAnsiEncoding");
				}
				PDFDict newFonts = new PDFDict(xref);
				if (fonts != null) {
					newFonts.putAll(fonts);
				}
				newFonts.add(tag, fontDict);
				PDFDict newRes = new PDFDict(xref);
				if (resources != null) {
					newRes.putAll(resources);
				}
				newRes.add("/Font", newFonts);
				resources = newRes;
			}
			fontTag = tag;
			font = new GfxResources(xref, resources, null, null, 0, 0).lookupFont(tag);
		}

		/**
		 * The tag of a ZapfDingbats font in the resources, or "/ZaDb".
		 */
		private String zapfDingbatsTag() {
			Object obj1, obj2;

			if (resources != null && (obj1 = resources.lookup("/Font")) instanceof PDFDict) {
				PDFDict fonts = (PDFDict) obj1;
				for (Object key : fonts.keySet()) {
					if ((obj2 = fonts.lookup((String) key)) instanceof PDFDict
							&& "/ZapfDingbats".equals(((PDFDict) obj2).lookup("/BaseFont"))) {
						return (String) key;
					}
				}
			}
			return "/ZaDb";
		}

		/**
		 * Width of a string of font codes at the given size; half an em per code without a font.
		 */
		private float textWidth(String s, float size) {
			if (font == null) {
				return s.length() * size / 2;
			}
			GfxFontChar fc = new GfxFontChar();
			float width = 0;
			for (int i = 0, len = s.length(); len > 0; i += fc.n, len -= fc.n) {
				font.getNextChar(fc, s, i, len);
				width += fc.dx;
			}
			return width * size / 1000;
		}

		/**
		 * Unicode text as codes of the current font, as the form code maps it: characters up to
		 * 0xFF stay as they are, others go through the font's ToUnicode map in reverse, and
		 * unmapped ones become 0xA4.
		 */
		private String toCodes(String text) {
			CharCodeToUnicode ctu = font != null ? font.getToUnicode() : null;
			StringBuilder sb = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);
				if (c > 0xff) {
					int code = ctu != null ? ctu.mapToCharCode(c) : 0;
					c = (char) (code == 0 ? 0xa4 : code);
				}
				sb.append(c);
			}
			return sb.toString();
		}

		private float ascent() {
			return (font != null && font.getAscent() > 0 ? font.getAscent() : 750) / 1000f;
		}

		private float descent() {
			return (font != null && font.getDescent() < 0 ? font.getDescent() : -250) / 1000f;
		}

		private boolean isBeveled() {
			return bStyle == AnnotBorderStyle.borderBeveled || bStyle == AnnotBorderStyle.borderInset;
		}

		/**
		 * Background, bevel or inset bands and the border, as the form renderers draw them.
		 */
		private void drawBorders() {
			if (backFill != null) {
				buf.append(backFill).append('\n');
				buf.append("0 0 ").append(fmt(w)).append(' ').append(fmt(h)).append(" re f\n");
			}
			if (borderStroke == null || bw <= 0) {
				return;
			}
			if (isBeveled()) {
				float x1 = bw, y1 = bw, x2 = w - bw, y2 = h - bw;
				// left and top band
				buf.append(bStyle == AnnotBorderStyle.borderInset ? "0.502 g\n" : "1 g\n");
				polygon(new float[] { x1, y1, x1, y2, x2, y2, x2 - bw, y2 - bw, x1 + bw, y2 - bw, x1 + bw, y1 + bw });
				buf.append("f\n");
				// bottom and right band
				buf.append("0.784 g\n");
				polygon(new float[] { x1, y1, x2, y1, x2, y2, x2 - bw, y2 - bw, x2 - bw, y1 + bw, x1 + bw, y1 + bw });
				buf.append("f\n");
			}
			buf.append(borderStroke).append('\n');
			buf.append(fmt(bw)).append(" w\n");
			if (bStyle == AnnotBorderStyle.borderDashed) {
				buf.append('[');
				for (int i = 0; i < dash.length; ++i) {
					buf.append(i > 0 ? " " : "").append(fmt((float) dash[i]));
				}
				buf.append("] 0 d\n");
			}
			if (bStyle == AnnotBorderStyle.borderUnderlined) {
				buf.append("0 ").append(fmt(bw / 2)).append(" m ").append(fmt(w)).append(' ')
						.append(fmt(bw / 2)).append(" l S\n");
			} else {
				buf.append(fmt(bw / 2)).append(' ').append(fmt(bw / 2)).append(' ').append(fmt(w - bw))
						.append(' ').append(fmt(h - bw)).append(" re S\n");
			}
			if (bStyle == AnnotBorderStyle.borderDashed) {
				buf.append("[] 0 d\n");
			}
		}

		private void polygon(float[] pts) {
			for (int i = 0; i < pts.length; i += 2) {
				buf.append(fmt(pts[i])).append(' ').append(fmt(pts[i + 1])).append(i == 0 ? " m\n" : " l\n");
			}
			buf.append("h\n");
		}

		/**
		 * A circle of four Bezier arcs, closed.
		 */
		private void circle(float cx, float cy, float r) {
			float k = r * 0.5523f;
			buf.append(fmt(cx + r)).append(' ').append(fmt(cy)).append(" m\n");
			curve(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
			curve(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
			curve(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
			curve(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
			buf.append("h\n");
		}

		private void curve(float x1, float y1, float x2, float y2, float x3, float y3) {
			buf.append(fmt(x1)).append(' ').append(fmt(y1)).append(' ').append(fmt(x2)).append(' ')
					.append(fmt(y2)).append(' ').append(fmt(x3)).append(' ').append(fmt(y3)).append(" c\n");
		}

		/**
		 * Starts the marked variable text: clip to the area inside the border, then BT with /DA.
		 */
		private void beginText() {
			buf.append("/Tx BMC\nq\n");
			buf.append(fmt(bw)).append(' ').append(fmt(bw)).append(' ').append(fmt(w - 2 * bw)).append(' ')
					.append(fmt(h - 2 * bw)).append(" re W n\n");
		}

		private void endText() {
			buf.append("Q\nEMC\n");
		}

		/**
		 * Shows one string with its origin at (x, y), given relative to the previous origin.
		 */
		private float[] showAt(String s, float x, float y, float[] last) {
			buf.append(fmt(x - last[0])).append(' ').append(fmt(y - last[1])).append(" Td\n");
			buf.append('(');
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				if (c == '(' || c == ')' || c == '\\') {
					buf.append('\\').append(c);
				} else if (c == '\r') {
					buf.append("\\r");
				} else if (c == '\n') {
					buf.append("\\n");
				} else {
					buf.append(c);
				}
			}
			buf.append(") Tj\n");
			return new float[] { x, y };
		}

		/**
		 * Auto font size for the text area, as the form renderers compute it: 70% of its height
		 * (at least 4), three quarters of the width when the width (of one comb cell) is smaller,
		 * at most 12 for choice and multiline fields.
		 */
		private float autoSize(float tw, float th, int combCells, boolean cap12) {
			float size = th * 0.7f;
			if (size < 4) {
				size = 4;
			}
			float cw = combCells > 0 ? tw / combCells : tw;
			if (cw < th) {
				size = cw * 0.75f;
			}
			if (cap12 && size > 12) {
				size = 12;
			}
			return size;
		}

		/**
		 * Text field: one line centred vertically, wrapped lines from the top (multiline), or one
		 * character per comb cell; password fields show '*'.
		 */
		void drawTextField(PDFDict field, int ff) {
			Object obj1;

			String value = (obj1 = lookupInherited(field, "/V")) instanceof PDFString
					? decodeText((PDFString) obj1) : "";
			int maxLen = (obj1 = lookupInherited(field, "/MaxLen")) instanceof Integer ? ((Integer) obj1).intValue() : 0;
			boolean multiline = (ff & fieldMultiline) != 0;
			boolean password = (ff & fieldPassword) != 0;
			boolean comb = (ff & fieldComb) != 0 && maxLen > 0 && !multiline && !password;
			if (password) {
				StringBuilder stars = new StringBuilder();
				for (int i = 0; i < value.length(); ++i) {
					char c = value.charAt(i);
					stars.append(c == '\r' || c == '\n' ? c : '*');
				}
				value = stars.toString();
			}
			if (comb && value.length() > maxLen) {
				value = value.substring(0, maxLen);
			}

			float pad = isBeveled() ? 3 * bw : (borderStroke != null ? 1.5f * bw : 0);
			drawVariableText(value, pad, pad, multiline, comb ? maxLen : 0, textLeading, multiline);
		}

		/**
		 * Combo box: the display text of the selected value, on one line.
		 */
		void drawComboBox(PDFDict field) {
			Object obj1 = lookupInherited(field, "/V");
			if (obj1 instanceof PDFArray) {
				obj1 = ((PDFArray) obj1).get(0);
			}
			String value = "";
			if (obj1 instanceof PDFString) {
				String export = ((PDFString) obj1).getString();
				String display = export;
				Vector<String[]> opts = readOptions(field);
				for (int i = 0; i < opts.size(); ++i) {
					if (opts.elementAt(i)[0].equals(export)) {
						display = opts.elementAt(i)[1];
						break;
					}
				}
				value = decodeText(new PDFString(display));
			}
			drawVariableText(value, isBeveled() ? 3 * bw : 2 * bw, isBeveled() ? 2 * bw : bw, false, 0,
					choiceLeading, true);
		}

		/**
		 * Lays out and shows the (Unicode) value inside the border, in the /DA font and size.
		 */
		private void drawVariableText(String text, float hPad, float vPad, boolean wrap, int combCells,
				float leadingFactor, boolean cap12) {
			useFont(fontTag, "/Helvetica");
			String value = toCodes(text);
			drawBorders();
			beginText();

			float tw = w - 2 * hPad;
			float th = h - 2 * vPad;
			boolean auto = fontSize <= 0;
			float size = auto ? autoSize(tw, th, combCells, cap12) : fontSize;

			Vector<String> lines = splitLines(value, size, tw, wrap);
			if (auto && value.length() > 0 && combCells == 0) {
				// shrink an auto size until the text fits
				for (int pass = 0; pass < 8; ++pass) {
					float scale = 1;
					if (wrap) {
						float textH = lines.size() * size * leadingFactor;
						if (textH > th && textH > 0) {
							scale = th / textH;
						}
					} else {
						float lw = textWidth(lines.elementAt(0), size);
						if (lw > tw && lw > 0) {
							scale = tw / lw;
						}
					}
					if (scale >= 1 || size * scale < 1) {
						break;
					}
					size *= scale;
					lines = splitLines(value, size, tw, wrap);
				}
			}

			buf.append("BT\n");
			writeDA(size);
			float[] last = new float[] { 0, 0 };
			if (combCells > 0) {
				float border = borderStroke != null ? bw : 0;
				float cell = (w - border) / combCells;
				float y = vPad + (th - (ascent() - descent()) * size) / 2 - descent() * size;
				for (int i = 0; i < value.length(); ++i) {
					String c = value.substring(i, i + 1);
					float x = border / 2 + i * cell + (cell - textWidth(c, size)) / 2;
					last = showAt(c, x, y, last);
				}
			} else if (!wrap) {
				String line = lines.size() > 0 ? lines.elementAt(0) : "";
				float y = vPad + (th - (ascent() - descent()) * size) / 2 - descent() * size;
				last = showAt(line, alignX(line, size, hPad, tw), y, last);
			} else {
				float leading = size * leadingFactor;
				float y = h - vPad - (leading - size) - ascent() * size;
				for (int i = 0; i < lines.size(); ++i) {
					String line = lines.elementAt(i);
					last = showAt(line, alignX(line, size, hPad, tw), y, last);
					y -= leading;
				}
			}
			buf.append("ET\n");
			endText();
		}

		private float alignX(String line, float size, float hPad, float tw) {
			if (quadding == 1) {
				return hPad + (tw - textWidth(line, size)) / 2;
			} else if (quadding == 2) {
				return hPad + tw - textWidth(line, size);
			}
			return hPad;
		}

		/**
		 * Splits at line ends (CR, LF, CR LF); wrapped text also breaks after the last space that
		 * fits, or inside a word longer than the line.
		 */
		private Vector<String> splitLines(String text, float size, float maxWidth, boolean wrap) {
			Vector<String> lines = new Vector<String>();
			int start = 0;
			for (int i = 0; i <= text.length(); ++i) {
				char c = i < text.length() ? text.charAt(i) : '\n';
				if (c != '\r' && c != '\n') {
					continue;
				}
				String para = text.substring(start, i);
				if (!wrap) {
					lines.addElement(para);
					return lines;
				}
				wrapParagraph(para, size, maxWidth, lines);
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					++i;
				}
				start = i + 1;
			}
			return lines;
		}

		private void wrapParagraph(String para, float size, float maxWidth, Vector<String> lines) {
			int lineStart = 0;
			while (true) {
				if (textWidth(para.substring(lineStart), size) <= maxWidth) {
					lines.addElement(para.substring(lineStart));
					return;
				}
				int end = lineStart + 1;
				int lastSpace = -1;
				while (end < para.length() && textWidth(para.substring(lineStart, end + 1), size) <= maxWidth) {
					if (para.charAt(end) == ' ') {
						lastSpace = end;
					}
					++end;
				}
				if (end < para.length() && para.charAt(end) == ' ') {
					lastSpace = end;
				}
				int breakAt = lastSpace > lineStart ? lastSpace : end;
				lines.addElement(para.substring(lineStart, breakAt));
				lineStart = breakAt;
				while (lineStart < para.length() && para.charAt(lineStart) == ' ') {
					++lineStart;
				}
				if (lineStart >= para.length()) {
					return;
				}
			}
		}

		/**
		 * List box: the options from the top index (/TI) down, the selected ones (/I, or else
		 * /V) in white over a blue band.
		 */
		void drawListBox(PDFDict field) {
			Object obj1;

			Vector<String[]> opts = readOptions(field);
			boolean[] selected = new boolean[opts.size()];
			if ((obj1 = lookupInherited(field, "/I")) instanceof PDFArray && ((PDFArray) obj1).getLength() > 0) {
				PDFArray indices = (PDFArray) obj1;
				for (int i = 0; i < indices.getLength(); ++i) {
					Object idx = indices.get(i);
					if (idx instanceof Integer && ((Integer) idx).intValue() >= 0
							&& ((Integer) idx).intValue() < selected.length) {
						selected[((Integer) idx).intValue()] = true;
					}
				}
			} else {
				obj1 = lookupInherited(field, "/V");
				Vector<String> values = new Vector<String>();
				if (obj1 instanceof PDFString) {
					values.addElement(((PDFString) obj1).getString());
				} else if (obj1 instanceof PDFArray) {
					for (int i = 0; i < ((PDFArray) obj1).getLength(); ++i) {
						Object v = ((PDFArray) obj1).get(i);
						if (v instanceof PDFString) {
							values.addElement(((PDFString) v).getString());
						}
					}
				}
				for (int i = 0; i < opts.size(); ++i) {
					selected[i] = values.contains(opts.elementAt(i)[0]);
				}
			}
			int top = (obj1 = lookupInherited(field, "/TI")) instanceof Integer ? ((Integer) obj1).intValue() : 0;
			if (top < 0 || top >= opts.size()) {
				top = 0;
			}

			useFont(fontTag, "/Helvetica");
			drawBorders();
			beginText();

			float hPad = isBeveled() ? 3 * bw : 2 * bw;
			float vPad = isBeveled() ? 2 * bw : bw;
			float tw = w - 2 * hPad;
			float th = h - 2 * vPad;
			float size = fontSize > 0 ? fontSize : autoSize(tw, th, 0, true);
			float leading = size * choiceLeading;
			float firstBase = h - vPad - (leading - size) - ascent() * size;

			// selection bands, below the text
			boolean colorSet = false;
			float y = firstBase;
			for (int i = top; i < opts.size() && y + ascent() * size > 0; ++i) {
				if (selected[i]) {
					if (!colorSet) {
						buf.append("0.2 0.6 1 rg\n");
						colorSet = true;
					}
					float bandBottom = y + descent() * size - (leading - size) / 2;
					buf.append(fmt(bw)).append(' ').append(fmt(bandBottom)).append(' ').append(fmt(w - 2 * bw))
							.append(' ').append(fmt(leading)).append(" re f\n");
				}
				y -= leading;
			}

			buf.append("BT\n");
			writeDA(size);
			String textColor = daColor(false);
			float[] last = new float[] { 0, 0 };
			boolean white = false;
			y = firstBase;
			for (int i = top; i < opts.size() && y + ascent() * size > 0; ++i) {
				if (selected[i] != white) {
					white = selected[i];
					buf.append(white ? "1 g" : (textColor != null ? textColor : "0 g")).append('\n');
				}
				String line = toCodes(decodeText(new PDFString(opts.elementAt(i)[1])));
				last = showAt(line, alignX(line, size, hPad, tw), y, last);
				y -= leading;
			}
			buf.append("ET\n");
			endText();
		}

		/**
		 * Check box or radio button. A radio button whose caption is a bullet (or missing) is
		 * round with a dot, a cross caption ("8") is drawn as two lines, and any other caption is
		 * shown in ZapfDingbats ("4", the check mark, by default).
		 */
		void drawCheckButton(PDFDict field, boolean radio) {
			Object obj1;

			String caption = null;
			if (mk != null && (obj1 = mk.lookup("/CA")) instanceof PDFString) {
				caption = ((PDFString) obj1).getString();
			}
			boolean on;
			if (appearState != null) {
				on = !appearState.equals("/Off");
			} else {
				on = !radio && (obj1 = lookupInherited(field, "/V")) instanceof String && !obj1.equals("/Off");
			}
			String color = daColor(false);

			if (radio && (caption == null || caption.equals("l"))) {
				float cx = w / 2, cy = h / 2;
				float r = Math.min(w, h) / 2 - bw / 2;
				if (backFill != null) {
					buf.append(backFill).append('\n');
					circle(cx, cy, r);
					buf.append("f\n");
				}
				if (borderStroke != null && bw > 0) {
					buf.append(borderStroke).append('\n').append(fmt(bw)).append(" w\n");
					circle(cx, cy, r);
					buf.append("S\n");
				}
				if (on) {
					buf.append(color != null ? color : "0 g").append('\n');
					circle(cx, cy, r / 2);
					buf.append("f\n");
				}
				return;
			}

			drawBorders();
			if (!on) {
				return;
			}
			if (caption != null && caption.equals("8")) {
				float inset = isBeveled() ? 2 * bw : bw;
				float b = (Math.min(w, h) - 2 * inset - 1.5f) / 2;
				float cx = w / 2, cy = h / 2;
				String stroke = daColor(true);
				buf.append(stroke != null ? stroke : "0 G").append('\n').append("1 w\n");
				buf.append(fmt(cx - b)).append(' ').append(fmt(cy - b)).append(" m ").append(fmt(cx + b)).append(' ')
						.append(fmt(cy + b)).append(" l\n");
				buf.append(fmt(cx - b)).append(' ').append(fmt(cy + b)).append(" m ").append(fmt(cx + b)).append(' ')
						.append(fmt(cy - b)).append(" l S\n");
				return;
			}

			String mark = caption != null && caption.length() > 0 ? caption : "4";
			useFont(zapfDingbatsTag(), "/ZapfDingbats");
			float size = fontSize;
			if (size <= 0) {
				size = h - (bStyle == AnnotBorderStyle.borderSolid ? 4 : 6) * bw;
				if (size < 4) {
					size = 4;
				}
			}
			float x = (w - textWidth(mark, size)) / 2;
			float y = (h - 0.7f * size) / 2;
			buf.append("q\nBT\n");
			buf.append(color != null ? color : "0 g").append('\n');
			buf.append(fontTag).append(' ').append(fmt(size)).append(" Tf\n");
			showAt(mark, x, y, new float[] { 0, 0 });
			buf.append("ET\nQ\n");
		}

		/**
		 * Push button without an appearance: background, border and the caption (/MK /CA)
		 * centred in the /DA font.
		 */
		void drawPushButton() {
			Object obj1;

			String caption = "";
			if (mk != null && (obj1 = mk.lookup("/CA")) instanceof PDFString) {
				caption = decodeText((PDFString) obj1);
			}
			quadding = 1;
			float pad = isBeveled() ? 3 * bw : (borderStroke != null ? 1.5f * bw : 0);
			drawVariableText(caption, pad, pad, false, 0, textLeading, false);
		}

		/**
		 * The appearance as a form XObject in memory, with /BBox, the resources and, for a
		 * rotated widget, the /Matrix that turns it.
		 */
		PDFStream makeStream() {
			PDFDict formDict = new PDFDict(xref);
			formDict.add("/Type", "/XObject");
			formDict.add("/Subtype", "/Form");
			PDFArray bbox = new PDFArray(xref);
			bbox.add(Float.valueOf(0));
			bbox.add(Float.valueOf(0));
			bbox.add(Float.valueOf(w));
			bbox.add(Float.valueOf(h));
			formDict.add("/BBox", bbox);
			if (rotate == 90 || rotate == 180 || rotate == 270) {
				int[] m = rotate == 90 ? new int[] { 0, 1, -1, 0 }
						: rotate == 180 ? new int[] { -1, 0, 0, -1 } : new int[] { 0, -1, 1, 0 };
				PDFArray matrix = new PDFArray(xref);
				for (int i = 0; i < 4; ++i) {
					matrix.add(Integer.valueOf(m[i]));
				}
				matrix.add(Integer.valueOf(0));
				matrix.add(Integer.valueOf(0));
				formDict.add("/Matrix", matrix);
			}
			if (resources != null) {
				formDict.add("/Resources", resources);
			}
			byte[] data = new byte[buf.length()];
			for (int i = 0; i < data.length; ++i) {
				data[i] = (byte) buf.charAt(i);
			}
			formDict.add("/Length", Integer.valueOf(data.length));
			return new MemStream(data, 0, data.length, formDict);
		}
	}

	//------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------

	/**
	 * Looks the key up in the field and then its /Parent chain.
	 */
	private static Object lookupInherited(PDFDict field, String key) {
		Object obj1, parent;
		// a bound keeps a /Parent loop from running forever
		for (int depth = 0; field != null && depth < 64; ++depth) {
			if ((obj1 = field.lookup(key)) != null) {
				return obj1;
			}
			parent = field.lookup("/Parent");
			field = parent instanceof PDFDict ? (PDFDict) parent : null;
		}
		return null;
	}

	/**
	 * The choice options as {export value, display text} pairs of raw strings.
	 */
	private static Vector<String[]> readOptions(PDFDict field) {
		Vector<String[]> opts = new Vector<String[]>();
		Object obj1 = lookupInherited(field, "/Opt");
		if (!(obj1 instanceof PDFArray)) {
			return opts;
		}
		PDFArray array = (PDFArray) obj1;
		for (int i = 0; i < array.getLength(); ++i) {
			Object opt = array.get(i);
			if (opt instanceof PDFString) {
				String s = ((PDFString) opt).getString();
				opts.addElement(new String[] { s, s });
			} else if (opt instanceof PDFArray && ((PDFArray) opt).getLength() >= 2) {
				Object export = ((PDFArray) opt).get(0);
				Object display = ((PDFArray) opt).get(1);
				if (export instanceof PDFString && display instanceof PDFString) {
					opts.addElement(new String[] { ((PDFString) export).getString(), ((PDFString) display).getString() });
				}
			}
		}
		return opts;
	}

	/**
	 * A text string in Unicode: UTF-16BE after an FE FF mark, else PDFDocEncoding.
	 */
	private static String decodeText(PDFString str) {
		String s = str.getString();
		StringBuilder sb = new StringBuilder();
		if (s.startsWith("\u00fe\u00ff")) {
			for (int i = 2; i + 1 < s.length(); i += 2) {
				sb.append((char) (((s.charAt(i) & 0xff) << 8) | (s.charAt(i + 1) & 0xff)));
			}
		} else {
			for (int i = 0; i < s.length(); ++i) {
				sb.append((char) PDFDocEncoding.enc[s.charAt(i) & 0xff]);
			}
		}
		return sb.toString();
	}

	/**
	 * A colour array as a fill (g, rg, k) or stroke (G, RG, K) operator; null for none.
	 */
	private static String colorOp(Object obj, boolean stroke) {
		if (!(obj instanceof PDFArray)) {
			return null;
		}
		double[] c = readNumbers((PDFArray) obj);
		String op;
		if (c.length == 1) {
			op = "g";
		} else if (c.length == 3) {
			op = "rg";
		} else if (c.length == 4) {
			op = "k";
		} else {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.length; ++i) {
			sb.append(fmt((float) c[i])).append(' ');
		}
		sb.append(stroke ? op.toUpperCase(Locale.US) : op);
		return sb.toString();
	}

	/**
	 * A colour array (/C) as RGB components: gray, RGB or CMYK; null for an empty or missing
	 * one.
	 */
	private static double[] readColor(Object obj) {
		if (!(obj instanceof PDFArray)) {
			return null;
		}
		double[] c = readNumbers((PDFArray) obj);
		if (c.length == 1) {
			return new double[] { c[0], c[0], c[0] };
		} else if (c.length == 3) {
			return c;
		} else if (c.length == 4) {
			return new double[] { 1 - Math.min(1, c[0] + c[3]), 1 - Math.min(1, c[1] + c[3]),
					1 - Math.min(1, c[2] + c[3]) };
		}
		return null;
	}

	/**
	 * The numbers of an array; other entries count as 0.
	 */
	private static double[] readNumbers(PDFArray array) {
		double[] v = new double[array.getLength()];
		for (int i = 0; i < v.length; ++i) {
			Object obj = array.get(i);
			v[i] = obj instanceof Number ? ((Number) obj).doubleValue() : 0;
		}
		return v;
	}

	private static int parseBorderStyle(String name) {
		if (name.equals("/D")) {
			return AnnotBorderStyle.borderDashed;
		} else if (name.equals("/B")) {
			return AnnotBorderStyle.borderBeveled;
		} else if (name.equals("/I")) {
			return AnnotBorderStyle.borderInset;
		} else if (name.equals("/U")) {
			return AnnotBorderStyle.borderUnderlined;
		}
		return AnnotBorderStyle.borderSolid;
	}

	/**
	 * A number for a content stream: at most three decimals, no trailing zeros (1.5, 12, -0.25).
	 */
	private static String fmt(float v) {
		if (v == (int) v) {
			return Integer.toString((int) v);
		}
		String s = String.format(Locale.US, "%.3f", v);
		int end = s.length();
		while (s.charAt(end - 1) == '0') {
			--end;
		}
		if (s.charAt(end - 1) == '.') {
			--end;
		}
		s = s.substring(0, end);
		return s.equals("-0") ? "0" : s;
	}
}
