package com.cylevex.pdf.lib.cpdf;

import android.graphics.PointF;

import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFStream;
import com.cylevex.pdf.lib.pdf.PDFString;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Vector;

//
// A class representing a PDF annotation of type markup
//
class PdfMarkupAnnot extends PdfAnnot
{
	// Intent

	protected static final int INTENT_NONE = 0;
	protected static final int INTENT_FREETEXT = 1;
	protected static final int INTENT_CALLOUT = 2;
	protected static final int INTENT_TYPEWRITER = 3;
	protected static final int INTENT_REPLACE = 4;
	protected static final int INTENT_ARROW = 5;
	protected static final int INTENT_DIMENSION = 6;
	protected static final int INTENT_CLOUD = 7;
	protected static final int INTENT_TEXTEDIT = 8;

	// Renders the annotation outline

		protected AnnotRenderer renderer;

	// The annotation's reflow rects

		protected Vector<XYRect> reflowRects;

	// The annotation's appearance streams

		protected AppearanceRefs appearanceRefs;

	// Text edit replacement reference (null unless the intent flag is TEXTEDIT)

		protected PDFRef irtRef;

	// Reply type (none, group, or reply)

		protected int replyType;

	// Intent

		protected int intent;

	//
	// Constructor
	//
	protected PdfMarkupAnnot(int type, String author, Vector rects, int fillColor, int lineColor, String subject, int opacity, float width, PdfAnnotList annotList)
	{
		super(type,author,rects,fillColor,lineColor,subject,opacity,width,annotList);

		// The renderer is created after super() so it receives a fully initialised base
		// annotation.
		renderer = AnnotRenderer.createInstance(this);

		appearanceRefs = new AppearanceRefs();
	}

	//
	// Recreates an existing PDF annotation
	//
	protected PdfMarkupAnnot(int subtype, PDFDict dict, PDFRef ref, int ordinal, int state, PdfAnnotList annotList) throws Exception
	{
		super(subtype,dict,ref,ordinal,state,annotList);

		// Parse markup entries

			parseMarkupEntries(dict);

		// Identify the final annotation type from the pdf subtype and intent

			type = getType(subtype);

		// Create the renderer, then parse the appearance stream root reference for supported annots

			renderer = AnnotRenderer.createInstance(this);
		
		// appearanceRefs stays null for unsupported annots, so methods that use it assume
		// isSupported() was true.
		if (isSupported())
		{
			appearanceRefs = new AppearanceRefs();
			appearanceRefs.parseRootRef(dict);
		}
	}

	//
	// Returns true
	//
	@Override
	public boolean isMarkup()
	{
		return true;
	}

	//
	// Returns true if the annot has no reply type and is displayable
	//
	@Override
	public boolean isDisplayable()
	{
		// Both group (1) and reply (2) annots are hidden; only replyType 0 can be displayed.
		return replyType == 0 && super.isDisplayable();
	}

	//
	// Returns the annotation type by drilling down into pdf markup subtypes
	//
	protected int getType(int defaultType)
	{
		switch (subtype)
		{
			case 13:	return 17;

			case 14:

				// Replacement intent

				if (intent == INTENT_REPLACE)
				{
					return 6;
				}
				else
				{
					return 5;
				}

			case 17:	return 19;
			case 18:	return 20;
			default:	return 0;
		}
	}

	//
	// Returns the annotation bounding rect in device space. Returns the bounding rect of the
	// reply annotation in the case of a replace intent, if there is one
	//
	@Override
	public XYRect getDevRect()
	{
		if (intent == INTENT_REPLACE)
		{
			PdfAnnot textAnnot = annotList.getReplyAnnot(this);

			if (textAnnot != null)
				return textAnnot.getDevRect();
		}
		return super.getDevRect();
	}

	//
	// Returns the annotation's bounding rects in device space
	//
	@Override
	public Vector<XYRect> getDevRects()
	{
		// The vector always holds exactly one rect, the same one getDevRect() returns.
		Vector<XYRect> rects = new Vector<XYRect>(1);
		{
			rects.addElement(getDevRect());
		}return rects;
	}

