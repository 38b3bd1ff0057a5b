/*
 * Parses a default appearance string of PDF content operators, keeping the last rg or g color, Tf
 * font name and size, and TL leading found. Operands are popped from the end, so each case reads
 * them in reverse. If parsing throws, setDefaults fills whichever fields are still unset and keeps
 * those already parsed.
 */
package com.cylevex.pdf.lib.cpdf;

class DefaultAppearance {

	private String parsedString;
	private String fontName;
	private PdfColor textColor;
	private Float fontSize;
	private Integer leading;

	String getParsedString() {
		return parsedString;
	}

	String getFontName() {
		return fontName;
	}

	PdfColor getTextColor() {
		return textColor;
	}

	Float getFontSize() {
		return fontSize;
	}

	Integer getLeading() {
		return leading;
	}

	void parse(String pdfStr) {

		parsedString = pdfStr;

		try {
			GraphicsParser parser = new GraphicsParser(pdfStr);

			for (GraphicsCommand currCommand = parser.getNextCommand(); currCommand != null; currCommand = parser.getNextCommand()) {
				String operation = currCommand.getOperation();
				if (operation.equals("rg")) {
					// Popped last first, so blue comes before green and red.
					Object bObj = currCommand.getPrevOperand();
					Object gObj = currCommand.getPrevOperand();
					Object rObj = currCommand.getPrevOperand();

					double r, g, b;
					if (rObj instanceof Integer) {
						r = (Integer) rObj;
					} else {
						r = (Float) rObj;
					}
					if (gObj instanceof Integer) {
						g = (Integer) gObj;
					} else {
						g = (Float) gObj;
					}
					if (bObj instanceof Integer) {
						b = (Integer) bObj;
					} else {
						b = (Float) bObj;
					}

					textColor = new PdfColor(r, g, b);
				} else if (operation.equals("g")) {
					Object grayObj = currCommand.getPrevOperand();

					int gray = 0;

					if (grayObj instanceof Integer) {
						// Gray 0..1 becomes one byte repeated in R, G and B with full alpha: 0.5
						// gives 127, so 0xFF7F7F7F.
						gray = (int) (((Integer) grayObj) * 255f);
					} else {
						gray = (int) (((Float) grayObj) * 255f);
					}

					textColor = new PdfColor(0xFF000000 | (gray << 16) | (gray << 8) | gray);
				} else if (operation.equals("Tf")) {
					Object sizeObj = currCommand.getPrevOperand();

					if (sizeObj instanceof Integer) {
						fontSize = (float) (Integer) sizeObj;
					} else {
						fontSize = (Float) sizeObj;
					}

					String nameStr = (String) currCommand.getPrevOperand();
					// A name without a leading slash is ignored and fontName keeps its earlier
					// value.
					if (nameStr.startsWith("/")) {
						fontName = nameStr.substring(1);
					}
				} else if (operation.equals("TL")) {
					Object obj = currCommand.getPrevOperand();

					if (obj instanceof Integer) {
						// Stored in hundredths: TL 14.5 becomes 1450.
						leading = (int) (((Integer) obj) * 100f);
					} else {
						leading = (int) (((Float) obj) * 100f);
					}
				}
			}

			// Only color gets a default here; font size, name and leading stay null after a clean
			// parse.
			if (textColor == null) {
				textColor = new PdfColor(0xFF000000);
			}

		} catch (Exception e) {
			setDefaults();
		}
	}

	private void setDefaults() {
		if (textColor == null) {
			textColor = new PdfColor(0xFF000000);
		}
		if (fontSize == null || fontSize == 0) {
			fontSize = 12f;
		}
		if (fontName == null) {
			fontName = "Helvetica";
		}
		if (leading == null) {
			leading = 0;
		}
	}

}
