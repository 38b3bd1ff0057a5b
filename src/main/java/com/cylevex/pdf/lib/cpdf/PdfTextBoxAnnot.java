package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFString;
import com.cylevex.pdf.lib.render.FontObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;

/**PDF Free Text annot object.
*
*<table>
* <THead>
* <tr><td>Entry</td><td>Type</td><td>Description</td></tr>
* </THead>
* <tbody>
* <tr><td><b>/DA</b></td><td>string</td>
* 	<td>A <i>default appearance string</i> containing text state operators defining the text's font, font size, leading and color.</td>
* <tr><td nowrap><b>/Q</b></td><td>integer</td>
* 	<td>A code specifying the form of quadding (justification) to be used in displaying the annotation's text: <table cellspacing=0 border=0><tr><td>&nbsp;</td><td>0 - Left-justified</td></tr><tr><td>&nbsp;</td><td>1 - Centered</td></tr><tr><td>&nbsp;</td><td>2- Right-justified</td></tr></table></td></tr>
 * <tr><td><b>/DS</b></td><td>string</td>
* 	<td>A default style string.</td></tr>
* <tr><td><b>/RD</b></td><td>rectangle</td>
* 	<td>A differences rectangle specifying the rectangle in which the text is to be displayed.</td></tr>
* <tr><td nowrap><b>/BS</b></td><td>border style dict</td>
* 	<td>A border style dictionary specifying the width used in drawing the annotation.</td></tr>
* </tbody>
* </table>
*/
public class PdfTextBoxAnnot extends PdfMarkupAnnot
{
	// Justification values
	protected static final int	ALIGN_LEFT		= 0;
	protected static final int	ALIGN_CENTER	= 1;
	protected static final int	ALIGN_RIGHT		= 2;
	protected static final int	ALIGN_TOP		= 0;
	protected static final int	ALIGN_MIDDLE	= 16;
	protected static final int	ALIGN_BOTTOM	= 32;

	/**Fill color ID.*/
	public static final int	FILL_COLOR		= 1;
	/**Border color ID (not used for free text).*/
	public static final int	BORDER_COLOR	= 2;
	/**Text color ID.*/
	public static final int	TEXT_COLOR		= 3;

	private XYRect		textRect;
	private String		fontName;
	private PdfColor	textColor;
	private PdfColor	borderColor;			// not used by free text
	private float		fontSize;
	private int			quadding;
	private int			leading;
	private boolean		inserting; 				// set while re-rendering in replaceChars()

    //------------------------------------------------------------------------------------
	protected PdfTextBoxAnnot(int page, String id, Vector points, int size, int intent, String author, int fillColor, int textColor, float borderWidth, PdfAnnotList list)
	{
		super(page, id, points, size, intent, author, fillColor, borderWidth, list);
		subtype	= 3;
		textRect = getTextRect();
		// setDefaults runs before the text color argument is applied, so the passed color replaces
		// the black default. borderColor then shares that same object.
		setDefaults();
		this.textColor = new PdfColor(textColor);
		borderColor = this.textColor;
		this.fontSize = 12f;
		// The default font must be set before setMinRectSize, which reads its height.
		getRenderer().setDefaultFont();
		setMinRectSize();
	}

    //------------------------------------------------------------------------------------
	protected PdfTextBoxAnnot(int page, PDFDict dict, PDFRef ref, int size, int options, PdfAnnotList list) throws Exception
	{
		super(page, dict, ref, size, options, list);
		// Dict entries are read after the base parse so they override inherited values. Missing
		// ones fall back through setDefaults.
		parseFreeTextEntries(dict);
		getRenderer().setDefaultFont();
	}

	//---------------------------------------------------------------------------------
	TextBoxRenderer getRenderer()									{return (TextBoxRenderer)renderer;}
	public void setDirty(boolean dirty)
	{
		// Clearing the source-2 fonts' dirty flag means getNumFontRefs and getFontRefs skip them
		// until they change again.
		if(!dirty)
		{
			for(BaseFont font : getRenderer().getFonts())
				if(font.getSource()==2)
					font.setDirty(false);
		}
		super.setDirty(dirty);
	}

	@Override
	public boolean isSupported()									{return intent!=3 && intent!=2;}

	/**A flag for direct users of the renderer or WYSIWYG editor that indicates if the renderer object list can be modified (if auto rect resize is allowed).*/
	public boolean allowAutoResize()								{return inserting;}

