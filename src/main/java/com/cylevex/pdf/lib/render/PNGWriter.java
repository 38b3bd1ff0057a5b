package com.cylevex.pdf.lib.render;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * A PNGWriter object is a way to write a PNG stream.
 */
public class PNGWriter {

	int width;
	int height;
	int bitDepth;
	int comps;
	int indexComps;

	public PNGWriter( int width, int height, int bitDepth, int comps ) {
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.comps = comps;
	}


	private void writeIEND( DataOutputStream dos ) throws IOException, OutOfMemoryError {
		new Chunk(Chunk.IEND,0).writeOut(dos);
	}


	private void writeIDAT( DataOutputStream dos, byte[] imgBytes, int len, boolean usabytes) throws IOException, OutOfMemoryError {
		// The buffer is presized only when the finished data length is known up front.
		Chunk c = new Chunk(Chunk.IDAT,(usabytes? len+12 : 0));
		if( usabytes ) {
			// The bytes go into IDAT unchanged, so they must already form a complete zlib stream
			// of len bytes.
			c.write(imgBytes,0,len);
		} else {
			Adler32 a32 = new Adler32();
			// write zlib header
			c.writeByte(0x78); 
			// The header 0x7801 is a multiple of 31, as the zlib check bits require, and it sets
			// no preset dictionary.
			c.writeByte(0x01);
			// Bytes per packed row, rounded up to whole bytes: width 10, 1 component, depth 1
			// gives (10+7)/8 = 2.
			int rowlen = ((width*comps*bitDepth+7)/8);
			// Each scanline is preceded by one filter-type byte.
			int mrlen = rowlen + 1;
			// Rows per stored deflate block, kept so a block stays within 32000 bytes where rows
			// allow, below the 16-bit block length limit, with at least one row per block. A row
			// of 999 bytes gives mrlen 1000 and 32 rows per block.
			int mrl = Math.min(height,Math.max(1,32000/mrlen));
			byte[] mrb = new byte[mrl*mrlen];
			int mrc = mrl;
			int mro = 0;
			int blen = 0;
			for( int y=0; y<height; y++ ) {
				// handle block header
				if ( mrc == mrl ) {
					blen = mrl * mrlen;
					// The final-block bit is set only on the block that holds the last row.
					c.writeByte(((y+mrl==height)? 0x01 : 0x00 ));
					// LEN is little-endian, followed by NLEN, its one's complement.
					c.writeByte( (byte) blen);
					c.writeByte( (byte) (blen >> 8));
					c.writeByte( (byte) (blen ^ 0xffff));
					c.writeByte( (byte) ((blen ^ 0xffff) >> 8));
				}
				mrb[mro] = 0; // filter type byte
				// imgBytes must hold at least height*rowlen bytes of tightly packed rows.
				System.arraycopy(imgBytes,y*rowlen,mrb,mro+1,rowlen);
				mro += mrlen; 
				mrc--;
				if ( mrc == 0 ) {
					// Adler-32 covers the filter bytes and pixel data but not the block headers.
					a32.update(mrb,0,blen); 	// update running checksum 
					c.write(mrb,0,blen);
					// The next block shrinks to the rows that remain, which drops to 0 after the
					// last row.
					mrl = Math.min(height-y-1,Math.max(1,32000/mrlen));
					mrc = mrl;
					mro = 0;
				}
			}
			// The zlib trailer is the Adler-32 value, written big-endian.
			c.writeInt((int)a32.getValue()); // write checksum
		}
		c.writeOut(dos);
	}


	private void writeIHDR( DataOutputStream dos, byte[] palette ) throws IOException, OutOfMemoryError {
		Chunk c = new Chunk(Chunk.IHDR,0);
		c.writeInt(width);
		c.writeInt(height);
		c.writeByte(bitDepth);
		// This test must match the one that decides whether PLTE is written, because color type 3
		// requires a PLTE chunk.
		if ( bitDepth == 1 || ( comps==1 && palette !=null ) ) 
			c.writeByte(3); // palette color type
		else if ( comps==1 && palette==null ) 
			c.writeByte(0); // grayscale color type
		else 
			c.writeByte(2); // RGB color type

		// rest are 0x00
		c.writeByte(0); // compression type
		c.writeByte(0); // filter type
		c.writeByte(0); // interlace type
		c.writeOut(dos);
	}


