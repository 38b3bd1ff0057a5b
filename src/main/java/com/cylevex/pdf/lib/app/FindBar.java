/*
 * Provides the search bar for a RenderView: a text field with a drop-down of recent search strings
 * plus previous, next and close buttons. The constructor inflates the layout, hides the bar and
 * loads the saved recent list, but init(RenderView) must run before the bar is shown or clicked,
 * because it stores the view and attaches every listener. A previous or next click moves the text
 * to the front of the recent list, persists that list and hands the text to the view's
 * FindManager. Recent strings are saved as URL-safe Base64 entries joined by '|'.
 */
package com.cylevex.pdf.lib.app;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.iharder.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FindBar extends LinearLayout
{
  private Context ctx;
  /**
   * Null until init runs; close(), show(true) and the button handlers all dereference it.
   */
  private RenderView renderView;

  private ImageButton prevControl;
  private ImageButton nextControl;
  private AutoCompleteTextView findControl;
  private ImageButton closeControl;

  /**
   * addRecent trims the list to this many entries, counting the one it is about to insert.
   */
  private static final int NUM_RECENT_FINDS = 20;
  private ArrayList<String> recentList;

  /**
   * Set by the long-click listener and cleared by the next plain click; read from outside through
   * isLongClicked().
   */
  private boolean longClicked;
  /**
   * Refreshed from every key event on the text field, so it reflects the last key seen rather than
   * the current keyboard state.
   */
  private boolean shiftPressed;

  public FindBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    ctx = context;

    // inflate controls from XML
    {
      int viewId = ResourceHelper.getLayoutId("pdflib_findbar");
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(viewId, this, true);

      prevControl= (ImageButton)findViewById(ResourceHelper.getViewId("pdflib_prev_control"));
      nextControl= (ImageButton)findViewById(ResourceHelper.getViewId("pdflib_next_control"));

      findControl= (AutoCompleteTextView)findViewById(ResourceHelper.getViewId("pdflib_find_control"));

      closeControl= (ImageButton)findViewById(ResourceHelper.getViewId("pdflib_close_control"));
    }

    // Starts hidden; show(true) makes it visible.
    setVisibility(View.GONE);

    // Loaded before updateList so the first adapter already holds the saved entries.
    recentList = loadRecent();
    updateList();
  }

  /**
   * Moves text to the front, dropping an existing entry that differs only in case. Example: with
   * ["Foo", "bar"], addRecent("BAR") removes index 1 and gives ["BAR", "Foo"]. If the match is
   * already at index 0, the method returns early and keeps the old casing.
   */
  public void addRecent(String text)
  {
    int curNum = recentList.size();
    for (int i = 0; i < curNum; i++)
    {
      if (recentList.get(i).equalsIgnoreCase(text))
      {
        // already the most recent entry, nothing to change
        if (i == 0)
          return;

        else
          recentList.remove(i);

        break;
      }
    }

    // Removes index 19 until at most 19 entries remain, so the insert below brings the list to at
    // most 20. Example: 20 entries and no match means one removal, then 20 again after the insert.
    while (recentList.size() > NUM_RECENT_FINDS-1)
      recentList.remove(NUM_RECENT_FINDS-1);

    recentList.add(0, text);

    // The adapter is rebuilt first so the drop-down shows the new order, then the list is written
    // to Prefs.
    updateList();
    saveRecent();
  }

  /**
   * Stopping the FindManager clears its text and hits, and postInvalidate makes the view redraw
   * without them.
   */
  public void close()
  {
    show(false);
    renderView.getFindManager().stop();
    renderView.postInvalidate();
  }

  public ImageButton getCloseControl()
  {
    return closeControl;
  }

  public ImageButton getNextControl()
  {
    return nextControl;
  }

  public ImageButton getPrevControl()
  {
    return prevControl;
  }

  public String getText()
  {
    return findControl.getText().toString();
  }

  /**
   * Both buttons stay disabled until the field holds text. The text watcher re-enables them on
   * each edit, which in turn gates the Enter handling in onKey.
   */
  public void init(RenderView _renderView)
  {
    renderView = _renderView;
    {
      prevControl.setEnabled(false);
      nextControl.setEnabled(false);
    }

    findControl.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        String findStr = findControl.getText().toString();
        boolean enabled = (findStr != null && findStr.length() > 0);
        prevControl.setEnabled(enabled);
        nextControl.setEnabled(enabled);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });

    findControl.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (isLongClicked())
          updateLongClicked(false);
      }
    });

    findControl.setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        updateLongClicked(true);
        // Returning false leaves the long press unconsumed, so the field's default long-press
        // behaviour still runs.
        return false;
      }
    });

    findControl.setOnKeyListener(new OnKeyListener()
    {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // Recorded before any early return, so even a swallowed '|' key updates the flag.
        updateShiftPressed(event.isShiftPressed());
        boolean completed = false;
        if (!findControl.isPopupShowing())
        {
          // no popup showing, search on ENTER
          if (event.getAction() == KeyEvent.ACTION_DOWN)
          {
            if (keyCode == KeyEvent.KEYCODE_ENTER)
              completed = true;

            else
            {
              int unicodeChar = event.getUnicodeChar();

              // '|' separates the entries of the saved recent list, so swallow it
              if (unicodeChar == '|')
                return true;
            }
          }
        }

        else
        {
          // popup showing: ENTER selects the suggestion, then searches
          if (event.getAction() == KeyEvent.ACTION_DOWN)
          {
            if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
              // Copies the highlighted suggestion into the field before the search reads the text.
              findControl.performCompletion();
              findControl.dismissDropDown();
              completed = true;
            }
          }
        }

        // Shift+Enter searches backwards and plain Enter forwards. Nothing happens when the target
        // button is disabled, which means the field is empty.
        if (completed)
        {
          // simulate clicking Find
          if (event.isShiftPressed())
          {
            if (prevControl.isEnabled())
              prevControl.performClick();
          }
          else
          {
            if (nextControl.isEnabled())
              nextControl.performClick();
          }

          // Consuming the event stops Enter from being inserted into the field.
          return true;
        }

        return false;
      }
    });

    prevControl.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The search only runs while the render state's pageBlocked is set; otherwise a
        // wait-for-page-load notice is shown instead.
        if (renderView.getRenderState().pageBlocked)
        {
          String findStr = findControl.getText().toString();
          if (findStr != null && findStr.length() > 0)
          {
            addRecent(findStr);
            renderView.getFindManager().findPrev(findStr);
            showVirtualKeyboard(false);
          }
        }
        else
          Utils.showWaitPageLoad(renderView.getContext());
      }
    });

    nextControl.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (renderView.getRenderState().pageBlocked)
        {
          String findStr = findControl.getText().toString();
          if (findStr != null && findStr.length() > 0)
          {
            addRecent(findStr);
            renderView.getFindManager().findNext(findStr);
            showVirtualKeyboard(false);
          }
        }
        else
          Utils.showWaitPageLoad(renderView.getContext());
      }
    });

    // The layout may lack a close control, so its listener is attached only when the view was
    // found.
    if (closeControl != null)
    {
      closeControl.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          close();
        }
      });
    }
  }

  public boolean isLongClicked()
  {
    return longClicked;
  }

  public boolean isShiftPressed()
  {
    return shiftPressed;
  }

  /**
   * Splits the stored string on '|', which sits in a character class because a bare '|' means
   * alternation in a regex. Empty pieces are skipped and each remaining piece is Base64-decoded,
   * keeping the saved order with the most recent first.
   */
  public ArrayList<String> loadRecent()
  {
    ArrayList<String> list = new ArrayList<String>(5);

    String recentFindInfo = Prefs.getRecentFindInfo(getContext());
    if (recentFindInfo != null)
    {
      Pattern pattern = Pattern.compile("[|]");
      String[] findStrs = pattern.split(recentFindInfo);

      for (int i = 0; i < findStrs.length; i++)
      {
        if (findStrs[i].length() > 0)
        {
          try
          {
            recentFindInfo = new String(Base64.decode(findStrs[i], Base64.URL_SAFE));
          }
          catch (IOException e) {}

          list.add(recentFindInfo);  // keep saved order, most recent first
        }
      }
    }

    return list;
  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    super.dispatchDraw(canvas);
  }

  /**
   * Each entry is Base64-encoded with the URL-safe alphabet, which contains no '|', so joining
   * with '|' lets loadRecent split entries back out unambiguously. An empty list is saved as an
   * empty string.
   */
  public void saveRecent()
  {
    String recentFindInfo = "";
    int curNum = recentList.size();
    for (int i = 0; i < curNum; i++)
    {
      try
      {
        String findStr= recentList.get(i);
        findStr = Base64.encodeBytes(findStr.getBytes(), Base64.URL_SAFE);

        if (recentFindInfo.length() > 0)
          recentFindInfo += "|";
        recentFindInfo += findStr;
      }
      catch (IOException e) {}
    }

    Prefs.setRecentFindInfo(getContext(), recentFindInfo);
  }

  public void show(boolean yes)
  {
    // Each direction changes visibility only when needed, but always posts the keyboard request so
    // focus and the soft keyboard follow the bar.
    if (yes)
    {
      if (getVisibility() != View.VISIBLE)
      {
        renderView.getRenderState();
        setVisibility(View.VISIBLE);
      }

      showVirtualKeyboard(true);
    }
    else
    {
      if (getVisibility() == View.VISIBLE)
        setVisibility(View.GONE);

      showVirtualKeyboard(false);
    }
  }

  public void showVirtualKeyboard(final boolean show)
  {
    // show or hide the soft keyboard after a short delay
    findControl.postDelayed(new Runnable()
    {
      public void run()
      {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show)
        {
          // Focus is taken first because showSoftInput acts on the focused view.
          findControl.requestFocus();
          imm.showSoftInput(findControl, 0);
        }
        else
          imm.hideSoftInputFromWindow(findControl.getWindowToken(), 0);
      }
    }, 100);
  }

  /**
   * Builds a new adapter over the live recentList each time it is called, so the suggestions
   * reflect the list's current contents.
   */
  private void updateList()
  {
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), 17367050, recentList);
    findControl.setAdapter(adapter);
  }

  public void updateLongClicked(boolean yes)
  {
    longClicked = yes;
  }

  public void updateShiftPressed(boolean yes)
  {
    shiftPressed = yes;
  }
}
