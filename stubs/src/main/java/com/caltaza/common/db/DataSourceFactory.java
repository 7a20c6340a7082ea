package com.caltaza.common.db;

import com.caltaza.common.config.nodes.Jdbc;
import com.caltaza.common.db.datasource.DatabaseSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement of the maker's common library: one data source for each configured jdbc entry,
 * found by its name.
 */
public class DataSourceFactory
{
	/**
	 * @param jdbcs the configured databases
	 * @param interval the platform's monitor interval in milliseconds; this replacement keeps no
	 *            monitor, so it is not used
	 */
	public static void init( Jdbc[] jdbcs, int interval )
	{
		Map sources = new HashMap();
		for ( int i = 0; i < jdbcs.length; i++ )
			sources.put( jdbcs[i].getName(), new DatabaseSource( jdbcs[i] ) );
		s_sources = sources;
	}

	public static DatabaseSource findDataSource( String name )
	{
		return (DatabaseSource) s_sources.get( name );
	}

	private static Map s_sources = new HashMap();
}
