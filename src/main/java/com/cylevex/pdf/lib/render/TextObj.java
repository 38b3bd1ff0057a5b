package com.cylevex.pdf.lib.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.Gfx8BitFont;
import com.cylevex.pdf.lib.pdf.GfxFont;

public class TextObj extends RenderObj {
    public FontObj fontObj;

    public char[] text = new char[TO_INITIALARRAYSIZE];
    public char[] glyphBuf = new char[TO_INITIALARRAYSIZE];
    public int[] xyUserPts = new int[TO_INITIALARRAYSIZE * 2];

    public int textArraySize = 0;

    public int glyphArraySize = 0;

    public int arrayCapacity = TO_INITIALARRAYSIZE;

    private static final int TO_INITIALARRAYSIZE = 16;
    private static final char CJK_MIN = 0x3040;

    public char direction;
    public char wMode;

    public TextObj(XYRect userbox, int color, boolean fill, boolean useStroke,
        int strokeColor, float strokeWidth, int fontSize, int m0, int m1, int m2,
        int m3, int rotation, char direction, GfxFont gfxFont, CpdfRender render)
    {
        super(userbox,color, null, null, null);

        this.direction = direction;
        this.wMode = (char)gfxFont.getWMode();

        int hashCode = FontObj.makeHashCode(fontSize, color,  fill, useStroke, strokeColor,
                strokeWidth, m0, m1, m2, m3, rotation, gfxFont);

        fontObj = render.fontObjCacheGet(hashCode);

        if (fontObj==null) {
            fontObj = new FontObj(fontSize, color, fill, useStroke, strokeColor, strokeWidth,
                    m0, m1, m2, m3, rotation, gfxFont, hashCode);
            render.fontObjCachePut(hashCode, fontObj);
        }
    }

    public TextObj(XYRect userbox, FontObj fontObj) {
        super(userbox, fontObj.color, null, null, null);
        this.fontObj = fontObj;
    }

    @Override
    public int getObjSize()
    {
        int ret = super.getObjSize();
        // Add in the size of this object's own fields.
        ret += 4 * 9;
        //  to take care of text array (16 bytes of array overhead)
        ret += (16 + text.length * 2);
        //  to take care of glyphbuf array
        ret += (16 + glyphBuf.length * 2);
        // to take care of xyuserpt array
        ret += (16 + xyUserPts.length * 4);

        return ret;
    }


    public void addChar(char ch, char glyphNum, int x, int y) {
        int arrayIndex = glyphArraySize * 2;

        if (textArraySize == arrayCapacity || glyphArraySize == arrayCapacity) {
            // Increase array size
            arrayCapacity*=2;

            char newTextArray[] = new char[arrayCapacity];
            System.arraycopy(text, 0, newTextArray, 0, textArraySize);
            text = newTextArray;

            char newGlyphArray[] = new char[arrayCapacity];
            System.arraycopy(glyphBuf, 0, newGlyphArray, 0, glyphArraySize);
            glyphBuf = newGlyphArray;

            int newXyUserPts[] = new int[2 * arrayCapacity];
            System.arraycopy(xyUserPts, 0, newXyUserPts, 0, arrayIndex);
            xyUserPts = newXyUserPts;
        }

        text[textArraySize++] = ch;
        glyphBuf[glyphArraySize] = glyphNum;
        xyUserPts[arrayIndex++] = x;
        xyUserPts[arrayIndex++] = y;
        glyphArraySize++;
    }

    public void addStringFast(char text[], char glyphBuf[], int xyUserPts[], int nChars)
    {
        int offset2 = glyphArraySize*2;

        if (textArraySize+nChars>arrayCapacity ||
            glyphArraySize+nChars>arrayCapacity) {
            // Increase array size
            if (textArraySize>=glyphArraySize)
                arrayCapacity = textArraySize+nChars;
            else
                arrayCapacity = glyphArraySize+nChars;

            char newTextArray[] = new char[arrayCapacity];
            System.arraycopy(this.text, 0, newTextArray, 0, textArraySize);
            this.text = newTextArray;

            char newGlyphArray[] = new char[arrayCapacity];
            System.arraycopy(this.glyphBuf, 0, newGlyphArray, 0, glyphArraySize);
            this.glyphBuf = newGlyphArray;

            int newXyUserPts[] = new int[2*arrayCapacity];
            System.arraycopy(this.xyUserPts, 0, newXyUserPts, 0, offset2);
            this.xyUserPts = newXyUserPts;
        }

        System.arraycopy(text, 0, this.text, textArraySize, nChars);
        textArraySize += nChars;
        System.arraycopy(glyphBuf, 0, this.glyphBuf, glyphArraySize, nChars);
        System.arraycopy(xyUserPts, 0, this.xyUserPts, offset2, nChars*2);
        glyphArraySize += nChars;
    }


