/*
 * Identifies an indirect object by number and generation, with value equality and hashing so that
 * refs can serve as hash-map keys.
 */
package com.cylevex.pdf.lib.pdf;

public class PDFRef {
	private int num;			// object number
	private short gen;		// object generation number
	
	PDFRef(int objNum, int objGen) {
		super();
		num = objNum;
		// Casting to short keeps only the low 16 bits of objGen.
		gen = (short)objGen;		
	}

	public int getNum() {
		return num;
	}

	public short getGen() {
		return gen;
	}

	boolean equals(PDFRef ref2) { 
		return (ref2.num == num && ref2.gen == gen); 
	}

    @Override
    public boolean equals(Object ref) {
		if (ref instanceof PDFRef) {
			return (((PDFRef) ref).num == num) && (((PDFRef) ref).gen == gen);
		} else {
			return false;
		}
    }

    @Override
    public int hashCode() {
		// Object 5, generation 0 hashes to 155; refs that are equal always hash alike.
		return 31 * num + gen;
    }

    @Override
    public String toString() {
		// Prints the reference form, e.g. '5 0 R'.
		return String.valueOf(num) + " " + String.valueOf(gen) + " R";
	}

	/**
	 * Changing a ref that is already a hash-map key changes its hash, and the map keeps it under
	 * the old one.
	 */
	void setRef(int objNum, short objGen) {
		num = objNum;
		gen = objGen;
	}

}
