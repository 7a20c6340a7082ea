/*
 * Runs the platform's HTTP-facing server side: init reads logging setup and main.properties from
 * the home directory into system properties, creates the shared data receiver, and reads the
 * channel target IP from repository/config.xml. Initconfig then parses a configuration stream,
 * replaces its channel IP with that target IP, fills ChangeConfig, picks a disposer by channel
 * type, starts the recovery, memory and network-test threads, and finally sets the configured
 * flag. doPost dispatches on the CHANGEREQUESTTYPE header to the shared receiver; data posts get
 * 503 until configuration finishes, while control posts are not gated. startType launches the
 * plug-in thread once, after configuration. s_log is assigned in init and used by the static
 * methods, so init must run first.
 */
package com.caltaza.ichange.main;

import com.caltaza.common.config.ConfigParser;
import com.caltaza.common.config.EConfig;
import com.caltaza.common.config.nodes.IChange;
import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;
import com.caltaza.common.logs.LogHelperFactory;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.EChange;
import com.caltaza.ichange.api.IDataDisposer;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.file.FileDataDisposer;
import com.caltaza.ichange.main.http.HttpDisposer;
import com.caltaza.ichange.main.recover.DataRecoverInitThread;
import com.caltaza.ichange.main.recover.StartRecoverThread;
import com.caltaza.ichange.main.utils.ChangeUtils;
import com.caltaza.ichange.main.utils.FreeMemoryThread;
import com.caltaza.ichange.main.utils.NetWorkTestTask;
import com.caltaza.ichange.main.utils.StartPlugInThread;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Timer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * 通用平台服务实现类，完成服务参数配置和读取监听请求
 * 
 */
public final class ChangeServerImp {

	/**
	 * Assigned in init; every static method below logs through it.
	 */
	public static Category s_log = null;

