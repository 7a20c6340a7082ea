package com.caltaza.ichange.main.file;

import com.caltaza.common.exception.E;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.IDataDisposer;
import com.caltaza.ichange.main.ChangeConfig;
import com.caltaza.ichange.main.ChangeConfigType;
import com.caltaza.ichange.main.ChangeConfigTypeSet;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.utils.FileProcess;
import com.caltaza.ichange.main.utils.StringProcess;

import java.io.File;

import org.apache.log4j.Category;

/**
 * Queues file jobs for a pool of worker threads and, after a job's plugin succeeds, deletes the
 * file or renames it to its final or ".recover" name.
 */
public class FileProcManager
{
	protected static Category s_log = Category.getInstance(FileProcManager.class.getName());
		
	public FileProcManager()
	{
        // The pool is built here but starts no threads until config() runs.
        m_threadPool = new ThreadPool(this);
	}

	/**
	 * Must run before submitted jobs are processed; jobs queued earlier stay in the queue until
	 * the pool starts and a worker drains it.
	 */
	public void config()
	throws XChange
	{
		if ( s_log.isDebugEnabled() ) {
				  s_log.debug( "Beginning of FileProcManager config." );
	     }

		// The queue is set up before the pool starts, so the first worker never reads an
		// uninitialised queue.
		m_qJobs.initialize();
		if ( s_log.isDebugEnabled() ) {
	        s_log.debug( "Job Queue initialized." );
		 }

        // Always one worker thread, so the branch below never runs and jobs are processed one at a
        // time.
        int nNodes = 1;
		
		if ( nNodes <= 0 ) {
			nNodes = 1;
			ChangeConfigTypeSet typeSet = ChangeConfig.s_types;
			if ( typeSet == null ) {
				new XChange().set( E.E_OperationFailed, new Message( "Could not get type set from ChangeConfig object." ) );
			}
		}

        m_threadPool.initialize( nNodes );
		if ( s_log.isDebugEnabled() ) {
			 s_log.debug( "The thread pool is initialized." );
             s_log.debug( "End of FileProcManager config." );
        }

		// Set only after the pool has started, so configured() being true means a worker thread is
		// running.
		m_bConfigured = true;
	}
	
	public boolean configured() { return m_bConfigured; }

	/**
	 * collectionType is not used; the job's type is read from CHANGETYPE in props when a worker
	 * runs it.
	 */
	public void submit( String collectionType,
						DataAttributes props,
						String inFilename,
                        String url )
	{
        FileProc job = new FileProc(props, inFilename, url);

		// The job is queued before the notify below, so a woken thread finds it.
		m_qJobs.addJob( job );

        // Notify a thread in pool.
		synchronized (m_threadPool) {
			m_threadPool.notify();
		}
	}

	public IDataDisposer getFileDisposer()
	{
		// Never assigned in this class, so this returns null.
		return m_fileDisposer;
	}

    public ThreadPool getThreadPool()
	{
        return m_threadPool;
	}

    /**
     * Takes and removes the first job, or returns null when the queue is empty.
     */
    public FileProc getOneJob()
	{
		return m_qJobs.getOneJob();
	}

    public int getJobCount()
	{
		return m_qJobs.size();
	}

    /**
     * Removes the job from the queue, then checks that its CHANGETYPE is still known; failures are
     * only logged.
     */
    public void finishJob(FileProc job )
	{
		if ( s_log.isDebugEnabled() ) {
            s_log.debug("Job \"" + job.m_strInFilename + "\" has finished.");
		 }

		// getOneJob already removed the job when it was taken, so this normally finds nothing;
		// Vector.remove ignores an absent element.
		m_qJobs.removeJob( job );

		// Now get the type.
		try {
			String strType = job.m_DataAttributes.getValue("CHANGETYPE");
			ChangeConfigType tp = ChangeConfig.getType( strType );
			if ( tp == null ) {
				// The exception is created but not thrown, so an unknown type here causes no
				// error.
				new XChange().set( E.E_OperationFailed, new Message("Could not retrieve type information: " + strType + ".") );
			}
		} catch( XChange e ) {
            // Only the file name is logged; the exception itself is dropped.
            s_log.error( "An exception was caught in cleanup the job: \"" +
                         job.m_DataAttributes.getValue("FileName") + "\"." );
		}
	}

	/**
	 * Returns null for a null job, a missing CHANGETYPE, or a type ChangeConfig rejects, logging
	 * each case.
	 */
	private ChangeConfigType getType( FileProc job )
	{
		if ( job == null ) {
			s_log.error( "Null job pointer encountered." );
			return null;
		}

		String strType = job.m_DataAttributes.getValue("CHANGETYPE");
		if ( strType == null ) {
            s_log.error( "An untyped job was found in job queue." );
			return null;
		}
		ChangeConfigType tp = null;
		try {
			tp = ChangeConfig.getType( strType );
		} catch( XChange e ) {
            s_log.error( "Unknown type '" + strType + "' was found in job queue.", e );
			return null;
		}

		return tp;

	}

	/**
	 * Post processes a file.
	 * @param fp file process object
	 * @return true means success of false means failure.
	 */
	public boolean fileProcess(FileProcess fp)
	{
		File file = new File(fp.getFileName());

		//if the file is to be deleted and exists, just delete it.
		if(!fp.isRecover()&&fp.isDelete()&&file.exists()) {
			return file.delete();//just delete file
		}

		boolean renameSuccess = false;
		String fileName = file.getAbsolutePath();


		if(!fp.isRecover()){//not recover ,just update it
			//handling the fixed part
			if (StringProcess.existSubString(fp.getFileName(),"@ChangeData@")) {
				// For names containing "@ChangeData@", the target is the same folder and the file
				// name after its first "_", which drops the marker prefix.
				String path = StringProcess.getFirstSubString(fp.getFileName(), File.separator);
				fileName = path + File.separator + StringProcess.getSubString(file.getName(),"_");
			}
			File destFile = new File(fileName);
			// Any existing target is removed first because renameTo may fail when the destination
			// exists; a name without the marker is its own target and stays.
			if (destFile.exists() && !destFile.equals(file.getAbsoluteFile())) {
				destFile.delete();
			}
			// renameTo reports failure by returning false rather than throwing.
			renameSuccess = file.renameTo(destFile);
		}else{//recover it
			// Recovery keeps the file beside the original with a ".recover" suffix, replacing any
			// earlier one.
			fileName = file.getAbsolutePath() + ".recover";
			File destFile = new File(fileName);
			if (destFile.exists()) {
                destFile.delete();
			}
			renameSuccess = file.renameTo(destFile);
		}
		if(renameSuccess){
			if(s_log.isDebugEnabled()){
				s_log.debug("Rename file :" + fileName + " is okay.");
			}
		}
		else {
			if (s_log.isDebugEnabled()) {
                s_log.debug("Rename file :" + fileName + "is faild.");
			}
		}
		// False when the rename failed; the source file is then left in place.
		return renameSuccess;
	}

	/**
	 * Written by config() and read by configured() with no lock.
	 */
	private boolean m_bConfigured = false;
	private FileProcQueue m_qJobs = new FileProcQueue();

	/**
	 * A thread pool for processing files
	 */
    private ThreadPool m_threadPool = null;

	private IDataDisposer m_fileDisposer = null;
}
