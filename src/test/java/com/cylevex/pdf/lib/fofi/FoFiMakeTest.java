package com.cylevex.pdf.lib.fofi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** make() on font files cut short: a file whose outline data runs past its end is refused. */
public class FoFiMakeTest {

	private byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(getClass().getResource("/fofi/" + name).toURI()).toPath());
	}

	@Test
	public void trueTypeCutInsideGlyfIsRefused() throws Exception {
		// DejaVuSans with glyphs .notdef and H; the glyf table comes last, from byte 364 to 454,
		// so the cut keeps head, maxp and loca whole
		byte[] data = read("h.ttf");
		assertNotNull(FoFiTrueType.make(data, data.length));
		byte[] cut = Arrays.copyOf(data, 420);
		assertNull(FoFiTrueType.make(cut, cut.length));
	}

	@Test
	public void cffCutInsideItsPrivateDictIsRefused() throws Exception {
		// the CFF of type1c.pdf; its Private DICT and local subrs come last, from byte 361 to 388
		byte[] data = read("h.cff");
		assertNotNull(FoFiType1C.make(data, data.length));
		byte[] cut = Arrays.copyOf(data, 380);
		assertNull(FoFiType1C.make(cut, cut.length));
	}
}
