package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFString;

class PdfFieldCh extends PdfField
{
	PdfFieldCh(PDFRef fieldRef, int level, PdfField parent)
    {
		super(fieldRef, level, parent);
    }

	/**
	 * An array value becomes a multi-value FieldValue; elements that are neither String nor
	 * PDFString stay null. Any other value is parsed by PdfField.
	 */
	FieldValue parseDictionaryValue(Object value)
    {
		Object curValue = value;

		FieldValue fieldValue;
		if (curValue instanceof PDFArray)
		{
			PDFArray vArr = (PDFArray) curValue;
			String[] values = new String[vArr.getLength()];
			for (int i=0; i < values.length; i++)
			{
				Object obj = vArr.get(i);
				if (obj instanceof String)
				{
					values[i] = (String) vArr.get(i);
				}
				else if (obj instanceof PDFString)	// get the visible text
				{
					values[i] = ((PDFString) obj).getString();
				}
			}
			fieldValue = new FieldValue(values);
		}
		else
		{
			fieldValue = super.parseDictionaryValue(value);
		}
		return (fieldValue);
    }

	/**
	 * Returns null for a null or empty array. Entries that are neither a string nor an array stay
	 * null.
	 */
	String[] parseOptArray(PDFArray optionsArr)
    {
		if (optionsArr == null || optionsArr.getLength() == 0)
		{
			return (null);
		}

		String[] opts = new String[optionsArr.getLength()];
		for (int i=0; i < optionsArr.getLength(); i++)
		{
			Object opt = optionsArr.get(i);

			// We accept strings that are used for both the value and display
			// representation of the option value.

			if (opt instanceof PDFString)
			{
				opts[i] = ((PDFString) opt).getString();
			}

			// An option may also be a pair of export value and display text;
			// the display text is used.

			else if (opt instanceof PDFArray)
			{
				// Element 1 of the pair must be a PDFString; anything else throws
				// ClassCastException to the caller.
				opts[i] = ((PDFString)((PDFArray) opt).get(1)).getString();
			}
		}
		return (opts);
    }

	public boolean hasDropDown()
    {
		// Counts as a drop-down only for type 3 with flag 131072 set.
		return (getType() == 3 && flagIsSet(131072));
    }

	public boolean isMultiSelect()
    {
		return (flagIsSet(2097152));
    }
}