	//
	// Returns the reflow rects, or null if none were set
	//
	@Override
	public Vector<XYRect> getReflowRects()
	{
		return reflowRects;
	}

	//
	// Sets the reflow rects, or null to clear them
	//
	@Override
	public void setReflowRects(Vector<XYRect> reflowRects)
	{
		this.reflowRects = reflowRects;
	}

	//
	// Grows our bounding rect on every side by a margin proportional to the difference of the two values
	//
	protected void updateBoundingRect(float oldZoom, float newZoom)
	{
		XYRect oldRect = super.getDevRect();
		float delta = newZoom - oldZoom;

		// The margin is truncated toward zero. For a zoom change from 1.0 to 2.0, dx = (int)4.17 =
		// 4, so each side moves out by 4 and width and height grow by 8. A lower new zoom shrinks
		// the rect.
		int dx = (int)(delta * PdfUtils.SCALE_USER_TO_DEV);
		int dy = dx;

		oldRect.x -= dx;
		oldRect.y -= dy;
		oldRect.width += 2*dx;
		oldRect.height += 2*dy;

		// oldRect is this annotation's own rect, even for a replace intent.
		super.setDevRect(oldRect);
	}

	//
	// Changes the markup annotation color
	//
	@Override
	public void setForeColor(int color)
	{
		super.setForeColor(color);

		// Parse the appearance stream refs if required

		if (doAppearanceStreamParse())
		{
			// The call does nothing once refs are set or when no root ref was found.
			appearanceRefs.parseStreamRef();
		}
	}

	//
	// True if the markup annotation is in reply to another
	//
	public boolean isInReplyTo()
	{
		// Group membership (1) does not count as a reply.
		return replyType == 2;
	}

	//
	// Returns the reply type
	//
	@Override
	public int inReplyTo()
	{
		return replyType;
	}

	//
	// Returns the in reply to annotation's pdf ref (only for INTENT_TEXTEDIT)
	//
	@Override
	public PDFRef getIRTRef()
	{
		return irtRef;
	}

	// Returns our appearance stream refs, parsing them first if none are set

	@Override
	public PDFRef[] getAppearanceRefs()
	{
		return appearanceRefs.getRefs();
	}

	// Returns the number of appearance stream references we still need, or 0 if state bit 1 is not set

	@Override
	public int getNumAppearanceRefs()
	{
		// This is the opposite test of doAppearanceStreamParse(); refs are counted only when
		// parsing is skipped.
		if ((state & 1) != 0)
		{
			return appearanceRefs.getNumRequired(subtype);
		}
		return 0;
	}

	// Sets our appearance stream dict references

	@Override
	public void setAppearanceRefs(PDFRef[] refs)
	{
		appearanceRefs.setRefs(refs);
	}

	// Returns true if an attempt should be made to parse the appearance stream

	protected boolean doAppearanceStreamParse()
	{
		return (state & 1) == 0;
	}

	//
	// Parses markup specific dictionary entries
	//
	protected void parseMarkupEntries(PDFDict dict)
	{
		Object obj;

		// Parse the author entry

			if ((obj = dict.lookup("/T")) instanceof PDFString)
			{
				author = ((PDFString)obj).getString();
			}

		// Look for the creation date

			if ((obj = dict.lookup("/CreationDate")) instanceof PDFString)
			{
				creationDate = pdfDateToLong(((PDFString)obj).getString()); 
			}

		// Look for the opacity value

			if ((obj = dict.lookup("/CA")) instanceof Number)
			{
				// The value is rounded to the nearest percent, so /CA 0.5 gives 50 and 0.29 gives 29.
				opacity = (int)Math.round(100 * ((Number)obj).doubleValue());
			}

		// Look for the contents reply type ("/RT" = "/Group"), or an IRT reference, in which case we
		// assume a reply

			if ((obj = dict.lookup("/RT")) instanceof String)
			{
				replyType = parseReplyType((String)obj);
			}
			else if ((obj = dict.lookup("/IRT")) instanceof PDFDict)
			{
				replyType = 2;
			}

		// Look for an intent translating it if found

			if ((obj = dict.lookup("/IT")) instanceof String)
			{
				intent = parseIntent((String)obj);
			}

		// If the intent flag is INTENT_TEXTEDIT, look for the in reply to annot reference

			if ((intent == INTENT_TEXTEDIT) && (obj = dict.lookupNF("/IRT")) instanceof PDFRef)
			{
				irtRef = (PDFRef)obj;
			}
	}

