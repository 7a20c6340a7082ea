package com.caltaza.common.exception;

/**
 * Replacement of the maker's common library: an error code.
 */
public class E
{
	public static final E E_Unknown = new E( 1 );
	public static final E E_InvalidArgument = new E( 2 );
	public static final E E_OperationFailed = new E( 3 );
	public static final E E_OperationError = new E( 4 );
	public static final E E_NullPointer = new E( 5 );
	public static final E E_IOException = new E( 6 );
	public static final E E_FileNotFound = new E( 7 );

	protected E( int code )
	{
		m_code = code;
	}

	public int toInt()
	{
		return m_code;
	}

	private int m_code;
}
