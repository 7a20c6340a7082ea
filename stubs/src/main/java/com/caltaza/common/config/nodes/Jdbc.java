package com.caltaza.common.config.nodes;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: a jdbc element, one database.
 */
public class Jdbc extends ConfigNode
{
	public Jdbc( Element element )
	{
		super( element );
	}

	public String getName()
	{
		return getString( "name" );
	}

	public String getDescription()
	{
		return getString( "description" );
	}

	public String getDriver()
	{
		return getString( "driver" );
	}

	public String getUrl()
	{
		return getString( "url" );
	}

	public String getUser()
	{
		return getString( "user" );
	}

	public String getPassword()
	{
		return getString( "password" );
	}
}
