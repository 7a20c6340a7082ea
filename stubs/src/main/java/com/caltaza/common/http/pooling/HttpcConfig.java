package com.caltaza.common.http.pooling;

/**
 * Replacement of the maker's common library: where the pooled HTTP clients post to, and the key
 * store they use for HTTPS.
 */
public class HttpcConfig
{
	public void setPort( int port )
	{
		m_port = port;
	}

	public void setUrl( String url )
	{
		m_url = url;
	}

	public String getUrl()
	{
		return m_url;
	}

	public void setPrivateKey( String privateKey )
	{
		m_privateKey = privateKey;
	}

	public String getPrivateKey()
	{
		return m_privateKey;
	}

	public void setPrivateKeyPassword( String privateKeyPassword )
	{
		m_privateKeyPassword = privateKeyPassword;
	}

	public String getPrivateKeyPassword()
	{
		return m_privateKeyPassword;
	}

	public void setEnableSSl( boolean enableSSl )
	{
		m_enableSSl = enableSSl;
	}

	public boolean isEnableSSl()
	{
		return m_enableSSl;
	}

	private int m_port;
	private String m_url;
	private String m_privateKey;
	private String m_privateKeyPassword;
	private boolean m_enableSSl;
}
