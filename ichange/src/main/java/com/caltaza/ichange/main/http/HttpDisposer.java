package com.caltaza.ichange.main.http;

import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.http.pooling.HttpClientImp;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.EChange;
import com.caltaza.ichange.api.IDataDisposer;
import com.caltaza.ichange.main.ChangeConfig;
import com.caltaza.ichange.main.ChangeConfigType;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.utils.ByteArrayBufferedInputStream;
import com.caltaza.ichange.main.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Category;

/**
 * Sends files and control commands over the change type's pooled HTTP connections, and writes
 * received data under the type's data directory.
 */
public class HttpDisposer implements IDataDisposer{
	public HttpDisposer()
	{
		m_cat = Category.getInstance(HttpDisposer.class);

	}

	/**
	 *  This method disposes of a file to a remote receipient.
	 *
	 *@param  filename Name of the file to be disposed.
	 *@return         DataAttributes object that contains the information
	 *      with the results of the change operation.
	 *@exception  Ex  Thrown if an unrecoverable exception is caught.
	 */
	public DataAttributes disposeFile(String filename,DataAttributes props,
			String url)throws Ex
			{
		DataAttributes result = new DataAttributes();
		try
		{
			File file = new File(filename);
			// The file is opened before its length is read, so a missing file fails here with
			// FileNotFoundException, an IOException, and becomes E_CF_Faild.
			FileInputStream is = new FileInputStream(filename);
			long filesize = file.length();
			// FILESIZE is taken from the file length before sending, so the data does not need to
			// be buffered to learn its size.
			props.putValue("FILESIZE",""+filesize);
			try
			{
				// The stream is closed in finally even when sending throws.
				result = disposeFile(is, props,url);
			}
			finally
			{
				is.close();
			}
			return result;
		}
		catch (IOException e)
		{
			m_cat.error("An IOException was caught while opening the file '"+ filename+ "'.", e);
			// The IOException is logged but not attached to the XChange.
			throw new XChange().set(EChange.E_CF_Faild,
					new Message("An IOException is caught while opening the file {0}.",filename));
		}
			}

	/**
	 * This method disposes of a stream to a remote recipient.
	 * @param is - Input Stream to be disposed.
	 * @param props Properties object containing additional
	 *      information required in the process of disposing of the stream.
	 * @return The DataAttributes object that contains the information
	 *      with the results of the change operation.
	 * @exception IOException - Thrown if an unrecoverable IOException is caught.
	 */
	public DataAttributes disposeFile(InputStream is,DataAttributes props,String url)
	throws IOException,Ex
	{

		// CHANGETYPE must name a configured type; a null lookup result raises XChange before
		// anything is sent.
		String strCollectionType = props.getValue("CHANGETYPE");
		ChangeConfigType tp  = ChangeConfig.getType(strCollectionType);
		if(tp==null)
		{
			throw new XChange().set(EChange.E_CF_Faild,new Message("Unknown change type:{0} ",strCollectionType));
		}
		String strRootDataDir = tp.m_strdataDir;
		// RootDataDir is taken from the change type's configured data directory and passed on in
		// props.
		props.putValue("RootDataDir", strRootDataDir);

		// The returned props hold what the receiver sent back, not the request values.
		props = sendData(is, props,url);
		return props;
	}

	public static final String STR_ContentLength = "Content-Length";
	public static final int N_RETRIES = 5; //number of attempts in disposeControl

