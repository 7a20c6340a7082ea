package com.caltaza.common.security;

import org.apache.log4j.Category;

/**
 * Replacement of the maker's common library: logs that the system is being stopped, and why.
 */
public class ShutdownJob
{
	public ShutdownJob( int reason )
	{
		Category.getInstance( ShutdownJob.class ).error( "The system is being stopped, reason: " + reason );
	}
}