    public void finish(int x,int y) {
        // First estimate text extents based on how the text was rendered
        if (this.direction==0) {
            // Left-to-right and top-bottom Latin text
            if (x<=userBBox.x+userBBox.width) {
                // Left-to-right writing didn't reach the end of the last line
                userBBox.width+= fontObj.fontSize;
            }
            else {
                // Linefeed has occurred.
                userBBox.width = x-userBBox.x+1;
            }

            if (userBBox.height==0) {
                userBBox.height = fontObj.fontSize;
            }

        }
        else if (this.direction==90) {
            // Top-to-bottom Latin text (Rotated 90 degrees CCW)
            userBBox.height = y-userBBox.y+1;

            if (userBBox.width==0) {
                userBBox.width = fontObj.fontSize;
            }
        }
        else if (this.direction==180) {
            // Right-to-left and top-bottom Latin text (Rotated 180 degrees CCW)
            userBBox.width = userBBox.x+userBBox.width-x+1;
            userBBox.x = x;
        }
        else if (this.direction==270) {
            // Bottom-to-top Latin text (Rotated 270 degrees CCW)
            userBBox.height = userBBox.y+userBBox.height-y+1;
            userBBox.y = y;
        }
        else {
            // General case
            // X direction
            if (x>userBBox.x) {
                userBBox.width = x-userBBox.x+10;
            }
            else {
                int x1Offset = userBBox.x;
                userBBox.x = x-userBBox.width-10;
                userBBox.width = x1Offset+userBBox.width-(x-userBBox.width)+20;
            }
            // Y direction
            if (y>userBBox.y+userBBox.height) {
                userBBox.height = y-userBBox.y+10;
            }
            else {
                int y1Offset = userBBox.y;
                userBBox.y = y-userBBox.height-10;
                userBBox.height = y1Offset+userBBox.height-(y-userBBox.height)+20;
            }
        }
    }

