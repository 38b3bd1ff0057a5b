/*
 * Builds an incremental update for an already parsed PDF. Changed annotations, page objects,
 * annotation arrays, form fields, an XFA object, the form or catalog dictionary and the document
 * info are serialized into an in-memory DataWriter. Each object gets an xref entry whose offset
 * counts the original file size first. writePDF drives the pass, sorts the entries, appends a
 * classic xref table, an xref stream or both for hybrid files, then startxref and %%EOF, and
 * writes the buffer to the given file. New object numbers come from the xref's next free number
 * plus the count of new entries already recorded, and updateXRefTable must follow a successful
 * writePDF to push the results back into the in-memory XRef.
 */
package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.cpdf.BaseFont;
import com.cylevex.pdf.lib.cpdf.PdfAnnot;
import com.cylevex.pdf.lib.cpdf.PdfAnnotList;
import com.cylevex.pdf.lib.cpdf.PdfField;
import com.cylevex.pdf.lib.cpdf.PdfForm;
import com.cylevex.pdf.lib.cpdf.PdfTextAnnot;
import com.cylevex.pdf.lib.cpdf.PdfUtils;
import com.cylevex.pdf.lib.cpdf.PdfWidgetAnnot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.Deflater;

/**
 * Writes an annotated PDF to a file.
 */
public class AnnotObjWriter
{
  private static byte [] BOM_BE = {(byte)0xFE, (byte)0xFF};

  private CpdfRender pdfRender;
  private PDFDoc doc;
  private PdfAnnotList annotList;
  /**
   * Buffer for every byte of the update; its current length plus the original file size gives the
   * offset of the next object written.
   */
  private DataWriter dw;
  /**
   * Offset of the xref section that the final startxref points to; kept so updateXRefTable can
   * record it.
   */
  private int xrefStart;
  private String appVersion;
  /**
   * Entries gathered during one writePDF; created there and released by updateXRefTable.
   */
  private XRefEntryList xrefEntries;

  public AnnotObjWriter(CpdfRender pdfRender, String appVersion)
  {
    this.pdfRender = pdfRender;
    this.appVersion = appVersion;
    annotList = pdfRender.getAnnotList();
    doc = pdfRender.doc;
  }

