package com.caltaza.common.config.nodes;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: the channel element, the address of the peer node.
 */
public class Channel extends ConfigNode
{
	public Channel( Element element )
	{
		super( element );
	}

	/** http, https or file. */
	public String getType()
	{
		return getString( "type" );
	}

	public String getIpAddress()
	{
		return getString( "ipaddress" );
	}

	public void setIpAddress( String ipAddress )
	{
		m_element.setAttribute( "ipaddress", ipAddress );
	}

	public int getPort()
	{
		return getInt( "port" );
	}

	public boolean isPrivated()
	{
		return getBoolean( "privated" );
	}
}
