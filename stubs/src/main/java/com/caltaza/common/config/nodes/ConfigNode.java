package com.caltaza.common.config.nodes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Replacement of the maker's common library: base of the configuration nodes, reading the
 * attributes and child elements of one element. A missing attribute reads as null, 0 or false.
 */
abstract class ConfigNode
{
	ConfigNode( Element element )
	{
		m_element = element;
	}

	String getString( String name )
	{
		return m_element.hasAttribute( name ) ? m_element.getAttribute( name ) : null;
	}

	int getInt( String name )
	{
		String value = getString( name );
		return value == null ? 0 : Integer.parseInt( value.trim() );
	}

	boolean getBoolean( String name )
	{
		return Boolean.valueOf( getString( name ) ).booleanValue();
	}

	List children( String tag )
	{
		List list = new ArrayList();
		for ( Node n = m_element.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			if ( n instanceof Element && n.getNodeName().equals( tag ) )
				list.add( n );
		}
		return list;
	}

	Element child( String tag )
	{
		List list = children( tag );
		return list.isEmpty() ? null : (Element) list.get( 0 );
	}

	Element m_element;
}
