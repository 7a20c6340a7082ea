package com.caltaza.common.http.pooling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Replacement of the maker's common library: an HTTP client that POSTs its headers and body to the
 * configured url and keeps the response. The body is sent with its real length, whatever
 * Content-Length header was added.
 */
public class HttpClientImp
{
	HttpClientImp( HttpcConfig config )
	{
		m_config = config;
	}

	public void addRequestHeader( String name, String value )
	{
		m_headers.put( name, value );
	}

	public void requestBody( InputStream in )
	{
		m_bodyStream = in;
	}

	public void requestBody( byte[] body )
	{
		m_body = body;
	}

	public void sendRequst() throws IOException
	{
		byte[] body = m_bodyStream != null ? readAll( m_bodyStream ) : m_body;
		m_connection = (HttpURLConnection) new URL( m_config.getUrl() ).openConnection();
		if ( m_config.isEnableSSl() && m_connection instanceof HttpsURLConnection )
			( (HttpsURLConnection) m_connection ).setSSLSocketFactory( createSSLContext().getSocketFactory() );
		m_connection.setRequestMethod( "POST" );
		m_connection.setDoOutput( true );
		for ( Iterator it = m_headers.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry header = (Map.Entry) it.next();
			if ( !"Content-Length".equalsIgnoreCase( (String) header.getKey() ) )
				m_connection.setRequestProperty( (String) header.getKey(), (String) header.getValue() );
		}
		m_connection.setFixedLengthStreamingMode( body.length );
		OutputStream out = m_connection.getOutputStream();
		out.write( body );
		out.close();
		int code = m_connection.getResponseCode();
		InputStream in = code < 400 ? m_connection.getInputStream() : m_connection.getErrorStream();
		m_response = in == null ? new byte[0] : readAll( in );
		m_responseCode = code;
	}

	/** The HTTP status of the last response, or -1 when there is none. */
	public int responseCode()
	{
		return m_responseCode;
	}

	public InputStream responseBodyAsStream() throws IOException
	{
		if ( m_response == null )
			throw new IOException( "No response has been received." );
		return new ByteArrayInputStream( m_response );
	}

	/** Ends the connection and forgets the headers, body and response. */
	public void close()
	{
		if ( m_connection != null )
			m_connection.disconnect();
		m_connection = null;
		m_headers.clear();
		m_body = new byte[0];
		m_bodyStream = null;
		m_response = null;
		m_responseCode = -1;
	}

	private SSLContext createSSLContext() throws IOException
	{
		String password = m_config.getPrivateKeyPassword();
		char[] secret = password == null ? new char[0] : password.toCharArray();
		InputStream in = new FileInputStream( m_config.getPrivateKey() );
		try
		{
			KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
			store.load( in, secret );
			KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			keys.init( store, secret );
			TrustManagerFactory trust = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			trust.init( store );
			SSLContext context = SSLContext.getInstance( "TLS" );
			context.init( keys.getKeyManagers(), trust.getTrustManagers(), null );
			return context;
		}
		catch ( GeneralSecurityException e )
		{
			throw new IOException( e );
		}
		finally
		{
			in.close();
		}
	}

	private static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ( ( n = in.read( buffer ) ) != -1 )
			out.write( buffer, 0, n );
		in.close();
		return out.toByteArray();
	}

	private HttpcConfig m_config;
	private HttpURLConnection m_connection = null;
	private Map m_headers = new LinkedHashMap();
	private byte[] m_body = new byte[0];
	private InputStream m_bodyStream = null;
	private byte[] m_response = null;
	private int m_responseCode = -1;
}
