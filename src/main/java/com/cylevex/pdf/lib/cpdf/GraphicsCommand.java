/*
 * Holds one operator and its operands. getPrevOperand pops the last pushed operand, so operands
 * come back in reverse order, and it returns null once the stack is empty.
 */
package com.cylevex.pdf.lib.cpdf;

import java.util.Stack;

class GraphicsCommand
{
	private String cmd;
	private Stack<Object> operands;

	GraphicsCommand()
	{
		operands = new Stack<Object>();
	}

	String getOperation() { return cmd; }

	Object getPrevOperand()
	{
		if(operands.empty())
			return null;
		return operands.pop();
	}

	void setOperation( String cmd ) { this.cmd = cmd; }
	void addOperand( Object operand ) { operands.push(operand); }
}
