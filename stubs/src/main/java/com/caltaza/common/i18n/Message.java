package com.caltaza.common.i18n;

import java.text.MessageFormat;

/**
 * Replacement of the maker's common library: a message text made from a MessageFormat pattern and
 * its arguments; a ' stays as written.
 */
public class Message
{
	public Message( String pattern, Object... args )
	{
		m_pattern = pattern;
		m_args = args;
	}

	public String toString()
	{
		return MessageFormat.format( m_pattern.replace( "'", "''" ), m_args );
	}

	private String m_pattern;
	private Object[] m_args;
}
