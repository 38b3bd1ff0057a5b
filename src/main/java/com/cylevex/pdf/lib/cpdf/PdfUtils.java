/*
 * Static helpers that turn values into PDF syntax: trimmed decimal numbers, color operators, date
 * strings with a zone offset, form field values, zlib-compressed bytes, and string and name
 * tokens. The number formatters chain, and fltToFloatStr does all the trimming. encodeText maps
 * text through a font with unicodeToCharCode and then picks the hex or literal string form.
 * writeEncodedText passes that form's content to the XRef before writing it. Separator is the only
 * part that keeps state.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.app.Utils;
import com.cylevex.pdf.lib.pdf.CharCodeToUnicode;
import com.cylevex.pdf.lib.pdf.XRef;
import com.cylevex.pdf.lib.render.FontObj;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;

/**
 * Utility methods
 * 
 */
public class PdfUtils {

/**
 * The two factors are reciprocals (100/24 and 24/100), so applying one after the other returns the
 * start value up to float rounding.
 */
public static final float SCALE_USER_TO_DEV = 100F / 24F;
public static final float SCALE_DEV_TO_USER = 24F  / 100F;

/**
 * Same as intToFloatStr but drops a trailing ".0", so i=200 with scale=100 yields "2".
 */
static String intToNumberStr(int i, int maxdigits, int scale) {
	String ret = intToFloatStr(i, maxdigits, scale);
	if (ret.endsWith(".0")) {
		return ret.substring(0, ret.indexOf('.'));
	}
	return ret;
}

static String intToFloatStr(int i, int maxdigits, int scale) {
	// A ratio of exactly one returns "1.0" at once; any other ratio goes through float division
	// before trimming.
	if (i==scale) {
		return "1.0";
	}
	
	float f = ((float) i / (float) scale);
	return fltToFloatStr(f, maxdigits);
}

/**
 * Whole numbers lose their ".0": 2.0f gives "2", while 2.5f stays "2.5".
 */
static String fltToNumberStr(float f, int maxdigits) {
	String ret = fltToFloatStr(f, maxdigits);
	if (ret.endsWith(".0")) {
		return ret.substring(0, ret.indexOf('.'));
	}

	return ret;
}

/**
 * Truncates rather than rounds, keeping at most maxdigits fraction digits. It stops at the first
 * pair of zeros and drops the zeros it ended on, but keeps at least one fraction digit. For
 * example, if Float.toString gives "0.1005" and maxdigits is 4, the scan stops at the second zero
 * and returns "0.1".
 */
static  String fltToFloatStr(float f, int maxdigits) {

	String returnval = Float.toString(f);
	// Scientific output is rewritten in plain digits: "1.0E-5" becomes "0.000010". The scale floor
	// of 1 keeps a decimal point, so "1.0E10" becomes "10000000000.0".
	if (returnval.indexOf('E') >= 0) {
		BigDecimal bd = new BigDecimal(returnval);
		returnval = bd.setScale(Math.max(bd.scale(), 1)).toPlainString();
	}

	int len = returnval.length();

	// dot indexes the first fraction digit; end caps the scan at maxdigits fraction digits or at
	// the string's end.
	int dot = returnval.indexOf('.') + 1;
	int end = Math.min(len, dot + maxdigits);

	int zeros = 0;
	int i = dot;

	for (; i < end; i++) {

		if (returnval.charAt(i) == '0') {
			zeros++;
			if (zeros == 2) {
				// step past the second zero so both zeros are cut off below
				i++;
				break;
			}
		}
		else {
			zeros = 0;
		}
	}

// Cutting at i - zeros removes the zero run the scan ended on. If no fraction digit survives, one
// is kept, so "2.0" stays "2.0" instead of ending in a bare dot.
end  = i - zeros;
if (end == dot ) {
	end++;
}

	return returnval.substring(0, end );
}

/**
 * Builds the integer rectangle around two corners given in either order, grown by margin on each
 * side. The span gets 1 added so both ends are included, plus 0.5 so the int cast rounds. For
 * x0=10.2, x1=3.7 and margin 2, x is 1 and width is (int)(6.5+1+0.5+4)=12.
 */
static XYRect createClipBox(float x0, float y0, float x1, float y1, float margin) {
	
	XYRect clip = new XYRect();

	if (x0 < x1) {
		clip.x =  (int) (x0 - margin);
		clip.width =   (int) (x1 - x0 + 1.0f + 0.5f + 2.0f * margin);
		} 
		else {
		clip.x =  (int) (x1 - margin);
		clip.width =   (int) (x0 - x1 + 1.0f + 0.5f + 2.0f * margin);
	}

	if (y0 < y1) {
		clip.y =  (int) (y0 - margin);
		clip.height =   (int) (y1 - y0 + 1.0f + 0.5f + 2.0f * margin);
	} 
	else {
		clip.y =  (int) (y1 - margin);
		clip.height =   (int) (y0 - y1 + 1.0f + 0.5f + 2.0f * margin);
	}
	
	return clip;
}

/**
 * Return a string that represents a PDF fill or stroke color operation, e.g.
 *
 * 1. 0 0 rg
 * 2. 0 0 RG
 *
 * @param color  	fill color
 * @param stroke	fill stroke flag
 * @return			color operation text string
 */

static String formatColorOp(PdfColor color, boolean stroke) {

	// Grayscale colors use the one-value g/G operators and others use rg/RG; the uppercase
	// operator is chosen for stroking.
	StringBuffer buf = new StringBuffer();

	if (color.isGrayscale()) {
		buf.append(color.toGrayString());
		if (stroke) {
			buf.append(" G");
		} else {
			buf.append(" g");
		}
	} else {
		buf.append(color.toString());
		if (stroke) {
			buf.append(" RG");
		} else {
			buf.append(" rg");
		}
	}
	return buf.toString();
}

/**
 * Produces exactly the same text as formatColorOp for the same arguments.
 */
static String renderColorOp(PdfColor color, boolean stroke) {

	StringBuffer buf = new StringBuffer();

	if (color.isGrayscale()) {
		buf.append(color.toGrayString());
		if (stroke) {
			buf.append(" G");
		} else {
			buf.append(" g");
		}
	} else {
		buf.append(color.toString());
		if (stroke) {
			buf.append(" RG");
		} else {
			buf.append(" rg");
		}
	}
	return buf.toString();
}

/**
 * Formats the instant in the default time zone as D:yyyyMMddHHmmss followed by the zone offset. An
 * exception leaves only what was appended so far.
 */
public static String longToPdfDate(long timestamp) {
	StringBuffer buf = new StringBuffer();

	try {
		Date date = new Date(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat("'D:'yyyyMMddHHmmss");
		buf.append(sdf.format(date));

		// The offset is written as hours and minutes.
		int tzoffsetms = TimeZone.getDefault().getOffset(timestamp);
		// Integer division truncates toward zero, so -19800000 ms gives -5 hours. The sign comes
		// from the milliseconds and the minutes from the remainder, giving "-05'30'". A zero
		// offset yields Z followed by "00'00'".
		int tzoffset = tzoffsetms / 3600000;
		if (tzoffsetms == 0) {
			buf.append('Z');
		} else if (tzoffsetms > 0) {
			buf.append('+');
		} else {
			buf.append('-');
		}

		tzoffset = Math.abs(tzoffset);
		if (tzoffset < 10) {
			buf.append('0');
		}
		buf.append(tzoffset);
		int tzminutes = Math.abs(tzoffsetms) / 60000 % 60;
		buf.append('\'');
		if (tzminutes < 10) {
			buf.append('0');
		}
		buf.append(tzminutes);
		buf.append('\'');
	} catch (Exception e) {
		}

	return buf.toString();
}

/**
 * Returns the value as strings, or null when there is no value or it is not an array, name or
 * string. With both option lists present, each value is swapped for the display text at its export
 * value's index, and values with no export match are dropped.
 */
public static String[] getFieldValues(PdfField f) {

	String[] rval = null;

	PdfField.FieldValue fv = f.getValue();
	if (fv != null) {

		if (fv.isArray()) {
			rval = fv.getArray();
		} else {
			String s = null;

			if (fv.isName()) {
				s = fv.getName().getName();
			} else if (fv.isString()) {
				s = fv.getString();
			}

			if (s != null) {
				rval = new String[1];
				rval[0] = s;
			}
		}

		if (rval != null) {

			Object[] optdisp = f.getOptArray();
			String[] optexp = f.getOptExport();

			if (optdisp == null || optexp == null || optexp[0] == null) {
				return rval;
			}

			Vector<String> v = new Vector<String>();
			for (int i = 0; i < rval.length; i++) {
				int pos = 0;
				// A match breaks out with pos at its index, so the first of any duplicate export
				// values wins. With no match pos ends at optexp.length and the value is skipped.
				loop:
				{
					for (String oe : optexp) {
						if (oe.equals(rval[i])) {
							break loop;
					}
						pos++;
					}
				}
				if (pos < optexp.length) {
					// Both option lists must line up index by index.
					String s = (String) optdisp[pos];
					v.addElement(s);
				}
				}

				String[] opts = new String[v.size()];
				v.toArray(opts);

				rval = opts;
			}
	}

	return rval;
}

/**
 * Compresses into zlib format in 1 KB chunks. finish() must come before the loop, or finished()
 * would never turn true. end() frees the deflater's native memory.
 */
public static byte[] deflate(byte[] b) throws Exception {
	
	Deflater def = new Deflater();
	def.setInput(b);
	def.finish();
	
	ByteArrayOutputStream baos = new ByteArrayOutputStream(b.length);

	byte[] buf = new byte[1024];
	
	while (!def.finished()) {
		int nbytes = def.deflate(buf);
		baos.write(buf, 0, nbytes);
	}
	
	def.end();
	baos.close();
	return baos.toByteArray();
}

public static String decodeText (String s1) {

	String s = s1;
	
	if (s != null) {

		if (s.startsWith("\u00fe\u00ff")) {
			StringBuffer buf = new StringBuffer();
			for (int pos = 2; pos + 1 < s.length(); pos+=2) {
				char ch = (char)(((s.charAt(pos) & 0xff) << 8) | (s.charAt(pos+1) & 0xff));
						buf.append(ch);
			}
			s = buf.toString();
		}

				// normalize line endings to \n
		s = Utils.replace(s, "\r\n", "\n"); 
		// CR LF pairs were replaced first, so each pair becomes a single \n rather than two.
		s = Utils.replace(s, "\r", "\n"); 
		}
	

	return s;
			}

	
public static void writeEncodedText(String text, FontObj fontobj, XRef xref, int objnum, int gennum, DataOutputStream pwd) {
				
		String enctext = encodeText(text, fontobj, false);
		// Drops the enclosing delimiters before encryption; the hex form's digits stand for the
		// text itself, without newlines, which goes in instead. If encryption fails the
		// unencrypted form is written, and write errors are ignored.
		String str = enctext.startsWith("<") ? Utils.replace(text, "\n", "") : enctext.substring(1, enctext.length() - 1);
		
		// Only IOException is caught; any other exception from xref.encodeText reaches the caller.
		try {
			byte[] enc = xref.encodeText(str, objnum, gennum);
			pwd.writeBytes("(");
			pwd.write(enc);
			pwd.writeBytes(")");
		} catch (IOException e) {			
			try {
				pwd.writeBytes(enctext);
			} catch (Exception e2) {
			}
		}
	}
	
/**
 * The hex form is used for a CID font or when any mapped code exceeds one byte; otherwise the
 * literal form is built from the mapped codes. With no font the characters are used as they are.
 */
static public String encodeText(String str, FontObj fnt, boolean writebom) {
	
	StringBuffer buf = new StringBuffer();

	try {
		
		// If the font has no gfxFont, unicodeToCharCode throws and the catch block builds the
		// result.
		char[] rval = (fnt == null) ? str.toCharArray() : unicodeToCharCode(str, fnt, false);
		
		boolean longchars = false;
		
		if (fnt != null && fnt.gfxFont != null && fnt.gfxFont.isCIDFont()) {
			longchars = true;
		}
		else {
			for (char element : rval) {
				if ((element & 0xff00) != 0) {
					longchars = true;
						break;
					}
				}
			}
			
		if (longchars) {
			
			// The hex form writes the original characters, not the mapped codes, as four uppercase
			// hex digits and skips newlines: "Aé" gives <004100E9>, or <FEFF004100E9> with
			// writebom.
			char[] chars = str.toCharArray();
			
			buf.append('<'); 
			if (writebom) {
				buf.append("FEFF");
			}
			for (char c : chars) {
				if (c != '\n') {
					int i = (c >> 12) & 0x000f;		
					buf.append((char)(i + (i <= 9 ? '0' : ('A' - 10))));
					i = (c >> 8) & 0x000f;		
					buf.append((char)(i + (i <= 9 ? '0' : ('A' - 10))));
					i = (c >>4) & 0x000f;		
					buf.append((char)(i + (i <= 9 ? '0' : ('A' - 10))));
					i = c & 0x000f;		
					buf.append((char)(i + (i <= 9 ? '0' : ('A' - 10))));
				}
				}
			buf.append('>'); 
		}
		else {
			buf.append('(');

			for (char element : rval) {
				// Only each code's low byte is written. A newline becomes \r without a font and a
				// space with one. Non-ASCII bytes and the parentheses and backslash become octal
				// escapes: ( is \050 and 0xE9 is \351.
				int ival = element & 0xff;
				
				if (ival <= 127 && ival != '(' && ival != ')' && ival != '\\') {
					if (ival == '\n') {
						if (fnt == null) {
							buf.append("\\r");
						} else {
							buf.append(' ');
						}
						}
					else {
							buf.append((char)ival);
						}
					} 

				else {
					buf.append('\\');
					buf.append((char)((ival >> 6 & 0x07) + '0'));
					buf.append((char)((ival >> 3 & 0x07) + '0'));
					buf.append((char)((ival & 0x07) + '0'));
					}
				}
			buf.append(')');
				}
			}
	catch (Exception e) {
		// The fallback result is wrapped in parentheses.
		str = Utils.replace(str, "\\", "\\134");
		// Backslashes were escaped first, so the ones added here are not doubled.
		str = Utils.replace(str, "(", "\\050");
		str = Utils.replace(str, ")", "\\051");
		str = Utils.replace(str, "\n", "\\r");
		return "(" + str + ")";
			}
	
	return buf.toString();
		} 

/**
 * Writes '#', '/', delimiters, whitespace and any char outside ! to ~ as #hh in lowercase hex,
 * with no leading slash added. 'é' gives #e9, while chars above 0xFF such as '€' give #e2#82#ac.
 * On an exception the input comes back unchanged, and null stays null.
 */
public static	String encodeName(String str) {
		
		StringBuffer buf = new StringBuffer();
		
		try {
			
			char[] chars = str.toCharArray();
		
		for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				
				// escape delimiters, whitespace and characters outside printable ASCII
				if (c > 0xFF) {
					// chars beyond one byte are written as their UTF-8 bytes
					int cp = str.codePointAt(i);
					// A surrogate pair is read as one code point and its low half is skipped, so
					// the pair is encoded once.
					i += Character.charCount(cp) - 1;
					for (byte b : new String(Character.toChars(cp)).getBytes("UTF-8")) {
						buf.append('#');
						// OR-ing with 0x100 forces three hex digits, so substring(1) keeps two
						// with a leading zero; 0x0A gives #0a.
						buf.append(Integer.toHexString(0x100 | (b & 0xff)).substring(1));
					}
				} else if (c == '#' || c == '/' || c == '\t' || c == ' ' || c == '\r' || c == '\n' || c < '!' || c > '~'
						|| c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '%') {
					buf.append('#');
					buf.append(Integer.toHexString(0x100 | c).substring(1));
				} else {
					buf.append(c);
				}
		}

			str = buf.toString();
		} catch (Exception e) {
					}
		
		return str;
		}
		
