/*
 * Checks the resident Unicode output maps by scanning the range tables of four of them pairwise,
 * then encoding single code points through maps fetched by name, where an empty byte array means
 * an unmapped code point.
 */
package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnicodeMapTablesTest {

	/**
	 * Keeps only the low byte of each int, so codes from 0x80 to 0xff can be written unsigned;
	 * 0xac becomes the byte -84.
	 */
	private static byte[] bytes(int... b) {
		byte a[] = new byte[b.length];
		for (int i = 0; i < b.length; ++i)
			a[i] = (byte) b[i];
		return a;
	}

	/**
	 * The resident output encodings: each table's ranges must be sorted and disjoint for the binary
	 * search, which is checked at the edges of the ranges; UCS-2 writes two bytes, high first.
	 */
	@Test
	public void residentMapsEncodeUnicode() {
		// Runs before any lookup through GlobalParams.obj below.
		GlobalParams.init(null);
		TableUnicodeMap.UnicodeMapRange tables[][] = { UnicodeMapTables.latin1UnicodeMapRanges,
				UnicodeMapTables.ascii7UnicodeMapRanges, UnicodeMapTables.symbolUnicodeMapRanges,
				UnicodeMapTables.zapfDingbatsUnicodeMapRanges };
		// The strict comparison also fails a range that ends on the code point where the next one
		// starts; a table with fewer than two ranges passes without a check.
		for (TableUnicodeMap.UnicodeMapRange ranges[] : tables)
			for (int i = 1; i < ranges.length; ++i)
				assertTrue(ranges[i - 1].end < ranges[i].start);

		UnicodeMap latin1 = GlobalParams.obj.getUnicodeMap("Latin1");
		// The codes 0x1f and 0x7f sit just outside the printable span 0x20 to 0x7e, and 0x100 sits
		// just past 0xff, so each gives no bytes.
		assertArrayEquals(new byte[0], latin1.mapUnicode(0x1f));
		assertArrayEquals(bytes(0x20), latin1.mapUnicode(0x20));
		assertArrayEquals(bytes(0x7e), latin1.mapUnicode(0x7e));
		assertArrayEquals(new byte[0], latin1.mapUnicode(0x7f));
		assertArrayEquals(bytes(0xff), latin1.mapUnicode(0xff));
		assertArrayEquals(new byte[0], latin1.mapUnicode(0x100));
		assertArrayEquals(new byte[0], GlobalParams.obj.getUnicodeMap("ASCII7").mapUnicode(0xe9));

		UnicodeMap symbol = GlobalParams.obj.getUnicodeMap("Symbol");
		assertArrayEquals(bytes(0x61), symbol.mapUnicode(0x03b1)); // alpha
		assertArrayEquals(bytes(0x44), symbol.mapUnicode(0x2206)); // Delta
		UnicodeMap dingbats = GlobalParams.obj.getUnicodeMap("ZapfDingbats");
		assertArrayEquals(bytes(0x21), dingbats.mapUnicode(0x2701));
		assertArrayEquals(bytes(0x80), dingbats.mapUnicode(0x2768));

		UnicodeMap ucs2 = GlobalParams.obj.getUnicodeMap("UCS-2");
		assertArrayEquals(bytes(0x20, 0xac), ucs2.mapUnicode(0x20ac));
		// 0x1f600 is above 0xffff, so it does not fit in two bytes and is expected to map to
		// nothing.
		assertArrayEquals(new byte[0], ucs2.mapUnicode(0x1f600));
	}
}
