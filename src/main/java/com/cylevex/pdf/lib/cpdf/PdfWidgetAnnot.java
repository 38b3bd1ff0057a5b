/*
 * Represents a PDF widget annotation tied to a form field: the constructor parses the widget's own
 * /AP, /MK, /DA, /AS, /AA and /Parent entries, and setField then picks a renderer and an
 * appearance writer by field type. Text, font, size and leading lookups fall back from the
 * widget's /DA to the field's /DA to fixed defaults. On save, writeDictEntries emits the
 * dictionary. Appearance content goes one of two ways: a new form XObject is written through
 * writeSubObject at a ref counted by getNumAppearanceRefs and handed in by setAppearanceRefs, or
 * the existing /N stream is rewritten through getModifiedRefs and writeModifiedObject. Most
 * methods dereference field, so setField must run before them.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.blocker.CharObj;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseArray;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseDictionary;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseIndirect;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseInteger;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseName;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseStream;
import com.cylevex.pdf.lib.cpdf.PdfField.FieldValue;
import com.cylevex.pdf.lib.cpdf.WidgetRenderer.RenderAppearanceResult;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFString;
import com.cylevex.pdf.lib.pdf.XRef;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.TextObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;


public class PdfWidgetAnnot extends PdfAnnot 
{
	// widget annots use type 21, subtype 20
	
	XRef xref;
	/**
	 * Parsed /AP dictionary; left null when /AP is absent or has no normal entry, so code that
	 * finds it non-null can rely on getNormal() returning a value.
	 */
	Appearance appear;
	/**
	 * Original /AS value, set only when the lookup yields a String; written back when the field
	 * value is not a name.
	 */
	ParseName appearState;
	/**
	 * Object refs allocated by the caller for generated appearances; only element 0 is ever used.
	 */
	PDFRef[] appearanceRefs;
	WidgetRenderer renderer;
	AnnotAppearanceWriter appearanceWriter;
	DefaultAppearance defaultAppearance;
	PdfColor fillColor;
	/**
	 * The /MK /CA caption, or a default assigned in setField for radio buttons and checkboxes.
	 */
	String caption;
	/**
	 * The first non-Off key of the normal appearance, i.e. the name a button value must equal to
	 * count as selected.
	 */
	ParseName onState;
	PdfField field;
	int widgetType;
	/**
	 * Format type taken from the widget's own /AA; -1 means none, so getFormatType falls back to
	 * the field.
	 */
	int formatType;
	boolean calcAction;
	/**
	 * Kept so /AA can be written back, which happens only when formatType was set from it.
	 */
	ParseDictionary aaDict;
	/**
	 * Raw /Parent reference, kept unresolved so it can be written back as a reference.
	 */
	ParseIndirect widgetParent;
	
	
	

	protected PdfWidgetAnnot(int pageNum, PDFDict asDict, PDFRef asRef, int dfltFlags, int index, PdfAnnotList annots) throws Exception 
	{
		super(pageNum, asDict, asRef, dfltFlags, index, annots);
		type = 21;
		
		// xref must be set before parseWidgetEntries, because parseAppearanceOnState may fetch an
		// indirect /N through it; formatType is reset first so a format action in /AA can
		// overwrite it.
		xref = asDict.getXRef();
		formatType = -1;
		parseWidgetEntries(asDict);
	}
	
	
	// normally there will be a field is associated with this widget
	void setField(PdfField asField) {
		
		// if no field, widget not supported, must have field
		field = asField;
		// Text and choice fields share TextAppearanceWriter, which can point /AP at a generated
		// object; buttons and any other type use AnnotAppearanceWriter, which also writes /AS. A
		// null asField throws here.
		if (field.getType() == 1) {			// button
			renderer = new ButtonRenderer(this);
			appearanceWriter = new AnnotAppearanceWriter(this);
			
			// Only applied when /MK had no /CA: radio buttons (flag 32768) get "l", other
			// non-pushbuttons (flag 65536 clear) get "4", pushbuttons keep a null caption.
			if (caption == null) {
				if (field.flagIsSet(32768)) caption = "l";				// radio
				else if (field.flagIsClear(65536)) caption = "4";		// not a pushbutton
			}
		
		} else if (field.getType() == 2) {	// text
			renderer = new TextRenderer(this);
			appearanceWriter = new TextAppearanceWriter(this);
			
		} else if (field.getType() == 3) {	// choice
			renderer = new ChoiceRenderer(this);
			appearanceWriter = new TextAppearanceWriter(this);
			
		} else {
			renderer = new WidgetRenderer(this);
			appearanceWriter = new AnnotAppearanceWriter(this);
		}
	}
	
	
	// ********** DEVICE FUNCTIONS - HiResPage functions **************
	
	// test for widget support
	public boolean isSupported() {
		// Rejected when there is no field, when field flag 1 or annotation flag 2 is set, or when
		// field flag 1048576 or 8192 is set; of the rest, text and choice fields pass, buttons
		// pass only when flag 65536 is clear, and every other type fails.
		if (field == null) return false;
		if (field.flagIsSet(1) || (flags & 2) != 0) return false;
		if (field.flagIsSet(1048576) || field.flagIsSet(8192)) return false;
		
		if (field.getType() == 2 || field.getType() == 3) return true;
		
		if (field.getType() == 1 && field.flagIsClear(65536)) return true;
		return false;
	}
	
	
	public boolean isFormField() {
		
		return true;
	}

	public boolean isCalculatedField() {
		PdfField field = getField();
		
		// The field's answer takes precedence; the widget's own /AA calculate action is used only
		// when there is no field.
		if (field != null) {
			return field.isCalculatedField();
		}
		return calcAction;
	}
	
	public PdfField getField() {
		return field;
	}

	// unique values that identify this annot type and subtype
	protected int getSubtype(int listIndex) {
		return 20;
	}

	protected String getSubtypeName() {
		return "Widget";
	}
	
	public int getWidgetType() {
		return widgetType;
	}
	
	public int getFormatType() {
		// Precedence is the widget's /AA format, then the field's format, then 0 when no field is
		// set.
		if (formatType != -1) {
			return formatType;
		}
				
		if (field != null) {
			return field.getFormatType();
		}
		return 0;
	}
	
	public WidgetRenderer getRenderer() {
		return renderer;
	}
	 
	public Vector<XYRect> getDevRects() {
		Vector<XYRect> devRects = new Vector<XYRect>(1);
		devRects.addElement(getDevRect());
	
		return devRects;
	}
	
	public XYRect getUserRect() {
		// Returns a new XYRect built from userRect rather than the field itself.
		return new XYRect(userRect);	
	}
	
	public PdfColor getFillColor() {
		return fillColor;
	}
	 
	
	
	
	// ******* FORM FIELD FUNCTIONS ******
	
	protected PdfColor getTextColor() {
		
		// Lookup order is the widget /DA, then the field /DA, then black as PdfColor(0); field is
		// dereferenced whenever the widget gives no color.
		PdfColor color = null;
		
		if (defaultAppearance != null) {
			color = defaultAppearance.getTextColor();
		}
		if (color == null) {
			DefaultAppearance appear = field.getDefaultAppearance();
			if (appear != null) {
				color = appear.getTextColor();
			}
		}
		
		if (color != null) return color;
		
		// if all fails, return black
		return new PdfColor(0);
	}
	
	String getFontName() {

		// Same fallback chain as getTextColor, ending at the "Helv" resource name.
		String fontName = null;
		
		if (defaultAppearance != null) {
			fontName = defaultAppearance.getFontName();
		}
		if (fontName == null) {
			DefaultAppearance appear = field.getDefaultAppearance();
			if (appear != null) {
				fontName = appear.getFontName();
			}
		}
		
		if (fontName != null) return fontName;
		
		// if all fails, return default font
		return "Helv";
	}
	
	protected float getFontSize() {
		
		// A result of 0 means auto-size, which isAutoFontSizing and allowTextInput rely on.
		Float fontSize = null;
		
		if (defaultAppearance != null) {
			fontSize = defaultAppearance.getFontSize();
		}
		if (fontSize == null) {
			DefaultAppearance appear = field.getDefaultAppearance();
			if (appear != null) {
				fontSize = appear.getFontSize();
			}
		}
		
		if (fontSize != null) return fontSize;
		
		// if all fails, return 0 (auto-size)
		return 0.0f;
	}
	
	public boolean isAutoFontSizing() {
		return (getFontSize() == 0);
	}
	
	protected int getLeading() {
		
		// Leading is held in hundredths: createTextAppearance divides by 100, so 1450 becomes
		// "14.5 TL".
		Integer leading = null;
		
		if (defaultAppearance != null) {
			leading = defaultAppearance.getLeading();
		}
		if (leading == null) {
			DefaultAppearance appear = field.getDefaultAppearance();
			if (appear != null) {
				leading = appear.getLeading();
			}
		}
		
		if (leading != null) return leading;
		
		// if all fails, return 0
		return 0;
	}
	
	public boolean allowTextInput(String unicodes) {
		if (false == isSupported()) return false;
		// Auto-sized fields shrink text to fit, and empty input is a deletion, so neither needs a
		// fit check.
		if (isAutoFontSizing() || 0 == unicodes.length()) return true; // allow delete
		
		// The fit check only applies to text fields with flag 8388608 set; everything else accepts
		// any input.
		if (field.getType() != 2 || field.flagIsClear(8388608)) return true;

		// don't allow input that would no longer fit into the text rect,
		// starting from the last text line
     	int numObjs = renderObjs.size();
     	if (numObjs > 0) {
     		// The cast holds because setField gives every type-2 field a TextRenderer; only the
     		// last render object is checked, as new text is appended after it.
     		TextRenderer widget = (TextRenderer)renderer;
     		XYRect textRect = widget.getTextRect();
     		Object obj = renderObjs.elementAt(numObjs-1);
     		if (obj instanceof TextObj) {
     			TextObj tobj = (TextObj)obj;
     			
     			// Width of the input in the renderer's font, truncated to int, compared below
     			// against the text rect's width.
     			int charWidth = (int)widget.font.getTextWidth(unicodes);
     			
     			int trailingTabs = 0;
     			
	     		if (field.flagIsSet(4096)) {		// multiline
		
	     			int trailingSkip = 0;
	    			// offset and objOffset are the last rows covered by the text rect and by the
	    			// last text object.
	    			int offset = textRect.y + (textRect.height-1);
	    			int lineHeight = widget.getLineSpacing();
	    			int objOffset = tobj.userBBox.y + (tobj.userBBox.height-1);
	    			
	    			
	    			// Each full rect width of input wraps to one more line; e.g. width 100 and
	    			// charWidth 250 loop twice, giving trailingSkip of two line heights and a
	    			// remaining charWidth of 50.
	    			while (charWidth > textRect.width) {
	    				trailingSkip += lineHeight;
	    			    charWidth -= textRect.width;
	    			}

	    			// A trailing newline in the existing text means the input starts on a fresh
	    			// line, which costs one more line height.
	    			Vector charObjs = widget.getCharObjs();
	    			if (charObjs.size() > 0) {
	    				CharObj lastchar = (CharObj)charObjs.lastElement();
	    				if (lastchar.unicodeValue == '\n') {
	    					trailingTabs++;
	    					trailingSkip += lineHeight;
	    				}
	    			}

	    			// Rejected when the wrapped input would start at or below the rect's last row.
	    			if (objOffset+trailingSkip >= offset) return false;	// continues past textRect.height
	    				
	    			// Input landing on the last line may not add a newline, and must fit in the
	    			// width left on that line.
	    			if (objOffset+trailingSkip+lineHeight >= offset) {	// on the last line

	    				if (unicodes.indexOf('\n') != -1) return false;		// never allow newline on last line
	    					
	    				if (trailingTabs > 0) {	// already on a new line, charWidth continues past width
	    					if (charWidth > textRect.width) return false;
	    				} else {
	    					// Right edge of the last text object plus the input width must stay
	    					// left of the rect's right edge.
	    					if (tobj.userBBox.x+(tobj.userBBox.width-1) + charWidth >= textRect.x+(textRect.width-1)) return false;
	    				}
	    			}
	    				
	     		} else {
	     			// Single-line fields keep a 5-unit margin; e.g. rect x 0, width 200, text
	     			// ending at 150 and input 46 wide gives 150+46+5 = 201 ≥ 200, so the input is
	     			// rejected.
	     			if (tobj.userBBox.x+tobj.userBBox.width + charWidth + 5 >= textRect.x+textRect.width) return false;	// allow some leeway
	     		}
     		}
     	} else if (field.flagIsSet(4096)) {
     		// With no render objects the field is empty; a newline there needs room for two lines,
     		// so a 12-high font in a 24-high rect is rejected.
     		if (unicodes.indexOf('\n') != -1) {
	     		// empty field, adding a \n, check 2*font height
     			TextRenderer widget = (TextRenderer)renderer;
     			XYRect textRect = widget.getTextRect();
     			
     			if (widget.getFontHeight()*2 >= textRect.height) return false;
     		}
     	}
     	return true;
	}
	
	
	// implied text (widget output) may be used by the renderer (rendering for print)
	public String getDisplayText() {
		
		if (field.getType() == 1) {
			FieldValue value = field.getValue();
			
			// A button shows its caption only when selected: a name value that differs from
			// onState, an empty string value, a radio with caption "l" or a caption "8" all yield
			// null, and so does a missing caption or value.
			if (caption != null && value != null) { 
			
				// this determines checkbox or radio button selection
				if (value.isName() && (onState == null || false == value.getName().equals(onState.getName())) ) return null;
				if (value.isString() && value.getString().length() == 0) return null;

				// Chr(108), 0x6C is radio
				if ((field.isRadioButton() && caption.equals("l")) || caption.equals("8")) return null;
				// Reached for a selected checkbox, or for a string value that is not empty.
				return caption;
			}
			
		} else if (field.getType() == 2) {
			FieldValue value = field.getValue();
			
			if (value != null && value.isString()) {
				String fieldText = value.getString();
				if (field.flagIsSet(8192)) {		// password
					// The regex "." matches every character except line terminators, so each
					// character becomes '*' while line breaks stay.
					fieldText = fieldText.replaceAll(".", "*");
				}
				return fieldText;
			}
			
		} else if (field.getType() == 3) {
			if (field.hasDropDown()) {
				FieldValue value = field.getValue();
				if (value == null) return null;
			
				String fieldValue = null;
				if (value.isName()) {
					fieldValue = value.getName().getName();
				} else if (value.isString()) {
					fieldValue = value.getString();
				}
		
				if (fieldValue != null) {
					Object[] options = field.getOptArray();
					String[] exports = field.getOptExport();
					// Without options or exports, or with a null first export, the raw value is
					// shown instead of a display label.
					if (options == null || exports == null || exports[0] == null) return fieldValue;
					
					// find the matching display from the export array
					int i=0;
					// Finds the export index for the value; e.g. exports ["a","b"], options
					// ["Apple","Banana"] and value "b" give i = 1 and "Banana". With no match, i
					// ends at exports.length and the method returns null.
					for (Object exportValue : exports) {
						if (exportValue != null && ((String)exportValue).equals(fieldValue)) {
							break;
						}
						i++;
					}
					if (i < exports.length) {
						return (String)options[i];
					}
				}
			} else {
				// combine all string options, one per line
				Object[] options = field.getOptArray();
				if (options == null) return null;
				
				// List boxes show every String option joined by newlines, skipping non-String
				// options; ["x", an array, "y"] gives "x\ny", and no String options give an empty
				// string.
				int nTextValues = 0;
				String fieldText = new String();
				for (Object option : options) {
					if (option instanceof String) {
						if (nTextValues++ > 0) fieldText += "\n";
						fieldText += (String)option;
					}
				}
				return fieldText;
			}	
		}

		return null;
	}
	
	public ParseName getAppearanceText() {
	
		return onState;
	}
	
	// used to indicate how many additional refs we need to build from here
	public int getNumAppearanceRefs() {
		// Exactly one new object is needed when a text or choice field has no existing /AP but has
		// a string or dirty value; TextAppearanceWriter tests the same condition when pointing /AP
		// at appearanceRefs[0], and writeSubObject writes that object.
		if ((field.getType() == 2 || field.getType() == 3) && null == appear) {
			FieldValue value = field.getValue();
			if (value != null && (value.isString() || value.isDirty()) ) {
				return 1;
			}
		}
		return 0;
	}
	
	public void setAppearanceRefs(PDFRef[] asRefs) {
		// A null or empty array leaves any previously stored refs in place.
		if (asRefs == null || asRefs.length == 0) return;	// nothing for object
		appearanceRefs = asRefs;
	}
	
	
	public PDFRef[] getAppearanceRefs() {
		return appearanceRefs;
	}
	
	// writes a new form xobject for the appearance
	public byte[] writeSubObject(int index) throws Exception 	{
		
		// Always writes the object at appearanceRefs[0], whatever index is passed;
		// setAppearanceRefs must have supplied it.
		PDFRef ref = appearanceRefs[0];
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream( os );
		
		stream.writeBytes( String.format("%d %d obj\n", ref.getNum(), ref.getGen()) );
			
		stream.writeBytes( "<<" );
		stream.writeBytes( "/Type/XObject" );
		stream.writeBytes( "/Subtype/Form" );
		stream.writeBytes( "/FormType 1" );
		
		stream.writeBytes( "/Matrix" );		
		// The matrix turns the content by the /MK rotation and then shifts it by the rect's width
		// (90) or height (270 or -90), so the rotated content lands back inside the bbox.
		if (rotate == 90) {
			stream.writeBytes( "[0.0 1.0 -1.0 0.0 " );
			stream.writeBytes( intToFloatString(userRect.width, 4, 100) );
			stream.writeBytes( " 0.0]" );							
		} else if (rotate == 270 || rotate == -90) {
			stream.writeBytes( "[0.0 -1.0 1.0 0.0 0.0 " );
			
			stream.writeBytes( intToFloatString(userRect.height, 4, 100) );
			stream.writeBytes( "]" );							
		} else { // 0, normal
			stream.writeBytes( "[1.0 0.0 0.0 1.0 0.0 0.0]" );
		}
		
		// include resources
		stream.writeBytes( "/Resources " );
		ParseDictionary resourceDict =  new ParseDictionary(null);	

		// The font name comes from the field's /DA only, not the widget's; the font entry is added
		// only if the form resources contain that name.
		String fontName = "Helv";	// use default
		DefaultAppearance defaultAppearance = field.getDefaultAppearance();
		if (defaultAppearance != null) {
			fontName = defaultAppearance.getFontName();
		}	
		ParseIndirect fontRef = findFormFontResource(fontName);
		if (fontRef !=  null) {
			ParseDictionary fontDict =  new ParseDictionary(null);	
			fontDict.setValue( "/" + fontName, fontRef);
			
			resourceDict.setValue("/Font", fontDict);
		}
		
		ParseArray procset = (ParseArray)resourceDict.getValue("/ProcSet");
		if (procset == null) {
			ParseObject[] pdf = new ParseObject[] {new ParseName("/PDF"), new ParseName("/Text")};
			resourceDict.setValue("/ProcSet",  new ParseArray(pdf) );
		} else {
			if (false == nameArrayContains(procset, "Text")) {
				procset.addChild(null, new ParseName("/Text"));
			}
		}
		resourceDict.writePdf(stream, null);
				 
		// rotated bbox swaps width and height
		XYRect entry;
		// Quarter-turn rotations swap width and height so the bbox matches the rotated matrix
		// above.
		if ( (rotate == 90 || rotate == 270)  || (rotate == -90) ) {
			entry = new XYRect(0, 0, userRect.height, userRect.width);
		} else {
			entry = new XYRect(0, 0, userRect.width, userRect.height);
		}
		writeRect(stream, "/BBox", entry);
				 
		// include the stream
		stream.writeBytes( "/Filter/FlateDecode" );

		ByteArrayOutputStream contentStream = new ByteArrayOutputStream(); 
		DataOutputStream     contentWriter = new DataOutputStream(contentStream);
				
		renderer.renderAppearanceStream(contentWriter);
				
		// write the stream
		contentWriter.flush();
		contentWriter.close();
			
		byte[] objData = contentStream.toByteArray();
		if (objData == null) objData = new byte[0];
		// The content is compressed first and then encrypted with the object's own number and
		// generation, so /Length has to be computed from the final bytes before it is written.
		byte[] outBytes = PdfUtils.deflate(objData);
				
		if (xref.isEncrypted()) {
			outBytes = xref.encryptData(outBytes, ref.getNum(), ref.getGen());
		}
				
		stream.writeBytes("/Length ");
		stream.writeBytes(Integer.toString(outBytes.length));
		stream.writeBytes(">>\n");

		stream.writeBytes("stream\n");
		stream.write(outBytes);
		stream.write('\n');
		stream.writeBytes("endstream\n");
		
		stream.writeBytes( "endobj\n" );
		
		stream.flush();
		stream.close();
		os.flush();
		os.close();
		
		return os.toByteArray();
	
	}
	
	
	
	// the ref of the existing appearance stream referenced by /N, which gets replaced
	public PDFRef[] getModifiedRefs() {
		// The complement of getNumAppearanceRefs: when a text or choice field already has an /AP
		// and a string or dirty value, the existing /N object is rewritten in place rather than a
		// new one being added.
		PDFRef[] modiRefs = null;	// null if nothing is modified
		
		if (field.getType() == 2 || field.getType() == 3) {
			if (appear != null)  {
				FieldValue value = field.getValue();
				if (value != null && (value.isString() || value.isDirty())) {
					modiRefs = new PDFRef[1];
					
					Object o = appear.getNormal().getXpdfObj();
					if (o instanceof PDFDict) {
						PDFDict appearNDict = (PDFDict)o;
						
						// take the first ref in N dict, or the ref of N, if ref
						if (appearNDict.size() > 0) {
							// For /N << /Yes 12 0 R >> this takes 12 0 R, the first value in the
							// map's iteration order; an empty /N dictionary leaves a one-element
							// array holding null.
							modiRefs[0] = (PDFRef)appearNDict.values().iterator().next();
						}
					} else if (o instanceof PDFRef) {
						modiRefs[0] = (PDFRef)o;
					}
				}
			}
		}		
		return modiRefs;
	}
	
	public byte[] writeModifiedObject(int index) throws Exception 	{
		
		// Index 0 is the appearance stream reported by getModifiedRefs; any other index goes to
		// the superclass.
		if (index == 0) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream( os );

			replaceStreamAppearanceObject(stream);
			
			stream.flush();
			return os.toByteArray();			
		}
		return super.writeModifiedObject(index);
	}
	 	
	
	public void createRenderObjs() {
		
		if (! isSupported() ) return;		// don't fake a background fill for unsupported yet
		
		// Nothing is drawn when there is no visible border (zero width or invalid color), no valid
		// fill and no value; color and fillColor are non-null because parseWidgetEntries defaults
		// them.
		if (borderWidth == 0 || color.isValid() == false) {
			if (fillColor.isValid() == false) {
				if (field.getValue() == null) return;	// nothing to render
			}
		}
		super.createRenderObjs();
	}
	
	public Vector<RenderObj> createRenderObjs(XYRect clipRect, int resetPage, boolean base) {
	
		return (renderer.renderToObjects(clipRect, resetPage, base));
	}

	protected XYRect parseRect(PDFDict dict, String key) throws Exception {
		
		// Every rect parsed through this override is passed through makeScalarRect before it is
		// stored.
		XYRect parsedRect = super.parseRect(dict, key);
		
		return makeScalarRect(parsedRect);
	}
	
	
	
	protected void parseWidgetEntries(PDFDict widgetDict) {
		
		// PdfAnnot doesn't parse the Appearance dictionary
		Object obj;
		
		if ((obj = widgetDict.lookup("/AP")) instanceof PDFDict) 
		{
			appear = new Appearance((PDFDict)obj);
			// Discarding an /AP without a normal entry lets later code call appear.getNormal()
			// without a null check.
			if (appear.getNormal() == null) appear = null;
		}
		
		Object mkObj;
		if ((mkObj = widgetDict.lookup("/MK")) instanceof PDFDict) {
			
			PDFDict mkDict = (PDFDict)mkObj;
			Object colorObj;
			double red = 0.0, green = 0.0, blue = 0.0;
			
			if ((colorObj = mkDict.lookup("/BC")) instanceof PDFArray) {
				PDFArray colorArray = (PDFArray)colorObj;

				Object element;
				if ((element = colorArray.get(0)) instanceof Number) {
					red = ((Number) element).doubleValue();
				}
				if ((element = colorArray.get(1)) instanceof Number) {
					green = ((Number) element).doubleValue();
				}
				if ((element = colorArray.get(2)) instanceof Number) {
					blue = ((Number) element).doubleValue();
				}

				// One component is treated as gray and three as RGB; any other length leaves the
				// color as it was, and it is defaulted below if still null.
				int colorComponents = colorArray.getLength();
				if (colorComponents == 1) {
					color = new PdfColor(red, red, red);	// gray
				} else if (colorComponents == 3) {
					color = new PdfColor(red, green, blue);
				}
			}
			
			if ((colorObj = mkDict.lookup("/BG")) instanceof PDFArray) {
				PDFArray colorArray = (PDFArray)colorObj;

				Object element;
				if ((element = colorArray.get(0)) instanceof Number) {
					red = ((Number) element).doubleValue();
				}
				if ((element = colorArray.get(1)) instanceof Number) {
					green = ((Number) element).doubleValue();
				}
				if ((element = colorArray.get(2)) instanceof Number) {
					blue = ((Number) element).doubleValue();
				}

				int colorComponents = colorArray.getLength();
				if (colorComponents == 1) {
					fillColor = new PdfColor(red, red, red);	// gray
				} else if (colorComponents == 3) {
					fillColor = new PdfColor(red, green, blue);
				}
			}
			
			if ((obj = mkDict.lookup("/CA")) instanceof PDFString) {
				PDFString pstr = (PDFString)obj;
				caption = pstr.getString();
			}
			
			if ((obj = mkDict.lookup("/R")) instanceof Integer) {
				rotate = (Integer)obj;
			}
		}
			// MK can exist with no entries, default the colors
			if (color == null) color = new PdfColor(0);
			if (fillColor == null) fillColor = new PdfColor(0);
		
		if ((obj = widgetDict.lookup("/DA")) instanceof PDFString) {
			PDFString daStr = (PDFString)obj;
			String daString = daStr.getString();
			
			defaultAppearance = new DefaultAppearance();
			defaultAppearance.parse(daString);

		}
		if ((obj = widgetDict.lookup("/AS")) instanceof String) {
			appearState = new ParseName(obj);
		}
		
		if ((obj = widgetDict.lookup("/AA")) instanceof PDFDict) {	// additional actions
			
			// Converted into a ParseDictionary so writeDictEntries can write it back; the format
			// and calculate actions are read from the raw dictionary.
			aaDict = (ParseDictionary)ParseObject.createObject(obj);
			
			String  actionStr = PdfField.parseFormatAction((PDFDict)obj);
			if (actionStr != null && actionStr.length() > 0) {
				formatType = PdfField.parseFormatType(actionStr);
			}
			
			actionStr = PdfField.parseCalculateAction((PDFDict)obj);
			if (actionStr != null && actionStr.length() > 0) {
				calcAction = PdfField.parseCalculation(actionStr);
			}
		}
	
		
		// lookupNF returns the unresolved reference, which is what gets written back as /Parent.
		if ((obj = widgetDict.lookupNF("/Parent")) instanceof PDFRef) {
			widgetParent = new ParseIndirect( (PDFRef)obj);
		}
		
		// Must run after /AP has been parsed, since it reads appear.
		parseAppearanceOnState(widgetDict);
	}
	
	private void replaceStreamAppearanceObject(DataOutputStream stream) throws Exception {
		
		PDFRef objRef = null;
		Appearance annotAppearance = appear;		
	      
		// The target is the first value of a /N dictionary or /N itself when it is a reference,
		// matching what getModifiedRefs reported.
		Object apNdictObj = annotAppearance.getNormal().getXpdfObj();
		if (apNdictObj instanceof PDFDict) {
			PDFDict appearNDict = (PDFDict)apNdictObj;
				objRef = (PDFRef)appearNDict.values().iterator().next();
		} else if (apNdictObj instanceof PDFRef) {
			objRef = (PDFRef)apNdictObj;
		}
	         
		PDFDict appearDict = annotAppearance.getAppearanceDictionary();   
		// The existing stream is fetched so its dictionary entries are kept; only the data,
		// /Filter, /Length and resources are changed.
		Object appearXpdfObj = appearDict.getXRef().fetch(objRef);
	      
		ParseStream appearStream = (ParseStream)ParseObject.createObject(appearXpdfObj);
		
		ByteArrayOutputStream contentStream = new ByteArrayOutputStream(); 
		DataOutputStream      contentWriter = new DataOutputStream(contentStream);
			
		// The result carries the font resource name the renderer used, which decides the font
		// entry added below.
		RenderAppearanceResult result = renderer.renderAppearanceStream(contentWriter);
		
		// write the stream
		contentWriter.flush();
		contentWriter.close();
		byte[] objData = contentStream.toByteArray();
		if (objData == null) objData = new byte[0];
		byte[] outBytes = PdfUtils.deflate(objData);
		
		appearStream.setData(outBytes);
		
		ParseDictionary dict = appearStream.getDictionary();
		dict.setValue("/Filter", new ParseName("/FlateDecode"));
		dict.setValue("/Length", new ParseInteger(outBytes.length));
		
		ParseDictionary resourceDict = null;
		
		// A direct resources dictionary is edited in place; a referenced one is fetched, copied
		// and stored directly in the stream; a missing one is created empty.
		ParseObject resObj = dict.getValue("/Resources");
		
		if (resObj instanceof ParseDictionary ) {
			resourceDict = (ParseDictionary)resObj;
		} else if (resObj != null) { // is ref, fetch it
			Object pdfResourceObject = appearDict.getXRef().fetch((PDFRef)resObj.getXpdfObj());
			resourceDict = new ParseDictionary(pdfResourceObject);
			// The changes below go into a copy, so the stream takes the copy as its own resources.
			dict.setValue("/Resources", resourceDict);
		}
		
		if (null == resourceDict) {
			resourceDict = new ParseDictionary(null);
			dict.setValue("/Resources", resourceDict);
		}
		ParseDictionary fontDict;
			
		// When the font is found, any existing /Font entry is replaced by a dictionary holding
		// only this one font.
		ParseIndirect fontRef = findFormFontResource(result.fontName);
		if (fontRef !=  null) {
			fontDict =  new ParseDictionary(null);	
			fontDict.setValue("/" + result.fontName, fontRef);
			
			resourceDict.setValue("/Font", fontDict);
		}				
				
		ParseArray procset = (ParseArray)resourceDict.getValue("/ProcSet");
		if (procset == null) {
			ParseObject[] pdf = new ParseObject[] {new ParseName("/PDF"), new ParseName("/Text")};
			resourceDict.setValue("/ProcSet",  new ParseArray(pdf) );
		} else {
			if (false == nameArrayContains(procset, "Text")) {
				procset.addChild(null, new ParseName("/Text"));
			}
		}
			
		// The stream is written under its original object number and generation, with encryption
		// keyed to them, so it replaces the old object.
		EncryptionContext encrypt = new EncryptionContext(ectx.getXRef(), objRef.getNum(), objRef.getGen());
      	ParseIndirect iref = new ParseIndirect(objRef);
      
		iref.writePdfDefine(stream, encrypt, appearStream );
		
	}
	
	private boolean nameArrayContains(ParseArray names, String name) {
		boolean rFound = false;
		
		// Returns false for a null or empty array or name; every element is cast to ParseName and
		// compared by its getString() value.
		if (names != null && names.size() > 0 && name != null && name.length() > 0) {
			Iterator iter = names.iterator();
			while (iter.hasNext()) {
				String objName = ((ParseName)iter.next()).getString();
				if (objName.equals(name)) {
					rFound = true;
					break;
				}
			}
		}
			
		return rFound;
	}
	

	
	
	// looks up the named font in the form's default resources
	protected ParseIndirect findFormFontResource(String fontName) {
		
		ParseIndirect fontResource = null;
		
		ParseDictionary formResourcesDict = field.getFormResources();
		if (formResourcesDict != null)	{
			
		    	ParseDictionary fontResourcesDict = null;
	
		    	// /Font in the form resources may be a direct dictionary or a reference, which is
		    	// resolved through the resources dictionary's own xref.
		    	ParseObject fontsResourceObj = formResourcesDict.getValue("/Font");			// may be direct or indirect
		    	if (fontsResourceObj != null) {
				
		    		if ( fontsResourceObj instanceof ParseIndirect) {
		    				
		    			PDFRef fontResourceRef = (PDFRef)fontsResourceObj.getXpdfObj();
		    				
		    			XRef xref = ((PDFDict)formResourcesDict.getXpdfObj()).getXRef();
		    				Object fontsXpdfObj = xref.fetch(fontResourceRef);
		    				
		    				if (fontsXpdfObj != null && fontsXpdfObj instanceof PDFDict) {
		    					fontResourcesDict = new ParseDictionary(fontsXpdfObj);
		    				}
		    		} else if (fontsResourceObj instanceof ParseDictionary) {
		    			fontResourcesDict = (ParseDictionary)fontsResourceObj;
		    		}			
		    	}
		
		    	if ( fontResourcesDict != null) {
				// The entry for the font must be an indirect reference; the method returns null
				// when the resources, /Font or the named entry are missing.
				fontResource = (ParseIndirect)fontResourcesDict.getValue("/" + fontName);
		    	}
		}
		
		return fontResource;
	}
	
	
	protected void writeDictEntries(DataOutputStream stream) throws Exception {
		
		// Entries go out in a fixed order: base annotation entries, /BS, /AP and /AS, /MK, then
		// either the merged field dictionary or /DA, then /AA and /Parent.
		super.writeDictEntries(stream);
	
		writeBorderEntries(stream);

		if (appearanceWriter != null) {
			appearanceWriter.writeAnnotAppearance(stream);
		}
		
		stream.writeBytes("/MK <<");
		writeMKEntries(stream);
		stream.writeBytes(">> ");
	
		// If a field has only a single widget annotation 
		// associated with it, the contents of both entries may be combined into a single 
		// dictionary with entries from the widget annotation dictionary (Table 8.15) followed 
		// by entries from the field dictionary (Table 8.69).
		
		if (field != null && field.isMerged()) {
			// A merged field writes its entries into this dictionary; otherwise the widget writes
			// its own /DA.
			field.writeFieldDictionary(stream);
		} else {
					
			// /DA	(/Helv 14 Tf 0 0 1 rg)	
			if (defaultAppearance != null) {
				stream.writeBytes("/DA");
				// /DA is rebuilt from the resolved color, leading, font resource and size rather
				// than copied from the original string.
				String textB4 = createTextAppearance();
				ectx.writePdfString(textB4, stream);
			}
		}
	
		// /AA is written back only when the widget's own /AA supplied a format action.
		if (formatType != -1 && aaDict != null)
		  {
		    stream.writeBytes("/AA");
		    aaDict.writePdf(stream, ectx);
		  }
	
		// /Parent is written only when the field is not merged; field is dereferenced here
		// whenever a parent exists.
		if (widgetParent != null && !field.isMerged()) {
			stream.writeBytes("/Parent ");
			widgetParent.writePdf(stream, null);
		}

	
	}
	
	
	private void writeBorderEntries(DataOutputStream stream) throws Exception {
		// include BS key only for non-default border style or width
		// default is "S" (solid) and width = 1
		
		if (borderWidth != 1 || borderStyle != 1)
		{
			// Each key is written only when it differs from its default: /W when width is not 1,
			// /S when style is not 1 (solid).
			stream.writeBytes("/BS<<");
			if (borderWidth != 1) {
				stream.writeBytes("/W ");
				stream.writeBytes(fltToNumberString(borderWidth, 3));
			}
			if (borderStyle != 1) {
				stream.writeBytes("/S");
				stream.writeBytes(getBorderStyleName());
			}
			stream.writeBytes(">>");
		}
	}
	
	private String getBorderStyleName() {
		
		// Style codes map 2 to dashed, 3 to beveled, 4 to inset and 5 to underline; anything else
		// is written as solid.
		if (borderStyle == 3) return "/B";
		if (borderStyle == 4) return "/I";
		if (borderStyle == 5) return "/U";
		if (borderStyle == 2) return "/D";
	
		return "/S";
	}
	
	// /DA(/Helv 14 Tf 0 0 1 rg)
	private String createTextAppearance()	{
		
		// Produces the color operator, then an optional "TL" leading operator, then "/name size
		// Tf"; e.g. leading 1200 adds " 12.0 TL".
		StringBuffer buffer = new StringBuffer();
		buffer.append(PdfUtils.formatColorOp(getTextColor(), false));
	
		int leading = getLeading();
		if (leading != 0) {
			buffer.append(' ');
			buffer.append(leading/(float)100);
			buffer.append(" TL");
		}
		
		buffer.append(" /");
		// The name is the renderer's font resource name, not getFontName, so /DA matches the font
		// the renderer draws with.
		buffer.append(renderer.getFontRsrcName());
	
		buffer.append(' ');
		
		buffer.append(fltToNumberString(getFontSize(), 2));
		buffer.append(" Tf");
		
		return buffer.toString();
	}
	
	private String createAppearanceStream() {
		return "";
	}
	
	
	private void writeMKEntries(DataOutputStream stream) throws IOException {

		// /BC and /BG are written only for valid colors, and /CA goes through the encryption
		// context because it is a string.
		if (color.isValid()) {
			stream.writeBytes(String.format("/BC %s", color.toPDFString()));
		}
		if (fillColor.isValid()) stream.writeBytes(String.format("/BG %s ", fillColor.toPDFString()));
			
		if (caption != null && caption.length() > 0) {
			stream.writeBytes("/CA");
			ectx.writePdfString(caption, stream);
		}
				
		// only write if R != 0
		if (rotate != 0) {
			// The rotation is written only when it is non-zero.
			stream.writeBytes(String.format("/R %d ", rotate));
		}
	}
	
	
	// the on state is the first key of the normal appearance that is not Off
	protected void parseAppearanceOnState(PDFDict widgetDict) {
		
		// Without a parsed /AP there is no on state, and buttons then never count as selected in
		// getDisplayText.
		if (appear == null) return;
		
		ParseObject avalue = appear.getNormal();
		
		// When the normal entry is already a ParseDictionary its keys are compared to "Off"
		// without a slash; the raw /N path below compares them to "/Off".
		if (avalue instanceof ParseDictionary) {
			
			Iterator keys = ((ParseDictionary)avalue).keys().iterator();
			
			while (keys.hasNext()) {
				String key = (String)keys.next();
				// The first key that is not Off wins in the map's iteration order; for /N << /Off
				// … /Yes … >> the on state is Yes.
				if (key.equals("Off")) continue;	// skip over /Off
				
				onState = new ParseName(key);
				return;
			}
				
		
		} else {
			PDFDict maDict = null;
			Object apObj;
			
			if ( (apObj = widgetDict.lookup("/AP")) instanceof PDFDict)  {
				
				PDFDict apDict = (PDFDict)apObj;
				
				// /N may be a direct dictionary or a reference, which is resolved through xref.
				Object expandDict = apDict.lookup("/N");
				if (expandDict instanceof PDFDict) {
					maDict = (PDFDict)expandDict;
		        } else if (expandDict instanceof PDFRef)  {
		        	PDFRef maRef = (PDFRef)expandDict;
		        	maDict = (PDFDict)xref.fetch(maRef);
		        }
	
				if (maDict != null) {
					Iterator keys = maDict.keySet().iterator();
				
			    	for ( ; keys.hasNext(); ) {
						String key = (String)keys.next();
						if (key.equals("/Off")) continue;
							
						onState = new ParseName(key);
						return;
				    }
		
				}
			}
		}
	}

	private class TextAppearanceWriter extends AnnotAppearanceWriter {
		
		TextAppearanceWriter(PdfWidgetAnnot annot) {
			super(annot);
		}
		
		void writeAnnotAppearance(DataOutputStream stream) throws Exception {
			
			// without an existing appearance, point /N to the generated appearance object
			if (widget.appear != null) {
				stream.writeBytes("/AP");
				widget.appear.writePdf(stream, widget.getEctx());
			} else {
				// Under the same condition as getNumAppearanceRefs, /AP is written with /N
				// pointing at the generated appearance object; otherwise no /AP is written. This
				// writer never writes /AS.
				FieldValue value = field.getValue();
				if (value != null && (value.isString() || value.isDirty()) && widget.appear == null)
				{
					stream.writeBytes("/AP");
	
					new VartextAppearance(appearanceRefs[0]).writePdf(stream, widget.getEctx());	// only one object
				}
			}
		}
		
		private class VartextAppearance extends Appearance {
					
			/**
			 * The appearance has no backing dictionary, only a normal entry that refers indirectly
			 * to the generated object.
			 */
			VartextAppearance(PDFRef nref) {
				super(null);
				normal = new ParseIndirect(nref);
			}
		}
	}
	
	private class AnnotAppearanceWriter {

		PdfWidgetAnnot widget;
		
		AnnotAppearanceWriter(PdfWidgetAnnot annot) {
			widget = annot;
		}
		
		// called during write of pdf
		void writeAnnotAppearance(DataOutputStream stream) throws Exception {
		
			// The existing /AP is copied unchanged; only /AS reflects the current value.
			if (widget.appear != null) {
				stream.writeBytes("/AP");
				widget.appear.writePdf(stream, widget.getEctx());
			} 

			// For a name value, /AS is that name when it equals onState and /Off otherwise, e.g.
			// value /Yes with onState /Yes gives /AS /Yes and value /No gives /AS /Off; other
			// values fall back to the original /AS if there was one.
			FieldValue value = widget.field.getValue();
			if (value != null && value.isName())
			{
				stream.writeBytes("/AS ");
			    ParseName name = value.getName();
			    if (name.equals( widget.getAppearanceText() )) {
			    	name.writePdf(stream, null);
			    } else {
			    	ParseName offName = new ParseName("/Off");
			    	offName.writePdf(stream, null);
			    }
		    } else if (widget.appearState != null) {
		    	stream.writeBytes("/AS ");
		    	widget.appearState.writePdf(stream, null);
		    }
		}
	}
}
