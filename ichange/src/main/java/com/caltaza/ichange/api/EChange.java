package com.caltaza.ichange.api;

import com.caltaza.common.exception.E;

/**
 * Error codes of the iChange platform.
 */
public class EChange extends E
{
	/**
	 * Every code needs its own value. Callers such as ChangeConfigType compare against these
	 * shared instances.
	 */
	public static final EChange E_UNKNOWN = new EChange( 1001 );
	public static final EChange E_NetWorkError = new EChange( 1002 );
	public static final EChange E_CF_AlreadyConfigured = new EChange( 1003 );
	public static final EChange E_CF_Faild = new EChange( 1004 );
	public static final EChange E_DataLengthError = new EChange( 1005 );

	protected EChange( int code )
	{
		super( code );
	}
}
