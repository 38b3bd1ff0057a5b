/*
 * Keeps a fixed-size most-recently-used list of CharCodeToUnicode objects. A hit in
 * getCharCodeToUnicode moves the entry to slot 0. add puts a new entry in slot 0, shifts the
 * others down and drops the last one.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Arrays;

class CharCodeToUnicodeCache {
	CharCodeToUnicode cache[];
	
	int size;

	/**
	 * size must be at least 1, because both methods read or write cache[0].
	 */
	CharCodeToUnicodeCache(int size) 
	{
		this.size = size;
		cache = new CharCodeToUnicode [size];
		Arrays.fill(cache, null);
	}
	
	CharCodeToUnicode getCharCodeToUnicode(String collection, PDFRef id) 
	{
		if (cache[0] != null && cache[0].match(collection, id))
			return cache[0];
		
		CharCodeToUnicode ctuObj = null;
		for (int i = 1; i < size; ++i) 
		{
			if (cache[i] != null && cache[i].match(collection, id))	// match found
			{
				ctuObj = cache[i];
				for (int j = i; j >= 1; --j)	// shift down intervening items
				{
					cache[j] = cache[j - 1];
				}
				cache[0] = ctuObj;
				break;
			}
		}
		// A miss returns null and inserts nothing; only add fills the cache.
		return ctuObj;
	}
		
	void add(CharCodeToUnicode ctuObj)
	{
		for (int i = size - 1; i >= 1; --i) {	// discard last item and shift others down
			cache[i] = cache[i - 1];
		}
		cache[0] = ctuObj;
	}
}
