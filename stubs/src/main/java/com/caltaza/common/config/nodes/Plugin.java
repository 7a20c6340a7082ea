package com.caltaza.common.config.nodes;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: the plugin element of a type.
 */
public class Plugin extends ConfigNode
{
	public Plugin( Element element )
	{
		super( element );
	}

	public String getSourceClassName()
	{
		return getString( "sourceclass" );
	}

	public String getTargetClassName()
	{
		return getString( "targetclass" );
	}

	public DataBase getDataBase()
	{
		Element e = child( "database" );
		return e == null ? null : new DataBase( e );
	}

	public SourceDb getSourceDb()
	{
		Element e = child( "sourcedb" );
		return e == null ? null : new SourceDb( e );
	}
}
