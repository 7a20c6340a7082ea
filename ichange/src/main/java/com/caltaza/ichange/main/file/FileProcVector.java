/*
 * Holds jobs in insertion order, and getOneJob takes and removes the first.
 */
package com.caltaza.ichange.main.file;

import java.util.EmptyStackException;
import java.util.Vector;

public class FileProcVector
{
	public FileProcVector()
	{
	}

	public FileProcIterator getIterator()
	{
		return new FileProcIterator( m_vJobs );
	}

	public int size()
	{
		return m_vJobs.size();
	}

	public FileProc getOneJob()
	{
        FileProc job = null;
		try {
			// When the vector is empty, next returns null and removing null changes nothing, so
			// null is returned.
			job = getIterator().next();
            removeJob( job );
		} catch( EmptyStackException e ) {
		}

		return job;
	}

    public void addJob(FileProc job )
	{
        m_setjob = m_vJobs.size();
		// FileProc leaves equals as identity, so only the very same object is skipped.
		if ( !m_vJobs.contains( job ) ) {
			m_vJobs.add( job );
        }
	}

    public void removeJob(FileProc job )
	{
		m_vJobs.remove( job );
	}

	private Vector m_vJobs = new Vector();
    private int m_setjob = 0;
}
