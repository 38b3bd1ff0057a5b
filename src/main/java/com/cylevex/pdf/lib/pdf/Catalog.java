/*
 * Reads the document catalog once in the constructor: it checks the page tree root and its page
 * count, and keeps the optional entries it finds (named destinations, the destination name tree,
 * base URI, metadata stream, structure tree root, outline, AcroForm). Pages are built lazily.
 * getPage asks readPageInfo to walk down from pagesDict to the requested page, layering inherited
 * attributes through PageAttrs, and setPage stores the result in a vector that grows on demand.
 * findPage goes the other way: calcPrevPages climbs /Parent links from a page reference and counts
 * the pages before it. findDest looks a name up in the /Dests dictionary first and then in the
 * name tree through findDestInTree.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Vector;

/**
 * This class contains all of the information in the PDF catalog.
 */
class Catalog
{
    /**
     * Used to resolve the catalog itself and, in calcPrevPages, to fetch page tree nodes by
     * reference; each built Page also receives it.
     */
    private XRef xref;

    /**
     * Slot page-1 holds that page once it has been read; slots for pages not read yet are null, or
     * lie beyond the vector's size.
     */
    private Vector<Page> pages;
    /**
     * Taken from the root /Count; getPage never reads beyond it.
     */
    private int numPages;
    /**
     * Root of the page tree, where every readPageInfo walk starts.
     */
    PDFDict pagesDict;
    /**
     * Either this or nameTree may be null; findDest tries this dictionary before the tree.
     */
    private PDFDict dests;
    private PDFDict nameTree;
    private String baseURI;
    private PDFStream metadata;
    private PDFDict structTreeRoot;
    private PDFDict outline;
    private PDFDict acroForm;

    /**
     * Throws SyntaxException only if the catalog, the root /Pages or its /Count has the wrong
     * type, or if the count is negative; each other entry is left null when it is missing or has a
     * different type.
     */
    Catalog(XRef xrefA) throws SyntaxException
    {
        Object obj;
        PDFDict catDict;
        Object obj2;

        xref = xrefA;

        // read catalog
        if (!((obj = xref.getCatalog()) instanceof PDFDict))
            throw new SyntaxException("Catalog object is wrong type");
        catDict = (PDFDict) obj;

        // get the page tree
        if (!((obj = catDict.lookup("/Pages")) instanceof PDFDict))
            throw new SyntaxException("Top-level pages object is wrong type");
        pagesDict = (PDFDict) obj;

        // get the page count
        if (!((obj = pagesDict.lookup("/Count")) instanceof Number))
            throw new SyntaxException("Page count in top-level pages object is wrong type");
        // intValue truncates a real count, so 3.0 becomes 3.
        numPages = ((Number) obj).intValue();
        if (numPages < 0)
            throw new SyntaxException("Page count in top-level pages object is invalid");

        // the page list grows as pages are read on demand
        pages = new Vector<Page>();

        // named destinations dictionary
        dests = null;
        if ((obj = catDict.lookup("/Dests")) instanceof PDFDict)
        {
            dests = (PDFDict) obj;
        }

        // read the name tree
        nameTree = null;
        if ((obj = catDict.lookup("/Names")) instanceof PDFDict)
        {
            // Only the /Dests tree inside /Names is kept; other name trees there are not read.
            if ((obj2 = ((PDFDict) obj).lookup("/Dests")) instanceof PDFDict)
            {
                nameTree = (PDFDict) obj2;
            }
        }

        // get the base URI
        baseURI = null;
        if ((obj = catDict.lookup("/URI")) instanceof PDFDict)
        {
            if ((obj2 = ((PDFDict) obj).lookup("/Base")) instanceof PDFString)
            {
                baseURI = ((PDFString) obj2).getString();
            }
        }

        // get the metadata stream
        metadata = null;
        if ((obj = catDict.lookup("/Metadata")) instanceof PDFStream)
            metadata = (PDFStream) obj;

        // get the structure tree root
        structTreeRoot = null;
        if ((obj = catDict.lookup("/StructTreeRoot")) instanceof PDFDict)
            structTreeRoot = (PDFDict) obj;

        // get the outline
        outline = null;
        if ((obj = catDict.lookup("/Outlines")) instanceof PDFDict)
        {
            outline = (PDFDict) obj;
        }

        // get the AcroForm
        acroForm = null;
        if ((obj = catDict.lookup("/AcroForm")) instanceof PDFDict)
        {
            acroForm = (PDFDict) obj;
            // add the (optional) reference to the AcroForm dict
            PDFObject refObj = new PDFObject();
            // lookupNF returns the entry unresolved, so an indirect AcroForm yields its reference,
            // which is stored inside the AcroForm dictionary under a key without a leading slash;
            // a direct AcroForm gets no such entry.
            refObj.obj = catDict.lookupNF("/AcroForm");
            if (refObj.obj instanceof PDFRef)
            {
                acroForm.add("AcroFormRef", refObj);
            }
        }
    }