    @Override
    public void render(RenderComps renderComps)  {
        if (!XYRect.intersects(userBBox, renderComps.userClip))
            return;

        int ctm[] = new int[6];

        ctm[0] = ctm[3] = Fixed32.tenThouToFP(10000*renderComps.scaleNumerator/renderComps.scaleDenominator);


        int fontSrc = fontObj.gfxFont.getFontSrc();
        // Stroked text in an RGL font (2) is drawn with the system font (4)
        if ((fontObj.style & FontObj.FONTOBJ_STROKE)!=0 &&
                fontSrc==GfxFont.FONTSRC_RGL) {
            fontSrc = GfxFont.FONTSRC_SYSTEM;
        } else if (fontObj.gfxFont.bHintedFont){
            // Hinted fonts containing CJK text are drawn with the system font
            for (int i=0; i<textArraySize; i++) {
                if(text[i]>=CJK_MIN){
                    fontSrc = GfxFont.FONTSRC_SYSTEM;
                    break;
                }
            }
        }

        Canvas canvas = renderComps.canvas;
        Paint paint = renderComps.paint;

        paint.setAntiAlias(true);
        paint.setXfermode(null);
        paint.setPathEffect(null);
        paint.setAlpha(255);

        boolean fill = (fontObj.style & FontObj.FONTOBJ_FILL) != 0;
        boolean stroke = (fontObj.style & FontObj.FONTOBJ_STROKE) != 0;

        if (extraParms!=null) {
            setPaintExtraParms(paint, renderComps);

            // 0x02: do not render
            if (getFlag('\u0002'))
                return;

            // 0x04 suppresses the fill, 0x08 the stroke
            if ((!fill || getFlag('\u0004')) && (!stroke || getFlag('\b')))
                return;
        }

        paint.setStyle(Style.FILL);

        canvas.save();

        int fillColor;
        int strokeColor;
        if (renderComps.colorMode.backColor==-1) {
            // Text color
            if (fontSrc==GfxFont.FONTSRC_TYPE3) {
                fillColor = strokeColor = fontObj.color;
            }
            else {
                fillColor = this.color;
                strokeColor = fontObj.strokeColor;
            }
        }
        else {
            // Reverse video
            strokeColor = fillColor = renderComps.colorMode.foreColor & 0x00FFFFFF;
        }

        float scale = (float)renderComps.scaleNumerator/renderComps.scaleDenominator;
        float strokeWidth = fontObj.strokeWidth*scale;
        if (!fill && strokeWidth<1)
            strokeWidth = 1;

        if (userClipBox!=null || userClipPath!=null) {
            Matrix matrix = new Matrix();
            matrix.setScale(scale,scale);
            matrix.postTranslate (renderComps.translateX, renderComps.translateY);

            if (userClipBox!=null) {
                RectF rectF = userClipBox.getRectF();
                rectF.left = rectF.left*scale+renderComps.translateX;
                rectF.top = rectF.top*scale+renderComps.translateY;
                rectF.right = rectF.right*scale+renderComps.translateX;
                rectF.bottom = rectF.bottom*scale+renderComps.translateY;
                canvas.clipRect(rectF);
            }
            if (userClipPath!=null) {
                Path path = new Path();
                userClipPath.transform(matrix, path);
                canvas.clipPath(path);
            }
        }


        if (fontSrc==GfxFont.FONTSRC_SYSTEM || fontObj.bUseSystemFont) {
            // System font for all
            renderSystemFont(paint, canvas, renderComps, ctm, fill, stroke,
                    fillColor, strokeColor, strokeWidth);
        }
        else if (fontSrc==GfxFont.FONTSRC_EMBEDDED) {
            renderEmbeddedFont(paint, canvas, renderComps, ctm, fill, stroke,
                    fillColor, strokeColor, strokeWidth);
        }
        else if (fontSrc==GfxFont.FONTSRC_RGL) {
            renderRGLFont(paint, canvas, renderComps, ctm, fill, stroke,
                    fillColor, strokeColor);
        }
        else if (fontSrc==GfxFont.FONTSRC_TYPE3) {
            renderType3Font(paint, canvas, renderComps, ctm, fillColor);
        }

        canvas.restore();
    }


