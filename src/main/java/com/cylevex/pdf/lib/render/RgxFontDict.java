package com.cylevex.pdf.lib.render;

import com.cylevex.pdf.lib.java.font.C1;
import com.cylevex.pdf.lib.java.font.C2;
import com.cylevex.pdf.lib.java.font.D1;
import com.cylevex.pdf.lib.java.font.EdgeSet;
import com.cylevex.pdf.lib.java.font.H1;
import com.cylevex.pdf.lib.java.font.H2;
import com.cylevex.pdf.lib.java.font.S1;
import com.cylevex.pdf.lib.java.font.T1;
import com.cylevex.pdf.lib.java.font.T2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class RgxFontDict
{
	/**
	 * Every base font table has one entry per character code, 0 to 255.
	 */
	private static final int RgxFontNumChars = 256;		// 8 bit fonts
	private static final int numBaseFonts = 8;
			// standard fonts are mapped onto one of the below base fonts
			// base fonts always have an italic slant of 0
	private static final int RgxCourierFont = 0;
	private static final int RgxCourierBoldFont = 1;
	
	private static final int RgxHelveticaFont = 2;
	private static final int RgxHelveticaBoldFont = 3;
	private static final int RgxSymbolFont = 4;
	private static final int RgxTimesBoldFont = 5;
	private static final int RgxTimesRomanFont = 6;
	private static final int RgxZapfDingbatsFont = 7;
	
	/**
	 * The 14 standard fonts share 8 base fonts. Slanted variants reuse the upright base font's
	 * data with a non-zero slant.
	 */
	public static final int numStdFonts = 14;		// number of standard fonts

		// table entry defining which base font to use and the italic slant applied to it
	private static class stdFontInfo
	{
		int baseFontNumber;				// base font being used
		int italicSlant;				// italic slant to use with base font

		stdFontInfo(int baseFontNumber, int italicSlant)
		{
			this.baseFontNumber = baseFontNumber; this.italicSlant = italicSlant;
		}
	}


	// base font and italic slant for each standard font
	private static final stdFontInfo[] stdFontTable = new stdFontInfo[]
	{
		new stdFontInfo(RgxCourierFont,   0),
		new stdFontInfo(RgxCourierBoldFont,  0),
		new stdFontInfo(RgxCourierBoldFont, 19),
		new stdFontInfo(RgxCourierFont,  19),
		new stdFontInfo(RgxHelveticaFont,  0),
		new stdFontInfo(RgxHelveticaBoldFont,  0),
		new stdFontInfo(RgxHelveticaBoldFont, 21),
		new stdFontInfo(RgxHelveticaFont, 21),
		new stdFontInfo(RgxSymbolFont,  0),
		new stdFontInfo(RgxTimesBoldFont,  0),
		new stdFontInfo(RgxTimesBoldFont, 29),
		new stdFontInfo(RgxTimesRomanFont, 29),
		new stdFontInfo(RgxTimesRomanFont,  0),
		new stdFontInfo(RgxZapfDingbatsFont,  0)
	};

		// per-character metrics and outlines of a base font
	private static class rgxBaseFont
	{
		short []xOffsets;			// per-character x offsets
		short []baselines;			// per-character baselines
		EdgeSet edgeSet;

		rgxBaseFont(short[] xOffsets, short[] baselines, EdgeSet edgeSet)
		{
			this.xOffsets = xOffsets;
			this.baselines = baselines;
			this.edgeSet = edgeSet;
		}
	}

	/**
	 * Both caches are filled lazily. Slots stay null until their first request.
	 */
	private rgxBaseFont[] rgxBaseFonts = new rgxBaseFont[numBaseFonts];		// cached fonts that have been loaded
	private RgxFont[] rgxFonts = new RgxFont[numStdFonts];			// cached standard fonts

	/**
	 * Only the data references are dropped. The cached objects stay in their slots, so getFont
	 * returns them afterwards with null arrays.
	 */
	public void close()
	{
		for (int j = 0; j < numBaseFonts; j++)
		{
			if (rgxBaseFonts[j] == null)
				continue;
			rgxBaseFonts[j].xOffsets = null;
			rgxBaseFonts[j].baselines = null;
			rgxBaseFonts[j].edgeSet = null;
		}
		for (int j = 0; j < numStdFonts; j++)
		{
			if (rgxFonts[j] == null)
				continue;
			rgxFonts[j].xOffsets = null;
			rgxFonts[j].baselines = null;
			rgxFonts[j].edgeSet = null;
		}
	}

	/**
	 * stdFontIndex must be 0 to 13. The upright and slanted variants receive the same base font
	 * arrays.
	 */
	public RgxFont getFont(int stdFontIndex)
	{
		if (rgxFonts[stdFontIndex] == null)
		{
			rgxBaseFont baseFont = getBaseFont(stdFontTable[stdFontIndex].baseFontNumber);
			// no font when the base font's data can't be read
			if (baseFont == null)
				return null;

			int italicSlant = stdFontTable[stdFontIndex].italicSlant;
			rgxFonts[stdFontIndex] = new RgxFont(baseFont.xOffsets, baseFont.baselines, baseFont.edgeSet, italicSlant);
		}
		return rgxFonts[stdFontIndex]; 
	}
	
	/**
	 * The argument here is a base font number, 0 to 7, not a standard font index.
	 */
	public rgxBaseFont getBaseFont(int stdFontIndex)
	{
		if (rgxBaseFonts[stdFontIndex] == null)
		{
			InflaterInputStream inf;
			byte []infData = null;
			try {
				switch(stdFontIndex)
				{
					case RgxCourierFont:
						infData = (new C1()).getFont(); break;
					case RgxCourierBoldFont:
						infData = (new C2()).getFont(); break;
					case RgxHelveticaFont:
						infData = (new H1()).getFont(); break;
					case RgxHelveticaBoldFont:
						infData = (new H2()).getFont(); break;
					case RgxSymbolFont:
						infData = (new S1()).getFont(); break;
					case RgxTimesBoldFont:
						infData = (new T2()).getFont(); break;
					case RgxTimesRomanFont:
						infData = (new T1()).getFont(); break;
					case RgxZapfDingbatsFont:
						infData = (new D1()).getFont(); break;
				}

				// decompress the font data, prefixed by its 4 byte big-endian length
				ByteArrayInputStream bis = new ByteArrayInputStream(infData);
				inf = new InflaterInputStream(bis);
				int totBit = 0;
				int []data = new int[4];
				// These are the first 4 inflated bytes, read big-endian. For example, 00 00 06 10
				// gives 1552.
				for (int m = 0; m < 4; m++)
				{
					data[m] = inf.read() & 0xFF;
					totBit = (totBit << 8) + data[m];
				}
				byte []m_data = new byte[totBit];
				int decomBuffer = 0;
				int startOff = 0;
				// Reads repeat until totBit bytes have arrived or the stream ends, because one
				// read may return fewer bytes.
				while ((decomBuffer = inf.read(m_data, startOff, totBit-startOff)) > 0)
				{
					startOff += decomBuffer;
				}
				inf.close();

			// Short data returns null and caches nothing, so the next call decodes again.
			if (startOff != totBit)
			{
				return null;
			}
			else
			{
			// x offsets, baselines and edge limits (256 big-endian shorts each), followed by the edge data
			int n = 0;
			short[] xOffsets = new short[RgxFontNumChars];
			for (int m_count = 0; m_count < RgxFontNumChars; m_count++)
			{
					// The high byte keeps its sign and the low byte is masked, giving a signed
					// 16-bit value.
					xOffsets[m_count] = (short) ((m_data[n] << 8) + (m_data[n+1] & 0xFF));
					n = n+2;
			}
			short[] baselines = new short[RgxFontNumChars];
			for (int m_count = 0; m_count < RgxFontNumChars; m_count++)
			{
					baselines[m_count] = (short) ((m_data[n] << 8) + (m_data[n+1] & 0xFF));
					n = n+2;
			}
			short[] EdgeLenLimit = new short[RgxFontNumChars];
			for (int m_count = 0; m_count < RgxFontNumChars; m_count++)
			{
					EdgeLenLimit[m_count] = (short) ((m_data[n] << 8) + (m_data[n+1] & 0xFF));
					n = n+2;
			}
			int newLength = m_data.length - n;
			byte[] mEdge = new byte[newLength];
			System.arraycopy(m_data,     n,
							mEdge, 0,
							newLength);

			EdgeSet edgeSet = new EdgeSet(250);
			edgeSet.setInfo(mEdge, EdgeLenLimit,RgxFontNumChars);

			rgxBaseFonts[stdFontIndex] = new rgxBaseFont(xOffsets, baselines, edgeSet);
			}
			}
			catch (IOException e) {
			} 
		}
		// This is null when decoding threw an IOException.
		return rgxBaseFonts[stdFontIndex]; 
	}

}
