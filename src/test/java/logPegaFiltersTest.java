/*
 * Runs the filters in an embedded Jetty server and checks, through real HTTP calls, what they log
 * and what they audit. startFilters writes the filter.properties file and adds a log4j appender
 * that collects every log line into logLines. Only then does it start the server on a free port.
 * Before each test, clear empties both logLines and pegaServletStub.auditRecords. Each test then
 * sends requests with the one shared client and reads what was logged and audited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class logPegaFiltersTest {

	static Server server;
	static String baseURL;
	static StringWriter logLines = new StringWriter();
	static CloseableHttpClient client = HttpClients.createDefault();

	@BeforeClass
	public static void startFilters() throws Exception
	{
		//this test's own filter.properties, which auditRequests reads once when it loads;
		//targetServiceNameSuffix is left out, so the default audit service is used
		System.setProperty("envprofilename", "filterstest");
		File properties = new File("/iag/was/profiles/filterstest/sharedLibraries/filter.properties");
		properties.getParentFile().mkdirs();
		// The authHeader value is the one servicesAreAuditedOnceWithTheAuthHeader expects after
		// "Basic ". The two exclusion lists hold the services that
		// servicesInTheExclusionListsAreNotAudited expects to be skipped.
		FileWriter writer = new FileWriter(properties);
		writer.write("authHeader=dGVzdDp0ZXN0\ncanAuditRESTServices=true\ncanAuditSOAPServices=true\n"
			+ "excludedRESTServices=/Skip/v1/op,/other/v1/op\nexcludedSOAPServices=urn:PegaRULES:SOAP:Skip:v1#op,\n");
		writer.close();
		Logger.getRootLogger().setLevel(Level.INFO);
		// The layout "%c %m%n" writes the logger name, a space and the message on one line, which
		// is the shape that logged() matches.
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%c %m%n"), logLines));
		// Port 0 lets the server pick a free port, and the next line reads the port it actually
		// bound from the first connector.
		server = startPegaFilters.start(0);
		baseURL = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/prweb";
	}

	@AfterClass
	public static void stopFilters() throws Exception
	{
		server.stop();
	}

	@Before
	public void clear()
	{
		// The buffer is truncated rather than replaced because the appender keeps writing to this
		// same StringWriter.
		logLines.getBuffer().setLength(0);
		// auditRecords is static and shared by all tests, so without this, size checks would count
		// records from earlier tests.
		pegaServletStub.auditRecords.clear();
	}

	static HttpPost post(String path, String body, String soapAction) throws Exception
	{
		HttpPost post = new HttpPost(baseURL + path);
		post.setEntity(new StringEntity(body));
		post.setHeader("Content-Type", "text/xml");
		// A null soapAction leaves the header out, as for REST calls; SOAP tests pass the value
		// with its surrounding quotes.
		if (soapAction != null)
		{
			post.setHeader("SOAPAction", soapAction);
		}
		return post;
	}

	static String send(HttpUriRequest request, int status) throws Exception
	{
		//read the reply before checking it, so that a failed check gives its connection back
		HttpResponse response = client.execute(request);
		String reply = EntityUtils.toString(response.getEntity());
		assertEquals(status, response.getStatusLine().getStatusCode());
		return reply;
	}

	//whether the logger wrote one line for this servlet path
	static boolean logged(String logger, String servletPath)
	{
		// MULTILINE makes ^ and $ match at each log line, and quoting makes a dot in
		// "Data-Portal.ShowDesktop" match only a dot. The user id is the loopback address because
		// every request comes from localhost.
		return Pattern.compile("^" + logger + " Start Time=.+,End Time=.+,Session Id=.+,Session Create Time=.+,Servlet Path=" + Pattern.quote(servletPath) + ",User Id=127.0.0.1$", Pattern.MULTILINE).matcher(logLines.toString()).find();
	}

	@Test
	public void logsTheActivityOfAPegaRequest() throws Exception
	{
		send(new HttpGet(baseURL + "/PRServlet/app/!STANDARD?pyActivity=Data-Portal.ShowDesktop"), 200);
		// The logged "Servlet Path" is the pyActivity value, not the URL path.
		assertTrue(logged("logPegaHTTPRequests.class", "Data-Portal.ShowDesktop"));
		//times are logged to the millisecond
		assertTrue(Pattern.compile("Start Time=[-0-9]{10} [:0-9]{8}\\.[0-9]{3},End Time=[-0-9]{10} [:0-9]{8}\\.[0-9]{3},").matcher(logLines.toString()).find());
	}

	@Test
	public void preActivityWinsAndAnEmptyActivityIsNotLogged() throws Exception
	{
		send(new HttpGet(baseURL + "/PRServlet?pyActivity=Show&PreActivity=Login"), 200);
		assertTrue(logged("logPegaHTTPRequests.class", "Login"));
		assertFalse(logLines.toString().contains("Servlet Path=Show"));
		// The log is emptied here so that the next check sees only the second request.
		logLines.getBuffer().setLength(0);
		send(new HttpGet(baseURL + "/PRServlet?pyActivity=&Other=1"), 200);
		// With an empty pyActivity and no PreActivity, no line at all is logged.
		assertFalse(logLines.toString().contains("logPegaHTTPRequests.class"));
	}

	@Test
	public void servicesGetTheirReplyAndAreLoggedForAppMonitoring() throws Exception
	{
		// This calls client.execute directly instead of send, so the headers of the reply can also
		// be checked.
		HttpResponse response = client.execute(post("/PRRestService/calc/v1/add", "<a>1</a>", null));
		assertEquals("<a>1</a>", EntityUtils.toString(response.getEntity()));
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals("text/xml", response.getFirstHeader("Content-Type").getValue());
		assertTrue(logged("appMonitorLogging.class", "/calc/v1/add"));
	}

	@Test
	public void servicesAreAuditedOnceWithTheAuthHeader() throws Exception
	{
		send(post("/PRRestService/calc/v1/add", "<a>1</a>", null), 200);
		//the audit service's own call is not audited
		assertEquals(1, pegaServletStub.auditRecords.size());
		Map<String, String> record = pegaServletStub.auditRecords.get(0);
		assertEquals("Basic dGVzdDp0ZXN0", record.get("Authorization"));
		assertEquals("Rule-Service-REST", record.get("ServiceType"));
		assertEquals("/calc/v1/add", record.get("ServiceName"));
		assertEquals(baseURL + "/PRRestService/calc/v1/add", record.get("URL"));
		assertEquals("<a>1</a>", record.get("Request"));
		assertEquals("<a>1</a>", record.get("Response"));
		assertEquals("200", record.get("ResponseStatus"));
		// Exception is "false" because the status was 200.
		assertEquals("false", record.get("Exception"));
		//the audit call's connection is closed, only this test's own connection stays open
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		// This polls up to 50 times at 100 ms, about five seconds, because the audit call's
		// connection may close after this reply has arrived.
		for (int wait = 0; wait < 50 && connector.getConnectedEndPoints().size() > 1; wait++)
		{
			Thread.sleep(100);
		}
		// Up to one endpoint is allowed, since the shared client may keep its own connection
		// alive.
		assertTrue(connector.getConnectedEndPoints().size() <= 1);
	}

	@Test
	public void soapServiceIsNamedFromTheSOAPActionHeader() throws Exception
	{
		send(post("/PRSOAPServlet/SOAP/Calc/v1", "<add/>", "\"urn:PegaRULES:SOAP:Calc:v1#add\""), 200);
		// The header is sent with surrounding quotes, but the service name is logged without them.
		assertTrue(logged("appMonitorLogging.class", "urn:PegaRULES:SOAP:Calc:v1#add"));
		assertEquals("Rule-Service-SOAP", pegaServletStub.auditRecords.get(0).get("ServiceType"));
		assertEquals("urn:PegaRULES:SOAP:Calc:v1#add", pegaServletStub.auditRecords.get(0).get("ServiceName"));
	}

	@Test
	public void aReplyOtherThan200IsAuditedAsException() throws Exception
	{
		// A GET with no path after the servlet is answered 404, and it is still audited.
		send(new HttpGet(baseURL + "/PRRestService"), 404);
		assertEquals("404", pegaServletStub.auditRecords.get(0).get("ResponseStatus"));
		assertEquals("true", pegaServletStub.auditRecords.get(0).get("Exception"));
	}

	@Test
	public void servicesInTheExclusionListsAreNotAudited() throws Exception
	{
		send(post("/PRRestService/skip/v1/op", "<a/>", null), 200);
		send(post("/PRSOAPServlet/SOAP/Skip/v1", "<a/>", "\"urn:PegaRULES:SOAP:Skip:v1#op\""), 200);
		// The exclusion entries are written with "Skip" while these requests use "skip", so the
		// test expects the exclusion match to ignore case.
		assertEquals(0, pegaServletStub.auditRecords.size());
		//a service that only begins with an excluded one is audited
		send(post("/PRRestService/skip/v1/operation", "<a/>", null), 200);
		assertEquals("/skip/v1/operation", pegaServletStub.auditRecords.get(0).get("ServiceName"));
	}

	@Test
	public void auditTimesAreFormattedInGMT()
	{
		TimeZone zone = TimeZone.getDefault();
		// This zone is five and a half hours off GMT, so any formatting that used the default zone
		// would give a different string.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try
		{
			// Date(1234) is 1234 ms after the epoch, which is 1.234 s, giving "19700101T000001.234
			// GMT".
			assertEquals("19700101T000001.234 GMT", new auditRequests().getFormattedDateTime(new Date(1234)));
		}
		finally
		{
			// Restoring the zone keeps the change from affecting later tests in the same JVM.
			TimeZone.setDefault(zone);
		}
	}
}
