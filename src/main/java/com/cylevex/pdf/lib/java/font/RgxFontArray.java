package com.cylevex.pdf.lib.java.font;

	/**********************************************************************
	 * RgxFontArray
	 * 
	 * stores a font as a string of chars. On request the chars are
	 * converted to a byte array, high byte first.
	 **********************************************************************/
	abstract class RgxFontArray {
		String fontString;
		public RgxFontArray(String s) {fontString=s;}
		/**
		 * Each char yields two bytes, high first, so the result is twice the length, e.g. char
		 * 0x4142 gives 0x41, 0x42.
		 */
		public byte[] getFont() {
			char[] cCharStmp = fontString.toCharArray();
			int n = cCharStmp.length;
			byte[] cChar = new byte[2*n];
			int j = 0;
			for (int i=0; i<n; i++) {
				cChar[j++] = (byte)(cCharStmp[i] >>> 8);
				cChar[j++] = (byte)(cCharStmp[i] & 0xff);
			}
			return cChar;
		}
	}
