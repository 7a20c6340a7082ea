package com.caltaza.common.config.nodes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: a sourcetable element, naming its target databases.
 */
public class SourceTable extends ConfigNode
{
	public SourceTable( Element element )
	{
		super( element );
	}

	public List getAllTargetDbNames()
	{
		List names = new ArrayList();
		List targets = children( "targetdb" );
		for ( int i = 0; i < targets.size(); i++ )
			names.add( ( (Element) targets.get( i ) ).getAttribute( "name" ) );
		return names;
	}
}
