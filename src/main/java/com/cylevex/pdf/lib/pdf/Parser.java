package com.cylevex.pdf.lib.pdf;

/**
 * <b>Import use only</b>
 * <br>This class represents a PDF Parser.  The 'parse' term
 * here means to initiate the parsing of the PDF file (or any other file)
 * that is defined to follow the PDF syntax rules.
 */
class Parser 
{
	/**
	 * buf1 holds the current token and buf2 the next one. Lookahead on buf2 is needed to spot "R"
	 * references and "stream" after a dictionary.
	 */
	private XRef        xref;
	private Lexer       lexer;
	private boolean     allowStreams;
	private PDFObject  buf1,  buf2;
	/**
	 * 0 in normal parsing. 1 and 2 count the shifts after an inline image "ID" keyword, while the
	 * lexer is not read.
	 */
	private int         inlineImg;
	/**
	 * This is a constructor for the Parser object
	 * @param xref  the XRef to use
	 * @param lexer the lexer for this parser
	 * @param allowStreams should we allow streams
	 */
	Parser(XRef xref, Lexer lexer, boolean allowStreams)
	{
		this.xref = xref;
		this.lexer = lexer;
		inlineImg = 0;
		this.allowStreams = allowStreams;
		buf1 = new PDFObject();
		buf2 = new PDFObject();
		// Both buffers are preloaded so buf2 is valid before the first getObj.
		this.lexer.getObj(buf1);
		this.lexer.getObj(buf2);
	}
	/**
	 * Close the lexer.
	 */
	void close()
	{
		lexer.close();
	}
	/**
	 * Get the next object .. calls {@link #getObj(PDFObject, byte[], int, int, int, int) }
	 * @param obj A PDFObject which will be used to return the object in.
	 */
	void getObj( PDFObject obj )
	{

		getObj(obj,null,0,0,0,0);
	}
	/**
	 * Get the next object from the lexer.  The result is returned in the
	 * argument 'obj'.
	 * @param obj A PDFObject which will be used to return the object in.
	 * @param fileKey the key for an encrypted file (if one)
	 * @param keyLength the key length
	 * @param objNum the object number of the given object
	 * @param objGen the generation number of the Object
	 * @param cryptAlgorithm the algorithm to be used to de-crypt the file
	 */
	void getObj(PDFObject obj, byte[] fileKey,
			int keyLength, int objNum, int objGen, int cryptAlgorithm)
	{
		// After the inline image tokens are used up, both buffers are refilled from the lexer's
		// current position.
		if (inlineImg == 2) {
			lexer.getObj(buf1);
			lexer.getObj(buf2);
			inlineImg = 0;
		}
		StringBuffer buf;
		if (buf1.type == 2)
		{
			obj.type = 2;
			obj.floatNum = buf1.floatNum;
			shift();

		} else if (buf1.type == 5)
		{
			if (buf1.obj == "[")
			{
				shift();
				PDFArray array = new PDFArray(xref);
				while ((buf1.type != 12) &&
						(buf1.type != 5 ||
								buf1.obj != "]"))
					array.add(getObj(fileKey, keyLength, objNum, objGen,
							cryptAlgorithm));
				// The error is only reported, and parsing goes on with the array collected so far.
				if (buf1.type == 12)
					PDFError.error
					(getPos(), "End of file inside arrray");
				shift();
				obj.type = 7;
				obj.obj = array;
			} else if (buf1.obj == "<<")
			{
				shift();
				PDFDict dict = new PDFDict(xref);
				while ((buf1.type != 12) &&
						(buf1.type != 5 ||
								buf1.obj != ">>")) 
				{
					if (buf1.type != 4)
					{
						PDFError.error(getPos(),
						"Dictionary key must be a name object");
						shift();
					}
					else
					{
						String key = (String)buf1.obj;
						shift();
						// A key followed by end of file or an error token ends the dictionary with
						// no value for that key.
						if ((buf1.type == 12) ||
								(buf1.type == 13))
						{
							break;
						}
						getObj(obj, fileKey, keyLength,objNum, objGen,
								cryptAlgorithm);
						dict.add(key, obj);
					}
				}
				if (buf1.type == 12)
					PDFError.error(getPos(), "End of file inside dictionary");
				// buf1 still holds ">>" here, so the "stream" keyword is seen in buf2. makeStream
				// runs before ">>" is shifted.
				if (allowStreams && buf2.type == 5 &&
						buf2.obj == "stream")
				{
					PDFStream stream;
					if ((stream = makeStream(dict, fileKey, keyLength, objNum,
							objGen, cryptAlgorithm)) != null)
					{
						obj.type = 9;
						obj.obj = stream;
					}
					else
					{
						// A stream whose /Length is not an integer yields the error type.
						obj.type = 13;
					}
				} else
				{
					shift();
					obj.type = 8;
					obj.obj = dict;
				}
			} else
			{
				obj.type = 5;
				obj.obj = buf1.obj;
				shift();
			}
		} else if (buf1.type == 1)
		{
			int num = buf1.intNum;
			shift();
			// An integer followed by an integer and "R" is an indirect reference. The two extra
			// shifts consume the generation number and "R".
			if (buf1.type == 1 &&
					buf2.type == 5 &&
					buf2.obj == "R")
			{
				obj.type = 10;
				obj.obj = new PDFRef(num, buf1.intNum);
				shift();
				shift();
			}
			else
			{
				obj.type = 1;
				obj.intNum = num;
				obj.floatNum = num;
			}
		} else if (buf1.type == 6 &&
				fileKey != null)
		{
			PDFString string = (PDFString)buf1.obj;
			String sub = string.getString();
			// copy the raw string bytes so they can be decrypted
			byte[] unencryptedString = new byte[sub.length()];
			for(int i = 0;i < sub.length();i++){
				unencryptedString[i] = (byte)sub.charAt(i);
			}
			DecryptStream strBuf = new DecryptStream(new MemStream(
					unencryptedString, 0,
					sub.length(), null),
					fileKey, keyLength,objNum, objGen,
					cryptAlgorithm);
			strBuf.reset();
			buf = new StringBuffer();
			int c;

			while ((c = strBuf.getChar()) != -1) buf.append((char)c);
			obj.type = 6;
			obj.obj = new PDFString(buf);
			shift();
		} else
		{
			obj.type = buf1.type;
			obj.obj = buf1.obj;
			shift();
		}
	}
	/**
	 * get the next object .. calls {@link #getObj(byte[], int, int, int, int)}
	 * @return the next object in a form of an {@link Object}
	 */
	Object getObj()
	{
		return getObj(null, 0, 0, 0, 0);
	}
	/**
	 * Get the next object and return it.
	 * @param fileKey the key for an encrypted file (if it is encrypted)
	 * @param keyLength the key length
	 * @param objNum the object number of the next element
	 * @param objGen the generation number of the next element
	 * @param cryptAlgorithm the algorthim used to de-crypt the next element
	 * @return the de-crypted next element (in a form of an object). These are only
	 * a few of the objects likely to be used
	 * {@link PDFRef}
	 * {@link PDFArray}
	 * {@link PDFDict}
	 * {@link String}
	 * {@link Float}
	 * {@link Integer}
	 * {@link ErrorObj#error}
	 */
	Object getObj(byte[] fileKey,
			int keyLength, int objNum, int objGen, int cryptAlgorithm)
	{
		Object obj;
		StringBuffer buf;
		if (inlineImg == 2) {
			lexer.getObj(buf1);
			lexer.getObj(buf2);
			inlineImg = 0;
		}
		if (buf1.type == 2)
		{
			obj = new Float(buf1.floatNum);
			shift();
		} else if (buf1.type == 5)
		{
			if (buf1.obj == "[")
			{
				shift();
				PDFArray array = new PDFArray(xref);
				while (buf1.type != 12 &&
						!(buf1.type == 5 &&
								buf1.obj == "]"))
					array.add(getObj(fileKey, keyLength, objNum, objGen,
							cryptAlgorithm));
				if ( buf1.type == 12 )
					PDFError.error(getPos(), "End of file inside arrray");
				shift();
				obj = array;
			} else if (buf1.obj == "<<")
			{
				shift();
				PDFDict dict = new PDFDict(xref);
				while (buf1.type != 12 &&
						!(buf1.type == 5 &&
								buf1.obj == ">>"))
				{
					if (buf1.type != 4)
					{
						PDFError.error(getPos(),
						"Dictionary key must be a name object");
						shift();
					} else
					{
						String key = (String)buf1.obj;
						shift();
						if (buf1.type == 12 ||
								buf1.type == 13)
						{
							break;
						}
						dict.add(key, getObj(fileKey, keyLength, objNum,
								objGen, cryptAlgorithm));
					}
				}
				if ( buf1.type == 12 )
					PDFError.error(getPos(), "End of file inside dictionary");
				if (allowStreams && buf2.type == 5 &&
						buf2.obj == "stream")
				{
					PDFStream stream;
					if ((stream = makeStream(dict, fileKey, keyLength, objNum,
							objGen, cryptAlgorithm)) != null)
						return stream;
					else
						return ErrorObj.error;
				} else
				{
					shift();
					return dict;
				}
			} else
			{
				obj = buf1.obj;
				shift();
			}
		} else if (buf1.type == 1)
		{
			int num = buf1.intNum;
			shift();
			if (buf1.type == 1 &&
					buf2.type == 5 &&
					buf2.obj == "R")
			{
				obj = new PDFRef(num, buf1.intNum);
				shift();
				shift();
			} else
				obj = new Integer(num);
		} else if (buf1.type == 6 &&
				fileKey != null)
		{
			PDFString string = (PDFString)buf1.obj;
			String sub = string.getString();
			// copy the raw string bytes so they can be decrypted
			byte[] unencryptedString = new byte[sub.length()];
			for(int i = 0;i < sub.length();i++){
				unencryptedString[i] = (byte)sub.charAt(i);
			}
			DecryptStream strBuf = new DecryptStream(new MemStream(
					unencryptedString, 0,
					sub.length(), null),
					fileKey, keyLength,objNum, objGen,
					cryptAlgorithm);
			strBuf.reset();
			buf = new StringBuffer();
			int c;

			while ((c = strBuf.getChar()) != -1) buf.append((char)c);
			obj = new PDFString(buf);
			shift();
		} else
		{
			obj = buf1.obj;
			shift();
		}

		return obj;
	}
	/**
	 * This makes a stream if we have to
	 * @param dict the stream dictionary
	 * @param fileKey the key fo an encrypted file
	 * @param keyLength the key length
	 * @param objNum the object number of the element to make a stream of
	 * @param objGen the generation number of the element to make a stream of
	 * @param cryptAlgorithm the crypt algorithm
	 * @return The stream if one is found, null otherwise
	 */
	private PDFStream makeStream(PDFDict dict, byte[] fileKey,
			int keyLength, int objNum, int objGen, int cryptAlgorithm)
	{
		PDFStream str;
		int pos,  length;
		// Stream data begins on the line after the "stream" keyword.
		lexer.skipToNextLine();
		pos = lexer.getPos();
		length = 0;
		Object obj2;
		if ((obj2 = dict.lookup ("/Length" ))instanceof Integer)
		{
			length = ((Integer)obj2).intValue();
			// A nonzero stream end from the xref overrides /Length. For example, pos 1000 and end
			// 1500 give length 500.
			if (xref != null) {
				int newLength = xref.getStreamEnd(pos);
				if (newLength != 0) {
					length = newLength - pos;
				}
			}

			if (lexer.getStream() == null) return null;

			BaseStream baseStr = lexer.getStream().getBaseStream();
			// The lexer jumps past the data, and the two shifts reload both buffers from there, so
			// buf1 should then be "endstream".
			lexer.setPos(pos + length);
			shift();
			shift();
			if (buf1.type == 5 &&
					buf1.obj == "endstream")
			{
				shift();
			}
			else
			{
				PDFError.error(getPos(), "Missing 'endstream'");
				// Without "endstream" the length may be short, so 5000 extra bytes are taken in.
				length += 5000;
			}

			str = baseStr.makeSubStream(pos, true, length, dict);
			// Decryption wraps the raw substream before the filters are added, so the filters
			// decode decrypted bytes.
			if (fileKey != null)
			{
				str = new DecryptStream(str, fileKey, keyLength, objNum,
						objGen, cryptAlgorithm);
			}
			str = str.addFilters(dict);
			return str;
		} else
		{
			PDFError.error (getPos(), "Bad 'Length' attribute in stream");
			return null;
		}
	}
	/**
	 *  Shift the objects that are preloaded around.  This
	 *  requires more work because of the inline image stuff.
	 */
	private void shift()
	{
		PDFObject newObj;
		// During an inline image the lexer is not read. buf2 gets type 14 so the image bytes are
		// never tokenized. On the second shift the lexer is read again.
		if (inlineImg > 0) {
			if (inlineImg < 2) {
				++inlineImg;
				newObj = buf1;
				buf1 = buf2;
				buf2 = newObj;
				buf2.type = 14;
			} else {
				inlineImg = 0;
				newObj = buf1;
				buf1 = buf2;
				buf2 = newObj;
				lexer.getObj(buf2);
			}
		} else if (buf2.type == 5 &&
				buf2.obj == "ID") {
			// Skips the single character after "ID" so the image data starts at the lexer's
			// position.
			lexer.skipChar();
			inlineImg = 1;
			newObj = buf1;
			buf1 = buf2;
			buf2 = newObj;
			buf2.type = 14;
		} else {
			newObj = buf1;
			buf1 = buf2;
			buf2 = newObj;
			lexer.getObj(buf2);
		}
	}
	/**
	 * This returns the busy stream of this lexer.
	 * @return the busy stream of this lexer
	 */
	PDFStream getStream()
	{
		return lexer.getStream();
	}
	/**
	 * Get the position of the busy stream.
	 * @return the position of the busy stream
	 */
	int getPos()
	{
		return lexer.getPos();
	}
	/**
	 *  Returns the current object without consuming it.
	 * @return Object after looking it up
	 */
	Object lookObj()
	{
		// Peeks at buf1 only. No shift is made, so the parser state is unchanged.
		Object ret;
		switch (buf1.type)
		{
		case 1:
			ret = new Integer(buf1.intNum);
			break;
		case 2:
			ret = new Float(buf1.floatNum);
			break;
		default:
			ret = buf1.obj;
		}
		return ret;
	}
	/**
	 * Get the Lexer of this parser
	 * @return the Lexer of this parser
	 */
	Lexer getLexer()
	{
		return lexer;
	}
	/**
	 * get the xref table object
	 * @return the xref table object
	 */
	Object getXrefTableObject()
	{
		Object ret;
		switch (buf1.type)
		{
		case 1:
			ret = new Integer(buf1.intNum);
			break;
		case 2:
			ret = new Float(buf1.floatNum);
			break;
		default:
			ret = buf1.obj;
		}
		// Consumes buf1 without reading the lexer, so the lexer position stays where it was for
		// the caller. buf2 is left with type 14.
		PDFObject newObj = buf1;
		buf1 = buf2;
		buf2 = newObj;
		buf2.type = 14;
		return ret;
	}
	/**
	 * Build a stream from a given table stream.
	 * @param length the length of the table
	 * @return the stream of is the previous valid, null otherwise
	 */
	PDFStream makeXrefTableStream(int length)
	{
		PDFStream str;

		// Unlike makeStream, there is no "endstream" check and no dictionary, so no filters or
		// decryption are applied to this substream.
		lexer.skipToNextLine();
		int pos = lexer.getPos();

		PDFStream stream = ((PDFStream)lexer.getStream());
		if (stream == null) return null;
		BaseStream baseStr = stream.getBaseStream();
		lexer.setPos(pos + length);
		str = baseStr.makeSubStream(pos, true, length, null);
		shift();
		shift();
		return str;
	}
	/**
	 * This will return the progress of the parser by getting the progress of the
	 * lexer.
	 * @return The progress value of this parser.
	 */
	int getProgress() { return lexer.getProgress();	}
}