	@Override
	protected int getType(int version)								{return intent==3 ? 8 : intent==2 ? 9 : 7;}
	@Override
	protected int getSubtype(int version)							{return 3;}
	@Override
	protected String getSubtypeName()								{return "FreeText";}
	/*-------------------------------------------------------------------------------------------------
		Ensure that the rect is large enough for the border insets and one character
	-------------------------------------------------------------------------------------------------*/
	private void setMinRectSize()
	{
		XYRect uRect = getDevRect();
		// The text rect is inset by 2*border on each side, so this minimum leaves at least one
		// font height for text. For example, font height 14 and border 1 gives a minimum of 18 and
		// a text area of 14.
		int minSize = getRenderer().getFont().getFontHeight() + 4*getBorderWidth();		// minimum size of the rect
		uRect.width = Math.max(uRect.width, minSize);
		uRect.height = Math.max(uRect.height, minSize);
		assignDevRect(uRect);
	}
	/*-------------------------------------------------------------------------------------------------
		Text rectangle inside the border insets
	-------------------------------------------------------------------------------------------------*/
	public XYRect getTextRect()
	{
		XYRect uRect = getDevRect();
		int inset = 2 * getBorderWidth();
		return new XYRect(uRect.x+inset, uRect.y+inset,	uRect.width-2*inset, uRect.height-2*inset);
	}

	@Override
	public PdfColor getForeColor()									{return textColor;}
    @Override
	public PdfColor getFillColor()									{return color;}
	public PdfColor getTextColor()									{return textColor;}
	/**
	 * Rounds the point size after scaling. For example, 12pt gives 12*4.1666665+.5 = 50.5, which
	 * truncates to 50.
	 */
	public int getFontSize()										{return (int)((fontSize*PdfUtils.SCALE_USER_TO_DEV)+.5f);}
	public int getHorzAlignment()									{return quadding;}
	public String getDefaultFontName()								{return fontName;}

	public void setBorderWidth(float width)
	{
		borderWidth = width;
		createRenderObjs();
		setDirty(true);
	}

    @Override
	public void setForeColor(int c)
	{
		textColor = new PdfColor(c);
		borderColor = textColor;
		// The alpha byte is mapped to a 0..100 percentage with integer division. For example,
		// alpha 0x80 gives 128*100/255 = 50.
		opacity = (int)(((c>>24)&0xff)*100/255);
		updateRenderObjsColor();
		setDirty(true);
	}
    /**
     * Fill goes through the inherited foreground setter, because this class keeps the text color
     * separately in textColor.
     */
    @Override
	public void setFillColor(int c)						{super.setForeColor(c);}

	/*-------------------------------------------------------------------------------------------------
		Sets the line spacing (leading) and re-renders the text.
	-------------------------------------------------------------------------------------------------*/
	public void setLineSpacing(int lineSpacing)
	{
		leading = lineSpacing;
		createRenderObjs();
		setDirty(true);
	}

	/*-------------------------------------------------------------------------------------------------
		Inserts a character at the specified location in the text.
		Assigns the new text value to the Contents PDF dict entry.
		Returns a value indicating the new text position.

		char ch,	the new character inserted
		int pos		character position where the new character will be inserted (even indexes indicate the line)
    -------------------------------------------------------------------------------------------------*/
	public int insertChar(char ch, int pos)
	{
		// Change character in the stored string
		StringBuffer sb = new StringBuffer(getContents());
		sb.insert((pos+1)/2, ch);
		setContents(sb.toString());
		createRenderObjs();
		setDirty(true);
		// Moves the caret forward by one character, keeping the same side parity.
		return pos+2;
	}

	/*-------------------------------------------------------------------------------------------------
		Replaces count characters starting at pos with the given chars.
		Assigns the new text value to the Contents PDF dict entry.
		Returns a value indicating the new text position.

		int pos		index of the first character to replace
		int count	number of characters to replace
    -------------------------------------------------------------------------------------------------*/
	public int replaceChars(int pos, int count, String chars)
	{
		// Change character in the stored string
		StringBuffer sb = new StringBuffer(getContents());
		sb.replace(pos, pos+count, chars);
		setContents(sb.toString());
		// The flag is true only during this re-render, so allowAutoResize() lets the renderer
		// resize the rect only for edits made through replaceChars.
		inserting = true;
		createRenderObjs();
		inserting = false;

		setDirty(true);
		// Here pos is a plain string index, and the result is the caret slot on the right side of
		// the last inserted char. For example, pos 3 with "ab" gives (3+2)*2-1 = 9. Replacing at 0
		// with an empty string would give -1, which is clamped to 0.
		pos = (pos+chars.length()) * 2 - 1;
	   	return pos==-1 ? 0 : pos;
	}

