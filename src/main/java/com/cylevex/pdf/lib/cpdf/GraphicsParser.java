/*
 * Splits a graphics string into commands, one per call, keeping its read position in index across
 * calls.
 */
package com.cylevex.pdf.lib.cpdf;

class GraphicsParser
{
	private byte[] data;
	private int index;

	GraphicsParser( String toParse )
	{
		data = toParse.getBytes();
	}

	/**
	 * Numbers and /names collect as operands until any other token appears, which becomes the
	 * operator; so '1 0 0 RG' yields RG with three operands. Returns null at the end of the input,
	 * dropping any trailing operands.
	 */
	GraphicsCommand getNextCommand()
	{
		GraphicsCommand command = new GraphicsCommand();

		while( index < data.length )
		{
			char c = (char)data[index];

			if( Character.isDigit(c)  )
			{
				Number num = parseDigits();
				command.addOperand(num);
			}
			else if( Character.isWhitespace(c) )
				++index;
			else if( c != '/' )
			{
				command.setOperation( parseChars() );
				break;
			}
			else
				command.addOperand(parseChars());
		}
		return command.getOperation() == null ? null : command;
	}

	/**
	 * A '.' after digits makes the token a Float, so 0.5 becomes a Float and 12 an Integer.
	 */
	Number parseDigits()
	{
		int start = index;
		char c = (char)(data[index] & 0xff);
		boolean floating = false;

		while( Character.isDigit(c) )
		{
			++index;
			if( index == data.length )
				break;
			c = (char)(data[index] & 0xff);
			if( c == '.' )
			{
				floating = true;
				++index;
				if( index == data.length )
					break;
				c = (char)(data[index] & 0xff);
			}
		}
		return floating ?
				new Float(new String(data,start,index - start)) :
					new Integer(new String(data,start,index - start));
	}

	String parseChars()
	{
		int start = index;
		char c = (char)(data[index] & 0xff);

		while( !Character.isWhitespace(c) )
		{
			++index;
			if( index == data.length )
				break;
			c = (char)(data[index] & 0xff);
		}
		return new String(data,start,index - start);
	}
}
