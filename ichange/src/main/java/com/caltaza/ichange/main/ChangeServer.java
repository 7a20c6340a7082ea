package com.caltaza.ichange.main;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 通用平台服务Servlet: hands the requests on to one ChangeServerImp, which is initialized from
 * the ichange.home system property.
 */
public class ChangeServer extends HttpServlet {

	/**
	 * If ichange.home is unset, ChangeServerImp only logs the failure, and the servlet stays up
	 * but unconfigured.
	 */
	public void init() throws ServletException {
		m_server.init(System.getProperty(ChangeConfig.STR_ICHANGE_HOME));
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		m_server.doGet(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		m_server.doPost(req, resp);
	}

	/**
	 * One instance serves all requests, so its doGet and doPost run concurrently.
	 */
	private ChangeServerImp m_server = new ChangeServerImp();
}
