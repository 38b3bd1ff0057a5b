/*
 * Holds a document's AcroForm: the field tree under a synthetic root PdfField, the widget
 * annotations registered by pages, and any XFA packet. Pages register widgets by reference, then
 * finishPageRegistration lets each field claim its widgets through lookupWidget. For saving,
 * getXfaObjRef must run before the write methods, because the datasets reference it may allocate
 * is patched into the XFA array by updateXfaDictionary. writeFormDictionary or writeDocCatalog
 * then serializes the AcroForm as its own object or inside the catalog, dropping XFA when the
 * field names do not all match the XFA template.
 */
package com.cylevex.pdf.lib.cpdf;

import android.os.Build;

import com.cylevex.pdf.lib.cpdf.ParseObject.ParseArray;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseDictionary;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseIndirect;
import com.cylevex.pdf.lib.cpdf.ParseObject.ParseString;
import com.cylevex.pdf.lib.cpdf.PdfField.DepthFirstIterator;
import com.cylevex.pdf.lib.cpdf.PdfField.DepthFirstIterator.FieldFilter;
import com.cylevex.pdf.lib.cpdf.PdfField.FieldOrWidget;
import com.cylevex.pdf.lib.cpdf.PdfField.RequiredUnfilledIterator;
import com.cylevex.pdf.lib.pdf.AnnotObjWriter.AllocRefCallback;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfForm {

	/**
	 * Set by checkFieldHierarchy; false means omitXfa drops the XFA entry when writing.
	 */
	private boolean matchedHierarchy;
	private XfaForm xfaForm;
	private EncryptionContext ectx;
	private PDFDict acroForm;
	private PDFRef acroFormRef;
	private PDFRef xfaRef;
	private ParseObject.ParseDictionary acroFormDict;
	/**
	 * Non-null only after getXfaObjRef had to allocate a reference for a missing datasets packet.
	 */
	private PDFRef freshDatasetsRef;
	
	private PdfField rootField;
	private Map<String, RegisteredWidget> widgetLookup;

	/**
	 * Returns null unless the dictionary has a nonempty /Fields array. The hierarchy check runs
	 * only with an XFA form; otherwise matchedHierarchy stays false, which omitXfa ignores because
	 * it also requires XFA.
	 */
	public static PdfForm createInstance(PDFDict acroform) {
		if (acroform != null) {
			Object fields = acroform.lookup("/Fields");
			if (fields instanceof PDFArray && ((PDFArray)fields).getLength() > 0) {
				PdfForm form = new PdfForm(acroform);
				form.rootField = new PdfField(null, 0, null);
				form.rootField.parseFormDictionary(acroform);
				if (form.rootField != null && form.xfaForm != null) {
					form.checkFieldHierarchy();
				}
				return form;
			}
		}
		return null;
	}

	public PdfForm(PDFDict acroForm) {
		this.acroForm = acroForm;
		// A PDFRef stored under the key AcroFormRef marks an indirect AcroForm; it is removed from
		// the dictionary and supplies the encryption context for the rewritten object.
		acroFormRef = (PDFRef) acroForm.lookupNF("AcroFormRef");
		if (acroFormRef != null) {
			this.acroForm.remove("AcroFormRef");
			ectx = new EncryptionContext(this.acroForm.getXRef(), acroFormRef.getNum(), acroFormRef.getGen());
		}
		acroFormDict = (ParseDictionary) ParseObject.createObject(acroForm);
		Object xfaRef = acroForm.lookupNF("/XFA");
		if (xfaRef instanceof PDFRef) {
			this.xfaRef = (PDFRef)xfaRef;
		}
		// XFA is parsed only on FROYO or later and only when /XFA is an array or a stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Object xfaObj = acroForm.lookup("/XFA");
			if (xfaObj instanceof PDFArray || xfaObj instanceof PDFStream) {
				xfaForm = new XfaForm(this, xfaObj);
			}
		}
	}

	/**
	 * The synthetic root is always filtered out; a null filter accepts every other field.
	 */
	public Iterable<PdfField> depthIterator(final FieldFilter filter) {
		FieldFilter combined = new FieldFilter() {
			public boolean accept(PdfField f) {
				return f != rootField && (filter == null || filter.accept(f));
			}
		};
		return new DepthFirstIterator(rootField, combined);
	}
	
	public Iterable<PdfField> requiredUnfilledFields() {
		FieldFilter filter = new FieldFilter() {
			public boolean accept(PdfField f) {
				return f != rootField;
			}
		};
		return new RequiredUnfilledIterator(rootField, filter);
	}

	/**
	 * The map is created on first use, and a later registration of the same reference string
	 * replaces the earlier one.
	 */
	public void registerWidget(PDFRef ref, PdfWidgetAnnot widget) {
		if (widgetLookup == null) {
			widgetLookup = new HashMap<String,RegisteredWidget>();
		}
		widgetLookup.put(ref.toString(), new RegisteredWidget(widget));
	}
	
	/**
	 * Call after every page's widgets are registered; only the root's direct kids are visited, and
	 * each is asked to connect its widgets.
	 */
	public void finishPageRegistration() {
		for (FieldOrWidget acc : rootField.kids()) {
			acc.getField().connectPageWidgets(this);
		}
	}

	/**
	 * A widget already marked connected is reported as absent, so it is not handed out again.
	 */
	RegisteredWidget lookupWidget(PDFRef ref) {
		if (null == widgetLookup)
			return null;
		RegisteredWidget rw = widgetLookup.get(ref.toString());
		if (null != rw && rw.isConnected())
			rw = null;
		return rw;
	}
	
	/**
	 * Resets freshDatasetsRef on each call. With XFA but no datasets packet, a new reference is
	 * allocated and remembered for updateXfaDictionary; without XFA the result is null.
	 */
	public PDFRef getXfaObjRef(AllocRefCallback refCallback) {
		freshDatasetsRef = null;
		PDFRef ref = null;
		if (xfaForm != null) {
			ref = xfaForm.getPacketRef("datasets");
			if (ref == null) {
				ref = refCallback.allocRef();
				freshDatasetsRef = ref;
			}
		}
		return ref;
	}

	/**
	 * Any exception from the XFA writer or the streams gives null instead of data; without XFA an
	 * empty array is returned.
	 */
	public byte[] writeXfaObj(PDFRef ref, List<PdfField> offsets)
			throws Exception {
		byte[] data = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			if (xfaForm != null) {
				xfaForm.write(dos, depthIterator(null), offsets, ref);
			}
			data = bos.toByteArray();
		} catch (Exception e) {
		}
		return data;
	}

	public boolean isIndirect() {
		return acroFormRef != null;
	}

	public boolean hasXfa() {
		return xfaForm != null;
	}

	public boolean omitXfa() {
		return rootField != null && hasXfa() && !matchedHierarchy;
	}

	public boolean isXfaIndirect() {
		return xfaRef != null;
	}

	public boolean needsRewrite() {
		// The AcroForm dictionary has to be rewritten if the XFA header and
		// footer are renamed or if the XFA packet is left out.
		return hasXfa() && !isXfaIndirect() && isIndirect() &&
			(xfaForm.getRenameHeaderFooter() || omitXfa());
	}

	public PDFDict getAcroFormDict() {
		return this.acroForm;
	}
	
	public PDFRef getRef() {
		return acroFormRef;
	}

	/**
	 * The XFA entry in the parsed copy is removed or rewritten, then the dictionary is written
	 * under its own reference with the constructor's encryption context.
	 */
	public byte[] writeFormDictionary() throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		if (omitXfa()) {
			acroFormDict.removeValue("/XFA");
		} else {
			updateXfaDictionary();
		}
		ParseIndirect dicHandle = new ParseIndirect(acroFormRef);
		dicHandle.writePdfDefine(dos, ectx, acroFormDict);
		dos.flush();
		return bos.toByteArray();
	}
	
	public byte[] writeDocCatalog(PDFRef ref) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		// We have to read and parse the document catalog, supply it 
		// with a "fixed up" AcroForm dictionary, and re-write it.
		ParseDictionary dict = (ParseDictionary)ParseObject.createObject(
				(PDFDict)acroForm.getXRef().fetch(ref));

		if (omitXfa()) {
			acroFormDict.removeValue("/XFA");
		} else {
			updateXfaDictionary();
		}
		dict.setValue("/AcroForm", acroFormDict);

		// Write the catalog as an object
		EncryptionContext ctx = new EncryptionContext(acroForm.getXRef(), 
														ref.getNum(), 
														ref.getGen());
		// Unlike writeFormDictionary, this uses an encryption context built from the catalog's own
		// reference.
		ParseIndirect dicHandle = new ParseIndirect (ref);
		dicHandle.writePdfDefine(dos, ctx, dict);
		dos.flush();
		return bos.toByteArray();
	}

	/**
	 * Renames the preamble and postamble strings, points the entry after "datasets" at a freshly
	 * allocated reference, and deletes the "form" name together with the entry after it. /XFA must
	 * be an array in which each name is followed by its packet reference.
	 */
	private void updateXfaDictionary() {
		ParseArray xfaArray = (ParseArray) acroFormDict.getValue("/XFA");
		int formStart = -1;
		int i = 0; 
		for (ParseObject o : xfaArray) {
			if (o instanceof ParseString) {
				ParseString s = (ParseString) o;
				if (s.equals("preamble")) {
					s.setString("xdp:xdp");
				} else if (s.equals("postamble")) {
					s.setString("</xdp:xdp>");
				} else if (s.equals("form")) {
					formStart = i;
				} else if (s.equals("datasets")) {
					if (freshDatasetsRef != null) {
						ParseIndirect dsIndir = (ParseIndirect)xfaArray.get(i+1);
						dsIndir.set(freshDatasetsRef.getNum(), freshDatasetsRef.getGen());
					}
				}
			}
			i += 1;
		}
		if (formStart != -1) {
			// Removing twice at the same index takes the name and then the entry that shifted into
			// its place.
			xfaArray.remove(formStart);
			xfaArray.remove(formStart);
		}
	}
	
	/**
	 * Each remaining name must appear among the XFA names, or its last segment without an index
	 * must appear among the XFA basenames; a single miss leaves matchedHierarchy false.
	 */
	private void checkFieldHierarchy() {
		matchedHierarchy = false;
		List<String> names = new ArrayList<String>();
		for (PdfField field : new DepthFirstIterator(rootField, null)) {
			// Fields of type 0 and push buttons are not compared.
			if (field.getType() != 0 && !field.isPushButton())
				names.add(field.fullyQualifiedName());
		}
		// The first collected name, if any, is discarded.
		if (!names.isEmpty())
			names.remove(0);
		Set<String> basenames = new HashSet<String>();
		Set<String> xfanames = new HashSet<String>();
		xfaForm.makeXfaNames(xfanames, basenames);
		for (String name : names) {
			if (!xfanames.contains(name) && !basenames.contains(extractBasename(name)))
				return; // bail; not all were matched  
		}
		matchedHierarchy = true;
	}

	/**
	 * Takes the last dot-separated segment and strips a trailing bracketed index:
	 * "form1.sub.item[2]" gives "item", and "total" stays "total".
	 */
	private static String extractBasename(String name) {
		String after_dot = null;
		String base_n;
		String [] parts = name.split("\\.");
		if (parts.length > 1)
			after_dot = parts[parts.length-1];
		else
			after_dot = name;

		String re = "(.+)\\[[0-9]+\\]$";
		Pattern p = Pattern.compile(re);
		Matcher m = p.matcher(after_dot);
		if (m.matches())
			base_n = m.group(1); // brackets are repetition qualifier
		else
			base_n = after_dot; // it's not an array
		return base_n;
	}

	/**
	 * Pairs a registered widget with the connected flag that lookupWidget checks.
	 */
	class RegisteredWidget {
		private PdfWidgetAnnot widget;
		private boolean connected;

		RegisteredWidget(PdfWidgetAnnot wa) {
			widget = wa;
		}
		boolean isConnected() {
			return connected;
		}
		void setConnected(boolean c) {
			connected = c;
		}
		PdfWidgetAnnot widget() {
			return widget;
		}
	}
}
