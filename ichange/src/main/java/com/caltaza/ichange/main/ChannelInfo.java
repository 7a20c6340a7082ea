package com.caltaza.ichange.main;

import com.caltaza.common.config.nodes.Channel;

/**
 * 通道信息: the type and address of the configured channel.
 */
public class ChannelInfo
{
	public void set( Channel channel )
	{
		m_type = channel.getType();
		m_ip = channel.getIpAddress();
		m_port = channel.getPort();
		m_url = getScheme() + "://" + m_ip + ":" + m_port + "/";
	}

	/**
	 * Points the url at this node, on the same port.
	 */
	public void setPlatFormUrl()
	{
		// Call after set; before it the port is still 0.
		m_url = getScheme() + "://localhost:" + m_port + "/";
	}

	public String getUrl()
	{
		return m_url;
	}

	public String getIp()
	{
		return m_ip;
	}

	public int getPort()
	{
		return m_port;
	}

	public boolean isHttp()
	{
		return "http".equalsIgnoreCase( m_type );
	}

	public boolean isHttps()
	{
		return "https".equalsIgnoreCase( m_type );
	}

	public boolean isFile()
	{
		return "file".equalsIgnoreCase( m_type );
	}

	private String getScheme()
	{
		// Every type other than https, including file, yields the http scheme.
		return isHttps() ? "https" : "http";
	}

	private String m_type = null;
	private String m_ip = null;
	private int m_port = 0;
	private String m_url = null;
}