	/**Get all of the fonts used by this annotation.*/
	public ArrayList<BaseFont> getFonts()							{return getRenderer().getFonts();}
	/**
	 * This must use the same font order and the same filter (source 2 and dirty) as getFontRefs
	 * and setFontRefs. setFontRefs consumes refs sequentially on that basis, so the array length
	 * must equal this count.
	 */
	public int getNumFontRefs()
	{
		int num = 0;
		for(BaseFont font : getRenderer().getFonts())
			if(font.getSource() == 2 && font.isDirty())
				num += font.getNumRefs();
		return num;
	}
	public PDFRef[] getFontRefs()
	{
		ArrayList<PDFRef> list = new ArrayList<PDFRef>();
		int last;
		for(BaseFont font : getRenderer().getFonts())
			if((font.getSource() == 2 && font.isDirty()))
			{
				for(last=0;last < font.getNumRefs();last++)
					list.add(font.getRef(last));
			}
		// Returns null instead of an empty array when no dirty source-2 font has refs.
		return list.isEmpty() ? null : list.toArray(new PDFRef[list.size()]);
	}
	public void setFontRefs(PDFRef[] refs)
	{
		int shared;

		// A null array drops all source-2 font refs and marks those fonts dirty, so they are
		// counted and written again.
		if(refs == null)
		{
			for(BaseFont font : getRenderer().getFonts())
				if(font.getSource()==2)
				{
					font.clearRefs();
					font.setDirty(true);
				}
		}
		else
		{
			shared = 0;
			for(BaseFont font : getRenderer().getFonts())
				if(font.getSource()==2 && font.isDirty())
				{
					for(int i=0, n=font.getNumRefs();i<n;i++)
						font.addRef(refs[shared++]);
				}
		}
	}

	@Override
	public void addRenderObj(RenderObj obj)
	{
		super.addRenderObj(obj);
		// Registering each text object's font keeps getFonts and the resource list in step with
		// what was rendered.
		if(obj instanceof TextObj)
		{
			FontObj fontObj = ((TextObj)obj).fontObj;
			getRenderer().addFont(fontObj);
		}
	}

	/*-------------------------------------------------------------------------------------------------
		Re-renders all objects of this annot into a render object list
	-------------------------------------------------------------------------------------------------*/
    @Override
	public Vector<RenderObj> createRenderObjs(XYRect rect, int nestLevel, boolean runFonts)
	{
		return renderer.renderToObjects(rect, nestLevel, runFonts);
	}
	/*-------------------------------------------------------------------------------------------------
		Re-renders the text to apply the current color.
	-------------------------------------------------------------------------------------------------*/
	protected void updateRenderObjsColor()
	{
		createRenderObjs();
	}

	//---------------------------------------------------------------------------------
	public int getFontHeight()									{return getRenderer().getFont().getFontHeight();}
	public int getCharObjPos(int pos, int side)					{return getRenderer().getCharObjPos(pos, side);}
	public XYRect getCharObjRect(int pos)						{return getRenderer().getCharObjRect(pos);}
	/** Width of the text caret.*/
	private static final int CARET_WIDTH	= 1;
	/*-------------------------------------------------------------------------------------------------
		Returns the caret rectangle at the left (even pos) or right (odd pos) side of the char.
	-------------------------------------------------------------------------------------------------*/
	public XYRect getCharRect(int pos)
	{
		// Translate the position info into a XY rect
		XYRect rect = getRenderer().getCharObjRect(pos);
		// Even positions place the caret at the char's left edge, odd positions at its right edge.
		if(pos % 2 == 0)			rect = new XYRect(rect.x,			rect.y,	CARET_WIDTH, rect.height);				// left cursor
	   	else						rect = new XYRect(rect.x+rect.width,	rect.y,	CARET_WIDTH, rect.height);				// right cursor
		return rect;
	}

