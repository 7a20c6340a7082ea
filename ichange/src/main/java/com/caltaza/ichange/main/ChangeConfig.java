package com.caltaza.ichange.main;

import com.caltaza.common.config.nodes.IChange;
import com.caltaza.common.config.nodes.Type;
import com.caltaza.common.db.DataSourceFactory;
import com.caltaza.common.db.datasource.DatabaseSource;
import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.http.pooling.HttpClientImp;
import com.caltaza.common.http.pooling.HttpFactory;
import com.caltaza.common.http.pooling.HttpPool;
import com.caltaza.common.http.pooling.HttpcConfig;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.IChangeMain;
import com.caltaza.ichange.api.IDataDisposer;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.utils.TypeStatusSet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Data Config
 */
public class ChangeConfig
{
    /**
     * Network logging, shared by testNetwork and returnConnection.
     */
    static Category m_cat = Category.getInstance("platform.network");
    public static final String STR_ICHANGE_HOME = "ichange.home";

    public static String s_strAddress = null;
    /**
     * Default port until initialize replaces it with the channel's port.
     */
    public static int s_nPort = 9602;
    /**
     * Holds the channel as configured; s_channellocal is a second copy that also gets the platform
     * URL.
     */
    public static ChannelInfo s_channel = null;
    public static ChannelInfo s_channellocal = null;
    public static IChange s_ichange = null;
    public static String s_strPrivateKeyPath = null;
    public static String s_strPrivateKeyPassword = null;
    public static String s_strEmail = null;
    public static String s_strSMTPServer = null;
    public static String s_strEmailUserName = null;
    public static String s_strEmailUserPassword = null;
    public static boolean s_strServerPasswordEncrypted = false;
    public static ChangeConfigTypeSet s_types = null;
    /**
     * Created when the class loads, so plug-ins get this object in init even before initialize has
     * run.
     */
    public static IChangeMain s_datamain = new ChangeMain();
    public static IDataDisposer s_fileDisposer = null;
    public static ChangeDataReceiver s_Change_dataReceiver = null;
    public static String s_strVersion = "1.0";
    public static String appName=" ";

    public static boolean m_bCompress = false;
    public static int m_iFreeMemoryInterval = 0;
    public static int m_recoverInterval = 0;
    /**
     * Created once and never replaced by initialize. ChangeConfigType.statusProcess adds to it for
     * every type, active or not.
     */
    public static TypeStatusSet m_typeset = new TypeStatusSet();

    public static boolean isNetWorkOk()
    {
        return B_netWorkOk;
    }

    public static void setNetWorkOk(boolean netWorkOk)
    {
        B_netWorkOk = netWorkOk;
    }

    /**
     * Starts true, so the network counts as reachable until testNetwork fails.
     */
    private static boolean B_netWorkOk = true;



