package com.caltaza.common.config.nodes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: the root element, ichange.
 */
public class IChange extends ConfigNode
{
	public IChange( Element element )
	{
		super( element );
	}

	public Channel getChannel()
	{
		Element e = child( "channel" );
		return e == null ? null : new Channel( e );
	}

	public IchangeUtils getIchangeUtils()
	{
		Element e = child( "ichangeutils" );
		return e == null ? null : new IchangeUtils( e );
	}

	public String getPrivateKey()
	{
		return getString( "privatekey" );
	}

	public String getPrivatePassword()
	{
		return getString( "privatepassword" );
	}

	public Jdbc[] getAllJdbcs()
	{
		List list = children( "jdbc" );
		Jdbc[] jdbcs = new Jdbc[list.size()];
		for ( int i = 0; i < jdbcs.length; i++ )
			jdbcs[i] = new Jdbc( (Element) list.get( i ) );
		return jdbcs;
	}

	public Jdbc getJdbc( String name )
	{
		Jdbc[] jdbcs = getAllJdbcs();
		for ( int i = 0; i < jdbcs.length; i++ )
		{
			if ( jdbcs[i].getName().equals( name ) )
				return jdbcs[i];
		}
		return null;
	}

	/** The type names in the order of the file. */
	public List getTypeNames()
	{
		List names = new ArrayList();
		List types = children( "type" );
		for ( int i = 0; i < types.size(); i++ )
			names.add( ( (Element) types.get( i ) ).getAttribute( "name" ) );
		return names;
	}

	public Type getType( String name )
	{
		List types = children( "type" );
		for ( int i = 0; i < types.size(); i++ )
		{
			Element e = (Element) types.get( i );
			if ( e.getAttribute( "name" ).equals( name ) )
				return new Type( e );
		}
		return null;
	}
}