	/*-------------------------------------------------------------------------------------------------
		Reads the /DA, /DS, /Q and /RD entries of the free text dict.
	-------------------------------------------------------------------------------------------------*/
	protected void parseFreeTextEntries(PDFDict dict)
	{
		Object obj;

		if((obj = dict.lookup("/DA")) instanceof PDFString)
		{
			String da=((PDFString)obj).getString();
			DefaultAppearance	appearance = new DefaultAppearance();
	    	appearance.parse(da);
	    	if(appearance.getFontName() != null)
				fontName = appearance.getFontName();

	    	if(appearance.getTextColor() != null)
	    		borderColor = textColor = appearance.getTextColor();

	    	if(appearance.getFontSize() != null)
	    		fontSize = appearance.getFontSize().floatValue();
	    	if(appearance.getLeading() != null)
	    		leading = appearance.getLeading().intValue();
		}
		if((obj = dict.lookup("/DS")) instanceof PDFString)
		{
			parseDefaultStyle(((PDFString)obj).getString());
		}
		if((obj = dict.lookup("/Q")) instanceof Integer)
		{
			quadding = ((Integer)obj).intValue();
		}
		// If /RD is absent or cannot be parsed, the text area falls back to the rect inset by the
		// border.
		try {textRect = parseRect(dict, "/RD"); textRect = userToDevRect(textRect); textRect = makeScalarRect(textRect);}
		catch(Exception ignore) {textRect = getTextRect();}
		setDefaults();
	}
	protected void parseDefaultStyle(String ds)								{}
	@Override
	protected int parseIntent(String si)
	{
		if(si.equals("/FreeText")) 				return 1;
		if(si.equals("/FreeTextCallout")) 		return 2;
		// Only the typewriter name is matched case-insensitively. Unknown names map to 1.
		if(si.equalsIgnoreCase("/FreeTextTypeWriter")) 	return 3;
		return 1;
	}
    @Override
	protected void writeDictEntries(DataOutputStream file) throws Exception
	{
		super.writeDictEntries(file);
		file.writeBytes("/DA");		ectx.writePdfString(createTextAppearance(), file);
		// /BS is written only when the width differs from 1, and /Q only when it is non-zero.
		if(borderWidth != 1.0f)		{file.writeBytes("/BS<<");		file.writeBytes("/W ");		file.writeBytes(fltToNumberString(borderWidth, 3));file.writeBytes(">>");}
		if(quadding != 0)			{file.writeBytes("/Q ");		file.writeBytes(Integer.toString(quadding));}
		// Save the appearance style
		file.writeBytes("/DS");		ectx.writePdfString(createTextStyle(), file);
		if(rotate != 0)				{file.writeBytes("/Rotate ");	file.writeBytes(Integer.toString(rotate));}
	}
	@Override
	protected String getResourceList()
	{
		StringBuffer sb =  new StringBuffer();
		sb.append("/ProcSet[/PDF");
		// With no text, only the /PDF procset is listed and no font dictionary is written.
		if(getContents().length()==0)
	   		sb.append(']');
		else
		{
	   		sb.append("/Text]");
			sb.append("/Font<<");
	   		for(BaseFont font : getRenderer().getFonts())
	   		{
	   			sb.append('/');
	   			sb.append(font.getRsrcName());
	   			sb.append(' ');
	   			sb.append(font.getRef().toString());
	   		}
	   		sb.append(">>");
	   	}
		return sb.toString();
	}
    @Override
    protected String createAppearanceStream()
	{
		byte[] bytes = renderer.renderToStream(getUserRect());
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

    // Builds the /DA default appearance string.
	private String createTextAppearance()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(PdfUtils.formatColorOp(textColor, false));
		if(leading != 0)
		{
			sb.append(' ');		sb.append(leading/100f);	sb.append(" TL");
		}
		sb.append(" /");		sb.append(getRenderer().getDefaultFont().getRsrcName());
		sb.append(' ');		sb.append(fltToNumberString(fontSize, 2));
		sb.append(" Tf");
		return sb.toString();
	}
	// Example:
	// font: Helvetica 12.0pt; text-align:left; color:#000000
	private String createTextStyle()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("font: ");		sb.append(getRenderer().getDefaultFont().getBaseFontName());
		sb.append(' ');				sb.append(fontSize);		sb.append("pt");
		// Any quadding other than 1 or 2 is written as left.
		sb.append("; text-align:");	sb.append(quadding==ALIGN_CENTER ? "center" : quadding==ALIGN_RIGHT ? "right" : "left");
		sb.append("; color:#");		sb.append(textColor.toHexString());
		return sb.toString();
	}
	private void setDefaults()
	{
		if(color == null)
			color = new PdfColor(0xffffff);
		if(textColor == null)
			textColor = new PdfColor(0x000000);
		if(borderColor == null)
			borderColor = textColor;
		if(quadding == 0)
			quadding = ALIGN_LEFT;
		// A zero size, whether from an unset field or the dict, falls back to 12pt.
		if(fontSize == 0)
			fontSize = 12;
		if(fontName == null)
			fontName = "Helvetica";
	}
}
