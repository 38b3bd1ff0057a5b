/*
 * Keeps a most-recent-first list of opened documents and their view state in the default shared
 * preferences, one string per entry under numbered keys. Each public operation loads the whole
 * list, changes it in memory and writes it back through save. clear runs first wherever old keys
 * could outlast the new list. RecentDocumentInfo turns each entry into a pipe-separated string
 * whose first field is the Base64-encoded path, and back.
 */
package com.cylevex.pdf.lib.app;

import android.content.Context;
import android.content.SharedPreferences;

import net.iharder.Base64;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

public class RecentDocuments
{
	public static final class RecentDocumentInfo
	{
		public String pathName;
		public int pageNum;
		public boolean readMode;
		public int viewLevel;
		public int startLineLoc;
		public int xScroll;
		public int yScroll;
        public int rotation;
		
		public RecentDocumentInfo()
		{
		}
		
		public RecentDocumentInfo(String docInfoString)
		{
			// The path is Base64-encoded, so a '|' inside it cannot add fields to the split.
			String[] docInfoParts = Pattern.compile("[|]").split(docInfoString);
			
			this.pathName = "";
			try
			{
				// URL_SAFE must match toString; bytes become a String in the platform default
				// charset, as getBytes does when encoding.
				this.pathName = new String(Base64.decode(docInfoParts[0], Base64.URL_SAFE));
			}
			catch (IOException e)
			{
				// Leave the path empty if it can't be decoded.
			}
			// Fewer than seven parts throws ArrayIndexOutOfBoundsException and non-numbers throw
			// NumberFormatException, which pass out of load.
			this.pageNum = Integer.parseInt(docInfoParts[1]);
			this.readMode = Boolean.parseBoolean(docInfoParts[2]);
			this.viewLevel = Integer.parseInt(docInfoParts[3]);
			this.startLineLoc = Integer.parseInt(docInfoParts[4]);
			this.xScroll  = Integer.parseInt(docInfoParts[5]);
			this.yScroll  = Integer.parseInt(docInfoParts[6]);
			// A seven-field string leaves rotation at 0.
			if (docInfoParts.length > 7) // rotation is optional
				this.rotation = Integer.parseInt(docInfoParts[7]);
		}
		
		@Override
		public String toString()
		{
			// Page 3, readMode false, viewLevel 1, startLineLoc 0, scroll 10 and 20, and rotation
			// 90 give "<encoded path>|3|false|1|0|10|20|90".
			String docInfo = "";
			try
			{
				docInfo += Base64.encodeBytes(this.pathName.getBytes(), Base64.URL_SAFE);
			}
			catch (IOException e)
			{
				// Leave the path empty if it can't be encoded.
			}
			docInfo += "|" + this.pageNum;
			docInfo += "|" + this.readMode;
			docInfo += "|" + this.viewLevel;
			docInfo += "|" + this.startLineLoc;
			docInfo += "|" + this.xScroll;
			docInfo += "|" + this.yScroll;
			docInfo += "|" + this.rotation;
			return docInfo;
		}
	}

	public static void add(Context context, RecentDocumentInfo newRecentDoc)
	{
		Vector<RecentDocumentInfo> recentDocs = load(context);
		
		// An entry with the same path, ignoring case, is replaced by the new one at the front
		// rather than duplicated.
		RecentDocumentInfo oldRecentDoc = find(recentDocs, newRecentDoc.pathName);
		
		if (oldRecentDoc != null)
		{
			recentDocs.remove(oldRecentDoc);
		}
		
		recentDocs.insertElementAt(newRecentDoc, 0);
		
		int numRecentDocs = Prefs.getNumRecentDocs(context);
		
		// Drops only one trailing entry per call.
		if (recentDocs.size() > numRecentDocs)
			recentDocs.removeElementAt(recentDocs.size() - 1);
		
		// Clearing first keeps stale numbered keys from surviving past the new list size.
		clear(context);
		save(context, recentDocs);
	}

