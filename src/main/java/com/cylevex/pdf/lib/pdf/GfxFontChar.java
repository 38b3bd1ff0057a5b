/*
 * Per-character record that getNextChar fills for one decoded code.
 */
package com.cylevex.pdf.lib.pdf;

class GfxFontChar
{
	int n;
	int code;
	int u[] = new int[8];
	int uLen;
	int dx;
	int dy;
	int originX;
	int originY;
}
