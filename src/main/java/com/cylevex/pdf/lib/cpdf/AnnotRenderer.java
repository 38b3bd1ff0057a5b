/*
 * Base class for annotation renderers: createInstance picks a text-box or drawing renderer from
 * the annotation's class, and returns null for any other kind. Subclasses supply both a
 * render-object list and an appearance-stream writer.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public abstract class AnnotRenderer {
	PdfAnnot annot;

	AnnotRenderer(PdfAnnot annot) {
		this.annot = annot;
	}

	static AnnotRenderer createInstance(PdfAnnot annot) {
		if (annot instanceof PdfTextBoxAnnot)
			return new TextBoxRenderer(annot);
		if (annot instanceof PdfDrawingAnnot)
			return new DrawingRenderer(annot);
		return null;
	}

	public abstract Vector<RenderObj> renderToObjects(XYRect clip, int resolution, boolean antiAliasText);

	public byte[] renderToStream(XYRect clip) {
		byte[] appearanceStream = null;
		// The subclass writes into an in-memory buffer. Any exception is caught and null is
		// returned, never partial bytes.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(baos);
			renderAppearanceStream(stream);
			stream.flush();
			stream.close();
			appearanceStream = baos.toByteArray();
		} catch (Exception e) {
		}
		return appearanceStream;
	}

	protected abstract void renderAppearanceStream(DataOutputStream stream) throws Exception;
}
