package com.caltaza.common.db.datasource;

import com.caltaza.common.config.nodes.Jdbc;
import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Replacement of the maker's common library: opens JDBC connections to one configured database.
 */
public class DatabaseSource
{
	public DatabaseSource( Jdbc jdbc )
	{
		m_jdbc = jdbc;
	}

	public Connection getConnection() throws Ex
	{
		try
		{
			Class.forName( m_jdbc.getDriver() );
			return DriverManager.getConnection( m_jdbc.getUrl(), m_jdbc.getUser(), m_jdbc.getPassword() );
		}
		catch ( Exception e )
		{
			throw new Ex().set( E.E_OperationFailed, e, new Message( "Could not connect to database {0}: {1}", m_jdbc.getName(), e.getMessage() ) );
		}
	}

	private Jdbc m_jdbc;
}