	//
	// Parses and maps an intent to one known by this class
	//
	protected int parseIntent(String intent)
	{
		// See if it's an intent we recognize

			if (intent.equals("/Replace"))				return INTENT_REPLACE;
			if (intent.equals("/StrikeOutTextEdit"))	return INTENT_TEXTEDIT;
			if (intent.equals("/PolygonCloud"))			return INTENT_CLOUD;
			if (intent.equals("/PolyLineDimension"))	return INTENT_DIMENSION;
			if (intent.equals("/PolygonDimension"))		return INTENT_DIMENSION;

		// Return an intent representing an unknown or invalid value

			return INTENT_NONE;
	}

	//
	// Parses and maps a reply type to one known by our application
	//
	private int parseReplyType(String rt)
	{
		if (rt.equals("/Group"))					return 1;
		if (rt.equals("/R"))						return 2;

	// Return a reply type representing an unknown or invalid value

			return 0;
	}

	//
	// Returns a reference to our external presentation stream, or null if none exists. Returns the reference for
	// the normal stream if the /AP dict contains a nested substate dict. 
	//
	protected PDFRef parseAppearanceRef(PDFDict apDict)
	{
		Object obj;

		// Get the /AP value as a dict that presumably contains one or more nested form stream references, keyed by
		// state
			
			if ((obj = apDict.lookup("/AP")) instanceof PDFDict)
			{
				PDFDict appearanceDict = (PDFDict)obj;

				// The /AP dict has a nested substate dict if there's an associated /AS name

					String appState;

					// /AS must be a name starting with "/". When it is, a missing entry in the /N
					// sub-dict returns null; the else branch does not act as a fallback.
					if (((obj = apDict.lookup("/AS")) instanceof String) && ((String)obj).startsWith("/"))
                    {
                        appState = (String)obj;

                        // Lookup the presentation name in the nested dict that should contain a form ref keyed by that name

                        if (((obj = appearanceDict.lookup("/N")) instanceof PDFDict) && ((obj = ((PDFDict)obj).lookupNF(appState)) instanceof PDFRef))
                        {
							return (PDFRef)obj;
						}
					}

				// Return the primary presentation stream value
	
					else if ((obj = appearanceDict.lookupNF("/N")) instanceof PDFRef)
					{
						return (PDFRef)obj;
					}
			}

		// Return null if no presentation stream ref was found

			return null;
	}

	//
	// Writes the appearance stream for this annotation
	//
	@Override
	public byte[] writeSubObject(int annotRef) throws Exception
	{
		return writeAppearanceStream(getUserRect());
	}

	//
	// Writes all of the standard dictionary entries for markup annotations
	//
	@Override
	protected void writeDictEntries(DataOutputStream out) throws Exception
	{
		// Add standard annotation entries

			super.writeDictEntries(out);

		// Create /T string

			if ((author != null) && (author.length() > 0))
			{
				out.writeBytes("/T");		ectx.writePdfString(author,out);	// Owner
			}

		// Create a /CreationDate string

			if (creationDate != 0)
			{
				out.writeBytes("/CreationDate");	ectx.writePdfLongDate(creationDate,out);
			}

		// Write a subject if the markup annotation has one

			String subject = getSubject();

			if (subject != null && subject.length() > 0)
			{
				out.writeBytes("/Subj");	ectx.writePdfString(subject,out);
			}

		// Create /CA floating point value if the opacity is not 100%

			if (opacity != 100)
			{
				out.writeBytes("/CA ");	out.writeBytes(intToFloatString(opacity,10,100));
			}

		// Create a /AP object if we have a root appearance ref

			if (appearanceRefs.rootRef != null)
			{
				out.writeBytes("/AP<</N "); out.writeBytes(appearanceRefs.rootRef.toString()); out.writeBytes(">>");
			}
	}

