package com.caltaza.ichange.example;

import com.caltaza.common.config.nodes.IChange;
import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.logs.LogHelper;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.EStatus;
import com.caltaza.ichange.api.IChangeMain;
import com.caltaza.ichange.api.IChangeType;
import com.caltaza.ichange.api.ISourcePlugin;
import com.caltaza.ichange.api.ITargetPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Example plug-in, standing for a user's plug-in: source and target of its type. The type named
 * "file" takes its data as a file (capability 2), any other type as a stream (capability 1). What
 * arrives is answered under RECEIVED and kept in target/example/<type>.last.
 */
public class ExamplePlugin implements ISourcePlugin, ITargetPlugin
{
	public static final String STR_Payload = "example payload";

	/** The data of each file processed, by the file's name. */
	public static Map s_files = Collections.synchronizedMap(new HashMap());

	public void init(IChangeMain dataMain, IChangeType type, ITargetPlugin targetPlugin)
	{
		m_main = dataMain;
		m_type = type;
		m_log = dataMain.createLogHelper();
	}

	public void init(IChangeMain dataMain, IChangeType type, ISourcePlugin sourcePlugin)
	{
		// The cast selects the ITargetPlugin overload; casting to ISourcePlugin would call this
		// method again without end.
		init(dataMain, type, (ITargetPlugin) null);
	}

	public void config(IChange ichange)
	{
		// The configuration itself is ignored; only the flag is set.
		m_configured = true;
	}

	public boolean configred()
	{
		return m_configured;
	}

	/** Pushes a small payload to the peer node and returns its reply. */
	public DataAttributes start(DataAttributes params) throws Ex
	{
		m_log.info("start " + m_type.getType());
		// The payload is ASCII, so the default charset here and UTF-8 in read give the same text.
		return m_main.dispose(m_type, STR_Payload.getBytes(), null);
	}

	public DataAttributes stop()
	{
		DataAttributes reply = new DataAttributes();
		reply.putValue("STOPPED", m_type.getType());
		return reply;
	}

	/**
	 * relay: sends echo to the peer node; status: sets the type's status with INFO; db: opens
	 * DBNAME and runs a query; network: the network flag; anything else is echoed.
	 */
	public DataAttributes control(String controlType, DataAttributes params) throws Ex
	{
		// The peer's reply is returned as is, without the COMMAND entry.
		if (controlType.equals("relay"))
			return m_main.control(m_type, "echo", params);
		DataAttributes reply = new DataAttributes();
		reply.putValue("COMMAND", controlType);
		// These checks are independent; an unmatched command still returns COMMAND, which is the
		// echo.
		if (controlType.equals("status"))
			m_main.setStatus(m_type, new EStatus(7, "E_Example"), params.getValue("INFO"), false);
		if (controlType.equals("network"))
			reply.putValue("NETWORK", String.valueOf(m_main.isNetWorkOkay()));
		if (controlType.equals("db"))
		{
			try
			{
				Connection connection = m_main.findDataSource(params.getValue("DBNAME")).getConnection();
				// A working database answers "42".
				ResultSet rs = connection.createStatement().executeQuery("SELECT 6 * 7");
				rs.next();
				reply.putValue("DB", rs.getString(1));
				connection.close();
			}
			catch (java.sql.SQLException e)
			{
				throw new Ex().set(E.E_OperationFailed, e);
			}
		}
		return reply;
	}

	public DataAttributes externalData(InputStream in, DataAttributes params) throws Ex
	{
		DataAttributes reply = new DataAttributes();
		reply.putValue("EXTERNAL", read(in));
		return reply;
	}

	public int[] getCapabilities()
	{
		// Must be called after init, since it reads m_type.
		return new int[] { m_type.getType().equals("file") ? 2 : 1 };
	}

	public DataAttributes process(String type, DataAttributes params, String fileName) throws Ex
	{
		try
		{
			String data = read(new FileInputStream(fileName));
			// Keyed by the full path given; processing the same name again replaces the earlier
			// data.
			s_files.put(fileName, data);
			params.putValue("FILE", fileName);
			return received(type, params, data);
		}
		catch (IOException e)
		{
			throw new Ex().set(E.E_IOException, e);
		}
	}

	public DataAttributes process(String type, DataAttributes params, InputStream in) throws Ex
	{
		return received(type, params, read(in));
	}

	private DataAttributes received(String type, DataAttributes params, String data) throws Ex
	{
		// Counts characters, not bytes.
		m_log.info(type + " received " + data.length() + " characters");
		try
		{
			new File("target/example").mkdirs();
			// There is one file per type name; each arrival overwrites the last.
			OutputStream out = new FileOutputStream("target/example/" + type + ".last");
			out.write(data.getBytes("UTF-8"));
			out.close();
		}
		catch (IOException e)
		{
			throw new Ex().set(E.E_IOException, e);
		}
		params.putValue("RECEIVED", data);
		// The caller's params come back, now holding RECEIVED, and FILE for files.
		return params;
	}

	private static String read(InputStream in) throws Ex
	{
		try
		{
			String data = new String(DataAttributes.readInputStream(in), "UTF-8");
			in.close();
			return data;
		}
		catch (IOException e)
		{
			throw new Ex().set(E.E_IOException, e);
		}
	}

	private IChangeMain m_main = null;
	private IChangeType m_type = null;
	private LogHelper m_log = null;
	private boolean m_configured = false;
}
