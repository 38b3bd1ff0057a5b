/*
 * Models one PDF annotation and is the base for the more specific annotation classes. It is built
 * either from the user's points through the first createInstance, or by parsing an existing
 * annotation dictionary through the second. Geometry is held as userRect, in PDF units times 100
 * stored as ints, and as devRect, in device pixels; the two are converted through the page
 * renderer reached via annotList, and once devRect exists it is the source of truth. A state
 * bitmask tracks new, dirty and deleted. Setters change a value, refresh the cached render objects
 * and mark the annotation dirty, which also notifies annotList. write() serializes the annotation
 * as an indirect object through writeDictEntries, using ectx for strings and dates, so ref must be
 * set first.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Color;
import android.graphics.Path;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFString;
import com.cylevex.pdf.lib.pdf.XRef;
import com.cylevex.pdf.lib.render.GroupObj;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Vector;

public class PdfAnnot
{
	/**
	 * Factor between user units and device units, 100/24 ≈ 4.1667; SCALE_DEV_TO_USER is its exact
	 * inverse, 0.24.
	 */
	public static final float SCALE_USER_TO_DEV = 100f / 24;
	public static final float SCALE_DEV_TO_USER = 24f / 100;

	/**
	 * getBorderWidth multiplies the user border width by this factor; for example a width of 1
	 * gives (int)(4.1667 + 0.5) = 4.
	 */
	protected static final float LINE_WIDTH_1_POINT = SCALE_USER_TO_DEV; //creates line width = 1 Point

	//state
	protected static final int STATE_NONE		= 0x0000;
	/**
	 * These are bits that are OR-ed into state. New annotations start as NEW|DIRTY, and
	 * setDirty(false) clears NEW and DIRTY together but never DELETED.
	 */
	protected static final int STATE_NEW		= 0x0001;
	protected static final int STATE_DIRTY		= 0x0002;
	protected static final int STATE_DELETED	= 0x0004;

	//flags bit mask
	protected static final int FLAGS_HIDDEN			= 0x0002;
	/**
	 * These are bits of the PDF /F value. isHidden tests HIDDEN and NO_VIEW, and setContents is
	 * refused while LOCKED_CONTENTS is set; new annotations start with PRINTABLE only.
	 */
	protected static final int FLAGS_PRINTABLE		= 0x0004;
	protected static final int FLAGS_NO_ZOOM		= 0x0008;
	protected static final int FLAGS_NO_ROTATE		= 0x0010;
	protected static final int FLAGS_NO_VIEW		= 0x0020;
	protected static final int FLAGS_READ_ONLY		= 0x0040;
	protected static final int FLAGS_LOCKED			= 0x0080;
	protected static final int FLAGS_LOCKED_CONTENTS= 0x0200;

	/**
	 * Internal codes for the PDF /Subtype name, produced by parseSubtype and used by the
	 * dictionary factory; they are separate from the public type codes below.
	 */
	protected static final int SUBTYPE_UNKNOWN    = 0;
	protected static final int SUBTYPE_TEXT       = 1;
	protected static final int SUBTYPE_LINK       = 2;
	protected static final int SUBTYPE_FREETEXT   = 3;
	protected static final int SUBTYPE_LINE       = 4;
	protected static final int SUBTYPE_SQUARE     = 5;
	protected static final int SUBTYPE_CIRCLE     = 6;
	protected static final int SUBTYPE_POLYGON    = 7;
	protected static final int SUBTYPE_POLYLINE   = 8;
	protected static final int SUBTYPE_HIGHLIGHT  = 9;
	protected static final int SUBTYPE_UNDERLINE  = 10;
	protected static final int SUBTYPE_SQUIGGLY   = 11;
	protected static final int SUBTYPE_STRIKEOUT  = 12;
	protected static final int SUBTYPE_STAMP      = 13;
	protected static final int SUBTYPE_CARET      = 14;
	protected static final int SUBTYPE_INK        = 15;
	protected static final int SUBTYPE_POPUP      = 16;
	protected static final int SUBTYPE_FILE_ATTACHMENT = 17;
	protected static final int SUBTYPE_SOUND      = 18;
	protected static final int SUBTYPE_MOVIE      = 19;
	protected static final int SUBTYPE_WIDGET     = 20;
	protected static final int SUBTYPE_SCREEN     = 21;
	protected static final int SUBTYPE_PRINTER_MARK = 22;
	protected static final int SUBTYPE_TRAP_NET   = 23;
	protected static final int SUBTYPE_WATERMARK  = 24;
	protected static final int SUBTYPE_ANNOT_3D   = 25;
	protected static final int SUBTYPE_REDACT     = 26;

	protected static final int DEFAULT_OPACITY    = 100;

	//annotation types
	public static final int UNKNOWN         = 0;
	/**
	 * Public types chosen by the caller of the points-based createInstance; each subclass maps its
	 * type to a subtype through getSubtype.
	 */
	public static final int STICKY_NOTE     = 1;
	public static final int HIGHLIGHT       = 2;
	public static final int UNDERLINE       = 3;
	public static final int CROSSOUT        = 4;
	public static final int INSERTED_TEXT   = 5;
	public static final int REPLACED_TEXT   = 6;
	public static final int TEXT_BOX        = 7;
	public static final int TYPEWRITTEN_TEXT= 8;
	public static final int CALLOUT         = 9;
	public static final int LINE            = 10;
	public static final int ARROW           = 11;
	public static final int RECTANGLE      	= 12;
	public static final int OVAL           	= 13;
	public static final int CLOUD			= 14;
	public static final int POLYGON        	= 15;
	public static final int POLYGON_LINE   	= 16;
	public static final int STAMP           = 17;
	public static final int PENCIL			= 18;
	public static final int FILE_ATTACHMENT = 19;
	public static final int SOUND			= 20;
	public static final int WIDGET			= 21;

	//in-reply-to types
	public static final int IRT_NONE	= 0;
	public static final int IRT_GROUP	= 1;
	public static final int IRT_REPLY	= 2;

	//border style
	public static final int BS_NONE		= 0;
	public static final int BS_SOLID	= 1;
	public static final int BS_DASHED	= 2;
	public static final int BS_BEVELED	= 3;
	public static final int BS_INSET	= 4;
	public static final int BS_UNDERLINE= 5;

	public static final int BORDER_COLOR= 1;
	public static final int FILL_COLOR	= 2;

	/**
	 * type holds the public type code, while subtype holds the PDF subtype code; parsed
	 * annotations keep type UNKNOWN unless a subclass sets it.
	 */
	protected int type;
	protected int subtype;
	protected int pageNum;
	protected String annotName;
	protected String author;
	protected PdfColor color;
	protected int flags;
	protected long modifiedDate;
	protected float borderWidth;
	protected int borderStyle;
	protected int rotate;
	protected long creationDate;
	protected int opacity;
	/**
	 * Cache of drawable objects; getRenderObjs rebuilds it only when it is empty.
	 */
	protected Vector<RenderObj> renderObjs = new Vector<RenderObj>();
	protected PDFRef ref;
	protected XRef xref;
	protected PDFRef parentRef;
	protected PDFRef popupRef;
	/**
	 * Rectangle from /Rect, scaled by 100 and rounded by parseRect; after devRect is set,
	 * getUserRect derives the user rect from devRect instead.
	 */
	protected XYRect userRect;
	protected int state;
	/**
	 * For parsed annotations this starts as the object number; createRenderObjs stamps it on every
	 * render object it builds.
	 */
	protected int groupNum;
	protected EncryptionContext ectx;
	private XYRect devRect;
	private String contents;
	private String subject;
	public PdfAnnotList annotList;

	//called when creating an empty annotation
	public static PdfAnnot createInstance(int type, String str, String author, Vector points,
										  Vector<Integer> startEndIndices, int page, int strokeColor, int fillColor, float borderWidth,
										  PdfAnnotList annotList)
	{
		// Factory for annotations the user is drawing; points holds the geometry, and for the base
		// class its first element is taken as the rect.
		PdfAnnot annot = null;
		int rotation = 0;
		try {
			// Any failure to read the page rotation, including a missing renderer, is swallowed
			// and the rotation stays 0.
			rotation = annotList.getPdfRender().getPageRotation(page);
		} catch (Exception ignore)
		{
		}
		switch (type)
		{
			case STICKY_NOTE:
				annot = new PdfTextAnnot(type, str, points, rotation, page, author, strokeColor, 0, annotList);
				break;
			case HIGHLIGHT:
				annot = new PdfHighlightAnnot(type, str, points, startEndIndices, rotation, page, author, strokeColor,
											  0, annotList);
				break;
			case UNDERLINE:
			case CROSSOUT:
				annot = new PdfTextMarkupAnnot(type, str, points, startEndIndices, rotation, page, author, strokeColor,
											   0, annotList);
				break;
			case TEXT_BOX:
                // Only the text box receives fillColor; every other type gets the stroke colour
                // alone.
                annot = new PdfTextBoxAnnot(type, str, points, rotation, page, author, fillColor, strokeColor,
                        borderWidth, annotList);
				break;
			case LINE:
			case ARROW:
				annot = new PdfLineAnnot(type, str, points, rotation, page, author, strokeColor, borderWidth,
										 annotList);
				break;
			case RECTANGLE:
			case OVAL:
                annot = new PdfDrawingAnnot(type, str, points, rotation, page, author, strokeColor, borderWidth,
                                            annotList);
                        break;
			case PENCIL:
				annot = new PdfInkAnnot(type, str, points, rotation, page, author, strokeColor, borderWidth,
										annotList);
				break;
			default:
				// Types without a dedicated class, such as STAMP or CALLOUT, fall back to the base
				// class with stroke colour 0.
				annot = new PdfAnnot(type, str, points, rotation, page, author, 0, borderWidth, annotList);
		}

		return annot;
	}

	//called when creating existing annotation
	public static PdfAnnot createInstance(PDFDict dict, PDFRef ref, int rotation, int page, PdfAnnotList annotList)
								  throws Exception
	{
		// Factory for annotations read from the file; constructor exceptions, such as a bad /Rect,
		// propagate to the caller.
		PdfAnnot annot = null;
		int subtype = SUBTYPE_UNKNOWN;
		Object obj;

		if ((obj = dict.lookup("/Subtype")) instanceof String)
		{
			String name = (String) obj;
			// A /Subtype that is not a name string starting with "/" leaves SUBTYPE_UNKNOWN, which
			// falls through to a plain PdfAnnot.
			if (name.startsWith("/"))
				subtype = parseSubtype(name);
		}

		switch (subtype)
		{
			case SUBTYPE_TEXT:
				annot = new PdfTextAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_FREETEXT:
				annot = new PdfTextBoxAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_HIGHLIGHT:
				annot = new PdfHighlightAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_UNDERLINE:
			case SUBTYPE_SQUIGGLY:
			case SUBTYPE_STRIKEOUT:
				annot = new PdfTextMarkupAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_LINE:
				annot = new PdfLineAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_SQUARE:
			case SUBTYPE_CIRCLE:
				annot = new PdfDrawingAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_POLYGON:
			case SUBTYPE_POLYLINE:
				annot = new PdfDrawingAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_STAMP:
			case SUBTYPE_CARET:
				annot = new PdfMarkupAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_INK:
				annot = new PdfInkAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_WIDGET:
				annot = new PdfWidgetAnnot(subtype, dict, ref, rotation, page, annotList);
				break;
			case SUBTYPE_POPUP:
			case SUBTYPE_FILE_ATTACHMENT:
			case SUBTYPE_SOUND:
			case SUBTYPE_MOVIE:
			case SUBTYPE_WATERMARK:
			case SUBTYPE_LINK:
			case SUBTYPE_SCREEN:
			case SUBTYPE_PRINTER_MARK:
			case SUBTYPE_TRAP_NET:
			case SUBTYPE_UNKNOWN:
			default:
				annot = new PdfAnnot(subtype, dict, ref, rotation, page, annotList);
		}

		return annot;
	}

	/**
	 * The overridable getSubtype and calcBoundingRect are called from this constructor, so a
	 * subclass's versions run before that subclass's own field initializers. ref stays null until
	 * setRef.
	 */
	protected PdfAnnot(int type, String str, Vector points, int rotation, int page,
					   String author, int strokeColor, float borderWidth, PdfAnnotList annotList)
	{
		this.annotList = annotList;

		this.type = type;
		subtype = getSubtype(type);
		subject = str;

		this.author = author;
		contents = "";

		color = new PdfColor(strokeColor);
		opacity = DEFAULT_OPACITY;

		this.borderWidth = borderWidth;
		this.rotate = rotation;
		this.pageNum = page;

		//determine size of rect by determining bounding box of points
		assignDevRect(calcBoundingRect(points, this.borderWidth));

		// The two clock reads may differ by a millisecond.
		creationDate = System.currentTimeMillis();
		modifiedDate = System.currentTimeMillis();

		//set initial flags bitMask
		flags = FLAGS_PRINTABLE;

		state = STATE_NEW | STATE_DIRTY;
	}

	/**
	 * ref must be non-null, because its number and generation build the encryption context and the
	 * default groupNum.
	 */
	protected PdfAnnot(int subtype, PDFDict dict, PDFRef ref, int rotation, int page, PdfAnnotList annotList)
						throws Exception
	{
		Object obj;

		this.annotList = annotList;
		this.ref = ref;
		xref = dict.getXRef();
		ectx = new EncryptionContext(xref, ref.getNum(), ref.getGen());

		this.subtype = subtype;
		this.rotate = rotation;
		this.pageNum = page;

		opacity = DEFAULT_OPACITY;

		state = STATE_NONE;
		// Left as UNKNOWN, which makes isDisplayable and isSelectable false for base-class
		// instances read from a file.
		type = UNKNOWN;		//defer to derived classes to set this

		groupNum = ref.getNum();	//initially set to the object number

		if ((obj = dict.lookup("/Contents")) instanceof PDFString)
		{
			contents = ((PDFString) obj).getString();
			contents = PdfUtils.decodeText(contents);
		}
		else
			contents = "";

		// pdfDateToLong needs at least 16 characters and numeric fields; otherwise its exception
		// leaves this constructor.
		if ((obj = dict.lookup("/M")) instanceof PDFString)
		{
			modifiedDate = pdfDateToLong(((PDFString) obj).getString());
		}

		if ((obj = dict.lookup("/Subj")) instanceof PDFString)
		{
			subject = ((PDFString) obj).getString();
			subject = PdfUtils.decodeText(subject);
		}

		userRect = parseRect(dict, "/Rect");
		// The device rect is assigned now only when the page transform is known; otherwise
		// getDevRect computes it on first use.
		if ( this.annotList.getPdfRender().hasCTM(pageNum))
			assignDevRect(makeScalarRect(userToDevRect(userRect)));

		if ((obj = dict.lookup("/C")) instanceof PDFArray)
		{
			double r = 0;
			double g = 0;
			double b = 0;

			PDFArray array = (PDFArray) obj;
			if ((obj = array.get(0)) instanceof Number)
				r = ((Number) obj).doubleValue();
			if ((obj = array.get(1)) instanceof Number)
				g = ((Number) obj).doubleValue();
			if ((obj = array.get(2)) instanceof Number)
				b = ((Number) obj).doubleValue();

			// A 3-element /C is RGB and a 1-element /C is gray, with r copied to all channels; any
			// other length leaves color null, and it is then set to PdfColor(0).
			int len = array.getLength();
			if (len == 3)
				color = new PdfColor(r, g, b);
			else if (len == 1)
				color = new PdfColor(r, r, r);
		}

		if (color == null)
			color = new PdfColor(0);	//no colour if not specified

		// lookupNF keeps /P and /Popup as references instead of resolving them, so
		// writeDictEntries can write them back as references.
		if ((obj = dict.lookupNF("/P")) instanceof PDFRef)
			parentRef = (PDFRef) obj;

		if ((obj = dict.lookupNF("/Popup")) instanceof PDFRef)
			popupRef = (PDFRef) obj;

		if ((obj = dict.lookup("/NM")) instanceof PDFString)
			annotName = ((PDFString) obj).getString();

		if ((obj = dict.lookup("/F")) instanceof Integer)
			flags = ((Integer) obj).intValue();

		// Defaults are width 1 and solid. /BS takes precedence over /Border. For /Border, element
		// 2 is the width, and a fourth element that is not a dash array forces the width to 0: [0
		// 0 2] gives 2, [0 0 2 5] gives 0, and [0 0 2 [3]] gives 2.
		borderWidth = 1;
		borderStyle = BS_SOLID;
		if ((obj = dict.lookup("/BS")) instanceof PDFDict)
		{
			PDFDict bsDict = (PDFDict) obj;
			if ((obj = bsDict.lookup("/W")) instanceof Number)
				borderWidth = (float) ((Number) obj).doubleValue();

			if ((obj = bsDict.lookup("/S")) instanceof String)
				borderStyle = parseBorderStyle((String) obj);
		} else if ((obj = dict.lookup("/Border")) instanceof PDFArray)
		{
			PDFArray a = (PDFArray) obj;
			if (a.getLength() >= 3)
			{
				if ((obj = a.get(2)) instanceof Number)
					borderWidth = (float) ((Number) obj).doubleValue();

				if ((a.getLength() >= 4) && !((obj = a.get(3)) instanceof PDFArray))
				{
					borderWidth = 0f;
				}
			}
		}

	}

	public boolean isSupported()
	{
		return false;
	}
	public boolean isMarkup()
	{
		// Decided by the PDF subtype alone, not by type.
		return (subtype == SUBTYPE_TEXT || subtype == SUBTYPE_FREETEXT || subtype == SUBTYPE_CIRCLE ||
				subtype == SUBTYPE_SQUARE || subtype == SUBTYPE_HIGHLIGHT ||
				subtype == SUBTYPE_LINE || subtype == SUBTYPE_POLYGON || subtype == SUBTYPE_POLYLINE ||
				subtype == SUBTYPE_UNDERLINE || subtype == SUBTYPE_SQUIGGLY || subtype == SUBTYPE_STRIKEOUT ||
				subtype == SUBTYPE_STAMP || subtype == SUBTYPE_CARET || subtype == SUBTYPE_INK);
	}
	public boolean isFormField()
	{ return false; }
	public boolean isTextMarkup()
	{ return false; }

	public boolean isDisplayable()
	{
		// isSelectable below applies the same test: a known type, not hidden, and not marked
		// deleted.
		return (type != UNKNOWN && !isHidden() && (state & STATE_DELETED) == 0);
	}

	public boolean isSelectable()
	{
		return (type != UNKNOWN && !isHidden() && (state & STATE_DELETED) == 0);
	}

	public boolean isHidden()
	{
		// Either bit hides the annotation; for example flags 0x24 (PRINTABLE|NO_VIEW) counts as
		// hidden.
		return (flags & FLAGS_HIDDEN) != 0 || (flags & FLAGS_NO_VIEW) != 0;
	}

	public boolean isDrawing() { return false; }

	public boolean isNew()
	{ return (state & STATE_NEW) != 0; }

	public boolean isDeleted()
	{ return (state & STATE_DELETED) != 0; }
	public void markDeleted()
	{ state |= STATE_DELETED; }

	public boolean isDirty()
	{ return (state & STATE_DIRTY) != 0; }
	public void setDirty(boolean flag)
	{
		// Marking dirty also tells the owning list that annotations changed; clearing also drops
		// NEW, so a saved annotation no longer counts as new.
		if (flag)
		{
			state |= STATE_DIRTY;
			annotList.markAnnotsModified();
		}
		else
			state &= ~(STATE_DIRTY | STATE_NEW);
	}

	public int getType()
	{
		return type;
	}

	//derived classes reimplement these
	protected int getSubtype(int type)
	{ return SUBTYPE_UNKNOWN; }

	protected String getSubtypeName()
	{ return "Unknown"; }

	public boolean contains(int x, int y, boolean selectingText)
	{
		// While text is being selected, no annotation claims the touch point.
		if (selectingText)
			return false;

		return getDevRect().contains(x, y);
	}

	public XYRect getDevRect()
	{
		// Computed lazily from userRect. Without a page transform it returns an empty rect and
		// caches nothing, so a later call can still compute it. Width and height include +1, and
		// the cached rect is never exposed; a copy is always returned.
		if (devRect == null) {
			if ( !this.annotList.getPdfRender().hasCTM(pageNum)) {
				return new XYRect();
			}

			CpdfRender mgr = this.annotList.getPdfRender();
			XYPoint ptUL = mgr.cvtScaledUserToDev(userRect.x,
					userRect.y, pageNum);
			XYPoint ptLR = mgr.cvtScaledUserToDev(userRect.x + userRect.width,
					userRect.y + userRect.height, pageNum);
			devRect = new XYRect(ptUL.x, ptUL.y, ptLR.x - ptUL.x + 1, ptLR.y - ptUL.y + 1);

			devRect = makeScalarRect(devRect);
		}

		return new XYRect(devRect);
	}

	public Vector<XYRect> getDevRects() { return null; }

	public EncryptionContext getEctx()
	{ return ectx; }

	public XYRect getUserRect()
	{
		// New annotations always have devRect from their constructor, so only parsed annotations
		// whose page transform was unknown return the raw userRect.
		if (devRect == null)
			return userRect;
		else
			return devToUserRect(devRect);
	}
	public Vector<XYRect> getReflowRects()
	{ return null; }

	public XYPoint getUserPoint()
	{
		XYPoint ret = new XYPoint();

		//center of the user rect
		XYRect rect = getUserRect();
		// Integer halves, so the centre rounds down for odd sizes; for example x=100 and width=51
		// give x=125.
		ret.x = rect.x + rect.width / 2;
		ret.y = rect.y + rect.height / 2;

		return ret;
	}

	/**
	 * A negative width or height is normalized first; render objects are then rebuilt and the
	 * change is flagged.
	 */
	public void setDevRect(XYRect newRect)
	{
		//ensure the dimensions are +
		assignDevRect(makeScalarRect(newRect));

		//update renderObjs after moving the annot
		createRenderObjs();
		setDirty(true);
	}

	public boolean hasDevRect()
	{
		return devRect != null;
	}

	public void assignDevRect( XYRect rect ) {
		// Stores a copy, so later changes to the caller's rect do not move the annotation.
		devRect = new XYRect( rect );
	}

	public void setReflowRects(Vector<XYRect> rects)
	{
	}

	protected XYRect calcBoundingRect(Vector<XYRect> points, float borderWidth)
	{
		// Base behaviour: the first element is already a rect; subclasses may compute a real
		// bounding box.
		return makeScalarRect(points.elementAt(0));
	}

	/**
	 * Converts both corners through the renderer and normalizes signs, so a flipped axis still
	 * yields a positive width and height; unlike getDevRect, no +1 is added.
	 */
	protected XYRect devToUserRect(XYRect rect)
	{
		CpdfRender mgr = annotList.getPdfRender();
		XYPoint ptUL = mgr.cvtDevToScaledUser(rect.x, rect.y, pageNum);
		XYPoint ptLR = mgr.cvtDevToScaledUser(rect.x + rect.width, rect.y + rect.height, pageNum);

		return makeScalarRect(new XYRect(ptUL.x, ptUL.y, ptLR.x - ptUL.x, ptLR.y - ptUL.y));
	}

	protected XYRect userToDevRect(XYRect rect)
	{
		CpdfRender mgr = annotList.getPdfRender();
		XYPoint ptUL = mgr.cvtScaledUserToDev(rect.x, rect.y, pageNum);
		XYPoint ptLR = mgr.cvtScaledUserToDev(rect.x + rect.width, rect.y + rect.height, pageNum);

		return makeScalarRect(new XYRect(ptUL.x, ptUL.y, ptLR.x - ptUL.x, ptLR.y - ptUL.y));
	}

	public XYRect makeScalarRect(XYRect rect)
	{
		// Always returns a new rect; for example x=50 and width=-20 become x=30 and width=20.
		if (rect.width >= 0 && rect.height >= 0)
			return new XYRect(rect);

		XYRect obj = new XYRect();
		if (rect.width >= 0)
		{
			obj.x = rect.x;
			obj.width = rect.width;
		} else
		{
			obj.x = rect.x + rect.width;
			obj.width = -rect.width;
		}
		if (rect.height >= 0)
		{
			obj.y = rect.y;
			obj.height = rect.height;
		} else
		{
			obj.y = rect.y + rect.height;
			obj.height = -rect.height;
		}
		return obj;
	}

	public XYRect makeInvertedRect( XYRect xyrect ) {
		// Moves y to the opposite edge and negates the height; for example (0,10,5,20) becomes
		// (0,30,5,-20), and makeScalarRect turns it back.
		return
			new XYRect
				(xyrect.x, xyrect.y + xyrect.height, xyrect.width,-xyrect.height);
	}

	public PDFRef getRef()
	{ return ref; }
	public PDFRef getPopupRef()
	{ return popupRef; }
	public String getContents()
	{ return contents; }
	public String getSubject()
	{ return subject; }
	public int getPageNum()
	{ return pageNum; }
	public String getAuthor()
	{ return author; }
	public PdfColor getForeColor()
	{ return color; }
	/**
	 * The base class has no fill and always reports colour 0; setFillColor below is likewise a
	 * no-op.
	 */
	public PdfColor getFillColor()
	{ return new PdfColor(0); }
	public int getOpacity()
	{ return opacity; }
	public int getRotate()
	{ return rotate; }
	/**
	 * Rounds to the nearest whole device unit by adding 0.5 before truncating.
	 */
	public int getBorderWidth()
	{ return (int) (borderWidth * LINE_WIDTH_1_POINT + 0.5f); }
	public float getUserBorderWidth()
	{ return borderWidth; }
	public int getBorderStyle()
	{ return borderStyle; }
	public long getCreationDate()
	{ return creationDate; }
	public long getModifiedDate()
	{ return modifiedDate; }
	public int getFlags()
	{ return flags; }
	public int getGroupNum()
	{ return groupNum; }
	public PDFRef getIRTRef()
	{ return null; }

	public void setRef(PDFRef ref, XRef xref)
	{
		// The encryption context depends on the object number, so it is rebuilt on every new ref;
		// a null ref clears it, and write must not run until a ref is set again.
		this.ref = ref;
		this.xref = xref;
		if (ref != null)
			ectx = new EncryptionContext(xref, ref.getNum(), ref.getGen());
		else
			ectx = null;
	}

	public void setContents(String str)
	{
		// Ignored entirely while FLAGS_LOCKED_CONTENTS is set. A null decode result is stored as
		// "", so getContents stays non-null for writeDictEntries.
		if ((flags & FLAGS_LOCKED_CONTENTS) == 0)
		{
			contents = PdfUtils.decodeText(str);
			if (contents == null)
				contents = "";

			createRenderObjs();

			setDirty(true);
		}
	}

	public void setForeColor(int c)
	{
		// Recolours the existing render objects in place instead of rebuilding them.
		color = new PdfColor(c);
		updateRenderObjsColor();
		setDirty(true);
	}

	public void setFillColor(int c)
	{}
	public void setOpacity(int op)
	{
		// Integer division: 255 gives 100 and 128 gives 50; updateRenderObjsColor then uses 0.5 as
		// alpha.
		opacity = op * 100 / 255;	//0..255 to percent
		updateRenderObjsColor();
		setDirty(true);
	}
	public void setBorderWidth(float fWidth)
	{}

	public void setModifiedDate(long mod)
	{
		modifiedDate = mod;
		setDirty(true);
	}

	public void setGroupNum(int groupNum)
	{ this.groupNum = groupNum; }

	public int inReplyTo()
	{ return IRT_NONE; }

	public int getNumAppearanceRefs()
	{ return 0; }
	public PDFRef[] getAppearanceRefs()
	{ return null; }

	public void setAppearanceRefs(PDFRef[] refs)
	{}

	public ArrayList<BaseFont> getFonts()
	{ return null; }

	public int getNumFontRefs()
	{ return 0; }
	public PDFRef[] getFontRefs()
	{ return null; }
	public void setFontRefs(PDFRef[] refs)
	{}
	public PDFRef[] getModifiedRefs()
	{ return null; }

	public void addRenderObj(RenderObj obj)
	{ renderObjs.addElement(obj); }
	/**
	 * Rebuilds only when the cache is empty, which happens after clearRenderObjs, an invalid
	 * colour, or initially.
	 */
	public Vector<RenderObj> getRenderObjs()
	{
		//create the renderObjs on demand if there are none yet
		if (renderObjs.size() == 0)
			createRenderObjs();
		return renderObjs;
	}

	//frees the renderObjs; they are regenerated on an as-needed basis
	public void clearRenderObjs()
	{
		renderObjs.clear();
	}

	public void createRenderObjs()
	{
		// Does nothing without a page transform, or when getDevRects returns null as it does in
		// the base class. For each device rect, the per-rect hook is called with its index and
		// forHighlightedText false. Results go into a fresh vector, and the old vector is emptied
		// before being replaced, so callers holding the old vector see it empty.
		if (annotList.getPdfRender().hasCTM(pageNum)) {
			Vector<XYRect> devRects = getDevRects();
			if (devRects != null) {
				Vector<RenderObj> renderObjs = new Vector<RenderObj>();
				int numDevRects = devRects.size();
				for (int i = 0; i < numDevRects; ++i) {
					Vector<RenderObj> rectRenderObjs = createRenderObjs(devRects.elementAt(i), i, false);
					if (rectRenderObjs != null) {
						int len = rectRenderObjs.size();
						for (int j = 0; j < len; ++j) {
							RenderObj renderObj = rectRenderObjs.elementAt(j);
							renderObj.setGroupNum(groupNum);
							renderObjs.addElement(renderObj);
						}
					}
				}
				this.renderObjs.removeAllElements();
				this.renderObjs = renderObjs;
			}
		}
	}

	public Vector<RenderObj> createRenderObjs(XYRect devRect, int index, boolean forHighlightedText)
	{ return null; }

	/**
	 * An invalid colour drops every render object; otherwise opacity percent becomes alpha 0..1.
	 */
	protected void updateRenderObjsColor()
	{
		//rgb color
		if (!color.isValid())
			renderObjs.removeAllElements();
		else
		{
			int lineColor = color.intValue();
			double alpha = opacity / 100.0;
			updateRenderObjsColor(renderObjs, lineColor, alpha);
		}
	}

	protected void updateRenderObjsColor(Vector<RenderObj> renderObjs, int lineColor, double alpha)
	{
		for (RenderObj ro : renderObjs)
		{
			// Group objects are recursed into. Debug overlays are skipped, so they keep their gray
			// colour and fixed opacity.
			if (ro instanceof GroupObj)
				updateRenderObjsColor(((GroupObj) ro).objs, lineColor, alpha);
			else if (!(ro instanceof DebugPathObj))
			{
				ro.color = lineColor;
				ro.setFillOpacity(alpha);
			}
		}
	}

	//static helpers
	public static int parseSubtype(String name)
	{
		// Uses prefix matching, so the first matching prefix in this order wins, and any name that
		// starts with a listed one maps to it.
		if (name.startsWith("/Text")) return SUBTYPE_TEXT;
		if (name.startsWith("/Link")) return SUBTYPE_LINK;
		if (name.startsWith("/FreeText")) return SUBTYPE_FREETEXT;
		if (name.startsWith("/Line")) return SUBTYPE_LINE;
		if (name.startsWith("/Square")) return SUBTYPE_SQUARE;
		if (name.startsWith("/Circle")) return SUBTYPE_CIRCLE;
		if (name.startsWith("/Polygon")) return SUBTYPE_POLYGON;
		if (name.startsWith("/PolyLine")) return SUBTYPE_POLYLINE;
		if (name.startsWith("/Highlight")) return SUBTYPE_HIGHLIGHT;
		if (name.startsWith("/Underline")) return SUBTYPE_UNDERLINE;
		if (name.startsWith("/Squiggly")) return SUBTYPE_SQUIGGLY;
		if (name.startsWith("/StrikeOut")) return SUBTYPE_STRIKEOUT;
		if (name.startsWith("/Popup")) return SUBTYPE_POPUP;
		if (name.startsWith("/Stamp")) return SUBTYPE_STAMP;
		if (name.startsWith("/Caret")) return SUBTYPE_CARET;
		if (name.startsWith("/Ink")) return SUBTYPE_INK;
		if (name.startsWith("/FileAttachment")) return SUBTYPE_FILE_ATTACHMENT;
		if (name.startsWith("/Sound")) return SUBTYPE_SOUND;
		if (name.startsWith("/Movie")) return SUBTYPE_MOVIE;
		if (name.startsWith("/Widget")) return SUBTYPE_WIDGET;
		if (name.startsWith("/Screen")) return SUBTYPE_SCREEN;
		if (name.startsWith("/PrinterMark")) return SUBTYPE_PRINTER_MARK;
		if (name.startsWith("/TrapNet")) return SUBTYPE_TRAP_NET;
		if (name.startsWith("/Watermark")) return SUBTYPE_WATERMARK;
		if (name.startsWith("/Redact")) return SUBTYPE_REDACT;
		if (name.startsWith("/3D")) return SUBTYPE_ANNOT_3D;
		return SUBTYPE_UNKNOWN;
	}

	protected XYRect parseRect(PDFDict dict, String key) throws Exception
	{
		Object obj;

		// Needs an array of exactly 4 entries, or it throws. Each value is scaled by 100 and
		// truncated after adding 0.5, and non-numeric entries stay 0. For [10.5 20 110.5 70] the
		// result is x=1050, y=2000, width=10001, height=5001; the size includes the +1.
		if ((obj = dict.lookup(key)) instanceof PDFArray && ((PDFArray) obj).getLength() == 4)
		{
			PDFArray array = (PDFArray) obj;
			int x0 = 0;
			int y0 = 0;
			int x1 = 0;
			int y1 = 0;

			if ((obj = array.get(0)) instanceof Number)
				x0 = (int) (100 * ((Number) obj).doubleValue() + 0.5);
			if ((obj = array.get(1)) instanceof Number)
				y0 = (int) (100 * ((Number) obj).doubleValue() + 0.5);
			if ((obj = array.get(2)) instanceof Number)
				x1 = (int) (100 * ((Number) obj).doubleValue() + 0.5);
			if ((obj = array.get(3)) instanceof Number)
				y1 = (int) (100 * ((Number) obj).doubleValue() + 0.5);

			return new XYRect(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
		}

		throw new Exception("Bad bounding box for annotation");
	}

	protected int[] parseNumericArray(PDFDict dict, String key) throws Exception
	{
		Object obj;

		// Same scaling as parseRect, but the four values are returned as is and no width or height
		// is formed.
		if ((obj = dict.lookup(key)) instanceof PDFArray && ((PDFArray) obj).getLength() == 4)
		{
			PDFArray array = (PDFArray) obj;
			int[] ints = new int[4];

			if ((obj = array.get(0)) instanceof Number)
				ints[0] = (int) (100 * ((Number) obj).doubleValue() + 0.5);
			if ((obj = array.get(1)) instanceof Number)
				ints[1] = (int) (100 * ((Number) obj).doubleValue() + 0.5);
			if ((obj = array.get(2)) instanceof Number)
				ints[2] = (int) (100 * ((Number) obj).doubleValue() + 0.5);
			if ((obj = array.get(3)) instanceof Number)
				ints[3] = (int) (100 * ((Number) obj).doubleValue() + 0.5);

			return ints;
		}

		throw new Exception("Bad or missing numeric array");
	}

	protected int parseBorderStyle(String name)
	{
		if (name.equals("/S"))	//=> solid
			return BS_SOLID;
		else if (name.equals("/D"))//=> dashed
			return BS_DASHED;
		else if (name.equals("/B"))//=> beveled
			return BS_BEVELED;
		else if (name.equals("/I"))//=> inset
			return BS_INSET;
		else if (name.equals("/U"))//=> underline
			return BS_UNDERLINE;

		// Unknown style names fall back to solid, the same as a missing /S.
		return BS_SOLID;
	}

	public byte[] write() throws Exception
	{
		// Produces "num gen obj\n<<entries>>\nendobj\n", for example "12 0 obj\n<<...>>\nendobj\n"
		// for ref 12 0; ref must be non-null.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);

		stream.writeBytes(Integer.toString(ref.getNum()));
		stream.write(' ');
		stream.writeBytes(Integer.toString(ref.getGen()));
		stream.writeBytes(" obj\n");
		stream.writeBytes("<<");
		writeDictEntries(stream);
		stream.writeBytes(">>\n");
		stream.writeBytes("endobj\n");

		stream.flush();
		stream.close();
		bytes.flush();
		bytes.close();
		return bytes.toByteArray();
	}

	protected void writeDictEntries(DataOutputStream stream) throws Exception
	{
		StringBuffer buf = new StringBuffer();

		buf.append("/Type/Annot");
		buf.append("/Subtype/");
		buf.append(getSubtypeName());
		stream.writeBytes(buf.toString());
		buf.setLength(0);

		// Goes through getUserRect, so a rect moved with setDevRect is written in its converted
		// form.
		writeRect(stream, "/Rect", getUserRect());

		// Zero means no date, and /M is left out. Strings and dates go through ectx, so setRef
		// must have given this annotation a context.
		if (modifiedDate != 0)
		{
			stream.writeBytes("/M");
			ectx.writePdfLongDate(modifiedDate, stream);
		}

		if (annotName != null && annotName.length() > 0)
		{
			stream.writeBytes("/NM");
			ectx.writePdfString(annotName, stream);
		}
		if (color.isValid())
		{
			stream.writeBytes("/C");
			stream.writeBytes(color.toPDFString());
		}

		// /F is written only when some flag bit is set.
		if (flags != 0)
		{
			stream.writeBytes("/F ");
			stream.writeBytes(Integer.toString(flags));
		}

		String contents = getContents();
		if (contents.length() > 0)
		{
			stream.writeBytes("/Contents");
			ectx.writePdfString(contents, stream);
		}

		if (parentRef != null)
		{
			stream.writeBytes("/P ");
			stream.writeBytes(parentRef.toString());
		}
		if (popupRef != null)
		{
			stream.writeBytes("/Popup ");
			stream.writeBytes(popupRef.toString());
		}
	}

	protected void writeObjectHeader(StringBuffer buf, PDFRef ref)
	{
		buf.append(ref.getNum());
		buf.append(' ');
		buf.append(ref.getGen());
		buf.append(" obj\n");
	}

	public byte[] writeSubObject(int index) throws Exception
	{ return new byte[0]; }
	public byte[] writeModifiedObject(int index) throws Exception
	{ return new byte[0]; }

	protected void writeRect(StringBuffer buf, String key, XYRect rect)
	{
		// Writes the corners (x, y) and (x+width, y+height) divided by 100 with up to 4 decimals;
		// for example (1050,2000,10000,5000) gives "/Rect[10.5 20.0 110.5 70.0]".
		buf.append(key);
		buf.append('[');
		buf.append(intToFloatString(rect.x, 4, 100));
		buf.append(' ');
		buf.append(intToFloatString(rect.y, 4, 100));
		buf.append(' ');
		buf.append(intToFloatString(rect.x + rect.width, 4, 100));
		buf.append(' ');
		buf.append(intToFloatString(rect.y + rect.height, 4, 100));
		buf.append(']');
	}

	protected void writeRect(DataOutputStream stream, String key, XYRect rect) throws Exception
	{
		stream.writeBytes(key);
		stream.write('[');
		stream.writeBytes(intToFloatString(rect.x, 4, 100));
		stream.write(' ');
		stream.writeBytes(intToFloatString(rect.y, 4, 100));
		stream.write(' ');
		stream.writeBytes(intToFloatString(rect.x + rect.width, 4, 100));
		stream.write(' ');
		stream.writeBytes(intToFloatString(rect.y + rect.height, 4, 100));
		stream.write(']');
	}

	//parses a "D:YYYYMMDDHHmmSS" date
	public static long pdfDateToLong(String pdfDate)
	{
		// Reads fixed positions after the "D:" prefix and ignores any time-zone suffix. The
		// calendar uses the default time zone, and the month becomes zero-based.
		int y = Integer.parseInt(pdfDate.substring(2, 6));
		int m = Integer.parseInt(pdfDate.substring(6, 8)) - 1;	//in cal - months values start at 0
		int d = Integer.parseInt(pdfDate.substring(8, 10));
		int h = Integer.parseInt(pdfDate.substring(10, 12));
		int mn = Integer.parseInt(pdfDate.substring(12, 14));
		int s = Integer.parseInt(pdfDate.substring(14, 16));

		GregorianCalendar cal = new GregorianCalendar(y, m, d, h, mn, s);
		return cal.getTimeInMillis();
	}

	protected static String intToNumberString(int num, int width, int ku)
	{
		// For example 500 with ku=100 gives "5.0", which is trimmed to "5".
		String ret = intToFloatString(num, width, ku);
		//this method removes trailing ".0" (ex "5" is better than "5.0"
		if (ret.endsWith(".0"))
			ret = ret.substring(0, ret.indexOf('.'));
		return ret;
	}

	//this method returns the shortest legal float string possible
	protected static String intToFloatString(int num, int width, int ku)
	{
		String str;
		// An exact unit value skips float formatting and becomes "1.0".
		if (num == ku)
			str = "1.0";
		else
		{
			float fNumber = (float) num / ku;
			str = fltToFloatString(fNumber, width);
		}
		return str;
	}

	protected static String fltToNumberString(float fNumber, int width)
	{
		String ret = fltToFloatString(fNumber, width);
		//this method removes trailing ".0" (ex "5" is better than "5.0"
		if (ret.endsWith(".0"))
			ret = ret.substring(0, ret.indexOf('.'));
		return ret;
	}

	//Returns a float string limited to width decimals, cut off at the first
	//two adjacent zeros, so that it is as short as possible
	protected static String fltToFloatString(float fNumber, int width)
	{
		// The scan stops at two adjacent zeros, or after width decimals, whichever comes first.
		// For 1.2005 it stops at the second zero, and removing both zeros gives "1.2". For 3.14159
		// with width 4 it gives "3.1415", which is truncated, not rounded.
		String ret = Float.toString(fNumber);
		int len = ret.length();
		int depth = ret.indexOf('.') + 1;
		int maxDepth = Math.min(len, depth + width);
		int numZeros = 0;
		int i = depth;
		while (i < maxDepth)
		{
			char ch = ret.charAt(i++);
			if (ch != '0')
			{
				numZeros = 0;
				continue;
			}
			++numZeros;
			if (numZeros == 2)      //search for two adjacent zeros
				break;
		}
		len = i - numZeros;
		// For 20.0, the single trailing zero would leave "20.", so one zero is kept to give
		// "20.0".
		if (len == depth)
			++len;	//be sure to include at least 1 zero after the decimal pt
		ret = ret.substring(0, len);
		return ret;
	}

	protected static XYRect createClipBox(float ptStartX, float ptStartY, float ptEndX, float ptEndY, float resizeTolerance)
	{
		// Independent of drag direction, and padded by the tolerance on both sides. Size adds 1
		// and rounds by +0.5; for example start 10, end 30 and tolerance 5 give x=5 and
		// width=(int)(20+1+0.5+10)=31.
		XYRect clipBox = new XYRect();
		if (ptStartX < ptEndX)
		{
			clipBox.x = (int) (ptStartX - resizeTolerance);
			clipBox.width = (int) ((ptEndX) - ptStartX + 1 + 0.5f + 2 * resizeTolerance);
		} else
		{
			clipBox.x = (int) (ptEndX - resizeTolerance);
			clipBox.width = (int) ((ptStartX) - ptEndX + 1 + 0.5f + 2 * resizeTolerance);
		}
		if (ptStartY < ptEndY)
		{
			clipBox.y = (int) (ptStartY - resizeTolerance);
			clipBox.height = (int) ((ptEndY) - ptStartY + 1 + 0.5f + 2 * resizeTolerance);
		} else
		{
			clipBox.y = (int) (ptEndY - resizeTolerance);
			clipBox.height = (int) ((ptStartY) - ptEndY + 1 + 0.5f + 2 * resizeTolerance);
		}

		return clipBox;
	}

	//Debug path object, only drawn when displayPath is set
	protected static class DebugPathObj extends PathObj
	{
		protected static final int TYPE_CLIP_BOX    = 1;
		protected static final int TYPE_OBJECT_RECT = 2;

		/**
		 * Starts false, so addClipBox adds no overlay unless it is changed.
		 */
		private static boolean displayPath = false;

		DebugPathObj(int type, XYRect rect, int color, float width, Path path, int polyFillType,
					 int boundaryConditions, XYRect clipRect, Path clipPath, Vector<RenderObj> renderObjs)
		{
			super(rect, color, width, path, polyFillType, boundaryConditions, clipRect, clipPath, renderObjs);
		}

		static void addClipBox(Vector<RenderObj> renderObjs, XYRect clipRect)
		{
			if (displayPath)
			{
				Path path = createPath(clipRect);
				// Gray outline at a quarter fill opacity; updateRenderObjsColor leaves it
				// unchanged.
				DebugPathObj clipBox = new DebugPathObj(DebugPathObj.TYPE_CLIP_BOX, clipRect, Color.GRAY, 2.0833333f,
						path, 2, 3, null, null, null);
				clipBox.setFillOpacity(0.25);
				clipBox.setBlendMode(0);
				renderObjs.addElement(clipBox);
			}
		}

		static void addObjectRect(Vector<RenderObj> renderObjs, PdfAnnot annot)
		{
			if (displayPath)
			{
			}
		}

		void updateWidth(PdfAnnot annot, XYRect objRect)
		{
		}

		private static Path createPath(XYRect rect)
		{
			// A closed outline through the rect's four corners, starting at (x, y).
			Path path = new Path();
			path.moveTo(rect.x, rect.y);
			path.lineTo(rect.x + rect.width, rect.y);
			path.lineTo(rect.x + rect.width, rect.y + rect.height);
			path.lineTo(rect.x, rect.y + rect.height);
			path.close();

			return path;
		}
	}
}
