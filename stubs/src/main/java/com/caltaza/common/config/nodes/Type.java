package com.caltaza.common.config.nodes;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: a type element, one kind of exchanged data.
 */
public class Type extends ConfigNode
{
	public Type( Element element )
	{
		super( element );
	}

	public String getTypeName()
	{
		return getString( "name" );
	}

	public String getDescription()
	{
		return getString( "description" );
	}

	public boolean isActive()
	{
		return getBoolean( "active" );
	}

	public String getDataPath()
	{
		return getString( "datapath" );
	}

	public boolean isDeleteFile()
	{
		return getBoolean( "deletefile" );
	}

	public boolean isRecover()
	{
		return getBoolean( "recover" );
	}

	public boolean isLocal()
	{
		return getBoolean( "local" );
	}

	public Plugin getPlugin()
	{
		Element e = child( "plugin" );
		return e == null ? null : new Plugin( e );
	}
}