	public static void clear(Context context)
	{
		SharedPreferences prefs = Prefs.getSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        
        // Removes keys from 1 upward and stops at the first missing number.
        int i = 1;
        String key = Prefs.KEY_RECENT_DOC_INFO_PREFIX + i;
        
        while(prefs.contains(key))
        {
        	prefsEdit.remove(key);
        	key = Prefs.KEY_RECENT_DOC_INFO_PREFIX + (++i);
        }
        
        prefsEdit.commit();
	}
	
	public static RecentDocumentInfo find(Context context, String pathName)
	{
		Vector<RecentDocumentInfo> recentDocs = load(context);
		return find(recentDocs, pathName);
	}
	
	private static RecentDocumentInfo find(Vector<RecentDocumentInfo> recentDocs, String pathName)
	{
		Enumeration<RecentDocumentInfo> e = recentDocs.elements();
		
		while (e.hasMoreElements())
		{
			RecentDocumentInfo recentDocInfo = e.nextElement();
			
			// First case-insensitive match wins; a null pathName matches nothing.
			if (recentDocInfo.pathName.equalsIgnoreCase(pathName))
			{
				return recentDocInfo;
			}
		}
		
		return null;
	}
	
	/**
	 * Files come back in stored order, most recent first.
	 */
	public static File[] getFiles(Context context)
	{
		Vector<RecentDocumentInfo> recentDocs = load(context);
		
		File[] files = new File[recentDocs.size()];
		
		int i = 0;
		Enumeration<RecentDocumentInfo> e = recentDocs.elements();
		
		while (e.hasMoreElements())
		{
			RecentDocumentInfo recentDocInfo = e.nextElement();
			
			files[i] = new File(recentDocInfo.pathName);
			
			i++;
		}
		
		return files;
	}
	
	/**
	 * Keys must run without gaps from 1; the first missing number ends the list, and a missing key
	 * 1 gives an empty list.
	 */
	public static Vector<RecentDocumentInfo> load(Context context)
	{
		Vector<RecentDocumentInfo> recentDocs = new Vector<RecentDocumentInfo>();
		
		SharedPreferences prefs = Prefs.getSharedPreferences(context);
        
        int i = 1;
        String key = Prefs.KEY_RECENT_DOC_INFO_PREFIX + i;
        
        while(prefs.contains(key))
        {
        	recentDocs.add(new RecentDocumentInfo(prefs.getString(key, "")));
        	key = Prefs.KEY_RECENT_DOC_INFO_PREFIX + (++i);
        }
        
        return recentDocs;
	}
	
	public static void remove(Context context, String pathName)
	{
		Vector<RecentDocumentInfo> recentDocs = load(context);
		RecentDocumentInfo recentDocInfo = find(recentDocs, pathName);
		
		if (recentDocInfo != null)
		{
			// Needed because the list shrinks; otherwise the old last key would still hold a
			// now-duplicated entry.
			clear(context);
			recentDocs.remove(recentDocInfo);
			save(context, recentDocs);
		}
	}
	
	public static void rename(Context context, String pathName, String newPathName)
	{
		Vector<RecentDocumentInfo> recentDocs = load(context);
		RecentDocumentInfo recentDocInfo = find(recentDocs, pathName);
		
		if (recentDocInfo != null)
		{
			recentDocInfo.pathName = newPathName;
			// No clear is needed: the count is unchanged, so save overwrites every key, and the
			// entry keeps its position.
			save(context, recentDocs);
		}
	}
	
	private static void save(Context context, Vector<RecentDocumentInfo> recentDocs)
	{
		SharedPreferences prefs = Prefs.getSharedPreferences(context);
    	SharedPreferences.Editor prefsEdit = prefs.edit();
    	
    	int i = 1;
    	
		Enumeration<RecentDocumentInfo> e = recentDocs.elements();
		
		while (e.hasMoreElements())
		{
			RecentDocumentInfo recentDocInfo = e.nextElement();
			// List index 0 goes to key 1, so the front entry is the most recent; commit writes
			// synchronously.
			prefsEdit.putString(Prefs.KEY_RECENT_DOC_INFO_PREFIX + i, recentDocInfo.toString());
			i++;
		}

		prefsEdit.commit();
	}
}