	/**
	 * Respond to an HTTP GET request.
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// Static status page that confirms the service is running; it reads nothing from the
		// request.
		response.setContentType("text/html");
		PrintWriter writer = response.getWriter();

		writer.println("<html>");
		writer.println("<head>");
		writer.println("<title>IChange main Servlet Page</title>");
		writer.println("</head>");
		writer.println("<body bgcolor=white>");

		writer.println("<table border=\"0\">");
		writer.println("<tr>");
		writer.println("<td>");
		writer.println("<h1>Caltaza Data main Status Page</h1>");
		writer.println("<P>Change Server service is running.<P><BR>");
		writer.println("</td>");
		writer.println("</tr>");
		writer.println("</table>");

		writer.println("</body>");
		writer.println("</html>");
	}

	/**
	 * Respond to an HTTP POST request carrying a data or control request.
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			try {

				// The header chooses between data posts and control posts; a missing header fails
				// with an Ex and becomes a 500.
				String reqtype = request.getHeader("CHANGEREQUESTTYPE");

				if (reqtype == null)
					throw new XChange().set(EChange.E_UNKNOWN, new Message(
							"请求的应用类型为空."));

				if (reqtype.equalsIgnoreCase("CHANGEDATAPOST")) {
					// Data posts are refused with 503 until Initconfig has completed.
					if (!configured()) {
						response
								.sendError(
										HttpServletResponse.SC_SERVICE_UNAVAILABLE);
						return;
					}
					 
					ChangeDataRequest req = new ChangeDataRequest(request);

					
					if (s_log.isDebugEnabled())
						s_log.debug("Data Post Request received.");

					DataAttributes pds = null;
					if (s_log.isDebugEnabled())
						s_log.debug("Data request plugin proxy enable:" + req.isProxy());

					// A proxy request is only received and not processed; otherwise the receiver
					// also processes the data.
					if (req.isProxy()) {
						//只接收数据，不处理数据
						pds = ChangeConfig.s_Change_dataReceiver.receiveProxy(req);
					} else {
						//接收并处理数据
						pds = ChangeConfig.s_Change_dataReceiver.receiveData(req);
					}

					response.setStatus(HttpServletResponse.SC_OK);

					// The receiver's attributes are the response body.
					pds.store(response.getOutputStream());
					if (s_log.isDebugEnabled())
						s_log.debug("end response data.");

					response.setStatus(HttpServletResponse.SC_OK);
				} else if (reqtype.equalsIgnoreCase("CHANGECONTROLPOST")) {
					ChangeControlRequest req = new ChangeControlRequest(request);

				
					if (s_log.isDebugEnabled())
						s_log.debug("Data Control Request received."
								+ "command:" + req.getControlCommand());

					// A network-test control request gets an empty 200, which lets a peer check
					// reachability without running a command.
					if (!req.isTestNetWork()) {
						DataAttributes pds = ChangeConfig.s_Change_dataReceiver.receiveControl(req);
						response.setStatus(HttpServletResponse.SC_OK);
						pds.store(response.getOutputStream());
						if (s_log.isDebugEnabled())
							s_log.debug("Data Control Response received."
									+ pds.toString());
					} else {
						response.setStatus(HttpServletResponse.SC_OK);
					}

				} else {
					s_log.error("The Request Type test '" + reqtype
							+ "' is unrecognizable.");
					// The echoed type is HTML-escaped because it comes straight from a request
					// header.
					response.sendError(
							HttpServletResponse.SC_BAD_REQUEST,
							"<HTML><BODY>The Request Type test '"
									+ escapeHtml(reqtype)
									+ "' is unrecognizable.</Body></HTML>");
				}

			} catch (Ex ex) {
				// Platform exceptions become a 500 whose text carries the exception message.
				String msg = " - Could not process the request from : " + ex.getMessage();
				s_log.info("Could not process the request from " + ex.getMessage());
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
				s_log.error("500 - Could not process the request: ", ex);
			}
		} catch (java.lang.RuntimeException ex) {
			// The outer catch turns any runtime exception into a 500 as well, so doPost never lets
			// it escape.
			s_log.error("Run-time exception is caught:- ",ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					" - Could not process the request from : " + ex);
		}
	}
	
	/**
	 * Reads the logging and system properties and the target address of the channel.
	 * 
	 * @param ichange_home
	 *            The home directory of the platform.
	 */
	 
