/*
 * Keeps ChangeConfigType objects in a HashMap keyed by m_strType. A later put with the same name
 * replaces the earlier one, getType returns null for unknown names, and the iterator walks the
 * same map.
 */
package com.caltaza.ichange.main;

import com.caltaza.ichange.main.exception.XChange;

import java.util.HashMap;
import java.util.Map;

public class ChangeConfigTypeSet
{
	public ChangeConfigTypeSet()
	{
		m_map = new HashMap();
	}

	public void put( ChangeConfigType tp )
	{
		m_map.put( tp.m_strType, tp );
	}

	public ChangeConfigType getType( String name ) throws XChange
	{
		return (ChangeConfigType) m_map.get( name );
	}

	public ChangeTypeSetIterator iterator()
	{
		return new ChangeTypeSetIterator( m_map );
	}

	private Map m_map = null;
}
