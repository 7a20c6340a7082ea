/*
 * Wraps a job vector so that adding, taking and counting jobs lock on the queue, which lets
 * submitters and worker threads share it.
 */
package com.caltaza.ichange.main.file;

import com.caltaza.ichange.main.exception.XChange;

public class FileProcQueue
{
	public FileProcQueue()
	{
	}

	/**
	 * Holds no state to set up, so it returns at once.
	 */
	public void initialize()
	throws XChange
	{
	}

	public synchronized void addJob( FileProc job )
	{
		m_vJobs.addJob( job );
	}

	public synchronized FileProc getOneJob()
	{
		return m_vJobs.getOneJob();
	}

	public synchronized int size()
	{
		return m_vJobs.size();
	}

	public void removeJob( FileProc job )
	{
		m_vJobs.removeJob( job );
	}

	private FileProcVector m_vJobs = new FileProcVector();
}
