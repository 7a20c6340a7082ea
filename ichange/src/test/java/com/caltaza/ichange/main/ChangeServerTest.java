package com.caltaza.ichange.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltaza.common.config.ConfigParser;
import com.caltaza.common.exception.Ex;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.EChange;
import com.caltaza.ichange.api.Status;
import com.caltaza.ichange.example.ExamplePlugin;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.file.FileProcManager;
import com.caltaza.ichange.main.recover.RecoverProcessTask;
import com.caltaza.ichange.main.utils.FileProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the server jobs through HTTP: ChangeServer in an embedded Jetty with the shipped home,
 * configured with a channel that is this same server, and the example plug-in on two types.
 */
public class ChangeServerTest
{
	/**
	 * A fresh folder for each run, so renamed or .recover files left by an earlier run cannot
	 * change what the file and recovery tests find.
	 */
	private static final String DATA = "target/test-data-" + System.currentTimeMillis();

	private static Server s_server;
	private static int s_port;
	private static int s_codeBeforeConfigure;
	private static DataAttributes s_configureReply = new DataAttributes();
	private static File s_unfinished = new File(DATA + "/stream/@ChangeData@_unfinished");
	private static String s_config;

	@BeforeClass
	public static void startAndConfigure() throws Exception
	{
		// This must be set before start(). setInitOrder(1) makes Jetty initialise the servlet
		// during start rather than on the first request.
		System.setProperty(ChangeConfig.STR_ICHANGE_HOME, "ichange/home");
		// Port 0 takes a free port, and the real port is read back from the connector below.
		s_server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ChangeServer.class, "/").setInitOrder(1);
		s_server.setHandler(context);
		s_server.start();
		s_port = ((ServerConnector) s_server.getConnectors()[0]).getLocalPort();

		// This data post has to happen before configure. The test methods run in no fixed order,
		// so dataPostIsRefusedBeforeConfigure only checks the code saved here.
		s_codeBeforeConfigure = post("127.0.0.1", "x".getBytes(), new DataAttributes(),
				"CHANGEREQUESTTYPE", "CHANGEDATAPOST", "CHANGETYPE", "stream");