	//
	// Creates an annotation's appearance stream and writes it to a byte array
	//
	protected byte[] writeAppearanceStream(XYRect userRect) throws Exception
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);

		// Get the object number of the annotation appearance stream

			PDFRef ref = appearanceRefs.getStreamRef();

		// Object header

			out.writeBytes(Integer.toString(ref.getNum()));
			out.write(' ');
			out.writeBytes(Integer.toString(ref.getGen()));
			out.writeBytes(" obj\n");

		// Begin appearance dict

			out.writeBytes("<<");
		
		// Type

			out.writeBytes("/Type/XObject");

		// Subtype

			out.writeBytes("/Subtype/Form");

		// Form type

			out.writeBytes("/FormType 1");

		// Identity matrix translated by the negated rect origin, with 4 digit precision

			out.writeBytes("/Matrix");
			out.write('[');
			out.writeBytes("1.0 0.0 0.0 1.0 ");
			// The form matrix translates by the negated rect origin; /BBox is written from the
			// same rect, so both must stay in the same user space.
			out.writeBytes(intToFloatString(-userRect.x,4,100));
			out.write(' ');
			out.writeBytes(intToFloatString(-userRect.y,4,100));
			out.write(']');

		// Begin resource dict

			out.writeBytes("/Resources");
			out.writeBytes("<<");

		// Resource list supplied by the annotation

			out.writeBytes(getResourceList());

		// Create an extended graphics state resource dict if the annotation has an opacity value that's not 100%

			if (opacity != 100)
			{
				out.writeBytes("/ExtGState");
				out.writeBytes("<<");

				// Resource /R0 sets the stroke alpha (/CA) and fill alpha (/ca), with no alpha shape, at 10 digit
				// precision

					out.writeBytes("/R0");
					out.writeBytes("<<");
					out.writeBytes("/CA "); out.writeBytes(intToFloatString(opacity,10,100));
					out.writeBytes("/ca "); out.writeBytes(intToFloatString(opacity,10,100));
					// /AIS false makes /CA and /ca act as opacity rather than shape.
					out.writeBytes("/AIS false");
					out.writeBytes("/Type/ExtGState");
					out.writeBytes(">>");
				out.writeBytes(">>");
			}

		// Close resource dict

			out.writeBytes(">>");

		// If this annotation has transparency, we need a transparency group

			if (opacity != 100)
			{
			    // The group goes with the /R0 state above, so the annotation is blended as one
			    // unit.
			    out.writeBytes("/Group<</S/Transparency>>");
			}

		// Bounding box

			writeRect(out,"/BBox",userRect);

		// Flate encode the appearance stream content

			out.writeBytes("/Filter/FlateDecode");

		// Create the appearance stream. Compress and encrypt it

			String streamContent = createAppearanceStream();

			// Each char is one byte of the stream content, so ISO-8859-1 keeps it unchanged.
			byte [] contentArray = streamContent.getBytes(StandardCharsets.ISO_8859_1);
			
			// Compression must come before encryption, since a reader decrypts and then inflates.
			// /Length below is taken from the final compressed and encrypted bytes.
			contentArray = PdfUtils.deflate(contentArray);
			
			if (xref.isEncrypted())
			{
				// Encryption uses the appearance stream's own object number and generation, not
				// those of the annotation.
				contentArray = xref.encryptData(contentArray,ref.getNum(),ref.getGen());
			}

		// Write the length, flate encoded stream object, then the stream and endstream

			out.writeBytes("/Length ");	out.writeBytes(Integer.toString(contentArray.length));
			out.writeBytes(">>");
			out.writeBytes("stream\n");
			// write() is used because writeBytes() keeps only the low byte of each char and is
			// meant for text, not binary data.
			out.write(contentArray);		// inserted raw, pre-flated, pre-encrypted object
			out.write('\n');
			out.writeBytes("endstream\n");

		// Close the appearance stream object with endobj and flush the streams

			out.writeBytes("endobj\n");
			out.flush();
			out.close();
			byteStream.flush();
			byteStream.close();

		// Return our object in a byte array

			return byteStream.toByteArray();
	}

	//
	// Returns a suitable resource dictionary for the appearance stream produced by createAppearanceStream()
	//
	protected String getResourceList()
	{
		return "/ProcSet[/PDF]";
	}

	//
	// Returns a string containing the PDF stream content commands needed to draw the annotation within the
	// specified appearance stream rect
	//
	protected String createAppearanceStream()
	{
		// Subclass responsibility

		return "";
	}

	//
	// Returns the offsets that move the points' minimum x and y to the specified start values
	//
	protected float[] calcTranslation(PointF[] devPoints, int xStart, int yStart)
	{
		// An empty array leaves both minimums at Float.MAX_VALUE, giving very large negative
		// offsets.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float[] offset = new float[2];		

		// Get the leftmost x and topmost y values in devPoints

			for (int i = 0, count = devPoints.length; i < count; i++)
			{
				if (devPoints[i].x < minX)
				{
					minX = devPoints[i].x;
				}
				if (devPoints[i].y < minY)
				{
					minY = devPoints[i].y;
				}
			}

		// Calculate the translation amounts

			offset[0] = xStart - minX;
			offset[1] = yStart - minY;

			return offset;
	}

	//
	// Translates the specified points by the specified amounts
	//
	protected void translatePoints(PointF[] points, float xOffset, float yOffset)
	{
		for (int i = 0, count = points.length; i < count; i++)
		{
			// The points are changed in place; callers that need the originals must copy them
			// first.
			points[i].x += xOffset;
			points[i].y += yOffset;
		}
	}

	//
	// A class holding the appearance stream PDF references of a markup annotation
	//
	protected class AppearanceRefs
	{
		// The default reference used by the /N name

			private PDFRef rootRef;

		// The appearance stream refs; the stream ref is always last

			private PDFRef[] refs;

		//
		// Constructor
		//
		AppearanceRefs()
		{

		}

		// Returns the number of appearance streams required

		int getNumRequired(int annotType)
		{
			if (refs != null)
			{
				return 0;
			}
			else if (subtype == 9)
			{
				return 3;
			}
			else
			{
				return 1;
			}
		}

		//
		// Returns our pdf refs, parsing them first if none are set
		//
		PDFRef[] getRefs()
		{
			if (refs == null)
			{
				parseStreamRef();
			}
			return refs;
		}

		//
		// Returns a ref to our default appearance stream
		//
		PDFRef getStreamRef()
		{
			if (refs == null)
			{
				return null;
			}
			else
			{
				// The stream ref is always the last entry; with one entry it is also the root ref.
				return refs[refs.length-1];
			}
		}

		//
		// Returns a ref to our default appearance root
		//
		PDFRef getRootRef()
		{
			return rootRef;
		}

		//
		// Returns the ref to our Redact RR form. Only Redact annots support this
		//
		PDFRef getRRFormRef()
		{
			// Needs at least two entries when refs is set.
			return refs == null ? null : refs[1];
		}

		//
		// Sets our default root appearance ref
		//
		void setRootRef(PDFRef ref)
		{
			rootRef = ref;
		}

		//
		// Sets our ref array, and the root ref to its first entry
		//
		void setRefs(PDFRef[] inRefs)
		{
			refs = inRefs;

			// The root ref always follows refs[0]; clearing refs also clears it.
			if (refs != null)
				rootRef = refs[0];
			else
				rootRef = null;
		}

		//
		// Returns true if the specified index points to our presentation stream ref
		//
		boolean isStreamRef(int index)
		{
			return refs == null ? false : (index == (refs.length-1));	// Stream is always last
		}

		//
		// Extracts our default /N entry from the appearance dictionary if it exists, and sets our root
		// reference to it
		//
		void parseRootRef(PDFDict dict)
		{
			Object obj;

			// Get the /AP value as a dict that presumably contains one or more nested form stream references, keyed by
			// state
			
				if ((obj = dict.lookup("/AP")) instanceof PDFDict)
				{
					PDFDict appearanceDict = (PDFDict)obj;

				// The /AP dict has a nested substate dict if there's an associated /AS name

					String appState;

					// As in parseAppearanceRef, a valid /AS with no matching /N entry leaves
					// rootRef unchanged.
					if (((obj = dict.lookup("/AS")) instanceof String) && ((String)obj).startsWith("/"))
                    {
                        appState = (String)obj;

                        // Lookup the presentation name in the nested dict that should contain a form ref keyed by that name

                        if (((obj = appearanceDict.lookup("/N")) instanceof PDFDict) && ((obj = ((PDFDict)obj).lookupNF(appState)) instanceof PDFRef))
                        {
							rootRef = (PDFRef)obj;
						}
					}

				// Return the primary presentation stream value
	
					else if ((obj = appearanceDict.lookupNF("/N")) instanceof PDFRef)
					{
						rootRef = (PDFRef)obj;
					}
			}
		}

		//
		// Follows the root ref through nested XObject form refs until it reaches a stream whose resources have no
		// /XObject dict, and stores that stream's ref as our only ref. Leaves the refs unset if a fetched object is
		// not a stream, has no resource dict, or its first XObject entry is not a ref
		//
		void parseStreamRef()
		{
			if (rootRef != null && refs == null)
			{		
				PDFRef streamRef = rootRef;
				PDFRef resultRef = null;
				HashSet<Long> visited = new HashSet<Long>();

				// Loop until we find a usable stream, or until we give up

					for (;;)
					{
						// Stop if this ref was already followed

						if (!visited.add(Long.valueOf(((long)streamRef.getNum() << 32) | (streamRef.getGen() & 0xffffffffL))))
						{
							break;
						}

						Object tempObj = xref.fetch(streamRef);

						PDFDict streamDict;

					// Get the stream dict if tempObj is indeed a stream, or bail if it isn't

						if (tempObj instanceof PDFStream)
						{
							streamDict = ((PDFStream)tempObj).getDict();
						}
						else
						{
							break;
						}

					// Get the resource dict if streamDict has one, or bail 

						Object streamRes;

						if ((streamRes = streamDict.lookup("/Resources")) instanceof PDFDict)
						{
							PDFDict resDict = (PDFDict)streamRes;
						
						// Get the external object dict if resDict has one

							Object streamXobj;

							if ((streamXobj = resDict.lookup("/XObject")) instanceof PDFDict)
							{
								PDFDict xobjDict = (PDFDict)streamXobj;

						// Get the ref of the enclosed PDFStream if xobjDict has one, or bail 

								Object streamObj;

								// Only the first entry of the /XObject dict is followed, and
								// elements() is called twice, so both calls must yield the same
								// first element. An empty /XObject dict ends the search with refs
								// still null.
								if (xobjDict.elements().hasMoreElements() && (streamObj = xobjDict.elements().nextElement()) instanceof PDFRef)
								{
									streamRef = (PDFRef)streamObj;							// Keep looking for a stream
								}

								// Bad ref

									else
									{
										break;
									}
							}
							else
							{
								// A stream with /Resources but no /XObject is the one kept; a
								// stream with no /Resources at all is rejected.
								resultRef = streamRef;
								break;													// No xobject dict, so stream is good
							}
						}

					// No resources

						else
						{
							break;
						}
					}

				// Create our ref array if a ref was found above

					if (resultRef != null)
					{
						// The result is a one-element array, so after this the stream ref is also
						// refs[0]. rootRef is not changed here.
						refs = new PDFRef[1];
						refs[0] = resultRef;
					}
			}
		}

		//
		// Removes all but the Redact annot RR Normal ref
		//
		void removeFormObjectRefs()
		{
			if (refs != null && refs.length > 1)
			{
				PDFRef[] tempRefs = new PDFRef[1];
				tempRefs[0] = refs[2];
				refs = tempRefs;
			}
		}
	}
}
