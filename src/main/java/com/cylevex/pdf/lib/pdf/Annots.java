/*
 * Collects the annotations of an annotation array and builds form-field appearances for them. The
 * constructor turns each dictionary entry into an Annot and keeps its indirect reference, or a
 * (-1, -1) placeholder for a direct dictionary. generateAppearances walks the AcroForm /Fields
 * tree through /Kids. At each leaf field it asks the Annot whose reference matches that leaf to
 * generate its appearance.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Vector;

/**********************************************************************
 * Annots
 **********************************************************************/

public class Annots {
	
	private Vector<Annot> annots;

	Annots(XRef xref, Catalog catalog, Object annotsObj) {
		Object obj1, obj2;

		annots = new Vector<Annot>();
		// A missing or non-dictionary AcroForm entry is passed on as null.
		PDFDict acroForm = catalog.getAcroForm() instanceof PDFDict ? (PDFDict) catalog.getAcroForm() : null;
		if (annotsObj instanceof PDFArray) {
			for (int i = 0; i < ((PDFArray) annotsObj).getLength(); ++i) {
				if ((obj1 = ((PDFArray) annotsObj).getNF(i)) instanceof PDFRef) {
					obj2 = ((PDFArray) annotsObj).get(i);
				} else {
					obj2 = obj1;
					obj1 = new PDFRef(-1, -1);
				}
				if (obj2 instanceof PDFDict) {
					try {
						Annot annot = new Annot(xref, acroForm, (PDFDict) obj2, (PDFRef) obj1);
						annots.add(annot);
					} catch (SyntaxException e) {
						PDFError.error(-1, e.getMessage());
					}
				}
			}
		}
	}
	
	public int getNumAnnots() {
		return annots.size();
	}

	public Annot getAnnot(int i) {
		return (Annot)(annots.elementAt(i));
	}

	void generateAppearances(PDFDict acroForm) {
		PDFRef fieldRef;
		Object fieldsObj, fieldObj;

		// acroForm must not be null, because lookup is called on it directly.
		if ((fieldsObj = acroForm.lookup("/Fields")) instanceof PDFArray) {
			for (int i = 0; i < ((PDFArray) fieldsObj).getLength(); ++i) {
				if ((fieldObj = ((PDFArray) fieldsObj).getNF(i)) instanceof PDFRef) {
					fieldRef = (PDFRef) fieldObj;
					fieldObj = ((PDFArray) fieldsObj).get(i);
				} else {
					fieldRef = new PDFRef(-1, -1);
				}
				if (fieldObj instanceof PDFDict) {
					scanFieldAppearances((PDFDict) fieldObj, fieldRef, (PDFDict) null, acroForm);
				}
			}
		}
	}

	void scanFieldAppearances(PDFDict field, PDFRef byValueRef, PDFDict parent, PDFDict acroForm) {
		PDFRef kidRef;
		Object obj1, obj2;

		obj1 = field.lookup("/Kids");
		if (obj1 instanceof PDFArray) {
			for (int i = 0; i < ((PDFArray) obj1).getLength(); ++i) {
				if ((obj2 = ((PDFArray) obj1).getNF(i)) instanceof PDFRef) {
					kidRef = (PDFRef) obj2;
					obj2 = ((PDFArray) obj1).get(i);
				} else {
					kidRef = new PDFRef(-1, -1);
				}
				if (obj2 instanceof PDFDict) {
					scanFieldAppearances((PDFDict) obj2, kidRef, field, acroForm);
				}
			}
		} else {
			Annot annot;
			if ((annot = findAnnot(byValueRef)) != null) {
				obj1 = field.lookupNF("/Parent");
				// A leaf reached from a parent but lacking its own /Parent key passes that parent
				// as the first argument; otherwise the leaf dictionary is passed in both places.
				if (parent != null && obj1 == null) {
					annot.generateFieldAppearance(parent, field, acroForm);
				} else {
					annot.generateFieldAppearance(field, field, acroForm);
				}
			}
		}
	}

	/**
	 * Linear search that returns the first Annot whose match accepts ref, or null.
	 */
	Annot findAnnot(PDFRef ref) {
		for (int i = 0; i < annots.size(); i++) {
			Annot annot = (Annot)(annots.get(i));
			if (annot.match(ref))
				return annot;
		}
		return null;
	}
}
