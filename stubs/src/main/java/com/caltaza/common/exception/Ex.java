package com.caltaza.common.exception;

import com.caltaza.common.i18n.Message;

/**
 * Replacement of the maker's common library: an exception that carries an error code, a message
 * and a cause, each given through one of the set methods.
 */
public class Ex extends Exception
{
	public Ex()
	{
		super();
	}

	public Ex set( E errcode )
	{
		m_errcode = errcode;
		return this;
	}

	public Ex set( Throwable cause )
	{
		m_cause = cause;
		return this;
	}

	public Ex set( E errcode, Throwable cause )
	{
		set( errcode );
		return set( cause );
	}

	public Ex set( E errcode, Message message )
	{
		m_message = message;
		return set( errcode );
	}

	public Ex set( E errcode, Throwable cause, Message message )
	{
		m_message = message;
		return set( errcode, cause );
	}

	public E getErrcode()
	{
		return m_errcode;
	}

	public String getMessage()
	{
		if ( m_message != null )
			return m_message.toString();
		if ( m_cause != null )
			return m_cause.toString();
		return "Error code " + m_errcode.toInt();
	}

	public Throwable getCause()
	{
		return m_cause;
	}

	private E m_errcode = E.E_Unknown;
	private Throwable m_cause = null;
	private Message m_message = null;
}
