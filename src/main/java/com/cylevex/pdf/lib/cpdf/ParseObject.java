/*
 * Turns the values a PDF parser hands back (Boolean, Integer or Long, Float or Double, String,
 * PDFString, PDFArray, PDFDict, PDFStream, PDFRef) into a tree of editable objects that can be
 * written back out as PDF syntax. createObject picks a subclass by runtime type, and the array and
 * dictionary constructors call it again for every child, so a whole container is converted at
 * once. Each subclass keeps its own decoded copy of the value, which its setters change. writePdf
 * emits PDF tokens to a DataOutput and passes the EncryptionContext down, so strings and stream
 * data can be encrypted on the way out.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.DecryptStream;
import com.cylevex.pdf.lib.pdf.FastFlateStream;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFStream;
import com.cylevex.pdf.lib.pdf.PDFString;
import com.cylevex.pdf.lib.pdf.WrapDecryptStream;
import com.cylevex.pdf.lib.pdf.WrapFastFlateStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ParseObject {
	/**
	 * Holds the parser's original object. It is null for objects built in code:
	 * ParseInteger(long), ParseArray(ParseObject[]) and ParseStream(null).
	 */
	Object xpdfObj;

	ParseObject(Object ob) {
		xpdfObj = ob;
	}

	Object getXpdfObj() {
		return xpdfObj;
	}

	public String toString() {
		// Every subclass except ParseIndirect overrides this, so only a reference falls back to
		// the parser object's own text.
		return xpdfObj.toString();
	}

	public abstract void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException;

	/**
	 * Returns null for any type not listed, including a null argument, and a container keeps such
	 * a null as a child.
	 */
	public static ParseObject createObject(Object ob) {
		if (ob instanceof Boolean) {
			return new ParseBoolean(ob);
		} else if (ob instanceof Integer || ob instanceof Long) {
			return new ParseInteger(ob);
		} else if (ob instanceof Float || ob instanceof Double) {
			return new ParseFloat(ob);
		} else if (ob instanceof String || ob instanceof PDFString) {
			String str = (ob instanceof PDFString) ? ((PDFString) ob).getString() : ((String) ob);
			// Only a plain String starting with '/' becomes a name; a PDFString stays a string
			// even if its text starts with '/'. A plain String must be non-empty here, or
			// charAt(0) throws.
			if (ob instanceof String && str.charAt(0) == '/') {
				return new ParseName(str);
			} else {
				return new ParseString(str);
			}
		} else if (ob instanceof PDFArray || ob instanceof PDFDict) {
			return ParseContainer.createObject(ob);
		} else if (ob instanceof PDFStream) {
			PDFStream str = (PDFStream) ob;
			// Fast-flate and decrypt streams are swapped for their wrapper types before
			// ParseStream reads them; any other PDFStream is passed as it is.
			if (str instanceof FastFlateStream) {
				str = new WrapFastFlateStream((FastFlateStream) ob);
			} else if (str instanceof DecryptStream) {
				str = new WrapDecryptStream((DecryptStream) ob);
			}
			return new ParseStream(str);
		} else if (ob instanceof PDFRef) {
			return new ParseIndirect(ob);
		}
		return null;
	}

	public static class ParseBoolean extends ParseObject {
		boolean flag;

		ParseBoolean(Object ob) {
			super(ob);
			if (ob instanceof Boolean) {
				flag = ((Boolean) ob).booleanValue();
			}
		}

		boolean isSet() {
			return flag;
		}

		boolean isClear() {
			return !flag;
		}

		public String toString() {
			return flag ? "true" : "false";
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			out.writeBytes(flag ? "true" : "false");
		}
	}

	public static class ParseInteger extends ParseObject {
		long value;

		ParseInteger(Object ob) {
			super(ob);
			if (ob instanceof Integer) {
				value = ((Integer) ob).intValue();
			} else if (ob instanceof Long) {
				value = ((Long) ob).longValue();
			}
		}

		ParseInteger(long value) {
			super(null);
			this.value = value;
		}

		long getInt() {
			return value;
		}

		public String toString() {
			return Long.toString(value);
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			out.writeBytes(Long.toString(value));
		}
	}

	public static class ParseFloat extends ParseObject {
		double value;

		ParseFloat(Object ob) {
			super(ob);
			if (ob instanceof Float) {
				value = ((Float) ob).floatValue();
			} else if (ob instanceof Double) {
				value = ((Double) ob).doubleValue();
			}
		}

		double getFloat() {
			return value;
		}

		public String toString() {
			return Double.toString(value);
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			// The value is narrowed to float before formatting, so the output can lose precision
			// that toString, which prints the full double, still shows.
			out.writeBytes(PdfUtils.fltToFloatStr((float) value, 4));
		}
	}

	public static class ParseString extends ParseObject {
		String str; // /Name type has leading / removed

		ParseString(Object ob) {
			super(ob);
			if (ob instanceof String) {
				str = (String) ob;
			} else if (ob instanceof PDFString) {
				str = ((PDFString) ob).getString();
			}
		}

		public String getString() {
			return str;
		}

		public void setString(String str) {
			this.str = str;
		}

		public String toString() {
			return str;
		}

		/**
		 * Matches only a String with the same text; another ParseString never compares equal, and
		 * hashCode is not overridden here.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof String) {
				return str.equals((String) obj);
			}
			return false;
		}

		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			if (encrypt != null) {
				encrypt.writePdfString(str, out);
			} else {
				out.writeBytes(PdfUtils.encodeText(str, null, false));
			}
		}
	}

	public static class ParseName extends ParseString {
		/**
		 * The superclass constructor stores the text first, then the leading '/' is stripped, so
		 * "/Type" is kept as "Type" and getName gives back "/Type". An empty string throws at
		 * charAt(0).
		 */
		ParseName(Object ob) {
			super(ob);
			if (str.charAt(0) == '/') {
				str = str.substring(1);
			}
		}

		public String getName() {
			return '/' + getString();
		}

		/**
		 * This overload accepts the name with or without its slash: "/Type" and "Type" both match
		 * a name stored as "Type". A String argument with a static type of String picks this
		 * overload rather than equals(Object), which does not strip the slash.
		 */
		boolean equals(String str) {
			if (str == null) {
				return false;
			}
			if (str.charAt(0) == '/') {
				str = str.substring(1);
			}
			return this.str.equals(str);
		}

		boolean equals(ParseName str) {
			if (str == null) {
				return false;
			}
			return this.str.equals(str.str);
		}

		public String toString() {
			return getName();
		}

		@Override
		public int hashCode() {
			// Hashes the bare name, the same text both equals overloads compare.
			return str.hashCode();
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			out.writeBytes("/" + PdfUtils.encodeName(str));
		}
	}

	public static class ParseStream extends ParseObject {
		ParseDictionary streamMap;
		byte[] streamData;
		/**
		 * Stays at zero: the constructor tracks its count in a local variable instead.
		 */
		long readLen = 0;

		ParseStream(Object ob) {
			super(ob);
			// With no parser stream the dictionary is empty and streamData stays null until
			// setData is called.
			if (ob == null) {
				streamMap = new ParseDictionary(null);
			} else if (ob instanceof PDFStream) {
				PDFStream str = (PDFStream) ob;
				streamMap = new ParseDictionary(str.getDict());

				// read the entire stream data (as given by /Length) up front
				int len = 0;
				Object len_ob = str.getDict().lookup("/Length");
				// Only an Integer /Length is used. For any other value lookup returns, len stays
				// 0, nothing is read and streamData stays null.
				if (len_ob instanceof Integer) {
					len = (Integer) len_ob;
				}
				if (len > 0) {
					// Reads in chunks of at most 64 KiB. With a /Length of 100000, the first read
					// asks for up to 65536 bytes and the second for up to 34464.
					byte[] chunk = new byte[Math.min(len, 65536)];
					ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
					int total = 0;
					try {
						while (total < len) {
							int n = str.read(chunk, 0, Math.min(chunk.length, len - total));
							// A short or empty read ends the loop, so streamData may hold fewer
							// bytes than /Length said.
							if (n <= 0) {
								break;
							}
							buf.write(chunk, 0, n);
							total += n;
						}
					} catch (IOException ioe) {
						// fail silently
					}
					// After an IOException or a short read, whatever was read is kept as the
					// data, and /Length is set to its size so the written stream matches it.
					if (total < len) {
						streamMap.setValue("/Length", new ParseInteger(total));
					}
					streamData = buf.toByteArray();
				}
			}
		}

		ParseDictionary getDictionary() {
			return streamMap;
		}

		byte[] getData() {
			return streamData;
		}

		void setData(byte[] data) {
			streamData = data;
		}

		public String toString() {
			String ret = null;
			if (streamData != null && streamData.length > 0) {
				try {
					ret = new String(streamData, "UTF-8").toString();
				} catch (Exception e) {
					ret = null;
				}
			}
			return ret;
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			// Unlike ParseString, this dereferences encrypt, so the context must be non-null here.
			// The encrypted bytes replace streamData and /Length in place, so the object holds the
			// encrypted form after the call.
			if (encrypt.isEncrypting()) {
				streamData = encrypt.encryptData(streamData);
				streamMap.setValue("/Length", new ParseInteger(streamData.length));
			}
			// The dictionary is written after the update, so its /Length matches the bytes that
			// follow.
			streamMap.writePdf(out, encrypt);
			out.writeBytes("\nstream\n");
			out.write(streamData, 0, streamData.length);
			out.writeBytes("\nendstream\n");
		}
	}

	public static class ParseIndirect extends ParseObject {
		int num;
		int gen;

		ParseIndirect(Object ob) {
			super(ob);
			if (ob instanceof PDFRef) {
				num = ((PDFRef) ob).getNum();
				gen = ((PDFRef) ob).getGen();
			}
		}

		void set(int num, int gen) {
			this.num = num;
			this.gen = gen;
		}

		int getNum() {
			return num;
		}

		int getGen() {
			return gen;
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			// Writes the reference form; num 12 with gen 0 gives "12 0 R".
			out.writeBytes(String.format("%d %d R", num, gen));
		}

		public void writePdfDefine(DataOutput out, EncryptionContext encrypt, ParseObject parseVal)
				throws IOException {
			out.writeBytes(String.format("%d %d obj\n", num, gen));
			parseVal.writePdf(out, encrypt);
			// A stream's output already ends with "\nendstream\n", so the extra newline before
			// endobj is added only for other values.
			if (!(parseVal instanceof ParseStream)) {
				out.write('\n');
			}
			out.writeBytes("endobj\n");
		}

		public interface WriteBody {
			void writeBody(DataOutput out, EncryptionContext encrypt) throws Exception;
		}

		/**
		 * Lets the caller write any body between the object header and endobj; a newline is always
		 * written before endobj.
		 */
		public void writePdfDefine(DataOutput out, EncryptionContext encrypt, WriteBody parseVal) throws Exception {
			out.writeBytes(String.format("%d %d obj\n", num, gen));
			parseVal.writeBody(out, encrypt);
			out.writeBytes("\nendobj\n");
		}
	}

	public static abstract class ParseContainer extends ParseObject implements Iterable<ParseObject> {
		ParseContainer(Object ob) {
			super(ob);
		}

		public static ParseObject createObject(Object ob) {
			if (ob instanceof PDFArray) {
				return new ParseArray(ob);
			} else if (ob instanceof PDFDict) {
				return new ParseDictionary(ob);
			}
			return null;
		}

		abstract int size();

		/**
		 * Arrays ignore the key; dictionaries store the child under the key's bare name.
		 */
		abstract void addChild(ParseName key, ParseObject child);
	}

	public static class ParseArray extends ParseContainer {
		List<ParseObject> elements;

		// create from a PDFArray object read from input stream
		ParseArray(Object ob) {
			super(ob);
			elements = new ArrayList<ParseObject>();
			if (ob instanceof PDFArray) {
				PDFArray array = (PDFArray) ob;
				for (int ii = 0; ii < array.getLength(); ++ii) {
					// Each element is taken through getNF and converted by createObject, so nested
					// arrays and dictionaries are converted in turn.
					addChild(null, ParseObject.createObject(array.getNF(ii)));
				}
			}
		}

		// create ad-hoc array from list of objects
		ParseArray(ParseObject[] objects) {
			super(null);
			elements = new ArrayList<ParseObject>();
			for (ParseObject obj : objects) {
				addChild(null, obj);
			}
		}

		/**
		 * get, set and remove go straight to the list and throw IndexOutOfBoundsException for an
		 * index outside 0 to size()-1.
		 */
		ParseObject get(int i) {
			return elements.get(i);
		}

		void set(int i, ParseObject child) {
			elements.set(i, child);
		}

		void remove(int i) {
			elements.remove(i);
		}

		public String toString() {
			return PdfUtils.Separator.wrap("[", "]", elements, ", ");
		}

		@Override
		int size() {
			return elements.size();
		}

		@Override
		void addChild(ParseName key, ParseObject child) {
			elements.add(child);
		}

		@Override
		public Iterator<ParseObject> iterator() {
			return elements.iterator();
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			// Elements are separated by a single space, so a list of 1, 2 and the name A is
			// written as "[1 2 /A]".
			out.writeBytes("[");
			for (int ii = 0; ii < elements.size(); ++ii) {
				ParseObject obj = elements.get(ii);
				if (ii > 0) {
					out.write(' ');
				}
				obj.writePdf(out, encrypt);
			}
			out.writeBytes("]");
		}
	}

	public static class ParseDictionary extends ParseContainer {
		/**
		 * Keys are kept without their leading slash, since every access goes through ParseName,
		 * which strips it.
		 */
		Map<String, ParseObject> map;

		ParseDictionary(Object ob) {
			super(ob);
			map = new HashMap<String, ParseObject>();
			if (ob instanceof PDFDict) {
				PDFDict dict = (PDFDict) ob;
				for (String key : (Set<String>) dict.keySet()) {
					// Keys as read from the parser may carry a slash; wrapping them in ParseName
					// stores them bare.
					addChild(new ParseName(key), ParseObject.createObject(dict.get(key)));
				}
			}
		}

		/**
		 * Accepts the key with or without its slash: "/Length" and "Length" find the same entry.
		 */
		ParseObject getValue(String key) {
			ParseName mapkey = new ParseName(key);
			return map.get(mapkey.str);
		}

		void setValue(String key, ParseObject val) {
			ParseName mapkey = new ParseName(key);
			map.put(mapkey.str, val);
		}

		void removeValue(String key) {
			ParseName mapkey = new ParseName(key);
			map.remove(mapkey.str);
		}

		Iterable<String> keys() {
			return map.keySet();
		}

		Iterable<Map.Entry<String, ParseObject>> entries() {
			return map.entrySet();
		}

		public String toString() {
			StringBuffer strbuf = new StringBuffer("{");
			PdfUtils.Separator sep = new PdfUtils.Separator(", ");
			// Keys print bare, for example {Type:/Page}, because the map holds them without the
			// slash.
			for (String key : map.keySet()) {
				strbuf.append(sep);
				strbuf.append(key);
				strbuf.append(":");
				strbuf.append(map.get(key).toString());
			}
			strbuf.append("}");
			return strbuf.toString();
		}

		@Override
		int size() {
			return map.size();
		}

		@Override
		void addChild(ParseName key, ParseObject child) {
			map.put(key.str, child);
		}

		@Override
		public Iterator<ParseObject> iterator() {
			return map.values().iterator();
		}

		@Override
		public void writePdf(DataOutput out, EncryptionContext encrypt) throws IOException {
			out.writeBytes("<<");
			// HashMap order decides the key order. Nothing separates a value from the next key,
			// which starts with '/', so {Type: Page, Count: 3} can come out as "<</Type
			// /Page/Count 3 >>".
			for (String key : map.keySet()) {
				ParseName tmpKey = new ParseName(key);
				tmpKey.writePdf(out, encrypt);
				out.writeBytes(" ");
				ParseObject obj = map.get(key);
				obj.writePdf(out, encrypt);
			}
			out.writeBytes(" >>");
		}
	}
}
