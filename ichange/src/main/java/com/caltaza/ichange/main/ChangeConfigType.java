/*
 * Builds the runtime state of one change type from its Type config node. It records the name,
 * description and flags, and publishes a status entry. Only when the type is active does it go on
 * to create the source and target plugins from class names, initialise and configure each with the
 * other as peer, and build an HTTP client pool. set must run before the plugin getters or
 * connection methods, because they read fields filled there; for an inactive type the plugins,
 * ChangeType and pool stay null. Connections borrowed through getControlConnection or
 * getDataConnection go back through returnConnection.
 */
package com.caltaza.ichange.main;

import com.caltaza.common.config.nodes.DataBase;
import com.caltaza.common.config.nodes.Plugin;
import com.caltaza.common.config.nodes.SourceDb;
import com.caltaza.common.config.nodes.SourceTable;
import com.caltaza.common.config.nodes.Type;
import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.http.pooling.HttpClientImp;
import com.caltaza.common.http.pooling.HttpFactory;
import com.caltaza.common.http.pooling.HttpPool;
import com.caltaza.common.http.pooling.HttpcConfig;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.EChange;
import com.caltaza.ichange.api.EStatus;
import com.caltaza.ichange.api.ISourcePlugin;
import com.caltaza.ichange.api.ITargetPlugin;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.utils.ChangeUtils;
import com.caltaza.ichange.main.utils.DbInfo;
import com.caltaza.ichange.main.utils.TypeStatus;

public class ChangeConfigType
{
	public ChangeConfigType()
	{
		super();
	}

	public void set(Type type) throws XChange, Ex
	{
		m_strType = type.getTypeName();
		S_Desc = type.getDescription();
		m_bActive = type.isActive();
		// Status is published before the active check, so an inactive type still shows up with a
		// not-run code even though nothing below is built for it.
		statusProcess( type );
		if ( !m_bActive )
			{
				return;
			}
		m_strdataDir = type.getDataPath();
		m_deleteFile = type.isDeleteFile();
		m_isRecover = type.isRecover();
		m_isLocal = type.isLocal();
		// The source class is instantiated directly by ChangeUtils, while the target class below
		// is first checked with isAssignableFrom; a target class that is not an ITargetPlugin
		// leaves m_targetPlugin null, and an unknown target class throws XChange.
		String classname = type.getPlugin().getSourceClassName();
		if ( classname != null )
			{
				m_sourePlugin = (ISourcePlugin) ChangeUtils.newObjectByClass( classname, ISourcePlugin.class );
			}

		classname = type.getPlugin().getTargetClassName();
		if ( classname != null && isAssignableFrom( classname, ITargetPlugin.class ) )
			{
				if ( classname != null )
					m_targetPlugin = (ITargetPlugin) ChangeUtils.newObjectByClass( classname, ITargetPlugin.class );
			}

		m_changeType = new ChangeType( m_strType );
		// Both plugins are initialised before either is configured, and each receives the other as
		// its peer, which may be null when only one plugin is declared.
		if ( m_sourePlugin != null )
			m_sourePlugin.init( ChangeConfig.s_datamain, m_changeType, m_targetPlugin );

		if ( m_targetPlugin != null )
			m_targetPlugin.init( ChangeConfig.s_datamain, m_changeType, m_sourePlugin );

		if ( m_sourePlugin != null )
			m_sourePlugin.config( ChangeConfig.s_ichange );

		if ( m_targetPlugin != null )
			m_targetPlugin.config( ChangeConfig.s_ichange );
        // The pool is built last because initHttpPool reads m_isLocal, which is set above.
        initHttpPool();
    }

    public ChangeType getChangeType()
	{
		return m_changeType;
	}

	public ISourcePlugin getSourePlugin()
	{
		return m_sourePlugin;
	}

	public ITargetPlugin getFileReceivingProcessor()
	{
		return m_targetPlugin;
	}

	public boolean isRecover()
	{
		return m_isRecover;
	}

	public boolean deleteFile()
	{
		return m_deleteFile;
	}

    /**
     * m_isLocal picks the port and URL of s_channellocal or s_channel. The key settings and the
     * SSL flag come from the shared configuration in both branches, and the SSL flag is always
     * read from s_channel.
     */
    private void  initHttpPool() throws Ex {
        m_httpConfig=new HttpcConfig();
        if(m_isLocal){
            m_httpConfig.setPort(ChangeConfig.s_channellocal.getPort());
            m_httpConfig.setUrl(ChangeConfig.s_channellocal.getUrl());
        }else{
            m_httpConfig.setPort(ChangeConfig.s_channel.getPort());
            m_httpConfig.setUrl(ChangeConfig.s_channel.getUrl());
        }
        m_httpConfig.setPrivateKeyPassword(ChangeConfig.s_strPrivateKeyPassword);
        m_httpConfig.setPrivateKey(ChangeConfig.s_strPrivateKeyPath);
        m_httpConfig.setEnableSSl(ChangeConfig.s_channel.isHttps());
        HttpFactory factory=new HttpFactory();
        factory.setHttpConfig(m_httpConfig);
        m_httpPool =new HttpPool(factory);
    }
    /**
     * Unlike getDataConnection, a null client from the pool is turned into an Ex with
     * E_IOException, so callers of this method never get null back; any pool failure is also
     * wrapped as E_IOException.
     */
    public HttpClientImp getControlConnection() throws Ex {
        try {
            HttpClientImp client = (HttpClientImp)m_httpPool.borrowObject();
            if(client==null){
                throw new Ex().set( E.E_IOException);
            }
            return client;
        } catch (Exception e) {
            throw new Ex().set( E.E_IOException,e);
        }
    }

