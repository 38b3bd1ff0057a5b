package com.cylevex.pdf.lib.cpdf;

/** PdfColor
 *	Class PdfColor represents a single pixel color.
 *	The color contains an alpha, red, green, and blue component.
 */

public class PdfColor
{
	/**
	 * Sentinel kept in alpha. Only the int constructor sets it, for argb 0, and the color
	 * components then stay 0.
	 */
	private final static int INVALID = Integer.MAX_VALUE;

	private int alpha;				// 0 - 255
	private int red;				// 0 - 255
	private int green;				// 0 - 255
	private int blue;				// 0 - 255

	/**
	 *	Creates a color using unscaled RGB values (0.0 - 1.0).
	 *	@param red		The normalized red component (0.0 - 1.0)
	 *	@param green	The normalized green component (0.0 - 1.0)
	 *	@param blue		The normalized blue component (0.0 - 1.0)
	 */
	PdfColor(double red, double green, double blue)
	{
		this.alpha = 255;
		// Rounds to nearest, e.g. 0.5 * 255 + 0.5 = 128. Inputs outside 0.0 - 1.0 are not clamped.
		this.red = (int) (red * 255.0 + 0.5);
		this.green = (int) (green * 255.0 + 0.5);
		this.blue = (int) (blue * 255.0 + 0.5);
	}

	/**
	 *	Creates a color using the specified 32-bit color value
	 *	(stored: 0xAARRGGBB, where A = alpha byte, R = red byte,
	 *	G = green byte, and B = blue byte). A value of 0 creates
	 *	an invalid color.
	 * @param argb The 32-bit color value
	 * @see	PdfColor#intValue()
	 */
	PdfColor(int argb)
	{
		if (argb == 0)
		{
			this.alpha = INVALID;
		}
		else
		{
			// Masking after the signed shift keeps alpha in 0 - 255: 0xFF000000 >> 24 is -1, and
			// -1 & 0xFF is 255.
			this.alpha = (argb >> 24) & 0xFF;
			this.red = (argb >> 16) & 0xFF;
			this.green = (argb >> 8) & 0xFF;
			this.blue = argb & 0xFF;
		}
	}

	/**
	 *	Gets the 32-bit value representing this color, or 0 if the
	 *	color is invalid.
	 *	@return 32-bit color value in its packed form (0xAARRGGBB where
	 *  A is alpha, R is red, G is green, and B is blue).
	 */
	public int intValue()
	{
		if (alpha == INVALID)
		{
			return (0);
		}
		// Inverse of the int constructor. Alpha of 128 or more gives a negative int, and a color
		// packing to exactly 0 reads back as invalid.
		return ((alpha << 24) | (red << 16) | (green << 8) | blue);
	}

	/**
	 *	Indicates whether the color holds a valid value.
	 */
	boolean isValid()
	{
	    return (alpha != INVALID);
	}

	/**
	 *	Indicates whether the color is some shade of gray (all components
	 *	have the same intensity).
	 * 	@return	true if the color is a shade of gray
	 */
	boolean isGrayscale()
	{
	    if (alpha == INVALID)
	    {
			return (false);
	    }

	    // An invalid color is never gray, even though its components are all 0.
	    return (red == green && green == blue);
	}

	/**
	 *	Converts the color to a space-separated string of its red, green,
	 *	and blue components, scaled from the 0 - 255 range.
	 *	@return	the color as a 3-component string in scaled values
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(PdfUtils.intToNumberStr(red, 10, 255));
		sb.append(' ');										
		sb.append(PdfUtils.intToNumberStr(green, 10, 255));
		sb.append(' ');
		sb.append(PdfUtils.intToNumberStr(blue, 10, 255));
		return (sb.toString());
	}

	/**
	 *	Without checking to verify that all components are equal,
	 *  the color's red component is converted to an intensity string.
	 *	This method should only be used if isGrayscale() returns true.
	 *	@return	the color's red component as a scaled string
	 */
	String toGrayString()
	{
		return (PdfUtils.intToNumberStr(red, 10, 255));
	}

	/**
	 *	Converts the color to a string representation using the format:
	 *	"A0B7D1"
	 *  which corresponds to the red, green, and blue components expressed
	 *	as 3 consecutive 2-char hexidecimal pairs.
	 *	@return	the color as a hexidecimal string
	 */
	String toHexString()
	{
		// Each component is zero-padded to two digits, e.g. red 10, green 255, blue 0 gives
		// "0AFF00".
		StringBuffer sb = new StringBuffer();
		if (red < 16)
		{
			sb.append('0');		// make sure that the red byte is correct
		}
		sb.append(Integer.toHexString(red).toUpperCase());
		if (green < 16)
		{
			sb.append('0');		// make sure that the green byte is correct
		}
		sb.append(Integer.toHexString(green).toUpperCase());
		if (blue < 16)
		{
			sb.append('0');		// make sure that the blue byte is correct
		}
		sb.append(Integer.toHexString(blue).toUpperCase());
		return (sb.toString());
	}

	/**
	 *	Converts the color to a string representation in PDF RGB color format,
	 *	a bracketed array of the red, green, and blue components expressed
	 *	as scaled float values.
	 *	@return	the color as a PDF color string in scaled values
	 */
	String toPDFString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(PdfUtils.intToFloatStr(red, 10, 255));
		sb.append(' ');
		sb.append(PdfUtils.intToFloatStr(green, 10, 255));
		sb.append(' ');
		sb.append(PdfUtils.intToFloatStr(blue, 10, 255));
		sb.append(']');
		return (sb.toString());
	}
}