	/**
	 * Runs one update pass, touching only pages that report modified annotations. On success
	 * tmpFile holds just the buffered update bytes; on any exception the finally block deletes the
	 * partly written file. When removingAnnotations is true the in-memory page's annotation
	 * reference is updated too, and sticky-note appearances are not reset.
	 */
	public void writePDF(File tmpFile, boolean removingAnnotations) throws Exception
  {
    boolean completed = false;
		FileOutputStream fos = null;
		PDFRef ref;
		XRef xref = doc.getXRef();
		List<PdfField> widgetFields = new ArrayList<PdfField>();

		try {
			dw = new DataWriter();
			Vector<PDFRef> modifiedAnnots = new Vector<PDFRef>();
			// The threshold is the first unused object number; every entry at or above it counts
			// as a new object, which drives later number allocation and /Size.
			xrefEntries = new XRefEntryList(xref.getNextFreeRef().getNum());

			int numPages = doc.getNumPages();

			for (int idx = 1; idx <= numPages; idx++) {
				if (annotList.hasModifiedAnnots(idx)) {
					modifiedAnnots.removeAllElements();
					int nonDeletedAnnots = 0;
					Vector annotList = this.annotList.getAnnotObjs(idx, false);

					for (int idx1 = 0, len = annotList.size(); idx1 < len; idx1++) {
						PdfAnnot annot = (PdfAnnot)annotList.elementAt(idx1);

						if (!annot.isDeleted()) {
							nonDeletedAnnots++;

							// Dirty annotations are rewritten, and widgets also queue their field
							// for the XFA pass. A clean annotation without a ref has never been
							// written, so writeAnnot gives it a new number.
							if (annot.isDirty()) {
								writeAnnot(annot, modifiedAnnots, xref, xrefEntries);
								if (annot instanceof PdfWidgetAnnot)
									widgetFields.add(((PdfWidgetAnnot)annot).getField());
							}
							else if (annot.getRef() == null) {
								writeAnnot(annot, modifiedAnnots, xref, xrefEntries);
							}
						}
					}

					Page page = doc.getCatalog().getPage(idx);
					// With no annotations left, the page is rewritten without any /Annots entry.
					if (nonDeletedAnnots == 0) {
						writePageObject(page, null, xrefEntries);
						if (removingAnnotations)
							page.setAnnotsRef(null);
					}
					else if (this.requiresArrayUpdate(page, annotList, nonDeletedAnnots)) {
						PDFRef annotsRef = null;
						Object obj = page.getAnnotsNF();

						// An indirect /Annots array keeps its number and is rewritten in place. A
						// direct one needs a new object number and a rewritten page that points at
						// it.
						if (obj instanceof PDFRef) {
							annotsRef = (PDFRef)obj;
						}
						else {
							// Next unused number, e.g. next free 120 with 3 new entries already
							// recorded gives 123. writePageObject adds only the page's existing
							// number, so 123 is still unused when writeAnnotsArray records it.
							annotsRef = xref.getRef(xref.getNextFreeRef().getNum() + xrefEntries.getNumNewObjects());
							writePageObject(page, annotsRef, xrefEntries);
							if (removingAnnotations )
								page.setAnnotsRef(annotsRef);

						}
						writeAnnotsArray(annotsRef, annotList, xrefEntries);
					}
				}
			}
			PdfForm form = pdfRender.getForm();
			if (form != null) {
				ref = null;

				// find dirty fields
				class DirtyChecker implements PdfField.DepthFirstIterator.FieldFilter
				{
					public boolean accept(PdfField field)
					{
						return field.isDirty() && !(field.isMerged());
					}
				};

				for (PdfField field : form.depthIterator(new DirtyChecker())) {
					ref = field.getRef();
					// Fields keep their existing object numbers; the offset is cast to int, so it
					// is exact only while the result fits in an int.
					xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, ref.getNum(), ref.getGen(), (int)doc.getFileSize() + dw.getLength()));
					dw.writeBytes(field.write());
					widgetFields.add(field);

				}

				// write XFA object if present
				PDFRef allocXfaObjRef = form.getXfaObjRef(new AllocRefCallback(){
					public PDFRef allocRef(){
						return xref.getRef(xref.getNextFreeRef().getNum() + xrefEntries.getNumNewObjects());
					}});
				if(allocXfaObjRef != null){
					// The XFA data is regenerated only when some widget or field was written in
					// this pass.
					if (widgetFields.size() > 0) {
						byte [] xfaObj = form.writeXfaObj(allocXfaObjRef, widgetFields);

						if (xfaObj != null) {
							// With omitXfa the XFA object itself is not written, but the form or
							// catalog may still be rewritten below.
							if (!form.omitXfa()) {
								xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, allocXfaObjRef.getNum(), allocXfaObjRef.getGen(), (int)doc.getFileSize() + dw.getLength()));
								dw.writeBytes(xfaObj);
							}

							if (form.needsRewrite()) {
								// An indirect AcroForm dictionary is rewritten at its own number.
								// Otherwise, unless the XFA entry is indirect, the catalog holding
								// the form is rewritten.
								if (form.isIndirect()) { // write AcroForm object
									ref = form.getRef();
									xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, ref.getNum(), ref.getGen(), (int)doc.getFileSize() + dw.getLength()));
									dw.writeBytes(form.writeFormDictionary());
								}
								else if (!form.isXfaIndirect()) { // write Doc Catalog object
									ref = xref.getRoot();
									xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, ref.getNum(), ref.getGen(), (int)doc.getFileSize() + dw.getLength()));
									dw.writeBytes(form.writeDocCatalog(ref));
								}
							}
						}
					}
				}
			}

			PDFRef infoRef = null;
			Object obj = xref.getDocInfoNF();
			// Only an indirect info dictionary is rewritten; with a direct one infoRef stays null
			// and the new trailer has no /Info.
			if (obj instanceof PDFRef) {
				infoRef = (PDFRef)obj;
				writeDocInfo(infoRef, xrefEntries);
			}

			// The section ranges built later require entries in ascending object-number order.
			sortXRefEntries(xrefEntries);

			int docStart = (int)doc.getFileSize();
			int objStart = docStart;

			// Hybrid layout: the xref stream comes first, then a classic table with its own
			// startxref and %%EOF. A second update follows, whose empty table's trailer carries
			// /XRefStm to the stream and /Prev to the table, and the final startxref points at
			// that empty table.
			if (xref.isXRefHybird()) {
				// The stream object sits right after the written objects, so its offset is the
				// original size plus the buffer length at this point.
				objStart += dw.getLength();
				writeXRefStream(xref, infoRef, objStart, xrefEntries);

				xrefStart = (int)doc.getFileSize() + dw.getLength();
				writeXRefTable(xref, infoRef, xrefEntries);

				writeEOF(xrefStart);
				int xrefTableOffset = (int)doc.getFileSize() + dw.getLength();
				writeXRefHybridUpdate(xref, infoRef, objStart, xrefStart);

				xrefStart = xrefTableOffset;
			}
			else if (xref.isXRefStream()) {
				xrefStart = (int)doc.getFileSize() + dw.getLength();
				writeXRefStream(xref, infoRef, xrefStart, xrefEntries);
			}
			else {
				xrefStart = (int)doc.getFileSize() + dw.getLength();
				writeXRefTable(xref, infoRef, xrefEntries);
			}

			writeEOF(xrefStart);

			// Only the buffered update bytes go to tmpFile; nothing from the original file is
			// copied here.
			fos = new FileOutputStream(tmpFile);
			dw.commit(fos);

      // clean up sticky note resources
      if (!removingAnnotations) {
        PdfTextAnnot.resetStickyNoteAppearances();
      }

      completed = true;
		}
    finally {
			// Close errors are swallowed so that deletion of an incomplete file still runs.
			if (null != fos) {
				try {
					fos.close();
					fos = null;
				}
				catch (Throwable t) {
				}
			}
      
      if (!completed) {
        //something bad happened
        tmpFile.delete();
      }

		}
	}

  /**
   * Call once after a successful writePDF. It records the update's startxref as the last xref
   * position and registers each new offset, so a later pass chains /Prev and locates the objects.
   * It releases the entry list, so a second call without another writePDF has no list to read.
   */
  public void updateXRefTable()
  {
    XRef xref = doc.getXRef();
    xref.setLastXRefPos(xrefStart);
    CerXRefEntry entry = null;

    for (int idx = 0, len = xrefEntries.size(); idx < len; idx++) {
			entry = (CerXRefEntry)xrefEntries.elementAt(idx);
			xref.setRefEntry(entry.num, entry.gen, entry.offset);
		}

    xrefEntries.clear();
    xrefEntries = null;
  }

	/**
	 * Writes one annotation and everything it owns. Missing numbers are taken in order from next:
	 * first the annotation itself if it has none, then its appearance streams, then its fonts. For
	 * example, with next 50 a new annotation with two appearances gets 50 and appearances 51 and
	 * 52. next is computed once, so all numbers are handed out before any entry added here raises
	 * the new-object count.
	 */
	private void writeAnnot(PdfAnnot annot, Vector modifiedAnnots, XRef xref, XRefEntryList xrefEntries) throws Exception
  {
    PDFRef annotRef = annot.getRef();
    int next = xref.getNextFreeRef().getNum() + xrefEntries.getNumNewObjects();

    if (annotRef == null) {
			annotRef = xref.getRef(next++);
      annot.setRef(annotRef, xref);
    }
    
    int numAppRefs = annot.getNumAppearanceRefs();
    if (numAppRefs > 0) {
			PDFRef [] appRefs = new PDFRef[numAppRefs];

			for (int idx = 0; idx < numAppRefs; idx++) {
        appRefs[idx] = xref.getRef(next++);
      }

      annot.setAppearanceRefs(appRefs);
    }

    int numFontRefs = annot.getNumFontRefs();
    if (numFontRefs > 0) {
			PDFRef [] fontRefs = new PDFRef[numFontRefs];

			for (int idx = 0; idx < numFontRefs; idx++) {
        fontRefs[idx] = xref.getRef(next++);
      }

      annot.setFontRefs(fontRefs);
    }

		// pos is the original file size; each entry adds the current buffer length to it.
		int pos = (int)doc.getFileSize();

		modifiedAnnots.addElement(annotRef);
		xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, annotRef.getNum(), annotRef.getGen(), pos + dw.getLength()));
		dw.writeBytes(annot.write());

    PDFRef [] appRefs = annot.getAppearanceRefs();
    if (appRefs != null) {
			for (int idx = 0, len = appRefs.length; idx < len; idx++) {
				xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, appRefs[idx].getNum(), appRefs[idx].getGen(), pos + dw.getLength()));
				dw.writeBytes(annot.writeSubObject(idx));
			}
    }

		ArrayList fonts = annot.getFonts();
    if (fonts != null) {
			BaseFont font = null;

			for (int i = 0, l = fonts.size(); i < l; i++) {
				font = (BaseFont)fonts.get(i);
				// Only dirty fonts are written, and they are marked clean so a later annotation
				// listing the same font object does not write it again in this pass.
				if (font.isDirty()) {
					for (int idx = 0, len = font.getNumRefs(); idx < len; idx++) {
						xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, font.getRef(idx).getNum(), font.getRef(idx).getGen(), pos + dw.getLength()));
						dw.writeBytes(font.renderToBytes(idx));
					}
					font.setDirty(false);
				}
			}
    }

    PDFRef [] modifiedRefs = annot.getModifiedRefs();
    if (modifiedRefs != null) {
			for (int idx = 0, len = modifiedRefs.length; idx < len; idx++) {
				// A modified object already recorded in this pass is skipped, so its number is not
				// listed twice in the xref.
				if (xrefEntries.findElementNumbered(modifiedRefs[idx].getNum()) == null) {
					xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, modifiedRefs[idx].getNum(), modifiedRefs[idx].getGen(), pos + dw.getLength()));
					dw.writeBytes(annot.writeModifiedObject(idx));
				}
			}
		}
  }

  /**
   * Returns true when /Annots is not an indirect reference, when there is no parsed list, when the
   * counts differ, or when any surviving annotation's ref differs from the original one at the
   * same position. Otherwise the existing array object is reused unchanged.
   */
  private boolean requiresArrayUpdate(Page page, Vector annots, int totalNonDeletedAnnots)
  {
    boolean needToUpdateAnnotsArray = false;
    int origCount = 0;

    if (!(page.getAnnotsNF() instanceof PDFRef)) {
			needToUpdateAnnotsArray = true;
    }
    else {
			Annots annotsList = page.getAnnotsList();

			if (annotsList == null) {
				needToUpdateAnnotsArray = true;
			}
			else if (totalNonDeletedAnnots != annotsList.getNumAnnots()) {
				needToUpdateAnnotsArray = true;
			}
			else {
				for (int idx = 0, len = annots.size(); idx < len; idx++) {
					PdfAnnot annot = (PdfAnnot)annots.elementAt(idx);

					if (!annot.isDeleted()) {
						// origCount advances only for surviving annotations, so it pairs the nth
						// surviving annotation with the nth original entry.
						Annot a = annotsList.getAnnot(origCount++);
						PDFRef pdfRef1 = annot.getRef();
						PDFRef pdfRef2 = a.getRef();

						if (!(pdfRef1.equals(pdfRef2))) {
							needToUpdateAnnotsArray = true;
							break;
						}
					}
				}
			}
		}

    return needToUpdateAnnotsArray;
  }
  

  /**
   * Writes the array as an indirect object at annotsRef, listing the text form of each surviving
   * annotation's ref separated by spaces. When no annotation survives, nothing is written and no
   * entry is added.
   */
  private void writeAnnotsArray(PDFRef annotsRef, Vector annots, XRefEntryList xrefEntries) throws Exception
  {
    PdfAnnot annot;
    PDFRef annotRef;
    int length = annots.size();
		StringBuffer annotsBuf;

		if (length > 0) {
			annotsBuf = new StringBuffer();
			int numRef = 0;

			for (int idx = 0; idx < length; idx++) {
				annot = (PdfAnnot)annots.elementAt(idx);

				if (!annot.isDeleted()) {
					annotRef = annot.getRef();
					if (numRef > 0)
						annotsBuf.append(' ');

					annotsBuf.append(annotRef.toString());
					numRef++;
				}
			}

			if (numRef > 0) {
				int num = annotsRef.getNum();
				short gen = annotsRef.getGen();

				xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, num, gen, (int)doc.getFileSize() + dw.getLength()));
				dw.writeInt(num);
				dw.writeChar(' ');
				dw.writeInt(gen);
				dw.writeString(" obj\n[");
				dw.writeString(annotsBuf.toString());
				dw.writeString("]\n");

				dw.writeString("endobj\n");
			}
		}
  }

	/**
	 * Rewrites the page dictionary at its existing number from the parsed Page's values; only the
	 * keys handled below are written. /Annots appears only when annotsObjRef is given, so passing
	 * null drops it. Bleed, trim and art boxes equal to the media box are left out, and resources
	 * are written only when not inherited.
	 */
	private void writePageObject(Page page, PDFRef annotsObjRef, XRefEntryList xrefEntries) throws Exception
  {
    Object contents;

		PDFRef ref = page.getRef();
		int num = ref.getNum();
		short gen = ref.getGen();
		xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, num, gen, (int)doc.getFileSize() + dw.getLength()));

		dw.writeInt(num);
		dw.writeChar(' ');
		dw.writeInt(gen);
		dw.writeString(" obj\n<<");

		dw.writeString("/Type/Page");
		dw.writeString("/Parent ");
		dw.writeString(page.getParentRef().toString());
		contents = page.getContentsNF();

		if (contents != null) {
			if (contents instanceof PDFRef) {
				dw.writeString("/Contents ");
				dw.writeString(((PDFRef)contents).toString());
			}
			else if (contents instanceof PDFArray) {
				dw.writeString("/Contents");
				dw.writeString(((PDFArray)contents).toString());
			}
		}

		if (annotsObjRef != null) {
			dw.writeString("/Annots ");
			dw.writeString(annotsObjRef.toString());
		}

		if (page.getLastModified() != null) {
			dw.writeString("/LastModified");
			dw.writeString(page.getLastModified());
		}

		int rotate = page.getRotate();
		if (rotate != 0) {
			dw.writeString("/Rotate ");
			dw.writeInt(rotate);
		}

		PDFRectangle mediaBox = page.getMediaBox();
		if (mediaBox != null) {
			dw.writeString("/MediaBox");
			dw.writeString(mediaBox.toString());
		}

		PDFRectangle cropBox = page.getCropBox();
		if (cropBox != null) {
			dw.writeString("/CropBox");
			dw.writeString(cropBox.toString());
		}

		PDFRectangle bleedBox = page.getBleedBox();
		if ((bleedBox != null) && !(bleedBox.equals(mediaBox))) {
			dw.writeString("/BleedBox");
			dw.writeString(bleedBox.toString());
		}

		PDFRectangle trimBox = page.getTrimBox();
		if ((trimBox != null) && !(trimBox.equals(mediaBox))) {
			dw.writeString("/TrimBox");
			dw.writeString(trimBox.toString());
		}

		PDFRectangle artBox = page.getArtBox();
		if ((artBox != null) && !(artBox.equals(mediaBox))) {
			dw.writeString("/ArtBox");
			dw.writeString(artBox.toString());
		}

		if (!page.inheritedResources()) {
			if (page.getResourceRef() != null) {
				dw.writeString("/Resources ");
				dw.writeString(page.getResourceRef().toString());
			}
			else if (page.getResourceDict() != null) {
				dw.writeString("/Resources");
				dw.writeString(page.getResourceDict().toString());
			}
		}

		if (page.hasStructParents()) {
			dw.writeString("/StructParents ");
			dw.writeInt(page.getStructParents());
		}

		if (page.getTabs() != null) {
			dw.writeString("/Tabs");
			dw.writeString(page.getTabs());
		}

		if (page.getBoxColorInfo() != null) {
			dw.writeString("/BoxColorInfo");
			dw.writeString(page.getBoxColorInfo().toString());
		}

		if (page.getGroup() != null) {
			dw.writeString("/Group");
			dw.writeString(page.getGroup().toString());
		}

		if (page.getPieceInfo() != null) {
			dw.writeString("/PieceInfo");
			dw.writeString(page.getPieceInfo().toString());
		}

    Object oMetadata = page.getMetadata();
    if (oMetadata instanceof PDFRef) {
      dw.writeString("/Metadata ");
      dw.writeString(((PDFRef)oMetadata).toString());
    }

		dw.writeString(">>\n");
		dw.writeString("endobj\n");
  }

  /**
   * Rewrites the info dictionary at its existing number. The standard entries are copied from
   * their current values, an application entry is added when appVersion is set, and /ModDate is
   * always set to the current time.
   */
  private void writeDocInfo(PDFRef infoRef, XRefEntryList xrefEntries) throws Exception
  {
		int num = infoRef.getNum();
		short gen = infoRef.getGen();
		xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, num, gen, (int)doc.getFileSize() + dw.getLength()));

		dw.writeInt(num);
		dw.writeChar(' ');
		dw.writeInt(gen);
		dw.writeString(" obj\n<<");

		writeInfoField("Producer", infoRef, true);
		writeInfoField("Keywords", infoRef, true);
		writeInfoField("Subject", infoRef, true);
		writeInfoField("Author", infoRef, true);
		writeInfoField("Title", infoRef, true);
		writeInfoField("Creator", infoRef, true);
		writeInfoField("CreationDate", infoRef, false);

    if (appVersion != null)
    	writeInfoField("RepliGoReaderInfo", "RepliGo Reader " + appVersion, false);

		dw.writeString("/ModDate");
		String strValue = PdfUtils.longToPdfDate(System.currentTimeMillis());

    // In an encrypted document the date is encrypted with the info object's number and generation,
    // like the other entries.
    if (doc.getXRef().isEncrypted()) {
			dw.writeChar('(');
			byte [] encValue = doc.getXRef().encodeText(strValue, infoRef.getNum(), infoRef.getGen());
			dw.writeBytes(encValue);
			dw.writeChar(')');
    }
		else
			dw.writeString(PdfUtils.encodeText(strValue, null, false));

		dw.writeString(">>\n");
		dw.writeString("endobj\n");
  }

  /**
   * Builds the second /ID element: an MD5 digest over a fixed prefix, the file name, the file
   * size, the current time and the info fields, written as uppercase hex with two digits per byte
   * (byte 0x0A becomes 0A). If MD5 is unavailable, the characters of the hash code's hex string
   * are hex-encoded instead. Because the time is included, each save yields a different
   * identifier.
   */
  private String makeFileIdentifier(String fileName, int fileSize)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("RepliGo Reader");
    buf.append(fileName);
    buf.append(fileSize);

    long timestamp = System.currentTimeMillis();
    buf.append( timestamp );

    //concatenate contents of doc info section
    buf.append(getInfoField("Producer"));
    buf.append(getInfoField("Keywords"));
    buf.append(getInfoField("Subject"));
    buf.append(getInfoField("Author"));
    buf.append(getInfoField("Title"));
    buf.append(getInfoField("Creator"));
    buf.append(getInfoField("CreationDate"));

    byte [] fileIdentifier;

    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(buf.toString().getBytes());
      fileIdentifier = md.digest();
    }
    catch(Exception e)
    {
      String nsme = Integer.toHexString(buf.toString().hashCode());
      fileIdentifier = nsme.getBytes();
    }

    buf.setLength(0);
    for (int i = 0; i < fileIdentifier.length; i++) {
			String hex = (Integer.toHexString(0xFF & fileIdentifier[i])).toUpperCase();
			if ((fileIdentifier[i] & 0xFF) < 16)
				buf.append('0');
			buf.append(hex);
    }

    return buf.toString();
  }

  /**
   * Writes one subsection: a header with the first object number and the count, then one 20-byte
   * line per entry. Each line holds a 10-digit zero-padded offset and a 5-digit generation, e.g.
   * offset 1234 with gen 0 gives 0000001234 00000 n followed by CR LF.
   */
  private void writeXRefTableSection(XRefEntryList xrefEntries, int start, int stop) throws Exception
  {
		String dgtStr;
		StringBuffer buf = new StringBuffer();
		CerXRefEntry entry = (CerXRefEntry)xrefEntries.elementAt(start);

		dw.writeInt(entry.num);
		dw.writeChar(' ');
		dw.writeInt(stop - start);
		dw.writeString("\n");

		for (int idx = start; idx < stop; idx++) {
			entry = (CerXRefEntry)xrefEntries.elementAt(idx);

			buf.setLength(0);
			// Fill with zeros, cut as many as the number has digits, then append the number.
			buf.append("0000000000");
			dgtStr = Integer.toString(entry.offset);
			buf.setLength(buf.length() - dgtStr.length());
			buf.append(dgtStr);
			buf.append(' ');
			buf.append("00000");
			dgtStr = Integer.toString(entry.gen);
			buf.setLength(buf.length() - dgtStr.length());
			buf.append(dgtStr);
			buf.append(" n\r\n");
			dw.writeString(buf.toString());

		}
  }

  private void writeXRefTable(XRef xref, PDFRef infoRef, XRefEntryList xrefEntries) throws Exception
  {
    dw.writeString("xref\n");

		int [] xRefSectionRanges = makeXRefSectionRanges(xrefEntries);

    int idx = 0;
    // Loops while the next range start lies inside the list; the slot holding the list size marks
    // the end.
    for(int numElem = xrefEntries.size(); xRefSectionRanges[idx] < numElem; idx++)
      writeXRefTableSection(xrefEntries, xRefSectionRanges[idx], xRefSectionRanges[idx+1]);

    //write the xref trailer
    dw.writeString("trailer\n");
    dw.writeString("<<");
		writeTrailerDictValues(xref, infoRef, doc.getFileName(), xref.getLastXRefPos());
    dw.writeString(">>\n");
  }

  /**
   * Packs entries start to stop-1 into streamData from index idx. Each row is a type byte 1, then
   * the offset and the generation in big-endian order, in the widths from entrySizes; e.g. widths
   * 2 and 1 turn offset 0x1234 with gen 0 into bytes 01 12 34 00.
   */
  private void writeXRefStreamSection(XRefEntryList xrefEntries, int start, int stop, int [] entrySizes, byte[] streamData, int idx) 
  {
    int posInBuf = idx;
		CerXRefEntry entry;

    for(int i = start; i < stop; i++) 
    {      
      entry = (CerXRefEntry)xrefEntries.elementAt(i);      
      streamData[posInBuf++] = 1;
      for (int off = (entrySizes[0] - 1) * 8; off >= 0; off -= 8)
				streamData[posInBuf++] = (byte)((entry.offset >> off) & 0xFF);
      for (int off = (entrySizes[1] - 1) * 8; off >= 0; off -= 8)
				streamData[posInBuf++] = (byte)((entry.gen >> off) & 0xFF);
    }
  }

  /**
   * Takes the next unused number and records the stream's own entry at xrefsOffset before widths
   * and ranges are computed, so the stream lists itself.
   */
  private void writeXRefStream(XRef xref, PDFRef infoRef, int xrefsOffset, XRefEntryList xrefEntries) throws Exception
  {
		int num = xref.getNextFreeRef().getNum() + xrefEntries.getNumNewObjects();
    short gen = xref.getRef(num).getGen();

		xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, num, gen, xrefsOffset));

		dw.writeInt(num);
		dw.writeChar(' ');
		dw.writeInt(gen);
		dw.writeString(" obj\n");

		int [] entrySizes = calcEntrySizes(xrefEntries);
		int [] xrefSectionRanges = makeXRefSectionRanges(xrefEntries);

    int entrySize = 1 + entrySizes[0] + entrySizes[1];
		int numEntries = xrefEntries.size();
    // One fixed-width row per entry; rows of successive sections are placed back to back in
    // section order, matching /Index.
    byte[] streamData = new byte[entrySize * numEntries];
    int posInBuf = 0;
    int idx = 0;

    for(int numElem = numEntries; xrefSectionRanges[idx] < numElem; idx++) 
    {
			int start = xrefSectionRanges[idx];
			int stop = xrefSectionRanges[idx + 1];
      writeXRefStreamSection(xrefEntries, start, stop, entrySizes, streamData, posInBuf);
      posInBuf += entrySize * (stop - start);     
    }

    byte[] compressedStream = deflateStream(streamData);

		dw.writeString("<<");
		writeXRefStreamDictValues(xrefEntries, xrefSectionRanges, entrySizes, compressedStream.length);
		writeTrailerDictValues(xref, infoRef, doc.getFileName(), xref.getLastXRefPos());
		dw.writeString(">>\n");

		dw.writeString("stream\n");

		dw.writeBytes(compressedStream);

		dw.writeString("\n");
		dw.writeString("endstream\n");
		dw.writeString("endobj\n");
  }

	/**
	 * Writes an extra update with an empty table; its trailer points /Prev at the classic table
	 * and /XRefStm at the stream.
	 */
	private void writeXRefHybridUpdate(XRef xref, PDFRef infoRef, int xrefStreamOffset, int xrefOffset) throws Exception
  {
    dw.writeString("xref\n");
    dw.writeString("0 0\n");
    dw.writeString("trailer\n");
    dw.writeString("<<");
    writeTrailerDictValues(xref, infoRef, doc.getFileName(), xrefOffset);
    dw.writeString("/XRefStm ");
    dw.writeInt(xrefStreamOffset);
		dw.writeString(">>\n");
  }

  /**
   * xrefOffset must be the byte position of the xref section a reader should start from.
   */
  private void writeEOF(int xrefOffset) throws Exception
  {
		dw.writeString("startxref\n");
    dw.writeInt(xrefOffset);
    dw.writeChar('\n');
    dw.writeString("%%EOF\n");
  }

  // splits the sorted entries into runs of consecutive object numbers;
  // returns the start index of each run followed by the entry count
  private int[] makeXRefSectionRanges(XRefEntryList xrefEntries)
  {
		int numElem = xrefEntries.size();
    // One slot for each possible run plus one for the end marker; unused trailing slots stay 0 and
    // are never reached, since callers stop at the size.
    int[] returnArray = new int[numElem + 1];

    int idx = 0;

    // Reads the first entry, so the list must hold at least one.
    CerXRefEntry entry = (CerXRefEntry)xrefEntries.elementAt(idx);
    int runStart = 0;
    int runNumber = entry.num;
    int xrefRangeStart = 0;

    for (idx = 0; idx < numElem; idx++) {
			entry = (CerXRefEntry)xrefEntries.elementAt(idx);

			// A gap of more than one in object numbers starts a new run; e.g. numbers 3, 4, 5, 9,
			// 10 give starts 0 and 3 followed by 5.
			if ( runNumber + 1 < entry.num ) {
				returnArray[xrefRangeStart++] = runStart;
				runStart = idx;
			}

			runNumber = entry.num;
		}

    returnArray[xrefRangeStart++] = runStart;
    returnArray[xrefRangeStart] = numElem;

    return returnArray;
  }

	// maximum length of xref stream data to calculate W array
  private static final int MAX_XREF_STREAM_SIZE = 10000;
  //Note: here we do not have access yet to the *real* length of
  //the xref stream data, so we have to take our best guess.

  // W[] entries calculation
  // W array entry sizes will be based on final file length and max generation number
	private int [] calcEntrySizes(XRefEntryList xrefEntries)
  {
    int [] entrySizes = new int[2];

    // Estimated final length: original size, buffered bytes and an allowance for the xref data
    // still to come. E.g. 20,000 + 1,000 + 10,000 = 31,000, which is below 0x8000 and gives 2-byte
    // offsets.
    int maxFileLength = (int)doc.getFileSize() + dw.getLength() + MAX_XREF_STREAM_SIZE;

    // calculate entry sizes from the max file length
    if (maxFileLength < 0x80)
      entrySizes[0] = 1;
    else if (maxFileLength < 0x8000)
      entrySizes[0] = 2;
    else if (maxFileLength < 0x800000)
      entrySizes[0] = 3;
    else
      entrySizes[0] = 4;

    int maxGeneration = 0;

		CerXRefEntry xRefEntry = (CerXRefEntry)xrefEntries.elementAt(0);
    // The generation width comes from the largest generation among the entries.
    for(int i = 0, l = xrefEntries.size(); i < l; i++) {
			xRefEntry = (CerXRefEntry)xrefEntries.elementAt(i);
			if (maxGeneration < xRefEntry.gen)
        maxGeneration = xRefEntry.gen;
    }

    if (maxGeneration < 0x80)
      entrySizes[1] = 1;
    else if (maxGeneration < 0x7FFF)
      entrySizes[1] = 2;
    else
      entrySizes[1] = 3;

    return entrySizes;
  }

  /**
   * /Index pairs each run's first object number with its entry count; e.g. runs starting at
   * numbers 3 and 9 with 3 and 2 entries give /Index[3 3 9 2].
   */
  private void writeXRefStreamDictValues(XRefEntryList xrefEntries, int[] xrefSectionRanges,
																				 int[] entrySizes, int contentsLength) throws Exception
  {
		int xrefNum, xrefNumRef;
		int xrefStart = 0;
		int end = 0;
		dw.writeString("/Type/XRef");
		dw.writeString("/W[1 ");
		dw.writeInt(entrySizes[0]);
		dw.writeChar(' ');
		dw.writeInt(entrySizes[1]);
    dw.writeChar(']');
    dw.writeString("/Filter/FlateDecode");

    for(int idx = 0, numElem = xrefEntries.size(); xrefSectionRanges[idx] < numElem; idx++)
    {
      if( idx == 0 )
        dw.writeString("/Index[");
      else
        dw.writeChar(' ');

      xrefStart = xrefSectionRanges[idx];
			CerXRefEntry xRefEntry = (CerXRefEntry)xrefEntries.elementAt(xrefStart);
			xrefNum = xRefEntry.num;
			dw.writeInt(xrefNum);
			dw.writeChar(' ');
      end = xrefSectionRanges[idx+1];
			xrefNumRef = end - xrefStart;
			dw.writeInt(xrefNumRef);
    }
    dw.writeString("]");

    dw.writeString("/Length ");
    dw.writeInt(contentsLength);
  }

  private void writeTrailerDictValues(XRef xref, PDFRef infoRef, String infPath, int lastXRefPos) throws Exception
  {
    // /Size is the old xref size plus the new objects of this pass; /Prev is the position the
    // caller passes in.
    int size = xref.getXRefSize() + xrefEntries.getNumNewObjects();
		dw.writeString("/Size ");
		dw.writeInt(size);

		int pos = lastXRefPos;
		dw.writeString("/Prev ");
		dw.writeInt(pos);

		dw.writeString("/Root ");
		PDFRef rootRef = xref.getRoot();
		dw.writeString(rootRef.toString());

    if (null != infoRef) {
				dw.writeString("/Info ");
      dw.writeString(infoRef.toString());
    }

    if (xref.isEncrypted())
      {
        Object oEnc = xref.getTrailerDict().lookupNF("/Encrypt");
        // A direct /Encrypt dictionary is copied with its strings in hex form, as they are binary.
        if ((oEnc != null) && (oEnc instanceof PDFRef))
					{
						dw.writeString("/Encrypt " + (PDFRef)oEnc);
					}
        else if (oEnc instanceof PDFDict)
          {
            PDFDict encDict = (PDFDict)oEnc;
            dw.writeString("/Encrypt<<");
            for (Enumeration e = encDict.keys(); e.hasMoreElements();)
              {
                String key = (String)e.nextElement();
                Object value = encDict.lookupNF(key);
                // Keys are written as stored in the dictionary; string values become hex strings,
                // and other values use their text form.
                dw.writeString(key + " " + ((value instanceof PDFString) ? "<" + hexStrToString(((PDFString)value).getString()) + ">" : value));
              }
            dw.writeString(">>");
          }
      }

    // The first ID element is kept from the existing trailer in hex form and the second is
    // regenerated; without a string ID, no /ID is written.
    Object oID = xref.getTrailerDict().lookup("/ID");
    if ((oID instanceof PDFArray) && (((PDFArray)oID).get(0) instanceof PDFString))
      {
        dw.writeString("/ID[");
        //Write the existing ID's String value
        PDFString strID = (PDFString)((PDFArray)oID).get(0);
        dw.writeString("<");
        dw.writeString(hexStrToString(strID.getString()));
        dw.writeString(">");
        dw.writeString("<");
				String id = makeFileIdentifier(infPath, (int)doc.getFileSize());
				dw.writeString(id);
        dw.writeString(">");
        dw.writeString("]");
      }
  }

	/**
	 * Compresses into the zlib format that FlateDecode expects, in 1 KB steps until the deflater
	 * reports completion; end() releases its native memory.
	 */
	private byte[] deflateStream(byte [] streamData) throws Exception
  {
		Deflater deflater = new Deflater();
		deflater.setInput(streamData);
		deflater.finish();

		ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(streamData.length);
    byte[] tmp = new byte[1024];

    while (!(deflater.finished())) {
			int numBytes = deflater.deflate(tmp);
			compressedStream.write(tmp, 0, numBytes);
    }
    deflater.end();

    compressedStream.close();
		byte[] returnArray = compressedStream.toByteArray();
		return returnArray;
  }

  /**
   * Returns an empty string for a missing field, so the identifier text never contains the word
   * null.
   */
  private String getInfoField(String name)
  {
    String field = pdfRender.getInfoString(name);

    if (field == null) {
			field = "";
    }

    return field;
  }

	/**
	 * infoRef decides the source. A PDFRef means the value is looked up for infoName, and an
	 * indirect value found there is written as a reference; a String is itself the value. Empty or
	 * missing values write nothing, and isString is passed to the text encoder.
	 */
	private void writeInfoField(String infoName, Object infoRef,
															boolean isString) throws Exception
  {
    String infoValue = null;
    PDFRef refPDFRef = null;
    boolean isRefValue = false;
    if (infoRef instanceof PDFRef)
      {
        refPDFRef = (PDFRef)infoRef;
        Object obj = pdfRender.getInfoStringNF(infoName);
        if (obj != null)
          {
            if (obj instanceof String)
              infoValue = (String)obj;
            else if (obj instanceof PDFRef)
              {
                StringBuffer buf = new StringBuffer();
                buf.append(' ');
                buf.append((((PDFRef)obj).toString()));
                infoValue = buf.toString();
                isRefValue = true;
              }
          }
      }
    else if (infoRef instanceof String)
      {
        infoValue = (String)infoRef;
      }

    if ((infoValue != null) && (infoValue.length() > 0))
      {
        dw.writeString("/");
        dw.writeString(infoName);
        // Values in an encrypted document are encrypted with the info object's number and
        // generation. A literal String argument has no ref and is written as plain text. An
        // indirect value is written as the reference itself.
        if (isRefValue)
          dw.writeString(infoValue);
        else if(doc.getXRef().isEncrypted() && refPDFRef != null)
          {
            dw.writeChar('(');
            byte [] encValue = doc.getXRef().encodeText(infoValue,
                                                        refPDFRef.getNum(),refPDFRef.getGen());
            dw.writeBytes(encValue);
            dw.writeChar(')');
          }
        else
          dw.writeString(PdfUtils.encodeText(infoValue, null, isString));
      }
  }
  
  /**
   * Encodes each character code up to 0xFF as two uppercase hex digits from its high and low
   * nibble, e.g. 'A' (0x41) gives 41.
   */
  private String hexStrToString(String sHexString)
  {
    StringBuffer sbString = new StringBuffer();
    int nbrPairs = sHexString.length();
		char ch = 0;
		byte nibble;

		for (int k = 0; k < nbrPairs; k++) {
			ch = sHexString.charAt(k);
			nibble = (byte)(ch >> 4);

			if (nibble < 10)
				sbString.append((char)(nibble + '0'));
			else
				sbString.append((char)((nibble - 10) + 'A'));

			nibble = (byte)(ch & 0x0F);

			if (nibble < 10)
				sbString.append((char)(nibble + '0'));
			else
				sbString.append((char)((nibble - 10) + 'A'));
		}

    return sbString.toString();
  }

  /**
   * Sorts by object number and refills the same list. The elements are re-added through Vector's
   * Object overload, so the new-object count keeps its value.
   */
  public void sortXRefEntries(XRefEntryList xrefEntries)
  {
    Object xrefArray[] = xrefEntries.toArray();
		XRefComparator compare = new XRefComparator();
		Arrays.sort(xrefArray, compare);
    xrefEntries.removeAllElements();

		for (int idx1 = 0; idx1 < xrefArray.length; idx1++) {
			xrefEntries.addElement(xrefArray[idx1]);
		}
  }

	private class XRefComparator implements Comparator
  {
    public int compare(Object obj1, Object obj2)
    {
      CerXRefEntry a1 = (CerXRefEntry)obj1;
      CerXRefEntry a2 = (CerXRefEntry)obj2;
      // Object numbers are non-negative, so the difference cannot overflow.
      return (a1.num - a2.num);
    }
	}

  /**
   * Lets the form ask for a fresh object number only when it needs one.
   */
  public interface AllocRefCallback
  {
    public PDFRef allocRef();
  }

	/**
	 * DataWriter class buffers the written bytes in memory and writes
	 * them to a file on commit
	 */
	private class DataWriter
  {
		private ByteArrayOutputStream baos;
		private DataOutputStream dos;
		/**
		 * Byte count. writeBytes on a string emits one byte per character (its low 8 bits), so
		 * adding the string length matches the bytes written.
		 */
		private int length;

    DataWriter()
    {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      length = 0;
    }

    int getLength()
    {
      return length;
    }

    void writeChar(int i) throws Exception
    {
      dos.writeByte(i);
      length++;
    }

    void writeInt(int i) throws Exception
    {
      String str = Integer.toString(i);
      dos.writeBytes(str);
      length += str.length();
    }

    void writeBytes(byte [] b) throws Exception
    {
      dos.write(b);
      length += b.length;
    }

    void writeString(String str) throws Exception
    {
      dos.writeBytes(str);
      length += str.length();
    }

		/**
		 * Closing the in-memory streams only flushes them; the collected bytes are then written
		 * and synced to the device before returning.
		 */
		void commit(FileOutputStream fos) throws Exception
    {
      dos.flush();
      dos.close();
      baos.flush();
      baos.close();
      fos.write(baos.toByteArray());
      fos.flush();
      fos.getFD().sync();
    }
  }

	/**
	 * Records entries and counts those numbered at or above the first unused number given at
	 * creation; writePDF uses that count for allocation and /Size.
	 */
	private class XRefEntryList extends Vector
  {
    private static final long serialVersionUID = 1L;
    private int numXRefEntries;
    private int numNewObjects;

    XRefEntryList(int numXRefEntries)
    {
      this.numXRefEntries = numXRefEntries;
    }

		/**
		 * An overload of Vector's addElement, not an override; only calls whose argument has the
		 * static type CerXRefEntry update the count.
		 */
		public void addElement(CerXRefEntry obj)
    {
      super.addElement(obj);

			if (obj.num >= numXRefEntries)
				numNewObjects++;
    }

		/**
		 * Linear search returning the first entry with that number, or null.
		 */
		CerXRefEntry findElementNumbered(int num)
    {
			CerXRefEntry entry;

			for (Enumeration e = elements(); e.hasMoreElements(); ) {
				entry = (CerXRefEntry)e.nextElement();
				if (entry.num == num)
					return entry;
			}

      return null;
    }

    int getNumNewObjects()
    {
      return numNewObjects;
    }
  }

	/**
	 * num, gen and offset are what the writers emit; offset is the byte position counted from the
	 * start of the original file.
	 */
	private static class CerXRefEntry
  {
    static final int FREE = 1;
    static final int ALLOCATED = 2;

    int type;
    int num;
    int gen;
    int offset;

    CerXRefEntry(int type, int num, int gen, int offset)
    {
      this.type = type;
      this.num = num;
      this.gen = gen;
      this.offset = offset;
    }
  }
}