    // for embedded fonts
    private void renderEmbeddedFont(Paint paint, Canvas canvas,
                                    RenderComps renderComps, int[] ctm, boolean fill, boolean stroke,
                                    int fillColor, int strokeColor, float strokeWidth) {
        int fontPixHeight;
        if (ctm[3]!=0)
            fontPixHeight = (fontObj.fontSize*ctm[3]+5000)/10000;
        else
            fontPixHeight = (fontObj.fontSize*ctm[1]+5000)/10000;

        if (fontPixHeight<1) {
            if (fontPixHeight<0) {
                fontPixHeight = -fontPixHeight;
            }
            else {
                fontPixHeight = 1;
            }
        }

        // See if glyphs will be clipped out before we finish up bitmap creation
        int xMin = renderComps.devClip.x;
        int xMax = xMin+renderComps.devClip.width;
        int clipSlopLeft = fontPixHeight;
        int clipSlopRight = clipSlopLeft*3;

        int offset = 0;
        int glyphNum;

        int glph1x;
        int glph1y;

        Matrix matrix = null;
        Path path = null;

        boolean TransparencyUsed;

        paint.setColor(fillColor|0xFF000000);

        if (hasTransparency()) {
            TransparencyUsed = true;
            paint.setAlpha(this.extraParms.fillOpacity);
        }
        else {
            TransparencyUsed = false;
        }

        GfxFont gfxFont = fontObj.gfxFont;
        Path[] glyphPaths = gfxFont.glyphPaths;
        int[] charToGlyphTable = gfxFont.charToGlyphTable;

        for (int i=0; i<glyphArraySize; i++) {
            if (glyphBuf[i]>=charToGlyphTable.length) {
                // Character outside the glyph table: switch this font
                // to system font rendering and draw with it.
                fontObj.gfxFont.setFontSrc(GfxFont.FONTSRC_SYSTEM);
                renderSystemFont(paint, canvas, renderComps, ctm, fill, stroke,
                        fillColor, strokeColor, strokeWidth);
                return;
            }
        }

        for (int i=0; i<glyphArraySize; i++) {
            char text2 = glyphBuf[i];

            glph1x = (xyUserPts[offset++]*renderComps.scaleNumerator/renderComps.scaleDenominator)
                    + renderComps.translateX;
            glph1y = (xyUserPts[offset++]*renderComps.scaleNumerator/
                    renderComps.scaleDenominator)+renderComps.translateY;

            if (glph1x+clipSlopRight>xMin && glph1x-clipSlopLeft<xMax) {
                glyphNum = charToGlyphTable[text2];
                // Load the glyph path on first use
                synchronized (gfxFont.glyphPathLoaded) {
                    if (!gfxFont.glyphPathLoaded[glyphNum]) {
                        gfxFont.loadGlyphPath(glyphNum);
                    }
                }
                Path glyphPath = glyphPaths[glyphNum];

                if (glyphPath!=null) {
                    int fontMatrix[] = fontObj.baseTransform;

                    // Baseglyph * fontMatrix[] * ctm[] to get user space
                    if (matrix==null) {
                        matrix = new Matrix();

                        float[] matrixArray = new float[9];
                        float scale = fontPixHeight/gfxFont.glyphBoxHeight;

                        matrixArray[0] = scale*(float)fontMatrix[0]/100;
                        matrixArray[3] = scale*(float)fontMatrix[1]/100;
                        matrixArray[1] = -scale*(float)fontMatrix[2]/100;
                        matrixArray[4] = -scale*(float)fontMatrix[3]/100;
                        matrixArray[8] = 1;

                        matrix.setValues(matrixArray);
                    }

                    if (path==null)
                        path = new Path();

                    glyphPath.transform(matrix, path);
                    path.offset(glph1x, glph1y);

                    if (fill) {
                        canvas.drawPath(path, paint);
                    }

                    if (stroke) {
                        paint.setStrokeWidth(strokeWidth);
                        paint.setColor(strokeColor|0xFF000000);

                        if (TransparencyUsed) {
                            paint.setAlpha(this.extraParms.fillOpacity);
                        }
                        paint.setStyle(Style.STROKE);
                        canvas.drawPath(path, paint);
                        paint.setStyle(Style.FILL);
                        paint.setColor(fillColor|0xFF000000);

                        if (TransparencyUsed) {
                            paint.setAlpha(this.extraParms.fillOpacity);
                        }

                    }
                }
            }
        }
    }