    /**
     * Returns the number of pages in the document.
     */
    int getNumPages()
    {
        return numPages;
    }

    /**
     * Pads the vector with nulls when needed: with size 2 and page 5, setSize(5) leaves slots 2
     * and 3 null and slot 4 receives p.
     */
    private void setPage(int page, Page p)
    {
        if (pages.size() < page)
            pages.setSize(page);
        pages.setElementAt(p, page - 1);
    }

    /**
     * @param page	page number
     */
    Page getPage(int page)
    {
        // The tree is walked only for a page in 1..numPages that is not stored yet, so a second
        // call for the same page returns the stored Page without reading the tree again.
        if ((page >= 1) && (numPages >= page)
                && (pages.size() < page || pages.elementAt(page - 1) == null))
        {
            try
            {
                readPageInfo(pagesDict, null, page, 0);
            }
            catch (SyntaxException e)
            {
                // A malformed tree is reported, not thrown, and the caller gets whatever the slot
                // holds, often null.
                PDFError.error(-1, e.getMessage());
            }
        }
        // The slot can still be null within the vector's size, for example when the walk never
        // reached the page; the cast then yields null.
        if (page >= 1 && page > pages.size())
            return null;
        return (Page) pages.elementAt(page - 1);
    }

    /**
     * Returns the base URI, or {@code null} if there is none.
     */
    String getBaseURI()
    {
        return baseURI;
    }

    /**
     * returns the contents of the metadata stream, or {@code null} if there
     * is no metadata.
     */
    String readMetadata()
    {
        // No /Metadata stream in the catalog gives null.
        if (!(metadata instanceof PDFStream))
            return null;

        Object typeObj;
        String type;
        if ((typeObj = metadata.getDict().lookup("/Subtype")) != "/XML")
        {
            type = "???";
            if (typeObj instanceof String)
                type = (String) typeObj;
            // The unknown subtype is only reported; the stream is still read and returned.
            PDFError.error(-1, "Unknown Metadata type: '" + type + "'");
        }

        StringBuffer sbuf = new StringBuffer();
        int c;
        // Rewinding first lets each call reread the whole stream; each value from getChar becomes
        // one char, with no charset decoding, until -1 ends the loop.
        metadata.reset();
        while ((c = metadata.getChar()) != -1)
            sbuf.append((char) c);
        metadata.close();

        return sbuf.toString();
    }

    /**
     * Returns the structure tree root object.
     */
    Object getStructTreeRoot()
    {
        return structTreeRoot;
    }

    /**
     * Returns the 1-based page number, or 0 after reporting the error when calcPrevPages throws.
     */
    int findPage(PDFRef ref)
    {
        int page = 0;
        try
        {
            page = calcPrevPages(ref) + 1;
        }
        catch (SyntaxException e)
        {
            PDFError.error(-1, e.getMessage());
        }
        return page;
    }

    /**
     * Counts the pages that come before ref in document order. It first takes the count before
     * ref's parent, recursively up to the root, then adds the siblings listed before ref in the
     * parent's /Kids. Example: root Kids [A (Count 3), B (Count 2)], B Kids [p4, p5]. For p5,
     * calcPrevPages(B) gives 0 for the root, then adds A's 3 to reach 3. B's kid count equals its
     * /Count, so p4 adds 1, giving 4, and findPage returns 5.
     */
    int calcPrevPages(PDFRef ref) throws SyntaxException
    {
        Object obj, parentRef, parent;
        PDFDict pagesDict, kidDict, parentDict;
        PDFArray kids;
        Number kidsCount;
        int i, parentLength;
        int pages;

        pages = 0;
        // A reference that does not resolve to a dictionary adds nothing.
        if (!((obj = xref.fetch(ref)) instanceof PDFDict))
        {
            return pages;
        }
        pagesDict = (PDFDict) obj;
        // The unresolved /Parent reference feeds the recursion, while the resolved dictionary
        // below supplies /Kids and /Count.
        if ((parentRef = pagesDict.lookupNF("/Parent")) instanceof PDFRef)
        {
            pages = calcPrevPages((PDFRef) parentRef);
            if ((parent = pagesDict.lookup("/Parent")) instanceof PDFDict)
            {
                parentDict = (PDFDict) parent;
                kids = (PDFArray) parentDict.lookup("/Kids");
                if (!((obj = parentDict.lookup("/Count")) instanceof Number))
                    throw new SyntaxException("Page count in pages object is wrong type");
                kidsCount = (Number) obj;
                parentLength = kids.getLength();
                // When the number of kids equals /Count, each kid is taken as one page, so each
                // sibling before ref adds 1 without being fetched.
                if (parentLength == kidsCount.intValue())
                {
                    for (i = 0; i < parentLength; ++i)
                    {
                        // Kids are compared by reference, not by resolved content.
                        if (((PDFRef) kids.getNF(i)).equals(ref))
                        {
                            break;
                        }
                        pages++;
                    }
                }
                else
                {
                    // Otherwise each earlier kid is resolved: a /Page adds 1, and an intermediate
                    // node adds its own /Count.
                    for (i = 0; i < parentLength; ++i)
                    {
                        if (((PDFRef) kids.getNF(i)).equals(ref))
                        {
                            break;
                        }
                        else if ((obj = kids.get(i)) instanceof PDFDict)
                        {
                            kidDict = (PDFDict) obj;
                            if (kidDict.is("/Page"))
                            {
                                pages++;
                            }
                            else
                            {
                                if (!((obj = kidDict.lookup("/Count")) instanceof Number))
                                    throw new SyntaxException(
                                            "Page count in page kids object is wrong type");
                                pages += ((Number) obj).intValue();
                            }
                        }
                    }
                }
            }
        }
        return pages;
    }

