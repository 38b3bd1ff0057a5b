/*
 * The fixed-point unit is ten-thousandths: ONE is 10000, and tenThouToFP returns its input
 * unchanged.
 */
package com.cylevex.pdf.lib.render;

/**
 * class for rendering
 */
public class Fixed32
{
	public static final int ONE = 10000;

	public static int tenThouToFP(int a)
	{
		int nRet;

		nRet = a;
		return nRet;
	}

}
