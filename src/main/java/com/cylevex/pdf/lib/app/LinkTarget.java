package com.cylevex.pdf.lib.app;

import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.LinkDest;
import com.cylevex.pdf.lib.pdf.LinkGoTo;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.render.XYPoint;

// An encapsulation of a link destination, capable of deriving the
// destination page number and scroll point.

class LinkTarget
{
  private LinkDest dest;
  private int pageNum;
  private CpdfRender pdfRender;
  private XYPoint scroll;

  /**
   * A named destination is looked up only when there is no explicit one. dest stays null if
   * neither resolves, and isValid then reports false.
   */
  LinkTarget(LinkGoTo _dest, CpdfRender _pdfRender)
  {
    pdfRender = _pdfRender;
    pageNum = -1;

    dest = _dest.getDest();
    if (dest == null)
    {
      // It might be a name of a Dest
      String name = _dest.getNamedDest();

      if (name != null)
        dest = pdfRender.findDest(name);
    }
  }

  // Figure out what page the target refers to
  int getPageNum()
  {
    // -1 marks a page number not yet computed; once computed it is cached.
    if (pageNum == -1)
    {
      if (dest == null)
        pageNum = 1; // no destination, default to the first page
      else if (dest.isPageRef())
      {
        PDFRef pageRef = dest.getPageRef();
        pageNum = pdfRender.findPage(pageRef);
      }
      else
        pageNum = dest.getPageNum();
    }
    return pageNum;
  }

  // Figure out where to scroll the page to
  XYPoint getScrollPoint()
  {
    int x, y;

    if (dest == null)
    {
      x = 0;
      // Scroll to the top of the page
      try
      {
        y = pdfRender.getPageHeight(getPageNum());
      }
      catch (Exception e)
      {
        y = 0;
      }
    }
    else
    {
      // Coordinates are scaled by 100 and truncated: a left of 72.5 gives 7250.
      x =  (int) (dest.getLeft() * 100);
      y = (int) (dest.getTop() * 100);
      // A top of 0 without changeTop means the page top, so the page height is used for y.
      if ((y == 0) && !dest.getChangeTop())
      {
        // Scroll to the top of the page
        try
        {
          y = pdfRender.getPageHeight(getPageNum());
        }
        catch (Exception e)
        {
          y = 0;
        }
      }
    }
    return new XYPoint(x, y);
  }

  /**
   * The scroll point is computed on first use and cached for both axes.
   */
  int getXScroll()
  {
    if (scroll == null)
      scroll = getScrollPoint();
    return scroll.x;
  }

  int getYScroll()
  {
    if (scroll == null)
      scroll = getScrollPoint();
    return scroll.y;
  }

  boolean isValid()
  {
    return dest != null;
  }
}
