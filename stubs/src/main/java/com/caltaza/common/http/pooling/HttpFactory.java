package com.caltaza.common.http.pooling;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Replacement of the maker's common library: makes the pooled HTTP clients; a client given back to
 * the pool is closed, so its next request starts clean.
 */
public class HttpFactory extends BasePoolableObjectFactory
{
	public void setHttpConfig( HttpcConfig config )
	{
		m_config = config;
	}

	public Object makeObject()
	{
		return new HttpClientImp( m_config );
	}

	public void passivateObject( Object client )
	{
		( (HttpClientImp) client ).close();
	}

	private HttpcConfig m_config;
}
