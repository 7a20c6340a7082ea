/*
 * Walks a job vector one entry at a time and returns null, not an exception, once the end is
 * reached.
 */
package com.caltaza.ichange.main.file;

import java.util.ListIterator;
import java.util.Vector;

public class FileProcIterator
{
    public FileProcIterator( Vector v )
	{
		m_v = v;

		m_it = m_v.listIterator();
	}

    public FileProc next()
	{
		if (m_it.hasNext()) {
            return (FileProc)m_it.next();
		} else {
			return null;
		}
	}

	/**
	 * Starts again from the vector's first element.
	 */
	public void reset()
	{
		m_it = m_v.listIterator();
	}

	private ListIterator m_it = null;
	private Vector       m_v;
}
