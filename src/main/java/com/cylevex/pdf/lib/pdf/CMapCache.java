package com.cylevex.pdf.lib.pdf;

import java.util.Arrays;

class CMapCache
{
	// simple least-recently-used mechanism

	private static final int size = 4;

	CMap cache[] = new CMap[size];	// list of CMaps used - most recently used first

	CMapCache() {
		Arrays.fill(cache, null);	
	}

	CMap getCMap(String collection, String cMapName)
	{
		CMap cmap;
		if (cache[0] != null && cache[0].match(collection, cMapName))
		{
			return cache[0];
		}
		for (int i = 1; i < size; i++)
		{
			if (cache[i] != null && cache[i].match(collection, cMapName))
			{
				cmap = cache[i];
				for (int j = i; j >= 1; j--) // shift down intervening items
				{
					cache[j] = cache[j - 1];
				}
				cache[0] = cmap;
				return cmap;
			}
		}
		if ((cmap = CMap.parse(this, collection, cMapName)) != null)
		{
			// add
			for (int j = size - 1; j >= 1; j--)	// discard last item and shift others down
			{
				cache[j] = cache[j - 1];
			}
			cache[0] = cmap;
		}
		return cmap;
	}
}