    /**
     * Dictionary keys carry a leading slash, so one is added when missing. The name tree is
     * searched with the name exactly as passed.
     */
    LinkDest findDest(String name)
    {
        Object obj = null;
        // try the name dictionary
        if (dests != null)
        {
            String key = null;
            if(name.startsWith("/"))
                key = name;
            else
                key = ("/" + name).intern();
            obj = dests.lookup(key);
        }
        // try the name tree
        if (obj == null && nameTree != null)
            obj = findDestInTree(nameTree, name);

        if (obj == null)
            return null;

        // convert the dest to a LinkDest
        LinkDest dest2 = null;
        try
        {
            // A destination is either an array or a dictionary whose /D entry is an array.
            // Anything else is reported and yields null, as does a SyntaxException from LinkDest.
            if (obj instanceof PDFArray)
            {
                dest2 = new LinkDest((PDFArray) obj);
            }
            else if (obj instanceof PDFDict && (obj = ((PDFDict) obj).lookup("/D")) instanceof PDFArray)
            {
                dest2 = new LinkDest((PDFArray) obj);
            }
            else
            {
                PDFError.error(-1, "Bad named destination value");
            }
        }
        catch (SyntaxException e)
        {
            PDFError.error(-1, e.getMessage());
            dest2 = null;
        }
        return dest2;
    }

