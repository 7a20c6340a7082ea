/*
 * Collects every HTTP header of a data POST into DataAttributes under upper-cased names. It
 * requires CHANGETYPE and a Content-Length other than missing or "0", and stores the change type
 * back trimmed. When COMPRESSION equals "Compressed" in any case, the body is wrapped in a
 * GZIPInputStream. The getters expose these attributes and the body stream to ChangeDataReceiver.
 */
package com.caltaza.ichange.main;

import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.EChange;
import com.caltaza.ichange.main.exception.XChange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ChangeDataRequest extends ChangeRequest
{
	public ChangeDataRequest( HttpServletRequest req ) throws Ex
	{
		setRequestType( "CHANGEDATAPOST" );

		Enumeration enumeration = req.getHeaderNames();
		while ( enumeration.hasMoreElements() )
		{
			String hdr = (String) enumeration.nextElement();
			hdr = hdr.toUpperCase();
			// Keys are stored upper-cased, so later lookups must use upper-case names such as
			// "CHANGETYPE" and "PLUGIN_ISPROXY".
			m_DataAttributes.putValue( hdr, req.getHeader( hdr ) );
		}

		String strProperty = m_DataAttributes.getValue( "CHANGETYPE" );
		if ( strProperty == null )
		{
			throw ( new XChange() ).set( EChange.E_UNKNOWN, new Message( "Unknown Change Type. " ) );
		}
		// The constant is upper-cased to match the stored keys; only a missing value or the exact
		// text "0" is rejected.
		String contentLength = m_DataAttributes.getValue( STR_ContentLength.toUpperCase() );
		if ( contentLength == null || contentLength.equals( "0" ) )
		{
			throw new XChange().set( E.E_Unknown, new Message( "This Change Request ContentLength is 0" ) );
		}
		if ( m_DataAttributes.size() == 0 )
		{
			throw new XChange().set( E.E_Unknown, new Message( "ChangeType header line is missing in the Data Post Request." ) );
		}
		strProperty = strProperty.trim();
		if ( s_log.isDebugEnabled() )
			s_log.debug( "Request Change type is :" + strProperty );
		// Overwrites the raw header with its trimmed form, so " orders " is stored and later
		// looked up as "orders".
		m_DataAttributes.putValue( "CHANGETYPE", strProperty );
		if ( s_log.isDebugEnabled() )
			s_log.debug( "Request Property Change type is :" + m_DataAttributes.getValue( "CHANGETYPE" ) );
		m_strCompression = m_DataAttributes.getValue( "COMPRESSION" );
		try
		{
			m_isFile = req.getInputStream();
			if ( m_strCompression != null )
			{
				if ( m_strCompression.equalsIgnoreCase( "Compressed" ) )
				{
					// The GZIPInputStream constructor reads the gzip header at once, so a body
					// that is not gzip raises an IOException that the catch below reports as
					// E_OperationFailed.
					m_isFile = new GZIPInputStream( m_isFile );
				}
			}
		}
		catch ( IOException ex )
		{
			throw new XChange().set( E.E_OperationFailed, new Message( "Could not get input stream: " + ex.getMessage() ) );
		}
		if ( m_isFile == null )
		{
			new XChange().set( E.E_OperationFailed, new Message( "Could not get input stream from the Data Post Request" ) );
		}
	}

	public InputStream getInputStream()
	{
		return m_isFile;
	}

	public String getProperty( String propName )
	{
		return m_DataAttributes.getValue( propName );
	}

	/**
	 * Lets a subclass replace the body stream after construction.
	 */
	protected void setInputStream( InputStream is )
	{
		m_isFile = is;
	}

	public DataAttributes getDataAttributes()
	{
		return m_DataAttributes;
	}

	/**
	 * Returns true only when PLUGIN_ISPROXY is exactly "PROXY_ENABLE"; once set, the flag stays
	 * true for this request.
	 */
	public boolean isProxy()
	{
		String proxy = m_DataAttributes.getValue( "PLUGIN_ISPROXY" );
		if ( proxy != null )
		{
			if ( proxy.equals( "PROXY_ENABLE" ) )
			{
				isProxy = true;
			}
		}
		return isProxy;

	}
	private DataAttributes m_DataAttributes = new DataAttributes();
	private Logger s_log = Logger.getLogger( ChangeDataRequest.class );
	private String m_strCompression = null;
	private InputStream m_isFile = null;
	public static final String STR_ContentLength = "Content-Length";
	private boolean isProxy = false;
}
