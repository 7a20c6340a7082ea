package com.caltaza.common.config.nodes;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: the sourcedb element of a plugin.
 */
public class SourceDb extends ConfigNode
{
	public SourceDb( Element element )
	{
		super( element );
	}

	public SourceTable[] getAllSourceTables()
	{
		List list = children( "sourcetable" );
		SourceTable[] tables = new SourceTable[list.size()];
		for ( int i = 0; i < tables.length; i++ )
			tables[i] = new SourceTable( (Element) list.get( i ) );
		return tables;
	}
}
