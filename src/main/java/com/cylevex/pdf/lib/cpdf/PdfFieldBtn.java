/*
 * Button field that classifies itself from its field type and two flag values. A push button needs
 * type 1 with flag 65536 set. Otherwise, flag 32768 separates radio buttons from check boxes, so
 * at most one of the three tests holds.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.PDFRef;

public class PdfFieldBtn extends PdfField
{
	PdfFieldBtn(PDFRef fieldRef, int level, PdfField parent)
    {
		super(fieldRef, level, parent);
    }

	public FieldValue getValue()
    {
		return (super.getValue());
    }

	public boolean isPushButton()
    {
		return (getType() == 1 && flagIsSet(65536));
    }

	public boolean isCheckBox()
    {
		return (getType() == 1 && flagIsClear(65536) && flagIsClear(32768));
    }

	public boolean isRadioButton()
    {
		return (getType() == 1 && flagIsClear(65536) && flagIsSet(32768));
    }

	public boolean isRadiosInUnison()
    {
		return (flagIsSet(33554432));
    }
}
