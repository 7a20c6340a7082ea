package com.caltaza.ichange.api;

import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 数据属性集合: string values by key, with the status, error message and result data of an
 * operation. store and load carry all of them in properties format, so a reply read back on the
 * sending node has the same content.
 */
public class DataAttributes
{
	public static final String STR_Status = "DataAttributes.Status";
	public static final String STR_ErrorMessage = "DataAttributes.ErrorMessage";
	public static final String STR_ResultData = "DataAttributes.ResultData";

	/** Result data is carried as text, one character for each byte, so any data comes back unchanged. */
	private static final String STR_ResultCharset = "ISO-8859-1";

	/** A null value removes the key. */
	public void putValue(String key, String value)
	{
		if (value == null)
			m_values.remove(key);
		else
			m_values.setProperty(key, value);
	}

	public String getValue(String key)
	{
		return m_values.getProperty(key);
	}

	public int size()
	{
		return m_values.size();
	}

	public void clear()
	{
		m_values.clear();
		// Resets to the state of a new object.
		m_status = Status.S_Success;
		m_errorMessage = null;
		m_resultData = null;
	}

	public Status getStatus()
	{
		return m_status;
	}

	public void setStatus(Status status)
	{
		m_status = status;
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		m_errorMessage = errorMessage;
	}

	public void setResultData(InputStream in)
	{
		m_resultData = in;
	}

	public void setResultData(byte[] data)
	{
		// getResultData returns this same stream every time, so a second reader only gets the
		// bytes that are still unread.
		m_resultData = new ByteArrayInputStream(data);
	}

	public InputStream getResultData() throws Ex
	{
		if (m_resultData == null)
			throw new Ex().set(E.E_NullPointer, new Message("There is no result data."));
		return m_resultData;
	}

	public void store(OutputStream out) throws IOException
	{
		store(out, null);
	}

	public void store(OutputStream out, String comments) throws IOException
	{
		Properties props = new Properties();
		// putAll copies the plain values first, so the status, error message and result data set
		// after it replace any plain value stored under the same reserved key.
		props.putAll(m_values);
		props.setProperty(STR_Status, m_status.name());
		if (m_errorMessage != null)
			props.setProperty(STR_ErrorMessage, m_errorMessage);
		if (m_resultData != null)
		{
			// The stream is read once here and kept, so the data can still be read afterwards.
			byte[] data = readInputStream(m_resultData);
			m_resultData = new ByteArrayInputStream(data);
			props.setProperty(STR_ResultData, new String(data, STR_ResultCharset));
		}
		props.store(out, comments);
	}

	public void load(InputStream in) throws IOException
	{
		Properties props = new Properties();
		props.load(in);
		// The reserved keys are removed before the rest are copied, so they never appear as plain
		// values through getValue. An unknown status name makes Status.valueOf throw
		// IllegalArgumentException.
		String status = (String) props.remove(STR_Status);
		if (status != null)
			m_status = Status.valueOf(status);
		String errorMessage = (String) props.remove(STR_ErrorMessage);
		if (errorMessage != null)
			m_errorMessage = errorMessage;
		String data = (String) props.remove(STR_ResultData);
		if (data != null)
			setResultData(data.getBytes(STR_ResultCharset));
		// Values are merged into the existing ones. Keys, status, message and result data that are
		// missing from the input keep their current values.
		m_values.putAll(props);
	}

	/** Reads the stream to its end. */
	public static byte[] readInputStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads in 8192-byte chunks until read returns -1. The stream is not closed here.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private Properties m_values = new Properties();
	private Status m_status = Status.S_Success;
	private String m_errorMessage = null;
	private InputStream m_resultData = null;
}