    /**
     * Searches one node of the destination name tree. A node with /Names is a leaf of alternating
     * key and value entries; any other node with /Kids is searched by descending into the first
     * kid whose /Limits range holds the name. Returns null when there is no match, including when
     * that kid lacks the name, since no later kid is tried.
     */
    private Object findDestInTree(PDFDict tree, String name)
    {
        Object namesObj, obj0, obj1, kidsObj;
        PDFArray namesArray, limits;
        PDFDict kid;

        if ((namesObj = tree.lookup("/Names")) instanceof PDFArray)
        {
            namesArray = (PDFArray) namesObj;
            // Steps over key and value pairs; a pair whose key is not a string is skipped.
            for (int i = 0; i < namesArray.getLength(); i += 2)
            {
                if ((obj0 = namesArray.get(i)) instanceof PDFString)
                {
                    int cmp = name.compareTo(((PDFString) obj0).getString());
                    if (cmp == 0)
                    {
                        return namesArray.get(i + 1);
                    }
                    // Keys are scanned in ascending order, so once the name sorts before the
                    // current key no later key can match.
                    if (cmp < 0)
                    {
                        break;
                    }
                }
            }
        }
        else if ((kidsObj = tree.lookup("/Kids")) instanceof PDFArray)
        {
            for (int i = 0; i < ((PDFArray) kidsObj).getLength(); ++i)
            {
                if ((obj0 = ((PDFArray) kidsObj).get(i)) instanceof PDFDict)
                {
                    kid = (PDFDict) obj0;
                    if ((obj1 = kid.lookup("/Limits")) instanceof PDFArray)
                    {
                        limits = (PDFArray) obj1;
                        if ((obj0 = limits.get(0)) instanceof PDFString)
                        {
                            // Both bounds are inclusive: with kids limited to ["a","m"] and
                            // ["n","z"], the name "p" descends into the second kid.
                            if (name.compareTo(((PDFString) obj0).getString()) >= 0)
                            {
                                if ((obj0 = limits.get(1)) instanceof PDFString)
                                {
                                    if (name.compareTo(((PDFString) obj0).getString()) <= 0)
                                    {
                                        return findDestInTree(kid, name);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * returns the named destinations dictionary.
     */
    PDFDict getDests()
    {
        return dests;
    }

    /**
     * returns the name tree.
     */
    PDFDict getNameTree()
    {
        return nameTree;
    }

    /**
     * Returns the outline dictionary.
     */
    PDFDict getOutline()
    {
        return outline;
    }

    /**
     * returns the AcroForm dictionary.
     */
    PDFDict getAcroForm()
    {
        return acroForm;
    }

    /**
     * Finds page number page below pagesDict2 and stores it through setPage. attrs1 holds the
     * attributes inherited from above (null at the root), and p1 is the number of pages before
     * this node. If nothing matches, the method returns without storing anything.
     */
    private void readPageInfo(PDFDict pagesDict2, PageAttrs attrs1, int page, int p1)
            throws SyntaxException
    {
        Object obj, obj2;
        PageAttrs attrs;
        Number count;
        PDFDict dict;
        PDFArray kids;
        PDFRef pageRef;
        boolean more;
        int pg, i;

        // This node's attributes are layered onto the inherited ones before any kid is read.
        attrs = new PageAttrs(attrs1, pagesDict2);
        if (!((obj = pagesDict2.lookup("/Kids")) instanceof PDFArray))
            throw new SyntaxException("Kids object (page " + (p1 + 1) + ") is wrong type");
        kids = (PDFArray) obj;
        if (!((obj = pagesDict2.lookup("/Count")) instanceof Number))
            throw new SyntaxException("Page count in pages object is wrong type");
        count = (Number) obj;
        // When the number of kids equals /Count, each kid is taken as one page and indexed
        // directly. For example, with 4 kids, Count 4, p1 = 8 and page 10, index 1 is taken.
        if (kids.getLength() == count.intValue())
        {
            // This is a leaf pages node
            obj2 = kids.get(page - p1 - 1);
            if (obj2 instanceof PDFDict)
            {
                dict = (PDFDict) obj2;
                if (dict.is("/Page"))
                {
                    attrs = new PageAttrs(attrs, (PDFDict) obj2);
                    pageRef = (PDFRef) kids.getNF(page - p1 - 1);
                    setPage(page, new Page(xref, page, pageRef, dict, attrs));
                }
                else
                {
                    // A node found where a page was expected is entered with p1 = page-1, so its
                    // index page-p1-1 works out to 0.
                    readPageInfo(dict, attrs, page, page - 1);
                }
            }
        }
        else
        {
            more = true;
            pg = 0;
            // Scans the kids and counts the pages passed so far in pg. When a subtree would reach
            // page, its /Kids replace the current list, its attributes are layered on, and the
            // scan restarts with pg unchanged. For example, with kids [Page, Pages(Count 5)] and
            // page 4, pg is 1 after the first kid. Since 1+5 >= 4, the scan enters the subtree,
            // and its third page brings pg to 4.
            while (more)
            {
                more = false;
                for (i = 0; i < kids.getLength(); ++i)
                {
                    // kids should be all page nodes
                    obj2 = kids.get(i);
                    if (obj2 instanceof PDFDict)
                    {
                        dict = (PDFDict) obj2;
                        if (dict.is("/Page"))
                        {
                            pg++;
                            if (pg == page)
                            {
                                attrs = new PageAttrs(attrs, dict);
                                pageRef = (PDFRef) kids.getNF(i);
                                setPage(page, new Page(xref, page, pageRef, dict, attrs));
                                break;
                            }
                        }
                        else
                        {
                            if (!((obj = dict.lookup("/Count")) instanceof Number))
                                throw new SyntaxException(
                                        "Page count in page kids object is wrong type");
                            count = (Number) obj;
                            if (pg + count.intValue() >= page)
                            {
                                if ((obj = dict.lookup("/Kids")) instanceof PDFArray)
                                {
                                    kids = (PDFArray) obj;
                                    attrs = new PageAttrs(attrs, dict);
                                    more = true;
                                    // Breaking out with more set restarts the for loop over the
                                    // subtree's kids.
                                    break;
                                }
                                else
                                {
                                    throw new SyntaxException("Kids object (page " + (pg + 1)
                                            + ") is wrong type");
                                }
                            }
                            pg += count.intValue();
                        }
                    }
                    else
                    {
                        // A kid that is not a dictionary is reported and skipped without being
                        // counted in pg.
                        PDFError.error(-1, "Kid object (page " + (pg + 1) + ") is wrong type");
                    }
                }
            }
        }
    }
}
