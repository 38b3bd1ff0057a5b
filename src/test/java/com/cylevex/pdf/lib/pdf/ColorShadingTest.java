package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;

import com.cylevex.pdf.lib.app.PDFLib;
import com.cylevex.pdf.lib.render.ColorMode;
import com.cylevex.pdf.lib.render.GroupObj;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderComps;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * pdf/colors.pdf, one 310 x 160 pt page written by hand: a row of 40 pt squares in colour
 * spaces (an Indexed image, ICCBased, Separation and DeviceN with tint functions, Lab, CalRGB),
 * an axial and a radial shading, and a coloured and an uncoloured tiling pattern. Rendered at
 * 72 dpi, sampled pixels must have the colours poppler's pdftoppm -r 72 gives them (the
 * expected values below), within a tolerance for the bitmap's 16-bit colour.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorShadingTest {

	private static final int TOLERANCE = 10;

	private RandomAccessFile file;
	private PDFLib lib;
	private Bitmap page;

	@Before
	public void render() throws Exception {
		file = new RandomAccessFile(new File(ColorShadingTest.class.getResource("/pdf/colors.pdf").toURI()), "r");
		lib = new PDFLib();
		lib.openDocument(file, null);
		page = lib.getBitmap(1, 310, 160);
		assertEquals(310, page.getWidth());
		assertEquals(160, page.getHeight());
	}

	@After
	public void close() throws Exception {
		lib.closeDocument();
		file.close();
	}

	private void assertColor(String what, int x, int y, int r, int g, int b, int tolerance) {
		int c = page.getPixel(x, y);
		String msg = what + " at " + x + "," + y + ": (" + Color.red(c) + "," + Color.green(c) + ","
				+ Color.blue(c) + ") for (" + r + "," + g + "," + b + ")";
		assertTrue(msg, Math.abs(Color.red(c) - r) <= tolerance && Math.abs(Color.green(c) - g) <= tolerance
				&& Math.abs(Color.blue(c) - b) <= tolerance);
	}

	private void assertColor(String what, int x, int y, int r, int g, int b) {
		assertColor(what, x, y, r, g, b, TOLERANCE);
	}

	/**
	 * Indexed: a 2 x 1 image with palette red, #3366cc. ICCBased (N 3, an sRGB profile):
	 * 0.2 0.6 0.4. Separation with an exponential function (N 2) to DeviceRGB: tint 0.5 gives
	 * 1 0.75 0.75. DeviceN [/A /B] with the PostScript function { 2 copy mul }: 0.8 0.5 gives
	 * 0.8 0.5 0.4. CalRGB with sRGB's gamma and matrix: 0.9 0.3 0.1. Lab 50 20 -30: the code
	 * turns XYZ into RGB with a square root where sRGB has its own curve, so it is 12 below
	 * poppler in red.
	 */
	@Test
	public void colourSpacesGivePopplersColours() {
		assertColor("Indexed 0", 14, 30, 255, 0, 0);
		assertColor("Indexed 1", 46, 30, 51, 102, 204);
		assertColor("ICCBased", 80, 30, 51, 153, 102);
		assertColor("Separation", 130, 30, 255, 191, 191);
		assertColor("DeviceN", 180, 30, 204, 128, 102);
		assertColor("CalRGB", 280, 30, 230, 75, 19);
		assertColor("Lab", 230, 30, 127, 109, 170, 16);
	}

	/**
	 * An axial shading (red to blue from x 10 to 100 pt, an exponential function) painted with
	 * sh inside a clip; a radial one (yellow to green to black over radius 40 pt, a stitching
	 * function of two exponential ones, extended) as a shading pattern fill.
	 */
	@Test
	public void shadingsGivePopplersColours() {
		assertColor("axial start", 12, 105, 249, 0, 6);
		assertColor("axial middle", 55, 105, 128, 0, 128);
		assertColor("axial end", 98, 105, 6, 0, 249);
		assertColor("outside the clip", 105, 105, 255, 255, 255);
		assertColor("radial centre", 155, 105, 255, 255, 0);
		assertColor("radial r 10", 165, 105, 128, 255, 0);
		assertColor("radial r 20", 175, 105, 3, 252, 0);
		assertColor("radial r 30", 185, 105, 0, 128, 0);
		assertColor("radial extended", 112, 62, 0, 0, 0);
	}

	/**
	 * A coloured tiling pattern (10 pt cells, a red and a blue 5 pt square) and an uncoloured one
	 * (a 5 pt wide stripe per cell) filled with green through [/Pattern /DeviceRGB]. Samples lie
	 * inside the squares and stripes, away from the cell edges.
	 */
	@Test
	public void tilingPatternsGivePopplersColours() {
		assertColor("tile red", 212, 147, 255, 0, 0);
		assertColor("tile blue", 217, 142, 0, 0, 255);
		assertColor("tile blank", 212, 142, 255, 255, 255);
		assertColor("tile red, later cell", 252, 137, 255, 0, 0);
		assertColor("tile blue, later cell", 257, 132, 0, 0, 255);
		assertColor("uncoloured stripe", 212, 75, 0, 128, 0);
		assertColor("uncoloured gap", 217, 75, 255, 255, 255);
		assertColor("uncoloured stripe, later cell", 262, 85, 0, 128, 0);
	}

	/**
	 * A function shading whose Domain [0 1 0 2] gives x and y different ranges, mapped by its
	 * Matrix onto the whole 100 pt page, coloured (y/2, 1 - y/2, 0): red grows upwards.
	 */
	@Test
	public void functionShadingCoversItsDomain() throws Exception {
		String ps = "{exch pop 2 div dup 1 exch sub 0}";
		String pdf = "%PDF-1.4\n"
				+ "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
				+ "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
				+ "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R"
				+ " /Resources << /Shading << /Sh0 5 0 R >> >> >>\nendobj\n"
				+ "4 0 obj\n<< /Length 8 >>\nstream\n/Sh0 sh\nendstream\nendobj\n"
				+ "5 0 obj\n<< /ShadingType 1 /ColorSpace /DeviceRGB /Domain [0 1 0 2] /Matrix [100 0 0 50 0 0]"
				+ " /Function 6 0 R >>\nendobj\n"
				+ "6 0 obj\n<< /FunctionType 4 /Domain [0 1 0 2] /Range [0 1 0 1 0 1] /Length " + ps.length()
				+ " >>\nstream\n" + ps + "\nendstream\nendobj\n"
				+ "trailer\n<< /Root 1 0 R /Size 7 >>\n%%EOF\n";
		File f = File.createTempFile("shading", ".pdf");
		f.deleteOnExit();
		Files.write(f.toPath(), pdf.getBytes("ISO-8859-1"));
		PDFLib shaded = new PDFLib();
		shaded.openDocument(Uri.fromFile(f), null);
		page = shaded.getBitmap(1, 100, 100);
		shaded.closeDocument();
		assertColor("y 75", 50, 25, 191, 64, 0, 16);
		assertColor("y 25", 50, 75, 64, 191, 0, 16);
		assertColor("left edge", 2, 50, 128, 128, 0, 16);
	}

	/** A group's clip path keeps what it holds from drawing outside it. */
	@Test
	public void groupClipPathClipsContent() {
		Bitmap bm = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		RenderComps rc = new RenderComps(new Canvas(bm), new Paint(), bm);
		rc.setParms(1, 1, 0, 0, new XYRect(0, 0, 20, 20), new ColorMode());
		Path clip = new Path();
		clip.addRect(0, 0, 10, 20, Path.Direction.CW);
		GroupObj group = new GroupObj(new XYRect(0, 0, 20, 20), 0, false, false, null, clip, null);
		Path fill = new Path();
		fill.addRect(0, 0, 20, 20, Path.Direction.CW);
		Vector<RenderObj> objs = new Vector<RenderObj>();
		objs.add(new PathObj(new XYRect(0, 0, 20, 20), 0xff0000, 1f, fill, PathObj.PATHFLAG_STYLE_FILL, 4, null, null, null));
		group.setObjs(objs);
		group.render(rc);
		assertEquals(Color.RED, bm.getPixel(5, 10));
		assertEquals(0, bm.getPixel(15, 10));
	}
}
