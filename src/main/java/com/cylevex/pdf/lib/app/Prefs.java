/*
 * Gives access to the default shared preferences; the recent-document limit reads as 0, the find
 * info as null, and setting the find info stores nothing.
 */
package com.cylevex.pdf.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs
{
	/**
	 * Public so RecentDocuments can build its numbered keys, this prefix followed by 1, 2, 3.
	 */
	public  static final String KEY_RECENT_DOC_INFO_PREFIX= "pdflib_recent_doc_info_";
	private static final String KEY_NUM_RECENT_DOCS       = "pdflib_num_recent_docs";
	private static final String KEY_RECENT_FIND_INFO      = "pdflib_recent_find_info";

	public static SharedPreferences getSharedPreferences(Context context)
	{
	    return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static int getNumRecentDocs(Context context)
	{
		return 0;
	}
	
	public static String getRecentFindInfo(Context context)
	{
		return null;
	}
	
	public static void setRecentFindInfo(Context context, String findInfo)
	{
	}
}
