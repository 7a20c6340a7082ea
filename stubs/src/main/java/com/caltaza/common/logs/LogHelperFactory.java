package com.caltaza.common.logs;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Replacement of the maker's common library: configures the plug-in log and gives plug-ins their
 * log helper.
 */
public class LogHelperFactory
{
	/** The log4j category that plug-ins log to. */
	public static final String STR_PluginCategory = "ichange.plugin";

	/**
	 * Applies the log4j settings of the given properties file.
	 */
	public static void config( String file )
	{
		PropertyConfigurator.configure( file );
	}

	public static LogHelper createLogHelper()
	{
		return new LogHelper( Logger.getLogger( STR_PluginCategory ) );
	}
}