    /**
     * Whatever the pool returns, including null, is passed straight to the caller; only exceptions
     * are wrapped.
     */
    public HttpClientImp getDataConnection() throws Ex {
          try {
            return (HttpClientImp)m_httpPool.borrowObject();
        } catch (Exception e) {
            throw new Ex().set( E.E_IOException,e);
        }

    }

    /**
     * A null connection is ignored, so callers can pass the result of getDataConnection back
     * without checking it.
     */
    public void returnConnection(HttpClientImp conn) throws Ex {
        try {
            if(conn!=null){
                m_httpPool.returnObject(conn);
            }
        } catch (Exception e) {
            throw new Ex().set( E.E_IOException,e);
        }
    }

    /**
     * Loads the class by name with Class.forName and returns true when it is cls itself or a
     * subtype; a missing class becomes an XChange with the class name in the message.
     */
    private boolean isAssignableFrom( String classname, Class cls ) throws Ex
	{
		Class c = null;
		try
		{
			c = Class.forName( classname );
		}
		catch ( ClassNotFoundException ex )
		{
			throw new XChange().set( EChange.E_UNKNOWN, new Message( "Class not found:{0} ", classname ) );
		}
		return cls.isAssignableFrom( c );
	}

	/**
	 * The system property privatenetwork, upper-cased, decides the slots: "true" in any case fills
	 * the internal source and target entries, and anything else, including an unset property,
	 * fills the external ones. A database gets the NotRun code when the type is inactive and "-1"
	 * when it is active. Target database names come only from the first source table. The status
	 * is stored in ChangeConfig.m_typeset only when a DataBase or SourceDb node exists.
	 */
	private void statusProcess( Type type )
	{
		TypeStatus typeStatus = new TypeStatus();
		typeStatus.setName( type.getTypeName() );
		typeStatus.setDesc( type.getDescription() );
		String privatenetwork = System.getProperty( "privatenetwork" );
		if ( privatenetwork == null )
			privatenetwork = "";
		privatenetwork = privatenetwork.toUpperCase();
		boolean isSourceActive = false;
		boolean isTargetActive = false;
		Plugin plugin = type.getPlugin();
		if ( plugin != null )
		{
			DataBase db = plugin.getDataBase();
			if ( db != null )
			{
				DbInfo dbInfo = new DbInfo();
				dbInfo.setName( db.getDbName() );
				dbInfo.setDesc( ChangeConfig.s_ichange.getJdbc( db.getDbName() ).getDescription() );
				if ( type.isActive() == false )
				{
					dbInfo.setCode( EStatus.E_NotRun.getCode() + "" );
				}
				else
				{
					dbInfo.setCode( "-1" );
				}
				if ( privatenetwork.equals( "TRUE" ) )
				{
					typeStatus.setInternalSourceDb( dbInfo );
				}
				else
				{
					typeStatus.setExternalSourceDb( dbInfo );
				}
				isSourceActive = true;
			}

			SourceDb sourcedb = plugin.getSourceDb();
			if ( sourcedb != null )
			{
				SourceTable[] tables = sourcedb.getAllSourceTables();
				if ( tables.length > 0 )
				{
					String[] names = (String[]) tables[0].getAllTargetDbNames().toArray( new String[0] );
					for ( int i = 0; i < names.length; i++ )
					{
						DbInfo targetDbInfo = new DbInfo();
						targetDbInfo.setName( names[i] );
						targetDbInfo.setDesc( ChangeConfig.s_ichange.getJdbc( names[i] ).getDescription() );
						if ( type.isActive() == false )
						{
							targetDbInfo.setCode( EStatus.E_NotRun.getCode() + "" );
						}
						else
						{
							targetDbInfo.setCode( "-1" );
						}

						if ( privatenetwork.equals( "TRUE" ) )
						{
							typeStatus.setInternalTargetDb( targetDbInfo );
						}
						else
						{
							typeStatus.setExternalTargetDb( targetDbInfo );
						}
					}
				}
				// This is set whenever a SourceDb node exists, even when it has no tables, so such
				// a type is still published without target entries.
				isTargetActive = true;
			}
			if ( isTargetActive || isSourceActive )
			{
				ChangeConfig.m_typeset.setTypeStatus( typeStatus );
			}
		}
	}

	/**
	 * Used by ChangeConfigTypeSet as the map key for this type.
	 */
	public String m_strType = null;
	public boolean m_bActive = false;
	private ISourcePlugin m_sourePlugin = null;
	private ITargetPlugin m_targetPlugin = null;
	private ChangeType m_changeType = null;
	public String m_strdataDir = null;

	public boolean m_deleteFile = false;

	public boolean m_isRecover = false;
	public boolean m_isLocal = false;

	private HttpPool m_httpPool=null;
    private HttpcConfig   m_httpConfig=null;
	public String m_appName = " ";
	public String S_Desc = "";
}
