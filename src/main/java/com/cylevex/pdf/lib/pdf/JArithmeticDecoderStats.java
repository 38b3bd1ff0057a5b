/*
 * Holds two byte tables, iCxTab and mpsCxTab, with one entry per context; both are zeroed on
 * creation and on reset.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Arrays;

public class JArithmeticDecoderStats {
	JArithmeticDecoderStats(int contextSizeA) {
		contextSize = contextSizeA;
		iCxTab = new byte[contextSize];
		mpsCxTab = new byte[contextSize];
		reset();
	}
	
	JArithmeticDecoderStats copy() {
		JArithmeticDecoderStats stats =
			new JArithmeticDecoderStats(contextSize);
		System.arraycopy(iCxTab, 0, stats.iCxTab, 0, contextSize);
		System.arraycopy(mpsCxTab, 0, stats.mpsCxTab, 0, contextSize);
		return stats;
	}
	
	void reset() {
		Arrays.fill(iCxTab, (byte) 0);
		Arrays.fill(mpsCxTab, (byte) 0);
	}
	
	int getContextSize() { return contextSize; }
	
	/**
	 * Copies this object's contextSize entries, so the source must have at least that many
	 * contexts.
	 */
	void copyFrom(JArithmeticDecoderStats stats) {
		System.arraycopy(stats.iCxTab, 0, iCxTab, 0, contextSize);
		System.arraycopy(stats.mpsCxTab, 0, mpsCxTab, 0, contextSize);
	}
	
	void setEntry(int cx, int i, int mps) {
		iCxTab[cx] = (byte) i;
		mpsCxTab[cx] = (byte) mps;
	}

	private int contextSize;
	byte[] iCxTab;
	byte[] mpsCxTab;
}
