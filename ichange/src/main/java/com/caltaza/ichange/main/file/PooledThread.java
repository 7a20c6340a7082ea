package com.caltaza.ichange.main.file;

import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.ITargetPlugin;
import com.caltaza.ichange.main.ChangeConfig;
import com.caltaza.ichange.main.ChangeConfigType;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.utils.FileProcess;

import org.apache.log4j.Category;

/**
 * A pooled thread checks the file job queue whenever it is notified and if it finds a job, it retrieves this job
 * and starts postprocessing.
 */
public class PooledThread
     extends Thread
{
	public static Category s_log = Category.getInstance( PooledThread.class.getName() );

	/**
	 * The manager comes from the pool, so this thread reads the same queue that submit fills.
	 */
	public PooledThread( ThreadPool pool )
	{
		m_pool    = pool;
		m_manager = pool.getManager();	
	}

	/**
	 * Empties the queue, then waits on the pool until submit notifies, unless a job came in
	 * meanwhile, repeating while active.
	 */
	public void run()
	{
		FileProc job = null;
		if ( s_log.isDebugEnabled() ) {
			s_log.debug( "Pooled thread starts." );
		}

		// Checked once per pass, so the thread stops only after the queue is drained and a wait
		// ends.
		while( m_bActive ) {
			try {
				if ( s_log.isDebugEnabled() ) {
                	s_log.debug( "Trying to find a job." );
				}
				// Each job is removed from the queue as it is taken, so a job is handled by only
				// one thread.
				while( (job = m_manager.getOneJob()) != null ) {
					if ( s_log.isDebugEnabled() ) {
                       s_log.debug( "Got a job: (" + job.m_strInFilename + ")." );
	            	}
					// Execute a job.
					ChangeConfigType type = null;
                    ITargetPlugin frp = null;

		    		// A missing or unknown type ends only this job; the loop goes on with the next
		    		// one.
		    		try {
						// Find out processing type.
                        String strType = job.m_DataAttributes.getValue("CHANGETYPE");
						if ( strType == null ) {
							 throw new XChange().set( E.E_OperationFailed, new Message("File type information is not available for a post processing job.") );
						}
						type = ChangeConfig.getType( strType );
						if ( type == null ) {
				     		 throw new XChange().set( E.E_OperationFailed, new Message("Type {0} is unknown.", strType) );
						}

						// Without a plugin the job is finished with no post-processing and the
						// file stays.
						frp = type.getFileReceivingProcessor();
						if ( frp != null ) {
                            DataAttributes result = frp.process( strType, job.m_DataAttributes, job.m_strInFilename );
							// Post-processing (move or delete) happens only when the plugin
							// reports success; otherwise the file stays where it is.
							if(result.getStatus().isSuccess()) {
								// The result of fileProcess is not checked; a failed rename leaves
								// the file and the job still finishes.
								m_manager.fileProcess(new FileProcess(job.m_strInFilename, type.m_deleteFile, false));
							}

						}
					} catch( Ex e ) {
						// Only Ex is caught here; a RuntimeException still runs finally, then
						// reaches the outer catch and the thread keeps looping.
						s_log.error( "Exception is caught during preparing file receiving: " + e.getMessage(), e );
					} finally {
						// Always run, so the job is dropped even when processing failed.
						m_manager.finishJob( job );
                    }
				}
				// An interrupt only ends the wait early; it is swallowed and m_bActive decides
				// whether to go on.
				try {
					synchronized (m_pool) {
						// The queue is checked again under the pool's lock, which submit takes to
						// notify, so a job added after the last look is not left waiting.
						if ( m_manager.getJobCount() == 0 )
							m_pool.wait();
                        // Sleeping here keeps the pool's monitor held for 50 ms after waking.
                        sleep(50);
					}
				} catch( InterruptedException e ) {
				}
			} catch( RuntimeException e ) {
				s_log.error( "A RuntimeException is caught. ", e );
			}
		}
	}

	public void deactivate()
	{
		// Takes effect only after the current wait ends, and the field is not volatile.
		m_bActive = false;
	}

	ThreadPool m_pool = null;
	FileProcManager m_manager = null;
	boolean m_bActive = true;
}