	/**
	 * Chars above 255 are replaced by the font's char code from a reverse lookup in its ToUnicode
	 * map; chars up to 255 pass through. A code of 0 becomes 0xA4 unless avoidzero is set, and the
	 * char cast cuts codes to 16 bits.
	 */
	static public char [] unicodeToCharCode(String ucode, FontObj fobj, boolean avoidzero) {
	
	char chars0[] = ucode.toCharArray();
	int len = ucode.length();
	
		CharCodeToUnicode ctu = fobj.gfxFont.getToUnicode();
	
	for (int i = 0; i < len; i++) {
			if(chars0[i] > 255){			
				int code = ctu.mapToCharCode(chars0[i]);
			if (code == 0 && !avoidzero) {
				code = 0xA4;
			}											
			chars0[i] = (char)code; 
			}
		}
	
	return chars0;
}
	
	static public class Separator {
	/**
	 * The first toString returns "" and each later call returns sep, so one instance separates the
	 * items of one join.
	 */
	boolean first = true;
	private final String sep;

	public Separator(char sep) {
		this.sep = sep + "";
	}
	
	public Separator(String sep) {
		this.sep = sep;
	}

	@Override
	public String toString() {
		if (!first) return sep;
		first = false;
		return "";
	}
	
	public static <T> boolean isEmpty(Iterable<T> iterable) {
		return iterable.iterator().hasNext() == false;
	}
	
	/**
	 * Puts prefix on both ends, so items a and b with a quote as prefix and "," as sep give a,b
	 * inside quotes.
	 */
	public static <T> String wrap(String prefix, Iterable<T> iterable, String sep) {
		return wrap(prefix, prefix, iterable, sep);
	}
	
	/**
	 * An empty iterable yields "", with no prefix or postfix; items 1, 2, 3 with "[", "]" and ", "
	 * give "[1, 2, 3]".
	 */
	public static <T> String wrap(String prefix, String postfix, Iterable<T> iterable, String sep) {
		if (isEmpty(iterable)) return "";
		String result = prefix;
		Separator s = new Separator(sep);
		for (T x : iterable) {
			result += s + x.toString();
		}
		return result + postfix;
	}
	
	/**
	 * Array form of the join above, with the same handling of empty input.
	 */
	public static <T> String wrap(String prefix, String postfix, T[] iterable, String sep) {
		if (iterable.length == 0) return "";
		String result = prefix;
		Separator s = new Separator(sep);
		for (T x : iterable) {
			result += s + x.toString();
		}
		return result + postfix;
	}
}

	}
