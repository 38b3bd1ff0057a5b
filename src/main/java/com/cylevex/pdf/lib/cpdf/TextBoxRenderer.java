/*
 * Lays out a text-box annotation's contents into one TextObj per line and writes them into a PDF
 * appearance stream. renderTextObjs clears charObjs, splits the contents into runs by script with
 * makeFontSpans, and passes each run to renderTextString, which wraps it inside the text rectangle
 * and grows the annotation's device rectangle downward when auto-resize is allowed. Each placed
 * character becomes a CharObj, linked to its neighbours, which getCharObjRect and getCharObjPos
 * use for caret geometry and hit testing with two caret positions per character. getCharObjs asks
 * the annotation to create its render objects when the list is empty but the contents are not.
 * renderAppearanceStream writes rotation, a clip rectangle and a font, colour, Td and Tj sequence
 * for each TextObj, matching each one to an entry in fonts by FontObj hash code.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cylevex.pdf.lib.blocker.CharObj;
import com.cylevex.pdf.lib.render.FontObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class TextBoxRenderer extends DrawingRenderer {
    /**
     * Script codes that getCharSet assigns to each character, so that makeFontSpans can pick a
     * font resource name and encoding for each run.
     */
    protected static final int CS_NONE = 0;
    protected static final int CS_LATIN = 1;
    protected static final int CS_KOREAN = 2;
    protected static final int CS_JAPANESE = 3;
    protected static final int CS_CJKHAN = 4;
    
    /**
     * One CharObj per laid-out character, in text order; renderTextObjs rebuilds it, and caret
     * position 2*k is before character k and 2*k+1 is after it.
     */
    protected Vector<CharObj> charObjs = new Vector<>();

    /**
     * Fonts picked per script by makeFontSpan and looked up by resource name; renderTextObjsStream
     * finds a TextObj's font here by FontObj hash code.
     */
    protected ArrayList<BaseFont> fonts = new ArrayList<BaseFont>();
    /**
     * Built by setDefaultFont; used for Latin runs, and by getFont while fonts is still empty.
     */
    BaseFont defaultFont;
    
    /**
     * Half-open range [start, end) of the contents that is drawn with one font.
     */
    private class FontSpan {
        BaseFont font;
        int start, end;
        
        FontSpan(BaseFont font, int start, int end) {
            this.font = font;
            this.start = start;
            this.end = end;
        }
    }
    
    TextBoxRenderer(PdfAnnot annot) {
        super(annot);
    }

    /**
     * Builds the default font from the annotation's default font name, its scaled size, text
     * colour and page number; makeFontSpan hands it out for Latin runs.
     */
    void setDefaultFont() {
        PdfTextBoxAnnot annot = (PdfTextBoxAnnot)this.annot;
        defaultFont = BaseFont.getInstance(annot.getDefaultFontName(), getFontSize(), annot.getTextColor().intValue(), annot.getPageNum(), this.annot.annotList.getPdfRender());
    }

    BaseFont addFont(FontObj fontObj) {
        return BaseFont.getInstance(fontObj, annot.annotList.getPdfRender());
    }
    
    ArrayList<BaseFont> getFonts() {
        return fonts;
    }
    
    /**
     * Scales the annotation's font size by 0.24, e.g. a size of 50 gives 12.
     */
    float getFontSize() {
        return (float)0.24 * ((PdfTextBoxAnnot)annot).getFontSize();
    }

    /**
     * Caret height in an empty box and newline caret offsets come from this font.
     */
    BaseFont getFont() {
        if (fonts.isEmpty()) {
            return defaultFont;
        }
        return fonts.get(0);
    }
    
    BaseFont getDefaultFont() {
        return defaultFont;
    }
	
	public XYRect getTextRect() {
		return ((PdfTextBoxAnnot)annot).getTextRect();
	}
	
	/** Returns the caret rectangle for a caret position (two positions per character).
	 * @return Rectangle identifying the character caret position in user space
	 */
	public XYRect getCharObjRect(int charPos) {
		// In case charObjs is empty we must get the vector
		Vector charObjs = getCharObjs();
		if (charObjs.size() == 0) {
			// No characters: place the caret at the aligned start of the text rect
		    XYRect textRect = getTextRect();
		    int x = textRect.x;
		    // Alignment 1 puts the caret at the middle of the text rectangle and 2 at its right
		    // edge; any other value keeps the left edge.
		    if (((PdfTextBoxAnnot)annot).getHorzAlignment() == 1) {
		        x = textRect.x + textRect.width / 2;
            }
            else if (((PdfTextBoxAnnot)annot).getHorzAlignment() == 2) {
                x = textRect.x + textRect.width;
            }
			// The caret is 1 unit wide and as tall as the current font.
			return new XYRect(x, textRect.y, 1, getFont().getFontHeight());
		}
		// Caret position 7, for example, refers to character 3, on its trailing side.
		int charIndex = charPos / 2;
		if (charIndex < charObjs.size()) {
			CharObj charObj = (CharObj)charObjs.elementAt(charIndex);
			TextObj textObj = charObj.textObj;
			int height = textObj.userBBox.height;
			// The trailing position of a newline moves the caret down one line spacing, with x
			// taken from the first CharObj in the list.
			if (charObj.unicodeValue == '\n' && (charPos % 2 != 0)){
				CharObj firstOfLine = (CharObj)charObjs.elementAt(0);
				int yBegin = textObj.userBBox.y + getFont().getLineSpacing(0);
				return new XYRect(firstOfLine.xBegin, yBegin, 1, height);
			}
            // Other positions in range return the character's whole box, whatever their parity;
            // the width includes both end pixels.
            return new XYRect(charObj.xBegin, textObj.userBBox.y,
                    charObj.xEnd - charObj.xBegin + 1, height);
		}
		// A position past the last character gives a caret after that character, or on the next
		// line if it is a newline.
		CharObj charObj = (CharObj)charObjs.elementAt(charObjs.size() - 1);
		TextObj textObj = charObj.textObj;
		int height = textObj.userBBox.height;
		if (charObj.unicodeValue == '\n') {
			CharObj firstOfLine = (CharObj)charObjs.elementAt(0);
			int yBegin = textObj.userBBox.y + getFont().getLineSpacing(0);
			return new XYRect(firstOfLine.xBegin, yBegin, 1, height);
		}
		return new XYRect(charObj.xEnd, textObj.userBBox.y, 1, height);
	}
    
	/**
	 * Maps a point to a caret position by scanning the characters in order and stopping at the
	 * first line that reaches down to y.
	 */
	public int getCharObjPos(int x, int y) {
		// getCharObjs() will NOT return null if an empty Tx was clicked on
		// Otherwise, it will generate the charObjs vector array.
		Vector<CharObj> charObjs = getCharObjs();
		int size = charObjs.size();
		int pos = size*2;
		CharObj prevChar = null;
		// An empty list, or the point (MAX_VALUE, MAX_VALUE), skips the scan and yields size*2,
		// the position after the last character.
		if (size > 0 && (x != Integer.MAX_VALUE || y != Integer.MAX_VALUE)) {
			boolean sameLine = false;
			for (int i = 0; i < size; i++) {
                CharObj charObj = (CharObj)charObjs.elementAt(i);
				// Characters whose bottom lies above y are passed over, so the first one examined
				// is on the line containing y or below it.
				if (y <= charObj.yEnd || sameLine) {
					// A point above the very first character maps to 0; if y is within the
					// previous character's line and that line ends above this one, the point lies
					// past that line's end and the caret goes after the previous character.
					if (y < charObj.yBegin && !sameLine){
						if (prevChar == null)
							return 0;
						if ((y < prevChar.yEnd) && (prevChar.yEnd < charObj.yBegin))
							return (i - 1)*2 + 1;
					}
					// When x is left of this character the caret goes before it, unless the
					// previous character on the same line is nearer; e.g. prev xEnd 100, xBegin
					// 110 and x 103 give 3 < 7, so the caret goes after prev.
					if (x <= charObj.xBegin) {
						pos = i*2;
						if (prevChar != null && prevChar.unicodeValue != '\n')
							if (((x - prevChar.xEnd) < (charObj.xBegin - x)) && y <= prevChar.yEnd)
								pos = (i - 1)*2 + 1;
						break;
					}
					// Inside the character, the nearer half decides the side: xBegin 20, xEnd 30
					// and x 27 give 7 > 3, so the trailing position.
					if (x <= charObj.xEnd) {
						pos = i*2;
						if ((x - charObj.xBegin) > (charObj.xEnd - x))
							pos++;
						break;
					}
					// A point past the end of a line that ends in a newline lands before that
					// newline, at the end of the line.
					if (charObj.unicodeValue == '\n') {
						pos = i*2;
						break;
					}
				}
                prevChar = charObj;
			}
		}
		// A point right of the last line's end, or below every line, keeps the end position
		// size*2.
		return pos;
	}

	/**
	 * Text is laid out before the base call because renderTextString can grow the annotation's
	 * device rectangle, so the base objects are built for the updated size; text objects follow
	 * them in the returned vector.
	 */
	@Override
	public Vector<RenderObj> renderToObjects(XYRect rect, int pageNum, boolean blocked) {
		Vector<TextObj> textObjs = renderTextObjs();
		Vector<RenderObj> v = super.renderToObjects(annot.getDevRect(), pageNum, blocked);
        for (TextObj textObj : textObjs) {
            v.addElement(textObj);
        }
		return v;
	}
	
	// Lays out the annotation's contents into text objects, rebuilding charObjs.
	protected Vector<TextObj> renderTextObjs() {
		// Empty contents return no objects and leave charObjs empty.
		Vector<TextObj> textObjs = new Vector<>();
		charObjs.removeAllElements();
		String text = annot.getContents();
		if (text.length() == 0)
			return textObjs;
		ArrayList<FontSpan> fontSpans = makeFontSpans(text);
		XYRect textRect = getTextRect();
        // The pen position is shared by all runs: renderTextString leaves it where a run ended, so
        // the next run continues on that line.
        PointF pos = new PointF(textRect.x, textRect.y);
        for (FontSpan fontSpan : fontSpans) {
            String substr = text.substring(fontSpan.start, fontSpan.end);
            renderTextString(substr, fontSpan.font, pos, textObjs);
        }
		return textObjs;
	}
	
    /**
     * Text with no Korean, kana or Han characters becomes a single Latin run; otherwise a new run
     * starts wherever the script changes, e.g. "ab" followed by two Hangul syllables gives Latin
     * [0,2) and Korean [2,4).
     */
    protected ArrayList<TextBoxRenderer.FontSpan> makeFontSpans(String text) {
        ArrayList<TextBoxRenderer.FontSpan> fontSpans = new ArrayList<>();
        if (!hasCJKChars(text) && !hasKoreanChars(text) && !hasJapaneseChars(text)) {
            FontSpan fs = makeFontSpan(CS_LATIN, 0, text.length());
            fontSpans.add(fs);
            return fontSpans;
        }
        int cs0 = getCharSet(text, 0);
        int start = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            int cs1 = getCharSet(text, i);
            if (cs1 != cs0) {
                FontSpan fs = makeFontSpan(cs0, start, i);
                fontSpans.add(fs);
                cs0 = cs1;
                start = i;
            }
        }
        FontSpan fs = makeFontSpan(cs0, start, len);
        fontSpans.add(fs);
        return fontSpans;
    }
	
    /**
     * Reuses any font in fonts whose resource name matches the script's name; otherwise it picks
     * one and adds it to fonts, so later runs of the same script share it.
     */
    protected TextBoxRenderer.FontSpan makeFontSpan(int charSet, int start, int end) {
        String fontRsrcName = getFontRsrcName(charSet);
        
        for (BaseFont f : fonts) {
            if (f.getRsrcName().equals(fontRsrcName)) {
                return new TextBoxRenderer.FontSpan(f, start, end);
            }
        }
        
        PdfTextBoxAnnot textBoxAnnot = (PdfTextBoxAnnot)annot;
        BaseFont font;
        if (charSet == CS_LATIN) {
            font = defaultFont;
        }
        else {
            String fontName = "DroidSansFallback";
            // Non-Latin scripts get a fallback font with the CMap encoding for that script.
            font = BaseFont.getInstance(fontName, getFontSize(), textBoxAnnot.getTextColor().intValue(), getFontEncoding(charSet), textBoxAnnot.annotList.getPdfRender());
        }
        fonts.add(font);
        
        return new FontSpan(font, start, end);
    }
    
    /**
     * Korean is tested first, then kana, then Han; every other code point counts as Latin.
     */
    private int getCharSet(String text, int i) {
        int c = text.codePointAt(i);
        if (isKoreanChar(c)) {
            return CS_KOREAN;
        }
        if (isJapaneseChar(c)) {
            return CS_JAPANESE;
        }
        if (isCJKChar(c)) {
            return CS_CJKHAN;
        }
        return CS_LATIN;
    }
    
    /**
     * Japanese and Han share one resource name, so makeFontSpan gives them the same font.
     */
    private String getFontRsrcName(int charSet) {
        if (charSet == CS_LATIN) {
            return "Helv";
        }
        else if (charSet == CS_KOREAN) {
            return "DroidSansFallback-UniKS-UCS2-H";
        }
        else {
            return "DroidSansFallback-UniJIS-UCS2-H";
        }
    }

    private String getFontEncoding(int charSet) {
        if (charSet == CS_KOREAN) {
            return "UniKS-UCS2-H";
        }
        if (charSet == CS_JAPANESE) {
            return "UniJIS-UCS2-H";
        }
        if (charSet == CS_CJKHAN) {
            return "UniJIS-UCS2-H";
        }
        return "WinAnsiEncoding";
    }
	
	/**
	 * Hangul Jamo, Hangul Compatibility Jamo and Hangul Syllables blocks.
	 */
	private boolean isKoreanChar(int c) {
		if (c >= 0x01100 && c <= 0x011ff)
			return true;
		if (c >= 0x03130 && c <= 0x0318f)
			return true;
		if (c >= 0x0AC00 && c <= 0x0D7a3)
			return true;
        return false;
    }
	
	/**
	 * Hiragana and Katakana blocks.
	 */
	private boolean isJapaneseChar(int c) {
		if (c >= 0x03040 && c <= 0x0309f)
			return true;
		if (c >= 0x030a0 && c <= 0x030ff)
			return true;
        return false;
	}
	
	/**
	 * CJK Unified Ideographs block.
	 */
	private boolean isCJKChar(int c) {
		if (c >= 0x04e00 && c <= 0x09fff)
			return true;
        return false;
	}
    
    private boolean hasCJKChars(String text) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            int c = text.codePointAt(i);
            if (isCJKChar(c)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasKoreanChars(String text) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            int c = text.codePointAt(i);
            if (isKoreanChar(c)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean hasJapaneseChars(String text) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            int c = text.codePointAt(i);
            if (isJapaneseChar(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps one run, ending each line after its last space or newline or, with no such break,
     * before the overflowing character; e.g. with rightLimit 100 and glyphs 30 wide from x 0,
     * "abcd" overflows at d (90+30 > 100), so "abc" is emitted and the scan restarts at d on the
     * next line.
     */
    protected void renderTextString(String text, BaseFont font, PointF pos, Vector<TextObj> textObjs) {
        float x = 0;
        float[] jWidths;
        int y = 0;
        int i;
        
        PdfTextBoxAnnot annot = (PdfTextBoxAnnot)this.annot;
        // codes, jWidths and jXOffsets are indexed in step with text, so one code per char of text
        // is expected.
        char[] codes = font.mapToCharCode(text, true);
        int len = codes.length;
        int[] jXOffsets = new int[len];
        XYRect textRect = getTextRect();
        int textColor = annot.getTextColor().intValue();
        
        // When earlier runs already produced objects, a width overflow on this run's first
        // character does not wrap; only a newline does.
        boolean forceNewLine = false;
        if (textObjs.size() > 0) {
            forceNewLine = true;
        }
        
        // The string is laid out in a single pass; needsRenderAgain is never set to true.
        boolean needsRenderAgain = false;
        
        do {
            needsRenderAgain = false;
            
            x = pos.x;
            y = (int)pos.y;
            // yLimit is the bottom of the current line; rightLimit and lowerLimit are the last
            // pixels inside the text rectangle.
            int yLimit = y + font.getFontHeight();
            jWidths = font.getGlyphWidths(codes, 0, len);
            float minWidth = -1;

            int fHeight = font.getFontHeight();
            int fSpacing = font.getLineSpacing(0);
            // Baseline y (top plus ascent), used when glyphs are added to the TextObj.
            int avg = y + font.getAscent();
            int rightLimit = textRect.x + (textRect.width - 1);
            int lowerLimit = textRect.y + (textRect.height - 1);
            int newlineIndex = -1;
            int lastTObjIndex = 0;
            
            // If we generated a height change, the recalculated clip region.
            if (yLimit > lowerLimit && annot.allowAutoResize()) {
                // resizeAnnot returns the new lower limit; e.g. lowerLimit 199 and yLimit 212 grow
                // the device rectangle by 13, and the text rectangle is then read again.
                lowerLimit = resizeAnnot(yLimit, lowerLimit);
                textRect = getTextRect();
            }
            
            XYRect rect = new XYRect((int)x, y, 0, fHeight);
            TextObj textObj = new TextObj(rect, font.getFontObj());
            textObj.color = textColor;
            renderOpacity(textObj);
            textObj.setUserClipBox(textRect);
            
            for (i = 0; i < len; ) {
                boolean replace = false;
                char ch = text.charAt(i);
                float charWidth = jWidths[i];
                // A zero glyph width uses the font's missing width, computed at most once per
                // pass.
                if (charWidth == 0) {
                    if (minWidth == -1) {
                        minWidth = font.getMissingWidth(jWidths);
                    }
                    charWidth = minWidth;
                }
                // Each start x is rounded and recorded before any break decision; characters
                // scanned again after a wrap overwrite it with their position on the new line.
                jXOffsets[i] = (int)(x + 0.5f);
                // A newline always breaks the line, while a space only marks where a later
                // overflow may break; either stays on the line it ends.
                if (ch == '\n') {
                    newlineIndex = i;
                    replace = true;
                }
                else if (ch == ' ') {
                     newlineIndex = i;
                }
                if (x + charWidth > rightLimit) {
                    replace = true;
                }
                if (replace && (!forceNewLine || ch == '\n')) {
                    if (newlineIndex == -1) {
                        // With no break point, the line ends before the current character but
                        // keeps at least one character, so an over-wide glyph still moves the scan
                        // forward.
                        newlineIndex = Math.max(i - 1, lastTObjIndex);
                    }
                    appendToTextObj(text, lastTObjIndex, newlineIndex + 1, font, codes, jWidths, jXOffsets, y, avg, textObj);
                    textObjs.addElement(textObj);
                    x = textRect.x;
                    avg += fSpacing;
                    y += fSpacing;
                    yLimit += fSpacing;
                    
                    // If we generated a text height change, then recalculated to limit of text.
                    if (yLimit > lowerLimit && annot.allowAutoResize()) {
                        lowerLimit = resizeAnnot(yLimit, lowerLimit);
                        textRect = getTextRect();
                    }
                    
                    rect = new XYRect((int)x, y, 0, font.getFontHeight());
                    textObj = new TextObj(rect, font.getFontObj());
                    textObj.color = textColor;
                    textObj.setUserClipBox(textRect);
                    renderOpacity(textObj);
                    // Scanning restarts at the first character after the break, and characters
                    // between the break and i are measured again on the new line.
                    newlineIndex++;
                    lastTObjIndex = newlineIndex;
                    newlineIndex = -1;
                    i = lastTObjIndex;
                }
                else {
                    x += charWidth;
                    i++;
                }
                forceNewLine = false;
            }
            
            // Characters after the last break are drawn on the final line even if it overflows to
            // the right.
            if (lastTObjIndex < len) {
                 // force draw remainder of characters on the line
                if (yLimit > lowerLimit && annot.allowAutoResize()) {
                    lowerLimit = resizeAnnot(yLimit, lowerLimit);
                    textRect = getTextRect();
                    textObj.setUserClipBox(textRect);
                }
                int final_xumOffset = len-1;
                appendToTextObj(text, lastTObjIndex, len, font, codes, jWidths, jXOffsets, y, avg, textObj);
                textObjs.addElement(textObj);
            }
        } while (needsRenderAgain);
        
        // Leaves the pen at the end of the last line for the next run.
        pos.set(x, (float)y);
    }
	
	protected int calcInitialTop(XYRect textRect) {
		return textRect.y; 
	}
	
	/**
	 * Adds characters [i, j) to the TextObj at the baseline and records a CharObj for each with
	 * top yOffset; callers pass j > i since jWidths[j-1] is read.
	 */
	protected void appendToTextObj(String s, int i, int j, BaseFont font, char[] codes, float[] jWidths, int[] jXOffsets, int yOffset, int orgYOffset, TextObj textObj) {
		int height = font.getFontHeight();
        for (int k = i; k < j; k++) {
            char ch = s.charAt(k);
            int width = 0;
            // A newline is drawn as a space and recorded as a zero-width CharObj.
            if (ch == '\n') {
                textObj.addChar(' ', ' ', jXOffsets[k], orgYOffset);
                addChar(ch, jXOffsets[k], yOffset, width, height, codes[k], textObj);
            }
            else {
                textObj.addChar(ch, codes[k], jXOffsets[k], orgYOffset);
                float charWidth = jWidths[k];
                if (charWidth == 0) {
                    charWidth = font.getMissingWidth(jWidths);
                }
                width = (int)(charWidth + 0.5f);
                addChar(ch, jXOffsets[k], yOffset, width, height, codes[k], textObj);
            }
        }
        
        float charWidth = jWidths[j-1];
        if (charWidth == 0) {
            charWidth = font.getMissingWidth(jWidths);
        }
        // Right edge is the last character's start plus its width plus 1; bottom is yOffset plus
        // the font size rounded to the nearest unit.
        textObj.finish(jXOffsets[j-1] + (int)charWidth + 1, yOffset + (int)(font.getSize() + 0.5f));
    }
	
	/**
	 * Grows the device rectangle by the overflow and returns yLimit as the new lower limit.
	 */
	private int resizeAnnot(int yLimit, int curLimit) {
		int bottomOverflow = yLimit - curLimit;
		XYRect devRect = annot.getDevRect();
		devRect.height += bottomOverflow;
		annot.assignDevRect(devRect);
        return yLimit;
	}
	
	/**
	 * Lays out text on demand: an empty list with non-empty contents asks the annotation to create
	 * its render objects, which is expected to fill charObjs.
	 */
	public Vector<CharObj> getCharObjs() {
		if (charObjs.size() == 0 && annot.getContents().length() > 0) {
			annot.createRenderObjs();
			if (charObjs == null) {
				charObjs = new Vector<>();
			}
		}
        return charObjs;
    }
	
    /**
     * The box spans (x, y) to (x+width, y+height); each new CharObj is linked both ways to the
     * previous one and gets the next index.
     */
    private void addChar(char c, int x, int y, int width, int height, char encodedVal, TextObj textObj) {
        CharObj charObj = new CharObj(x, y, x + width, y + height, y + height, c, encodedVal, textObj);
        if (!charObjs.isEmpty()) {
            CharObj lastObj = (CharObj)charObjs.lastElement();
            charObj.prevChar = lastObj;
            if (lastObj != null) {
                lastObj.nextChar = charObj;
                charObj.index = lastObj.index + 1;
            }
        }
        charObjs.add(charObj);
    }
	
    /**
     * Text drawing is bracketed by q and Q so its rotation and clip do not outlast it; BT and ET
     * are written only when there are contents.
     */
    @Override
    protected void renderAppearanceStream(DataOutputStream dos) throws Exception {
        super.renderAppearanceStream(dos);
        dos.writeBytes("q\n");
        renderCTM(dos);
        XYRect userRect = annot.getUserRect();
        // User-rect coordinates are divided by 100, e.g. x 1000 and width 5001 give left 10 and
        // right 60.
        RectF r = new RectF(userRect.x / 100f, userRect.y / 100f, (userRect.x + userRect.width - 1)/100f, (userRect.y + userRect.height - 1)/100f);
        Matrix rotateMatrix = new Matrix();
        // The rectangle is turned back by the annotation's rotation to match the frame set up by
        // renderCTM.
        rotateMatrix.postRotate(-annot.getRotate());
        rotateMatrix.mapRect(r);
        renderClipBox(r, dos);
        dos.writeBytes("0 g\n");
        dos.writeBytes("0 G\n");
        dos.writeBytes("1 w\n");
        if (annot.getContents().length() > 0) {
            dos.writeBytes("BT\n");
            renderTextObjsStream(rotateMatrix, dos);
            dos.writeBytes("ET\n");
        }
        dos.writeBytes("Q\n");
    }

    /**
     * No opacity operators are written for this appearance stream.
     */
    @Override
    protected void renderOpacity(DataOutputStream dos) throws Exception {
    }
		
	/**
	 * Walks the annotation's render objects, writing Tf only when the font changes and a colour
	 * operator only when the colour changes from the last one written.
	 */
	protected void renderTextObjsStream(Matrix rotateMatrix, DataOutputStream dos) throws Exception {
        Vector<RenderObj> vToRender = annot.getRenderObjs();

        int curX = 0;
        int curY = 0;
        
        int pageNum = annot.getPageNum();
        float[] xy = new float[2];
        BaseFont curFont = null;
        int curColor = 0xFF000000;  // Black
        int fontYOffset = 0;
        
        for (RenderObj ro : vToRender) {
            if (ro instanceof TextObj) {
                TextObj textObj = (TextObj)ro;
                // A TextObj is matched to its BaseFont by FontObj hash code; with no match the
                // previously selected font stays in effect.
                int hashCode = textObj.fontObj.hashCode;
                
                for (BaseFont font : fonts) {
                    FontObj fontObj = font.getFontObj();
                    if (fontObj.hashCode != hashCode) {
                        continue;
                    }
                    if (curFont != font) {
                        curFont = font;
                        curFont = renderFont(curFont, dos);
                        fontYOffset = curFont.getAscent();
                    }
                    break;
                }
                
                if (curColor != textObj.getColor()) {
                    curColor = renderTextColor(textObj.getColor(), dos);
                }
                
                int pdfX = textObj.userBBox.x;
                // Moves from the top of the text object to its baseline by the font's ascent
                // before converting to user coordinates.
                int pdfY = textObj.userBBox.y + fontYOffset;
                XYPoint xyPoint = annot.annotList.getPdfRender().cvtDevToScaledUser(pdfX, pdfY, pageNum);
                xy[0] = xyPoint.x;
                xy[1] = xyPoint.y;
                // Rotated coordinates are truncated to ints before the relative offsets are
                // written.
                rotateMatrix.mapPoints(xy);
                
                // Td is relative to the previous text position
                int newX = (int)xy[0];
                int newY = (int)xy[1];
                dos.writeBytes(PdfUtils.intToNumberStr(newX - curX, 4, 100));
                dos.write(' ');
                dos.writeBytes(PdfUtils.intToNumberStr(newY - curY, 4, 100));
                dos.writeBytes(" Td\n");
                
                curX = newX;
                curY = newY;
                
                String renderString = PdfUtils.encodeText(new String(textObj.getStringBuffer()), curFont.getFontObj(), false);
                dos.writeBytes(renderString);
                dos.writeBytes(" Tj\n");
            }
        }
    }

    /**
     * Writes a cm matrix for rotations of 90, 180 and 270 degrees; any other value gives the
     * identity matrix.
     */
    void renderCTM(DataOutputStream dos) throws Exception {
        int rotate = annot.getRotate();
        if (rotate == 90) {
            dos.writeBytes("0 1 -1 0 0 0 cm\n");
        }
        else if (rotate == 180) {
            dos.writeBytes("-1 0 0 -1 0 0 cm\n");
        }
        else if (rotate == 270) {
            dos.writeBytes("0 -1 1 0 0 0 cm\n");
        }
        else {
            dos.writeBytes("1 0 0 1 0 0 cm\n");
        }
    }
    
    /**
     * Insets the rectangle by twice the border width on each side, e.g. border 1 moves left and
     * top by 2 and shrinks width and height by 4.
     */
    void renderClipBox(RectF r, DataOutputStream dos) throws Exception {
        float width = annot.getUserBorderWidth();
        dos.writeBytes(PdfUtils.fltToNumberStr(r.left + width * 2, 4));
        dos.write(' ');
        dos.writeBytes(PdfUtils.fltToNumberStr(r.top + width * 2, 4));
        dos.write(' ');
        dos.writeBytes(PdfUtils.fltToNumberStr(r.width() - width * 4, 4));
        dos.write(' ');
        dos.writeBytes(PdfUtils.fltToNumberStr(r.height() - width * 4, 4));
        dos.writeBytes(" re\n");
        // W with n makes the rectangle the clip path without painting it.
        dos.writeBytes("W\n");
        dos.writeBytes("n\n");
    }

    /**
     * Writes "/name size Tf" with the size to two decimals and returns the font, so the caller can
     * store it as the current font.
     */
    protected BaseFont renderFont(BaseFont font, DataOutputStream dos) throws Exception {
        dos.writeBytes("/");
        dos.writeBytes(font.getRsrcName());
        dos.write(' ');
        dos.writeBytes(PdfUtils.fltToNumberStr(font.getSize(), 2));
        dos.writeBytes(" Tf\n");
        return font;
    }

    /**
     * Returns the colour written, so the caller can skip repeats.
     */
    protected int renderTextColor(int textColor, DataOutputStream dos) throws Exception {
        dos.writeBytes(PdfUtils.renderColorOp(new PdfColor(textColor), false));
        dos.write('\n');
        return textColor;
    }

}
