package com.caltaza.ichange.main.exception;

import com.caltaza.common.exception.Ex;

/**
 * This is an exception class for iChange server internal errors.
 */
public class XChange extends Ex
{
	/**
	 * Default constructor.
	 */
	public XChange()
	{
		// Takes no message; the error code and text are attached afterwards through set().
		super();
	}
}
