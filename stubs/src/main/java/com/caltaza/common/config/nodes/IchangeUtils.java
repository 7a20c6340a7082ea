package com.caltaza.common.config.nodes;

import org.w3c.dom.Element;

/**
 * Replacement of the maker's common library: the ichangeutils element, the platform's intervals.
 */
public class IchangeUtils extends ConfigNode
{
	public IchangeUtils( Element element )
	{
		super( element );
	}

	/** Minutes before the memory is freed. */
	public int getGcInterval()
	{
		return getInt( "gcinterval" );
	}

	/** Minutes between two recovery runs. */
	public int getRecover()
	{
		return getInt( "recover" );
	}

	/** Seconds between two network tests. */
	public int getSystemMeantime()
	{
		return getInt( "systemmeantime" );
	}
}
