/*
 * Animates the RenderView's scroll by driving a Scroller and reposting itself to the view until
 * the animation ends. Each run passes the position change since the previous frame to scrollDelta,
 * with a hint of 1 on the first move, 2 on later moves and 3 on a final zero-length call. The
 * three start overloads begin an unbounded fling, a bounded fling or a timed scroll, and stop
 * cancels any of them.
 */
package com.cylevex.pdf.lib.app;

import android.widget.Scroller;

public class FlingManager implements Runnable
{
  private boolean aborted;
  private RenderView rv;
  private boolean flinging;

  private Scroller scroller;
  private int hint;
  /**
   * Every animation starts at 0,0, so these hold offsets from the start position.
   */
  private int lastX, lastY; // necessary bookkeeping

  public FlingManager(RenderView _rv)
  {
    rv = _rv;
    scroller = new Scroller(rv.getContext());
  }

  private void init()
  {
    // Cancels any pending run first, then clears the aborted flag that stop sets.
    stop();
    lastY = lastX = 0;
    aborted = false;
    flinging = true;
    hint = 1;
  }

  public boolean isFlinging()
  {
    return flinging;
  }

  public void run()
  {
    // A run that was already posted can still execute after stop; this flag makes it do nothing.
    if (aborted)
      return;

    if (scroller.computeScrollOffset())
    {
      int curX = scroller.getCurrX();
      int curY = scroller.getCurrY();

      if ((curX != lastX) || (curY != lastY))
      {
        // The delta is negated. Example: lastX 0 and curX 12 give scrollDelta(-12, ...).
        rv.scrollDelta(lastX - curX, lastY - curY, hint);
        lastX = curX;
        lastY = curY;
        if (hint == 1)
          hint = 2;
      }

      // Reposts itself until computeScrollOffset reports the animation is finished.
      rv.post(this);
    }

    else
    {
      // feed the last bit
      rv.scrollDelta(0, 0, 3);
      flinging = false;
    }
  }

  public void start(int vX, int vY)
  {
    init();
    // Integer extremes as bounds leave the fling unclamped.
    scroller.fling(lastX, lastY, vX, vY, Integer.MIN_VALUE,
        Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    rv.post(this);
  }

  public void start(int vX, int vY, int minX, int maxX, int minY, int maxY)
  {
    init();
    scroller.fling(lastX, lastY, vX, vY, minX, maxX, minY, maxY);
    rv.post(this);
  }

  public void start(int dX, int dY, int duration)
  {
    init();
    scroller.startScroll(lastX, lastY, dX, dY, duration);
    rv.post(this);
  }

  public void stop()
  {
    aborted = true;
    flinging = false;
    rv.removeCallbacks(this);
    scroller.abortAnimation();
  }
}
