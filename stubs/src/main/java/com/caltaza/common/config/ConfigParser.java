package com.caltaza.common.config;

import com.caltaza.common.config.nodes.IChange;
import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Replacement of the maker's common library: reads the iChange configuration XML with the JDK's
 * DOM parser.
 */
public class ConfigParser
{
	public ConfigParser( String file ) throws Ex
	{
		try
		{
			m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( file ) );
		}
		catch ( Exception e )
		{
			throw new Ex().set( E.E_FileNotFound, e, new Message( "Failed to read the config file {0}: {1}", file, e.getMessage() ) );
		}
	}

	public ConfigParser( InputStream in ) throws Ex
	{
		try
		{
			m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
		}
		catch ( Exception e )
		{
			throw new Ex().set( E.E_InvalidArgument, e, new Message( "Failed to read the config: {0}", e.getMessage() ) );
		}
	}

	public IChange getRoot()
	{
		return new IChange( m_doc.getDocumentElement() );
	}

	private Document m_doc;
}
