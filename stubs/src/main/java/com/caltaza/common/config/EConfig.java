package com.caltaza.common.config;

import com.caltaza.common.exception.E;

/**
 * Replacement of the maker's common library: error codes of the configuration.
 */
public class EConfig extends E
{
	public static final EConfig E_ConfigAttributeNotFound = new EConfig( 101 );

	protected EConfig( int code )
	{
		super( code );
	}
}