    /**
	 *
	 * Function Description:Initialize data of configuration
	 *
	 * Input: ichange
	 *
	 * Output:Output is null
	 *
	 */
    public static void initialize(IChange ichange) throws XChange
                                                    , Ex
    {
        // Config logging uses a different category from the network logging in m_cat.
        final Category cat = Category.getInstance("platform.config");

        //Judge whether it has been successfully initialized; after a failed configure it runs again
        if (s_ichange != null && ChangeServerImp.configured())
        {
            throw new XChange().set(E.E_OperationFailed, new Message(
                "ChangeConfig object has already been initialized."));
        }

        // Everything below reads from this object, so the configuration is only as complete as the
        // IChange passed in.
        s_ichange = ichange;

        if (s_ichange == null)
        {
            new XChange().set(E.E_OperationFailed, new Message(
                "Failed to initialize configuration data."));
        }

        m_iFreeMemoryInterval = s_ichange.getIchangeUtils().getGcInterval();
        // Publishes the channel's private flag as the system property "privatenetwork", with the
        // value "true" or "false".
        System.getProperties().put("privatenetwork",
                                   String.valueOf(s_ichange.getChannel().
                isPrivated()));
        s_strAddress = s_ichange.getChannel().getIpAddress();

        // A blank or whitespace-only address is stored as null, so later code only has to check
        // for null.
        if (s_strAddress != null)
        {
            s_strAddress = s_strAddress.trim();

            if (s_strAddress.length() == 0)
            {
                s_strAddress = null;
            }
        }

        if (s_strAddress != null)
        {
            if (s_strAddress.endsWith("/") == false)
            {
                s_strAddress += "/";
            }
        }

        // Replaces the default 9602 with the channel's port.
        s_nPort = s_ichange.getChannel().getPort();
        s_strPrivateKeyPath = s_ichange.getPrivateKey();
        s_strPrivateKeyPassword = s_ichange.getPrivatePassword();
        s_channel = new ChannelInfo();
        s_channel.set(s_ichange.getChannel());
        s_channellocal = new ChannelInfo();
        s_channellocal.set(s_ichange.getChannel());
        // Only the local copy gets the platform URL; s_channel keeps the configured URL that the
        // HTTP pool uses.
        s_channellocal.setPlatFormUrl();

        m_recoverInterval = s_ichange.getIchangeUtils().getRecover();
        // The configured interval is in seconds, so it is multiplied to get milliseconds; for
        // example 30 becomes 30000.
        ChangeServerImp.I_moniterSleepTime = s_ichange.getIchangeUtils().getSystemMeantime()
                * 1000;
        // A zero interval falls back to 5 * 60 * 1000 = 300000 ms, which is five minutes.
        if (ChangeServerImp.I_moniterSleepTime == 0)
        {
            ChangeServerImp.I_moniterSleepTime = 5 * 60 * 1000;
        }
        // A fresh set, so a repeated initialize does not keep types from an earlier run.
        s_types = new ChangeConfigTypeSet();
        if (cat.isDebugEnabled())
            cat.debug("system moniter time:" + ChangeServerImp.I_moniterSleepTime);

        // Must run after the monitor interval is settled, because the data sources receive that
        // interval.
        DataSourceFactory.init(s_ichange.getAllJdbcs(),
                               ChangeServerImp.I_moniterSleepTime);
        // Must run after s_channel and the private key fields are set, because the pool is built
        // from them.
        initHttpPool();
        //init Type
        Iterator types = s_ichange.getTypeNames().iterator();

        while (types.hasNext())
        {
            String typename = (String) (types.next());
            Type type = s_ichange.getType(typename);

            if (cat.isDebugEnabled())
            {
                cat.debug("Type name is:" + type.getTypeName());
            }

            ChangeConfigType tp = new ChangeConfigType();

            try
            {
                // set records the type's status in m_typeset before it checks whether the type is
                // active.
                tp.set(type);

                // Inactive types are logged and left out of s_types, so getType will not find
                // them.
                if (tp.m_bActive == true)
                {
                    s_types.put(tp);
                }
                else
                {
                	cat.info(typename + " Type active is false.");
                }
            }
            catch (Ex ex)
            {
                Logger.getLogger("Platform.Config").
                        warn("config type error:"
                             + typename, ex);

                // A type that fails to configure is logged and skipped. The other types still
                // load, and initialize does not fail because of it.
                continue;
            }
        }

        if (cat.isDebugEnabled())
        {
            // Dumping the status is only for debugging, so a read failure is ignored.
            try
            {
                // new String without a charset decodes with the platform default charset.
                cat.debug("Platform config status:" +
                          new String(
                                  DataAttributes.readInputStream(m_typeset.
                        getDataInputStream())));
            }
            catch (IOException ex)
            {
            }
        }
    }

	/**
	 *
	 * Function Description:Search type
	 *
	 * Input: tp
	 *
	 * Output:Output has a returned type configuration
	 *
	 */
    public static ChangeConfigType getType(String tp) throws XChange
    {
        // Fails with a NullPointerException if initialize has not run yet, because s_types is
        // still null.
        return s_types.getType(tp);
    }

	/**
	 *
	 * Function Description:Initialize http connection pool
	 *
	 * Input: null
	 *
	 * Output:null
	 *
	 */
    private static void initHttpPool() throws Ex
    {
        // Builds a single pool for the configured channel, with SSL enabled when the channel uses
        // HTTPS.
        m_httpConfig = new HttpcConfig();
        m_httpConfig.setPort(s_channel.getPort());
        m_httpConfig.setUrl(s_channel.getUrl());
        m_httpConfig.setPrivateKeyPassword(s_strPrivateKeyPassword);
        m_httpConfig.setPrivateKey(s_strPrivateKeyPath);
        m_httpConfig.setEnableSSl(s_channel.isHttps());
        HttpFactory factory = new HttpFactory();
        factory.setHttpConfig(m_httpConfig);
        m_httpPool = new HttpPool(factory);

    }

