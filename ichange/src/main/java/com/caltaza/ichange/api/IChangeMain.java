package com.caltaza.ichange.api;

import com.caltaza.common.db.datasource.DatabaseSource;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.logs.LogHelper;
import com.caltaza.ichange.main.utils.TypeStatusSet;

import java.io.InputStream;

/**
 * 平台提供给插件的接口: sends data and commands to the peer node, reports status, opens the
 * configured databases and logs.
 */
public interface IChangeMain
{
	public DataAttributes dispose(IChangeType type, byte[] data, DataAttributes props) throws Ex;

	public DataAttributes dispose(IChangeType type, InputStream in, DataAttributes props) throws Ex;

	public DataAttributes control(IChangeType type, String command, DataAttributes props) throws Ex;

	public void setStatus(IChangeType type, EStatus status, String internalInfo, boolean persist) throws Ex;

	/**
	 * receiveControl sends getDataInputStream of this set as the result data of a status request.
	 */
	public TypeStatusSet getStatus() throws Ex;

	public LogHelper createLogHelper();

	public DatabaseSource findDataSource(String sourceName);

	public boolean isNetWorkOkay();
}
