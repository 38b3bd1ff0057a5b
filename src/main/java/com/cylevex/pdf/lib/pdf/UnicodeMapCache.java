package com.cylevex.pdf.lib.pdf;

// A cache of UnicodeMap objects.
class UnicodeMapCache {

  private static final int size = 4; // max number of cached entries
  UnicodeMap cache[];

  UnicodeMapCache() {
    cache = new UnicodeMap[size];
    for (int i = 0; i < size; ++i) {
      cache[i] = null;
    }
  }
// Get the UnicodeMap for <encodingName>.  Returns null on failure.

  UnicodeMap getUnicodeMap(String encodingName) {
    UnicodeMap map;
    if (cache[0] != null && cache[0].match(encodingName)) {
      return cache[0];
    }
    for (int i = 1; i < size; ++i) { // if not using cache[0] search cache for UnicodeMap
      if (cache[i] != null && cache[i].match(encodingName)) {
        map = cache[i];
        for (int j = i; j >= 1; --j) {
          cache[j] = cache[j - 1];
        }
        cache[0] = map;
        return map;
      }
    }
    // not cached: parse it from its unicodeMap file
    if ((map = TableUnicodeMap.parse(encodingName)) != null) {
      for (int i = size - 1; i >= 1; --i) {
        cache[i] = cache[i - 1];
      }
      cache[0] = map;
      return map;
    }
    return null;
  }
}