	public void init(String ichange_home) throws ServletException {
		try {
			// Must come first: everything below, and the static methods, log through s_log.
			s_log = Category.getInstance(ChangeServerImp.class);

			String fileseparator = System.getProperty("file.separator");

			// 读取ichange_home 参数 Init System.ichange.home
			if (ichange_home == null) {
				throw new XChange().set(EChange.E_UNKNOWN,
						new Message("The required property 'ichange.home' is not set."));
			}

			// Logging is configured from etc/log4j.properties under the home directory.
			PropertyConfigurator.configure(ichange_home + fileseparator+"etc"+fileseparator+"log4j.properties");

			if (s_log.isInfoEnabled()) {
				//平台服务开始启动..
				s_log.info("平台服务开始启动..");
			}
			// Properties 配置文件
			try {
				FileInputStream in = new FileInputStream(ichange_home
						+ fileseparator+"etc"+fileseparator+"main.properties");
				Properties pro = new Properties();
				// Every main.properties entry is merged into the system properties, overriding
				// same-named keys, so later System.getProperty calls see them.
				pro.load(new BufferedInputStream(in));
				in.close();
				Properties sysPro = System.getProperties();
				LogHelperFactory.config(ichange_home + fileseparator+"etc"+fileseparator+"log.properties");
				sysPro.putAll(pro);
			} catch (java.io.IOException ex) {
				s_log.error("Failed to read the property file " + ichange_home
						+ "/etc/main.properties", ex);
				throw new XChange().set(EChange.E_UNKNOWN,
						new Message(
								"Failed to read the property file{0}/etc/main.properties",
								ichange_home));
			}

			// 启动DataReceiver
			ChangeDataReceiver dr = new ChangeDataReceiver();
			// The receiver is created and published here, before configuration, so doPost's
			// control path can reach it.
			dr.config("");
			ChangeConfig.s_Change_dataReceiver = dr;

			String configName = "config.xml";
			if (configName == null) {
				new Ex().set(EChange.E_UNKNOWN, new Message(
						"The required Config File  is not set."));
			}

			// ConfigClient 读取配置文件参数
			String ichangeHomePath = System.getProperty("ichange.home");
			// The home path is re-read from system properties, which at this point include the
			// main.properties entries.
			if (ichangeHomePath == null || ichangeHomePath.length() == 0) {
				throw new Ex().set(E.E_InvalidArgument, new Message(
						"系统变量不存在."));
			}
			// With home /opt/ic and "/" as separator, the file read is
			// /opt/ic/repository/config.xml.
			String configPath = ichangeHomePath + fileseparator
					+ "repository" + fileseparator;
			String strConfigFile = configPath + configName;
			// 读Config文件，获取服务器ip地址
			getTargetIp(strConfigFile);

		} catch (XChange ex) {
			// Configuration errors are only logged and init returns normally; only runtime
			// exceptions are rethrown.
			s_log.error("Init/Config failed.", ex);
		} catch (Ex ex) {
			s_log.error("Init/Config failed.", ex);
		} catch (java.lang.RuntimeException ex) {
			s_log.error(
					"RuntimeException was caught during servlet initialization.",
					ex);
			throw ex;
		}
	}
	
	/**
	 * Return whether the object is configured.
	 * 
	 * @return boolean Whether the object is configured
	 */
	public static boolean configured() {
		// True only once Initconfig has run to its end.
		return m_bConfigured;
	}

	/** Whether the object is configured by configuration server. */
	private static boolean m_bConfigured = false;

	/**
	 * Configures the platform from a configuration stream and starts its worker threads.
	 * 
	 * @param in
	 *            The configuration stream.
	 * @exception Ex
	 *                If the configuration fails
	 */
	public static void Initconfig(InputStream in) throws Ex {
		// A second call is rejected; the flag is only set as the last step, so a call that fails
		// partway leaves it false.
		if (configured()) {
			throw new XChange().set(EChange.E_CF_AlreadyConfigured, new Message(
					"The ChangeServer has already been configured."));
		}

		try {
			// 配置说明文件可使用Inputsream进行配置
			ChangeConfig.initialize(getChange(in));
		} catch (Ex ex) {
			s_log.error("init ChangeConfig failed " + ex.getMessage());
			// The original exception is only logged by message; the caller receives a generic
			// failure.
			throw new XChange().set(EChange.E_UNKNOWN, new Message(
					"Failed to ChangeConfig initialize"));
		}
		if (s_log.isDebugEnabled()) {
			s_log.debug("ChangeConfig initialized.");
		}

		// 激活线程，恢复传输断开文件
		ChangeTypeSetIterator itr = ChangeConfig.s_types.iterator();
		// The recovery thread gets its own iterator over the configured types and starts before
		// the disposer is assigned below.
		DataRecoverInitThread t = new DataRecoverInitThread(itr);
		t.start();

		// 配置文件处理器
		ChangeConfigTypeSet ts = ChangeConfig.s_types;
		if (ts == null) {
			new XChange().set(EChange.E_UNKNOWN, new Message(
					"Could not get type set from ChangeConfig object."));
		}

		IDataDisposer dd = null;

		String classname = "";
		String prefix = "datadisposer.classname.";
		String propName = prefix;
		// decide the disposer class by the channel type
		if (ChangeConfig.s_channel.isFile()) {
			classname = datadisposerfile;
		}
		if (ChangeConfig.s_channel.isHttp()) {
			classname = datadisposerhttp;
		}
		if (ChangeConfig.s_channel.isHttps()) {
			classname = datadisposerhttp;
		}

		if (classname == null) {
			throw new XChange().set(EConfig.E_ConfigAttributeNotFound,
					null,
					new Message("Property {0} is missing.", propName));
		}

		// The disposer is built by reflection from the chosen name and must implement
		// IDataDisposer.
		dd = (IDataDisposer) ChangeUtils.newObjectByClass(
				classname, IDataDisposer.class);

		if (dd == null) {
			throw new XChange().set(EChange.E_UNKNOWN,
					new Message("DataDisposer is null."));
		}
		if (s_log.isDebugEnabled()) {
			s_log.debug("IDataDisposer = " + dd.getClass().getName());
		}

		// Published for ChangeMain.dispose and control, which read it on every call.
		ChangeConfig.s_fileDisposer = dd;

		// 清除内存线程
		FreeMemoryThread freeMemory = new FreeMemoryThread(
				ChangeConfig.m_iFreeMemoryInterval * 60 * 1000);
		freeMemory.start();

		// 激活Thread,恢复控制文件的处理
		StartRecoverThread dataRecover = new StartRecoverThread();
		dataRecover.start();

		// 配置完成后,激活网络测试程序
		m_netTest = new NetWorkTestTask();
		m_netTest.start();

		// 配置成功后,写入状态标记位true
		m_bConfigured = true;
		if (s_log.isInfoEnabled()) {
			//平台服务配置成功.
			s_log.info("平台服务配置成功.");
		}
	}

