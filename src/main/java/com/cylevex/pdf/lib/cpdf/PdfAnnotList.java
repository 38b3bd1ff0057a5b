/*
 * Caches each page's annotation objects, loaded lazily from the page's annotation array by
 * getAnnotObjs or addPageAnnotObjs, and tracks edits through per-annot dirty and deleted flags
 * plus a list-wide modified flag. User annots join the same per-page vectors. Deletions only mark
 * annots until markAnnotsSaved purges them. addPageAnnotObjs also ties each loaded annot to render
 * objects already produced by the render output device, or has it build its own. A static switch
 * turns most operations into no-ops, and pageIter sets the page that the next iterator() walks for
 * widget annots.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.Annot;
import com.cylevex.pdf.lib.pdf.Annots;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.Page;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PdfAnnotList implements Iterable<PdfWidgetAnnot>
{
	private CpdfRender pdfRender;
	/**
	 * Keyed by page number. A page is loaded once, and later lookups return the cached vector
	 * itself.
	 */
	private Hashtable<Integer, Vector<PdfAnnot>> hashtable;
	/**
	 * One shared vector stands for every page without annots. It is stored in the table so the
	 * page is not parsed again. addUserAnnotObj compares against it by identity, so nothing is
	 * ever added to it.
	 */
	private Vector<PdfAnnot> emptyVector;
	/**
	 * Starts at 0 and counts down, so user annots get -1, -2 and so on. These never match the
	 * positive group numbers that addPageAnnotObjs uses to pair loaded annots with render objects.
	 */
	private int userGroupNum;
	/**
	 * Set by every add or remove and by markAnnotsModified; cleared only by markAnnotsSaved.
	 */
	private boolean modified;

	/**
	 * Set by pageIter and read when iterator() builds its WidgetIterator.
	 */
	private int pageIteratorNum;

	/**
	 * Static, so the switch applies to every instance at once.
	 */
	private static boolean enabled = false;

	public PdfAnnotList(CpdfRender pdfRender)
	{
		this.pdfRender = pdfRender;
		hashtable = new Hashtable<Integer, Vector<PdfAnnot>>();
		emptyVector = new Vector<PdfAnnot>();
	}

	public CpdfRender getPdfRender()
	{
		return(pdfRender);
	}

	public void clear()
	{
		hashtable.clear();
	}

	public static void setEnabled(boolean enable)
	{
		enabled = enable;
	}

	public static boolean isEnabled()
	{
		return(enabled);
	}

	public boolean hasModifiedAnnots(int pageNum)
	{
		// The list-wide flag is checked first, so after markAnnotsSaved this returns false without
		// scanning. Pages never loaded also yield false.
		if (modified == false)
		{
			return (false);
		}

		Vector vec = hashtable.get(new Integer(pageNum));
		if (vec != null)
		{
			int size = vec.size();
			for (int i=0; i < size; i++)
			{
				PdfAnnot annot = (PdfAnnot) vec.elementAt(i);
				if (annot.isDirty() || annot.isDeleted())
				{
					return (true);
				}
			}
		}
		return (false);
	}

	public boolean hasModifiedAnnots()
	{
		if (!enabled)
		{
			return (false);
		}

		return (modified);
	}

	public void markAnnotsModified()
	{
		modified = true;
	}

	public void markAnnotsSaved()
	{
		try
		{
			Enumeration en = hashtable.keys();
			while (en.hasMoreElements())
			{
				Integer key = (Integer) en.nextElement();
				Vector vec = hashtable.get(key);

				// Removing through the subList iterator removes the element from the backing
				// vector itself.
				Iterator<PdfAnnot> iter = vec.subList(0, vec.size()).iterator();

				while (iter.hasNext())
				{
					PdfAnnot annot = iter.next();
					if (annot.isDeleted())		// remove from vector
					{
						iter.remove();
					}
					else if (annot.isDirty())	// toggle off dirty flag
					{
						annot.setDirty(false);
					}
				}
			}
			// Reached only when every page was processed without an exception; otherwise the flag
			// stays set.
			modified = false;
		}
		catch (Exception e) {}
	}

	public void clearNewObjectNums()
	{
		try
		{
			Enumeration en = hashtable.keys();
			while (en.hasMoreElements())
			{
				Integer key = (Integer) en.nextElement();
				Vector vec = hashtable.get(key);
				int size = vec.size();
				for (int i=0; i < size; i++)
				{
					PdfAnnot annot = (PdfAnnot) vec.elementAt(i);
					// New annots lose their object reference, appearance refs and font refs;
					// edited existing annots lose only their font refs.
					if (annot.isNew())
					{
						annot.setRef(null, null);
						annot.setAppearanceRefs(null);
						annot.setFontRefs(null);
					}
					else if (annot.isDirty())
					{
						annot.setFontRefs(null);
					}
				}
			}
		}
		catch (Exception e) {}
	}

	public Iterator<PdfWidgetAnnot> iterator()
	{
		return new WidgetIterator(pageIteratorNum);
	}

	public PdfAnnotList pageIter(int pageNum)
	{
		// The page number stays set for later iterator() calls. Returning this lets the call feed
		// a for-each loop, as in for (PdfWidgetAnnot w : list.pageIter(3)).
		pageIteratorNum = pageNum;
		return this;
	}

	public boolean hasAnnotObjs(int pageNum)
	{
		if (!enabled)
		{
			return (false);
		}

  		return (hashtable.containsKey(new Integer(pageNum)));
	}

	public Vector<PdfAnnot> getAnnotObjs(int pageNum, boolean displayOnly)
	{
		if (!enabled)
		{
			return (emptyVector);
		}

  		Integer pageNumObj =  new Integer(pageNum);

		// On a cache miss, only entries that are indirect references resolving to a dictionary
		// become annots. An entry whose createInstance throws is skipped, and the rest still load.
		Vector vec = hashtable.get(pageNumObj);
  		if (vec == null)
  		{
	  		Page page = pdfRender.getPage(pageNum);
  	  		PDFArray annotsArr = (PDFArray) page.getAnnots();
  	  		if (annotsArr == null)
  	  		{
  	  			vec = emptyVector;
  	  		}
  	  		else
  	  		{
  		  		Vector<PdfAnnot> validAnnots = new Vector<PdfAnnot>();
   		  		int len = annotsArr.getLength();
   		  		for (int i=0; i < len; i++)
   		  		{
   		  			Object obj = (Object) annotsArr.getNF(i);
   		  			if (obj instanceof PDFRef)
   		  			{
   		  				PDFRef ref = (PDFRef) obj;
   		  				obj = (Object) annotsArr.get(i);

   		  				if (obj instanceof PDFDict)
   		  				{
   		  					try
   		  					{
   		  				  		PdfAnnot annot = PdfAnnot.createInstance((PDFDict) obj, ref, page.getRotate(), pageNum, this);
   		  				  		validAnnots.addElement(annot);
   		  					}
   		  					catch (Exception e) {}
   		  				}
   		  			}
   		  		}
   		  		// An empty result is replaced by the shared sentinel, so an annot-less page costs
   		  		// no new vector.
   		  		vec = (validAnnots.size() > 0) ? validAnnots : emptyVector;
  	  		}

	  		hashtable.put(pageNumObj, vec);
  		}

		// The filtered result is a fresh vector. The unfiltered one is the cached vector itself,
		// so changes to it change the cache.
		if (displayOnly)
		{
  			return (filterDisplayAnnots(vec));
		}
  		return (vec);
	}

	public Vector<RenderObj> getRenderObjs(int pageNum)
	{
		if (!enabled)
		{
			return (new Vector<RenderObj>());
		}

		Vector<RenderObj> renderObjs = new Vector<RenderObj>();
		// Only pages already in the cache contribute. This never loads a page, so an unloaded page
		// yields an empty vector.
		Vector vec = hashtable.get(new Integer(pageNum));
		if (vec != null)
		{
			int size = vec.size();
			for (int i=0; i < size; i++)
			{
				PdfAnnot annot = (PdfAnnot) vec.elementAt(i);
				if (annot.isDisplayable())
				{
					Vector objs = annot.getRenderObjs();
					int objsSize = objs.size();
					for (int j=0; j < objsSize; j++)
					{
						renderObjs.addElement((RenderObj) objs.elementAt(j));
					}
				}
			}
		}
		return (renderObjs);
	}

	public void addUserAnnotObj(PdfAnnot annot)
	{
		if (!enabled)
		{
			return;
		}

		Integer pageNumKey = new Integer(annot.getPageNum());
		Vector vec = hashtable.get(pageNumKey);
		// A missing page or the shared empty sentinel is replaced by a new stored vector before
		// adding.
		if (vec == null || vec == emptyVector)
		{
			vec = new Vector<PdfAnnot>();
			hashtable.put(pageNumKey, vec);
		}
		userGroupNum--;
		annot.setGroupNum(userGroupNum);
		annot.createRenderObjs();
		vec.addElement(annot);
		modified = true;
	}

	public void removeAnnotObj(PdfAnnot annot)
	{
		if (!enabled)
		{
			return;
		}

		// Also mark the annot's popup as deleted.

		Integer pageNumKey = new Integer(annot.getPageNum());
		Vector vec = hashtable.get(pageNumKey);
		if (vec != null)
		{
			// The annot stays in the vector, marked deleted, until markAnnotsSaved removes it. If
			// the page was never loaded, nothing is marked, but modified is still set.
			annot.markDeleted();
			PDFRef popupRef = annot.getPopupRef();
			if (popupRef != null)
			{
				int size = vec.size();
				for (int i=0; i < size; i++)
				{
					PdfAnnot childAnnot = (PdfAnnot) vec.elementAt(i);
					// The popup is matched by reference equality, and only the first match is
					// marked.
					if (childAnnot.getRef().equals(popupRef))
					{
						childAnnot.markDeleted();
						break;
					}
				}
			}
		}
		modified = true;
	}

	public void removePageAnnotObjs(int pageNum)
	{
		if (!enabled)
		{
			return;
		}

		hashtable.remove(new Integer(pageNum));
	}

  	public void addPageAnnotObjs(int pageNum, PdfForm form)
  	{
		if (!enabled)
		{
  			return;
		}

  		// Any exception ends the method silently. If one is thrown while annots are created, the
  		// page is not stored, unlike getAnnotObjs, which skips just the failing annot.
  		try
  		{
  	  		Page page = pdfRender.getPage(pageNum);
  	  		Integer pageNumObj =  new Integer(pageNum);

  	  		// A page already in the cache is left unchanged, so a second call for the same page
  	  		// does nothing.
  	  		if (hashtable.get(pageNumObj) == null)
  	  		{
  	  			Annots annots = page.getAnnotsList();

  	  			if (annots != null && annots.getNumAnnots() > 0)
  	  			{
  	  				int numAnnots = annots.getNumAnnots();
  	  		  		Vector<PdfAnnot> vec = new Vector<PdfAnnot>(numAnnots);
  	  		  		for (int i=0; i < numAnnots; i++)
  	  		  		{
  	  		  			Annot annot = annots.getAnnot(i);
  		  		  		PdfAnnot pdfAnnot = PdfAnnot.createInstance(annot.getDict(), annot.getRef(),
  		  		  				                              page.getRotate(), pageNum, this);
          				vec.addElement(pdfAnnot);
          				// Widgets are registered as they are created, and finishPageRegistration
          				// runs once after the whole page.
          				if (form != null && (pdfAnnot instanceof PdfWidgetAnnot))
          				{
           					form.registerWidget(annot.getRef(), (PdfWidgetAnnot) pdfAnnot);
          				}
  	  		  		}
  	  		  		if (form != null)
  	  		  		{
  	  		  			form.finishPageRegistration();
  	  		  		}

  	  		  		// The vector is stored before the linking passes, because getInReplyToAnnot
  	  		  		// finds parents through the table.
  	  		  		hashtable.put(pageNumObj, vec);

  	  		  		// Attach already rendered objects with a matching group number
  	  		  		// to their markup and form field annots. Ignored annots are skipped.

  	  		  		Vector renderObjs = pdfRender.getRenderOutputDev().getAnnotRenderObjs();

  	  		  		int renderObjsSize = renderObjs.size();
  	  		  		for (int i=0; i < numAnnots; i++)
  	  		  		{
  	  		  			PdfAnnot annot = (PdfAnnot) vec.elementAt(i);

  	  		  			if (!(annot.isMarkup() || annot.isFormField()))
  	  		  			{
  	  		  				continue;
  	  		  			}

  	  		  			int groupNum = annot.getGroupNum();
	  		  			// Annots with a group number of 0 or below are skipped entirely. For
	  		  			// example, an annot in group 4 collects every render object whose group is
	  		  			// 4. Sticky notes and supported form fields skip the search. Any annot
	  		  			// that ends with nothing found builds its own objects via
	  		  			// createRenderObjs.
	  		  			if (groupNum > 0)	// ignore ignored annots
	  		  			{
	  		  				boolean foundRenderObjs = false;

	  		  				if (annot.getType() != PdfAnnot.STICKY_NOTE)
	  		  				{
	  		  					// Supported form fields create their own render objects.

  		  				  		if (!(annot.isFormField() && annot.isSupported()))
  		  				  		{
  		  		  		  			for (int j=0; j < renderObjsSize; j++)
  		  		  		  			{
  		  		  		  				RenderObj obj = (RenderObj) renderObjs.elementAt(j);
  		  		  		  				if (obj.getGroupNum() == groupNum)
  		  		  		  				{
  		  		  		  					annot.addRenderObj(obj);
  		  		  		  					foundRenderObjs = true;
  		  		  		  				}
  		  		  		  			}
  		  				  		}
	  		  				}
	  		  				if (!foundRenderObjs)
	  		  				{
	  		  					annot.createRenderObjs();
	  		  				}
	  		  			}
  	  		  		}

  	  		  		// Replies hand their render objects over to the annot they reply to.

  	  		  		for (int i=0; i < numAnnots; i++)
  	  		  		{
  	  		  			PdfAnnot annot = (PdfAnnot) vec.elementAt(i);

	  		  			int irt = annot.inReplyTo();
	  		  			if (irt != 0)
	  		  			{
	  		  				// Only an inReplyTo value of 1 hands the reply's render objects to its
	  		  				// parent, and only if the parent is found on this page. Every nonzero
	  		  				// value then clears the reply's own objects, so the reply contributes
	  		  				// none itself.
	  		  				if (irt == 1)
	  		  				{
	  		  					PdfAnnot parentAnnot = getInReplyToAnnot(annot);

  		  			  			Vector objs = annot.getRenderObjs();
  		  			  			int objsSize = objs.size();
  		  			  			for (int j=0; parentAnnot != null && j < objsSize; j++)
  		  			  			{
  		  			  				parentAnnot.addRenderObj((RenderObj) objs.elementAt(j));
  		  			  			}
	  		  				}
  		  			  		annot.clearRenderObjs();
	  		  			}
  	  		  			else if (annot.getType() == PdfAnnot.PENCIL)
  	  		  			{
  	  		  				// Each render object of a PENCIL annot is cast to PathObj and gets bit
  	  		  				// value 8 set in its path flags.
  	  		  				Vector renderObjs2 = annot.getRenderObjs();
  	  		  				int renderObjsSize2 = renderObjs2.size();
  	  		  				for (int j=0; j < renderObjsSize2; j++)
  	  		  				{
  	  		  					((PathObj) renderObjs2.elementAt(j)).pathFlags |= 8;
  	  		  				}
  	  		  			}
  	  		  		}
  	  			}
  	  		}
  		}
  		catch (Exception e) {}
  	}

	public PdfAnnot getReplyAnnot(PdfAnnot parentAnnot)
  	{
  		// Returns the first annot on the parent's page whose reply reference equals the parent's
  		// reference, or null. Only cached pages are searched.
  		Vector vec = hashtable.get(new Integer(parentAnnot.getPageNum()));
  		if (vec != null)
  		{
  			PDFRef ref = parentAnnot.getRef();

  			int size = vec.size();
  			for (int i=0; i < size; i++)
  			{
  				PdfAnnot annot = (PdfAnnot) vec.elementAt(i);
  				PDFRef irtRef = annot.getIRTRef();
  				if (irtRef != null && ref.equals(irtRef))
  				{
  					return (annot);
  				}
  			}
  		}
  		return (null);
  	}

	public PdfAnnot getInReplyToAnnot(PdfAnnot annot)
  	{
  		// Searches in the reverse direction: it finds the annot on the same cached page whose own
  		// reference equals this annot's reply reference.
  		PDFRef irtRef = annot.getIRTRef();
  		if (irtRef != null)
  		{
  	  		Vector vec = hashtable.get(new Integer(annot.getPageNum()));
  	  		if (vec != null)
  	  		{
  	  			int size = vec.size();
  	  			for (int i=0; i < size; i++)
  	  			{
  	  				PdfAnnot annot2 = (PdfAnnot) vec.elementAt(i);
  	  				if (annot2.getRef().equals(irtRef))
  	  				{
  	  					return (annot2);
  	  				}
  	  			}
  	  		}
  		}
  		return (null);
  	}

  	private Vector<PdfAnnot> filterDisplayAnnots(Vector<PdfAnnot> vec)
  	{
  		Vector<PdfAnnot> vec2 = new Vector<PdfAnnot>();

  		int size = vec.size();
  		for (int i=0; i < size; i++)
  		{
  			PdfAnnot annot = (PdfAnnot) vec.elementAt(i);
  			if (annot.isDisplayable())
  			{
  				vec2.addElement(annot);
  			}
  		}
  		return (vec2);
  	}

	public class WidgetIterator implements Iterator<PdfWidgetAnnot>
	{
		private int _index;
		private Vector<PdfAnnot> _annots;
		private int _count;
		private PdfAnnot _next;

		public WidgetIterator(int pageNum)
		{
			// A page that was never loaded leaves _annots and _next null, so hasNext is false at
			// once.
			_annots = (Vector) hashtable.get(pageNum);
			if (_annots != null)
			{
				_count = _annots.size();
				// This first call only advances to the first match; its null return is discarded.
				next(); // sets up _index and _next
			}
		}

		public boolean hasNext() {return (_next != null);}

		/**
		 * Returns the prefetched annot and advances to the next one whose getType() is 21. Past
		 * the end it returns null instead of throwing.
		 */
		public PdfWidgetAnnot next()
		{
			PdfWidgetAnnot next = (PdfWidgetAnnot)_next;
			_next = null;
			while (_index < _count)
			{
				PdfAnnot annot = _annots.elementAt(_index++);
				if (annot.getType() == 21)
				{
					_next = annot;
					break;
				}
			}
			return (next);
		}
		/**
		 * Removal is silently ignored.
		 */
		public void remove() {}
	}
}
