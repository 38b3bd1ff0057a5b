/*
 * Static helpers for the viewer. They look up the app version, build link URIs, split paths,
 * substitute text, draw centered canvas messages, classify the device by screen size, and show
 * dialogs and toasts whose resources are found by name through ResourceHelper. None of them keeps
 * state. calcScaledPixelSize, and showAlertDlg with finish set, cast the Context to Activity.
 * showPropertiesDlg reads document metadata from the RenderState's renderer.
 */
package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class Utils {
	
	/**
	 * The body is empty, so calling it has no effect.
	 */
	public static void performStartupChecks(Context context)
	{
	}
	
	/**
	 * Returns the package's versionCode, or 1 if the package manager cannot find this package.
	 */
	public static int getAppVersionCode(Context context)
	{
		int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 1;
			return versionCode;
		}
		return versionCode;
	}

	/**
	 * Uses the same lookup as getAppVersionCode but reads versionName, falling back to "?".
	 */
	public static String getAppVersionName(Context context) {
		String versionName;
		try {
		    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "?";
			return versionName;
		}
		return versionName;
	}
			
	//-----------------------------------------------------------------------------------
	// String Utils
	//-----------------------------------------------------------------------------------
	
    public static String verifyURIScheme(String uri) {
    	
    	//bail if already has valid schemes
    	String uriLC = uri.toLowerCase(); 
    	if (uriLC.startsWith("http:")) {
    		return uri;
    	}
    	if (uriLC.startsWith("https:")) {
    		return uri;
    	}
    	if (uriLC.startsWith("mailto:")) {
    		return uri;
    	}
    	if (uriLC.startsWith("tel:")) {
    		return uri;
    	}
    	//any other scheme is not supported
    	if (uri.indexOf(':')!=-1) {
    		return null;
    	}
    	
    	//determine if its an email
    	if (uri.indexOf('@')!=-1) {
    		return "mailto:"+uri;
    	}
    	
    	//determine if its a phone number
    	boolean allPhoneChars = true;
    	int len = uri.length();
    	for(int i=0;i<len;i++) {
    		char c = uri.charAt(i);
        	if (!Character.isDigit(c) && c!=' ' && c!='-' && c!='.' && c!='(' && c!=')') {
        		allPhoneChars = false;
        		break;
        	}
    	}
    	if (allPhoneChars) {
    		return "tel:"+uri;
    	}
    	
    	//assume its an http prefix
    	return "http://"+uri;
    }
    
	/**
	 * Returns true as soon as one char is above 127; an empty string gives false.
	 */
	public static boolean hasNonASCIIChars(String s) {
		int N = s.length();
		for(int i=0;i<N;i++) {
			char ch = s.charAt(i);
			if (ch > 127)
				return true;
		}
		return false;
	}
	
	/**
	 * Splits at the last separator and the last dot into {path, root name, extension}, so
	 * "/sdcard/docs/file.pdf" gives {"/sdcard/docs", "file", "pdf"}.
	 */
	public static String[] explodePathName(String pathName) {
		int slash = pathName.lastIndexOf(File.separatorChar);
		int dot = pathName.lastIndexOf('.');
		String[] array = new String[3];
		if (slash!=-1)
			array[0] = pathName.substring(0, slash);	//path
		else
			array[0] = "";								//no path
		// The dot must come at least two places after the slash, so a leading dot stays in the
		// name. "/d/.hidden" gives root ".hidden" with no extension, and "/a.b/c" ignores the dot
		// in the directory and gives root "c".
		if (dot>slash+1) {
			array[1] = pathName.substring(slash+1, dot);	//root name
			array[2] = pathName.substring(dot+1);			//extension
		} else {
			array[1] = pathName.substring(slash+1);	//no root, root name = whole name
			array[2] = "";								//no extension
		}
		return array;
	}
	
	/**
	 * Converts sp to pixels using the window's display metrics; ctx must be an Activity or the
	 * cast throws. For example, 12 sp at a scaledDensity of 2 gives 24 px.
	 */
	public static int calcScaledPixelSize(Context ctx, int size)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics));
	}
	
	/**
	 * Replaces every non-overlapping match, scanning left to right. replace("a-b-c", "-", "+")
	 * gives "a+b+c", and replacing "aa" in "aaa" with "b" gives "ba". A null str yields "" rather
	 * than null.
	 */
	public static String replace(String str, String pattern, String replace)
	{
		String result = null;

		if (str != null)
		{
			StringBuffer  sb = new StringBuffer();
			int    lastEnd = 0;
			int    found;
			int    size = pattern.length();

			while ((found = str.indexOf(pattern, lastEnd)) != -1)
			{
				sb.append(str.substring(lastEnd, found));
				sb.append(replace);
				lastEnd = found + size;
			}
			sb.append(str.substring(lastEnd));

			result = sb.toString();
		}
		else
		{
			result = "";
		}

		return result;
	}
	
	
	/**
	 * Looks up the string resource by name, then substitutes within its text.
	 */
	public static String replace(Context context, String resourceName, String pattern, String replace)
	{
		Resources resources = context.getResources();
		int id = ResourceHelper.getStringId(resourceName);
		return replace(resources.getString(id), pattern, replace);
	}
	
	public static void drawMsg(Canvas canvas, Rect rect, String message)
	{
		
		String[] mlist = Pattern.compile("\n").split(message);
		
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		float fh = paint.getFontSpacing();
		
		float x = rect.centerX();
		// Starts half the block's total height above the center. Three lines with a font spacing
		// of 20 give baselines at centerY-30, centerY-10 and centerY+10.
		float y = rect.centerY() - fh*mlist.length/2;
		
		for(int i=0;i<mlist.length;i++) {
			canvas.drawText(mlist[i],x,y+fh*i,paint);
		}
	}
		
	//-----------------------------------------------------------------------------------
	// Device Type Utils
	//-----------------------------------------------------------------------------------
	
	
	public static final int DT_PHONE_MDPI   = 1;
	public static final int DT_PHONE_XHDPI  = 2;
	public static final int DT_TABLET_7     = 3;
	public static final int DT_TABLET_10    = 4;
	
	/**
	 * Below Eclair the system feature is not checked and multitouch is assumed.
	 */
	public static boolean isMultitouchSupported(Context context) {		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.ECLAIR)	{
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		}
		return true;
	}
	
    public static boolean enableHardwareAccelerationIfPossible(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            //look the flag up by reflection so older SDKs still compile
            try {
                // Returns true only after the flag has been found and set on the window; any
                // reflection failure falls through to false.
                int flag_hardware_accelerated = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED").getInt(null);
                activity.getWindow().setFlags(flag_hardware_accelerated, flag_hardware_accelerated);
                return true;
            } catch (Exception ex) {
            }
        }
        return false;
    }
	
	
	
	/**
	 * Get the approximate type of device in use
	 * 
	 * @param context the app context
	 * @return one of Utils.DT_*
	 */
	public static int getDeviceType(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Treats each density unit as 160 dpi instead of reading the panel's physical dpi, so
		// sizes are approximate. For example, 800x1280 px at density 1 is 5x8 in, about 9.4 in
		// diagonal, which gives DT_TABLET_10.
		double dpiX = 160.0f * metrics.density;
		double dpiY = 160.0f * metrics.density;
		double wInch = (double)metrics.widthPixels / dpiX;
		double hInch = (double)metrics.heightPixels / dpiY;
		double dInch = Math.sqrt(wInch*wInch+hInch*hInch);			//diagonal inches
		
		// Diagonals above 6.5 in and below 7.5 in count as 7-inch tablets; larger ones count as
		// 10-inch.
		if (dInch > 6.5) {
			if (dInch < 7.5)
				return DT_TABLET_7;
			else
				return DT_TABLET_10;			
		} else {			
			// Only a density of exactly 2.0 is reported as XHDPI; any other small-screen density,
			// 3.0 included, falls to DT_PHONE_MDPI.
			if (metrics.density == 2.0f)
				return DT_PHONE_XHDPI;				
			else
				return DT_PHONE_MDPI;
		}
	}
	
	public static boolean isPhone(Context context)
	{
		int type = getDeviceType(context);
		return type==DT_PHONE_MDPI || type==DT_PHONE_XHDPI;
	}
	
	//-----------------------------------------------------------------------------------
	//alert boxes
	//-----------------------------------------------------------------------------------
	
    public static void showAlertDlg(final Context context, int id, boolean finish) {
    	Resources resources = context.getResources();
    	showAlertDlg(context, resources.getString(id), finish);
    }
	
    /**
     * The title and button take resource IDs resolved by name. With finish true, both the OK
     * button's cancel() and any other cancel, such as Back, run the cancel listener, which
     * finishes the context as an Activity.
     */
    public static void showAlertDlg(final Context context, String message, boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceHelper.getStringId("pdflib_app_name"));
        builder.setMessage(message);
        builder.setPositiveButton(ResourceHelper.getStringId("pdflib_misc_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (finish) {
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	public void onCancel(DialogInterface dialog) {
	    			((Activity)context).finish();
	    		}
	    	});
        }
        builder.show();
    }

	public static void showAboutDlg(Context context) {
	}
	
	/**
	 * renderState.pdfRender must be non-null; a null metadata value leaves the layout's default
	 * text in place.
	 */
	public static void showPropertiesDlg(Context context, RenderState renderState) {
		
    	// inflate the layout
    	LayoutInflater factory = LayoutInflater.from(context);
    	final View dialogView = factory.inflate(ResourceHelper.getLayoutId("pdflib_properties"), null);
    	
        // get the table layout
        TableLayout table = (TableLayout)dialogView.findViewById(ResourceHelper.getViewId("pdflib_prop_table")); 
        
        // let the value column shrink to fit the width
        table.setColumnShrinkable(1, true);

        String value;

        // title
        TextView textView = (TextView)dialogView.findViewById(ResourceHelper.getViewId("pdflib_prop_title"));
        value = renderState.pdfRender.getTitle();
        if (value != null)
        	textView.setText(value);

        // author field
        textView = (TextView)dialogView.findViewById(ResourceHelper.getViewId("pdflib_prop_author"));
        value = renderState.pdfRender.getAuthor();
        if (value != null)
        	textView.setText(value);

        // subject field
        textView = (TextView)dialogView.findViewById(ResourceHelper.getViewId("pdflib_prop_subject"));
        value = renderState.pdfRender.getSubject();
        if (value != null)
        	textView.setText(value);
        
        // keywords field
        textView = (TextView)dialogView.findViewById(ResourceHelper.getViewId("pdflib_prop_keywords"));
        value = renderState.pdfRender.getKeywords();
        if (value != null)
        	textView.setText(value);

        // modified date field
        textView = (TextView)dialogView.findViewById(ResourceHelper.getViewId("pdflib_prop_modified"));
        GregorianCalendar date = renderState.pdfRender.getModDate();
        if (date != null) {
        	Date d = new Date(date.getTimeInMillis());
        	// Formats the modification time as a short date and a medium time in the default
        	// locale.
        	DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        	textView.setText(dateFormat.format(d));
        }

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		 
	    alertDialog.setTitle(ResourceHelper.getStringId("pdflib_menu_properties"));
	    alertDialog.setIcon(android.R.drawable.ic_menu_info_details);
	    
	    alertDialog.setView(dialogView);
	    alertDialog.show();
	}
	
	public static void showWaitPageLoad(Context context) {
		Toast toast = Toast.makeText(context, ResourceHelper.getStringId("pdflib_wait_page_load"), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void showUpdatesDlg(Context context) {
	}
	
}