	/**
	 * Sends the stream as one request on the type's data connection and returns props refilled
	 * from the response body; a non-200 status or a failed read of the reply raises
	 * E_NetWorkError.
	 */
	private DataAttributes sendData(InputStream is, DataAttributes props,String url)
	throws Ex
	{
		m_cat.debug("Beginning to send file.");
		File fileCompressed  =null;
		//Check if the file should be compressed.
		DataAttributes stream = null;
		String strCompression = props.getValue("COMPRESSION");
		String strChangeType  = props.getValue("CHANGETYPE");
		ChangeConfigType configType  =null;
		String dataSize = null;
		HttpClientImp http   = null;
		try
		{
			configType= ChangeConfig.getType(strChangeType);
			http = configType.getDataConnection();

		}
		catch(Ex ex)
		{
			throw new XChange().set(EChange.E_NetWorkError,ex,new Message("Create connection error!"));
		}

		try
		{

			http.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
			http.addRequestHeader("Connection", "Keep-Alive");
			http.addRequestHeader("CHANGETYPE",strChangeType);
			http.addRequestHeader("CHANGEREQUESTTYPE", "CHANGEDATAPOST");
			// Only "toCompress" (any case) triggers gzip; the receiver is told "Compressed", and
			// writeFile then skips its length check for that value.
			if(strCompression!=null &&strCompression.equalsIgnoreCase("toCompress"))
			{
				stream = createCompressedStream(is);
				http.addRequestHeader("COMPRESSION","Compressed");
			}
			else
			{
				// disposeFile(String, ...) sets FILESIZE from the file length; callers of the
				// stream overload may leave it unset, which means buffering.
				String tempsize = props.getValue("FILESIZE");
				if(tempsize!=null && !tempsize.equals(""))
				{
					int tempsize1 = 0;
					try
					{
						// An unparsable value leaves 0, so "12a" or "3000000000", which exceeds
						// int range, takes the buffered path.
						tempsize1 =  Integer.parseInt(tempsize);
					}
					catch(NumberFormatException e)
					{
					}
					// A positive FILESIZE lets the stream be sent as is, without buffering; zero,
					// negative or unparsable sizes make the whole stream get read into memory so
					// its size can be measured.
					if(tempsize1>0)
					{
						stream = new DataAttributes();
						stream.setResultData(is);
						stream.putValue("FILESIZE",tempsize);
					}
					else
					{
						stream = createBuferedStream(is);
					}

				}
				else
					stream = createBuferedStream(is);
				// When compression is not done here, the header "toCompress" is sent instead of
				// "Compressed".
				http.addRequestHeader("COMPRESSION","toCompress");
			}
			if(stream!=null)
			{
				// From here is reads the data held in stream: the gzip bytes, the in-memory
				// buffer, or the original stream unchanged.
				try
				{
					is = stream.getResultData();
				}
				catch(Ex e)
				{
					m_cat.error(e);
					throw new XChange().set(E.E_OperationFailed,new Message("Failed to read Data Stream:{0} ",e.getMessage()));
				}
				// Content-Length comes from FILESIZE; for the gzip path this is the compressed size.
				dataSize = stream.getValue("FILESIZE");
			}

			if(dataSize == null)
			{
				dataSize = Long.toString(fileCompressed.length());
				http.addRequestHeader(STR_ContentLength, dataSize);
			}
			else
			{
				http.addRequestHeader(STR_ContentLength, dataSize);
			}

			m_cat.debug("HTTP connection have got!");
			if(fileCompressed !=null)
			{
				try {
					is =    new FileInputStream(fileCompressed);
				} catch (FileNotFoundException e1) {
					m_cat.error("Data File read faild for file :"+fileCompressed.getAbsolutePath());
					throw new XChange().set(E.E_FileNotFound,new Message("Data File read faild for file:{0}",fileCompressed.getAbsolutePath()));
				}
			}

			BufferedInputStream in = new BufferedInputStream(is);

			m_cat.debug("Begin to Sending file data.");

			// A send IOException is logged and the connection closed, not rethrown; the response
			// code is still read below.
			try
			{
					http.requestBody(in);
					http.sendRequst();

					in.close();

					m_cat.debug("All values have sent!");
			}
			catch (IOException e)
			{
				m_cat.error("HTTP IOException :" + e.getMessage());
				http.close();
			}finally
			{
				if(fileCompressed !=null)
					fileCompressed.delete();
			}

			int result =    http.responseCode();
				m_cat.debug("http.getResponseCode():  "
						+ result);
				// Any status other than 200, even another 2xx, is treated as a failure.
				if (result != HttpURLConnection.HTTP_OK)
				{
					m_cat.debug("Response code from HTTP Connection "
							+ "indicates an error.");

					throw new XChange().set(EChange.E_NetWorkError,
			new Message("HTTP Response Code indicates error: ", result));
				}
				else
				{
					m_cat.debug("Command sent successfully.");
					try
					{
						// On success, props is replaced by the properties parsed from the response
						// body.
						props.clear();
						props.load(http.responseBodyAsStream());
					} catch (IOException e) {
						http.close();
						m_cat.error("http.recv() error:  " + e);
						throw new XChange().set(EChange.E_NetWorkError,
								new Message("Failed to send file:{0} ", e
										.getMessage()));
					}
				}
		}finally
		{
			try
			{
				// configType is always set once this try is entered, since a failed lookup throws
				// earlier; the connection is handed back via returnConnection even after errors,
				// and a failure there is only logged.
				if(configType!=null)
					configType.returnConnection(http);
			}
			catch(Ex ex)
			{
				m_cat.error(ex);
			}
		}

		return props;
	}
	/**
	 * This method compresses the given stream into memory with GZIP.
	 * @param is The stream to be compressed.
	 * @return DataAttributes holding the compressed data and, under
	 * FILESIZE, its number of bytes.
	 * @exception Ex An Ex exception is thrown if an IOExcpetion
	 * is caught while compressing the stream.
	 */
	protected DataAttributes createCompressedStream(InputStream is)
	throws Ex
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			GZIPOutputStream gzip = new GZIPOutputStream(os);
			//Read the NON-compressed stream into a buffer.
			int ONEMB = 1024 * 1024;
			int bytesAvailable = is.available();
			if(bytesAvailable > ONEMB)
				bytesAvailable = ONEMB;
			if(bytesAvailable ==0)
				 bytesAvailable = 1;
			byte[] tempBuf = new byte[ONEMB];
			int bytesRead=-1;
			// The whole input is held in memory.
			while ((bytesRead=is.read(tempBuf)) > 0)
			{
				gzip.write(tempBuf,0,bytesRead);
                      
				bytesAvailable = is.available();  
				if(bytesAvailable > ONEMB)
					bytesAvailable = ONEMB;
				if(bytesAvailable ==0)
					bytesAvailable = 1;	  
				
			}
			// finish writes the gzip trailer before toByteArray; without it the captured bytes are
			// an incomplete gzip stream.
			gzip.finish();
			tempBuf =null;
			DataAttributes result = new DataAttributes();
			// FILESIZE set below equals the captured array length, so the Content-Length sent
			// matches the compressed body.
			result.setResultData(os.toByteArray());
            //Add the length into the result
			result.putValue("FILESIZE",String.valueOf(os.size()));
			// Closing after the bytes are taken does not affect them; closing a
			// ByteArrayOutputStream does nothing.
			gzip.close();