		s_unfinished.getParentFile().mkdirs();
		write(s_unfinished, "unfinished data");
		// The channel is this server's own address and port, so whatever a plugin sends to the
		// peer comes back to this server.
		String config = s_config = "<ichange><channel type=\"http\" ipaddress=\"127.0.0.1\" port=\"" + s_port + "\"/>"
				+ "<ichangeutils gcinterval=\"60\" recover=\"600\" systemmeantime=\"1\"/>"
				+ "<jdbc name=\"db1\" description=\"Orders\" driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:test\" user=\"sa\" password=\"\"/>"
				+ "<jdbc name=\"db2\" description=\"Invoices\"/>" + type("stream", "<database dbname=\"db1\"/>"
				+ "<sourcedb><sourcetable><targetdb name=\"db2\"/></sourcetable></sourcedb>") + type("file", "") + "</ichange>";
		assertEquals(200, post("127.0.0.1", config.getBytes("UTF-8"), s_configureReply,
				"CHANGEREQUESTTYPE", "CHANGECONTROLPOST", "CHANGECONTROLTYPE", "ServiceConfig"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		s_server.stop();
	}

	@Test
	public void statusPageIsServed() throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + s_port + "/").openConnection();
		assertEquals(200, conn.getResponseCode());
		assertTrue(new String(DataAttributes.readInputStream(conn.getInputStream())).contains("Change Server service is running"));
	}

	@Test
	public void dataPostIsRefusedBeforeConfigure()
	{
		assertEquals(503, s_codeBeforeConfigure);
	}

	@Test
	public void configureSetsUpTheTypesAndTheirPlugins() throws Exception
	{
		assertEquals(Status.S_Success, s_configureReply.getStatus());
		assertEquals(2, ChangeConfig.getType("file").getFileReceivingProcessor().getCapabilities()[0]);
		assertTrue(ChangeConfig.getType("stream").getSourePlugin() instanceof ExamplePlugin);
		assertEquals("stream", ChangeConfig.getType("stream").getChangeType().getType());
	}

	@Test
	public void configureFromAnotherAddressIsRefused() throws Exception
	{
		// If the post throws, the assumption below ends the test before this value is checked.
		int code = -1;
		try
		{
			code = post("[::1]", "<ichange/>".getBytes(), new DataAttributes(),
					"CHANGEREQUESTTYPE", "CHANGECONTROLPOST", "CHANGECONTROLTYPE", "ServiceConfig");
		}
		catch (SocketException e)
		{
			// This skips the test, rather than failing it, where the IPv6 loopback cannot be
			// reached.
			Assume.assumeNoException("no IPv6 loopback here", e);
		}
		// The request comes from an address other than the channel's, so it must be refused.
		assertEquals(500, code);
	}

	@Test
	public void secondConfigureIsRefusedAndTheFirstStays() throws Exception
	{
		String config = "<ichange><channel type=\"http\" ipaddress=\"127.0.0.1\" port=\"" + s_port + "\"/>"
				+ "<jdbc name=\"db1\" description=\"Orders\"/>" + type("second", "<database dbname=\"db1\"/>") + "</ichange>";
		assertEquals(500, post("127.0.0.1", config.getBytes("UTF-8"), new DataAttributes(),
				"CHANGEREQUESTTYPE", "CHANGECONTROLPOST", "CHANGECONTROLTYPE", "ServiceConfig"));
		String xml = status();
		assertTrue(xml, xml.contains("<type name=\"stream\""));
		assertFalse(xml, xml.contains("second"));

		ChangeConfigType stream = ChangeConfig.getType("stream");
		try
		{
			// This calls initialize directly, past the HTTP check. Throwing XChange is the
			// expected path, so the catch is empty.
			ChangeConfig.initialize(new ConfigParser(new ByteArrayInputStream(s_config.getBytes("UTF-8"))).getRoot());
			fail("initialize ran a second time");
		}
		catch (XChange e)
		{
		}
		// The same instance proves that the refused initialize replaced nothing.
		assertSame(stream, ChangeConfig.getType("stream"));
	}

	@Test
	public void getstatusReturnsTheTypeStatusAsXml() throws Exception
	{
		String xml = status();
		assertTrue(xml, xml.startsWith("<?xml"));
		assertTrue(xml, xml.contains("<type name=\"stream\" desc=\"stream example\""));
		assertTrue(xml, xml.contains("<externalsourcedb name=\"db1\" desc=\"Orders\" code="));
		assertTrue(xml, xml.contains("<externaltargetdb name=\"db2\" desc=\"Invoices\" code="));
	}

	@Test
	public void startMakesThePluginDisposeToThePeer() throws Exception
	{
		DataAttributes reply = control("start", "stream", "");
		assertEquals(ExamplePlugin.STR_Payload, reply.getValue("RECEIVED"));
		assertFalse(ChangeServerImp.startType());
	}

	@Test
	public void stopAndOtherCommandsGoToTheSourcePlugin() throws Exception
	{
		assertEquals("stream", control("stop", "stream", "").getValue("STOPPED"));
		assertEquals("echo", control("echo", "stream", "").getValue("COMMAND"));
	}

	@Test
	public void testnetworkGetsABare200() throws Exception
	{
		DataAttributes reply = new DataAttributes();
		assertEquals(200, post("127.0.0.1", new byte[0], reply, "CHANGEREQUESTTYPE", "CHANGECONTROLPOST",
				"CHANGECONTROLTYPE", "testnetwork", "CHANGETYPE", "platform"));
		// A testnetwork reply loads no attributes at all.
		assertEquals(0, reply.size());
	}

	@Test
	public void dataByStreamGoesToTheTargetPlugin() throws Exception
	{
		DataAttributes reply = data("stream", "by stream".getBytes());
		assertEquals(Status.S_Success, reply.getStatus());
		assertEquals("by stream", reply.getValue("RECEIVED"));
	}

	@Test
	public void dataByFileIsWrittenProcessedAndRenamed() throws Exception
	{
		DataAttributes reply = data("file", "by file".getBytes());
		assertEquals(Status.S_Success_TargetProcess, reply.getStatus());
		assertEquals("by file", reply.getValue("RECEIVED"));
		File written = new File(reply.getValue("FILE"));
		assertEquals(new File(DATA, "file"), written.getParentFile());
		// After processing, the file written with the marker is renamed without it. For example,
		// DATA/file/@ChangeData@_x becomes DATA/file/x.
		assertFalse(written.exists());
		File renamed = new File(written.getParentFile(), written.getName().substring("@ChangeData@_".length()));
		assertEquals("by file", new String(DataAttributes.readInputStream(new java.io.FileInputStream(renamed))));
	}

	@Test
	public void gzipDataIsUnpacked() throws Exception
	{
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write("packed data".getBytes());
		gzip.close();
		assertEquals("packed data", data("stream", zipped.toByteArray(), "COMPRESSION", "Compressed").getValue("RECEIVED"));
	}

	@Test
	public void proxyDataGoesToExternalData() throws Exception
	{
		assertEquals("outside", data("stream", "outside".getBytes(), "PLUGIN_ISPROXY", "PROXY_ENABLE").getValue("EXTERNAL"));
	}

	@Test
	public void pluginControlReachesThePeer() throws Exception
	{
		assertEquals("echo", control("relay", "stream", "").getValue("COMMAND"));
	}

	@Test
	public void controlFailingEveryTryIsANetworkError() throws Exception
	{
		try
		{
			// This calls the data main directly on a type with no server side. Once every try has
			// failed, the error must carry the network code.
			ChangeConfig.s_datamain.control(new ChangeType("nosuch"), "echo", null);
			fail("no error after the last try");
		}
		catch (Ex e)
		{
			assertEquals(EChange.E_NetWorkError.toInt(), e.getErrcode().toInt());
		}
	}

	@Test
	public void pluginSetStatusIsSeenInGetstatus() throws Exception
	{
		control("status", "stream", "INFO=plugin status");
		assertTrue(status().contains("<type name=\"stream\" desc=\"stream example\" code=\"7\" info=\"plugin status\">"));
	}

	@Test
	public void pluginFindDataSourceOpensTheDatabase() throws Exception
	{
		assertEquals("42", control("db", "stream", "DBNAME=db1").getValue("DB"));
	}

	@Test
	public void networkMonitorSetsTheNetworkFlag() throws Exception
	{
		// The flag is cleared here, then the loop waits up to 10 s (100 × 100 ms) for the network
		// monitor to set it again.
		ChangeConfig.setNetWorkOk(false);
		for (int i = 0; i < 100 && !ChangeConfig.isNetWorkOk(); i++)
			Thread.sleep(100);
		assertEquals("true", control("network", "stream", "").getValue("NETWORK"));
	}

	@Test
	public void unfinishedFileIsRenamedAtConfigureThenRecovered() throws Exception
	{
		File recover = new File(s_unfinished.getAbsolutePath() + ".recover");
		// This waits up to 5 s for the renaming that configure started.
		for (int i = 0; i < 50 && !recover.exists(); i++)
			Thread.sleep(100);
		assertTrue(recover.exists());
		assertFalse(s_unfinished.exists());

		// Recovery is run at once instead of waiting for the configured interval.
		new RecoverProcessTask().process();
		File recovered = new File(s_unfinished.getParentFile(), "unfinished.recover");
		for (int i = 0; i < 50 && !recovered.exists(); i++)
			Thread.sleep(100);
		// The plugin records data under the path it was handed, which is the .recover file.
		assertEquals("unfinished data", ExamplePlugin.s_files.get(recover.getAbsolutePath()));
		assertTrue(recovered.exists());
		assertFalse(recover.exists());
	}

	@Test
	public void jobSubmittedWhileTheWorkerIsBusyIsProcessed() throws Exception
	{
		File job = new File(DATA + "/queued/@ChangeData@_queued");
		job.getParentFile().mkdirs();
		write(job, "queued data");
		DataAttributes props = new DataAttributes();
		props.putValue("CHANGETYPE", "stream");
		FileProcManager manager = new FileProcManager();
		synchronized (manager.getThreadPool())
		{
			// The worker finds the queue empty and then waits for the pool's lock, held here.
			manager.config();
			// This gives the worker time to find the queue empty and block on the lock.
			Thread.sleep(500);
			// The job is submitted while the worker is blocked on the lock. It must still be
			// processed once the lock is released, and the loop below waits up to 5 s for that.
			manager.submit("CHANGETYPE", props, job.getAbsolutePath(), null);
		}
		for (int i = 0; i < 50 && !ExamplePlugin.s_files.containsKey(job.getAbsolutePath()); i++)
			Thread.sleep(100);
		assertEquals("queued data", ExamplePlugin.s_files.get(job.getAbsolutePath()));
	}

	@Test
	public void processedFileWithoutTheMarkerStays() throws Exception
	{
		File file = new File(DATA + "/plain/Data_1");
		file.getParentFile().mkdirs();
		write(file, "plain data");
		// A name without the @ChangeData@_ marker is processed but never renamed or removed.
		assertTrue(new FileProcManager().fileProcess(new FileProcess(file.getPath(), false, false)));
		assertTrue(file.exists());
	}

	@Test
	public void unknownRequestTypeIs400() throws Exception
	{
		assertEquals(400, post("127.0.0.1", "x".getBytes(), new DataAttributes(), "CHANGEREQUESTTYPE", "NOSUCH"));
	}

	@Test
	public void unknownTypeOrMissingCommandIs500() throws Exception
	{
		DataAttributes reply = new DataAttributes();
		assertEquals(500, post("127.0.0.1", new byte[0], reply, "CHANGEREQUESTTYPE", "CHANGECONTROLPOST",
				"CHANGECONTROLTYPE", "stop", "CHANGETYPE", "nosuch"));
		// The reply is reused across these posts; a non-200 code leaves it unloaded.
		assertEquals(500, post("127.0.0.1", "x".getBytes(), reply, "CHANGEREQUESTTYPE", "CHANGEDATAPOST", "CHANGETYPE", "nosuch"));
		// This control post has no CHANGECONTROLTYPE header.
		assertEquals(500, post("127.0.0.1", new byte[0], reply, "CHANGEREQUESTTYPE", "CHANGECONTROLPOST", "CHANGETYPE", "stream"));
	}

	@Test
	public void pluginRuntimeFailureIs500() throws Exception
	{
		assertEquals(500, post("127.0.0.1", "DBNAME=nosuch".getBytes(), new DataAttributes(), "CHANGEREQUESTTYPE",
				"CHANGECONTROLPOST", "CHANGECONTROLTYPE", "db", "CHANGETYPE", "stream"));
	}

	@Test
	public void bodyShorterThanItsContentLengthFails() throws Exception
	{
		// A raw socket is used because HttpURLConnection would send the body's real length. Here
		// Content-Length says 100, but only 10 bytes follow.
		Socket socket = new Socket("127.0.0.1", s_port);
		socket.getOutputStream().write(("POST / HTTP/1.1\r\nHost: localhost\r\nCHANGEREQUESTTYPE: CHANGEDATAPOST\r\n"
				+ "CHANGETYPE: stream\r\nContent-Length: 100\r\n\r\nshort body").getBytes("US-ASCII"));
		// Shutting down the output ends the body early, so the server reads fewer bytes than it
		// was promised.
		socket.shutdownOutput();
		String reply = new String(DataAttributes.readInputStream(socket.getInputStream()), "UTF-8");
		socket.close();
		// The status is spelled as the server writes it. The missing RECEIVED shows the plugin
		// never got the data.
		assertTrue(reply, reply.contains("DataAttributes.Status=S_Faild"));
		assertFalse(reply, reply.contains("RECEIVED"));
	}

	private static String type(String name, String database)
	{
		// ExamplePlugin is both the source and the target. The datapath puts files under
		// DATA/<type name>. deletefile="false" keeps processed files for the tests to read back,
		// and recover="true" is what makes configure rename the unfinished file.
		return "<type name=\"" + name + "\" description=\"" + name + " example\" active=\"true\" datapath=\"" + DATA
				+ "\" deletefile=\"false\" recover=\"true\"><plugin sourceclass=\"" + ExamplePlugin.class.getName()
				+ "\" targetclass=\"" + ExamplePlugin.class.getName() + "\">" + database + "</plugin></type>";
	}

	private static String status() throws Exception
	{
		// getstatus goes to the "platform" type, and its XML comes back as result data.
		return new String(DataAttributes.readInputStream(control("getstatus", "platform", "").getResultData()), "UTF-8");
	}

	private static DataAttributes control(String command, String type, String body) throws IOException
	{
		DataAttributes reply = new DataAttributes();
		assertEquals(200, post("127.0.0.1", body.getBytes("UTF-8"), reply, "CHANGEREQUESTTYPE", "CHANGECONTROLPOST",
				"CHANGECONTROLTYPE", command, "CHANGETYPE", type));
		return reply;
	}

	private static DataAttributes data(String type, byte[] body, String... headers) throws IOException
	{
		DataAttributes reply = new DataAttributes();
		// Only the first name and value pair is used. With no pair given, an X-NONE header with an
		// empty value fills the slot.
		assertEquals(200, post("127.0.0.1", body, reply, "CHANGEREQUESTTYPE", "CHANGEDATAPOST", "CHANGETYPE", type,
				headers.length > 0 ? headers[0] : "X-NONE", headers.length > 0 ? headers[1] : ""));
		return reply;
	}

	/** Posts the body with the headers given as name, value pairs; a 200 reply is loaded. */
	private static int post(String host, byte[] body, DataAttributes reply, String... headers) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + s_port + "/").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Headers come as name, value pairs. An odd count throws on the missing value.
		for (int i = 0; i < headers.length; i += 2)
			conn.setRequestProperty(headers[i], headers[i + 1]);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		int code = conn.getResponseCode();
		// The body of any other code is never read, so the reply keeps what it held before.
		if (code == 200)
			reply.load(conn.getInputStream());
		return code;
	}

	private static void write(File file, String text) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
