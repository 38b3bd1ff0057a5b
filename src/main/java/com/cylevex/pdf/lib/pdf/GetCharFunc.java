/*
 * Declares a single abstract getChar method returning an int, for subclasses to implement.
 */
package com.cylevex.pdf.lib.pdf;

abstract class GetCharFunc
{
    abstract int getChar();
}
