package com.cylevex.pdf.lib.blocker;

import android.graphics.Path;
import android.graphics.Point;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.cylevex.pdf.lib.app.Utils;
import com.cylevex.pdf.lib.cpdf.PdfAnnot;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.Gfx8BitFont;
import com.cylevex.pdf.lib.pdf.GfxFont;
import com.cylevex.pdf.lib.pdf.Link;
import com.cylevex.pdf.lib.pdf.LinkAction;
import com.cylevex.pdf.lib.pdf.LinkGoTo;
import com.cylevex.pdf.lib.pdf.LinkURI;
import com.cylevex.pdf.lib.pdf.Links;
import com.cylevex.pdf.lib.render.FontObj;
import com.cylevex.pdf.lib.render.ImageObj;
import com.cylevex.pdf.lib.render.PDFObserver;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Blocker {

	/**
	 * Only sortBlocks reads this value: it divides it by 10, giving column-detection strips 30
	 * units wide.
	 */
	public final static int RESOLUTION = 300;

	/**
	 * Slack used by findTables: a line touching a table's growing bounding box within 10 units
	 * counts as part of the table.
	 */
	private static final int TABLEPAD = 10;
	/**
	 * Overlap allowed by mergeTextLines when a line starts slightly before another ends, and extra
	 * room findParagraphs adds to a first-word width before it decides a line ended early.
	 */
	private static final int SMALLSPACEPAD = 20;
	/**
	 * Limit used in three places: the maximum thickness of a path that addPath treats as a rule
	 * line, the gap over which rule pieces are joined, and the indent or gap size that
	 * findParagraphs and mergeTextLines treat as wide.
	 */
	private static final int MEDSPACEPAD = 30;

	private static final char BULLET_CHAR = '\u2022';
	/**
	 * IsBulleted checks this code point and the next one, together with the bullet, as leading
	 * list markers.
	 */
	private static final char ENDASH = '\u0096';
	private static final char EMDASH = '\u0097';
	
	/**
	 * Chars inside this inclusive range count as CJK: addTextObj then breaks words around them,
	 * and makeReflowBlocks may split a word after them.
	 */
	private static final char CJK_MIN = '\u3040';
	private static final char CJK_MAX = '\uFA6A';
	
	/**
	 * Static, so it applies to every Blocker at once: makeLinkSpans and addLinksFromPDF return at
	 * once until setLinksEnabled(true) is called.
	 */
	private static boolean bLinksEnabled = false;

	/**
	 * Filled by findTables, makeTextBlockObjs and findGraphics, then reordered by sortBlocks; that
	 * final order defines the char numbering used by every query.
	 */
	Vector<BlockObj> blocks;
	/**
	 * Every PathColl that addPath creates, in creation order; horizontal and vertical rule
	 * collections are also reachable through lineArray.
	 */
	public Vector<PathColl> pathColls;
	Vector<ImageColl> imageColls;
	/**
	 * Stays null until makeReflowBlocks runs, so getReflowBlocks returns null before that.
	 */
	Vector<ReflowBlockObj> reflowBlocks;
	/**
	 * Stays null until makeReflowAnnotationBlocks runs.
	 */
	Vector<ReflowBlockObj> reflowAnnotBlocks;
	/**
	 * Buckets of rule collections: horLines is indexed by the rule's top y, vertLines by its left
	 * x, so addPath only needs to compare a new rule with the last collection in the same row or
	 * column.
	 */
	LineArray lineArray;

	/**
	 * Head and tail of the text line list, kept in creation order through nextTextLine and
	 * prevTextLine; combineTextLines unlinks absorbed lines from it.
	 */
	TextLineObj firstTextLine;
	TextLineObj lastTextLine;
	/**
	 * Where addChar appends the next char; a null curWord means the next visible char starts a new
	 * word.
	 */
	TextLineObj curTextLine;
	WordObj curWord;
	/**
	 * The previous text object, kept so addTextObj can drop a repeat drawn at almost the same
	 * spot.
	 */
	TextObj lastTextObj;

	private CpdfRender pdfRender;
	/**
	 * Page text built by makeCharValArray; makeBlocks caches it, getCharValArray builds it on
	 * first use, and recycleObjs drops it.
	 */
	private String charValArray;
	/**
	 * Parallel to charValArray: entry i is the CharObj whose char is at position i of the text, or
	 * null where the text has a word separator.
	 */
	private Vector<CharObj> charObjArray;
	private Spannable linkSpans;		// includes LinkSpan and URLSpan spans
	/**
	 * Read only by makeReflowBlocks: bNoGraphics leaves image blocks out of the reflow, and
	 * bNoBackgrounds forces white reflow backgrounds.
	 */
	private boolean bNoGraphics;
	private boolean bNoBackgrounds;
	/**
	 * Carries over between addTextObj calls, so a CJK char at the end of one text object still
	 * affects word breaks at the start of the next.
	 */
	private boolean bLastCJKChar;
	/**
	 * Set once any added text has both style bits 0x30 clear; findGraphics then hides large images
	 * that overlap such text.
	 */
	private boolean bHasHiddenText;
	/**
	 * Bumped for every new text line, path collection and image collection, so layers give
	 * creation order; sortBlocks and findBlockBackgrounds rely on it.
	 */
	private int layerCount;
	private int pageWidth;
	private int pageHeight;

	/**
	 * pageWidth and pageHeight must be in the same units as the objects' userBBox values, because
	 * lineArray is sized from them and addPath indexes it by y and x.
	 */
	public Blocker(CpdfRender pdfRender, int pageWidth, int pageHeight) {
		this.pdfRender = pdfRender;
		bNoGraphics = false;
		bNoBackgrounds = false;
		bLastCJKChar = false;
		bHasHiddenText = false;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		// Vectors start at capacity 50 and grow by 50 (5 for images), which suits the usual number
		// of items on a page.
		blocks = new Vector<BlockObj>(50,50);
		pathColls = new Vector<PathColl>(50,50);
		imageColls = new Vector<ImageColl>(5,5);
		lineArray = new LineArray(this.pageWidth, this.pageHeight);
	}

	/**
	 * Releases the block structures, the cached text and the link spans. Once this has run, blocks
	 * and the other vectors are null, so no query that walks blocks may be called again on this
	 * instance.
	 */
	public void recycleObjs() {
		blocks.clear();
		blocks = null;
		pathColls.clear();
		pathColls = null;
		imageColls.clear();
		imageColls = null;
		charValArray = null;
		if (charObjArray != null) {
			charObjArray.clear();
			charObjArray = null;
		}
		if (linkSpans != null) {
			// Each span is detached from linkSpans before the reference is dropped, so the
			// spannable keeps no span objects.
			Object[] spans = linkSpans.getSpans
				(0, linkSpans.length(), Object.class);
			for (int i = 0; i < spans.length; ++i) {
				linkSpans.removeSpan(spans[i]);
				spans[i] = null;
			}
			linkSpans = null;
		}
	}

	/**
	 * The steps must run in this order. Lines are merged and words rejoined first, then
	 * findParagraphs links lines vertically. findTables pulls table lines out of those links
	 * before makeTextBlockObjs turns each remaining paragraph into a block. Backgrounds and
	 * underlines are matched to text and table blocks before findGraphics adds image blocks, and
	 * sorting comes last so the cached text follows reading order. A cancel leaves the work half
	 * done, and charValArray is then only built later, when it is first needed.
	 */
	public void makeBlocks(PDFObserver observer) {
		mergeTextLines(observer);
		fixUpWordsInTextLine();
					
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		findParagraphs();
		
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		findTables();
		
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		makeTextBlockObjs();
		
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		findBlockBackgrounds();
		
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		findUnderlines();
		
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		findGraphics();
		
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		sortBlocks(observer);
		
		if ((observer != null) && observer.pdfCancelled())
			return;
			
		charValArray = getCharValArray();  // save away for future reference
	}
	
	/**
	 * The duplicate test compares only the first char and the four box values, each within 2
	 * units; a text object that passes is dropped whole and does not become lastTextObj.
	 */
	public void addTextObj (TextObj textObj) {
		// skip a text object repeated at (nearly) the same place
		if (lastTextObj != null &&			
			textObj.text[0] == (lastTextObj.text[0]) &&
			Math.abs(textObj.userBBox.y -
				lastTextObj.userBBox.y) <= 2 &&
			Math.abs(textObj.userBBox.x -
				lastTextObj.userBBox.x) <= 2 &&	
			Math.abs(textObj.userBBox.width -
				lastTextObj.userBBox.width) <= 2 &&
			Math.abs(textObj.userBBox.height -
				lastTextObj.userBBox.height) <= 2) {
			return;
		}
		else
			lastTextObj = textObj;

		// chars holds the Unicode text and glyphIndexes the raw codes; pts holds one x,y pair per
		// char, so char j reads pts[2j] and pts[2j+1], with y on the baseline.
		char[] chars = textObj.getStringBuffer();
		char[] glyphIndexes = textObj.getGlyphBuffer();
		int fontSize = textObj.getFontSize();
		// Both style bits 0x30 being clear marks text drawn invisibly; the page flag is never
		// cleared once set.
		if ((textObj.fontObj.style & 0x30) == 0)	// Check if this text is hidden
			bHasHiddenText = true;

		// Taking the shorter length keeps glyph and Unicode arrays in step when one of them is
		// longer.
		int nchars = Math.min(chars.length, glyphIndexes.length);		
		int[] pts = textObj.getXYUserPts();
		GfxFont gfxFont = textObj.fontObj.gfxFont;
		// With a font present exactly one of bCid and bSimple is true; without a font both are
		// false, and the text goes to the generic branch at the end.
		boolean bCid = (gfxFont != null) &&	gfxFont.isCIDFont();
		boolean bSimple = (gfxFont != null) && (!bCid); 
										
		boolean bType3 = (gfxFont != null) && gfxFont.getType() == GfxFont.fontType3;
		double scale = 0;
		if (bType3)  {
			float[] fm = gfxFont.getFontMatrix();
			float[] fb = gfxFont.getFontBBox();
			// Type 3 widths are in glyph space, so they are divided by the font box height times
			// the first matrix entry, with a floor of 1 to avoid dividing by zero or by a tiny
			// value.
			scale = Math.max(Math.abs((fb[3] - fb[1]) * fm[0]), 1.0F);
		}
		
		// Simple and CID fonts in horizontal mode are handled here; everything
		// else, including vertical writing mode, in the else case following.
		if ((bCid || bSimple) && (textObj.wMode == 0)) {
			int wordCount = 0;
			int cjkCount = 0;
			// Width tables exist only for simple 8-bit fonts; CID fonts measure each char from the
			// distance to the next char's point instead.
			int fontWidth[] = null;

			if (bSimple)
				fontWidth = ((Gfx8BitFont)gfxFont).getWidthsArray();
			
			// True if font has a ToUnicode map.
			boolean useUnicode = gfxFont.getToUnicode() != null;
			
			int[] charToGlyph = gfxFont.charToGlyphTable;
			Path[] glyphPaths = gfxFont.glyphPaths;
			
			// set up start point for tracking chars, words, and space.
			int curX;
			// Starting from the current word's end makes the first char's offset the gap from the
			// previous text object, so a string that continues a word without a space joins that
			// word.
			if (curWord != null)
				curX = curWord.xEnd;
			else
				curX = pts[0];
			
			// The first pass fills these two arrays: each char's width and its gap (offset) from
			// the end of the previous char; the second pass then decides word breaks from them.
			int[] letterWidth = new int[nchars];
			int[] totalOffset = new int[nchars];
			
			// A gap of one fifth of the font size starts a new word: with fontSize 50 that is 10
			// units.
			int minSpaceWidth = fontSize/5;
			
			// gap from the previous char that starts a new word
			int threshold = minSpaceWidth;
			int pairCount = 0;
			// Gaps under one eighth of the font size (6 units at size 50) count as tight pairs
			// when the code measures how cramped the string is.
			int pairThresh = fontSize / 8;
			int maxOffset = 0;

			for (int j = 0, l = 0; j < nchars; j++, l+=2) {
				char ch = glyphIndexes[j]; 
				
				int width = 0;
				if (bSimple && ch < 256) {
					if (bType3)
						width = (int)(fontWidth[ch] * fontSize / (scale * 1000));
					else
						width = (fontWidth[ch] * fontSize + 999) / 1000;
				}
				else {
					// With no usable width entry, the width is the distance to the next char's x;
					// the last char extends to the right edge of the text object's box.
					if (j < nchars-1)
						width = pts[l+2] - pts[l];
					else
						width = (int)(textObj.userBBox.x +
							textObj.userBBox.width - pts[l]);
				}
				
				letterWidth[j] = width;		// needed for CJK check
				// The offset can be negative when chars overlap or are kerned; only positive gaps
				// can trigger a word break.
				int off = pts[l] - curX;
				totalOffset[j] = off;
				curX = pts[l] + width;
					
           		// Space and CJK counts use the Unicode text, so they are gathered only when the
           		// font has a ToUnicode map.
           		if (useUnicode)  {
					char ch2 = chars[j]; 
					// Count number of spaces and CJK chars in this string.
					if (chars[j] == ' ')
						wordCount++;
					else if (ch2 >= CJK_MIN && ch2 <= CJK_MAX)
						cjkCount++;
				}
					
				if (off > maxOffset)
					maxOffset = off;
				// The first char is left out because its offset is the gap to the previous text
				// object, not a pair inside this string.
				if (off<pairThresh && j>0)
					pairCount++;
			}
				
			// Average number of chars per word.
			int avgBetweenWordsSize = nchars;
			if (wordCount > 0)
				avgBetweenWordsSize = nchars / wordCount;
			
			// If words are long, and there is not much of a gap for
			// a space or more than 2/3 of the chars follow close in series, 
			// we have really bad spacing -- lower our threshold.
			if ((avgBetweenWordsSize >= 8) &&
				((threshold+1) >= maxOffset || pairCount > ((2*nchars)/3)))
					threshold = fontSize / 7;

			// Break on gaps everywhere unless the string has enough real
			// spaces, or it is all CJK.
			boolean handleSpace;
			// Gap-based breaks inside the string apply when it has no spaces or its words are
			// long, but not when every char is CJK; otherwise only the first char may start a word
			// by gap.
			if ((wordCount == 0 || avgBetweenWordsSize >= 8) && cjkCount < nchars)
				handleSpace = true;
			else
				handleSpace = false;

			boolean newWord = false;

			// Now process the characters.
			char ch, nextCh;
			// Second pass: decide where words break, then hand each char to addChar with its box.
			for (int j = 0, l = 0; j < nchars; j++, l+=2) {
           		if (useUnicode)  {
					// A gap counts only if it reaches the threshold and, unless this is the last
					// char, this gap plus the next one exceed the threshold, so a single stray gap
					// before a tight char does not split a word.
					if ((handleSpace || j == 0) &&
            			totalOffset[j] >= threshold &&
            			(j == nchars-1 || (totalOffset[j+1] + 
            				totalOffset[j] > threshold)))
						newWord = true;
						
					// We need a word break if we have all CJK
					// (prior letter and current is CJK) or a
					// mixture if we started a word with CJK and
					// just finished one.
					if (bLastCJKChar || cjkCount > 0)  {
						ch = chars[j]; 
						// Each CJK char is its own word when the previous char was CJK but wider
						// than fontSize+2, and a switch from non-CJK to CJK always breaks.
						if (ch >= CJK_MIN && ch <= CJK_MAX)  {
							if (!bLastCJKChar)
								newWord = true;
							else if (j == 0 || letterWidth[j-1] > fontSize + 2)
								newWord = true;
							bLastCJKChar = true;
						}
						else {
							// Going from CJK back to a char above '.' in code order starts a new
							// word; space, comma, hyphen, period and the other chars at or below
							// '.' stay attached.
							if (bLastCJKChar && ch > '.')
								newWord = true;
							bLastCJKChar = false;
						}
					}
						
					int width = letterWidth[j];
					// Don't add width to long char if last was CJK and
					// not followed by punctuation
					if (bLastCJKChar && (width > fontSize + 2) && j < nchars-1) {
						nextCh = chars[j+1]; 
						if (nextCh > '.')
							width = fontSize;
					}
						
					// The char box starts one font size above the baseline and is 4/3 of the font
					// size tall, leaving room for descenders.
					addChar((int)pts[l], (int)(pts[l+1]-fontSize),
						width, (4*fontSize)/3, chars[j], glyphIndexes[j],
						textObj, newWord);

					newWord = false;
				}
				else {  // use charToGlyphTable
					// Without ToUnicode, the raw code is mapped to a glyph, and that glyph's
					// outline is loaded on first use.
					int glyphIndex = 0;
					if (charToGlyph != null)  {
						glyphIndex = charToGlyph[glyphIndexes[j]];
						// The check and the load happen under a lock on the font's loaded-flags
						// array, so two threads do not both load the same glyph path.
						synchronized (gfxFont.glyphPathLoaded) {
							if (gfxFont.glyphPathLoaded[glyphIndex] == false)
								gfxFont.loadGlyphPath(glyphIndex);
						}
					}
						
					// A glyph with no outline is treated as a blank: it is not added as a char,
					// and the next visible char starts a new word.
					if (charToGlyph != null && glyphPaths[glyphIndex] == null)
						newWord = true;
					else {
						if (totalOffset[j] >= threshold)
							newWord = true;
						addChar((int)pts[l], (int)(pts[l+1]-fontSize),
							letterWidth[j], (4*fontSize)/3,
							chars[j], glyphIndexes[j], textObj, newWord);

						newWord = false;
					}
				}
			}
		}
		else {
			// In vertical mode every char gets a square-ish box fontSize wide and 4/3 fontSize
			// tall; word breaks then come only from addChar starting new lines or from spaces.
			if (textObj.wMode == 1) // Vertical...
			{
				boolean newWord = false;
				int width = fontSize;
				for (int j = 0; j < nchars; j++) {
					int dx = (int)pts[(j*2)];
					int dy = (int)pts[(j*2)+1];
					addChar(dx, dy-fontSize, width, (fontSize*4)/3, chars[j],
						glyphIndexes[j], textObj, newWord);
				}
			}
			else {
				// The remaining text (no font, or an unknown mode) uses boxes one font size tall
				// with the top two thirds of the size above the baseline, and each width runs to
				// the next char's x.
				if (nchars > 1) {
					for (int j = 0; j < nchars; j++) {
						int dx = (int)pts[(j*2)];
						int dy = (int)pts[(j*2)+1];
						if (j < nchars-1)  {
							addChar(dx, dy-(fontSize*2)/3,
									pts[j*2+2]-pts[j*2],
									fontSize, chars[j],
									glyphIndexes[j], textObj, false);
						}
						else {
							int w = textObj.userBBox.x +
										textObj.userBBox.width - (int)pts[j*2];
							addChar(dx, dy-(fontSize*2)/3,
									w, fontSize, chars[j],
									glyphIndexes[j], textObj, false);
						}
					}
				}
				else if (nchars == 1) {
					// A lone char has no neighbour to measure against, so its width is taken as
					// two thirds of the font size.
					addChar((int)pts[0], (int)pts[1]-(fontSize*2)/3, 
							(fontSize*2)/3, fontSize, chars[0],
							glyphIndexes[0], textObj, false);
				}
			}
		}
	}

	// Pass in single char and the bbox of which it is a rep.
	private void addChar(int curX, int curY, int dx, int dy, char unicodeValue,
							char rawValue, TextObj textObj, boolean newWord) {
		// Picks the line and word for one char and extends their boxes. A space adds nothing; it
		// only ends the current word. A horizontal char opens a new line when its box leaves the
		// current line's vertical band (with 2 units of slack), when the current line is vertical,
		// when it ends left of the last char's start, or when it jumps more than 150 units right
		// onto a different baseline.
		int fontSize = textObj.getFontSize();
		boolean bNewTextLine = false;

		if (unicodeValue != ' ') {
			if (curTextLine == null)
				bNewTextLine = true;
			else if (textObj.wMode == 0)  {
				// For example, with a line spanning y 100 to 140, a char whose top is at 139 is
				// past 138 and opens a new line; a char whose bottom is at 101 is above 102 and
				// does too.
				if (curY > (curTextLine.yEnd - 2) || 
					(curY + dy) < (curTextLine.yBegin + 2))
					bNewTextLine = true;
				else {
		        	if (curTextLine.wMode != 0)  {
		        		bNewTextLine = true;
		        	}
		        	else if (curX + dx < curTextLine.xEnd) {
						if (curX + dx < 
							curTextLine.lastWord.lastChar.xBegin)
							bNewTextLine = true;
		        	}
					else if ((curX > (curTextLine.xEnd + 150)) &&
							  (textObj.getXYUserPts()[1] != curTextLine.baseline)) {
						bNewTextLine = true;
					}
				}
			}
			else {
				// Vertical lines use the same test with the axes swapped: the char must stay
				// inside the line's x band, and a char ending above the last char's top starts a
				// new column line.
				if (curX > (curTextLine.xEnd - 2) ||
					(curX + dx) < (curTextLine.xBegin + 2))
					bNewTextLine = true;
				else {
					if (curTextLine.wMode != 1)  {
						bNewTextLine = true;
					}
					else {
						if ((curY+dy) < curTextLine.yEnd && 
							(curY+dy) < curTextLine.lastWord.lastChar.yBegin)
							bNewTextLine = true;
					}
				}
			}

			if (bNewTextLine) {
				// The new line's baseline comes from the text object's first point, not from this
				// char.
				int baseLine = textObj.getXYUserPts()[1];
				curTextLine = new TextLineObj(curX, curY,
						curX + dx, curY + dy, baseLine,
						layerCount++, fontSize, textObj.direction,
						textObj.wMode);
				addTextLine(curTextLine);
				// Clearing curWord forces the next step to open a word, so a line never starts
				// without one; later passes rely on every line having a first word.
				curWord = null;
			}

			if (curWord == null || newWord) {
				curWord = new WordObj(curX, curY,
						curX + dx, curY + dy, curY + dy, fontSize);
				curTextLine.AddWord(curWord);
			}

			CharObj charObj = new CharObj(curX, curY, curX + dx,
				curY + dy, curY+dy,  unicodeValue,
				rawValue, textObj);
			curWord.AddChar(charObj);
			
			// Extend curTextLine to include dx and dy
			if (textObj.wMode == 0) {
				// Horizontal lines grow only to the right and in height; vertical lines grow
				// downward and in width.
				curTextLine.xEnd = curWord.xEnd;
				curTextLine.yBegin = Math.min(curTextLine.yBegin,
					curWord.yBegin);
				curTextLine.yEnd = Math.max(curTextLine.yEnd, curWord.yEnd);
			}
			else {
				curTextLine.yEnd = curWord.yEnd;
				curTextLine.xBegin = Math.min(curTextLine.xBegin,
					curWord.xBegin);
				curTextLine.xEnd = Math.max(curTextLine.xEnd, curWord.xEnd);
			}
		}
		else {	// a space ends the current word
			curWord = null;
		}
	}

	public void addPath(PathObj pathObj) {
		// A shape is a rule when its thickness is at most 34 percent of its length: 300 by 6 gives
		// 6*100/300 = 2 and counts as horizontal, while a 20 by 20 square gives 100 and counts as
		// neither.
		final int LINEFILL = 34;

		boolean bHorLine;
		boolean bVertLine;
		PathColl pathColl;

		// Skip paths that belong to a group.
		if (pathObj.getGroupNum() != 0)
			return;

		// take care of rectangles with 0 width or height line objs
		int w = pathObj.userBBox.width;
		// Zero or negative sizes are raised to 1 so the ratios below never divide by zero.
		if (w <= 0)
			w = 1;
		int h = pathObj.userBBox.height;
		if (h <= 0)
			h = 1;

		int x = pathObj.userBBox.x;
		int y = pathObj.userBBox.y;

		// A rule must also lie inside the page, because its y or x is used directly as an index
		// into lineArray.
		bHorLine = (h < MEDSPACEPAD) && (h*100/w <= LINEFILL) &&
			(y >= 0) && (y < pageHeight);
		bVertLine = (w < MEDSPACEPAD) && (w*100/h <= LINEFILL) &&
			(x >= 0) && (x < pageWidth);

		// Check last item in line for a good match.  If not, just
		// stick on the end.
		if (bHorLine) {
			// Only the last collection in the row is tried. It absorbs the new piece when the two
			// overlap or the gap between them is within 30 units: a collection from 100 to 400
			// takes a piece at x 420 width 100 and grows to 520.
			if (lineArray.horLines[y] != null) {
				PathColl pathColl2 = (PathColl)lineArray.horLines[y].lastElement();
				if ((pathColl2.xEnd + MEDSPACEPAD) >= x &&
					 ((pathColl2.xBegin - MEDSPACEPAD) < (x+w))) {
					if (x < pathColl2.xBegin)
						pathColl2.xBegin = x;
					if ((x+w) > pathColl2.xEnd)
						pathColl2.xEnd = x + w;
					pathColl2.pathObjs.addElement(pathObj);
				}
				else {
					pathColl = new PathColl(pathObj, bHorLine, bVertLine,
						layerCount++);
					pathColls.addElement(pathColl);
					lineArray.horLines[y].addElement(pathColl);
				}
			}
			else {
				pathColl = new PathColl(pathObj, bHorLine, bVertLine,
						layerCount++);
				pathColls.addElement(pathColl);
				lineArray.horLines[y] = new Vector<PathColl>(5,5);
				lineArray.horLines[y].addElement(pathColl);
			}
		}
		else if (bVertLine) {
			if (lineArray.vertLines[x] != null) {
				PathColl pathColl2 = (PathColl)lineArray.vertLines[x].lastElement();
				if ((pathColl2.yEnd + MEDSPACEPAD) >= y &&
					 ((pathColl2.yBegin - MEDSPACEPAD) < (y+h))) {
					if (y < pathColl2.yBegin)
						pathColl2.yBegin = y;
					if ((y+h) > pathColl2.yEnd)
						pathColl2.yEnd = y + h;
					pathColl2.pathObjs.addElement(pathObj);
				}
				else {
					pathColl = new PathColl(pathObj, bHorLine, bVertLine,
						layerCount++);
					pathColls.addElement(pathColl);
					lineArray.vertLines[x].addElement(pathColl);
				}
			}
			else {
				pathColl = new PathColl(pathObj, bHorLine, bVertLine,
					layerCount++);
				pathColls.addElement(pathColl);
				lineArray.vertLines[x] = new Vector<PathColl>(5,5);
				lineArray.vertLines[x].addElement(pathColl);
			}
		}
		else {
			// Fills, curves and other non-rule shapes each get their own collection and are never
			// joined.
			pathColl = new PathColl(pathObj, bHorLine, bVertLine,
				layerCount++);
			pathColls.addElement(pathColl);
		}
	}

	/**
	 * Joins an image into the most recent image collection when their overlap area is between half
	 * and one and a half times that collection's area; otherwise it starts a new collection with
	 * the next layer number.
	 */
	public void addImage(ImageObj imageObj) {
		ImageColl curImageColl = null;
		boolean bAddCurImageColl = false;
		XYRect rect;

		if (imageColls.size() > 0) {
			curImageColl = imageColls.lastElement();

			rect = imageObj.userBBox;

			if (rect.x < curImageColl.xEnd && rect.y < curImageColl.yEnd && 
				rect.x + rect.width > curImageColl.xBegin &&
				rect.y + rect.height > curImageColl.yBegin) {
				int intersectx1 = Math.max(rect.x, curImageColl.xBegin);
				int intersecty1 = Math.max(rect.y, curImageColl.yBegin);

				int x2 = Math.min(rect.x + rect.width, curImageColl.xEnd);
				int y2 = Math.min(rect.y + rect.height, curImageColl.yEnd);

				// if intersection area is close to the curImageColl area,
				// add it in.  otherwise, make a new ImageColl.
				int intersectArea = (x2 - intersectx1) * (y2 - intersecty1);

				// The area check guards the division below against zero-area collections.
				if (curImageColl.area > 0) {
					float ratio = (float) intersectArea/curImageColl.area;
					if (ratio > 0.5f && ratio < 1.5)
						bAddCurImageColl = true;
				}
			}
		}

		if (bAddCurImageColl) {
			XYRect rect2 = imageObj.userBBox;
			curImageColl.imageObjs.addElement(imageObj);
			// The collection's box becomes the union of its box and the new image's box.
			curImageColl.xBegin = Math.min(rect2.x, curImageColl.xBegin);
			curImageColl.yBegin = Math.min(rect2.y, curImageColl.yBegin);
			curImageColl.xEnd = Math.max(rect2.x + rect2.width, curImageColl.xEnd);
			curImageColl.yEnd = Math.max(rect2.y + rect2.height, curImageColl.yEnd);
		}
		else {
			curImageColl = new ImageColl(imageObj, layerCount++);
			imageColls.addElement(curImageColl);
		}
	}
	
	///////////////////////// private functions ///////////////////////
	
	private void addTextLine(TextLineObj textLine) {
		// Appends the line at the tail of the list, which keeps the list in creation order.
		if (firstTextLine == null) {
			firstTextLine = textLine;
			lastTextLine = textLine;
		}
		else {
			lastTextLine.nextTextLine = textLine;
			textLine.prevTextLine = lastTextLine;
			lastTextLine = textLine;
		}
	}

	/**
	 * For each horizontal line, finds the unmerged line that overlaps it vertically and starts
	 * closest after its end, merges it in, and then retests the same line so a run of fragments
	 * becomes one line. Every pass scans the whole list, so the cost grows with the square of the
	 * line count.
	 */
	private void mergeTextLines(PDFObserver observer) {
		// The observer is polled every 20 processed lines; vertical lines are skipped and do not
		// count toward that number.
		final int CHECK_CANCEL_COUNT = 20;	// Check for cancel every n lines
		int count = 0;
		
		TextLineObj curLine = firstTextLine;

		while (curLine != null) {
			TextLineObj textLine;
			TextLineObj minTextLine = null;
			boolean bCombine = false;

			if (curLine.wMode != 0)
				curLine = curLine.nextTextLine;
			else {
				// The first candidate is always accepted whatever its gap; minPad then keeps the
				// smallest gap seen.
				int minPad = curLine.fontSize+1;
				int linePad = curLine.fontSize;
				textLine = firstTextLine;
				minTextLine = null;

				while (textLine != null) {
					if (curLine != textLine) {
						bCombine = false;

						// add more text to curLine -- but watch for
						// superscripts and other false positives

						if ((textLine.yBegin <= curLine.yEnd) &&
							(textLine.yEnd >= curLine.yBegin))
							bCombine = true;
						else
							bCombine = false;

						if (bCombine) {
							// A candidate may start at most 20 units before this line ends: with
							// xEnd 500, one starting at 470 is rejected and one at 485 is allowed.
							if (textLine.xBegin < (curLine.xEnd - SMALLSPACEPAD))
								bCombine = false;
						}
						else
							bCombine = false;

						if (bCombine) {
							// A candidate may start at most one font size past this line's end: at
							// fontSize 40 and xEnd 500, a start at 545 is too far.
							if ((textLine.xBegin - curLine.xEnd) > linePad)
								bCombine = false;
						}
						else
							bCombine = false;
					}
					else
						bCombine = false;

					if (bCombine) {
						int pad = textLine.xBegin - curLine.xEnd;
						if (minTextLine == null || pad < minPad) {
							minTextLine = textLine;
							minPad = pad;
						}
					}

					textLine = textLine.nextTextLine;
				}

				// Don't combine across a wide gap when the next line
				// is closer in layer order than the candidate.
				if (minTextLine != null) {
					bCombine = true;
					// For a gap of 30 or more, the candidate is dropped if it is further from this
					// line in layer order than the next line in the list is, and it is not that
					// next line.
					if (minPad >= MEDSPACEPAD && curLine.nextTextLine != null) {
						int dif = Math.abs(curLine.nextTextLine.layer - curLine.layer);
						boolean bFarther = Math.abs(minTextLine.layer -
							curLine.layer) > dif;
						if (curLine.nextTextLine != minTextLine && bFarther)
							bCombine = false;
					}
				}
				else
					bCombine = false;

				// After a merge curLine does not advance, so the next pass looks for the following
				// fragment of the same line.
				if (bCombine && minTextLine.wMode == 0)
					combineTextLines(curLine, minTextLine);
				else
					curLine = curLine.nextTextLine;
   				
   				// Check for cancellation
				if (++count == CHECK_CANCEL_COUNT) {
					count = 0;
					if ((observer != null) && observer.pdfCancelled())
						break;
				}
			}
		}
	}

	/**
	 * Joins neighbouring words in a line when the gap between them is at most one seventh of the
	 * font size and their baselines and sizes differ by no more than that, for example 6 units at
	 * size 42. After a join the loop stays on the same word to test the word that now follows it.
	 * It relies on every line having at least one word, which addChar ensures.
	 */
	private void fixUpWordsInTextLine() {
		// check for words that have another word with such small
		// spaces between words that probably are res issue and
		// should be all one word.

		TextLineObj curLine = firstTextLine;

		while (curLine != null) {
			WordObj curWord = curLine.firstWord;
			while (curWord.nextWord != null) {
				WordObj nextWord = curWord.nextWord;

				int wdPad = curWord.fontSize/7;
				if (nextWord.xBegin - curWord.xEnd <= wdPad) {
					int basePad = Math.abs(curWord.baseline -
						nextWord.baseline);
					int fontdif = Math.abs(curWord.fontSize -
						nextWord.fontSize);

					if (basePad <= wdPad && fontdif <= wdPad) {
						curWord.xEnd = nextWord.xEnd;
						curWord.yBegin = Math.min(curWord.yBegin,
							nextWord.yBegin);
						curWord.yEnd = Math.max(curWord.yEnd,
							nextWord.yEnd);
						curWord.lastChar.nextChar = nextWord.firstChar;
						nextWord.firstChar.prevChar = curWord.lastChar;
						curWord.lastChar = nextWord.lastChar;
						curWord.nextWord = nextWord.nextWord;
						if (curWord.nextWord != null)
							curWord.nextWord.prevWord = curWord;
						else
							curLine.lastWord = curWord;
					}
					else
						curWord = nextWord;
				}
				else
					curWord = nextWord;
			}
			curLine = curLine.nextTextLine;
		}
	}

	private void combineTextLines(TextLineObj curLine,
		TextLineObj pixel) {
		
		// The line named pixel is absorbed into curLine: the boxes are unioned and pixel's words
		// are appended after curLine's last word.
		curLine.xBegin = Math.min(curLine.xBegin, pixel.xBegin);
		curLine.yBegin = Math.min(curLine.yBegin, pixel.yBegin);
		curLine.xEnd = Math.max(curLine.xEnd, pixel.xEnd);
		curLine.yEnd = Math.max(curLine.yEnd, pixel.yEnd);
		curLine.lastWord.nextWord = pixel.firstWord;
		pixel.firstWord.prevWord = curLine.lastWord;
		curLine.lastWord = pixel.lastWord;
		
		// pixel is also unlinked from the line list. If it was the head, curLine must come later
		// in the list, so pixel.nextTextLine is never null in that branch.
		if (pixel.prevTextLine != null)  {
			pixel.prevTextLine.nextTextLine = pixel.nextTextLine;
			if (pixel.nextTextLine != null)
				pixel.nextTextLine.prevTextLine = pixel.prevTextLine;
		}
		else {
			firstTextLine = pixel.nextTextLine;
			pixel.nextTextLine.prevTextLine = null;
		}

		// Zeroing the box keeps the absorbed line from overlapping anything if it is reached
		// again.
		pixel.xBegin = 0;
		pixel.yBegin = 0;
		pixel.xEnd = 0;
		pixel.yEnd = 0;
	}

	/**
	 * Links each line to the line above and below it in the same paragraph, in stages. It first
	 * finds the nearest overlapping neighbour within 100 units on each side and keeps only links
	 * that point back at each other. Then it drops the longer side when the gap above and the gap
	 * below differ by more than a quarter, and it cuts a link above each bulleted line. Last, it
	 * splits each paragraph where the left and right edges show a break.
	 */
	private void findParagraphs() {
		int COLPAD = 100;
		
		///////////////// try to find line above and line below //////////////////////////
					
		// need to refind line above below since we combined text lines in last step.
		TextLineObj curLine = firstTextLine;

		while (curLine != null) 
		{
			TextLineObj aboveLine = null;
			TextLineObj belowLine = null;

			int yPad1 = COLPAD+1;
			int yPad2 = COLPAD+1;

			TextLineObj textLine = firstTextLine;

			if (curLine.wMode == 0)
			{
				while (textLine != null) 
				{
					// Horizontal lines must overlap in x; the nearest one whose top is above
					// becomes the candidate above, and the nearest one with the same or a lower
					// top becomes the candidate below.
					if (curLine != textLine) 
					{
						if ((textLine.xBegin < curLine.xEnd) && (textLine.xEnd > curLine.xBegin)) 
						{
							if (textLine.yBegin < curLine.yBegin)
							{
								int dis = curLine.yBegin - textLine.yBegin;

								if (dis < yPad1 && textLine.wMode == 0) 
								{
									yPad1 = dis;
									aboveLine = textLine;
								}
                   			}
							else 
							{
								int dis = textLine.yBegin - curLine.yBegin;

								if (dis < yPad2 && textLine.wMode == 0) 
								{
									yPad2 = dis;
									belowLine = textLine;
								}
							}
						}
					}

					textLine = textLine.nextTextLine;
				}
			}
			else
			{
				while (textLine != null) 
				{
					if (curLine != textLine) 
					{
						// Vertical lines must overlap in y. A line to the right counts as above
						// and one to the left counts as below, which matches columns read from
						// right to left.
						if ((textLine.yBegin < curLine.yEnd) && (textLine.yEnd > curLine.yBegin)) 
						{
							if (textLine.xBegin > curLine.xBegin)
							{
								int dis = textLine.xBegin - curLine.xBegin;

								if (dis < yPad1 && textLine.wMode == 1) 
								{
									yPad1 = dis;
									aboveLine = textLine;
								}
                   			}
							else 
							{
								int dis = curLine.xBegin - textLine.xBegin ;

								if (dis < yPad2 && textLine.wMode == 1) 
								{
									yPad2 = dis;
									belowLine = textLine;
								}
							}
						}
					}

					textLine = textLine.nextTextLine;
				}
			}


			curLine.aboveTextLine = aboveLine;
			curLine.belowTextLine = belowLine;

			curLine = curLine.nextTextLine;
		}

		// keep only links that point back at each other
		curLine = firstTextLine;

		// A link survives only if the other line chose this line too, so each above and below pair
		// is mutual.
		while (curLine != null) {
			if (curLine.aboveTextLine != null) {
				if (curLine.aboveTextLine.belowTextLine != curLine) {
					curLine.aboveTextLine = null;
				}
			}
			if (curLine.belowTextLine != null) {
				if (curLine.belowTextLine.aboveTextLine != curLine) {
					curLine.belowTextLine = null;
				}
			}
			
			curLine = curLine.nextTextLine;
		}

		// eliminate any ties between above and below that are imbalanced.
		
		curLine = firstTextLine;

		while (curLine != null) {
			
			TextLineObj posU = curLine.aboveTextLine;
			TextLineObj posL = curLine.belowTextLine;
			
			if (posU != null && posL != null) {
				int difU = 0;
				int difL = 0;
				
				if (curLine.wMode == 0)
				{
					difU = curLine.yBegin - posU.yBegin;
					difL = posL.yBegin - curLine.yBegin;
				}
				else
				{
					difU = posU.xBegin - curLine.xBegin;
					difL = curLine.xBegin - posL.xBegin;
				}
				
				// The longer gap loses when it exceeds the shorter by more than a quarter: difU 60
				// against difL 40 is more than 50, so the link above is cut. Both checks cannot
				// fire for the same line.
				if (difU > (difL+difL/4)) {
					posU.belowTextLine = null;
					curLine.aboveTextLine = null;
				}
				if (difL > (difU+difU/4)) {
					posL.aboveTextLine = null;
					curLine.belowTextLine = null;
				}
			}
			
			curLine = curLine.nextTextLine;
		}

		// A bulleted line starts a new paragraph.
		
		curLine = firstTextLine;

		while (curLine != null) 
		{
			TextLineObj prevLine = curLine.aboveTextLine;
			// A line whose first word looks like a list marker starts its own paragraph.
			if (prevLine != null && IsBulleted(curLine)) {
				prevLine.belowTextLine = null;
				curLine.aboveTextLine = null;
			}
			curLine = curLine.nextTextLine;
		}

		// For each paragraph top, split off lines whose left and right
		// spacing doesn't fit the rest of the paragraph.

		TextLineObj textLine;
		curLine = firstTextLine;

		while (curLine != null) {
			boolean bRedo = true;
			
			while (bRedo) {
				bRedo = false;
			
				// Only paragraph tops with at least one line below are examined; for any other
				// line, continue leaves the loop because bRedo is already false.
				if (curLine.aboveTextLine != null || curLine.belowTextLine == null) {
					continue;
				}
				
				if (curLine.wMode == 0)
				{
					Vector<LineMergeInfo> lineMergeInfo = new Vector<LineMergeInfo>(30, 20);
					int xMin = pageWidth;
					int xMax = 0;
					int iMergeIdx = 0;
					
					// make a list of the text lines
			
					for (textLine = curLine; textLine != null;
										textLine = textLine.belowTextLine)	{				

						LineMergeInfo CurLineInfo = new LineMergeInfo();
						CurLineInfo.textLine = textLine;
		
						if (textLine.xBegin < xMin)
							xMin = textLine.xBegin;
		
						if (textLine.xEnd > xMax)
							xMax = textLine.xEnd;
				
						// Width of the first word: if that word would have fit at the end of the
						// previous line, the previous line probably ended a paragraph.
						CurLineInfo.LeftWordWidth = textLine.firstWord.xEnd - textLine.firstWord.xBegin;
				
						if (textLine.aboveTextLine != null)
						{
							// Positive values mean this line starts further right (is indented)
							// than the neighbour, or ends further left than it.
							CurLineInfo.SpaceAtLeftFromAboveLine = textLine.xBegin - textLine.aboveTextLine.xBegin;
							CurLineInfo.SpaceAtRightFromAboveLine = textLine.aboveTextLine.xEnd - textLine.xEnd;
						}

						if (textLine.belowTextLine != null)
						{
							CurLineInfo.SpaceAtLeftFromBelowLine = textLine.xBegin - textLine.belowTextLine.xBegin;
							CurLineInfo.SpaceAtRightFromBelowLine = textLine.belowTextLine.xEnd - textLine.xEnd;
						}
				
						lineMergeInfo.addElement(CurLineInfo);
						iMergeIdx++;
					}
			
					// 2) now go through and add distance from xMin and xMax to each line
			
					for (int iIdx = 0; iIdx < iMergeIdx; iIdx++) {
						LineMergeInfo CurInfo = lineMergeInfo.elementAt(iIdx);
			
						CurInfo.SpaceAtLeftFromMaxLine = CurInfo.textLine.xBegin - xMin;
						CurInfo.SpaceAtRightFromMaxLine = xMax - CurInfo.textLine.xEnd;
					}
				
					// 3) look at transitions in spacing from line to line
				
					for (int iIdx = 1; iIdx < iMergeIdx; iIdx++) {
						boolean bRemove = false;
						LineMergeInfo PrevInfo = lineMergeInfo.elementAt(iIdx-1);
						LineMergeInfo CurInfo = lineMergeInfo.elementAt(iIdx);

						// For the top line only the gap to the line below applies, because it has
						// no line above and that field stays 0; a later line uses the smaller of
						// its two gaps.
						int iMinSpaceRightFromAboveBelow = Math.min(PrevInfo.SpaceAtRightFromAboveLine,
														PrevInfo.SpaceAtRightFromBelowLine);
			
						// For example, if the previous line ends 200 units short of its neighbour
						// and the current line's first word is 120 wide, then 200 > 140 and the
						// two are unlinked.
						if (iIdx == 1 && (PrevInfo.SpaceAtRightFromBelowLine > 
													(CurInfo.LeftWordWidth + SMALLSPACEPAD)))
							bRemove = true;
						else if (iIdx > 1 && (iMinSpaceRightFromAboveBelow > 
													(CurInfo.LeftWordWidth + SMALLSPACEPAD)))
							bRemove = true;
						else if (CurInfo.SpaceAtLeftFromAboveLine > MEDSPACEPAD &&
									 CurInfo.SpaceAtLeftFromBelowLine > MEDSPACEPAD)
							bRemove = true;
				
						// unlink the two lines
			
						if (bRemove)
						{
							// After a cut the paragraph is rebuilt from the same top, because the
							// link list has changed.
							bRedo = true;
				
							CurInfo.textLine.aboveTextLine = null;
							PrevInfo.textLine.belowTextLine = null;
						}	
					}
				}
				else
				{
					// The vertical case repeats the same rules on the y axis, and the first word's
					// width becomes the height of its first char.
					Vector<LineMergeInfo> lineMergeInfo = new Vector<LineMergeInfo>(30, 20);
					int yMin = pageHeight;
					int yMax = 0;
					int iMergeIdx = 0;
					
					// make a list of the text lines
			
					for (textLine = curLine; textLine != null;
										textLine = textLine.belowTextLine)	{				

						LineMergeInfo CurLineInfo = new LineMergeInfo();
						CurLineInfo.textLine = textLine;
		
						if (textLine.yBegin < yMin)
							yMin = textLine.yBegin;
		
						if (textLine.yEnd > yMax)
							yMax = textLine.yEnd;
				
						CurLineInfo.LeftWordWidth = 
							textLine.firstWord.firstChar.yEnd -
								textLine.firstWord.firstChar.yBegin;
				
						if (textLine.aboveTextLine != null)
						{
							CurLineInfo.SpaceAtLeftFromAboveLine = textLine.yBegin - textLine.aboveTextLine.yBegin;
							CurLineInfo.SpaceAtRightFromAboveLine = textLine.aboveTextLine.yEnd - textLine.yEnd;
						}

						if (textLine.belowTextLine != null)
						{
							CurLineInfo.SpaceAtLeftFromBelowLine = textLine.yBegin - textLine.belowTextLine.yBegin;
							CurLineInfo.SpaceAtRightFromBelowLine = textLine.belowTextLine.yEnd - textLine.yEnd;
						}
				
						lineMergeInfo.addElement(CurLineInfo);
						iMergeIdx++;
					}
			
					// 2) now go through and add distance from yMin and yMax to each line
			
					for (int iIdx = 0; iIdx < iMergeIdx; iIdx++) {
						LineMergeInfo CurInfo = lineMergeInfo.elementAt(iIdx);
			
						CurInfo.SpaceAtLeftFromMaxLine = CurInfo.textLine.yBegin - yMin;
						CurInfo.SpaceAtRightFromMaxLine = yMax - CurInfo.textLine.yEnd;
					}
				
					// 3) look at transitions in spacing from line to line
				
					for (int iIdx = 1; iIdx < iMergeIdx; iIdx++) {
						boolean bRemove = false;
						LineMergeInfo PrevInfo = lineMergeInfo.elementAt(iIdx-1);
						LineMergeInfo CurInfo = lineMergeInfo.elementAt(iIdx);

						int iMinSpaceRightFromAboveBelow = Math.min(PrevInfo.SpaceAtRightFromAboveLine,
														PrevInfo.SpaceAtRightFromBelowLine);
			
						if (iIdx == 1 && (PrevInfo.SpaceAtRightFromBelowLine > 
													(CurInfo.LeftWordWidth + SMALLSPACEPAD)))
							bRemove = true;
						else if (iIdx > 1 && (iMinSpaceRightFromAboveBelow > 
													(CurInfo.LeftWordWidth + SMALLSPACEPAD)))
							bRemove = true;
						else if (CurInfo.SpaceAtLeftFromAboveLine > MEDSPACEPAD &&
									 CurInfo.SpaceAtLeftFromBelowLine > MEDSPACEPAD)
							bRemove = true;
				
						// unlink the two lines
			
						if (bRemove)
						{
							bRedo = true;
				
							CurInfo.textLine.aboveTextLine = null;
							PrevInfo.textLine.belowTextLine = null;
						}	
					}
				}
			}
			
			curLine = curLine.nextTextLine;
		}
	}
	
	/**
	 * Makes one text block, type 1, for each paragraph top that findTables did not claim, adding
	 * that line and every line reached through belowTextLine. Type 2 blocks come from findGraphics
	 * and type 3 from findTables. The block is created with the top line's box.
	 */
	public void makeTextBlockObjs() 
	{
		// Search for top and add more below as appropriate.
		TextLineObj curtx, tx;
		curtx = firstTextLine;

		while (curtx != null) 
		{
			if (curtx.aboveTextLine == null && !curtx.bInBlock)
			{
				BlockObj blk = new BlockObj(curtx.xBegin, curtx.yBegin, 
					curtx.xEnd, curtx.yEnd, curtx.layer, -1, 1, 
							curtx.direction, curtx.wMode);
				addBlock(blk);
				for (tx = curtx; tx != null; tx = tx.belowTextLine)	
					blk.AddTextLine(tx);
			}

			curtx = curtx.nextTextLine;
		}
	}
	
	private void addBlock(BlockObj block) {
		blocks.addElement(block);
	}

	////////////////////////  public //////////////////


	public Vector<BlockObj> getBlocks() {
		return blocks;
	}

	public Vector<ReflowBlockObj> getReflowBlocks() {
		return reflowBlocks;
	}

	public Vector<ReflowBlockObj> getReflowAnnotationBlocks() {
		return reflowAnnotBlocks;
	}

	/**
	 * Returns the first block in reading order whose interior strictly contains the point; text,
	 * image and table blocks are tested, using reflow bounds when bReflow is set, and those bounds
	 * are only filled after makeReflowBlocks.
	 */
	public BlockObj getBlockObjFromPoint(Point pt, boolean bReflow) {
		BlockObj blockObj;

		for (Enumeration<BlockObj> e = blocks.elements(); e.hasMoreElements(); ) {
			blockObj = e.nextElement();
	
			if (blockObj.type == 1 ||
				blockObj.type == 2 ||
				blockObj.type == 3) 
			{
				if (bReflow) {
					if (pt.x > blockObj.reflowXBegin && pt.y > blockObj.reflowYBegin &&
						pt.x < blockObj.reflowXEnd && pt.y < blockObj.reflowYEnd) {
						return blockObj;
					}
				}
				else {
					if (pt.x > blockObj.xBegin && pt.y > blockObj.yBegin &&
						pt.x < blockObj.xEnd && pt.y < blockObj.yEnd) {
						return blockObj;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Same search limited to image blocks (type 2).
	 */
	public BlockObj getImageBlockObjFromPoint(Point pt, boolean bReflow) {
		BlockObj blockObj;

		for (Enumeration<BlockObj> e = blocks.elements(); e.hasMoreElements(); ) {
			blockObj = e.nextElement();

			if (blockObj.type == 2) {
				if (bReflow) {
					if (pt.x > blockObj.reflowXBegin && pt.y > blockObj.reflowYBegin &&
						pt.x < blockObj.reflowXEnd && pt.y < blockObj.reflowYEnd) {
						return blockObj;
					}
				}
				else {
					if (pt.x > blockObj.xBegin && pt.y > blockObj.yBegin &&
						pt.x < blockObj.xEnd && pt.y < blockObj.yEnd) {
						return blockObj;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Maps two points to an inclusive index range of chars, with indexes counted like
	 * makeCharObjArray: one per char plus one per word gap. It stores each char's index while
	 * scanning, then finds the char whose centre is nearest to each point. When bPrevPoint is set,
	 * the first and last chars of the page are used instead, which selects all of it. Returns null
	 * when the points give no forward range.
	 */
	public ObjRange getObjRangeFromPoints(Point pt1, Point pt2, boolean bPrevPoint, 
										boolean bReflow, boolean bGoWholeLine,
										boolean bWordOnly) {
		BlockObj curBlock;
		TextLineObj curLine = null;
		WordObj curWord;
		CharObj curChar;
		int index = 0;
		int p1x = pt1.x;
		int p2x = pt2.x;
		int p1y = pt1.y;
		int p2y = pt2.y;

		CharObj matchChar1, matchChar2;
		double distance, matchDistance1, matchDistance2;
		matchChar1 = null;
		matchChar2 = null;
		matchDistance1 = Double.MAX_VALUE;
		matchDistance2 = Double.MAX_VALUE;

		int pad_x1=0, pad_y1=0, pad_x2=0, pad_y2=0, wMode1, wMode2;
		wMode1 = wMode2 = 0;
		TextLineObj selectedLine1 = null;
		TextLineObj selectedLine2 = null;
		boolean bReversed = false;

		int begin1 = -1;
		int end1 = -1;

		// bGoWholeLine measures the second point on the first point's row, so the end match stays
		// on the first point's line before being stretched below.
		if (bGoWholeLine) {
			p1y = pt1.y;
			p2y = p1y;
		}

		for (Enumeration<BlockObj> e1 = blocks.elements();
			e1.hasMoreElements(); ) {
			curBlock = e1.nextElement();

			for (Enumeration<Object> e2 = curBlock.objs.elements();
				e2.hasMoreElements(); ) {
				Object obj = e2.nextElement();
				if (obj instanceof TextLineObj) {
					curLine = (TextLineObj)obj;

					curWord = curLine.firstWord;
					while (curWord != null) {
						curChar = curWord.firstChar;
						while (curChar != null) {
							curChar.index = index;

							int nt1, nt2, nr1, nr2, nl1, nl2;
							boolean bHyphenOfWrap = false;
							if (bReflow) {
								// Wrap hyphens flagged 0x40 in reflow cannot be matched, but they
								// still use up an index so the numbering stays aligned.
								if ((curChar.flags & 0x40) != 0)
									bHyphenOfWrap = true;
								nl1 = curChar.reflowXBegin;
								nl2 = curChar.reflowYBegin;
								nr1 = curChar.reflowXEnd;
								nr2 = curChar.reflowYEnd;
							}
							else  {
								nl1 = curChar.xBegin;
								nl2 = curChar.yBegin;
								nr1 = curChar.xEnd;
								nr2 = curChar.yEnd;
							}
				
							if (!bHyphenOfWrap) {
								nt1 = (nl1 + nr1)/2;
								nt2 = (nl2 + nr2)/2;

								if (bPrevPoint) {
									if (matchChar1 == null)
										matchChar1 = curChar;
									else  // walk through list and keep the last one
										matchChar2 = curChar;
								}
								else {
									// pad_x and pad_y record which side of the char's centre each
									// point lies on; they decide below whether the edge chars are
									// included.
									distance = Math.sqrt((nt1-pt1.x)*(nt1-pt1.x)+(nt2-pt1.y)*(nt2-pt1.y));
									if (distance < matchDistance1) {
										matchDistance1 = distance;
										matchChar1 = curChar;
										pad_x1 = p1x-nt1;
										pad_y1 = p1y-nt2;
										wMode1 = bReflow?0:curBlock.wMode;
										selectedLine1 = curLine;
									}
				
									distance = Math.sqrt((nt1-pt2.x)*(nt1-pt2.x)+(nt2-p2y)*(nt2-p2y));
									if (distance < matchDistance2) {
										matchDistance2 = distance;
										matchChar2 = curChar;
										pad_x2 = p2x-nt1;
										pad_y2 = p2y-nt2;
										wMode2 = bReflow?0:curBlock.wMode;
										selectedLine2 = curLine;
									}
								}
							}
							curChar = curChar.nextChar;
							index++;
						}
						curWord = curWord.nextWord;
						index++;
					}
				}
			}
		}

		if (matchChar1 != null && matchChar2 != null) {
			if (bWordOnly) {
				// extend the matched chars out to whole words.
				while (matchChar1.prevChar != null &&
					Character.isLetterOrDigit(matchChar1.prevChar.unicodeValue))
					matchChar1 = matchChar1.prevChar;
				while (matchChar2.nextChar != null &&
					Character.isLetterOrDigit(matchChar2.nextChar.unicodeValue))
					matchChar2 = matchChar2.nextChar;
				begin1 = matchChar1.index;
				end1 = matchChar2.index;
			}
			else if (matchChar1 == matchChar2) {
				// When both points hit the same char, it is selected only if they lie on opposite
				// sides of its centre, so a tap without a drag selects nothing.
				if ((pad_x1 < 0 && pad_x2 > 0) || (pad_x1 > 0 && pad_x2 < 0)) {
					begin1 = matchChar1.index;
					end1 = matchChar2.index;
				}
			}
			else if (matchChar1.index < matchChar2.index) {
				begin1 = matchChar1.index;
				end1 = matchChar2.index;
				// skip a char the point lies past
				if ( (wMode1 == 0 && pad_x1 > 0) ||
					(wMode1 == 1 && pad_y1 > 0) ) {
					if (begin1 < end1)
						begin1++;
				}
				if ( (wMode2 == 0 && pad_x2 < 0) ||
					(wMode2 == 1 && pad_y2 < 0) ) {
					if (end1 > begin1)
						end1--;
				}
			}
			else {
				bReversed = true;
				begin1 = matchChar2.index;
				end1 = matchChar1.index;
				// skip a char the point lies past
				if ( (wMode2 == 0 && pad_x2 > 0) ||
					(wMode2 == 1 && pad_y2 > 0) ) {
					if (begin1 < end1)
						begin1++;
				}
				if ( (wMode1 == 0 && pad_x1 < 0) ||
					(wMode1 == 1 && pad_y1 < 0) ) {
					if (end1 > begin1)
						end1--;
				}
			}

			// Across different lines, the range is stretched to the end of the first point's line,
			// or to its start when the drag ran backward.
			if (bGoWholeLine && selectedLine1 != null &&
				selectedLine2 != null && selectedLine1 != selectedLine2) {
				if (!bReversed)
					end1 = selectedLine1.lastWord.lastChar.index;
				else
					begin1 = selectedLine1.firstWord.firstChar.index;
			}

			// The end here is inclusive, which is how getPageRectFromObjRange reads it.
			if (begin1 != -1 && end1 != -1 && begin1 <= end1)
				return new ObjRange(begin1, end1);
		}

		return null;
	}

	/**
	 * Builds highlight rectangles and optional text for an inclusive index range, counting letters
	 * the same way the range was numbered. A rect grows char by char; a new one starts at each
	 * text line (in page mode), when a char's baseline rises more than 37 above the current
	 * baseline, or when a reflow char moves left or up. Returns an empty PageRect when nothing
	 * falls in range.
	 */
	public PageRect getPageRectFromObjRange(ObjRange range, boolean bGetText, boolean bReflow) {
		Vector<XYRect> rects = new Vector<XYRect>();
		Vector<Integer> baselines = new Vector<Integer>();
		Vector<Integer> wModes = new Vector<Integer>();
		StringBuffer buf = new StringBuffer(100);
		XYRect last = null;
		int pt1x = Integer.MIN_VALUE;
		int pt1y = Integer.MIN_VALUE;
		boolean appendSpace = false;
		int baseline = 0;
		int sameBaselineFuzz = 37;  // account for superscripts
		int letterCount = 0;

		for (Enumeration<BlockObj> e = blocks.elements();
			e.hasMoreElements() && letterCount <= range.end;) {
			BlockObj blockObj = e.nextElement();

			last = null;
			appendSpace = false;
			// Blocks after the first that lie in the range are separated by a newline in the
			// copied text.
			if (letterCount >= range.start && bGetText) {
				if (buf.length() > 0)
					buf.append('\n');
			}

			for (Enumeration<Object> e1 = blockObj.objs.elements();
				e1.hasMoreElements() && letterCount <= range.end; ) {
				Object obj = e1.nextElement();

				if (obj instanceof TextLineObj) {
					TextLineObj textLine = (TextLineObj)obj;
					WordObj curWord = textLine.firstWord;
					
					// start with a new rect for each line.
					if (!bReflow)  {
						last = null;
						baseline = textLine.baseline;
					}

					while (curWord != null && letterCount <= range.end) {
						CharObj curChar = curWord.firstChar;

						while (curChar != null && letterCount <= range.end) {
							int pt1y2 = 0;
							boolean bHyphenOfWrap = false;
							int pt1x2, pt2x, pt2y;

							if (letterCount >= range.start) {
								if (bReflow) {
									if ((curChar.flags & 0x40) != 0)
										bHyphenOfWrap = true;
									// add some room above and below the char
									int gap = (curChar.reflowYEnd - curChar.reflowYBegin)/8;
									pt1x2 = curChar.reflowXBegin;
									pt1y2 = curChar.reflowYBegin-gap;
									pt2x = curChar.reflowXEnd;
									pt2y = curChar.reflowYEnd+gap;
								}
								else {
									pt1x2 = curChar.xBegin;
									pt1y2 = curChar.yBegin;
									pt2x = curChar.xEnd;
									pt2y = curChar.yEnd;
								}

								if (!bHyphenOfWrap) {
									boolean jostleBox = false;

									// Only a rise of more than 37 starts a new rect, so a small
									// superscript stays in the current one.
									if (!bReflow && (baseline - curChar.baseline > sameBaselineFuzz)) {
										baseline = curChar.baseline;
										jostleBox = true;
									}

									if (last == null || jostleBox ||
										(bReflow && (pt1x2 < pt1x || pt1y2 < pt1y))) {

										last = new XYRect(pt1x2, pt1y2,
											pt2x - pt1x2, pt2y - pt1y2);
										rects.add(last);

										if (bReflow)
											baseline = pt1y2+(pt2y-pt1y2)*3/4;

										baselines.add(new Integer(baseline));
										wModes.add(new Integer(blockObj.wMode));
									}
									else {
										int y = Math.min(last.y, pt1y2);
										int yh = Math.max(last.y+last.height, pt2y);
										last.y = y;
										last.height = yh - y;
										// The rect is widened to this char's right edge, which
										// assumes chars run left to right within a run.
										last.width = pt2x - last.x;
									}
									pt1x = pt1x2;
									pt1y = pt1y2;

									if (bGetText) {
										if (appendSpace)
											buf.append(' ');
										buf.append(curChar.unicodeValue);
										// A space is added before the char that follows a word's
										// last char, including across line ends inside a block.
										appendSpace = curChar == curWord.lastChar;
									}
								}
							}
							curChar = curChar.nextChar;
							letterCount++;
						}
						curWord = curWord.nextWord;
						letterCount++;
					}
				}
			}
		}

		if (rects.size() > 0)
			return new PageRect(rects, baselines, wModes, buf.toString(), 1);
		else
			return new PageRect();
	}

	public PageRect getPageRectFromImageRects(Vector<XYRect> imageRects, boolean bReflow) {
		// Only the first rect is compared, so the vector must not be empty: firstElement throws on
		// an empty vector. The image block whose box overlaps that rect by the largest area wins.
		XYRect maxRect = imageRects.firstElement();

		int maxRectArea = 0;
		BlockObj resBlock = null;

		for (Enumeration<BlockObj> e = blocks.elements(); e.hasMoreElements() ;) {
			BlockObj bO = e.nextElement();
			if (bO.type == 2) {
				XYRect cmpRect = new XYRect(bO.xBegin, bO.yBegin, 
					bO.xEnd - bO.xBegin, bO.yEnd - bO.yBegin);

				cmpRect.intersect(maxRect);
				int intersectArea = cmpRect.width * cmpRect.height;

				if (intersectArea > maxRectArea) {
					maxRectArea = intersectArea;
					resBlock = bO;
				}
			}
		}

		if (resBlock != null) {
			Vector<XYRect> rects = new Vector<XYRect>();
			if (bReflow) {
				rects.add(new XYRect(resBlock.reflowXBegin,
					resBlock.reflowYBegin, resBlock.reflowXEnd -
					resBlock.reflowXBegin, resBlock.reflowYEnd -
					resBlock.reflowYBegin));
			}
			else {
				rects.add(new XYRect(resBlock.xBegin, resBlock.yBegin, 
					resBlock.xEnd - resBlock.xBegin, resBlock.yEnd - resBlock.yBegin));
			}
			return new PageRect(rects, 1);
		}
		else
			return new PageRect();
	}

	/**
	 * Selects every char whose page-space centre lies in any of devRects and returns rects and
	 * text for them, in reflow coordinates when bReflow is set. The first unselected char after a
	 * selection stops the scan, so only the first contiguous run is returned.
	 */
	public PageRect getPageRectFromTextRects(Vector<XYRect> devRects, boolean bGetText, boolean bReflow) {
		Vector<XYRect> rects = new Vector<XYRect>();
		Vector<Integer> baselines = new Vector<Integer>();
		Vector<Integer> wModes = new Vector<Integer>();
		StringBuffer buf = new StringBuffer(100);
		XYRect last = null;
		int x = Integer.MIN_VALUE;
		int y = Integer.MIN_VALUE;
		boolean appendSpace = false;
		boolean breakOut = false;
		int baseline = 0;
		int sameBaselineFuzz = 37;  // account for superscripts
		int devRectsSize = devRects.size();

		for (Enumeration<BlockObj> e = blocks.elements();
			e.hasMoreElements() && !breakOut; ) {
			BlockObj blockObj = e.nextElement();

			last = null;
			if (bGetText) {
				if (buf.length() > 0)
					buf.append('\n');
			}

			for (Enumeration<Object> e1 = blockObj.objs.elements();
				e1.hasMoreElements() && !breakOut; ) {
				Object obj = e1.nextElement();

				if (obj instanceof TextLineObj) {
					TextLineObj textLine = (TextLineObj)obj;
					WordObj curWord = textLine.firstWord;

					// start with a new rect for each line.
					if (!bReflow)  {
						last = null;
						baseline = textLine.baseline;
					}

					while (curWord != null && !breakOut) {
						CharObj curChar = curWord.firstChar;

						while (curChar != null && !breakOut) {
							int nb2, nr1, nl1, nl2;

							boolean bUseChar = false;

							// Each character is tested by its center point
							int pt1x = (curChar.xBegin+curChar.xEnd)/2;
							// Despite its name, pt2x holds the char's centre y.
							int pt2x = (curChar.yBegin+curChar.yEnd)/2;

							for (int t = 0; t < devRectsSize; t++) {
								if (devRects.elementAt(t).contains(pt1x, pt2x)) {
									bUseChar = true;
									break;
								}
							}

							if (bUseChar) {
								boolean bHyphenOfWrap2 = false;
								if (bReflow) {
									if ((curChar.flags & 0x40) != 0)
										bHyphenOfWrap2 = true;
									// add some room above and below the char
									int gap = (curChar.reflowYEnd - curChar.reflowYBegin)/8;
									nl1 = curChar.reflowXBegin;
									nl2 = curChar.reflowYBegin-gap;
									nr1 = curChar.reflowXEnd;
									nb2 = curChar.reflowYEnd+gap;
								}
								else {
									nl1 = curChar.xBegin;
									nl2 = curChar.yBegin;
									nr1 = curChar.xEnd;
									nb2 = curChar.yEnd;
								}

								if (!bHyphenOfWrap2) {
									boolean jostleBox = false;

									if (!bReflow && (baseline - curChar.baseline > sameBaselineFuzz)) {
										baseline = curChar.baseline;
										jostleBox = true;
									}

									if (last == null || jostleBox ||
										(bReflow && (nl1 < x || nl2 < y))) {

										last = new XYRect(nl1, nl2,
											nr1 - nl1, nb2 - nl2);
										rects.add(last);

										if (bReflow)
											baseline = nl2+(nb2-nl2)*3/4;

										baselines.add(new Integer(baseline));
										wModes.add(new Integer(blockObj.wMode));
									}
									else {
										int yh, yb;
										yb = Math.min(last.y, nl2);
										yh = Math.max(last.y + last.height, nb2);
										last.y = yb;
										last.height = yh - yb;
										last.width = nr1 - last.x;
									}

									x = nl1;
									y = nl2;
									if (bGetText)  {
										if (appendSpace)
											buf.append(' ');
										buf.append(curChar.unicodeValue);
										appendSpace = curChar == curWord.lastChar;
									}
								}
							}
							else if (rects.size() > 0)
								breakOut = true;  // we're past the selected region

							curChar = curChar.nextChar;
						}
						curWord = curWord.nextWord;
					}
				}
			}
		}

		if (rects.size() > 0)
			return new PageRect(rects, baselines, wModes, buf.toString(), 1);
		else
			return new PageRect();
	}

	/**
	 * Places a note-style annotation in the reflow layout. The anchor is the rect's bottom-left
	 * corner, for example (100, 240) for x 100, y 200, height 40. The nearest line is found by its
	 * distance to that anchor, with 0 on an axis the line spans, and the nearest char in it by the
	 * distance from its right end and top. The result keeps the rect's size, starts at the char's
	 * reflow right edge, and has its bottom at the char's reflow top.
	 */
	public XYRect getRectFromTextAnnotRect(XYRect textAnnotRect) {
		XYRect resRect = null;

		if (blocks.size() == 0)
			return resRect;

		int curx = textAnnotRect.x;
		int cury = textAnnotRect.y +  textAnnotRect.height;

		TextLineObj resLine = null;
		int resDis = Integer.MAX_VALUE;

		// find the nearest line
		for (Enumeration<BlockObj> e1 = blocks.elements();
			e1.hasMoreElements();)	{
			BlockObj blk = e1.nextElement();

			for (Enumeration<Object> e2 = blk.objs.elements();
				e2.hasMoreElements();) {
				Object obj = e2.nextElement();

				if (obj instanceof TextLineObj) {
					TextLineObj textLine = (TextLineObj)obj;

					int y = 0;
					int x = 0;

					if (textLine.xBegin <= curx && curx <= textLine.xEnd)
						x = 0;
					else
						x = Math.min(Math.abs(textLine.xBegin - curx), 
								Math.abs(textLine.xEnd - curx));

					if (textLine.yBegin <= cury && cury <= textLine.yEnd)
						y = 0;
					else
						y = Math.min(Math.abs(textLine.yBegin - cury), 
								Math.abs(textLine.yEnd - cury));

					if (x + y < resDis) {
						resDis = x + y;
						resLine = textLine;
					}

					// This break only leaves the current block's loop; the outer block loop keeps
					// going, but no later line can beat a distance of 0.
					if (resDis == 0)
						break;  // no more searching...
				}
			}
		}

		// no text lines on the page
		if (resLine == null)
			return resRect;

		resDis = Integer.MAX_VALUE;
		CharObj resChar = null;

		// find the nearest char
		WordObj curWord = resLine.firstWord;
		while (curWord != null) {
			CharObj curChar = curWord.firstChar;
			while (curChar != null) {
				int x = Math.abs(curChar.xEnd - curx);
				int y = Math.abs(curChar.yBegin - cury);
				if (x + y < resDis) {
					resDis = x + y;
					resChar = curChar;
				}
				curChar = curChar.nextChar;
			}
			curWord = curWord.nextWord;
		}

		// resChar is never null here, because each line holds at least one word with at least one
		// char.
		int x = resChar.reflowXEnd;
		int y = resChar.reflowYBegin - textAnnotRect.height;
		resRect = new XYRect(x, y, textAnnotRect.width, textAnnotRect.height);

		return resRect;
	}


	/**
	 * Builds linkSpans; makeLinkRects reads them later. Does nothing unless links are enabled.
	 */
	public void getLinkSpans(int dpi, PDFObserver observer) {
		makeLinkSpans(dpi, observer);
	}
	
	public Vector<PageRect> getLinkRects(int pageNum, boolean bReflow) {
		return makeLinkRects(pageNum, bReflow);
	}

	/**
	 * The two ints are passed straight on as the x and y of a page point.
	 */
	public XYPoint getReflowPoint(int textOffset1, int textOffset2) {
		return findReflowPoint(textOffset1, textOffset2);
	}

	public XYPoint getScrollOffset(ObjRange range, boolean reflow) {
		return findScrollOffset(range, reflow);
	}

	////////////////// private /////////////////////
	
	private String getCharValArray() {
		// makeBlocks normally fills this cache; after a cancelled run it is built here on first
		// use.
		if (charValArray == null)
			charValArray = makeCharValArray();
		return charValArray;
	}

	private Vector<CharObj> getCharObjArray() {
		// Building this vector also writes each char's index, which findTextPos depends on, so
		// callers fetch it before position lookups.
		if (charObjArray == null)	
			charObjArray = makeCharObjArray();
		return charObjArray;
	}
	
	/**
	 * True when any char box contains the point, edges included, with wrap hyphens ignored in
	 * reflow; the break leaves only the current word's char loop, and the scan goes on to the end.
	 */
	public boolean isTextAtPoint(Point p, boolean reflow) {
		boolean success = false;
		
		Enumeration<BlockObj> e1 = blocks.elements();
		while (e1.hasMoreElements()) {
			BlockObj curBlock = e1.nextElement();
			Enumeration<Object> e2 = curBlock.objs.elements();
			while (e2.hasMoreElements()) {
				Object obj = e2.nextElement();
				if (obj instanceof TextLineObj) {
					TextLineObj curLine = (TextLineObj)obj;
					WordObj curWord = curLine.firstWord;
					while (curWord != null) {
						CharObj curChar = curWord.firstChar;
						while (curChar != null) {
							boolean bHyphenOfWrap = false;
							int minX, minY, maxX, maxY;
							if (reflow) {
								if ((curChar.flags & 0x40) != 0)
									bHyphenOfWrap = true;
								minX = curChar.reflowXBegin;
								minY = curChar.reflowYBegin;
								maxX = curChar.reflowXEnd;
								maxY = curChar.reflowYEnd;
							}
							else  {
								minX = curChar.xBegin;
								minY = curChar.yBegin;
								maxX = curChar.xEnd;
								maxY = curChar.yEnd;
							}

							if (!bHyphenOfWrap && p.x >= minX && p.y >= minY &&
								p.x <= maxX && p.y <= maxY) {
								success = true;
								break;
							}
							curChar = curChar.nextChar;
						}
						curWord = curWord.nextWord;
					}
				}
			}
		}
		
		return success;		
	}

	/**
	 * Lays the blocks out for a narrower reflow page and returns the laid-out height, or the right
	 * edge of the last column in multi-column mode. Text blocks that read left to right, or
	 * vertically at direction 90, are measured word by word in a first pass and placed line by
	 * line in a second. Image and table blocks are scaled to fit and centred. Every placed char
	 * and block gets reflow coordinates that the bReflow queries use. The pageWidth and pageHeight
	 * parameters hide the fields of the same name.
	 */
	public int makeReflowBlocks(int pageWidth, int pageHeight,
									int margin, int numerator, int denominator,
									int dpi, int flags) {
		BlockObj curBlock, prevBlock;

		int baseline = 0;
		int contentWidth = pageWidth - 2*margin;
		int contentHeight = pageHeight - 2*margin;
		// start past the right edge so the first word goes on a new line
		int x = margin + contentWidth + 1;
		int y = margin;
		int columnLeftMargin = margin;
		int topMargin = margin;
		// Extra space before each new paragraph, one tenth of the scale numerator.
		int paragraphSpace = numerator/10;
		reflowBlocks = new Vector<ReflowBlockObj>(50, 25);
		prevBlock = null;
		boolean hasGlyphTable = true;
		// Flag bit 0x10000 moves overflow into a new column one pageWidth to the right; bit 0x2
		// moves it down one pageHeight.
		boolean bMultiColumn = (flags & 0x10000) == 0x10000;
		boolean bMultiRow = (flags & 0x2) == 0x2;

		for (Enumeration<BlockObj> e = blocks.elements(); e.hasMoreElements() ;) {
			boolean bNewParagraph = true;
			curBlock = e.nextElement();
			boolean bLeftToRight = true;

			// Directions over 45 and under 315 degrees, and all vertical text, are not left to
			// right; such text blocks are skipped unless they are vertical at direction 90.
			if ((curBlock.direction > 45 && curBlock.direction < 315) || curBlock.wMode != 0)
				bLeftToRight = false;

			boolean bVertRightToLeft = curBlock.direction == 90 && curBlock.wMode == 1;

			if (curBlock.type == 1 && (bLeftToRight || bVertRightToLeft)) {
				// First pass: measure each word of the original text block.
				TextObj prevTextObj = null;
				int size = 0;
				int origSize = 0;
				int spaceSize = 0;
				FontObj useFontObj = null;
				Vector<ReflowWordInfo> wordArray = new Vector<ReflowWordInfo>(20);
				ReflowWordInfo incompleteWord = null;

				for (Enumeration<Object> e0 = curBlock.objs.elements(); e0.hasMoreElements() ; ) {
					// a word hyphenated at the line end continues on the next line
					boolean wasHypen = false;
					// Text blocks hold only text lines, which makes this cast valid.
					WordObj curWord = ((TextLineObj)e0.nextElement()).firstWord;

					while (curWord != null) {
						int numCJKChars = 0;
						boolean lastFormingWord = curWord.nextWord == null;

						// A word record is opened lazily and kept open across the line end when
						// the line ended with a wrap hyphen, so the two halves become one reflow
						// word.
						if (incompleteWord == null)
						{
							incompleteWord = new ReflowWordInfo();
							wordArray.addElement(incompleteWord);
							incompleteWord.maxFontSize = size;
							incompleteWord.spaceSize = 0;
						}

						for (CharObj curChar = curWord.firstChar; curChar != null; curChar = curChar.nextChar) {
							// A trailing '-' on the last word of a line, with something before it,
							// is a wrap hyphen: it is flagged 0x40, left out of the reflow word,
							// and skipped by hit tests and selection in reflow.
							if (curChar.nextChar == null &&
								curChar.unicodeValue == '-' &&
								lastFormingWord && 
								(curChar.prevChar != null ||
									curWord.prevWord != null)) {

								curChar.flags |= 0x40;
								wasHypen = true;
							}
							else {
								ReflowCharInfo charInfo = new ReflowCharInfo();
								incompleteWord.characters.addElement(charInfo);
								charInfo.character = curChar;

								if (curChar.unicodeValue >= CJK_MIN &&
									curChar.unicodeValue <= CJK_MAX)
									numCJKChars++;

								// Sizes and font objects are recomputed only when the font object
								// changes from the previous char's, so a run in one font reuses
								// the same values.
								if (prevTextObj == null || curChar.textObj.fontObj !=
													prevTextObj.fontObj) {
									TextObj charTextObj = curChar.textObj;
									GfxFont gfxFont =
										charTextObj.fontObj.gfxFont;

									boolean bType3 = gfxFont.getType() == GfxFont.fontType3;

									// Fonts with neither a glyph table nor Type 3 outlines keep
									// the default word space of size/3 instead of the measured
									// gap.
									if (gfxFont.charToGlyphTable == null &&
										bType3 == false)
										hasGlyphTable = false;
									else
										hasGlyphTable = true;
									
									// origSize is the scaled font size with a floor of 1, which
									// guards the divisions by origSize below.
									origSize = Math.max(charTextObj.fontObj.fontSize * numerator / denominator, 1);

									// limit the size of large fonts
									if (bType3 == false) {
										// Large sizes are compressed: above 190 dpi, sizes over 52
										// become 36, sizes 21 to 52 keep only half the excess over
										// 20 (40 becomes 30), and sizes under 8 become 8. Lower
										// resolutions use 36, 27 and 18 in the same pattern.
										if (dpi > 190)  {
											if (origSize > 52)
												size = 36;
											else if (origSize > 20)
												size = 20 + (origSize-20)/2;
											else if (origSize < 8)
												size = 8;
											else
												size = origSize;
										}
										else {
											if (origSize > 36)
												size = 27;
											else if (origSize > 18)
												size = 18 + (origSize-18)/2;
											else if (origSize < 8)
												size = 8;
											else
												size = origSize;
										}
									}
									else
										size = Math.min(origSize, 50);

									int textColor = curChar.textObj.
										getColor() & 0xFFFFFF;
									// The colour is compared with its alpha masked off: white text
									// on a white or forced-white background becomes opaque black
									// so it stays readable.
									if (textColor == 0xFFFFFF &&
										(bNoBackgrounds ||
										(curBlock.backgroundColor&0xFFFFFF) == 0xFFFFFF))
										textColor = 0xFF000000;

									// Entries 0 and 3 of the base transform are the horizontal and
									// vertical scale. For Type 3 fonts a negative vertical scale
									// is made positive for the tests, and mult puts the sign back
									// into the new font object.
									int a = charTextObj.fontObj.baseTransform[0];
									int d = charTextObj.fontObj.baseTransform[3];
									int mult = 1;
									if (bType3 == true && d < 0) {
										mult = -1;
										d = -d;
									}

									if (a > 0 && d > 0) {
										// check for skew.  If so, don't spread out.
										if ((charTextObj.fontObj.baseTransform[1] != 0) ||
											(charTextObj.fontObj.baseTransform[2] != 0)) {

											// Skew larger than the scale, or a non-positive scale,
											// falls back to a plain 100 by 100 transform.
											if (Math.abs(charTextObj.fontObj.baseTransform[1]) > d ||
												Math.abs(charTextObj.fontObj.baseTransform[2]) > a) {
												a = d = 100;
											}
										}
									}
									else  {
										a = d = 100;
									}

									// Reflow font objects are shared through pdfRender's cache by
									// hash, so each size, colour and transform combination is
									// created only once.
									int changeHashCode =
										FontObj.makeHashCode(
											size, textColor, true, false, 0, 0.0f, a, 0, 0,
											mult*d, 0, gfxFont);
									useFontObj = pdfRender.fontObjCacheGet(changeHashCode);
									if (useFontObj == null) {
										useFontObj = 
											new FontObj( size,
												textColor, true, false,
												0, 0.0F, a, 0, 0, mult*d, 0,
												gfxFont, changeHashCode);
										pdfRender.fontObjCachePut(changeHashCode, useFontObj);
									}
									spaceSize = size/3;
									if (size > incompleteWord.maxFontSize)
										incompleteWord.maxFontSize = size;
									prevTextObj = charTextObj;
								}

								charInfo.fontObj = useFontObj;
								charInfo.fontSize = size;

								if (bLeftToRight || bVertRightToLeft) {
									charInfo.width =
										curChar.xEnd - curChar.xBegin;
								}
								else {
									if (curBlock.direction >= 135 &&
										curBlock.direction <= 225) {
										charInfo.width =
											curChar.xEnd - curChar.xBegin;
									}
									else {
										charInfo.width =
											curChar.yEnd - curChar.yBegin;
									}
								}

								// Widths follow the capped size: a char 20 wide with numerator
								// equal to denominator, size 30 and origSize 40 becomes 20*30/40 =
								// 15.
								charInfo.width = (charInfo.width * numerator * size) /
									(denominator * origSize);

								incompleteWord.width +=
									charInfo.width;
							}
						}

						// The word space is the measured gap to the next word; the last word of a
						// line uses the gap before it, and a lone word uses half the size.
						if (hasGlyphTable)  {
							int val = 0;
							if (curWord.nextWord != null) {
								if (bLeftToRight) {
									val = curWord.nextWord.xBegin - curWord.xEnd;
								}
								else if (bVertRightToLeft) {
									val = curWord.nextWord.yBegin - curWord.yEnd;
								}
								else {
									if (curBlock.direction >= 135 && curBlock.direction <= 225) {
										val = curWord.xBegin - curWord.nextWord.xEnd;
									}
									else {
										if (curWord.nextWord.yBegin >= curWord.yEnd)
											val = curWord.nextWord.yBegin - curWord.yEnd;
										else
											val = curWord.yBegin - curWord.nextWord.yEnd;
									}
								}
							}
							else {
								if (curWord.prevWord != null) {
									if (bLeftToRight) {
										val = curWord.xBegin - curWord.prevWord.xEnd;
									}
									else if (bVertRightToLeft) {
										val = curWord.yBegin - curWord.prevWord.yEnd;
									}
									else {
										if (curBlock.direction >= 135 && curBlock.direction <= 225) {
											val = curWord.prevWord.xBegin - curWord.xEnd;
										}
										else {
											if (curWord.yBegin >= curWord.prevWord.yEnd)
												val = curWord.yBegin - curWord.prevWord.yEnd;
											else
												val = curWord.prevWord.yBegin - curWord.yEnd;
										}
									}
								}
								else
									val = size /2;
							}

							// The gap is scaled like char widths: 12 units at size 30 against
							// origSize 40 gives 9. It is capped at the size, and a negative gap
							// falls back to size/3.
							spaceSize = val * numerator * size / (denominator * origSize);
							if (spaceSize > size)
								spaceSize = size;
							else if (spaceSize < 0) {
								spaceSize = size/3;
							}
						}

						incompleteWord.spaceSize = spaceSize;
						incompleteWord.numCJKChars = numCJKChars;
						curWord = curWord.nextWord;

						// if ended on hyphen, keep the word for the next line
						if (curWord == null && wasHypen)
							continue;
						incompleteWord = null;
					} 
				} 

				// Second pass: lay the words out into reflow lines.
				TextObj textObj = null;
				useFontObj = null;
				int bgcolor;
				if (bNoBackgrounds)
					bgcolor = 0xFFFFFFFF;
				else
					bgcolor = curBlock.backgroundColor;

				// One reflow block per source block, with either the block's background or white.
				ReflowBlockObj blk = new ReflowBlockObj(bgcolor, curBlock.type);
				ReflowTextLineObj reflowTextLine = null;
				boolean bUnderlinePending = false;
				int underlineStartX = 0;

				int wordArraySize = wordArray.size();
				int wordArrayIter = 0;
				incompleteWord = null;
				// incompleteWord is reused in this pass for the rest of a split word, and that
				// rest is placed before the next word is read.
				while (wordArrayIter < wordArraySize || incompleteWord != null) {
					ReflowWordInfo wordInfo;

					if (incompleteWord != null) {
						wordInfo = incompleteWord;
						incompleteWord = null;
					}
					else
						wordInfo = wordArray.elementAt(wordArrayIter++);

					int lastMaxLineSize = wordInfo.maxFontSize;
					int wordSpaceSize = wordInfo.spaceSize;

					// if we don't have enough room for this item,
					// newline.

					boolean bForceNewLine = bNewParagraph;
					// A line break is needed when the word does not fit in what is left of the
					// line, or when a new paragraph starts with a word wider than the whole line.
					if ((bNewParagraph && wordInfo.width > contentWidth) ||
						(wordInfo.width > contentWidth - (x - columnLeftMargin))) {

						bForceNewLine = true;
						// Only a word wider than a full line must be split; any other word that
						// does not fit simply moves to the next line.
						boolean bOversizeBreakout = wordInfo.width > contentWidth;

						// CJK text can break anywhere, so fill the current line
						if (!bNewParagraph &&
							wordInfo.numCJKChars > 0 &&
							wordInfo.characters.elementAt(0).width <
							contentWidth - (x - columnLeftMargin)) {
							bOversizeBreakout = true;
							bForceNewLine = false;
						}

						if (bOversizeBreakout) {
							int wordNumCheck = wordInfo.characters.size();
							int endIndex = 0;
							int numChars = 0;
							int breakAt = -1;
							int measureWidth;
							// The split is measured from the line start when a new line is being
							// opened, and from the current x when CJK text fills up the current
							// line.
							if (bForceNewLine)
								measureWidth = 0;
							else
								measureWidth = x - columnLeftMargin;

							// Take as many characters as we can fit on the line,
							// preferring to break after a CJK char.
							for (; endIndex < wordNumCheck; endIndex++) {
								ReflowCharInfo reflowCharInfo = wordInfo.characters.elementAt(endIndex);
								// At least one char is always taken, so a char wider than the line
								// still moves forward.
								if (measureWidth + reflowCharInfo.width > contentWidth && endIndex > 0)
									break;

								// Any char at or above the CJK start is a candidate break point;
								// this test has no upper bound.
								if (reflowCharInfo.character.unicodeValue >= CJK_MIN) {
									numChars++;
									breakAt = endIndex;
								}

								measureWidth += reflowCharInfo.width;
							}

							// The word is cut just after the last CJK char that fits, unless that
							// char is already the last one that fits, and a following '.' is kept
							// on this line. For example, with 10 chars fitting and the last CJK at
							// 6, the cut comes after 7 chars, or 8 if char 7 is '.'.
							if (breakAt < (endIndex - 1) &&
								endIndex < wordNumCheck && breakAt > 0) {
								
								endIndex = breakAt+1;
								if (wordInfo.characters.elementAt(breakAt+1).character.unicodeValue == '.')
									endIndex++;
							}
							// The remaining chars become incompleteWord and are placed on the next
							// pass through the loop.
							incompleteWord = new ReflowWordInfo();
							incompleteWord.characters =
								new Vector<ReflowCharInfo>(wordNumCheck-endIndex);
							incompleteWord.maxFontSize = wordInfo.maxFontSize;
							incompleteWord.spaceSize = wordInfo.spaceSize;
							incompleteWord.width = 0;
							incompleteWord.numCJKChars = wordInfo.numCJKChars - numChars;

							for (int fixit = endIndex; fixit < wordNumCheck; fixit++) {
								ReflowCharInfo reflowCharInfo =
									wordInfo.characters.elementAt(fixit);
								incompleteWord.characters.addElement
									(reflowCharInfo);
								incompleteWord.width += reflowCharInfo.width;
							}

							// trim the word back to end index
							wordInfo.characters.setSize(endIndex);
						}
					}

					if (bForceNewLine) {
						if (textObj != null)
						{
							// Finishing a line flushes the current run into the line and closes
							// any open underline at the line end; the underline then restarts at
							// the column margin on the next line.
							textObj.finish(x, y);
							if (reflowTextLine == null)
								reflowTextLine = new ReflowTextLineObj();
							reflowTextLine.AddTextObj(textObj);
							if (bUnderlinePending) {
								reflowTextLine.AddUnderline(underlineStartX, x, baseline);
								underlineStartX = columnLeftMargin;
							}
							blk.AddReflowTextLine(reflowTextLine);
							reflowTextLine = null;
							textObj = null;
						}

						if (bNewParagraph) {
							if (y != topMargin)
								y += paragraphSpace;
							bNewParagraph = false;
						}

						// Line height is 135 percent of the word's largest size: size 30 gives 40,
						// and the baseline sits a quarter size above the line bottom, at y-7.
						int lineHeight = lastMaxLineSize * 135 / 100;
						y += lineHeight;
						// When the content height is passed, multi-column moves one page width
						// right and multi-row one page height down; otherwise y keeps growing past
						// the page.
						if (y > contentHeight + topMargin) {
							if (bMultiColumn) {
								columnLeftMargin += pageWidth;
								y = topMargin + lineHeight;
							}
							else if (bMultiRow) {
								topMargin += pageHeight;
								y = topMargin + lineHeight;
							}
						}
						baseline = y - lastMaxLineSize/4;
						x = columnLeftMargin;
					}

					int numWordChars = wordInfo.characters.size();
					for (int c = 0; c < numWordChars; ++c) {
						ReflowCharInfo charInfo = wordInfo.characters.elementAt(c);
						CharObj curChar = charInfo.character;

						if (textObj == null || charInfo.fontObj != useFontObj) {
							if (textObj != null)  {
								textObj.finish(x, y);
								if (reflowTextLine == null)
									reflowTextLine = new ReflowTextLineObj();
								reflowTextLine.AddTextObj(textObj);
							}

							useFontObj = charInfo.fontObj;
							// The run's box is a placeholder at the current x, sized from the
							// line's largest font.
							XYRect rect = new XYRect(x, y-(lastMaxLineSize+2),
								lastMaxLineSize, lastMaxLineSize+4); 
							textObj = new TextObj(rect, useFontObj);
						}

						// As read here, char flag 1 opens an underline at the current x and flag
						// 0x20 closes it after the char.
						if (bUnderlinePending == false) {
							if ((curChar.flags & 1) != 0) {
								underlineStartX = x;
								bUnderlinePending = true;
							}
						}
						
						// Each reflow char box reaches three quarters of the size above the
						// baseline and one quarter below.
						curChar.reflowYBegin = baseline-(lastMaxLineSize*3)/4;
						curChar.reflowYEnd = baseline+lastMaxLineSize/4;

						// place accents that precede their base char over it
						boolean bAccent = false;

						if (((curChar.unicodeValue >= '\u02b0' &&
							curChar.unicodeValue <= '\u0362') ||
							curChar.unicodeValue == '\u00b4') && c < numWordChars-1) {
							CharObj nextcurChar = wordInfo.characters.elementAt(c+1).character;

							if (nextcurChar.xBegin < curChar.xBegin) {
								int ux = x + curChar.xBegin - nextcurChar.xBegin;
								curChar.reflowXBegin = ux;
								curChar.reflowXEnd = ux+charInfo.width;
								textObj.addChar(curChar.unicodeValue, curChar.glyphValue, ux, baseline);
								bAccent = true;
							}
						}

						if (!bAccent) {
							curChar.reflowXBegin = x;
							curChar.reflowXEnd = x+charInfo.width;

							textObj.addChar(curChar.unicodeValue, curChar.glyphValue, x, baseline);
							x += charInfo.width;
						}
						
						if ((curChar.flags & 0x20) != 0) {
							if (reflowTextLine == null)
								reflowTextLine = new ReflowTextLineObj();
							reflowTextLine.AddUnderline(underlineStartX, x, baseline);
							bUnderlinePending = false;
						}
					}

					// The word space is added after every word; a following line break resets x,
					// so a trailing space on a line has no effect.
					x += wordSpaceSize;
				}

				if (textObj != null) {
					textObj.finish(x, y);
					if (reflowTextLine == null)
						reflowTextLine = new ReflowTextLineObj();
					reflowTextLine.AddTextObj(textObj);
					blk.AddReflowTextLine(reflowTextLine);
				}

				// The source block takes the bounds of its reflow block, which
				// getBlockObjFromPoint and the image queries read in reflow mode.
				curBlock.reflowXBegin = blk.xBegin;
				curBlock.reflowYBegin = blk.yBegin;
				curBlock.reflowXEnd = blk.xEnd;
				curBlock.reflowYEnd = blk.yEnd;

				reflowBlocks.addElement(blk);
				x = columnLeftMargin;
			}
			else if((curBlock.type == 2 && !bNoGraphics) || curBlock.type == 3) {
				// an image directly continuing the previous one is not a new paragraph
				if (prevBlock != null && prevBlock.type == 2 &&
					prevBlock.xBegin == curBlock.xBegin && prevBlock.xEnd == curBlock.xEnd &&
					curBlock.yBegin <= prevBlock.yEnd && curBlock.yBegin >= prevBlock.yEnd-1) {
					bNewParagraph = false;
				}

				int width = (curBlock.xEnd-curBlock.xBegin);
				int height = (curBlock.yEnd-curBlock.yBegin);
				int w = width;
				int h = height;

				// scale down to fit the content area
				if (width > contentWidth || height > contentHeight)  {
					float ratio = (float)width/contentWidth;
					float ratio2 = (float) height/contentHeight;
					if (ratio > ratio2) {
						w = contentWidth;
						h = (height*contentWidth)/width;
					}
					else {
						w = (width*contentHeight)/height;
						h = contentHeight;
					}
				}

				if (bNewParagraph && y != topMargin)
					y += paragraphSpace;

				// An image that would cross the content bottom moves whole to the next column or
				// row, when those modes are on.
				if (y+h > contentHeight + topMargin) {
					if (bMultiColumn) {
						columnLeftMargin += pageWidth;
						y = topMargin;
					}
					else if (bMultiRow) {
						topMargin += pageHeight;
						y = topMargin;
					}
				}

				ReflowBlockObj reflowImageBlock = new ReflowBlockObj(curBlock.backgroundColor, curBlock.type);

				// center the image horizontally
				int xCenterOffset = (contentWidth - w)/2;

				reflowImageBlock.xBegin = columnLeftMargin;
				reflowImageBlock.yBegin = y;
				reflowImageBlock.xEnd = columnLeftMargin + contentWidth;
				reflowImageBlock.yEnd = reflowImageBlock.yBegin + h;
				// The scale factor is w/width; the same factor is used on both axes, since the
				// aspect ratio is kept.
				reflowImageBlock.scaleNumerator = w;
				reflowImageBlock.scaleDenominator = width;
				// The translation maps the scaled original left edge to the centred spot: xBegin
				// 200, width 2000 and w 1000 give -100 plus the column margin and centring offset.
				reflowImageBlock.translateX = -((curBlock.xBegin*w)/width) + (reflowImageBlock.xBegin + xCenterOffset);
				reflowImageBlock.translateY = -((curBlock.yBegin*w)/width) + reflowImageBlock.yBegin;

				curBlock.reflowXBegin = reflowImageBlock.xBegin;
				curBlock.reflowYBegin = reflowImageBlock.yBegin;
				curBlock.reflowXEnd = reflowImageBlock.xEnd;
				curBlock.reflowYEnd = reflowImageBlock.yEnd;
				reflowBlocks.addElement(reflowImageBlock);

				// The block's lines, paths and images are copied into the reflow block so it can
				// redraw them at the new scale.
				for (Enumeration<Object> e0 = curBlock.objs.elements(); e0.hasMoreElements() ; ) {
					Object obj = e0.nextElement();
					if (obj instanceof TextLineObj)
						reflowImageBlock.AddTextLine((TextLineObj)obj);
					else if (obj instanceof PathColl)
						reflowImageBlock.AddPathColl((PathColl)obj);
					else if (obj instanceof ImageColl)
						reflowImageBlock.AddImageColl((ImageColl)obj);
				}

				y += h;
			}

			prevBlock = curBlock;
		}

		if (bMultiColumn)
			return columnLeftMargin + contentWidth + margin;
		else
			return y + margin;
	}

	/**
	 * Builds reflow overlay blocks for the page's annotations and must run after makeReflowBlocks,
	 * because it reads reflow char positions. Types 2, 3 and 4 are mapped through their covered
	 * text, and type 1 is anchored next to the nearest text in a second pass, so those blocks
	 * follow the others in the vector.
	 */
	public void makeReflowAnnotationBlocks(int totalPage, int scaleNumerator, int scaleDenominator) {
		// Create the PathColls for the annotations
		reflowAnnotBlocks = new Vector<ReflowBlockObj>();

		Vector annotList = pdfRender.getAnnotList().getAnnotObjs(totalPage, true);
		if (annotList.size() > 0) {
			try { pdfRender.getPageRotation(totalPage); }
			catch (Exception e) {}

			for (Enumeration e = annotList.elements(); e.hasMoreElements(); ) {
				PdfAnnot curAnnot = (PdfAnnot)e.nextElement();
				if (curAnnot.getType() == 2) {
					Vector<XYRect> curRects = curAnnot.getDevRects();
					// Mapping the device rects through the text gives one reflow rect per run of
					// covered chars, and one set of render objects is made per rect and collected
					// in one PathColl.
					Vector<XYRect> res = getPageRectFromTextRects(curRects, false, true).rects;
					PathColl curPathColl = null;

					int xb1 = Integer.MAX_VALUE;
					int yb1 = Integer.MAX_VALUE;
					int xb2 = Integer.MIN_VALUE;
					int yb2 = Integer.MIN_VALUE;

					for (int r = 0, rz = res.size(); r < rz; ++r) {	
						XYRect ir = (XYRect)res.elementAt(r);
						Vector renderObjs = curAnnot.createRenderObjs(ir, r, true);
						if (curPathColl == null)
							curPathColl = new PathColl(renderObjs, false, false, 0);
						else
							curPathColl.append(renderObjs);

						xb1 = Math.min(xb1, ir.x);
						xb2 = Math.max(xb2, ir.x + ir.width);
						yb1 = Math.min(yb1, ir.y);
						yb2 = Math.max(yb2, ir.y + ir.height);
					}

					// The mapped rects are stored on the annotation itself as its reflow rects.
					curAnnot.setReflowRects(res);

					ReflowBlockObj annotBlockObj =
						new ReflowBlockObj(0xFFFFFFFF, 4);

					annotBlockObj.AddPathColl(curPathColl);
					annotBlockObj.xBegin = xb1;
					annotBlockObj.yBegin = yb1;
					annotBlockObj.xEnd = xb2;
					annotBlockObj.yEnd = yb2;
					// The rects are already in reflow coordinates, so the block is drawn without
					// scaling or translation.
					annotBlockObj.scaleNumerator = 1;
					annotBlockObj.scaleDenominator = 1;
					annotBlockObj.translateX = 0;
					annotBlockObj.translateY = 0;
					reflowAnnotBlocks.addElement(annotBlockObj);
				}
				else if (curAnnot.getType() == 4 ||
						 curAnnot.getType() == 3) {
					Vector<XYRect> curRects = curAnnot.getDevRects();
					Vector<XYRect> res = getPageRectFromTextRects(curRects, false, true).rects;
					PathColl curPathColl = null;

					int xb1 = Integer.MAX_VALUE;
					int yb1 = Integer.MAX_VALUE;
					int xb2 = Integer.MIN_VALUE;
					int yb2 = Integer.MIN_VALUE;

					for (int r = 0, rz = res.size(); r < rz; ++r) {
						XYRect ir = (XYRect)res.elementAt(r);
						Vector renderObjs = curAnnot.createRenderObjs(ir, r, true);
						if (curPathColl == null)
							curPathColl = new PathColl(renderObjs, false, false, 0);
						else
							curPathColl.append(renderObjs);

						xb1 = Math.min(xb1, ir.x);
						xb2 = Math.max(xb2, ir.x + ir.width);
						yb1 = Math.min(yb1, ir.y);
						yb2 = Math.max(yb2, ir.y + ir.height);
					}

					curAnnot.setReflowRects(res);

					ReflowBlockObj annotBlockObj =
						new ReflowBlockObj(0xFFFFFFFF, 4);

					annotBlockObj.AddPathColl(curPathColl);
					annotBlockObj.xBegin = xb1;
					annotBlockObj.yBegin = yb1;
					annotBlockObj.xEnd = xb2;
					annotBlockObj.yEnd = yb2;
					annotBlockObj.scaleNumerator = 1;
					annotBlockObj.scaleDenominator = 1;
					annotBlockObj.translateX = 0;
					annotBlockObj.translateY = 0;
					reflowAnnotBlocks.addElement(annotBlockObj);
				}
			}

			for (Enumeration e = annotList.elements(); e.hasMoreElements(); ) {
				PdfAnnot curAnnot = (PdfAnnot)e.nextElement();
				if (curAnnot.getType() == 1) {
					XYRect curRect = getRectFromTextAnnotRect((XYRect)curAnnot.getDevRects().elementAt(0));
					if (curRect != null) {
						Vector renderObj = curAnnot.createRenderObjs(curRect, 0, true);
						PathColl curPathColl =
							new PathColl(renderObj, false, false, 0);
						Vector<XYRect> res = new Vector<XYRect>();
						res.addElement(curRect);
						curAnnot.setReflowRects(res);

						ReflowBlockObj annotBlockObj =
							new ReflowBlockObj(0xFFFFFFFF, 4);
						annotBlockObj.AddPathColl(curPathColl);
						annotBlockObj.xBegin = curRect.x;
						annotBlockObj.yBegin = curRect.y;
						annotBlockObj.xEnd = curRect.x + curRect.width;
						annotBlockObj.yEnd = curRect.y + curRect.height;
						annotBlockObj.scaleNumerator = scaleNumerator;
						annotBlockObj.scaleDenominator = scaleDenominator;

						// keep the scaled annotation at its reflow position
						int reflowRectLeft = annotBlockObj.xBegin*scaleNumerator/scaleDenominator;
						int reflowRectBottom = annotBlockObj.yEnd*scaleNumerator/scaleDenominator;
						int reflowRectBottomDev = (annotBlockObj.yEnd - annotBlockObj.yBegin)*scaleNumerator/scaleDenominator+2;

						annotBlockObj.translateX = annotBlockObj.xBegin - reflowRectLeft;
						// Vertically the bottom is kept: yBegin 100 and yEnd 140 at scale 1/2 give
						// bottom 70 and a scaled height of 22, so translateY = max(140, 22) - 70 =
						// 70 and 140*1/2 + 70 = 140. The max keeps the result from going above the
						// scaled height near the top.
						annotBlockObj.translateY = Math.max(annotBlockObj.yEnd, reflowRectBottomDev)-reflowRectBottom;
						reflowAnnotBlocks.addElement(annotBlockObj);
					}
				}
			}
		}
	}

	/**
	 * For each block, looks for the filled path and the image that contain the block's centre and
	 * are larger than the block's width times 30. When several qualify, the one with the highest
	 * layer is kept. Only a path supplies the background colour; a matching image only triggers
	 * the contrast check.
	 */
	private void findBlockBackgrounds() {
		// look for enclosing region
		BlockObj curBlock;

		for (Enumeration<BlockObj> e = blocks.elements(); e.hasMoreElements() ;) {
			curBlock = e.nextElement();

			PathColl matchPathColl = null;
			ImageColl matchImageColl = null;

			int x1 = (curBlock.xBegin + curBlock.xEnd)/2;
			int y1 = (curBlock.yBegin + curBlock.yEnd)/2;

			// For example, a block 500 wide needs a covering area over 15000.
			int preferArea = (curBlock.xEnd-curBlock.xBegin)*30;

			for (Enumeration<PathColl> e1 = pathColls.elements();
				e1.hasMoreElements(); ) {
				PathColl pathColl = e1.nextElement();
				if (pathColl.bFilled) {
					if (pathColl.xBegin <= x1 && pathColl.xEnd >= x1 &&
						pathColl.yBegin <= y1 && pathColl.yEnd >= y1) {
						if (pathColl.area > preferArea) {
							if (matchPathColl == null)
								matchPathColl = pathColl;
							else {
								if (pathColl.layer > matchPathColl.layer)
									matchPathColl = pathColl;
							}
						}
					}
				}
			}

			for (Enumeration<ImageColl> e2 = imageColls.elements();
				e2.hasMoreElements(); ) {
				ImageColl imageColl = e2.nextElement();
				if (imageColl.xBegin <= x1 && imageColl.xEnd >= x1 &&
					imageColl.yBegin <= y1 && imageColl.yEnd >= y1) {
					if (imageColl.area > preferArea) {
						if (matchImageColl == null)
							matchImageColl = imageColl;
						else {
							if (imageColl.layer > matchImageColl.layer)
								matchImageColl = imageColl;
						}
					}
				}
			}

			if (matchPathColl != null)
				curBlock.backgroundColor = matchPathColl.pathObjs.elementAt(0).color;

			// if text color equals the background, pick a contrasting background
			if (matchImageColl != null || matchPathColl != null) {
				if (curBlock.type == 1) {
					// The first char of the first line decides the text colour; text blocks hold
					// only text lines.
					TextLineObj firstTx = (TextLineObj)curBlock.objs.elementAt(0);
					int textColor =
						firstTx.firstWord.firstChar.textObj.color;

					// When text and background colours are equal, the background switches to black
					// for white text and to white otherwise.
					if (textColor == curBlock.backgroundColor) {
						if (textColor == 0xFFFFFFFF)
							curBlock.backgroundColor = 0xFF000000; // pick alt color
						else
							curBlock.backgroundColor = 0xFFFFFFFF; // pick alt color
					}
				}
			}
		}
	}

	/**
	 * Attaches each horizontal rule to the text lines it underlines. The rule, shrunk by 6 units
	 * at each end, must lie inside a text block, and only the first such block in block order is
	 * used. It is then added to every line of that block that spans it and whose baseline lies
	 * within 6 units above the rule and whose bottom lies within 6 units below it.
	 */
	private void findUnderlines() {
		// match horizontal lines against text blocks, then
		// against the text lines within the block.
		final int ULPAD = 6;

		for (Enumeration<PathColl> e = pathColls.elements(); e.hasMoreElements(); ) {
			PathColl pathColl = e.nextElement();

			if (pathColl.bHorLine) {
				int lineLeft = pathColl.xBegin+ULPAD;
				int lineRight = pathColl.xEnd-ULPAD;

				// find block it sits inside of
				BlockObj block = null;

				for (Enumeration<BlockObj> e1 = blocks.elements(); e1.hasMoreElements(); ) {
					BlockObj b = e1.nextElement();

					if (b.type == 1) {
						if (lineLeft >= b.xBegin && lineRight <= b.xEnd &&
							pathColl.yBegin >= b.yBegin && pathColl.yEnd <= b.yEnd) {

							block = b;
							break;
						}
					}
				}

				if (block != null) {
					Vector<Object> objs = block.objs;
					for (Enumeration<Object> e1 = objs.elements(); e1.hasMoreElements(); ) {
						TextLineObj tx = (TextLineObj)e1.nextElement();

						if (lineLeft >= tx.xBegin && lineRight <= tx.xEnd &&
							pathColl.yBegin >= tx.baseline-ULPAD && pathColl.yEnd <= tx.yEnd+ULPAD) {
							tx.AddUnderline(pathColl);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds an image block (type 2) for every image collection larger than 150 by 150 units. When
	 * the page has hidden text, an image that overlaps a text block whose line starts in a hidden
	 * font is skipped.
	 */
	private void findGraphics() {
		// Put in new blocks for large images.
		for (Enumeration<ImageColl> e = imageColls.elements(); e.hasMoreElements(); ) {
			ImageColl imageColl = e.nextElement();
			if (imageColl.width > 150 && imageColl.height > 150) {

				// Don't show an image that overlaps hidden text
				boolean bShowThis = true;
				if (bHasHiddenText) {
					for (Enumeration<BlockObj> e1 = blocks.elements();
						e1.hasMoreElements() && bShowThis;) {
						BlockObj blk = e1.nextElement();
						if (blk.type == 1) {
							if (imageColl.xEnd > blk.xBegin &&
								imageColl.xBegin < blk.xEnd &&
								imageColl.yEnd > blk.yBegin &&
								imageColl.yBegin < blk.yEnd) {
								for (Enumeration<Object> e2 = blk.objs.elements(); e2.hasMoreElements();)	{
									Object obj = e2.nextElement();
									// Text blocks contain only text lines, so the cast holds.
									TextLineObj tx = (TextLineObj)obj;

									if ((tx.firstWord.firstChar.textObj.fontObj.style & 0x30) == 0) {
										bShowThis = false;
										break;
									}
								}
							}
						}
					}
				}
				if (bShowThis)  {
					BlockObj blk = new BlockObj(imageColl.xBegin, imageColl.yBegin, 
						imageColl.xEnd, imageColl.yEnd, imageColl.layer, -1, 2, 0, 0);
					addBlock(blk);
					blk.AddObj(imageColl);
				}
			}
		}
	}

	/**
	 * Puts blocks into reading order in three stages: by layer, then left column before right
	 * column, then higher before lower among blocks that overlap horizontally. Pages with more
	 * than 100 blocks keep their order, and so do pages where more than half the blocks are
	 * vertical. Each stage runs at most 50 passes and returns on cancel.
	 */
	private void sortBlocks(PDFObserver observer) {
		int size = blocks.size();
		if (size > 100)
			return;

		int i;
		BlockObj blk1, blk2;
		boolean bFixed;
		int cntVert = 0;

		for (i = 0; i < size; i++)	{
			BlockObj blk = blocks.elementAt(i);
			if (blk.wMode == 1)
				cntVert++;
		}

		boolean bRightLeft = cntVert > (size/2);

		// sort by layer
		bFixed = bRightLeft;
		i = 0;

		// Bubble sort by layer, that is, by the order in which the content was drawn.
		while (!bFixed && i < 50) {
			bFixed = true;
			for (int j = 0; j < size-1; ++j) {
				blk1 = blocks.elementAt(j);
				blk2 = blocks.elementAt(j+1);
				if (blk2.layer < blk1.layer) {
					blocks.setElementAt(blk2, j);
					blocks.setElementAt(blk1, j+1);
					bFixed = false;
				}
			}

			if ( (observer != null) && observer.pdfCancelled() ) {
				return;
			}
			
			++i;
		}

		// count text lines in strips beside block edges to find column boundaries.

		final int stripSize = RESOLUTION/10;
		// Strips are 30 units wide: a page 2550 wide gives 85 strips.
		int bound = (pageWidth+stripSize-1)/stripSize;
		int[] m_tHoriz = new int[bound];

		for (i = 0; i < size; ++i) {
			BlockObj block = blocks.elementAt(i);

			int cntLines = 0;
			if (block.type == 1) {
				Enumeration<Object> e2 = block.objs.elements();
				while (e2.hasMoreElements()) {
					if (e2.nextElement() instanceof TextLineObj)
						cntLines++;
				}
			}

			if (cntLines > 0) {
				// strips before the start and after the end of this block.
				int s1 = Math.max(block.xBegin-5*stripSize, 0)/stripSize;
				int e1 = block.xBegin/stripSize;
				for (int s = s1; s < e1; ++s)
					m_tHoriz[s] += cntLines;

				s1 = block.xEnd/stripSize;
				e1 = Math.min(block.xEnd+5*stripSize, pageWidth)/stripSize;
				for (int s = s1; s < e1; ++s)
					m_tHoriz[s] += cntLines;
			}
		}

		int boundary = 0;
		int threshHold = 10;
		// The strip with the highest count above 10 marks the first column boundary; if none
		// passes 10, the boundary stays at 0.
		for (int i2 = 0; i2 < bound; ++i2) {
			if (m_tHoriz[i2] > threshHold) {
				threshHold = m_tHoriz[i2];
				boundary = i2;
			}
		}

		// delete area around boundary, and then find another boundary.
		int b1 = Math.max(boundary-15, 0);
		int b2 = Math.min(boundary+15, bound-1);

		for (int i2 = b1; i2 <= b2; ++i2)
			m_tHoriz[i2] = 0;

		int boundary0 = boundary*stripSize;

		int boundary2 = 0;
		threshHold = 10;
		for (int i2 = 0; i2 < bound; ++i2) {
			if (m_tHoriz[i2] > threshHold) {
				threshHold = m_tHoriz[i2];
				boundary2 = i2;
			}
		}

		int boundary1 = boundary2*stripSize;

		// move blocks left of a boundary before blocks right of it
		bFixed = bRightLeft;
		i = 0;

		while (!bFixed && i < 50) {
			for (int j = 1; j < size; ++j) {
				blk1 = blocks.elementAt(j);
				for (int j1 = 0; j1 < j; j1++) {
					blk2 = blocks.elementAt(j1);
					// A block ending (less one strip) left of a boundary moves before any earlier
					// block that starts right of that same boundary; after each move the scan goes
					// on with the next j.
					if ((blk1.xEnd-stripSize) <= boundary0 && blk2.xBegin >= boundary0 ||
						(blk1.xEnd-stripSize) <= boundary1 && blk2.xBegin >= boundary1) {
						blocks.removeElementAt(j);
						blocks.insertElementAt(blk1, j1);
						bFixed = false;
						break;
					}
				}
			}

			if ( (observer != null) && observer.pdfCancelled() ) {
				return;
			}
			
			++i;
		}

		// move blocks above overlapping blocks before them
		bFixed = bRightLeft;
		i = 0;

		while (!bFixed && i < 50) {
			for (int j = 1; j < size; ++j) {
				blk1 = blocks.elementAt(j);
				for (int j1 = 0; j1 < j; j1++) {
					blk2 = blocks.elementAt(j1);
					// A block that starts higher and overlaps an earlier block horizontally moves
					// in front of it.
					if (blk1.yBegin < blk2.yBegin && blk1.xBegin < blk2.xEnd  && blk1.xEnd > blk2.xBegin) {
						blocks.removeElementAt(j);
						blocks.insertElementAt(blk1, j1);
						bFixed = false;
						break;
					}
				}
			}

			if ( (observer != null) && observer.pdfCancelled() ) {
				return;
			}
			
			++i;
		}
	}

	/**
	 * Starting from each unclaimed vertical rule, grows a box over every unclaimed rule that
	 * touches it within 10 units and rescans until the box stops changing. The counts are reset on
	 * each scan, so they describe the final box. With at least 2 horizontal and 2 vertical rules
	 * and more than 5 in total, the box becomes a table block (type 3).
	 */
	private void findTables() {
		// Starting from each vertical line, grow a bounding box over the
		// touching horizontal and vertical lines.  Enough lines make a table.

		PathColl pathColl, pathColl2;

		for (Enumeration<PathColl> e1 = pathColls.elements(); e1.hasMoreElements(); ) {
			pathColl = e1.nextElement();
			if (pathColl.bVertLine && !pathColl.bInBlock) {

				int xb1 = pathColl.xBegin;
				int yb1 = pathColl.yBegin;
				int xb2 = pathColl.xEnd;
				int yb2 = pathColl.yEnd;

				int cntHoriz = 0;
				int cntVert = 1;
				boolean bStable = false;

				while (!bStable) {
					bStable = true;
					cntVert = 1;
					cntHoriz = 0;
					for (Enumeration<PathColl> e2 = pathColls.elements(); e2.hasMoreElements();) {
						pathColl2 = e2.nextElement();
						if (pathColl2.bInBlock)
							continue;
						if ((pathColl2.bHorLine || pathColl2.bVertLine) && pathColl2 != pathColl &&
							pathColl2.xBegin <= xb2+TABLEPAD && pathColl2.yBegin <= yb2+TABLEPAD &&
							 pathColl2.xEnd >= xb1-TABLEPAD && pathColl2.yEnd >= yb1-TABLEPAD) {

							// merge it in too. and if changes, retravel.
							if (pathColl2.xBegin < xb1) {
								xb1 = pathColl2.xBegin;
								bStable = false;
							}
							if (pathColl2.yBegin < yb1) {
								yb1 = pathColl2.yBegin;
								bStable = false;
							}
							if (pathColl2.xEnd > xb2) {
								xb2 = pathColl2.xEnd;
								bStable = false;
							}
							if (pathColl2.yEnd > yb2) {
								yb2 = pathColl2.yEnd;
								bStable = false;
							}
							if (pathColl2.bHorLine)
								cntHoriz++;
							else
								cntVert++;
						}
					}
				}

				// A simple box of 2 horizontal and 2 vertical rules makes only 4 and is not a
				// table; 3 of each makes 6 and is.
				if (cntHoriz >= 2 && cntVert >= 2 && (cntHoriz+cntVert) > 5) {
					BlockObj block = new BlockObj(xb1, yb1, xb2, yb2,
							pathColl.layer, -1, 3, 0, 0);
					addBlock(block);
					// Every unclaimed rule fully inside the box, the seed included, joins the
					// table and is marked so no other table claims it.
					for (Enumeration<PathColl> e3 = pathColls.elements(); e3.hasMoreElements();) {
						pathColl2 = e3.nextElement();
						if (pathColl2.xBegin >= xb1 && pathColl2.yBegin >= yb1 &&
							pathColl2.xEnd <= xb2 && pathColl2.yEnd <= yb2 && !pathColl2.bInBlock) {
							block.AddObj(pathColl2);
							pathColl2.bInBlock = true;
						}
					}

					// stick the lines inside boundary into the table, too.
					TextLineObj tmpLine;

					for (tmpLine = firstTextLine; tmpLine != null;
						tmpLine = tmpLine.nextTextLine) {
						// Lines whose x span lies within the box, allowing 10 units of slack, and
						// whose baseline lies inside it join the table; unlinking them and setting
						// bInBlock keeps makeTextBlockObjs from also making them a text block.
						if (tmpLine.xBegin >= xb1-TABLEPAD && tmpLine.baseline >= yb1 &&
							tmpLine.xEnd <= xb2+TABLEPAD && tmpLine.baseline <= yb2+TABLEPAD &&
							!tmpLine.bInBlock) {
							// unlink the line from its paragraph

							if (tmpLine.aboveTextLine != null) {
								tmpLine.aboveTextLine.belowTextLine = null;
								tmpLine.aboveTextLine = null;
							}
							if (tmpLine.belowTextLine != null) {
								tmpLine.belowTextLine.aboveTextLine = null;
								tmpLine.belowTextLine = null;
							}

							block.AddObj(tmpLine);
							tmpLine.bInBlock = true;
						}
					}
				}
			}
		}
	}

	/**
	 * The search string is matched literally against the page text, ignoring case unless
	 * bMatchCase is set. Word separators are part of that text, so a match can cross words and
	 * lines and yield several rects.
	 */
	public Vector<PageRect> makeSearchRects(String searchString, boolean bAllPages, boolean bMatchCase, boolean bReflow) {
		Vector<PageRect> searchRects = new Vector<PageRect>();
		String charvalarray = this.getCharValArray();

		// LITERAL makes regex characters in the search string match themselves.
		int flags = bMatchCase ? Pattern.LITERAL : (Pattern.LITERAL | Pattern.CASE_INSENSITIVE);

		Pattern pattern = Pattern.compile(searchString, flags);
		Matcher matcher = pattern.matcher(charvalarray);

		while (matcher.find()) {
			// Match offsets index the page text, and the char vector has the same positions, with
			// null at separators; matcher.end() is exclusive, as calcSpanRects expects.
			Vector<XYRect> spanRects = calcSpanRects(getCharObjArray(), matcher.start(), matcher.end(), bReflow);
			searchRects.add(new PageRect(spanRects, 2));
		}
		
		return searchRects;
	}

	public static void setLinksEnabled(boolean bLinksEnabled) {
		// The setting is static and applies to every Blocker.
		Blocker.bLinksEnabled = bLinksEnabled;
	}
	
	/**
	 * Builds the page's link spans from two sources: the PDF's own link annotations, and Android
	 * Linkify run on a second copy of the page text through pdfRender's UI-thread call. Linkify
	 * spans that overlap a PDF link are then dropped, and the two sets are merged. The observer
	 * must be non-null here, since it is polled without a null check.
	 */
	public void makeLinkSpans(int dpi, PDFObserver observer) {
		if (!bLinksEnabled) {
			return;		
		}
		
		if (observer.pdfCancelled()) {
			return;
		}

		String urlString = getCharValArray();
		Spannable pdfSpans = Spannable.Factory.getInstance().newSpannable(urlString);
		addLinksFromPDF(pdfSpans, dpi, observer);	
		
		if (observer.pdfCancelled()) {
			return;
		}
		
		final Spannable linkifySpans = Spannable.Factory.getInstance().newSpannable(urlString);
		
		pdfRender.waitOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Linkify.ALL looks for web addresses, email addresses, phone numbers and map
				// addresses in the text.
				Linkify.addLinks(linkifySpans, Linkify.ALL);				
			}		
		});
		
		if (observer.pdfCancelled()) {
			return;
		}
		
		filterSpans(pdfSpans, linkifySpans);	      		
		linkSpans = mergeSpans(pdfSpans, linkifySpans);
	}
	
	/**
	 * Turns the stored spans into rectangles: URL spans become PageRects with their URL and code
	 * 4, and PDF go-to spans become PageRects with their link and code 3. Returns null when there
	 * are no spans, or when pageNum stops being the focus page at any point. Exceptions are
	 * swallowed, and whatever was built so far is returned.
	 */
	public Vector<PageRect> makeLinkRects(int pageNum, boolean bReflow) {
		Vector<PageRect> linkRects = new Vector<PageRect>();
		
		try {
			if (linkSpans == null) {
				return null;
			}

			// Do the URL spans first
			URLSpan urlSpans[] = (URLSpan [])linkSpans.getSpans(0, linkSpans.length(), URLSpan.class);
			Vector<XYRect> spanRects;
	
			int cnt = urlSpans.length;
			Vector<CharObj> charObjs = null;
			if (cnt > 0) {
				charObjs = getCharObjArray();
			}
			
			for (int i = 0; i < cnt; ++i) {
				
				// make sure this page is still current
				if (!pdfRender.isFocusPage(pageNum)) {
					return null;
				}
	
				String url = urlSpans[i].getURL();
				int start = linkSpans.getSpanStart(urlSpans[i]);
				int end = linkSpans.getSpanEnd(urlSpans[i]);
				spanRects = calcSpanRects(charObjs, start, end, bReflow);
				
				// do a quick validate for phone numbers to weed out bad ones
				if (!url.startsWith("tel") || validPhoneNumber(spanRects, start, end)) {			
					PageRect pageRect = new PageRect(spanRects, urlSpans[i].getURL(), 4);
					linkRects.add(pageRect);
				}
			}
			
			// Now do the LinkSpans
			LinkSpan linkSpans[] = (LinkSpan [])this.linkSpans.getSpans(0, this.linkSpans.length(), LinkSpan.class);
			cnt = linkSpans.length;
			
			if (cnt > 0) {
				charObjs = getCharObjArray();
			}
			
			for (int i = 0; i < cnt; ++i) {
				// make sure this page is still current
				if (!pdfRender.isFocusPage(pageNum)) {
					return null;
				}
				
				LinkSpan linkSpan = linkSpans[i];
				int start = this.linkSpans.getSpanStart(linkSpan);
				int end = this.linkSpans.getSpanEnd(linkSpan);
				spanRects = calcSpanRects(charObjs, start, end, bReflow);
				PageRect pageRect = new PageRect(spanRects, linkSpan.getGoToLink(), 3);
				linkRects.add(pageRect);
			}
		}
		catch (Exception e) {}

		// Don't return the set if called from a different page
		if (!pdfRender.isFocusPage(pageNum)) {
			return null;
		}
		
		return linkRects;
	}
	
	/**
	 * Finds the char that findTextPos picks for the point and returns the top-left of its reflow
	 * box, or (0,0) when no char qualifies.
	 */
	public XYPoint findReflowPoint(int userx, int usery) {
		XYPoint retVal;
		Vector<CharObj> charObjs = getCharObjArray();
		ObjRange objRange = findTextPos(userx, usery);	

		if (objRange != null) {	
			Vector<XYRect> spanRects = calcSpanRects(charObjs, objRange.start, objRange.end, true);
			XYRect firstRect = spanRects.elementAt(0);	
			retVal = new XYPoint(firstRect.x, firstRect.y);
		}
		else {
			retVal = new XYPoint(0, 0);
		}
		
		return retVal;
	}
	
	public XYPoint findScrollOffset(ObjRange useRange, boolean reflow) {
		// The range must cover at least one char; with no rects, elementAt(0) throws.
		Vector<CharObj> charObjs = getCharObjArray();		
		Vector<XYRect> spanRects = calcSpanRects(charObjs, useRange.start, useRange.end, reflow);
		
		XYRect firstRect = spanRects.elementAt(0);
		return new XYPoint(firstRect.x, firstRect.y);
	}
	
	/**
	 * Accepts a phone number only if it sits in one rect, has 7 to 15 digits, and has no gap
	 * between chars wider than twice the average char width. Null separator entries are skipped in
	 * both sums.
	 */
	private boolean validPhoneNumber(Vector<XYRect> spanRects, int start, int end) {
		boolean valid = true;
		
		// if it spans lines, it's bad
		if (spanRects.size() > 1) {
			return false;  // bad
		}
		
		String s = getCharValArray();
		Vector<CharObj> charObjs = getCharObjArray();
		char ch;
		int digits = 0;
		int width = 0;
		for (int i = start; i < end; ++i) {
			ch = s.charAt(i);
			if (ch >= '0' && ch <= '9') {
				digits++;
			}
			CharObj charObj = charObjs.elementAt(i);
			if (charObj != null) {	
				width += (charObj.xEnd - charObj.xBegin);		
			}
		}
		
		if (digits < 7 || digits > 15) {
			return false;
		}
		
		// if it spans a large space, it's bad
		int avgWidth = width / (end-start+1);
		int gapLimit = avgWidth * 2;
		
		CharObj prevChar = charObjs.elementAt(start);
		
		for (int i = start+1; i < end; ++i) {
			CharObj charObj = charObjs.elementAt(i);
			if (charObj != null) {	
				if (charObj.xBegin - prevChar.xEnd > gapLimit) {
					return false;
				}
				prevChar = charObj;
			}
		}
		
		return valid;
	}
	
	/**
	 * Decides whether the line's first word is a list marker. The first char may be a bullet or
	 * dash-like mark, or the word may be a lone 'o'. Otherwise the word is read as a numbering
	 * label, like "1.", "12.", "a.", "iv.", "(a)", "[3]" or "3)", after finding where any bracket
	 * or parenthesis closes.
	 */
	public boolean IsBulleted(TextLineObj textLineObj) {
		boolean bBulleted = false;

		boolean dotAtEnd = false;
		boolean bCloseBr = false;
		boolean bracketClose = false;
		boolean bracketOpen = false;

		WordObj wordObj = textLineObj.firstWord;
		CharObj curChar = wordObj.firstChar;
		char chStart = curChar.unicodeValue;
		int chCount = 0;
		while (curChar.nextChar != null) {
			curChar = curChar.nextChar;
			chCount++;
		}
		chCount++;

		int bracketClosePos = -1;
		int rParenPos = -1;
		int charIdx = 0;

		curChar = wordObj.firstChar;
		while (curChar != null) {
			char ch = curChar.unicodeValue;
			if (ch == ']' && bracketClosePos == -1)
				bracketClosePos = charIdx;
			else if (ch == ')' && rParenPos == -1)
				rParenPos = charIdx;

			charIdx++;
			curChar = curChar.nextChar;
		}

		if (chStart == BULLET_CHAR || chStart == '-' || chStart == '>' || chStart == '*' ||
			chStart == ENDASH || chStart == EMDASH) {
			bBulleted = true;
		}
		else if (chCount == 1 && chStart == 'o')
			bBulleted = true;

		if (!bBulleted) {
			int begin = 0;
			int end = chCount-1;

			if (chCount > 2) {
				// For "[..]" and "(..)" forms of at least 3 chars whose closing mark is at index 2
				// or later, only the chars between the marks are tested.
				if (chStart == '[' && bracketClosePos >= 2) {
					begin = 1;
					end = bracketClosePos-1;
					bracketOpen = true;
				}
				else if (chStart == '(' && rParenPos >= 2) {
					begin = 1;
					end = rParenPos-1;
					bCloseBr = true;
				}
			}

			// Any other word with a ')' ends the tested part just before it: in "3)" only "3" is
			// tested.
			if (chCount >= 2) {
				if (rParenPos != -1 && !bCloseBr) {
					end = rParenPos-1;
					bracketClose = true;
				}
			}

			charIdx = 0;
			boolean bAlpha = false;
			boolean bDigits = false;
			boolean bCapAlpha = false;
			boolean bVariAlpha = false;
			boolean bVariCapAlpha = false;

			curChar = wordObj.firstChar;
			// First pass: note which kinds of chars appear and whether the tested part ends in
			// '.'.
			while (curChar != null) {
				if (charIdx < begin || charIdx > end) {
					curChar = curChar.nextChar;
					charIdx++;
					continue;
				}
	
				char ch = curChar.unicodeValue;
				if (ch >= '0' && ch <= '9') {
					bDigits = true;
				}
				else if (ch >= 'a' && ch <= 'z') {
					bAlpha = true;
					if (ch == 'i' || ch == 'v' || ch == 'x')
						bVariAlpha = true;
				}
				else if (ch >= 'A' && ch <= 'Z') {
					bCapAlpha = true;
					if (ch == 'I' || ch == 'V' || ch == 'X')
						bVariCapAlpha = true;
				}
				else if (ch == '.' && charIdx == end)
					dotAtEnd = true;

				curChar = curChar.nextChar;
				charIdx++;
			}

			charIdx = 0;
			curChar = wordObj.firstChar;
			// Second pass: a kind stays true only if every non-period char in the tested part
			// belongs to it; for example "1a." ends with neither bDigits nor bAlpha set.
			while (curChar != null) {
				if (charIdx < begin || charIdx > end) {
					curChar = curChar.nextChar;
					charIdx++;
					continue;
				}
	
				char ch = curChar.unicodeValue;
	
				if (ch != '.') {
					if (ch < '0' || ch > '9')
						bDigits = false;
					if (ch < 'a' || ch > 'z')
						bAlpha = false;
					if (ch < 'A' || ch > 'Z')
						bCapAlpha = false;
					if (ch != 'i' && ch != 'v' && ch != 'x')
						bVariAlpha = false;
					if (ch != 'I' && ch != 'V' && ch != 'X')
						bVariCapAlpha = false;
				}
	
				curChar = curChar.nextChar;
				charIdx++;
			}
	
			// Trace for "(a)": begin and end are both 1, bCloseBr is set and bAlpha holds for one
			// char, so the line counts as bulleted.
			if (bracketOpen || bracketClose || bCloseBr) {
				if (bDigits || bVariAlpha || bVariCapAlpha)
					bBulleted = true;
				else if ((bAlpha || bCapAlpha) && (begin == end || (end == begin + 1 && dotAtEnd)))
					bBulleted = true;
			}
			else if (bDigits && dotAtEnd && end <= begin + 2)
				bBulleted = true;
			else if ((bAlpha || bCapAlpha) && dotAtEnd && end == begin + 1)
				bBulleted = true;
			else if ((bVariAlpha || bVariCapAlpha) && dotAtEnd)
				bBulleted = true;
		}

		return bBulleted;
	}	
	
	///////////////// private ///////////////////

	private void addLinksFromPDF(Spannable pdfSpans, int dpi, PDFObserver observer) {
		try {
			if (bLinksEnabled == false) {
				return;
			}
			
			Links links = pdfRender.getLinks();
			int count = links.getNumLinks();
			
			if (count > 0) {
				// Building the char vector writes each char's index, which findTextPos returns as
				// the span range.
				getCharObjArray();
			}
			
    		Link link;
    		LinkAction action;
    		XYPoint p1, p2;
            int top, bot;
            
			for (int pos = 0; pos < count; ++pos) {
				if (observer.pdfCancelled()) {
					return;
				}
				
				link = links.getLink(pos);
	            action = link.getAction();
	            int actionKind = action.getKind();

	            if (actionKind == LinkAction.actionGoTo) {
					p1 = pdfRender.cvtUserToDev(link.getX1(),
						link.getY1(), dpi);
					p2 = pdfRender.cvtUserToDev(link.getX2(),
						link.getY2(), dpi);
					// Only y is put in order; the first corner's x is taken as the left edge.
					top = Math.min(p1.y, p2.y);
					bot = Math.max(p1.y, p2.y);
					ObjRange range = findTextPos(p1.x, top, p2.x, bot);
	            
					if (range != null) {
						LinkGoTo linkGoTo = (LinkGoTo)action;
						pdfSpans.setSpan(new LinkSpan(linkGoTo), range.start, range.end, 0);
					}
	            }
	            else if (actionKind == LinkAction.actionURI) {
					String linkURI =
						Utils.verifyURIScheme(((LinkURI)action).getURI());
					
					// ignore invalid URIs
					if (linkURI == null) {
						continue;
					}

					p1 = pdfRender.cvtUserToDev(link.getX1(), link.getY1(), dpi);
					p2 = pdfRender.cvtUserToDev(link.getX2(), link.getY2(), dpi);
					top = Math.min(p1.y, p2.y);
					bot = Math.max(p1.y, p2.y);
					ObjRange range = findTextPos(p1.x, top, p2.x, bot);
		            
					if (range != null) {
						URLSpan urlSpan = new URLSpan(linkURI);
						pdfSpans.setSpan(urlSpan, range.start, range.end, 0);
					}
				}	            				
			}
		}
		catch (Exception e) {
		}		
	}
	
	/**
	 * Drops each Linkify span that overlaps a PDF span under a half-open test, so a PDF link wins
	 * over an automatic match on the same text.
	 */
	private void filterSpans(Spannable pdfSpans, Spannable linkifySpans) {
		int cnt1 = 0;
		
		Object spans1[] = pdfSpans.getSpans(0, pdfSpans.length(), Object.class);
		cnt1 = spans1.length;
		
		int cnt2 = 0;
		Object spans2[] = linkifySpans.getSpans(0, linkifySpans.length(), Object.class);
		cnt2 = spans2.length;
			
		if (cnt1 == 0 || cnt2 == 0) {
			return;
		}
			
		int start1;
		int end1;
		int start2;
		int end2;

		// remove the linkify spans that overlap with the pdf spans
		for (int index1 = 0; index1 < cnt1; ++index1) {
			start1 = pdfSpans.getSpanStart(spans1[index1]);
			end1 = pdfSpans.getSpanEnd(spans1[index1]);
				
			for (int index2 = cnt2-1; index2 >= 0; --index2) {
				start2 = linkifySpans.getSpanStart(spans2[index2]);
				end2 = linkifySpans.getSpanEnd(spans2[index2]);
				
				if (start2 < end1 && start1 < end2) {
					linkifySpans.removeSpan(spans2[index2]);
					--cnt2;
				}
			}
		}
	}
	
	
	/**
	 * Copies the spans of both sets onto a fresh spannable of the page text, taking the earlier
	 * start of the two arrays' current spans each time; ties go to the PDF span. For example, PDF
	 * starts 5 and 40 with a Linkify start of 20 are added in the order 5, 20, 40. If either set
	 * is empty, the other spannable is returned unchanged.
	 */
	private Spannable mergeSpans(Spannable pdfSpans, Spannable linkifySpans) {
		int cnt1 = 0, cnt2 = 0;
			
		Object spans1[] = pdfSpans.getSpans(0, pdfSpans.length(), Object.class);
		cnt1 = spans1.length;
		
		Object spans2[] = linkifySpans.getSpans(0, linkifySpans.length(), Object.class);
		cnt2 = spans2.length;
			
		if (cnt1 == 0) {
			return linkifySpans;
		}
			
		if (cnt2 == 0) {
			return pdfSpans;
		}

		String newString = getCharValArray();
		Spannable newSpans = Spannable.Factory.
			getInstance().newSpannable(newString); 
			
		int pos1 = 0, pos2 = 0, start1, start2;
			
		start1 = pdfSpans.getSpanStart(spans1[pos1]);
		start2 = linkifySpans.getSpanStart(spans2[pos2]);
			
		// merge the two lists in order of start position
		while (pos1 < cnt1 || pos2 < cnt2) {
			if (start1 <= start2) {
				// merge in the PDF span
				newSpans.setSpan(spans1[pos1], start1, pdfSpans.getSpanEnd(spans1[pos1]), 0);
					
				// advance to next position
				++pos1;
					
				if (pos1 < cnt1) {
					start1 = pdfSpans.getSpanStart(spans1[pos1]);
				}
				else {
					// MAX_VALUE marks an exhausted list so the other list drains.
					start1 = Integer.MAX_VALUE;
				}
			}
			else {    // start2 < start1
				// merge linkify span
				newSpans.setSpan(spans2[pos2], 
					start2, linkifySpans.getSpanEnd(spans2[pos2]), 0);
					
				// advance to next position
				++pos2;
					
				if (pos2 < cnt2) {
					start2 = linkifySpans.getSpanStart(spans2[pos2]);
				}
				else {
					start2 = Integer.MAX_VALUE;
				}
			}
		}
			
		return newSpans;
	}
		
		
	/**
	 * Maps a device rect to a char range with an exclusive end. It needs a text or table block
	 * whose interior holds the rect's centre, and inside that block the first line whose vertical
	 * centre lies strictly inside the rect and whose x span overlaps it. Only that one line is
	 * used. The first char is the first one whose centre is not left of x1, and the last is the
	 * last one whose centre is not right of x2.
	 */
	private ObjRange findTextPos(int userx1, int usery1, int userx2, int usery2) {
		ObjRange objRange = null;
		WordObj wordObj;
		
		CharObj firstChar = null;
		CharObj lastChar = null ;
		
		int midx = (userx1+userx2)/2;
		int midy = (usery1+usery2)/2;
		
		BlockObj blockObj;
		TextLineObj textLine;
		int blockCount = blocks.size();
		
		for (int bi = 0; bi < blockCount; bi++) {
			blockObj = blocks.elementAt(bi);
			
			if ((blockObj.type == 1 || 
				blockObj.type == 3) &&
				midx > blockObj.xBegin && midx < blockObj.xEnd &&
				midy > blockObj.yBegin && midy < blockObj.yEnd) {
				Vector<Object> objs = blockObj.objs;
				int objsSize = objs.size();
				
				for (int oi = 0; oi < objsSize; oi++) {
					Object obj = objs.elementAt(oi);
					if (obj instanceof TextLineObj) {
						textLine = (TextLineObj)obj;
						
						int pt2 = (textLine.yBegin+textLine.yEnd)/2;
						if (pt2 > usery1 && pt2 < usery2 
							&& userx1 < textLine.xEnd && 
							userx2 > textLine.xBegin) {
								
							firstChar = null;
							lastChar = null ;
							
							wordObj = textLine.firstWord;
							while ((wordObj != null) && (userx1 > wordObj.xEnd))
								wordObj = wordObj.nextWord;
							
							if (wordObj != null) {
								firstChar = wordObj.firstChar;
								while ((firstChar != null) && 
									(userx1 > ((firstChar.xBegin +
										firstChar.xEnd)/2)))
									firstChar = firstChar.nextChar;
								
								// If the word runs out before x1, the range starts at the next
								// word's first char, or at this word's last char when no word
								// follows.
								if (firstChar == null) {
									if (wordObj.nextWord != null)
										firstChar =
											wordObj.nextWord.firstChar;
									else
										firstChar = wordObj.lastChar;
								}
								
								wordObj = textLine.lastWord;
								while ((wordObj != null) && 
									(userx2 < wordObj.xBegin))
									wordObj = wordObj.prevWord;
								
								lastChar = wordObj.lastChar;
								while ((lastChar != null) && 
									((lastChar.xBegin + lastChar.xEnd)/2) >
									userx2)
									lastChar = lastChar.prevChar;
								
								if (lastChar == null) {
									if (wordObj.prevWord != null)
										lastChar = wordObj.prevWord.lastChar;
									else
										lastChar = wordObj.firstChar;
								}
								
								// Setting bi to the block count ends the outer loop as soon as one
								// line has matched.
								bi = blockCount;
								break;	
							}
						}
					}
				}
			}
		}
		
		if (lastChar != null) {
			objRange = new ObjRange(firstChar.index, lastChar.index + 1);
		}
		
		return objRange;
	}	
	
	/**
	 * Finds a single char at or after a point, as a one-char range. Each text or table block
	 * ending below y offers its first line whose centre is below y, and that line's char at x. The
	 * char with the smallest sum of (xEnd - x) and (yEnd - y) wins.
	 */
	private ObjRange findTextPos(int x, int y) {
		ObjRange defaultPos = null;
		BlockObj blockObj;
		TextLineObj textLine;
		CharObj curChar, matchChar;

		Vector<Integer> blocksIndex = new Vector<Integer>();

		int blocksSize = blocks.size();
		
		// collect the text blocks we can use
		for (int i = 0; i < blocksSize; i++) {
			blockObj = blocks.elementAt(i);
			if ((blockObj.type == 1 ||
				blockObj.type == 3) &&
				y < blockObj.yEnd) {
				
				blocksIndex.add(new Integer(i));
			}
		}

		matchChar = null;
		int matchDistance = Integer.MAX_VALUE;
		int blocksIndexSize = blocksIndex.size();
		
		for (int i = 0; i < blocksIndexSize ; i++) {
			int blocksIndexInt = blocksIndex.elementAt(i).intValue();
			blockObj = blocks.elementAt(blocksIndexInt);
			Vector<Object> objs = blockObj.objs;
			int objsSize = objs.size();
			
			for (int oi = 0; oi < objsSize; oi++) {
				Object obj = objs.elementAt(oi);
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					int pt2 = (textLine.yBegin+textLine.yEnd)/2;
					if (y < pt2) {
						WordObj wordObj;
						wordObj = textLine.firstWord;
						while ((wordObj != null) && (x > wordObj.xEnd))
							wordObj = wordObj.nextWord;
							
						if (wordObj != null) {
							curChar = wordObj.firstChar;
							while ((curChar != null) &&
								(x > ((curChar.xBegin + curChar.xEnd)/2))) {
								curChar = curChar.nextChar;
							}
							if (curChar == null) {
								if (wordObj.nextWord != null)
									curChar = wordObj.nextWord.firstChar;
								else
									curChar = wordObj.lastChar;
							}

							// The distance counts the distance to the char's right and bottom
							// edges, so chars below and to the right of the point are weighed by
							// how far their far corner is.
							int dis = curChar.xEnd - x + (curChar.yEnd - y);
							if (dis < matchDistance) {
								matchChar = curChar;
								matchDistance = dis;
							}
							break;
						}
					}
				}
			}
		}
		
		if (matchChar != null) {
			defaultPos = new ObjRange(matchChar.index, matchChar.index + 1);
		}
		
		return defaultPos;
	}	

	// Build one rect per run of chars on the same line between
	// startIndex and beyondIndex.  Used for search and links.
	
	public Vector<XYRect> calcSpanRects(Vector<CharObj> charObjs, int startIndex, int beyondIndex, boolean bReflow) {
		// Null entries are word separators and are skipped. A rect closes when the next char is on
		// another line: in reflow, when it moves left or up; on the page, when it no longer
		// overlaps vertically, or when it moves left and its centre drops below the current char.
		Vector<XYRect> spanRects = new Vector<XYRect>();
		XYRect curRect = null;
		CharObj curChar;
		CharObj firstChar, lastChar;
		int curIndex = startIndex;
		boolean bBreakOut = false;
		
		while (curIndex < beyondIndex) {
			curChar = charObjs.elementAt(curIndex);

			// find first non null
			while ((curChar == null) && (curIndex < beyondIndex)) {
				++curIndex;
				curChar = charObjs.elementAt(curIndex);
			}
				
			firstChar = curChar;
			lastChar = curChar;
			bBreakOut = false;
				
			while (!bBreakOut) {
				++curIndex;
				if (curIndex < beyondIndex) {
					curChar = charObjs.elementAt(curIndex);

					if (curChar != null) {
						if (bReflow) {
							if (curChar.reflowXBegin < lastChar.reflowXBegin)
								bBreakOut = true;
							else if (curChar.reflowYBegin < lastChar.reflowYBegin)
								bBreakOut = true;
						}
						else {
							if (curChar.yEnd < lastChar.yBegin)
								bBreakOut = true;
							else if (curChar.yBegin > lastChar.yEnd)
								bBreakOut = true;
							else if (curChar.xEnd < lastChar.xBegin &&
								(curChar.yBegin +	curChar.yEnd)/2 > lastChar.yEnd)
								bBreakOut = true;
						}

						if (!bBreakOut)
							lastChar = curChar;
					}
				}
				else
					bBreakOut = true;
			}
			
			// A stretch made only of separators leaves both chars null, and no rect is added for
			// it.
			if (firstChar != null && lastChar != null) {
				if (bReflow) {
					curRect = new XYRect(firstChar.reflowXBegin, firstChar.reflowYBegin, 
						lastChar.reflowXEnd-firstChar.reflowXBegin,
						lastChar.reflowYEnd-firstChar.reflowYBegin);
				}
				else {					
					curRect = new XYRect(firstChar.xBegin, 
						firstChar.yBegin, lastChar.xEnd-firstChar.xBegin, 
						lastChar.yEnd-firstChar.yBegin);
				}
				
				spanRects.addElement(curRect);
			}
		}
		
		return spanRects;
	}
		
	/**
	 * Page text in block order: each char is appended, followed by a space after every word except
	 * the last word of a block's last object, which gets a newline. Lines "ab cd" and "ef" in one
	 * block give "ab cd ef\n", with one position per char and one per separator, matching
	 * makeCharObjArray.
	 */
	public String makeCharValArray() {
		StringBuffer newString = new StringBuffer(100);
		Vector<Object> objs;
		int objsSize;
		BlockObj blockObj;
		WordObj wordObj;
		CharObj curChar;

		for (Enumeration<BlockObj> e = blocks.elements(); e.hasMoreElements(); ) {
			blockObj = e.nextElement();
			objs = blockObj.objs;
			objsSize = objs.size();
			
			for (int oi = 0; oi < objsSize; oi++)	 {
				Object obj = objs.elementAt(oi);
				if (obj instanceof TextLineObj) {
					wordObj = ((TextLineObj)obj).firstWord;
					
					while (wordObj != null) {
						curChar = wordObj.firstChar;
						
						while (curChar != null) {
							newString.append(curChar.unicodeValue);
							curChar = curChar.nextChar;
						}
						
						wordObj = wordObj.nextWord;
						
						if (wordObj != null || oi < (objsSize-1))
							newString.append(' ');
						else
							newString.append('\n');
					}
				}
			}
		}
		
		return newString.toString();
	}
		
	/**
	 * Lists every char in the same order as makeCharValArray, with a null for each separator, and
	 * writes each char's index; for the block "ab cd" / "ef" the indexes run a0 b1 c3 d4 e6 f7.
	 */
	public Vector<CharObj> makeCharObjArray() {
		int count = 0;
		
		BlockObj blockObj;
		WordObj wordObj;
		CharObj curChar;
		Vector<Object> objs;
		Vector<CharObj> charsV;
		charsV = new Vector<CharObj>(100,100);

		for (Enumeration<BlockObj> e = blocks.elements(); e.hasMoreElements();) {
			blockObj = e.nextElement();
			objs = blockObj.objs;
			int objectsSize = objs.size();

			for (int oi = 0; oi < objectsSize; oi++)	 {
				Object obj = objs.elementAt(oi);
				if (obj instanceof TextLineObj) {
					wordObj = ((TextLineObj)obj).firstWord;
					while (wordObj != null) {
						curChar = wordObj.firstChar;
						while (curChar != null) {
							curChar.index = count++;
							charsV.addElement(curChar);
							curChar = curChar.nextChar;
						}
						// null entry stands for the space between words
						charsV.addElement(null);
						count++;
						wordObj = wordObj.nextWord;
					}
				}
			}
		}
		
		return charsV;
	}	

	/**
	 * Per-char result of the reflow measuring pass: the reflow font object, the capped size, and
	 * the width already scaled to that size.
	 */
	static public class ReflowCharInfo {
		CharObj character;
		FontObj fontObj;
		int fontSize;
		int width;

		ReflowCharInfo() {}
	}

	/**
	 * One reflow word: its chars, total scaled width, the largest size among them (which sets the
	 * line height), the space to put after it, and its CJK char count, which allows splitting it
	 * anywhere.
	 */
	static public class ReflowWordInfo {
		Vector<ReflowCharInfo> characters;
		int maxFontSize;
		int spaceSize;
		int width;
		int numCJKChars;
		ReflowWordInfo() {
			characters = new Vector<ReflowCharInfo>(10, 10);
		}
	}

	/**
	 * Spacing of one line within a paragraph, compared with its neighbours, used when
	 * findParagraphs splits paragraphs; fields without a neighbour stay 0.
	 */
	static public class LineMergeInfo {
		TextLineObj textLine;
		/**
		 * Width of the line's first word; for vertical text, the height of its first char.
		 */
		int LeftWordWidth;
		int SpaceAtLeftFromAboveLine;	// Used to differentiate between this textline and the one above it, if it exists
		int SpaceAtLeftFromBelowLine;	// Used to differentiate between this textline and the one below it, if it exists
		/**
		 * How far the neighbour line's right end reaches past this line's end; a large value means
		 * this line stopped short.
		 */
		int SpaceAtRightFromAboveLine;
		int SpaceAtRightFromBelowLine;
		int SpaceAtLeftFromMaxLine;
		int SpaceAtRightFromMaxLine;

		LineMergeInfo() {}
	}
}
