/*
 * Ties an XRef to one object's number and generation so that strings and data written for that
 * object go through the XRef's per-object encryption or text encoding. Both writers buffer the
 * whole literal, parentheses included, before touching the output.
 */
package com.cylevex.pdf.lib.cpdf;

import com.cylevex.pdf.lib.pdf.XRef;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

public class EncryptionContext
{
	private XRef _xref;
	private int _num;
	private int _gen;

	EncryptionContext ( XRef xref , int num , int gen )
	{
		_xref = xref;
		_num = num;
		_gen = gen;
	}

	public XRef getXRef()
	{
		return _xref;
	}

	public boolean isEncrypting()
	{
		return _xref.isEncrypted();
	}

	public byte[] encryptData(byte[] in )
	{
		return _xref.encryptData(in,_num,_gen);
	}

	/**
	 * Always routes the text through encodeText, whether or not encryption is on. If building the
	 * buffer throws IOException, only an empty literal () reaches o, because nothing is written to
	 * o until the buffer is complete.
	 */
	public void writePdfString ( String contents , DataOutput o ) throws IOException
	{
		byte parens[] = { '(' , ')' };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] toWrite;

		try
		{
			stream.write(parens[0]);
			toWrite = _xref.encodeText(contents,_num,_gen);
			stream.write(toWrite);
			stream.write(parens[1]);
			o.write(stream.toByteArray());
		}
		catch( IOException ioe )
		{
			o.write(parens);
		}
	}

	public void writePdfLongDate( long time , DataOutput o ) throws IOException
	{
		String date;
		byte parens[] = { '(' , ')' };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] toWrite;

		try
		{
			date = PdfUtils.longToPdfDate(time);
			stream.write(parens[0]);
			// Unencrypted dates are written as the raw default-charset bytes of the PDF date
			// string.
			if( _xref.isEncrypted() )
			{
				toWrite = _xref.encodeText(date,_num,_gen);
				stream.write(toWrite);
			}
			else
			{
				toWrite = date.getBytes();
				stream.write(toWrite);
			}
			stream.write(parens[1]);
			o.write(stream.toByteArray());
		}
		catch( IOException ioe )
		{
			o.write(parens);
		}
	}
}
