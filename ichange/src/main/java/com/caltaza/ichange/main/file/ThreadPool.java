/*
 * Starts n worker threads that reach their manager through getManager, and keeps them in a vector.
 */
package com.caltaza.ichange.main.file;

import java.util.Vector;

public class ThreadPool
{
    public ThreadPool( FileProcManager manager )
	{
		m_manager = manager;
	}

	public void initialize( int n )
	{
		// A count of zero or less starts no threads.
		for( int i=0; i<n; i++ ) {
			PooledThread t = new PooledThread( this );
			m_vThreads.add(t);
			t.start();
		}
	}

	public FileProcManager getManager()
	{
		return m_manager;
	}

	FileProcManager m_manager = null;
	private Vector m_vThreads = new Vector();
}