    private void renderRGLFont(Paint paint, Canvas canvas,
                               RenderComps renderComps, int[] ctm, boolean fill, boolean stroke,
                               int fillColor, int strokeColor) {
        synchronized (fontObj.glyphObjs) {
            if (!fill && !stroke)
                return;

            int fontPixHeight;
            if (ctm[3]!=0)
                fontPixHeight = (fontObj.fontSize*ctm[3]+5000)/10000;
            else
                fontPixHeight = (fontObj.fontSize*ctm[1]+5000)/10000;

            if (fontPixHeight<1) {
                if (fontPixHeight<0) {
                    fontPixHeight = -fontPixHeight;
                }
                else {
                    fontPixHeight = 1;
                }
            }

            // See if glyphs will be clipped out before we finish up bitmap creation
            int xMin = renderComps.devClip.x;
            int xMax = xMin+renderComps.devClip.width;
            int clipSlopLeft = fontPixHeight;
            int clipSlopRight = clipSlopLeft*3;

            char text2;
            int offset = 0;

            GlyphObj glyphObj;

            int glph1x;
            int glph1y;
            int gxoff;

            Rect destRect = new Rect();
            if (fontObj.fontPixHeight != fontPixHeight) {
                fontObj.clearGlyphCache();
                fontObj.fontPixHeight = fontPixHeight;
            }

            for (int i=0; i<glyphArraySize; i++) {
                text2 = glyphBuf[i];

                glph1x = (xyUserPts[offset++]*renderComps.scaleNumerator/renderComps.scaleDenominator)
                        + renderComps.translateX;
                glph1y = (xyUserPts[offset++]*renderComps.scaleNumerator/renderComps.scaleDenominator)
                        + renderComps.translateY;

                if (glph1x+clipSlopRight>xMin && glph1x-clipSlopLeft<xMax) {
                    if (text2<256 && fontObj.glyphObjs[text2]!=null) {
                        // We use the pre-cache in this (smaller) case only so
                        // we can still allow for reclamation in the more extreme
                        // case of the large mega dpi case for zoom and render.
                        glyphObj = fontObj.glyphObjs[text2];
                        if (glyphObj.bitmap!=null) {
                            gxoff = glyphObj.xOffset;

                            // Finally draw the glyph bitmap to screen
                            destRect.left = glph1x+gxoff;
                            destRect.top = glph1y-glyphObj.baseline;
                            destRect.right = destRect.left + glyphObj.width;
                            destRect.bottom = destRect.top + glyphObj.height;
                            canvas.drawBitmap(glyphObj.bitmap, null, destRect, paint);
                        }
                    }
                    else {
                        // Create glyph on-the-fly
                        if (fontPixHeight<75) {
                            glyphObj = new GlyphObj(fontObj, text2, fontPixHeight, fillColor);
                            if (text2<256) {
                                fontObj.glyphObjs[text2] = glyphObj;
                            }
                            if (glyphObj.bitmap!=null) {
                                gxoff = glyphObj.xOffset;

                                // Finally draw the glyph bitmap to screen
                                destRect.left = glph1x+gxoff;
                                destRect.top = glph1y-glyphObj.baseline;
                                destRect.right = destRect.left + glyphObj.width;
                                destRect.bottom = destRect.top + glyphObj.height;
                                canvas.drawBitmap(glyphObj.bitmap, null, destRect, paint);
                            }
                        }
                        else {
                            // Large pixel heights: the glyph is not cached and
                            // only kept locally while it is drawn.
                            glyphObj= new GlyphObj(fontObj, text2, fontPixHeight, fillColor);

                            if (glyphObj.bitmap!=null) {
                                gxoff = glyphObj.xOffset;

                                // Finally draw the glyph bitmap to screen
                                destRect.left = glph1x+gxoff;
                                destRect.top = glph1y-glyphObj.baseline;
                                destRect.right = destRect.left + glyphObj.width;
                                destRect.bottom = destRect.top + glyphObj.height;
                                canvas.drawBitmap(glyphObj.bitmap, null, destRect, paint);
                            }
                        }
                    }
                }
            }
        }
    }

    private void renderSystemFont(Paint paint, Canvas canvas,
                                  RenderComps renderComps, int ctm[], boolean fill, boolean stroke,
                                  int fillColor, int strokeColor, float strokeWidth) {
        char text2;
        int point1x = 10;
        int point1y = 10;
        int offset;

        int rotation = fontObj.rotation;

        int fontPixHeight;
        if (ctm[3]!=0)
            fontPixHeight = (fontObj.fontSize*ctm[3]+5000)/10000;
        else
            fontPixHeight = (fontObj.fontSize*ctm[1]+5000)/10000;

        if (fontPixHeight<1) {
            if (fontPixHeight<0)
                fontPixHeight = -fontPixHeight;
            else
                fontPixHeight = 1;
        }

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(fontPixHeight);

        boolean Oblique = (fontObj.style & FontObj.FONTOBJ_ITALIC)!=0;
        if (Oblique) {
            // Fake italic by skewing the text
            paint.setTextSkewX(-0.250f);
        }

        float[] width1 = null;
        float[] width2 = null;

        char cmax = 0;
        char cmin = (char)0xFFFF;
        for (int i1=0; i1<textArraySize; i1++) {
            if (text[i1]<cmin && text[i1]>' ') cmin = text[i1];
            if (text[i1]>cmax) cmax = text[i1];
        }

        // Only do size compare for latin-1 for now
        if (cmin<=255) {
            width1 = new float[textArraySize];
            width2 = new float[textArraySize];
            paint.getTextWidths(this.text, 0, this.textArraySize, width1);

            fontObj.gfxFont.getGlyphWidths(this.glyphBuf, 0, this.textArraySize,
                    fontPixHeight, width2);
        }

        // Use a serif face for non-symbolic serif fonts (8-bit fonts or latin-1 text)
        if ( (fontObj.gfxFont instanceof Gfx8BitFont || cmax<256) &&
            !fontObj.gfxFont.isSymbolic() && fontObj.gfxFont.isSerif()) {
            paint.setTypeface(Typeface.SERIF);
        }

        char[] text3 = null;
        android.graphics.Path path1 = null;

        if (rotation!=0) {
            path1 = new android.graphics.Path();
            text3 = new char[1];
        }

        // Fill pass
        if (fill) {
            paint.setColor(fillColor|0xFF000000);

            // Use alpha value for charstring
            if (hasTransparency()) {
                paint.setAlpha(this.extraParms.fillOpacity);
            }

            if (stroke && fillColor==strokeColor) {
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Style.FILL_AND_STROKE);
            } else {
                paint.setStyle(Style.FILL);
            }

            offset = 0;
            for (int i=0; i<textArraySize; i++) {
                point1x = (xyUserPts[offset++]*renderComps.scaleNumerator/
                        renderComps.scaleDenominator)+renderComps.translateX;
                point1y = (xyUserPts[offset++]*renderComps.scaleNumerator/
                        renderComps.scaleDenominator)+renderComps.translateY;

                float xscale = 1;

                if ((text2=text[i])>' ') {
                    if (text2<=255) {
                        float xunit = width2[i]-width1[i];
                        if (xunit < -0.5) {
                            // Scale x direction
                            xscale = width2[i]/width1[i];
                        } else if (xunit >=2) {
                            // Distribute remainder around the character
                            int xunit2 = (int)(xunit/2);
                            if (rotation==0)
                                point1x+=xunit2;
                            else if (rotation==90)
                                point1y+=xunit2;
                            else if (rotation==180)
                                point1x-=xunit2;
                            else if (rotation==270)
                                point1y-=xunit2;
                        }
                    }
                    paint.setTextScaleX(xscale);

                    if (rotation==0) {
                        canvas.drawText(this.text, i, 1,
                                point1x, point1y, paint);
                    }
                    else {
                        path1.rewind();
                        path1.moveTo(point1x, point1y);
                        path1.lineTo(point1x+fontObj.baseTransform[0]*100,
                                point1y+fontObj.baseTransform[1]*100);
                        text3[0] = this.text[i];
                        canvas.drawTextOnPath(text3, 0, 1, path1, 0, 0, paint);
                    }
                }
            }
        }

