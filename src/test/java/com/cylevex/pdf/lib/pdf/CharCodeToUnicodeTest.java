/*
 * Parses a small ToUnicode CMap, then checks lookups from single entries, an array range and an
 * offset range, plus one reverse lookup.
 */
package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CharCodeToUnicodeTest {

	/**
	 * mapToUnicode fills u and returns how many values it wrote, so the copy keeps just those and
	 * an unmapped code gives an empty array.
	 */
	private static int[] map(CharCodeToUnicode ctu, int code) {
		int u[] = new int[8];
		return Arrays.copyOf(u, ctu.mapToUnicode(code, u));
	}

	@Test
	public void parsesToUnicodeCMap() {
		String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
				+ "/CMapName /Adobe-Identity-UCS def /CMapType 2 def\n"
				+ "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "2 beginbfchar\n<0003> <0020>\n<0010> <D835DC00> % U+1D400\nendbfchar\n"
				+ "2 beginbfrange\n<0020> <0022> [<0066006C> <0041> <00E9>]\n<0041> <0043> <0061>\nendbfrange\n"
				+ "endcmap CMapName currentdict /CMap defineresource pop end end\n";
		CharCodeToUnicode ctu = CharCodeToUnicode.parseCMap(null, cmap.getBytes(StandardCharsets.ISO_8859_1), 16);

		assertArrayEquals(new int[] { 0x20 }, map(ctu, 3));
		assertArrayEquals(new int[] { 0x1d400 }, map(ctu, 0x10));
		assertArrayEquals(new int[] { 'f', 'l' }, map(ctu, 0x20));
		assertArrayEquals(new int[] { 0xe9 }, map(ctu, 0x22));
		// The offset range starts 0x41 at 0x61, so 0x43 gives 0x61 + 2, 'c'; 0x44 lies past its
		// end.
		assertArrayEquals(new int[] { 'c' }, map(ctu, 0x43));
		assertArrayEquals(new int[0], map(ctu, 0x44));

		// 'b' maps back to 0x42 through that range; 'z' has no code and gives 0.
		assertEquals(0x42, ctu.mapToCharCode('b'));
		assertEquals(0, ctu.mapToCharCode('z'));
	}
}
