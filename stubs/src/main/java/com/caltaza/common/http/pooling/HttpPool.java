package com.caltaza.common.http.pooling;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Replacement of the maker's common library: a pool of HTTP clients to one address.
 */
public class HttpPool extends GenericObjectPool
{
	public HttpPool( HttpFactory factory )
	{
		super( factory );
	}
}
