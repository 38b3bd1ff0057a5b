package com.cylevex.pdf.lib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LexerTest {

	private static MemStream mem(String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		return new MemStream(b, 0, b.length, null);
	}

	private static PDFObject next(Lexer lexer) {
		PDFObject obj = new PDFObject();
		lexer.getObj(obj);
		return obj;
	}

	private static String string(PDFObject obj) {
		assertEquals(6, obj.type);
		return ((PDFString) obj.obj).getString();
	}

	@Test
	public void eachTokenKind() {
		Lexer lexer = new Lexer(null, mem("12 -7 3.25 -.5 99999999999 %note\n/Name /A#20B (str) <4142> "
				+ "[ ] << >> { } obj true false null"));
		PDFObject o;

		o = next(lexer);
		assertEquals(1, o.type);
		assertEquals(12, o.intNum);
		o = next(lexer);
		assertEquals(1, o.type);
		assertEquals(-7, o.intNum);
		o = next(lexer);
		assertEquals(2, o.type);
		assertEquals(3.25f, o.floatNum, 0);
		o = next(lexer);
		assertEquals(2, o.type);
		assertEquals(-0.5f, o.floatNum, 0);
		// past the int range an integer is read as a real
		o = next(lexer);
		assertEquals(2, o.type);
		assertEquals(99999999999.0, o.floatNum, 1e4);
		// the comment is skipped; names keep their '/' and are interned
		o = next(lexer);
		assertEquals(4, o.type);
		assertSame("/Name", o.obj);
		o = next(lexer);
		assertSame("/A B", o.obj);
		assertEquals("str", string(next(lexer)));
		assertEquals("AB", string(next(lexer)));
		for (String k : new String[] { "[", "]", "<<", ">>", "{", "}", "obj" }) {
			o = next(lexer);
			assertEquals(5, o.type);
			assertSame(k, o.obj);
		}
		o = next(lexer);
		assertEquals(11, o.type);
		assertEquals(Boolean.TRUE, o.obj);
		o = next(lexer);
		assertEquals(11, o.type);
		assertEquals(Boolean.FALSE, o.obj);
		o = next(lexer);
		assertEquals(14, o.type);
		o = next(lexer);
		assertEquals(12, o.type);
		assertSame(EOFObj.eof, o.obj);
	}

	@Test
	public void literalAndHexStrings() {
		Lexer lexer = new Lexer(null, mem("(a(b)c) (\\n\\t\\(\\)\\\\\\q) (\\101\\61\\0071) (ab\\\r\ncd\\\nef) "
				+ "<48 65 6c6C6f7>"));

		assertEquals("a(b)c", string(next(lexer)));
		assertEquals("\n\t()\\q", string(next(lexer)));
		// octal escapes take at most three digits
		assertEquals("A1\u00071", string(next(lexer)));
		// a backslash before an end of line joins the lines
		assertEquals("abcdef", string(next(lexer)));
		// white space is skipped and an odd last digit gets a 0
		assertEquals("Hellop", string(next(lexer)));
	}

	@Test
	public void strayClosersAreErrorTokens() {
		Lexer lexer = new Lexer(null, mem(") > 5"));
		PDFObject o;

		o = next(lexer);
		assertEquals(13, o.type);
		assertSame(ErrorObj.error, o.obj);
		o = next(lexer);
		assertEquals(13, o.type);
		o = next(lexer);
		assertEquals(1, o.type);
		assertEquals(5, o.intNum);
	}

	@Test
	public void readsNothingPastAToken() {
		Lexer lexer = new Lexer(null, mem("BI ID\nXY 0 6\r\n0000000000"));

		next(lexer);
		assertSame("ID", next(lexer).obj);
		// the character after "ID" is still there for Parser to skip
		assertEquals('\n', lexer.lookRawChar());
		lexer.skipChar();
		assertEquals('X', lexer.getRawChar());
		assertSame("Y", next(lexer).obj);
		assertEquals(0, next(lexer).intNum);
		assertEquals(6, next(lexer).intNum);
		// an xref subsection header: its line end follows the last number
		lexer.skipToNextLine();
		assertEquals('0', lexer.getRawChar());
		assertEquals(15, lexer.getPos());
	}

	@Test
	public void readsAnArrayOfStreamsAsOne() {
		PDFArray arr = new PDFArray(null);
		arr.add(mem("q"));
		arr.add(mem("BT (a"));
		arr.add(mem("b) Tj"));
		Lexer lexer = new Lexer(null, arr);

		// the end of a stream ends a keyword, and a string goes on into the next stream
		assertSame("q", next(lexer).obj);
		assertSame("BT", next(lexer).obj);
		assertEquals("ab", string(next(lexer)));
		assertSame("Tj", next(lexer).obj);
		assertEquals(12, next(lexer).type);
		assertEquals(100, lexer.getProgress());
	}

	@Test
	public void isSpaceTakesPdfWhiteSpaceOnly() {
		for (int c : new int[] { 0, '\t', '\n', '\f', '\r', ' ' }) {
			assertTrue(Lexer.isSpace(c));
		}
		assertFalse(Lexer.isSpace(-1));
		assertFalse(Lexer.isSpace(256 + ' '));
		assertFalse(Lexer.isSpace('%'));
		assertFalse(Lexer.isSpace(0xa0));
	}
}
