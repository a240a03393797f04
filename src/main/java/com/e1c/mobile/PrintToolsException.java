/*
 * Checked exception that carries a numeric error code with its message; the no-argument form sets
 * code 0.
 */
package com.e1c.mobile;

class PrintToolsException extends Exception
{
	private static final long serialVersionUID = -7499419036597264133L;
	
	private int errorCode;
	
	public PrintToolsException()
	{
		errorCode = 0;
	}

	public PrintToolsException(String message, int errorcode)
	{
		super(message);
		errorCode = errorcode;
	}

	public final int getErrorCode()
	{
		return errorCode;
	}
}