        // Stroke pass when the stroke color differs from the fill color
        if (stroke && fillColor!=strokeColor) {
            paint.setStrokeWidth(strokeWidth);
            // Use alpha value for charstring
            paint.setColor(strokeColor|0xFF000000);

            if (hasTransparency()) {
                paint.setAlpha(this.extraParms.fillOpacity);
            }
            paint.setStyle(Style.STROKE);

            offset = 0;
            for (int i=0; i<textArraySize; i++) {
                point1x = (xyUserPts[offset++]*renderComps.scaleNumerator/
                        renderComps.scaleDenominator)+renderComps.translateX;
                point1y = (xyUserPts[offset++]*renderComps.scaleNumerator/
                        renderComps.scaleDenominator)+renderComps.translateY;

                float xscale = 1;

                if ((text2=text[i])<=255 && text2>' ') {
                    float xunit = width2[i]-width1[i];
                    if (xunit < -0.5) {
                        // Scale x direction
                        xscale = width2[i]/width1[i];
                    } else if (xunit >=2) {
                        // Distribute remainder around the character
                        int xunit2 = (int)(xunit/2);
                        if (rotation==0)
                            point1x+=xunit2;
                        else if (rotation==90)
                            point1y+=xunit2;
                        else if (rotation==180)
                            point1x-=xunit2;
                        else if (rotation==270)
                            point1y-=xunit2;
                    }
                }

                paint.setTextScaleX(xscale);

                if (rotation==0) {
                    canvas.drawText(this.text, i, 1,
                            point1x, point1y, paint);
                }
                else {
                    path1.rewind();
                    path1.moveTo(point1x, point1y);
                    path1.lineTo(point1x+fontObj.baseTransform[0]*100,
                            point1y+fontObj.baseTransform[1]*100);
                    text3[0] = this.text[i];

                    canvas.drawTextOnPath(text3, 0, 1, path1, 0, 0, paint);
                }
            }
        }
        paint.setStyle(Style.FILL);
        paint.setTextScaleX(1);
        if (Oblique) {
            // Undo the italic skew
            paint.setTextSkewX(0.0f);
        }
    }


    private void renderType3Font(Paint paint, Canvas canvas,
                                 RenderComps renderComps, int[] ctm, int fillColor) {
        synchronized (fontObj.glyphObjs) {
            Rect destRect = new Rect();

            int fontPixHeight;
            if (ctm[3]!=0)
                fontPixHeight = (fontObj.fontSize*ctm[3]+5000)/10000;
            else
                fontPixHeight = (fontObj.fontSize*ctm[1]+5000)/10000;

            if (fontPixHeight<1) {
                if (fontPixHeight<0) {
                    fontPixHeight = -fontPixHeight;
                }
                else {
                    fontPixHeight = 1;
                }
            }

            if (fontObj.fontPixHeight != fontPixHeight) {
                fontObj.clearGlyphCache();
                fontObj.fontPixHeight = fontPixHeight;
            }

            char text2;
            int offset = 0;
            GlyphObj glyphObj;
            PathObj pathObj;
            int gxoff;

            // Pre-cache all the Type3 glyphs we'll need
            fontObj.makeType3Bitmaps(glyphBuf, glyphArraySize, ctm, fillColor);

            int glph1x;
            int glph1y;

            Matrix matrix = null;

            paint.setAntiAlias(true);
            paint.setColor(fillColor|0xFF000000);

            if (hasTransparency()) {
                paint.setAlpha(this.extraParms.fillOpacity);
            }
            paint.setStyle(Style.FILL);

            for (int i=0; i<glyphArraySize; i++) {
                text2 = glyphBuf[i];

                glph1x = (xyUserPts[offset++]*renderComps.scaleNumerator/renderComps.scaleDenominator)
                        + renderComps.translateX;
                glph1y = (xyUserPts[offset++]*renderComps.scaleNumerator/renderComps.scaleDenominator)
                        + renderComps.translateY;

                if (text2<256) {
                    if (fontObj.charProcType[text2]==2) {
                        // Cached bitmap glyph
                        glyphObj = fontObj.glyphObjs[text2];
                        if (glyphObj!=null && glyphObj.bitmap!=null) {
                            gxoff = glyphObj.xOffset;

                            // Finally draw the glyph bitmap to screen
                            destRect.left = glph1x+gxoff;
                            destRect.top = glph1y-glyphObj.baseline;
                            destRect.right = destRect.left + glyphObj.width;
                            destRect.bottom = destRect.top + glyphObj.height;

                            canvas.drawBitmap(glyphObj.bitmap, null, destRect, paint);
                        }
                    }
                    else if (fontObj.charProcType[text2]==3) {
                        // Path glyph: create transform matrix for this char
                        pathObj = (PathObj)fontObj.renderObjs[text2];

                        if (pathObj!=null && pathObj.userPath!=null) {
                            int fontMatrix[] = fontObj.baseTransform;

                            // Baseglyph * fontMatrix[] * ctm[] to get user space
                            if (matrix==null) {
                                matrix = new Matrix();

                                float[] matrixArray = new float[9];
                                float scale = fontPixHeight/fontObj.gfxFont.glyphBoxHeight;

                                matrixArray[0] = scale*(float)fontMatrix[0]/100;
                                matrixArray[3] = scale*(float)fontMatrix[1]/100;
                                matrixArray[1] = -scale*(float)fontMatrix[2]/100;
                                matrixArray[4] = -scale*(float)fontMatrix[3]/100;
                                matrixArray[8] = 1;

                                matrix.setValues(matrixArray);
                            }

                            android.graphics.Path path = new android.graphics.Path();

                            pathObj.userPath.transform(matrix, path);
                            path.offset(glph1x, glph1y);

                            canvas.drawPath(path, paint);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return new String(text, 0, textArraySize);
    }

    public char[] getStringBuffer() {
    	char[] charArray = new char[this.textArraySize];
    	System.arraycopy(this.text, 0, charArray, 0, textArraySize);
    	
    	return charArray;
    }

    public char[] getGlyphBuffer() {
    	char[] charArray = new char[this.glyphArraySize];
    	System.arraycopy(this.glyphBuf, 0, charArray, 0, glyphArraySize);
    	
    	return charArray;
    }
    
    public int getUserPtsSize() {
    	return this.glyphArraySize * 2;
    }
    
    public int getFontSize() {
    	return this.fontObj.fontSize;
    }
    
    public int getColor() {
    	return this.color;
    }
    
    public int[] getXYUserPts() {
    	int[] intArray = new int[this.glyphArraySize * 2];
    	System.arraycopy(this.xyUserPts, 0, intArray, 0, glyphArraySize * 2);
    	
    	return intArray;
    }
}