	private void writePalette( DataOutputStream dos, byte[] palette, boolean reversed ) throws IOException, OutOfMemoryError {
		Chunk c = new Chunk(Chunk.PLTE,0);

		// A 1-bit image has two entries. Palette bytes 0-2 are index 0, and a six-byte palette
		// supplies index 1, otherwise index 1 is black. With no palette, index 0 is white and
		// index 1 is black. reversed swaps the two entries.
		if ( bitDepth==1 ) {
			if ( !reversed ) {
				if ( palette !=null ) {
					c.writeByte(palette[0]);		
					c.writeByte(palette[1]);		
					c.writeByte(palette[2]);		
					if ( palette.length == 6 ) {
						c.writeByte(palette[3]);		
						c.writeByte(palette[4]);		
						c.writeByte(palette[5]);		
					}
					else {
						c.writeByte(0);		
						c.writeByte(0);		
						c.writeByte(0);
					}
				}
				else {
					c.writeByte(0xff);
					c.writeByte(0xff);
					c.writeByte(0xff);
					c.writeByte(0x00);
					c.writeByte(0x00);
					c.writeByte(0x00);
				}
			}
			else {
				if ( palette !=null ) {
					if ( palette.length == 6 ) {
						c.writeByte(palette[3]);		
						c.writeByte(palette[4]);		
						c.writeByte(palette[5]);		
					}
					else{
						c.writeByte(0x00);
						c.writeByte(0x00);
						c.writeByte(0x00);
					}
					c.writeByte(palette[0]);		
					c.writeByte(palette[1]);		
					c.writeByte(palette[2]);					
				}
				else {
					c.writeByte(0x00);		
					c.writeByte(0x00);		
					c.writeByte(0x00);
					c.writeByte(0xff);
					c.writeByte(0xff);
					c.writeByte(0xff);
				}
			}
		}
		else {
			// This branch is reached only with a non-null palette, because callers skip PLTE for
			// depths other than 1 unless a palette exists.
			for( int i=0; i<palette.length; i++ )
				c.writeByte(palette[i]);				
		}
		c.writeOut(dos);
	}

	private void writeTransparency( DataOutputStream dos, byte[] palette, byte[] transparency, boolean reversed ) throws IOException, OutOfMemoryError {
		Chunk c = new Chunk(Chunk.TRNS,0);

		// For 1-bit images, index 0 is opaque and index 1 fully transparent. reversed flips this
		// to match the swapped palette.
		if ( bitDepth==1 ) {
			if ( !reversed ) {
				c.writeByte(0xff);		
				c.writeByte(0x00);		
			}
			else {
				c.writeByte(0x00);		
				c.writeByte(0xff);		
			}
		}
		else {
			// RGB tRNS holds one 16-bit sample per channel. The high bytes are zero, so the first
			// three palette bytes name the single transparent color. palette must have at least
			// three bytes here.
			if ( comps==3 ) {
				c.writeByte(0x00);
				c.writeByte(palette[0]);
				c.writeByte(0x00);
				c.writeByte(palette[1]);
				c.writeByte(0x00);
				c.writeByte(palette[2]);
			}
			else if ( transparency !=null ) {
				c.write(transparency,0,transparency.length);
			}
		} 
		
		c.writeOut(dos);
	}

	/**
	 * Writes the PNG header info before the image data.
	 */
	public void writePNGHeader( DataOutputStream dos, byte[] palette, byte[] transparency, boolean hasTransparency, boolean reversed ) throws IOException, OutOfMemoryError {
		// Write the PNG file signature
		writeSignature( dos );

		// Write the PNG IHDR chunk
		writeIHDR( dos, palette );

		// Write the PNG PLTE chunk
		if ( bitDepth == 1 || ( comps==1 && palette !=null ) ) 
			writePalette( dos, palette , reversed );

		// tRNS must come after PLTE and before IDAT, so this order must stay.
		if ( hasTransparency )
			writeTransparency( dos, palette, transparency , reversed );
		
	}

	 
	/**
	 * Creates a PNG byte stream from image bytes.
	 */
	public void writePNG( DataOutputStream dos, byte[] imgBytes, int len, boolean usabytes, byte[] palette, byte[] transparency, boolean hasTransparency, boolean reversed ) throws IOException, OutOfMemoryError {
		// Write the PNG file signature
		writeSignature( dos );

		// Write the PNG IHDR chunk
		writeIHDR( dos, palette );

		// Write the PNG PLTE chunk
		if ( bitDepth == 1 || ( comps==1 && palette !=null ) ) 
			writePalette( dos, palette , reversed );

		if ( hasTransparency )
			writeTransparency( dos, palette, transparency , reversed );

		// Write the PNG IDAT chunk(s)
		writeIDAT( dos, imgBytes, len, usabytes );

		// Write the PNG IEND chunk
		writeIEND( dos );
	}


