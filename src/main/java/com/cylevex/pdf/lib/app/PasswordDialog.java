/*
 * Asks for a document password. OK reloads the document at the render state's path with the typed
 * text, and Cancel closes it. Enter and Back pressed on the field trigger those same buttons. show
 * focuses the field and raises the soft keyboard after a short delay.
 */
package com.cylevex.pdf.lib.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class PasswordDialog extends AlertDialog 
{
	private EditText et;

	protected PasswordDialog(final Context context, final RenderView rv) 
	{
		super(context);
		
		Resources resources = context.getResources();
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(ResourceHelper.getLayoutId("pdflib_password"), null);
		et = (EditText)view.findViewById(ResourceHelper.getViewId("pdflib_password_edit"));
		setView(view);

		setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(ResourceHelper.getStringId("pdflib_misc_ok")), 
		new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The password is read from the field when OK is pressed, not when the dialog is
				// built.
				rv.loadDoc(rv.getRenderState().pathName, et.getText().toString());
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(ResourceHelper.getStringId("pdflib_misc_cancel")), 
		new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				rv.closeDoc(true);
			}
		});
		
		et.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Enter acts on key up and Back on key down, and both are consumed. The search key
				// is also swallowed, so it does nothing while the field has focus.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// getButton returns null if the dialog's buttons do not exist yet, hence the
					// check before clicking.
					Button positiveBtn = getButton(DialogInterface.BUTTON_POSITIVE);
					if (positiveBtn != null)
						positiveBtn.performClick();
					return true;
				}
				else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
				{
					Button negativeBtn = getButton(DialogInterface.BUTTON_NEGATIVE);
					if (negativeBtn != null)
						 negativeBtn.performClick();
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;

				return false;
			}
		});
		
		// Touching outside the dialog neither dismisses it nor runs either button's action.
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void show() 
	{
		super.show();
		if (et != null)
		{
			// Focus and the keyboard are requested 100 ms after super.show, so the field is
			// already part of the shown dialog.
			et.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					et.requestFocus();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.showSoftInput(et, 0);
				}
	        },
			100);
		}
	}
}
