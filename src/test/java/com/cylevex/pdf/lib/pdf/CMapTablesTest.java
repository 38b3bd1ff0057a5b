package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CMapTablesTest {

	private static int[] cid(CMap cMap, int code) {
		CMap.CIDMapping m = cMap.getCID("" + (char) (code >> 8) + (char) (code & 0xff), 0);
		return new int[] { m.codeLength, m.cid };
	}

	@Test
	public void uniGBUcs2MapsCodesToAdobeGB1Cids() {
		CMap h = CMap.parse(null, "Adobe-GB1", "UniGB-UCS2-H");
		assertEquals(0, h.getWMode());
		assertEquals(34, cid(h, 0x0041)[1]);		// 'A', from the range <0020> <007e> 1
		assertEquals(4559, cid(h, 0x4e2d)[1]);		// U+4E2D
		assertEquals(97, cid(h, 0x3001)[1]);		// U+3001, from the range <3000> <3002> 96
		assertEquals(1, cid(h, 0x0009)[1]);			// notdef range <0000> <001f> 1
		// 0xD8 is outside the codespace: one byte, cid 0
		assertEquals(1, cid(h, 0xd800)[0]);
		assertEquals(0, cid(h, 0xd800)[1]);

		// the V CMap lays its vertical forms over the H CMap it uses
		CMap v = CMap.parse(null, "Adobe-GB1", "UniGB-UCS2-V");
		assertEquals(1, v.getWMode());
		assertEquals(575, cid(v, 0x3001)[1]);
		assertEquals(4559, cid(v, 0x4e2d)[1]);
		assertEquals(2, cid(v, 0x4e2d)[0]);
	}

	@Test
	public void namesNotShippedGiveNull() {
		assertNull(CMap.parse(null, "Adobe-Japan1", "90ms-RKSJ-H"));
		assertNull(CmapToCidTableG1.getCmapToCidTable("UniJIS-UCS2-H"));
		assertNull(CidToUnicodeTableK1.getCidToUnicodeTable("Adobe-Japan1"));
	}
}
