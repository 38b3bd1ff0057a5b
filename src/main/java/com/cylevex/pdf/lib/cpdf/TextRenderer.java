package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;
import android.util.Pair;

import com.cylevex.pdf.lib.blocker.CharObj;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.GfxFont;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.render.FontObj;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TextRenderer extends WidgetRenderer {

  protected static final int ALIGN_LEFT   = 0;  // quadding values
  protected static final int ALIGN_CENTER = 1;
  protected static final int ALIGN_RIGHT  = 2;

  protected static final int ALIGN_TOP    = 0x00; // Default vertical alignment
  protected static final int ALIGN_MIDDLE = 0x10;
  protected static final int ALIGN_BOTTOM = 0x20;

  protected int align;            // horizontal text alignment
  protected PdfFont font;         // default font
  protected boolean autoFontSizing;
  protected boolean allowAnnotResize;

  // cached object that contains information about each character in the text, with its location,
  // size, etc. populated during layout and rendering and useful for mouse-click cursor placement.
  protected Vector<CharObj> charObjs = new Vector<CharObj>();

  TextRenderer(PdfWidgetAnnot widget) {

    super(widget);

    // do horizontal alignment
    int quadding = widget.getField().getQuadding();
    align = ALIGN_LEFT;
    // A quadding of -1 means the field has none, so text stays left aligned.
    if (quadding != -1) align = quadding;

    // create font object
    float fontSize = widget.getFontSize(); // in points
    // A stored size of 0 turns on auto sizing. The size is then recalculated and the text can be
    // shrunk during layout.
    if (fontSize == 0) {
      autoFontSizing = true;
      fontSize = calcAutoFontSize();
    }
    font = createFont(widget.getFontName(), fontSize, widget.getTextColor().intValue());
  }

  PdfFont createFont(String fontName, float fontSize, int textColor) {

    GfxFont gfxFont = null;

    // make sure its available
    CpdfRender pdfRender = widget.annotList.getPdfRender();

    // Reusing the current font's GfxFont avoids a cache or resource lookup when only the size or
    // color changes.
    if (font != null && font.getShortName().equals(fontName)) { // same font-- use its GfxFont attributes
      gfxFont = font.fontObj.gfxFont;
    }
    else {
      FontObj fontObj = pdfRender.fontObjCacheGet(fontName);
      if (fontObj != null) { // in cache
        gfxFont = fontObj.gfxFont;
      }
      else { // look for the GfxFont resource in the widget annotation's form resources
        ParseObject.ParseIndirect indirectObj = widget.findFormFontResource(fontName);
        if (indirectObj != null) {
          PDFRef ref = (PDFRef) indirectObj.getXpdfObj();
          gfxFont = PdfFont.makeGfxFont(widget.xref, ref, fontName);
        }
      }
    }

    PdfFont pdfFont;
    if (gfxFont != null) {
      pdfFont = PdfFont.createInstance(gfxFont, fontSize, textColor, pdfRender);
    }
    else {
      // When no GfxFont is found in the cache or the form resources, the font is created from its
      // name alone.
      pdfFont = PdfFont.createInstance(fontName, fontSize, textColor, pdfRender);
    }

    return pdfFont;
  }
  public void recalcFontSize() {
    font = createFont(widget.getFontName(), calcAutoFontSize(), widget.getTextColor().intValue());
  }

  @Override
  protected float calcAutoFontSize() {

    // Starts from 24% of the text rect, shrinks for narrow or comb fields, never below 4,
    // and caps choice and multiline fields at 12.

    float fontSize;

    XYRect textRect = getTextRect();

    // For example, a text rect 100 high and 50 wide gives 24 and 12, so the size starts at 16.8
    // and then becomes 9 because the width is smaller.
    float height = textRect.height * .24f;
    float width = textRect.width * .24f;

    fontSize = height * .7f;
    if (fontSize < 4) fontSize = 4;

    PdfField field = widget.getField();
    if (field.isCombField()) {
      // Comb fields size the font to one cell, not the whole width.
      width /= (float) field.getMaxLength();
    }
    if (width < height) fontSize = width * .75f;

    if ((field.getType() == 3 || field.flagIsSet(4096)) && fontSize > 12) {
      fontSize = 12;
    }

    return fontSize;
  }

  // scales the current font size by the ratio alpha / denominator
  protected float calcAutoFontSize(int alpha, int denominator) {
    // For example, size 12 with alpha 3 and denominator 4 gives 9.
    return (font.size * alpha) / denominator;
  }

  public int getFontHeight() {
    return font.getFontHeight();
  }
  public int getLineSpacing() {
    return font.getLineSpacing(0);
  }
  // line leading factor
  protected float getLeading() {
    return 1.2f;
  }

  @Override
  String getFontRsrcName() {
    // the form font resource name, not the long font name
    return font.fontObj.gfxFont.rsrcName;
  }
  void setAllowGrow(boolean allow) {

    allowAnnotResize = allow;
  }

  // get rectangle area within which contents are to be laid out and rendered
  public XYRect getTextRect() {

    XYRect bbox = widget.getDevRect();

    int xpad = getHorzTextPad();
    int ypad = getVertTextPad();

    // The pad is removed from both sides, so the rect shrinks by twice the pad in each dimension.
    return new XYRect(bbox.x + xpad, bbox.y + ypad, bbox.width - 2 * xpad, bbox.height - 2 * ypad);
  }

  public XYRect getCharObjRect(int pos) {

    XYRect rect;

    Vector<CharObj> charObjs = getCharObjs();
    if (charObjs.size() == 0) {
      XYRect textRect = getTextRect();
      PdfField field = widget.getField();
      // Depending on these two flags, the empty-field caret is placed at the top of the text rect
      // with font-size height, or vertically centered below.
      if (!field.flagIsSet(16777216) && !field.flagIsClear(4096)) {
        int xStart = textRect.x; // assume ALIGN_LEFT
        if ((align & ALIGN_CENTER) != 0) xStart = textRect.x + textRect.width / 2; // ALIGN_CENTER
        else if ((align & ALIGN_RIGHT) != 0) xStart = textRect.x + textRect.width; // ALIGN_RIGHT
        rect = new XYRect(xStart, textRect.y, 1, font.getFontObj().fontSize);
        return rect;
      }
      int xStart = textRect.x; // assume ALIGN_LEFT
      if (field.isCombField()) { // comb fields start in the middle of the first cell
        XYRect devRect = widget.getDevRect();
        float borderWidth = widget.getBorderWidth();
        int maxChars = widget.getField().getMaxLength();
        // This is half a cell width. For example, width 100, border 0 and 10 cells start the caret
        // 5 right of the text rect's x.
        xStart = (int) (xStart + (devRect.width - borderWidth) / maxChars / 2.0f);
      } else if ((align & ALIGN_CENTER) != 0) xStart = textRect.x + textRect.width / 2; // ALIGN_CENTER
      else if ((align & ALIGN_RIGHT) != 0) xStart = textRect.x + textRect.width; // ALIGN_RIGHT
      int height = font.getFontHeight();
      int yStart = textRect.y + (textRect.height - height) / 2;
      rect = new XYRect(xStart, yStart, 1, height);
      return rect;
    }

    // Caret positions count two per character: an even pos sits at the left edge of char pos/2 and
    // an odd pos at its right edge. So n chars give positions 0 to 2n, and anything past the last
    // char maps to the end.
    int objIdx = pos / 2;

    if (objIdx < charObjs.size()) {
      CharObj charObj = charObjs.elementAt(objIdx);
      TextObj textObj = charObj.textObj;
      int height = textObj.userBBox.height;

      // an odd pos on a newline puts the caret at the start of the next line
      if (charObj.unicodeValue == '\n' && pos % 2 != 0) { // if on trailing newline char
        CharObj firstObj = charObjs.elementAt(0);
        int spacing = getLineSpacing();
        rect = new XYRect(firstObj.xBegin, textObj.userBBox.y + spacing, 1, height);
      }
      else {
        rect = new XYRect(charObj.xBegin, textObj.userBBox.y, charObj.xEnd - charObj.xBegin + 1, height);
      }
    }
    else {
      // A pos past the last char gives a 1-wide caret after it. If the last char is a newline, the
      // caret goes at the start of the following line.
      CharObj charObj = charObjs.elementAt(charObjs.size() - 1);
      TextObj textObj = charObj.textObj;
      int height = textObj.userBBox.height;
      if (charObj.unicodeValue == '\n') {
        CharObj firstObj = charObjs.elementAt(0);
        int spacing = getLineSpacing();
        rect = new XYRect(firstObj.xBegin, textObj.userBBox.y + spacing, 1, height);
      } else {
        rect = new XYRect(charObj.xEnd, textObj.userBBox.y, 1, height);
      }
    }

    return rect;
  }

  // figures out the text char pos (0 to n) that is closest to where the mouse was clicked
  public int getCharObjPos(int x, int y) {

    boolean singleLineField = isSingleLineField();

    Vector<CharObj> charObjs = getCharObjs();
    int charObjCount = charObjs.size();
    int pos = charObjCount * 2;
    if (charObjCount > 0 && !(x == Integer.MAX_VALUE && y == Integer.MAX_VALUE)) { // both max values mean 'end'

      CharObj prevCharObj = null;
      for (int objIdx = 0; objIdx < charObjCount; ++objIdx) {
        CharObj charObj = charObjs.elementAt(objIdx);

        // For multi-line fields, chars on lines above the click are skipped. Single-line fields
        // ignore y entirely.
        if (y > charObj.yEnd && !singleLineField) {
          prevCharObj = charObj;
          continue;
        }
        if (y < charObj.yBegin && !singleLineField) {
          // A click above the first line maps to position 0.
          if (prevCharObj == null) return 0;
          // Special case for vertical spacing bigger than between-line space; rare, but can happen
          if (y < prevCharObj.yEnd && prevCharObj.yEnd < charObj.yBegin) {
            pos = (objIdx - 1) * 2 + 1;
            break;
          }
        }
        if (x <= charObj.xBegin) {
          pos = objIdx * 2;
          // The caret snaps to the right edge of the previous char when the click is closer to it
          // than to this char's left edge. This never happens after a newline, which would put the
          // caret on the wrong line.
          if (prevCharObj != null && prevCharObj.unicodeValue != '\n'
            && x - prevCharObj.xEnd < charObj.xBegin - x
            // Some values of y do cause the following to be true, even in a single-line field
            && (y <= prevCharObj.yEnd)) {
            pos = (objIdx - 1) * 2 + 1;
          }
          break;
        } else if (x <= charObj.xEnd) {
          pos = objIdx * 2;
          // The caret goes to the nearer edge of the char the click falls in.
          if (x - charObj.xBegin > charObj.xEnd - x) pos++;
          break;
        }
        // A click past the end of a line that ends in a newline puts the caret before that
        // newline.
        if (charObj.unicodeValue == '\n') {
          pos = objIdx * 2;
          break;
        }
        prevCharObj = charObj;
      }
    }

    return pos;
  }
  private boolean isSingleLineField() {
    if (widget.getField().flagIsClear(4096)) return true;
    if (widget.getField().flagIsSet(8388608)) {
      // This is integer division. For example, a height of 30 and a font height of 16 give 1,
      // meaning only one line fits.
      return (widget.getDevRect().height / font.getFontHeight()) < 2; // one line
    }
    return false;
  }
  // shifts all chars by dx, dy
  public void translateCharObjs(int dx, int dy) {

    for (CharObj obj : getCharObjs()) {
      obj.xBegin += dx;
      obj.yBegin += dy;
      obj.xEnd += dx;
      obj.yEnd += dy;
      obj.baseline += dy;
    }
  }
  // shifts a range of chars, used after aligning a laid out line
  protected void translateCharObjs(int firstIdx, int charCount, int dx, int dy) {

    Vector<CharObj> charObjs = getCharObjs();
    int after = firstIdx + charCount;
    for (int pos = firstIdx; pos < after; pos++) {
      CharObj obj = charObjs.elementAt(pos);
      obj.xBegin += dx;
      obj.yBegin += dy;
      obj.xEnd += dx;
      obj.yEnd += dy;
      obj.baseline += dy;
    }
  }

  // create a vector of Vector containing RenderObj objects.
  @Override
  public Vector<RenderObj> renderToObjects(XYRect annotBBox, int page, boolean isScreenAnnot) {

    Vector<RenderObj> renderObjs = super.renderToObjects(annotBBox, page, isScreenAnnot);

    PdfColor foreColor = widget.getForeColor(); // used for drawing borders

    if (widget.getField().isCombField() && foreColor.isValid()) {

      int bsStyle = widget.getBorderStyle();
      if (bsStyle == 1 || bsStyle == 2 || bsStyle == 0) {
        // The list is reset on every render, and renderCombObjs appends to it, so it only holds
        // the dividers of this render.
        combSegments = new ArrayList<Pair<Float, Float>>();
        for (RenderObj obj : this.renderCombObjs(annotBBox, page)) {
          renderObjs.addElement(obj);
        }
      }
    }

    if (widget.getDisplayText() != null) {
      for (RenderObj obj : this.renderTextObjs()) {
        renderObjs.addElement(obj);
      }
    }

    return renderObjs;
  }

  // renders the appearance stream into a byte array; null on failure
  @Override
  public byte[] renderToStream(XYRect annotBBox) {

    byte[] appearance = null;

    // Any failure while writing returns null rather than a partial stream.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream ostream = new DataOutputStream(baos);
      renderAppearanceStream(ostream);
      ostream.flush();
      ostream.close();
      appearance = baos.toByteArray();
    } catch (Exception e) {
    }

    return appearance;
  }

  // draws the comb cell dividers and records their segments for the appearance stream
  protected Vector<RenderObj> renderCombObjs(XYRect annotBBox, int page) {

    Vector<RenderObj> renderObjs = new Vector<RenderObj>();

    float borderWidth = widget.getBorderWidth();
    float xStart = annotBBox.x + borderWidth / 2;
    float yStart = annotBBox.y + borderWidth / 2;
    float xEnd = annotBBox.x + annotBBox.width - 1 - borderWidth / 2;
    float yEnd = annotBBox.y + annotBBox.height - 1 - borderWidth / 2;
    XYRect clipBox = PdfUtils.createClipBox(annotBBox.x, annotBBox.y, xEnd, yEnd, borderWidth / 2);
    int color = widget.getForeColor().intValue();

    int charCount = widget.getField().getMaxLength();

    // Cells share the width left after one border width, and charCount - 1 dividers are drawn
    // between them. For example, width 100, border 2 and 5 cells give cells 19.6 wide.
    float cellWidth = (float) (annotBBox.width - borderWidth) / charCount;

    float x = xStart;
    for (int i = 0; i < charCount - 1; i++) {
      x += cellWidth;
      Path path = new Path();
      path.moveTo(x, yStart);
      path.lineTo(x, yEnd);
      path.close();
      PathObj pathObj = new PathObj(clipBox, color, (float) borderWidth, path, 2, 1,
        null, null, null);
      renderObjs.addElement(pathObj);

      // segment end points relative to the inner corner of the border
      float cellLeft = annotBBox.x + borderWidth / 2;
      float cellTop = annotBBox.y + borderWidth / 2;

      // Each divider adds two entries, top then bottom. renderBorders reads them back in pairs, so
      // this order and the even count must be kept.
      Pair<Float, Float> segment = new Pair<Float, Float>(x - cellLeft, yStart - cellTop);
      combSegments.add(segment);

      segment = new Pair<Float, Float>(x - cellLeft, yEnd - cellTop);
      combSegments.add(segment);
    }

    return renderObjs;
  }

  protected Vector<TextObj> renderTextObjs() {

    Vector<TextObj> textObjs = new Vector<TextObj>();

    String text = widget.getDisplayText();
    if (text == null) return textObjs;

    char[] chars = font.mapToCharCode(text, true);

    int textLen = chars.length;
    char[] text0 = new char[textLen];  // dup of text String
    char[] text1 = new char[textLen];  // char map
    int[] start = new int[textLen];   // start x position for this char in text0

    boolean wrap = false;
    if (widget.getField().flagIsSet(4096) || widget.getField().getType() == 3)
      wrap = true;

    boolean isComb = widget.getField().isCombField();

    int textColor = widget.getTextColor().intValue();

    int borderWidth = 0;
    PdfColor foreColor = widget.getForeColor();

    if (foreColor.isValid()) borderWidth = widget.getBorderWidth();

    XYRect userRect = getTextRect();

    boolean relayout = true;
    while (relayout) { // repeated if text doesn't fit in rect, auto-sizing enabled
      relayout = false;

      // Each pass of the relayout loop rebuilds charObjs from scratch.
      charObjs.removeAllElements(); // clear this so if relayout is true, we won't keep adding chars

      // calc char positions for the text rect; redone if auto-sizing has to scale the font
      float[] widths = font.getGlyphWidths(chars, 0, textLen);
      // The missing-char width is looked up only when a zero-width glyph first appears, and then
      // reused for the rest of this pass.
      float missingWidth = -1f; // don't calc till we know we need it
      float width;

      int height = font.getFontHeight();
      int spacing = getLineSpacing();

      int lineTop =  userRect.y;
      // A single line, or a field with a drop-down, is centered vertically. Wrapped text starts
      // its first line spacing - height below the top.
      if (wrap != true || widget.getField().hasDropDown()) {
        lineTop += (userRect.height - height) / 2; // center a single line vertically
      } else {
        lineTop += spacing - height;
      }

      int baseline = lineTop + font.getAscent() + (spacing - height);

      int lineBot = lineTop + height;
      int maxX = userRect.x + userRect.width - 1;
      int maxY = userRect.y + userRect.height - 1;
      if (lineBot > maxY) {  // first line doesn't fit
        if (allowAnnotResize) {
          maxY = resizeAnnot(lineBot, maxY);
        } else if (!autoFontSizing && widget.getField().getType() == 2
          && widget.getFormatType() == 0) {
          // The baseline is clamped so the first line stays inside maxY even though it overflows.
          baseline = Math.min(Math.min(maxY, lineBot), userRect.y + font.getAscent());
        }
      } else if (baseline > lineBot && widget.getField().getType() == 2) {
        // if there is extra area below the first line
        baseline = Math.max(lineBot, userRect.y + font.getAscent());
      }

      XYRect objBBox = new XYRect((int) userRect.x, lineTop, 0, height); // gets resized as needed
      TextObj textObj = new TextObj(objBBox, font.getFontObj());

      textObj.color = textColor;

      // if form opacity set.
      if (widget.getOpacity() != 100) {
        // Opacity is a percentage. For example, 50 becomes a fill opacity of 0.5.
        textObj.setFillOpacity((double) ((double) widget.getOpacity() / (double) 100.0));
        textObj.setBlendMode(0);
      }

      XYRect clipBox = getTextRect();
      textObj.setUserClipBox(clipBox);

      int lineStart = 0;
      int lastBreak = -1; // use space. -1 means none yet on this line

      float x = userRect.x;
      int pos;

      // might be resetting 'pos' in the loop, so don't reset start at the end.
      pos = 0;

      XYRect objXYRect = widget.getDevRect();
      float combWidth = 0;
      float combAdvance = 0;

      if (isComb) {
        combWidth = (objXYRect.width - borderWidth) / widget.getField().getMaxLength();
        x += borderWidth / 2;
      }

      while (pos < textLen) {

        boolean endLine = false;

        char c = text.charAt(pos);

        width = widths[pos];
        if (width == 0) {
          if (missingWidth == -1) missingWidth = font.getMissingCharWidth(widths);
          width = missingWidth;
        }

        if (isComb) {

          combAdvance = (float) ((combWidth - width) / 2.0);
          x += combAdvance;
        }

        text0[pos] = c;
        text1[pos] = font.mapToCharCode(c);
        // The start x is rounded to the nearest integer.
        start[pos] = (int) (x + .5f);

        if (c == '\n') {
          lastBreak = pos;
          endLine = true;
        } else if (c == ' ') {
          lastBreak = pos;
        }

        if (x + width > maxX) endLine = true;

        if (wrap == false) endLine = false;

        if (endLine && (pos > 0 || c == '\n')) { // must have at least one char

          // With no space or newline on this line, the break goes before the current char. It is
          // never before lineStart, so each wrapped line takes at least one char and the outer
          // loop always advances.
          if (lastBreak == -1) lastBreak = Math.max(pos - 1, lineStart);

          for (int j = lineStart; j <= lastBreak; j++) {

            if (text0[j] == '\n') { // drawn as a space, kept as a zero-width newline char
              textObj.addChar(' ', ' ', start[j], baseline);
              addChar(start[j], lineTop, 0, height, text0[j], text1[j], textObj);
            } else {
              textObj.addChar(text0[j], text1[j], start[j], baseline);
              float charWidth = widths[j] == 0 ? missingWidth : widths[j];
              addChar(start[j], lineTop, (int) (charWidth + 0.5f), height, text0[j], text1[j], textObj);
            }
          }

          // The right end is one past the current x, and the bottom is one font size below
          // lineTop.
          textObj.finish((int) (x + 1), lineTop + (int) (font.size + 0.5f));

          textObjs.addElement(textObj);

          // This must run after the addChar calls above, because alignment shifts the last
          // lineSize entries of charObjs as this line's chars.
          adjustHorzAlignment(textObj, userRect, x);
          lineStart = lastBreak + 1;
          x = userRect.x;
          lastBreak = -1;
          // Chars after the break are measured again from the left edge of the next line, so their
          // start[] entries are overwritten. This is why pos is reset here rather than before the
          // loop.
          pos = lineStart;
          baseline += spacing;
          lineTop += spacing;

          lineBot += spacing;
          if (lineBot > maxY && allowAnnotResize) {
            maxY = resizeAnnot(lineBot, maxY);
            clipBox = getTextRect();
          }

          objBBox = new XYRect((int) userRect.x, lineTop, 0, font.getFontHeight());
          textObj = new TextObj(objBBox, font.getFontObj());
          textObj.color = textColor;
          textObj.setUserClipBox(clipBox);
          // if form opacity set.
          if (widget.getOpacity() != 100) {
            textObj.setFillOpacity((double) ((double) widget.getOpacity() / (double) 100.0));
            textObj.setBlendMode(0);
          }
        } else {
          x += width;
          pos++;

          // comb cells: advance past the rest of this cell before the next char
          if (isComb && pos < textLen) {
            x += combAdvance;
          }
        }
      }

      // Text after the last break has no trailing newline, so it is emitted here as the final
      // line.
      if (lineStart < textLen) {

        if (lineBot > maxY && allowAnnotResize) {

          maxY = resizeAnnot(lineBot, maxY);
          clipBox = getTextRect();
          textObj.setUserClipBox(clipBox);
        }

        for (int j = lineStart; j <= textLen - 1; j++) {
          if (text0[j] == '\n') {
            textObj.addChar(' ', ' ', start[j], baseline);
            addChar(start[j], lineTop, 0, height, text0[j], text1[j], textObj);
          } else {
            textObj.addChar(text0[j], text1[j], start[j], baseline);
            float charWidth = widths[j] == 0 ? missingWidth : widths[j];
            addChar(start[j], lineTop, (int) (charWidth + 0.5f), height, text0[j], text1[j], textObj);
          }
        }

        textObj.finish((int) (x + 1), lineTop + (int) (font.size + 0.5f));
        textObjs.addElement(textObj);
        adjustHorzAlignment(textObj, userRect, x);
      }

      adjustVertAlignment(textObjs, userRect, lineBot);

      // This check uses the last text object only. A size change rebuilds the font, and the whole
      // layout runs again at the smaller size.
      if (autoFontSizing) {  // scale down if text doesn't fit into its rectangle

        XYRect textBBox = textObj.userBBox;

        if (textBBox.x + textBBox.width - 1 > maxX) { // scale based on width overage
          textObjs.removeAllElements();
          // The width ratio scales the current size. For example, size 12 with a rect 100 wide and
          // text 150 wide gives 12 * 100 / 150 = 8.
          float fontSize = calcAutoFontSize(userRect.width, textBBox.width);
          font = createFont(widget.getFontName(), fontSize, textColor);
          relayout = true;
        } else if (lineBot > maxY) { // scale based on height overage
          textObjs.removeAllElements();
          // The overflow below maxY is added to the rect height. For example, height 40 with an
          // overflow of 10 scales the font by 40 / 50 = 0.8.
          int textHeight = userRect.height + (lineBot - maxY);
          float fontSize = calcAutoFontSize(userRect.height, textHeight);
          font = createFont(widget.getFontName(), fontSize, textColor);
          relayout = true;
        }
      }
    }

    return textObjs;
  }

  protected int getHorzTextPad() {
    // Border styles 3 and 4 double the padding. For example, border width 2 gives 6 rather than 3.
    if (widget.getBorderStyle() == 4
      || widget.getBorderStyle() == 3)
      return (int) (widget.getBorderWidth() * 1.5f * 2f);
    return widget.getForeColor().isValid() ? (int) (widget.getBorderWidth() * 1.5f) : 0;
  }

  protected int getVertTextPad() {
    if (widget.getBorderStyle() == 4
      || widget.getBorderStyle() == 3)
      return (int) (widget.getBorderWidth() * 1.5f * 2f);
    return widget.getForeColor().isValid() ? (int) (widget.getBorderWidth() * 1.5f) : 0;
  }

  protected void adjustHorzAlignment(TextObj obj, XYRect rect, float eol) {
    int outy = 0;

    if ((align & ALIGN_CENTER) != 0) { // centered text
      // This centers the line in the rect. For example, a rect 100 wide with the line ending 60
      // from its left gives dx = 20.
      int x1 = ((int) (eol + .5f)) - rect.x;
      int dx = (rect.width - x1) / 2;

      int xyCount = obj.getUserPtsSize();
      int[] xy = obj.xyUserPts;
      for (int i = 0; i < xyCount; i += 2) {
        xy[i] = xy[i] + dx;
      }
      // the chars of this line are the last ones in charObjs
      int lineSize = xyCount / 2;
      int objCount = charObjs.size();
      translateCharObjs(objCount - lineSize, lineSize, dx, outy);
    } else if ((align & ALIGN_RIGHT) != 0) { // right-aligned text
      int x1 = (int) (eol + .5f) - rect.x;
      int dx = rect.width - x1;
      int xyCount = obj.getUserPtsSize();
      int[] xy = obj.xyUserPts;
      for (int i = 0; i < xyCount; i += 2) {
        xy[i] = xy[i] + dx;
      }
      int lineSize = xyCount / 2;
      int objCount = charObjs.size();
      translateCharObjs(objCount - lineSize, lineSize, dx, outy);
    }
  }

  protected void adjustVertAlignment(Vector<TextObj> textObjs, XYRect userRect, float bLow) {

    int height = font.getAscent();

    int y;
    // Vertical middle is a separate bit from the horizontal quadding values. The shift is half of
    // the height left over after one ascent.
    if ((align & ALIGN_MIDDLE) != 0) {
      y = (userRect.height - height) / 2;

      for (TextObj obj : textObjs) {
        int xyCount = obj.getUserPtsSize();
        int[] xy = obj.xyUserPts;
        // Odd entries of xyUserPts are y coordinates, and even entries are x coordinates.
        for (int i = 1; i < xyCount; i += 2) {
          xy[i] += y;
        }
      }
      translateCharObjs(0, y);
    }
  }

  // grows the annotation's height so that the new bottom fits; returns the new bottom
  private int resizeAnnot(int newCeiling, int oldCeiling) {

    // A positive difference grows the annotation's height by that amount.
    int dy = newCeiling - oldCeiling;

    XYRect devRect = widget.getDevRect();
    devRect.height += dy;

    widget.assignDevRect(devRect);

    return newCeiling;
  }

  public Vector<CharObj> getCharObjs() {

    // If the field is null, the widget is asked to lay out again. If that still leaves it null, an
    // empty vector is returned.
    if (this.charObjs == null) {
      widget.createRenderObjs();
      if (this.charObjs == null) this.charObjs = new Vector<CharObj>();
    }

    return this.charObjs;
  }

  private void addChar(int left, int top, int width, int height, char unicodeValue, char charCode, TextObj textObj) {

    // The baseline is taken as the bottom of the char box.
    CharObj newChar = new CharObj(left, top, left + width, top + height, top + height, unicodeValue, charCode, textObj);
    if (!this.charObjs.isEmpty()) {
      CharObj lastChar = this.charObjs.lastElement();

      newChar.prevChar = lastChar;
      if (lastChar != null) {
        lastChar.nextChar = newChar;
        // Indexes run consecutively from the first char added.
        newChar.index = lastChar.index + 1;
      }
    }

    this.charObjs.add(newChar);
  }

  @Override
  protected WidgetRenderer.RenderAppearanceResult renderAppearanceStream(DataOutputStream ostream) throws Exception {

    WidgetRenderer.RenderAppearanceResult res = new WidgetRenderer.RenderAppearanceResult();

    // insert the font we want for this tf op
    String fontName = widget.getFontName();
    res.fontName = fontName;

    int xPos; // x, y coords for operations below
    int yPos;

    renderBorders(ostream);

    ostream.writeBytes("/Tx BMC\n");
    ostream.writeBytes("q\n"); // save graphics state for the clip window

    // draw the clip window
    float borderWidth = widget.getUserBorderWidth();

    XYRect userRect = widget.getUserRect();

    // clip the text to the area inside the border
    String newLine = PdfUtils.fltToNumberStr(borderWidth, 4);
    ostream.writeBytes(newLine);
    ostream.write(32);
    newLine = PdfUtils.fltToNumberStr(borderWidth, 4);
    ostream.writeBytes(newLine);
    ostream.write(32);
    // With a nonzero rotation, width and height swap. The clip rectangle is inset by one border
    // width on each side.
    float width = widget.rotate == 0 ? userRect.width / 100.0f : userRect.height / 100.0f;
    newLine = PdfUtils.fltToNumberStr(width - (borderWidth * 2), 4);
    ostream.writeBytes(newLine);
    ostream.write(32);

    float height = widget.rotate == 0 ? userRect.height / 100.0f : userRect.width / 100.0f;

    newLine = PdfUtils.fltToNumberStr(height - (borderWidth * 2), 4);
    ostream.writeBytes(newLine);
    ostream.writeBytes(" re\n");
    ostream.writeBytes("W\n");
    ostream.writeBytes("n\n");

    renderHighlightsStream(ostream);

    int textColor = widget.getTextColor().intValue();
    String colorStr = PdfUtils.renderColorOp(widget.getTextColor(), false);
    ostream.writeBytes(colorStr);
    ostream.write(10);

    ostream.writeBytes("BT\n");

    // write the setFont operator/operand font string to stream
    ostream.writeBytes("/");
    ostream.writeBytes(res.fontName);
    ostream.write(32);
    newLine = PdfWidgetAnnot.fltToNumberString(font.size, 2);
    ostream.writeBytes(newLine);
    ostream.writeBytes(" Tf\n");

    // the baseline of each line sits the ascent plus the extra leading below its top
    int decent = font.getAscent();
    // For example, an ascent of 10 with leading 1.2 gives 2 extra units below the top.
    int notTop = (int) (decent * (getLeading() - 1.0f));

    // start point for the relative TD operators, depending on rotation
    if (widget.rotate == 90) {
      xPos = userRect.x + userRect.width;
      yPos = userRect.y;
    }
    else if (widget.rotate == -90 || widget.rotate == 270) {
      xPos = userRect.x;
      yPos = userRect.y + userRect.height;
    }
    else {
    xPos = userRect.x;
    yPos = userRect.y;
    }

    // render the stored text objects
    Vector<RenderObj> renderObjs = widget.getRenderObjs();

    int objCount = renderObjs.size();
    for (int objIdx = 0; objIdx < objCount; objIdx++) {
      RenderObj renderObj = renderObjs.elementAt(objIdx);

      if (renderObj instanceof TextObj) {

        TextObj textObj = (TextObj) renderObj;

        float charWidth = textObj.userBBox.height * .24f;
        charWidth *= 100;

        String text = new String(textObj.getStringBuffer());
        text = PdfUtils.encodeText(text, font.getFontObj(), false);

        if (combSegments != null && combSegments.size() > 0) {
          int[] xy = textObj.getXYUserPts();
          // The encoded text carries a delimiter at each end. Only the characters between them go
          // into ch, and they are written one Tj at a time.
          char[] ch = new char[text.length() - 2];
          text.getChars(1, text.length() - 1, ch, 0);

          float prevX = 0;
          float newY = 0;

          // This vertical offset applies to the first character only. The Td moves after it are
          // relative, so newY is zeroed after each one.
          if (widget.rotate != 0)
            newY = (userRect.width - charWidth) / 2;
          else
            newY = (userRect.height - charWidth) / 2;

          for (int i = 0; i < (xy.length / 2); i++) {
            float newX = ((float) xy[i * 2] - textObj.userBBox.x) * .24f * 100;
            // Td is relative to the previous text position, so only the change in x from the last
            // character is written.
            newLine = PdfWidgetAnnot.intToNumberString((int) (newX - prevX), 4, 100);
            ostream.writeBytes(newLine);
            ostream.write(32);
            newLine = PdfWidgetAnnot.intToNumberString((int) newY, 4, 100);
            ostream.writeBytes(newLine);
            ostream.writeBytes(" Td\n");
            newLine = String.format("(%c)", ch[i]);
            ostream.writeBytes(newLine);
            ostream.writeBytes(" Tj\n");

            // Subsequent characters use these values
            prevX = newX;
            newY = 0;
          }
        }

        else
        {
        textColor = renderTextColor(textObj, textColor, ostream);

        int baseline = textObj.userBBox.y + decent + notTop;

        // if the leading pushes the baseline below the box, drop the leading
        if (baseline > textObj.userBBox.y + textObj.userBBox.height) {
          baseline = textObj.userBBox.y + decent;
        }

        CpdfRender pdfRender = widget.annotList.getPdfRender();
        XYPoint pt = pdfRender.cvtDevToScaledUser(textObj.xyUserPts[0], baseline, widget.getPageNum());
        int xPos2 = pt.x;
        int yPos2 = pt.y;

        // adjust for rotation
        if (widget.rotate == 90) {
          newLine = PdfWidgetAnnot.intToNumberString(yPos2 - yPos, 4, 100);
          ostream.writeBytes(newLine);
          ostream.write(32);
          newLine = PdfWidgetAnnot.intToNumberString(xPos - xPos2, 4, 100);
          ostream.writeBytes(newLine);
        }
        else if (widget.rotate == -90 || widget.rotate == 270) {
          newLine = PdfWidgetAnnot.intToNumberString(yPos - yPos2, 4, 100);
          ostream.writeBytes(newLine);
          ostream.write(32);
          newLine = PdfWidgetAnnot.intToNumberString(xPos2 - xPos, 4, 100);
          ostream.writeBytes(newLine);
        }
        else {
        newLine = PdfWidgetAnnot.intToNumberString(xPos2 - xPos, 4, 100);
        ostream.writeBytes(newLine);
        ostream.write(32);
          newLine = PdfWidgetAnnot.intToNumberString(yPos2 - yPos, 4, 100);
          ostream.writeBytes(newLine);
        }

        ostream.writeBytes(" Td\n");

        ostream.writeBytes(text);
        ostream.writeBytes(" Tj\n");

        // Later Td operands are deltas from this point.
        xPos = xPos2;
        yPos = yPos2;
      }
      }
    }

    ostream.writeBytes("ET\n");
    ostream.writeBytes("Q\n");

    ostream.writeBytes("EMC\n");

    return res;
  }

  // after the borders, draws the comb cell dividers
  @Override
  protected void renderBorders(DataOutputStream ostream) throws Exception {

    super.renderBorders(ostream);

    float borderWidth = widget.getUserBorderWidth();

    PdfColor foreColor = widget.getForeColor();

    if (combSegments != null && combSegments.size() > 0 && borderWidth > 0 && foreColor.isValid()) {

      for (Iterator<Pair<Float, Float>> iterator = combSegments.iterator(); iterator.hasNext(); ) {
        Pair<Float, Float> pair1 = iterator.next();
        float xA = pair1.first;
        float yA = pair1.second;
        // This reads the second point of the pair without a hasNext check, relying on
        // renderCombObjs always adding two entries per divider.
        Pair<Float, Float> pair2 = iterator.next();
        float yB = pair2.second;

        int x0 = (int)(xA * .24f * 100);
        int y0 = (int)(yA * .24f * 100);
        int y1 = (int)(yB * .24f * 100);

        String line = String.format("%s %s m\n", PdfWidgetAnnot.intToNumberString(x0, 4, 100), PdfWidgetAnnot.intToNumberString(y1, 4, 100));
        ostream.writeBytes(line);

        line = String.format("%s %s l\n", PdfWidgetAnnot.intToNumberString(x0, 4, 100), PdfWidgetAnnot.intToNumberString(y0, 4, 100));
        ostream.writeBytes(line);
      }
      // All divider segments are stroked together by this single operator.
      ostream.writeBytes("s\n"); // closes and draws in stroke op
    }
  }

  protected int renderTextColor(TextObj textObj, int textColor, DataOutputStream ostream) throws Exception {

    return textColor;
  }

  protected void renderHighlightsStream(DataOutputStream ostream) throws Exception {
  }

  protected List<Pair<Float, Float>> combSegments;

}