	/**
	 *
	 * Function Description:Search data source
	 *
	 * Input: DBName
	 *
	 * Output: returned originating data
	 *
	 */
    public static DatabaseSource findDataSource(String dbName)
    {
        return DataSourceFactory.findDataSource(dbName);
    }

	/**
	 *
	 * Function Description:Borrow connection from pool
	 *
	 * Input: null
	 *
	 * Output: returned to http connection
	 *
	 */
    public static HttpClientImp getDataConnection() throws Ex{
        // Every failure, including a null client from the pool, reaches the caller as an
        // E_IOException Ex.
        HttpClientImp client = null;
        try
        {
            client = (HttpClientImp) m_httpPool.borrowObject();
            if (null == client) throw new Ex().set(E.E_NullPointer);
        } catch (Exception e)
        {
            throw new Ex().set(E.E_IOException, e);
        }

        return client;
    }

	/**
	 *
	 * Function Description:Return connection to pool
	 *
	 * Input: conn
	 *
	 * Output: null
	 *
	 */
    public static void returnConnection(HttpClientImp conn)
    {
    	try {
			// A null connection is ignored, so callers can pass whatever they borrowed, even after
			// a failed borrow.
			if (null != conn)
			    m_httpPool.returnObject(conn);
		} catch (Exception e) {
            // A failed return is only logged, never thrown, so the finally block in testNetwork
            // cannot throw.
            m_cat.warn("return connection error.", e);
		}
    }

	/**
	 *
	 * Function Description:Test network connection
	 *
	 * Input: null
	 *
	 * Output: Output is null
	 *
	 */
    public static void testNetwork(){
        // Sends a "testnetwork" control post and sets B_netWorkOk from the outcome: true only on
        // HTTP 200, false on any other code or exception.
        HttpClientImp http = null;
        try
        {
            if (m_cat.isDebugEnabled())
            {
                m_cat.debug("Test Http Connection ...");
            }
            http = getDataConnection();

            // The CHANGETYPE, CHANGEREQUESTTYPE and CHANGECONTROLTYPE headers mark this request as
            // a platform network test.
            http.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    		http.addRequestHeader("Connection", "Keep-Alive");
    		http.addRequestHeader("CHANGETYPE", "platform");
            http.addRequestHeader("CHANGEREQUESTTYPE", "CHANGECONTROLPOST");
    		http.addRequestHeader("CHANGECONTROLTYPE","testnetwork");
    		http.sendRequst();
    		int result=http.responseCode();

            // Only 200 counts as reachable. Redirects and other codes mark the network as down.
            if (result == HttpURLConnection.HTTP_OK)
            {
                B_netWorkOk = true;
                if (m_cat.isDebugEnabled())
                {
                    m_cat.debug("Test Http Connection is okay.");
                }
            }
            else
            {
                B_netWorkOk = false;
                if (m_cat.isDebugEnabled())
                {
                    m_cat.debug("Test Http Connection response code:" + result);
                }
            }

        }
        catch(NullPointerException e){
            B_netWorkOk = false;
            // Handled the same way as every other exception below.
            m_cat.error("Test Http Connection  " + s_channel.getIp() + "error:" + e);

            // The finally block still runs after this return, so the connection goes back to the
            // pool.
            return;
        }
        catch (Exception e)
        {
            B_netWorkOk = false;
            m_cat.error("Test Http Connection  " + s_channel.getIp() +
                        "error:" + e);

            return;
        }
        finally
        {
        	// Returns the connection to the pool on every path; http is null if borrowing failed.
        	returnConnection(http);
        }
    }

    /**
     * Null until initialize runs. getDataConnection then turns the resulting NullPointerException
     * into an E_IOException Ex.
     */
    private static HttpPool   m_httpPool = null;
    private static HttpcConfig m_httpConfig = null;
}