			os.close();

			return result;
		}
		catch (IOException ex)
		{
			m_cat.error("IOException caught while creating compressed stream.", ex);
			throw new XChange().set(E.E_OperationFailed,ex,
					new Message("IOException caught while creating compressed stream."));
		}
	}
	/**
	 * This method copies the given stream into memory without compression.
	 * @param is The stream to be copied.
	 * @return DataAttributes holding the data and, under FILESIZE,
	 * the number of bytes read from the stream.
	 * @exception Ex An Ex exception is thrown if an IOExcpetion
	 * is caught while reading the stream.
	 */
	protected DataAttributes createStream(InputStream is)
	throws Ex
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int length  = 0;
			//Read the stream into a buffer.
			int ONEMB = 1024 * 1024;
			int bytesAvailable = is.available();
			if(bytesAvailable > ONEMB)
				bytesAvailable = ONEMB;
			if(bytesAvailable ==0)
				 bytesAvailable = 1;
			byte[] tempBuf = new byte[bytesAvailable];
			int bytesRead=-1;
			// The buffer is resized to available() on every pass, clamped to 1 byte..1 MB, so a
			// source reporting 0 is read one byte at a time.
			while ((bytesRead=is.read(tempBuf)) > 0)
			{
				// length counts the bytes copied and equals os.size(); for example reads of 1 MB,
				// 1 MB and 200 bytes give 2097352.
				length+=bytesRead;
		         
				os.write(tempBuf,0,bytesRead);
                      
				bytesAvailable = is.available();  
				if(bytesAvailable > ONEMB)
					bytesAvailable = ONEMB;
				if(bytesAvailable ==0)
					bytesAvailable = 1;	 
				tempBuf = new byte[bytesAvailable];
				
			}
			tempBuf =null;
			os.flush();
			DataAttributes result = new DataAttributes();
			result.putValue("FILESIZE",String.valueOf(length));
			result.setResultData(os.toByteArray());
			os.close();

			return result;
		}
		catch (IOException e)
		{
			m_cat.error("IOException caught while creating  stream.", e);
			throw new XChange().set(E.E_OperationFailed,e,
					new Message("IOException caught while creating  stream."));
		}
	}
	/**
	 * Copies the whole stream into a ByteArrayBufferedInputStream, which becomes the result data;
	 * FILESIZE is its buffered size.
	 */
	protected DataAttributes createBuferedStream(InputStream is)
	throws Ex
	{
		try
		{
			ByteArrayBufferedInputStream buffer = new ByteArrayBufferedInputStream();
			int ONEMB = 1024 * 1024;
			byte[] tempBuf = null;
			int bytesRead=-1;
			// Reads in 1 MB chunks until an empty array comes back; FILESIZE is the total buffered
			// size.
			tempBuf = IOUtils.readByteArray(is,ONEMB);
			bytesRead = tempBuf.length;
			while (bytesRead > 0)
			{

				buffer.write(tempBuf,0,bytesRead);

				tempBuf = IOUtils.readByteArray(is,ONEMB);
				bytesRead = tempBuf.length;

			}
			tempBuf =null;
			buffer.flush();
			DataAttributes result = new DataAttributes();
			result.setResultData(buffer);
			result.putValue("FILESIZE",String.valueOf(buffer.getSize()));
			return result;
		}
		catch (IOException e)
		{
			m_cat.error("IOException caught while creating  stream.", e);
			throw new XChange().set(E.E_OperationFailed,e,
					new Message("IOException caught while creating  stream."));
		}
	}

	protected boolean m_bConfigured = false;
	private Category m_cat = null;

	/**
	 * Write a file to disk using the standard definition parameters
	 * from the provided DataAttributes object. This method will
	 * typically be invoked by the protocol after it has successfully
	 * downloaded the file of bytes to be written to disk.
	 *
	 * @param is InputStream with the data to be written
	 * into the file specified in props
	 * @param props DataAttributes object with the characteristics of the
	 * file to be written.
	 * @param bFinal boolean value that defines if the file to be
	 * written is a temporary file for data transfers or the final
	 * destination file name.
	 * @return The full path of the written file.
	 * @exception Ex Indicates a problem with writing the file or
	 * a data length mismatch.
	 */
	public String writeFile(InputStream is, DataAttributes props, boolean bFinal)
	throws Ex
	{
		// The method either returns the path of a fully written file or throws.
		String fullPath = "";
		try
		{
			String strCollectionType = props.getValue("CHANGETYPE");
			ChangeConfigType tp  = ChangeConfig.getType(strCollectionType);
			if(tp==null)
			{
				throw new XChange().set(E.E_OperationFailed,new Message("Unknown change type: ", strCollectionType));
			}
			String strDataDir = tp.m_strdataDir;
			// Missing FILENAME falls back to "Data_" plus the current millis, such as
			// "Data_1700000000000".
			String strFileName = props.getValue("FILENAME");
			if(strFileName==null)
			{
			    	long nTime = System.currentTimeMillis();
				strFileName = "Data_"+nTime;
			}
			m_cat.debug("File name =" + strFileName);
			// Example: data dir "/data" and type "T" give "/data/T", and FILENAME "Data_5" then
			// gives "/data/T/Data_5".
			String destPath = strDataDir + File.separator+ strCollectionType ;
			File tempDir = new File(destPath);
			m_cat.debug("temp destPath = " + destPath);
			// isDirectory is tested first because mkdirs returns false for a directory that
			// already exists.
			if(!(tempDir.isDirectory()||tempDir.mkdirs()))
			{
				throw new XChange().set(E.E_OperationFailed, new
						Message("Unable to create directory:{0} ",tempDir.getAbsolutePath()));
			}

			if(!bFinal)
			{
				// Non-final files get the "@ChangeData@_" prefix, so "Data_5" becomes
				// "@ChangeData@_Data_5" and stays apart from final file names.
				strFileName = encodeIntermediateFileName(props, strFileName);
			}
			fullPath = destPath + File.separator + strFileName;

			m_cat.debug("Attempting to write file: " + fullPath);
			// Create the final path and check if the file already exists.
			File tempFile = new File(fullPath);
			// Canonical paths resolve ".." and symbolic links, so a FILENAME such as "../x" that
			// would land outside the change-type directory is rejected before any file is created.
			if(!isInsideDirectory(tempDir, tempFile))
			{
				throw new XChange().set(E.E_OperationFailed, new
						Message("Invalid file name:{0} ",strFileName));
			}
			int i=0;
			// createNewFile is atomic, so two writers never get the same file; on a clash the
			// counter is appended to the path, so "Data_5" is retried as "Data_50".
			while(!tempFile.createNewFile())
			{
				// i never changes, so each clash appends another "0": "Data_5", "Data_50",
				// "Data_500".
				fullPath = fullPath + i;
				tempFile = new File(fullPath);
			}

			// create the fileOutputStream

			FileOutputStream outFile = new FileOutputStream(tempFile);

			BufferedInputStream in = new BufferedInputStream(is);
			BufferedOutputStream out = new BufferedOutputStream(outFile);

			// Copies in 50 KB chunks (51200 bytes).
			int bytesAvailable = 1024 * 50;
			byte[] tempBuf = new byte[bytesAvailable];
			int bytesRead=-1;
			try
			{
				while ((bytesRead=in.read(tempBuf)) != -1)
				{

					out.write(tempBuf, 0, bytesRead);
					tempBuf = new byte[bytesAvailable];

				}
			}
			finally
			{
				// Closing in also closes the caller's stream is. out.close already closes outFile,
				// and closing it again has no effect.
				in.close();
				out.close();
				outFile.close();
			}
			String strCompression =props.getValue("COMPRESSION");
			// The header name is looked up upper-cased, so props must carry it under
			// "CONTENT-LENGTH".
			String size = props.getValue(STR_ContentLength.toUpperCase());
			boolean isCompressed = false;
			//the length check is skipped for compressed data
			if(strCompression!=null && strCompression.equalsIgnoreCase("Compressed"))
				isCompressed =true;
			if(size==null || size.equals(""))
				size = "0";
			// A non-numeric CONTENT-LENGTH throws NumberFormatException, which is not an
			// IOException; it leaves this method and the written file is kept.
			long fileSize = Long.parseLong(size);
			// Uncompressed data must match the CONTENT-LENGTH value exactly or the written file is
			// deleted; a missing length counts as 0, so any non-empty uncompressed body without
			// one is rejected.
			if(isCompressed == false && fileSize!=tempFile.length())
			{
				tempFile.delete();
				throw new XChange().set(EChange.E_DataLengthError,new Message("数据长度出错."));
			}
			// The final-file branch only checks the type again and logs; it moves nothing.
			if (bFinal == true)
			{
				String strCollType = props.getValue("CHANGETYPE");
				if (strCollType == null)
				{
					throw new XChange().set(E.E_OperationFailed,
							new Message("Could not retrieve the change type information."));
				}
				ChangeConfigType cfg = ChangeConfig.getType(strCollType);
				if (cfg == null)
				{
					new XChange().set(E.E_OperationFailed,
							new Message("Type {0} is invalid.", strCollType));
				}
				m_cat.debug("Adding file " + props.getValue("FILENAME"));
			}

		}
		catch (IOException e)
		{
			// Write failures are logged to the "dbchange.io" category, not this class's logger.
			Category cat = Category.getInstance("dbchange.io");
			cat.error("Failed to save file '" + props.getValue("FILENAME") +
					"' with error: " + e.getMessage());
			throw new XChange().set(E.E_OperationFailed,new Message("Failed to write file:{0} ",e.getMessage()));
		}
		m_cat.debug("File written successfully.");

		return fullPath;
	}
	/**
	 * Both paths are resolved canonically; a failure to resolve throws IOException, which
	 * writeFile reports as a write failure.
	 */
	private boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling directory that shares the prefix, such as
		// "/data/typeA2" against "/data/typeA", from passing the check.
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		// The directory itself does not pass: "/data/T" does not start with "/data/T/".
		return file.getCanonicalPath().startsWith(base);
	}

	private String encodeIntermediateFileName(DataAttributes props, String fn)
	{
		return "@ChangeData@_" + fn;
	}

	/**
	 *  This is the actual implemented portion of the disposeControl command that
	 *  is involved in actually communicating the agent command across the URL
	 *  connection that was previously setup.
	 *
	 *@param  command Agent command to send to remote recipient.
	 *@param  fp Object that contains additional parameters
	 *      specific for the agent command being sent.
	 *@param  url The string which contains the url on the remote machine.It
	 *      is used for logging purposes only.
	 *@return         Object containing information returned by the remote
	 *      recipient.
	 *@exception  Ex Exception thrown if any part of the communication or
	 *      processing of a remote request fails.
	 */
	public DataAttributes disposeControl(String command,DataAttributes fp,String url)throws Ex
	{
		// Attempts follow one another with no pause; each one gets and returns its own connection.
		boolean done = false;

		// Up to N_RETRIES (5) attempts; any exception in one attempt is logged and clears done, so
		// the loop goes on, and after the last failure a network error is raised.
		for(int i=0;i<N_RETRIES && !done;i++)
        {
			// Read again on each attempt from fp, so a reply loaded by an earlier failed attempt
			// changes what is sent next.
			String strCollectionType = fp.getValue("CHANGETYPE");
			HttpClientImp http = null;
			ChangeConfigType configType = null;
			try
			{
			try
			{
				configType= ChangeConfig.getType(strCollectionType);
				// Control requests use the type's control connection, not the data connection that
				// sendData uses.
				http = configType.getControlConnection();
			}
			catch(Ex ex)
			{
				// Caught by the outer catch below, so a failed lookup also counts as one attempt
				// and is retried.
				throw new XChange().set(E.E_OperationFailed,ex,new Message("Create connection error!!"));
			}
			http.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
			http.addRequestHeader("Connection", "Keep-Alive");
			http.addRequestHeader("CHANGETYPE", strCollectionType);
			http.addRequestHeader("CHANGEREQUESTTYPE", "CHANGECONTROLPOST");
			http.addRequestHeader("CHANGECONTROLTYPE", command);
			// The program needs to know the data size for entire connecetion, and
			// that needs to be done here.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try
			{
				fp.store(os, "");
			}
			catch(IOException e)
			{
				throw new XChange().set(E.E_IOException, null, new
								Message("Failed to serialize properties."));
			}
			// The body is serialized first so its exact byte count can go into Content-Length.
			byte[] buffer = os.toByteArray();
			http.addRequestHeader(STR_ContentLength, "" + buffer.length);
			try
			{
				http.requestBody(buffer);
				http.sendRequst();
			}
			catch(IOException e)
			{
			    Category cat = Category.getInstance("IChangeMain.network");
			    cat.error("Failed to send control command \'" + command + "\' with error: " +
							            e.getMessage());
			    throw new XChange().set(EChange.E_NetWorkError,e,new
								Message( "Failed to send control request to \'{0}\'.",url));
			}

			int result =http.responseCode();
			if(result!=HttpURLConnection.HTTP_OK)
			{
				m_cat.debug("Response code from HTTP Connection indicates an error.");
				throw new XChange().set(EChange.E_NetWorkError,new Message("HTTP Response Code indicates error:{0} ",http.responseCode()));
			}
			else
			{
				// done is set before the response body is parsed; a parse failure is caught below
				// and resets it, so that attempt is retried.
				done = true;
				try
				{
					// fp is cleared before loading, so on success it holds only the remote reply;
					// if loading fails part way, fp may keep a partial reply for the next attempt.
					fp.clear();
					fp.load(http.responseBodyAsStream());

				}
				catch(IOException e)
				{
					throw new XChange().set(EChange.E_NetWorkError,e,new Message("Failed to send file:{0} ",e.getMessage()));
				}
			}
			}
			catch(Exception ex)
			{
				done = false;
				m_cat.error("Dispose Control is error:"+ex);
			}finally
			{
				// The connection goes back to the pool on every attempt, whether it succeeded or
				// failed.
				if(configType!=null)
					configType.returnConnection(http);
			}

		}
		// Only the url appears in this error; the cause of each attempt was logged above.
		if(!done)
			throw new XChange().set(EChange.E_NetWorkError,new Message("Failed to send control request to '{0}'.",url));
		// fp is the caller's object, now holding the remote reply.
		return fp;
	}
}
