package com.caltaza.ichange.api;

/**
 * 应用状态码: a status that the platform or a plug-in reports for a type, and, where it concerns
 * one database, that database's name and description.
 */
public class EStatus
{
	/**
	 * ChangeConfigType.statusProcess writes code 1 as the database code of an inactive type.
	 */
	public static final EStatus E_NotRun = new EStatus( 1, "E_NotRun" );

	public EStatus( int code, String key )
	{
		this( code, key, null, null );
	}

	/**
	 * dbName and dbDesc stay null when the status does not concern one database.
	 */
	public EStatus( int code, String key, String dbName, String dbDesc )
	{
		m_code = code;
		m_key = key;
		m_dbName = dbName;
		m_dbDesc = dbDesc;
	}

	public int getCode()
	{
		return m_code;
	}

	public String getKey()
	{
		return m_key;
	}

	public String getDbName()
	{
		return m_dbName;
	}

	public String getDbDesc()
	{
		return m_dbDesc;
	}

	private int m_code;
	private String m_key;
	private String m_dbName;
	private String m_dbDesc;
}