	// 读取配置文件中通道的目标ip地址
	private static void getTargetIp(String strConfigFile) {
		try {
			// A parse failure is only logged, leaving m_targetIpAddress at its empty default.
			IChange ichange = new ConfigParser(strConfigFile).getRoot();
			m_targetIpAddress = ichange.getChannel().getIpAddress();

		} catch (Ex ex) {
			s_log.error("init ChangeConfig failed " + ex.getMessage());
		}

	}
	
	public static String escapeHtml(String s) {
		// Replaces the five HTML-special characters with entities; for example a<b&c becomes
		// a&lt;b&amp;c. A null argument fails on s.length().
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static IChange getChange(InputStream in) throws XChange,
			Ex {
		IChange ichange = new ConfigParser(in).getRoot();
		// The channel IP from the stream is always replaced by the one read from config.xml during
		// init, even when that is still empty.
		ichange.getChannel().setIpAddress(m_targetIpAddress);
		return ichange;
	}

	public static boolean startType() {

		boolean isStarted = false;
		if (s_log.isDebugEnabled()) {
			//平台开始启动应用..
			s_log.debug("平台开始启动应用.. ");
		}

		// The plug-in thread starts only once and only after configuration; isStarted is true just
		// for the call that started it.
		if (configured() && !isStart) {
			StartPlugInThread startPlugInThr = new StartPlugInThread(
					ChangeConfig.s_types.iterator());
			startPlugInThr.start();
			isStart = true;
			isStarted = true;
		}

		// Logged on every call once started, not only on the starting call.
		if(isStart==true){
			if(s_log.isInfoEnabled())//平台启动成功. 
			s_log.info("平台启动成功. ");
		}
		return isStarted;
	}

	protected Timer m_timer = new Timer(true);

	private static boolean isStart = false;

	public static int I_moniterSleepTime = 60000;

	/**
	 * Holds the network-test thread started at the end of Initconfig.
	 */
	private static NetWorkTestTask m_netTest = null;

	/**
	 * Class names matched against the channel type in Initconfig.
	 */
	public static final String datadisposerfile = FileDataDisposer.class.getName();

	public static final String datadisposerhttp = HttpDisposer.class.getName();
	
	/**
	 * Filled by getTargetIp during init and applied to every configuration parsed by getChange.
	 */
	private static String m_targetIpAddress = "";
}
