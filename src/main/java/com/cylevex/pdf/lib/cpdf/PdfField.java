/*
 * Models one node of a PDF interactive form field tree, parsed from a field dictionary and written
 * back out as a PDF object. createInstance picks the concrete class from /FT and calls
 * parseFieldDictionary, which recurses into /Kids, so one call builds a whole subtree with parent
 * links. A node given the form dictionary through parseFormDictionary becomes a root whose kids
 * are the /Fields entries. connectPageWidgets then attaches widget annotations registered with a
 * PdfForm. Inheritable attributes (type, flags, value, appearance, quadding) are resolved by
 * walking ancestors() from the node upward, while edits go through FieldValue, whose dirty flag
 * records changes since parsing.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFDocEncoding;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PdfField
{
	/**
	 * Values returned by parseFieldType; 0 means this node has no /FT of its own, so getType keeps
	 * searching up the ancestors.
	 */
	public static final int TYPE_UNINITIALIZED		= 0;
	public static final int TYPE_BUTTON				= 1;
	public static final int TYPE_TEXT				= 2;
	public static final int TYPE_CHOICE				= 3;
	public static final int TYPE_SIGNATURE			= 4;
	
	/**
	 * Bit masks tested against /Ff; 0 doubles as "no /Ff on this node", so getFlags treats an
	 * explicit /Ff of 0 as if the entry were absent and inherits. Some masks share a bit, so which
	 * meaning applies depends on the field type.
	 */
	public static final int FLAG_UNINITIALIZED		= 0;
	public static final int FLAG_READONLY 			= (1 << 0);
	public static final int FLAG_REQUIRED 			= (1 << 1);
	public static final int FLAG_NOEXPORT 			= (1 << 2);
	public static final int FLAG_MULTILINE			= (1 << 12);
	public static final int FLAG_PASSWORD 			= (1 << 13);
	public static final int FLAG_RADIOBUTTON		= (1 << 15);
	public static final int FLAG_PUSHBUTTON			= (1 << 16);
	public static final int FLAG_COMBO 				= (1 << 17);
	public static final int FLAG_EDIT 				= (1 << 18);	// combo box
	public static final int FLAG_SORT 				= (1 << 20);	// combo box
	public static final int FLAG_FILESELECT			= (1 << 20);	// text field
	public static final int FLAG_MULTISELECT		= (1 << 21);	// list box
	public static final int FLAG_DONOTSPELLCHECK	= (1 << 22);
	public static final int FLAG_DONOTSCROLL 		= (1 << 23);
	public static final int FLAG_COMB				= (1 << 24);	// text field
	public static final int FLAG_RADIOSINUNISON		= (1 << 25);		
	public static final int FLAG_RICHTEXT			= FLAG_DONOTSPELLCHECK;
	public static final int FLAG_COMMITONSELCHANGE	= FLAG_DONOTSCROLL;

	/**
	 * Results of parseFormatType; formatType starts at FORMAT_DEFAULT (0), and
	 * writeFieldDictionary emits /AA only when a different format was recognised.
	 */
	public static final int FORMAT_NONE				= -1;
	public static final int FORMAT_DEFAULT			=  0;
	public static final int FORMAT_NUMBER			=  1;
	public static final int FORMAT_PERCENT			=  2;
	public static final int FORMAT_DATE				=  3;
	public static final int FORMAT_TIME				=  4;
	public static final int FORMAT_ZIP				=  5;
	public static final int FORMAT_ZIP4				=  6;
	public static final int FORMAT_PHONE			=  7;
	public static final int FORMAT_SSN				=  8;

	/**
	 * Holds a field value as exactly one of a string, a string array or a name; every setter calls
	 * clearValue first, so at most one of isString, isArray and isName is true. dirty starts false
	 * in every constructor and is set only by the setters or setDirty.
	 */
	public class FieldValue
	{
		private String strValue;
		private String[] strArray;
		private ParseObject.ParseName apName;
		private boolean dirty;

		/**
		 * The string is copied; a null argument leaves all three kinds empty, so the value reports
		 * none of them.
		 */
		protected FieldValue(String strValue)
		{
			if (strValue != null) {
				this.strValue = new String(strValue);
			}
			dirty = false;
		}
		
		protected FieldValue(String[] strArray)
		{
			if (strArray != null) {
				this.strArray = new String[strArray.length];
				System.arraycopy(strArray, 0, this.strArray, 0, strArray.length);
			}
			dirty = false;
		}
		
		protected FieldValue(ParseObject.ParseName apName)
		{
			this.apName = apName;
			this.dirty = false;
		}
		
		public boolean isDirty()
		{
			return dirty;
		}
		
		public void setDirty(boolean dirty)
		{
			this.dirty = dirty; 
		}
		
		public boolean isString()
		{
			return strValue != null;
		}
		
		public boolean isArray()
		{
			return strArray != null;
		}
		
		public boolean isName()
		{
			return apName != null;
		}
		
		public String getString()
		{
			return strValue;
		}
		
		public String[] getArray()
		{
			return strArray;
		}
		
		public ParseObject.ParseName getName()
		{
			return apName;
		}
		
		/**
		 * Marks dirty when there was no previous string or it differs; setting the same string
		 * again leaves dirty as it was, so an earlier change is never cleared here. Example: "a"
		 * then "b" sets dirty; "a" then "a" does not.
		 */
		public void setString(String strValue)
		{
			if (this.strValue == null || this.strValue != null && !this.strValue.equals(strValue)) {
				this.dirty = true;
			}
			clearValue();
			this.strValue = strValue;
		}
		
		/**
		 * The old array is copied before clearValue wipes it, then compared by length and then
		 * element by element. Example: ["a","b"] replaced by ["a","c"] sets dirty at index 1;
		 * ["a"] replaced by ["a","b"] sets dirty on length. Old elements that are null are not
		 * compared, and replacing no array with a non-null one always sets dirty.
		 */
		public void setArray(String[] strArray)
		{
			String[] oldValues = null;
			if (this.strArray != null) {
				oldValues = new String[this.strArray.length];
				System.arraycopy(this.strArray, 0, oldValues, 0, this.strArray.length);
			}
			clearValue();
			this.strArray = strArray;
			if (oldValues != null) {
				if (this.strArray == null || oldValues.length != this.strArray.length) {
					this.dirty = true;
				}
				else {
					for (int i = 0; i < oldValues.length; i++) {
						if (oldValues[i] != null && !oldValues[i].equals(this.strArray[i])) {
							this.dirty = true;
							break;
						}
					}
				}
			}
			else if (strArray != null) {
				this.dirty = true;
			}
		}
		
		/**
		 * The old name is kept before clearing so the comparison uses ParseName.equals; a
		 * previously absent name always marks dirty.
		 */
		public void setName(ParseObject.ParseName apName)
		{
			ParseObject.ParseName apNameOld = this.apName;
			clearValue();
			this.apName = apName;
			if (apNameOld == null || apNameOld != null && !apNameOld.equals(this.apName)) {
				this.dirty = true;
			}
		}

		public void setName(String apName)
		{
			setName(new ParseObject.ParseName(apName));
		}
		
		/**
		 * Serialises the value as a PDF object: strings and array elements go through the
		 * encryption context when one is given, otherwise through PdfUtils.encodeText; names are
		 * written without it. An empty array is written as "[]", and a value holding none of the
		 * three kinds writes nothing.
		 */
		public void writePdf(DataOutput out, EncryptionContext ectx) throws IOException
		{
			if (isString()) {
				if (ectx != null) {
					ectx.writePdfString(strValue, out);
				} else {
					out.writeBytes(PdfUtils.encodeText(strValue, null, false));
				}
			} else if (isName()) {
				apName.writePdf(out, null);
			} else if (isArray()) {
				if (strArray.length > 0 && ectx != null) {
					PdfUtils.Separator sep = new PdfUtils.Separator(' ');
					out.writeBytes("[");
					for (String string : strArray) {
						out.writeBytes(sep.toString());
						ectx.writePdfString(string, out);
					}
					out.writeBytes("]");
				} else if (strArray.length > 0 ) {
					String[] strings = new String[strArray.length];
					int i = 0;
					for (String string : strArray) {
						strings[i++] = PdfUtils.encodeText(string, null, false);
					}
					out.writeBytes(PdfUtils.Separator.wrap("[", "]", strings, " "));
				} else {
					out.writeBytes("[]");
				}
			}
		}
		
		/**
		 * Copies the value into an XFA DOM node. For a radio button that is not merged with its
		 * widget, the name's text is parsed as an integer and written plus one (name "0" gives
		 * "1"), so it must be decimal or Integer.parseInt throws NumberFormatException. Other
		 * names are written as "0" or "1" depending on name.equals("/Off"). Array elements are
		 * appended as new <value> children without removing existing ones.
		 */
		public void updateXfaNode(Document document, Node node, PdfField field)
		{
			if (isString()) {
				node.setTextContent(getString());
			} else if (isName()) {
				ParseObject.ParseName name = getName();
				if (field.isRadioButton() && !field.isMerged()) {
					node.setTextContent(Integer.toString(Integer.parseInt(name.getString()) + 1));
				} else {	// otherwise field is a checkbox
					if (name.equals("/Off")) {
						node.setTextContent("0");
					} else {
						node.setTextContent("1");
					}					
				}
			} else if (isArray()) {
				if (getArray().length > 0 ) {
					for (String string : getArray()) {
						Element element = document.createElement("value");
						element.setTextContent(string);
						node.appendChild(element);
					}
				}
			}
		}

		/**
		 * Sets a single attribute; arrays are joined with spaces, and an empty array leaves the
		 * attribute untouched.
		 */
		public void updateXfaAttribute(Document document, Element element, String name, PdfField field)
		{
			if (isString()) {
				element.setAttribute(name, getString());
			} else if (isName()) {
				element.setAttribute(name, getName().getString());
			} else if (isArray()) {
				if (getArray().length > 0 ) {
					element.setAttribute(name, PdfUtils.Separator.wrap("", "", getArray(), " "));
				}
			}
		}
		
		/**
		 * Keeps the one-kind-only rule of FieldValue; every setter calls this before storing its
		 * new content.
		 */
		private void clearValue()
		{
			strValue = null;
			strArray = null;
			apName = null;
		}
	}
	
	/**
	 * Entry type of the kids map, holding either a child field or a widget annotation; an object
	 * of any other type leaves both null, so isField and isWidget both return false.
	 */
	public class FieldOrWidget
	{
		private PdfField field;
		private PdfWidgetAnnot widget;

		public FieldOrWidget(Object object)
		{
			if (object instanceof PdfField)
				this.field = (PdfField) object;
			else if (object instanceof PdfWidgetAnnot)
				this.widget = (PdfWidgetAnnot) object;
		}

		public boolean isField()
		{
			return field != null;
		}

		public boolean isWidget()
		{
			return widget != null;
		}

		public PdfField getField()
		{
			return field;
		}

		public PdfWidgetAnnot getWidget()
		{
			return widget;
		}
	}

	/**
	 * Bottom up iteration
	 */
	public class AncestorIterator implements Iterator<PdfField>, Iterable<PdfField>
	{
		/**
		 * Node returned by the next call to next(); the walk starts with the given node itself and
		 * ends after the node whose parent is null.
		 */
		private PdfField _next;

		public AncestorIterator(PdfField start)
		{
			_next = start;
		}

		@Override
		public boolean hasNext()
		{
			return (_next != null);
		}

		@Override
		public PdfField next()
		{
			PdfField p = _next;
			// Moves one level up through getParent.
			_next = (PdfField) p.getParent();
			return p;
		}

		@Override
		public void remove() { }

		@Override
		public Iterator<PdfField> iterator()
		{
			// Returns itself, so each instance can be traversed only once; ancestors() creates a
			// fresh one per call.
			return this;
		}
	}
	
	/**
	 * Base class for depth first iteration
	 */
	public static class DepthFirstIterator implements Iterator<PdfField>, Iterable<PdfField>
	{
		/**
		 * The whole traversal is collected eagerly in the constructor, so later changes to the
		 * tree are not seen by an existing iterator.
		 */
		private List<PdfField> _list = new ArrayList<PdfField>();
		private Iterator<PdfField> _iter;
		private FieldFilter _filter;

		/**
		 * Iterator can be given an optional PdfField.FieldFilter
		 */
		public interface FieldFilter
		{
			public boolean accept(PdfField field);
		}

		/**
		 * A null filter accepts every field.
		 */
		public DepthFirstIterator(PdfField root, FieldFilter f)
		{
			_filter = f;
			depthFirst(root, _list);
			_iter = _list.iterator();
		}

		@Override
		public boolean hasNext()
		{
			return _iter.hasNext();
		}

		@Override
		public PdfField next()
		{
			return _iter.next();
		}

		@Override
		public void remove() { }

		@Override
		public Iterator<PdfField> iterator()
		{
			return this;
		}

		/**
		 * Pre-order walk: a node is listed before its children, and children follow kids-map
		 * insertion order. The filter only decides whether a node is listed, so descendants of a
		 * rejected node are still visited. Widget entries are skipped.
		 */
		private void depthFirst(PdfField root, List<PdfField> list)
		{
			if (_filter == null || (_filter != null && _filter.accept(root))) { // assumes ACCEPT of field, not children
				list.add(root);
			}
			for (FieldOrWidget fw : root.kids()) {
				if (fw.isField()) {
					depthFirst(fw.getField(), list);
				}
			}
		}
	}

	public static class RequiredUnfilledIterator extends DepthFirstIterator
	{
		/**
		 * Selects required fields whose effective value, inherited /V or inherited /DV included,
		 * is null, then applies the optional extra filter fc.
		 */
		public RequiredUnfilledIterator(PdfField field, final FieldFilter fc)
		{
			super(field, new FieldFilter() {
				@Override
				public boolean accept(PdfField field)
				{
					return field.isRequired() && field.getValue() == null && (fc == null || fc.accept(field)); 
				}
			});
		}
	}

	/**
	 * Raw entries kept from parsing and written back verbatim by writeFieldDictionary.
	 */
	private class Passthru
	{
		private String parsedFieldType;
		private PDFRef parentRef;
		private PDFArray kidArray;
	}

	
	/**
	 * Indirect reference of this field's object; it is used for the object header in write, as the
	 * key for widget lookup and to build the encryption context.
	 */
	private PDFRef ref;
	private PDFDict fieldDictionary;
	private PdfField parent;
	/**
	 * Children keyed by the reference's string form; LinkedHashMap keeps parse order, and putting
	 * the same key again replaces the earlier entry.
	 */
	private Map<String, FieldOrWidget> kids;
	private Passthru passthru;
	private EncryptionContext ectx;
	/**
	 * Only this node's own /FT; getType resolves the inherited type.
	 */
	private int fieldType;
	private int formatType;
	/**
	 * True when the /AA calculate script is recognised by parseCalculation.
	 */
	private boolean calcAction;

	ParseObject.ParseDictionary aaDict;	// field-level actions (/AA)
	private DefaultAppearance defaultAppearance;
	private DefaultAppearance formDefaultAppearance;
	private ParseObject.ParseDictionary formResourceDictionary;
	/**
	 * -1 means no /Q on this node; getQuadding then inherits.
	 */
	private int quadding;
	private String partialName;
	private String alternateName;
	private String mappingName;
	private int fieldFlags;
	private FieldValue value;
	private FieldValue defaultValue;
	private Object[] optArray;
	private String[] optExport;
	private Integer maxLength;
	/**
	 * Boolean /comb entry on this node, checked by isCombField alongside the comb flag bit.
	 */
	private ParseObject.ParseBoolean combFlag;

	public static PdfField createInstance(PDFRef ref, PDFDict dict, PdfField parent)
	{
		// Maps /FT to a concrete class and then parses the dictionary, which recurses into child
		// fields. A dictionary without a string /FT yields TYPE_UNINITIALIZED, and the field later
		// inherits its type through getType.
		int fieldType = TYPE_UNINITIALIZED;
		Object pdfFieldType = null;
		PdfField field = null;
		
		if (dict != null) {
			pdfFieldType = dict.lookup("/FT");
			if (pdfFieldType instanceof String) {
				fieldType = parseFieldType((String) pdfFieldType);
			}
		}
		
		switch (fieldType) {
			case TYPE_TEXT:		field = new PdfField(ref, fieldType, parent);		break;
			case TYPE_BUTTON:	field = new PdfFieldBtn(ref, fieldType, parent);	break;
			case TYPE_CHOICE:	field = new PdfFieldCh(ref, fieldType, parent);		break;
			case TYPE_SIGNATURE:field = new PdfField(ref, fieldType, parent);		break;
			default:			field = new PdfField(ref, fieldType, parent);		break;
		}

		// store parsed FieldType as-is for pass-through in case we have no object modifications during write
		field.passthru.parsedFieldType = (String) pdfFieldType;
		field.parseFieldDictionary(dict);
		return field;
	}

	PdfField(PDFRef ref, int fieldType, PdfField parent)
	{
		this.ref = ref;
		this.fieldType = fieldType;
		// -1 marks quadding as unset so getQuadding can fall back to ancestors.
		this.quadding = -1;
		this.fieldFlags = FLAG_UNINITIALIZED;
		this.parent = parent;
		this.kids = new LinkedHashMap<String, FieldOrWidget>();
		this.passthru = new Passthru();
	}
	
	public PDFRef getRef()
	{
		return ref;
	}

	public int getType()
	{
		// Returns the type of the nearest node, starting with this one, that has its own /FT.
		for (PdfField field : ancestors()) {
			if (field.fieldType != TYPE_UNINITIALIZED) {
				return field.fieldType;
			}
		}
		return TYPE_UNINITIALIZED;
	}
	
	public int getFormatType()
	{
		return this.formatType;
	}

	public ParseObject.ParseDictionary getActions()
	{
		return this.aaDict;
	}

	public ParseObject.ParseDictionary getFormResources()
	{
		// Only nodes that received a form dictionary hold resources, so this normally resolves at
		// the root.
		for (PdfField field : ancestors()) {
			if (field.formResourceDictionary != null) {
				return field.formResourceDictionary;
			}
		}
		return null;
	}
		
	public DefaultAppearance getDefaultAppearance()
	{
		// The first pass looks only for a field-level /DA.
		for (PdfField field : ancestors()) {
			if (field.defaultAppearance != null) {
				return field.defaultAppearance;
			}
		}
		// With no /DA up the chain, the nearest form-level /DA up the chain is used, set only by
		// parseFormDictionary.
		for (PdfField field : ancestors()) {
			if (field.formDefaultAppearance != null) {
				return field.formDefaultAppearance;
			}
		}
		return null;
	}
		
	public int getQuadding()
	{
		// Nearest /Q wins; -1 when no node on the chain has one.
		for (PdfField field : ancestors()) {
			if (field.quadding != -1) {
				return field.quadding;
			}
		}
		return -1;
	}

	public String getPartialName()
	{
		return this.partialName;
	}

	public String getAlternateName()
	{
		return this.alternateName;
	}

	public String getMappingName()
	{
		return this.mappingName;
	}

	public int getFlags()
	{
		// The whole flag word comes from the nearest node with non-zero flags; words are not
		// combined. Example: parent /Ff 2 and child /Ff 4096 gives the child 4096, so isRequired
		// is false for the child.
		for (PdfField field : ancestors()) {
			if (field.fieldFlags != FLAG_UNINITIALIZED) {
				return field.fieldFlags;
			}
		}
		return FLAG_UNINITIALIZED;
	}

	public int getMaxLength()
	{
		// Reads only this node's /MaxLen, with no inheritance; 0 when absent.
		return (maxLength == null) ? 0 : maxLength;
	}

	public FieldValue getValue()
	{
		// The result may be an ancestor's FieldValue object, so changing it changes the value seen
		// by every node that inherits it. With no /V anywhere up the chain, the inherited /DV is
		// returned.
		for (PdfField field : ancestors()) {
			if (field.value != null) {
				return field.value;
			}
		}
		return getDefaultValue();
	}
	
	public void updateXfaNode(Document document, Node node)
	{
		// Uses only this node's own value; inherited values are not copied into the XFA node.
		if (this.value == null) {
			return;
		}
		this.value.updateXfaNode(document, node, this);
	}

	public void updateXfaAttribute(Document document, Element element, String name)
	{
		if (this.value == null) {
			return;
		}
		this.value.updateXfaAttribute(document, element, name, this);
	}

	public void setStringValue(String strValue)
	{
		// Dirty is judged against the effective value, which may be inherited; when that value is
		// not a string, getString returns null and any non-null string counts as a change. A null
		// string drops the local value so the inherited or default value applies again. Example:
		// parent value "a", child set to "b" creates a local value on the child and marks it
		// dirty; setting "a" creates one that stays clean.
		boolean dirty = false;
		FieldValue value = getValue();
		
		if (value != null && strValue != null && !strValue.equals(value.getString())) {
			dirty = true;
		}
		if (strValue == null) {
			this.value = null;
		}
		else if (this.value == null) {
			this.value = new FieldValue(strValue);
		}
		else {
			this.value.setString(strValue);			
		}
		if (dirty) {
			this.value.setDirty(true);
		}
	}

	public void setNameValue(ParseObject.ParseName apName)
	{
		// Dirty when a name appears or disappears, when the effective value is not a name, or when
		// the names differ; a null name drops the local value as in setStringValue.
		boolean dirty = false;
		FieldValue value = getValue();

		if ((apName == null && value != null ) || (apName != null && value == null)) {
			dirty = true;
		} else if (value != null && (!value.isName() || !value.getName().equals(apName))) {
			dirty = true;
		}
		if (apName == null) {
			this.value = null;
		}
		else if (this.value == null) {
			this.value = new FieldValue(apName);
		}
		else {
			this.value.setName(apName);			
		}
		if (dirty && this.value != null) {
			this.value.setDirty(true);
		}
	}

	public void setNameValue(String apName)
	{
		setNameValue(new ParseObject.ParseName(apName));
	}
	
	public void setArrayValue(String[] strArray)
	{
		// Arrays.deepEquals compares element by element, so ["a","b"] against ["a","b"] stays
		// clean. A null array does not drop the local value: with none it creates a FieldValue
		// holding no content, otherwise setArray clears the existing one.
		boolean dirty = false;
		FieldValue value = getValue();

		if ((strArray == null && value != null ) || (strArray != null && value == null)) {
			dirty = true;
		} else if (value != null && (!value.isArray() || !Arrays.deepEquals(strArray, value.getArray()))) {
			dirty = true;
		}
		
		if (this.value == null) {
			this.value = new FieldValue(strArray);
		}
		else {
			this.value.setArray(strArray);			
		}
		if (dirty) {
			this.value.setDirty(true);
		}
	}

	public FieldValue getDefaultValue()
	{
		// Inherited like /V: the nearest /DV from this node upward.
		for (PdfField field : ancestors()) {
			if (field.defaultValue != null) {
				return field.defaultValue;
			}
		}
		return null;
	}

	public Object[] getOptArray()
	{
		return optArray;
	}

	public String[] getOptExport()
	{
		return optExport;
	}

	public PdfField getParent()
	{
		return parent;
	}

	public Iterable<FieldOrWidget> kids()
	{
		// Live view of the map values, in insertion order.
		return kids.values();
	}

	/**
	 * Builds the dotted name by walking from this node upward and prepending each partial name. A
	 * trailing "[n]" index is stripped, and empty names and "#subform" are skipped. Example:
	 * "name[0]" under "form1[0]" under "#subform" gives "form1.name". Returns null when no node
	 * has a usable name.
	 */
	public String fullyQualifiedName()
	{
		// assumes root is #subform
		String partialName = null;
		String fullName = null;

		for (PdfField field : ancestors()) {
			partialName = field.getPartialName();
			if (partialName == null || partialName.length() <= 0) {
				continue;
			}
			Matcher m = Pattern.compile("(.+)\\[[0-9]+\\]$").matcher(partialName);
			if (m.matches()) {	// XFA may be a repeatable sub-form
				partialName = m.group(1);
			}
			if (fullName == null) {
				if (!partialName.equals("#subform")) {
					fullName = partialName;
				}
				continue;
			}
			if (!partialName.equals("#subform")) {
				fullName = partialName + "." + fullName;				
			}
		}		
		return fullName;
	}

	public boolean flagIsSet(int flagBit)
	{
		return (getFlags() & flagBit) != 0;
	}

	public boolean flagIsClear(int flagBit)
	{
		return (getFlags() & flagBit) == 0;
	}

	public boolean hasHighlight()
	{
		// False only for a button field with the push-button flag set; true for every other field.
		return getType() == TYPE_BUTTON && flagIsSet(FLAG_PUSHBUTTON) ? false : true;
	}

	public boolean hasDropDown()
	{
		return false;
	}

	public boolean isDirty()
	{
		// Looks only at this node's own value; an inherited value that was changed does not make
		// this node dirty.
		if (value != null && value.isDirty()) {
			return true;
		}
		return false;
	}

	public boolean isMerged()
	{
		// Merged means the field and its widget are one PDF object: the only kid is a widget with
		// the same reference as this field, which is how connectPageWidgets stores a widget found
		// under the field's own reference.
		boolean merged = false;
		
		if (kids.size() == 1) {
			FieldOrWidget child = kids().iterator().next();
			if (child != null && child.isWidget()) {
				PdfWidgetAnnot widget = child.getWidget();
				if (widget.getRef().equals(this.ref)) {
					merged = true;
				}
			}
		}
		return merged;
	}
	
	public boolean isReadOnly()
	{
		return flagIsSet(FLAG_READONLY);
	}

	public boolean isRequired()
	{
		return flagIsSet(FLAG_REQUIRED);
	}

	public boolean isMultiSelect()
	{
		return false;
	}

	public boolean isRadiosInUnison()
	{
		return false;
	}

	public boolean isPushButton()
	{
		return false;
	}

	public boolean isCheckBox()
	{
		return false;
	}

	public boolean isRadioButton()
	{
		return false;
	}

	public boolean isCombField()
	{
		// True with the comb bit in the inherited flags or with a set /comb boolean on this node.
		return flagIsSet(FLAG_COMB) || (combFlag != null && combFlag.isSet());
	}

	public boolean isCalculatedField()
	{
		return calcAction;
	}

	// ---------------------------------------------------------------------------------------------------

	private void parseFieldDictionary(PDFDict fieldDictionary)
	{
		// Reads this node's entries and then builds child fields from /Kids. It must run before
		// any write, since ectx and fieldDictionary are set here.
		Object obj = null;
		
		this.fieldDictionary = fieldDictionary;
		// Encryption context keyed to this object's number and generation; every string written by
		// this field goes through it.
		this.ectx = new EncryptionContext(this.fieldDictionary.getXRef(), this.ref.getNum(), this.ref.getGen());

		// lookupNF keeps /Parent as an unresolved reference so it can be written back as-is.
		if ((obj = fieldDictionary.lookupNF("/Parent")) instanceof PDFRef) {
			this.passthru.parentRef = (PDFRef) obj;
		}
		if ((obj = fieldDictionary.lookup("/T")) instanceof PDFString) { // The partial name 
			// /T is decoded from its byte form with decodeFieldName; /TU and /TM below are kept
			// exactly as returned by getString.
			this.partialName = decodeFieldName(((PDFString) obj).getString());
		}		
		if ((obj = fieldDictionary.lookup("/TU")) instanceof PDFString) { // Alternate field name 
			this.alternateName = ((PDFString) obj).getString();
		}
		if ((obj = fieldDictionary.lookup("/TM")) instanceof PDFString) { // Mapping Name 
			this.mappingName = ((PDFString) obj).getString();
		}
		if ((obj = fieldDictionary.lookup("/V")) != null) {		// Value (inheritable)
			// parseDictionaryValue handles only strings and names, so a /V of any other kind
			// leaves the value null.
			this.value = parseDictionaryValue(obj);
		}
		if ((obj = fieldDictionary.lookup("/DV")) != null) {	// Default Value (inheritable)
			this.defaultValue = parseDictionaryValue(obj);
		}
		if ((obj = fieldDictionary.lookup("/AA")) instanceof PDFDict) { // Additional Actions (keystroke processing)

			// The raw /AA dictionary is kept for writing, and its format and calculate scripts are
			// scanned to set formatType and calcAction.
			this.aaDict = (ParseObject.ParseDictionary) ParseObject.createObject(obj);
			String formatContent = parseFormatAction((PDFDict) obj);
			if (formatContent != null && formatContent.length() > 0) {
				this.formatType = parseFormatType(formatContent);
			}
			String calculateContent = parseCalculateAction((PDFDict) obj);
			if (calculateContent != null && calculateContent.length() > 0) {
				this.calcAction = parseCalculation(calculateContent);
			}
		}
		if ((obj = fieldDictionary.lookup("/Ff")) instanceof Integer) {
			this.fieldFlags = (Integer) obj;
		}
		if ((obj = fieldDictionary.lookup("/Opt")) instanceof PDFArray) {
			this.optArray = parseOptArray((PDFArray) obj);
			this.optExport = parseOptExport((PDFArray) obj);
		}
		if ((obj = fieldDictionary.lookup("/DA")) instanceof PDFString) {	// Default Appearance (simple text field)
			this.defaultAppearance = new DefaultAppearance();
			this.defaultAppearance.parse(((PDFString) obj).getString());
		}
		if ((obj = fieldDictionary.lookup("/Q")) instanceof Integer) {	// Quadding
			this.quadding = ((Integer) obj);
		}
		if ((obj = fieldDictionary.lookup("/MaxLen")) instanceof Integer) {	// simple text field
			// Copied into a new Integer; MaxLen is never inherited.
			this.maxLength = new Integer(((Integer) obj).intValue());
		}
		if ((obj = fieldDictionary.lookup("/comb")) instanceof Boolean) {	// simple text field comb flag
			this.combFlag = new ParseObject.ParseBoolean((Boolean) obj);
		}

		// lazily enumerate widgets, as needed (may not have encountered them all yet)
		// (this block allows merged widget fields and non-widget kids that have widget kids)
		if (kids != null && (obj = fieldDictionary.lookup("/Kids")) instanceof PDFArray) {
			PDFArray kidsArray = (PDFArray) obj;
			Object kidRef = null, kid = null;

			for (int i = 0; i < kidsArray.getLength(); i++) {
				if (!((kidRef = kidsArray.getNF(i)) instanceof PDFRef) || !((kid = kidsArray.get(i)) instanceof PDFDict)) {
					continue;
				}
				if (isAncestorRef((PDFRef) kidRef)) {
					continue;	// a field cannot be its own descendant
				}
				boolean isWidget = ((PDFDict) kid).lookup("/Subtype") instanceof String;
				boolean isField = ((PDFDict) kid).lookup("/FT") instanceof String;
				if (isWidget && !isField) {
					continue;	// plain widget annotations are connected later
				}
				// Recursion: the child parses its own /Kids before the next sibling is handled.
				PdfField newField = PdfField.createInstance((PDFRef) kidRef, (PDFDict) kid, this);
				kids.put(((PDFRef) kidRef).toString(), new FieldOrWidget(newField));
			}
			// store parsed Kids as-is for pass-through in case we have no object modifications during write
			this.passthru.kidArray = kidsArray;
		}
	}
		
	/**
	 * Parse dictionary for format of currently selected value or NULL if none
	 * 
	 * Important: this parsing assumes JavaScript content is accurate and complete!
	 * 
	 * @param dict
	 * @return NULL if no format string found or the actual format string
	 */
	public static String parseFormatAction(PDFDict dict)
	{
		String pdfString = null;
		Object obj = null;

		// Returns the /JS string of the /F (format) action, or null when /F is missing or not a
		// dictionary.
		if ((obj = dict.lookup("/F")) instanceof PDFDict) {
			// Returns null when /F has no /JS string.
			Object s = ((PDFDict) obj).lookup("/JS");	// required entry for F
			if (s instanceof PDFString) {
				pdfString = ((PDFString) s).getString();
			}
		}
		return pdfString;
	}

	public static String parseCalculateAction(PDFDict dict)
	{
		String pdfString = null;
		Object obj = null;

		// Returns the /JS string of the /C (calculate) action, or null when there is none.
		if ((obj = dict.lookup("/C")) instanceof PDFDict) {
			// needs to be an actual JS String object per spec!
			if ((obj = ((PDFDict) obj).lookup("/JS")) instanceof PDFString) {
				pdfString = ((PDFString) obj).getString();
			}
		}
		return pdfString;
	}
	
	/**
	 * For now, just looking at for type returned since that is all we care about
	 * 
	 * @param jsString
	 * @return one of the FORMAT_ constants
	 */
	public static int parseFormatType(String jsString)
	{
		// Checks substrings in a fixed order, and the first hit wins, so a script mentioning both
		// AFNumber and AFDate yields FORMAT_NUMBER. Otherwise the whole script must be exactly
		// "AFSpecial_Format(d);" with d from 0 to 3. Example: "AFSpecial_Format(2);" gives
		// FORMAT_PHONE, while the same call with extra text or whitespace gives FORMAT_DEFAULT.
		int formatType = FORMAT_DEFAULT;
	
		if (jsString.indexOf("AFNumber") != -1) {
			formatType = FORMAT_NUMBER;
		}
		else if (jsString.indexOf("AFPercent") != -1) {
			formatType = FORMAT_PERCENT;
		}
		else if (jsString.indexOf("AFDate") != -1) {
			formatType = FORMAT_DATE;
		}
		else if (jsString.indexOf("AFTime") != -1) {
			formatType = FORMAT_TIME;
		}
		else if (jsString.indexOf("AFPercent") != -1) {
			formatType = FORMAT_PERCENT;
		}
		else {
			String text = null;
			Matcher m = Pattern.compile("AFSpecial_Format\\(([0-3])\\);").matcher(jsString);
			if (m.matches()) {
				text = m.group(1);
			}
			if (text != null && text.length() > 0) {
				switch (text.charAt(0)) {
					case '0':
						formatType = FORMAT_ZIP;
						break;
					case '1':
						formatType = FORMAT_ZIP4;
						break;
					case '2':
						formatType = FORMAT_PHONE;
						break;
					case '3':
						formatType = FORMAT_SSN;
						break;
					default:
						formatType = FORMAT_DEFAULT;
						break;
				}
			}
		}
		return formatType;
	}
	
	public static boolean parseCalculation(String calcValue)
	{
		// matches() requires the whole script to fit, and "." does not cross line breaks by
		// default, so a script spread over several lines returns false.
		return Pattern.compile("AFSimple_Calculate\\(.*\\);").matcher(calcValue).matches();
	}
	
	FieldValue parseDictionaryValue(Object inValue)
	{
		FieldValue outValue = null;
		
		// Values looked up as raw Strings starting with '/' are taken as names, the same form
		// parseFieldType expects for /FT. Other raw strings are kept as given, and a PDFString
		// starting with '/' is also treated as a name. An empty PDFString becomes an empty string
		// value, and any other object type gives null.
		if (inValue instanceof String) {
			String str = (String) inValue;
			if (str.charAt(0) == '/') {
				outValue = new FieldValue(new ParseObject.ParseName(PdfUtils.decodeText(str)));
			} else {
				outValue = new FieldValue((String) inValue);
			}
		} else if (inValue instanceof PDFString) {
			String str = ((PDFString) inValue).getString();
			if (str.length() != 0 && str.charAt(0) == '/') {
				outValue = new FieldValue(new ParseObject.ParseName(PdfUtils.decodeText(str)));
			} else {
				outValue = new FieldValue(PdfUtils.decodeText(str));
			}
		}
		return outValue;
	}

	public byte[] write() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);
		
		// Frames the dictionary as an indirect object "num gen obj << ... >> endobj" using this
		// field's own reference.
		dout.writeBytes(String.format("%d %d obj\n", this.ref.getNum(), this.ref.getGen()));
		dout.writeBytes("<<");		// no '/Type' entry for fields          
		writeFieldDictionary(dout);
		dout.writeBytes(">>\n");
		dout.writeBytes("endobj\n");
		dout.flush();
		return out.toByteArray();
	}

	public void writeFieldDictionary(DataOutput out) throws Exception
	{
		// Writes only this node's own entries; inherited attributes stay on the ancestors. /FT,
		// /Parent and /Kids are copied from the parsed originals.
		if (this.passthru.parsedFieldType != null) {
			out.writeBytes(String.format("/FT %s ", this.passthru.parsedFieldType));
		}
		if (this.passthru.parentRef != null) {
			out.writeBytes(String.format("/Parent %s ", this.passthru.parentRef.toString()));
		}
		// /Kids is omitted when no child was recorded, even if the parsed array existed.
		if (this.passthru.kidArray != null && this.kids.size() > 0) {
			out.writeBytes(String.format("/Kids %s ", this.passthru.kidArray.toString()));
		}
		if (this.defaultAppearance != null) {
			out.writeBytes("/DA ");
			this.ectx.writePdfString(this.defaultAppearance.getParsedString(), out);
		}
		// Both unset (-1) and 0 are omitted, so /Q 0 is not written back.
		if (this.quadding != -1 && this.quadding != 0) {
			out.writeBytes(String.format("/Q %d ", this.quadding));
		}
		if (this.partialName != null && this.partialName.length() > 0) {
			out.writeBytes("/T ");
			this.ectx.writePdfString(this.partialName, out);
		}
		if (this.alternateName != null && this.alternateName.length() > 0) {
			out.writeBytes("/TU ");
			this.ectx.writePdfString(this.alternateName, out);
		}
		if (this.mappingName != null && this.mappingName.length() > 0) {
			out.writeBytes("/TM ");
			this.ectx.writePdfString(this.mappingName, out);
		}
		if (this.fieldFlags != 0) {
			out.writeBytes(String.format("/Ff %d ", this.fieldFlags));
		}
		if (this.value != null) {
			out.writeBytes("/V ");
			this.value.writePdf(out, this.ectx);
		}
		if (this.defaultValue != null) {
			out.writeBytes("/DV ");
			this.defaultValue.writePdf(out, this.ectx);
		}
		// /AA is written back only when a format other than the default was recognised from it.
		if (this.formatType != FORMAT_DEFAULT && this.aaDict != null) {
			out.writeBytes("/AA");
			this.aaDict.writePdf(out, null);
		}
		if (this.optArray != null && this.optArray.length > 0 ) {
			out.writeBytes("/Opt[");
			// The cast holds because optArray is filled by parseOptArray, which returns String[].
			writeFieldOptArray(out, (String[]) this.optArray, this.optExport);
			out.writeBytes("] ");
			// /I lists the selected option indexes and is written only when the value is an array.
			if (this.value != null && this.value.isArray()) {
				writeFieldOptIArray(out, (String[]) this.optArray, this.optExport);
			}
		}
		if (this.maxLength != null) {
			out.writeBytes("/MaxLen ");
			out.writeBytes(Integer.toString(this.maxLength.intValue()));
		}
		if (this.combFlag != null) {
			out.writeBytes("/comb ");
			this.combFlag.writePdf(out, this.ectx);
		}
	}
	
	protected void writeFieldOptArray(DataOutput out, String[] optArray, String[] optExport) throws Exception
	{
		// Each option is written as a single string, or as a bracketed [export display] pair when
		// a non-empty export string exists at the same index. Example: options ["One"] with
		// exports ["1"] write the pair for "1" and "One".
		for (int i = 0; i < optArray.length; i++) {
			boolean nonNull = (optExport != null && optExport.length > i && optExport[i] != null && optExport[i].length() > 0);
			if (nonNull) {
				out.writeBytes("[");
				this.ectx.writePdfString(optExport[i], out);
			}
			this.ectx.writePdfString(optArray[i], out);
			if (nonNull) {
				out.writeByte(']');
			}
		}
	}

	protected void writeFieldOptIArray(DataOutput out, String[] optArray, String[] optExport) throws Exception
	{
		// For each selected string the first equal option index is recorded, and selections
		// matching no option are dropped. Order follows the value, not the options: options
		// [A,B,C] with value [C,A] give /I [2 0]. Nothing is written when no selection matches.
		ArrayList<Integer> indexArray = new ArrayList<Integer>();
		for (String entry : this.value.getArray()) {
			for (int index = 0; index < optArray.length; index++) {
				if (optArray[index].equals(entry)) {
					indexArray.add(Integer.valueOf(index));
					break;
				}
			}
		}
		if (indexArray.size() > 0) {
			out.writeBytes("/I [");
			PdfUtils.Separator separator = new PdfUtils.Separator(' ');
			for (Integer index : indexArray) {
				out.writeBytes(separator + Integer.toString(index.intValue()));
			}
			out.writeBytes("]");
		}
	}

	void parseFormDictionary(PDFDict formDictionary)
	{
		Object obj = null, kidRef  = null, kid = null;
		
		// Each /Fields entry becomes a top-level child with this node as parent. Unlike /Kids
		// parsing, there is no ancestor check here.
		if ((obj = formDictionary.lookup("/Fields")) != null && obj instanceof PDFArray) {
			PDFArray kidsArray = (PDFArray) obj;
			for (int i = 0; i < kidsArray.getLength(); i++) {
				if (!((kidRef = kidsArray.getNF(i)) instanceof PDFRef) || !((kid = kidsArray.get(i)) instanceof PDFDict)) {
					continue;
				}
				PdfField field = PdfField.createInstance((PDFRef) kidRef, (PDFDict) kid, this);
				kids.put(((PDFRef) kidRef).toString(), new FieldOrWidget(field));
			}
		}
		if ((obj = formDictionary.lookup("/DA")) instanceof PDFString) {	// Default Appearance (simple text fields)
			// Used by getDefaultAppearance only when no field-level /DA exists on the chain.
			this.formDefaultAppearance = new DefaultAppearance();	// apparently forms can have this
			this.formDefaultAppearance.parse(((PDFString) obj).getString());
		}
		if ((obj = formDictionary.lookup("/DR")) instanceof PDFDict) {	// Default Resources
			// Wrapped as the form-wide resources returned by getFormResources.
			this.formResourceDictionary = new ParseObject.ParseDictionary(obj);
		}
	}

	/**
	 * Attach widgets for this field for the given page
	 * 
	 * Adds widgets as children, but does NOT disturb the /Kids entry in any way
	 * 
	 * @param form
	 * @return always false
	 */
	boolean connectPageWidgets(PdfForm form)
	{
		// A widget registered under this field's own reference is the merged case: it is stored as
		// the only kid key and the method returns true at once. Otherwise the call recurses into
		// child fields and ignores their results. Only a node without field kids scans its /Kids
		// for /Widget entries. The connected flag makes sure each registered widget is attached to
		// a single field, and every path except the merged one returns false.
		PdfForm.RegisteredWidget registeredWidget = form.lookupWidget(this.ref);
		boolean connected = false;
		
		if (registeredWidget != null && !registeredWidget.isConnected()) {
			kids.put(this.ref.toString(), new FieldOrWidget(registeredWidget.widget()));	// order doesn't matter!
			registeredWidget.widget().setField(this);
			registeredWidget.setConnected(true);
			return true;
		}
		for (FieldOrWidget fw : kids()) {
			if (fw.isField()) {
				fw.getField().connectPageWidgets(form);
				connected = true;
			}
		}	
		if (connected == false) {
			Object obj = null;
	
			if ((obj = fieldDictionary.lookup("/Kids")) instanceof PDFArray) {
				PDFArray kidsArray = (PDFArray) obj;
				Object kidRef  = null, kidDict = null, subtype = null;
					
				for (int i = 0; i < kidsArray.getLength(); i++) {
					if (!((kidRef = kidsArray.getNF(i)) instanceof PDFRef) || !((kidDict = kidsArray.get(i)) instanceof PDFDict)) {
						continue;
					}
					if ((subtype = ((PDFDict) kidDict).lookup("/Subtype")) != null && subtype instanceof String) {
						if (((String) subtype).equals("/Widget")) {
							registeredWidget = form.lookupWidget((PDFRef) kidRef);
							if (registeredWidget != null && !registeredWidget.isConnected()) {
								// Keyed by the widget's own reference, so a widget already in the
								// map is replaced rather than added twice.
								kids.put(registeredWidget.widget().getRef().toString(), new FieldOrWidget(registeredWidget.widget()));
								registeredWidget.widget().setField(this);
								registeredWidget.setConnected(true);
							}
						}
					}
				}
			}
		}
	
		return false;
	}
	
	String decodeFieldName(String value)
	{
		StringBuffer buf = new StringBuffer();

		// unicode value, so decode as such...
		if (value.startsWith("\u00FE\u00FF")) { // byte order mark for "FEFF" as unicode 16
			for (int i = 2; i < value.length() - 1; i += 2) { // 2-by 2 here	
				Character unicodeChar = (char) (((value.charAt(i) & 0xff) << 8) | (value.charAt(i+1) & 0xff));
				buf.append(unicodeChar.charValue());
			}
		}
		else {
			for (int i = 0; i < value.length(); i++) {
				buf.append((char) PDFDocEncoding.enc[value.charAt(i) & 0xff]);
			}
		}
		return buf.toString();
	}
	
	String[] parseOptArray(PDFArray pdfArray)
	{
		return optArrayToStrings(pdfArray);
	}

	String[] parseOptExport(PDFArray pdfArray)
	{
		// Returns an array parallel to /Opt: for entries that are arrays the first element is
		// taken as the export string, and other entries stay null. This is the index pairing
		// writeFieldOptArray relies on.
		String[] array = null;
		Object obj = null;

		if (pdfArray != null && pdfArray.getLength() != 0) {
			array = new String[pdfArray.getLength()];
			for (int i = 0; i < pdfArray.getLength(); i++) {
				if (!((obj = pdfArray.get(i)) instanceof PDFArray)) {
					continue;
				}
				array[i] = ((PDFString) ((PDFArray) obj).get(0)).getString();
			}
		}
		return array;
	}

	String[] optArrayToStrings(PDFArray pdfArray)
	{
		// Null or empty input gives null rather than an empty array, so getOptArray is null for an
		// empty /Opt.
		String[] array = null;

		if (pdfArray != null && pdfArray.getLength() != 0) {
			array = new String[pdfArray.getLength()];
			for (int i = 0; i < pdfArray.getLength(); i++) {
				array[i] = ((PDFString) pdfArray.get(i)).getString();
			}
		}
		return array;
	}
	
	private static int parseFieldType(String s)
	{
		// Prefix matching on the name text; an unrecognised /FT gives TYPE_UNINITIALIZED.
		if (s.startsWith("/Btn")) {
			return TYPE_BUTTON;
		}
		if (s.startsWith("/Tx")) {
			return TYPE_TEXT;
		}
		if (s.startsWith("/Ch")) {
			return TYPE_CHOICE;
		}
		if (s.startsWith("/Sig")) {
			return TYPE_SIGNATURE;
		}
		return TYPE_UNINITIALIZED;
	}
	
	Iterable<PdfField> ancestors()
	{
		// The walk includes this node first, followed by its parent chain up to the root.
		return new AncestorIterator(this);
	}

	private boolean isAncestorRef(PDFRef kidRef)
	{
		// Because ancestors() includes this node, a kid referencing the field itself is also
		// reported as an ancestor.
		for (PdfField field : ancestors()) {
			if (kidRef.equals(field.ref)) {
				return true;
			}
		}
		return false;
	}
}
