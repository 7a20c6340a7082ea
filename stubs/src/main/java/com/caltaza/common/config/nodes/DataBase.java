package com.caltaza.common.config.nodes;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: the database element of a plugin.
 */
public class DataBase extends ConfigNode
{
	public DataBase( Element element )
	{
		super( element );
	}

	public String getDbName()
	{
		return getString( "dbname" );
	}
}
