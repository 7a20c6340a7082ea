package com.caltaza.common.logs;

import org.apache.log4j.Logger;

/**
 * Replacement of the maker's common library: a plug-in's log, written through log4j.
 */
public class LogHelper
{
	LogHelper( Logger logger )
	{
		m_logger = logger;
	}

	public void info( Object message )
	{
		m_logger.info( message );
	}

	public void warn( Object message )
	{
		m_logger.warn( message );
	}

	public void error( Object message )
	{
		m_logger.error( message );
	}

	private Logger m_logger;
}