	/**
	 * Write out the PNG file signature to the given stream
	 */
	private void writeSignature( DataOutputStream dos ) throws IOException, OutOfMemoryError { 
		// Fixed 8-byte PNG signature.
		dos.writeByte(0x89);
		dos.writeByte(0x50);
		dos.writeByte(0x4E);
		dos.writeByte(0x47);
		dos.writeByte(0x0D); 
		dos.writeByte(0x0A);
		dos.writeByte(0x1A); 
		dos.writeByte(0x0A);
	} 


	/**
	 * Buffers the chunk data so its length is known before the length field is written.
	 */
	private final class Chunk {

		// chunk type codes
		static final int IEND = 0x49454E44;
		static final int IDAT = 0x49444154;
		static final int IHDR = 0x49484452;
		static final int PLTE = 0x504C5445;
		static final int TRNS = 0x74524E53;

		ByteArrayOutputStream bos;
		DataOutputStream dos;
		CRC32 crcEngine = new CRC32();
		int type;
 
		// type should be a 4 character int such as 0x49454E44 which equals "IEND"
		// sizehint gives the exact size of the chunk if known, otherwise 0
		public Chunk( int type, int sizehint ) { 
			crcEngine = new CRC32(); // new instance for each copy
			if ( sizehint > 0 )
				bos = new ByteArrayOutputStream(sizehint);
			else
				bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			this.type = type;
			// The CRC covers the type code and data but not the length, so the type is fed in
			// first.
			updateCRC( type );
		} 


		private void updateCRC( int i ) {
			// Bytes are fed big-endian, the order writeInt emits, so the CRC matches the bytes
			// written.
			crcEngine.update((i >> 24) & 0xFF);
			crcEngine.update((i >> 16) & 0xFF);
			crcEngine.update((i >> 8) & 0xFF);
			crcEngine.update(i & 0xFF);
		}

		public void write( byte[] b, int off, int len ) throws IOException, OutOfMemoryError {
			dos.write(b,off,len);
			crcEngine.update(b,off,len);
		} 

		public void writeByte( int b ) throws IOException, OutOfMemoryError {
			dos.writeByte(b);
			// CRC32.update(int) uses only the low 8 bits, as writeByte does.
			crcEngine.update(b);
		} 

		public void writeInt( int i ) throws IOException, OutOfMemoryError {
			dos.writeInt(i);
			updateCRC( i );
		} 

		public void writeOut(DataOutputStream destdos) throws IOException, OutOfMemoryError {
			// Flush so bos.size() counts every data byte.
			dos.flush();
			/*
			 * A chunk consists of four parts:
			 *  1 Length: A 4-byte unsigned integer giving the number of bytes in the chunk's data field. The length counts only the data field, not itself, the type code, or the CRC. Zero is a valid length.
			 *  2 Chunk Type: A 4-byte chunk type code.
			 *  3 Chunk Data: The data bytes appropriate to the chunk type, if any. This field can be of zero length. 
			 *  4 CRC: A 4-byte CRC calculated on the preceding bytes in the chunk, including the chunk type code and chunk data fields, but not including the length field.
			 */
			destdos.writeInt(bos.size());
			destdos.writeInt(type);
			bos.writeTo(destdos);
			// writeInt emits the low 32 bits, so CRC values above 2^31 still serialize correctly
			// after the cast.
			destdos.writeInt((int)crcEngine.getValue());
		} 
	}

}
